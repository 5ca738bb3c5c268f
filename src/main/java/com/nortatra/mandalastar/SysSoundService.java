package com.nortatra.mandalastar;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Plays the user's own sound files, the presets of type 'sound' (LAAudio, LAAudioBLE, VSAudio,
 * VSAudioBLE, WDAudioG2). The screens start and stop it and talk to it only through the "setting"
 * preferences: "playposlist" is the index of the track in their list, and "statplay" is 0 stopped,
 * 1 playing, 2 paused. On each start the service plays the track at "playposlist" (when
 * "statplay" says playing); afterwards it follows "statplay" as it changes. When a track ends the
 * next one plays, after the last one the first again, and "playposlist" is written back so the
 * screens show the track that is playing.
 */
public class SysSoundService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final ArrayList<String> trackpath = new ArrayList<>();
    private SharedPreferences setting;
    private MediaPlayer player;
    private int position = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        setting = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // Registered for the whole life of the service and unregistered in onDestroy, so stop and
        // pause requests from the screens arrive here.
        setting.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The screens write the position before they start the service, and start it again after
        // a new pick, so the list and the position are read afresh each time.
        loadTracks();
        // The position written by the screen before it started the service.
        position = setting.getInt("playposlist", 0);
        int statplay = setting.getInt("statplay", 0);
        if (statplay == 0) {
            stopSelf();
        } else {
            play(position);
            // A paused start still prepares the track, so a later play resumes it from the
            // beginning.
            if (statplay == 2) pausePlayer();
        }
        // Not restarted by the system after being killed; the screens start it again when they
        // need it.
        return START_NOT_STICKY;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only statplay is acted on. playNext's own writes of playposlist come back here and must
        // not restart the track.
        if (!"statplay".equals(key)) return;
        int statplay = sharedPreferences.getInt("statplay", 0);
        if (statplay == 0) {
            stopSelf();
        } else if (statplay == 1) {
            // There is no player after a failed track or before any start, so the track at the
            // current position is played afresh.
            if (player == null) {
                play(position);
            } else if (!player.isPlaying()) {
                player.start();
            }
        } else if (statplay == 2) {
            pausePlayer();
        }
    }

    /** The same list the screens show: the 'sound' presets in row order, the file path in pre_des. */
    private void loadTracks() {
        trackpath.clear();
        try (SysDbPreset dbPreset = new SysDbPreset(this); SQLiteDatabase db = dbPreset.getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT pre_des FROM presets WHERE pre_type LIKE ?", new String[]{"sound"})) {
            while (cursor.moveToNext()) {
                trackpath.add(cursor.getString(0));
            }
        } catch (Exception e) {
            // no list: nothing to play
        }
    }

    private void play(int index) {
        releasePlayer();
        if (trackpath.isEmpty()) {
            stopPlaying();
            return;
        }
        // An index past the end, e.g. after a list grew shorter, falls back to the first track.
        if (index < 0 || index >= trackpath.size()) index = 0;
        position = index;
        player = new MediaPlayer();
        // Each new player carries its own completion listener, so the list keeps going track after
        // track.
        player.setOnCompletionListener(mp -> playNext());
        try {
            player.setDataSource(trackpath.get(index));
            player.prepare();
            player.start();
        } catch (Exception e) {
            // A file that can't be played stops the list; the screens then show it stopped.
            stopPlaying();
        }
    }

    private void playNext() {
        int next = position + 1;
        if (next >= trackpath.size()) next = 0;
        // Written before the next track starts, so the screens move their highlight to it.
        setting.edit().putInt("playposlist", next).apply();
        play(next);
    }

    private void pausePlayer() {
        if (player != null && player.isPlaying()) player.pause();
    }

    /** Stops for good: the state goes to stopped, which the screens see, and the service ends. */
    private void stopPlaying() {
        releasePlayer();
        // The screens see stopped. This write also reaches onSharedPreferenceChanged as one more
        // stop.
        setting.edit().putInt("statplay", 0).apply();
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so no preference change reaches a service that is being torn down.
        setting.unregisterOnSharedPreferenceChangeListener(this);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started, never bound. Preferences are the only channel to the screens.
        return null;
    }
}

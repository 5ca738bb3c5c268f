package com.nortatra.mandalastar;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Plays the sounds of one PSI preset ("presetid") or of several ("selectedPreIdKey") one after
 * another, from the first again after the last, until stopped or closed. The sounds are the files
 * the psi lists of LAAudio, VSAudio and WDAudioG2 play: presetpat column 1 is the sound's name.
 */
public class PSIPlay extends AppCompatActivity {

    /** The sound folder's language code for each language setting, as LAAudio picks it. */
    private static final String[] PSILANG = {"en", "cns", "en", "ru", "hu", "cnt", "en", "de", "nl", "en"};

    private final ArrayList<String> psiarray = new ArrayList<>();
    private MediaPlayer psiplayer;
    private int spkpos = 0;
    private boolean checkplaypsi = false;
    private String currentlang = "en";
    private TextView showplayname;
    private ImageButton playbtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        int lang = prefs.getInt("language", 0);
        String cuser = prefs.getString("userinfo", "0");
        if (lang >= 0 && lang < PSILANG.length) {
            currentlang = PSILANG[lang];
        }
        SysFunc.setLang(this, lang);
        setContentView(R.layout.psi_play);

        TextView heading = findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.app_psi));
        TextView user = findViewById(R.id.user);
        String username = SysFunc.getusername(this, cuser);
        if (username != null && !username.isEmpty()) {
            user.setText(username);
        }

        Intent intent = getIntent();
        ArrayList<String> preids = intent.getStringArrayListExtra("selectedPreIdKey");
        if (preids == null) {
            preids = new ArrayList<>();
            preids.add(intent.getStringExtra("presetid"));
        }
        ArrayList<String> names = new ArrayList<>();
        for (String preid : preids) {
            names.add(SysFunc.getpresetname(this, preid));
            getpresetinfo(preid);
        }
        TextView prenames = findViewById(R.id.prenames);
        prenames.setText(String.join(", ", names));

        showplayname = findViewById(R.id.showplayname);
        playbtn = findViewById(R.id.imageButton4);
        playbtn.setOnClickListener(v -> {
            if (checkplaypsi) {
                stopPlaying();
            } else {
                startPlaying();
            }
        });
        ImageButton back = findViewById(R.id.imageButton1);
        back.setOnClickListener(v -> finish());

        startPlaying();
    }

    private void getpresetinfo(String preid) {
        try (SysDbPreset dbHelper = new SysDbPreset(this); SQLiteDatabase db = dbHelper.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM presetpat where pre_id=?", new String[]{preid})) {
            while (cursor.moveToNext()) {
                psiarray.add(cursor.getString(1));
            }
        }
    }

    private void startPlaying() {
        if (psiarray.isEmpty()) {
            return;
        }
        checkplaypsi = true;
        spkpos = 0;
        playbtn.setImageResource(R.drawable.icoreset);
        audioplayread();
    }

    private void stopPlaying() {
        checkplaypsi = false;
        if (psiplayer != null) {
            psiplayer.release();
            psiplayer = null;
        }
        playbtn.setImageResource(R.drawable.icoplay);
        showplayname.setText("");
    }

    private void audioplayread() {
        showplayname.setText(psiarray.get(spkpos));
        psiplayer = new MediaPlayer();
        try {
            psiplayer.setDataSource(getreadFilepath(psiarray.get(spkpos)));
            psiplayer.prepare();
            psiplayer.start();
        } catch (Exception e) {
            // a sound that is not there stays silent, as in LAAudio
        }
        // the next sound, and the first again after the last
        psiplayer.setOnCompletionListener(mediaPlayer -> {
            mediaPlayer.release();
            spkpos = (spkpos + 1) % psiarray.size();
            audioplayread();
        });
    }

    /** For example, language "en" and name "12" give <external music dir>/psisounden/en12.mp3. */
    private String getreadFilepath(String name) {
        ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
        File folder = contextWrapper.getExternalFilesDir(Environment.DIRECTORY_MUSIC + "/psisound" + currentlang + "/");
        return new File(folder, currentlang + name + ".mp3").getPath();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (psiplayer != null) {
            psiplayer.release();
            psiplayer = null;
        }
    }
}

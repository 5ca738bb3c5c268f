/*
 * Manages a list of user-added audio tracks and hands their playback to a sound service. It also
 * plays a looping sequence of mp3 files for a preset picked from a second list. Picked files flow
 * through getName and copyFileToInternalStorage into listsavetodb, which stores a "sound" row and
 * rebuilds the list with listviewcre. Playback state is shared through the "setting" preferences:
 * "statplay" (0 stop, 1 playing, 2 pause), "playposlist" and "nametrack" are written on taps, and
 * runUi reads them back every 400 ms. A Bluetooth link to the device named in the preferences is
 * opened on create and closed on destroy.
 */
package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class VSAudio extends AppCompatActivity {

    private ImageView bluetoothstat;
    private TextView musicdisplay,statplays;
    private ListView list_viewcate,list_viewcatepsi;
    /**
     * audid, audname and audpath are parallel lists filled row by row in listviewcre, so index i
     * in each refers to the same database row and to row i of the list.
     */
    private final ArrayList<String> audid = new ArrayList<>();
    private final ArrayList<String> audname = new ArrayList<>();
    private final ArrayList<String> audpath = new ArrayList<>();
    /**
     * Row maps built from the three parallel lists; a list position and the stored "playposlist"
     * both index into this list.
     */
    private final ArrayList<HashMap<String, String>> auddetail = new ArrayList<>();
    private Thread refreshThread;
    private String currentname = "";
    /**
     * stateplay copies the "statplay" preference (0 stop, 1 playing, 2 pause); listpos is the
     * index into auddetail of the current track.
     */
    private int stateplay = 0,listpos = 0;
    private String vshield;
    private BluetoothSPP bt;
    /**
     * Entries parsed from the JSON array stored under "mscanlock"; onCreate uses them to decide
     * whether the second list is built.
     */
    private final ArrayList<String> lockgarr = new ArrayList<>();
    /**
     * Ids of presets whose pre_type is '61', with libdetailpsi holding one id/name map per id in
     * the same order.
     */
    private final ArrayList<String> libidarrypsi = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> libdetailpsi = new ArrayList<>();
    /**
     * Flipped on each tap in the second list: true while a sequence is playing, false once it is
     * stopped or found empty.
     */
    private boolean checkplaypsi = false;
    /**
     * At most one player is kept here; it is released when playback is toggled off or the activity
     * is destroyed.
     */
    private MediaPlayer psiplayer;
    /**
     * Index into psiarray of the file being played; reset to 0 when a new sequence starts.
     */
    private int spkpos = 0;
    private int lang;
    /**
     * Code used by getreadFilepath both as a folder suffix and as a file-name prefix.
     */
    private String currentlang;
    private SysFunc.LoadingDialog loadingDialog;
    private final ArrayList<String> psiarray = new ArrayList<>();
    /**
     * Volume from 0 to 100, scaled to 0.0–1.0 before it is given to the player.
     */
    private int psivol = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started here and stopped in onDestroy, so it runs only while this activity exists.
        Intent serviceIntent = new Intent(this, SysBackgroundService.class);
        startForegroundService(serviceIntent);

        boolean listpsi = true;

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MandalaStar:WakeLockTag");
        wakeLock.acquire();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        // The "setting" store holds the state shared with the sound service and with runUi.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = prefs.getInt("language", 0);
        stateplay = prefs.getInt("statplay", 0);
        listpos = prefs.getInt("playposlist", 0);
        String uinfo = prefs.getString("userinfo", "0");
        String _lock = prefs.getString("mscanlock", "0");
        // The default "No device" is the value clearblu checks to skip disconnecting.
        vshield = prefs.getString("vshield", "No device");

        SysFunc.setLang(this, lang);

        setContentView(R.layout.vs_audio);

        bluetoothstat = findViewById(R.id.statcon);
        musicdisplay = findViewById(R.id.musicname);
        statplays = findViewById(R.id.statplays);
        list_viewcate = findViewById(R.id.listview);
        list_viewcatepsi = findViewById(R.id.listviewpsi);

        // Shown until one of the connection callbacks below dismisses it.
        loadingDialog = new SysFunc.LoadingDialog(this);
        loadingDialog.showDialog();

        bt = new BluetoothSPP(this);
        bt.setupService();
        bt.startService(false);
        // The stored device name is passed to autoConnect; the outcome arrives through the
        // listener set next.
        bt.autoConnect(vshield);
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {

            public void onDeviceConnected(String name, String address) {
                final Handler handler = new Handler(Looper.getMainLooper());
                // The 3 second delay runs before the UI update and before "A" is sent to the
                // device. Only then is the loading dialog dismissed on success; a failed or lost
                // connection dismisses it at once.
                handler.postDelayed(() -> {
                    bluetoothstat.setImageResource(R.drawable.connected);
                    bt.send("A");
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.setupaudio));
                    if (loadingDialog != null) {                        loadingDialog.dismissDialog();                    }
                }, 3000);
            }

            // A lost connection only dismisses the dialog; the status icon is not changed here.
            public void onDeviceDisconnected() {
                if (loadingDialog != null) {                        loadingDialog.dismissDialog();                    }
            }

            public void onDeviceConnectionFailed() {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.failtoconnectdevice));
                if (loadingDialog != null) {                        loadingDialog.dismissDialog();                    }
            }
        });

        // "0" means no lock data was stored, and listpsi then stays true.
        if (!_lock.equals("0")) {
            try {
                JSONArray jsaccess = new JSONArray(_lock);
                for (int i = 0; i < jsaccess.length(); i++) {
                    String ax = jsaccess.getString(i);
                    lockgarr.add(ax);
                }
            } catch (Exception e) {
            }
            // Each loop pass overwrites listpsi, so only the last entry decides: ["7","3"] gives
            // true and ["3","7"] gives false. An empty array, or a parse failure before any entry
            // is added, leaves it false.
            listpsi = false;
            for (int i = 0; i < lockgarr.size(); i++) {
                if (lockgarr.get(i).equals("7")) {
                    listpsi = false;
                } else {
                    listpsi = true;
                }
            }
        }

        TextView txusername = findViewById(R.id.user);
        try {
            // Any exception from the name lookup is swallowed, and the field keeps its layout
            // text.
            String username = SysFunc.getusername(this, uinfo);
            if (username != null && !username.isEmpty()) {
                txusername.setText(username);
            }
        } catch (Exception e) {
        }

        // listviewcre must fill auddetail before runUi starts, because the polling loop reads
        // track names from it.
        listviewcre();
        if (listpsi) {            listviewpsi();        }
        runUi();

        ImageButton playbtn = findViewById(R.id.playbtn);
        playbtn.setOnClickListener(v -> {

            // Taps are ignored while the track list is empty.
            if (!auddetail.isEmpty()) {
                // From stop the service is started; from pause only the stored state changes to 1.
                // When already playing, nothing happens.
                if (stateplay == 0) {
                    Intent serviceIntent1 = new Intent(VSAudio.this, SysSoundService.class);
                    startService(serviceIntent1);
                    stateplay = 1;
                    setstateforsevice();
                } else if (stateplay == 2) {
                    stateplay = 1;
                    setstateforsevice();
                }
            }
        });

        ImageButton stopbtn = findViewById(R.id.stopbtn);
        stopbtn.setOnClickListener(v -> {
            if (!auddetail.isEmpty()) {
                // Stop applies only while playing or paused; the service is stopped and state 0 is
                // persisted.
                if (stateplay == 1 || stateplay == 2) {
                    Intent service = new Intent(VSAudio.this, SysSoundService.class);
                    stopService(service);
                    stateplay = 0;
                    setstateforsevice();
                }
            }
        });

        ImageButton addbtn = findViewById(R.id.addbtn);
        addbtn.setOnClickListener(v -> {
            // Any audio type may be picked; the result is handled by mGetContent.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            mGetContent.launch(intent);
        });

        ImageButton btn2 = findViewById(R.id.btn2);
        btn2.setOnClickListener(v -> {
            // The activity is finished first and the main screen is then opened in its place.
            finish();
            startActivity(new Intent(getApplicationContext(), P2Main.class));
        });

        SeekBar seekBarPSIVol = findViewById(R.id.psivol);
        seekBarPSIVol.setMax(100);
        // The bar starts at full volume because psivol starts at 100.
        seekBarPSIVol.setProgress(psivol);

        seekBarPSIVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 40 gives 0.4 on both channels. With no player, the value is
                // kept and applied by the next audioplayread.
                psivol = progress;
                float v1 = psivol / 100.0F;
                if (psiplayer != null) {
                    psiplayer.setVolume(v1, v1);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }

    private void runUi() {
        // The background thread only sleeps; each 400 ms tick posts the UI work to the main
        // thread. The loop ends when onDestroy interrupts it and the sleep throws.
        refreshThread = new Thread() {
            public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(400);
                        runOnUiThread(() -> {
                            // Both fields are reread each tick, so state written elsewhere into
                            // the preferences replaces the values this activity set.
                            SharedPreferences ppp = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
                            stateplay = ppp.getInt("statplay", 0);
                            listpos = ppp.getInt("playposlist", 0);

                            // While state is 0, stopService is called again on every tick.
                            if (stateplay == 0) {
                                statplays.setText("Stop..");
                                musicdisplay.setText("");
                                Intent service = new Intent(VSAudio.this, SysSoundService.class);
                                stopService(service);
                            } else if (stateplay == 1) {
                                statplays.setText("Playing..");
                                // listpos is used as an index into auddetail, so it must stay
                                // within the list size.
                                musicdisplay.setText(auddetail.get(listpos).get("audname"));
                            } else if (stateplay == 2) {
                                statplays.setText("Pause..");
                                musicdisplay.setText(auddetail.get(listpos).get("audname"));
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        };
        refreshThread.start();
    }

    /**
     * Only "statplay" is written; the position is stored separately by the callers that change it.
     * apply() writes asynchronously.
     */
    private void setstateforsevice() {
        SharedPreferences cpre = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        SharedPreferences.Editor ed = cpre.edit();
        ed.putInt("statplay", stateplay);
        ed.apply();
    }

    private void listviewcre() {
        // All four lists are cleared so that a reload after an add or delete does not duplicate
        // rows.
        audid.clear();
        audname.clear();
        audpath.clear();
        auddetail.clear();

        try (SysDbPreset admin = new SysDbPreset(VSAudio.this); ) {
            try (SQLiteDatabase bd = admin.getWritableDatabase()) {
                // Columns are read by position: 0 is the id, 3 the name and 4 the path. Changing
                // the table's column order would change what is read.
                Cursor fila = bd.rawQuery("SELECT * FROM presets Where pre_type like 'sound'", null);
                fila.moveToFirst();
                // moveToFirst returns false on an empty result, so the loop is skipped and the
                // lists stay empty.
                if (fila.moveToFirst()) {
                    do {
                        String id_fav = fila.getString(0);
                        String _nameaudio = fila.getString(3);
                        String _pathaudio = fila.getString(4);
                        audid.add(id_fav);
                        audname.add(_nameaudio);
                        audpath.add(_pathaudio);
                    } while (fila.moveToNext());
                }
            }
        } catch (Exception e) {
        }

        if (!audid.isEmpty()) {
            // Defaults to the first track's name; it is replaced when a row is tapped.
            currentname = audname.get(0);
        }

        for (int i = 0; i < audid.size(); i++) {
            HashMap<String, String> item = new HashMap<>();
            item.put("audid", audid.get(i));
            item.put("audname", audname.get(i));
            item.put("audpath", audpath.get(i));
            auddetail.add(item);
        }

        // getView is overridden without calling super, so the from/to mapping is not applied; only
        // R.id.list is set, to the track name.
        SimpleAdapter mSchedule = new SimpleAdapter(this, auddetail, R.layout.itemlist_booknumber,
                new String[]{"audid", "audname"}, new int[]{R.id.list, R.id.num})
        {
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // A recycled row view is reused, and only its text is replaced.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.itemlist_booknumber, null);
                }

                TextView tx2 = convertView.findViewById(R.id.list);

                tx2.setText(auddetail.get(position).get("audname"));

                return convertView;
            }
        };

        list_viewcate.setAdapter(mSchedule);

        list_viewcate.setOnItemClickListener((parent, view1, position, id) -> {

            // A playing or paused track is stopped first, so the service is restarted for the new
            // position.
            if (stateplay == 1 || stateplay == 2) {
                Intent service = new Intent(VSAudio.this, SysSoundService.class);
                stopService(service);
            }
            stateplay = 1;
            listpos = position;
            currentname = audname.get(position);
            // The state, position and name are stored before startService is called on the next
            // lines.
            setstateforsevice();

            SharedPreferences ppp = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
            SharedPreferences.Editor ed = ppp.edit();
            ed.putInt("playposlist", listpos);
            ed.putString("nametrack", currentname);
            ed.apply();

            Intent serviceIntent1 = new Intent(VSAudio.this, SysSoundService.class);
            startService(serviceIntent1);
        });

        // Returning true consumes the long press, so the normal click handler does not also fire.
        list_viewcate.setOnItemLongClickListener((arg0, arg1, arg2, arg3) -> {
            properties(audid.get(arg2));
            return true;
        });

        list_viewcate.invalidateViews();

    }

    private void listsavetodb(String nameaudio, String fullpathfile) {
        // The "sound" type is what listviewcre's query matches, so the new row appears after the
        // reload below.
        SQLiteDatabase bd = new SysDbPreset(VSAudio.this).getWritableDatabase();
        ContentValues registro = new ContentValues();

        registro.put("pre_type", "sound");
        registro.put("pre_name", nameaudio);
        registro.put("pre_des", fullpathfile);

        bd.insert("presets", null, registro);
        bd.close();

        // The toast uses the display name, not the stored path.
        Toast.makeText(getApplicationContext(), nameaudio + " " + getResources().getString(R.string.isadd), Toast.LENGTH_SHORT).show();

        listviewcre();

        // After the list is rebuilt, any playing or paused track is stopped and state 0 is
        // persisted; the stored position is left unchanged.
        if (stateplay == 1 || stateplay == 2) {
            Intent service = new Intent(VSAudio.this, SysSoundService.class);
            stopService(service);
            stateplay = 0;
            setstateforsevice();
        }

    }

    private void properties(final String ids) {

        // Item 0 leads to deletion and item 1 does nothing; both positions are tied to the switch
        // below.
        final CharSequence[] items = new CharSequence[]{"\uD83D\uDEF8 " + getResources().getString(R.string.del), "\uD83D\uDEF8 " + getResources().getString(R.string.canc)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView tvtitleopen = new TextView(this);
        tvtitleopen.setText(getResources().getString(R.string.audioactive));
        tvtitleopen.setPadding(20, 30, 20, 30);
        tvtitleopen.setTextSize(20F);
        tvtitleopen.setTypeface(null, Typeface.BOLD);
        // The app icon is scaled to 50×50 pixels and shown left of the title text.
        Bitmap bNailIcon = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icostellar)).getBitmap();
        tvtitleopen.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bNailIcon, 50, 50, true)), null, null, null);
        tvtitleopen.setCompoundDrawablePadding(10);
        tvtitleopen.setGravity(Gravity.CENTER_VERTICAL);
        tvtitleopen.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(tvtitleopen);
        // Item 1 has no action; the list dialog closes on any selection.
        builder.setItems(items, (dialog, item) -> {

            switch (item) {
                case 0:
                    confirmdel(ids);
                    break;
                case 1:
                    break;
            }
        });
        builder.create();
        builder.show();
    }

    private void confirmdel(String idex) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView tvtitleopen = new TextView(this);
        tvtitleopen.setText(getResources().getString(R.string.presetdelete));
        tvtitleopen.setPadding(20, 30, 20, 30);
        tvtitleopen.setTextSize(20F);
        tvtitleopen.setTypeface(null, Typeface.BOLD);
        Bitmap bNailIcon = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icostellar)).getBitmap();
        tvtitleopen.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bNailIcon, 50, 50, true)), null, null, null);
        tvtitleopen.setCompoundDrawablePadding(10);
        tvtitleopen.setGravity(Gravity.CENTER_VERTICAL);
        tvtitleopen.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(tvtitleopen);
        builder.setMessage(getResources().getString(R.string.confirmtodel));

        // Only the positive button deletes; the id is the pre_id captured when the row was
        // long-pressed.
        builder.setPositiveButton(getResources().getString(R.string.del), (dialog, id) -> deletefun(idex));

        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, id) -> dialog.cancel());

        // here we create AlertDialog
        builder.show();
    }

    private void deletefun(String idex) {
        try (SysDbPreset admin = new SysDbPreset(VSAudio.this); ) {
            try (SQLiteDatabase bd = admin.getWritableDatabase()) {
                // Removes only the "presets" row whose pre_id matches; the copied audio file is
                // left in place.
                bd.delete("presets", "pre_id=?", new String[]{idex});
            }
        } catch (Exception e) {
        }

        // The list is rebuilt first, so the position reset below refers to the new list.
        listviewcre();

        if (stateplay == 1 || stateplay == 2) {
            Intent service = new Intent(VSAudio.this, SysSoundService.class);
            stopService(service);
        }
        // State and position are reset to 0 and 0 even when nothing was playing, since a deleted
        // row can shift positions.
        stateplay = 0;
        listpos = 0;
        setstateforsevice();
        SharedPreferences.Editor ed = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE).edit();
        ed.putInt("playposlist", listpos);
        ed.apply();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes this activity and opens the main screen; the key event is still passed to
        // super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            startActivity(new Intent(getApplicationContext(), P2Main.class));
        }
        return super.onKeyDown(keyCode, event);
    }

    private void clearblu() {
        // Disconnects only when a device name was stored; with "No device" the Bluetooth service
        // is left as set up.
        if (!vshield.equals("No device")) {
            bt.disconnect();
            bt.stopService();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearblu();
        // Interrupting wakes the sleeping poll thread and ends its loop.
        refreshThread.interrupt();
        // The player is stopped only if it is playing, but it is always released and cleared.
        if (psiplayer != null) {
            if (psiplayer.isPlaying())
                psiplayer.stop();
            psiplayer.release();
            psiplayer = null;
        }

        // Pairs with the startForegroundService call in onCreate.
        Intent serviceIntent = new Intent(this, SysBackgroundService.class);
        stopService(serviceIntent);

    }

    /**
     * Registered as a field initializer so that it exists before the activity starts, as the
     * result API requires.
     */
    private final ActivityResultLauncher<Intent> mGetContent = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                Uri audioUri = data.getData();
                if (audioUri != null) {
                    // The copy runs only when a name was found, and the row is saved only when
                    // both the name and the copied path are non-null. Example: picking "song.mp3"
                    // stores a private file named "song" and a row named "song".
                    String fileName = getName(getApplicationContext(), audioUri);
                    String filePath = fileName != null ? copyFileToInternalStorage(audioUri, fileName) : null;

                    if (fileName != null && filePath != null) {

                        listsavetodb(fileName, filePath);
                    }
                }
            }
        }
    });

    /**
     * Copies the content stream in 4096-byte chunks into a private file named by fileName. An
     * existing file with the same name is overwritten. Returns the absolute path, or null on an
     * IOException.
     */
    private String copyFileToInternalStorage(Uri uri, String fileName) {
        try (InputStream inputStream = getContentResolver().openInputStream(uri);
             FileOutputStream outputStream = openFileOutput(fileName, Context.MODE_PRIVATE)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            File newFile = new File(getFilesDir(), fileName);
            return newFile.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    //  display name cursor
    @SuppressLint("Range")
    public static String getName(Context cxt, Uri uri) {
        // Returns null when the query yields no row, has no display-name column, or throws
        // IllegalArgumentException for the URI.
        String name = null;
        Cursor returnCursor;
        try {
            returnCursor = cxt.getContentResolver().query(uri, null, null, null, null);
            try {
                // The cursor is closed in the finally block whether or not a row was read.
                if (returnCursor != null && returnCursor.moveToFirst()) {
                    int displayNameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (displayNameIndex != -1) {
                        name = returnCursor.getString(displayNameIndex);
                        // Remove .mp3 extension if present
                        if (name != null && name.toLowerCase().endsWith(".mp3")) {
                            // The check is case-insensitive, so "Track.MP3" becomes "Track", while
                            // "a.wav" is kept as it is.
                            name = name.substring(0, name.length() - 4);
                        }
                    }
                }
            } finally {
                if (returnCursor != null)
                    returnCursor.close();
            }
        } catch (IllegalArgumentException e) {
        }
        return name;
    }

    @SuppressLint("Range")
    public static String getPath(Context context, Uri uri) {
        StringBuilder sb = new StringBuilder();
        if (isExternalStorageDocument(uri)) {
            final String docId = DocumentsContract.getDocumentId(uri);
            // Example: a document id "primary:Music/a.mp3" splits into "primary" and
            // "Music/a.mp3", giving the external storage root + "/Music/a.mp3".
            final String[] split = docId.split(":");
            final String type = split[0];
            if ("primary".equalsIgnoreCase(type)) {
                sb.append(Environment.getExternalStorageDirectory());
                // An id with no part after the colon yields the storage root alone.
                if (split.length > 1) {
                    sb.append("/").append(split[1]);
                }
            } else {
                // Other volumes are built from the id: "ABCD-1234:x" gives "storage/ABCD-1234/x".
                sb.append("storage/").append(type).append("/").append(split[1]);
            }
        } else if (isDownloadsDocument(uri)) {
            // Tries the display name first; only when it is null is the document id read as a
            // number for the public downloads lookup.
            String fileDisplayName = getFilePath(context, uri);
            if (fileDisplayName == null) {
                try {
                    final String id = DocumentsContract.getDocumentId(uri);
                    // A non-numeric id throws NumberFormatException, which is caught, and the
                    // method then returns the empty builder.
                    final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException nfe) {
                }

            } else {
                sb.append(Environment.getExternalStorageDirectory()).append("/Download/").append(fileDisplayName);
            }
        } else if (isMediaDocument(uri)) {
            final String docId = DocumentsContract.getDocumentId(uri);
            final String[] split = docId.split(":");
            final String type = split[0];
            Uri contentUri = null;
            // Only "image", "video" and "audio" types map to a MediaStore table; other types leave
            // contentUri null.
            switch (type) {
                case "image":
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "video":
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "audio":
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
            }
            if (contentUri != null) {
                // The part after the colon is used as the row _id in that table.
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        }
        return sb.toString();
    }

    @SuppressLint("Range")
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws if "_data" is missing; the finally block still
                // closes the cursor.
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    @SuppressLint("Range")
    public static String getFilePath(Context context, Uri uri) {
        Cursor cursor = null;
        final String column = MediaStore.Files.FileColumns.DISPLAY_NAME;
        final String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * The three checks below compare the URI's authority with a fixed provider name; a null
     * authority gives false.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private void listviewpsi() {

        // Maps the language index to a code: 0, 2, 6 and 9 all give "en". A value outside 0–9
        // leaves currentlang as it was, which is null on first use.
        if (lang == 0) {
            currentlang = "en";
        } else if (lang == 1) {
            currentlang = "cns";
        } else if (lang == 2) {
            currentlang = "en";
        } else if (lang == 3) {
            currentlang = "ru";
        } else if (lang == 4) {
            currentlang = "hu";
        } else if (lang == 5) {
            currentlang = "cnt";
        } else if (lang == 6) {
            currentlang = "en";
        } else if (lang == 7) {
            currentlang = "de";
        } else if (lang == 8) {
            currentlang = "nl";
        } else if (lang == 9) {
            currentlang = "en";
        }

        // Cleared so that a rebuild does not duplicate rows.
        libidarrypsi.clear();
        libdetailpsi.clear();

        try (SysDbPreset admin = new SysDbPreset(VSAudio.this); ) {

            try (SQLiteDatabase bd = admin.getWritableDatabase()) {
                // Only column 0, the preset id, is kept from each matching row.
                Cursor fila = bd.rawQuery ("SELECT * FROM presets where pre_type like '61'",null);
                fila.moveToFirst();
                if (fila.moveToFirst()){
                    do {
                        String id_fav = fila.getString(0);
                        libidarrypsi.add(id_fav);
                    } while(fila.moveToNext());
                }
            }
        } catch (Exception e){
            // unhandle
        }

        for (int i = 0; i < libidarrypsi.size(); i++) {

            // The shown name is looked up per id through SysFunc.getpresetname.
            String pathh = SysFunc.getpresetname(this, libidarrypsi.get(i));
            HashMap<String, String> map = new HashMap<>();
            map.put("preid", libidarrypsi.get(i));
            map.put("prename", pathh);
            libdetailpsi.add(map);
        }

        // As in listviewcre, getView skips the mapping and sets only R.id.list, here to the preset
        // name.
        SimpleAdapter mSchedule = new SimpleAdapter(this, libdetailpsi, R.layout.itemlist_bookcheckbok, new String[]{"preid", "prename"}, new int[]{R.id.list, R.id.num}) {
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.itemlist_bookcheckbok, null);
                }

                TextView tx1 = convertView.findViewById(R.id.list);

                tx1.setText(libdetailpsi.get(position).get("prename"));
                return convertView;
            }
        };
        list_viewcatepsi.setAdapter(mSchedule);

        list_viewcatepsi.setOnItemClickListener((parent, view1, position, id) -> {
            // psiarray is refilled for the tapped row before the toggle, even when the tap only
            // stops playback.
            getpresetinfo(libdetailpsi.get(position).get("preid"));
            // Any tap while a sequence plays stops it instead of switching. Example: tap A plays
            // A, tap B stops it, and tapping B again plays B.
            if (checkplaypsi) {
                if (psiplayer != null) {
                    if (psiplayer.isPlaying())
                        psiplayer.stop();
                    psiplayer.release();
                    psiplayer = null;
                }
                checkplaypsi = false;
            } else {
                checkplaypsi = true;
                spkpos = 0;
                audioplayread();
            }
        });

        list_viewcatepsi.invalidateViews();

    }

    // --------------------------------       get preset file name cursor
    private void getpresetinfo(String id) {
        // Cleared first, so an id with no rows leaves the list empty and audioplayread returns at
        // once.
        psiarray.clear();
        try (SysDbPreset admin = new SysDbPreset(VSAudio.this); ) {

            try (SQLiteDatabase bd = admin.getWritableDatabase()) {
                Cursor fila = bd.rawQuery ("SELECT * FROM presetpat where pre_id=?", new String[]{id});
                fila.moveToFirst();
                if (fila.moveToFirst()){
                    do {
                        // Column 1 of each presetpat row is the file name, kept in the order the
                        // query returns them.
                        String file = fila.getString(1);
                        psiarray.add(file);
                    } while(fila.moveToNext());
                }
            }
        } catch (Exception e){
            // unhandle
        }

    }

    // play function
    private void audioplayread() {
        // Clearing the flag lets the next tap try again instead of acting as a stop.
        if (psiarray.isEmpty()) {
            checkplaypsi = false;
            return;
        }
        // A fresh player is created for each file; the completion handler releases the previous
        // one before this runs again.
        psiplayer = new MediaPlayer();
        // spkpos must be below psiarray's size; callers keep it between 0 and size − 1.
        String getplayfile = psiarray.get(spkpos);
        String folderpath = getreadFilepath(getplayfile);

        // The path is decoded and then parsed into a Uri for setDataSource.
        Uri myUri = Uri.parse(Uri.decode(folderpath));
        try {
            psiplayer.reset();
            psiplayer.setDataSource(getApplicationContext(), myUri);
            psiplayer.prepare();
            // The stored volume is applied to each new player, since it does not carry over from
            // the last one.
            float v1 = psivol / 100.0F;
            psiplayer.setVolume(v1, v1);
            psiplayer.start();
        } catch (Exception e) {
            // unhandle
        }

        // When a file ends, the player is released and the next file starts; after the last it
        // wraps to 0. Example with three files: 0, 1, 2, 0, 1, … until toggled off or destroyed.
        psiplayer.setOnCompletionListener(mediaPlayer -> {
            psiplayer.stop();
            psiplayer.release();
            if (spkpos < psiarray.size() - 1) {
                spkpos = spkpos + 1;
                audioplayread();
            } else {
                spkpos = 0;
                audioplayread();
            }
        });
    }

    /**
     * Builds the path from currentlang and the name: with "en" and "x" it gives the app's external
     * files dir + "/Music/psisounden/enx.mp3".
     */
    private String getreadFilepath(String name) {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getExternalFilesDir(Environment.DIRECTORY_MUSIC + "/psisound" + currentlang + "/");
        File file = new File(directory, currentlang + name + ".mp3");
        return file.getPath();
    }
}

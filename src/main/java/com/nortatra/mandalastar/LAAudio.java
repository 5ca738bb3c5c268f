/*
 * Lets the user keep a list of audio tracks, play a preset's sound sequence, and send colours to a
 * Bluetooth device. Imported audio files are copied into internal storage and saved as "sound"
 * rows in the presets table. Playback of those tracks is handed to SysSoundService: the activity
 * starts and stops it and writes the state (0 stop, 1 play, 2 pause) and track index to the
 * "setting" preferences. A background thread re-reads those keys every 400 ms to refresh the
 * labels. A second list plays preset sound sequences through a local MediaPlayer in a loop, and
 * colours from a library, a pattern list or a picker are sent over the BluetoothSPP link.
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
import android.graphics.drawable.Drawable;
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
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Screen that ties together the sound list, the preset sound loop and the colour commands, sharing
 * one BluetoothSPP connection and one preferences file.
 */
public class LAAudio extends AppCompatActivity {
    /**
     * audid, audname and audpath are parallel lists filled row by row from the presets table, so
     * index i in each describes the same track and matches list position i.
     */
    private final ArrayList<String> audid = new ArrayList<>();
    private final ArrayList<String> audname = new ArrayList<>();
    private final ArrayList<String> audpath = new ArrayList<>();
    /**
     * One map per track with keys "audid", "audname" and "audpath", in the same order as the
     * parallel lists; the list adapter and the polling thread read names from it by position.
     */
    private final ArrayList<HashMap<String, String>> auddetail = new ArrayList<>();
    private ListView list_viewcate;
    private ImageView bluetoothstat;
    private String currentname = "";
    /**
     * stateplay mirrors the "statplay" preference (0 shows "Stop..", 1 "Playing..", 2 "Pause.."),
     * and listpos mirrors "playposlist", an index into auddetail; both are overwritten from
     * preferences on every poll.
     */
    private int stateplay = 0, listpos = 0;
    private Thread refreshThread;
    private SysFunc.LoadingDialog loadingDialog;
    private BluetoothSPP bt;
    private String lalchemy, serverclass;
    private TextView musicdisplay, statplays;
    private ListView list_viewcatepsi;
    /**
     * IDs parsed from the "mscanlock" JSON array, used only to decide whether the preset sound
     * list is built.
     */
    private final ArrayList<String> lockgarr = new ArrayList<>();
    /**
     * libidarrypsi holds preset IDs of type '61'; libdetailpsi holds the matching
     * "preid"/"prename" maps shown in the preset list.
     */
    private final ArrayList<String> libidarrypsi = new ArrayList<>();
    private MediaPlayer psiplayer;
    private final ArrayList<HashMap<String, String>> libdetailpsi = new ArrayList<>();
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a preset sequence is looping; a click on the preset list flips it between
     * starting and stopping.
     */
    private boolean checkplaypsi = false;
    /**
     * Index into psiarray of the sound currently playing; it wraps to 0 after the last one.
     */
    private int spkpos = 0;
    /**
     * Sound names of the selected preset, in query order; each is turned into a file path by
     * getreadFilepath.
     */
    private final ArrayList<String> psiarray = new ArrayList<>();
    private String currentlang;
    /**
     * Volume in percent (0 to 100), divided by 100 to get the 0.0 to 1.0 gain MediaPlayer expects.
     */
    private int psivol = 100;
    private int lang;
    /**
     * freqlibid and freqlibname are parallel, as are freqlistid, freqlistname and freqlistcolor,
     * so a dialog's "which" index selects the ID, name and colour of the same row.
     */
    private final ArrayList<String> freqlibid = new ArrayList<>();
    private final ArrayList<String> freqlibname = new ArrayList<>();
    private final ArrayList<String> freqlistid = new ArrayList<>();
    private final ArrayList<String> freqlistname = new ArrayList<>();
    private final ArrayList<String> freqlistcolor = new ArrayList<>();
    private ImageView ledtoshow;
    /**
     * Current colour as "#RRGGBB", used by Color.parseColor for the preview and sent as "H" plus
     * this string.
     */
    private String hexval = "#FFFFFF";
    /**
     * Handles the file picker result. A failed result, a missing Uri, an unreadable display name
     * or a failed copy each end the flow without saving anything; otherwise the copied file's path
     * is stored with the name.
     */
    private final ActivityResultLauncher<Intent> mGetContent = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                Uri selectedFileUri = data.getData();
                if (selectedFileUri != null) {
                    String selectedFileName = getName(getApplicationContext(), selectedFileUri);
                    // The copy is only attempted when a display name was found, because that name
                    // becomes the file name in internal storage.
                    String selectedFilePath = selectedFileName != null ? copyFileToInternalStorage(selectedFileUri, selectedFileName) : null;
                    if (selectedFileName != null && selectedFilePath != null) {
                        listsavetodb(selectedFileName, selectedFilePath);
                    }
                }
            }
        }
    });

    @SuppressLint("ApplySharedPref")
    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The foreground service is started before the layout is built; onDestroy stops it again.
        startForegroundService(new Intent(this, SysBackgroundService.class));
        @SuppressLint("InvalidWakeLockTag")
        PowerManager.WakeLock wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MandalaStar:WakeLockTag");
        wakeLock.acquire();
        if (wakeLock.isHeld()) wakeLock.release(); SharedPreferences getdata = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // Defaults apply on first run: language 0, stopped state, track 0, "No device" as the
        // saved Bluetooth name, and "0" for userinfo, mscanlock and serverclass.
        lang = getdata.getInt("language", 0); stateplay = getdata.getInt("statplay", 0);
        listpos = getdata.getInt("playposlist", 0); String userinfo = getdata.getString("userinfo", "0");
        String mscanlock = getdata.getString("mscanlock", "0"); lalchemy = getdata.getString("lalchemy", "No device");
        // lockpsi starts true, so the preset list is built when no "mscanlock" value is stored.
        serverclass = getdata.getString("serverclass", "0"); boolean lockpsi = true;
        SysFunc.setLang(this, lang);
        setContentView(R.layout.la_audio);
        bluetoothstat = findViewById(R.id.statcon); musicdisplay = findViewById(R.id.musicname);
        statplays = findViewById(R.id.statplays); list_viewcate = findViewById(R.id.listview);
        list_viewcatepsi = findViewById(R.id.listviewpsi);
        loadingDialog = new SysFunc.LoadingDialog(LAAudio.this);
        loadingDialog.showDialog();
        // The SPP service has to be set up and started before autoConnect can look for the saved
        // device name.
        bt = new BluetoothSPP(this);
        bt.setupService();
        bt.startService(false);
        bt.autoConnect(lalchemy);
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            public void onDeviceConnected(String name, String address) {
                // Marking the link as connected, sending "U" and closing the loading dialog all
                // wait 3000 ms after the connect callback. A failed connection closes the dialog at
                // once.
                mainThreadHandler.postDelayed(() -> {
                    bluetoothstat.setImageResource(R.drawable.connected);
                    bt.send("U");
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.setupaudio));
                    if (loadingDialog != null) loadingDialog.dismissDialog();
                }, 3000);
            }
            public void onDeviceDisconnected() {
            }
            public void onDeviceConnectionFailed() {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
                if (loadingDialog != null) loadingDialog.dismissDialog();
            }
        });
        // A malformed JSON string stops parsing at the bad point, and the IDs read so far stay in
        // lockgarr.
        if (!mscanlock.equals("0")) {
            try {
                JSONArray saveArray = new JSONArray(mscanlock);
                for (int i = 0; i < saveArray.length(); i++) {
                    String idval = saveArray.getString(i);
                    lockgarr.add(idval);
                }
            } catch (Exception e) {
                // dont do anything
            }
            lockpsi = false;
            // Each pass overwrites lockpsi, so only the last ID counts. ["3","7"] gives false and
            // ["7","3"] gives true. An empty array leaves it false, which hides the preset list.
            for (int x = 0; x < lockgarr.size(); x++) lockpsi = !lockgarr.get(x).equals("7");
        } TextView username = findViewById(R.id.user);
        try {
            // If the name lookup fails or returns empty, the text from the layout is kept.
            String name = SysFunc.getusername(this, userinfo);
            if (name != null) if (!name.isEmpty()) username.setText(name);
        } catch (Exception e) {
            // dont do anything
        }
        // The track list is filled before runUi starts, because each poll reads auddetail at
        // listpos while playing or paused.
        listviewcre();
        if (lockpsi) listviewpsi(); runUi();
        ledtoshow = findViewById(R.id.ledtoshow); ImageButton colorpick = findViewById(R.id.pickcolorbtn);
        colorpick.setOnClickListener(view -> openColorPickerDialog()); ImageButton chclr = findViewById(R.id.lachbtn);
        chclr.setOnClickListener(view -> choosecolorlib()); ImageButton playbtn = findViewById(R.id.playbtn);
        // Ignored when there are no tracks. From stopped it starts the sound service and saves
        // state 1; from paused it only saves state 1, leaving the running service to pick up the
        // change.
        playbtn.setOnClickListener(view -> {
            if (!auddetail.isEmpty()) {
                if (stateplay == 0) {
                    startService(new Intent(this, SysSoundService.class));
                    stateplay = 1; setstateforsevice();
                } else if (stateplay == 2) {
                    stateplay = 1; setstateforsevice();
                }
            }
        }); ImageButton stopbtn = findViewById(R.id.stopbtn);
        // Stops the service and saves state 0 only when something is playing or paused; otherwise
        // the click does nothing.
        stopbtn.setOnClickListener(view -> {
            if (!auddetail.isEmpty()) {
                if ((stateplay == 1) || (stateplay == 2)) {
                    stopService(new Intent(this, SysSoundService.class));
                    stateplay = 0; setstateforsevice();
                }
            }
        }); ImageButton add = findViewById(R.id.addbtn);
        add.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            mGetContent.launch(intent);
        }); ImageButton btn2 = findViewById(R.id.btn2);
        // finish() comes before starting the main screen, so this activity does not stay on the
        // back stack.
        btn2.setOnClickListener(view -> {
            finish();
            startActivity(new Intent(LAAudio.this, P2Main.class));
        }); SeekBar volctr = findViewById(R.id.psivol);
        // The bar spans 0 to 100 and starts at the current psivol. Moving it to 50 sets a gain of
        // 0.5 on both channels, but only if a player exists; players created later read psivol in
        // audioplayread.
        volctr.setMax(100); volctr.setProgress(psivol);
        volctr.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onProgressChanged(SeekBar seekBar, int volume, boolean fromuser) {
                psivol = volume;
                float vol = (float) psivol / 100;
                if (psiplayer != null) psiplayer.setVolume(vol, vol);
            }
        });
    }

    /**
     * Polls the shared preferences every 400 ms and applies the state on the UI thread, so changes
     * written by the sound service appear here. onDestroy interrupts the thread; the interrupted
     * sleep throws, the catch swallows it, and the loop ends.
     */
    private void runUi() {
        refreshThread = new Thread() {
            @SuppressLint("SetTextI18n")
            @Override public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(400); runOnUiThread(() -> {
                            SharedPreferences getdata = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
                            stateplay = getdata.getInt("statplay", 0); listpos = getdata.getInt("playposlist", 0);
                            if (stateplay == 0) {
                                statplays.setText("Stop.."); musicdisplay.setText("");
                                // While the stored state is 0, stopService is called on every
                                // poll, not only on the change to 0.
                                stopService(new Intent(LAAudio.this, SysSoundService.class));
                            } else if (stateplay == 1) {
                                statplays.setText("Playing.."); musicdisplay.setText(auddetail.get(listpos).get("audname"));
                            } else if (stateplay == 2) {
                                statplays.setText("Pause.."); musicdisplay.setText(auddetail.get(listpos).get("audname"));
                            }
                        });
                    }
                } catch (Exception e) {
                    // dont do anything
                }
            }
        };
        refreshThread.start();
    }

    @SuppressLint("ApplySharedPref")
    private void setstateforsevice() {
        // Only "statplay" is written here; apply() saves it asynchronously, and the next poll
        // reads it back.
        SharedPreferences getdata = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = getdata.edit(); editor.putInt("statplay", stateplay); editor.apply();
    }

    /**
     * Rebuilds the track list from presets rows whose pre_type is 'sound'. Column 0 is the ID, 3
     * the name and 4 the file path. The first name becomes currentname, and an empty table leaves
     * the list empty.
     */
    private void listviewcre() {
        audid.clear(); audname.clear(); audpath.clear(); auddetail.clear();
        try (SysDbPreset databasehelper = new SysDbPreset(this); SQLiteDatabase db = databasehelper.getWritableDatabase()) {
            // The extra moveToFirst has no effect; the if below moves again and skips the loop
            // when there are no rows.
            @SuppressLint("Recycle") Cursor gsdata = db.rawQuery("SELECT * FROM presets Where pre_type like 'sound'", null); gsdata.moveToFirst();
            if (gsdata.moveToFirst()) {
                do {
                    String idf = gsdata.getString(0); String namef = gsdata.getString(3); String pathf = gsdata.getString(4);
                    audid.add(idf); audname.add(namef); audpath.add(pathf);
                } while (gsdata.moveToNext());
            }
        } catch (Exception e) {
            // dont do anything
        } if (!audid.isEmpty()) currentname = audname.get(0);
        for (int i = 0; i < audid.size(); i++) {
            HashMap<String, String> colorItemView = new HashMap<>();
            colorItemView.put("audid", audid.get(i)); colorItemView.put("audname", audname.get(i)); colorItemView.put("audpath", audpath.get(i));
            auddetail.add(colorItemView);
        } SimpleAdapter colorItem = new SimpleAdapter(this, auddetail, R.layout.item_lasernumber,
                new String[]{"audid", "audname"}, new int[]{R.id.list, R.id.num}) {
            // Each row shows only the track name in R.id.list, whatever the SimpleAdapter mapping
            // says.
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) convertView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_lasernumber, null);
                TextView textView = convertView.findViewById(R.id.list); textView.setText(auddetail.get(position).get("audname"));
                return convertView;
            }
        };
        // A tap restarts playback with the chosen track. A running service is stopped first, then
        // state 1, the position and the track name are saved, and the service is started again to
        // read them.
        list_viewcate.setAdapter(colorItem); list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            if ((stateplay == 1) || (stateplay == 2)) {
                stopService(new Intent(this, SysSoundService.class));
            } stateplay = 1; listpos = position; currentname = audname.get(position); setstateforsevice();
            SharedPreferences getdata = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
            @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = getdata.edit();
            editor.putInt("playposlist", listpos); editor.putString("nametrack", currentname);
            editor.apply(); startService(new Intent(this, SysSoundService.class));
        }); list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
            // A long press opens the delete menu for that row's database ID.
            properties(audid.get(position)); return true;
        }); list_viewcate.invalidateViews();
    }

    /**
     * Stores the picked file as a 'sound' preset, keeping its friendly name in pre_name and its
     * internal path in pre_des. It then reloads the list, and stops any playback with state reset
     * to 0.
     */
    private void listsavetodb(String friendlyname, String path) {
        SysDbPreset databaseHelper = new SysDbPreset(this);
        try (SQLiteDatabase db = databaseHelper.getWritableDatabase()) {
            @SuppressLint("Recycle") ContentValues values = new ContentValues();
            values.put("pre_type", "sound"); values.put("pre_name", friendlyname); values.put("pre_des", path);
            db.insert("presets", null, values); db.close(); Toast.makeText(getApplicationContext(),
                    friendlyname + " " + getResources().getString(R.string.isadd), Toast.LENGTH_SHORT).show();
        } listviewcre();
        if ((stateplay == 1) || (stateplay == 2)) {
            stopService(new Intent(this, SysSoundService.class));
            stateplay = 0; setstateforsevice();
        }
    }

    /**
     * Shows a two-item menu; only the first item (delete) acts, and the second just closes the
     * dialog.
     */
    private void properties(String rowId) {
        String box1 = "\uD83D\uDEF8 " + getResources().getString(R.string.del);
        String box2 = "\uD83D\uDEF8 " + getResources().getString(R.string.canc);
        CharSequence[] sequences = {box1, box2}; AlertDialog.Builder builder = new AlertDialog.Builder(LAAudio.this);
        TextView title = new TextView(this); title.setText(getResources().getString(R.string.audioactive));
        title.setPadding(20, 30, 20, 30); title.setTextSize(20F); title.setTypeface(null, Typeface.BOLD);
        // The icon is scaled to 50x50 pixels and drawn left of the title text, the same way the
        // other dialogs here do it.
        Bitmap originalBitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icostellar)).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, 50, 50, true);
        Drawable scaledDrawable = new BitmapDrawable(getResources(), scaledBitmap);
        title.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null);
        title.setCompoundDrawablePadding(10); title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundColor(Color.parseColor("#353943")); builder.setCustomTitle(title);
        builder.setItems(sequences, (dialogInterface, i) -> {
            if (i == 0) confirmdel(rowId);
        }); builder.create(); builder.show();
    }

    /**
     * Asks for confirmation; only the positive button reaches deletefun with the preset ID.
     */
    private void confirmdel(String idpresets) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LAAudio.this);
        TextView title = new TextView(this); title.setText(getResources().getString(R.string.presetdelete));
        title.setPadding(20, 30, 20, 30); title.setTextSize(20F); title.setTypeface(null, Typeface.BOLD);
        Bitmap originalBitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icostellar)).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, 50, 50, true);
        Drawable scaledDrawable = new BitmapDrawable(getResources(), scaledBitmap);
        title.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null);
        title.setCompoundDrawablePadding(10); title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundColor(Color.parseColor("#353943")); builder.setCustomTitle(title);
        builder.setMessage(getResources().getString(R.string.confirmtodel));
        builder.setPositiveButton(getResources().getString(R.string.del), (dialogInterface, i) -> deletefun(idpresets));
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialogInterface, i) -> dialogInterface.cancel());
        builder.show();
    }

    /**
     * Removes the preset row by pre_id and reloads the list. Any running service is stopped, and
     * state 0 and position 0 are saved, so the stored index cannot point past the shortened list.
     */
    private void deletefun(String rowId) {
        try (SysDbPreset db = new SysDbPreset(this); SQLiteDatabase sqLiteDatabase = db.getWritableDatabase()) {
            sqLiteDatabase.delete("presets", "pre_id=?", new String[]{rowId});
        } catch (Exception e) {
            // dont do anything
        } listviewcre();
        if ((stateplay == 1) || (stateplay == 2)) {
            stopService(new Intent(this, SysSoundService.class));
        } stateplay = 0; listpos = 0; setstateforsevice();
        getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE).edit().putInt("playposlist", listpos).apply();
    }

    /**
     * Back opens the main screen and finishes this one, then still passes the key to the default
     * handler.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish(); startActivity(new Intent(LAAudio.this, P2Main.class));
        } return super.onKeyDown(keyCode, event);
    }

    /**
     * Bluetooth is only torn down when a device name was saved; with "No device" nothing is
     * disconnected.
     */
    private void clearblu() {
        if (!lalchemy.equals("No device")) {
            bt.disconnect(); bt.stopService();
        }
    }

    @Override
    public void onDestroy() {
        // Shuts down in this order: the Bluetooth link, the polling thread, any preset player
        // (stopped, released and cleared), and then the foreground service. refreshThread is
        // always set because onCreate calls runUi.
        super.onDestroy(); clearblu(); refreshThread.interrupt();
        if (psiplayer != null) {
            if (psiplayer.isPlaying()) psiplayer.stop();
            psiplayer.release(); psiplayer = null;
        } stopService(new Intent(this, SysBackgroundService.class));
    }

    /**
     * Copies the content in 4 KB chunks into the app's private files directory under fileName,
     * replacing any file with the same name. It returns the absolute path, or null on an
     * IOException.
     */
    private String copyFileToInternalStorage(Uri uri, String fileName) {
        try (InputStream inputStream = getContentResolver().openInputStream(uri); FileOutputStream outputStream = openFileOutput(fileName, Context.MODE_PRIVATE)) {
            byte[] buffer = new byte[4 * 1024]; int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            } return new File(getFilesDir(), fileName).getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads DISPLAY_NAME from the first row and removes a trailing ".mp3" in any letter case, so
     * "Song.MP3" becomes "Song"; other extensions stay. It returns null when there is no row or
     * column, or when the query throws IllegalArgumentException.
     */
    public static String getName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex != -1) {
                    String displayName = cursor.getString(nameIndex);
                    if (displayName != null && displayName.toLowerCase().endsWith(".mp3")) displayName = displayName.substring(0, displayName.length() - 4);
                    return displayName;
                }
            }
        } catch (IllegalArgumentException e) {
            // dont do anything
        } return null;
    }

    /**
     * Turns a document Uri into a file-system path, choosing by authority. For
     * "primary:Music/a.mp3" on external storage it gives the external storage directory plus
     * "/Music/a.mp3". A downloads document resolves by display name, or by its numeric ID when no
     * name is found. A media document resolves by type and _id. Any other authority returns an
     * empty string.
     */
    public static String getPath(final Context context, final Uri uri) {
        StringBuilder stringBuilder = new StringBuilder();
        if (isExternalStorageDocument(uri)) {
            final String docId = DocumentsContract.getDocumentId(uri);
            final String[] split = docId.split(":"); final String type = split[0];
            if ("primary".equalsIgnoreCase(type)) {
                stringBuilder.append(Environment.getExternalStorageDirectory());
                if (split.length > 1) stringBuilder.append("/").append(split[1]);
            } else stringBuilder.append("storage/").append(type).append("/").append(split[1]);
        } else if (isDownloadsDocument(uri)) {
            String fileName = getFilePath(context, uri);
            if (fileName != null) {
                stringBuilder.append(Environment.getExternalStorageDirectory()).append("/Download/").append(fileName);
            } else {
                try {
                    final String id = DocumentsContract.getDocumentId(uri);
                    // Reached only when no display name was found; a non-numeric document ID is
                    // caught, and the method then returns the empty builder.
                    final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    // dont do anything
                }
            }
        } else if (isMediaDocument(uri)) {
            final String docId = DocumentsContract.getDocumentId(uri);
            final String[] split = docId.split(":"); final String type = split[0];
            Uri contentUri = null;
            // Only "image", "video" and "audio" map to a MediaStore table; any other type leaves
            // contentUri null and falls through to the empty result.
            switch (type) {
                case "image":
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; break;
                case "video":
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI; break;
                case "audio":
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; break;
            }
            if (contentUri != null) {
                final String selection; final String[] selectionArgs; selection = "_id=?";
                selectionArgs = new String[]{ split[1] };
                return getDataColumn(context, contentUri, selection, selectionArgs);
            }
        } return stringBuilder.toString();
    }

    /**
     * Returns the DATA column of the first row matching the selection, or null when nothing
     * matches.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns.DATA}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
            }
        } return null;
    }

    /**
     * Returns the DISPLAY_NAME of the first row, not a path; getPath appends it to the Download
     * directory.
     */
    public static String getFilePath(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
            }
        } return null;
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Maps the language index to the folder and file prefix used for preset sounds. Indices 0, 2,
     * 6 and 9 share "en". The list then shows presets of type '61' with names from
     * SysFunc.getpresetname.
     */
    private void listviewpsi() {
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
        } libidarrypsi.clear(); libdetailpsi.clear();
        try (SysDbPreset databasehelper = new SysDbPreset(this); SQLiteDatabase db = databasehelper.getWritableDatabase()) {
            @SuppressLint("Recycle") Cursor gsdata = db.rawQuery("SELECT * FROM presets where pre_type like '61'", null);
            gsdata.moveToFirst();
            if (gsdata.moveToFirst()) {
                do {
                    String idf = gsdata.getString(0); libidarrypsi.add(idf);
                } while (gsdata.moveToNext());
            }
        } catch (Exception e) {
            // dont do anything
        } for (int i = 0; i < libidarrypsi.size(); i++) {
            String prename = SysFunc.getpresetname(this, libidarrypsi.get(i));
            HashMap<String, String> colorItemView = new HashMap<>();
            colorItemView.put("preid", libidarrypsi.get(i)); colorItemView.put("prename", prename);
            libdetailpsi.add(colorItemView);
        } SimpleAdapter buatitem = new SimpleAdapter(this, libdetailpsi, R.layout.itemlist_lasericoncheckbok,
                new String[]{"preid", "prename"}, new int[]{R.id.list, R.id.num}) {
            @Override @SuppressLint("ViewHolder")
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) convertView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.itemlist_lasericoncheckbok, null);
                TextView textView = convertView.findViewById(R.id.list); textView.setText(libdetailpsi.get(position).get("prename"));
                return convertView;
            }
        };
        list_viewcatepsi.setAdapter(buatitem);
        // Every tap loads the tapped preset's sounds, then toggles. If a sequence is playing it is
        // stopped and released, whichever row was tapped; otherwise playback starts from the first
        // sound.
        list_viewcatepsi.setOnItemClickListener((parent, view, position, id) -> {
            getpresetinfo(libdetailpsi.get(position).get("preid"));
            if (checkplaypsi) {
                if (psiplayer != null) {
                    if (psiplayer.isPlaying()) psiplayer.stop();
                    psiplayer.release(); psiplayer = null;
                } checkplaypsi = false;
            } else {
                checkplaypsi = true;
                spkpos = 0;
                audioplayread();
            }
        }); list_viewcatepsi.invalidateViews();
    }

    /**
     * Replaces psiarray with column 1 of every presetpat row for this preset, in query order;
     * errors leave it empty or partly filled.
     */
    private void getpresetinfo(String rowidpreset) {
        psiarray.clear();
        try (SysDbPreset databasehelper = new SysDbPreset(this); SQLiteDatabase db = databasehelper.getWritableDatabase()) {
            @SuppressLint("Recycle") Cursor gsdata = db.rawQuery("SELECT * FROM presetpat where pre_id=?", new String[]{rowidpreset});
            gsdata.moveToFirst();
            if (gsdata.moveToFirst()) {
                do {
                    String setidspk = gsdata.getString(1); psiarray.add(setidspk);
                } while (gsdata.moveToNext());
            }
        } catch (Exception e) {
            // dont do anything
        }
    }

    /**
     * Plays psiarray[spkpos] with a new MediaPlayer at the current psivol. With no sounds it
     * clears checkplaypsi and returns. Errors from setDataSource, prepare or start are swallowed.
     */
    private void audioplayread() {
        if (psiarray.isEmpty()) {
            checkplaypsi = false; return;
        }
        psiplayer = new MediaPlayer(); Uri uri = Uri.parse(Uri.decode(getreadFilepath(psiarray.get(spkpos))));
        try {
            psiplayer.reset(); psiplayer.setDataSource(getApplicationContext(), uri);
            psiplayer.prepare(); float vol = (float) psivol / 100;
            psiplayer.setVolume(vol, vol); psiplayer.start();
        } catch (Exception e) {
            // dont do anything
        }
        // loop through the preset's sounds, restarting from the first one at the end
        psiplayer.setOnCompletionListener(mediaPlayer -> {
            // The finished player is stopped and released before audioplayread puts a new one in
            // psiplayer. With three sounds the order is 0, 1, 2, 0, 1 and so on until the list is
            // tapped again.
            psiplayer.stop(); psiplayer.release();
            if (spkpos < psiarray.size() - 1) {
                spkpos++; audioplayread();
            } else {
                spkpos = 0; audioplayread();
            }
        });
    }

    /**
     * Builds the preset sound path from the language code and sound name. With "ru" and "12" it is
     * <external files>/Music/psisoundru/ru12.mp3.
     */
    private String getreadFilepath(String name) {
        ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
        File folder = contextWrapper.getExternalFilesDir(Environment.DIRECTORY_MUSIC + "/psisound" + currentlang + "/");
        File an = new File(folder, currentlang + name + ".mp3"); return an.getPath();
    }

    /**
     * Updates the preview and sends "H" plus the colour, for example "H#FF0000"; it needs hexval
     * to be a colour that parseColor accepts.
     */
    private void sendhex() {
        ledtoshow.setBackgroundColor(Color.parseColor(hexval));
        String hexz = "H" + hexval;
        bt.send(hexz);
    }

    /**
     * Lists colour libraries with lib_type '3'. Column 1 "1" is always included, "2" only when
     * serverclass is "1", and other values are skipped. Names come from SysFunc.getlibname for the
     * current language, kept in the same order as the IDs.
     */
    private void choosecolorlib() {
        freqlibid.clear(); freqlibname.clear();
        try (SysDbHelperLibrary databasehelper = new SysDbHelperLibrary(this); SQLiteDatabase db = databasehelper.getWritableDatabase()) {
            @SuppressLint("Recycle") Cursor gsdata = db.rawQuery("SELECT * FROM library Where lib_type like '3'", null); gsdata.moveToFirst();
            if (gsdata.moveToFirst()) {
                do {
                    String idf = gsdata.getString(0); String checkstat = gsdata.getString(1);
                    if (checkstat.equals("1")) {
                        freqlibid.add(idf);
                    } else if (checkstat.equals("2")) {
                        if (serverclass.equals("1")) freqlibid.add(idf);
                    }
                } while (gsdata.moveToNext());
            }
        } catch (Exception e) {
            // dont do anything
        } for (int i = 0; i < freqlibid.size(); i++) {
            String libname = SysFunc.getlibname(this, lang, freqlibid.get(i));
            freqlibname.add(libname);
        }
        CharSequence[] sequences = freqlibname.toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(LAAudio.this);
        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.app_lalchemy));
        title.setPadding(20, 30, 20, 30); title.setTextSize(20F);
        title.setTypeface(null, Typeface.BOLD);
        Bitmap originalBitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icostellar)).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, 50, 50, true);
        Drawable scaledDrawable = new BitmapDrawable(getResources(), scaledBitmap);
        title.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL); title.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(title);
        builder.setItems(sequences, (dialog, which) -> {
            // The parallel lists turn the tapped index into the library's name and ID.
            String valnaim = freqlibname.get(which); String keyidval = freqlibid.get(which);
            choosecolorlist(keyidval, valnaim);
        }); builder.show();
    }

    /**
     * Lists this library's patterns whose column 3 is "1", keeping each row's ID and its colour
     * from column 2. Names come from SysFunc.getpatname, and each name is drawn in its own colour
     * by ColorArrayAdapter.
     */
    private void choosecolorlist(String keyval, String valnaim) {
        freqlistid.clear(); freqlistcolor.clear(); freqlistname.clear();
        try (SysDbHelperLibrary databasehelper = new SysDbHelperLibrary(this); SQLiteDatabase db = databasehelper.getWritableDatabase()) {
            @SuppressLint("Recycle") Cursor gsdata = db.rawQuery("SELECT * FROM pattern Where lib_id like ?", new String[]{keyval}); gsdata.moveToFirst();
            if (gsdata.moveToFirst()) {
                do {
                    String idrow = gsdata.getString(0); String displayf = gsdata.getString(3); String colorsz = gsdata.getString(2);
                    if (displayf.equals("1")) {
                        freqlistid.add(idrow); freqlistcolor.add(colorsz);
                    }
                } while (gsdata.moveToNext());
            }
        } catch (Exception e) {
            // dont do anything
        } for (int i = 0; i < freqlistid.size(); i++) {
            String listcname = SysFunc.getpatname(this, lang, freqlistid.get(i));
            freqlistname.add(listcname);
        }
        CharSequence[] sequences = freqlistname.toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(LAAudio.this);
        TextView title = new TextView(this);
        title.setText(valnaim);
        title.setPadding(20, 30, 20, 30); title.setTextSize(20F);
        title.setTypeface(null, Typeface.BOLD);
        Bitmap originalBitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icostellar)).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, 50, 50, true);
        Drawable scaledDrawable = new BitmapDrawable(getResources(), scaledBitmap);
        title.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL); title.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(title); List<String> list = new ArrayList<>();
        for (CharSequence item : sequences) {
            list.add(item.toString());
        } ColorArrayAdapter adapter = new ColorArrayAdapter(this, android.R.layout.simple_list_item_1, list);
        builder.setAdapter(adapter, (dialog, which) -> {
            // The tapped row's stored colour becomes the current colour and is sent at once.
            hexval = freqlistcolor.get(which); sendhex();
        }); builder.show();
    }

    @SuppressLint("CutPasteId")
    private void openColorPickerDialog() {
        // The picker opens on the current colour.
        int cextclr = Color.parseColor(hexval);
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, cextclr, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // Masking drops the alpha byte, so 0xFF12AB34 becomes 0x12AB34 and is formatted as
                // "#12AB34", the "#RRGGBB" form sendhex expects.
                int coltmp = color & 0x00FFFFFF; String hexColor = String.format("#%06X", coltmp);
                hexval = hexColor;
                sendhex();
            }
            public void onCancel(AmbilWarnaDialog dialog) {
            }
        }); dialog.show();
    }

    /**
     * Inner class so getView can read freqlistcolor; its list comes from freqlistname, so
     * positions line up with the colours.
     */
    public class ColorArrayAdapter extends ArrayAdapter<String> {
        public ColorArrayAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        @SuppressLint({"ResourceAsColor", "SetTextI18n"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) super.getView(position, convertView, parent);
            // Each stored colour string must be one that Color.parseColor accepts, or drawing the
            // row throws.
            textView.setTextColor(Color.parseColor(freqlistcolor.get(position)));
            return textView;
        }
    }
}

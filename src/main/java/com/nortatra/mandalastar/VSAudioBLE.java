/*
 * Lets the user play audio tracks they add from the device through a separate sound service. At
 * the same time it keeps a Bluetooth LE link open through a bound service and, independently,
 * loops the sound files of a chosen preset with its own MediaPlayer. Both lists come from the
 * presets table, and added tracks are copied into app storage and inserted there. Play state and
 * track position live in the "setting" SharedPreferences under statplay and playposlist; the
 * buttons write them and a 400 ms polling thread reads them back into the UI, so values written
 * elsewhere to those keys also show here. The link is driven by GATT broadcasts: a connect sends
 * one command byte after two seconds and closes the loading dialog, and a disconnect closes the
 * activity.
 */
package com.nortatra.mandalastar;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * The service is bound in onCreate and unbound in onDestroy, while the GATT receiver is registered
 * in onResume and unregistered in onPause, so each pair stays balanced over the activity's
 * lifetime.
 */
public class VSAudioBLE extends AppCompatActivity {
    private ListView list_viewcate, list_viewcatepsi;
    private TextView statplays, musicdisplay;
    private ImageView bluetoothstat;
    /**
     * blevioaddr falls back to the text "No device" when nothing is stored, and that text is
     * passed to connect unchanged.
     */
    private String blevioaddr, currentlang, currentname = "";
    private Thread refreshThread;
    private SysBluetoothLeService mBluetoothLeService;
    /**
     * stateplay is 0 stopped, 1 playing, 2 paused, matching the labels in runUi; this class never
     * sets 2 itself and only reads it from preferences. listpos indexes auddetail, spkpos indexes
     * psiarray, and psivol is the seek bar value from 0 to 100.
     */
    private int lang, stateplay = 0, listpos = 0, spkpos = 0, psivol = 100;
    private SysFunc.LoadingDialog loadingDialog;
    private MediaPlayer psiplayer;
    /**
     * trickshut lets a disconnect broadcast finish the activity once only; checkplaypsi records
     * whether the preset loop is running, and each click on the psi list toggles it.
     */
    private boolean trickshut = false, checkplaypsi = false;

    /**
     * audid, audname and audpath are filled in parallel from one query, so index i in each refers
     * to the same row; psiarray holds the file keys of the preset being looped.
     */
    private final ArrayList<String> audid = new ArrayList<>(), audname = new ArrayList<>(), audpath = new ArrayList<>()
            , lockgarr = new ArrayList<>(), libidarrypsi = new ArrayList<>(), psiarray = new ArrayList<>()
            ;
    /**
     * Row maps backing the two list adapters; the adapters keep these same instances, so they are
     * cleared and refilled in place rather than replaced.
     */
    private final ArrayList<HashMap<String, String>> auddetail = new ArrayList<>(), libdetailpsi = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The background service started here is stopped again in onDestroy.
        Intent BGintent = new Intent(this, SysBackgroundService.class);
        startForegroundService(BGintent);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MandalaStar:WakeLockTag");
        wakeLock.acquire();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        SharedPreferences savenum = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        lang = savenum.getInt("language", 0);
        stateplay = savenum.getInt("statplay", 0);
        listpos = savenum.getInt("playposlist", 0);
        // A keyn of "0" means no lock list and skips the parsing below, leaving the psi list
        // enabled.
        String glbinfo = savenum.getString("userinfo", "0"), keyn = savenum.getString("mscanlock", "0");
        blevioaddr = savenum.getString("blevioaddr", "No device");
        SysFunc.setLang(VSAudioBLE.this, lang);
        setContentView(R.layout.vs_audio);
        boolean checkpsi = true;
        bluetoothstat = findViewById(R.id.statcon);
        musicdisplay = findViewById(R.id.musicname);
        statplays = findViewById(R.id.statplays);
        list_viewcate = findViewById(R.id.listview);
        list_viewcatepsi = findViewById(R.id.listviewpsi);
        loadingDialog = new SysFunc.LoadingDialog(VSAudioBLE.this);
        // Only the delayed handler in updateConnectionState dismisses this dialog.
        loadingDialog.showDialog();
        Intent mintent = new Intent(VSAudioBLE.this, SysBluetoothLeService.class);
        // Binding is asynchronous; connect is called in onServiceConnected once the binder
        // arrives.
        bindService(mintent, mServiceConnection, BIND_AUTO_CREATE);
        if (!keyn.equals("0")) {
            try {
                // A malformed array ends parsing early and keeps the keys read so far; the check
                // below still runs on them.
                JSONArray lockky = new JSONArray(keyn);
                for (int i = 0; i < lockky.length(); i++) {
                    String elementKey = lockky.getString(i);
                    lockgarr.add(elementKey);
                }
            } catch (Exception er) {
            }
            // With a lock list present, the psi list depends on its last entry
            checkpsi = false;
            // Example: for ["3","7"] checkpsi ends false and the psi list is not built; for
            // ["7","3"] it ends true; an empty array [] leaves it false because the loop never
            // runs.
            for (int kx = 0; kx < lockgarr.size(); kx++) {
                checkpsi = !lockgarr.get(kx).equals("7");
            }
        }
        TextView loginlabel = findViewById(R.id.user);
        try {
            // Any failure while resolving the user name leaves the layout's default label.
            String glbusername = SysFunc.getusername(VSAudioBLE.this, glbinfo);
            if (glbusername != null && !glbusername.isEmpty()) {
                loginlabel.setText(glbusername);
            }
        } catch (Exception ignored) {
        }
        // Both lists are built before runUi starts polling, since the poll reads auddetail at the
        // stored position.
        listviewcre();
        if (checkpsi) {
            listviewpsi();
        }
        runUi();
        ImageButton stbtn = findViewById(R.id.playbtn);
        // Play starts the sound service only from stopped; from paused it just stores state 1 and
        // leaves the running service in place; while playing it does nothing. An empty track list
        // makes the button do nothing.
        stbtn.setOnClickListener(view -> {
            if (!auddetail.isEmpty()) {
                if (stateplay == 0) {
                    Intent intent = new Intent(VSAudioBLE.this, SysSoundService.class);
                    startService(intent);
                    stateplay = 1;
                    setstateforsevice();
                } else if (stateplay == 2) {
                    stateplay = 1;
                    setstateforsevice();
                }
            }
        });
        ImageButton stpbtn = findViewById(R.id.stopbtn);
        // Stop from playing or paused stops the service and stores 0; the next poll then clears
        // the shown track name.
        stpbtn.setOnClickListener(view -> {
            if (!auddetail.isEmpty()) {
                if (stateplay == 1 || stateplay == 2) {
                    Intent intent = new Intent(VSAudioBLE.this, SysSoundService.class);
                    stopService(intent);
                    stateplay = 0;
                    setstateforsevice();
                }
            }
        });
        ImageButton addbtn = findViewById(R.id.addbtn);
        addbtn.setOnClickListener(view -> {
            // The picker result arrives in mGetContent, which copies and registers the chosen
            // file.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            mGetContent.launch(intent);
        });
        ImageButton backtohome = findViewById(R.id.btn2);
        backtohome.setOnClickListener(view -> {
            // The back key takes the same path in onKeyDown: finish, then open P2Main.
            finish();
            Intent goback = new Intent(VSAudioBLE.this, P2Main.class);
            startActivity(goback);
        });
        SeekBar volSeekBar = findViewById(R.id.psivol);
        volSeekBar.setMax(100);
        volSeekBar.setProgress(psivol);
        volSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The value is kept in psivol so each following file of the preset loop starts at
                // it, and is applied to the current player at once; for example progress 35 gives
                // volume 0.35 on both channels.
                psivol = progress;
                float volume = progress / 100f;
                if (psiplayer != null) {
                    psiplayer.setVolume(volume, volume);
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

    // Polls the shared playback state and mirrors it in the UI
    private void runUi() {
        // Each tick rereads statplay and playposlist, overwriting the fields, and calls
        // stopService whenever the state is 0, so a stop written to preferences from elsewhere
        // also ends the sound service. interrupt() in onDestroy makes sleep throw, and the catch
        // turns that into the end of the loop.
        refreshThread = new Thread() {
            public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(400);
                        // View updates are posted to the UI thread; the polling thread itself only
                        // sleeps.
                        runOnUiThread(() -> {
                            SharedPreferences savenum = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
                            stateplay = savenum.getInt("statplay", 0);
                            listpos = savenum.getInt("playposlist", 0);
                            if (stateplay == 0) {
                                statplays.setText("Stop..");
                                musicdisplay.setText("");
                                Intent intent = new Intent(VSAudioBLE.this, SysSoundService.class);
                                stopService(intent);
                            } else if (stateplay == 1) {
                                statplays.setText("Playing..");
                                // This read needs listpos inside the list; after rebuilding the
                                // list, deletefun and listsavetodb store state 0 so this branch is
                                // skipped.
                                musicdisplay.setText(auddetail.get(listpos).get("audname"));
                            } else if (stateplay == 2) {
                                statplays.setText("Pause..");
                                musicdisplay.setText(auddetail.get(listpos).get("audname"));
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            }
        };
        refreshThread.start();
    }

    private void setstateforsevice() {
        // Writes only statplay; callers that change the position store playposlist themselves.
        SharedPreferences savestate = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor setstateplay = savestate.edit();
        setstateplay.putInt("statplay", stateplay);
        setstateplay.apply();
    }

    private void listviewcre() {
        audid.clear();
        audname.clear();
        audpath.clear();
        auddetail.clear();
        try (SysDbPreset sysdatabase = new SysDbPreset(VSAudioBLE.this)) {
            try (SQLiteDatabase db = sysdatabase.getWritableDatabase()) {
                // Columns are read by position: 0 as the id, 3 as the name, 4 as the stored file
                // path. A failed query leaves the lists empty, so the play and stop buttons then
                // do nothing.
                Cursor csr = db.rawQuery("SELECT * FROM presets Where pre_type like 'sound'", null);
                csr.moveToFirst();
                if (csr.moveToFirst()) {
                    do {
                        String idpreset = csr.getString(0);
                        String pnamep = csr.getString(3);
                        String pnamedes = csr.getString(4);
                        audid.add(idpreset);
                        audname.add(pnamep);
                        audpath.add(pnamedes);
                    } while (csr.moveToNext());
                }
            }
        } catch (Exception er) {
        }
        if (!audid.isEmpty()) {
            // currentname starts as the first track's name; item clicks replace it and store it as
            // nametrack.
            currentname = audname.get(0);
        }
        for (int lsr = 0; lsr < audid.size(); lsr++) {
            HashMap<String, String> hm = new HashMap<>();
            hm.put("audid", audid.get(lsr));
            hm.put("audname", audname.get(lsr));
            hm.put("audpath", audpath.get(lsr));
            auddetail.add(hm);
        }
        // getView does not call super, so the from/to arrays are not applied and only R.id.list is
        // set, to the track name; rows are inflated without a parent.
        SimpleAdapter adapter = new SimpleAdapter(VSAudioBLE.this, auddetail, R.layout.itemlist_booknumber, new String[]{"audid", "audname"}, new int[]{R.id.list, R.id.num}) {
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.itemlist_booknumber, null);
                TextView catenaed = convertView.findViewById(R.id.list);
                catenaed.setText(auddetail.get(position).get("audname"));
                return convertView;
            }
        };
        list_viewcate.setAdapter(adapter);
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            // A click on any row, even the current one, restarts playback: the service is stopped
            // if active, then the new state, position and name are stored before it is started
            // again.
            if (stateplay == 1 || stateplay == 2) {
                Intent intent = new Intent(VSAudioBLE.this, SysSoundService.class);
                stopService(intent);
            }
            stateplay = 1;
            listpos = position;
            currentname = audname.get(position);
            setstateforsevice();
            SharedPreferences audpos = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor setaudpos = audpos.edit();
            setaudpos.putInt("playposlist", listpos);
            setaudpos.putString("nametrack", currentname);
            setaudpos.apply();
            Intent setintent = new Intent(VSAudioBLE.this, SysSoundService.class);
            startService(setintent);
        });
        list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
            // A long press opens the delete menu for that row's column-0 id.
            properties(audid.get(position));
            return true;
        });
        list_viewcate.invalidateViews();
    }

    private void listsavetodb(String namefile, String audpath) {
        // Stores the copied file's absolute path as pre_des with type sound, which listviewcre
        // reads back as name and path. Adding the same display name twice inserts a second row
        // pointing at the same file, which the copy overwrote.
        SQLiteDatabase db = new SysDbPreset(VSAudioBLE.this).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("pre_type", "sound");
        values.put("pre_name", namefile);
        values.put("pre_des", audpath);
        db.insert("presets", null, values);
        db.close();
        Toast.makeText(getApplicationContext(), namefile + " " + getResources().getString(R.string.isadd), Toast.LENGTH_SHORT).show();
        listviewcre();
        // After the rebuild, any playback is stopped and state 0 stored, so the poll does not
        // index the new list by the old position.
        if (stateplay == 1 || stateplay == 2) {
            Intent nxt = new Intent(VSAudioBLE.this, SysSoundService.class);
            stopService(nxt);
            stateplay = 0;
            setstateforsevice();
        }
    }

    private void properties(String idselected) {
        // Item 0 leads to the delete confirmation; item 1 and a dismiss both just close the menu.
        CharSequence[] upsel = new CharSequence[]{"\uD83D\uDEF8 " + getResources().getString(R.string.del), "\uD83D\uDEF8 " + getResources().getString(R.string.canc)};
        AlertDialog.Builder builder = new AlertDialog.Builder(VSAudioBLE.this);
        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.audioactive));
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20);
        title.setTypeface(null, Typeface.BOLD);
        // The drawable is cast to BitmapDrawable, so it must be a bitmap resource; it is scaled to
        // 50 by 50 pixels for the title.
        Bitmap b = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icostellar)).getBitmap();
        Drawable ic = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(b, 50, 50, true));
        title.setCompoundDrawablesWithIntrinsicBounds(ic, null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(title);
        builder.setItems(upsel, (dialog, subitem) -> {
            if (subitem == 0) {
                confirmdel(idselected);
            }
        });
        builder.create();
        builder.show();
    }

    private void confirmdel(String ides) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VSAudioBLE.this);
        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.presetdelete));
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20);
        title.setTypeface(null, Typeface.BOLD);
        Bitmap b = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icostellar)).getBitmap();
        Drawable ic = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(b, 50, 50, true));
        title.setCompoundDrawablesWithIntrinsicBounds(ic, null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(title);
        builder.setMessage(getResources().getString(R.string.confirmtodel));
        // Only the positive button reaches deletefun; negative cancels without changes.
        builder.setPositiveButton(getResources().getString(R.string.del), (dialog, which) -> deletefun(ides));
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.cancel());
        builder.show();
    }

    private void deletefun(String preid) {
        try (SysDbPreset db = new SysDbPreset(VSAudioBLE.this)) {
            try (SQLiteDatabase sl = db.getWritableDatabase()) {
                // Deletes by pre_id with the column-0 value the list passed in.
                sl.delete("presets", "pre_id=?", new String[]{String.valueOf(preid)});
            }
        } catch (Exception er) {
        }
        listviewcre();
        if (stateplay == 1 || stateplay == 2) {
            Intent st = new Intent(VSAudioBLE.this, SysSoundService.class);
            stopService(st);
        }
        // State and position are reset even when nothing was playing. Example: with three tracks
        // and playposlist 2, deleting one leaves two, and a kept 2 would point past the end for
        // the poll.
        stateplay = 0;
        listpos = 0;
        setstateforsevice();
        getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putInt("playposlist", listpos).apply();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent intent = new Intent(VSAudioBLE.this, P2Main.class);
            startActivity(intent);
        }
        // super still receives the back event after the activity has been finished here.
        return super.onKeyDown(keyCode, event);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((SysBluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                // When initialize fails the activity is finished.
                finish();
            }
            mBluetoothLeService.connect(blevioaddr);
            mBluetoothLeService.setHighPriorityConnection();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only connect and disconnect are handled; the other two actions in the filter reach
            // this receiver and are ignored.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                updateConnectionState(true);
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                updateConnectionState(false);
                if (!trickshut) {
                    trickshut = true;
                    finish();
                }
            }
        }
    };

    private void updateConnectionState(boolean connected) {
        runOnUiThread(() -> {
            if (connected) {
                if (mBluetoothLeService != null) {
                    // The write waits 2000 ms; the service is checked again inside because
                    // onDestroy may clear it during the wait. On connect it writes the single byte
                    // of "A" to the custom characteristic and closes the loading dialog.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (mBluetoothLeService != null) {
                            bluetoothstat.setImageResource(R.drawable.connected);
                            String setByte = "A";
                            byte[] senbyt = setByte.getBytes();
                            mBluetoothLeService.writeCustomCharacteristic(senbyt);
                            SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.setupaudio));
                            if (loadingDialog != null) {
                                loadingDialog.dismissDialog();
                            }
                        }
                    }, 2000);
                }
            } else {
                // Shown on disconnect, just before the receiver finishes the activity on the first
                // such broadcast.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        final IntentFilter intentFilter = makeGattUpdateIntentFilter();
        // From Android 13, dynamically registered receivers must declare whether they are
        // exported. The receiver is unregistered again in onPause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, intentFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, intentFilter);
        }
        // On the first resume the service is not yet bound, since the connection callback is
        // delivered later on the main thread, so onServiceConnected connects; later resumes
        // reconnect here.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.connect(blevioaddr);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Because of this pairing, broadcasts arrive only between onResume and onPause.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The poll thread is interrupted and the preset player stopped and released. The sound
        // service is left as it is, while the background service started in onCreate is stopped.
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
        refreshThread.interrupt();
        if (psiplayer != null) {
            if (psiplayer.isPlaying()) psiplayer.stop();
            psiplayer.release();
            psiplayer = null;
        }
        Intent intent = new Intent(VSAudioBLE.this, SysBackgroundService.class);
        stopService(intent);
    }

    /**
     * Actions are matched by exact string, so they must equal the strings the sender broadcasts.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Registered as a field initializer, which places registration before the activity is started,
     * as the Activity Result API requires. A cancelled pick or a missing URI does nothing, and a
     * failed copy adds no row.
     */
    private final ActivityResultLauncher<Intent> mGetContent = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                Uri selectedAudio = data.getData();
                if (selectedAudio != null) {
                    String getnamefile = getName(getApplicationContext(), selectedAudio);
                    // The copy runs only when the provider gives a display name.
                    String getaudiopath = getnamefile != null ? copyFileToInternalStorage(selectedAudio, getnamefile) : null;
                    if (getnamefile != null) {
                        if (getaudiopath != null) {
                            listsavetodb(getnamefile, getaudiopath);
                        }
                    }
                }
            }
        }
    });

    /**
     * Streams the document in 4096-byte chunks into a private file named after the display name
     * and returns its absolute path under getFilesDir; an existing file with that name is
     * overwritten. Any IOException, including a URI that cannot be opened, returns null.
     */
    private String copyFileToInternalStorage(Uri uri, String fileName) {
        try (InputStream inputStream = getContentResolver().openInputStream(uri);
             FileOutputStream outputStream = openFileOutput(fileName, Context.MODE_PRIVATE)) {
            int read;
            final byte[] buffers = new byte[4096];
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }
            return new File(getFilesDir(), fileName).getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads DISPLAY_NAME from the first row and strips a trailing ".mp3" in any case: "Song.MP3"
     * gives "Song", while "clip.wav" stays as it is. Returns null when the provider gives no row
     * or no name column, or rejects the URI with IllegalArgumentException.
     */
    public static String getName(final Context con, final Uri uri) {
        String result = null;
        try (final Cursor cursor = con.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                final int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex != -1) {
                    result = cursor.getString(nameIndex);
                    if (result != null && result.toLowerCase().endsWith(".mp3")) {
                        result = result.substring(0, result.length() - 4);
                    }
                }
            }
        } catch (final IllegalArgumentException e) {
            // Do nothing
        }
        return result;
    }

    /**
     * Maps a document URI to a file system path string by its authority. Any other authority, an
     * unknown media type or a non-numeric download id yields the empty string; the media and
     * numeric-download branches can return null when their query finds no row.
     */
    public static String getPath(Context context, Uri uri) {
        StringBuilder filePath = new StringBuilder();
        if (isExternalStorageDocument(uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Example: "primary:Music/a.mp3" gives the external storage directory plus
            // "/Music/a.mp3"; a non-primary id "1234-ABCD:a.mp3" gives "storage/1234-ABCD/a.mp3".
            // The non-primary branch needs a colon in the id, or split[1] throws.
            String[] split = docId.split(":");
            String type = split[0];
            if ("primary".equalsIgnoreCase(type)) {
                filePath.append(Environment.getExternalStorageDirectory());
                if (split.length > 1) {
                    filePath.append("/").append(split[1]);
                }
            } else {
                filePath.append("storage/").append(type).append("/").append(split[1]);
            }
        } else if (isDownloadsDocument(uri)) {
            // This case uses only the display name, placed under the Download folder; if no name
            // is found, the document id is tried as a numeric row id.
            String filePath2 = getFilePath(context, uri);
            if (filePath2 != null) {
                filePath.append(Environment.getExternalStorageDirectory())
                        .append("/Download/").append(filePath2);
            } else {
                try {
                    String id = DocumentsContract.getDocumentId(uri);
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                }
            }
        } else if (isMediaDocument(uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            // Example: "audio:42" queries the audio collection with _id=42 and returns that row's
            // DATA column.
            String type = split[0];

            Uri mdaContentUri = null;
            switch (type) {
                case "image":
                    mdaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "video":
                    mdaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "audio":
                    mdaContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
            }

            if (mdaContentUri != null) {
                String selection = "_id=?";
                String[] selectionArgs = new String[]{split[1]};
                return getDataColumn(context, mdaContentUri, selection, selectionArgs);
            }
        }
        return filePath.toString();
    }

    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // Returns the DATA column of the first matching row, or null when there is no row or no
        // cursor; a provider without that column makes getColumnIndexOrThrow throw.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                return cursor.getString(index);
            }
        }
        return null;
    }

    /**
     * Returns only the provider's display name, not a directory path, or null when the query gives
     * no row.
     */
    public static String getFilePath(Context context, Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                name = cursor.getString(index);
            }
        }
        return name;
    }

    /**
     * This and the next two checks tell apart the three document providers that getPath handles.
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
        // Maps the language index to the folder and file prefix used by getreadFilepath; indices
        // 0, 2, 6 and 9 all use "en", and a value outside 0 to 9 leaves currentlang unchanged.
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

        libidarrypsi.clear();
        libdetailpsi.clear();
        try( SysDbPreset sysdat = new SysDbPreset(VSAudioBLE.this);
              SQLiteDatabase db = sysdat.getWritableDatabase()) {
            // Presets of type '61' form this list; only their ids are read here, and labels come
            // from SysFunc.getpresetname.
            Cursor c = db.rawQuery("SELECT * FROM presets where pre_type like '61'", null);
            c.moveToFirst();
            if (c.moveToFirst()) {
                do {
                    String preid = c.getString(0);
                    libidarrypsi.add(preid);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
        }

        for (int l = 0; l < libidarrypsi.size(); l++) {
            String label = SysFunc.getpresetname(VSAudioBLE.this, libidarrypsi.get(l));
            HashMap<String, String> hm = new HashMap<>();
            hm.put("preid", libidarrypsi.get(l));
            hm.put("prename", label);
            libdetailpsi.add(hm);
        }
        SimpleAdapter adapterpsi = new SimpleAdapter(VSAudioBLE.this, libdetailpsi, R.layout.itemlist_bookcheckbok, new String[]{"preid", "prename"}, new int[]{R.id.list, R.id.num}) {
            // As in the track list, super is not called and only R.id.list is set, here to the
            // preset name.
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.itemlist_bookcheckbok, null);
                TextView catenaed = convertView.findViewById(R.id.list);
                catenaed.setText(libdetailpsi.get(position).get("prename"));
                return convertView;
            }
        };
        list_viewcatepsi.setAdapter(adapterpsi);
        list_viewcatepsi.setOnItemClickListener((parent, view, position, id) -> {
            // The click always reloads psiarray for that row first, then toggles: while the loop
            // runs, any row click stops and releases the player; otherwise a preset with files
            // starts at its first file. Example: click A starts A, click B stops, click B again
            // starts B.
            String presetname = libdetailpsi.get(position).get("preid");
            getpresetinfo(presetname);
            if (checkplaypsi) {
                if (psiplayer != null) {
                    if (psiplayer.isPlaying()) {
                        psiplayer.stop();
                    }
                    psiplayer.release();
                    psiplayer = null;
                }
                checkplaypsi = false;
            } else if (!psiarray.isEmpty()) {
                checkplaypsi = true;
                spkpos = 0;
                audioplayread();
            }
        });
        list_viewcatepsi.invalidateViews();
    }

    /**
     * Fills psiarray with column 1 of every presetpat row for the preset. An empty result leaves
     * psiarray empty, and the click handler then does not start playback.
     */
    private void getpresetinfo(String presetname) {
        psiarray.clear();
        try (SysDbPreset sysdatabase = new SysDbPreset(VSAudioBLE.this);
              SQLiteDatabase db = sysdatabase.getWritableDatabase()) {
            Cursor csr = db.rawQuery("SELECT * FROM presetpat where pre_id=?", new String[]{String.valueOf(presetname)});
            csr.moveToFirst();
            if (csr.moveToFirst()) {
                do {
                    String moviename = csr.getString(1);
                    psiarray.add(moviename);
                } while (csr.moveToNext());
            }
        } catch (Exception er) {
        }
    }

    private void audioplayread() {
        psiplayer = new MediaPlayer();
        // Example: with currentlang "ru" and entry "x1", the file is rux1.mp3 in the app's
        // external Music/psisoundru folder.
        Uri dataPath = Uri.parse(Uri.decode(getreadFilepath(psiarray.get(spkpos))));

        try {
            psiplayer.reset();
            // prepare is synchronous, so start can follow it directly; any failure in these steps
            // is dropped.
            psiplayer.setDataSource(getApplicationContext(), dataPath);
            psiplayer.prepare();

            float volume = psivol / 100f;
            psiplayer.setVolume(volume, volume);

            psiplayer.start();

        } catch (Exception e) {
        }

        // Loops through the preset's sounds, starting over after the last one
        psiplayer.setOnCompletionListener(mediaPlayer -> {
            // Each finished file releases its player before audioplayread creates the next one.
            // Example with three files: spkpos goes 0, 1, 2, then back to 0. The loop goes on
            // until the psi list click releases the player.
            psiplayer.stop();
            psiplayer.release();
            if (spkpos < psiarray.size() - 1) {
                spkpos += 1;
                audioplayread();
            } else {
                spkpos = 0;
                audioplayread();
            }
        });
    }

    private String getreadFilepath(String flepath) {
        ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
        // Both the folder and the file name carry the language code; the path is built whether or
        // not the file exists.
        File mypath = new File(contextWrapper.getExternalFilesDir(Environment.DIRECTORY_MUSIC + "/psisound" + currentlang + "/"), currentlang + flepath + ".mp3");
        return mypath.getPath();
    }
}

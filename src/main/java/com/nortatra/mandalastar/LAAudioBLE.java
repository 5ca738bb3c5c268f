/*
 * Keeps a list of audio tracks in a local preset database, starts and stops a separate sound
 * service by writing a shared play state, plays looping sequences of PSI sound files with its own
 * MediaPlayer, and sends colours to a Bluetooth LE device. On creation it reads saved settings,
 * binds the Bluetooth LE service and builds the track list and, when allowed, the PSI list. It
 * then starts a thread that re-reads the play state and track position from the "setting"
 * preferences every 400 ms and redraws the status labels. Play, stop, list taps and deletions
 * write "statplay" and "playposlist" into those same preferences before starting or stopping
 * SysSoundService. Connection broadcasts arrive through a receiver that is registered in onResume
 * and removed in onPause, and a disconnect ends the activity.
 */
package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import java.util.List;

import org.json.JSONArray;

import yuku.ambilwarna.AmbilWarnaDialog;

public class LAAudioBLE extends AppCompatActivity {
    /**
     * audid, audname and audpath are parallel lists filled row by row from the presets table, so
     * index i in each refers to the same track.
     */
    private final ArrayList<String> audid = new ArrayList<>();
    private final ArrayList<String> audname = new ArrayList<>();
    private final ArrayList<String> audpath = new ArrayList<>();
    /**
     * One map per track with keys "audid", "audname" and "audpath", built from the parallel lists
     * and used as the track list adapter's data. listpos indexes into it.
     */
    private final ArrayList<HashMap<String,String>> auddetail = new ArrayList<>();
    private String currentname = "";
    /**
     * stateplay uses 0, 1 and 2, which runUi shows as "Stop..", "Playing.." and "Pause.."; listpos
     * is the row of the selected track.
     */
    private int lang,stateplay = 0, listpos = 0;
    private ImageView bluetoothstat;
    private TextView musicdisplay,statplays;
    private String currentlang, serverclass;
    private ListView list_viewcate, list_viewcatepsi;
    /**
     * Entries of the JSON array saved under "mscanlock", one string per array element.
     */
    private final ArrayList<String> lockgarr = new ArrayList<>();
    private SysFunc.LoadingDialog loadingDialog;
    /**
     * Set on the first disconnect broadcast so the receiver itself calls finish only once.
     */
    private boolean trickshut = false;
    private SysBluetoothLeService mBluetoothLeService;
    /**
     * Ids of presets whose pre_type is '61', with libdetailpsi holding the matching
     * "preid"/"prename" maps for the PSI list.
     */
    private final ArrayList<String> libidarrypsi = new ArrayList<>();
    private final ArrayList<HashMap<String,String>> libdetailpsi = new ArrayList<>();
    private MediaPlayer psiplayer;
    /**
     * Posts delayed work on the main thread after a connection is reported.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a PSI sequence is playing; each tap on the PSI list flips between starting and
     * stopping.
     */
    private boolean checkplaypsi = false;
    /**
     * Index into psiarray of the PSI file currently being played.
     */
    private int spkpos = 0;
    /**
     * File name parts of the selected PSI preset, in the order its presetpat rows were returned.
     */
    private final ArrayList<String> psiarray = new ArrayList<>();
    /**
     * Saved Bluetooth LE device address, or "No device" when none has been saved.
     */
    private String blelacheaddr;
    /**
     * PSI playback volume as a percent from 0 to 100, turned into a 0.0 to 1.0 player volume.
     */
    private int psivol = 100;
    /**
     * Parallel lists for the colour dialogs: library ids and names, then pattern ids, names and
     * hex colours of the chosen library.
     */
    private final ArrayList<String> freqlibid = new ArrayList<>(), freqlibname = new ArrayList<>(),
            freqlistid = new ArrayList<>(), freqlistname = new ArrayList<>(),
            freqlistcolor = new ArrayList<>();
    /**
     * Last chosen colour as a "#RRGGBB" string, used both for the preview view and for the value
     * sent to the device.
     */
    private String hexval = "#FFFFFF";
    /**
     * The screen refresh thread started by runUi and interrupted in onDestroy.
     */
    private Thread refreshThread;
    private ImageView ledtoshow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start Background Service running all the time
        startForegroundService(new Intent(this, SysBackgroundService.class));

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MandalaStar:WakeLockTag");
        wakeLock.acquire(); // Acquire Wake Lock
        if(wakeLock.isHeld()){
            wakeLock.release(); // Release Wake Lock if currently held
        }

        // Retrieve saved data from shared preferences
        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // Missing keys fall back to defaults: language 0, stopped state, first track, and "0"
        // meaning no user info or no scan data.
        lang = pref.getInt("language", 0);
        stateplay = pref.getInt("statplay", 0);
        listpos = pref.getInt("playposlist", 0);
        String userinfo = pref.getString("userinfo", "0");
        String scan = pref.getString("mscanlock", "0");
        blelacheaddr = pref.getString("blelacheaddr", "No device");
        serverclass = pref.getString("serverclass", "0");

        // Convert scan data JSON from SERVER
        if (!scan.equals("0")) {
            // A malformed JSON string is ignored; any entries added before the failing element
            // stay in lockgarr.
            try{
                JSONArray jsonArray= new JSONArray(scan);
                for(int i=0;i<jsonArray.length();i++){
                    String psiid = jsonArray.getString(i);
                    lockgarr.add(psiid);
                }
            }
            catch (Exception ignored){}
        }

        // Set language based on the saved preference
        SysFunc.setLang(this, lang);
        // Define the layout
        setContentView(R.layout.la_audio);

        bluetoothstat = findViewById(R.id.statcon);
        musicdisplay = findViewById(R.id.musicname);
        statplays = findViewById(R.id.statplays);
        list_viewcate = findViewById(R.id.listview);
        list_viewcatepsi = findViewById(R.id.listviewpsi);

        loadingDialog = new SysFunc.LoadingDialog(LAAudioBLE.this);
        // The loading dialog stays up until updateConnectionState reports a connection and its
        // delayed task dismisses it.
        loadingDialog.showDialog();

        // Bind to the Bluetooth service
        Intent gattServiceIntent = new Intent(this, SysBluetoothLeService.class);
        // Binding is asynchronous; mServiceConnection receives the service, then connects to the
        // saved address.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        // Whether the PSI list is shown
        boolean psipacshow = true;

        // Check whether PSIpack lock or not
        if (!scan.equals("0")) {
            psipacshow = false;
            for (int i = 0; i < lockgarr.size(); i++) {
                String psiloop = lockgarr.get(i);
                psipacshow = !psiloop.equals("7");
            }
        }

        TextView usernamelist = findViewById(R.id.user);
        // If the user name lookup throws or returns nothing, the view keeps the text set in the
        // layout.
        try {
            String username = SysFunc.getusername(this, userinfo);
            if (username != null && !username.isEmpty()) {
                usernamelist.setText(username);
            }
        }
        catch (Exception ignored) {}

        // Showing list of audio file
        listviewcre();

        if (psipacshow){
            // Showing list of psi files
            listviewpsi();
        }

        // Start update screen thread
        runUi();

        // Laser Chromatin Connection
        ledtoshow = findViewById(R.id.ledtoshow);
        ImageButton pickcolorbtn = findViewById(R.id.pickcolorbtn);
        pickcolorbtn.setOnClickListener(v -> openColorPickerDialog());
        ImageButton lachbtn = findViewById(R.id.lachbtn);
        lachbtn.setOnClickListener(v -> {
            choosecolorlib();
        });

        // Music Play Channel
        ImageButton playbtn = findViewById(R.id.playbtn);
        playbtn.setOnClickListener(v -> {
            // With no tracks the buttons do nothing. From state 0 the sound service is started and
            // the state becomes 1; from state 2 (paused) only the stored state changes to 1,
            // without starting the service again; in state 1 the tap is ignored.
            if (!auddetail.isEmpty()) {
                if (stateplay == 0){
                    Intent svc=new Intent(LAAudioBLE.this, SysSoundService.class);
                    startService(svc);
                    stateplay = 1;
                    setstateforsevice();
                }
                else if (stateplay == 2) {
                    stateplay = 1;
                    setstateforsevice();
                }
            }
        });
        ImageButton stopbtn = findViewById(R.id.stopbtn);
        stopbtn.setOnClickListener(v -> {
            if (!auddetail.isEmpty()) {
                // Stopping is only done from playing or paused, and it resets the stored state to
                // 0.
                if (stateplay == 1 || stateplay == 2) {
                    Intent svc=new Intent(LAAudioBLE.this, SysSoundService.class);
                    stopService(svc);
                    stateplay = 0;
                    setstateforsevice();
                }
            }
        });

        // Audio Library Management Channel
        ImageButton addbtn = findViewById(R.id.addbtn);
        addbtn.setOnClickListener(v -> {
            // Opens a picker limited to audio types; the chosen item is handled by mGetContent.
            Intent mIntent = new Intent(Intent.ACTION_GET_CONTENT);
            mIntent.setType("audio/*");
            mGetContent.launch(mIntent);
        });

        // Navigator button
        ImageButton completebtn2 = findViewById(R.id.btn2);
        completebtn2.setOnClickListener(v ->{
            // Finishing before starting P2Main removes this screen from the back stack; onKeyDown
            // does the same for the back key.
            finish();
            Intent intent;
            intent = new Intent(getApplicationContext(), P2Main.class);
            startActivity(intent);
        });

        // Define the SeekBar
        SeekBar seekBar = findViewById(R.id.psivol);
        // Set the maximum value for the SeekBar (0.0 to 1.0 with increments of 0.01)
        seekBar.setMax(100);
        // Set initial progress from the current volume
        seekBar.setProgress(psivol);
        // Set up the SeekBar's progress change listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Adjust the volume level based on SeekBar progress
                psivol = progress;
                // Example: progress 35 gives a volume of 0.35 for both channels.
                float volume = psivol / 100f;

                // Check if the player is valid
                if (psiplayer != null) {
                    // psiplayer is null when no PSI sequence has been started, so the new level is
                    // then only kept in psivol for the next player.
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

    private void runUi(){
        // Every 400 ms the loop posts a redraw to the UI thread. The thread ends when onDestroy
        // interrupts it, because sleep then throws InterruptedException, which the outer catch
        // swallows.
        refreshThread = new Thread() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                try {
                    while(!isInterrupted()){
                        Thread.sleep(400);
                        runOnUiThread(() -> {
                            // The state and position are re-read from preferences on each tick and
                            // overwrite the fields, so changes written elsewhere (for example by
                            // deletefun) show up within one tick.
                            SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
                            stateplay = pref.getInt("statplay", 0);
                            listpos = pref.getInt("playposlist", 0);
                            // While stopped, stopService is repeated on each tick; stopping a
                            // service that is not running has no effect.
                            if (stateplay == 0){
                                statplays.setText("Stop..");
                                musicdisplay.setText("");
                                Intent svc=new Intent(LAAudioBLE.this, SysSoundService.class);
                                stopService(svc);
                            }
                            else if (stateplay == 1){
                                statplays.setText("Playing..");
                                // An empty list or a stale position shows no track name.
                                String audioname = listpos >= 0 && listpos < auddetail.size() ? auddetail.get(listpos).get("audname") : "";
                                musicdisplay.setText(audioname);
                            }
                            else if (stateplay == 2){
                                statplays.setText("Pause..");
                                String audioname = listpos >= 0 && listpos < auddetail.size() ? auddetail.get(listpos).get("audname") : "";
                                musicdisplay.setText(audioname);
                            }
                        });
                    }
                }
                catch (Exception ignored){
                }
            }
        };
        refreshThread.start();
    }

    /**
     * Only "statplay" is written; apply saves it in the background, and the in-memory preferences
     * used by the next read already hold the new value.
     */
    private void setstateforsevice(){
        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("statplay", stateplay); // Storing data
        // Commit the edits!
        editor.apply();
    }

    /**
     * Clears and rebuilds all four track lists from the database, then attaches a new adapter and
     * click handlers. It is called again after every insert and delete so list rows and stored ids
     * stay in step.
     */
    private void listviewcre(){
        audid.clear(); audname.clear(); audpath.clear(); auddetail.clear();
        // Looking up the table
        try(SysDbPreset dbHelper = new SysDbPreset(LAAudioBLE.this); SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            // LIKE without wildcards acts as an equality test here, case-insensitive for ASCII
            // letters.
            Cursor cs = db.rawQuery("SELECT * FROM presets Where pre_type like 'sound'", null);
            cs.moveToFirst();
            if (cs.moveToFirst()) {
                do {
                    // Columns are read by position: 0 as the id, 3 as the name and 4 as the path.
                    String dbid = cs.getString(0);
                    String dbname = cs.getString(3);
                    String dbpath = cs.getString(4);
                    audid.add(dbid);
                    audname.add(dbname);
                    audpath.add(dbpath);
                } while (cs.moveToNext());
            }
        }
        catch (Exception ignored) {}
        // The first track's name becomes the current name whenever the list is not empty.
        if (!audid.isEmpty()){
            currentname = audname.get(0);
        }

        for (int i = 0; i < audid.size(); i++) {
            HashMap<String, String> hm = new HashMap<>();
            hm.put("audid", audid.get(i));
            hm.put("audname", audname.get(i));
            hm.put("audpath", audpath.get(i));
            auddetail.add(hm);
        }
        SimpleAdapter adapter = new SimpleAdapter(
                LAAudioBLE.this,
                auddetail,
                R.layout.item_lasernumber,
                new String[] {"audid","audname"},
                new int[] {R.id.list,R.id.num}){
            // The row view is built by hand: only the track name is put into R.id.list, and
            // recycled views are reused when given.
            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_lasernumber, null);
                }
                TextView nameicon = convertView.findViewById(R.id.list);
                String audioname = auddetail.get(position).get("audname");
                nameicon.setText(audioname);
                return convertView;
            }
        };
        list_viewcate.setAdapter(adapter);
        // Tapping a row stops any running sound service first, stores state 1, the row index and
        // its name, then starts the service again. Example: tapping row 2 while row 0 plays saves
        // playposlist 2 and "nametrack" as that row's name before the restart.
        list_viewcate.setOnItemClickListener((parent, v, position, id) -> {
            if (stateplay == 1 || stateplay == 2) {
                Intent svc=new Intent(LAAudioBLE.this, SysSoundService.class);
                stopService(svc);
            }
            stateplay = 1;
            listpos = position;
            setstateforsevice();
            currentname = audname.get(position);
            SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("playposlist", listpos);
            editor.putString("nametrack",currentname);
            editor.apply();
            Intent svc=new Intent(LAAudioBLE.this, SysSoundService.class);
            startService(svc);
        });
        // A long press opens the delete menu for that row's database id and consumes the event.
        list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
            String delaudioid = audid.get(position);
            properties(delaudioid);
            return true;
        });
        list_viewcate.invalidateViews();
    }

    /**
     * pre_name holds the display name shown in the list and pre_des the absolute path of the copy
     * in app storage. After the insert the list is rebuilt, and any playing or paused track is
     * stopped with the state reset to 0.
     */
    private void listsavetodb(String pathname,String output){
        // Insert audio entry
        SQLiteDatabase db = new SysDbPreset(LAAudioBLE.this).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("pre_type", "sound");
        cv.put("pre_name", pathname);
        cv.put("pre_des", output);
        db.insert("presets", null, cv);
        db.close();
        Toast.makeText(getApplicationContext(), pathname+ " " +getResources().getString(R.string.isadd),Toast.LENGTH_SHORT).show();
        listviewcre();
        if (stateplay == 1 || stateplay == 2) {
            Intent svc=new Intent(LAAudioBLE.this, SysSoundService.class);
            stopService(svc);
            stateplay = 0;
            setstateforsevice();
        }
    }

    @SuppressLint("SetTextI18n")
    private void properties(String delaudioid){
        // Two menu items: index 0 leads to the delete confirmation and index 1 closes the menu
        // without action.
        final CharSequence[] designercontent = {
                "\uD83D\uDEF8 " + getResources().getString(R.string.del),
                "\uD83D\uDEF8 " + getResources().getString(R.string.canc),
        };
        final AlertDialog.Builder build;
        build = new AlertDialog.Builder(LAAudioBLE.this);
        // Title
        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.audioactive));
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20F);
        title.setTypeface(null, Typeface.BOLD);
        // Define the icon and size
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar); // Get your drawable
        // The cast requires the icon drawable to be a bitmap; the 50x50 copy is drawn left of the
        // title text.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap(); // Convert to bitmap
        Drawable resizedDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true)); // Resize to 50x50 pixels
        title.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL);
        // Set the background color
        title.setBackgroundColor(Color.parseColor("#353943"));
        // Assign the TextView to the custom title of the dialog
        build.setCustomTitle(title);
        build.setItems(designercontent, (dialog, which) -> {
            if (which == 0){
                confirmdel(delaudioid);
            }
        });
        build.create();
        build.show();
    }

    /**
     * Asks once more before deleting; only the positive button calls deletefun with the given id.
     */
    private void confirmdel(String delaudioid){
        AlertDialog.Builder builder = new AlertDialog.Builder(LAAudioBLE.this);
        // Title
        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.presetdelete));
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20F);
        title.setTypeface(null, Typeface.BOLD);
        // Define the icon and size
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar); // Get your drawable
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap(); // Convert to bitmap
        Drawable resizedDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true)); // Resize to 50x50 pixels
        title.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL);
        // Set the background color
        title.setBackgroundColor(Color.parseColor("#353943"));
        // Assign the TextView to the custom title of the dialog
        builder.setCustomTitle(title);
        builder.setMessage(getResources().getString(R.string.confirmtodel));
        // Add the buttons
        builder.setPositiveButton(getResources().getString(R.string.del), (dialog, id) -> deletefun(delaudioid));
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, id) ->
                // User cancelled the dialog
                dialog.cancel());
        // Create the AlertDialog
        builder.show();
    }

    /**
     * Deletes the row with the given pre_id, rebuilds the list, and resets the state to 0 and the
     * position to 0 whichever row was removed, writing both keys so the refresh thread reads the
     * reset values.
     */
    private void deletefun(String delaudioid){
        // Delete on click
        try (SysDbPreset dbHelper = new SysDbPreset(LAAudioBLE.this); SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            db.delete("presets", "pre_id=?", new String[]{delaudioid});
        } catch (Exception ignored) {}
        listviewcre();
        if (stateplay == 1 || stateplay == 2) {
            Intent svc = new Intent(LAAudioBLE.this, SysSoundService.class);
            stopService(svc);
        }
        stateplay = 0;
        listpos = 0;
        setstateforsevice();
        getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE).edit().putInt("playposlist", listpos).apply();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back returns to P2Main the same way as the navigator button; the key is still passed on
        // to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent intent;
            intent = new Intent(getApplicationContext(), P2Main.class);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void updateConnectionState(final boolean connected) {
        runOnUiThread(() -> {
            if (connected) {
                View rootView = findViewById(android.R.id.content);
                if (mBluetoothLeService != null) {
                    mainThreadHandler.postDelayed(() -> {
                        if (mBluetoothLeService!= null) {
                            bluetoothstat.setImageResource(R.drawable.connected);
                            // Sends the bytes of the string "U" to the device once the connection
                            // is set up.
                            mBluetoothLeService.writeCustomCharacteristic("U".getBytes());
                            SysFunc.showSnackbar(rootView, getResources().getString(R.string.setupaudio));
                            if (loadingDialog != null) {
                                loadingDialog.dismissDialog();
                            }
                        }
                    }, 2000);
                }
            }
            else {
                // A failed or lost connection shows a long toast and closes the screen.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice),Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /**
     * Of the four actions in the filter, only connected and disconnected are acted on; the other
     * two reach this receiver and are ignored.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                updateConnectionState(true);
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // The disconnect path finishes through updateConnectionState and, on the first
                // disconnect, also directly here; trickshut keeps the direct call from repeating.
                updateConnectionState(false);
                if (!trickshut){
                    trickshut = true;
                    finish();
                }
            }
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the service's LocalBinder to get the service object itself.
            mBluetoothLeService = ((SysBluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {finish();}
            // Connects to the saved device.
            mBluetoothLeService.connect(blelacheaddr);
            mBluetoothLeService.setHighPriorityConnection();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        final IntentFilter filter = makeGattUpdateIntentFilter();
        // From API 33 on, registering a receiver for non-system broadcasts needs an explicit
        // export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, filter);
        }
        // When the service is already bound, returning to the screen asks it to connect again to
        // the saved device.
        if (mBluetoothLeService!= null) {
            mBluetoothLeService.connect(blelacheaddr);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so the receiver is only active while the screen
        // is in the foreground.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds the Bluetooth service, ends the refresh thread, stops and frees any PSI player,
        // and stops the background service started in onCreate.
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
        refreshThread.interrupt();
        if (psiplayer != null) {
            if (psiplayer.isPlaying()) {psiplayer.stop();}
            psiplayer.release();
            psiplayer = null;
        }
        Intent backs=new Intent(LAAudioBLE.this, SysBackgroundService.class);
        stopService(backs);
    }

    /**
     * Lists the four Bluetooth LE broadcast actions this screen listens for.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        mIntentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        mIntentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        mIntentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return mIntentFilter;
    }

    /**
     * Result chain for the audio picker: read the display name, copy the content into app storage
     * under that name, then save both to the database. A null at any step ends the chain without
     * saving.
     */
    private final ActivityResultLauncher<Intent> mGetContent = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            String pathname = LAAudioBLE.getName(getApplicationContext(), uri);
                            String output = pathname != null ? copyFileToInternalStorage(uri, pathname) : null;
                            if (pathname != null && output != null) {
                                listsavetodb(pathname, output);
                            }
                        }
                    }
                }
            });

    /**
     * Copies the content in 4 KB chunks into the app's private files folder under fileName and
     * returns the absolute path of that file. A file with the same name is overwritten, and an
     * IOException returns null.
     */
    private String copyFileToInternalStorage(Uri uri, String fileName) {
        try (InputStream is = getContentResolver().openInputStream(uri);
             FileOutputStream fs = openFileOutput(fileName, MODE_PRIVATE)) {

            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                fs.write(buffer, 0, bytesRead);
            }

            File internalFile = new File(getFilesDir(), fileName);
            return internalFile.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the display name of the content. A name ending in ".mp3" in any letter case loses its
     * last four characters ("Song.MP3" becomes "Song"), while other names such as "a.wav" stay
     * whole. It returns null when there is no row, no name column, or the query throws
     * IllegalArgumentException.
     */
    public static String getName(Context context, Uri uri) {
        String result = null;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex != -1) {
                    result = cursor.getString(nameIndex);
                    if (result != null && result.toLowerCase().endsWith(".mp3")) {
                        result = result.substring(0, result.length() - 4); // Remove the last 4 characters
                    }
                }
            }
        } catch (IllegalArgumentException ignored) {
        }
        return result;
    }

    /**
     * Builds a file system path from a document URI by its authority. Example: external storage
     * document id "primary:Music/a.mp3" gives the external storage directory plus "/Music/a.mp3".
     * Downloads use the display name under "/Download/", or look up "_data" by numeric id. Media
     * documents look up "_data" by "_id" in the images, video or audio table. It returns an empty
     * string when no branch yields a value.
     */
    public static String getPath(final Context context, final Uri uri) {
        // DocumentProvider
        StringBuilder filePath= new StringBuilder();
        if (LAAudioBLE.isExternalStorageDocument(uri)) {
            // ExternalStorageProvider
            final String docId = DocumentsContract.getDocumentId(uri);
            final String[] split = docId.split(":");
            final String type = split[0];

            // The part before the colon names the volume; for "primary" the part after it is the
            // relative path, which is omitted when the id has no colon.
            if ("primary".equalsIgnoreCase(type)) {
                filePath.append(Environment.getExternalStorageDirectory());
                if (split.length > 1) {
                    filePath.append("/").append(split[1]);
                }

            } else {
                filePath.append("storage/").append(type).append("/").append(split[1]);

            }
        }
        // DownloadsProvider
        else if (LAAudioBLE.isDownloadsDocument(uri)) {
            final String fileName =getFilePath(context, uri);
            // With no display name, the document id is treated as a number; a non-numeric id falls
            // through to the empty result.
            if (fileName != null) {
                filePath.append(Environment.getExternalStorageDirectory()).append("/Download/").append(fileName);

            } else {
                final String id = DocumentsContract.getDocumentId(uri);
                try {
                    final Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));

                    return getDataColumn(context, contentUri, null, null);
                }catch (NumberFormatException ex){
                }
            }

        }
        // MediaProvider
        else if (LAAudioBLE.isMediaDocument(uri)) {
            final String docId = DocumentsContract.getDocumentId(uri);
            final String[] split = docId.split(":");
            final String type = split[0];

            Uri contentUri = null;
            // Only "image", "video" and "audio" map to a table; any other type leaves contentUri
            // null and the empty path is returned.
            switch (type) {
                case "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                case "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                case "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }

            if (contentUri != null) {
                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{
                        split[1]
                };

                return getDataColumn(context, contentUri, selection, selectionArgs);
            }
        }
        return filePath.toString();
    }

    /**
     * Returns the "_data" column of the first matching row, or null when the query gives no rows
     * or no cursor.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
                                       String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try (Cursor cursor1 = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                null)) {
            cursor = cursor1;
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }


    /**
     * Returns the display name of the first row of the query, or null when there is none.
     */
    public static String getFilePath(Context context, Uri uri) {

        Cursor cursor = null;
        final String[] projection = {
                MediaStore.MediaColumns.DISPLAY_NAME
        };

        try (Cursor cursor1 = context.getContentResolver().query(uri, projection, null, null,
                null)) {
            cursor = cursor1;
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * The three authority checks compare against fixed provider names; a null authority yields
     * false.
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

    /**
     * Maps the language index to the code used in PSI file names; an index outside 0 to 9 leaves
     * currentlang as it was. It then lists presets of type '61' by their names and wires the tap
     * handler that starts or stops PSI playback.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void listviewpsi(){
        // Fetch Current Language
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
        // Looking up the table
        try (SysDbPreset dbHelper = new SysDbPreset(LAAudioBLE.this); SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            // Only column 0, the preset id, is kept; names come from SysFunc.getpresetname.
            Cursor cs = db.rawQuery("SELECT * FROM presets where pre_type like '61'", null);
            cs.moveToFirst();
            if (cs.moveToFirst()) {
                do {
                    libidarrypsi.add(cs.getString(0));
                } while (cs.moveToNext());
            }
        } catch (Exception ignored) {}

        for (int i = 0; i < libidarrypsi.size(); i++) {
            String presetname = SysFunc.getpresetname(this, libidarrypsi.get(i));
            HashMap<String, String> hm = new HashMap<>();
            hm.put("preid", libidarrypsi.get(i));
            hm.put("prename", presetname);
            libdetailpsi.add(hm);
        }
        SimpleAdapter adapter = new SimpleAdapter(
                LAAudioBLE.this,
                libdetailpsi,
                R.layout.itemlist_lasericoncheckbok,
                new String[]{"preid", "prename"},
                new int[]{R.id.list, R.id.num}) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.itemlist_lasericoncheckbok, null);
                }
                TextView nameicon = convertView.findViewById(R.id.list);
                String pattarname = libdetailpsi.get(position).get("prename");
                nameicon.setText(pattarname);
                return convertView;
            }
        };
        list_viewcatepsi.setAdapter(adapter);
        // The tapped preset's files are loaded first, then playback toggles. Tapping any row while
        // a sequence plays stops it instead of switching presets; the next tap starts the tapped
        // preset from its first file. A preset with no files does not start.
        list_viewcatepsi.setOnItemClickListener((parent, v, position, id) -> {
            getpresetinfo(libdetailpsi.get(position).get("preid"));
                if (checkplaypsi) {
                    if (psiplayer != null) {
                        if (psiplayer.isPlaying()) {psiplayer.stop();}
                        psiplayer.release();
                        psiplayer = null;
                    }
                    checkplaypsi = false;
                }

                else if (!psiarray.isEmpty()) {
                    checkplaypsi = true;
                    spkpos = 0;
                    audioplayread();
                }
        });
        list_viewcatepsi.invalidateViews();
    }

    /**
     * Replaces psiarray with column 1 of each presetpat row for the given preset id; on a query
     * error the list stays empty.
     */
    private void getpresetinfo(String presetid){
        psiarray.clear();
        try(SysDbPreset dbHelper = new SysDbPreset(LAAudioBLE.this); SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            Cursor cs = db.rawQuery("SELECT * FROM presetpat where pre_id=?", new String[]{presetid});
            cs.moveToFirst();
            if (cs.moveToFirst()) {
                do {
                    psiarray.add(cs.getString(1));
                } while (cs.moveToNext());
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Creates a new player for the file at spkpos, applies the current volume and starts it; setup
     * errors are swallowed, so a missing file plays nothing. When a file completes, the player is
     * freed and the next one starts, wrapping from the last index to 0. Example with three files:
     * 0, 1, 2, 0, 1, and so on.
     */
    private void audioplayread() {
        psiplayer=new MediaPlayer();
        // The path is decoded and parsed into a Uri before being given to the player.
        Uri fd = Uri.parse(Uri.decode(getreadFilepath(psiarray.get(spkpos))));
        try {
            psiplayer.reset();
            psiplayer.setDataSource(getApplicationContext(), fd);
            psiplayer.prepare();
            float v = psivol / 100f;
            psiplayer.setVolume(v,v);
            psiplayer.start();
        } catch (Exception ignored){
        }
        psiplayer.setOnCompletionListener(mediaPlayer -> { // Play the next file, looping back to the first
            psiplayer.stop();
            psiplayer.release();
            if(spkpos < psiarray.size()-1){
                spkpos++;
                audioplayread();
            }
            else {
                spkpos = 0;
                audioplayread();
            }
        });
    }

    /**
     * Builds the expected PSI file path in the app's external Music folder. Example: currentlang
     * "en" and name "12" give ".../Music/psisounden/en12.mp3".
     */
    private String getreadFilepath(String fpsiname) {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getExternalFilesDir(Environment.DIRECTORY_MUSIC + "/psisound"+currentlang+"/");
        File mypath=new File(directory,currentlang+fpsiname+".mp3");
        return mypath.getPath();
    }

    /**
     * Shows the colour on the preview view, then sends "H" followed by the hex string, for example
     * "H#FF0000", to the device. It needs a bound service.
     */
    private void sendhex()  {
        ledtoshow.setBackgroundColor(Color.parseColor(hexval));
        String hexx = "H" + hexval;
        mBluetoothLeService.writeCustomCharacteristic(hexx.getBytes());
    }

    /**
     * Lists libraries of lib_type '3'. Entries whose type column is "1" are always included, and
     * type "2" only when serverclass is "1". Names are looked up per id and shown in a dialog
     * whose positions match freqlibid.
     */
    private void choosecolorlib(){
            freqlibid.clear();
            freqlibname.clear();
            // Looking up the table
            try (SysDbHelperLibrary dbHelper = new SysDbHelperLibrary(this); SQLiteDatabase db = dbHelper.getWritableDatabase()){
                Cursor cs2 = db.rawQuery("SELECT * FROM library Where lib_type like '3'", null);
                cs2.moveToFirst();
                if (cs2.moveToFirst()) {
                    do {
                        String feqlibid = cs2.getString(0);
                        String feqtpye = cs2.getString(1);
                        if (feqtpye.equals("1")){
                            freqlibid.add(feqlibid);
                        }
                        else if (feqtpye.equals("2") && serverclass.equals("1")){
                            freqlibid.add(feqlibid);
                        }
                    } while (cs2.moveToNext());
                }
            }
            catch (Exception ignored) {
            }
        for (int i = 0; i < freqlibid.size(); i++) {
            String libname = SysFunc.getlibname(this, lang, freqlibid.get(i));
            freqlibname.add(libname);
        }

        final CharSequence[] arrayname = freqlibname.toArray(new CharSequence[0]);

        final AlertDialog.Builder build;
        build = new AlertDialog.Builder(LAAudioBLE.this);
        // Title
        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.app_lalchemy));
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20F);
        title.setTypeface(null, Typeface.BOLD);
        // Define the icon and size
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar); // Get your drawable
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap(); // Convert to bitmap
        Drawable resizedDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true)); // Resize to 50x50 pixels
        title.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL);
        // Set the background color
        title.setBackgroundColor(Color.parseColor("#353943"));
        // Assign the TextView to the custom title of the dialog
        build.setCustomTitle(title);

        build.setItems(arrayname, (dialog, which) -> choosecolorlist(freqlibid.get(which), freqlibname.get(which)));
        build.show();
    }

    /**
     * Loads patterns of the chosen library and keeps those whose column 3 is "1", taking column 0
     * as id and column 2 as the hex colour. The dialog lists their names with each row's text in
     * its own colour, and a pick sends that colour.
     */
    private void choosecolorlist(String intentlibid, String libname){
        freqlistid.clear();
        freqlistcolor.clear();
        freqlistname.clear();
        // Looking up the table
        try (SysDbHelperLibrary dbHelper = new SysDbHelperLibrary(this); SQLiteDatabase db = dbHelper.getWritableDatabase()){
            Cursor cs2 = db.rawQuery("SELECT * FROM pattern Where lib_id like ?", new String[]{intentlibid});
            cs2.moveToFirst();
            if (cs2.moveToFirst()) {
                do {
                    String mbsychid = cs2.getString(0);
                    String mbsychtype = cs2.getString(3);
                    String mbsychcolor = cs2.getString(2);
                    if (mbsychtype.equals("1")){
                        freqlistid.add(mbsychid);
                        freqlistcolor.add(mbsychcolor);
                    }
                } while (cs2.moveToNext());
            }
        }
        catch (Exception ignored) {
        }
        for (int i = 0; i < freqlistid.size(); i++) {
            String bsychname =SysFunc.getpatname(this, lang, freqlistid.get(i));
            freqlistname.add(bsychname);
        }
        final CharSequence[] arraychname = freqlistname.toArray(new CharSequence[0]);

        final AlertDialog.Builder build;
        build = new AlertDialog.Builder(LAAudioBLE.this);
        // Title
        TextView title = new TextView(this);
        title.setText(libname);
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20F);
        title.setTypeface(null, Typeface.BOLD);
        // Define the icon and size
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar); // Get your drawable
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap(); // Convert to bitmap
        Drawable resizedDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true)); // Resize to 50x50 pixels
        title.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL);
        // Set the background color
        title.setBackgroundColor(Color.parseColor("#353943"));
        // Assign the TextView to the custom title of the dialog
        build.setCustomTitle(title);
// Set the custom adapter to the dialog's list
        List<String> list = new ArrayList<>();
        for (CharSequence s : arraychname) {
            list.add(s.toString());
        }
        build.setAdapter(new ColorArrayAdapter(this,
                android.R.layout.simple_list_item_1, list), (dialog, which) -> {
            // The chosen position indexes freqlistcolor, which was filled in the same order as the
            // names shown.
            hexval = freqlistcolor.get(which);
            sendhex();
        });
        build.show();
    }

    /**
     * Opens a colour picker starting from the current colour. OK sends the new colour; Cancel
     * keeps the old one.
     */
    private void openColorPickerDialog() {
        int initialColor = Color.parseColor(hexval); // current color
        AmbilWarnaDialog colorPickerDialog = new AmbilWarnaDialog(this, initialColor,
                new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        // Get the HEX string of the selected color
                        hexval = String.format("#%06X", (0xFFFFFF & color));
                        sendhex();
                    }
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {}
                });
        colorPickerDialog.show();
    }

    /**
     * Colours each row's text with the hex value at the same position in freqlistcolor, so the
     * given list must match that list in order and size.
     */
    public class ColorArrayAdapter extends ArrayAdapter<String> {
        public ColorArrayAdapter(Context context, int resource, List<String> rlist) {
            super(context, resource, rlist);
        }
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // The default row layout is a single TextView, which makes the cast on the next line
            // valid.
            @SuppressLint("ViewHolder") View view = super.getView(position, convertView, parent);
            TextView textView = (TextView) view;
            // Set text color based on position (index corresponds to the array index)
            String currentcolor = freqlistcolor.get(position);
            textView.setTextColor(Color.parseColor(currentcolor)); // HEX color code
            return view;
        }
    }
}

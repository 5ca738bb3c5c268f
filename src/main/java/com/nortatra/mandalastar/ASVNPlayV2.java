/*
 * Plays a timed sequence of patterns to a Bluetooth serial device and shows progress on screen.
 * The element list comes either from intent extras (when "rawinfo" is 1) or from the presetpat
 * table for one or several preset ids. Each element's hex pattern string is decoded into a byte
 * command kept at the same index in allpattern. Pressing play starts a countdown and a worker task
 * that walks storeoldposition through the list. For each element the task sends the laser-on
 * command once, then the pattern with its colour byte patched in, then sleeps for the element's
 * duration. The UI thread and the worker share storeoldposition, statlaser and threadrun, and
 * stopPlaying resets them.
 */
package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ASVNPlayV2 extends AppCompatActivity {

    /**
     * Serial link used for every send; created in onCreate and disconnected in clearblu.
     */
    private BluetoothSPP bt;
    /**
     * Stored device name to auto-connect to, chosen by devtype; holds "No device" when none was
     * saved.
     */
    private String devicetoc;
    private Cursor cursor_preset;
    /**
     * True while a play session runs, so the same button either starts or stops playback.
     */
    private boolean checkplaybtn = false;
    /**
     * Index of the element now playing, shared by the worker, the UI updates and the countdown
     * sums; stopPlaying resets it to 0.
     */
    private int storeoldposition = 0;
    /**
     * When true, the sequence restarts at index 0 after the last element instead of stopping.
     */
    private boolean repeat = true;
    /**
     * Parallel lists indexed like elementlist: pattern id, minutes, seconds and laser number as
     * strings.
     */
    private ArrayList<String> elementarray = new ArrayList<>(),
            elementarraymin = new ArrayList<>(),
            elementarraysec = new ArrayList<>(),
            elementarraylaser = new ArrayList<>();
    /**
     * lang selects the text language for names and descriptions; devtype (1 or 2) selects heading,
     * device name and colour table.
     */
    private int lang, devtype;
    /**
     * Countdown over the whole remaining sequence; null when not playing.
     */
    private CountDownTimer Count;
    private ImageButton imgButton4;
    /**
     * One map per element with keys element_id, element_laser, element_min, element_sec and
     * element_patcom; backs the list view and the worker.
     */
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();
    /**
     * Index 0 is sent on stop, index 1 before the first pattern of a session, index 2 shortly
     * after connecting.
     */
    private final ArrayList<byte[]> laseroutput = new ArrayList<>(), // keep laser command
            allpattern = new ArrayList<>(); // keep pattern command
    /**
     * Colour bytes indexed by laser number minus one, written into byte 2 of a pattern command
     * before sending.
     */
    private final byte[] lasercolor = new byte[7];
    private TextView text4, numcountdown;
    /**
     * Whether the index 1 command has already been sent since connecting or the last stop, so it
     * goes out only once per session.
     */
    private boolean statlaser = false;
    private LinearLayout listlay, showplaylay;
    private TextView showplay;
    private SysFunc.LoadingDialog loadingDialog;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper()); // Handler on the main thread for delayed tasks
    private Future<?> playingTask;  // Store the task to manage its lifecycle
    /**
     * Runs the playing loop off the main thread so its long sleeps do not block the UI.
     */
    private final ExecutorService threadPoolExecutor = Executors.newFixedThreadPool(2);
    /**
     * Loop flag for the worker; cleared by stopPlaying so the loop ends after its current step.
     */
    private boolean threadrun = true;
    private ImageView bluetoothstat;
    private Switch repearcheak;
    /**
     * Preset ids chosen for multi-preset playback; empty means play only the single presetid.
     */
    private ArrayList<String> selectedpreid = new ArrayList<>();
    /**
     * Total seconds of the sequence plus one, used to start the countdown and to restore its
     * display when stopped.
     */
    private int countsumt = 0;

    @SuppressLint({"MissingInflatedId", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with stopService in onDestroy so the background service lives only as long as
        // this screen.
        startForegroundService(new Intent(this, SysBackgroundService.class));

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MandalaStar:WakeLockTag");

        wakeLock.acquire();

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        int checkdirect = 0;
        Intent intent = getIntent();
        // With "rawinfo" the four lists arrive from the caller and must be the same length,
        // because the loop below reads all four at each index.
        if (intent.hasExtra("rawinfo")) {
            checkdirect = intent.getIntExtra("rawinfo", 0);
            elementarray = intent.getStringArrayListExtra("resultele"); //set array for element
            elementarraylaser = intent.getStringArrayListExtra("laser"); //set array for laser
            elementarraymin = intent.getStringArrayListExtra("min"); //set array for min
            elementarraysec = intent.getStringArrayListExtra("sec"); //set array for sec
        }
        devtype = intent.getIntExtra("devtype", 1);
        String checkpreid = intent.getStringExtra("presetid");
        // A non-null selected id list replaces the empty default and switches onCreate to the
        // multi-preset branch.
        if (intent.getStringArrayListExtra("selectedPreIdKey") != null) {
            selectedpreid = intent.getStringArrayListExtra("selectedPreIdKey");
        }

        SharedPreferences sf = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);

        lang = sf.getInt("language", 0);

        // Both device names default to "No device", which clearblu checks before disconnecting.
        String bt_device = sf.getString("rstar", "No device"),
                bt_devicevn = sf.getString("vstar", "No device"),
                userinfo = sf.getString("userinfo", "0");

        SysFunc.setLang(ASVNPlayV2.this, lang);

        setContentView(R.layout.general_play);

        bluetoothstat = findViewById(R.id.statcon);
        TextView hd = findViewById(R.id.heading);
        repearcheak = findViewById(R.id.checkrepeat);
        numcountdown = findViewById(R.id.numcountdown);
        imgButton4 = findViewById(R.id.imageButton4);
        text4 = findViewById(R.id.text4);
        listlay = findViewById(R.id.listlay);
        showplaylay = findViewById(R.id.shownamelay);
        showplay = findViewById(R.id.showplayname);

        loadingDialog = new SysFunc.LoadingDialog(ASVNPlayV2.this);
        // Cancelling the loading dialog closes the screen, so a user is never left on an
        // unconnected player.
        loadingDialog.setOnCancelListener(dialogInterface -> finish());
        loadingDialog.showDialog();

        // Set username
        TextView usrname = findViewById(R.id.user);
        try {
            String name = SysFunc.getusername(ASVNPlayV2.this, userinfo);

            if (name != null && !name.isEmpty()) {
                usrname.setText(name);
            }
        } catch (Exception ignored) {
        }

        laserfunc(); // set laser output

        TextView prname = findViewById(R.id.prenames);

        if (checkdirect == 1) {
            prname.setText(getResources().getString(R.string.preset)); //set name to preset name

            // Builds one map per element; the pattern command string is looked up by pattern id
            // and later decoded by getalloutputpattern.
            for (int i = 0; i < elementarray.size(); i++) { // put things in map
                HashMap<String, String> map = new HashMap<>();
                map.put("element_id", elementarray.get(i));
                map.put("element_laser", elementarraylaser.get(i));
                map.put("element_min", elementarraymin.get(i));
                map.put("element_sec", elementarraysec.get(i));
                map.put("element_patcom", SysFunc.getpatcom(ASVNPlayV2.this, elementarray.get(i))); // get pattern command
                elementlist.add(map);
            }

            countsumt = 0;

            // storeoldposition is still 0 here, so these loops add up every element. Example:
            // elements 2:30 and 1:15 give 150 + 75 = 225 seconds.
            for (int i = storeoldposition; i < elementarraymin.size(); i++) {
                int countmin = Integer.parseInt(elementarraymin.get(i)) * 60;
                countsumt += countmin; //minute convert to sec
            }
            for (int i = storeoldposition; i < elementarraysec.size(); i++) {
                int countsec = Integer.parseInt(elementarraysec.get(i));
                countsumt += countsec; // sum second
            }

            // One extra second is added before display and countdown; continuing the example, 226
            // seconds shows as 3 : 46 (226 / 60 = 3, 226 % 60 = 46), with no zero padding.
            countsumt = countsumt + 1;
            int sec = countsumt % 60;
            int min = countsumt / 60;

            numcountdown.setText(getResources().getString(R.string.timeremain) + min + " : " + sec);

        } else {

            // A single preset gets its own name as the heading; several presets are appended one
            // after another in selection order under a generic heading.
            if (selectedpreid.isEmpty()) {
                prname.setText(SysFunc.getpresetname(ASVNPlayV2.this, checkpreid));
                listadapter(checkpreid);
            } else {
                prname.setText(getResources().getString(R.string.preset));

                for (int i = 0; i < selectedpreid.size(); i++) {
                    listadapter(selectedpreid.get(i));
                }
            }

            // Same total as the direct branch, now over the rows that listadapter appended.
            countsumt = 0;

            for (int i = storeoldposition; i < elementarraymin.size(); i++) {
                int countmin = Integer.parseInt(elementarraymin.get(i)) * 60;
                countsumt += countmin; //minute convert to sec
            }
            for (int i = storeoldposition; i < elementarraysec.size(); i++) {
                int countsec = Integer.parseInt(elementarraysec.get(i));
                countsumt += countsec; // sum second
            }

            countsumt = countsumt + 1;
            int sec = countsumt % 60;
            int min = countsumt / 60;

            numcountdown.setText(getResources().getString(R.string.timeremain) + min + " : " + sec);

        }

        // Runs only after elementlist is complete, so allpattern holds one decoded command per
        // element at matching indices.
        getalloutputpattern(); // decode pattern commands
        prelistview(); // list item show name and color number

        // devtype 1 and 2 pick the heading and which stored device name to connect to; any other
        // value leaves both unset.
        if (devtype == 1) {
            hd.setText(getResources().getString(R.string.app_namerain));
        } else if (devtype == 2) {
            hd.setText(getResources().getString(R.string.app_namevn));
        }

        //get bluetooth name
        if (devtype == 1) {
            devicetoc = bt_device;
        } else if (devtype == 2) {
            devicetoc = bt_devicevn;
        }

        // connect to bluetooth
        bt = new BluetoothSPP(ASVNPlayV2.this); // BT object
        // The service is set up and started before autoConnect, which needs it running to reach
        // the stored device.
        bt.setupService(); // setup service
        bt.startService(false); // start service
        bt.autoConnect(devicetoc); // Auto connect to BT

        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            @Override
            public void onDeviceConnected(String name, String address) {
                // Resetting statlaser makes the next send first emit the laser-on command again on
                // this connection.
                bluetoothstat.setImageResource(R.drawable.connected);
                statlaser = false;

                // One second after connecting, laser command index 2 is sent; one second later
                // still the loading dialog is dismissed, so play is only reachable about two
                // seconds after connection.
                mainThreadHandler.postDelayed(() -> { // send laser command 2 after 1 second

                    bt.send(laseroutput.get(2));

                    mainThreadHandler.postDelayed(() -> {
                        // Dismiss the dialog box after the delay
                        if (loadingDialog != null) {
                            loadingDialog.dismissDialog();
                        }
                    }, 1000);

                }, 1000);

            }

            @Override
            public void onDeviceDisconnected() {
            }

            @Override
            public void onDeviceConnectionFailed() {
                // A failed connection shows a short message and closes the screen; onDestroy then
                // does the cleanup.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        // Reads the switch's starting state once; the listener below keeps repeat in step with
        // later changes.
        repeat = repearcheak.isChecked(); // repeat pattern list

        repearcheak.setOnCheckedChangeListener((buttonView, isChecked) -> repeat = isChecked);

        // The same button starts or stops, toggled by checkplaybtn, which startPlaying sets and
        // stopPlaying clears.
        imgButton4.setOnClickListener(v -> {
            if (!checkplaybtn) {
                startPlaying();
            } else {
                stopPlaying();
            }
        });

        ImageButton btnreset = findViewById(R.id.imageButton1);
        // The reset button only finishes; onDestroy does the stop, disconnect and shutdown.
        btnreset.setOnClickListener(v -> finish());

    }

    private void clearblu() { // disconnect from bluetooth
        // Skips the disconnect when no device name was stored in preferences.
        if (!devicetoc.equals("No device")) {
            bt.disconnect();
            bt.stopService();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping runs before clearblu so the stop command (laser index 0) is sent while the link
        // is still open.
        stopPlaying();
        clearblu();
        // shutdown lets the current task finish but accepts no new ones; stopPlaying has already
        // cancelled the running one.
        threadPoolExecutor.shutdown();
        stopService(new Intent(this, SysBackgroundService.class)); // Stop background service
    }

    /**
     * Used by list taps on the UI thread. The first send of a session emits laser index 1 and
     * waits 500 ms before the actual command; any exception is dropped.
     */
    private void btsend(byte[] txbyte) { // send command with laser is on

        try {
            if (!statlaser) {
                statlaser = true;
                bt.send(laseroutput.get(1));
                Thread.sleep(500);
            }

            bt.send(txbyte);

        } catch (Exception ignored) {
        }
    }

    private void playing() {
        // Each pass shows the current element, sends it, sleeps its duration and advances; the
        // loop exits when threadrun is cleared or the sleep is interrupted.
        playingTask = threadPoolExecutor.submit(() -> {
            try {

                while (threadrun) {

                    beforeplay();

                    // Retrieve pattern and laser number
                    byte[] patternData = allpattern.get(storeoldposition);
                    // The laser number must be all digits to be parsed; other values are not sent
                    // and the index does not advance.
                    String patternIdStr = elementlist.get(storeoldposition).get("element_laser");

                    if (patternIdStr != null && patternIdStr.matches("\\d+")) {
                        int patternId = Integer.parseInt(patternIdStr);

                        // Only laser numbers up to the table length (7) pass, and number n uses
                        // lasercolor[n - 1].
                        if (patternId <= lasercolor.length) {

                            // patternData is the array stored in allpattern, so this colour byte
                            // stays in the stored command for later sends too.
                            patternData[2] = lasercolor[patternId - 1];

                            byte[] laserOn = laseroutput.get(1);

                            // Parse usage time
                            int usageTimeInMs = (Integer.parseInt(elementarraymin.get(storeoldposition)) * 60 +
                                    Integer.parseInt(elementarraysec.get(storeoldposition))) * 1000;

                            // Same once-per-session laser-on step as btsend: send index 1, then
                            // wait half a second before the pattern.
                            if (!statlaser) {
                                statlaser = true;
                                bt.send(laserOn);
                                Thread.sleep(500); // wait for laser
                            }

                            bt.send(patternData);

                            // stopPlaying's cancel(true) interrupts this sleep, which lands in the
                            // InterruptedException handler and ends the task.
                            Thread.sleep(usageTimeInMs);  // Sleep for usage time
                            updateafterplay(); // Update state after play

                            // updateafterplay may have called stopPlaying, which clears threadrun;
                            // the check exits at once instead of showing another element.
                            if (!threadrun) {
                                break;
                            }

                        }
                    }

                }

            } catch (InterruptedException e) {
                // Handle interruption
                Thread.currentThread().interrupt();
            } catch (Exception ignored) {
            }
        });

    }

    @SuppressLint("SetTextI18n")
    private void startPlaying() { // start playing and set screen display
        // The countdown is built fresh from countsumt on every start, so it always counts the
        // whole sequence from index 0.
        gifplay(true);
        runOnUiThread(() -> {
            text4.setText(getResources().getString(R.string.reset));
            imgButton4.setImageResource(R.drawable.icoreset);
            listlay.setVisibility(View.GONE);
            showplaylay.setVisibility(View.VISIBLE);
        });

        initializeCountdownTimer();
        Count.start();
        checkplaybtn = true;
        // threadrun must be true before playing() submits the task, or the loop would exit on its
        // first check.
        threadrun = true;
        playing();
    }

    @SuppressLint("SetTextI18n")
    private void stopPlaying() { // stop playing and set screen display
        // threadrun is cleared first so the loop stops even if the interrupt arrives between its
        // checks; the stop command is then sent.
        runOnUiThread(() -> gifplay(false));
        threadrun = false;
        bt.send(laseroutput.get(0));

        // Cancelling with interrupt wakes the worker from Thread.sleep; the reference is dropped
        // so a later start submits a new task.
        if (playingTask != null && !playingTask.isDone()) {
            playingTask.cancel(true);
            playingTask = null;
        }

        if (Count != null) {
            Count.cancel();
            Count = null;
        }

        // Position, statlaser and button state are reset on the UI thread, and the display goes
        // back to the full total in countsumt.
        runOnUiThread(() -> {
            int sec = countsumt % 60;
            int min = countsumt / 60;
            checkplaybtn = false;
            statlaser = false;
            storeoldposition = 0;
            imgButton4.setImageResource(R.drawable.icoplay);
            text4.setText(getResources().getString(R.string.play));
            numcountdown.setText(getResources().getString(R.string.timeremain) + min + " : " + sec);
            showplay.setText("");
            listlay.setVisibility(View.VISIBLE);
            showplaylay.setVisibility(View.GONE);
        });

    }

    private void beforeplay(){ // show current pattern on top screen
        // Posted to the UI thread because beforeplay is called from the worker; it reads
        // storeoldposition when the post runs.
        runOnUiThread(() -> {
            String id_n = elementlist.get(storeoldposition).get("element_id");
            if (id_n != null) {
                String getname = SysFunc.getpatname(ASVNPlayV2.this, lang, id_n);
                showplay.setText(getname);
            }

            String ln = elementlist.get(storeoldposition).get("element_laser");
            if (ln != null) {
                // getcolorh returns null for laser numbers outside the device's table, and
                // Color.parseColor then throws here.
                String color = getcolorh(ln);
                showplay.setTextColor(Color.parseColor(color));
            }
        });
    }

    private void updateafterplay(){ // update list after play
        try {

            // Advances to the next element; at the last index it plays a notice sound and either
            // wraps or stops.
            if (storeoldposition < elementarray.size() - 1) {
                storeoldposition += 1;

            } else {

                SysFunc.noticeSound(ASVNPlayV2.this);

                if (repeat) {
                    // Reset to the beginning and restart the countdown
                    storeoldposition = 0;
                    // CountDownTimer.start restarts from the full total, so the countdown matches
                    // a repeated pass from index 0.
                    if (Count != null) {
                        Count.start();
                    } else {
                        initializeCountdownTimer();
                        Count.start();
                    }

                } else {
                    // With repeat off, the session ends here, which also clears threadrun for the
                    // check in the loop.
                    stopPlaying();
                }

            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps a laser number string to a display colour: seven entries for devtype 1, three for
     * devtype 2. Any other number or device type gives null.
     */
    private String getcolorh(String indx) { // get color of laser number
        String c = null;

        if (devtype == 1) {
            c = switch (indx) {
                case "1" -> "#ffffff";
                case "2" -> "#ff0000";
                case "3" -> "#00ff00";
                case "4" -> "#0000ff";
                case "5" -> "#ffff00";
                case "6" -> "#ff00ff";
                case "7" -> "#00ffff";
                default -> c;
            };

        } else if (devtype == 2) {
            c = switch (indx) {
                case "1" -> "#ff00ff";
                case "2" -> "#0000ff";
                case "3" -> "#ff0000";
                default -> c;
            };
        }

        return c;
    }

    private void initializeCountdownTimer() {
        // Counts down countsumt seconds in one-second ticks. For example 226 s starts at 3 : 46;
        // the tick times depend on the timer, not on the worker's sleeps.
        Count = new CountDownTimer(countsumt * 1000L, 1000) {
            @SuppressLint("SetTextI18n")
            @Override
            public void onTick(long millisUntilFinished) {
                int countsec = (int) (millisUntilFinished / 1000);
                int sec = countsec % 60;
                int min = countsec / 60;

                numcountdown.setText(getResources().getString(R.string.timeremain) + min + " : " + sec);
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onFinish() {

                // At the end the display returns to the full total rather than showing zero.
                int sec = countsumt % 60;
                int min = countsumt / 60;

                numcountdown.setText(getResources().getString(R.string.timeremain) + min + " : " + sec);

            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen, and the key is still passed to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void laserfunc() { // put laser command in array

        // Each char array is copied byte by byte into a byte array, since bt.send takes bytes; the
        // three arrays become laseroutput indices 0, 1 and 2.
        char[] out_0 = {0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55};

        byte[] out_00 = new byte[8];

        for (int i = 0; i < out_00.length; i++) {
            out_00[i] = (byte) out_0[i];
        }

        laseroutput.add(out_00); // element 0

        char[] out_1 = {0xAA, 0x02, 0x4C, 0x01, 0x00, 0x00, 0x00, 0x55};

        byte[] out_11 = new byte[8];

        for (int i = 0; i < out_11.length; i++) {
            out_11[i] = (byte) out_1[i];
        }

        laseroutput.add(out_11); // element 1

        // Index 2 is five copies of the 8-byte index 0 frame, 40 bytes in all.
        char[] out_2 = {
                0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55,
                0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55,
                0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55,
                0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55,
                0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55
        };

        byte[] out_222 = new byte[40];

        for (int i = 0; i < out_222.length; i++) {
            out_222[i] = (byte) out_2[i];
        }

        laseroutput.add(out_222); // element 2

        // laser color
        lasercolor[0] = 0x71;

        lasercolor[1] = 0x11;

        lasercolor[2] = 0x31;

        lasercolor[3] = 0x51;

        lasercolor[4] = 0x21;

        lasercolor[5] = 0x61;

        lasercolor[6] = 0x41;

    }

    /**
     * Appends the rows of one preset to the four parallel lists, then adds maps only for the new
     * rows, so calling it once per preset builds one combined list.
     */
    private void listadapter(String checkpreid) { // get elements of a preset from database

        SysDbPreset dbp = new SysDbPreset(ASVNPlayV2.this);

        try (SQLiteDatabase db = dbp.getWritableDatabase()) {

            // The preset id is passed as a bound argument; columns 1, 2, 4 and 5 are read as
            // pattern id, laser, minutes and seconds.
            cursor_preset = db.rawQuery("SELECT * FROM presetpat where pre_id=?", new String[]{String.valueOf(checkpreid)});

            cursor_preset.moveToFirst();

            if (cursor_preset != null && cursor_preset.moveToFirst()) {

                do {
                    elementarray.add(cursor_preset.getString(1));
                    elementarraylaser.add(cursor_preset.getString(2));

                    elementarraymin.add(cursor_preset.getString(4));
                    elementarraysec.add(cursor_preset.getString(5));

                } while (cursor_preset.moveToNext());
            }

            // Starting at the current elementlist size means rows added by earlier calls are not
            // mapped twice.
            for (int i = elementlist.size(); i < elementarray.size(); i++) { // put new things in map
                HashMap<String, String> map = new HashMap<>();
                map.put("element_id", elementarray.get(i));
                map.put("element_laser", elementarraylaser.get(i));
                map.put("element_min", elementarraymin.get(i));
                map.put("element_sec", elementarraysec.get(i));

                String patCom = SysFunc.getpatcom(ASVNPlayV2.this, elementarray.get(i));
                map.put("element_patcom", patCom); // get pattern command
                elementlist.add(map);
            }

        } catch (Exception ignored) {
        } finally {
            // The database closes through try-with-resources and the cursor in finally, so each
            // call releases both.
            cursor_preset.close(); // Close the Cursor
        }

    }

    private String getpatnamm(String position) { //get pattern name
        return SysFunc.getpatname(ASVNPlayV2.this, lang, position);
    }

    private void prelistview() {

        ListView lv = findViewById(R.id.listview);

        // SimpleAdapter supplies the item layout; getView is overridden to show the pattern name,
        // "min : sec" and the laser colour.
        SimpleAdapter adapter = new SimpleAdapter(ASVNPlayV2.this, elementlist, R.layout.item_lasernumber,

                new String[]{"element_id", "element_laser"},
                new int[]{R.id.list, R.id.num}) {

            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {

                // Reuses a recycled row view when given one and inflates only when none exists.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_lasernumber, null);
                }

                // A name lookup or colour failure leaves the row partly filled instead of crashing
                // the list.
                try {
                    String fid = getpatnamm(elementlist.get(position).get("element_id"));
                    String gc = getcolorh(elementlist.get(position).get("element_laser"));

                    TextView t1 = convertView.findViewById(R.id.list);
                    t1.setText(fid);

                    TextView t2 = convertView.findViewById(R.id.num);
                    t2.setText(elementlist.get(position).get("element_min") + " : " + elementlist.get(position).get("element_sec"));

                    t1.setTextColor(Color.parseColor(gc));
                    t2.setTextColor(Color.parseColor(gc));

                } catch (Exception ignored) {
                }

                return convertView;
            }
        };

        lv.setAdapter(adapter);

        lv.setOnItemClickListener((parent, view, position, id) -> {

            // A tap sends that element on its own: byte 2 of its stored command is set to the
            // colour for its laser number, then btsend adds laser-on if needed.
            byte[] txbyte = allpattern.get(position);
            txbyte[2] = lasercolor[Integer.parseInt(Objects.requireNonNull(elementlist.get(position).get("element_laser"))) - 1];
            btsend(txbyte);

        });

        // A long press shows the pattern description in a popup when one exists; returning true
        // consumes the press so the tap send does not also fire.
        lv.setOnItemLongClickListener((parent, view, position, id) -> {

            String id_n = elementlist.get(position).get("element_id");

            String getname = SysFunc.getpatname(ASVNPlayV2.this, lang, id_n);

            String getdec = SysFunc.getpatdes(ASVNPlayV2.this, lang, id_n);

            if (getdec != null && !getdec.isEmpty()) {
                initiatePopupWindow(getname, getdec); // show what merit of pattern and display on popup window
            }

            return true;
        });

        lv.invalidateViews();

    }

    private void initiatePopupWindow(String hd, String dt) { //function display result to pop up window

        int width;
        int height;

        // On API 30 and up the usable size is the window bounds minus system bar insets; older
        // versions use the display size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Use the new API for Android 11 and above
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            WindowInsets insets = windowMetrics.getWindowInsets();

            Insets systemBars = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            width = windowMetrics.getBounds().width() - systemBars.left - systemBars.right;
            height = windowMetrics.getBounds().height() - systemBars.top - systemBars.bottom;

        } else {
            // Use the old API for older versions
            @SuppressWarnings("deprecation")
            Display display = ASVNPlayV2.this.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;

        }

        //Instantiate popup window
        try {
            LayoutInflater inflater = (LayoutInflater) ASVNPlayV2.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.dialogpop_anouncement,
                    findViewById(R.id.popup_element2));

            // The popup is 50 px smaller than the usable area in each dimension and focusable, so
            // touches outside dismiss it.
            PopupWindow popupWindow = new PopupWindow(customView, width - 50, height - 50, true);

            popupWindow.showAtLocation(customView, Gravity.CENTER, 0, 0);

            TextView txh = customView.findViewById(R.id.txtView);
            txh.setText(hd);

            TextView txd = customView.findViewById(R.id.textshow);
            txd.setText(dt);

            ImageButton cancel_btn = customView.findViewById(R.id.btn_close_popup);
            // The close button dismisses only while the popup is still showing.
            cancel_btn.setOnClickListener(view -> {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            });

        } catch (Exception ignored) {
        }
    }

    private void getalloutputpattern() { // get all pattern decode in to command

        // Decodes each element's hex string, two digits per byte and high digit first: "1F" gives
        // 0x1F, so a 16-digit string gives an 8-byte command.
        for (int i = 0; i < elementlist.size(); i++) {

            String s = elementlist.get(i).get("element_patcom");
            int len = s.length();
            byte[] data = new byte[len / 2];
            for (int j = 0; j < len; j += 2) {
                data[j / 2] = (byte) ((Character.digit(s.charAt(j), 16) << 4)
                        + Character.digit(s.charAt(j + 1), 16));
            }
            allpattern.add(data);

        }

    }

    /**
     * true loads the animated image through Glide; false clears the view's drawable, which stops
     * the animation.
     */
    private void gifplay(boolean playBool) {
        ImageView gifImageView = findViewById(R.id.gifImageView);

        if (playBool) {
            Glide.with(this).asGif().load(R.drawable.activate).into(gifImageView);

        } else {
            if (gifImageView != null) {
                gifImageView.setImageDrawable(null);
            }
        }
    }

}

/*
 * Builds the play list as four parallel string lists (pattern id, light, minutes, seconds), either
 * from the intent's extras or from presetpat rows. It then turns them into row maps for the list
 * view and into command bytes in allpattern. Playback runs on one main-thread Handler: playstep
 * shows and sends a step, and tick then counts down one second at a time until the step and the
 * list run out. stopPlaying clears every pending post at once. connect, send, sendstep, sendoff,
 * pattern and laser are protected so a subclass can replace the link but keep the timing and
 * screen.
 */
package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

/**
 * Plays presets (one "presetid" or the "selectedPreIdKey" list from ASVNPreset) or a scan result
 * ("rawinfo" 1 with "resultele", "laser", "min" and "sec" from ASVNScanResult), one pattern after
 * the other for its min*60+sec seconds, once or repeated. This is the player of the older
 * devices (asver / vnver 0), reached over classic serial by the saved rstar / vstar name: each
 * step sends light-off, the pattern's command and then the frame of the pattern's light, as the
 * program's own player does. ASVNPlayBLE plays the same list over BLE.
 */
public class ASVNPlay extends AppCompatActivity {
    /**
     * 1 or 2 from the intent, 1 when absent; it picks the heading, the saved device name and the
     * colour table.
     */
    protected int devtype;
    /**
     * Changed only by the link's callbacks; the play button refuses to start while this is false.
     */
    protected boolean connectstat = false;
    protected ImageView bluetoothstat;
    /**
     * playpos is the index of the step now playing; stepleft and totalleft are the seconds left in
     * that step and in the whole list, both counted down by tick.
     */
    private int lang, playpos, stepleft, totalleft;
    private boolean playing = false;
    /**
     * Entry i of each list belongs to step i, so the four must grow together.
     */
    private final ArrayList<String> elementarray = new ArrayList<>(),
            elementarraylaser = new ArrayList<>(),
            elementarraymin = new ArrayList<>(),
            elementarraysec = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();
    /**
     * Entry i holds the command bytes of elementarray entry i, built once in onCreate so playback
     * does no lookups.
     */
    private final ArrayList<byte[]> allpattern = new ArrayList<>();
    private ImageButton imgButton4;
    private TextView text4, numcountdown, showplay;
    private LinearLayout listlay, showplaylay;
    private Switch repearcheak;
    private BluetoothSPP bt;
    /**
     * Carries every delayed send and every tick, so removeCallbacksAndMessages(null) on it cancels
     * the whole playback.
     */
    protected final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started here and stopped in onDestroy, so it runs for as long as this screen does.
        startForegroundService(new Intent(this, SysBackgroundService.class));

        SharedPreferences sf = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = sf.getInt("language", 0);
        SysFunc.setLang(this, lang);
        setContentView(R.layout.general_play);

        Intent intent = getIntent();
        devtype = intent.getIntExtra("devtype", 1);

        TextView hd = findViewById(R.id.heading);
        if (devtype == 1) {
            hd.setText(getResources().getString(R.string.app_namerain));
        } else if (devtype == 2) {
            hd.setText(getResources().getString(R.string.app_namevn));
        }
        String name = SysFunc.getusername(this, sf.getString("userinfo", "0"));
        if (name != null && !name.isEmpty()) {
            ((TextView) findViewById(R.id.user)).setText(name);
        }

        TextView prname = findViewById(R.id.prenames);
        ArrayList<String> selectedpreid = intent.getStringArrayListExtra("selectedPreIdKey");
        // The four extras are read as parallel lists; each needs at least as many entries as
        // resultele, because the loop below reads all four at resultele's positions.
        if (intent.getIntExtra("rawinfo", 0) == 1) { // a scan result
            prname.setText(getResources().getString(R.string.preset));
            elementarray.addAll(intent.getStringArrayListExtra("resultele"));
            elementarraylaser.addAll(intent.getStringArrayListExtra("laser"));
            elementarraymin.addAll(intent.getStringArrayListExtra("min"));
            elementarraysec.addAll(intent.getStringArrayListExtra("sec"));
        } else if (selectedpreid == null || selectedpreid.isEmpty()) { // one preset
            String checkpreid = intent.getStringExtra("presetid");
            prname.setText(SysFunc.getpresetname(this, checkpreid));
            listadapter(checkpreid);
        } else { // the selection, one preset after the other
            prname.setText(getResources().getString(R.string.preset));
            // Each preset's steps are appended in selection order, so the presets play back to
            // back as one list.
            for (String id : selectedpreid) {
                listadapter(id);
            }
        }
        for (int i = 0; i < elementarray.size(); i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("element_id", elementarray.get(i));
            map.put("element_laser", elementarraylaser.get(i));
            map.put("element_min", elementarraymin.get(i));
            map.put("element_sec", elementarraysec.get(i));
            elementlist.add(map);
            // The command is converted once per step here, not at each send.
            allpattern.add(hextobytes(SysFunc.getpatcom(this, elementarray.get(i))));
        }

        bluetoothstat = findViewById(R.id.statcon);
        repearcheak = findViewById(R.id.checkrepeat);
        numcountdown = findViewById(R.id.numcountdown);
        imgButton4 = findViewById(R.id.imageButton4);
        text4 = findViewById(R.id.text4);
        listlay = findViewById(R.id.listlay);
        showplaylay = findViewById(R.id.shownamelay);
        showplay = findViewById(R.id.showplayname);
        prelistview();
        // Before anything plays, the countdown shows the length of the whole list.
        showtime(totaltime());

        // One button toggles: while playing it stops, otherwise it starts only if the device is
        // connected.
        imgButton4.setOnClickListener(v -> {
            if (playing) {
                stopPlaying();
            } else if (connectstat) {
                startPlaying();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
            }
        });
        ImageButton btnback = findViewById(R.id.imageButton1);
        btnback.setOnClickListener(v -> finish());

        // Called last because the connection callbacks use bluetoothstat and the views it needs.
        connect(sf);
    }

    /** Connects to the device saved for this devtype. */
    protected void connect(SharedPreferences sf) {
        // With nothing saved the name is "No device", and autoConnect looks for a device of that
        // name.
        String devicetoc = devtype == 1 ? sf.getString("rstar", "No device") : sf.getString("vstar", "No device");
        bt = new BluetoothSPP(this);
        bt.setupService();
        bt.startService(false);
        bt.autoConnect(devicetoc);
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            @Override
            public void onDeviceConnected(String name, String address) {
                connectstat = true;
                bluetoothstat.setImageResource(R.drawable.connected);
                // Turns the light off as soon as the link is up, so no step starts with a light
                // left on.
                send(laserframe(0));
            }

            @Override
            public void onDeviceDisconnected() {
                // Cleared before stopPlaying so it sends no light-off frame over the lost link.
                connectstat = false;
                stopPlaying();
            }

            @Override
            public void onDeviceConnectionFailed() {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
                // Without a link this screen cannot play, so it closes.
                finish();
            }
        });
    }

    protected void disconnect() {
        if (bt != null) {
            bt.disconnect();
            bt.stopService();
        }
    }

    protected void send(byte[] data) {
        bt.send(data);
    }

    /** Step n: light-off, 500 ms, the pattern, 500 ms, the frame of its light. */
    protected void sendstep(int n) {
        // Timing of a step: light-off at 0 ms, pattern at 500 ms, light frame at 1000 ms, the same
        // moment tick first runs.
        send(laserframe(0));
        mainThreadHandler.postDelayed(() -> send(pattern(n)), 500);
        mainThreadHandler.postDelayed(() -> send(laserframe(laser(n))), 1000);
    }

    protected void sendoff() {
        send(laserframe(0));
    }

    /** A copy of the command of step n. */
    protected byte[] pattern(int n) {
        // The clone lets a caller change the bytes (ASVNPlayBLE sets byte 2) without altering the
        // stored command, so a repeat sends the same bytes again.
        return allpattern.get(n).clone();
    }

    /** The light code of step n: 1 to 7 for devtype 1, 1 to 3 for devtype 2. */
    protected int laser(int n) {
        return Integer.parseInt(elementarraylaser.get(n));
    }

    /** The light frame of the program's own screens: light n, 0 for off. */
    private byte[] laserframe(int n) {
        // Eight bytes, 0xAA first and 0x55 last; byte 3 carries the light code, so laserframe(3)
        // is AA 02 4C 03 00 00 00 55.
        return new byte[]{(byte) 0xAA, 0x02, 0x4C, (byte) n, 0x00, 0x00, 0x00, 0x55};
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending sends and ticks before the link is closed below.
        stopPlaying();
        disconnect();
        stopService(new Intent(this, SysBackgroundService.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void startPlaying() {
        // With no steps, playpos 0 would be out of range in playstep.
        if (elementlist.isEmpty()) {
            return;
        }
        playing = true;
        imgButton4.setImageResource(R.drawable.icoreset);
        text4.setText(getResources().getString(R.string.reset));
        listlay.setVisibility(View.GONE);
        showplaylay.setVisibility(View.VISIBLE);
        Glide.with(this).asGif().load(R.drawable.activate).into((ImageView) findViewById(R.id.gifImageView));
        playpos = 0;
        // A fresh total each start, so the countdown also resets after a stop.
        totalleft = totaltime();
        playstep();
    }

    private void stopPlaying() {
        // Cancels the pending pattern and light-frame sends of the current step as well as the
        // tick.
        mainThreadHandler.removeCallbacksAndMessages(null);
        // The off frame goes out only when something was playing and the link is still up.
        if (playing && connectstat) {
            sendoff();
        }
        playing = false;
        imgButton4.setImageResource(R.drawable.icoplay);
        text4.setText(getResources().getString(R.string.play));
        showplay.setText("");
        listlay.setVisibility(View.VISIBLE);
        showplaylay.setVisibility(View.GONE);
        // Back to the full length, ready for the next start.
        showtime(totaltime());
    }

    private void playstep() {
        showplay.setText(SysFunc.getpatname(this, lang, elementarray.get(playpos)));
        String color = getcolorh(devtype, elementarraylaser.get(playpos));
        // A light code without a colour leaves the text colour of the previous step.
        if (color != null) {
            showplay.setTextColor(Color.parseColor(color));
        }
        stepleft = steptime(playpos);
        sendstep(playpos);
        // The first tick comes one second after the step's commands start, as each later one does.
        mainThreadHandler.postDelayed(tick, 1000);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // With a step of 0 : 3, stepleft goes 3, 2, 1, 0 over three ticks, and at 0 the next
            // step starts in the same tick.
            stepleft--;
            totalleft--;
            showtime(totalleft);
            if (stepleft > 0) {
                mainThreadHandler.postDelayed(tick, 1000);
            } else if (playpos < elementlist.size() - 1) {
                playpos++;
                playstep();
            } else {
                SysFunc.noticeSound(ASVNPlay.this);
                // At the end of the list a sound plays, then the list restarts from step 0 with a
                // fresh total if repeat is checked.
                if (repearcheak.isChecked()) {
                    playpos = 0;
                    totalleft = totaltime();
                    playstep();
                } else {
                    stopPlaying();
                }
            }
        }
    };

    // a step lasts at least one second
    private int steptime(int n) {
        // Minutes and seconds are stored as strings; 1 and 30 give 90, and 0 and 0 give 1, so a
        // step still takes one tick.
        return Math.max(1, Integer.parseInt(elementarraymin.get(n)) * 60 + Integer.parseInt(elementarraysec.get(n)));
    }

    private int totaltime() {
        // The sum uses the same steptime, so the countdown total matches the steps as played: 1 :
        // 30 and 0 : 0 give 91.
        int sum = 0;
        for (int n = 0; n < elementlist.size(); n++) {
            sum += steptime(n);
        }
        return sum;
    }

    @SuppressLint("SetTextI18n")
    private void showtime(int sec) {
        // Neither part is padded: 91 seconds shows as 1 : 31 and 65 seconds as 1 : 5.
        numcountdown.setText(getResources().getString(R.string.timeremain) + (sec / 60) + " : " + (sec % 60));
    }

    /** The colour of light indx of the devtype, null for none; ASVNPresetCre and ASVNScanResult use it too. */
    static String getcolorh(int devtype, String indx) { // get color of laser number
        // The code is compared as a string; the order of colours matches the colour grid of
        // ASVNPresetCre, whose tap index plus one is stored as the code.
        if (devtype == 1) {
            return switch (indx) {
                case "1" -> "#ffffff";
                case "2" -> "#ff0000";
                case "3" -> "#00ff00";
                case "4" -> "#0000ff";
                case "5" -> "#ffff00";
                case "6" -> "#ff00ff";
                case "7" -> "#00ffff";
                default -> null;
            };
        } else if (devtype == 2) {
            return switch (indx) {
                case "1" -> "#ff00ff";
                case "2" -> "#0000ff";
                case "3" -> "#ff0000";
                default -> null;
            };
        }
        return null;
    }

    private void listadapter(String checkpreid) { // get elements of a preset from database
        try (SysDbPreset dbp = new SysDbPreset(this);
             SQLiteDatabase db = dbp.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM presetpat where pre_id=?", new String[]{String.valueOf(checkpreid)})) {
            // Columns 1, 2, 4 and 5 hold pattern id, light, minutes and seconds; column 3 is not
            // read, and an exception ends reading but keeps the rows already added.
            if (cursor.moveToFirst()) {
                do {
                    elementarray.add(cursor.getString(1));
                    elementarraylaser.add(cursor.getString(2));
                    elementarraymin.add(cursor.getString(4));
                    elementarraysec.add(cursor.getString(5));
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {
        }
    }

    private void prelistview() {
        ListView lv = findViewById(R.id.listview);
        // The same adapter that ASVNPresetCre uses, fed the maps built in onCreate.
        lv.setAdapter(elementadapter(this, devtype, lang, elementlist));
    }

    /**
     * The rows of the elements (maps of element_id, element_laser, element_min and element_sec):
     * each pattern's name and time in the colour of its light. ASVNPresetCre lists its elements
     * with it too.
     */
    static SimpleAdapter elementadapter(Context context, int devtype, int lang, ArrayList<HashMap<String, String>> elementlist) {
        return new SimpleAdapter(context, elementlist, R.layout.item_lasernumber,
                new String[]{"element_id", "element_laser"}, new int[]{R.id.list, R.id.num}) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // An existing row view is reused as it is and only refilled below.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_lasernumber, null);
                }
                HashMap<String, String> item = elementlist.get(position);
                // Each row is filled by showelement, so the name and colour come from the pattern
                // id and light code rather than from raw map values.
                showelement(convertView, devtype, SysFunc.getpatname(context, lang, item.get("element_id")),
                        item.get("element_laser"), item.get("element_min"), item.get("element_sec"));
                return convertView;
            }
        };
    }

    /** An item_lasernumber row: the name, then "min : sec", both in the colour of the light if it has one. */
    @SuppressLint("SetTextI18n")
    static void showelement(View row, int devtype, String name, String laser, String min, String sec) {
        TextView t1 = row.findViewById(R.id.list);
        TextView t2 = row.findViewById(R.id.num);
        t1.setText(name);
        // Minutes and seconds appear as stored, without padding, for example 0 : 3.
        t2.setText(min + " : " + sec);
        String gc = getcolorh(devtype, laser);
        // A light code with no colour leaves the row's text colours as they are.
        if (gc != null) {
            t1.setTextColor(Color.parseColor(gc));
            t2.setTextColor(Color.parseColor(gc));
        }
    }

    /**
     * Two characters make one byte, so "A1FF" gives {0xA1, 0xFF}; with an odd length the last
     * character is left out.
     */
    private byte[] hextobytes(String s) { // the pattern's command, two hex characters a byte
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int j = 0; j + 1 < len; j += 2) {
            data[j / 2] = (byte) ((Character.digit(s.charAt(j), 16) << 4)
                    + Character.digit(s.charAt(j + 1), 16));
        }
        return data;
    }
}

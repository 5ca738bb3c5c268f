/*
 * Loads the chosen preset's steps from bpresetpat and shows them in a list coloured by laser code.
 * It also connects to the device saved in the settings for the current devtype. Play is accepted
 * only once connectstat is 1. startplay starts one CountDownTimer over the summed step times and
 * calls playnext, which advances stepnow and chains itself through the Handler one step at a time.
 * stopplay is the common end point for reset, the last step, back and destroy: it drops the
 * Handler's posts, cancels the timer and restores the idle controls.
 */
package com.nortatra.mandalastar;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plays one basic preset (chosen in P22BasicPreset) on the light device: each step sends laser
 * off, the pattern's command and the step's laser colour, then holds for its min:sec. A countdown
 * shows the time left; the last step ends the run with the notice sound. Stop and back send laser
 * off; back returns to P22BasicPreset with the same devtype.
 */
public class P23PlaymodeBasic extends AppCompatActivity {

    /**
     * connectstat and playstat are 0/1 flags: the connection listener sets connectstat and
     * clearblu clears it, while startplay and stopplay switch playstat. stepnow indexes
     * elementlist during play; totalsec is the sum of all step durations, computed once in
     * listviewcre.
     */
    private int lang, devtype, connectstat = 0, playstat = 0, stepnow = 0, totalsec = 0;
    /**
     * rstar and vstar hold the saved device for each type, or "No device" when none was set;
     * devicetoc is the one picked for devtype and is what clearblu and the play button test.
     */
    private String rstar, vstar, devicetoc, presetid, presetname;
    private Dialog dialog;
    private BluetoothSPP bt;
    private ImageView bluetoothstat;
    private ImageButton playbtn;
    private TextView playtext, showname, numcountdown;
    private ListView list_viewcate;
    /**
     * Null while idle; stopplay cancels and clears it, so a later stopplay skips the cancel.
     */
    private CountDownTimer count;
    /**
     * Passed to P9Playmode.sendstep and used for playnext's advance post;
     * removeCallbacksAndMessages(null) drops everything queued on it at once.
     */
    private Handler handler;

    private SysDbPreset helper_preset;
    private SQLiteDatabase sql_preset;
    private Cursor cursor_preset;

    /**
     * One map per step in cursor order: patid, patlaser, patmin and patsec from the row, plus
     * patname and patcom added after the query.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = pref.getInt("language", 0);
        rstar = pref.getString("rstar", "No device");
        vstar = pref.getString("vstar", "No device");

        SysFunc.setLang(this, lang);

        setContentView(R.layout.activity_playmodebasic);

        Intent intent = getIntent();
        // devtype is 1 when the extra is missing; a value other than 1 or 2 leaves the heading as
        // laid out and connects to rstar below.
        devtype = intent.getIntExtra("devtype", 1);
        presetid = intent.getStringExtra("presetid");
        presetname = intent.getStringExtra("presetname");

        TextView heading = (TextView) findViewById(R.id.heading);
        if (devtype == 1) {
            heading.setText(getResources().getString(R.string.app_namerain));
        } else if (devtype == 2) {
            heading.setText(getResources().getString(R.string.app_namevn));
        }
        TextView prename = (TextView) findViewById(R.id.presetname);
        prename.setText(presetname);

        bluetoothstat = (ImageView) findViewById(R.id.statcon);
        showname = (TextView) findViewById(R.id.showname);
        numcountdown = (TextView) findViewById(R.id.numcountdown);
        playbtn = (ImageButton) findViewById(R.id.btn2);
        playtext = (TextView) findViewById(R.id.text2);
        handler = new Handler();

        // listviewcre has to run first because it computes totalsec; with no steps the display
        // reads 0 : 0.
        listviewcre();
        showtime(totalsec);

        // loading dialog
        dialog = new Dialog(P23PlaymodeBasic.this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // Only devtype 2 uses vstar; every other value uses rstar.
        if (devtype == 2) {
            devicetoc = vstar;
        } else {
            devicetoc = rstar;
        }

        // Without a saved device no BluetoothSPP is created, which is why clearblu checks
        // devicetoc before using it.
        if (devicetoc.equals("No device")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.setuodeve), Toast.LENGTH_LONG).show();
        } else {
            // The dialog cannot be cancelled by the user; only the connected or connection-failed
            // callback closes it.
            dialog.show();
            bt = new BluetoothSPP(P23PlaymodeBasic.this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(devicetoc);

            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    connectstat = 1;
                    bluetoothstat.setImageResource(R.drawable.connected);
                    // As soon as the link is up, the device gets the same laser-off frame that
                    // stopplay sends.
                    bt.send(P9Playmode.laserframe(0));
                    dialog.dismiss();
                    // From the moment of connection the screen stays on, so the display does not
                    // time out during a run.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                public void onDeviceDisconnected() {

                }

                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    // clearblu resets connectstat, so a later tap on play shows the failure toast
                    // instead of starting.
                    clearblu();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
                }
            });
        }

        playbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While running, the button acts as reset; otherwise it starts only with a live
                // connection, and the two toasts tell a missing device apart from a failed
                // connection.
                if (playstat == 1) {
                    stopplay();
                } else if (connectstat == 1) {
                    startplay();
                } else if (devicetoc.equals("No device")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.setuodeve), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
                }
            }
        });

        ImageButton backbtn = (ImageButton) findViewById(R.id.btn1);
        backbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goback();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // goback finishes this activity; the event is still passed on to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goback();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopplay is called only while playing; clearblu then ends the Bluetooth service.
        if (playstat == 1) {
            stopplay();
        }
        clearblu();
    }

    private void goback() {
        // stopplay runs before clearblu so the laser-off frame is sent while connectstat is still
        // 1.
        stopplay();
        clearblu();
        finish();
        Intent intent = new Intent(P23PlaymodeBasic.this, P22BasicPreset.class);
        intent.putExtra("devtype", devtype);
        overridePendingTransition(R.anim.no_change, R.anim.no_change);
        startActivity(intent);
    }

    private void clearblu() {
        // No BluetoothSPP exists when no device was saved, so there is nothing to stop.
        if (!devicetoc.equals("No device")) {
            connectstat = 0;
            bt.stopService();
            bt.disconnect();
        }
    }

    private void listviewcre() { // steps of the basic preset
        helper_preset = new SysDbPreset(this);
        sql_preset = helper_preset.getWritableDatabase();
        try {
            // column 1 pattern id, 2 laser code, 3 minutes, 4 seconds
            cursor_preset = sql_preset.rawQuery("SELECT * FROM bpresetpat where bpre_id=?", new String[]{presetid});
            // A preset with no steps leaves elementlist empty, and startplay then returns at once.
            if (cursor_preset.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("patid", cursor_preset.getString(1));
                    map.put("patlaser", cursor_preset.getString(2));
                    map.put("patmin", cursor_preset.getString(3));
                    map.put("patsec", cursor_preset.getString(4));
                    elementlist.add(map);
                } while (cursor_preset.moveToNext());
            }
            cursor_preset.close();
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show(); //  DB error
        } finally {
            // The database is closed whether or not the query threw.
            sql_preset.close();
        }

        // Names and commands are looked up per pattern id through SysFunc; steps of 1:30 and 0:45
        // give totalsec 90 + 45 = 135.
        totalsec = 0;
        for (int i = 0; i < elementlist.size(); i++) {
            HashMap<String, String> map = elementlist.get(i);
            map.put("patname", SysFunc.getpatname(this, lang, map.get("patid")));
            map.put("patcom", SysFunc.getpatcom(this, map.get("patid")));
            totalsec += stepsec(i);
        }

        list_viewcate = (ListView) findViewById(R.id.listview);
        // getView overrides the plain binding to show min : sec instead of patmin alone, and to
        // colour both texts by the step's laser code; an unknown code leaves the colour unchanged.
        SimpleAdapter adapter = new SimpleAdapter(this, elementlist, R.layout.row_listincludenumber,
                new String[]{"patname", "patmin"}, new int[]{R.id.list, R.id.num}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                }
                TextView pname = (TextView) convertView.findViewById(R.id.list);
                pname.setText(elementlist.get(position).get("patname"));
                TextView scanmin = (TextView) convertView.findViewById(R.id.num);
                // Values are shown as stored without padding, so "1" and "5" appear as "1 : 5".
                scanmin.setText(elementlist.get(position).get("patmin") + " : " + elementlist.get(position).get("patsec"));
                String color = getcolor(elementlist.get(position).get("patlaser"));
                if (color != null) {
                    pname.setTextColor(Color.parseColor(color));
                    scanmin.setTextColor(Color.parseColor(color));
                }
                return convertView;
            }
        };
        list_viewcate.setAdapter(adapter);
    }

    /**
     * Minutes times 60 plus seconds, for example "2" and "15" give 135; a non-numeric value throws
     * NumberFormatException.
     */
    private int stepsec(int position) {
        return Integer.parseInt(elementlist.get(position).get("patmin")) * 60
                + Integer.parseInt(elementlist.get(position).get("patsec"));
    }

    private void showtime(int sec) {
        // Whole minutes and the remainder: 135 seconds reads 2 : 15.
        numcountdown.setText(getResources().getString(R.string.timeremain) + (sec / 60) + " : " + (sec % 60));
    }

    private void startplay() {
        // Without steps, playnext would have no index 0 to read.
        if (elementlist.isEmpty()) {
            return;
        }
        playstat = 1;
        stepnow = 0;
        playbtn.setImageResource(R.drawable.icoreset);
        playtext.setText(getResources().getString(R.string.reset));
        // The timer runs for the summed step times apart from the handler chain and only drives
        // the display, ticking once a second.
        count = new CountDownTimer(totalsec * 1000L, 1000) {
            public void onTick(long millisUntilFinished) {
                // Rounds up to whole seconds left: 134001 ms gives (134001 + 999) / 1000 = 135,
                // not 134.
                showtime((int) ((millisUntilFinished + 999) / 1000));
            }

            public void onFinish() {
                showtime(0);
            }
        };
        count.start();
        // The first step is sent right away; each later one comes from the previous step's delayed
        // post.
        playnext();
    }

    /**
     * Sends the current step as P9Playmode does (laser off, the pattern's command 0.5 s later, the
     * laser colour 0.5 s after that) and moves on after the step's min:sec. A step shorter than
     * its sending is cut off by the next one.
     */
    private void playnext() {
        // Drops any send or advance still queued from the previous step before this one starts.
        handler.removeCallbacksAndMessages(null);
        HashMap<String, String> step = elementlist.get(stepnow);
        showname.setText(step.get("patname"));
        String color = getcolor(step.get("patlaser"));
        if (color != null) {
            showname.setTextColor(Color.parseColor(color));
        }
        P9Playmode.sendstep(bt, handler, step.get("patcom"), step.get("patlaser"));
        // After this step's duration the next index is played; past the last step, stopplay resets
        // the controls before the notice sound.
        handler.postDelayed(new Runnable() {
            public void run() {
                stepnow++;
                if (stepnow < elementlist.size()) {
                    playnext();
                } else {
                    stopplay();
                    SysFunc.noticeSound(P23PlaymodeBasic.this);
                }
            }
        }, stepsec(stepnow) * 1000L);
    }

    private void stopplay() {
        // Clearing the handler first keeps a pending step from restarting the run after the reset.
        handler.removeCallbacksAndMessages(null);
        if (count != null) {
            count.cancel();
            count = null;
        }
        playstat = 0;
        // Nothing is sent without a live connection; goback calls this even when idle.
        if (connectstat == 1) {
            bt.send(P9Playmode.laserframe(0));
        }
        playbtn.setImageResource(R.drawable.icoplay);
        playtext.setText(getResources().getString(R.string.play));
        showname.setText("");
        // The display goes back to the full preset time for the next start.
        showtime(totalsec);
    }

    // P22BasicPreset's laser colour table; null for a code outside it
    private String getcolor(String patlaser) {
        String color = null;
        if (patlaser == null) {
            return null;
        }
        // The same code means different colours per type: "1" is white for type 1 but magenta for
        // type 2, and type 2 knows only codes 1 to 3.
        if (devtype == 1) {
            if (patlaser.equals("1")) {
                color = "#ffffff";// white
            } else if (patlaser.equals("2")) {
                color = "#ff0000";// red
            } else if (patlaser.equals("3")) {
                color = "#00ff00";// green
            } else if (patlaser.equals("4")) {
                color = "#0000ff";// Blue
            } else if (patlaser.equals("5")) {
                color = "#ffff00";// yellow
            } else if (patlaser.equals("6")) {
                color = "#ff00ff";// magenta
            } else if (patlaser.equals("7")) {
                color = "#00ffff";//cyan
            }
        } else if (devtype == 2) {
            if (patlaser.equals("1")) {
                color = "#ff00ff";// magenta
            } else if (patlaser.equals("2")) {
                color = "#008aff";// blue
            } else if (patlaser.equals("3")) {
                color = "#ff0000";// red
            }
        }
        return color;
    }
}

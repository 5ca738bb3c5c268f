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

    private int lang, devtype, connectstat = 0, playstat = 0, stepnow = 0, totalsec = 0;
    private String rstar, vstar, devicetoc, presetid, presetname;
    private Dialog dialog;
    private BluetoothSPP bt;
    private ImageView bluetoothstat;
    private ImageButton playbtn;
    private TextView playtext, showname, numcountdown;
    private ListView list_viewcate;
    private CountDownTimer count;
    private Handler handler;

    private SysDbPreset helper_preset;
    private SQLiteDatabase sql_preset;
    private Cursor cursor_preset;

    private byte[] las1, las2, las3, las4, las5, las6, las7, lasoff;

    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", 0); // 0 - for private mode
        lang = pref.getInt("language", 0);
        rstar = pref.getString("rstar", "No device");
        vstar = pref.getString("vstar", "No device");

        SysFunc.setLang(this, lang);

        setContentView(R.layout.activity_playmodebasic);

        Intent intent = getIntent();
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

        laserfunc();
        listviewcre();
        showtime(totalsec);

        // loading dialog
        dialog = new Dialog(P23PlaymodeBasic.this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        if (devtype == 2) {
            devicetoc = vstar;
        } else {
            devicetoc = rstar;
        }

        if (devicetoc.equals("No device")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.setuodeve), Toast.LENGTH_LONG).show();
        } else {
            dialog.show();
            bt = new BluetoothSPP(P23PlaymodeBasic.this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(devicetoc);

            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    connectstat = 1;
                    bluetoothstat.setImageResource(R.drawable.connected);
                    bt.send(lasoff);
                    dialog.dismiss();
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                public void onDeviceDisconnected() {

                }

                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    clearblu();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
                }
            });
        }

        playbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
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
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goback();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playstat == 1) {
            stopplay();
        }
        clearblu();
    }

    private void goback() {
        stopplay();
        clearblu();
        finish();
        Intent intent = new Intent(P23PlaymodeBasic.this, P22BasicPreset.class);
        intent.putExtra("devtype", devtype);
        overridePendingTransition(R.anim.no_change, R.anim.no_change);
        startActivity(intent);
    }

    private void clearblu() {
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
            sql_preset.close();
        }

        totalsec = 0;
        for (int i = 0; i < elementlist.size(); i++) {
            HashMap<String, String> map = elementlist.get(i);
            map.put("patname", SysFunc.getpatname(this, lang, map.get("patid")));
            map.put("patcom", SysFunc.getpatcom(this, map.get("patid")));
            totalsec += stepsec(i);
        }

        list_viewcate = (ListView) findViewById(R.id.listview);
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

    private int stepsec(int position) {
        return Integer.parseInt(elementlist.get(position).get("patmin")) * 60
                + Integer.parseInt(elementlist.get(position).get("patsec"));
    }

    private void showtime(int sec) {
        numcountdown.setText(getResources().getString(R.string.timeremain) + (sec / 60) + " : " + (sec % 60));
    }

    private void startplay() {
        if (elementlist.isEmpty()) {
            return;
        }
        playstat = 1;
        stepnow = 0;
        playbtn.setImageResource(R.drawable.icoreset);
        playtext.setText(getResources().getString(R.string.reset));
        count = new CountDownTimer(totalsec * 1000L, 1000) {
            public void onTick(long millisUntilFinished) {
                showtime((int) ((millisUntilFinished + 999) / 1000));
            }

            public void onFinish() {
                showtime(0);
            }
        };
        count.start();
        playnext();
    }

    /**
     * Sends the current step (laser off, the pattern's command 0.5 s later, the laser colour 0.5 s
     * after that, as P4Library does) and moves on after the step's min:sec. A step shorter than
     * its sending is cut off by the next one.
     */
    private void playnext() {
        handler.removeCallbacksAndMessages(null);
        final HashMap<String, String> step = elementlist.get(stepnow);
        showname.setText(step.get("patname"));
        String color = getcolor(step.get("patlaser"));
        if (color != null) {
            showname.setTextColor(Color.parseColor(color));
        }
        bt.send(lasoff);
        handler.postDelayed(new Runnable() {
            public void run() {
                bt.send(hexbytes(step.get("patcom")));
            }
        }, 500);
        handler.postDelayed(new Runnable() {
            public void run() {
                byte[] las = getlaser(step.get("patlaser"));
                if (las != null) {
                    bt.send(las);
                }
            }
        }, 1000);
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
        handler.removeCallbacksAndMessages(null);
        if (count != null) {
            count.cancel();
            count = null;
        }
        playstat = 0;
        if (connectstat == 1) {
            bt.send(lasoff);
        }
        playbtn.setImageResource(R.drawable.icoplay);
        playtext.setText(getResources().getString(R.string.play));
        showname.setText("");
        showtime(totalsec);
    }

    // convert the hex pattern string to bytes, two characters a byte
    private byte[] hexbytes(String hexpatt) {
        int len = hexpatt.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i + 1 < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexpatt.charAt(i), 16) << 4)
                    + Character.digit(hexpatt.charAt(i + 1), 16));
        }
        return data;
    }

    private byte[] getlaser(String laserfunc) {
        if (laserfunc == null) {
            return null;
        } else if (laserfunc.equals("1")) {
            return las1;
        } else if (laserfunc.equals("2")) {
            return las2;
        } else if (laserfunc.equals("3")) {
            return las3;
        } else if (laserfunc.equals("4")) {
            return las4;
        } else if (laserfunc.equals("5")) {
            return las5;
        } else if (laserfunc.equals("6")) {
            return las6;
        } else if (laserfunc.equals("7")) {
            return las7;
        }
        return null;
    }

    // P22BasicPreset's laser colour table; null for a code outside it
    private String getcolor(String patlaser) {
        String color = null;
        if (patlaser == null) {
            return null;
        }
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

    // laser frames: laser n (1..7), n=0 for off, as in P4Library
    private void laserfunc() {
        char[] las_pat1 = {0xAA, 0x02, 0x4C, 0x01, 0x00, 0x00, 0x00, 0x55};
        las1 = new byte[las_pat1.length];
        for (int i = 0; i < las1.length; i++) {
            las1[i] = (byte) las_pat1[i];
        }
        char[] las_pat2 = {0xAA, 0x02, 0x4C, 0x02, 0x00, 0x00, 0x00, 0x55};
        las2 = new byte[las_pat2.length];
        for (int i = 0; i < las2.length; i++) {
            las2[i] = (byte) las_pat2[i];
        }
        char[] las_pat3 = {0xAA, 0x02, 0x4C, 0x03, 0x00, 0x00, 0x00, 0x55};
        las3 = new byte[las_pat3.length];
        for (int i = 0; i < las3.length; i++) {
            las3[i] = (byte) las_pat3[i];
        }
        char[] las_pat4 = {0xAA, 0x02, 0x4C, 0x04, 0x00, 0x00, 0x00, 0x55};
        las4 = new byte[las_pat4.length];
        for (int i = 0; i < las4.length; i++) {
            las4[i] = (byte) las_pat4[i];
        }
        char[] las_pat5 = {0xAA, 0x02, 0x4C, 0x05, 0x00, 0x00, 0x00, 0x55};
        las5 = new byte[las_pat5.length];
        for (int i = 0; i < las5.length; i++) {
            las5[i] = (byte) las_pat5[i];
        }
        char[] las_pat6 = {0xAA, 0x02, 0x4C, 0x06, 0x00, 0x00, 0x00, 0x55};
        las6 = new byte[las_pat6.length];
        for (int i = 0; i < las6.length; i++) {
            las6[i] = (byte) las_pat6[i];
        }
        char[] las_pat7 = {0xAA, 0x02, 0x4C, 0x07, 0x00, 0x00, 0x00, 0x55};
        las7 = new byte[las_pat7.length];
        for (int i = 0; i < las7.length; i++) {
            las7[i] = (byte) las_pat7[i];
        }
        char[] las_patoff = {0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55};
        lasoff = new byte[las_patoff.length];
        for (int i = 0; i < lasoff.length; i++) {
            lasoff[i] = (byte) las_patoff[i];
        }
    }
}

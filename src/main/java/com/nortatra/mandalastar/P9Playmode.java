package com.nortatra.mandalastar;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;

/**
 * Plays one saved preset (P8Preset, "enter") on the light device: each pattern in turn for its
 * min*60+sec seconds, with the time remaining counted down, once or repeated. Each step sends the
 * light-off frame, the pattern's command, then the frame of the entry's light, as P4Library does;
 * stop and leaving send light-off. The time button opens P10PlaymodeTimeSet for this preset and
 * the list is read again when it closes. P12PlaymodeALL plays several presets the same way.
 */
public class P9Playmode extends AppCompatActivity {
    private int devtype, lang;
    /**
     * One entry per step, parallel: pattern id, light code, min, sec, presetpat.temp1 (the row
     * key P10 saves by), name, and the pattern's hex command.
     */
    private ArrayList<String> elements = new ArrayList<String>(), elementlaser = new ArrayList<String>(),
            elementmin = new ArrayList<String>(), elementsec = new ArrayList<String>(),
            elementtemp = new ArrayList<String>();
    private ArrayList<String> elementname = new ArrayList<String>(), elementcom = new ArrayList<String>();
    /**
     * playpos is the current step's index, stepleft the seconds left in that step, and totalleft
     * the seconds left in the pass. connectstat is 1 only while the device is connected.
     */
    private int presetid, connectstat = 0, playpos, stepleft, totalleft;
    /**
     * timesetopen is set only when P10 is opened, so onResume reads the list again only on return
     * from there.
     */
    private boolean playing = false, timesetopen = false;
    private String devicetoc;
    private BluetoothSPP bt;
    private Dialog dialog;
    private ImageView bluetoothstat;
    private ImageButton playbtn;
    protected TextView prenames;
    private TextView numcountdown, showplayname, text4;
    private CheckBox repeat;
    private ListView list_view1;
    /**
     * Runs every step on the main thread; stop removes everything it holds.
     */
    private final Handler player = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the preset and pattern tables are read on the UI thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = pref.getInt("language", 0);
        SysFunc.setLang(this, lang);
        setContentView(R.layout.activity_playmode);

        devtype = getIntent().getIntExtra("devtype", 1);
        TextView heading = (TextView) findViewById(R.id.heading);
        if (devtype == 1) heading.setText(getResources().getString(R.string.app_namerain));
        else if (devtype == 2) heading.setText(getResources().getString(R.string.app_namevn));

        bluetoothstat = (ImageView) findViewById(R.id.statcon);
        prenames = (TextView) findViewById(R.id.prenames);
        numcountdown = (TextView) findViewById(R.id.numcountdown);
        showplayname = (TextView) findViewById(R.id.showplayname);
        text4 = (TextView) findViewById(R.id.text4);
        repeat = (CheckBox) findViewById(R.id.checkrepeat);
        playbtn = (ImageButton) findViewById(R.id.imageButton4);
        list_view1 = (ListView) findViewById(R.id.listview);
        list_view1.setAdapter(new MyListAdapter());
        showlist();

        playbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While playing, the button stops play. Play starts only when the device is
                // connected.
                if (playing) {
                    stopplay();
                } else if (connectstat == 1) {
                    startplay();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
                }
            }
        });

        ImageButton back = (ImageButton) findViewById(R.id.imageButton1);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goback();
            }
        });

        //time of each pattern; this page stays below and reads the list again on return
        ImageButton timeset = (ImageButton) findViewById(R.id.imageButton6);
        timeset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Play is stopped first, so no step keeps running while P10 changes the times that
                // the list is read again from.
                stopplay();
                timesetopen = true;
                Intent i = new Intent(P9Playmode.this, P10PlaymodeTimeSet.class);
                i.putExtra("devtype", devtype);
                i.putExtra("presetid", presetid);
                i.putExtra("elements", elements.toArray(new String[0]));
                i.putExtra("elementlaser", elementlaser.toArray(new String[0]));
                i.putExtra("elementmin", elementmin.toArray(new String[0]));
                i.putExtra("elementsec", elementsec.toArray(new String[0]));
                i.putExtra("elementtemp", elementtemp.toArray(new String[0]));
                startActivity(i);
            }
        });

        // loading dialog until the device answers
        dialog = new Dialog(P9Playmode.this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // devtype 1 reads "rstar"; any other value reads "vstar".
        if (devtype == 1) devicetoc = pref.getString("rstar", "No device");
        else devicetoc = pref.getString("vstar", "No device");
        // With no saved device, bt stays null and connectstat stays 0, so play only shows a
        // message.
        if (devicetoc.equals("No device")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.setuodeve), Toast.LENGTH_LONG).show();
        } else {
            dialog.show();
            bt = new BluetoothSPP(P9Playmode.this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(devicetoc);
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    connectstat = 1;
                    bluetoothstat.setImageResource(R.drawable.connected);
                    // The light is switched off as soon as the device connects.
                    bt.send(laserframe(0));
                    dialog.dismiss();
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                // connectstat is reset before stopplay, so stopplay sends nothing to a device that
                // is gone.
                public void onDeviceDisconnected() {
                    connectstat = 0;
                    stopplay();
                }

                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    clearblu();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume after onCreate skips this, because showlist has already run.
        if (timesetopen) {
            timesetopen = false;
            showlist();
        }
    }

    @Override
    public void onDestroy() {
        // While playing and connected, stopplay sends light-off before clearblu disconnects.
        super.onDestroy();
        dialog.dismiss();
        stopplay();
        clearblu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goback();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * P8Preset finished itself before opening this page, so it is started again.
     */
    protected void goback() {
        Intent i = new Intent(P9Playmode.this, P8Preset.class);
        i.putExtra("devtype", devtype);
        startActivity(i);
        finish();
    }

    /**
     * Fills the step lists from presetpat and names the preset. Rows get their own key in temp1
     * first (their rowid), as P10's save finds each row by pre_id and temp1.
     */
    protected void readpreset() {
        // Defaults to 0 when no presetid was passed.
        presetid = getIntent().getIntExtra("presetid", 0);
        String id = String.valueOf(presetid);
        prenames.setText(SysFunc.getpresetname(this, id));
        SysDbPreset helper_preset = new SysDbPreset(this);
        SQLiteDatabase sql_preset = helper_preset.getWritableDatabase();
        try {
            // Gives each row without a key its rowid as text; for example, rowid 57 becomes temp1
            // "57". Rows that already have a key keep it.
            sql_preset.execSQL("UPDATE presetpat SET temp1 = CAST(rowid AS TEXT) WHERE pre_id = ? AND (temp1 IS NULL OR temp1 = '')", new Object[]{id});
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            sql_preset.close();
        }
        readsteps(id);
    }

    /**
     * Adds the presetpat rows of one preset, in their stored order, to the step lists.
     */
    protected void readsteps(String id) {
        SysDbPreset helper_preset = new SysDbPreset(this);
        SQLiteDatabase sql_preset = helper_preset.getWritableDatabase();
        Cursor cursor_preset = null;
        try {
            // Columns are read by position (1, 2, 4, 5, 6), so this depends on the column order of
            // presetpat.
            cursor_preset = sql_preset.rawQuery("SELECT * FROM presetpat where pre_id=?", new String[]{id});
            if (cursor_preset.moveToFirst()) {
                do {
                    elements.add(cursor_preset.getString(1));
                    elementlaser.add(cursor_preset.getString(2));
                    elementmin.add(cursor_preset.getString(4));
                    elementsec.add(cursor_preset.getString(5));
                    elementtemp.add(cursor_preset.getString(6));
                } while (cursor_preset.moveToNext());
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor_preset != null) cursor_preset.close();
            sql_preset.close();
        }
    }

    //read the steps, their names and commands, and show the list and the total time
    private void showlist() {
        // The lists are emptied first, so reading again after P10 does not add the steps twice.
        elements.clear();
        elementlaser.clear();
        elementmin.clear();
        elementsec.clear();
        elementtemp.clear();
        elementname.clear();
        elementcom.clear();
        readpreset();
        // elementname and elementcom get one entry per step, at the same index as elements.
        for (int n = 0; n < elements.size(); n++) {
            elementname.add(SysFunc.getpatname(this, lang, elements.get(n)));
            elementcom.add(SysFunc.getpatcom(this, elements.get(n)));
        }
        list_view1.invalidateViews();
        showtime(totaltime());
    }

    //a step lasts at least one second
    private int steptime(int n) {
        // For example, "1" min and "30" sec give 90; "0" and "0" give 1. Text that is not a number
        // throws.
        return Math.max(1, Integer.parseInt(elementmin.get(n)) * 60 + Integer.parseInt(elementsec.get(n)));
    }

    private int totaltime() {
        int sum = 0;
        for (int n = 0; n < elements.size(); n++) {
            sum += steptime(n);
        }
        return sum;
    }

    private void showtime(int sec) {
        // There is no zero padding, so 125 seconds shows as "2 : 5".
        numcountdown.setText(getResources().getString(R.string.timeremain) + (sec / 60) + " : " + (sec % 60));
    }

    private void startplay() {
        // An empty preset plays nothing, and the button keeps its play state.
        if (elements.size() == 0) return;
        playing = true;
        playbtn.setImageResource(R.drawable.icoreset);
        text4.setText(getResources().getString(R.string.reset));
        playpos = 0;
        totalleft = totaltime();
        playstep();
    }

    /**
     * Stops the steps; the device gets light-off when it is connected.
     */
    private void stopplay() {
        // This also removes any command or light frame that sendstep has posted but not yet sent,
        // since they run on the same handler.
        player.removeCallbacksAndMessages(null);
        // Only a running play sends light-off, so stopping while idle, for example when opening
        // P10, sends nothing.
        if (playing && connectstat == 1) bt.send(laserframe(0));
        playing = false;
        playbtn.setImageResource(R.drawable.icoplay);
        text4.setText(getResources().getString(R.string.play));
        showplayname.setText("");
        // After a stop, the full time of the preset is shown again.
        showtime(totaltime());
    }

    /**
     * Step playpos: light-off, 500 ms, the pattern, 500 ms, the light; the step lasts its own
     * time counted from its start.
     */
    private void playstep() {
        int n = playpos;
        showplayname.setText(elementname.get(n));
        String color = getcolor(devtype, elementlaser.get(n));
        if (color != null) showplayname.setTextColor(Color.parseColor(color));
        stepleft = steptime(n);
        sendstep(bt, player, elementcom.get(n), elementlaser.get(n));
        // sendstep posts its frames before the tick is posted. At the 1000 ms mark the light frame
        // therefore runs before the tick, and before the next step's light-off.
        player.postDelayed(tick, 1000);
    }

    /**
     * Sends one step as P4Library does: light-off, the pattern's command 500 ms later, then the
     * frame of its light (1 to 7) 500 ms after that. P23PlaymodeBasic sends its steps this way too.
     */
    static void sendstep(final BluetoothSPP bt, Handler player, final String com, final String laser) {
        // bt is set here, because play starts only while connected.
        bt.send(laserframe(0));
        player.postDelayed(new Runnable() {
            public void run() {
                bt.send(hextobytes(com));
            }
        }, 500);
        player.postDelayed(new Runnable() {
            public void run() {
                // Only a code from "1" to "7" sends a light frame. Any other code leaves the light
                // off after the pattern.
                for (int l = 1; l <= 7; l++) {
                    if (String.valueOf(l).equals(laser)) bt.send(laserframe(l));
                }
            }
        }, 1000);
    }

    private final Runnable tick = new Runnable() {
        public void run() {
            stepleft--;
            totalleft--;
            showtime(totalleft);
            // The step goes on until its own time has counted down to 0.
            if (stepleft > 0) {
                player.postDelayed(tick, 1000);
            } else if (playpos < elements.size() - 1) {
                playpos++;
                playstep();
            } else if (repeat.isChecked()) {
                playpos = 0;
                totalleft = totaltime();
                playstep();
            } else {
                stopplay();
            }
        }
    };

    //the pattern's command, two hex characters a byte
    static byte[] hextobytes(String hex) {
        // Two characters make one byte, for example "A0FF" gives {0xA0, 0xFF}. With an odd length
        // the last character is dropped: "ABC" gives one byte, 0xAB.
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i + 1 < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    //the light frame of P4Library: light n (1 to 7), 0 for off
    static byte[] laserframe(int n) {
        // n goes in the fourth byte; the other bytes are the same in every frame.
        return new byte[]{(byte) 0xAA, 0x02, 0x4C, (byte) n, 0x00, 0x00, 0x00, 0x55};
    }

    private void clearblu() {
        // bt is null when no device was saved.
        if (bt != null) {
            bt.stopService();
            bt.disconnect();
        }
    }

    /**
     * The light colours of P5 and P10, also shown by P7PresetTimeSet and P20MultiScanResultSave;
     * null for another code, which keeps the text's colour.
     */
    static String getcolor(int devtype, String laser) {
        // devtype 1 has seven codes and devtype 2 has three. Any other devtype or code gives null.
        if (devtype == 1) {
            if ("1".equals(laser)) return "#ffffff";
            else if ("2".equals(laser)) return "#ff0000";
            else if ("3".equals(laser)) return "#00ff00";
            else if ("4".equals(laser)) return "#0000ff";
            else if ("5".equals(laser)) return "#ffff00";
            else if ("6".equals(laser)) return "#ff00ff";
            else if ("7".equals(laser)) return "#00ffff";
        } else if (devtype == 2) {
            if ("1".equals(laser)) return "#ff00ff";
            else if ("2".equals(laser)) return "#0000ff";
            else if ("3".equals(laser)) return "#ff0000";
        }
        return null;
    }

    private class MyListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return elements.size();
        }

        @Override
        public Object getItem(int position) {
            return elements.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.row_listincludenumber, parent, false);
            }
            TextView name = (TextView) row.findViewById(R.id.list);
            TextView num = (TextView) row.findViewById(R.id.num);
            name.setText(elementname.get(position));
            num.setText(elementmin.get(position) + " : " + elementsec.get(position));
            String color = getcolor(devtype, elementlaser.get(position));
            // Rows are reused, so a code without a colour is set to white explicitly rather than
            // keeping the previous row's colour.
            name.setTextColor(color != null ? Color.parseColor(color) : Color.WHITE);
            return row;
        }
    }
}

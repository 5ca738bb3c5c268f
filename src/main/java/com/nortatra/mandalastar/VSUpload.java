/*
 * Builds one list of elements (display name, frequency, minutes, seconds) from intent extras or
 * preset rows, shows it, opens a Bluetooth link and plays the list step by step on the main
 * thread. Three sources are tried in order: the scan extras, a list of preset ids, then a single
 * preset id. The link comes from newlink, which a subclass overrides, and a loading dialog stays
 * up until the listener reports a connection, while a failure closes the screen. Playback is a
 * chain of delayed posts on mainThreadHandler driven by step and uploading; onDestroy cancels the
 * chain and closes the link.
 */
package com.nortatra.mandalastar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sends a V-Shield program over classic serial: the elements of the preset "presetid", of the
 * presets in "selectedPreIdKey" one after another, or of a scan result ("rawinfo" 1 with
 * "resultele", "min" and "sec"). The upload button sends each element's frequency ("F" with two
 * decimals, as VSControl) and holds it for the element's minutes and seconds before the next;
 * pressing it again stops. VSUploadBLE is the same screen over BLE.
 */
public class VSUpload extends AppCompatActivity {
    private BluetoothSPP bt;
    private String vshield;
    private int lang;
    private ImageView bluetoothstat;
    private TextView showplay;
    private SysFunc.LoadingDialog loadingDialog;
    /**
     * Every step is posted on this handler, so clearing it cancels playback.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();
    /**
     * True from the first send until the last step ends or a stop; step is the index of the next
     * element to send.
     */
    private boolean uploading = false;
    private int step = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started here and stopped in onDestroy, for as long as the screen lives.
        startForegroundService(new Intent(this, SysBackgroundService.class));
        SharedPreferences setting = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        lang = setting.getInt("language", 0);
        String userinfo = setting.getString("userinfo", "0");
        // The "No device" default also decides in onDestroy whether the link is closed.
        vshield = setting.getString("vshield", "No device");
        SysFunc.setLang(this, lang);
        setContentView(R.layout.vs_upload);

        bluetoothstat = findViewById(R.id.statcon);
        showplay = findViewById(R.id.showplayname);
        TextView user = findViewById(R.id.user);
        try {
            String username = SysFunc.getusername(this, userinfo);
            if (username != null && !username.isEmpty()) {
                user.setText(username);
            }
        } catch (Exception ignored) {
        }

        TextView prenames = findViewById(R.id.prenames);
        Intent data = getIntent();
        ArrayList<String> selectedpreid = data.getStringArrayListExtra("selectedPreIdKey");
        // Scan extras win even when preset extras are present; the three lists are read by the
        // same index, and each frequency is looked up from the pattern id.
        if (data.getIntExtra("rawinfo", 0) == 1) {
            ArrayList<String> elements = data.getStringArrayListExtra("resultele");
            ArrayList<String> elementsmin = data.getStringArrayListExtra("min");
            ArrayList<String> elementssec = data.getStringArrayListExtra("sec");
            for (int i = 0; i < elements.size(); i++) {
                addelement(elements.get(i), SysFunc.getpatfreq(this, elements.get(i)), elementsmin.get(i), elementssec.get(i));
            }
        } else if (selectedpreid != null) {
            // Presets are appended in the given order, so their elements play one preset after
            // another; no preset name is shown in this case.
            for (String preid : selectedpreid) {
                readpreset(preid);
            }
        } else {
            String presetid = data.getStringExtra("presetid");
            prenames.setText(SysFunc.getpresetname(this, presetid));
            readpreset(presetid);
        }
        listviewcre();

        loadingDialog = new SysFunc.LoadingDialog(this);
        // Cancelling the loading dialog closes the screen instead of leaving it unconnected.
        loadingDialog.setOnCancelListener(dialog -> finish());
        loadingDialog.showDialog();
        // VSUploadBLE overrides newlink; every later call goes through the BluetoothSPP methods
        // either way.
        bt = newlink();
        bt.setupService();
        bt.startService(false);
        bt.autoConnect(vshield);
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            public void onDeviceConnected(String name, String address) {
                bluetoothstat.setImageResource(R.drawable.connected);
                // The dialog is dismissed only on connection, so the upload button cannot be
                // reached before then.
                if (loadingDialog != null) loadingDialog.dismissDialog();
            }

            public void onDeviceDisconnected() {
            }

            public void onDeviceConnectionFailed() {
                // A failed connection shows a message and finishes, and onDestroy then closes the
                // link.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        ImageButton uploadbtn = findViewById(R.id.imageButtonup);
        uploadbtn.setOnClickListener(v -> {
            // One button both starts and stops.
            if (uploading) {
                stopupload();
            } else if (!elementlist.isEmpty()) {
                uploading = true;
                step = 0;
                sendstep();
            }
        });
        ImageButton back = findViewById(R.id.imageButton1);
        back.setOnClickListener(v -> finish());
    }

    /** The link to the V-Shield: classic serial here; VSUploadBLE's goes over BLE. */
    protected BluetoothSPP newlink() {
        return new BluetoothSPP(this);
    }

    /** Pattern id, minutes and seconds are presetpat columns 1, 4 and 5; the frequency is temp2 (7). */
    private void readpreset(String preid) {
        try (SysDbPreset helper = new SysDbPreset(this);
             SQLiteDatabase db = helper.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM presetpat where pre_id=?", new String[]{preid})) {
            while (cursor.moveToNext()) {
                // Any database error keeps only the rows read before it.
                addelement(cursor.getString(1), cursor.getString(7), cursor.getString(4), cursor.getString(5));
            }
        } catch (Exception ignored) {
        }
    }

    private void addelement(String patid, String freq, String min, String sec) {
        HashMap<String, String> hm = new HashMap<>();
        hm.put("element_name", SysFunc.getpatname(this, lang, patid) + " (" + freq + " Hz)");
        hm.put("element_freq", freq);
        hm.put("element_min", min);
        hm.put("element_sec", sec);
        elementlist.add(hm);
    }

    private void listviewcre() {
        ListView listview = findViewById(R.id.listview);
        listview.setAdapter(new SimpleAdapter(this, elementlist, R.layout.item_lasernumber,
                new String[]{"element_name", "element_min"}, new int[]{R.id.list, R.id.num}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A row view is inflated only when none is given for reuse; both texts are set on
                // every call.
                if (convertView == null) {
                    convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_lasernumber, null);
                }
                TextView name = convertView.findViewById(R.id.list);
                TextView time = convertView.findViewById(R.id.num);
                name.setText(elementlist.get(position).get("element_name"));
                time.setText(elementlist.get(position).get("element_min") + " : " + elementlist.get(position).get("element_sec"));
                return convertView;
            }
        });
    }

    /** Sends the element at step and schedules the next one after its time; after the last, done. */
    private void sendstep() {
        // Reached after the last element's time has passed; the end sound and message come only
        // here, not on a stop.
        if (step >= elementlist.size()) {
            uploading = false;
            showplay.setText("");
            SysFunc.noticeSound(this);
            SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.uploadcomplete));
            return;
        }
        HashMap<String, String> element = elementlist.get(step);
        // The frequency is rounded half up to two decimals: "7.835" sends "F7.84" and "10" sends
        // "F10.00"; toPlainString avoids exponent form.
        bt.send("F" + new BigDecimal(element.get("element_freq")).setScale(2, RoundingMode.HALF_UP).toPlainString());
        showplay.setText(element.get("element_name"));
        // Minutes "2" and seconds "30" give 150 seconds, so the next step is posted 150000 ms
        // later; a time of 0 sends the next element right away.
        long seconds = Long.parseLong(element.get("element_min")) * 60 + Long.parseLong(element.get("element_sec"));
        // Incremented before the post, so the next call sends the following element.
        step++;
        mainThreadHandler.postDelayed(this::sendstep, seconds * 1000);
    }

    private void stopupload() {
        // A null token removes every pending post on this handler, which is the next step.
        mainThreadHandler.removeCallbacksAndMessages(null);
        uploading = false;
        showplay.setText("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Playback is stopped before the link closes, so no step sends after disconnect.
        stopupload();
        // The link is closed here only when a classic device was saved; WDLinkBLE also closes
        // itself on ON_DESTROY.
        if (!vshield.equals("No device")) {
            bt.disconnect();
            bt.stopService();
        }
        stopService(new Intent(this, SysBackgroundService.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}

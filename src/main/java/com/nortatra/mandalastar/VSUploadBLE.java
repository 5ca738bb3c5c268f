package com.nortatra.mandalastar;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * VSUpload for the V-Shield over BLE (SysBluetoothLeService, address "blevioaddr"): the same
 * program, each element's frequency written as "F" with two decimals and held for its time.
 */
public class VSUploadBLE extends AppCompatActivity {
    private SysBluetoothLeService mBluetoothLeService;
    private String blevioaddr;
    private int lang;
    private ImageView bluetoothstat;
    private TextView showplay;
    private SysFunc.LoadingDialog loadingDialog;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();
    private boolean uploading = false;
    private int step = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startForegroundService(new Intent(this, SysBackgroundService.class));
        SharedPreferences setting = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        lang = setting.getInt("language", 0);
        String userinfo = setting.getString("userinfo", "0");
        blevioaddr = setting.getString("blevioaddr", "No device");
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
        if (data.getIntExtra("rawinfo", 0) == 1) {
            ArrayList<String> elements = data.getStringArrayListExtra("resultele");
            ArrayList<String> elementsmin = data.getStringArrayListExtra("min");
            ArrayList<String> elementssec = data.getStringArrayListExtra("sec");
            for (int i = 0; i < elements.size(); i++) {
                addelement(elements.get(i), SysFunc.getpatfreq(this, elements.get(i)), elementsmin.get(i), elementssec.get(i));
            }
        } else if (selectedpreid != null) {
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
        loadingDialog.setOnCancelListener(dialog -> finish());
        loadingDialog.showDialog();
        bindService(new Intent(this, SysBluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);

        ImageButton uploadbtn = findViewById(R.id.imageButtonup);
        uploadbtn.setOnClickListener(v -> {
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

    /** Pattern id, minutes and seconds are presetpat columns 1, 4 and 5; the frequency is temp2 (7). */
    private void readpreset(String preid) {
        try (SysDbPreset helper = new SysDbPreset(this);
             SQLiteDatabase db = helper.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM presetpat where pre_id=?", new String[]{preid})) {
            while (cursor.moveToNext()) {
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
        if (step >= elementlist.size()) {
            uploading = false;
            showplay.setText("");
            SysFunc.noticeSound(this);
            SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.uploadcomplete));
            return;
        }
        HashMap<String, String> element = elementlist.get(step);
        String sendfreq = "F" + new BigDecimal(element.get("element_freq")).setScale(2, RoundingMode.HALF_UP).toPlainString();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.writeCustomCharacteristic(sendfreq.getBytes());
        }
        showplay.setText(element.get("element_name"));
        long seconds = Long.parseLong(element.get("element_min")) * 60 + Long.parseLong(element.get("element_sec"));
        step++;
        mainThreadHandler.postDelayed(this::sendstep, seconds * 1000);
    }

    private void stopupload() {
        mainThreadHandler.removeCallbacksAndMessages(null);
        uploading = false;
        showplay.setText("");
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((SysBluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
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

    /** A lost link ends the screen, as the connection failure of VSUpload does. */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SysBluetoothLeService.ACTION_GATT_CONNECTED.equals(intent.getAction())) {
                bluetoothstat.setImageResource(R.drawable.connected);
                if (loadingDialog != null) loadingDialog.dismissDialog();
            } else if (SysBluetoothLeService.ACTION_GATT_DISCONNECTED.equals(intent.getAction())) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SysBluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(SysBluetoothLeService.ACTION_GATT_DISCONNECTED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, filter);
        }
        if (mBluetoothLeService != null) {
            mBluetoothLeService.connect(blevioaddr);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopupload();
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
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

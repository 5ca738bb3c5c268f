package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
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
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class RSScanBLE extends AppCompatActivity {
    private long scanCount = 0;
    private final Map<String, Long> mapall = new HashMap<>();
    private volatile boolean scanstatus = false;
    private boolean trickshut = false;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
    private SysBluetoothLeService mBluetoothLeService;
    private String blemscnaddr;
    private SecureRandom rand;
    private final ArrayList<String> selectedElements = new ArrayList<>(); // to hold selected elements
    private TextView status;
    private int numscn;
    private final ArrayList<String> libforfirstscn = new ArrayList<>(); // to hold all lib id for first scan
    private final ArrayList<String> lockgarr = new ArrayList<>(); // to hold locked lib id in array, from json
    private int scanoption;
    private boolean secscan = false;
    private final ArrayList<String> libtoscn = new ArrayList<>();// to hold 70% and more accuracy library
    private int modescn;
    private boolean finishing = false;
    private int levelscan;
    private ImageView gifImageView;

    // manage Bluetooth services lifecycle
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((SysBluetoothLeService.LocalBinder) service).getService();
            // When initialize fails the activity finishes, but the method still goes on to try a
            // connection.
            if (!mBluetoothLeService.initialize()) {
                finish();
            }
            // Automatically connects to the device upon successful start-up initialization.
            if (isValidBluetoothAddress(blemscnaddr)) {
                mBluetoothLeService.connect(blemscnaddr);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.setuodeve), Toast.LENGTH_LONG).show();
                finish();
            }

            mBluetoothLeService.setHighPriorityConnection();


        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_DATA_AVAILABLE: received data from the device.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                updateConnectionState(true);
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                updateConnectionState(false);
                // trickshut makes sure only the first disconnect closes the activity.
                if (!trickshut) {
                    trickshut = true;
                    finish();
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] byteArray = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                if (byteArray != null && byteArray.length > 0) {
                    String receive = new String(byteArray, StandardCharsets.UTF_8);
                    runstat(receive);
                }
            }
        }
    };

    /*
    this activity has two stages. The first scan counts random hits per library id and keeps the libraries reaching 70% or more of the top one.
    the second scan counts random hits on the elements of those libraries (or of the libraries passed in) and shows the result.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Start the service
        Intent serviceIntent = new Intent(this, SysBackgroundService.class);
        // The foreground service is stopped again in onDestroy.
        startForegroundService(serviceIntent);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MandalaStar:WakeLockTag");
        // The wake lock is released straight after acquiring, so it does not keep the device awake
        // during the scan.
        wakeLock.acquire();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }


        final SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        int currlang = settings.getInt("language", 0);
        scanoption = settings.getInt("scanoption", 0);
        levelscan = settings.getInt("levelscan", 0);
        numscn = settings.getInt("numscn", 640000);
        blemscnaddr = settings.getString("blemscnaddr", "No device");
        String strobj = settings.getString("liblock", "0");
        // "0" is the default meaning no locked list was stored; an unparsable list leaves lockgarr
        // empty.
        if (!strobj.equals("0")) {

            try {
                JSONArray jsonArray = new JSONArray(strobj);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String locked = jsonArray.getString(i);
                    lockgarr.add(locked);
                }
            } catch (Exception e) { // if fail to get json then don't add any
            }
        }

        SysFunc.setLang(this, currlang);
        setContentView(R.layout.general_scanning);

        Intent callingint = getIntent();
        // In mode 0 the library list comes from the database and a prescan comes first; otherwise
        // the "libtoscn" extra must be present or requireNonNull throws.
        modescn = callingint.getIntExtra("modescn", 0); // 0 - library prescan first, otherwise scan the given libraries
        ArrayList<String> libmulscn = callingint.getStringArrayListExtra("libtoscn");

        // load all available libid from library table
        if (modescn == 0) {
            // The query and cursor are closed by try-with-resources; a failure leaves
            // libforfirstscn empty.
            try (SysDbHelperLibrary dbhelper = new SysDbHelperLibrary(this); SQLiteDatabase db = dbhelper.getWritableDatabase(); Cursor cursor = db.rawQuery("SELECT * FROM library Where lib_type like '4'", null)) {
                if (cursor.moveToFirst()) {
                    do {
                        String lib_id = cursor.getString(0);
                        String lib_type = cursor.getString(1);
                        if (!"0".equals(strobj)) { // condition if there are locked libraries
                            // Only type "1" libraries that are not in the locked list are added.
                            if (!lockgarr.contains(lib_id) && "1".equals(lib_type)) {  // if "lockgarr" does NOT contain "lib_id" & it is public
                                libforfirstscn.add(lib_id);
                            }
                        } else { // no locked library, read all public lib id
                            if ("1".equals(lib_type)) {
                                libforfirstscn.add(lib_id);
                            }
                        }
                    }
                    while (cursor.moveToNext()); // to load all lib_id to the arraylist libforfirstscn
                }
            } catch (Exception ignored) {
            }
        } else {
            for (int k = 0; k < Objects.requireNonNull(libmulscn).size(); k++) {
                getelementtoscan(libmulscn.get(k));
            }
        }


        // Instantiate the random number generator
        rand = new SecureRandom();
        TextView head = findViewById(R.id.heading);
        head.setText(getResources().getString(R.string.scanning) + ": " + getResources().getString(R.string.app_resonator));
        status = findViewById(R.id.status);
        gifImageView = findViewById(R.id.scangif);
        Glide.with(this).asGif().load(R.drawable.loadingww).into(gifImageView);

        ImageButton back = findViewById(R.id.imageButton1);
        back.setOnClickListener(view -> finish());

        Intent gattServiceIntent = new Intent(this, SysBluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    private void getelementtoscan(String libmulscn) {
        // to load all element in that specific library lib_id to the arraylist selectedElements
        SysDbHelperLibrary dbhelper = new SysDbHelperLibrary(this);
        Cursor cursorele = null;
        SQLiteDatabase db = null;
        try {
            db = dbhelper.getWritableDatabase();
            // LIKE without wildcards matches the lib_id as given; a failing query leaves the list
            // unchanged.
            cursorele = db.rawQuery("SELECT * FROM pattern WHERE lib_id LIKE ?", new String[]{libmulscn});
            while (cursorele != null && cursorele.moveToNext()) { // to load all element in that specific library lib_id
                String ekorsid = cursorele.getString(0);
                selectedElements.add(ekorsid);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursorele != null) cursorele.close();
            if (db != null && db.isOpen()) db.close();
        }
    }

    private boolean isValidBluetoothAddress(String address) {
        return address != null && BluetoothAdapter.checkBluetoothAddress(address);
    }

    private void runstat(String receive) {
        if (receive == null || receive.isEmpty()) {
            return;
        }
        char firstChar = receive.charAt(0);
        if (!finishing) {
            if (firstChar == 71) { // ASCII value for 'G'
                scanstatus = true;
                Glide.with(this).asGif().load(R.drawable.scngifgreen).into(gifImageView);
                runfunc();

            } else if (firstChar == 66) { // ASCII value for 'B'
                // With levelscan 0 a 'B' message counts as a scanning state like 'G'; at any other
                // level only 'G' starts or continues scanning.
                scanstatus = levelscan == 0;
                Glide.with(this).asGif().load(R.drawable.scngifblue).into(gifImageView);
                runfunc();

            } else if (firstChar == 82) { // ASCII value for 'R'
                scanstatus = false;
                Glide.with(this).asGif().load(R.drawable.scngifred).into(gifImageView);
                runfunc();

            }
        } else {
            scanstatus = false;
        }


    }

    private void runfunc() {
        if (scanstatus) {
            status.setText(getResources().getString(R.string.scanning));
            if (modescn == 0) {
                // scanCount is 0 only before a stage starts, so repeated 'G' or 'B' messages
                // during a running stage do not queue a second worker.
                if (scanCount == 0) {
                    if (secscan) {
                        elementscan();
                        View view = findViewById(android.R.id.content);
                        SysFunc.showSnackbar(view, getResources().getString(R.string.scanning));
                    } else {
                        autoscanning();
                        View view = findViewById(android.R.id.content);
                        SysFunc.showSnackbar(view, getResources().getString(R.string.prescan));
                    }
                }
            } else {
                if (scanCount == 0) {
                    elementscan();
                }
            }
        } else {
            status.setText(getResources().getString(R.string.wait));
        }
    }

    private void updateConnectionState(boolean isconnected) {
        runOnUiThread(() -> {
            if (isconnected) {
                if (mBluetoothLeService != null) {
                    // Schedule the readCustomCharacteristic() operation after a delay
                    mainThreadHandler.postDelayed(() -> {
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.readCustomCharacteristic();
                        }
                    }, 2000); // 2000 milliseconds (2 seconds) delay
                }

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_LONG).show();
                finish();
            }
        });

    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = makeGattUpdateIntentFilter();
        // Register the receiver with the filter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the receiver must state whether it is exported; it only listens to
            // broadcasts from within the app.
            registerReceiver(mGattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, filter);
        }

        // On first resume the service is usually not bound yet; the connection is made in
        // onServiceConnected instead.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.connect(blemscnaddr);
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
        mainThreadHandler.removeCallbacksAndMessages(null);
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
        threadPoolExecutor.shutdown();
        Intent serviceIntent = new Intent(this, SysBackgroundService.class);
        stopService(serviceIntent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void autoscanning() {
        threadPoolExecutor.execute(() -> {
            try {
                if (scanoption == 0) {
                    // With scanoption 0 the loop runs a fixed numscn draws and waits while
                    // scanstatus is false until the activity is destroyed; other options keep drawing only while
                    // the device reports a scanning state and stop at the first pause.
                    while (scanCount < numscn) {
                        if (threadPoolExecutor.isShutdown()) {
                            return;
                        }
                        if (scanstatus) {
                            scanFuncLib();
                            scanCount += 1; // increment scanCount inside the loop
                        }
                    }
                } else {
                    while (scanstatus && !threadPoolExecutor.isShutdown()) {
                        scanFuncLib();
                        scanCount += 1; // increment scanCount inside the loop
                    }
                }
            } catch (Exception ignored) {
            }
            // Results are read on the main thread so mapall, libtoscn and the views are touched
            // after the worker loop has ended.
            if (!threadPoolExecutor.isShutdown()) {
                mainThreadHandler.post(this::updateafterscan);
            }
        });
    }

    private void updateafterscan() {
        secscan = true;
        ArrayList<String> result = findmostrepeat(mapall);
        ArrayList<Long> resultval = new ArrayList<>();
        for (String res : result) {
            resultval.add(mapall.get(res));
        }
        mapall.clear();
        if (!result.isEmpty()) {
            // The baseline is the smallest count in the sorted list, so after subtracting it the
            // last entry is 0 and the first holds the spread between top and bottom.
            long segkhoor = resultval.get(resultval.size() - 1);
            // Example: counts 100, 90, 80, 60 become 40, 30, 20, 0, giving 100%, 75%, 50% and 0%,
            // so only the first two libraries pass the 70% mark.
            resultval.replaceAll(e -> e - segkhoor); // perform subtraction removal & Replace every value, to give chance to those who have small number to be included
            long segkhopertama = resultval.get(0);
            for (int i = 0; i < resultval.size(); i++) {
                long currele = resultval.get(i);
                long hitungpcnt;
                // The top value is 0 only when every count was equal, including a single entry;
                // then every entry is treated as 100% and all of them pass.
                if (segkhopertama != 0) {
                    hitungpcnt = (currele * 100) / segkhopertama;
                } else {
                    hitungpcnt = 100;
                }
                // Because the list is sorted highest first, the passing entries always form a
                // prefix of result, so libtoscn keeps the ranking order.
                if (hitungpcnt >= 70) {
                    libtoscn.add(result.get(i));
                }
            }

            for (int k = 0; k < libtoscn.size(); k++) { // load all element inside the selectedElements arraylist to be randomly select again.
                getelementtoscan(libtoscn.get(k));
            }

            // Before the second stage, runstat("R") sets scanstatus to false and shows the red
            // state, so the element scan starts only after the next 'G' or 'B' message; scanCount
            // is reset afterwards so runfunc sees 0 and starts elementscan.
            mainThreadHandler.postDelayed(() -> {
                // secscan is already true at this point, so the next start in mode 0 runs
                // elementscan instead of the prescan.
                runstat("R");
                scanCount = 0;

            }, 2000); // 2000 milliseconds = 2 seconds
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void scanFuncLib() {
        // Get a random element from the array
        String randomElement = libforfirstscn.get(rand.nextInt(libforfirstscn.size())); // libforfirstscn is the arraylist, libforfirstscn.size() is size of it

        // Increment the count of the corresponding element in the HashMap
        Long contdata = mapall.getOrDefault(randomElement, 0L);
        long valcont = contdata != null ? contdata : 0; // to avoid using null
        mapall.put(randomElement, valcont + 1);

    }

    private void elementscan() {
        threadPoolExecutor.execute(() -> {
            try {
                if (scanoption == 0) {
                    // Same rule as the prescan: a fixed count of numscn draws for option 0,
                    // otherwise draws continue only while scanstatus stays true.
                    while (scanCount < numscn) {
                        if (threadPoolExecutor.isShutdown()) {
                            return;
                        }
                        if (scanstatus) {
                            scanFuncElement();
                            scanCount += 1; // increment scanCount inside the loop
                        }
                    }
                } else {
                    while (scanstatus && !threadPoolExecutor.isShutdown()) {
                        scanFuncElement();
                        scanCount += 1; // increment scanCount inside the loop
                    }
                }
            } catch (Exception ignored) {
            }
            if (!threadPoolExecutor.isShutdown()) {
                mainThreadHandler.post(this::updateafterscanele);
            }
        });

    }

    private void updateafterscanele() {

        // finishing makes runstat ignore further device messages and keep scanstatus false, so no
        // new scan starts while the result is being prepared.
        finishing = true;
        status.setVisibility(View.GONE);
        Glide.with(this).asGif().load(R.drawable.loadingww).into(gifImageView);

        ArrayList<String> ulasan;
        ArrayList<Long> resultval = new ArrayList<>();
        ArrayList<Long> indxkey = new ArrayList<>();

        ulasan = findmostrepeat(mapall);
        for (String res : ulasan) {
            resultval.add(mapall.get(res));
        }

        if (ulasan.isEmpty()) { // nothing was counted
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The same baseline subtraction as after the library prescan: the lowest count becomes 0
        // and percentages are measured against the spread.
        long segkhoor = resultval.get(resultval.size() - 1);
        resultval.replaceAll(e -> e - segkhoor); // perform subtraction & Replace every value, to give chance to those who have small number to be included

        long segkhopertama = resultval.get(0);  // this is on the rank of who is presents higher number of occurrence.
        for (int i = 0; i < resultval.size(); i++) {
            long currele = resultval.get(i);
            long hitungpcnt;
            if (segkhopertama != 0) {
                hitungpcnt = (currele * 100) / segkhopertama; // count percentage according to the highest and currel
            } else {
                hitungpcnt = 100;
            }
            if (hitungpcnt >= 70) {
                indxkey.add(hitungpcnt); // if more than 70%
            }
        }


        // indxkey holds one percentage per passing entry, and passing entries are a prefix of the
        // sorted list, so trimming to its size keeps exactly the elements that reached 70% and
        // pairs them by index with hitungpcntarr.
        if (ulasan.size() > indxkey.size()) {
            ulasan = new ArrayList<>(ulasan.subList(0, indxkey.size())); // keep only the top elements that reached 70%
        }

        long[] hitungpcntarr = new long[indxkey.size()];
        for (int j = 0; j < indxkey.size(); j++) {
            hitungpcntarr[j] = indxkey.get(j);
        }

        finish();
        Intent keputusan = new Intent(this, RSScanResult.class);
        // totalsc is the draw count of the element stage only, since scanCount was reset after the
        // prescan.
        keputusan.putExtra("totalsc", scanCount);
        keputusan.putStringArrayListExtra("resultele", ulasan);
        keputusan.putExtra("indexkey", hitungpcntarr);
        startActivity(keputusan);
    }

    private void scanFuncElement() {
        // Get a random element from the array
        String randomElement = selectedElements.get(rand.nextInt(selectedElements.size())); // selectedElements is the arraylist, selectedElements.size() is size of it

        // Increment the count of the corresponding element in the HashMap
        Long contdata = mapall.getOrDefault(randomElement, 0L);
        long valcont = contdata != null ? contdata : 0; // to avoid using null
        mapall.put(randomElement, valcont + 1);
    }

    /**
     * Returns every counted key sorted by count, highest first; an empty map gives an empty list.
     */
    private ArrayList<String> findmostrepeat(Map<String, Long> mapall) {
        // Sort the keys by their count, highest first, using the ValueComparator
        ValueComparator<String, Long> vc = new ValueComparator<>(mapall);
        ArrayList<String> arregtt = new ArrayList<>(mapall.keySet());
        arregtt.sort(vc); // keys with equal counts are all kept
        return arregtt;
    }

    // Create a comparator that compares keys based on their values in the map, in descending order
    private static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {

        Map<K, V> map;

        public ValueComparator(Map<K, V> map) {
            this.map = map;
        }

        @Override
        public int compare(K o1, K o2) {
            // Arguments are swapped to sort in descending order; a key missing from the map
            // throws.
            return Objects.requireNonNull(map.get(o2)).compareTo(map.get(o1));
        }
    }

}

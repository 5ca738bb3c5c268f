/*
 * Runs a two-phase random tally paced by a Bluetooth LE device and hands the ranked result to
 * ASVNScanResult. On create it binds SysBluetoothLeService and connects to the stored address. Two
 * seconds after the GATT connected broadcast it reads a characteristic, and each data broadcast's
 * first letter (G, B or R) turns the shared scanstatus flag on or off. In mode 0, phase one draws
 * random enabled, unlocked library names, keeps the libraries near the top count and loads their
 * patterns. Phase two then draws random patterns from that pool. A single executor thread runs
 * each loop, while the UI thread reads scanCount, scanstatus and mapall and posts the follow-up
 * step.
 */
package com.nortatra.mandalastar;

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
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class ASVNScanBLE extends AppCompatActivity {

    /**
     * Scan option 0 runs a fixed number of draws, and any other value draws only while scanstatus
     * stays true.
     */
    private int scanoption;
    /**
     * With levelscan 0 a 'B' status also allows scanning; with any other value only 'G' does.
     */
    private int levelscan;
    /**
     * Counts draws in the current phase. It is volatile because the worker thread raises it while
     * runfunc on the UI thread tests it for zero.
     */
    private volatile long scanCount = 0;
    private String blemscnaddr;
    /**
     * Tallies how often each drawn key was hit in the current phase. It is keyed by library name
     * in phase one and by pattern id in phase two.
     */
    private final Map<String, Long> mapall = new HashMap<>();
    private TextView status;
    /**
     * Volatile gate read by the worker loops and written by runstat on the UI thread.
     */
    private volatile boolean scanstatus = false;
    /**
     * Makes the receiver call finish directly only on the first disconnect broadcast.
     */
    private boolean trickshut = false;
    private SecureRandom rand;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
    /**
     * Mode 0 runs the library pre-scan first; any other mode scans the patterns of the libraries
     * passed in the intent.
     */
    private int modescn;
    private int devtype;
    /**
     * Pool of pattern ids that phase two draws from, filled by getelementtoscan.
     */
    private final ArrayList<String> selectedElements = new ArrayList<>();
    private final ArrayList<String> libforfirstscn = new ArrayList<>();
    private final ArrayList<String> lockgarr = new ArrayList<>();
    /**
     * Set once phase one has ended, so the next scan start in mode 0 runs the pattern scan instead
     * of the pre-scan.
     */
    private boolean secscan = false;
    private final ArrayList<String> libtoscn = new ArrayList<>();
    private int numscn;
    /**
     * Set when the final result is being built; from then on runstat only clears scanstatus.
     */
    private boolean finishing = false;
    /**
     * These three lists run parallel to the final ranked elements: color code, minutes and seconds
     * at the same index.
     */
    private final ArrayList<String> elementlaser = new ArrayList<>();
    private final ArrayList<String> elementsmin = new ArrayList<>();
    private final ArrayList<String> elementssec = new ArrayList<>();
    private ImageView gifImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent serviceIntent = new Intent(this, SysBackgroundService.class);
        startForegroundService(serviceIntent);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is acquired and released right away here, so it does not stay held for the
        // scan.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MandalaStar:WakeLockTag");
        wakeLock.acquire();
        if (wakeLock.isHeld()) wakeLock.release();
        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        int lang = sharedPref.getInt("language", 0);
        scanoption = sharedPref.getInt("scanoption", 0);
        levelscan = sharedPref.getInt("levelscan", 0);
        // The default is 640000 draws per phase when scanoption is 0.
        numscn = sharedPref.getInt("numscn", 640000);
        blemscnaddr = sharedPref.getString("blemscnaddr", "No device");

        // The stored value "0" means no lock list; otherwise it is read as a JSON array of locked
        // library names.
        String liblock = sharedPref.getString("liblock", "0");
        if (!liblock.equals("0")) {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(liblock);
                for (int i = 0;i < jsonArray.length(); i ++){
                    String element = jsonArray.getString(i);
                    lockgarr.add(element);
                }
            } catch (Exception ignored) {
            }
        }

        SysFunc.setLang(this, lang);
        setContentView(R.layout.general_scanning);
        Intent intent = getIntent();
        // modescn and devtype come from the launching intent, with defaults 0 and 1 when absent.
        modescn = intent.getIntExtra("modescn",0);
        devtype = intent.getIntExtra("devtype",1);
        // This local list shadows the field of the same name and is used only in the non-zero mode
        // branch below.
        ArrayList<String> libtoscn = intent.getStringArrayListExtra("libtoscn");
        if (modescn == 0) {
            // devtype is bound into a LIKE pattern, so it matches lib_type values equal to that
            // number's text.
            String[] parra = {String.valueOf(devtype)};
            try (SysDbHelperLibrary myhelper = new SysDbHelperLibrary(this);
                 SQLiteDatabase mydatabase = myhelper.getWritableDatabase();
                 Cursor cursor_noti = mydatabase.rawQuery("SELECT * FROM library Where lib_type like ?", parra)) {
                if(cursor_noti.moveToFirst()){
                    while (true){
                        // Column 0 is taken as the library name and column 1 as its enabled flag,
                        // with "1" meaning enabled.
                        String name = cursor_noti.getString(0);
                        String status = cursor_noti.getString(1);
                        // Locked libraries are skipped for the first scan
                        if ("0".equals(liblock)){
                            if ("1".equals(status)) {
                                libforfirstscn.add(name);
                            }
                        } else {
                            if(!lockgarr.contains(name)){
                                if ("1".equals(status)) {
                                    libforfirstscn.add(name);
                                }
                            }
                        }
                        if(!cursor_noti.moveToNext()){
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        } else {
            // In this mode the intent must carry libtoscn; if it is absent, requireNonNull throws
            // and onCreate fails.
            for (int i = 0; i < Objects.requireNonNull(libtoscn).size(); i++){
                getelementtoscan(libtoscn.get(i));
            }
        }
        rand = new SecureRandom();
        TextView textView = findViewById(R.id.heading);
        // Only devtype 1 and 2 set a heading; any other value keeps the layout's text.
        if(devtype == 1){
            textView.setText(getResources().getString(R.string.scanning) + ": " + getResources().getString(R.string.app_namerain));
        } else if (devtype == 2){
            textView.setText(getResources().getString(R.string.scanning) + ": " + getResources().getString(R.string.app_namevn));
        }
        status = findViewById(R.id.status);
        gifImageView = findViewById(R.id.scangif);
        Glide.with(this)
                .asGif()
                .load(R.drawable.loadingww)
                .into(gifImageView);
        ImageButton imageButton = findViewById(R.id.imageButton1);
        imageButton.setOnClickListener(view -> finish());
        // Binding starts the connection flow: onServiceConnected connects to blemscnaddr, and the
        // GATT broadcasts drive the rest.
        bindService(new Intent(this, SysBluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Appends every pattern id whose lib_id matches the given name to selectedElements. Calling it
     * for several libraries adds their patterns together, and an id can appear more than once,
     * which raises its chance of being drawn.
     */
    private void getelementtoscan(String tochoose){
        SysDbHelperLibrary myhelper = new SysDbHelperLibrary(this);
        Cursor cursor = null;
        SQLiteDatabase mydatabase = null;
        try {
            mydatabase = myhelper.getWritableDatabase();
            cursor = mydatabase.rawQuery("SELECT * FROM pattern WHERE lib_id LIKE ?", new String[]{tochoose});
            // Column 0 of each pattern row is taken as the element id.
            while (cursor != null && cursor.moveToNext()) {
                String ele = cursor.getString(0);
                selectedElements.add(ele);
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            if (mydatabase != null && mydatabase.isOpen()) {
                mydatabase.close();
                return;
            }
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (mydatabase != null && mydatabase.isOpen()) {
                mydatabase.close();
            }
        }
    }

    /**
     * Rejects null before the platform check, which expects an address in the form
     * XX:XX:XX:XX:XX:XX.
     */
    private boolean isValidBluetoothAddress(String address) {
        return (address != null && BluetoothAdapter.checkBluetoothAddress(address));
    }

    private SysBluetoothLeService mBluetoothLeService;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((SysBluetoothLeService.LocalBinder) service).getService();
            // If initialize fails, finish is requested, but the connect and priority calls below
            // still run.
            if (!mBluetoothLeService.initialize()) {
                finish();
            }
            if (isValidBluetoothAddress(blemscnaddr)) {
                mBluetoothLeService.connect(blemscnaddr);
            } else {
                // The stored default "No device" fails this check, so the user is asked to set up
                // a device and the screen closes.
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

    /**
     * Only the first character of the status string matters. 'G' always enables scanning, 'B'
     * enables it only when levelscan is 0, 'R' disables it, and any other letter is ignored. Each
     * accepted letter swaps the animation and calls runfunc.
     */
    private void runstat(String stat) {
        char start = stat.charAt(0);
        if (!finishing) {
            switch (start) {
                case 'G':
                    scanstatus = true;
                    Glide.with(this)
                            .asGif()
                            .load(R.drawable.scngifgreen)
                            .into(gifImageView);
                    runfunc();
                    break;
                case 'B':
                    scanstatus = levelscan == 0;
                    Glide.with(this)
                            .asGif()
                            .load(R.drawable.scngifblue)
                            .into(gifImageView);
                    runfunc();
                    break;
                case 'R':
                    scanstatus = false;
                    Glide.with(this)
                            .asGif()
                            .load(R.drawable.scngifred)
                            .into(gifImageView);
                    runfunc();
                    break;
            }
        } else {
            scanstatus = false;
        }
    }

    /**
     * Starts a worker loop only when scanning is enabled and scanCount is 0. The zero check stops
     * a second status letter from starting a parallel loop while one is counting, or after one has
     * finished but before its reset.
     */
    private void runfunc() {
        if (scanstatus) {
            status.setText(getResources().getString(R.string.scanning));
            if (modescn == 0) {
                // In mode 0 the first start runs the library pre-scan, and once secscan is set the
                // next start runs the pattern scan.
                if (scanCount == 0) {
                    if (secscan) {
                        elementscan();
                        SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.scanning));
                    } else {
                        autoscanning();
                        SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.prescan));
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

    /**
     * Posts to the UI thread because broadcasts and service callbacks can arrive from elsewhere.
     */
    private void updateConnectionState(final boolean isConnected) {
        runOnUiThread(() -> {
            if(isConnected){
                if (mBluetoothLeService != null) {
                    // Waits two seconds before reading the characteristic. The service is checked
                    // again inside because onDestroy may clear it during the delay.
                    mainThreadHandler.postDelayed(() -> {
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.readCustomCharacteristic();
                        }
                    }, 2000);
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

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = makeGattUpdateIntentFilter();
        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, filter);
        }
        // After a pause, a service that is still bound reconnects to the same address.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.connect(blemscnaddr);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registration in onResume, so status letters are handled only while the
        // screen is in the foreground.
        unregisterReceiver(mGattUpdateReceiver);
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                updateConnectionState(true);
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                updateConnectionState(false);
                if(!trickshut){
                    trickshut = true;
                    finish();
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // The payload is decoded as UTF-8 text, and empty payloads are dropped so runstat
                // can read the first character.
                final byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                if (data == null || data.length == 0) {
                    return;
                }
                String stat = new String(data, StandardCharsets.UTF_8);
                if (stat.isEmpty()) {
                    return;
                }
                runstat(stat);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending characteristic read and the pending red-status reset before the
        // service reference is cleared.
        mainThreadHandler.removeCallbacksAndMessages(null);
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
        // shutdownNow interrupts a running scan loop so it ends, and it takes no new tasks.
        threadPoolExecutor.shutdownNow();
        Intent serviceIntent = new Intent(this, SysBackgroundService.class);
        stopService(serviceIntent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen, and onDestroy then stops the worker thread and the background
        // service.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Phase one worker. With scanoption 0 it loops until numscn draws have been counted, spinning
     * without counting while scanstatus is false. With any other option it stops as soon as
     * scanstatus turns false.
     */
    private void autoscanning(){
        threadPoolExecutor.execute(() -> {
            try {
                if (scanoption == 0) {
                    while (scanCount < numscn && !Thread.currentThread().isInterrupted()) {
                        if (scanstatus) {
                            scanFuncLib();
                            scanCount++;
                        }
                    }
                } else {
                    while (scanstatus && !Thread.currentThread().isInterrupted()) {
                        scanFuncLib();
                        scanCount++;
                    }
                }
            } catch (Exception ignored) {
            }
            // After shutdownNow interrupts the thread, nothing is posted to the destroyed
            // activity.
            if (!Thread.currentThread().isInterrupted()) {
                mainThreadHandler.post(this::updateafterscan);
            }
        });
    }

    /**
     * Runs on the UI thread after phase one. It ranks the libraries and shifts their counts down
     * by the lowest one. It keeps those at 70 percent or more of the top shifted count and loads
     * their patterns for phase two.
     */
    private void updateafterscan(){
        secscan = true;
        ArrayList<String> orderele = findmostrepeat(mapall);
        ArrayList<Long> numofele = new ArrayList<>();
        for (String o: orderele) {
            numofele.add(mapall.get(o));
        }
        // Clearing the tally lets phase two count pattern ids from zero.
        mapall.clear();
        if (!orderele.isEmpty()){
            long min1 = numofele.get(numofele.size() - 1);
            // Example: counts 50, 45, 30 and 20 become 30, 25, 10 and 0 after subtracting the last
            // value, which is the smallest.
            numofele.replaceAll(value -> value - min1);
            int index = 0;
            long maxele = numofele.get(index);
            // Keep the libraries that reach at least 70% of the top count
            for (int i = 0; i < numofele.size(); i++) {
                long number = numofele.get(i);
                // With the example, max 30 gives 100, 83, 33 and 0 percent, so the first two
                // libraries are kept. If all counts are equal, max is 0 and every library counts
                // as 100 percent.
                long percentage = maxele != 0 ? number * 100L / maxele : 100L;
                if (percentage >= 70) {
                    libtoscn.add(orderele.get(i));
                }
            }
            for (int i = 0; i < libtoscn.size(); i++) {
                getelementtoscan(libtoscn.get(i));
            }
            // Two seconds later it shows the red wait state and resets scanCount to 0, so the next
            // G or B letter starts the pattern scan.
            mainThreadHandler.postDelayed(() -> {
                runstat("R");
                scanCount = 0;
            }, 2000);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            finish();
        }
    }
    /**
     * Draws one library name with a uniform index and adds one to its tally.
     */
    private void scanFuncLib(){
        String randomString = libforfirstscn.get(rand.nextInt(libforfirstscn.size()));
        Long lib_index = mapall.getOrDefault(randomString, 0L);
        long libindex = (lib_index != null ) ? lib_index : 0;
        mapall.put(randomString, libindex + 1L);
    }

    /**
     * Phase two worker, with the same loop rules as autoscanning, but it draws pattern ids and
     * ends in updateafterscanele.
     */
    private void elementscan(){
        threadPoolExecutor.execute(() -> {
            try {
                if (scanoption == 0) {
                    while (scanCount < numscn && !Thread.currentThread().isInterrupted()) {
                        if (scanstatus) {
                            scanFuncElement();
                            scanCount++;
                        }
                    }
                } else {
                    while (scanstatus && !Thread.currentThread().isInterrupted()) {
                        scanFuncElement();
                        scanCount++;
                    }
                }
            } catch (Exception ignored) {
            }
            if (!Thread.currentThread().isInterrupted()) {
                mainThreadHandler.post(this::updateafterscanele);
            }
        });
    }
    /**
     * Builds the final result: ranked pattern ids, their percentages, a color code and a duration
     * for each, then replaces this screen with ASVNScanResult.
     */
    private void updateafterscanele(){
        finishing = true;
        status.setVisibility(View.GONE);
        Glide.with(this)
                .asGif()
                .load(R.drawable.loadingww)
                .into(gifImageView);
        ArrayList<String> orderele = findmostrepeat(mapall);
        if (orderele.isEmpty()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ArrayList<Long> numofele = new ArrayList<>();
        ArrayList<Long> elementpercent = new ArrayList<>();
        for (String o: orderele) {
            numofele.add( mapall.get(o));
        }
        // Counts are shifted by the smallest one, as in phase one, so the last ranked element
        // always has a shifted count of 0.
        long min1 = numofele.get(numofele.size() - 1);
        numofele.replaceAll(value -> value - min1);
        long maxele = numofele.get(0);
        // Keep the elements that reach at least 70% of the top count
        for (int i = 0; i < numofele.size(); i++) {
            long number = numofele.get(i);
            long percentage = maxele != 0 ? number * 100L / maxele : 100L;
            if (percentage >= 70) {
                elementpercent.add(percentage);
            }
        }
        // The shifted counts never increase down the ranking, so the kept percentages form a
        // prefix, and cutting the list to that length keeps the names aligned with them.
        if (orderele.size() > elementpercent.size()){
            orderele = new ArrayList<>(orderele.subList(0, elementpercent.size()));
        }
        // Copied into a long array so it can be sent as a single intent extra.
        long[] indexp = new long[elementpercent.size()];
        for (int i = 0; i < indexp.length; i++) {
            indexp[i] = elementpercent.get(i);
        }
        for (int i = 0; i < orderele.size(); i++) {
            String col;
            if(devtype == 1){
                // The color draw count is the shifted count, so an element with a shifted count of
                // 0 gets the default color "1".
                col = colorscnAS(numofele.get(i));
            } else {
                col = colorscnVN(numofele.get(i));
            }
            elementlaser.add(col);
            // Duration in seconds is the digit sum of the count
            String repeat = String.valueOf(numofele.get(i));
            int total = 0;
            // Example: a shifted count of 9999999 has digit sum 63, which gives 1 minute and 3
            // seconds.
            for (int j = 0; j < repeat.length(); j++) {
                int digit = Character.getNumericValue(repeat.charAt(j));
                total += digit;
            }
            int minute = total/60;
            int second = total%60;
            elementsmin.add(String.valueOf(minute));
            elementssec.add(String.valueOf(second));
        }
        // finish only schedules closing, so the activity can still start the result screen below.
        finish();
        Intent intent = new Intent(this, ASVNScanResult.class);
        intent.putExtra("devtype", devtype);
        // totalsc carries the number of draws made in phase two only.
        intent.putExtra("totalsc", scanCount);
        intent.putStringArrayListExtra("resultele", orderele);
        intent.putExtra("indexkey", indexp);
        intent.putStringArrayListExtra("laser", elementlaser);
        intent.putStringArrayListExtra("min", elementsmin);
        intent.putStringArrayListExtra("sec", elementssec);
        startActivity(intent);
    }

    /**
     * Draws one pattern id with a uniform index and adds one to its tally. An empty pool throws
     * and ends the loop.
     */
    private void scanFuncElement(){
        String randomString = selectedElements.get(rand.nextInt(selectedElements.size()));
        Long setvalue = mapall.getOrDefault(randomString, 0L);
        long value = (setvalue != null ) ? setvalue : 0;
        mapall.put(randomString, value + 1L);
    }

    /**
     * Returns only the keys, ordered from most to least frequent. Callers read the counts back
     * from the map itself.
     */
    private ArrayList<String> findmostrepeat(Map<String, Long> map){
        ValueComparator<String, Long> bvc = new ValueComparator<>(map);
        // The TreeMap uses the count comparator, so the key order is by value, descending, and
        // equal values by key. Index 0 is the most frequent key.
        Map<String, Long> sorted_map = new TreeMap<>(bvc);
        sorted_map.putAll(map);
        return new ArrayList<>(sorted_map.keySet());
    }

    private static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {
        /**
         * Reads the live map, so the counts must not change while a TreeMap built on this
         * comparator is in use.
         */
        Map<K, V> map;

        public ValueComparator(Map<K, V> map) {
            this.map = map;
        }

        @Override
        public int compare(K a, K b) {
            // This sorts by count, highest first. The arguments are swapped so that larger values
            // come first. A key missing from the map throws here. Equal values are ordered by key,
            // so the TreeMap keeps every key.
            int byValue = Objects.requireNonNull(map.get(b)).compareTo(map.get(a));
            return byValue != 0 ? byValue : String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    /**
     * Scratch tally shared by both color methods and cleared at the start of each call.
     */
    private final Map<String, Long> mapcol = new HashMap<>();
    /**
     * Makes time random draws among seven codes and returns the most frequent one, with ties going
     * to the smaller code. A time of 0 or less makes no draws and returns "1".
     */
    private String colorscnAS(long time){
        try {
            mapcol.clear();
            String[] eleArr = {"1","2","3","4","5","6","7"};
            for (int i = 0; i < time; i++) {
                String randomString = eleArr[rand.nextInt(eleArr.length)];
                if(mapcol.containsKey(randomString)){
                    Long lib_index = mapcol.get(randomString);
                    long libindex = (lib_index != null ) ? lib_index : 0;
                    mapcol.put(randomString, libindex + 1L);
                } else {
                    mapcol.put(randomString, 1L);
                }
            }
        } catch (Exception ignored) {
        }
        ArrayList<String> newarr = findmostrepeat(mapcol);
        if(!newarr.isEmpty()){
            return newarr.get(0);
        }
        return "1";
    }

    /**
     * Works the same way as colorscnAS but draws among three codes. It is used when devtype is not
     * 1.
     */
    private String colorscnVN(long time){
        try {
            mapcol.clear();
            String[] eleArr = {"1","2","3"};
            for (int i = 0; i < time; i++) {
                String randomString = eleArr[rand.nextInt(eleArr.length)];
                if(mapcol.containsKey(randomString)){
                    Long lib_index = mapcol.get(randomString);
                    long libindex = (lib_index != null ) ? lib_index : 0;
                    mapcol.put(randomString, libindex + 1L);
                } else {
                    mapcol.put(randomString, 1L);
                }
            }
        } catch (Exception ignored) {
        }
        ArrayList<String> newarr = findmostrepeat(mapcol);
        if(!newarr.isEmpty()){
            return newarr.get(0);
        }
        return "1";
    }
}

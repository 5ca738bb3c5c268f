/*
 * Runs a two-stage random tally driven by state letters from a Bluetooth LE device, then hands the
 * winning ids to LAScanResult. On creation it loads candidate ids: library ids in mode 0, or the
 * pattern ids of libraries passed in the intent otherwise. It then binds SysBluetoothLeService and
 * connects to the saved address. GATT broadcasts feed runstat, which maps the first character G, B
 * or R to scanstatus and, through runfunc, starts a worker pass on the single-thread executor that
 * tallies random picks in mapall. In mode 0, updateafterscan keeps the libraries within 70% of the
 * top and loads their patterns, and the next go-ahead starts the element pass. updateafterscanele
 * turns the final tallies into percentages and minute/second values and opens the result screen.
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
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

@SuppressWarnings({"ALL", "CanBeFinal", "ConstantConditions", "HardCodedStringLiteral", "FieldCanBeLocal", "SameParameterValue"})
public class LAScanBLE extends AppCompatActivity {
    // Number of picks made in the current pass. The worker thread increments it and the main
    // thread reads it, hence volatile. runfunc only starts a pass while it is 0, and it is sent to
    // the result screen as the total.
    private volatile long count = 0;
    // Read once in onCreate. scanoption 0 means a fixed run of numscn picks; any other value means
    // picking for as long as the device keeps the go-ahead. levelscan 0 lets a B state count as
    // go-ahead. modescn comes from the launching intent, and 0 selects the library-then-element
    // flow.
    private int scanoption, levelscan, numscn, modescn;
    // The "No device" default fails isValidBluetoothAddress, so the service callback shows a toast
    // and closes the activity.
    private String blemscnaddr;
    // Tally of picks per id, written by the worker pass and read on the main thread after the pass
    // posts its result; cleared between the library and element passes.
    private final java.util.Map<String, Long> mapall = new HashMap<>();
    // Go-ahead flag set on the main thread from device states and polled by the worker loops,
    // hence volatile.
    private volatile boolean scanstatus = false;
    // Makes the disconnect branch of the receiver call finish at most once.
    private boolean trickshut = false;
    //handler main
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    // A single worker thread, so a library pass and an element pass never overlap; onDestroy shuts
    // it down with interruption.
    private final ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
    private SecureRandom rand;
    private TextView status;
    // Pattern ids drawn from in the element pass. An id is added once per matching row, so an id
    // listed under two scanned libraries is drawn twice as often.
    private final ArrayList<String> selectedElements = new ArrayList<>();
    // Library ids drawn from in the mode 0 library pass, excluding locked and non-scanable
    // libraries.
    private final ArrayList<String> libforfirstscn = new ArrayList<>();
    private final ArrayList<String> lockgarr = new ArrayList<>();
    // False during the library pass; updateafterscan sets it so the next go-ahead starts the
    // element pass instead.
    private boolean secscan = false;
    // Libraries whose score after the library pass was 70 or more.
    private final ArrayList<String> libtoscn = new ArrayList<>();
    //scanning animation
    private ImageView gifImageView;
    // Set when the element pass ends; from then on device states only clear scanstatus and cannot
    // restart a pass.
    private boolean finishing = false;
    // Minute and second strings, one pair per result id, in result order.
    private final ArrayList<String> elementsmin = new ArrayList<>();
    private final ArrayList<String> elementssec = new ArrayList<>();
    //setup ble
    private SysBluetoothLeService mBluetoothLeService;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Initializes the service, connects to the saved address and requests a high-priority
            // connection. A failed initialize or an invalid address closes the activity.
            mBluetoothLeService = ((SysBluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                finish();
            }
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

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are only handled while resumed, because the receiver is registered in
            // onResume and removed in onPause.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                updateConnectionState(true);
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                updateConnectionState(false);
                if (!trickshut) {
                    trickshut = true;
                    finish();
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Empty payloads are dropped. Otherwise the bytes are decoded as UTF-8 and passed
                // to runstat, which reads only the first character.
                byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                if (data == null || data.length == 0) {
                    return;
                }
                String receivedData = new String(data, StandardCharsets.UTF_8);
                runstat(receivedData);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The foreground service is started here and stopped in onDestroy, bracketing the
        // activity's life.
        Intent serviceIntent = new Intent(this, SysBackgroundService.class);
        startForegroundService(serviceIntent);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MandalaStar:WakeLockTag");
        wakeLock.acquire();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        int language = sharedPrefs.getInt("language", 0);
        scanoption = sharedPrefs.getInt("scanoption", 0);
        levelscan = sharedPrefs.getInt("levelscan", 0);
        // Without a saved value, a fixed-length pass makes 640000 picks.
        numscn = sharedPrefs.getInt("numscn", 640000);
        blemscnaddr = sharedPrefs.getString("blemscnaddr", "No device");
        // Holds a JSON array of locked library ids, or "0" when none are locked. A parse error
        // keeps only the ids read before it.
        String liblock = sharedPrefs.getString("liblock", "0");
        if (!liblock.equals("0")) {
            try {
                JSONArray keyList = new JSONArray(liblock);
                for (int i = 0; i < keyList.length(); i++) {
                    String idlib = keyList.getString(i);
                    lockgarr.add(idlib);
                }
            } catch (Exception e) {
            }
        }
        SysFunc.setLang(LAScanBLE.this, language);
        setContentView(R.layout.general_scanning);
        Intent intent = getIntent();
        modescn = intent.getIntExtra("modescn", 0);
        // This local list shadows the field of the same name. In a nonzero mode it must be
        // present, otherwise requireNonNull throws and onCreate fails.
        ArrayList<String> libtoscn = intent.getStringArrayListExtra("libtoscn");
        if (modescn == 0) {
            try (SysDbHelperLibrary TDHelper = new SysDbHelperLibrary(LAScanBLE.this)) {
                try (SQLiteDatabase db = TDHelper.getWritableDatabase()) {
                    // Column 0 is the library id and column 1 its scanable flag; only rows flagged
                    // "1" and not in lockgarr are kept. Database errors are swallowed, leaving the
                    // list as far as it was filled.
                    try (Cursor cursor = db.rawQuery("SELECT * FROM library Where lib_type like '3'", null)) {
                        if (cursor.moveToFirst()) {
                            do {
                                String lib, scanable;
                                lib = cursor.getString(0);
                                scanable = cursor.getString(1);
                                if (!"0".equals(liblock)) {
                                    if (!lockgarr.contains(lib)) {
                                        if ("1".equals(scanable)) {
                                            libforfirstscn.add(lib);
                                        }
                                    }
                                } else {
                                    if ("1".equals(scanable)) {
                                        libforfirstscn.add(lib);
                                    }
                                }
                            } while (cursor.moveToNext());
                        }
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
        } else {
            //get ele to scan from
            for (int i = 0; i < Objects.requireNonNull(libtoscn).size(); i++) {
                // Each given library adds its pattern ids to selectedElements, so this mode goes
                // straight to the element pass.
                getelementtoscan(libtoscn.get(i));
            }
        }
        rand = new SecureRandom();
        TextView top_heading = findViewById(R.id.heading);
        top_heading.setText(String.format("%s: %s", getResources().getString(R.string.scanning), getResources().getString(R.string.app_lalchemy)));
        status = findViewById(R.id.status);
        gifImageView = findViewById(R.id.scangif);
        Glide.with(this)
                .asGif()
                .load(R.drawable.loadingww)
                .into(gifImageView);
        ImageButton ib = findViewById(R.id.imageButton1);
        ib.setOnClickListener(v -> finish());
        // bindService connects asynchronously, so the device connection starts in
        // onServiceConnected rather than here.
        Intent gattServiceIntent = new Intent(this, SysBluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Appends column 0 of every pattern row whose lib_id matches the given library. LIKE without
    // wildcards acts as an equality test, except that SQLite compares ASCII letters
    // case-insensitively. Errors are ignored, and the cursor and database are closed either way.
    private void getelementtoscan(String element) {
        SysDbHelperLibrary dbHelper = new SysDbHelperLibrary(this);
        SQLiteDatabase db = null;
        Cursor eraseData = null;
        try {
            String sql = "SELECT * FROM pattern WHERE lib_id LIKE ?";
            db = dbHelper.getWritableDatabase();
            eraseData = db.rawQuery(sql, new String[]{element});
            while (eraseData != null && eraseData.moveToNext()) {
                String idele = eraseData.getString(0);
                selectedElements.add(idele);
            }
        } catch (Exception formatEx) {
            //ignore
        } finally {
            if (eraseData != null)
                eraseData.close();
            if (db != null && db.isOpen())
                db.close();
        }
    }

    private boolean isValidBluetoothAddress(String address) {
        // checkBluetoothAddress accepts only the upper-case colon-separated form, such as
        // "00:11:22:AA:BB:CC".
        return address != null && BluetoothAdapter.checkBluetoothAddress(address);
    }

    //run by state received from ble device
    private void runstat(String stat) {
        if (stat == null || stat.isEmpty()) {
            return;
        }
        // Only the first character counts, so "G1" and "G" act the same; letters other than G, B
        // and R are ignored.
        char the_stat = stat.charAt(0);
        if (!finishing) {
            if (the_stat == 'G') {
                scanstatus = true;
                Glide.with(this)
                        .asGif()
                        .load(R.drawable.scngifgreen)
                        .into(gifImageView);
                runfunc();
            } else if (the_stat == 'B') {
                // B is a go-ahead only when levelscan is 0; otherwise it acts like R apart from
                // the blue animation.
                scanstatus = levelscan == 0;
                Glide.with(this)
                        .asGif()
                        .load(R.drawable.scngifblue)
                        .into(gifImageView);
                runfunc();
            } else if (the_stat == 'R') {
                scanstatus = false;
                Glide.with(this)
                        .asGif()
                        .load(R.drawable.scngifred)
                        .into(gifImageView);
                runfunc();
            }
        } else {
            // After the element pass has finished, any state just keeps the worker conditions
            // false.
            scanstatus = false;
        }
    }

    // Shows the status text and, on a go-ahead with count at 0, starts the next pass: the library
    // pass, or the element pass once secscan is set or when modescn is nonzero. While a pass runs,
    // count is above 0, so repeated G or B states only change scanstatus, which the running loop
    // reads.
    private void runfunc() {
        if (scanstatus) {
            status.setText(getResources().getString(R.string.scanning));
            if (modescn == 0) {
                if (count == 0) {
                    if (!secscan) {
                        autoscanning();
                        SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.prescan));
                    } else {
                        elementscan();
                        SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.scanning));
                    }
                }
            } else {
                if (count == 0) {
                    elementscan();
                }
            }
        } else {
            status.setText(getResources().getString(R.string.wait));
        }
    }

    // On connect, waits 2000 ms and then reads the characteristic that delivers the state letters.
    // On disconnect, shows a toast and finishes. runOnUiThread keeps the Toast and finish on the
    // main thread.
    private void updateConnectionState(final boolean connected) {
        runOnUiThread(() -> {
            if (connected) {
                if (mBluetoothLeService != null) {
                    mainThreadHandler.postDelayed(() -> {
                        // Rechecked because the service reference may be cleared during the delay.
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.readCustomCharacteristic();
                        }
                    }, 2000);  // 2000ms delay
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
        final IntentFilter intentFilter = makeGattUpdateIntentFilter();
        // From Android 13, a receiver for these app-defined actions must declare its export state;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app and the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, intentFilter);
        }
        // On the first resume the service is normally not bound yet, so the first connect comes
        // from onServiceConnected; later resumes reconnect here.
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
        // Cancels the pending characteristic read and the delayed R that would reset count.
        mainThreadHandler.removeCallbacksAndMessages(null);
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
        // Interrupts the worker. Both loops check the interrupt flag, and the check after each
        // loop stops a finished pass from posting into the destroyed activity.
        threadPoolExecutor.shutdownNow();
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

    //process scan
    private void autoscanning() {
        // With scanoption 0 the worker makes exactly numscn counted picks; while scanstatus is
        // false it keeps spinning without picking, so the count holds. Otherwise picking goes on
        // only while scanstatus stays true. An empty libforfirstscn makes nextInt(0) throw
        // IllegalArgumentException, which ends the pass with an empty tally and leads to the
        // no-result path.
        threadPoolExecutor.execute(() -> {
            try {
                if (scanoption == 0) {
                    while (count < numscn && !Thread.currentThread().isInterrupted()) {
                        if (scanstatus) {
                            scanFuncLib();
                            count++;
                        }
                    }
                } else {
                    while (scanstatus && !Thread.currentThread().isInterrupted()) {
                        scanFuncLib();
                        count++;
                    }
                }
            } catch (Exception ignored) {

            }
            if (!Thread.currentThread().isInterrupted()) {
                mainThreadHandler.post(this::updateafterscan);
            }
        });
    }

    //process scan
    private void updateafterscan() {
        secscan = true;
        // Library ids are ordered by tally, highest first. Ids with equal tallies come in id
        // order.
        ArrayList<String> result = findmostrepeat(mapall);
        // indexkey holds the tallies in result order, largest first.
        ArrayList<Long> indexkey = new ArrayList<>();
        for (String key : result) {
            indexkey.add(mapall.get(key));
        }
        mapall.clear();
        if (!result.isEmpty()) {
            // Example: tallies 500, 480, 300, 100 become 400, 380, 200, 0 after subtracting the
            // smallest. With base 400 the scores are 100, 95, 50, 0, so the first two libraries
            // are kept. If all tallies are equal, or there is only one, base is 0 and every
            // library scores 100.
            long dibai = indexkey.get(indexkey.size() - 1);
            indexkey.replaceAll(aLong -> aLong - dibai);
            long base = indexkey.get(0);
            for (int i = 0; i < indexkey.size(); i++) {
                long convertnum = (base != 0) ? (indexkey.get(i) * 100 / base) : 100;
                if (convertnum >= 70) {
                    libtoscn.add(result.get(i));
                }
            }
            // Each kept library adds its pattern ids to selectedElements for the element pass.
            for (int i = 0; i < libtoscn.size(); i++) {
                getelementtoscan(libtoscn.get(i));
            }
            // After 2000 ms a simulated R clears scanstatus and shows the wait text. count then
            // returns to 0, because runfunc only starts a pass at 0; the device's next G, or B
            // with levelscan 0, starts the element pass.
            mainThreadHandler.postDelayed(() -> {
                runstat("R");
                count = 0;
            }, 2000);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    //process scan
    private void scanFuncLib() {
        // Uniform pick from libforfirstscn; throws when the list is empty.
        int randomIndex = rand.nextInt(libforfirstscn.size());
        String selectedElement = libforfirstscn.get(randomIndex);
        // Retrieve the count associated with the selected element from the map
        Long countInMap = mapall.getOrDefault(selectedElement, 0L);
        // Increment the count
        countInMap++;
        // Update the map with the new count
        mapall.put(selectedElement, countInMap);
    }

    //**********************process scan element********************************
    private void elementscan() {
        // Same loop as autoscanning, but draws from selectedElements. An empty list ends the pass
        // at once through the thrown exception, leading to the no-result toast.
        threadPoolExecutor.execute(() -> {
            try {
                if (scanoption == 0) {
                    while (count < numscn && !Thread.currentThread().isInterrupted()) {
                        if (scanstatus) {
                            scanFuncElement();
                            count++;
                        }
                    }
                } else {
                    while (scanstatus && !Thread.currentThread().isInterrupted()) {
                        scanFuncElement();
                        count++;
                    }
                }
            } catch (Exception ignored) {

            }
            if (!Thread.currentThread().isInterrupted()) {
                mainThreadHandler.post(this::updateafterscanele);
            }
        });
    }

    //process scan element
    private void updateafterscanele() {
        finishing = true;
        status.setVisibility(View.GONE);
        Glide.with(this)
                .asGif()
                .load(R.drawable.loadingww)
                .into(gifImageView);
        // mapall holds only element tallies here, because it was cleared after the library pass.
        ArrayList<String> result = findmostrepeat(mapall);
        ArrayList<Long> indexkey = new ArrayList<>();
        ArrayList<Long> percentkey = new ArrayList<>();
        for (String key : result) {
            indexkey.add(mapall.get(key));
        }
        if (indexkey.isEmpty()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Same scaling as the library pass. indexkey is sorted largest first, so the scores never
        // increase; the ids scoring 70 or more form a prefix, and percentkey lines up with the
        // first entries of result.
        long dibai = indexkey.get(indexkey.size() - 1);
        indexkey.replaceAll(aLong -> aLong - dibai);
        long base = indexkey.get(0);
        for (int i = 0; i < indexkey.size(); i++) {
            long convertnum = (base != 0) ? (indexkey.get(i) * 100 / base) : 100;
            if (convertnum >= 70) {
                percentkey.add(convertnum);
            }
        }
        // Keeps only that prefix, so result, percent_to_send and the time lists share one length
        // and order.
        if (result.size() > percentkey.size()) {
            result = new ArrayList<>(result.subList(0, percentkey.size()));
        }
        long[] percent_to_send = new long[percentkey.size()];
        for (int i = 0; i < percentkey.size(); i++) {
            percent_to_send[i] = percentkey.get(i);
        }
        // For each kept id, the digits of its shifted tally (not its percentage) are summed and
        // split into minutes and seconds. A shifted tally of 380 gives 3+8+0 = 11, so "0" minutes
        // and "11" seconds. A long has at most 19 digits, so the sum stays at or below 171.
        for (int i = 0; i < result.size(); i++) {
            // Convert the number to a string
            String numStr = String.valueOf(indexkey.get(i));
            int sum = 0;
            for (int j = 0; j < numStr.length(); j++) {
                char digitChar = numStr.charAt(j);
                sum += Character.getNumericValue(digitChar);
            }
            int min = sum / 60;
            int sec = sum % 60;
            elementsmin.add(String.valueOf(min));
            elementssec.add(String.valueOf(sec));
        }
        // Closes the scanning screen and passes LAScanResult the total picks, the ids, their
        // scores and the minute and second lists.
        finish();
        Intent intent = new Intent(LAScanBLE.this, LAScanResult.class);
        intent.putExtra("totalsc", count);
        intent.putStringArrayListExtra("resultele", result);
        intent.putExtra("indexkey", percent_to_send);
        intent.putStringArrayListExtra("min", elementsmin);
        intent.putStringArrayListExtra("sec", elementssec);
        startActivity(intent);
    }

    //process scan element
    private void scanFuncElement() {
        // Uniform pick from selectedElements; throws when the list is empty.
        int randomIndex = rand.nextInt(selectedElements.size());
        String selectedElement = selectedElements.get(randomIndex);
        // Retrieve the count associated with the selected element from the map
        Long countInMap = mapall.getOrDefault(selectedElement, 0L);
        // Increment the count
        countInMap++;
        // Update the map with the new count
        mapall.put(selectedElement, countInMap);
    }

    //sorting
    private ArrayList<String> findmostrepeat(java.util.Map<String, Long> Map) {
        // Sorts keys by putting them into a TreeMap whose comparator looks up values in this same
        // map, so the map must not change during the call. The key set then comes out in
        // comparator order.
        ValueComparator bvc = new ValueComparator(Map);
        TreeMap<String, Long> sorted_map = new TreeMap<>(bvc);
        sorted_map.putAll(Map);
        ArrayList<String> mosrt_to_send = new ArrayList<>(sorted_map.keySet());
        return mosrt_to_send;
    }

    // Orders keys by their mapped value, from largest to smallest. Equal values are ordered by
    // key, so a TreeMap built with it keeps every key.
    private static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {
        java.util.Map<K, V> map;

        public ValueComparator(java.util.Map<K, V> map) {
            this.map = map;
        }

        @Override
        public int compare(K a, K b) {
            // A key missing from the map makes requireNonNull throw NullPointerException. Because
            // ties fall back to the string form of the key, two keys compare equal only when they
            // are the same string.
            int byValue = Objects.requireNonNull(map.get(b)).compareTo(map.get(a));
            return byValue != 0 ? byValue : String.valueOf(a).compareTo(String.valueOf(b));
        }
    }
}

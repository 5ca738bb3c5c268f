/*
 * Runs a two-round random sampling scan whose start and pauses are driven by status messages from
 * a Bluetooth serial device, and then opens a result screen. Each message's first character
 * switches scanning on or off, and runfunc starts a sampling loop on one background thread only
 * when the phase's counter is zero. In mode 0, the first round draws library ids loaded from
 * SQLite and counts how often each is drawn. Only the libraries near the top count are kept, and
 * their elements are loaded for the second round. The second round counts element draws in the
 * same map, then keeps the top elements with their percentages for MSScanResult. The worker thread
 * writes the counters, flags and map, and the main thread reads the outcome in a callback posted
 * after the loop ends.
 */
package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import com.bumptech.glide.Glide;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MSScan extends AppCompatActivity {

    /**
     * 0 runs a fixed number of draws, up to numscn; any other value draws for as long as
     * scanstatus stays true.
     */
    private int scanoption;
    /**
     * When 0, a 'B' status also allows scanning; otherwise only 'G' does.
     */
    private int levelscan;

    /**
     * Limit on draws per round when scanoption is 0; defaults to 640000.
     */
    private int numscn;
    private TextView status;
    private ImageView gifImageView;
    /**
     * Saved device address used for autoConnect; the default "No device" makes clearblu skip the
     * disconnect.
     */
    private String mscan;
    /**
     * 0 runs the library pre-scan before the element scan; any other value goes straight to the
     * element scan, using the list id passed as the "libtoscn" extra.
     */
    private int modescn;
    private String listname;
    private BluetoothSPP bt;
    /**
     * Draws in the current round, written by the worker; zero means no loop has been started in
     * this phase, and it is sent to the result screen as "totalsc".
     */
    private long scanCount = 0;
    /**
     * Draw count per sampled id; cleared after the pre-scan so the element round starts from empty
     * counts.
     */
    private final Map<String, Long> mapall = new HashMap<>();
    /**
     * Becomes true 3 seconds after connecting; device data received before then is ignored.
     */
    private boolean statread;
    /**
     * Read on each pass of the worker loop, so a 'R' status or pause takes effect mid-loop.
     */
    private volatile boolean scanstatus = false;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread means at most one sampling loop runs at a time; a second request would queue
     * behind it.
     */
    private final ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
    private SecureRandom rand;
    /**
     * Pool for the element round; getelementtoscan appends to it, so an id loaded twice is drawn
     * twice as often.
     */
    private final ArrayList<String> selectedElements = new ArrayList<>();
    private final ArrayList<String> libforfirstscn = new ArrayList<>();
    /**
     * Set once the pre-scan result is processed, so the next start in mode 0 runs the element
     * round.
     */
    private boolean secscan;
    /**
     * Set in onDestroy and when the final result is built; it stops the worker loops and makes
     * runstat ignore incoming status.
     */
    private volatile boolean finishing = false;
    /**
     * Library ids whose pre-scan count reached the 70% threshold.
     */
    private final ArrayList<String> libtoscn = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //start Service
        startForegroundService(new Intent(MSScan.this, SysBackgroundService.class));
        // Acquire a wake lock and release it right away
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MandalaStar:WakeLockTag");
        wakeLock.acquire();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        SharedPreferences sp = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        //loading setting parameter
        int savedLanguageCode = sp.getInt("language", 0);
        scanoption = sp.getInt("scanoption", 0);
        levelscan = sp.getInt("levelscan", 0);
        numscn = sp.getInt("numscn", 640000);
        //getting mac address
        mscan = sp.getString("mscan", "No device");
        // When this is "1", rows of type "2" join the pre-scan pool as well as type "1".
        String sdevice = sp.getString("serverclass", "0");

        SysFunc.setLang(MSScan.this, savedLanguageCode);

        setContentView(R.layout.general_scanning);

        Intent intent = getIntent();
        modescn = intent.getIntExtra("modescn", 0);
        String liblist = intent.getStringExtra("libid");
        String sclib = intent.getStringExtra("libtoscn");
        listname = intent.getStringExtra("listname");
        TextView textView = findViewById(R.id.heading);
        textView.setText(getResources().getString(R.string.scanning) + ": " + listname);
        // Pre-scan pool: column 0 is the row id and column 2 its type, for rows whose lib_id
        // matches the "libid" extra.
        if (modescn == 0) {
            try {
                SysDbMScan databaseHelper = new SysDbMScan(MSScan.this);

                try (SQLiteDatabase db = databaseHelper.getWritableDatabase()) {
                    String sql2 = "SELECT * FROM list Where lib_id like ?";
                    Cursor cursor2 = db.rawQuery(sql2, new String[]{String.valueOf(liblist)});
                    cursor2.moveToFirst();
                    for (cursor2.moveToFirst(); !cursor2.isAfterLast(); cursor2.moveToNext()) {
                        @SuppressLint("Range") String id_ele = cursor2.getString(0);//id of elemt

                        @SuppressLint("Range") String typenow = cursor2.getString(2);
                        if (typenow.equals("1")) {
                            libforfirstscn.add(id_ele);
                        }
                        if (typenow.equals("2")) {
                            if (sdevice.equals("1")) {
                                libforfirstscn.add(id_ele);
                            }
                        }
                    }
                } catch(Throwable e){
                    try {
                        databaseHelper.close();
                    } catch (Throwable z) {
                        e.addSuppressed(z);
                    }
                    throw e;
                }
                databaseHelper.close();
            } catch (Exception ignored) {
            }
        } else {
            //second scan
            getelementtoscan(sclib);
        }

        rand = new SecureRandom();

        status = findViewById(R.id.status);

        // Find the GIF ImageView in your layout
        gifImageView = findViewById(R.id.scangif);
        Glide.with(MSScan.this)
                .asGif()
                .load(R.drawable.loadingww)
                .into(gifImageView);

        ImageButton close_im = findViewById(R.id.imageButton1);
        close_im.setOnClickListener(view -> {
            finish();
        });
        //bluetooth
        bt = new BluetoothSPP(this);
        bt.setupService();
        bt.startService(false);
        bt.autoConnect(mscan);
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            public void onDeviceConnected(String name, String address) {
                // The 3 second delay lets the link settle before status messages are acted on.
                mainThreadHandler.postDelayed(() -> statread = true, 3000);
            }
            public void onDeviceDisconnected() {

            }
            // Without a device connection no scan can start, so the screen closes.
            public void onDeviceConnectionFailed() {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        bt.setOnDataReceivedListener((data, message) -> {
            if (statread){
                //receive data
                runstat(Objects.requireNonNull(message));
            }
        });
    }

    /**
     * Appends the ids of every element row whose list_id matches the given id to selectedElements;
     * errors are swallowed, leaving the pool as far as it was filled.
     */
    private void getelementtoscan(String string){

        try {
            SysDbMScan databaseHelper = new SysDbMScan(MSScan.this);

            try (SQLiteDatabase db = databaseHelper.getWritableDatabase()) {
                String sql2 = "SELECT * FROM \'element\' WHERE list_id LIKE ?";
                Cursor cursor2 = db.rawQuery(sql2, new String[]{String.valueOf(string)});
                while (cursor2 != null && cursor2.moveToNext()) {
                    @SuppressLint("Range") String id_ele = cursor2.getString(0);//id of element
                    selectedElements.add(id_ele);
                }
            } catch(Throwable e){
                try {
                    databaseHelper.close();
                } catch (Throwable z) {
                    e.addSuppressed(z);
                }
                throw e;
            }
            databaseHelper.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * The first character decides: 'G' enables scanning, 'B' enables it only when levelscan is 0,
     * 'R' disables it, and any other character is ignored. An empty message would throw on charAt.
     * Each recognized status swaps the animation and calls runfunc.
     */
    private void runstat(String msg){
        char stat = msg.charAt(0);
        if (!finishing) {
            if (stat == 'G') {
                scanstatus = true;
                Glide.with(MSScan.this)
                        .asGif()
                        .load(R.drawable.scngifgreen)
                        .into(gifImageView);
                runfunc();
            } else if (stat == 'B') {
                scanstatus = levelscan == 0;
                Glide.with(MSScan.this)
                        .asGif()
                        .load(R.drawable.scngifblue)
                        .into(gifImageView);
                runfunc();
            } else if (stat == 'R') {
                scanstatus = false;
                Glide.with(MSScan.this)
                        .asGif()
                        .load(R.drawable.scngifred)
                        .into(gifImageView);
                runfunc();
            }
        } else {
            // After the result is built or the screen is destroyed, status changes only hold the
            // worker off.
            scanstatus = false;
        }
    }
    /**
     * Starts a round only when scanCount is 0, so repeated 'G' messages during a running round
     * don't queue another loop. With scanoption 0, a pause leaves the worker spinning without
     * drawing until status returns true.
     */
    private void runfunc(){
        if(scanstatus){
            status.setText(getResources().getString(R.string.scanning));
            if(modescn == 0){
                if(scanCount== 0) {
                    if(secscan){
                        elementscan();
                        SysFunc.showSnackbar(findViewById(android.R.id.content),getResources().getString(R.string.scanning));
                    } else {
                        autoscanning();
                        SysFunc.showSnackbar(findViewById(android.R.id.content),getResources().getString(R.string.prescan));
                    }
                }
            } else {
                if(scanCount== 0) {
                    elementscan();
                }
            }
        }else{
            status.setText(getResources().getString(R.string.wait));
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs the pre-scan on the worker thread. With scanoption 0 it stops after numscn counted
     * draws; otherwise it stops at the first check that finds scanstatus false. Any exception,
     * such as drawing from an empty pool, ends the loop early, and the result is still posted to
     * the main thread.
     */
    private void autoscanning() {
        threadPoolExecutor.execute(() -> {
            try {
                if (scanoption == 0) {
                    while (scanCount < numscn && !finishing) {
                        if (scanstatus){
                            scanFuncLib();
                            // Increment the count
                            scanCount++;
                        }
                    }
                } else {
                    while (scanstatus && !finishing) {
                        scanFuncLib();
                        // Increment the count
                        scanCount++;
                    }
                }
            } catch (Exception ignored) {}

            mainThreadHandler.post(() -> {
                // After onDestroy the collected counts are dropped instead of processed.
                if (!finishing) updateafterscan();
            });
        });
    }

    /**
     * Only a saved device address leads to a connection, so there is nothing to disconnect
     * otherwise.
     */
    private void clearblu() {
        if (!mscan.equals("No device")){
            bt.disconnect();
            bt.stopService();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending callbacks such as the delayed statread flag, the 2 second restart and a
        // posted result, so none runs on a destroyed screen.
        mainThreadHandler.removeCallbacksAndMessages(null);
        clearblu();
        // Setting finishing ends a running sampling loop, and its result is then dropped.
        finishing = true;
        threadPoolExecutor.shutdown();
        Intent serviceIntent = new Intent(MSScan.this, SysBackgroundService.class);
        stopService(serviceIntent);
    }
    /**
     * Turns pre-scan counts into the libraries to scan further. Counts are shifted so the lowest
     * becomes 0, then expressed as a percentage of the top. Example: A=50, B=45, C=30, D=10
     * becomes 40, 35, 20, 0, giving 100, 87, 50, 0, so A and B are kept. If all counts are equal,
     * the top is 0 and every library gets 100. Because the list is sorted descending, the kept
     * entries form a prefix.
     */
    @SuppressLint("Range")
    private void updateafterscan() {
        secscan = true;
        // Sort the keys by frequency in descending order
        ArrayList<String> findelem = findmostrepeat(mapall);
        // Collect the counts in the same order as findelem
        ArrayList<Long> findnum = new ArrayList<>();
        for (String entry : findelem) {
            findnum.add(mapall.get(entry));
        }
        //clear
        mapall.clear();

        if(!findelem.isEmpty()) {
            long tn = findnum.get(findnum.size() - 1);
            findnum.replaceAll(l -> l - tn);
            long tv = findnum.get(0);
            for (int i = 0; i < findnum.size(); i++) {
                long value = findnum.get(i);
                long percentage = (tv != 0) ? (value * 100 / tv) : 100;

                if (percentage >= 70) {
                    // Add the corresponding key to the list
                    libtoscn.add(findelem.get(i));
                }
            }
            // Each kept library adds its elements to the shared element pool.
            for(int i = 0; i<libtoscn.size(); i++){
                getelementtoscan(libtoscn.get(i));
            }
            // After 2 seconds, the 'R' status pauses scanning and shows "wait", and scanCount
            // returns to 0 so the next 'G' or 'B' from the device starts the element round.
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
     * Draws one library id uniformly and adds one to its count; an empty pool makes nextInt throw
     * IllegalArgumentException.
     */
    private void scanFuncLib() {
        int randomIndex = rand.nextInt(libforfirstscn.size());
        String key = libforfirstscn.get(randomIndex);
        Long getscn = mapall.getOrDefault(key, 0L);
        long finpr = (getscn != null) ? getscn : 0;
        mapall.put(key, finpr + 1L);
    }
    /**
     * Same loop as autoscanning, but draws from selectedElements and hands the counts to
     * updateafterscanele.
     */
    private void elementscan() {
        threadPoolExecutor.execute(() -> {
            try {
                if (scanoption == 0) {
                    while (scanCount < numscn && !finishing) {
                        if(scanstatus) {
                            scanFuncElement();
                            // Increment the count
                            scanCount++;
                        }
                    }
                } else {
                    while (scanstatus && !finishing) {
                        scanFuncElement();
                        // Increment the count
                        scanCount++;
                    }
                }
            } catch (Exception ignored) {}
            mainThreadHandler.post(() -> {
                if (!finishing) updateafterscanele();
            });
        });
    }

    /**
     * Builds the final result and ends the scan. Setting finishing first makes incoming status
     * messages only clear scanstatus.
     */
    @SuppressLint("Range")
    private void updateafterscanele() {
        finishing = true;
        status.setVisibility(View.GONE);
        Glide.with(MSScan.this)
                .asGif()
                .load(R.drawable.loadingww)
                .into(gifImageView);
        // Sort the keys by frequency in descending order
        ArrayList<String> findelem = findmostrepeat(mapall);
        // Collect the counts in the same order as findelem
        ArrayList<Long> findnum = new ArrayList<>();
        ArrayList<Long> indexkey = new ArrayList<>();

        for (String entry : findelem) {
            findnum.add(mapall.get(entry));
        }
        // If no element was sampled there is no result, as in updateafterscan.
        if (findnum.isEmpty()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Same shift and 70% threshold as the pre-scan; the percentages for the kept prefix are
        // collected in indexkey.
        long tn = findnum.get(findnum.size() - 1);
        findnum.replaceAll(l -> l - tn);
        long tv = findnum.get(0);
        for (int i = 0; i < findnum.size(); i++) {
            long value = findnum.get(i);
            long percentage = (tv != 0) ? (value * 100 / tv) : 100;

            if (percentage >= 70) {
                indexkey.add(percentage);
            }
        }

        // Resize the ArrayList to match the size of indexkey
        if (findelem.size() > indexkey.size()) {
            findelem = new ArrayList<>(findelem.subList(0, indexkey.size()));
        }

        long[] indexkeyArray = new long[indexkey.size()];
        for (int i = 0; i < indexkey.size(); i++) {
            indexkeyArray[i] = indexkey.get(i);
        }

        finish();
        Intent intent = new Intent(MSScan.this, MSScanResult.class);
        intent.putExtra("totalsc", scanCount);
        intent.putStringArrayListExtra("resultele", findelem);
        intent.putExtra("indexkey", indexkeyArray);
        intent.putExtra("listname", listname);
        startActivity(intent);
    }
    /**
     * Draws one element id uniformly and adds one to its count.
     */
    private void scanFuncElement() {
        int randomIndex = rand.nextInt(selectedElements.size());
        String key = selectedElements.get(randomIndex);
        Long getscn = mapall.getOrDefault(key, 0L);
        long count = (getscn != null) ? getscn : 0;
        mapall.put(key, count + 1L);
    }
    /**
     * Returns the map's keys ordered by count, highest first; ties keep the order the key set gave
     * them, because ArrayList.sort is stable.
     */
    private ArrayList<String> findmostrepeat(Map<String, Long> mapall){
        // Sort the keys by frequency in descending order, keeping keys with equal counts
        ValueComparator<String, Long> bvc = new ValueComparator<>(mapall);
        ArrayList<String> sortedKeys = new ArrayList<>(mapall.keySet());
        sortedKeys.sort(bvc);
        return sortedKeys;
    }

    /**
     * Orders keys by their map values in reverse natural order. A key with no value in the map
     * makes requireNonNull throw, but every key sorted here comes from the same map.
     */
    private static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {

        Map<K, V> map;

        public ValueComparator(Map<K, V> map) {
            this.map = map;
        }

        @Override
        public int compare(K keyA, K keyB) {
            return Objects.requireNonNull(map.get(keyB)).compareTo(map.get(keyA));
        }
    }
}

/*
 * Runs a random sampling scan that is started and paused by status messages from a Bluetooth
 * serial device. Each message's first letter sets scanstatus and may start a pass on the single
 * worker thread. A pass draws random ids, either from libforfirstscn or from selectedElements, and
 * counts each draw in mapall. In auto mode a library pass runs first: updateafterscan keeps the
 * top libraries, loads their elements, and primes the element pass. updateafterscanele then ranks
 * the element counts and hands them to LAScanResult. The worker and main threads share scanstatus,
 * scanCount and mapall.
 */
package com.nortatra.mandalastar;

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
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class LAScan extends AppCompatActivity {

    private int scanoption, levelscan;
    private int numscn;
    private int modescn; //(0 auto, 1 determined elements)
    private String mscan;
    /**
     * Draws made in the current pass. A new pass starts only while this is 0, and updateafterscan
     * sets it back to 0 before the element pass.
     */
    private long scanCount = 0;
    /**
     * Hit count per drawn id. The worker thread fills it during a pass, and the main thread reads
     * and clears it afterwards.
     */
    private final Map<String, Long> mapall = new HashMap<>();

    private SecureRandom rand;

    private TextView status;
    /**
     * Written on the main thread by runstat and read by the worker loop on every iteration, so the
     * worker sees pauses and stops.
     */
    private volatile boolean scanstatus = false;
    private ImageView gifImageView;
    private BluetoothSPP bt;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
    /**
     * Pool for the element pass. Duplicates are kept, so an element loaded more than once is drawn
     * that many times more often.
     */
    private final ArrayList<String> selectedElements = new ArrayList<>();
    /**
     * Pool for the first auto-mode pass, filled in onCreate from the library table.
     */
    private final ArrayList<String> libforfirstscn = new ArrayList<>();
    private final ArrayList<String> lockgarr = new ArrayList<>();
    /**
     * Set once the library pass has been evaluated, so the next start signal runs the element pass
     * instead.
     */
    private boolean secscan = false;
    private final ArrayList<String> libtoscn = new ArrayList<>();
    /**
     * Set when results are being built. After that, runstat only clears scanstatus and starts
     * nothing.
     */
    private boolean finishing = false;
    private final ArrayList<String> elementsmin = new ArrayList<>();
    private final ArrayList<String> elementssec = new ArrayList<>();
    /**
     * Stays false until 3 seconds after connecting, and incoming data is ignored until then.
     */
    private boolean statread = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent serviceIntent = new Intent(LAScan.this, SysBackgroundService.class);
        startForegroundService(serviceIntent);

        PowerManager powerManager = (PowerManager) getSystemService(LAScan.this.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "MandalaStar:WakeLockTag");
        wakeLock.acquire();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        SharedPreferences sp = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        int languages = sp.getInt("language", 0);
        scanoption = sp.getInt("scanoption", 0); //0: one shot, else: loop
        levelscan = sp.getInt("levelscan", 0); // 0: scan on blue state too
        // Number of draws in a one-shot pass (scanoption 0).
        numscn = sp.getInt("numscn", 640000);
        mscan = sp.getString("mscan", "No device");
        String liblock = sp.getString("liblock", "0");

        // "0" means no lock list is stored. A list that fails to parse is skipped, leaving
        // whatever ids were added before the error.
        if (!liblock.equals("0")) {
            try {
                JSONArray jarr = new JSONArray(liblock);
                for (int i = 0; i < jarr.length(); i++) {
                    String lockedlibraryid = jarr.getString(i);
                    lockgarr.add(lockedlibraryid);
                }
            } catch (Exception ignored) {
            }
        }


        SysFunc.setLang(this, languages);


        setContentView(R.layout.general_scanning);

        final Intent receivedIntent = getIntent();
        modescn = receivedIntent.getIntExtra("modescn", 0); //(0 auto, 1 determined)
        ArrayList<String> libtoscnRec = receivedIntent.getStringArrayListExtra("libtoscn");

        //creating array to scan
        if (modescn == 0) {
            // Column 0 is read as the library id and column 1 as its lock flag. Only rows flagged
            // "1" and not listed in lockgarr enter the first-pass pool.
            String selectQuery = "SELECT * FROM library Where lib_type like '3'";
            try (SysDbHelperLibrary sq = new SysDbHelperLibrary(this);
                 SQLiteDatabase dbf = sq.getWritableDatabase();
                 Cursor cursor = dbf.rawQuery(selectQuery, null)) {
                if (cursor.moveToFirst()) {
                    do {
                        String lib_id = cursor.getString(0);
                        String lib_lock = cursor.getString(1);

                        if (!"0".equals(liblock)) {
                            if (!lockgarr.contains(lib_id)) {
                                if ("1".equals(lib_lock)) {
                                    libforfirstscn.add(lib_id);
                                }
                            }
                        } else {
                            if ("1".equals(lib_lock)) {
                                libforfirstscn.add(lib_id);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignored) {
            }
            //libforfirstscn to array
        } else {
            // In mode 1 the intent must carry libtoscn, or requireNonNull throws here. Each listed
            // library's elements are loaded straight into selectedElements, so no library pass
            // runs.
            for (int i = 0; i < Objects.requireNonNull(libtoscnRec).size(); i++) {
                String temp = libtoscnRec.get(i);
                getelementtoscan(temp);
            }
            //elements to array
        }

        rand = new SecureRandom();

        TextView heading = findViewById(R.id.heading);
        heading.setText(String.format("%s: %s", getResources().getString(R.string.scanning), getResources().getString(R.string.app_lalchemy)));

        status = findViewById(R.id.status);
        gifImageView = findViewById(R.id.scangif);
        Glide.with(this)
                .asGif()
                .load(R.drawable.loadingww)
                .into(gifImageView);

        final ImageButton ibClose = findViewById(R.id.imageButton1);

        ibClose.setOnClickListener(view -> finish());

        // "No device" is the default when no device has been saved, so the activity closes without
        // creating bt.
        if (mscan.equals("No device")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.setuodeve), Toast.LENGTH_LONG).show();
            finish();
        } else {
            bt = new BluetoothSPP(LAScan.this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(mscan);

            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {

                public void onDeviceConnected(String name, String address) {

                    // Delays reading so that data arriving in the first 3 seconds after connecting
                    // is dropped.
                    mainThreadHandler.postDelayed(() -> statread = true, 3000);

                }

                public void onDeviceDisconnected() {
                }

                public void onDeviceConnectionFailed() {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
                    finish();
                }
            });

            bt.setOnDataReceivedListener((data, message) -> {
                if (statread) {
                    runstat(Objects.requireNonNull(message));
                }
            });
        }

    }

    /**
     * Appends column 0 of every pattern row whose lib_id matches libid. Any database error is
     * swallowed, leaving whatever was added before it.
     */
    private void getelementtoscan(String libid) {
        SysDbHelperLibrary sq = new SysDbHelperLibrary(this);
        Cursor c = null;
        SQLiteDatabase sdbf = null;
        try {
            sdbf = sq.getWritableDatabase();
            c = sdbf.rawQuery("SELECT * FROM pattern WHERE lib_id LIKE ?", new String[]{libid});
            while (c != null && c.moveToNext()) {
                String elem = c.getString(0);
                selectedElements.add(elem);
            }
        } catch (Exception ex) {

        } finally {
            if (c != null) {
                c.close();
            }
            if (sdbf != null && sdbf.isOpen()) {
                sdbf.close();
            }
        }

    }

    /**
     * The message must hold at least one character. 'G' always allows scanning and 'R' always
     * pauses it. 'B' allows scanning only when levelscan is 0. Any other first letter changes
     * nothing.
     */
    private void runstat(String message) {
        char numberid = message.charAt(0);

        if (!finishing) {
            if (numberid == 'G') {
                scanstatus = true;

                Glide.with(this)
                        .asGif()
                        .load(R.drawable.scngifgreen)
                        .into(gifImageView);

                // runfunc may start a pass or only update the status text, depending on scanCount.
                runfunc();
            } else if (numberid == 'B') {
                if (levelscan == 0) {
                    scanstatus = true;
                } else {
                    scanstatus = false;
                }
                Glide.with(this)
                        .asGif()
                        .load(R.drawable.scngifblue)
                        .into(gifImageView);

                runfunc();
            } else if (numberid == 'R') {
                scanstatus = false;
                Glide.with(this)
                        .asGif()
                        .load(R.drawable.scngifred)
                        .into(gifImageView);

                runfunc();

            }
        } else {
            scanstatus = false;
        }


    }

    /**
     * Starts a pass only while scanCount is 0, so repeated start signals during a running pass do
     * not queue new ones. While scanstatus is false it only shows the wait text.
     */
    private void runfunc() {

        if (scanstatus) {
            status.setText(getResources().getString(R.string.scanning));
            if (modescn == 0) {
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

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends the scan, because finishing the activity leads to onDestroy,
        // which stops Bluetooth and the worker.
        finish();
    }

    private void clearblu() {
        if (!mscan.equals("No device")) {
            bt.disconnect();
            bt.stopService();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending delayed tasks, such as the statread switch or the post-pass runstat, so
        // they cannot run after destroy.
        mainThreadHandler.removeCallbacksAndMessages(null);
        // bt exists only when a device was configured, and clearblu checks the same condition.
        clearblu();
        // shutdownNow interrupts a running pass so its loop ends, and it takes no new tasks.
        threadPoolExecutor.shutdownNow();
        Intent serviceIntent = new Intent(LAScan.this, SysBackgroundService.class);
        stopService(serviceIntent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * In one-shot mode the loop counts draws only while scanstatus is true and spins while paused,
     * until numscn draws are made. In loop mode it stops at the first pause. If the pool is empty,
     * nextInt(0) throws, the catch ends the pass, and the empty map leads updateafterscan to the
     * no-result path.
     */
    private void autoscanning() {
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
            } catch (Exception e) {

            }
            // An interrupted pass, from shutdownNow in onDestroy, posts no result.
            if (!Thread.currentThread().isInterrupted()) {
                mainThreadHandler.post(this::updateafterscan);
            }
        });


    }

    /**
     * Keeps each library whose count, minus the lowest count, reaches 70% of the top one's. For
     * counts A=120, B=100, C=40, shifting by 40 gives 80, 60 and 0. The percentages are then 100,
     * 75 and 0, so A and B are kept.
     */
    private void updateafterscan() {
        secscan = true;

        ArrayList<String> sorted_map = findmostrepeat(mapall);
        ArrayList<Long> maxValuesInMapValues = new ArrayList<>();

        for (String mapele : sorted_map) {
            long val = mapall.get(mapele);
            maxValuesInMapValues.add(val);
        }
        mapall.clear();

        if (!sorted_map.isEmpty()) {

            // sorted_map is in descending count order, so the last value is the lowest count.
            long eff = maxValuesInMapValues.get(maxValuesInMapValues.size() - 1);

            maxValuesInMapValues.replaceAll(aLong -> aLong - eff);

            long maxValue = maxValuesInMapValues.get(0);

            for (int i = 0; i < maxValuesInMapValues.size(); i++) {

                // When every count is equal, the shifted values are all 0, so every library is
                // treated as 100% and kept.
                long perc = (maxValue != 0) ? ((100 * maxValuesInMapValues.get(i)) / maxValue) : 100;
                if (perc >= 70) {
                    String res = sorted_map.get(i);
                    libtoscn.add(res);
                }

            }

            for (int i = 0; i < libtoscn.size(); i++) {
                getelementtoscan(libtoscn.get(i));
            }

            // After 2 seconds, "R" pauses scanning and resets scanCount. The next G or B message
            // then starts the element pass, since secscan is set.
            mainThreadHandler.postDelayed(() -> {

                runstat("R");
                scanCount = 0;
            }, 2000);

        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            finish();
        }

    }


    private void scanFuncLib() {
        // Picks a uniformly random id and adds one to its count. Called on the worker thread.
        String eachspot = libforfirstscn.get(rand.nextInt(libforfirstscn.size()));
        Long currentsSize = mapall.getOrDefault(eachspot, 0L);
        Long finalCurrentSize = currentsSize != null ? currentsSize : 0;
        mapall.put(eachspot, (finalCurrentSize) + 1);
    }

    /**
     * Uses the same loop rules as autoscanning, but draws from selectedElements.
     */
    private void elementscan() {
        threadPoolExecutor.execute(() -> {
            try {
                if (scanoption == 0) {


                    while (scanCount < numscn && !Thread.currentThread().isInterrupted()) {

                        if (scanstatus) { //continue to scan till done
                            scanFuncElement();
                            scanCount++;
                        }
                    }
                } else {
                    while (scanstatus && !Thread.currentThread().isInterrupted()) { //continue scan
                        scanFuncElement();
                        scanCount++;
                    }
                }
            } catch (Exception e) {

            }
            if (!Thread.currentThread().isInterrupted()) {
                mainThreadHandler.post(this::updateafterscanele);
            }
        });


    }

    /**
     * Marks the activity as finishing so later messages cannot start anything, then builds the
     * result lists from the element counts.
     */
    private void updateafterscanele() {
        finishing = true;
        status.setVisibility(View.GONE);
        Glide.with(this)
                .asGif()
                .load(R.drawable.loadingww)
                .into(gifImageView);

        ArrayList<String> sorted_map = findmostrepeat(mapall);
        ArrayList<Long> maxValuesInMapValues = new ArrayList<>();
        ArrayList<Long> efficiency = new ArrayList<>();

        if (sorted_map.isEmpty()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        for (String mapele : sorted_map) {
            long val = mapall.get(mapele);
            maxValuesInMapValues.add(val);
        }


        long eff = maxValuesInMapValues.get(maxValuesInMapValues.size() - 1);

        maxValuesInMapValues.replaceAll(aLong -> aLong - eff);

        long maxValue = maxValuesInMapValues.get(0);

        for (int i = 0; i < maxValuesInMapValues.size(); i++) {

            // The shifted values are non-increasing along sorted_map. So the entries at 70% or
            // more form a prefix, and efficiency lines up with the first entries of sorted_map.
            long perc = (maxValue != 0) ? ((100 * maxValuesInMapValues.get(i)) / maxValue) : 100;
            if (perc >= 70) {
                efficiency.add(perc);
            }

        }

        // Trims sorted_map to that prefix, so the names, percentages and times passed on share the
        // same indexes.
        if (sorted_map.size() > efficiency.size()) {
            sorted_map = new ArrayList<>(sorted_map.subList(0, efficiency.size()));
        }

        long[] efficarr = new long[efficiency.size()];
        for (int i = 0; i < efficiency.size(); i++) {
            efficarr[i] = efficiency.get(i);
        }

        // Each element's time is the digit sum of its shifted count. For 9999999 the digits sum to
        // 63, giving 1 minute and 3 seconds. The lowest element has a shifted count of 0, giving
        // 0:0.
        for (int i = 0; i < sorted_map.size(); i++) {
            long seco = maxValuesInMapValues.get(i);
            String stringWithoutDecimal = String.valueOf(seco);

            int sum = 0;

            for (int j = 0; j < stringWithoutDecimal.length(); j++) {
                char digitChar = stringWithoutDecimal.charAt(j);
                int digitValue = Character.getNumericValue(digitChar);
                sum += digitValue;
            }

            int minutes = sum / 60;
            int remainingSeconds = sum % 60;

            elementsmin.add(String.valueOf(minutes));
            elementssec.add(String.valueOf(remainingSeconds));

        }


        finish();
        Intent intent = new Intent(LAScan.this, LAScanResult.class);
        // scanCount here is the number of draws in the element pass only.
        intent.putExtra("totalsc", scanCount);
        intent.putStringArrayListExtra("resultele", sorted_map);
        intent.putExtra("indexkey", efficarr);
        intent.putStringArrayListExtra("min", elementsmin);
        intent.putStringArrayListExtra("sec", elementssec);
        startActivity(intent);


    }

    private void scanFuncElement() {
        String eachspot = selectedElements.get(rand.nextInt(selectedElements.size()));
        Long currentsSize = mapall.getOrDefault(eachspot, 0L);
        Long finalCurrentSize = currentsSize != null ? currentsSize : 0;
        mapall.put(eachspot, (finalCurrentSize) + 1);
    }

    /**
     * The comparator reads m while putAll runs, so m must already hold every count.
     */
    private ArrayList<String> findmostrepeat(Map<String, Long> m) {
        ValueComparator comparator = new ValueComparator(m);
        //we need TreeMap to sort keys based on value in Java
        Map<String, Long> treeMap = new TreeMap<>(comparator);
        treeMap.putAll(m);

        // keys ordered by descending value
        return new ArrayList<>(treeMap.keySet());
    }

    private static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {

        Map<K, V> map;

        public ValueComparator(Map<K, V> map) {
            this.map = map;
        }

        public int compare(K keyA, K keyB) {
            // descending order by value; equal values by key, so the TreeMap keeps every key
            int byValue = Objects.requireNonNull(map.get(keyB)).compareTo(map.get(keyA));
            return byValue != 0 ? byValue : String.valueOf(keyA).compareTo(String.valueOf(keyB));
        }
    }


}

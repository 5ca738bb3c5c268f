/*
 * Runs a randomized counting scan that is started and paused by status characters from a paired
 * Bluetooth serial device, then opens WDScanResult with the top-scoring entries. onCreate reads
 * the settings and builds the pool of candidates. In mode 0 the pool is the published, unlocked
 * libraries of type 4, used for a pre-scan; otherwise it is the pattern elements of the libraries
 * passed in the intent. Each 'G', 'B' or 'R' message sets scanstatus, which one background thread
 * checks while it draws random entries and counts hits in mapall. In mode 0 the libraries leading
 * the pre-scan supply the elements for a second scan, and the leading elements, their relative
 * scores and derived times go to the result screen.
 */
package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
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

public class WDScan extends AppCompatActivity {

    /**
     * scanoption 0 runs exactly numscn draws and pauses while scanstatus is false; any other value
     * draws only until scanstatus turns false. modescn 0 selects the two-stage scan. levelscan 0
     * lets 'B' count as a go signal.
     */
    private int scanoption, modescn, levelscan, numscn;
    /**
     * Counts draws in the current stage. runfunc reads zero as "no scan task started yet", so it
     * is reset only between stages; volatile because the worker writes it and the main thread
     * reads it.
     */
    private volatile long scanCount = 0;
    /**
     * Hit counts per library or element id for the current stage. The worker fills it, and the
     * main thread reads it only in the update that the worker posts after its loop ends.
     */
    private final Map<String, Long> mapall = new HashMap<>();
    private String mscan;
    private volatile boolean scanstatus = false;
    private TextView status;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
    /**
     * Duplicate element ids from different libraries are kept, so such an id is drawn more often.
     */
    private final ArrayList<String> selectedElements = new ArrayList<>();
    private BluetoothSPP bt;
    /**
     * lockgarr holds ids from the "liblock" setting; a locked library never enters libforfirstscn.
     */
    private final ArrayList<String> libforfirstscn = new ArrayList<>(), lockgarr = new ArrayList<>();
    private SecureRandom rand;
    /**
     * Set once the pre-scan is processed, so the next start in mode 0 runs the element scan
     * instead.
     */
    private boolean secscan = false;
    private final ArrayList<String> libtoscn = new ArrayList<>();
    private ImageView gifImageView;
    /**
     * Set when element results are processed; after that runstat only forces scanstatus to false.
     */
    private boolean  finishing = false;

    @SuppressLint("CutPasteId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent serviceIntent = new Intent(this, SysBackgroundService.class); //start foreground service
        startForegroundService(serviceIntent);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MandalaStar:WakeLockTag");
        wakeLock.acquire();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        // "No device" as mscan means no device is set up, and "0" as liblock means there is no
        // lock list.
        SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE); //get settings data
        int lang_val = settings.getInt("language", 0),
                scano = settings.getInt("scanoption", 0),
                scanlvl = settings.getInt("levelscan", 0),
                scannum = settings.getInt("numscn", 640000);
        String mscn = settings.getString("mscan", "No device"),
                liblk = settings.getString("liblock", "0");
        if(!liblk.equals("0")){
            // A malformed list is ignored after the error, leaving lockgarr with the entries
            // parsed before it.
            try {
                JSONArray jar = new JSONArray(liblk);
                for (int i = 0; i < jar.length(); i++) {
                    String element = jar.getString(i);
                    lockgarr.add(element);
                }
            }
            catch (Exception e){}
        }
        SysFunc.setLang(this, lang_val);
        scanoption = scano;
        levelscan = scanlvl;
        numscn = scannum;
        mscan = mscn;
        setContentView(R.layout.general_scanning);
        Intent intent = this.getIntent();
        modescn = intent.getIntExtra("modescn", 0);
        ArrayList<String> littemp = intent.getStringArrayListExtra("libtoscn");
        if(modescn == 0){
            //get all libraries ready for first scan
            SysDbHelperLibrary syshdb = null;
            SQLiteDatabase sysdb = null;
            Cursor cursor = null;
            try {
                syshdb = new SysDbHelperLibrary(this);
                sysdb = syshdb.getWritableDatabase();
                String[] selectionArgs = {"4"};
                // With no wildcard in the argument, LIKE matches lib_type equal to "4".
                cursor = sysdb.rawQuery("SELECT * FROM library Where lib_type like ?", selectionArgs);
                if (cursor.moveToFirst()) {
                    do {
                        //0: lib_id, 1: lib_publish
                        String libid = cursor.getString(0);
                        String libpulish = cursor.getString(1);
                        // With a lock list, a published library is still skipped when its id is
                        // locked.
                        if(!liblk.equals("0")){
                            if((!lockgarr.contains(libid)) && ("1".equals(libpulish))){
                                libforfirstscn.add(libid);
                            }
                        }
                        else{
                            if("1".equals(libpulish)){
                                libforfirstscn.add(libid);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (sysdb != null) {
                    sysdb.close();
                }
                if (syshdb != null) {
                    syshdb.close();
                }
            }
        }
        else{
            //get all elements from selected libraries
            assert littemp != null;
            // Element ids of each library named in the "libtoscn" extra are appended to
            // selectedElements.
            for (int i = 0; i < littemp.size(); i++) getelementtoscan(littemp.get(i));
        }
        // Shared by both draw functions, which run only on the worker thread.
        rand = new SecureRandom();

        TextView heading = findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.scanning) + ": " + getResources().getString(R.string.app_wand));

        status = findViewById(R.id.status);
        gifImageView = findViewById(R.id.scangif);
        //set default image
        Glide.with(this).asGif().load(R.drawable.loadingww).into(gifImageView);
        //back button
        ImageButton backButton = findViewById(R.id.imageButton1);
        backButton.setOnClickListener(v -> finish());

        // finish() does not end onCreate, but bt stays null here; clearblu tests the same value,
        // so bt is never touched.
        if (mscan.equals("No device")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.setuodeve), Toast.LENGTH_LONG).show();
            finish();
        }
        else{
            //setup bluetooth connection
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(mscan);
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    // Messages are ignored until three seconds after the connection, through
                    // statread.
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
                // Only the first character of each message is used.
                if(statread) runstat(Objects.requireNonNull(message));
            });
        }
    }

    private void getelementtoscan(String libid){
        SysDbHelperLibrary syshdb = new SysDbHelperLibrary(this);
        Cursor cursor = null;
        SQLiteDatabase sysdb = null;
        try{
            sysdb = syshdb.getWritableDatabase();
            String[] selectionArgs = {libid};
            cursor = sysdb.rawQuery("SELECT * FROM pattern WHERE lib_id LIKE ?", selectionArgs);
            while (cursor != null && cursor.moveToNext()) {
                // 0: element_id
                String element_id = cursor.getString(0);
                selectedElements.add(element_id);
            }
        }
        catch (Exception ignored){}
        finally {
            if (cursor != null) {cursor.close();}
            if (sysdb != null) {
                if (sysdb.isOpen()) {
                    sysdb.close();
                }
            }
        }
    }
    /**
     * Gates incoming messages; it stays false until the post-connection delay has passed.
     */
    private boolean statread = false;
    /**
     * 'G' starts or resumes, 'B' does so only when levelscan is 0 and pauses otherwise, and 'R'
     * pauses; any other character is ignored. Each accepted character calls runfunc to update the
     * text and start a stage if needed.
     */
    private void runstat(String yn) {
        char check = yn.charAt(0);
        if(!finishing) {
            if (check == 'G') {
                scanstatus = true;
                Glide.with(this).asGif().load(R.drawable.scngifgreen).into(gifImageView);
                runfunc();
            } else if (check == 'B') {
                scanstatus = levelscan == 0;
                Glide.with(this).asGif().load(R.drawable.scngifblue).into(gifImageView);
                runfunc();
            } else if (check == 'R') {
                scanstatus = false;
                Glide.with(this).asGif().load(R.drawable.scngifred).into(gifImageView);
                runfunc();
            }
        }
        else{
            scanstatus = false;
        }
    }
    /**
     * A stage starts only while scanCount is 0. Later status changes only update the text, and the
     * running loop reads scanstatus on its own. In mode 0, secscan chooses between the pre-scan
     * and the element scan.
     */
    private void runfunc() {
        if (scanstatus) {
            status.setText(getResources().getString(R.string.scanning));
            if(modescn == 0) {
                if (scanCount == 0) {
                    if(secscan){
                        elementscan();
                        SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.scanning)); //show notification
                    }
                    else{
                        autoscanning();
                        SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.prescan)); //show notification
                    }
                }
            }
            else{
                if(scanCount == 0){
                    elementscan();
                }
            }
        } else {
            status.setText(getResources().getString(R.string.wait));
        }
    }
    private void clearblu(){
        // Matches the check in onCreate, where bt is never created for "No device".
        if(!mscan.equals("No device")) {
            bt.disconnect();
            bt.stopService();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the delayed statread flag and the two-second restart so they cannot run after
        // destruction.
        mainThreadHandler.removeCallbacksAndMessages(null);
        clearblu();
        // shutdownNow interrupts a running scan loop so it ends, and it takes no new tasks.
        threadPoolExecutor.shutdownNow();
        stopService(new Intent(this, SysBackgroundService.class));   //stop the service
    }
    @Override
    public boolean onKeyDown(int key, KeyEvent ev) {
        if (key == KeyEvent.KEYCODE_BACK) finish();
        return super.onKeyDown(key, ev);
    }

    private void autoscanning() {
        // With scanoption 0 the loop keeps cycling while paused, without drawing or counting. An
        // exception, such as a draw from an empty pool, ends the loop, and the update is still
        // posted. No update is posted once onDestroy's shutdownNow has interrupted the thread.
        threadPoolExecutor.execute(() -> {
            try{
                if(scanoption == 0) {
                    while (scanCount < numscn && !Thread.currentThread().isInterrupted()) {
                        if (scanstatus) {
                            scanFuncLib();
                            scanCount++;
                        }
                    }
                }
                else{
                    while (scanstatus && !Thread.currentThread().isInterrupted()) {
                        scanFuncLib();
                        scanCount++;
                    }
                }
            }
            catch (Exception ignored){}
            if (!Thread.currentThread().isInterrupted()) {
                mainThreadHandler.post(this::updateafterscan);
            }
        });
    }

    /**
     * Orders libraries by count, subtracts the lowest count and keeps those at 70% or more of the
     * top. For counts 50, 45, 30, 10 this gives 40, 35, 20, 0, then 100, 87, 50 and 0 percent, so
     * the first two are kept. If all counts are equal, max is 0, every percentage stays 100 and
     * every library is kept.
     */
    private void updateafterscan(){
        //process data
        secscan = true;
        ArrayList<String> key = findmostrepeat(mapall);
        ArrayList<Long> value = new ArrayList<>();
        for(int i = 0; i < key.size(); i++){
            value.add((Long) mapall.get(key.get(i)));
        }
        // Cleared so that the element scan counts from zero.
        mapall.clear();
        if(!key.isEmpty()) {
            long count = value.get(value.size() - 1);
            value.replaceAll(integer -> integer - count);
            long max = value.get(0);
            //keep libraries scoring at least 70% of the top one
            for(int i = 0; i < value.size(); i++){
                long val = value.get(i);
                long perc = 100;
                if(max != 0) perc = val * 100 / max;
                if(perc >= 70) libtoscn.add(key.get(i));
            }
            for(int i = 0; i < libtoscn.size(); i++) {
                getelementtoscan(libtoscn.get(i));
            }
            // Two seconds later the scan pauses and shows the wait text. scanCount is reset only
            // after that, so the next 'G', or 'B' when levelscan is 0, starts the element scan
            // because secscan is set.
            mainThreadHandler.postDelayed(() -> {
                runstat("R");
                scanCount = 0;
            }, 2000);
        }
        else{
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void scanFuncLib(){
        // Each library in the pool is equally likely per draw.
        String key = libforfirstscn.get(rand.nextInt(libforfirstscn.size()));
        Long count = mapall.getOrDefault(key, 0L);
        mapall.put(key, count + 1);
    }

    private void elementscan() {
        threadPoolExecutor.execute(() -> {
            try{
                if(scanoption == 0) {
                    while (scanCount < numscn && !Thread.currentThread().isInterrupted()) {
                        if (scanstatus) {
                            scanFuncElement();
                            scanCount++;
                        }
                    }
                }
                else{
                    while (scanstatus && !Thread.currentThread().isInterrupted()) {
                        scanFuncElement();
                        scanCount++;
                    }
                }
            }
            catch (Exception ignored){}
            if (!Thread.currentThread().isInterrupted()) {
                mainThreadHandler.post(this::updateafterscanele);
            }
        });
    }
    private final ArrayList<String> elementsmin = new ArrayList<>(), elementssec = new ArrayList<>();
    /**
     * Ranks elements the same way as updateafterscan. It keeps those at 70% or more of the shifted
     * top score, gives each one a time and hands everything to WDScanResult.
     */
    private void updateafterscanele(){
        //process data
        finishing = true;
        status.setVisibility(View.GONE);
        Glide.with(this).asGif().load(R.drawable.loadingww).into(gifImageView);
        ArrayList<String> key = findmostrepeat(mapall);
        if (key.isEmpty()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ArrayList<Long> value = new ArrayList<>(), perc = new ArrayList<>();
        for(int i = 0; i < key.size(); i++){
            value.add((Long) mapall.get(key.get(i)));
        }
        long count = value.get(value.size() - 1);
        value.replaceAll(integer -> integer - count);
        long max = value.get(0);
        for(int i = 0; i < value.size(); i++){
            long val = value.get(i);
            long vperc = 100;
            if(max != 0) vperc = val * 100 / max;
            if(vperc >= 70) perc.add(vperc);
        }
        // Shifted values, and so percentages, fall along the sorted key order, so the kept
        // percentages form a prefix. Trimming key to that length keeps the keys, percentages and
        // times aligned by index.
        if(key.size() > perc.size()) key = new ArrayList<>(key.subList(0, perc.size()));
        long[] indexkey = new long[perc.size()];
        for(int i = 0; i < perc.size(); i++){
            indexkey[i] = perc.get(i);
        }
        //time of each element is the digit sum of its score, split into minutes and seconds
        for (int i = 0; i < key.size(); i++) {
            int min, sec, val = 0;
            // Example: a shifted score of 1234 sums to 10, giving 0 minutes and 10 seconds. A
            // score of 9999999 sums to 63, giving 1 minute and 3 seconds.
            String timefull = String.valueOf(value.get(i));
            for (int j = 0; j < timefull.length(); j++) {
                char digit = timefull.charAt(j);
                val += Character.getNumericValue(digit);
            }
            min = val / 60;
            sec = val % 60;
            elementsmin.add(String.valueOf(min));
            elementssec.add(String.valueOf(sec));
        }
        // The activity finishes before the result screen starts; its onDestroy then disconnects
        // Bluetooth and stops the service.
        finish();
        Intent scanres = new Intent(this, WDScanResult.class);
        // resultele, indexkey, min and sec all have one entry per kept element, in ranking order.
        scanres.putExtra("totalsc", scanCount);
        scanres.putStringArrayListExtra("resultele", key);
        scanres.putExtra("indexkey", indexkey);
        scanres.putStringArrayListExtra("min", elementsmin);
        scanres.putStringArrayListExtra("sec", elementssec);
        startActivity(scanres);
    }

    private void scanFuncElement(){
        String key = selectedElements.get(rand.nextInt(selectedElements.size()));
        Long count = mapall.getOrDefault(key, 0L);
        mapall.put(key, count +1 );
    }

    /**
     * Returns ids by descending count, with ties ordered by id. An empty map gives an empty list,
     * which both update methods treat as no result.
     */
    private ArrayList<String> findmostrepeat(Map<String, Long> mapall) {
        ValueComparator bvc = new ValueComparator(mapall);
        Map<String, Long> sorted_map = new TreeMap<>(bvc);
        sorted_map.putAll(mapall);
        ArrayList<String> keyset = new ArrayList<>(sorted_map.keySet());
        return keyset;
    }
    /**
     * Orders keys by the values they map to in the given map. Values are looked up at compare
     * time, so each compared key must be present in that map.
     */
    private static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {
        Map<K, V> map;

        public ValueComparator(Map<K, V> base) {
            this.map = base;
        }

        /**
         * Sorts keys by descending count, since b's value is compared with a's. Keys with equal
         * counts are ordered by key, so a TreeMap built with this comparator keeps every key.
         */
        public int compare(K a, K b) {
            int byValue = (Objects.requireNonNull(map.get(b))).compareTo(map.get(a));
            return byValue != 0 ? byValue : String.valueOf(a).compareTo(String.valueOf(b));
        }
    }
}

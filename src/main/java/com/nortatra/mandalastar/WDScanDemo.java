/*
 * Runs a randomized counting scan and passes the top-ranked pattern names to WDScanResult. In mode
 * 0, a first pass draws random library ids. It keeps the libraries whose counts reach 70% of the
 * leader once the lowest count is subtracted, and loads their patterns. A second pass then draws
 * over those patterns. Other modes take library ids from the intent and go straight to the pattern
 * pass. A single background thread makes the draws while the main thread turns them on and off
 * through the volatile scanstatus flag. Each pass posts its evaluation back to the main thread
 * through a Handler, and both passes share the counter i and the count map mapall.
 */
package com.nortatra.mandalastar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

public class WDScanDemo extends AppCompatActivity {
    /**
     * Number of draws in the current pass. The worker thread writes it and the main thread reads
     * it. A value of 0 means no pass has started, and runfunc launches a pass only then.
     */
    private volatile long i = 0;
    /**
     * Draw counts per library id in the first pass, or per pattern name in the second. They are
     * cleared once the first pass has been evaluated.
     */
    private final Map<String, Long> mapall = new HashMap<>();
    /**
     * Worker loops make draws only while this is true. runstat sets it on the main thread.
     */
    private volatile boolean scanstatus = false;
    /**
     * scanoption 0 runs a pass for exactly numscn draws (default 640000), and any other value runs
     * until scanning is paused. modescn 0 selects the two-pass flow.
     */
    private int scanoption, levelscan, modescn, numscn;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
    /**
     * Pattern names the second pass draws from. A name is added once per matching row loaded, so
     * repeats raise its chance of being drawn.
     */
    private final ArrayList<String> selectedElements = new ArrayList<>();
    /**
     * Library ids the first pass draws from, filled only in mode 0.
     */
    private final ArrayList<String> libforfirstscn = new ArrayList<>();
    /**
     * Library ids read from the liblock setting, which are left out of the first-pass pool.
     */
    private final ArrayList<String> lockgarr = new ArrayList<>();
    private TextView status;
    /**
     * Set once the first pass has been evaluated, so the next start runs the pattern pass instead.
     */
    private boolean secscan = false;
    private SecureRandom rand;
    /**
     * Libraries kept by the first pass, whose patterns are then loaded into selectedElements.
     */
    private final ArrayList<String> libtoscn = new ArrayList<>();
    private ImageView gifImageView;
    /**
     * Set when the pattern pass is evaluated. After that, runstat only stops draws and hides the
     * views.
     */
    private boolean finishing = false;
    private final ArrayList<String> elementsmin = new ArrayList<>();
    private final ArrayList<String> elementssec = new ArrayList<>();
    /**
     * Tap toggle: true means the next tap pauses (red), and false means it resumes (green).
     */
    private boolean setstat = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        int setlang = settings.getInt("language", 0);
        scanoption = settings.getInt("scanoption", 0);
        levelscan = settings.getInt("levelscan", 0);
        numscn = settings.getInt("numscn", 640000);
        // The value "0" means nothing is locked. Otherwise it is a JSON array of library ids, and
        // a parse error keeps whatever ids were read before it.
        String liblock = settings.getString("liblock", "0");
        if (!liblock.equals("0")) {
            try {
                JSONArray jsonArray = new JSONArray(liblock);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String lkattrid = jsonArray.getString(i);
                    lockgarr.add(lkattrid);
                }
            } catch (Exception ignored) {
            }
        }
        SysFunc.setLang(this, setlang);
        setContentView(R.layout.general_scanning);
        final Intent intent = getIntent();
        modescn = intent.getIntExtra("modescn", 0);
        ArrayList<String> libtoscani = intent.getStringArrayListExtra("libtoscn");
        // Mode 0 builds the first-pass pool from the library table. Other modes need the libtoscn
        // extra, since requireNonNull throws if it is absent, and load its patterns directly.
        if (modescn == 0) {
            try (SysDbHelperLibrary databaseHelper = new SysDbHelperLibrary(this)) {
                try (SQLiteDatabase db = databaseHelper.getWritableDatabase();
                     Cursor cursor = db.rawQuery("SELECT * FROM library Where lib_type like '4'", null)) {
                    if (cursor.moveToFirst()) {
                        do {
                            // Columns are read by position: the first is the library id and the
                            // second is its scan flag.
                            String lib_id = cursor.getString(0);
                            String scn_flag = cursor.getString(1);

                            //if lock
                            if (!"0".equals(liblock)) {
                                // Only libraries flagged "1" that are not in the lock list enter
                                // the pool.
                                if (!lockgarr.contains(lib_id) && "1".equals(scn_flag)) {
                                    libforfirstscn.add(lib_id);
                                }
                            } else {
                                if ("1".equals(scn_flag))
                                    libforfirstscn.add(lib_id);
                            }

                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception ignored) {
            }
        } else {
            for (int i = 0; i < Objects.requireNonNull(libtoscani).size(); i++) {
                getelementtoscan(libtoscani.get(i));
            }
        }
        rand = new SecureRandom();
        TextView heading = findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.scanning) + ": " + getResources().getString(R.string.app_wand));
        status = findViewById(R.id.status);
        gifImageView = findViewById(R.id.scangif);
        ImageButton imgbtn = findViewById(R.id.imageButton1);
        imgbtn.setOnClickListener(v -> finish());
        Glide.with(this).asGif().load(R.drawable.loadingww).into(gifImageView);
        // Scanning starts in the green state 3 seconds after the screen opens.
        mainThreadHandler.postDelayed(() -> runstat("G"), 3000);
        RelativeLayout mainlay = findViewById(R.id.mainlay);
        // Each tap on the layout alternates between pausing (red) and resuming (green). In
        // scanoption 0 a pause only holds the loop, while in other options it ends the pass.
        mainlay.setOnClickListener(v -> {
            if (setstat) {
                setstat = false;
                runstat("R");
            } else {
                setstat = true;
                runstat("G");
            }
        });
    }

    /**
     * Appends the first column of every pattern row whose lib_id matches libscan to
     * selectedElements. Errors are swallowed, so a failed query adds nothing, and the database is
     * closed at the end of each call.
     */
    private void getelementtoscan(String libscan) {
        SysDbHelperLibrary databaseHelper = new SysDbHelperLibrary(this);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = databaseHelper.getWritableDatabase();
            String selectQuery = "SELECT * FROM pattern WHERE lib_id LIKE ?";
            cursor = db.rawQuery(selectQuery, new String[]{libscan});
            while (cursor != null && cursor.moveToNext()) {
                String pat_name = cursor.getString(0);
                selectedElements.add(pat_name);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

    }

    /**
     * Only the first character of stat matters: G starts, R pauses, and B starts only when
     * levelscan is 0. Any other letter changes nothing. Once finishing is set, every call stops
     * draws and hides the animation and status text instead.
     */
    private void runstat(String stat) {
        char stats = stat.charAt(0);
        if (!finishing) {
            if (stats == 'G') {
                scanstatus = true;
                Glide.with(this).asGif().load(R.drawable.scngifgreen).into(gifImageView);
                runfunc();
            } else if (stats == 'B') {
                scanstatus = levelscan == 0;
                Glide.with(this).asGif().load(R.drawable.scngifblue).into(gifImageView);
                runfunc();
            } else if (stats == 'R') {
                scanstatus = false;
                Glide.with(this).asGif().load(R.drawable.scngifred).into(gifImageView);
                runfunc();
            }
        } else {
            scanstatus = false;
            gifImageView.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
        }
    }

    /**
     * Launches a worker pass only when scanning is on and i is 0, so a start while i is above 0
     * launches nothing new. In mode 0 the first launch runs the library pass; once secscan is set,
     * the next launch runs the pattern pass.
     */
    private void runfunc() {
        if (scanstatus) {
            status.setText(getResources().getString(R.string.scanning));
            if (modescn == 0) {
                if (i == 0) {
                    if (secscan) {
                        elementscan();
                        SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.scanning));
                    } else {
                        autoscanning();
                        SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.prescan));
                    }
                }
            } else {
                if (i == 0) {
                    elementscan();
                }
            }

        } else {
            status.setText(getResources().getString(R.string.wait));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending state changes are dropped and the running loop is interrupted.
        mainThreadHandler.removeCallbacksAndMessages(null);
        threadPoolExecutor.shutdownNow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and still passes the event on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void autoscanning() {
        // Runs the library pass on the single worker thread, then posts updateafterscan unless the
        // thread was interrupted by shutdownNow in onDestroy. If the pool is empty, the first draw
        // throws and the loop ends in the catch. The evaluation then finds no counts.
        threadPoolExecutor.execute(() -> {
            try {
                if (scanoption == 0) {
                    // counts up to numscn; while paused the loop just waits
                    while (i < (numscn) && !Thread.currentThread().isInterrupted()) {
                        if (scanstatus) {
                            scanFuncLib();
                            i++;
                        }
                    }
                } else {
                    // Here a pause ends the pass at once, so the number of draws depends on how
                    // long scanning ran.
                    while (!Thread.currentThread().isInterrupted()) {
                        if (scanstatus) {
                            scanFuncLib();
                            i++;
                        } else {
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            if (!Thread.currentThread().isInterrupted()) mainThreadHandler.post(this::updateafterscan);
        });
    }

    /**
     * Evaluates the library pass on the main thread. It marks the first pass as done and clears
     * the counts, so the pattern pass starts from zero.
     */
    private void updateafterscan() {
        secscan = true;
        ArrayList<String> list_of_most_occurred_item = findmostrepeat(mapall);
        ArrayList<Long> valuerep = new ArrayList<>();
        for (String key : list_of_most_occurred_item) {
            valuerep.add(mapall.get(key));
        }
        mapall.clear();

        if (!list_of_most_occurred_item.isEmpty()) {
            // Keeps libraries whose count, minus the lowest count, is at least 70% of the top
            // one's. Example: counts 50, 45, 40, 30 shift to 20, 15, 10, 0, which gives 100, 75,
            // 50 and 0 percent, so the first two are kept. When every count is equal, max1 is 0
            // and every library is kept.
            long min = valuerep.get(valuerep.size() - 1);
            valuerep.replaceAll(value -> value - min);
            long max1 = valuerep.get(0);
            for (int i = 0; i < valuerep.size(); i++) {
                long currentValue = valuerep.get(i);
                long percentageOfMax1 = (max1 != 0) ? ((currentValue * 100) / max1) : 100;
                if (percentageOfMax1 >= 70) {
                    libtoscn.add(list_of_most_occurred_item.get(i));
                }
            }
            // The patterns of each kept library are appended to the pattern pool.
            for (int i2 = 0; i2 < libtoscn.size(); i2++) {
                getelementtoscan(libtoscn.get(i2));
            }

            // After 2 seconds the scan pauses, i is zeroed and scanning starts again. runfunc then
            // launches the pattern pass, because secscan is now true.
            mainThreadHandler.postDelayed(() -> {
                runstat("R");
                i = 0;
                runstat("G");
            }, 2000);
        } else {
            // No library was drawn, so the screen closes with a no-result message.
            Toast.makeText(WDScanDemo.this.getApplicationContext(), this.getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void scanFuncLib() {
        // Draws one library id uniformly from the first-pass pool and adds one to its count. An
        // empty pool makes nextInt throw.
        String key = libforfirstscn.get(rand.nextInt(libforfirstscn.size()));
        Long previousValue = mapall.getOrDefault(key, 0L);
        long numale = (previousValue != null ? previousValue : 0) + 1L;
        mapall.put(key, numale);
    }

    private void elementscan() {
        // Uses the same loop shapes as autoscanning, but draws pattern names and posts
        // updateafterscanele when done.
        threadPoolExecutor.execute(() -> {
            try {
                if (scanoption == 0) {
                    while (i < numscn && !Thread.currentThread().isInterrupted()) {
                        if (scanstatus) {
                            scanFuncElement();
                            i++;
                        }
                    }
                } else {
                    while (!Thread.currentThread().isInterrupted()) {
                        if (scanstatus) {
                            scanFuncElement();
                            i++;
                        } else {
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            if (!Thread.currentThread().isInterrupted()) mainThreadHandler.post(this::updateafterscanele);
        });
    }

    private void updateafterscanele() {
        // From here on, state changes only hide the views. The rest ranks patterns by count and
        // applies the same shift-and-70% rule as updateafterscan, then closes this screen and
        // opens WDScanResult.
        finishing = true;
        ArrayList<String> list_of_most_occurred_item = findmostrepeat(mapall);
        if (list_of_most_occurred_item.isEmpty()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ArrayList<Long> valuerep = new ArrayList<>();
        ArrayList<Long> newcut = new ArrayList<>();
        for (String key : list_of_most_occurred_item) {
            valuerep.add(mapall.get(key));
        }
        long min = valuerep.get(valuerep.size() - 1);
        valuerep.replaceAll(value -> value - min);
        long max1 = valuerep.get(0);
        for (int i = 0; i < valuerep.size(); i++) {
            long currentValue = valuerep.get(i);
            long percentageOfMax1 = (max1 != 0) ? ((currentValue * 100) / max1) : 100;
            if (percentageOfMax1 >= 70) {
                newcut.add(percentageOfMax1);
            }
        }
        // keep only as many items as passed the 70% cut
        if (list_of_most_occurred_item.size() > newcut.size()) {
            // Counts are sorted highest first, so the percentages never rise down the list. The
            // items that pass are therefore exactly its leading part.
            list_of_most_occurred_item = new ArrayList<>(list_of_most_occurred_item.subList(0, newcut.size()));
        }
        long[] newcut_primitive = new long[newcut.size()];
        for (int i = 0; i < newcut.size(); i++) {
            newcut_primitive[i] = newcut.get(i);
        }
        // time per element: digit sum of its count, split into minutes and seconds
        for (int i = 0; i < list_of_most_occurred_item.size(); i++) {
            // Uses the shifted count, not the raw one. Example: 1234 gives 1+2+3+4 = 10, so 0 min
            // and 10 sec, and 9999999 gives 63, so 1 min and 3 sec.
            String numbermp = String.valueOf(valuerep.get(i));
            int total = 0;
            for (int m = 0; m < numbermp.length(); m++) {
                total += Character.getNumericValue(numbermp.charAt(m));
            }
            int min2 = total / 60;
            int sec = total % 60;
            elementsmin.add(String.valueOf(min2));
            elementssec.add(String.valueOf(sec));
        }
        finish();
        Intent intent_scan_result = new Intent(WDScanDemo.this,
                WDScanResult.class);
        // totalsc is this pass's draw count as a long. indexkey holds the kept percentages in the
        // same order as resultele.
        intent_scan_result.putExtra("totalsc", i);
        intent_scan_result.putStringArrayListExtra("resultele", list_of_most_occurred_item);
        intent_scan_result.putExtra("indexkey", newcut_primitive);
        intent_scan_result.putStringArrayListExtra("min",elementsmin);
        intent_scan_result.putStringArrayListExtra("sec",elementssec);
        startActivity(intent_scan_result);
    }

    private void scanFuncElement() {
        // Draws a pattern name uniformly from selectedElements, so names listed more often are
        // drawn more often, then adds one to its count.
        String key = selectedElements.get(rand.nextInt(selectedElements.size()));
        Long previousValue = mapall.getOrDefault(key, 0L);
        long numale = (previousValue != null ? previousValue : 0) + 1L;
        mapall.put(key, numale);
    }

    /**
     * Returns the map's keys ordered by count, highest first, with ties in key order; an empty map
     * gives an empty list. The comparator reads counts from this same map, so it only works for
     * keys already in it.
     */
    private ArrayList<String> findmostrepeat(Map<String, Long> map) {
        ValueComparator<String, Long> bvc = new ValueComparator<>(map);
        Map<String, Long> sorted_map = new TreeMap<>(bvc);
        sorted_map.putAll(map);
        ArrayList<String> list_of_most_occurred_item = new ArrayList<>(sorted_map.keySet());
        return list_of_most_occurred_item;
    }

    /**
     * Orders keys by looking up their values in the wrapped map rather than by comparing the keys
     * themselves.
     */
    private static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {
        Map<K, V> map;

        public ValueComparator(Map<K, V> map) {
            this.map = map;
        }

        @Override
        public int compare(K keyA, K keyB) {
            // Sorts by count, highest first. Keys with equal counts are ordered by key, so the
            // TreeMap keeps every key.
            int byValue = Objects.requireNonNull(map.get(keyB)).compareTo(map.get(keyA));
            return byValue != 0 ? byValue : String.valueOf(keyA).compareTo(String.valueOf(keyB));
        }
    }
}

/*
 * Screen that repeatedly draws random entries from a list, counts how often each comes up in
 * mapall, and turns the top counts into a result screen. In mode 0 it first draws among unlocked
 * type '4' libraries whose second column is "1", keeps the libraries scoring at least 70 against
 * the leader, loads their patterns and then runs a second pass over those patterns. Any other mode
 * loads patterns for the libraries named in the intent and runs only that pass. Each pass runs on
 * one background thread that polls the volatile scanstatus flag set by runstat on the main thread,
 * and posts its result step back through mainThreadHandler.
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

public class VSScanDemo extends AppCompatActivity {

    /**
     * Number of draws in the current pass; it is reset to 0 between passes, and runfunc only
     * starts a new worker while it is 0.
     */
    private long scanCount = 0;
    /**
     * Draw count per library id or pattern name, filled by the worker thread and read on the main
     * thread after the pass ends.
     */
    private final Map<String, Long> mapall = new HashMap<>();
    private TextView status;
    /**
     * Volatile because the worker loop reads it while the main thread flips it through runstat.
     */
    private volatile boolean scanstatus = false;
    /**
     * Target number of draws per pass when scanoption is 0; it defaults to 640000.
     */
    private int numscn;
    private ImageView gifImageView;

    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());  // Runs on main thread
    /**
     * Being single-threaded, a pass queued while another runs waits for that one to end.
     */
    private final ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();  // Background thread for scanning

    /**
     * 0 selects the two-pass flow starting from libraries; any other value scans only the patterns
     * of the intent's libraries.
     */
    private int modescn;
    private final ArrayList<String> selectedElements = new ArrayList<>();
    private final ArrayList<String> libforfirstscn = new ArrayList<>();

    /**
     * Library ids parsed from the saved "liblock" JSON array; these are left out of the first
     * pass.
     */
    private final ArrayList<String> lockgarr = new ArrayList<>();

    /**
     * Becomes true once the library pass has finished, so the next start in mode 0 runs the
     * pattern pass.
     */
    private boolean secscan = false;
    private final ArrayList<String> libtoscn = new ArrayList<>();

    /**
     * Once true, runstat only hides the animation and status instead of resuming work.
     */
    private boolean finishing = false;

    private int scanoption;
    private int levelscan;


    private final ArrayList<String> elementsmin = new ArrayList<>();
    private final ArrayList<String> elementssec = new ArrayList<>();

    /**
     * Tracks the tap toggle: true means the next tap pauses (R), false means it resumes (G).
     */
    private boolean setstat = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        int languagesetting = pref.getInt("language", 0);

        scanoption = pref.getInt("scanoption", 0);
        levelscan = pref.getInt("levelscan", 0);
        numscn = pref.getInt("numscn", 640000);

        String liblock = pref.getString("liblock", "0");

        // "0" is the default meaning no lock list is saved; parse errors are swallowed, so any ids
        // read before the error stay in lockgarr.
        if (!liblock.equals("0")) {
            try {
                JSONArray lock = new JSONArray(liblock);
                for (int i = 0; i < lock.length(); i++) {
                    String leb = lock.getString(i);
                    lockgarr.add(leb);
                }
            } catch (Exception e) {
            }
        }

        SysFunc.setLang(this, languagesetting);
        setContentView(R.layout.general_scanning);

        Intent i = getIntent();
        this.modescn = i.getIntExtra("modescn", 0);
        ArrayList<String> libtoscan = i.getStringArrayListExtra("libtoscn");

        if (this.modescn == 0) {
            try {
                SysDbHelperLibrary dbbasic = new SysDbHelperLibrary(this);
                SQLiteDatabase db = null;
                try {
                    db = dbbasic.getWritableDatabase();
                    // Without wildcards, LIKE '4' matches only the value 4; the first column is
                    // taken as the id and the second as the show flag.
                    try (Cursor cursor2 = db.rawQuery("SELECT * FROM library Where lib_type like '4'", null)) {
                        if (cursor2.moveToFirst()) {
                            do {
                                String libidval = cursor2.getString(0);
                                String showlib = cursor2.getString(1);

                                // With the default "0" no lock list exists, so only the show flag
                                // decides.
                                if (!"0".equals(liblock)) {
                                    if (!lockgarr.contains(libidval)) {
                                        if ("1".equals(showlib)) {
                                            libforfirstscn.add(libidval);
                                        }
                                    }
                                } else {
                                    if ("1".equals(showlib)) {
                                        libforfirstscn.add(libidval);
                                    }
                                }
                            } while (cursor2.moveToNext());
                        }
                    }
                } finally {
                    if (db != null) db.close();
                    dbbasic.close();
                }
            } catch (Exception e) {
            }
        } else {
            // requireNonNull throws when the intent carries no "libtoscn" list in this mode.
            for (int xm = 0; xm < (Objects.requireNonNull(libtoscan)).size(); xm++) {
                getelementtoscan(libtoscan.get(xm));
            }
        }

        rand = new SecureRandom();

        TextView topic = findViewById(R.id.heading);
        topic.setText(getResources().getString(R.string.scanning) + ": " + getResources().getString(R.string.app_vshield));

        status = findViewById(R.id.status);

        gifImageView = findViewById(R.id.scangif);

        ImageButton returnback = findViewById(R.id.imageButton1);
        returnback.setOnClickListener(view -> finish());

        Glide.with(this).asGif().load(R.drawable.loadingww).into(gifImageView);

        // Starts the first pass in the green state three seconds after creation.
        mainThreadHandler.postDelayed(() -> runstat("G"), 3000);

        RelativeLayout mainlay = findViewById(R.id.mainlay);
        // With scanoption 0, a pause leaves the worker spinning and a resume lets it continue;
        // otherwise a pause ends the loop and that pass's result step runs.
        mainlay.setOnClickListener(view -> {
            if (setstat) {
                setstat = false;
                runstat("R");
            } else {
                setstat = true;
                runstat("G");
            }
        });
    }

    private SecureRandom rand;

    /**
     * Appends the first column of every pattern row whose lib_id matches regname; names repeated
     * across libraries are appended again, which raises their chance of being drawn.
     */
    private void getelementtoscan(String regname) {

        Cursor cursor = null;
        SQLiteDatabase db = null;
        SysDbHelperLibrary dbpatcatname = new SysDbHelperLibrary(this);
        try {
            db = dbpatcatname.getWritableDatabase();
            cursor = db.rawQuery("SELECT * FROM pattern WHERE lib_id LIKE ?", new String[]{regname});

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String patternname = cursor.getString(0);
                    selectedElements.add(patternname);
                }
            }
        } catch (Exception e) {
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
     * Only the first character matters: G runs, B runs only when levelscan is 0, and R pauses;
     * each state swaps the animation and calls runfunc.
     */
    private void runstat(String stat) {

        char letter = stat.charAt(0);

        if (!finishing) {
            if (letter == 'G') {
                scanstatus = true;
                Glide.with(this).asGif().load(R.drawable.scngifgreen).into(gifImageView);
                runfunc();
            } else if (letter == 'B') {
                scanstatus = levelscan == 0;
                Glide.with(this).asGif().load(R.drawable.scngifblue).into(gifImageView);
                runfunc();
            } else if (letter == 'R') {
                scanstatus = false;
                Glide.with(this).asGif().load(R.drawable.scngifred).into(gifImageView);
                runfunc();
            }
        } else {
            // After the final pass has produced its result, any state change just hides the
            // animation and status.
            scanstatus = false;
            gifImageView.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a worker only when scanning is on and scanCount is 0, so resuming a paused pass does
     * not launch a second worker.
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
            } else if (scanCount == 0) {
                    elementscan();
            }
        } else {
            status.setText(getResources().getString(R.string.wait));
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending delayed runstat posts and pass results so none run after destruction.
        mainThreadHandler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts the worker, so a running loop ends and posts no result.
        threadPoolExecutor.shutdownNow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The event is still passed to the superclass after finish().
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Library pass: runs scanFuncLib off the main thread, then hands the tallies to
     * updateafterscan.
     */
    private void autoscanning() {
        threadPoolExecutor.execute(() -> {
            try {
                if (scanoption == 0) {
                    // Keeps waiting while paused until the target count is reached
                    while (scanCount < numscn && !Thread.currentThread().isInterrupted()) {
                        if (scanstatus) {
                            scanFuncLib();
                            scanCount++;
                        }
                    }
                } else {
                    // In this mode the pass has no target and lasts until scanstatus turns false.
                    while (scanstatus && !Thread.currentThread().isInterrupted()) {
                        scanFuncLib();
                        scanCount++;
                    }
                }
            } catch (Exception e) {
            }
            if (!Thread.currentThread().isInterrupted()) {
                mainThreadHandler.post(this::updateafterscan);
            }
        });
    }

    /**
     * Scores each drawn library against the leader after removing the lowest count, queues the
     * patterns of libraries scoring at least 70, and restarts for the pattern pass.
     */
    private void updateafterscan() {
        secscan = true;

        ArrayList<String> mostRepeatedSyses = findmostrepeat(mapall);

        ArrayList<Long> valuesList = new ArrayList<>();
        for (String sysId : mostRepeatedSyses) {
            valuesList.add(mapall.get(sysId));
        }

        // The counts were copied into valuesList first; clearing lets the pattern pass start from
        // empty tallies.
        mapall.clear();

        if (!mostRepeatedSyses.isEmpty()) {
            // The list is sorted by descending count, so its last entry is the lowest.
            long lowestValue = valuesList.get(valuesList.size() - 1);

            valuesList.replaceAll(value -> value - lowestValue);

            long firstint = valuesList.get(0);
            for (int i = 0; i < valuesList.size(); i++){
                long curparse = valuesList.get(i);

                // Example: counts 500, 480, 450, 300 shift to 200, 180, 150, 0 and score 100, 90,
                // 75, 0, so the first three libraries are kept. If the leader shifts to 0, all
                // counts were equal and each scores 100.
                long result = firstint != 0 ? (curparse * 100 / firstint) : 100;

                if (result >= 70) {
                    libtoscn.add(mostRepeatedSyses.get(i));
                }
            }

            for (int xk = 0; xk < libtoscn.size(); xk++){
                getelementtoscan(libtoscn.get(xk));
            }

            // R first turns scanning off, then scanCount is cleared, so the G call passes
            // runfunc's zero check and, with secscan set, starts elementscan.
            mainThreadHandler.postDelayed(() -> {
                runstat("R");
                scanCount = 0;
                runstat("G");
            }, 2000);
        } else {
            // An empty tally means no library was drawn, for example when the list was empty and
            // the first draw threw.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void scanFuncLib(){
        // Uniform pick; an empty list makes nextInt throw, which the worker's catch turns into the
        // end of the pass.
        String libtostart = libforfirstscn.get(rand.nextInt(libforfirstscn.size()));

        Long count = mapall.getOrDefault(libtostart, Long.valueOf(0));
        long currentCount = count != null ? count : 0;
        mapall.put(libtostart, currentCount + 1);
    }

    /**
     * Pattern pass: the same loop shape as autoscanning, drawing from selectedElements and ending
     * in updateafterscanele.
     */
    private void elementscan(){
        threadPoolExecutor.execute(() -> {
            try {
                if (scanoption == 0) {
                    // Keeps waiting while paused until the target count is reached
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
            } catch (Exception e) {
            }
            if (!Thread.currentThread().isInterrupted()) {
                mainThreadHandler.post(this::updateafterscanele);
            }
        });
    }

    /**
     * Ranks the drawn patterns, keeps those scoring at least 70 against the leader, derives a
     * minutes and seconds pair for each, and opens the result screen.
     */
    private void updateafterscanele() {
        // Set first, so any later runstat call hides the views instead of starting another pass.
        finishing = true;

        ArrayList<String> mostRepeatedSyses = findmostrepeat(mapall);

        if (mostRepeatedSyses.isEmpty()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        ArrayList<Long> appeardata = new ArrayList<>();
        ArrayList<Long> indexkeys = new ArrayList<>();
        for (String sysId : mostRepeatedSyses) {
            appeardata.add(mapall.get(sysId));
        }

        long lowestValue = appeardata.get(appeardata.size() - 1);
        appeardata.replaceAll(value -> value - lowestValue);

        long firstint = appeardata.get(0);
        for (int i = 0; i < appeardata.size(); i++) {
            long curparse = appeardata.get(i);

            long result = firstint != 0 ? (curparse * 100 / firstint) : 100;

            if (result >= 70) {
                indexkeys.add(result);
            }
        }

        // Counts are in descending order, so the scores never increase and the ones of 70 or more
        // form a prefix; trimming to that length keeps the names matching indexkeys.
        if (mostRepeatedSyses.size() > indexkeys.size()) {
            mostRepeatedSyses = new ArrayList<>(mostRepeatedSyses.subList(0, indexkeys.size()));
        }

        long[] indexkeysar = new long[indexkeys.size()];
        for (int i = 0; i < indexkeys.size(); i++) {
            indexkeysar[i] = indexkeys.get(i);
        }

        for (int ttp = 0; ttp < mostRepeatedSyses.size(); ttp++) {
            // The shifted count is not negative, so its string holds only digits. Example: 1234
            // gives digit sum 10, which is 0 minutes and 10 seconds.
            String secnum = String.valueOf(appeardata.get(ttp));

            int convs = 0;
            for (int i = 0; i < secnum.length(); i++) {
                int digit = Character.getNumericValue(secnum.charAt(i));
                convs += digit;
            }

            int minutes = convs/60;
            int seconds = convs % 60;

            elementsmin.add(String.valueOf(minutes));
            elementssec.add(String.valueOf(seconds));
        }

        finish();

        Intent i = new Intent(this, VSScanResult.class);
        // In mode 0 this counts only the pattern pass, because scanCount was reset before it
        // began.
        i.putExtra("totalsc", scanCount);
        i.putStringArrayListExtra("resultele", mostRepeatedSyses);
        i.putExtra("indexkey", indexkeysar);
        i.putStringArrayListExtra("min", elementsmin);
        i.putStringArrayListExtra("sec", elementssec);
        startActivity(i);
    }

    private void scanFuncElement(){
        String element = selectedElements.get(rand.nextInt(selectedElements.size()));

        Long count = mapall.getOrDefault(element, Long.valueOf(0));
        long currentCount = count != null ? count : 0;
        mapall.put(element, currentCount + 1);
    }

    /**
     * Returns the keys ordered by descending count, with ties ordered by key.
     */
    private ArrayList<String> findmostrepeat(Map<String, Long> map){
        ValueComparator<String, Long> vc = new ValueComparator<>(map);
        Map<String, Long> sortedMap = new TreeMap<>(vc);

        sortedMap.putAll(map);

        return new ArrayList<>(sortedMap.keySet());
    }

    /**
     * Orders keys by the values they map to in the given map, so it only works for keys present in
     * that map.
     */
    private static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {
        Map<K, V> map;

        public ValueComparator(Map<K, V> map) {
            this.map = map;
        }

        @Override
        public int compare(K keyA, K keyB) {
            // Sorts keys by descending count, and keys with equal counts by key, so the TreeMap
            // keeps every key.
            int byValue = Objects.requireNonNull(map.get(keyB)).compareTo(map.get(keyA));
            return byValue != 0 ? byValue : String.valueOf(keyA).compareTo(String.valueOf(keyB));
        }
    }
}

/*
 * Runs a two-stage random sampling scan and hands the winning element ids with their scores to
 * RSScanResult. The first stage draws random library ids from the local library table and tallies
 * them in mapall on a single background worker. updateafterscan keeps the libraries near the top
 * tally, loads their pattern ids into selectedElements, and restarts the loop over those ids.
 * updateafterscanele then scores the elements the same way and opens the result screen. Taps on
 * the layout switch scanstatus, which pauses or resumes the worker.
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

public class RSScanDemo extends AppCompatActivity{
    /**
     * Number of draws in the current pass. It is volatile because the worker increments it while
     * the main thread reads it in runfunc and resets it before the second pass.
     */
    private volatile long scanCount = 0;
    private SecureRandom rand;
    /**
     * Hit tally per drawn id. The worker writes it and the main thread reads it only in the
     * runnable posted after the loop ends; the post orders the worker's writes before those reads.
     */
    private final Map<String, Long> mapall = new HashMap<>();
    /**
     * numscn is the draw limit when scanoption is 0, modescn chooses between the two-stage scan
     * (0) and a direct element scan from passed libraries, and levelscan decides whether the "B"
     * state scans.
     */
    private int numscn, scanoption, modescn, levelscan;

    /**
     * Pause flag shared with the worker loops; volatile so a tap on the main thread is seen inside
     * the running loop.
     */
    private volatile boolean scanstatus = false;
    private TextView status;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * A single thread means at most one scan loop runs at a time, and a second submitted loop
     * waits for the first.
     */
    private final ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();

    private ImageView gifImageView;

    private final ArrayList<String> selectedElements = new ArrayList<>();
    /**
     * Library ids eligible for the first pass, filled once in onCreate.
     */
    private final ArrayList<String> libforfirstscn = new ArrayList<>();
    /**
     * Library ids from the "liblock" setting; they are excluded from the first pass.
     */
    private final ArrayList<String> lockgarr = new ArrayList<>();
    /**
     * Becomes true once the library pass has been scored, so the next start runs the element pass.
     */
    private boolean secscan = false;
    /**
     * Libraries chosen by the first pass. It is filled only by updateafterscan.
     */
    private final ArrayList<String> libtoscn = new ArrayList<>();
    /**
     * Once set, runstat only hides the animation and status and starts nothing.
     */
    private boolean finishing = false;

    /**
     * Tap toggle state: true means the next tap pauses, false means it resumes.
     */
    private boolean setstat = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharePrefs = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        int lang = sharePrefs.getInt("language", 0);
        scanoption = sharePrefs.getInt("scanoption", 0);
        levelscan = sharePrefs.getInt("levelscan", 0);
        // Without a saved value, a limited scan runs 640000 draws per pass.
        numscn = sharePrefs.getInt("numscn", 640000);
        String liblock = sharePrefs.getString("liblock", "0");

        try {
            JSONArray tempjsonArray = null;

            // The literal "0" means no locked list. A parse failure is swallowed, leaving lockgarr
            // empty or holding the entries read before the error.
            if (!(liblock.equals("0"))) tempjsonArray = new JSONArray(liblock);

            int len;
            if (tempjsonArray != null) {
                len = tempjsonArray.length();
                for (int i = 0; i < len; i++) {
                    String gen = tempjsonArray.getString(i);
                    lockgarr.add(gen);
                }
            }

        } catch (Exception ignored) { }

        SysFunc.setLang(this, lang);
        setContentView(R.layout.general_scanning);
        Intent intent = getIntent();
        modescn = intent.getIntExtra("modescn", 0);
        // This local list, not the field, carries the library ids for a direct element scan.
        ArrayList<String> libtoscn = intent.getStringArrayListExtra("libtoscn");

        if (modescn == 0) {
            try (SysDbHelperLibrary dbLibInit = new SysDbHelperLibrary(this)) {

                try (SQLiteDatabase database = dbLibInit.getWritableDatabase()) {
                    // The first column is read as the library id and the second must equal "1" for
                    // the library to be drawn.
                    try (Cursor cursor = database.rawQuery("SELECT * FROM library Where lib_type like '4'", null)) {
                        if (cursor.moveToFirst()) {
                            do {
                                String libcloud_id = cursor.getString(0);
                                String libcloud_type = cursor.getString(1);
                                if (liblock.equals("0")) {
                                    if ("1".equals(libcloud_type)) libforfirstscn.add(libcloud_id);
                                } else {
                                    if ((!lockgarr.contains(libcloud_id)) && "1".equals(libcloud_type)) {
                                        libforfirstscn.add(libcloud_id);
                                    }
                                }
                            } while (cursor.moveToNext());
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        } else {
            // An Intent without "libtoscn" throws here and stops the activity from starting.
            for (int i = 0; i < Objects.requireNonNull(libtoscn).size(); i ++ ) {
                String eleselid = libtoscn.get(i);
                getelementtoscan(eleselid);
            }
        }

        rand = new SecureRandom();

        TextView textView = findViewById(R.id.heading);
        textView.setText(this.getResources().getString(R.string.scanning) + ": " + this.getResources().getString(R.string.app_resonator));
        status = findViewById(R.id.status);
        gifImageView = findViewById(R.id.scangif);
        ImageButton imageButton = findViewById(R.id.imageButton1);

        imageButton.setOnClickListener(view -> finish());

        Glide.with(this)
                .asGif()
                .load(R.drawable.loadingww)
                .into(gifImageView);
        // The first scan starts three seconds after the screen opens, unless onDestroy removes the
        // callback first.
        mainThreadHandler.postDelayed(() -> runstat("G"), 3000);
        RelativeLayout mlay = findViewById(R.id.mainlay);
        // Each tap alternates between red (pause) and green (resume). Resuming does not start a
        // new loop while scanCount is non-zero, so the paused loop continues.
        mlay.setOnClickListener(view -> {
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
     * Appends the first column of every pattern row whose lib_id matches eid to selectedElements.
     * Query errors are ignored and add nothing. Calling it for several libraries concatenates
     * their patterns, and a duplicate id only makes that id more likely to be drawn.
     */
    private void getelementtoscan(String eid) {
        SysDbHelperLibrary dbLibInit = new SysDbHelperLibrary(RSScanDemo.this);
        SQLiteDatabase database = null;
        try {
            database = dbLibInit.getWritableDatabase();
            try (Cursor cursor = database.rawQuery("SELECT * FROM pattern WHERE lib_id LIKE ?", new String[]{eid})) {
                while (cursor != null) {
                    if (!cursor.moveToNext()) break;

                    String eleid = cursor.getString(0);
                    selectedElements.add(eleid);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (database != null) {
                if (database.isOpen()) database.close();
            }
        }
    }

    /**
     * Only the first character of stat is checked. "G" enables scanning, "R" pauses it, and "B"
     * scans only when levelscan is 0. Each of them swaps the animation and calls runfunc.
     */
    private void runstat(String stat) {
        char firstChar = stat.charAt(0);

        if (!finishing) {
            if (firstChar == 'G') {
                scanstatus = true;
                Glide.with(this)
                        .asGif()
                        .load(R.drawable.scngifgreen)
                        .into(gifImageView);
                runfunc();
            } else if (firstChar == 'B') {
                scanstatus = levelscan == 0;
                Glide.with(this)
                        .asGif()
                        .load(R.drawable.scngifblue)
                        .into(gifImageView);
                runfunc();
            } else if (firstChar == 'R') {
                scanstatus = false;
                Glide.with(this)
                        .asGif()
                        .load(R.drawable.scngifred)
                        .into(gifImageView);
                runfunc();
            }
        } else {
            // After the element pass has finished, any state change only clears the screen.
            scanstatus = false;
            gifImageView.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
        }

    }

    /**
     * Starts a loop only when scanning is enabled and scanCount is 0. Because of this a resume
     * after a pause never submits a second loop while the first still holds draws.
     */
    private void runfunc() {
        if (scanstatus) {
            status.setText(this.getResources().getString(R.string.scanning));
            if (modescn == 0) {
                if (scanCount == 0) {
                    if (secscan) {
                        elementscan();
                        SysFunc.showSnackbar(findViewById(android.R.id.content), this.getResources().getString(R.string.scanning));
                    }
                    else {
                        autoscanning();
                        SysFunc.showSnackbar(findViewById(android.R.id.content), this.getResources().getString(R.string.prescan));
                    }
                }
            } else {
                if (scanCount == 0) elementscan();
            }
        }
        else status.setText(this.getResources().getString(R.string.wait));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending delayed start or restart so it cannot run after the activity is gone.
        mainThreadHandler.removeCallbacksAndMessages(null);
        // Stops new work from being accepted. A loop already running is interrupted, so it ends.
        threadPoolExecutor.shutdownNow();
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event)
    {
        // Back finishes the activity and still passes the key to the default handling.
        if (code == KeyEvent.KEYCODE_BACK) this.finish();
        return super.onKeyDown(code, event);
    }

    /**
     * With scanoption 0 the loop runs until numscn draws. While paused it spins without drawing,
     * so resuming continues the same pass. With any other scanoption the loop runs until the first
     * pause, which ends the pass.
     */
    private void autoscanning() {
        threadPoolExecutor.execute(() -> {
            try {
                if (scanoption == 0) {
                    // If libforfirstscn is empty, nextInt(0) throws. The catch ends the loop with
                    // an empty tally, and updateafterscan reports no result.
                    while (scanCount < numscn && !Thread.currentThread().isInterrupted()) {
                        if (scanstatus) {
                            scanFuncLib();
                            scanCount++;
                        }
                    }
                } else {
                    while (!Thread.currentThread().isInterrupted()) {
                        if (scanstatus) {
                            scanFuncLib();
                            scanCount++;
                        } else break;
                    }
                }

            } catch (Exception ignored) {
            }
            // An interrupt from shutdownNow skips the result step, so nothing touches a destroyed
            // activity.
            if (!Thread.currentThread().isInterrupted()) {
                mainThreadHandler.post(this::updateafterscan);
            }
        });
    }

    /**
     * Scores the library tally and keeps libraries within 70% of the leader. Example: counts 100,
     * 90 and 60 minus the lowest 60 give 40, 30 and 0, which are 100%, 75% and 0% of 40, so the
     * first two are kept. If every count is equal, the leader's value is 0, every library scores
     * 100 and all are kept.
     */
    private void updateafterscan() {
        secscan = true;
        int len;
        ArrayList<String> arrsorted = findmostrepeat(mapall);

        ArrayList<Long> arrcount = new ArrayList<>();

        for (String s : arrsorted )
        {
            Long count = mapall.get(s);
            arrcount.add(count);
        }

        // Clearing here makes the element pass start from an empty tally.
        mapall.clear();

        if (!arrsorted.isEmpty()) {
            long highcount = arrcount.get(arrcount.size() - 1);
            arrcount.replaceAll(aLong -> aLong - highcount);
            long samplecount = arrcount.get(0);
            // keep every library within 70% of the top count
            for (int i = 0; i < arrcount.size(); i++) {
                long valpercent;
                long currentValue = (long) arrcount.get(i);
                if (samplecount != 0) valpercent = currentValue * 100 / samplecount;
                else valpercent = 100;
                if (valpercent >= 70) {
                    String es = arrsorted.get(i);
                    libtoscn.add(es);
                }
            }

            len = libtoscn.size();
            for (int i = 0; i < len; i++) {
                String eleselid = libtoscn.get(i);
                getelementtoscan(eleselid);
            }

            // Two seconds later scanning is paused, the count is reset, and it is resumed. Because
            // secscan is now true, runfunc starts elementscan.
            mainThreadHandler.postDelayed(() -> {
                this.runstat("R");
                this.scanCount = 0;
                this.runstat("G");
            }, 2000);

        } else {
            Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    /**
     * Picks one eligible library uniformly at random and adds one to its tally.
     */
    private void scanFuncLib() {
        String randomKey = libforfirstscn.get(rand.nextInt(libforfirstscn.size()));
        Long repeats = mapall.getOrDefault(randomKey, 0L);
        long count = (repeats != null) ? repeats : 0;
        mapall.put(randomKey, count + 1);
    }

    /**
     * Same loop rules as autoscanning, but it draws from selectedElements and ends in
     * updateafterscanele.
     */
    private void elementscan() {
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
                    while (!Thread.currentThread().isInterrupted()) {
                        if (scanstatus) {
                            scanFuncElement();
                            scanCount++;
                        } else break;
                    }

                }
            } catch (Exception ignored) { }
            if (!Thread.currentThread().isInterrupted()) {
                mainThreadHandler.post(this::updateafterscanele);
            }
        });
    }

    /**
     * Scores the element tally the same way as updateafterscan and sends the kept ids with their
     * percentages to RSScanResult. Setting finishing first turns any later runstat into a screen
     * clear.
     */
    private void updateafterscanele() {
        finishing = true;
        int len;
        ArrayList<String> arrsorted = findmostrepeat(mapall);
        ArrayList<Long> arrcount = new ArrayList<>();

        ArrayList<Long> arrpercent = new ArrayList<>();

        if (arrsorted.isEmpty()) {
            Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        for (String s : arrsorted)
        {
            Long count = mapall.get(s);
            arrcount.add(count);
        }

        long highcount = arrcount.get(arrcount.size() - 1);

        arrcount.replaceAll(aLong -> aLong - highcount);

        long samplecount = arrcount.get(0);
        // keep every element within 70% of the top count
        for (int i = 0; i < arrcount.size(); i ++) {
            long valpercent;
            long currentValue = arrcount.get(i);
            if (samplecount != 0) valpercent = currentValue * 100 / samplecount;
            else valpercent = 100;
            if (valpercent >= 70) arrpercent.add(valpercent);
        }

        ArrayList<String> arrayall = arrsorted;

        // The keys are sorted by descending count, so the shifted values never rise and the kept
        // percentages form a prefix. Cutting arrsorted to that length keeps ids and percentages
        // aligned index by index.
        if (arrsorted.size() > arrpercent.size()) {
            arrayall = new ArrayList<>(arrsorted.subList(0, arrpercent.size()));
        }

        long[] indexkey = new long[arrpercent.size()];

        len = arrpercent.size();
        for (int i = 0; i < len; i ++) {
            indexkey[i] = arrpercent.get(i);
        }

        // finish() is called before startActivity, and the activity still launches the result
        // screen. totalsc carries the draw count of the element pass.
        this.finish();
        Intent intent = new Intent(this, RSScanResult.class);
        intent.putExtra("totalsc", scanCount);
        intent.putStringArrayListExtra("resultele", arrayall);
        intent.putExtra("indexkey", indexkey);
        startActivity(intent);
    }

    /**
     * Picks one selected element uniformly at random and adds one to its tally. An empty
     * selectedElements throws, which ends the loop with no result.
     */
    private void scanFuncElement() {
        String randomKey = selectedElements.get(rand.nextInt(selectedElements.size()));
        Long repeats = mapall.getOrDefault(randomKey, 0L);
        long count = (repeats != null) ? repeats : 0;
        mapall.put(randomKey, count + 1);
    }

    /**
     * Returns the map's keys ordered by descending count. The comparator reads the counts from
     * map, so the map must not change while this runs.
     */
    private ArrayList<String> findmostrepeat(Map<String, Long> map) {
        ValueComparator bvc =  new ValueComparator(map);
        TreeMap<String, Long> sorted_map = new TreeMap<>(bvc);
        sorted_map.putAll(map);
        return new ArrayList<>(sorted_map.keySet());
    }

    /**
     * Compares keys through the values they map to in map. It assumes every compared key is
     * present there.
     */
    private static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {

        Map<K, V> map;

        public ValueComparator(Map<K, V> map) {
            this.map = map;
        }

        @Override
        public int compare(K keyA, K keyB) {
            V valueA = map.get(keyA);
            V valueB = map.get(keyB);

            // Sorts keys by descending count: valueB is compared to valueA, so the largest count
            // comes first. Keys with equal counts are ordered by key, so the TreeMap keeps every
            // key.
            int byValue = Objects.requireNonNull(valueB).compareTo(valueA);
            return byValue != 0 ? byValue : String.valueOf(keyA).compareTo(String.valueOf(keyB));
        }
    }

}

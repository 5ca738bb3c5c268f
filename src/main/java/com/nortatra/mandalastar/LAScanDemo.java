/*
 * Runs a two-round random tally: the first round repeatedly draws one of the eligible library ids
 * at random and counts how often each is drawn, and the second round does the same over the
 * pattern ids of the libraries that scored near the top. Rounds run on a single background
 * executor, while the main-thread handler drives the colored status animation and starts each
 * step. The scanstatus flag, toggled by taps on the layout, gates the loop. After the second
 * round, the leading ids, their percentages and a minute and second value derived from each count
 * go to LAScanResult. An intent extra modescn other than 0 skips the first round and tallies the
 * given libraries' patterns directly.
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

public class LAScanDemo extends AppCompatActivity {
    /**
     * Counts draws in the current round; the worker increments it, the main thread resets it to 0
     * between rounds, and runfunc starts a new worker only when it is 0.
     */
    private volatile long scanCount = 0; // ตัวแปรที่ใช้ run program เพื่อทำการ scan
    private int numscn; // ตัวแปรรับค่าการ scan ใน manual mode
    private final Map<String, Long> mapall = new HashMap<>(); // map ของ code ที่ถูก scan กับจำนวนครั้ง
    private volatile boolean scanstatus = false; // ตัวแปรที่ใช้ในการเปิดคำสั่งการ scan  ถ้าเป็น true ใช้งานได้ false ใช้งานไม่ได้
    private int modescn; // ตัวรับสถานะการ scan

    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper()); // handler update ui
    private final ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor(); // thread สำหรับการทำงาน backgrond

    private final ArrayList<String> selectedElements = new ArrayList<>(); // ใช้ในการรับค่า code element ทั้งหมดของ library ที่จะ scan
    private TextView status;

    private final ArrayList<String> libforfirstscn = new ArrayList<>(); // ตัวแปร list ที่เอาไว้ใส่ code library เช่น L1 L2 ที่ใช้ในการ scan mode ครั้งแรก
    private final ArrayList<String> lockgarr = new ArrayList<>(); // ใช้เก็บ lock ของ library เพื่อกรองออกจาก libforfirstscn
    private boolean secscan = false; // ใช้ในการเช็คว่าเป็น scan รอบสองใช่ไหม
    private final ArrayList<String> libtoscn = new ArrayList<>(); // เอาไว้ใส่ library ที่ใช้ในการ scan รอบที่ 2
    private int scanoption; // ตัวเลือก auto or manual
    private ImageView gifImageView;
    private int levelscan; // ตัวเลือก like mode
    /**
     * Set once the final results are computed; afterwards runstat only hides the animation and
     * status and keeps scanstatus false.
     */
    private boolean finishing = false;

    /**
     * Minute and second values derived per result id, index-aligned with the cut-down result key
     * list sent to LAScanResult.
     */
    private final ArrayList<String> elementsmin = new ArrayList<>();
    private final ArrayList<String> elementssec = new ArrayList<>();


    private SecureRandom rand;
    private boolean setstat = true; // ตัวสำหรับใช้ต้องเพื่อตั้งสถามะการกด

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // load data from setting
        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        int langset = sharedPreferences.getInt("language", 0);
        scanoption = sharedPreferences.getInt("scanoption", 0);
        levelscan = sharedPreferences.getInt("levelscan", 0);
        // numscn is the number of counted draws per round when scanoption is 0.
        numscn = sharedPreferences.getInt("numscn", 640000);
        String getliblockwsp = sharedPreferences.getString("liblock", "0");
        // The string "0" is the default meaning no lock list; otherwise it is parsed as a JSON
        // array of library ids, and a parse error keeps whatever ids were read before it.
        if (!getliblockwsp.equals("0")) {
            try {
                JSONArray jsonArray = new JSONArray(getliblockwsp);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String str = jsonArray.getString(i);
                    lockgarr.add(str);
                }
            } catch (Exception ignored) {

            }
        }
        SysFunc.setLang(this, langset);
        setContentView(R.layout.general_scanning);
        Intent intent = getIntent();
        modescn = intent.getIntExtra("modescn", 0);
        ArrayList<String> libtoscn1s = intent.getStringArrayListExtra("libtoscn");
        if (modescn == 0) {
            try (SysDbHelperLibrary sysDbHelperLibrary = new SysDbHelperLibrary(this)) {
                // Column 0 is taken as the library id, and column 1 must equal "1" for it to be
                // eligible; locked ids are dropped. Any database error is swallowed, possibly
                // leaving the list empty, which later ends the first round with no result.
                try (SQLiteDatabase sqLiteDatabase = sysDbHelperLibrary.getWritableDatabase(); Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM library Where lib_type like '3'", null)) {
                    if (cursor.moveToFirst()) {
                        do {
                            String data0 = cursor.getString(0);
                            String data1 = cursor.getString(1);
                            // ข้าม library ที่ถูก lock
                            if (!"0".equals(getliblockwsp)) {
                                if (!lockgarr.contains(data0)) {
                                    if ("1".equals(data1)) {
                                        libforfirstscn.add(data0);
                                    }
                                }
                            } else if ("1".equals(data1)) {
                                libforfirstscn.add(data0);
                            }

                        } while (cursor.moveToNext());
                    }
                } // Cursor จะถูกปิดอัตโนมัติหลังจากที่คิวรีเสร็จสิ้น
            } catch (Exception ignored) {

            }
            // SysDbHelperLibrary จะถูกปิดอัตโนมัติที่นี่
        } else {
            // In this mode the libtoscn extra is required; if it is absent, requireNonNull throws
            // NullPointerException during onCreate.
            for (int i = 0; i < Objects.requireNonNull(libtoscn1s).size(); i++) {
                getelementtoscan(libtoscn1s.get(i)); //ดึงข้อมูลของ lib ที่ต้องการมาสแกนโดยดึง data ทั้งหมดของ library นั้น
            }
        }
        rand = new SecureRandom();
        // put texton the screen
        TextView heading = findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.scanning) + ": " + getResources().getString(R.string.app_lalchemy));
        status = findViewById(R.id.status);
        gifImageView = findViewById(R.id.scangif);
        ImageButton imageButton1 = findViewById(R.id.imageButton1);
        imageButton1.setOnClickListener(view -> finish());
        Glide.with(this).asGif().load(R.drawable.loadingww).into(gifImageView);
        // The first round starts in the green state after a 3 second delay; this delayed callback
        // is cleared in onDestroy.
        mainThreadHandler.postDelayed(() -> runstat("G"), 3000); // after 3 sec run runstat("G")
        RelativeLayout mainlay = findViewById(R.id.mainlay);
        // Each tap alternates between pausing (red) and resuming (green), starting with a pause
        // because setstat begins true.
        mainlay.setOnClickListener(view -> {
            if(setstat){
                setstat = false;
                runstat("R");
            }else{
                setstat = true;
                runstat("G");
            }
        });
    }

    /**
     * Appends column 0 of every pattern row whose lib_id matches the given id to selectedElements.
     * The list is never cleared, so calls for several libraries accumulate, and an id that appears
     * more than once gets a proportionally higher chance in scanFuncElement. Errors are swallowed
     * and leave the rows read so far.
     */
    private void getelementtoscan(String elementLibId) {
        // ใช้ SysDbHelperLibrary เพื่อรับการเชื่อมต่อกับฐานข้อมูล
        SysDbHelperLibrary sysDbHelperLibrary = new SysDbHelperLibrary(this);

        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = null;

        try {

            sqLiteDatabase = sysDbHelperLibrary.getWritableDatabase();

            // ใช้เมธอด rawQuery เพื่อดำเนินการ query
            cursor = sqLiteDatabase.rawQuery("SELECT * FROM pattern WHERE lib_id LIKE ?", new String[]{elementLibId});

            while (cursor != null && cursor.moveToNext()) {
                String data0 = cursor.getString(0);
                selectedElements.add(data0);
            }

        } catch (Exception e) {

        } finally {
            // ปิด Cursor และฐานข้อมูล
            if (cursor != null) {
                cursor.close();
            }
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                sqLiteDatabase.close();
            }
        }
    }


    private void runstat(String stat) {

        // Only the first character is examined, so stat must be non-empty; any letter other than
        // G, B or R changes nothing.
        char r = stat.charAt(0);
        if (!finishing){
            if (r == 'G') {
                scanstatus = true;
                Glide.with(this).asGif().load(R.drawable.scngifgreen).into(gifImageView);
                runfunc();
            } else if (r == 'B') {
                // Blue keeps scanning enabled only when levelscan is 0.
                scanstatus = levelscan == 0;
                Glide.with(this).asGif().load(R.drawable.scngifblue).into(gifImageView);
                runfunc();
            } else if (r == 'R') {
                scanstatus = false;
                Glide.with(this).asGif().load(R.drawable.scngifred).into(gifImageView);
                runfunc();
            }
        }else{
            // After finishing, any state change just hides the views and clears the loop flag.
            scanstatus = false;
            gifImageView.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
        }
    }

    private void runfunc() {
        if (scanstatus) { // ถ้า ค่าเป็น true การ scan ทำงานได้
            status.setText(getResources().getString(R.string.scanning));
            if (modescn == 0) {
                // A worker is started only while no draw has been counted in the round, and
                // secscan picks which round it runs; resuming after a pause with a nonzero count
                // queues no second loop.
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
    public void onDestroy() {
        super.onDestroy();
        // Dropping pending callbacks keeps the delayed runstat calls from touching the views after
        // destruction.
        mainThreadHandler.removeCallbacksAndMessages(null);
        // ShutdownNow interrupts the current task so its loop ends, and accepts no new ones.
        threadPoolExecutor.shutdownNow(); // Shutdown threadPoolExecutor
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and still passes the event on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void autoscanning() {
        threadPoolExecutor.execute(() -> {
            try {
                // With scanoption 0, the round ends after numscn counted draws, and a pause only
                // stops counting while the loop keeps polling the flag; with any other option, the
                // round ends as soon as scanstatus turns false.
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
            // An empty library list makes nextInt(0) throw IllegalArgumentException, which the
            // catch absorbs so the round still finishes with whatever was tallied. The result is
            // posted to the main thread only if onDestroy has not interrupted the worker.
            if (!Thread.currentThread().isInterrupted()) {
                mainThreadHandler.post(this::updateafterscan);
            }
        });
    }

    // method นี้ให้ run หลังจบ scan
    private void updateafterscan() {
        // Marks the first round as done, so the next runfunc with a zero count starts the element
        // round.
        secscan = true;
        ArrayList<String> sortedKeys = findmostrepeat(mapall);
        ArrayList<Long> reval = new ArrayList<>();

        for (String s : sortedKeys) {
            reval.add(mapall.get(s));
        }

        // Cleared so that the second round tallies pattern ids only.
        mapall.clear();

        if (!sortedKeys.isEmpty()) {
            // Counts are shifted so the lowest becomes 0, then each is expressed as a percentage
            // of the highest; ids at 70% or more qualify. Example: counts 120, 110, 100 become 20,
            // 10, 0, giving 100%, 50%, 0%, so only the first id is kept. If all counts are equal,
            // maxval is 0 and every id counts as 100%.
            long minval = reval.get(reval.size() - 1);
            reval.replaceAll(v -> v - minval);
            long maxval = reval.get(0);
            for (int i = 0; i < reval.size(); i++) {
                long val = reval.get(i);
                int percent = (maxval != 0) ? (int) ((val * 100) / maxval) : 100;
                if (percent >= 70) {
                    libtoscn.add(sortedKeys.get(i));
                }
            }
            // The qualifying libraries' pattern ids are loaded on the main thread before the
            // delayed restart.
            for (int i = 0; i < libtoscn.size(); i++) {
                // ดึงข้อมูล element ทั้งหมดที่จะ scan
                getelementtoscan(libtoscn.get(i));
            }
            //  รอช่วง 2 วินาที แล้วเริ่มการสแกนข้อมูล element
            long scanstatdelay = 2000;
            // Red, then reset, then green: the red step pauses and shows the wait text, resetting
            // scanCount lets runfunc pass its zero-count check, and with secscan set the green
            // step starts elementscan.
            mainThreadHandler.postDelayed(() -> {
                // หยุดแล้วเริ่ม scan รอบสองใหม่ตั้งแต่ต้น
                runstat("R");
                scanCount = 0;
                runstat("G");
            }, scanstatdelay);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    // ใช้ method นี้ในการกดตั้งแต่รอบแรก ถ้าเป็น secscan ให้ไปทำรอบสอง
    private void scanFuncLib() {
        // Draws a library id uniformly at random and increments its tally in mapall, which the
        // main thread reads after the round's completion is posted.
        String selectedOption = libforfirstscn.get(rand.nextInt(libforfirstscn.size()));
        Long currentValue = mapall.getOrDefault(selectedOption, 0L);
        if (currentValue != null) {
            mapall.put(selectedOption, currentValue + 1);
        } else {
            mapall.put(selectedOption, 1L);
        }
    }

    /**
     * Second-round counterpart of autoscanning, drawing from selectedElements with the same stop
     * rules; an empty element list ends the round at once through the caught exception, leading to
     * the no-result path.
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

    private void updateafterscanele() {
        // Set first, so any later runstat only hides the views instead of starting scans.
        finishing = true;

        // With an empty tally, the activity ends with a no-result message.
        ArrayList<String> sortedKey = findmostrepeat(mapall);

        if (sortedKey.isEmpty()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        ArrayList<Long> reval = new ArrayList<>();


        ArrayList<Long> percentfilter = new ArrayList<>();

        for (String v : sortedKey) {
            reval.add(mapall.get(v));
        }

        // minval holds the spread between the highest and lowest count; each count minus the
        // lowest is taken as a percentage of that spread, truncated by integer division. Example:
        // counts 50, 45, 30 give a spread of 20 and shifts of 20, 15, 0, so 100% and 75% pass the
        // 70% cut and 0% does not.
        long minval = reval.get(0) - reval.get(reval.size() - 1);
        for (int i = 0; i < reval.size(); i++) {
            long val = reval.get(i) - reval.get(reval.size() - 1);
            int percent = (minval != 0) ? (int) ((val * 100) / minval) : 100; // avoid division by zero
            if (percent >= 70) {
                percentfilter.add((long) percent);
            }
        }

        // Because keys are sorted by descending count, percentages never rise along the list, so
        // the passing entries form a prefix; cutting the keys to percentfilter's length keeps
        // exactly those ids, aligned with their percentages.
        if (sortedKey.size() > percentfilter.size()) {
            sortedKey = new ArrayList<>(sortedKey.subList(0, percentfilter.size()));
        }

        // The percentages are copied to a primitive array for the intent extra.
        long[] indexkey = new long[percentfilter.size()];
        for (int i = 0; i < percentfilter.size(); i++) {
            indexkey[i] = percentfilter.get(i);
        }
        for (int i = 0; i < sortedKey.size(); i++) {
            // The count above the lowest count is turned into a time by summing its digits, as in
            // the device scans. For example, 1234 gives 1+2+3+4 = 10, which is 0 minutes and 10
            // seconds, and a digit sum of 75 is 1 minute and 15 seconds.
            String element = String.valueOf(reval.get(i) - reval.get(reval.size() - 1));
            // The shifted count is never negative, since the lowest count is subtracted, so the
            // string holds only digits.
            int digitSum = 0;
            for (int j = 0; j < element.length(); j++) {
                char c = element.charAt(j);
                digitSum += Character.getNumericValue(c);
            }
            int totalMinutes = digitSum / 60;
            int remainingSeconds = digitSum % 60;
            elementsmin.add(String.valueOf(totalMinutes));
            elementssec.add(String.valueOf(remainingSeconds));
        }

        // The activity finishes before starting LAScanResult; the intent carries the second
        // round's draw count, the kept ids, their percentages and the minute and second lists, all
        // index-aligned.
        finish();

        Intent intent = new Intent(this, LAScanResult.class);
        intent.putExtra("totalsc", scanCount);
        intent.putStringArrayListExtra("resultele", sortedKey);
        intent.putExtra("indexkey", indexkey);
        intent.putStringArrayListExtra("min", elementsmin);
        intent.putStringArrayListExtra("sec", elementssec);
        startActivity(intent);
    }

    // ใช้ method นี้ในการกดตั้งแต่กดรอบสอง
    private void scanFuncElement() {
        // Same random tally as scanFuncLib, drawn over the pattern ids loaded by getelementtoscan.
        String selectedOption = selectedElements.get(rand.nextInt(selectedElements.size()));
        Long currentValue = mapall.getOrDefault(selectedOption, 0L);
        if (currentValue != null) {
            mapall.put(selectedOption, currentValue + 1);
        } else {
            mapall.put(selectedOption, 1L);
        }
    }


    /**
     * Returns the map's keys in descending count order, with ties in ascending key order; for
     * {a=3, b=5, c=3} it gives [b, a, c]. The comparator reads counts from the given map, so every
     * key inserted into the TreeMap must be present in it.
     */
    private ArrayList<String> findmostrepeat(Map<String, Long> countValuesMap) {

        ValueComparator<String, Long> vc = new ValueComparator<>(countValuesMap);
        Map<String, Long> sortedCountValuesMap = new TreeMap<>(vc);
        sortedCountValuesMap.putAll(countValuesMap);
        return new ArrayList<>(sortedCountValuesMap.keySet());

    }

    /**
     * Orders keys by the values they map to in the wrapped map, which is held by reference.
     */
    private static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {
        Map<K, V> map;

        public ValueComparator(Map<K, V> map) {
            this.map = map;
        }

        @Override
        public int compare(K keyA, K keyB) {
            // Comparing B to A gives descending order by count. Equal counts are ordered by key,
            // so the TreeMap keeps every key.
            int byValue = Objects.requireNonNull(map.get(keyB)).compareTo(map.get(keyA));
            return byValue != 0 ? byValue : String.valueOf(keyA).compareTo(String.valueOf(keyB));
        }
    }
}

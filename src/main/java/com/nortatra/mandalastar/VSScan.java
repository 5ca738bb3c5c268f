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
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class VSScan extends AppCompatActivity {

    private TextView status;
    private volatile long i = 0;
    private final Map<String, Long> mapall = new HashMap<>();
    private BluetoothSPP bt;
    private volatile boolean scanstatus = false;
    private ImageView gifImageView;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
    private int numscn, modescn, scanoption, levelscan;
    private final ArrayList<String> selectedElements = new ArrayList<>();
    private final ArrayList<String> libforfirstscn = new ArrayList<>();
    private final ArrayList<String>  lockgarr = new ArrayList<>();
    private boolean secscan = false; //Allow for auto scan
    private final ArrayList<String> libtoscn = new ArrayList<>();
    private boolean finishing = false; //After auto scan allow secondary scan
    private final ArrayList<String> elementsmin = new ArrayList<>();
    private final ArrayList<String> elementssec = new ArrayList<>();
    private String mscan;
    private SecureRandom rand;
    private boolean statread = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Start foreground service
        Intent svc = new Intent(this, SysBackgroundService.class);
        startForegroundService(svc);

        //Acquire and release a partial wake lock
        PowerManager.WakeLock mWakeLock;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "MandalaStar:WakeLockTag");
        mWakeLock.acquire();
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        Context mContext = getApplicationContext();
        SharedPreferences preferences = mContext.getSharedPreferences("setting", MODE_PRIVATE);
        int langst = preferences.getInt("language",0);
        scanoption = preferences.getInt("scanoption",0);
        levelscan = preferences.getInt("levelscan",0);
        // The default of 640000 is the number of random picks in limited mode.
        numscn = preferences.getInt("numscn",640000);
        mscan = preferences.getString("mscan","No device");
        String liblock = preferences.getString("liblock","0");

        // The string "0" is the default that means no lock list has been saved. A value that fails
        // to parse leaves lockgarr empty.
        if (!liblock.equals("0"))  {
            try {
                JSONArray jsonArray = new JSONArray(liblock);
                for (int x = 0; x < jsonArray.length(); x++) {
                    String jitm = jsonArray.getString(x);
                    lockgarr.add(jitm);
                }
            }
            catch (Exception ignored) {}
        }

        SysFunc.setLang(this,langst); //Set Language Code

        setContentView(R.layout.general_scanning);

        Intent get = getIntent();
        modescn = get.getIntExtra("modescn",0); //scan type //libtoscn are for lib scans
        ArrayList<String> libtoscn = get.getStringArrayListExtra("libtoscn");

        //Libraries used for the first scan in auto mode
        if (modescn == 0) {
            //open sqlite database - get libraries
            try (SysDbHelperLibrary sysHelper = new SysDbHelperLibrary(this); @SuppressLint("Recycle") SQLiteDatabase sysDb = sysHelper.getWritableDatabase(); @SuppressLint("Recycle") Cursor libUpdateCursor = sysDb.rawQuery("SELECT * FROM library Where lib_type like '4'", null)) {
                if (libUpdateCursor.moveToFirst()) {
                    do {
                        String libid = libUpdateCursor.getString(0);
                        String libena = libUpdateCursor.getString(1);

                        // With no lock list stored, every enabled library is used. Otherwise,
                        // libraries whose IDs are in the locked list are skipped.
                        if ("0".equals(liblock)) {
                            if ("1".equals(libena)) {
                                libforfirstscn.add(libid); //Put only enabled by user
                            }
                        }
                        else {
                            if (!lockgarr.contains(libid)) { //Check if ID found in locked array
                                if ("1".equals(libena)) {
                                    libforfirstscn.add(libid); //Put only enabled by user
                                }
                            }
                        }
                    } while (libUpdateCursor.moveToNext());
                }
            } catch (Exception ignored) {}
        }
        else { //choose library as target to scan
            // In library mode the caller must pass libtoscn. Otherwise requireNonNull throws and
            // onCreate does not finish.
            for (int l =0; l<Objects.requireNonNull(libtoscn).size(); l++) {
                String libispec = libtoscn.get(l);
                getelementtoscan(libispec);
            }
        }

        rand = new SecureRandom();

        //Setup views
        TextView title = findViewById(R.id.heading);
        title.setText(getResources().getString(R.string.scanning).concat(": ").concat(getResources().getString(R.string.app_vshield)));
        status = findViewById(R.id.status);
        gifImageView = findViewById(R.id.scangif);
        Glide.with(VSScan.this).asGif().load(R.drawable.loadingww).into(gifImageView);
        ImageButton btnexit = findViewById(R.id.imageButton1);
        btnexit.setOnClickListener(v -> VSScan.this.finish());

        // Without a saved device the activity closes at once, and no Bluetooth service is started.
        // clearblu checks the same value for the same reason.
        if (mscan.equals("No device")) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.setuodeve), Toast.LENGTH_LONG).show();
            finish();
        }
        else {
            bt = new BluetoothSPP(this); //Initializing
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(mscan);

            //Get device Status from this listener
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    // statread is switched on 3 seconds after connecting, and only then are device
                    // messages acted upon.
                    mainThreadHandler.postDelayed(() -> statread = true, 3000);
                }

                public void onDeviceDisconnected() {}

                public void onDeviceConnectionFailed() {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
                    VSScan.this.finish();
                }
            });

            //Receive data from bluetooth device
            bt.setOnDataReceivedListener((data, message) -> {
                // Data is read only after the delay that follows connecting, so messages that
                // arrive right after the connection is made are dropped.
                if (statread) {
                    runstat(Objects.requireNonNull(message));
                }
            });
        }
    }

    @SuppressLint("Recycle")
    private void getelementtoscan(String libmandala) {
        //create / open sqlite database - get library
        SysDbHelperLibrary sysHelper = new SysDbHelperLibrary(this);
        SQLiteDatabase sysDb = null;
        Cursor ele = null;

        try {
            sysDb = sysHelper.getWritableDatabase();
            //create / open sqlite database - get all elements In library
            ele = sysDb.rawQuery("SELECT * FROM pattern WHERE lib_id LIKE ?" , new String[]{libmandala});
            while (ele != null && ele.moveToNext()) {
                String elekeyid = ele.getString(0);
                selectedElements.add(elekeyid);
            }
        }
        catch (Exception ignored) {}
        finally {
            if (ele != null) {
                ele.close();
            }

            if ((sysDb != null) && (sysDb.isOpen())) {
                sysDb.close();
            }
        }
    }

    private void runstat(String getc) {
        char stat = getc.charAt(0);

        if (!finishing) { //Prevent scan again
            //stop code = R
            if (stat == 'G') { //Alive and simulation or optimize
                this.scanstatus = true;
                Glide.with(VSScan.this).asGif().load(R.drawable.scngifgreen).into(gifImageView);
                runfunc();
            }
            else if (stat == 'B') { //Standby, but can be running
                // A standby signal counts as running only when levelscan is 0.
                this.scanstatus = levelscan == 0;
                Glide.with(VSScan.this).asGif().load(R.drawable.scngifblue).into(gifImageView);
                runfunc();
            }
            else if (stat == 'R') { //Device Stop
                this.scanstatus = false;
                Glide.with(VSScan.this).asGif().load(R.drawable.scngifred).into(gifImageView);
                runfunc();
            }
        }
        else {
            this.scanstatus = false; //update just to confirm it stop
        }
    }

    private void runfunc() { //false = stop, true = start
        if (scanstatus) {
            status.setText(getResources().getString(R.string.scanning));
            if (modescn == 0) {        //automode
                // A new scan starts only while i is 0. Repeated start signals during a scan are
                // ignored because i is already above 0.
                if (i == 0) {    //After stop from auto, then second scan else
                    if (secscan) {
                        elementscan(); //sec
                        SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.scanning));
                    }
                    else {
                        autoscanning(); //first
                        SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.prescan));
                    }
                }
            }
            else {        //knot mode
                if (i == 0) {
                    elementscan();
                }
            }
        }
        else {
            status.setText(getResources().getString(R.string.wait));
        }
    }

    private void clearblu() { //Clear bluetooth
        if (!mscan.equals("No device")) {
            bt.disconnect();
            bt.stopService();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainThreadHandler.removeCallbacksAndMessages(null);
        clearblu();
        threadPoolExecutor.shutdown();
        //Stop foreground service
        Intent svc = new Intent(this, SysBackgroundService.class);
        stopService(svc);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK){ //back button quit
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void autoscanning() {
        // The scan runs on a single background thread, so only one scan loop runs at a time.
        // Results are handed back to the main thread through mainThreadHandler.
        threadPoolExecutor.execute(() -> {  //Scanning by mandala library
            try { //option0 = default manual option1 = auto continue
                if (scanoption == 0){ //limited scan
                    // In limited mode the loop keeps running, without counting, while the device
                    // reports stop, and it resumes counting when scanstatus becomes true again. It
                    // ends when numscn picks have been made or the screen is destroyed.
                    while ((i < numscn) && !threadPoolExecutor.isShutdown()) {
                        if (scanstatus) { //When true continue, when false stop
                            scanFuncLib(); //function work here
                            i+=1;
                        }
                    }
                }
                else { //continue scan until device sends "R" only
                    // In continuous mode the loop ends as soon as the device reports 'R'. The
                    // total number of picks is then whatever i reached.
                    while (scanstatus && !threadPoolExecutor.isShutdown()) {
                        scanFuncLib(); //function work here
                        i+=1;
                    }
                }
            }
            catch (Exception ignored) {}

            if (!threadPoolExecutor.isShutdown()) {
                mainThreadHandler.post(this::updateafterscan); //end scan
            }
        });
    }

    private void updateafterscan() {
        // Once this is true, runfunc sends the next start signal to elementscan instead of
        // autoscanning.
        secscan = true; //For possibility next scans
        ArrayList<String> rst = findmostrepeat(mapall); //Sort the result
        ArrayList<Long> noscn = new ArrayList<>(); //check total scan for each library

        for (String y: rst) {
            noscn.add(mapall.get(y));
        }
        mapall.clear();

        if (!rst.isEmpty()) {
            // The same normalisation as the element scan: subtract the smallest count, then take
            // each value as a percentage of the largest. Libraries at 70% or more become the
            // targets for the second scan.
            Long setzero = noscn.get((noscn.size() - 1));
            noscn.replaceAll(y -> y - setzero); // Set "0" using lowest chance


            // If every count was equal, zeroval is 0. In that case every library scores 100, so
            // all of them are kept rather than dividing by zero.
            Long zeroval = noscn.get(0); //Make zero as referrer
            for (int r = 0; r < noscn.size(); r++) {
                Long poscpr = noscn.get(r);
                long pscr;
                if (zeroval != 0) {
                    pscr = ((poscpr * 100) / zeroval);
                }
                else {
                    pscr = 100;
                }
                if (pscr >= 70) {
                    // This adds to the field libtoscn, not to the local list of the same name read
                    // in onCreate.
                    libtoscn.add(rst.get(r));
                }
            }

            for (int b =0; b<libtoscn.size(); b++) { //Put all library found
                String libispec = libtoscn.get(b);
                getelementtoscan(libispec); //Same function as for manual scan
            }

            // After a short delay the state is reset to stopped, and i is set to 0. With secscan
            // already true, the next 'G' or 'B' from the device starts the element scan instead of
            // the library scan.
            mainThreadHandler.postDelayed(() -> { //Reset of status
                runstat("R");
                i = 0;
            }, 2000);
        }
        else {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void scanFuncLib() {
        // Each pass picks one enabled library at random and adds one to its count. An empty
        // libforfirstscn makes nextInt throw, which ends the loop through the ignored catch.
        String potsec = libforfirstscn.get(rand.nextInt(libforfirstscn.size()));
        Long buivalue = mapall.getOrDefault(potsec, 0L);
        long newvalue = 0;
        if (buivalue != null) {
            newvalue = buivalue;
        }
        mapall.put(potsec,newvalue + 1);
    }

    private void elementscan() {
        threadPoolExecutor.execute(() -> {  //Scanning by elements
            try { //option0 = default manual option1 = auto continue
                if (scanoption == 0){ //limited scan
                    while ((i < numscn) && !threadPoolExecutor.isShutdown()) {
                        if (scanstatus) { //When true continue, when false stop
                            scanFuncElement(); //function work here
                            i+=1;
                        }
                    }
                }
                else { //continue scan until device sends "R" only
                    while (scanstatus && !threadPoolExecutor.isShutdown()) {
                        scanFuncElement(); //function work here
                        i+=1;
                    }
                }
            }
            catch (Exception ignored) {}

            if (!threadPoolExecutor.isShutdown()) {
                mainThreadHandler.post(this::updateafterscanele);
            }
        });
    }

    private void updateafterscanele() { //Same as auto scan
        // Once this is set, runstat ignores any further device signals, so no scan can start again
        // after the results are built.
        finishing = true;
        status.setVisibility(View.GONE);
        Glide.with(VSScan.this).asGif().load(R.drawable.loadingww).into(gifImageView);

        ArrayList<String> rst = findmostrepeat(mapall);
        ArrayList<Long> noscn = new ArrayList<>();
        ArrayList<Long> valpos = new ArrayList<>();
        for (String y: rst) {
            noscn.add(mapall.get(y));
        }

        if (rst.isEmpty()) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        //narrow result down
        Long setzero = noscn.get(noscn.size() - 1);
        noscn.replaceAll(y -> y - setzero); // Set "0" using lowest chance

        //create new list containing perc scan >= 70%
        Long zeroval = noscn.get(0); //Make zero as referrer

        for (int r = 0; r < noscn.size(); r++) {
            Long poscpr = noscn.get(r);
            long pscr;
            if (zeroval != 0) {
                pscr = ((poscpr * 100) / zeroval);
            }
            else {
                pscr = 100;
            }
            if (pscr >= 70) { //keep only >= 70
                valpos.add(pscr);
            }
        }
        //end create new list

        //Cut the result
        if (rst.size() > valpos.size()) {
            rst = new ArrayList<>(rst.subList(0, valpos.size()));
        }

        // The percentages are passed to the result screen as a plain long array, in the same order
        // as resultele.
        long[] trkey = new long[valpos.size()]; //Pass to activity
        for (int u = 0; u < valpos.size(); u++) {
            trkey[u] = valpos.get(u);
        }

        //time calculation for result
        for (int r = 0; r < rst.size(); r++) {
            // The minutes and seconds come from the digit sum of the shifted count, not from the
            // count itself. For example, 1234 gives 1+2+3+4 = 10, which is 0 min 10 sec, and 98765
            // gives 35, which is 0 min 35 sec.
            String getval = String.valueOf(noscn.get(r));
            int sum = 0;

            for (int k = 0; k < getval.length(); k++) {
                sum += Character.getNumericValue(getval.charAt(k));
            }

            int minres = sum / 60;
            int secres = sum % 60;
            elementsmin.add(String.valueOf(minres));
            elementssec.add(String.valueOf(secres));
        }

        // The result screen is started after finish(). The activity stays usable until the current
        // main-thread callback returns.
        finish(); //End current activity

        Intent compres = new Intent(VSScan.this, VSScanResult.class);
        compres.putExtra("totalsc",i);
        compres.putStringArrayListExtra("resultele",rst);
        compres.putExtra("indexkey",trkey);
        compres.putStringArrayListExtra("min",elementsmin);
        compres.putStringArrayListExtra("sec",elementssec);
        startActivity(compres);
    }

    private void scanFuncElement() {
        // Each pass picks one element at random and adds one to its count. An empty
        // selectedElements makes nextInt throw, which ends the loop through the ignored catch.
        String potsec = selectedElements.get(rand.nextInt(selectedElements.size()));
        Long buivalue = mapall.getOrDefault(potsec, 0L);
        long newvalue = 0;
        if (buivalue != null) {
            newvalue = buivalue;
        }
        mapall.put(potsec,newvalue + 1);
    }

    /**
     * Returns the keys of the map ordered from the highest count to the lowest. Each count is read
     * through the map passed in, so that map must not change while the TreeMap is being filled.
     */
    private ArrayList<String> findmostrepeat(Map<String, Long> okay) {
        ValueComparator<String, Long> bvc= new ValueComparator<>(okay);
        Map<String, Long> sorted_map = new TreeMap<>(bvc);
        sorted_map.putAll(okay);
        return new ArrayList<>(sorted_map.keySet());
    }

    private static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {
        Map<K, V> map;

        public ValueComparator(Map<K, V> base) {
            this.map = base;
        }

        @Override
        public int compare(K a, K b) {
            // Sorts keys by their counts, highest first. If two keys have equal counts they are
            // ordered by key, so the TreeMap keeps both in the sorted result.
            int byValue = Objects.requireNonNull(map.get(b)).compareTo(map.get(a));        //high to low
            return byValue != 0 ? byValue : String.valueOf(a).compareTo(String.valueOf(b));
        }
    }
}

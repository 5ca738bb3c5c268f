/*
 * Connects over Bluetooth SPP to the saved device and then works through the library ids in
 * multilist one at a time, drawing random pattern values from each library while the device's
 * status messages allow and saving the tallies as temporary presets. When the connection opens,
 * the first library is loaded, and two seconds later one of four data listeners is installed,
 * chosen by scanoption and levelscan. The listener starts the matching AsyncTask. Its background
 * loop fills mapall, addtemp ranks and stores the result, and onPostExecute loads the next library
 * or opens P19MultiScanResult after the last one. The fields i, scanstatus, countlist, mapall and
 * the Fibonacci counters are shared by the listeners, the tasks and the database methods.
 * statepause marks deliberate exits so that onPause does not start a second return to P2Main.
 */
package com.nortatra.mandalastar;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class P18MultipleScan extends AppCompatActivity {
    /**
     * Library database handles; listtoscan and getnametoshow each create a new helper and close
     * the cursor and database in their finally blocks.
     */
    private SysDbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;
    /**
     * Preset database handles, opened again by listsavetodbtemp for every library that is saved.
     */
    private SysDbPreset helper_preset;
    private SQLiteDatabase sql_preset;
    private Cursor cursor_preset;
    private RelativeLayout layout;
    private TextView heading;
    private TextView status;

    /**
     * Language index 0 to 7; it picks the locale in onCreate and the name column in getnametoshow.
     */
    private int lang;
    /**
     * Scratch list used only inside listtoscan to build elementsarr, and cleared right after.
     */
    private ArrayList<String> ranelements = new ArrayList<>();

    private Dialog dialog;
    private BluetoothSPP bt;
    /**
     * Last G, B or R message received; the data listener writes it and the background loops read
     * it. It starts at "R", so nothing is picked until a G or B arrives.
     */
    private volatile String scanstatus = "R";
    /**
     * Pick counter and start gate in one. A task may start only while it is 1. doInBackground sets
     * it to 0 once a library is done, and onPostExecute sets it back to 1 only after the next
     * library is loaded. With numscn 640 the fixed-count loop runs from 1 to 639, making 639
     * picks.
     */
    private int i=1;
    /** The pick counter of the library being saved, written as its pre_total. */
    private int pretotal;
    /** The scan task last started, so that a new one starts only after it has finished. */
    private AsyncTask<String, Void, Void> scantask;

    /**
     * Pattern values of the current library, from column 0 of its rows; picks index it uniformly.
     */
    private String[] elementsarr;

    /**
     * Pick count per pattern value for the current library, cleared after each save.
     */
    private Map<String, Integer> mapall = new HashMap<>();
    /**
     * Counts of mapall as strings, in ranked order, built by addtemp.
     */
    private ArrayList<String> indexkeylist = new ArrayList<>();

    /**
     * Tally of the current Fibonacci batch only.
     */
    private Map<String, Integer> mapfibo = new HashMap<>();
    /**
     * fiboint counts picks in the batch, fibo1 and fibo2 hold the last two terms, and fobovalue is
     * the batch length. They reset to 0, 0, 1, 1 after each library.
     */
    private int fiboint=0;
    private int fibo1=0;
    private int fibo2=1;
    private int fobovalue = 1;
    /**
     * Loop bound for the two fixed-count tasks; default 640.
     */
    private int numscn;
    /**
     * Together with levelscan, selects one of four scan modes in onDeviceConnected.
     */
    private int scanoption;
    /**
     * 1 or 2 from the intent (default 1); it chooses the heading text and colorscan or colorscan2,
     * and it is passed to every screen started from here.
     */
    private int devtype;
    /**
     * Only the value 1 turns on random laser values; any other value stores "1" for every entry.
     */
    private int color;
    /**
     * Device name given to autoConnect; the value "No device" makes clearblu skip stopping the
     * service.
     */
    private String mscan;
    private int levelscan;
    private int sig;
    /**
     * Counts messages other than G, B or R over the whole screen; a valid message does not reset
     * it.
     */
    private int noresponse;

    /**
     * Library ids from the intent; countlist indexes the one being scanned.
     */
    private String[] multilist;
    private int countlist = 0;
    /**
     * Laser values, one per ranked entry, parallel to the arrays passed to listsavetodbtemp.
     */
    private String[] collist;
    private ArrayList<String> colorlist = new ArrayList<>();
    /**
     * Tally shared by colorscan and colorscan2, each of which clears it first.
     */
    private Map<String, Integer> mapcol = new HashMap<String, Integer>();

    /**
     * 0 while the screen is shown; set to 1 before each deliberate finish so onPause does not act.
     */
    private int statepause = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Permits every operation on the main thread, where listtoscan and getnametoshow run their
        // database queries from the listener and from onPostExecute.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Keeps the screen on for the length of a scan.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences pres = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        lang = pres.getInt("language", 0);
        scanoption = pres.getInt("scanoption", 0);
        levelscan = pres.getInt("levelscan", 0);
        numscn = pres.getInt("numscn",640);
        color = pres.getInt("color", 0);
        sig = pres.getInt("sig", 45);
        mscan = pres.getString("mscan", "No device");
        // The locale is chosen from lang; a value outside 0 to 7 leaves the Configuration locale
        // unset.
        Configuration config =new Configuration();
        if(lang==0) {
            config.locale = Locale.ENGLISH;
        }else if(lang==1){
            config.locale = Locale.CHINESE;
        }else if(lang==2){
            config.locale = Locale.JAPANESE;
        }else if(lang==3){
            config.locale = new Locale("ru", "RU");
        }else if(lang==4){
            config.locale = new Locale("hu", "HU");
        }else if(lang==5){
            config.locale = new Locale("zh", "TW");
        }else if(lang==6){
            config.locale = new Locale("fr", "FR");
        }else if(lang==7){
            config.locale = new Locale("de", "DE");
        }
        // Applied before setContentView, so the inflated layout and later getString calls use the
        // chosen language.
        getResources().updateConfiguration(config, null);

        setContentView(R.layout.activity_mscanprocess);

        // This local Intent named i hides the int field i inside onCreate only.
        Intent i=getIntent();
        devtype = i.getIntExtra("devtype",1);

        // onDeviceConnected reads multilist[0], so the extra must hold at least one id.
        multilist = i.getStringArrayExtra("multilist");

        // Not cancelable by touch or back; it covers the connection attempt and the three-second
        // exit delays.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        heading = (TextView) findViewById(R.id.headscanning);

        // For a devtype other than 1 or 2 the heading keeps its layout text until a library name
        // replaces it.
        if (devtype == 1) {
            heading.setText(getResources().getString(R.string.mscan) + ": " + getResources().getString(R.string.app_namerain));
        } else if (devtype == 2) {
            heading.setText(getResources().getString(R.string.mscan) + ": " + getResources().getString(R.string.app_namevn));
        }

        status = (TextView) findViewById(R.id.status);

        ImageButton imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
        // Exit button: Bluetooth closes at once, and after 3000 ms the dialog closes and P2Main
        // starts with devtype.
        imageButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                clearblu();
                dialog.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        // Set before finish so that onPause, which runs as the screen leaves, does
                        // not start P2Main again.
                        statepause = 1;
                        finish();
                        Intent intent = new Intent(P18MultipleScan.this,P2Main.class);
                        intent.putExtra("devtype",devtype);
                        overridePendingTransition(R.anim.no_change, R.anim.no_change);
                        startActivity(intent);
                    }
                }, 3000);
            }
        });


        layout = (RelativeLayout) findViewById(R.id.layourc);

        // Shown during the connection attempt; onDeviceConnected dismisses it, and a failed
        // connection leaves it up through the exit delay.
        dialog.show();
        bt = new BluetoothSPP(this);
        bt.setupService();
        bt.startService(false);
        // Connects to the device saved under mscan; the listener set next reacts to the outcome.
        bt.autoConnect(mscan);
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            public void onDeviceConnected(String name, String address) {
                dialog.dismiss();

                // Heading shows the first library's name in the current language.
                String nametoshow = getnametoshow(multilist[countlist]);
                heading.setText(nametoshow);

                // Loads elementsarr for the first library before any scan listener exists, so the
                // first task has values to pick from.
                listtoscan();

                // The listener is installed 2000 ms later, and messages before then are not
                // handled. A scanoption or levelscan other than 0 or 1 installs no listener at
                // all.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if(scanoption==0 && levelscan==0){
                            scanQ1();
                        }else if(scanoption==0 && levelscan==1){
                            scanQ2();
                        }else if(scanoption==1 && levelscan==0){
                            scan3();
                        }else if(scanoption==1 && levelscan==1){
                            scan4();
                        }
                    }
                }, 2000);
            }
            public void onDeviceDisconnected() {}
            // On failure Bluetooth closes, a toast shows, and after 3000 ms the screen returns to
            // P2Main.
            public void onDeviceConnectionFailed() {
                clearblu();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        statepause = 1;
                        finish();
                        Intent intent = new Intent(P18MultipleScan.this,P2Main.class);
                        intent.putExtra("devtype",devtype);
                        overridePendingTransition(R.anim.no_change, R.anim.no_change);
                        startActivity(intent);
                    }
                }, 3000);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice),Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fixed-count mode in which both G and B count as scanning. Every message updates the text and
     * background, and every G or B tries to start scanQprocess1.
     */
    private void scanQ1(){
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                if(message.equals("G")){
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus="G";
                }else if(message.equals("B")){
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus="B";
                }else if(message.equals("R")){
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus="R";
                }else{
                    // Any other message keeps the previous scanstatus and only counts toward the
                    // limit.
                    noresponse++;
                }
                if(scanstatus.equals("R")) {
                } else {
                    // The listener fires on every message, so this gate stops a second task from
                    // starting while one runs or while the next library is still loading.
                    if (i==1 && (scantask==null || scantask.getStatus()==AsyncTask.Status.FINISHED)){
                        scantask = new scanQprocess1();
                        scantask.execute();
                    }
                }
                // Checked with ==, so the exit runs once, when the hundredth unrecognized message
                // arrives.
                if(noresponse==100){
                    clearblu();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice),Toast.LENGTH_SHORT).show();
                    statepause = 1;
                    finish();
                    // This local Intent named i hides the int field i within this block.
                    Intent i = new Intent(P18MultipleScan.this, P2Main.class);
                    i.putExtra("devtype",devtype);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Like scanQ1, except that B shows the wait text and only G starts scanQprocess2.
     */
    private void scanQ2(){
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                if(message.equals("G")){
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus="G";
                }else if(message.equals("B")){
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus="B";
                }else if(message.equals("R")){
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus="R";
                }else{
                    noresponse++;
                }
                if(scanstatus.equals("G")){
                    if (i==1 && (scantask==null || scantask.getStatus()==AsyncTask.Status.FINISHED)){
                        scantask = new scanQprocess2();
                        scantask.execute();
                    }
                } else {
                }
                if(noresponse==100){
                    clearblu();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice),Toast.LENGTH_SHORT).show();
                    statepause = 1;
                    finish();
                    Intent i = new Intent(P18MultipleScan.this, P2Main.class);
                    i.putExtra("devtype",devtype);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Math.random() is below 1, so the index falls within 0 to length minus 1. Each call adds one
     * pick to mapall.
     */
    private void scanfunctionQ() {
        String text = elementsarr[(int) (Math.random() * elementsarr.length)];
        if(mapall.containsKey(text)){
            mapall.put(text,mapall.get(text)+1);
        }else{
            mapall.put(text,1);
        }
    }

    /**
     * Open-ended mode: scanprocess3 picks in Fibonacci batches for as long as the status is not R.
     */
    private void scan3() {
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                if(message.equals("G")){
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus="G";
                }else if(message.equals("B")){
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus="B";
                }else if(message.equals("R")){
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus="R";
                }else{
                    noresponse++;
                }
                if(scanstatus.equals("R")) {
                }else {
                    if (i==1 && (scantask==null || scantask.getStatus()==AsyncTask.Status.FINISHED)){
                        scantask = new scanprocess3();
                        scantask.execute();
                    }
                }
                if(noresponse==100){
                    clearblu();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice),Toast.LENGTH_SHORT).show();
                    statepause = 1;
                    finish();
                    Intent i = new Intent(P18MultipleScan.this, P2Main.class);
                    i.putExtra("devtype",devtype);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Like scan3, but picking runs only while the status stays G.
     */
    private void scan4() {
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                if(message.equals("G")){
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus="G";
                }else if(message.equals("B")){
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus="B";
                }else if(message.equals("R")){
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus="R";
                }else{
                    noresponse++;
                }
                if(scanstatus.equals("G")) {
                    if (i==1 && (scantask==null || scantask.getStatus()==AsyncTask.Status.FINISHED)){
                        scantask = new scanprocess4();
                        scantask.execute();
                    }
                } else {
                }
                if(noresponse==100){
                    clearblu();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice),Toast.LENGTH_SHORT).show();
                    statepause = 1;
                    finish();
                    Intent i = new Intent(P18MultipleScan.this, P2Main.class);
                    i.putExtra("devtype",devtype);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Runs the picks for one library in the background, then saves them and advances countlist.
     */
    private class scanQprocess1 extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... arg0) {
            // While the status is R the loop spins without picking or sleeping, until numscn is
            // reached or the task is cancelled.
            while (i < numscn && !isCancelled()) {
                if(!scanstatus.equals("R")) {
                    scanfunctionQ();
                    i++;
                }
            }
            // Stores the final counter: with numscn 640 it ends at 640 after 639 picks, and 640 is
            // written as pre_total.
            pretotal=i;
            // Closes the start gate, so later messages start nothing until onPostExecute reopens
            // it.
            i=0;
            addtemp();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cleared only after addtemp has saved. countlist is raised last because
            // listsavetodbtemp looks up the name through multilist[countlist].
            indexkeylist.clear();
            mapall.clear();
            countlist++;
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread. If ids remain, the next library is loaded before i=1
            // reopens the gate, and the next accepted message starts a new task. Otherwise
            // Bluetooth closes and P19MultiScanResult opens with sound 1.
            if(countlist<multilist.length){
                String nametoshow = getnametoshow(multilist[countlist]);
                heading.setText(nametoshow);
                listtoscan();
                i=1;
            }else{
                clearblu();
                statepause = 1;
                finish();
                Intent i = new Intent(P18MultipleScan.this, P19MultiScanResult.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                i.putExtra("devtype",devtype);
                i.putExtra("sound",1);
                startActivity(i);
            }
        }
    }

    /**
     * Same flow as scanQprocess1, except that picks happen only while the status is G.
     */
    private class scanQprocess2 extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... arg0) {
            while (i < numscn && !isCancelled()) {
                if(scanstatus.equals("G")) {
                    scanfunctionQ();
                    i++;
                }
            }
            pretotal=i;
            i=0;
            addtemp();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            indexkeylist.clear();
            mapall.clear();
            countlist++;
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            if(countlist<multilist.length){
                String nametoshow = getnametoshow(multilist[countlist]);
                heading.setText(nametoshow);
                listtoscan();
                i=1;
            }else{
                clearblu();
                statepause = 1;
                finish();
                Intent i = new Intent(P18MultipleScan.this, P19MultiScanResult.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                i.putExtra("devtype",devtype);
                i.putExtra("sound",1);
                startActivity(i);
            }
        }
    }

    /**
     * Same save-and-advance flow as scanQprocess1, but the picks go through fiboscan.
     */
    private class scanprocess3 extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... arg0) {
            // There is no fixed pick count here. Picking continues until the device reports R (or
            // the screen is destroyed), so the total depends on how long the signal lasts.
            while (!scanstatus.equals("R") && !isCancelled()) {
                fiboscan();
                i++;
            }
            // pretotal is the number of picks plus one, because i started at 1: ten picks give 11.
            // Picks in an unfinished batch count here but never reach mapall.
            pretotal=i;
            i=0;
            addtemp();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            indexkeylist.clear();
            mapall.clear();
            // Fibonacci state resets so the next library begins again with a batch of one.
            mapfibo.clear();
            fiboint=0;
            fibo1=0;
            fibo2=1;
            fobovalue=1;
            countlist++;
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            if(countlist<multilist.length){
                String nametoshow = getnametoshow(multilist[countlist]);
                heading.setText(nametoshow);
                listtoscan();
                i=1;
            }else{
                clearblu();
                statepause = 1;
                finish();
                Intent i = new Intent(P18MultipleScan.this, P19MultiScanResult.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                i.putExtra("devtype",devtype);
                i.putExtra("sound",1);
                startActivity(i);
            }
        }
    }

    /**
     * Like scanprocess3, but the loop runs only while the status is G.
     */
    private class scanprocess4 extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... arg0) {
            while (scanstatus.equals("G") && !isCancelled()) {
                fiboscan();
                i++;
            }
            pretotal=i;
            i=0;
            addtemp();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            indexkeylist.clear();
            mapall.clear();
            mapfibo.clear();
            fiboint=0;
            fibo1=0;
            fibo2=1;
            fobovalue=1;
            countlist++;
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            if(countlist<multilist.length){
                String nametoshow = getnametoshow(multilist[countlist]);
                heading.setText(nametoshow);
                listtoscan();
                i=1;
            }else{
                clearblu();
                statepause = 1;
                finish();
                Intent i = new Intent(P18MultipleScan.this, P19MultiScanResult.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                i.putExtra("devtype",devtype);
                i.putExtra("sound",1);
                startActivity(i);
            }
        }
    }

    // Picks collected in batches of Fibonacci length; each batch's most frequent pick is added to mapall
    private void fiboscan() {
        // Batch lengths run 1, 1, 2, 3, 5, 8: starting from fobovalue 1, fibo1 0 and fibo2 1, each
        // finished batch sets fobovalue to fibo1 plus fibo2 and shifts the pair.
        fiboint++;
        String text = elementsarr[(int) (Math.random() * elementsarr.length)];
        if(mapfibo.containsKey(text)){
            mapfibo.put(text,mapfibo.get(text)+1);
        }else{
            mapfibo.put(text,1);
        }
        if(fiboint==fobovalue){
            fobovalue = fibo1 + fibo2;
            fibo1 = fibo2;
            fibo2 = fobovalue;
            // The winner is the first key in the ranking, so equal counts go to the smaller key.
            // For a batch A, B, A, the value A gets 2 added to mapall.
            String[] strArrfibo = findmostrepeat(mapfibo);
            int fibovalue = mapfibo.get(strArrfibo[0]);
            if(strArrfibo!=null) {
                if(mapall.containsKey(strArrfibo[0])){
                    mapall.put(strArrfibo[0], mapall.get(strArrfibo[0])+fibovalue);
                }else{
                    mapall.put(strArrfibo[0], fibovalue);
                }
            }
            // Clearing the tally and the counter starts the next, longer batch.
            mapfibo.clear();
            fiboint = 0;
        }
    }

    // Orders keys by descending map value, and equal values by key
    private static class ValueComparator <K , V extends Comparable < V > > implements Comparator < K > {
        /**
         * Holds the map itself, not a copy, and looks values up on every compare, so every
         * compared key must be present in it.
         */
        Map<K , V> map;
        public ValueComparator (Map < K , V > map) {
            this .map = map;
        }
        public int compare (K o1 , K o2) {
            int byValue = map.get(o2).compareTo(map.get(o1));
            // The key tie-break keeps compare from returning 0 for distinct keys with equal
            // counts; a TreeMap would otherwise treat them as one key and drop one.
            return byValue != 0 ? byValue : String.valueOf(o1).compareTo(String.valueOf(o2));
        }
    }

    /**
     * Returns the keys sorted by descending count; keys with equal counts come in key order. An
     * empty map gives an empty array.
     */
    private String[] findmostrepeat(Map < String, Integer > mappat){
        String[] strArr = null;
        ValueComparator myvc = new ValueComparator<>(mappat);
        // Each putAll insert is ordered by the comparator, so keySet gives the ranking: {A=3, B=5,
        // C=3} becomes [B, A, C].
        Map<String, Integer> sorted_map = new TreeMap<String, Integer>(myvc);
        sorted_map.putAll(mappat);
        strArr = new ArrayList<String>(sorted_map.keySet()).toArray(new String[]{});
        return strArr;
    }

    /**
     * Replaces elementsarr with column 0 of every pattern row whose lib_id matches the current id.
     * SQLite LIKE without wildcards compares ASCII letters without regard to case.
     */
    private void listtoscan(){
        helper_library = new SysDbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM 'pattern' WHERE lib_id LIKE ?", new String[]{String.valueOf(multilist[countlist])});
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    ranelements.add(cursor_library.getString(0));
                } while (cursor_library.moveToNext());
            }
        }  catch (SQLiteException e) {
        }finally {
            cursor_library.close();
            sql_library.close();
        }
        // Ends up empty when no rows match or the query throws SQLiteException.
        elementsarr = ranelements.toArray(new String[]{});
        ranelements.clear();
    }

    /**
     * Ranks mapall, turns each count into a string, picks a laser value per entry and saves them
     * all.
     */
    private void addtemp(){
        String[] strArr = findmostrepeat(mapall);
        for (int i = 0; i < strArr.length; i++) {
            String index = Integer.toString(mapall.get(strArr[i]));
            indexkeylist.add(index);
        }
        String[] strArrindex = indexkeylist.toArray(new String[]{});
        colorlist.clear();
        // The laser value comes from colorscan for devtype 1 and colorscan2 for devtype 2, each
        // called with the entry's count; inside these loops the local String color hides the
        // field.
        if(color==1 && devtype==1){
            for (int i = 0; i < strArrindex.length; i++) {
                String color = colorscan(Integer.valueOf(strArrindex[i]));
                colorlist.add(color);
            }
        }else if(color==1 && devtype==2){
            for (int i = 0; i < strArrindex.length; i++) {
                String color = colorscan2(Integer.valueOf(strArrindex[i]));
                colorlist.add(color);
            }
        }else{
            for (int i = 0; i < strArrindex.length; i++) {
                colorlist.add("1");
            }
        }
        collist = colorlist.toArray(new String[]{});
        listsavetodbtemp(strArr,strArrindex);
    }

    /**
     * Writes one temp_presets row with the name, pretotal and "Unsave", then one temp_presetpat
     * row per ranked entry carrying its pattern, count and laser value.
     */
    private void listsavetodbtemp(String[] strArr, String[] index){
        ArrayList<String> ranpa = new ArrayList<>();
        ArrayList<String> ranpa2 = new ArrayList<>();
        // index, strArr and collist all come from the same ranking in addtemp, so they have equal
        // lengths.
        for (int i = 0; i < index.length; i++) {
            ranpa.add(strArr[i]);
            ranpa2.add(index[i]);
        }
        String[] strArr2 = ranpa.toArray(new String[]{});
        String[] strArrind= ranpa2.toArray(new String[]{});
        // countlist still points at the library just scanned, since doInBackground raises it only
        // after addtemp.
        String nametoshow = getnametoshow(multilist[countlist]);

        helper_preset = new SysDbPreset(this);
        sql_preset = helper_preset.getWritableDatabase();
        ContentValues values_cname = new ContentValues();
        values_cname.put("pre_name", nametoshow);
        values_cname.put("pre_total", pretotal);
        values_cname.put("pre_savestat", "Unsave");
        sql_preset.insert("temp_presets", null, values_cname);

        // The last row's id is the preset just inserted
        int presetid = 0;
        try {
            cursor_preset = sql_preset.rawQuery("SELECT * FROM 'temp_presets'", null);
            cursor_preset.moveToFirst();
            if (cursor_preset != null && cursor_preset.moveToFirst()) {
                do {
                    presetid = cursor_preset.getInt(0);
                } while (cursor_preset.moveToNext());
            }
        } catch (SQLiteException e) {
        }

        // Each child row gets the pre_id found above, in ranked order, with the highest count
        // first.
        for (int i = 0; i < strArr2.length; i++) {
            ContentValues values_b = new ContentValues();
            values_b.put("pre_id", presetid);
            values_b.put("prepat_patid", strArr2[i]);
            values_b.put("prepat_scan", strArrind[i]);
            values_b.put("prepat_laser", collist[i]);
            sql_preset.insert("temp_presetpat", null, values_b);
        }
    }

    /**
     * Returns the column chosen by lang, column 1 for lang 0 up to column 8 for lang 7, from the
     * last matching library_name row. It returns null when no row matches or lang is outside 0 to
     * 7.
     */
    private String getnametoshow(String nametsv){
        String nametoshow = null;
        helper_library = new SysDbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM 'library_name' WHERE lib_id LIKE ?", new String[]{String.valueOf(nametsv)});
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    if(lang==0) {
                        nametoshow = cursor_library.getString(1);
                    }else if(lang==1){
                        nametoshow = cursor_library.getString(2);
                    }else if(lang==2){
                        nametoshow = cursor_library.getString(3);
                    }else if(lang==3){
                        nametoshow = cursor_library.getString(4);
                    }else if(lang==4){
                        nametoshow = cursor_library.getString(5);
                    }else if(lang==5){
                        nametoshow = cursor_library.getString(6);
                    }else if(lang==6){
                        nametoshow = cursor_library.getString(7);
                    }else if(lang==7){
                        nametoshow = cursor_library.getString(8);
                    }
                } while (cursor_library.moveToNext());
            }
        }  catch (SQLiteException e) {
        }finally {
            cursor_library.close();
            sql_library.close();
        }
        return nametoshow;
    }

    /**
     * Stops the service and disconnects only when a device name was saved.
     */
    private void clearblu(){
        if(!mscan.equals("No device")) {
            bt.stopService();
            bt.disconnect();
        }
    }

    /**
     * Draws total random values from 1 to 7 and returns the most frequent one, with ties going to
     * the smaller string. A total of 0 returns "1"; draws of 4, 2, 4 return "4".
     */
    private String colorscan(int total){
        mapcol.clear();
        String[] strArrcol = {"1","2","3","4","5","6","7"};
        for (int i=0; i< total; i++){
            // A new Random is created for every draw.
            String text = strArrcol[new Random().nextInt(strArrcol.length)];
            if(mapcol.containsKey(text)){
                mapcol.put(text,mapcol.get(text)+1);
            }else{
                mapcol.put(text,1);
            }
        }
        String colorscan = "1";
        String[] strArr = findmostrepeat(mapcol);
        if(strArr.length!=0){
            colorscan = strArr[0];
        }
        return colorscan;
    }

    /**
     * Same as colorscan, but it draws from the three values 1 to 3.
     */
    private String colorscan2(int total){
        mapcol.clear();
        String[] strArrcol = {"1","2","3"};
        for (int i=0; i< total; i++){
            String text = strArrcol[new Random().nextInt(strArrcol.length)];
            if(mapcol.containsKey(text)){
                mapcol.put(text,mapcol.get(text)+1);
            }else{
                mapcol.put(text,1);
            }
        }
        String colorscan = "1";
        String[] strArr = findmostrepeat(mapcol);
        if(strArr.length!=0){
            colorscan = strArr[0];
        }
        return colorscan;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes Bluetooth and waits 3 seconds before returning to the main screen. The event
        // is consumed, as in P13PreScan.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearblu();
            dialog.show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    dialog.dismiss();
                    // Set before finish for the same reason as at the exit button, so onPause
                    // leaves the P2Main start to this runnable.
                    statepause = 1;
                    finish();
                    Intent intent = new Intent(P18MultipleScan.this,P2Main.class);
                    intent.putExtra("devtype",devtype);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(intent);
                }
            }, 3000);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A scan that no device message ends any more is cancelled with the screen.
        if (scantask != null) {
            scantask.cancel(true);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // A pause with statepause still 0 means the screen was left some other way, so Bluetooth
        // closes and P2Main starts at once.
        if(statepause==0) {
            clearblu();
            finish();
            Intent i = new Intent(P18MultipleScan.this, P2Main.class);
            i.putExtra("devtype", devtype);
            overridePendingTransition(R.anim.no_change, R.anim.no_change);
            startActivity(i);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rearms onPause each time the screen comes back to the front.
        statepause = 0;
    }
}

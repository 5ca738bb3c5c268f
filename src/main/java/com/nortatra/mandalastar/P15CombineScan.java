/*
 * Runs a Bluetooth-driven random scan over a list of element names passed in by the starting
 * Intent, then opens the result screen with those names ranked by how often they were drawn.
 * onCreate applies the saved language and scan settings and connects to the saved device. Once
 * connected, one of four data listeners, chosen by scanoption and levelscan, turns the device's G,
 * B and R messages into scanstatus, which a background AsyncTask polls while it draws. Draws
 * either count straight into mapall for a fixed number of rounds, or, through fiboscan, add the
 * winner of each Fibonacci-sized batch to mapall for as long as the device keeps the status up.
 * When the task ends, onPostExecute ranks mapall, attaches a count and a color code to each name
 * and hands everything to P16CombineScanResult; statpause tells these deliberate exits apart from
 * an outside pause, which sends the user back to P2Main.
 */
package com.nortatra.mandalastar;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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

public class P15CombineScan extends AppCompatActivity {


    /**
     * Loading popup, shown while connecting and during the 3-second delayed returns to P2Main.
     */
    private Dialog dialog;
    private TextView status;
    private RelativeLayout layout;
    private BluetoothSPP bt;
    /**
     * Set to 1 once the device reports a connection.
     */
    private int connectstat = 0;
    /**
     * 0 lets both G and B drive a scan, 1 lets only G; read from preferences, default 0.
     */
    private int levelscan;
    /**
     * 0 selects the fixed-count draw (scanQ1 or scanQ2), 1 the Fibonacci batches (scan3 or scan4).
     */
    private int scanoption;
    /**
     * From the Intent extra, default 1; picks the header text and the color routine (1 gives seven
     * codes, 2 gives three).
     */
    private int devtype;
    /**
     * Upper bound for i in the fixed-count modes; the default 640 gives 639 draws, because i
     * starts at 1.
     */
    private int numscn;
    /**
     * When 1, each ranked name gets a random color code, otherwise the fixed code "1".
     */
    private int color;
    private int sig;
    /**
     * Name passed to autoConnect; the default "No device" also makes clearblu skip stopping the
     * service.
     */
    private String mscan;
    private String[] elementsarr;
    /**
     * Index 0 to 7 into the locale chain in onCreate.
     */
    private int lang;
    /**
     * 0 while the screen is in front; every deliberate exit sets it to 1 before finish, so onPause
     * does not start P2Main a second time.
     */
    private int statpause = 0;
    /**
     * Last of G, B or R sent by the device, written by the data listener and polled by the
     * background loop; volatile so the loop sees each new value. Starting at "R" means nothing is
     * counted before the first message.
     */
    private volatile String scanstatus = "R";
    /**
     * Draw counter starting at 1, shared by the listener and the task; a task is started only
     * while it is still 1, and its final value goes to the result screen as "i".
     */
    private int i = 1;
    /** The scan task last started, so that a new one starts only after it has finished. */
    private AsyncTask<String, Void, Void> scantask;
    /**
     * Count of messages that were none of G, B or R; the hundredth one ends the screen.
     */
    private int noresponse;

    /**
     * Total count per name; this is the map that gets ranked for the result.
     */
    private Map<String, Integer> mapall = new HashMap<>();
    /**
     * Counts as strings in rank order, index-aligned with the ranked names.
     */
    private ArrayList<String> indexkeylist = new ArrayList<>();

    //fibos value
    private Map<String, Integer> mapfibo = new HashMap<>();
    /**
     * Draws taken in the current Fibonacci batch.
     */
    private int fiboint = 0;
    /**
     * fibo1 and fibo2 are the last two Fibonacci terms; together they make batch sizes run 1, 1,
     * 2, 3, 5, 8.
     */
    private int fibo1 = 0;
    private int fibo2 = 1;
    /**
     * Size the current batch must reach before it is closed.
     */
    private int fobovalue = 1;


    /**
     * Color code last computed, overwritten for each ranked name.
     */
    private String colscn;
    /**
     * Color codes, index-aligned with indexkeylist.
     */
    private ArrayList<String> addcolor = new ArrayList<>();
    /**
     * Scratch counts for colorscan and colorscan2, cleared at the start of each call.
     */
    private Map<String, Integer> mapcol = new HashMap<>();


    /**
     * Reads the settings, applies the locale, builds the screen and starts the connection; the
     * scan itself begins only from the connection listener, 2 seconds after the device connects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts every StrictMode thread check on the main thread, so disk or network work done
        // there is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Keeps the display on for the length of the scan.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang= pref.getInt("language", 0);
        scanoption= pref.getInt("scanoption", 0);
        levelscan= pref.getInt("levelscan", 0);
        numscn= pref.getInt("numscn", 640);
        color= pref.getInt("color", 0);
        sig= pref.getInt("sig", 45);
        mscan= pref.getString("mscan", "No device");
        // Languages 0 to 7 each map to a locale; any other value leaves the new Configuration's
        // locale as constructed.
        Configuration config = new Configuration();
        if(lang == 0) {
            config.locale = Locale.ENGLISH;
        }
        else if(lang == 1) {
            config.locale = Locale.CHINESE;
        } else if(lang == 2) {
            config.locale = Locale.JAPANESE;
        }
        else if(lang == 3) {
            Locale locale = new Locale("ru", "RU");
            config.locale = locale;
        } else if(lang == 4) {
            Locale locale = new Locale("hu", "HU");
            config.locale = locale;
        }
        else if(lang == 5) {
            Locale locale = new Locale("zh", "TW");
            config.locale = locale;
        } else if(lang == 6) {
            Locale locale = new Locale("fr", "FR");
            config.locale = locale;
        }else if(lang == 7) {
            Locale locale = new Locale("de", "DE");
            config.locale = locale;
        }
        // Applied before setContentView, so the layout and every later getString use the chosen
        // language.
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_mscanprocess);
        Intent intent = getIntent();
        devtype = intent.getIntExtra("devtype",1);
        // Every draw indexes this array, so it must be non-null and non-empty.
        elementsarr = intent.getStringArrayExtra("combielement");
        dialog = new Dialog(P15CombineScan.this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        // Together with setCancelable(false), only code can close the popup.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        TextView headscan = (TextView) findViewById(R.id.headscanning);
        // Values of devtype other than 1 or 2 leave the header text as the layout sets it.
        if(devtype==1)  headscan.setText(getResources().getString(R.string.mscan)+": "+getResources().getString(R.string.app_namerain));
        else if(devtype==2)headscan.setText(getResources().getString(R.string.mscan)+": "+getResources().getString(R.string.app_namevn));
        status = (TextView) findViewById(R.id.status);
        ImageButton sreback = (ImageButton) findViewById(R.id.imageButton1);
        // Disconnects at once, then shows the popup and returns to P2Main after 3 seconds.
        sreback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                clearblu();
                dialog.show();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        // Set before finish so that the onPause this triggers does not start
                        // P2Main again.
                        statpause=1;
                        finish();
                        Intent intent = new Intent(P15CombineScan.this, P2Main.class);
                        intent.putExtra("devtype",devtype);
                        overridePendingTransition(R.anim.no_change, R.anim.no_change);
                        startActivity(intent);
                    }
                }, 3000);
            }
        });
        layout = (RelativeLayout) findViewById(R.id.layourc);
        // Stays up until onDeviceConnected dismisses it or the failure path does.
        dialog.show();
        bt = new BluetoothSPP(this);
        bt.setupService();
        bt.startService(false);
        // Connects by the saved device name.
        bt.autoConnect(mscan);
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            public void onDeviceConnected(String name, String address) {
                dialog.dismiss();
                connectstat = 1;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // scanoption 0 with levelscan 0 counts on G or B; 0 with 1 only on G; 1
                        // with 0 uses Fibonacci batches on G or B; 1 with 1 uses Fibonacci batches
                        // only on G. Any other pair installs no listener.
                        if(scanoption==0&&levelscan==0){
                            scanQ1();
                        }else if(scanoption==0&&levelscan==1){
                            scanQ2();
                        } else if(scanoption==1&&levelscan==0){
                            scan3();
                        }else if(scanoption==1&&levelscan==1){
                            scan4();
                        }

                    }
                }, 2000);

            }

            // A dropped connection changes nothing here; scanstatus keeps its last value.
            public void onDeviceDisconnected() {
            }

            public void onDeviceConnectionFailed() {
                clearblu();
                // The toast shows at once, while the return to P2Main waits 3 seconds.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        statpause=1;
                        finish();
                        Intent intent = new Intent(P15CombineScan.this, P2Main.class);
                        intent.putExtra("devtype",devtype);
                        overridePendingTransition(R.anim.no_change, R.anim.no_change);
                        startActivity(intent);
                    }
                }, 3000);
                Toast toast = Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.failtoconnectdevice),
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }


    /**
     * Installs the listener for fixed-count mode where G and B both count as scanning and R
     * pauses.
     */
    private void scanQ1(){
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                if(message.equals("G")) {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus = "G";
                }else if(message.equals("B")) {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus = "B";
                }else if(message.equals("R")) {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus = "R";
                }
                else {
                    // Unknown messages leave scanstatus unchanged and only add to the failure
                    // count.
                    noresponse++;
                }

                if(!scanstatus.equals("R")){
                    // Because the fixed-count loop ends only when i reaches numscn, i is never 1
                    // again after the first draw, so at most one counting task is started per
                    // screen.
                    if (i==1 && (scantask==null || scantask.getStatus()==AsyncTask.Status.FINISHED)){
                        scantask = new scanQprocess1();
                        scantask.execute();
                    }
                }
                // The equality test fires once, on the hundredth unknown message; later ones just
                // keep counting past it.
                if(noresponse==100){
                    clearblu();
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.failtoconnectdevice),
                            Toast.LENGTH_SHORT);
                    toast.show();
                    statpause=1;
                    finish();
                    Intent intent = new Intent(P15CombineScan.this, P2Main.class);
                    intent.putExtra("devtype",devtype);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(intent);
                }
            }
        });
    }


    /**
     * Same as scanQ1, except that B now shows the wait text and only G starts or continues
     * drawing.
     */
    private void scanQ2(){
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {

                if(message.equals("G")) {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus = "G";
                }else if(message.equals("B")) {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus = "B";
                }else if(message.equals("R")) {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus = "R";
                }
                else {
                    noresponse++;
                }

                // Only G starts the task; B and R both hold it.
                if(scanstatus.equals("G")){
                    if (i==1 && (scantask==null || scantask.getStatus()==AsyncTask.Status.FINISHED)){
                        scantask = new scanQprocess2();
                        scantask.execute();
                    }
                }
                if(noresponse==100){
                    clearblu();
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.failtoconnectdevice),
                            Toast.LENGTH_SHORT);
                    toast.show();
                    statpause=1;
                    finish();
                    Intent intent = new Intent(P15CombineScan.this, P2Main.class);
                    intent.putExtra("devtype",devtype);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(intent);
                }
            }
        });
    }


    /**
     * One fixed-mode draw: picks a uniform index into elementsarr and adds one to that name in
     * mapall. With 4 names and a random value of 0.68, rand is 2.72 and index 2 is drawn.
     */
    private void scanfunctionQ(){
        double rand = Math.random()*elementsarr.length;
        String randsname = elementsarr[(int)(rand)];
        // The first draw of a name stores 1; later draws add one each.
        if(mapall.containsKey(randsname)){
            mapall.put(randsname, mapall.get(randsname) + 1);
        }else {
            mapall.put(randsname, 1);
        }
    }



    /**
     * Installs the listener for Fibonacci mode where G or B keeps the task drawing and R ends it.
     */
    private void scan3(){
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                if(message.equals("G")) {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus = "G";
                }else if(message.equals("B")) {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus = "B";
                }else if(message.equals("R")) {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus = "R";
                }
                else {
                    noresponse++;
                }
                // Unlike the fixed mode, the task started here stops for good once R arrives, and
                // its onPostExecute then finishes the screen.
                if(!scanstatus.equals("R")){
                    if (i==1 && (scantask==null || scantask.getStatus()==AsyncTask.Status.FINISHED)){
                        scantask = new scanprocess3();
                        scantask.execute();
                    }
                }
                if(noresponse==100){
                    clearblu();
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.failtoconnectdevice),
                            Toast.LENGTH_SHORT);
                    toast.show();
                    statpause=1;
                    finish();
                    Intent intent = new Intent(P15CombineScan.this, P2Main.class);
                    intent.putExtra("devtype",devtype);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(intent);
                }
            }
        });
    }


    /**
     * Fibonacci mode that draws only during G; B or R ends the task.
     */
    private void scan4(){
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                if(message.equals("G")) {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus = "G";
                }else if(message.equals("B")) {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus = "B";
                }else if(message.equals("R")) {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus = "R";
                }
                else {
                    noresponse++;
                }
                if(scanstatus.equals("G")){
                    if (i==1 && (scantask==null || scantask.getStatus()==AsyncTask.Status.FINISHED)){
                        scantask = new scanprocess4();
                        scantask.execute();
                    }
                }
                if(noresponse==100){
                    clearblu();
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.failtoconnectdevice),
                            Toast.LENGTH_SHORT);
                    toast.show();
                    statpause=1;
                    finish();
                    Intent intent = new Intent(P15CombineScan.this, P2Main.class);
                    intent.putExtra("devtype",devtype);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(intent);
                }
            }
        });
    }


    /**
     * Fixed-count task for levelscan 0: draws while the status is G or B and pauses on R.
     */
    private class scanQprocess1 extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            // While the status is R the loop spins without drawing or advancing i, so counting
            // resumes when G or B returns; with numscn 640, exactly 639 draws are made and i ends
            // at 640.
            while (i < numscn && !isCancelled()) {
                if(!scanstatus.equals("R")){
                    scanfunctionQ();
                    i++;
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            layout.setBackgroundResource(R.drawable.bg);
            status.setText(getResources().getString(R.string.done));
            // Disconnects before either exit path.
            clearblu();

            // Names ordered from most to least drawn; each later step indexes this order.
            String[] cscan = findmostrepeat(mapall);
            if(cscan.length!=0){
                for(int k=0;k<cscan.length;k++){
                    // The name's total from mapall, used both as the shown count and as the number
                    // of color draws.
                    int massive = mapall.get(cscan[k]);
                    String icd = Integer.toString(massive);
                    indexkeylist.add(icd);
                    if(color==1){
                        if(devtype==1) colscn = colorscan(massive);
                        else if(devtype==2) colscn = colorscan2(massive);
                        addcolor.add(colscn);
                    }else{
                        // With color off, every name gets code "1", so lcolors stays the same
                        // length as ranidex.
                        addcolor.add("1");
                    }
                }

                // ransf[k], ranidex[k] and lcolors[k] all describe the same name.
                String[] str = indexkeylist.toArray(new String[0]);
                String[] strc = addcolor.toArray(new String[0]);
                // Marks this as a deliberate exit before finish.
                statpause=1;
                finish();
                Intent intent = new Intent(P15CombineScan.this, P16CombineScanResult.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                intent.putExtra("sound", 1);
                intent.putExtra("i", i);
                intent.putExtra("ransf", cscan);
                intent.putExtra("lcolors", strc);
                intent.putExtra("ranidex", str);
                intent.putExtra("devtype",devtype);
                startActivity(intent);
            }else{
                Toast toast = Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.noresult),
                        Toast.LENGTH_SHORT);
                toast.show();
                statpause=1;
                finish();
                Intent intent = new Intent(P15CombineScan.this, P2Main.class);
                intent.putExtra("devtype",devtype);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(intent);
            }
        }
    }


    /**
     * Fixed-count task for levelscan 1: identical to scanQprocess1, except that only G draws while
     * B and R pause.
     */
    private class scanQprocess2 extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            while (i < numscn && !isCancelled()) {
                if(scanstatus.equals("G")){
                    scanfunctionQ();
                    i++;
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            layout.setBackgroundResource(R.drawable.bg);
            status.setText(getResources().getString(R.string.done));
            clearblu();

            String[] cscan = findmostrepeat(mapall);
            if(cscan.length!=0){
                for(int k=0;k<cscan.length;k++){
                    int massive = mapall.get(cscan[k]);
                    String icd = Integer.toString(massive);
                    indexkeylist.add(icd);
                    if(color==1){
                        if(devtype==1) colscn = colorscan(massive);
                        else if(devtype==2) colscn = colorscan2(massive);
                        addcolor.add(colscn);
                    }else{
                        addcolor.add("1");
                    }
                }

                String[] str = indexkeylist.toArray(new String[0]);
                String[] strc = addcolor.toArray(new String[0]);
                statpause=1;
                finish();
                Intent intent = new Intent(P15CombineScan.this, P16CombineScanResult.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                intent.putExtra("sound", 1);
                intent.putExtra("i", i);
                intent.putExtra("ransf", cscan);
                intent.putExtra("lcolors", strc);
                intent.putExtra("ranidex", str);
                intent.putExtra("devtype",devtype);
                startActivity(intent);
            }else{
                Toast toast = Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.noresult),
                        Toast.LENGTH_SHORT);
                toast.show();
                statpause=1;
                finish();
                Intent intent = new Intent(P15CombineScan.this, P2Main.class);
                intent.putExtra("devtype",devtype);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(intent);
            }
        }
    }



    /**
     * Fibonacci task for levelscan 0, started by scan3.
     */
    private class scanprocess3 extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... arg0) {
            // This loop has no count limit; it runs until the device reports "R" (or the screen is
            // destroyed), so i ends up as the number of draws taken.
            while (!scanstatus.equals("R") && !isCancelled()) {
                // Each pass runs one Fibonacci-mode draw.
                fiboscan();
                i++;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            layout.setBackgroundResource(R.drawable.bg);
            status.setText(getResources().getString(R.string.done));
            clearblu();
            String[] cscan = findmostrepeat(mapall);
            // Empty only if R arrived before the first draw, since the first fiboscan call always
            // closes a batch of one.
            if(cscan.length!=0){

                for(int k=0;k<cscan.length;k++){
                    int massive = mapall.get(cscan[k]);
                    String icd = Integer.toString(massive);
                    indexkeylist.add(icd);
                    if(color==1){
                        if(devtype==1) colscn = colorscan(massive);
                        else if(devtype==2) colscn = colorscan2(massive);
                        addcolor.add(colscn);
                    }else{
                        addcolor.add("1");
                    }
                }

                String[] str = indexkeylist.toArray(new String[0]);
                String[] strc = addcolor.toArray(new String[0]);
                statpause=1;
                finish();

                Intent intent = new Intent(P15CombineScan.this, P16CombineScanResult.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                intent.putExtra("sound", 1);
                // i started at 1, so it is one more than the draws taken; after 10 draws it is 11.
                intent.putExtra("i", i);
                intent.putExtra("ransf", cscan);
                intent.putExtra("lcolors", strc);
                intent.putExtra("ranidex", str);
                intent.putExtra("devtype",devtype);
                startActivity(intent);
            }else{
                Toast toast = Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.noresult),
                        Toast.LENGTH_SHORT);
                toast.show();
                statpause=1;
                finish();
                Intent intent = new Intent(P15CombineScan.this, P2Main.class);
                intent.putExtra("devtype",devtype);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(intent);
            }
        }
    }



    /**
     * Fibonacci task for levelscan 1: runs only while G holds, so a B or an R ends it.
     */
    private class scanprocess4 extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            // The loop stops as soon as the status is anything but G.
            while (scanstatus.equals("G") && !isCancelled()) {
                fiboscan();
                i++;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            layout.setBackgroundResource(R.drawable.bg);
            status.setText(getResources().getString(R.string.done));
            clearblu();

            String[] cscan = findmostrepeat(mapall);
            if(cscan.length!=0){

                for(int k=0;k<cscan.length;k++){
                    int massive = mapall.get(cscan[k]);
                    String icd = Integer.toString(massive);
                    indexkeylist.add(icd);
                    if(color==1){
                        if(devtype==1) colscn = colorscan(massive);
                        else if(devtype==2) colscn = colorscan2(massive);
                        addcolor.add(colscn);
                    }else{
                        addcolor.add("1");
                    }
                }

                String[] str = indexkeylist.toArray(new String[0]);
                String[] strc = addcolor.toArray(new String[0]);
                statpause=1;
                finish();
                Intent intent = new Intent(P15CombineScan.this, P16CombineScanResult.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                intent.putExtra("sound", 1);
                intent.putExtra("i", i);
                intent.putExtra("ransf", cscan);
                intent.putExtra("lcolors", strc);
                intent.putExtra("ranidex", str);
                intent.putExtra("devtype",devtype);
                startActivity(intent);
            }else{
                Toast toast = Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.noresult),
                        Toast.LENGTH_SHORT);
                toast.show();
                statpause=1;
                finish();
                Intent intent = new Intent(P15CombineScan.this, P2Main.class);
                intent.putExtra("devtype",devtype);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(intent);
            }
        }
    }


    /**
     * One Fibonacci-mode draw: counts a random name in the batch map, and when the batch reaches
     * fobovalue draws, moves only the batch winner's count into mapall. Batches close after 1, 2,
     * 4, 7 and 12 total draws.
     */
    private void fiboscan(){
        fiboint++;
        double rand = Math.random()*elementsarr.length;
        String randsname = elementsarr[(int)(rand)];
        if(mapfibo.containsKey(randsname)){
            mapfibo.put(randsname, mapfibo.get(randsname)+1);
        }else {
            mapfibo.put(randsname, 1);
        }
        // at each Fibonacci-sized batch, the batch's most frequent element is added to the totals
        if(fiboint==fobovalue){
            // Steps the sequence forward: from fibo1=1, fibo2=2 it sets fobovalue to 3, fibo1 to 2
            // and fibo2 to 3.
            fobovalue = fibo1+fibo2;
            fibo1=fibo2;
            fibo2=fobovalue;
            // Winner is the highest count in the batch; on a tie the alphabetically first name
            // wins.
            String[] str = findmostrepeat(mapfibo);
            // mapall grows by the winner's batch count, not by the batch size: a batch of 5 with
            // a=3 and b=2 adds 3 to a and nothing to b.
            int massive = mapfibo.get(str[0]);
            if(str!=null){
                if(mapall.containsKey(str[0])){
                    mapall.put(str[0], mapall.get(str[0])+massive);
                }else {
                    mapall.put(str[0], massive);
                }
            }
            // Resetting both the counter and the map starts the next batch from zero.
            fiboint=0;
            mapfibo.clear();
        }
    }


    /**
     * Returns the map's keys ordered from highest count to lowest; an empty map gives an empty
     * array, and keys sharing a count come in key order.
     */
    private String[] findmostrepeat(Map<String, Integer> map){
        // The comparator reads counts from the passed map, so that map must not change while it is
        // being sorted.
        ValueComparator bvc =  new ValueComparator(map);
        // Every key put in must already be in map, because the comparator looks up both keys
        // there.
        TreeMap<String, Integer> sorted_map = new TreeMap(bvc);
        sorted_map.putAll(map);
        // keySet iterates in comparator order, so index 0 is the most frequent key.
        String [] sSite = new ArrayList<String>(sorted_map.keySet()).toArray(new String[0]);
        return sSite;
    }




    /**
     * Orders keys by looking up their values in the held map; a compared key missing from the map
     * gives a null value, and compareTo on null throws.
     */
    private static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {

        /**
         * Held by reference, so the order follows the map's current values.
         */
        Map<K, V> map;

        public ValueComparator(Map<K, V> map) {
            this.map = map;
        }

        @Override
        public int compare(K s1, K s2) {
            // Arguments are swapped (s2 against s1) so the order is descending by value; for
            // counts {a=3, b=7} the keys come out as [b, a]. Equal values are ordered by key, so the
            // TreeMap keeps every key.
            int byValue = map.get(s2).compareTo(map.get(s1));
            return byValue != 0 ? byValue : String.valueOf(s1).compareTo(String.valueOf(s2));
        }
    }



    /**
     * Called before every exit; when no device was saved, nothing is stopped.
     */
    private void clearblu(){
        if(!mscan.equals("No device")){
            bt.stopService();
            bt.disconnect();

        }
    }


    /**
     * Draws n times among seven codes and returns the one drawn most; n is the name's count, so
     * larger counts mean more draws. Three draws of 2, 5, 2 return "2".
     */
    private String colorscan(int n){
        mapcol.clear();
        String[] rantext={"1","2","3","4","5","6","7"};
        for (int add=0; add<n; add++) {
            // A new Random is created for each draw.
            String entry = rantext[new Random().nextInt(rantext.length)];
            if(mapcol.containsKey(entry)) mapcol.put(entry, mapcol.get(entry)+1);
            else mapcol.put(entry, 1);
        }
        // Of codes tied for the most draws, the lowest code wins.
        String[] str = findmostrepeat(mapcol);
        // Empty only when n is 0, which then gives "1".
        if(str.length!=0) return str[0];
        else return "1";
    }


    /**
     * Same as colorscan over three codes; ties again go to the lowest code.
     */
    private String colorscan2(int n){
        mapcol.clear();
        String[] rantext={"1","2","3"};
        for (int add=0; add<n; add++){
            String entry = rantext[new Random().nextInt(rantext.length)];
            if(mapcol.containsKey(entry)) mapcol.put(entry, mapcol.get(entry)+1);
            else mapcol.put(entry, 1);
        }
        String[] str = findmostrepeat(mapcol);
        if(str.length!=0) return str[0];
        else return "1";
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the screen stays until the delayed return to P2Main.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Disconnects at once; the popup then covers the 3-second wait.
            clearblu();
            dialog.show();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    dialog.dismiss();
                    statpause=1;
                    finish();
                    Intent intent = new Intent(P15CombineScan.this, P2Main.class);
                    intent.putExtra("devtype",devtype);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(intent);
                }
            }, 3000);
            return true;

        }
        // All other keys get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A scan that no device message ends any more is cancelled with the screen.
        if (scantask != null) {
            // cancel(true) makes isCancelled() true, which every background loop here checks on
            // each pass; a cancelled AsyncTask runs onCancelled instead of onPostExecute, so no
            // result screen opens.
            scantask.cancel(true);
        }
    }

    /**
     * Any pause that no deliberate exit has marked, such as the home key or the screen turning
     * off, ends the scan and restarts P2Main.
     */
    @Override
    protected void onPause(){
        super.onPause();
        if(statpause==0){
            clearblu();
            finish();
            Intent intent = new Intent(P15CombineScan.this, P2Main.class);
            intent.putExtra("devtype",devtype);
            overridePendingTransition(R.anim.no_change, R.anim.no_change);
            startActivity(intent);
        }
    }

    /**
     * Resets the flag so that the next unmarked pause is treated as leaving.
     */
    @Override
    protected void onResume() {
        super.onResume();
        statpause=0;
    }
}

/*
 * Connects over Bluetooth SPP to the saved device, tallies random draws from the intent's string
 * array while the device reports a scanning state, and returns the most frequent items to
 * P4Library. After connecting, the scanoption and levelscan settings choose one of four data
 * listeners. Each listener maps the messages G, B and R to scanstatus and the screen colour, and
 * starts one AsyncTask that draws on a background thread. The Q tasks add one per draw to mapall
 * for up to numscn draws, while scanprocess3 and scanprocess4 add the winner of each
 * Fibonacci-length window and run until the status changes. The fields i, scanstatus and mapall
 * link the listener, the task and its result step, and statepause must be 1 before any deliberate
 * finish so that onPause does not send the user to P2Main.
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
import java.util.TreeMap;

public class P13PreScan extends AppCompatActivity {

    /**
     * Serial Bluetooth link: set up in onCreate, its listeners drive the scan, and clearblu closes
     * it.
     */
    private BluetoothSPP bt;
    /**
     * lang picks the UI locale; statepause stays 0 until a deliberate exit sets it to 1;
     * scanoption and levelscan, both read from settings, choose which of the four scan modes
     * starts after connecting.
     */
    private int lang, connectstat = 0,statepause=0,scanoption,levelscan;
    private TextView status;
    /**
     * Latest device state, written by the data listener and polled by the background loops, hence
     * volatile. It starts as R, so no draws happen until the device sends G or B.
     */
    private volatile String scanstatus = "R";
    private String mscan;
    /**
     * i is the shared draw counter and starts at 1. A listener starts a task only while i is 1,
     * and each draw raises it, so after the first draw no second task is launched. The Q modes
     * stop when i reaches numscn, which gives numscn - 1 draws (639 with the default 640).
     * noresponse counts messages that are not G, B or R.
     */
    private int i = 1,numscn,noresponse,color,sig,devtype;
    /** The scan task last started, so that a new one starts only after it has finished. */
    private AsyncTask<String, Void, Void> scantask;
    /**
     * Per-item totals for the whole scan. Only the background task writes them, and onPostExecute
     * reads them, which AsyncTask runs after doInBackground has returned.
     */
    private Map<String, Integer> mapall = new HashMap<String, Integer>();
    private RelativeLayout layout;
    private Dialog dialog;
    /**
     * Counts, as strings, in the same order as the keys findmostrepeat returns; sent as ranidex.
     */
    private ArrayList<String>indexkeylist=new ArrayList<>();
    /**
     * Items to draw from, taken from the listtoprea extra. Draws index it at random, so it must be
     * non-null and non-empty.
     */
    private String[]elementsarr;
    //Fibo
    private Map<String,Integer>mapfibo=new HashMap<String, Integer>();
    /**
     * fiboint counts draws in the current window and fobovalue is that window's length. fibo1 and
     * fibo2 hold the two previous Fibonacci terms, so windows take 1, 1, 2, 3, 5, 8 draws and so
     * on.
     */
    private int fiboint=0,fibo1=0,fibo2=1,fobovalue=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll lifts every StrictMode thread check, so disk or network calls on the main
        // thread raise no StrictMode penalty.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Keeps the display awake while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //SharedPrefs
        SharedPreferences getPrefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = getPrefs.getInt("language", 0);
        scanoption = getPrefs.getInt("scanoption", 0);
        levelscan = getPrefs.getInt("levelscan", 0);
        numscn = getPrefs.getInt("numscn", 640);
        color = getPrefs.getInt("color", 0);
        sig = getPrefs.getInt("sig", 45);
        // Device name passed to autoConnect. The default No device also tells clearblu that there
        // is no link to stop.
        mscan = getPrefs.getString("mscan", "No device");
        //Language
        Configuration config = new Configuration();
        // Settings values 0 to 7 each map to a locale; any other value leaves the locale unset.
        if (lang == 0) {
            config.locale = Locale.ENGLISH;
        } else if (lang == 1) {
            config.locale = Locale.CHINESE;
        } else if (lang == 2) {
            config.locale = Locale.JAPANESE;
        } else if (lang == 3) {
            config.locale = new Locale("ru","RU");
        }else if (lang == 4) {
            config.locale = new Locale("hu","HU");
        }else if (lang == 5) {
            config.locale = new Locale("zh","TW");
        }else if (lang == 6) {
            config.locale = new Locale("fr","FR");
        }else if (lang == 7) {
            config.locale = new Locale("de","DE");

        }
        // Applied before setContentView so that the layout and later getString calls use the
        // chosen language.
        getResources().updateConfiguration(config, null);
        //Start
        setContentView(R.layout.activity_mscanprocess);
        Intent intent = getIntent();
        elementsarr=intent.getStringArrayExtra("listtoprea");
        // Device type, default 1, passed back on every return to P4Library.
        devtype=intent.getIntExtra("devtype",1);
        //Dialog
        dialog = new Dialog(P13PreScan.this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        //Start
        TextView headscanti = (TextView) findViewById(R.id.headscanning);
        headscanti.setText(getResources().getString(R.string.prescan));
        status = (TextView) findViewById(R.id.status);
        //Exit Button
        ImageButton exitb = (ImageButton) findViewById(R.id.imageButton1);
        // Exit closes Bluetooth first, then waits 3 seconds behind the dialog before returning to
        // P4Library.
        exitb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dialog
                clearblu();
                dialog.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        // Set before finish so that onPause, which finish triggers, skips its
                        // redirect to P2Main.
                        statepause = 1;
                        P13PreScan.this.finish();
                        Intent intent = new Intent(P13PreScan.this, P4Library.class);
                        intent.putExtra("devtype",devtype);
                        // Pending transitions use no_change, so the screen switch shows no
                        // animation.
                        overridePendingTransition(R.anim.no_change, R.anim.no_change);
                        startActivity(intent);
                    }
                }, 3000);


            }
        });
        layout = (RelativeLayout) findViewById(R.id.layourc);
        // Stays up until the connection succeeds or, on failure, until the delayed return.
        dialog.show();
        //BluRead and Process
        bt = new BluetoothSPP(this);
        // The service is set up and started before autoConnect is asked to find the saved device.
        bt.setupService();
        bt.startService(false);
        bt.autoConnect(mscan);
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            @Override
            public void onDeviceConnected(String name, String address) {
                dialog.dismiss();
                connectstat = 1;
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Two seconds after connecting, the settings pick the mode: option 0 with
                        // level 0 gives scanQ1, 0 with 1 gives scanQ2, 1 with 0 gives scan3, and 1
                        // with 1 gives scan4. Any other pair installs no data listener, so nothing
                        // scans.
                        if (scanoption == 0 && levelscan == 0) {
                            scanQ1();
                        } else if (scanoption == 0 && levelscan == 1) {
                            scanQ2();
                        } else if (scanoption == 1 && levelscan == 0) {
                            scan3();
                        } else if (scanoption == 1 && levelscan == 1) {
                            scan4();
                        }
                    }
                }, 2000);

            }

            // Disconnects are ignored here, so scanstatus keeps its last value.
            public void onDeviceDisconnected() {
            }

            // On a failed connection, Bluetooth is closed and a toast shows at once. After 3
            // seconds the dialog is dismissed and the screen returns to P4Library.
            public void onDeviceConnectionFailed() {
                clearblu();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        statepause = 1;
                        P13PreScan.this.finish();
                        Intent intent = new Intent(P13PreScan.this, P4Library.class);
                        intent.putExtra("devtype",devtype);
                        overridePendingTransition(R.anim.no_change, R.anim.no_change);
                        startActivity(intent);
                    }
                }, 3000);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void scanQ1() {
        // Mode for option 0, level 0: G and B both count as scanning and only R pauses, so draws
        // run on either colour.
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                if (message.equals("G")) {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus = "G";
                } else if (message.equals("B")) {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus = "B";
                } else if (message.equals("R")) {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus = "R";
                } else {
                    // Any other message is counted. At exactly 100 such messages the screen gives
                    // up and returns to P4Library; the test is ==, so it fires once.
                    noresponse++;
                }
                //Background Process Scan
                if (!scanstatus.equals("R")) {
                    // Starts the sampling task only before the first draw (i is 1) and only if no
                    // earlier task is still running, so messages that arrive mid-scan do not start
                    // another.
                    if (i == 1 && (scantask == null || scantask.getStatus() == AsyncTask.Status.FINISHED)) {
                        scantask = new scanQprocess1();
                        scantask.execute();
                    }
                }

                if (noresponse == 100) {
                    clearblu();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
                    statepause = 1;
                    P13PreScan.this.finish();
                    Intent intent = new Intent(P13PreScan.this, P4Library.class);
                    intent.putExtra("devtype",devtype);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(intent);
                }
            }
        });
    }

    private void scanQ2() {
        // Mode for option 0, level 1: only G counts as scanning, and B shows wait like R, so draws
        // happen only while the device reports G.
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                if (message.equals("G")) {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus = "G";

                } else if (message.equals("B")) {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus = "B";

                } else if (message.equals("R")) {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus = "R";

                } else {

                    noresponse++;
                }
                //Background Process Scan
                if (scanstatus.equals("G")) {
                    if (i == 1 && (scantask == null || scantask.getStatus() == AsyncTask.Status.FINISHED)) {
                        scantask = new scanQprocess2();
                        scantask.execute();
                    }

                }
                if (noresponse == 100) {
                    clearblu();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
                    statepause = 1;
                    P13PreScan.this.finish();
                    Intent intent = new Intent(P13PreScan.this, P4Library.class);
                    intent.putExtra("devtype",devtype);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(intent);
                }
            }
        });
    }

    private void scanfunctionQ() {
        // Picks a uniformly random index. Duplicated strings in the array share one key, so their
        // chances add up; for example a, b, a gives a in two draws out of three.
        String ranitem=elementsarr[(int) (Math.random() * elementsarr.length)];
        if (mapall.containsKey(ranitem)) {
            mapall.put(ranitem, mapall.get(ranitem) + 1);
        } else {
            mapall.put(ranitem, 1);
        }

    }

    private void scan3() {
        // Same as scanQ1's listener, but it starts scanprocess3, which sums Fibonacci windows and
        // runs until R arrives instead of stopping at numscn.
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                if (message.equals("G")) {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus = "G";

                } else if (message.equals("B")) {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus = "B";

                } else if (message.equals("R")) {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus = "R";

                } else {

                    noresponse++;
                }
                //Background Process Scan
                if (!scanstatus.equals("R")) {
                    if (i == 1 && (scantask == null || scantask.getStatus() == AsyncTask.Status.FINISHED)) {
                        scantask = new scanprocess3();
                        scantask.execute();
                    }

                }

                if (noresponse == 100) {
                    clearblu();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
                    statepause = 1;
                    P13PreScan.this.finish();
                    Intent intent = new Intent(P13PreScan.this, P4Library.class);
                    intent.putExtra("devtype",devtype);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(intent);
                }
            }
        });
    }

    private void scan4() {
        // Same as scanQ2's listener, but it starts scanprocess4, which sums Fibonacci windows only
        // while G holds.
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                if (message.equals("G")) {
                    status.setText(getResources().getString(R.string.scanning));
                    layout.setBackgroundResource(R.drawable.bgg);
                    scanstatus = "G";

                } else if (message.equals("B")) {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgb);
                    scanstatus = "B";

                } else if (message.equals("R")) {
                    status.setText(getResources().getString(R.string.wait));
                    layout.setBackgroundResource(R.drawable.bgr);
                    scanstatus = "R";

                } else {

                    noresponse++;
                }
                //Background Process Scan
                if (scanstatus.equals("G")) {
                    if (i == 1 && (scantask == null || scantask.getStatus() == AsyncTask.Status.FINISHED)) {
                        scantask = new scanprocess4();
                        scantask.execute();
                    }

                }
                if (noresponse == 100) {
                    clearblu();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
                    statepause = 1;
                    P13PreScan.this.finish();
                    Intent intent = new Intent(P13PreScan.this, P4Library.class);
                    intent.putExtra("devtype",devtype);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(intent);
                }
            }
        });
    }

    private class scanprocess3 extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {

            // Runs until the device reports R. The loop has no count limit, so it only ends on a
            // device message or when the screen is destroyed; i just grows past 1 to block a
            // restart.
            while(!scanstatus.equals("R") && !isCancelled()){
                fiboscan();
                i++;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Back on the UI thread: resets the screen, closes Bluetooth and ranks mapall's keys
            // by count, highest first.
            layout.setBackgroundResource(R.drawable.bg);
            status.setText(getResources().getString(R.string.done));
            clearblu();
            String[] mostrepin=findmostrepeat(mapall);
            // Empty only if mapall got no entries, for example when the loop ended before its
            // first draw; a no-result toast is shown instead.
            if(mostrepin.length!=0){
                for(int i=0;i<mostrepin.length;i++){
                    String thenumberis = Integer.toString(mapall.get(mostrepin[i]));
                    // Each key's count is stored as text at the same index, for example mapall
                    // a=5, b=7 gives ransf b, a and ranidex 7, 5.
                    indexkeylist.add(thenumberis);
                }
                String[] ranidx = indexkeylist.toArray(new String[0]);
                //Result
                statepause = 1;
                P13PreScan.this.finish();
                Intent intent = new Intent(P13PreScan.this, P4Library.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                // prescn is set to 1 only on this path, alongside the two result arrays.
                intent.putExtra("prescn",1);
                intent.putExtra("ransf", mostrepin);
                intent.putExtra("ranidex", ranidx);
                intent.putExtra("devtype",devtype);
                startActivity(intent);

            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_SHORT).show();
                statepause = 1;
                P13PreScan.this.finish();
                Intent intent = new Intent(P13PreScan.this, P4Library.class);
                intent.putExtra("devtype",devtype);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(intent);
            }

        }

    }

    private class scanprocess4 extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {

            // Runs only while G holds, so B as well as R ends the scan and delivers the result; no
            // count limit applies.
            while(scanstatus.equals("G") && !isCancelled()){
                fiboscan();
                i++;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Result handling here is the same as in scanprocess3.
            layout.setBackgroundResource(R.drawable.bg);
            status.setText(getResources().getString(R.string.done));
            clearblu();
            String[] mostrepin=findmostrepeat(mapall);
            if(mostrepin.length!=0){
                for(int i=0;i<mostrepin.length;i++){
                    String thenumberis = Integer.toString(mapall.get(mostrepin[i]));
                    indexkeylist.add(thenumberis);
                }
                String[] ranidx = indexkeylist.toArray(new String[0]);
                //Result
                statepause = 1;
                P13PreScan.this.finish();
                Intent intent = new Intent(P13PreScan.this, P4Library.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                intent.putExtra("prescn",1);
                intent.putExtra("ransf", mostrepin);
                intent.putExtra("ranidex", ranidx);
                intent.putExtra("devtype",devtype);
                startActivity(intent);

            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_SHORT).show();
                statepause = 1;
                P13PreScan.this.finish();
                Intent intent = new Intent(P13PreScan.this, P4Library.class);
                intent.putExtra("devtype",devtype);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(intent);
            }
        }
    }

    private void fiboscan(){
        // Each call makes one draw into the current window.
        fiboint++;
        String ranitem=elementsarr[(int) (Math.random() * elementsarr.length)];
        if (mapfibo.containsKey(ranitem)) {
            mapfibo.put(ranitem, mapfibo.get(ranitem) + 1);
        } else {
            mapfibo.put(ranitem, 1);
        }
        // When the window is full, the next length is computed; for example fibo1 1, fibo2 2 and
        // fobovalue 2 become fobovalue 3, fibo1 2 and fibo2 3, so the next window takes 3 draws.
        if(fiboint==fobovalue){
            // Advance to the next Fibonacci window length
            fobovalue=fibo1+fibo2;
            fibo1=fibo2;
            fibo2=fobovalue;
            // Finds the window's top item, with ties going to the smaller key, and adds its window
            // count (not 1) to mapall. For example, draws a, b, a give mapfibo a=2, b=1 and add 2
            // to a. mapfibo is never empty here, because each window has at least one draw.
            String[] fibost=findmostrepeat(mapfibo);
            int mostof=mapfibo.get(fibost[0]);
            if(fibost!=null){
                if (mapall.containsKey(fibost[0])) {
                    mapall.put(fibost[0], mapall.get(fibost[0]) + mostof);
                } else {
                    mapall.put(fibost[0], mostof);
                }
            }
            // Window counts restart for the next window.
            fiboint=0;
            mapfibo.clear();
        }

    }

    private class scanQprocess1 extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Loops until numscn - 1 draws are made. While scanstatus is R it keeps checking
            // without drawing, so a pause holds the count where it is and G or B resumes it.
            while (i < numscn && !isCancelled()) {
                if(!scanstatus.equals("R")) {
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
            // Same ranking and extras as scanprocess3's result step.
            String[] mostrepin=findmostrepeat(mapall);
            if(mostrepin.length!=0){
                for(int i=0;i<mostrepin.length;i++){
                    String thenumberis = Integer.toString(mapall.get(mostrepin[i]));
                    indexkeylist.add(thenumberis);
                }
                String[] ranidx = indexkeylist.toArray(new String[0]);
                //Result
                statepause = 1;
                P13PreScan.this.finish();
                Intent intent = new Intent(P13PreScan.this, P4Library.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                intent.putExtra("prescn",1);
                intent.putExtra("ransf", mostrepin);
                intent.putExtra("ranidex", ranidx);
                intent.putExtra("devtype",devtype);
                startActivity(intent);

            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_SHORT).show();
                statepause = 1;
                P13PreScan.this.finish();
                Intent intent = new Intent(P13PreScan.this, P4Library.class);
                intent.putExtra("devtype",devtype);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(intent);
            }
        }

    }

    private class scanQprocess2 extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Draws only while G holds. B or R pause it until G returns, and the task ends only at
            // numscn or on cancel.
            while (i < numscn && !isCancelled()) {
                if (scanstatus.equals("G")) {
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
            String[] mostrepin=findmostrepeat(mapall);
            if(mostrepin.length!=0){
                for(int i=0;i<mostrepin.length;i++){
                    String thenumberis = Integer.toString(mapall.get(mostrepin[i]));
                    indexkeylist.add(thenumberis);
                }
                String[] ranidx = indexkeylist.toArray(new String[0]);
                //Result
                statepause = 1;
                P13PreScan.this.finish();
                Intent intent = new Intent(P13PreScan.this, P4Library.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                intent.putExtra("prescn",1);
                intent.putExtra("ransf", mostrepin);
                intent.putExtra("ranidex", ranidx);
                intent.putExtra("devtype",devtype);
                startActivity(intent);

            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_SHORT).show();
                statepause = 1;
                P13PreScan.this.finish();
                Intent intent = new Intent(P13PreScan.this, P4Library.class);
                intent.putExtra("devtype",devtype);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(intent);
            }

        }

    }

    //Sort keys by their value, highest first, and equal values by key
    private static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {
        Map<K, V> map;

        public ValueComparator(Map<K, V> map) {
            this.map = map;
        }

        @Override
        public int compare(K s1, K s2) {
            // Both keys must be present in map, or unboxing the missing value throws. Equal values
            // are ordered by key, so the TreeMap keeps every key.
            int byValue = map.get(s2).compareTo(map.get(s1));
            // Ties fall back to text order, for example x=3 and y=3 put x first.
            return byValue != 0 ? byValue : String.valueOf(s1).compareTo(String.valueOf(s2));
        }
    }

    //Find most element repeated(random fibo)
    private String[] findmostrepeat(Map<String, Integer> ranmap) {
        // Returns every key of ranmap ordered by count, highest first, with ties in key order; for
        // example a=2, b=5, c=2 gives b, a, c. An empty map gives an empty array. The TreeMap is
        // used only to order keys, and putAll compares only keys taken from ranmap, so each
        // comparator lookup finds its value.
        ValueComparator bvc = new ValueComparator(ranmap);
        Map<String, Integer> sorted_map = new TreeMap(bvc);
        sorted_map.putAll(ranmap);
        ArrayList<String> indexkeylist = new ArrayList<String>(sorted_map.keySet());
        String[] mostrepeat = indexkeylist.toArray(new String[0]);
        return mostrepeat;
    }

    private void clearblu() {
        // Stops the service and the link only when a device name was saved, that is, when mscan is
        // not the default No device.
        if(!mscan.equals("No device")) {
            bt.stopService(); //Stop Bluetooth
            bt.disconnect();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes Bluetooth, holds the loading dialog for 3 seconds, then returns to
        // P4Library.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //dialog
            clearblu();
            dialog.show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    statepause = 1;
                    P13PreScan.this.finish();
                    Intent intent = new Intent(P13PreScan.this, P4Library.class);
                    intent.putExtra("devtype",devtype);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(intent);
                }
            }, 3000);
            // Consuming Back stops the default finish, so the delayed return is the only exit.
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
    protected void onPause() {
        super.onPause();
        // statepause 0 means the screen is leaving without one of the deliberate exits, for
        // example when another app comes to the front. In that case Bluetooth is closed and the
        // user is sent to P2Main rather than P4Library. Every deliberate exit sets statepause
        // first, since its own finish also calls onPause.
        if (statepause == 0) {
            clearblu();
            P13PreScan.this.finish();
            Intent intent = new Intent(P13PreScan.this, P2Main.class);
            overridePendingTransition(R.anim.no_change, R.anim.no_change);
            startActivity(intent);
        }
    }

}

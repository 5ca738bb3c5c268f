/*
 * Runs a basic-play screen that connects over Bluetooth SPP to the device stored for the chosen
 * device type, lists that type's presets from the local database, and plays a chosen preset's
 * patterns in order. Picking a preset fills parallel lists (id, laser value, minutes, seconds) and
 * hex-decoded command bytes. The play button starts a whole-preset countdown on the UI thread and
 * a loop on one background thread. Each loop step shows the pattern name, patches a laser byte
 * into that pattern's command, sends it, sleeps for the pattern's minutes and seconds, then
 * advances, wrapping to the first pattern. storeoldposition, statlaser and threadrun are shared by
 * the UI thread and that loop; stopping or leaving sends the reset command and cancels both.
 */
package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ASVNBasicPlayV2 extends AppCompatActivity {
    private BluetoothSPP bt;

    /**
     * Name passed to autoConnect: the rstar value for device type 1, vstar for type 2; it stays
     * null for any other type.
     */
    private String devicetoc;
    private TextView text4;
    private ImageView bluetoothstat;
    /**
     * Whole-preset countdown; rebuilt from countsumt by initializeCountdownTimer and set to null
     * by stopPlaying.
     */
    private CountDownTimer Count;
    private ListView list_viewcate;
    private ImageButton imgButton4;
    private TextView showname,numcountdown;
    private SysFunc.LoadingDialog loadingDialog;
    /**
     * storeoldposition is the index of the pattern being played; the worker advances it in
     * updateafterplay and stopPlaying resets it to 0.
     */
    private int devtype,lang,storeoldposition=0;
    /**
     * True between startPlaying and stopPlaying; decides whether the play button starts or stops.
     */
    private boolean checkplaybtn = false;
    /**
     * The four string lists are filled row by row from one query, so index i in each refers to the
     * same pattern row.
     */
    private final ArrayList<String> elementarray = new ArrayList<>();
    private final ArrayList<String> elementarraymin = new ArrayList<>();
    private final ArrayList<String> elementarraysec = new ArrayList<>();
    private final ArrayList<String> elementarraylaser = new ArrayList<>();
    private final ArrayList<HashMap<String,String>> elementlist = new ArrayList<>();
    /**
     * Fixed commands built by laserfunc: index 0 is sent on stop, index 1 once per play session
     * before the first pattern, index 2 right after connecting.
     */
    private final ArrayList<byte[]> laseroutput = new ArrayList<>();
    /**
     * One decoded command per element, in elementlist order; byte 2 is overwritten before each
     * send.
     */
    private final ArrayList<byte[]> allpattern = new ArrayList<>();
    /**
     * Seven bytes indexed by element_laser minus one.
     */
    private final byte[] lasercolor = new byte[7];
    /**
     * Guards the one-time send of laseroutput index 1; cleared on connect and on stop.
     */
    private boolean statlaser = false;
    /**
     * A single thread means at most one play loop runs at a time; a second submit would wait
     * behind the first.
     */
    private final ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
    private Future<?> playingTask;
    /**
     * Loop condition for the worker; stopPlaying clears it so the loop ends after its current step
     * unless the cancel interrupts it sooner.
     */
    private boolean threadrun = false;
    /**
     * Presets of the current device type, each map holding bpreids and bprenames.
     */
    private final ArrayList<HashMap<String,String>> bpdetail =new ArrayList<HashMap<String,String>>();
    /**
     * Seconds of the loaded preset from the current position to the end, plus one; sets the
     * countdown length and the idle display.
     */
    private int countsumt=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent serviceIntent = new Intent(this, SysBackgroundService.class);
        startForegroundService(serviceIntent);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        String WAKELOCK_TAG = "MandalaStar:WakeLockTag";
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                WAKELOCK_TAG
        );
        wakeLock.acquire();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        Intent intent = getIntent();
        // Falls back to type 1 when the intent carries no devtype.
        devtype = intent.getIntExtra("devtype",1);
        SharedPreferences prefsetting = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = prefsetting.getInt("language",0);
        String user = prefsetting.getString("userinfo","0");
        String rstar = prefsetting.getString("rstar","No device");
        String vstar = prefsetting.getString("vstar","No device");

        SysFunc.setLang(this,lang);

        setContentView(R.layout.general_basicplay);

        list_viewcate = findViewById(R.id.listview);
        bluetoothstat = findViewById(R.id.statcon);

        TextView heading = findViewById(R.id.heading);

        loadingDialog = new SysFunc.LoadingDialog(this);
        // Cancelling the loading dialog before a connection closes the screen.
        loadingDialog.setOnCancelListener(dialogInterface -> finish());

        TextView txtuser = findViewById(R.id.user);
        numcountdown = findViewById(R.id.numcountdown);
        showname = findViewById(R.id.showname);
        imgButton4 = findViewById(R.id.imageButton4);
        text4 = findViewById(R.id.text4);
        ImageButton bt_back = findViewById(R.id.imageButton1);
        // Must run before any send, since the connect and stop handlers index into laseroutput.
        laserfunc();
        listbasicviewcre();

        if(devtype==1){
            String appnamerain = getResources().getString(R.string.app_namerain);
            heading.setText(appnamerain);
        }else if(devtype==2){
            String appnamevn = getResources().getString(R.string.app_namevn);
            heading.setText(appnamevn);
        }

        try{
            String urlname = SysFunc.getusername(this,user);
            if(urlname != null && !urlname.isEmpty()){
                txtuser.setText(urlname);
            }
        }catch (Exception ignored){}

        loadingDialog.showDialog();

        if(devtype==1){
            devicetoc=rstar;
        }else if(devtype==2){
            devicetoc=vstar;
        }

        bt = new BluetoothSPP(this);
        bt.setupService();
        bt.startService(false);
        bt.autoConnect(devicetoc);

        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            public void onDeviceConnected(String name, String address) {
                // Loads the first preset in the list so the play button has patterns ready; this
                // needs bpdetail to hold at least one row.
                String childId = bpdetail.get(0).get("bpreids");
                listadapter(childId);

                bluetoothstat.setImageResource(R.drawable.connected);
                // Cleared so the next play session sends laseroutput index 1 again.
                statlaser = false;
                // Sends the 40-byte block built as index 2 by laserfunc.
                bt.send(laseroutput.get(2));
                if(loadingDialog != null){
                    loadingDialog.dismissDialog();
                }
            }
            public void onDeviceDisconnected() {}
            public void onDeviceConnectionFailed() {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice),Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        // The same button toggles between play and reset.
        imgButton4.setOnClickListener(v -> {
            if (!checkplaybtn) {
                startPlaying();
            } else {
                stopPlaying();
            }
        });

        bt_back.setOnClickListener(v -> finish());
    }

    /**
     * Reloads bpdetail with every bpreset row whose type matches devtype (type 1 selects astar,
     * any other type vnstar), keeping column 0 as id and column 2 as name, then binds the list and
     * its click handler.
     */
    void listbasicviewcre() {
        bpdetail.clear();
        try (SysDbPreset myDb = new SysDbPreset(this);
             SQLiteDatabase db = myDb.getWritableDatabase()) {
            Cursor rs;
            if (devtype == 1) {
                rs = db.rawQuery("SELECT * FROM bpreset where bpre_type='astar'", null);
            } else {
                rs = db.rawQuery("SELECT * FROM bpreset where bpre_type='vnstar'", null);
            }

            rs.moveToFirst();
            if (rs.moveToFirst()) {
                do {
                    String bpreids = rs.getString(0);
                    String bprenames = rs.getString(2);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("bpreids", bpreids);
                    map.put("bprenames", bprenames);
                    bpdetail.add(map);
                } while (rs.moveToNext());
            }
        } catch (Exception ignored){}

        @SuppressLint("UseCompatLoadingForDrawables") SimpleAdapter adapter = new SimpleAdapter(
                ASVNBasicPlayV2.this, bpdetail, R.layout.itemlist_bookcheckbok,
                new String[]{"bpreids", "bprenames"}, new int[]{R.id.list, R.id.num}) {

            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.itemlist_bookcheckbok, null);
                }

                TextView text = convertView.findViewById(R.id.list);
                text.setText(bpdetail.get(position).get("bprenames"));

                return convertView;
            }
        };

        list_viewcate.setAdapter(adapter);
        // Picking a preset stops any play in progress first, which resets the position to 0 before
        // the new preset's total time is computed.
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            String childId = bpdetail.get(position).get("bpreids");
            if(checkplaybtn){
                stopPlaying();
            }
            listadapter(childId);
        });
        list_viewcate.invalidateViews();
    }

    private void clearblu(){
        // Teardown is skipped when the stored name is still the preference default.
        if(!devicetoc.equals("No device")){
            bt.disconnect();
            bt.stopService();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlaying();
        clearblu();
        threadPoolExecutor.shutdown();
        Intent serviceIntent = new Intent(this, SysBackgroundService.class);
        stopService(serviceIntent);
    }

    private void playing() {
        // The loop runs on the executor thread; UI updates go through runOnUiThread inside
        // beforeplay.
        playingTask =  threadPoolExecutor.submit(() -> {
            try {
                while (threadrun) {
                    beforeplay();

                    // element_laser is 1-based; a missing or non-numeric value falls back to 1,
                    // index 0. For example "3" gives index 2.
                    int nid = safeParseInt(elementlist.get(storeoldposition).get("element_laser"), 1) - 1;

                    // An index outside 0 to 6 skips the send and sleep and starts the same
                    // position again.
                    if (nid < 0 || nid >= lasercolor.length) {
                        continue;
                    }

                    byte[] value = allpattern.get(storeoldposition);
                    // Writes into the stored array, so the patched byte stays in allpattern for
                    // later rounds.
                    value[2] = lasercolor[nid];

                    byte[] colorcoll = laseroutput.get(1);
                    int sumec = safeParseInt(elementarraymin.get(storeoldposition), 0);
                    int convtwo = sumec * 60;
                    int converone = safeParseInt(elementarraysec.get(storeoldposition), 0);
                    int sumecx = converone + convtwo;
                    // Example: minutes "2" and seconds "30" give 120 + 30 = 150 s, so the worker
                    // sleeps 150000 ms.
                    int threadparam = sumecx * 1000;

                    // Only the first pattern of a session is preceded by laseroutput index 1 and a
                    // 500 ms pause.
                    if (!statlaser) {
                        statlaser = true;
                        bt.send(colorcoll);
                        Thread.sleep(500);
                    }

                    bt.send(value);
                    // This sleep is where cancel(true) from stopPlaying interrupts the loop.
                    Thread.sleep(threadparam);
                    updateafterplay();

                    if (!threadrun) {
                        break;
                    }
                }
            }catch (InterruptedException e) {
                // Restores the interrupt flag after an interrupted sleep; the task then ends.
                Thread.currentThread().interrupt();
            } catch (Exception ignored){}
        });
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
     * both cases return fallback.
     */
    private int safeParseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Builds a fresh timer from the current countsumt and sets threadrun before submitting the
     * loop so its first check passes.
     */
    private void startPlaying() {
        gifplay(true);
        initializeCountdownTimer();
        Count.start();
        checkplaybtn = true;
        threadrun = true;
        text4.setText(getResources().getString(R.string.reset));
        imgButton4.setImageResource(R.drawable.icoreset);
        playing();
    }

    /**
     * Clears threadrun, sends reset command index 0 and interrupts the worker. The field and
     * display reset runs through runOnUiThread, which on the main thread (where all shown callers
     * are) runs at once.
     */
    private void stopPlaying() {
        gifplay(false);
        threadrun = false;
        bt.send(laseroutput.get(0));
        if (playingTask != null && !playingTask.isDone()) {
            playingTask.cancel(true);
            playingTask = null;
        }

        if (Count != null) {
            Count.cancel();
            Count = null;
        }

        runOnUiThread(() -> {
            statlaser = false;
            checkplaybtn = false;
            storeoldposition = 0;
            // Example: countsumt 136 shows as 2 : 16.
            int tmintt = countsumt/60;
            int tsecct = countsumt%60;
            imgButton4.setImageResource(R.drawable.icoplay);
            numcountdown.setText(getResources().getString(R.string.timeremain) + tmintt + " : " + tsecct);
            text4.setText(getResources().getString(R.string.play));
            showname.setText("");
        });
    }

    /**
     * Posts the current pattern's name and display color to the UI; storeoldposition is read when
     * the post runs, not when it is queued.
     */
    private void beforeplay() {
        runOnUiThread(() -> {
            String idss = elementlist.get(storeoldposition).get("element_id");

            String headx;
            String tempgetx=idss;
            if(tempgetx!=null){
                headx= SysFunc.getpatname(this,lang,tempgetx);
                showname.setText(headx);
            }

            String getlaser = elementlist.get(storeoldposition).get("element_laser");
            if (getlaser != null) {
                // The display color comes from getcolorh for the element_laser value.
                String colorh = getcolorh(getlaser);
                int colorx = Color.parseColor(colorh);
                showname.setTextColor(colorx);
            }
        });
    }

    /**
     * Advances to the next pattern; after the last one it plays the notice sound, wraps to 0 and
     * restarts the whole-preset countdown. Example: with 3 patterns at position 2, next is 3,
     * which is not below 3, so it wraps.
     */
    private void updateafterplay(){
        try{
            int nextid = storeoldposition + 1;
            if(nextid < elementarray.size())
            {
                storeoldposition++;
            }
            else
            {
                SysFunc.noticeSound(this);
                storeoldposition = 0;
                if(Count != null){
                    Count.start();
                }else{
                    initializeCountdownTimer();
                    Count.start();
                }
            }
        }catch (Exception ignored){}
    }

    /**
     * Maps element_laser to a display hex color for each device type, seven values for type 1 and
     * three for type 2; anything else returns null.
     */
    private String getcolorh(String getlaser) {
        if (devtype == 1) {
            return switch (getlaser) {
                case "1" -> "#ffffff";
                case "2" -> "#ff0000";
                case "3" -> "#00ff00";
                case "4" -> "#0000ff";
                case "5" -> "#ffff00";
                case "6" -> "#ff00ff";
                case "7" -> "#00ffff";
                default -> null;
            };
        } else if (devtype == 2) {
            return switch (getlaser) {
                case "1" -> "#ff00ff";
                case "2" -> "#0000ff";
                case "3" -> "#ff0000";
                default -> null;
            };
        }
        return null; // Default return value
    }
    private void initializeCountdownTimer()
    {
        // Runs for countsumt seconds, ticking each second. Example tick: 95000 ms gives 95 s,
        // shown as 1 : 35; onFinish shows the full preset time again.
        Count = new CountDownTimer(countsumt*1000L, 1000) {
            @SuppressLint("SetTextI18n")
            public void onTick(long millisUntilFinished) {
                long milis = millisUntilFinished / 1000;
                int seconds = (int)milis;
                int minutes = seconds/60;
                int outseconds = seconds%60;
                numcountdown.setText(getResources().getString(R.string.timeremain) + minutes + " : " + outseconds);
            }

            @SuppressLint("SetTextI18n")
            public void onFinish() {
                int tmintt = countsumt/60;
                int tsecct = countsumt%60;
                numcountdown.setText(getResources().getString(R.string.timeremain) + tmintt + " : " + tsecct);
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and still passes the event on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the three fixed commands in laseroutput order 0, 1, 2 and fills lasercolor. The
     * values are char literals narrowed to byte, which keeps the low eight bits, so entries above
     * 0x7F need no cast each. Index 0 and index 1 differ only in byte 3; index 2 repeats the index
     * 0 frame five times.
     */
    private void laserfunc(){
        char[] laserregister = {0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55};
        byte[] laserresetbyte = new byte[8];
        for(int i=0;i<laserresetbyte.length;i++){
            laserresetbyte[i] = (byte) laserregister[i];
        }
        laseroutput.add(laserresetbyte);    //0

        char[] colorstaton = {0xAA, 0x02, 0x4C, 0x01, 0x00, 0x00, 0x00, 0x55};
        byte[] colorstatcolli = new byte[8];
        for(int i=0;i<colorstatcolli.length;i++){
            colorstatcolli[i] = (byte) colorstaton[i];
        }
        laseroutput.add(colorstatcolli);    //1

        char[] statconcolli = {
                0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55,
                0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55,
                0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55,
                0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55,
                0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55
        };
        byte[] statvncolli = new byte[40];
        for(int i=0;i<statvncolli.length;i++){
            statvncolli[i] = (byte) statconcolli[i];
        }
        laseroutput.add(statvncolli);       //2

        lasercolor[0] = 0x71;
        lasercolor[1] = 0x11;
        lasercolor[2] = 0x31;
        lasercolor[3] = 0x51;
        lasercolor[4] = 0x21;
        lasercolor[5] = 0x61;
        lasercolor[6] = 0x41;
    }

    /**
     * Reloads the parallel lists and elementlist from one preset's bpresetpat rows (columns 1 to
     * 4: element id, laser value, minutes, seconds). Each element also gets its command string
     * from SysFunc.getpatcom; the commands are then decoded and countsumt is recomputed.
     */
    private void listadapter(String bpreid) {
        allpattern.clear();
        elementlist.clear();
        elementarray.clear();
        elementarraylaser.clear();
        elementarraymin.clear();
        elementarraysec.clear();

        try (SysDbPreset myDb = new SysDbPreset(this);
             SQLiteDatabase db = myDb.getWritableDatabase()){

            @SuppressLint("Recycle") Cursor rs = db.rawQuery("SELECT * FROM bpresetpat where bpre_id=?", new String[]{String.valueOf(bpreid)});
            if (rs != null && rs.moveToFirst()) {
                do {
                    elementarray.add(rs.getString(1));
                    elementarraylaser.add(rs.getString(2));
                    elementarraymin.add(rs.getString(3));
                    elementarraysec.add(rs.getString(4));
                } while (rs.moveToNext());
            }

            for (int i = 0; i < elementarray.size(); i++) {
                HashMap<String, String> map = new HashMap<>();
                map.put("element_id", elementarray.get(i));
                map.put("element_laser", elementarraylaser.get(i));
                map.put("element_min", elementarraymin.get(i));
                map.put("element_sec", elementarraysec.get(i));

                String patcomx = SysFunc.getpatcom(this, elementarray.get(i));
                map.put("element_patcom", patcomx);

                elementlist.add(map);
            }
        } catch (Exception ignored) {
        }

        getalloutputpattern();

        countsumt = 0;

        // Totals minutes and seconds from storeoldposition to the end of the lists.
        for(int i1 = storeoldposition; i1 < elementarraymin.size(); ++i1) {
            int tmintt = Integer.parseInt(elementarraymin.get(i1));
            int tsumt = tmintt * 60;
            countsumt += tsumt;
        }

        for(int i2 = storeoldposition; i2 < elementarraysec.size(); ++i2) {
            int tsecct = Integer.parseInt(elementarraysec.get(i2));
            countsumt += tsecct;
        }

        // Example: rows (1 min, 30 s) and (0 min, 45 s) give 60 + 30 + 45 = 135, plus one is 136
        // s, shown as 2 : 16.
        int sumtt = countsumt + 1;
        countsumt = sumtt;
        int fmintt = sumtt/60;
        int fsecct = sumtt%60;
        numcountdown.setText(getResources().getString(R.string.timeremain) + fmintt + " : " + fsecct);
    }

    /**
     * Decodes each element's patcom as hex pairs, high nibble first, into allpattern; for example
     * "0A1F" gives the bytes 0x0A and 0x1F.
     */
    private void getalloutputpattern(){
        for(int i=0;i<elementlist.size();i++){
            String patcom = elementlist.get(i).get("element_patcom");
            int len = patcom.length();
            byte[] output1 = new byte[len / 2];
            for (int i1 = 0; i1 < len; i1 += 2) {
                output1[i1 / 2] = (byte) ((Character.digit(patcom.charAt(i1), 16) << 4)
                        + Character.digit(patcom.charAt(i1 + 1), 16));
            }
            allpattern.add(output1);
        }
    }

    /**
     * When true, Glide loads the activate animation into the view; when false, the image is
     * cleared.
     */
    private void gifplay(boolean bool){
        ImageView imageView = findViewById(R.id.gifImageView);
        if (bool){
            Glide.with(this)
                    .asGif()
                    .load(R.drawable.activate)
                    .into(imageView);
        }else {
            if(imageView != null){
                imageView.setImageDrawable(null);
            }
        }
    }
}

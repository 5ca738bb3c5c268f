/*
 * Plays a list of frequency and colour elements on a wand over a Bluetooth serial link, or uploads
 * the list into one of five preset slots on the device. onCreate builds parallel element lists
 * from intent extras or from the presetpat table. It merges them into elementlist, which the list
 * view, the playback loop and the upload all read, and sums their durations into countsumt before
 * auto-connecting to the saved device. Playback runs on a two-thread pool: each pass sends an "A"
 * command for the element at storeoldposition, sleeps for that element's duration and advances,
 * while a CountDownTimer on the UI thread shows the total time left. Uploading sends a "K" slot
 * command and then one "L" line per element.
 */
package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class WDPlayG2 extends AppCompatActivity {

    /**
     * Shown while the link connects and while an upload runs; it is dismissed on connect or after
     * the upload, and cancelling it finishes the activity.
     */
    private SysFunc.LoadingDialog loadingDialog;
    private Switch repearcheak;
    private TextView numcountdown, showplay,text4;

    private LinearLayout listlay, showplaylay;
    private ImageButton imgButton4;

    /**
     * True from startPlaying until stopPlaying's UI update runs; the play button and the upload
     * button both branch on it.
     */
    private boolean checkplaybtn = false;
    /**
     * Index into elementlist of the element now playing. updateafterplay advances it on the worker
     * thread, and stopPlaying or a repeat resets it to 0. In onCreate it is still 0, so the
     * total-time sums start from the first element.
     */
    private int storeoldposition = 0;
    private boolean repeat = true;
    private int lang;
    /**
     * The element lists are parallel: index i in each describes the same element. Minutes and
     * seconds are decimal strings read with Integer.parseInt, so a non-numeric entry throws.
     */
    private ArrayList<String> elementarray = new ArrayList<>();
    private ArrayList<String> elementarraymin = new ArrayList<>();
    private ArrayList<String> elementarraysec = new ArrayList<>();
    private final ArrayList<String> elementarrayfreq = new ArrayList<>();
    private final ArrayList<String> elementarraycolor = new ArrayList<>();
    /**
     * One map per element, with keys element_id, element_freq, element_min, element_sec and
     * element_color, copied from the parallel lists at the same index.
     */
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();
    private final ExecutorService threadPoolExecutor = Executors.newFixedThreadPool(2); //เป็น thread pool ขนาด 2 ตัว ที่จะเรียกใช้เมื่อต้องการ
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Loop condition for the playback worker. stopPlaying clears it and also cancels the Future,
     * and that interrupt wakes the worker from its sleep.
     */
    private boolean threadrun = true;
    private Future<?> playingTask; // เพิ่มตัวแปรเพื่อเก็บ Future object ของ playing task

    /**
     * Saved device passed to autoConnect. Its default "No device" makes clearblu skip the
     * disconnect.
     */
    private String mwand;
    private BluetoothSPP bt;
    private CountDownTimer Count;
    private ImageView bluetoothstat;
    /**
     * Ids of several presets to play one after another; when it is empty, the single presetid
     * extra is used instead.
     */
    private ArrayList<String> selectedpreid = new ArrayList<>();

    /**
     * Total seconds of all elements plus one. It is the countdown length and the value shown when
     * playback stops.
     */
    private int countsumt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started here and stopped in onDestroy, so it runs for as long as this screen exists.
        Intent service = new Intent(this, SysBackgroundService.class);
        startForegroundService(service);

        // Acquire partial wake lock
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MandalaStar:WakeLockTag");
        partialWakeLock.acquire();

        // Release the wake lock if it's still held
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }


        int rawfile = 0;
        Intent DataCheck = getIntent();
        // With "rawinfo", the element ids, minutes and seconds come from the intent. Frequency and
        // colour are looked up per id, so the min and sec lists must be at least as long as
        // elementarray.
        if (DataCheck.hasExtra("rawinfo")) {
            rawfile = DataCheck.getIntExtra("rawinfo", 0);
            elementarray = DataCheck.getStringArrayListExtra("resultele");
            elementarraymin = DataCheck.getStringArrayListExtra("min");
            elementarraysec = DataCheck.getStringArrayListExtra("sec");
            for (int i = 0; i < elementarray.size(); i++) {
                String findfreq = SysFunc.getpatfreq(this, elementarray.get(i));
                elementarrayfreq.add(findfreq);
                String findcolor = SysFunc.getColor(this, elementarray.get(i));
                // A color of "0" means none is set: the colour of the frequency is used, as
                // WDScanResult shows and saves it.
                if (findcolor.equals("0")) {
                    findcolor = SysFunc.frequencyToDynamicRGB(this, findfreq);
                }
                elementarraycolor.add(findcolor);
            }
        }
        // Used only when rawinfo is not 1 and no selectedPreIdKey list was passed.
        final String localid = DataCheck.getStringExtra("presetid");
        if (DataCheck.getStringArrayListExtra("selectedPreIdKey") !=null){
            selectedpreid= DataCheck.getStringArrayListExtra("selectedPreIdKey");
        }

        //ดึงการตั้งค่าภาษาจาก SharedPreferences
        final SharedPreferences lang_setting = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = lang_setting.getInt("language", 0);
        mwand = lang_setting.getString("mwand", "No device");
        String userinfo = lang_setting.getString("userinfo", "0");
        SysFunc.setLang(this, lang);

        setContentView(R.layout.general_play); //แสดงผล
        //เตรียมไอดีการแสดงผลของ element ที่ต้อง assign ค่า
        bluetoothstat = (ImageView) findViewById(R.id.statcon);
        TextView heading = (TextView) findViewById(R.id.heading);

        repearcheak = (Switch) findViewById(R.id.checkrepeat);
        numcountdown = (TextView) findViewById(R.id.numcountdown);
        listlay = (LinearLayout) findViewById(R.id.listlay);
        showplaylay = (LinearLayout) findViewById(R.id.shownamelay);
        showplay = (TextView) findViewById(R.id.showplayname);
        imgButton4 = (ImageButton) findViewById(R.id.imageButton4);
        text4 = (TextView) findViewById(R.id.text4);

        LinearLayout uploadlayg2 = (LinearLayout) findViewById(R.id.uploadlay);
        uploadlayg2.setVisibility(View.VISIBLE); //แสดง ไอคอน upload
        ImageButton uploadbtng2 = (ImageButton) findViewById(R.id.imageButtonup);
        // stopPlaying only flags and cancels the worker, so while playing, the slot dialog is
        // posted 1000 ms later instead of being shown at once.
        uploadbtng2.setOnClickListener(v -> {
            if (checkplaybtn) { //ตรวจสอบการทำงาน
                stopPlaying(); // บังคับให้หยุดทำงาน
                mainThreadHandler.postDelayed(this::addtoslot, 1000);
            } else {
                addtoslot();
            }
        });

        //เรียกใช้ loading
        loadingDialog = new SysFunc.LoadingDialog(WDPlayG2.this);
        loadingDialog.setOnCancelListener(dialog -> finish()); //ตั้งค่า Listener เพื่อจบการทำงาน ของ Activity ปัจจุบัน
        loadingDialog.showDialog(); //เรียก Dialog ขึ้นมา เพือประมวลผลการทำงาน

        //แสดง ชื่อบัญชีผู้ผใช้งาน
        TextView showuser = (TextView) findViewById(R.id.user);
        // A failed name lookup is ignored and the layout's default text stays.
        try {
            String uname = SysFunc.getusername(this, userinfo);
            if (!(uname == null || uname.isEmpty())) {
                showuser.setText(uname);
            }
        } catch (Exception ignored) {
        }

        //แสดง ค่า preset , preset ที่เลือกมารวมกัน
        TextView preid = (TextView) findViewById(R.id.prenames);
        // rawfile 1 builds elementlist straight from the intent lists. Any other value reads the
        // preset rows from the database.
        if (rawfile ==1){
            preid.setText(getResources().getString(R.string.preset));
            for (int i = 0; i < elementarray.size(); i++) {
                final HashMap<String, String> hm = new HashMap<>();
                hm.put("element_id", elementarray.get(i));
                hm.put("element_freq", elementarrayfreq.get(i));
                hm.put("element_min", elementarraymin.get(i));
                hm.put("element_sec", elementarraysec.get(i));
                hm.put("element_color", elementarraycolor.get(i));
                elementlist.add(hm);
            }
            countsumt = 0;
            for (int i = storeoldposition; i < elementarraymin.size(); i++) {
                //หาเวลารวมจากนาที
                int forelementmin = Integer.parseInt(elementarraymin.get(i)) * 60;
                countsumt = countsumt + forelementmin;
            }
            for (int i = storeoldposition; i < elementarraysec.size(); i++) {
                //หาเวลารวมจากวินาที
                int forelementsec = Integer.parseInt(elementarraysec.get(i));
                countsumt = countsumt + forelementsec;
            }
            countsumt = countsumt + 1; //เพิ่มเวลารวมอีก 1 วินาที
            // Example: elements of 1 min 30 s and 0 min 45 s sum to 135, plus one gives 136, shown
            // as 2 : 16, that is, whole minutes and then leftover seconds.
            int hourt = countsumt / 60;
            int minutet = countsumt % 60;
            String countdownshow = getResources().getString(R.string.timeremain) + hourt + " : " + minutet;
            numcountdown.setText(countdownshow);

        }else {
            // listadapter appends to the lists and to elementlist, so several selected presets are
            // concatenated in the order of selectedpreid.
            if (selectedpreid.isEmpty()) {
                preid.setText(SysFunc.getpresetname(this, localid));
                //ดึงชื่อ pattern => id_name
                listadapter(localid);

            } else {
                preid.setText(getResources().getString(R.string.preset));
                //ดึงชื่อ pattern => id_name
                for (int i = 0; i < selectedpreid.size(); i++) {
                    listadapter(selectedpreid.get(i));
                }
            }
            //หาค่าเวลารวม
            countsumt = 0;
            // Same sum as the raw branch. It runs after the database rows have been appended, so
            // every loaded element is counted.
            for (int i = storeoldposition; i < elementarraymin.size(); i++) {
                //หาเวลารวมจากนาที
                int forelementmin = Integer.parseInt(elementarraymin.get(i)) * 60;
                countsumt = countsumt + forelementmin;
            }
            for (int i = storeoldposition; i < elementarraysec.size(); i++) {
                //หาเวลารวมจากวินาที
                int forelementsec = Integer.parseInt(elementarraysec.get(i));
                countsumt = countsumt + forelementsec;
            }
            countsumt = countsumt + 1; //เพิ่มเวลารวมอีก 1 วินาที
            int hourt = countsumt / 60;
            int minutet = countsumt % 60;
            String countdownshow = getResources().getString(R.string.timeremain) + hourt + " : " + minutet;
            numcountdown.setText(countdownshow);
        }
        //นำ Adapter ไปแสดงผล
        prelistview();
        //แสดงหัวข้อ G2
        heading.setText(getResources().getString(R.string.app_wand));

        //คำสั่งเกี่ยวกับ Bluetooth SPP
        bt = newlink();
        bt.setupService();
        bt.startService(false);
        //เชื่อมต่ออุปกรณ์ที่บันทึกไว้อัตโนมัติ
        bt.autoConnect(mwand);

        //สร้าง Listener เพื่อตรวจสอบการเชื่อมต่อ
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            public void onDeviceConnected(String name, String address) {
                bluetoothstat.setImageResource(R.drawable.connected);
                //สั่งปิด loading dialog
                if (loadingDialog != null) {
                    loadingDialog.dismissDialog();
                }

            }

            public void onDeviceDisconnected() {
            }

            public void onDeviceConnectionFailed() {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
                finish(); //เมื่อเชื่อมต่อไม่สำเร็จ ให้ปิดหน้านี้
            }
        });

        // Reads the switch's initial state once, and the listener then keeps repeat in step with
        // it.
        repeat = repearcheak.isChecked();//เช็ค repeat สถานะ
        repearcheak.setOnCheckedChangeListener((buttonView, isChecked) -> repeat = isChecked); //ตั้ง Listener ไว้ตรวจสอบ

        // A single button toggles playback, and checkplaybtn picks the direction.
        imgButton4.setOnClickListener(view -> {
            if (!checkplaybtn) { //ตรวจสอบการทำงานจาก start stop ถ้า false ให้เรียกการเริ่ม thread play แสง
                startPlaying(); // เริ่มการเล่น
            } else {
                stopPlaying(); // หยุดการเล่น
            }
        });

        ImageButton backbtng2 = (ImageButton) findViewById(R.id.imageButton1);
        backbtng2.setOnClickListener(view -> finish()); //ปิดการทำงาน และย้อนกลับไปยังหน้าก่อน
    } //======================================oncreate


    /** The wand's link: classic serial here; WDPlayBLE gives the BLE one. */
    protected BluetoothSPP newlink() {
        // Called once in onCreate; every later send, connect and disconnect goes through the
        // returned object.
        return new BluetoothSPP(this);
    }

    private void addtoslot() {
        // Five choices; the tapped index which, from 0 to 4, becomes slot which+1, so slot 1 is
        // the default.
        CharSequence[] preslotselection1 = new CharSequence[]{"\uD83D\uDEF8 " + getResources().getString(R.string.preset) + " 1",
                "\uD83D\uDEF8 " + getResources().getString(R.string.preset) + " 2",
                "\uD83D\uDEF8 " + getResources().getString(R.string.preset) + " 3",
                "\uD83D\uDEF8 " + getResources().getString(R.string.preset) + " 4",
                "\uD83D\uDEF8 " + getResources().getString(R.string.preset) + " 5"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Create a custom view for the title
        TextView titleView = new TextView(this);
        titleView.setText(getResources().getString(R.string.app_wand)); // Set your title text
        titleView.setPadding(20, 30, 20, 30);
        titleView.setTextSize(20);
        titleView.setTypeface(null, Typeface.BOLD);
        // Set the image to the left of the text
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
        // The cast requires icostellar to be a bitmap drawable; any other drawable type throws
        // ClassCastException here.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        BitmapDrawable scaledDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true)); // Scale the drawable

        titleView.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null);
        titleView.setCompoundDrawablePadding(10);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        // Set background color
        titleView.setBackgroundColor(Color.parseColor("#353943")); // Set your background color
        // Set the custom view as the dialog title
        builder.setCustomTitle(titleView);
        builder.setItems(preslotselection1, (dialog, which) -> {
            int slotselection = 1;
            switch (which) {
                case 0:
                    slotselection = 1;
                    break;
                case 1:
                    slotselection = 2;
                    break;
                case 2:
                    slotselection = 3;
                    break;
                case 3:
                    slotselection = 4;
                    break;
                case 4:
                    slotselection = 5;
                    break;
            }
            //อัปโหลดไปยังช่องที่เลือก
            uploading(slotselection);
        });
        builder.show();
    }

    private void uploading(int slotselection) {
        //ส่วนการอัพ จำนวน line 20 แนวคิด ทำไลน์เก็บ อาร์เรย์ 20 ค่า แล้วคลิกอัพ ให้ส่งไลน์ บายไลน์
        loadingDialog.showDialog(); // แสดง LoadingDialog
        // Runs on a pool thread. It sends "K" plus the slot, waits 2200 ms, then waits 1500 ms
        // before each "L" line. Example: slot 3 with two elements sends "K3", then "L" lines at
        // about 3.7 s and 5.2 s.
        threadPoolExecutor.execute(() -> {
            try {
                String strslot = "K" + slotselection;
                bt.send(strslot);
                Thread.sleep(2200);
                addstringarr(); // เพิ่มรูปแบบคำสั่งลงไลน์ 20 ค่า
                for (int i = 0; i < tosendstr.size(); i++) {
                    Thread.sleep(1500);
                    //ลำดับการอัพ line? line_00,line_01,....,line_19;
                    String sendstrto = "L" + tosendstr.get(i);
                    bt.send(sendstrto);
                }
            } catch (Exception ignored) {}
            // ใช้ mainThreadHandler.post เพื่อให้ afuploading() ทำงานบน UI Thread เมื่อการส่งข้อมูลเสร็จสิ้น
            mainThreadHandler.post(this::afuploading);
        });
    } //uploading

    /**
     * Rebuilt on each upload by addstringarr and read by the upload worker.
     */
    private final ArrayList<String> tosendstr = new ArrayList<>();
    private void addstringarr() {
        tosendstr.clear();
        // Only the first 20 elements become lines; later ones are skipped. Example: freq 528,
        // colour #FF0000, 1 min 5 s gives "528$#FF0000%11111?65;".
        for (int i = 0; i < elementarray.size(); i++) {
            if (tosendstr.size() < 20) {
                String colorpart = elementlist.get(i).get("element_color");
                String freqpart = elementlist.get(i).get("element_freq");
                int timepart = (Integer.parseInt(Objects.requireNonNull(elementlist.get(i).get("element_min"))) * 60) + Integer.parseInt(Objects.requireNonNull(elementlist.get(i).get("element_sec")));
                String stringdata = freqpart + "$" + colorpart + "%"
                        + 11111 + "?" + timepart + ";";
                tosendstr.add(stringdata);
            }
        }
    }

    /**
     * Runs on the UI thread after the upload worker finishes.
     */
    private void afuploading() {
        if (loadingDialog != null) {
            loadingDialog.dismissDialog();
        }
        SysFunc.noticeSound(this);
        alertfinishupload();
    }

    private void clearblu() {
        // With no saved device there is no link to tear down, so the disconnect and stopService
        // are skipped.
        if (!mwand.equals("No device")) {
            bt.disconnect();
            bt.stopService();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending posts, such as a delayed addtoslot, before the activity goes away.
        mainThreadHandler.removeCallbacksAndMessages(null);
        // เมื่อ Activity ถูก Destroy ให้หยุด ThreadPool
        stopPlaying();
        clearblu();
        threadPoolExecutor.shutdown(); // หยุด ExecutorService อย่างสมบูรณ์
        Intent service = new Intent(this, SysBackgroundService.class);
        stopService(service);
    }

    private void playing() {
        // The Future is kept so stopPlaying can cancel(true). That interrupts Thread.sleep and
        // ends the loop through the InterruptedException branch.
        playingTask = threadPoolExecutor.submit(() -> {
                    try {
                        while (threadrun) {
                            beforeplay();
                            // indexFreq holds the element's colour string, which is placed after
                            // the "$" in the command.
                            String indexFreq = elementlist.get(storeoldposition).get("element_color");
                            String freqpart = elementlist.get(storeoldposition).get("element_freq");
                            int element_timer_mins = Integer.parseInt(Objects.requireNonNull(elementlist.get(storeoldposition).get("element_min"))) * 60;
                            int element_timer_secs = Integer.parseInt(Objects.requireNonNull(elementlist.get(storeoldposition).get("element_sec")));
                            // Example: 2 min 10 s gives (120 + 10) * 1000 = 130000 ms.
                            int element_timer_millis = (element_timer_mins + element_timer_secs) * 1000; // แปลงนาทีรวมถึงวินาทีเป็น มิลลิวินาที
                            // Same command as a tap on a list row. Unlike an upload line, it
                            // carries no time part, because the wait is timed here by the sleep.
                            String tdata = "A" + freqpart + "$" + indexFreq + "%" + 11111 + "?";
                            bt.send(tdata);

                            Thread.sleep(element_timer_millis);
                            // At the last element this may call stopPlaying, which clears
                            // threadrun so the check below ends the loop.
                            updateafterplay(); //อัปเดทข้อมูล หลังแสดงเสร็จ
                            // ตรวจสอบว่า threadrun ยังเป็น true หรือไม่ จากนั้น Loop รอบถัดไป
                            if (!threadrun) {
                                break; // ออกจากลูป
                            }
                        }
                    } catch (InterruptedException ignored) {
                        // Any other exception, such as an index into an empty elementlist, ends
                        // the task silently.
                        Thread.currentThread().interrupt(); // คืนค่าสถานะการ interrupted
                    } catch (Exception ignore) {
                    }

                }
        );
    }

    private void startPlaying() {
        // Called from the play button on the UI thread, so the posted UI update below runs at
        // once.
        gifplay(true);
        runOnUiThread(() -> { // ใช้ runOnUiThread สำหรับการอัปเดต UI
            text4.setText(getResources().getString(R.string.reset));
            imgButton4.setImageResource(R.drawable.icoreset);
            listlay.setVisibility(View.GONE);
            showplaylay.setVisibility(View.VISIBLE);
        }); //end runUITheard
        // A new timer is made on every start, always for the full countsumt.
        initializeCountdownTimer();//init
        Count.start();
        checkplaybtn = true;//สถานะการทำงาน play ไป stop หรือ stop ไป play
        // Set before submitting, so the worker's loop condition is true on its first check.
        threadrun = true;
        playing();
    }

    private void stopPlaying() {
        // May be called from the worker via updateafterplay, so every view change is posted to the
        // UI thread.
        runOnUiThread(() -> gifplay(false));
        threadrun = false;
        if (playingTask != null && !playingTask.isDone()) {
            playingTask.cancel(true); // พยายาม cancel task ที่กำลังทำงาน
            playingTask = null; // ล้างการอ้างอิง
        }
        if (Count != null) {
            Count.cancel();
            Count = null;
        }

        runOnUiThread(() -> { // ใช้ runOnUiThread สำหรับการอัปเดต UI
            int m = countsumt / 60;
            int s = countsumt % 60;
            checkplaybtn = false;
            // Reset inside the UI post, so the next start begins at the first element; the display
            // shows the full total again.
            storeoldposition = 0;// ก็นับอันแรกเหมือนเดิม
            imgButton4.setImageResource(R.drawable.icoplay);
            text4.setText(getResources().getString(R.string.play));
            numcountdown.setText(getResources().getString(R.string.timeremain) + m + " : " + s);
            showplay.setText("");
            listlay.setVisibility(View.VISIBLE);
            showplaylay.setVisibility(View.GONE);
        });//runUITheard
    }

    private void beforeplay() {
        runOnUiThread(() -> { // ใช้ runOnUiThread สำหรับการอัปเดต UI
            // storeoldposition is read when this runnable runs, not when it is posted. The worker
            // then sleeps for the whole element, so the value is normally unchanged by then.
            String elementid = elementlist.get(storeoldposition).get("element_id");
            String elefreq = elementlist.get(storeoldposition).get("element_freq");
            String elementnameplay;
            // An id of "0" marks a bare frequency with no pattern name.
            if ("0".equals(elementlist.get(storeoldposition).get("element_id"))) {
                elementnameplay = elefreq + " Hz";
            } else {
                elementnameplay = SysFunc.getpatname(this, lang, elementid) + " " + elefreq + " Hz";
            }
            showplay.setText(elementnameplay);
            String temp_element_color = elementlist.get(storeoldposition).get("element_color");
            // element_color must be a string Color.parseColor accepts, such as "#RRGGBB".
            showplay.setTextColor(Color.parseColor(temp_element_color));
        }); //end runUITheard
    }

    private void updateafterplay() {
        try {
            // Advances until the last index; the last element either wraps to 0 when repeat is on
            // or stops playback.
            if (storeoldposition < elementarray.size() - 1) {
                storeoldposition++;
            } else {
                SysFunc.noticeSound(this);
                if (repeat) {
                    storeoldposition = 0;
                    // เริ่มนับเวลาใหม่เมื่อ repeat
                    if (Count != null) {
                        // start() on an existing CountDownTimer restarts it from its full
                        // duration, so each repeat pass counts down countsumt again.
                        Count.start();
                    } else {
                        initializeCountdownTimer(); // ถ้า Count เป็น null ให้ initialize ใหม่
                        Count.start();
                    }
                } else {
                    stopPlaying();
                }
            }
        } catch (Exception ignored) {}
    }

    private void initializeCountdownTimer() {
        // Counts down countsumt seconds with one tick per second.
        Count = new CountDownTimer(countsumt * 1000L, 1000) {
            public void onTick(long millisUntilFinished) {
                // Remaining milliseconds are truncated to whole seconds. Example: 75400 ms gives
                // 75 s, shown as 1 : 15.
                int totalSeconds = (int) (millisUntilFinished / 1000);
                int minutes = totalSeconds / 60;
                int seconds = totalSeconds % 60;
                numcountdown.setText(getResources().getString(R.string.timeremain) + minutes + " : " + seconds);
            }
            public void onFinish() {
                // On finish the display returns to the full total rather than to zero.
                int minutes = countsumt / 60;
                int seconds = countsumt % 60;
                numcountdown.setText(getResources().getString(R.string.timeremain) + minutes + " : " + seconds);
            }
        };
    }

    //====================================================================
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen; the event is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    //แสดงผลรายละเอียดในกรอบ string array list
    private void listadapter(String preset_regid) {
        try (SysDbPreset mydbhelper = new SysDbPreset(this);
             SQLiteDatabase db = mydbhelper.getWritableDatabase()) {
            // Column indexes 1, 4, 5, 7 and 8 give the element id, minutes, seconds, frequency and
            // colour, in that order.
            Cursor cursor = db.rawQuery("SELECT * FROM presetpat where pre_id=?", new String[]{String.valueOf(preset_regid)});

            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    elementarray.add(cursor.getString(1));
                    elementarraymin.add(cursor.getString(4));
                    elementarraysec.add(cursor.getString(5));
                    elementarrayfreq.add(cursor.getString(7));
                    elementarraycolor.add(cursor.getString(8));
                } while (cursor.moveToNext());
            }
            //แสดงผล หลัก Array to HashMap (เฉพาะรายการที่เพิ่มใหม่)
            for (int i = elementlist.size(); i < elementarray.size(); i++) {
                final HashMap<String, String> hm = new HashMap<>();

                hm.put("element_id", elementarray.get(i));
                hm.put("element_freq", elementarrayfreq.get(i));
                hm.put("element_min", elementarraymin.get(i));
                hm.put("element_sec", elementarraysec.get(i));
                hm.put("element_color", elementarraycolor.get(i));
                elementlist.add(hm);
            }
        } catch (Exception ignored) {
        }
    }

    //ดึงชื่อและการแสดงผล
    private String getpatnamme(String ele) {
        // Used by the list adapter to show pattern names in the chosen language.
        return SysFunc.getpatname(this, lang, ele);
    }

    //ทำการ Inflater Layout เพื่อแสดงผล Element
    private void prelistview() {
        ListView listview = (ListView) findViewById(R.id.listview);
        // The from/to mapping is not used for display, because getView below fills each row itself
        // from elementlist.
        ListAdapter adapter = new SimpleAdapter(this, elementlist, R.layout.item_lasernumber,
                new String[]{"element_id", "element_laser"}, new int[]{R.id.list, R.id.num}) {

            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are inflated only when no recycled view is offered.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_lasernumber, null);
                }
                try {
                    String elementtoshow;
                    // A bare frequency shows as "528 Hz"; a named pattern shows as "name (528
                    // Hz)".
                    if (Objects.equals(elementlist.get(position).get("element_id"), "0")) {
                        elementtoshow = elementlist.get(position).get("element_freq") + " Hz";
                    } else {
                        elementtoshow = getpatnamme(elementlist.get(position).get("element_id")) + " (" + elementlist.get(position).get("element_freq") + " Hz" + ")";
                    }

                    TextView textlist = convertView.findViewById(R.id.list);
                    textlist.setText(elementtoshow);
                    TextView time = convertView.findViewById(R.id.num);
                    // Minutes and seconds are shown as stored, so 1 min 5 s reads "1 : 5".
                    String timer = elementlist.get(position).get("element_min") + " : " + elementlist.get(position).get("element_sec");
                    time.setText(timer);

                    // A colour string that fails to parse is caught, and the row keeps the text
                    // already set.
                    textlist.setTextColor(Color.parseColor(elementlist.get(position).get("element_color")));
                } catch (Exception ignored) {
                }
                return convertView;
            }
        };//simpleadapter
        listview.setAdapter(adapter);
        // A tap sends that element's command at once, whether or not playback is running.
        listview.setOnItemClickListener((av, view, i, l) -> {
            //ส่งไปเลย
            String toSend = elementlist.get(i).get("element_color");
            String tdata = "A" + elementlist.get(i).get("element_freq") + "$" + toSend + "%"
                    + 11111 + "?";
            bt.send(tdata);
        });
        // Returning true consumes the long press, so no tap follows. The popup opens only when a
        // description exists.
        listview.setOnItemLongClickListener((av, view, position, id) -> { //กดค้าง
            String eleid = elementlist.get(position).get("element_id");
            String patname = SysFunc.getpatname(this, lang, eleid);
            String patdes = SysFunc.getpatdes(this, lang, eleid);
            if (!(patdes == null || patdes.isEmpty())) {
                initiatePopupWindow(patname, patdes);
            }
            return true;
        });
        listview.invalidateViews();
    }


    //สร้าง dialog pop แสดงข้อความ คำอธิบาย
    private void initiatePopupWindow(String name, String describe) {
        //สร้าง Pop dialog แสดงรายละเอียด
        int width, height;
        // On API 30 and above the size is the window bounds minus system bar insets; older
        // versions use the display size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Method for API 30 and above
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            width = windowMetrics.getBounds().width() - insets.left - insets.right;
            height = windowMetrics.getBounds().height() - insets.top - insets.bottom;
        } else {
            // Method for API 29 and less
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }

        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View popupView = inflater.inflate(R.layout.dialogpop_anouncement, findViewById(R.id.popup_element2));
            // Create the popup window
            PopupWindow popupWindow = new PopupWindow(popupView, width - 50, height - 50, true);
            // Display the popup window at the center
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

            TextView textv = popupView.findViewById(R.id.txtView);
            textv.setText(name);
            TextView textshow = popupView.findViewById(R.id.textshow);
            textshow.setText(describe);
            ImageButton close = popupView.findViewById(R.id.btn_close_popup);
            close.setOnClickListener(v -> {
                        if (popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                    }
            );
        } catch (Exception ignored) {
        }
    }

    //แสดงหรือหยุดภาพเคลื่อนไหว GIF ขณะทำงาน
    private void gifplay(boolean b) {
        ImageView gifImageView = findViewById(R.id.gifImageView);
        // Glide animates the GIF while playing; clearing the drawable removes it when stopped.
        if (b) {
            Glide.with(this)
                    .asGif()
                    .load(R.drawable.activate)
                    .into(gifImageView);
        } else {
            if (gifImageView != null) {
                gifImageView.setImageDrawable(null);
            }
        }
    }

    //alert หรือ dialog แสดงถาม finish
    private void alertfinishupload() {
        // Create the AlertDialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Create a custom view for the title
        TextView titleView = new TextView(this);
        titleView.setText(getResources().getString(R.string.app_wand)); // Set your title text
        titleView.setPadding(20, 30, 20, 30);
        titleView.setTextSize(20);
        titleView.setTypeface(null, Typeface.BOLD);
        // Set the image to the left of the text
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        BitmapDrawable scaledDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true)); // Scale the drawable

        titleView.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null);
        titleView.setCompoundDrawablePadding(10);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        // Set background color
        titleView.setBackgroundColor(Color.parseColor("#353943")); // Set your background color
        // Set the custom view as the dialog title
        builder.setCustomTitle(titleView);

        // Set the message
        builder.setMessage(getResources().getString(R.string.isupload));
        // Set the positive button (leave)
        builder.setPositiveButton(getResources().getString(R.string.leave), (dialog, which) -> {
            // Finish the activity
            finish();
        });

        // Set the negative button (keep)
        builder.setNegativeButton(getResources().getString(R.string.keep), (dialog, which) -> {
            // Dismiss the dialog
            dialog.dismiss();
        });

        // Create the dialog
        AlertDialog dialog = builder.create();

        // Set the positive button text color to red
        dialog.setOnShowListener(dialogInterface -> {
            // Buttons exist only once the dialog is shown, so the colour is set in the show
            // listener.
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setTextColor(Color.RED); // Sets the text color of the positive button
            }
        });

        // Show the dialog
        dialog.show();
    }

}

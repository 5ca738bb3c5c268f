/*
 * Builds a pattern library screen that drives a Bluetooth LE laser device. It reads libraries and
 * patterns from the local SQLite helper and filters them by the stored privacy and lock settings.
 * It then shows the chosen library's patterns in a list whose text colour shows each pattern's
 * current light colour. Tapping a pattern writes a start frame once, then sends that pattern's
 * bytes with the colour byte patched in, in small chunks on a single background thread. Connection
 * state arrives through a bound service and broadcast actions; the list state is kept in parallel
 * lists indexed by row position.
 */
package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class ASVNLibraryBLE extends AppCompatActivity {
    /**
     * Value "1" lets libraries whose privacy column is "2" appear in the picker; any other value
     * hides them.
     */
    private String serverclass;
    /**
     * Either "0" (no lock list) or a JSON array of library ids that must be left out of the
     * picker.
     */
    private String liblock;
    /**
     * 1 selects the seven-colour mode and the bleastaraddr device; 2 selects the three-colour mode
     * and the blevnstaraddr device. The launching intent sets it, with 1 as the default.
     */
    private int devtype;
    /**
     * Set from GATT connect and disconnect broadcasts; pattern taps and colour picks send nothing
     * while it is false.
     */
    private boolean connectstat;
    private String bleastaraddr;
    private String blevnstaraddr;
    /**
     * One map per shown pattern with keys patid, patname and patcom (hex command). The row
     * position indexes this list, laserarr and allpattern alike.
     */
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();
    private ImageView bluetoothstat;
    private SysBluetoothLeService mBluetoothLeService;
    private int lang;
    /**
     * Chosen colour per row as a 1-based string; "1" to "7" in mode 1, "1" to "3" in mode 2.
     */
    private final ArrayList<String> laserarr = new ArrayList<>();
    private TextView showlib;
    /**
     * Row last touched; its background is cleared when another row is tapped.
     */
    private View updateview;
    /**
     * myListop, myListname and myListtype are parallel lists: library id, display name and
     * lib_type of each library offered in the picker.
     */
    private final ArrayList<String> myListop = new ArrayList<>();
    private final ArrayList<String> myListname = new ArrayList<>();
    private final ArrayList<Integer> myListtype = new ArrayList<>();
    /**
     * Library types queried in order by datalisting; onCreate fills it with 1 then 2.
     */
    private final ArrayList<Integer> typechecked = new ArrayList<>();
    private final ArrayList<String> lockgarr = new ArrayList<>();
    /**
     * Fixed frames built by laserfunc. Index 1 is written before the first pattern of a session,
     * and index 2 is written once the connection settles.
     */
    private final ArrayList<byte[]> laseroutput = new ArrayList<>();
    /**
     * Decoded byte form of each row's patcom. getalloutputpattern rebuilds it in the same order as
     * elementlist.
     */
    private final ArrayList<byte[]> allpattern = new ArrayList<>();
    private SysFunc.LoadingDialog loadingDialog;
    private ListView list_viewcate;
    /**
     * Colour code placed at byte 2 of a pattern, picked by laserarr value minus one; for example
     * "3" gives lasercolor[2], 0x31.
     */
    private final byte[] lasercolor = new byte[7];
    /**
     * Pattern currently being sent; btsend reads it on the executor thread.
     */
    private byte[] tosend;
    /**
     * Row position of the last tapped or recoloured pattern, read by the delayed send.
     */
    private int cpos=0;
    /**
     * False until the start frame has been sent for this connection; updateConnectionState sets it
     * back to false after each connect.
     */
    private boolean statlaser=false;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so chunked sends run one after another and never interleave on the
     * characteristic.
     */
    private final ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
    private final String[] colorlistass = {"#ffffff", "#ff0000", "#00ff00",
            "#0000ff", "#ffff00", "#ff00ff", "#00ffff"
    };
    /**
     * Text colours for mode 1 rows. The order matches the colour grid in chooselaserAS, so grid
     * cell n is stored as n+1 and maps back here.
     */
    private final ArrayList<String> colorlistas = new ArrayList<>(Arrays.asList(colorlistass));
    private final String[] colorlistvns = {"#ff00ff","#0000ff","#ff0000"
    };
    /**
     * Text colours for mode 2 rows, in the same order as the grid in chooselaserVN.
     */
    private final ArrayList<String> colorlistvn = new ArrayList<>(Arrays.asList(colorlistvns));
    private String slectlib;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the screen, loads settings and the picker data, builds the fixed frames and
        // binds the Bluetooth service. A loading dialog stays up until the connection settles, and
        // cancelling it closes the screen.
        super.onCreate(savedInstanceState);
        // Start the background service
        Intent serviceIntent = new Intent(this, SysBackgroundService.class);
        startForegroundService(serviceIntent);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MandalaStar:WakeLockTag");

        // Acquire the wake lock
        wakeLock.acquire();

        // Release the wake lock when you are done
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        // shared pref create
        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);

        // retrieve lang
        lang = sharedPref.getInt("language", 0);
        serverclass = sharedPref.getString("serverclass", "0");
        liblock = sharedPref.getString("liblock", "0");
        String sysinfouser = sharedPref.getString("userinfo", "0");
        bleastaraddr = sharedPref.getString("bleastaraddr", "No device");
        blevnstaraddr = sharedPref.getString("blevnstaraddr", "No device");

        // A malformed lock list is ignored by the empty catch, which leaves lockgarr empty, so no
        // library is excluded by lock.
        if (!liblock.equals("0")){
            try {
                JSONArray locklist = new JSONArray(liblock);
                for (int l = 0; l < locklist.length(); l++) {
                    String lockby = locklist.getString(l);
                    lockgarr.add(lockby);
                }
            } catch (Exception ignored){
            }
        }

        // Applied before setContentView so the inflated layout uses the stored language.
        SysFunc.setLang(this,lang);

        setContentView(R.layout.general_library);

        Intent getdatain = getIntent();
        devtype = getdatain.getIntExtra("devtype",1);
        slectlib = getdatain.getStringExtra("seleclib");

        // Shown until updateConnectionState dismisses it after a successful connect. Cancelling it
        // ends the activity.
        loadingDialog = new SysFunc.LoadingDialog(ASVNLibraryBLE.this);

        loadingDialog.setOnCancelListener(dialog -> finish());
        loadingDialog.showDialog();

        bluetoothstat = findViewById(R.id.statcon);
        TextView appname = findViewById(R.id.heading);
        if(devtype == 1){
            appname.setText(getResources().getString(R.string.app_namerain));
        }
        else if(devtype == 2){
            appname.setText(getResources().getString(R.string.app_namevn));
        }

        TextView user = findViewById(R.id.user);
        try {
            String uname = SysFunc.getusername(this,sysinfouser);
            if(uname != null && !uname.isEmpty()){
                user.setText(uname);
            }
        }catch (Exception ignored){

        }

        // showlib and typechecked must be set before datalisting runs, since it queries each type
        // and writes the selected library's name into this view.
        showlib = findViewById(R.id.libraryshow);

        typechecked.add(1);
        typechecked.add(2);

        ImageButton changebtn = findViewById(R.id.changebtn);
        changebtn.setOnClickListener(view -> createpupuplib());

        // datalisting ends by calling listviewcre for the library passed in the intent, so the
        // list is filled here.
        datalisting();
        laserfunc();

        // Binding is asynchronous; the device connect happens in onServiceConnected, not here.
        Intent gattServiceIntent = new Intent(this, SysBluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        ImageButton back = findViewById(R.id.btn2);
        back.setOnClickListener(v -> finish());
    }

    /**
     * Lists every offered library by name, blue for type 1 and magenta for other types. Picking
     * one updates the header and rebuilds the pattern list for that library id.
     */
    private void createpupuplib() {

        // Create a list of items
        CharSequence[] itemsass = myListname.toArray(new CharSequence[0]);

        // Create an AlertDialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Add a custom title
        TextView dialogtitle = new TextView(this);
        dialogtitle.setText(getResources().getString(R.string.lib)); // Set your title text
        dialogtitle.setPadding(20, 30, 20, 30);
        dialogtitle.setTextSize(20);
        dialogtitle.setTypeface(null, Typeface.BOLD); // Bold title text

        // Set the icon from your drawable resources
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
        // The cast assumes the icon resource is a bitmap drawable. It is scaled to 50x50 pixels
        // for the title.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 50, 50, true);
        Drawable icconse = new BitmapDrawable(getResources(), scaledBitmap);

        dialogtitle.setCompoundDrawablesWithIntrinsicBounds(icconse, null, null, null);
        dialogtitle.setCompoundDrawablePadding(10); // Gap between text and icon
        dialogtitle.setGravity(Gravity.CENTER_VERTICAL);
        dialogtitle.setBackgroundColor(Color.parseColor("#353943"));

        // Create an ArrayAdapter with the items
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, itemsass) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view;

                // The adapter position indexes myListtype because names and types are filled in
                // the same order.
                if(myListtype.get(position)==1){
                    textView.setTextColor(Color.parseColor("#0000ff"));
                }
                else {
                    textView.setTextColor(Color.parseColor("#ff00ff"));
                }

                return view;
            }
        };

        // Set the custom title view
        builder.setCustomTitle(dialogtitle);

        // Set the adapter and click listener
        builder.setAdapter(adapter, (dialog, which) -> {

            showlib.setText(myListname.get(which));

            if(myListtype.get(which)==1){
                showlib.setTextColor(Color.parseColor("#0000ff"));
            }
            else {
                showlib.setTextColor(Color.parseColor("#ff00ff"));
            }

            listviewcre(myListop.get(which));
        });

        // Show the dialog
        builder.show();

    }

    /**
     * Runs on the UI thread. On connect it waits 2 s, shows the connected icon, resets statlaser
     * and starts a read. After another 1 s it writes the 40-byte frame laseroutput[2] and closes
     * the loading dialog. On failure it only shows a toast. The null checks inside each delayed
     * step cover the service being released while a post is pending.
     */
    private void updateConnectionState(boolean stat) {
        runOnUiThread(() -> {
            if (stat) {
                // Ensure mBluetoothLeService is not null before using it
                if (mBluetoothLeService != null) {
                    mainThreadHandler.postDelayed(() -> {
                        if (mBluetoothLeService != null) {
                            bluetoothstat.setImageResource(R.drawable.connected);
                            statlaser=false;
                            mBluetoothLeService.readCustomCharacteristic();
                            mainThreadHandler.postDelayed(() -> {
                                if (mBluetoothLeService != null) {
                                    mBluetoothLeService.writeCustomCharacteristic(laseroutput.get(2));
                                }
                                if(loadingDialog != null) {
                                    loadingDialog.dismissDialog();
                                }
                            }, 1000);
                        }
                    }, 2000);
                }
            }  else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_LONG).show();
            }
        });
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @SuppressLint("SourceLockedOrientationActivity")
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // LocalBinder is the in-process binder of SysBluetoothLeService, so the cast gives the
            // service object directly.
            mBluetoothLeService = ((SysBluetoothLeService.LocalBinder) service).getService();
            // finish() does not return from this method, so the connect calls below still run
            // after a failed initialize.
            if (!mBluetoothLeService.initialize()) {
                finish();
            }
            // Connect to the device using the stored address
            if(devtype == 1){
                mBluetoothLeService.connect(bleastaraddr);
            }
            else if(devtype == 2){
                mBluetoothLeService.connect(blevnstaraddr);
            }
            mBluetoothLeService.setHighPriorityConnection();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            connectstat=false;
        }
    };

    /**
     * Connect and disconnect actions update connectstat and the UI. Incoming data is only logged
     * as upper-case hex; for example bytes 0xAA, 0x02 log as "AA02".
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                connectstat = true;
                updateConnectionState(true);
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                connectstat = false;
                updateConnectionState(false);
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Handle the received data here
                byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                if (data != null) {
                    StringBuilder hexString = new StringBuilder();
                    for (byte b : data) {
                        hexString.append(String.format("%02X", b));
                    }
                    Log.d("Feedback", "Hex data: " + hexString);
                }
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause so the receiver is only live while the
        // screen is in front.
        final IntentFilter intentFilter = makeGattUpdateIntentFilter();
        // From API 33 a receiver for non-system broadcasts must state whether it is exported;
        // these actions come from the app's own service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, intentFilter);
        }
        // Null on the first resume because binding has not completed yet; on later resumes this
        // reconnects to the stored address.
        if (mBluetoothLeService != null) {
            if(devtype == 1){
                mBluetoothLeService.connect(bleastaraddr);
            }
            else if(devtype == 2){
                mBluetoothLeService.connect(blevnstaraddr);
            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending delayed posts so no connect-time write or delayed pattern send runs after
        // teardown.
        mainThreadHandler.removeCallbacksAndMessages(null);
        unbindService(mServiceConnection);
        mBluetoothLeService = null;

        // shutdown lets an already queued chunked send run to completion but accepts no new work.
        threadPoolExecutor.shutdown();
        // Stop the background service
        Intent serviceIntent = new Intent(this, SysBackgroundService.class);
        stopService(serviceIntent);

    }

    /**
     * The services-discovered action is registered here even though onReceive has no branch for
     * it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");

        return intentFilter;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent key) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, key);
    }

    /**
     * Rebuilds the pattern rows for one library id. It reads columns 0 (id), 2 (hex command) and 3
     * (availability) and keeps only rows whose availability is "1". Each row starts with colour
     * "1", and the method ends by decoding all commands into allpattern, so every per-row list
     * matches elementlist in length and order.
     */
    private void listviewcre(String lib) {

        elementlist.clear();
        laserarr.clear();

        ArrayList<String> patlistid = new ArrayList<>();
        ArrayList<String> patcmmlist = new ArrayList<>();

        try (SysDbHelperLibrary uz = new SysDbHelperLibrary(this)) {
            try (SQLiteDatabase userd = uz.getWritableDatabase()) {
                // lib_id is bound as a parameter; LIKE with no wildcard in the value matches the
                // id exactly, apart from case.
                Cursor cursor = userd.rawQuery("SELECT * FROM pattern Where lib_id like ?", new String[]{lib});
                cursor.moveToFirst();
                if (cursor.moveToFirst()) {
                    do {
                        String patid = cursor.getString(0);
                        String patcmm = cursor.getString(2);
                        String isavail = cursor.getString(3);
                        if(isavail.equals("1")){
                            patlistid.add(patid);
                            patcmmlist.add(patcmm);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ignored) {
        }

        String patname;

        // Loop through the list of names and extract each one
        for (int l = 0; l < patlistid.size(); l++) {

            HashMap<String, String> temp = new HashMap<>();

            patname = SysFunc.getpatname(this, lang, patlistid.get(l));

            temp.put("patid", patlistid.get(l));
            temp.put("patname", patname);
            temp.put("patcom", patcmmlist.get(l));

            elementlist.add(temp);

            laserarr.add("1");

        }

        list_viewcate = findViewById(R.id.listview);

        // getView is overridden to set the name and a colour from laserarr. The patcom value
        // passed to the base adapter is not bound by this override.
        SimpleAdapter listAdapter = new SimpleAdapter(ASVNLibraryBLE.this, elementlist, R.layout.itemlist_lasericoncheckbok, new String[]{"patname", "patcom"}, new int[]{R.id.list, R.id.num}) {
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {

                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.itemlist_lasericoncheckbok, null);

                }

                TextView textinfo = v.findViewById(R.id.list);
                textinfo.setText(elementlist.get(position).get("patname"));

                String color = null;
                if(devtype == 1){
                    // An unmatched value would leave color null and make parseColor throw; every
                    // value stored by this class falls inside these cases.
                    switch (laserarr.get(position)) {


                        case "1":
                            color = colorlistas.get(0);
                            break;
                        case "2":
                            color = colorlistas.get(1);
                            break;
                        case "3":
                            color = colorlistas.get(2);
                            break;
                        case "4":
                            color = colorlistas.get(3);
                            break;
                        case "5":
                            color = colorlistas.get(4);
                            break;
                        case "6":
                            color = colorlistas.get(5);
                            break;
                        case "7":
                            color = colorlistas.get(6);
                            break;

                    }
                }
                else {
                    switch (laserarr.get(position)) {
                        case "1":
                            color = colorlistvn.get(0);
                            break;
                        case "2":
                            color = colorlistvn.get(1);
                            break;
                        case "3":
                            color = colorlistvn.get(2);
                            break;

                    }
                }

                // For example laserarr "2" in mode 1 gives #ff0000, and in mode 2 gives #0000ff.
                textinfo.setTextColor(Color.parseColor(color));

                return v;

            }
        };

        list_viewcate.setAdapter(listAdapter);

        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {

            if (updateview != null) {
                updateview.setBackgroundColor(0);
            }

            updateview = view;

            cpos = position;

            // Taps while disconnected only mark the row and record cpos.
            if (connectstat) {
                // First send of a session: start the animation, write laseroutput[1], and wait 500
                // ms before the pattern so the device receives the start frame first.
                if (!statlaser){
                    // Play gif
                    gifplay();
                    statlaser = true;

                    mBluetoothLeService.writeCustomCharacteristic(laseroutput.get(1));
                    mainThreadHandler.postDelayed(() -> {
                        // tosend refers to the stored array, so the colour byte written at index 2
                        // stays in allpattern for that row.
                        tosend = allpattern.get(cpos);
                        tosend[2] = lasercolor[Integer.parseInt(laserarr.get(cpos))-1];
                        btsend();
                    }, 500);
                }
                else {
                    // position equals cpos here, so the pattern and its colour come from the same
                    // row.
                    tosend = allpattern.get(position);
                    tosend[2] = lasercolor[Integer.parseInt(laserarr.get(cpos))-1];
                    btsend();
                }
            }

        });

        list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {

            if (updateview != null) {
                view.setBackgroundColor(0);
            }

            updateview = view;

            // A pattern with a description offers a choice between reading it and picking a light;
            // otherwise the colour picker opens at once.
            String rid = elementlist.get(position).get("patid");
            String rname = elementlist.get(position).get("patname");

            String patdes = SysFunc.getpatdes(this,lang,rid);

            if(patdes != null && !patdes.isEmpty()){
                poop(position,rname,patdes);
            }
            else {

                if(devtype == 1){
                    chooselaserAS(position);
                }
                else if(devtype == 2){
                    chooselaserVN(position);
                }

            }

            return true;

        });

        list_viewcate.invalidateViews();

        getalloutputpattern();
    }

    /**
     * Splits tosend into 64-byte slices with a 30 ms pause after each write. For example a
     * 150-byte pattern is sent as bytes 0-63, 64-127 and 128-149. chunkSize here is the exclusive
     * end index, capped at the array length.
     */
    private void btsend(){

        threadPoolExecutor.execute(() -> {
            try {
                // Send the pattern in chunks of at most 64 bytes
                int maxChunkSize = 64;

                int offset = 0;
                while (offset < tosend.length) {
                    int chunkSize = Math.min(tosend.length, offset + maxChunkSize);
                    byte[] chunk = Arrays.copyOfRange(tosend, offset, chunkSize);

                    mBluetoothLeService.writeCustomCharacteristic(chunk);

                    Thread.sleep(30);

                    offset += maxChunkSize;
                }
            }
            catch (Exception ignored){
            }
        });
    }

    /**
     * Shows two options for the long-pressed row re: index 0 opens the description popup, and
     * index 1 opens the colour grid for the current device type.
     */
    private void poop(int re, String name, String des) {
        // Create a list of items

        String t1=""+getResources().getString(R.string.description);
        String t2=""+getResources().getString(R.string.lightselection);

        CharSequence[] items = {t1,t2};

        // Create an AlertDialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Add a custom title
        TextView dialogTitle = new TextView(this);
        dialogTitle.setText(name); // Set your title text
        dialogTitle.setPadding(20, 30, 20, 30);
        dialogTitle.setTextSize(20);
        dialogTitle.setTypeface(null, Typeface.BOLD); // Bold title text

        // Set the icon from your drawable resources
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 50, 50, true);
        Drawable icon = new BitmapDrawable(getResources(), scaledBitmap);

        dialogTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        dialogTitle.setCompoundDrawablePadding(10); // Gap between text and icon
        dialogTitle.setGravity(Gravity.CENTER_VERTICAL);
        dialogTitle.setBackgroundColor(Color.parseColor("#353943"));

        builder.setCustomTitle(dialogTitle);

        builder.setItems(items, (dialog, which) -> {
            if (which == 0) {
                initiatePopupWindow(name,des);
            } else {

                if(devtype == 1){
                    chooselaserAS(re);
                }
                else if(devtype == 2){
                    chooselaserVN(re);
                }

            }

        });

        builder.show();
    }

    /**
     * Seven-colour grid for mode 1. Cell n stores "n+1" in laserarr, refreshes the row colour and,
     * when connected, sends that row's pattern with the new colour code. The send follows the same
     * first-send-then-delay rule as a row tap.
     */
    private void chooselaserAS(int re) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Add a custom title
        TextView dialogTitle = new TextView(this);
        dialogTitle.setText(getResources().getString(R.string.lightselection)); // Set your title text
        dialogTitle.setPadding(20, 30, 20, 30);
        dialogTitle.setTextSize(20);
        dialogTitle.setTypeface(null, Typeface.BOLD); // Bold title text

        // Set the icon from your drawable resources
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 50, 50, true);
        Drawable icon = new BitmapDrawable(getResources(), scaledBitmap);

        dialogTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        dialogTitle.setCompoundDrawablePadding(10); // Gap between text and icon
        dialogTitle.setGravity(Gravity.CENTER_VERTICAL);
        dialogTitle.setBackgroundColor(Color.parseColor("#353943"));

        builder.setCustomTitle(dialogTitle);

        View v = getLayoutInflater().inflate(R.layout.lasercolor_selector_layout, null);

        GridView gridView = v.findViewById(R.id.gridViewColors);

        ASVNLaserColorSelector adapter;
        adapter = new ASVNLaserColorSelector(this,
                new int[]{
                        Color.WHITE,
                        Color.RED,
                        Color.GREEN,
                        Color.BLUE,
                        Color.YELLOW,
                        Color.MAGENTA,
                        Color.CYAN
                }
        );
        gridView.setAdapter(adapter);

        builder.setView(v);

        AlertDialog dialog = builder.create();

        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // Stored as a 1-based string; for example the green cell, position 2, stores "3",
            // which selects lasercolor[2] = 0x31.
            laserarr.set(re,String.valueOf(position+1));

            list_viewcate.invalidateViews();

            // Set before any send because the delayed post reads cpos, not re.
            cpos = re;

            if (connectstat) {
                if (!statlaser){
                    statlaser = true;

                    mBluetoothLeService.writeCustomCharacteristic(laseroutput.get(1));
                    mainThreadHandler.postDelayed(() -> {

                        tosend = allpattern.get(cpos);
                        tosend[2] = lasercolor[Integer.parseInt(laserarr.get(cpos))-1];
                        btsend();

                    }, 500);
                }
                else {

                    tosend = allpattern.get(re);
                    tosend[2] = lasercolor[Integer.parseInt(laserarr.get(cpos))-1];
                    btsend();
                }

            }

            dialog.dismiss();
        });

        dialog.show();

    }

    /**
     * Three-colour grid for mode 2, otherwise identical to chooselaserAS. Values "1" to "3" select
     * lasercolor[0] to lasercolor[2].
     */
    private void chooselaserVN(int re) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Add a custom title
        TextView dialogTitle = new TextView(this);
        dialogTitle.setText(getResources().getString(R.string.lightselection)); // Set your title text
        dialogTitle.setPadding(20, 30, 20, 30);
        dialogTitle.setTextSize(20);
        dialogTitle.setTypeface(null, Typeface.BOLD); // Bold title text

        // Set the icon from your drawable resources
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 50, 50, true);
        Drawable icon = new BitmapDrawable(getResources(), scaledBitmap);

        dialogTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        dialogTitle.setCompoundDrawablePadding(10); // Gap between text and icon
        dialogTitle.setGravity(Gravity.CENTER_VERTICAL);
        dialogTitle.setBackgroundColor(Color.parseColor("#353943"));

        builder.setCustomTitle(dialogTitle);

        View v = getLayoutInflater().inflate(R.layout.lasercolor_selector_layout, null);

        GridView gridView = v.findViewById(R.id.gridViewColors);

        ASVNLaserColorSelector adapter;
        adapter = new ASVNLaserColorSelector(this,
                new int[]{
                        Color.MAGENTA,
                        Color.BLUE,
                        Color.RED
                }
        );
        gridView.setAdapter(adapter);

        builder.setView(v);

        AlertDialog dialog = builder.create();

        gridView.setOnItemClickListener((parent, view, position, id) -> {
            laserarr.set(re,String.valueOf(position+1));

            list_viewcate.invalidateViews();

            cpos = re;

            if (connectstat) {
                if (!statlaser){
                    statlaser = true;

                    mBluetoothLeService.writeCustomCharacteristic(laseroutput.get(1));
                    mainThreadHandler.postDelayed(() -> {

                        tosend = allpattern.get(cpos);
                        tosend[2] = lasercolor[Integer.parseInt(laserarr.get(cpos))-1];
                        btsend();

                    }, 500);
                }
                else {

                    tosend = allpattern.get(re);
                    tosend[2] = lasercolor[Integer.parseInt(laserarr.get(cpos))-1];
                    btsend();
                }

            }

            dialog.dismiss();
        });

        dialog.show();

    }

    /**
     * Builds the fixed frames in laseroutput and the colour code table. Values above 0x7F are
     * written as chars because they do not fit a Java byte literal; the (byte) cast wraps them,
     * for example 0xAA becomes -86. Index 0 and index 1 are 8-byte frames that differ only at byte
     * 3, and index 2 is frame 0 repeated five times, 40 bytes in all.
     */
    private void laserfunc(){

        char[] bytes0 = {0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55};

        byte[] byteArr0 = new byte[8];

        for (int l=0;l<8;l++){
            byteArr0[l] = (byte)bytes0[l];
        }

        laseroutput.add(byteArr0);

        char[] bytes01 = {0xAA, 0x02, 0x4C, 0x01, 0x00, 0x00, 0x00, 0x55};

        byte[] byteArr01 = new byte[8];

        for (int l=0;l<8;l++){
            byteArr01[l] = (byte)bytes01[l];
        }

        laseroutput.add(byteArr01);

        char[] bytes00 = {
                0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55,
                0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55,
                0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55,
                0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55,
                0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55
        };

        byte[] byteArr00 = new byte[40];

        for (int l=0;l<40;l++){
            byteArr00[l] = (byte)bytes00[l];
        }

        laseroutput.add(byteArr00);

        // Seven codes, enough for the largest colour choice "7" in mode 1. Mode 2 uses only the
        // first three.
        lasercolor[0]=0x71;
        lasercolor[1]=0x11;
        lasercolor[2]=0x31;
        lasercolor[3]=0x51;
        lasercolor[4]=0x21;
        lasercolor[5]=0x61;
        lasercolor[6]=0x41;

    }

    /**
     * Opens a focusable popup showing the pattern name and description, sized 50 px smaller than
     * the usable window each way. On API 30 and above the size excludes system bar insets; earlier
     * versions use the display size. Any error while building it is swallowed, so no popup
     * appears.
     */
    private void initiatePopupWindow(String name,String des) {

        int width;
        int height;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            width = windowMetrics.getBounds().width() - insets.left - insets.right;
            height = windowMetrics.getBounds().height() - insets.top - insets.bottom;
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // Get the screen size dynamically
            width = size.x; // screen width
            height = size.y; // screen height
        }

        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.dialogpop_anouncement, findViewById(R.id.popup_element2));

            width = width - 50;
            height = height - 50;

            // Create the PopupWindow
            PopupWindow popupWindow = new PopupWindow(layout, width, height, true);

            popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView dateshow = layout.findViewById(R.id.txtView);
            dateshow.setText(name);

            TextView contentshow = layout.findViewById(R.id.textshow);
            contentshow.setText(des);

            layout.findViewById(R.id.btn_close_popup).setOnClickListener(cancel_button -> {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            });

        }catch (Exception ignored){

        }

    }

    /**
     * Fills the three parallel picker lists by querying library rows for each type in typechecked,
     * in order. A row is offered when its privacy is "1", or "2" with serverclass "1", and when a
     * lock list is set its id must not appear there. It then shows and loads the library named by
     * the launching intent.
     */
    private void datalisting() {

        myListop.clear();
        myListname.clear();
        myListtype.clear();

        for (int r =0; r < typechecked.size(); r++) {

            try (SysDbHelperLibrary uz = new SysDbHelperLibrary(this)) {
                try (SQLiteDatabase userd = uz.getWritableDatabase()) {
                    // The type is concatenated as a number, so this queries lib_type like 1 and
                    // then lib_type like 2.
                    Cursor cursor = userd.rawQuery("SELECT * FROM library Where lib_type like "+typechecked.get(r).toString(), null);
                    cursor.moveToFirst();
                    if (cursor.moveToFirst()) {
                        do {

                            String libid = cursor.getString(0);
                            String privacy = cursor.getString(1);
                            // Size before this row; comparing it after the checks tells whether
                            // this row was added.
                            int count = myListop.size();

                            if(!liblock.equals("0")){
                                if(!lockgarr.contains(libid)){
                                    if(privacy.equals("1")){
                                        myListop.add(libid);
                                    }
                                    else if(privacy.equals("2")&&(serverclass.equals("1"))) {
                                        myListop.add(libid);
                                    }
                                }
                            }
                            else {
                                if(privacy.equals("1")){
                                    myListop.add(libid);
                                }
                                else if(privacy.equals("2")&&(serverclass.equals("1"))) {
                                    myListop.add(libid);
                                }
                            }
                            // keep the type list aligned with the libraries actually listed
                            if (myListop.size() > count) myListtype.add(typechecked.get(r));

                        } while (cursor.moveToNext());

                    }

                }
            } catch (Exception ignored) {
            }

        }

        // Loop through the list of names and extract each one
        for (int l = 0; l < myListop.size(); l++) {

            // Names are fetched after both type passes, so myListname follows the same order as
            // myListop.
            String libname = SysFunc.getlibname(this,lang,myListop.get(l));

            myListname.add(libname);

        }

        // The intent's library id must be among the offered ids. indexOf returns -1 otherwise, and
        // the get calls below would then throw.
        int pos = myListop.indexOf(slectlib);

        showlib.setText(myListname.get(pos));

        if(myListtype.get(pos)==1){
            showlib.setTextColor(Color.parseColor("#0000ff"));
        }
        else {
            showlib.setTextColor(Color.parseColor("#ff00ff"));
        }

        listviewcre(myListop.get(pos));
    }

    /**
     * Decodes each row's patcom hex text, two digits per byte, high digit first. For example
     * "AA02" becomes {0xAA, 0x02}. An odd trailing digit is dropped by len / 2, though the loop
     * still reads one character past it.
     */
    private void getalloutputpattern() {
        allpattern.clear();
        for (int w = 0; w < elementlist.size(); w++) {
            byte[] bytes;
            String outputp = elementlist.get(w).get("patcom");

            int len = outputp.length();
            bytes = new byte[len / 2];
            for (int j = 0; j < len; j += 2) {
                bytes[j / 2] = (byte)((Character.digit(outputp.charAt(j), 16) << 4)
                        + Character.digit(outputp.charAt(j+1), 16));
            }

            allpattern.add(bytes);
        }
    }

    /**
     * Glide loads the animation resource as a GIF into the view, tied to this activity's
     * lifecycle.
     */
    private void gifplay() {
        // Get the ImageView and load the GIF
        ImageView gifImageView = findViewById(R.id.gifImageView);
        Glide.with(this)
                .asGif()
                .load(R.drawable.activate)
                .into(gifImageView);
    }
}

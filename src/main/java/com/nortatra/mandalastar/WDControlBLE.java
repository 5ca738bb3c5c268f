/*
 * Drives a Bluetooth LE device from one screen, holding five 0/1 output flags, a colour (hexval)
 * and a frequency (freqval) as the device state. Changes are encoded as short text commands and
 * written through a bound SysBluetoothLeService: "C" carries only the five flags, "A" sends the
 * full state live, and "J" stores the full state in one of five numbered slots. onCreate starts a
 * foreground service, binds the BLE service and shows a loading dialog that stays up until GATT
 * broadcasts report a connection, and a disconnect closes the screen. Colours come from a
 * library/pattern database or a colour wheel, and frequencies come from a validated text field.
 * Named presets pairing a colour with a frequency are kept in a separate preset database, listed,
 * applied on tap and deleted on long press.
 */
package com.nortatra.mandalastar;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import yuku.ambilwarna.AmbilWarnaDialog;

public class WDControlBLE extends AppCompatActivity {
    /**
     * The receiver reacts only to broadcasts whose action equals one of these strings, so they
     * must match what the BLE service sends.
     */
    private static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    /**
     * Parallel lists filled by cuslistbuilder: index i of myListop (preset id) belongs with index
     * i of myListname (preset name), and elementlist holds the same pairs as maps for the adapter.
     */
    private final ArrayList<String> myListop = new ArrayList<>();
    private final ArrayList<String> myListname = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();
    private int lang;
    /**
     * serverclass "1" also unlocks library rows of kind "2" in choosecolorlib. blewandaddr is the
     * address passed to connect and defaults to "No device" when nothing is stored.
     */
    private String serverclass,blewandaddr;
    private SysFunc.LoadingDialog loadingDialog;
    private ImageView bluetoothstat,ledtoshow;
    /**
     * Set on the first disconnect broadcast so the receiver's own finish call runs only once.
     */
    private boolean trickshut = false;
    /**
     * A single worker thread, so slot uploads from btsendfunc run one after another and never
     * overlap on the BLE link.
     */
    private final java.util.concurrent.ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
    private final android.os.Handler mainThreadHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private ListView list_viewcate;
    /**
     * hexval and freqval are the current colour and frequency, and every "A" and "J" command sends
     * them. freqval starts as "998", while values typed into changefreq always carry two decimals.
     */
    private String hexval = "#FFFFFF";
    private String freqval = "998";
    /**
     * Output flags, each 0 or 1. creatcomdfunc joins them in this field order, and they start at 1
     * to match the "C11111" sent after connecting.
     */
    private int rlaser = 1;
    private int nlaser = 1;
    private int vlaser = 1;
    private int uvled = 1;
    private int anten = 1;
    private ImageButton imgButtonRed;
    private ImageButton imgButtonNIR;
    private ImageButton imgButtonVio;
    private ImageButton imgButtonUV;
    private ImageButton imgButtonAnt;
    /**
     * Index-aligned pairs: freqlibid/freqlibname describe the libraries offered by choosecolorlib,
     * and freqlistid/freqlistname/freqlistcolor describe the enabled patterns of the chosen
     * library. ColorArrayAdapter reads freqlistcolor by row position.
     */
    private final ArrayList<String> freqlibid = new ArrayList<>();
    private final ArrayList<String> freqlibname = new ArrayList<>();
    private final ArrayList<String> freqlistid = new ArrayList<>();
    private final ArrayList<String> freqlistname = new ArrayList<>();
    private final ArrayList<String> freqlistcolor = new ArrayList<>();
    private TextView freql;
    /**
     * Sets up the screen and starts the connection. The language is applied before setContentView
     * so the layout inflates with the chosen locale, and the preset list is built before the BLE
     * service is bound. Each toggle button flips its flag between 1 and 0, swaps the icon, sends
     * "C" plus the five flags, then locks all toggles briefly through delaybutton.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The matching stopService is in onDestroy, so this foreground service lives exactly as
        // long as this screen.
        Intent backgroundservice = new Intent(WDControlBLE.this, SysBackgroundService.class);
        startForegroundService(backgroundservice);

        // The partial wake lock is released as soon as it is confirmed held, so it does not stay
        // in force after onCreate.
        android.os.PowerManager powerManager = (android.os.PowerManager) getSystemService(POWER_SERVICE);
        android.os.PowerManager.WakeLock wakeLock = powerManager.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "MandalaStar:WakeLockTag");
        wakeLock.acquire();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        // All four values come from the private "setting" preferences, and each falls back to the
        // default given here when its key is missing.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = sharedPreferences.getInt("language",0);
        String userid = sharedPreferences.getString("userinfo","0");
        blewandaddr = sharedPreferences.getString("blewandaddr","No device");
        serverclass = sharedPreferences.getString("serverclass","0");

        SysFunc.setLang(WDControlBLE.this,lang);
        setContentView(R.layout.wand_controlg2);
        bluetoothstat = findViewById(R.id.statcon);
        ledtoshow = findViewById(R.id.ledtoshow);
        ImageButton pickcolorbtn = findViewById(R.id.pickcolorbtn);
        pickcolorbtn.setOnClickListener(v -> openColorPickerDialog());
        list_viewcate = findViewById(R.id.listview);
        cuslistbuilder();
        TextView username = findViewById(R.id.user);
        // Any failure in the name lookup is swallowed, and the username view keeps its layout
        // text.
        try {
            String getusername = SysFunc.getusername(WDControlBLE.this,userid);
            if (getusername != null && !getusername.isEmpty()){
                username.setText(getusername);
            }
        } catch (Exception e) {
        }
        // Cancelling the loading dialog closes the screen, so the user cannot reach the controls
        // before the connection sequence in updateConnectionState dismisses it.
        loadingDialog = new SysFunc.LoadingDialog(WDControlBLE.this);
        loadingDialog.setOnCancelListener(dialog -> finish());
        loadingDialog.showDialog();

        // The connection itself is started in mServiceConnection.onServiceConnected once this bind
        // completes.
        Intent gattServiceIntent = new Intent(WDControlBLE.this, SysBluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        ImageButton lachbtn = findViewById(R.id.lachbtn);
        lachbtn.setOnClickListener(v -> {
            choosecolorlib();
        });
        imgButtonRed = findViewById(R.id.redbtn);
        imgButtonRed.setOnClickListener(v -> {
            if (rlaser == 0) {
                rlaser = 1;
                imgButtonRed.setImageResource(R.drawable.iconredlaser);
            } else if (rlaser == 1) {
                rlaser = 0;
                imgButtonRed.setImageResource(R.drawable.iconredlaserg);
            }
            // For example, with the red flag just set to 0 and the other four at 1, this writes
            // "C01111".
            String comd = "C" + creatcomdfunc();
            mBluetoothLeService.writeCustomCharacteristic(comd.getBytes());
            delaybutton();
        });
        imgButtonNIR = findViewById(R.id.nirbtn);
        imgButtonNIR.setOnClickListener(v -> {
            if (nlaser == 0) {
                nlaser = 1;
                imgButtonNIR.setImageResource(R.drawable.iconirlaser);
            } else if (nlaser == 1) {
                nlaser = 0;
                imgButtonNIR.setImageResource(R.drawable.iconredlaserg);
            }
            String comd = "C" + creatcomdfunc();
            mBluetoothLeService.writeCustomCharacteristic(comd.getBytes());
            delaybutton();
        });
        imgButtonVio = findViewById(R.id.viobtn);
        imgButtonVio.setOnClickListener(v -> {
            if (vlaser == 0) {
                vlaser = 1;
                imgButtonVio.setImageResource(R.drawable.iconviolaser);
            } else if (vlaser == 1) {
                vlaser = 0;
                imgButtonVio.setImageResource(R.drawable.iconredlaserg);
            }
            String comd = "C" + creatcomdfunc();
            mBluetoothLeService.writeCustomCharacteristic(comd.getBytes());
            delaybutton();
        });
        imgButtonUV = findViewById(R.id.uvbtn);
        imgButtonUV.setOnClickListener(v -> {
            if (uvled == 0) {
                uvled = 1;
                imgButtonUV.setImageResource(R.drawable.iconuvc);
            } else if (uvled == 1) {
                uvled = 0;
                imgButtonUV.setImageResource(R.drawable.iconuvcg);
            }
            String comd = "C" + creatcomdfunc();
            mBluetoothLeService.writeCustomCharacteristic(comd.getBytes());
            delaybutton();
        });
        imgButtonAnt = findViewById(R.id.antbtn);
        imgButtonAnt.setOnClickListener(v -> {
            if (anten == 0) {
                anten = 1;
                imgButtonAnt.setImageResource(R.drawable.iconant);
            } else if (anten == 1) {
                anten = 0;
                imgButtonAnt.setImageResource(R.drawable.iconantg);
            }
            String comd = "C" + creatcomdfunc();
            mBluetoothLeService.writeCustomCharacteristic(comd.getBytes());
            delaybutton();
        });
        freql = findViewById(R.id.freq);
        ImageButton changebtn = findViewById(R.id.changebtn);
        changebtn.setOnClickListener(v -> {
            changefreq();
        });
        ImageButton addbtn = findViewById(R.id.addbtn);
        addbtn.setOnClickListener(v -> {
            tosavewindow();
        });
        ImageButton btn2 = findViewById(R.id.btn2);
        btn2.setOnClickListener(v -> {
            finish();
        });
        ImageButton upload = findViewById(R.id.uploadbtn);
        upload.setOnClickListener(v -> {
            addtoslot();
        });
    }
    /**
     * Offers five storage slots. The dialog's which index is 0-based, so tapping the first entry
     * calls btsendfunc(1) and the fifth calls btsendfunc(5).
     */
    private void addtoslot(){
        CharSequence[] templist = {"\ud83d\udef8 " + getResources().getString(R.string.frequency) + " 1",
                "\ud83d\udef8 " + getResources().getString(R.string.frequency) + " 2",
                "\ud83d\udef8 " + getResources().getString(R.string.frequency) + " 3",
                "\ud83d\udef8 " + getResources().getString(R.string.frequency) + " 4",
                "\ud83d\udef8 " + getResources().getString(R.string.frequency) + " 5"};
        AlertDialog.Builder builder = new AlertDialog.Builder(WDControlBLE.this);
        TextView tvtitle = new TextView(this);
        tvtitle.setText(getResources().getString(R.string.app_wand));
        tvtitle.setPadding(20, 30, 20, 30);
        tvtitle.setTextSize(20F);
        tvtitle.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        tvtitle.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        tvtitle.setCompoundDrawablePadding(10);
        tvtitle.setGravity(Gravity.CENTER_VERTICAL);
        tvtitle.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(tvtitle);
        builder.setItems(templist, (dialog, which) -> btsendfunc((which+1)));
        builder.show();
    }

    /**
     * Uploads the current state to a numbered slot on the worker thread. For slot 2, freqval
     * "998", hexval "#FFFFFF" and all flags 1, the bytes sent are "J2998$#FFFFFF%11111?". The
     * 2-second sleep keeps the loading dialog up, and because the post runs after the try/catch,
     * the dialog is dismissed even when the write throws.
     */
    private void btsendfunc(int numsetting){
        loadingDialog.showDialog();
        threadPoolExecutor.execute(() -> {
            try {
                String comd = creatcomdfunc();
                String senddata = "J"+String.valueOf(numsetting)+freqval+"$"+hexval+"%"+comd+"?";
                mBluetoothLeService.writeCustomCharacteristic(senddata.getBytes());
                Thread.sleep(2000);
            } catch (Exception e) {
            }
            // UI work has to go back through the main-thread handler because this lambda runs on
            // the executor thread.
            mainThreadHandler.post(this::afbtsendfunc);
        });
    }

    /**
     * Runs on the main thread after every upload attempt. It clears the loading dialog and reports
     * completion whether or not the write succeeded.
     */
    private void afbtsendfunc(){
        if(loadingDialog != null){
            loadingDialog.dismissDialog();
        }
        SysFunc.showSnackbar(WDControlBLE.this.findViewById(android.R.id.content),getResources().getString(R.string.uploadcomplete));
    }

    /**
     * Builds the five-character flag string in the order red, NIR, violet, UV, antenna.
     * String.valueOf on the first operand makes "+" concatenate instead of adding the ints, so
     * flags 1,0,1,1,0 give "10110" and not 3.
     */
    private String creatcomdfunc(){
        String comd = String.valueOf(rlaser)+ nlaser + vlaser + uvled + anten;
        return comd;
    }
    /**
     * Lists colour libraries whose lib_type matches '3', keeps their ids, resolves each display
     * name in the current language, and opens choosecolorlist for the tapped library. Database
     * errors are swallowed, which leaves an empty list and an empty dialog.
     */
    private void choosecolorlib(){
        freqlibid.clear();
        freqlibname.clear();
        try (SysDbHelperLibrary RRFFLibrary = new SysDbHelperLibrary(WDControlBLE.this);
             SQLiteDatabase mDatabase = RRFFLibrary.getWritableDatabase()) {
            Cursor mCursor = mDatabase.rawQuery("SELECT * FROM library Where lib_type like "+"'3'", null);
            mCursor.moveToFirst();
            if (mCursor.moveToFirst()) {
                do {
                    String getlibid = mCursor.getString(0);
                    String getlibtype = mCursor.getString(1);

                    // Column 1 decides visibility: value "1" is always offered, and value "2" only
                    // when serverclass is "1". Any other value is skipped.
                    if (getlibtype.equals("1")){
                        freqlibid.add(getlibid);
                    } else if (getlibtype.equals("2") && serverclass.equals("1")) {
                        freqlibid.add(getlibid);
                    }

                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
        }

        // Names are resolved after the cursor loop, in id order, so freqlibname.get(i) always
        // belongs to freqlibid.get(i) and the dialog's which index can be used on both lists.
        for(int j = 0; j < freqlibid.size(); j++){
            String tmplibname = SysFunc.getlibname(WDControlBLE.this,lang,freqlibid.get(j));
            freqlibname.add(tmplibname);
        }
        CharSequence[] list = freqlibname.toArray(new CharSequence[0]);
        AlertDialog.Builder builderlib = new AlertDialog.Builder(WDControlBLE.this);
        TextView tvtitle = new TextView(this);
        tvtitle.setText(getResources().getString(R.string.app_wand));
        tvtitle.setPadding(20, 30, 20, 30);
        tvtitle.setTextSize(20F);
        tvtitle.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        tvtitle.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        tvtitle.setCompoundDrawablePadding(10);
        tvtitle.setGravity(Gravity.CENTER_VERTICAL);
        tvtitle.setBackgroundColor(Color.parseColor("#353943"));
        builderlib.setCustomTitle(tvtitle);
        builderlib.setItems(list, (dialog, which) -> choosecolorlist(freqlibid.get(which),freqlibname.get(which)));
        builderlib.show();
    }

    /**
     * Paints each row's text in that pattern's own colour. It is an inner class so that it can
     * read freqlistcolor, and row position must line up with that list, which choosecolorlist
     * guarantees by building both lists together.
     */
    public class ColorArrayAdapter extends ArrayAdapter<String> {
        public ColorArrayAdapter(Context context, int resource, List<String> items) {
            super(context, resource, items);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textview = view.findViewById(android.R.id.text1);
            // Color.parseColor throws IllegalArgumentException for any string it cannot parse, so
            // stored colours must be in a form such as "#RRGGBB".
            String colorCode = freqlistcolor.get(position);
            int color = Color.parseColor(colorCode);
            textview.setTextColor(color);
            return view;
        }
    }

    /**
     * Loads the patterns of one library (column 0 id, column 2 colour, column 3 enabled flag),
     * keeps only the enabled ones, and shows their localised names in their own colours. Picking
     * one makes its colour current and sends it at once through sendhex.
     */
    private void choosecolorlist(String libid,String libname) {
        freqlistid.clear();
        freqlistcolor.clear();
        freqlistname.clear();
        try (SysDbHelperLibrary RRFFLibrary = new SysDbHelperLibrary(WDControlBLE.this);
             SQLiteDatabase mDatabase = RRFFLibrary.getWritableDatabase()) {
            Cursor mCursor = mDatabase.rawQuery("SELECT * FROM pattern Where lib_id like ?", new String[]{libid});
            mCursor.moveToFirst();
            if (mCursor.moveToFirst()) {
                do {
                    String getid = mCursor.getString(0);
                    String getenable = mCursor.getString(3);
                    String getcolor = mCursor.getString(2);
                    // Rows whose enabled column is not exactly "1" are left out of all three
                    // lists, so list indexes stay aligned with the dialog's row positions.
                    if(getenable.equals("1")) {
                        freqlistid.add(getid);
                        freqlistcolor.add(getcolor);
                    }
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
        }
        for(int j = 0; j < freqlistid.size(); j++){
            String tmppatname = SysFunc.getpatname(WDControlBLE.this, lang, freqlistid.get(j));
            freqlistname.add(tmppatname);
        }
        CharSequence[] templist = freqlistname.toArray(new CharSequence[0]);
        AlertDialog.Builder builderlist = new AlertDialog.Builder(WDControlBLE.this);
        TextView tvtitle = new TextView(this);
        tvtitle.setText(libname);
        tvtitle.setPadding(20, 30, 20, 30);
        tvtitle.setTextSize(20F);
        tvtitle.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        tvtitle.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        tvtitle.setCompoundDrawablePadding(10);
        tvtitle.setGravity(Gravity.CENTER_VERTICAL);
        tvtitle.setBackgroundColor(Color.parseColor("#353943"));
        builderlist.setCustomTitle(tvtitle);
        List<String> freqlistname2 = new ArrayList<>();
        for (CharSequence item : templist) {
            freqlistname2.add(item.toString());
        }
        ColorArrayAdapter adapter = new ColorArrayAdapter(this, android.R.layout.simple_list_item_1, freqlistname2);
        // which indexes the displayed rows, which hold only enabled patterns, so it maps directly
        // onto freqlistcolor.
        builderlist.setAdapter(adapter, (dialog, which) -> {
            hexval = freqlistcolor.get(which);
            sendhex();
        });
        builderlist.show();
    }

    /**
     * Asks for a frequency in hertz, normalises it to two decimals, and applies it only when it
     * falls between 1 and 40000000 inclusive. Every outcome ends by dismissing the dialog, and
     * invalid input only shows a snackbar without changing freqval.
     */
    private void changefreq(){
        AlertDialog.Builder builder = new AlertDialog.Builder(WDControlBLE.this);
        TextView tvtitle = new TextView(this);
        tvtitle.setText(getResources().getString(R.string.app_wand));
        tvtitle.setPadding(20, 30, 20, 30);
        tvtitle.setTextSize(20F);
        tvtitle.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        tvtitle.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        tvtitle.setCompoundDrawablePadding(10);
        tvtitle.setGravity(Gravity.CENTER_VERTICAL);
        tvtitle.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(tvtitle);
        final EditText et = new EditText(WDControlBLE.this);
        et.requestFocus();
        et.setHint("1.00 - 40000000.00 Hz");
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setView(et);
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            if(et.getText().toString().isEmpty()){
                SysFunc.showSnackbar(WDControlBLE.this.findViewById(android.R.id.content),getResources().getString(R.string.inputinrange));
            } else {
                // Comma decimal separators are turned into dots first, so "12,345" becomes
                // "12.345".
                String input = et.getText().toString().replace(',', '.');
                // Allows 1 to 8 integer digits and an optional fraction. Signs, exponents and a
                // bare leading dot are rejected here, before BigDecimal sees the text.
                if (input.matches("^\\d{1,8}(\\.\\d+)?$")) {
                    try {
                        // Rounds half up to two places: "12.345" becomes 12.35, "998" becomes
                        // 998.00, "0.999" becomes 1.00 and passes, while "0.994" becomes 0.99 and
                        // fails the range check. The check runs on the rounded value, so
                        // "40000000.005" becomes 40000000.01 and is rejected.
                        BigDecimal num = new BigDecimal(input).setScale(2, RoundingMode.HALF_UP);
                        String getnum = num.toPlainString();
                        if (num.compareTo(new BigDecimal("1")) < 0 || num.compareTo(new BigDecimal("40000000")) > 0) {
                            SysFunc.showSnackbar(WDControlBLE.this.findViewById(android.R.id.content),getResources().getString(R.string.inputinrange));
                        } else {
                            // toPlainString keeps the two decimals, so freqval and the label both
                            // show "998.00" rather than "998".
                            freqval = getnum;
                            freql.setText(getnum);
                            sendhex();
                        }
                    } catch (NumberFormatException e) {
                        SysFunc.showSnackbar(WDControlBLE.this.findViewById(android.R.id.content),getResources().getString(R.string.invalidinput));
                    }
                } else {
                    SysFunc.showSnackbar(WDControlBLE.this.findViewById(android.R.id.content),getResources().getString(R.string.invalidinput));
                }
            }
            dialog.dismiss();
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    /**
     * Shown on long press. Deletion happens only after the user confirms, and position indexes
     * myListop as built by the latest cuslistbuilder run.
     */
    private void confirmdel(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WDControlBLE.this);
        TextView tvtitle = new TextView(this);
        tvtitle.setText(getResources().getString(R.string.presetdelete));
        tvtitle.setPadding(20, 30, 20, 30);
        tvtitle.setTextSize(20F);
        tvtitle.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        tvtitle.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        tvtitle.setCompoundDrawablePadding(10);
        tvtitle.setGravity(Gravity.CENTER_VERTICAL);
        tvtitle.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(tvtitle);
        builder.setMessage(getResources().getString(R.string.confirmtodelete));
        builder.setPositiveButton(getResources().getString(R.string.delete), (dialog, which) -> deletefun(position));
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.cancel());
        builder.show();
    }
    /**
     * Removes the preset row and its presetpat rows by the same pre_id, then rebuilds the list so
     * positions match the new contents. Database errors are swallowed, but the list is still
     * rebuilt and the toast still shows.
     */
    private void deletefun(int position) {
        String deleteid = myListop.get(position);
        try (SysDbPreset RRFFPreset = new SysDbPreset(WDControlBLE.this);
             SQLiteDatabase mDatabase = RRFFPreset.getWritableDatabase()) {
            mDatabase.delete("presets", "pre_id=?", new String[]{deleteid});
            mDatabase.delete("presetpat", "pre_id=?", new String[]{deleteid});
        } catch (Exception e) {
        }
        cuslistbuilder();
        Toast.makeText(getApplicationContext(),getResources().getString(R.string.isdelete), Toast.LENGTH_SHORT).show();
    }
    /**
     * Rebuilds the preset list from scratch: clears the three parallel lists, loads presets of
     * type 'new3' and then 'new4' (column 0 id, column 3 name), and rebinds the adapter and both
     * click handlers. 'new3' presets therefore always come before 'new4' ones, each group in
     * cursor order.
     */
    private void cuslistbuilder(){
        myListop.clear();
        myListname.clear();
        elementlist.clear();
        try (SysDbPreset RRFFPreset = new SysDbPreset(WDControlBLE.this);
             SQLiteDatabase mDatabase = RRFFPreset.getWritableDatabase()) {
            // Each pass uses its own helper and database inside try-with-resources, so a failure
            // in the 'new3' query does not stop the 'new4' query below.
            Cursor mCursor = mDatabase.rawQuery("SELECT * FROM presets Where pre_type like "+"'new3'"
                     ,null);
            mCursor.moveToFirst();
            if (mCursor.moveToFirst()) {
                do {
                    String getid = mCursor.getString(0);
                    String getpname = mCursor.getString(3);
                    myListop.add(getid);
                    myListname.add(getpname);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
        }try (SysDbPreset RRFFPreset = new SysDbPreset(WDControlBLE.this);
             SQLiteDatabase mDatabase = RRFFPreset.getWritableDatabase()) {
            // listsavetodb stores its presets with this type, so newly saved presets appear in
            // this second group.
            Cursor mCursor = mDatabase.rawQuery("SELECT * FROM presets Where pre_type like "+"'new4'"
                     ,null);
            mCursor.moveToFirst();
            if (mCursor.moveToFirst()) {
                do {
                    String getid = mCursor.getString(0);
                    String getpname = mCursor.getString(3);
                    myListop.add(getid);
                    myListname.add(getpname);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
        }
        // One map per preset, keyed "cuslistid" and "cuslistname", which the row renderer and the
        // click handlers read back by position.
        for (int i = 0; i < myListop.size(); i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("cuslistid", myListop.get(i));
            map.put("cuslistname", myListname.get(i));
            elementlist.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(this, elementlist, R.layout.item_lasernumber,
                new String[]{"cuslistid", "cuslistname"}, new int[]{R.id.list,R.id.num}) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_lasernumber, null);
                }
                // Colour and frequency are looked up in the database for every row each time it is
                // drawn, so a row always shows current presetpat values, at the cost of two
                // queries per row.
                final String valfreq = getfreqpre(elementlist.get(position).get("cuslistid"));
                final String valcolor = gethexpre(elementlist.get(position).get("cuslistid"));
                String preinfo = elementlist.get(position).get("cuslistname")+" "+valfreq+" Hz";
                TextView conttextview = convertView.findViewById(R.id.list);
                conttextview.setText(preinfo);
                // The row text is drawn in the preset's own colour, and only the R.id.list view is
                // filled, with the name followed by the frequency and " Hz".
                conttextview.setTextColor(Color.parseColor(valcolor));
                return convertView;
            }
        };
        list_viewcate.setAdapter(adapter);
        // Tap applies the preset at once, and long press asks whether to delete it.
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            getpresetinfo(elementlist.get(position).get("cuslistid"));
        });
        list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
            confirmdel(position);
            return true;
        });
        list_viewcate.invalidateViews();
    }

    /**
     * Applies a stored preset: reads column 1 as the colour and column 4 as the frequency from
     * every presetpat row with this pre_id, so with several rows the last one wins. With no rows,
     * hexval and freqval keep their previous values, and the current state is still shown and
     * sent.
     */
    private void getpresetinfo(String get_id){
        try (SysDbPreset RRFFPreset = new SysDbPreset(WDControlBLE.this);
             SQLiteDatabase mDatabase = RRFFPreset.getWritableDatabase()) {
            Cursor mCursor = mDatabase.rawQuery("SELECT * FROM presetpat Where pre_id like ?", new String[]{get_id});
            mCursor.moveToFirst();
            if (mCursor.moveToFirst()) {
                do {
                    hexval = mCursor.getString(1);
                    freqval = mCursor.getString(4);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
        }
        freql.setText(freqval);
        sendhex();
    }
    /**
     * Returns column 1 of the last presetpat row for this preset id, or null when there is no such
     * row or the query fails.
     */
    private String gethexpre(String get_id) {
        String hex = null;
        try (SysDbPreset RRFFPreset = new SysDbPreset(WDControlBLE.this);
             SQLiteDatabase mDatabase = RRFFPreset.getWritableDatabase()) {
            Cursor mCursor = mDatabase.rawQuery("SELECT * FROM presetpat Where pre_id like ?", new String[]{get_id});
            mCursor.moveToFirst();
            if (mCursor.moveToFirst()) {
                do {
                    hex = mCursor.getString(1);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
        }
        return hex;
    }

    /**
     * Same lookup as gethexpre, but returns column 4, the frequency text, or null when nothing is
     * found.
     */
    private String getfreqpre(String get_id) {
        String freq = null;
        try (SysDbPreset RRFFPreset = new SysDbPreset(WDControlBLE.this);
             SQLiteDatabase mDatabase = RRFFPreset.getWritableDatabase()) {
            Cursor mCursor = mDatabase.rawQuery("SELECT * FROM presetpat Where pre_id like ?", new String[]{get_id});
            mCursor.moveToFirst();
            if (mCursor.moveToFirst()) {
                do {
                    freq = mCursor.getString(4);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
        }
        return freq;
    }
    /**
     * Prompts for a preset name and saves the current colour and frequency under it. The typed
     * text is passed on unchanged, including when it is empty.
     */
    private void tosavewindow(){
        AlertDialog.Builder builder = new AlertDialog.Builder(WDControlBLE.this);
        TextView tvtitle = new TextView(this);
        tvtitle.setText(getResources().getString(R.string.preset));
        tvtitle.setPadding(20, 30, 20, 30);
        tvtitle.setTextSize(20F);
        tvtitle.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        tvtitle.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        tvtitle.setCompoundDrawablePadding(10);
        tvtitle.setGravity(Gravity.CENTER_VERTICAL);
        tvtitle.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(tvtitle);
        builder.setMessage(getResources().getString(R.string.presetname));
        final EditText et = new EditText(WDControlBLE.this);
        et.requestFocus();
        builder.setView(et);
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            String detail = et.getText().toString();
            listsavetodb(detail);
            dialog.dismiss();
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Saves the current colour and frequency as a new 'new4' preset: one presets row for the name,
     * then one presetpat row linked by pre_id, which is the key getpresetinfo, gethexpre and
     * getfreqpre query on. The list is rebuilt afterwards so the new preset shows up.
     */
    private void listsavetodb(String name){
        SysDbPreset RRFFPreset = new SysDbPreset(WDControlBLE.this);
        SQLiteDatabase mDatabase = RRFFPreset.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("pre_type", "new4");
        contentValues.put("pre_name", name);
        mDatabase.insert("presets", null, contentValues);
        // The newly inserted preset is taken to be the last row of the table
        int prelastid = 0;
        try {
            Cursor mCursor = mDatabase.rawQuery("SELECT * FROM presets", null);
            mCursor.moveToFirst();
            if (mCursor.moveToFirst()) {
                do {
                    prelastid = mCursor.getInt(0);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
        }
        // If the id lookup above fails, prelastid stays 0 and the pattern row is linked to pre_id
        // 0.
        ContentValues values2 = new ContentValues();
        values2.put("pre_id", prelastid);
        values2.put("prepat_patid", hexval);
        values2.put("prepat_min", freqval);
        mDatabase.insert("presetpat", null, values2);
        mDatabase.close();
        Toast.makeText(getApplicationContext(),getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
        cuslistbuilder();
    }

    /**
     * Sends the full current state for live output and updates the preview swatch. With freqval
     * "12.35", hexval "#FF0000" and all flags 1, the bytes written are "A12.35$#FF0000%11111?". It
     * is called after every colour pick, frequency change and preset tap.
     */
    private void sendhex(){
        ledtoshow.setBackgroundColor(Color.parseColor(hexval));
        String comd = creatcomdfunc();
        String senddata = "A"+freqval+"$"+hexval+"%"+comd+"?";
        mBluetoothLeService.writeCustomCharacteristic(senddata.getBytes());
    }

    /**
     * Reacts to GATT connection changes on the UI thread. On connect it waits 2 s, shows the
     * connected icon, then after another 1 s closes the loading dialog and sends "C11111", which
     * matches the flags' starting value of 1. The service is null-checked again at each delayed
     * stage because it may be unbound in between. On disconnect it shows a toast and closes the
     * screen.
     */
    private void updateConnectionState(final boolean connected) {
        runOnUiThread(() -> {
            if(connected){
                if (mBluetoothLeService != null) {
                    mainThreadHandler.postDelayed(() -> {
                        if (mBluetoothLeService != null) {
                            final String resetmsg = "C11111";
                            bluetoothstat.setImageResource(R.drawable.connected);
                            mainThreadHandler.postDelayed(() -> {
                                if(loadingDialog != null){
                                    loadingDialog.dismissDialog();
                                }
                                if (mBluetoothLeService != null) {
                                    mBluetoothLeService.writeCustomCharacteristic(resetmsg.getBytes());
                                }
                            }, 1000);
                        }
                    }, 2000);
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
    /**
     * Registers four actions, although mGattUpdateReceiver only acts on connect and disconnect.
     * The other two reach it and are ignored.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        return intentFilter;
    }
    /**
     * Gets the service object through the local binder, initialises it and connects to the stored
     * address with high connection priority. Clearing the reference on disconnect is what the null
     * checks in updateConnectionState and onResume rely on.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((SysBluetoothLeService.LocalBinder) service).getService();
            // finish() only schedules the activity to close, so execution continues to the connect
            // call below even when initialisation fails.
            if (!mBluetoothLeService.initialize()) {
                finish();
            }
            mBluetoothLeService.connect(blewandaddr);
            mBluetoothLeService.setHighPriorityConnection();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    private SysBluetoothLeService mBluetoothLeService;
    /**
     * Turns GATT broadcasts into screen updates. Connect starts the delayed ready sequence, and
     * disconnect both runs the failure path and finishes the activity, with trickshut limiting the
     * direct finish call to the first disconnect.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_GATT_CONNECTED.equals(action)) {
                updateConnectionState(true);
            } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
                updateConnectionState(false);
                if(!trickshut){
                    trickshut = true;
                    finish();
                }
            }
        }
    };
    /**
     * Registers the GATT receiver while the screen is visible and asks the bound service to
     * reconnect. On the first resume the service is usually not bound yet, so only the
     * registration happens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final IntentFilter filter = makeGattUpdateIntentFilter();
        // From Android 13 (TIRAMISU) a runtime-registered receiver must state whether it is
        // exported, and the older overload is used below that level.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, filter);
        }
        if (mBluetoothLeService != null) {
            mBluetoothLeService.connect(blewandaddr);
        }
    }

    /**
     * Unregisters the receiver that onResume registered, keeping the two calls paired. GATT
     * broadcasts sent while the screen is paused are not seen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * Releases everything onCreate set up: unbinds the BLE service, drops the reference so delayed
     * callbacks skip their work, stops the worker thread from accepting new uploads, and stops the
     * foreground service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
        threadPoolExecutor.shutdown();
        Intent backgroundservice = new Intent(WDControlBLE.this, SysBackgroundService.class);
        stopService(backgroundservice);
    }
    /**
     * Back closes the screen explicitly, then the key event is still passed to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Disables all five toggles for 400 ms after any toggle, so that quick taps cannot send
     * overlapping "C" commands. Timer callbacks run on a background thread, so re-enabling goes
     * through runOnUiThread.
     */
    private void delaybutton(){
        imgButtonRed.setEnabled(false);
        imgButtonNIR.setEnabled(false);
        imgButtonVio.setEnabled(false);
        imgButtonUV.setEnabled(false);
        imgButtonAnt.setEnabled(false);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    imgButtonRed.setEnabled(true);
                    imgButtonNIR.setEnabled(true);
                    imgButtonVio.setEnabled(true);
                    imgButtonUV.setEnabled(true);
                    imgButtonAnt.setEnabled(true);
                });
            }
        }, 400);
    }
    /**
     * Last colour confirmed in the picker. It is used as the picker's starting colour and is 0
     * until the first OK.
     */
    private int selectedColor;
    /**
     * Opens a colour wheel. On OK the colour becomes current and is sent through sendhex at once,
     * and cancelling changes nothing.
     */
    private void openColorPickerDialog() {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, selectedColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                selectedColor = color;
                // Masking with 0xFFFFFF drops the alpha byte, and "%06X" pads to six upper-case
                // hex digits, so 0xFF3366CC becomes "#3366CC" and pure blue becomes "#0000FF".
                hexval = String.format("#%06X", (0xFFFFFF & color));
                sendhex();
            }
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }
        });
        dialog.show();
    }
}

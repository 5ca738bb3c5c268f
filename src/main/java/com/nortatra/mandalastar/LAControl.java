/*
 * Drives a Bluetooth serial device with a colour and a frequency, and keeps named colour/frequency
 * presets in a SQLite database. onCreate connects to the saved device address and holds a loading
 * dialog until the connection succeeds; a failed connection closes the screen. The colour picker,
 * the frequency dialog and a tap on a preset all change the shared hexval and freqval fields, then
 * call sendhex to send them. Saving writes a presets row and a presetpat row from the current
 * values. cuslistbuilder rebuilds three index-aligned lists and the list adapter from the database
 * after each save or delete.
 */
package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

import yuku.ambilwarna.AmbilWarnaDialog;

public class LAControl extends AppCompatActivity {
    /**
     * Current colour as "#RRGGBB", starting as white; it is parsed for the preview, sent to the
     * device and stored with new presets.
     */
    private String hexval = "#FFFFFF";
    /**
     * Current frequency as text; after the frequency dialog it always has two decimals, such as
     * "440.00".
     */
    private String freqval = "998";
    /**
     * Preset ids read from column 0 of presets, kept at the same positions as myListname and
     * elementlist so a list position can be turned back into an id.
     */
    private final ArrayList<String> myListop = new ArrayList<>();
    private final ArrayList<String> myListname = new ArrayList<>();
    /**
     * One map per preset with keys "cuslistid" and "cuslistname", backing the list adapter.
     */
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();
    private ListView list_viewcate;
    private SysFunc.LoadingDialog loadingDialog;
    /**
     * Saved device address, or "No device" when none is stored; clearblu checks for that value.
     */
    private String lalchemy;
    private BluetoothSPP bt;
    private TextView freql;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Last colour chosen in the picker, including alpha; it seeds the next picker and starts at 0.
     */
    private int selectedColor;
    private ImageView bluetoothstat;
    private ImageView ledtoshow;

    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The background service started here is stopped again in onDestroy.
        startForegroundService(new Intent(this, SysBackgroundService.class));
        //Wake lock
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MandalaStar:WakeLockTag");
        wakeLock.acquire();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        // The "setting" preferences supply the language id, the active user key and the device
        // address, with defaults 0, "0" and "No device".
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        int langid = prefs.getInt("language", 0);
        String active = prefs.getString("userinfo", "0");
        lalchemy = prefs.getString("lalchemy", "No device");
        // The language is applied before setContentView inflates the layout.
        SysFunc.setLang(this, langid);

        setContentView(R.layout.la_customlight);
        bluetoothstat = findViewById(R.id.statcon);
        ledtoshow = findViewById(R.id.ledtoshow);
        ImageButton pickcolorbtn = findViewById(R.id.pickcolorbtn);
        pickcolorbtn.setOnClickListener(p -> openColorPickerDialog());

        list_viewcate =  findViewById(R.id.listview);
        cuslistbuilder();

        TextView un = findViewById(R.id.user);
        // Any failure looking up the user name is ignored, and the view keeps its layout text.
        try { String uname = SysFunc.getusername(this,active);
            if (uname != null && !uname.isEmpty()) {un.setText(uname);}
        } catch (Exception ignored) {}

        // The loading dialog covers the screen until a connection is made, and cancelling it
        // closes the activity.
        loadingDialog = new SysFunc.LoadingDialog(this);
        loadingDialog.setOnCancelListener(dialog -> finish());
        loadingDialog.showDialog();

        // The service must be set up and started before autoConnect is given the saved address.
        bt = new BluetoothSPP(this);
        bt.setupService();
        bt.startService(false);
        bt.autoConnect(lalchemy);
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            @Override
            public void onDeviceConnected(String name, String address) {
                bluetoothstat.setImageResource(R.drawable.connected);
                // The loading dialog closes one second after the connection succeeds, on the main
                // looper.
                mainThreadHandler.postDelayed(() -> {
                    if (loadingDialog != null) { loadingDialog.dismissDialog(); }
                },1000);
            }
            @Override
            public void onDeviceDisconnected() {
            }
            @Override
            public void onDeviceConnectionFailed() {
                // A failed connection shows a message and closes the screen, since nothing can be
                // sent without the device.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        freql = findViewById(R.id.freq);
        ImageButton changebtn = findViewById(R.id.changebtn);
        changebtn.setOnClickListener(v1 -> changefreq());
        ImageButton addbtn = findViewById(R.id.addbtn);
        addbtn.setOnClickListener(v12 -> tosavewindow());
        ImageButton btn2 = findViewById(R.id.btn2);
        btn2.setOnClickListener(v13 -> finish());
    }

    private void changefreq(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(LAControl.this);

        TextView titleView = new TextView(this);
        titleView.setText(getResources().getString(R.string.app_lalchemy));
        titleView.setPadding(20,30,20,30);
        titleView.setTextSize(20);
        titleView.setTypeface(null,  Typeface.BOLD);
        BitmapDrawable bmd =(BitmapDrawable) ContextCompat.getDrawable(this,R.drawable.icostellar);
        Bitmap bitmap = bmd.getBitmap();
        Drawable dd = new BitmapDrawable(getResources(),Bitmap.createScaledBitmap(bitmap,50,50,true));
        titleView.setCompoundDrawablesWithIntrinsicBounds(dd, null, null, null);
        titleView.setCompoundDrawablePadding(10);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setBackgroundColor(Color.parseColor("#353943"));
        dialog.setCustomTitle(titleView);

        final EditText freq = new EditText(this);
        freq.requestFocus();
        freq.setHint("1 - 25000 Hz");
        // Number input with decimals allowed; a comma typed by some keyboards is handled below.
        freq.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        dialog.setView(freq);

        dialog.setPositiveButton(getResources().getString(R.string.conf), (d, isChecked) -> {
            if (freq.getText().toString().isEmpty()) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.inputrangelm));
            } else {
                // A comma becomes a dot, so "12,5" is read as "12.5".
                String input = freq.getText().toString().replace(',', '.');
                // Accepts 1 to 8 digits with an optional fraction of at least one digit. "12." and
                // ".5" go to the invalid-input branch.
                if (input.matches("^\\d{1,8}(\\.\\d+)?$")) {
                    try {
                        // The value is rounded half-up to two decimals before the range check. For
                        // example "0.996" becomes 1.00 and passes, and "25000.004" becomes
                        // 25000.00 and passes.
                        BigDecimal bd = new BigDecimal(input).setScale(2, RoundingMode.HALF_UP);
                        String result = bd.toPlainString();
                        int comparison = bd.compareTo(new BigDecimal("1"));
                        int comparison2 = bd.compareTo(new BigDecimal("25000"));

                        // Both bounds are inclusive, so values from 1.00 to 25000.00 are kept and
                        // sent straight away.
                        if (comparison >= 0 && comparison2 <= 0) {
                            freqval = result;
                            freql.setText(result);
                            sendhex();
                        } else {
                            SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.inputrangelm));
                        }
                    } catch (NumberFormatException e) {
                        SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
                    }
                } else {
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
                }
            }
            // The dialog is dismissed in every branch, including after an error snackbar.
            d.dismiss();
        });

        dialog.setNegativeButton(getResources().getString(R.string.canc), (d, isChecked) -> d.dismiss());
        dialog.show();
    }

    /**
     * Takes a list position, not a preset id; deletefun maps it to the id.
     */
    private void confirmdel(int delinfo){
        AlertDialog.Builder dialog = new AlertDialog.Builder(LAControl.this);
        TextView titleView = new TextView(this);
        titleView.setText(getResources().getString(R.string.presetdelete));
        titleView.setPadding(20,30,20,30);
        titleView.setTextSize(20);
        titleView.setTypeface(null,  Typeface.BOLD);
        BitmapDrawable bmd =(BitmapDrawable) ContextCompat.getDrawable(this,R.drawable.icostellar);
        Bitmap bitmap = bmd.getBitmap();
        Drawable dd = new BitmapDrawable(getResources(),Bitmap.createScaledBitmap(bitmap,50,50,true));
        titleView.setCompoundDrawablesWithIntrinsicBounds(dd, null, null, null);
        titleView.setCompoundDrawablePadding(10);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setBackgroundColor(Color.parseColor("#353943"));
        dialog.setCustomTitle(titleView);

        dialog.setMessage(getResources().getString(R.string.confirmtodelete));
        dialog.setPositiveButton(getResources().getString(R.string.delete), (dialog1, which) -> deletefun(delinfo));
        dialog.setNegativeButton(getResources().getString(R.string.canc), (dialog12, which) -> dialog12.cancel());
        dialog.show();
    }

    private void deletefun(int delifo) {
        // The position is turned into an id through myListop, which must still match the list
        // shown to the user.
        String idt = myListop.get(delifo);
        try (SysDbPreset db = new SysDbPreset(this);
            SQLiteDatabase dba = db.getWritableDatabase()) {
            // Removes the preset and all of its pattern rows. Errors are swallowed, so the list is
            // rebuilt and the toast shown even if nothing was deleted.
            dba.delete("presets", "pre_id=?", new String[]{idt});
            dba.delete("presetpat", "pre_id=?", new String[]{idt});
        } catch (Exception ignored) {

        }
        cuslistbuilder();
        Toast.makeText(getApplicationContext(),getResources().getString(R.string.isdelete), Toast.LENGTH_SHORT).show();
    }

    private void cuslistbuilder() {
        // All three lists are cleared first, so a rebuild after a save or delete does not
        // duplicate entries.
        myListop.clear();
        myListname.clear();
        elementlist.clear();
        try (SysDbPreset dbHelper = new SysDbPreset(this);
             SQLiteDatabase dbx = dbHelper.getWritableDatabase()) {
            // Only presets of type 'new3' are listed, which is the type listsavetodb writes.
            Cursor cv = dbx.rawQuery("SELECT * FROM presets Where pre_type like 'new3'", null);
            cv.moveToFirst();
            if (cv.moveToFirst()) {
                do {
                    // Reads by column position: 0 is the id and 3 the name, so this depends on the
                    // column order of the presets table.
                    String id = cv.getString(0);
                    String name = cv.getString(3);
                    myListop.add(id);
                    myListname.add(name);
                } while (cv.moveToNext());
            }
        } catch (Exception ignored) {

        }
        // Pairs each id with the name at the same index to build the adapter rows.
        for (int i = 0; i < myListop.size(); i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("cuslistid", myListop.get(i));
            map.put("cuslistname", myListname.get(i));
            elementlist.add(map);
        }

        @SuppressLint("UseCompatLoadingForColorStateLists") SimpleAdapter sa = new SimpleAdapter(this, elementlist, R.layout.item_lasernumber,
                new String[]{"cuslistid", "cuslistname"},
                new int[]{R.id.list, R.id.num}) {
            @SuppressLint("SetTextI18n")
            @Override
            public View getView(int p, View convertView, ViewGroup parent) {

                // A recycled row view is reused; a new one is inflated only when none is passed
                // in.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_lasernumber, null);
                }
                String id = elementlist.get(p).get("cuslistid");
                // Each time a row is drawn, its frequency and colour are fetched from presetpat
                // with separate queries.
                String freql = getfreqpre(id);
                String hexl = gethexpre(id);
                String name = elementlist.get(p).get("cuslistname");
                String showname = name + " " + freql + " Hz";

                TextView textView = convertView.findViewById(R.id.list);
                textView.setText(showname);
                // The row text is drawn in the preset's own colour, for example "Calm 440.00 Hz"
                // in #3366CC.
                textView.setTextColor(Color.parseColor(hexl));
                return convertView;
            }
        };
        list_viewcate.setAdapter(sa);
        // A tap loads the preset and sends it to the device; a long press asks for deletion by
        // position.
        list_viewcate.setOnItemClickListener((adapterView, view, i, l) -> getpresetinfo(elementlist.get(i).get("cuslistid")));
        list_viewcate.setOnItemLongClickListener((adapterView, view, i, l) -> {
            confirmdel(i);
            return true;
        });
        list_viewcate.invalidateViews();
    }

    private void getpresetinfo(String idd) {

        try (SysDbPreset dbHelper = new SysDbPreset(this);
        SQLiteDatabase dbx = dbHelper.getWritableDatabase()) {
            // If a preset has several pattern rows, the loop leaves the values of the last one. If
            // it has none, hexval and freqval stay as they were and are sent again.
            Cursor cv = dbx.rawQuery("SELECT * FROM presetpat Where pre_id like ?", new String[]{idd});
            cv.moveToFirst();
            if (cv.moveToFirst()) {
                do {
                    hexval = cv.getString(1);
                    freqval = cv.getString(4);
                } while (cv.moveToNext());
            }
        } catch (Exception ignored) {
        }
        // The label and the device are updated even when the query fails, using whatever values
        // the fields hold.
        freql.setText(freqval);
        sendhex();
    }

    private String gethexpre(String idd) {
        // Stays null when the preset has no pattern row; otherwise holds column 1 of the last
        // matching row.
        String hex = null;
        try (SysDbPreset dbHelper = new SysDbPreset(this);
             SQLiteDatabase dbx = dbHelper.getWritableDatabase();
             Cursor cv = dbx.rawQuery("SELECT * FROM presetpat Where pre_id like ?", new String[]{idd})) {
            cv.moveToFirst();
            if (cv.moveToFirst()) {
                do {
                   hex = cv.getString(1);
                } while (cv.moveToNext());
            }
        } catch (Exception ignored) {

        }
        return hex;
    }

    private String getfreqpre(String ids) {
        // Stays null when no pattern row matches; otherwise holds column 4 of the last matching
        // row.
        String freq = null;
        try (SysDbPreset dbHelper = new SysDbPreset(this);
             SQLiteDatabase dbx = dbHelper.getWritableDatabase();
             Cursor cv = dbx.rawQuery("SELECT * FROM presetpat Where pre_id like ?", new String[]{ids})) {
            cv.moveToFirst();
            if (cv.moveToFirst()) {
                do {
                    freq = cv.getString(4);
                } while (cv.moveToNext());
            }
        } catch (Exception ignored) {

        }
        return freq;
    }

    //********************************
    // Database manager
    // Save action
    //********************************
    private void tosavewindow(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(LAControl.this);
        TextView titleView = new TextView(this);
        titleView.setText(getResources().getString(R.string.preset));
        titleView.setPadding(20,30,20,30);
        titleView.setTextSize(20);
        titleView.setTypeface(null,  Typeface.BOLD);
        BitmapDrawable bmd =(BitmapDrawable) ContextCompat.getDrawable(this,R.drawable.icostellar);
        Bitmap bitmap = bmd.getBitmap();
        Drawable dd = new BitmapDrawable(getResources(),Bitmap.createScaledBitmap(bitmap,50,50,true));
        titleView.setCompoundDrawablesWithIntrinsicBounds(dd, null, null, null);
        titleView.setCompoundDrawablePadding(10);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setBackgroundColor(Color.parseColor("#353943"));
        dialog.setCustomTitle(titleView);

        dialog.setMessage(getResources().getString(R.string.presetname));
        final EditText pres = new EditText(this);
        pres.requestFocus();
        dialog.setView(pres);
        // The name is saved as typed, so an empty or repeated name is stored too.
        dialog.setPositiveButton(getResources().getString(R.string.conf), (dialog2, which) -> {
            String presetname = pres.getText().toString();
            listsavetodb(presetname);
            dialog2.dismiss();
        });
        dialog.setNegativeButton(getResources().getString(R.string.canc), (dialog22, which) -> dialog22.dismiss());
        dialog.show();
    }

    private void listsavetodb(String name){
        SysDbPreset dbaccess = new SysDbPreset(this);
        SQLiteDatabase dba = dbaccess.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Type "new3" is what makes the preset show up in cuslistbuilder.
        cv.put("pre_type", "new3");
        cv.put("pre_name", name);
        dba.insert("presets", null, cv);
        // The loop reads every preset row and keeps the id of the last row returned, which becomes
        // the pre_id of the new pattern row. It stays 0 if no rows are read or the query fails.
        int numb = 0;
        try { Cursor cvz = dba.rawQuery("SELECT * FROM presets", null);
            cvz.moveToFirst(); if (cvz.moveToFirst()) { do {
                numb = cvz.getInt(0);} while (cvz.moveToNext());}
        }catch (Exception ignored){}
        ContentValues cvr = new ContentValues();
        // The pattern row stores the current colour and frequency, so a preset records whatever
        // was last sent or picked.
        cvr.put("pre_id", numb);
        cvr.put("prepat_patid", hexval);
        cvr.put("prepat_min", freqval);
        dba.insert("presetpat", null, cvr);
        dba.close();
        Toast.makeText(getApplicationContext(),getResources().getString(R.string.generated),Toast.LENGTH_SHORT).show();
        // Rebuilds the list so the new preset appears at once.
        cuslistbuilder();
    }

    //********************************
    // Send hex code to device
    //********************************
    private void sendhex(){
        // Shows the colour on screen before sending, so the preview follows each change.
        ledtoshow.setBackgroundColor(Color.parseColor(hexval));
        // The message is "J" followed by the colour and then the frequency, with no separator. For
        // example #FF8000 at 440.00 gives "J#FF8000440.00".
        String sen = "J" + hexval + freqval;
        bt.send(sen);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The activity ends whenever it is paused, so leaving the screen always leads to onDestroy
        // and its Bluetooth teardown.
        finish();
    }

    private void clearblu(){
        // Disconnects only when a device address was saved.
        if (!lalchemy.equals("No device")){
            bt.disconnect();
            bt.stopService();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearblu();
        // Stops the foreground service started in onCreate.
        stopService(new Intent(this, SysBackgroundService.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
           // Back finishes the activity, and the event is still passed to the superclass.
           finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void openColorPickerDialog() {
        AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(this, selectedColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                selectedColor = color;
                // Masking removes the alpha byte: 0xFF3366CC becomes 0x3366CC.
                int colorWithoutAlpha = color & 0x00FFFFFF;
                // %06X zero-pads to six upper-case hex digits, so pure blue 0xFF0000FF gives
                // "#0000FF".
                hexval = String.format("#%06X", colorWithoutAlpha);
                sendhex();
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) { }
        });
        colorPicker.show();
    }
}

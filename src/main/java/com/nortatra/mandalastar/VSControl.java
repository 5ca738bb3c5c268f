/*
 * Drives a Bluetooth serial device: it sets an output frequency and keeps a list of named
 * frequency presets in SQLite. onCreate loads the saved device and language from the "setting"
 * preferences, starts the background service, shows a loading dialog until the link is up, and
 * builds the preset list. A frequency typed in the change dialog or picked from the list is sent
 * as "F" followed by the value, and is also kept in freqval. The add button saves freqval under a
 * new name. A long press deletes a preset, and each save or delete rebuilds the list from the
 * database.
 */
package com.nortatra.mandalastar;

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

public class VSControl extends AppCompatActivity {
    /**
     * Device identifier read from preferences; the "No device" default tells clearblu not to touch
     * the Bluetooth service.
     */
    private String vshield;
    private SysFunc.LoadingDialog loadingDialog;
    private BluetoothSPP bt;
    private ImageView bluetoothstat;
    private TextView freql;
    /**
     * Frequency shown and last sent or picked; listsavetodb stores this value, so adding a preset
     * before any change saves "998".
     */
    private String freqval = "998";

    /**
     * myListop (preset ids), myListname (names) and elementlist (adapter rows) are filled together
     * by listviewcre, so one index refers to the same preset in all three, and list positions
     * index into them directly.
     */
    private final ArrayList<String> myListop = new ArrayList<>();
    private final ArrayList<String> myListname = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Paired with stopService in onDestroy, so the service lives as long as this screen.
        startForegroundService(new Intent(this, SysBackgroundService.class));
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MandalaStar:WakeLockTag");
        mWakeLock.acquire();
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        SharedPreferences sf = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        int language = sf.getInt("language", 0);
        String userinfo = sf.getString("userinfo", "0");
        // The default "No device" makes clearblu skip disconnecting.
        vshield = sf.getString("vshield", "No device");

        SysFunc.setLang(VSControl.this, language);
        setContentView(R.layout.vs_control);

        bluetoothstat =  findViewById(R.id.statcon);
        TextView user = findViewById(R.id.user);
        try{
            String userval = SysFunc.getusername(VSControl.this, userinfo);
            // The label is replaced only by a non-empty name; any exception keeps the layout's
            // text.
            if(userval!=null && !userval.isEmpty()){user.setText(userval);}
        }
        catch (Exception e) {
            // keep the default user label
        }

        loadingDialog = new SysFunc.LoadingDialog(VSControl.this);
        // Cancelling the wait for the connection closes the screen instead of leaving the controls
        // usable without a device.
        loadingDialog.setOnCancelListener(dialog -> finish());
        loadingDialog.showDialog();

        bt = new BluetoothSPP(this);
        bt.setupService();
        bt.startService(false);
        // Begins connecting to the stored device; the outcome arrives in the listener below.
        bt.autoConnect(vshield);

        // On connect the status icon changes and the loading dialog closes; on failure a toast is
        // shown and the screen finishes; a disconnect is ignored, so the icon keeps its last
        // state.
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            public void onDeviceConnected(String name, String address) {
                bluetoothstat.setImageResource(R.drawable.connected);
                if(loadingDialog!=null) {loadingDialog.dismissDialog();}
            }
            public void onDeviceConnectionFailed() {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.failtoconnectdevice),Toast.LENGTH_SHORT).show();
                finish();
            }
            public void onDeviceDisconnected() {}
        });

        // The list is built before freql is looked up; its click handler only reads freql when
        // tapped, by which time it is assigned.
        listviewcre();

        freql = findViewById(R.id.freq);

        ImageButton changebtn = findViewById(R.id.changebtn);
        changebtn.setOnClickListener(view -> changefreq());

        ImageButton addbtn = findViewById(R.id.addbtn);
        addbtn.setOnClickListener(view -> tosavewindow());

        ImageButton btn2 = findViewById(R.id.btn2);
        btn2.setOnClickListener(view -> finish());
    }

    //change frequency
    private void changefreq(){
        // Builds a dialog with a styled title and a number field; only the positive button
        // validates the input and sends it.
        AlertDialog.Builder builder = new AlertDialog.Builder(VSControl.this);
        TextView title = new TextView(VSControl.this);
        title.setText(getResources().getString(R.string.app_vshield));
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20F);
        title.setTypeface(null, Typeface.BOLD);

        Drawable lightTV = ContextCompat.getDrawable(VSControl.this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) lightTV).getBitmap();
        Drawable resizedLight = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        title.setCompoundDrawablesWithIntrinsicBounds(resizedLight, null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(title);

        final EditText input = new EditText(VSControl.this);
        input.requestFocus();
        input.setHint("1 - 40000000 Hz");
        // Decimal input is allowed; a comma typed as decimal mark is converted below.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            //ok to bluetooth
            if (input.getText().toString().isEmpty()) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.inputinrange));
            }
            else{
                // Example: "12,345" becomes "12.345", passes the pattern (1 to 8 integer digits,
                // optional fraction), and rounds to 12.35, so "F12.35" is sent. "123456789" has 9
                // digits and is reported as invalid input.
                String strfreq = input.getText().toString().replace(',', '.');
                if(strfreq.matches("^\\d{1,8}(\\.\\d+)?$")){
                    try {
                        // Rounding to two places means every accepted value has two decimals, e.g.
                        // "5" becomes "5.00"; toPlainString keeps it out of exponent notation.
                        BigDecimal bigdefreq = new BigDecimal(strfreq).setScale(2, RoundingMode.HALF_UP);
                        String freqresult = bigdefreq.toPlainString();

                        // The range test runs on the rounded value: "0.995" rounds to 1.00 and is
                        // accepted, while "0.004" rounds to 0.00 and gets the out-of-range
                        // message.
                        if(bigdefreq.compareTo(new BigDecimal("1")) >= 0 &&
                                bigdefreq.compareTo(new BigDecimal("40000000")) <=0){
                            freqval = freqresult;
                            freql.setText(freqresult);
                            String sendfreq = "F"+freqresult;
                            bt.send(sendfreq);
                        } else{
                            SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.inputinrange));
                        }
                    } catch(NumberFormatException e) {
                        SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
                    }
                } else{
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
                }
            }
            // Reached in every branch, so the dialog closes after both success and error messages.
            dialog.dismiss();
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    //user list operation
    private void confirmdel(int position) {
        // Asks before deleting; only the positive button calls deletefun with the long-pressed
        // position.
        AlertDialog.Builder builder = new AlertDialog.Builder(VSControl.this);
        TextView title = new TextView(VSControl.this);
        title.setText(getResources().getString(R.string.presetdelete));
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20F);
        title.setTypeface(null, Typeface.BOLD);

        Drawable lightTV = ContextCompat.getDrawable(VSControl.this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) lightTV).getBitmap();
        Drawable resizedLight = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        title.setCompoundDrawablesWithIntrinsicBounds(resizedLight, null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(title);

        builder.setMessage(getResources().getString(R.string.confirmtodelete));
        builder.setPositiveButton(getResources().getString(R.string.delete), (dialog, id) -> deletefun(position));
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, id) -> dialog.cancel());
        builder.show();
    }

    //delete user list
    private void deletefun(int position){
        // The position refers to the lists from the most recent listviewcre, which every delete
        // and save rebuilds.
        String checknum = myListop.get(position);
        String checkname = myListname.get(position);
        try (SysDbPreset dbcon = new SysDbPreset(this); SQLiteDatabase db = dbcon.getWritableDatabase()) {
            // Deletes the preset row and its frequency rows in presetpat, both matched on pre_id.
            db.delete("presets", "pre_id='" + checknum + "'", null);
            db.delete("presetpat", "pre_id='" + checknum + "'", null);
        } catch (Exception e) {
            // deletion failures are ignored
        }
        // Exceptions above are swallowed, so the toast and reload run either way; the reload then
        // shows what the tables actually hold.
        Toast.makeText(getApplicationContext(),checkname+" "+getResources().getString(R.string.isdelete),Toast.LENGTH_SHORT).show();
        listviewcre();
    }

    //user list
    private void listviewcre() {
        // All three lists are cleared together so their indices stay aligned after the reload.
        elementlist.clear();
        myListop.clear();
        myListname.clear();

        try (SysDbPreset dbpre = new SysDbPreset(this); SQLiteDatabase db = dbpre.getWritableDatabase()) {
            // Only type '9' rows are read, the type listsavetodb writes; column 0 is taken as the
            // id and column 3 as the name, by position.
            Cursor cursor = db.rawQuery("SELECT * FROM presets Where pre_type like '9'", null);
            cursor.moveToFirst();
            if(cursor.moveToFirst()) {
                do {
                    String colop = cursor.getString(0);
                    String colnum = cursor.getString(3);
                    myListop.add(colop);
                    myListname.add(colnum);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // show whatever was read before the failure
        }

        for (int i = 0; i < myListop.size(); i++) {
            HashMap<String, String> item = new HashMap<>();
            // The displayed frequency comes from SysFunc.getprefreq for each preset id, not from
            // the presets row.
            String pufrequency = SysFunc.getprefreq(VSControl.this, myListop.get(i));
            item.put("freqid", myListop.get(i));
            item.put("freqname", myListname.get(i));
            item.put("freq", pufrequency);
            elementlist.add(item);
        }

        ListView list = findViewById(R.id.listview);
        SimpleAdapter adapter = new SimpleAdapter(VSControl.this, elementlist, R.layout.item_lasernumber,
                new String[]{"freqname","freq"}, new int[]{R.id.list, R.id.num}) {

            @Override
            public View getView(int pos, View inView, ViewGroup parent) {
                View view = inView;
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.item_lasernumber, null);
                }

                TextView listname = view.findViewById(R.id.list);
                TextView num = view.findViewById(R.id.num);

                listname.setText(elementlist.get(pos).get("freqname"));
                num.setText(elementlist.get(pos).get("freq") + " Hz");

                return view;
            }
        };

        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // A tap sends the stored frequency in the same "F"-prefixed form as changefreq and
            // sets freqval, so a later save stores this value.
            freqval = elementlist.get(position).get("freq");
            freql.setText(freqval);
            String sendfreq = "F"+freqval;
            bt.send(sendfreq);
        });

        // Listview Item Long Click Listener
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            // Returning true consumes the long press, so the tap handler does not also send the
            // frequency.
            confirmdel(position);
            return true;
        });
        list.invalidateViews();
    }

    //to save window
    private void tosavewindow(){
        // Dialog that asks for a name and saves the current freqval under it.
        AlertDialog.Builder alert = new AlertDialog.Builder(VSControl.this);
        TextView title = new TextView(VSControl.this);
        title.setText(getResources().getString(R.string.frequency));
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20F);
        title.setTypeface(null, Typeface.BOLD);

        final Context cont = this;
        Drawable lightTV = ContextCompat.getDrawable(cont, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) lightTV).getBitmap();
        Drawable resizedLight = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        title.setCompoundDrawablesWithIntrinsicBounds(resizedLight, null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundColor(Color.parseColor("#353943"));
        alert.setCustomTitle(title);

        alert.setMessage(getResources().getString(R.string.insfreqname));

        // Set an EditText view to get user input
        final EditText input = new EditText(VSControl.this);
        alert.setView(input);
        alert.setPositiveButton(getResources().getString(R.string.conf), (dialog, whichButton) -> {
            //save the current frequency under the entered name
            String value = input.getText().toString();
            // The text is passed as typed, so an empty name is saved too.
            listsavetodb(value);
        });
        alert.setNegativeButton(getResources().getString(R.string.canc), (dialog, whichButton) -> dialog.dismiss());
        alert.show();
    }

    private void listsavetodb(String userlname) {
        SQLiteDatabase db = new SysDbPreset(this).getWritableDatabase();
        ContentValues values = new ContentValues();
        // Type "9" marks these rows as this screen's presets for the query in listviewcre.
        values.put("pre_type","9");
        values.put("pre_name", userlname);
        db.insert("presets", null, values);

        // get max op id
        int maxopid = 0;
        try {
            Cursor cursor;
            cursor = db.rawQuery("SELECT * FROM presets", null);
            cursor.moveToFirst();
            if(cursor.moveToFirst()) {
                do {maxopid = cursor.getInt(0);}
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // keep the last id read
        }

        values = new ContentValues();
        // Links the frequency row to the preset through pre_id, storing the frequency string in
        // prepat_min.
        values.put("pre_id", maxopid);
        values.put("prepat_min", freqval);
        db.insert("presetpat", null, values);
        // Closed before listviewcre opens its own connection to reload the list.
        db.close();

        Toast.makeText(getApplicationContext(),getResources().getString(R.string.isadd),Toast.LENGTH_SHORT).show();
        listviewcre();
    }

    //clear resource
    private void clearblu(){
        // Disconnects only when a device was configured, matching the "No device" default from
        // onCreate.
        if(!vshield.equals("No device")) {
            bt.disconnect();
            bt.stopService();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Bluetooth is released first, then the service started in onCreate is stopped.
        clearblu();

        Intent intent = new Intent(getApplicationContext(), SysBackgroundService.class);
        stopService(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen; the event still goes on to the superclass afterwards.
        if(keyCode==KeyEvent.KEYCODE_BACK)  //button back
        {finish();}
        return super.onKeyDown(keyCode, event);
    }

}

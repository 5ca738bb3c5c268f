/*
 * Lists the shown patterns of one type-4 library and sends a tapped pattern's frequency to the
 * V-Shield. onCreate reads the settings, shows the loading spinner, fills the library lists
 * through typefourlibs, shows the chosen library's patterns, and only then opens the link, which
 * connects to the saved device name. A connection or a failed connection dismisses the spinner.
 * Picking another library in the popup rebuilds the pattern list from the same parallel id and
 * name lists. onDestroy closes the link when a device name is saved and stops the background
 * service that onCreate started.
 */
package com.nortatra.mandalastar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * The patterns of one type-4 library for the V-Shield over classic serial. A tap sends the
 * pattern's frequency as "F" with two decimals, the form VSControl sends. VSLibraryBLE is the same
 * screen over BLE.
 */
public class VSLibrary extends AppCompatActivity {
    private BluetoothSPP bt;
    private int lang;
    private ImageView bluetoothstat;
    /**
     * slectlib is the id of the library on show: the "seleclib" extra at first, then the popup's
     * pick. vshield is the saved device name, "No device" when none is saved.
     */
    private String slectlib, liblock, serverclass, vshield;
    private SysFunc.LoadingDialog loadingDialog;
    /**
     * One map per listed pattern, with the keys patid, patname, patfreq and patcolor; listviewcre
     * clears it and fills it again.
     */
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();
    /**
     * myListop and myListname are parallel: entry i of one is a library id and entry i of the
     * other is its name, so one index picks both.
     */
    private final ArrayList<String> myListop = new ArrayList<>(), myListname = new ArrayList<>();
    private TextView showlib;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startForegroundService(new Intent(this, SysBackgroundService.class));
        SharedPreferences setting = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        lang = setting.getInt("language", 0);
        serverclass = setting.getString("serverclass", "0");
        liblock = setting.getString("liblock", "0");
        String userinfo = setting.getString("userinfo", "0");
        vshield = setting.getString("vshield", "No device");
        SysFunc.setLang(this, lang);
        setContentView(R.layout.general_library);
        slectlib = getIntent().getStringExtra("seleclib");

        loadingDialog = new SysFunc.LoadingDialog(this);
        // Back while the spinner shows cancels it, which ends the screen; dismissDialog after a
        // connect or a failure closes it without this.
        loadingDialog.setOnCancelListener(d -> finish());
        loadingDialog.showDialog();
        bluetoothstat = findViewById(R.id.statcon);
        TextView heading = findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.app_vshield));
        TextView user = findViewById(R.id.user);
        try {
            // getusername gives null when the user has no last name, so the layout's own text
            // stays.
            String username = SysFunc.getusername(this, userinfo);
            if (username != null && !username.isEmpty()) {
                user.setText(username);
            }
        } catch (Exception ignored) {
        }
        showlib = findViewById(R.id.libraryshow);
        ImageButton changebtn = findViewById(R.id.changebtn);
        changebtn.setOnClickListener(v -> createpupuplib());
        // The list is built before bt exists; its click listener reads bt only when a row is
        // tapped.
        datalisting();

        bt = newlink();
        bt.setupService();
        bt.startService(false);
        // Connects to the device whose name was saved in the settings.
        bt.autoConnect(vshield);
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            public void onDeviceConnected(String name, String address) {
                bluetoothstat.setImageResource(R.drawable.connected);
                if (loadingDialog != null) loadingDialog.dismissDialog();
            }

            // A dropped link leaves the status icon as it was.
            public void onDeviceDisconnected() {
            }

            public void onDeviceConnectionFailed() {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.failtoconnectdevice));
                if (loadingDialog != null) loadingDialog.dismissDialog();
            }
        });

        ImageButton btnback = findViewById(R.id.btn2);
        btnback.setOnClickListener(v -> finish());
    }

    /** The link to the V-Shield: classic serial here; VSLibraryBLE's goes over BLE. */
    protected BluetoothSPP newlink() {
        return new BluetoothSPP(this);
    }

    private void createpupuplib() {
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
        alertdialog.setCustomTitle(VSPresetCreate.dialogtitle(this, getResources().getString(R.string.lib)));
        // which indexes both parallel lists, so the id and the shown name stay in step.
        alertdialog.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, myListname), (dialog, which) -> {
            slectlib = myListop.get(which);
            showlib.setText(myListname.get(which));
            listviewcre(slectlib);
        });
        alertdialog.show();
    }

    /** The shown patterns of the library; a pattern without a colour ("0") takes its frequency's. */
    private void listviewcre(String liid) {
        elementlist.clear();
        try (SysDbHelperLibrary helper = new SysDbHelperLibrary(this);
             SQLiteDatabase db = helper.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM pattern Where lib_id like ?", new String[]{liid})) {
            while (cursor.moveToNext()) {
                // Only rows whose column 3 is "1" are listed. Column 0 is the pattern id, column 2
                // its colour or "0", and column 5 its frequency, as getpatcom and getpatfreq read
                // them.
                if (cursor.getString(3).equals("1")) {
                    String patid = cursor.getString(0);
                    String color = cursor.getString(2);
                    String freq = cursor.getString(5);
                    // A pattern with colour "0" and frequency "528" takes the green that
                    // frequencyToDynamicRGB gives.
                    if (color.equals("0")) {
                        color = SysFunc.frequencyToDynamicRGB(this, freq);
                    }
                    HashMap<String, String> map = new HashMap<>();
                    map.put("patid", patid);
                    map.put("patname", SysFunc.getpatname(this, lang, patid));
                    map.put("patfreq", freq);
                    map.put("patcolor", color);
                    elementlist.add(map);
                }
            }
        } catch (Exception ignored) {
        }
        ListView listview = findViewById(R.id.listview);
        SimpleAdapter adapter = new SimpleAdapter(this, elementlist, R.layout.item_lasernumber,
                new String[]{"patname", "patfreq"}, new int[]{R.id.list, R.id.num}) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_lasernumber, null);
                }
                TextView name = view.findViewById(R.id.list);
                TextView num = view.findViewById(R.id.num);
                name.setText(elementlist.get(position).get("patname"));
                num.setText(elementlist.get(position).get("patfreq") + " Hz");
                int color = Color.parseColor(elementlist.get(position).get("patcolor"));
                name.setTextColor(color);
                num.setTextColor(color);
                return view;
            }
        };
        listview.setAdapter(adapter);
        // The frequency is rounded half up to two places: "528" sends "F528.00", "7.83" sends
        // "F7.83" and "10.005" sends "F10.01".
        listview.setOnItemClickListener((parent, view, position, id) ->
                bt.send("F" + new BigDecimal(elementlist.get(position).get("patfreq")).setScale(2, RoundingMode.HALF_UP).toPlainString()));
    }

    private void datalisting() {
        typefourlibs(this, lang, serverclass, liblock, myListop, myListname);
        // typefourlibs must fill both lists first, because the shown name is found at the index of
        // the selected id.
        int index = myListop.indexOf(slectlib);
        showlib.setText(myListname.get(index));
        listviewcre(slectlib);
    }

    /**
     * Adds the type-4 libraries to libid and their names to libname: flag "1", or "2" when
     * serverclass is "1", and none in liblock (a JSON array of ids, "0" for none). VSPresetCreate
     * picks from the same list.
     */
    static void typefourlibs(Context context, int lang, String serverclass, String liblock, ArrayList<String> libid, ArrayList<String> libname) {
        ArrayList<String> lockgarr = new ArrayList<>();
        // "0" means nothing is locked; text that is not a JSON array also leaves the lock list
        // empty.
        if (!liblock.equals("0")) {
            try {
                JSONArray jar = new JSONArray(liblock);
                for (int i = 0; i < jar.length(); i++) {
                    lockgarr.add(jar.getString(i));
                }
            } catch (Exception ignored) {
            }
        }
        try (SysDbHelperLibrary helper = new SysDbHelperLibrary(context);
             SQLiteDatabase db = helper.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM library Where lib_type like '4'", null)) {
            // Column 0 of a library row is its id and column 1 its flag.
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String flag = cursor.getString(1);
                // For example, a library with flag "2" is listed only when serverclass is "1", and
                // a library whose id is in the lock list is never listed.
                if (!lockgarr.contains(id) && (flag.equals("1") || (flag.equals("2") && serverclass.equals("1")))) {
                    libid.add(id);
                    libname.add(SysFunc.getlibname(context, lang, id));
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The link is closed and its service stopped only when a device name was saved.
        if (!vshield.equals("No device")) {
            bt.disconnect();
            bt.stopService();
        }
        // Ends the foreground service that onCreate started.
        stopService(new Intent(this, SysBackgroundService.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the screen, and the key is still passed on to the default handling.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}

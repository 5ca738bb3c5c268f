/*
 * Settings screen that loads stored scan, language, device and activation values from the
 * "setting" SharedPreferences, applies the chosen locale, and fills spinners, text fields and a
 * checkbox with those values. Every change calls confirmset, which reads all controls and writes
 * the whole set back at once. A language change or a confirmed refresh empties the two preset
 * tables, shows a locked loading popup and, one second later, replaces this screen with
 * P21BasicPresetDownload. The activation panel can reset the stored activation and return to
 * P1Loading. Tapping the version label opens a numeric prompt that leads to
 * P24BasicPresetManagement, and the back key or the next button return to P2Main.
 */
package com.nortatra.mandalastar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class P3Setting extends AppCompatActivity {

    /**
     * Values read once in onCreate. lang keeps the startup language, so confirmset can tell
     * whether the spinner moved away from it. color is also changed by the checkbox and written by
     * confirmset.
     */
    private int lang,scanoption,levelscan,color;
    /**
     * Stored scan limit, shown in the field and reused by confirmset when the field text cannot be
     * parsed.
     */
    private int numscn;
    /**
     * Stored cutoff, shown in the field and reused by confirmset when the field text cannot be
     * parsed.
     */
    private int sig;
    /**
     * mscan, rstar and vstar hold saved device names used to preselect the three device spinners.
     * The server values drive the activation panel, where "0" means not activated.
     */
    private String mscan,rstar,vstar,servercode,servername,serverclass,app_ver;
    private EditText scnlimit;
    private Spinner scandepthspin,scanoptionspin,langlists,mscanlist,wstarlist,vnlist;
    private EditText sigoff;
    private Set<BluetoothDevice> pairedDevices;
    private BluetoothAdapter mBtAdapter;
    /**
     * Of these rows, only layout3 (the scan number row) has its visibility changed in this class.
     */
    LinearLayout layout1,layout2,layout3,layout4,layout5,layout6,layout7,layout8;
    /**
     * Loading popup shown just before the screen hands off to the preset download screen. It
     * cannot be dismissed by touch or the back key.
     */
    private Dialog dialog;
    private SysDbPreset helper_preset;
    private SQLiteDatabase sql_preset;
    private Cursor cursor_preset;
    /**
     * alert confirms a preset refresh, alert2 confirms releasing the activation, and adminlogin is
     * rebuilt on each call to adminpage.
     */
    private AlertDialog alert,alert2,adminlogin;
    /**
     * Replaced on every edit of either number field. Each edit schedules its own delayed save, and
     * earlier timers still fire.
     */
    private Timer timer;



    /**
     * Builds the whole screen. The locale must be applied before setContentView and the getString
     * calls, so the order of the first steps matters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lifts StrictMode thread checks, so disk or network work on the main thread is not
        // flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Keeps the soft keyboard closed when the screen opens, even though it contains edit
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Defaults apply when a key is missing. "No device" matches the first entry of the device
        // spinners, and "0" server values make the panel show no activation.
        SharedPreferences parainfo = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = parainfo.getInt("language", 0);
        scanoption = parainfo.getInt("scanoption", 0);
        levelscan = parainfo.getInt("levelscan", 0);
        numscn = parainfo.getInt("numscn", 64000);
        color = parainfo.getInt("color", 0);
        sig = parainfo.getInt("sig", 45);
        mscan = parainfo.getString("mscan", "No device");
        rstar = parainfo.getString("rstar", "No device");
        vstar = parainfo.getString("vstar", "No device");
        servercode = parainfo.getString("servercode", "0");
        servername = parainfo.getString("servername", "0");
        serverclass = parainfo.getString("serverclass", "0");


        // Maps the stored index to a locale. Indexes 0 to 7 must follow the order of list_aa
        // below. Any other value leaves config.locale unset.
        Configuration config = new Configuration();
        if (lang == 0) { config.locale = Locale.ENGLISH; }
        else if (lang == 1) { config.locale = Locale.CHINESE; }
        else if (lang == 2) { config.locale = Locale.JAPANESE; }
        else if (lang == 3) {
            Locale ru_RU = new Locale("ru", "RU");
            config.locale = ru_RU;
        } else if (lang == 4) {
            Locale hu_HU = new Locale("hu", "HU");
            config.locale = hu_HU;
        } else if (lang == 5) {
            Locale zh_TW = new Locale("zh", "TW");
            config.locale = zh_TW;
        } else if (lang == 6) {
            Locale fr_FR = new Locale("fr", "FR");
            config.locale = fr_FR;
        } else if (lang == 7) {
            Locale de_DE = new Locale("de", "DE");
            config.locale = de_DE;
        }
        // Pushes the locale into the resources, so the layout inflated next and every later
        // getString use the chosen language.
        getResources().updateConfiguration(config, null);

        setContentView(R.layout.activity_setting);

        //Loading Popup
        dialog= new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        //Get Version
        try {
            // Reads this package's version name. If the lookup throws, app_ver stays null and the
            // label below shows "null" after the version text.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            app_ver = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        TextView version = (TextView)findViewById(R.id.versionshow);
        version.setText(getResources().getString(R.string.version)+" "+app_ver);

        //admin page
        version.setOnClickListener(new View.OnClickListener() { @Override
        public void onClick(View v) {
            adminpage();
        } });

        layout1 = (LinearLayout)findViewById(R.id.scanopt_c); //settomize scanoption
        layout2 = (LinearLayout)findViewById(R.id.scanlv_c); //settomize scan level
        layout3 = (LinearLayout)findViewById(R.id.numscan_lay); //settomize scan number
        layout4 = (LinearLayout)findViewById(R.id.color_lay); //settomize 7line scan
        layout5 = (LinearLayout)findViewById(R.id.scanoff_c); //settomize scan cutoff
        layout6 = (LinearLayout)findViewById(R.id.scan_c); //scan container color
        layout7 = (LinearLayout)findViewById(R.id.w_c); //w star container color
        layout8 = (LinearLayout)findViewById(R.id.v_c); //v star container color


        //scan number only applies to quick scan
        if(scanoption != 0) {
            layout3.setVisibility(View.GONE);
        }

        //Spinner scanoption
        scanoptionspin = (Spinner) findViewById(R.id.scanopt);
        // Entry positions are the stored values: 0 is quick scan and 1 is biometric scan.
        List<String> list_sc1 = new ArrayList<String>();
        list_sc1.add(getResources().getString(R.string.quickscan));
        list_sc1.add(getResources().getString(R.string.biometricscan));
        @SuppressWarnings({ "unchecked", "rawtypes" })
        ArrayAdapter<String> adapter_sc1 =
                new ArrayAdapter<String>(this,R.layout.myspinner, list_sc1)
                {
                    // These overrides return the default views unchanged, so each adapter here
                    // acts as a plain ArrayAdapter that uses myspinner for both the closed item
                    // and the drop-down.
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        View v = super.getView(position, convertView, parent);
                        return v;
                    }
                    public View getDropDownView(int position, View convertView, ViewGroup parent)
                    {
                        View v =  super.getDropDownView(position, convertView, parent);
                        return v;
                    }
                };
        adapter_sc1
                .setDropDownViewResource(R.layout.myspinner);
        scanoptionspin.setAdapter(adapter_sc1);
        // Preselects the stored option. An index outside 0 to 1 would not match an entry.
        scanoptionspin.setSelection(scanoption);

        scanoptionspin.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                //hide or show layout
                if(arg2 == 0) {
                    layout3.setVisibility(View.VISIBLE);
                }
                else{
                    layout3.setVisibility(View.GONE);
                }
                // Saves every setting, not only this spinner, because confirmset always reads all
                // the controls.
                confirmset();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //Spinner scandepthspin
        scandepthspin = (Spinner) findViewById(R.id.scanlvl);
        List<String> list_sc2 = new ArrayList<String>();
        list_sc2.add(getResources().getString(R.string.normalscan));
        list_sc2.add(getResources().getString(R.string.deepscan));
        @SuppressWarnings({ "unchecked", "rawtypes" })
        ArrayAdapter<String> adapter_sc2 =
                new ArrayAdapter<String>(this,R.layout.myspinner, list_sc2)
                {
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        View v = super.getView(position, convertView, parent);
                        return v;
                    }
                    public View getDropDownView(int position, View convertView, ViewGroup parent)
                    {
                        View v =  super.getDropDownView(position, convertView, parent);
                        return v;
                    }
                };
        adapter_sc2
                .setDropDownViewResource(R.layout.myspinner);
        scandepthspin.setAdapter(adapter_sc2);
        // 0 is normal scan and 1 is deep scan, matching the stored levelscan.
        scandepthspin.setSelection(levelscan);

        scandepthspin.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                confirmset();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        //Numscan Limit
        scnlimit = (EditText) findViewById(R.id.numscan);
        scnlimit.setText(String.valueOf(numscn));
        scnlimit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Saves 600 ms after an edit on the timer's thread. Typing "12" queues two saves,
                // and both read the field text at the moment they run.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        confirmset();
                    }
                }, 600);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        //7Line Scan
        final CheckBox check1 = (CheckBox)findViewById(R.id.chk7scan);
        // Only a stored 1 checks the box. Any other value leaves it unchecked.
        if(color == 1) {
            check1.setChecked(true);
        }
        else  {
            check1.setChecked(false);
        }
        check1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                {
                    // The checkbox sets the field rather than being read later, so confirmset
                    // writes the current color.
                    if(isChecked)  color = 1;
                    else  color = 0;
                    confirmset();
                }
            }
        });

        //CutOff
        sigoff = (EditText) findViewById(R.id.cutoff);
        sigoff.setText(String.valueOf(sig));
        sigoff.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Same delayed save as the scan limit field. Range checks happen in confirmset,
                // not here.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        confirmset();
                    }
                }, 600);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        //DeviceName
        //show the paired device
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        pairedDevices = mBtAdapter.getBondedDevices();
        List<String> list = new ArrayList<String>();
        if (pairedDevices.size() > 0) {
            list.add("No device");
            for (BluetoothDevice d : pairedDevices) {
                String deviceName = d.getName();
                list.add(deviceName);
            }

        } else {
            list.add("No device");
        }

        //mscan
        mscanlist = (Spinner) findViewById(R.id.mscan_sec);
        // The same list backs all three device spinners, so they offer identical entries.
        final ArrayAdapter<String> adapter_dv =
                new ArrayAdapter<String>(this,R.layout.myspinner, list)
                {
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        View v = super.getView(position, convertView, parent);
                        return v;
                    }
                    public View getDropDownView(int position, View convertView, ViewGroup parent)
                    {
                        View v =  super.getDropDownView(position, convertView, parent);
                        return v;
                    }
                };
        adapter_dv
                .setDropDownViewResource(R.layout.myspinner);
        mscanlist.setAdapter(adapter_dv);

        // getPosition returns -1 when the saved name is no longer paired. The i>0 check then
        // leaves the spinner at position 0, and it does the same when the saved value is "No
        // device".
        int i = adapter_dv.getPosition(mscan);
        if(i>0)  mscanlist.setSelection(i);

        mscanlist.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                confirmset();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //wstar
        wstarlist = (Spinner) findViewById(R.id.mstar_sec);
        ArrayAdapter<String> adapter_dr =
                new ArrayAdapter<String>(this,R.layout.myspinner, list)
                {
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        View v = super.getView(position, convertView, parent);
                        return v;
                    }
                    public View getDropDownView(int position, View convertView, ViewGroup parent)
                    {
                        View v =  super.getDropDownView(position, convertView, parent);
                        return v;
                    }
                };
        adapter_dr
                .setDropDownViewResource(R.layout.myspinner);
        wstarlist.setAdapter(adapter_dr);
        // Same preselection rule as above, using the saved rstar name.
        int recv_count = adapter_dr.getPosition(rstar);
        if(recv_count>0)  wstarlist.setSelection(recv_count);
        wstarlist.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                confirmset();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //vstar
        vnlist = (Spinner) findViewById(R.id.vstar_sec);
        ArrayAdapter<String> adapter_v =
                new ArrayAdapter<String>(this,R.layout.myspinner, list)
                {
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        View v = super.getView(position, convertView, parent);
                        return v;
                    }
                    public View getDropDownView(int position, View convertView, ViewGroup parent)
                    {
                        View v =  super.getDropDownView(position, convertView, parent);
                        return v;
                    }
                };
        adapter_v
                .setDropDownViewResource(R.layout.myspinner);
        vnlist.setAdapter(adapter_v);
        // Same preselection rule, using the saved vstar name.
        int vn_stat = adapter_v.getPosition(vstar);
        if(vn_stat>0)  vnlist.setSelection(vn_stat);
        vnlist.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                confirmset();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //Spinner langlists
        langlists = (Spinner) findViewById(R.id.language_l);
        // Entry order must match the index to locale mapping in onCreate, since the position is
        // stored as the language.
        List<String> list_aa = new ArrayList<String>();
        list_aa.add(getResources().getString(R.string.eng));
        list_aa.add(getResources().getString(R.string.cn));
        list_aa.add(getResources().getString(R.string.jp));
        list_aa.add(getResources().getString(R.string.ru));
        list_aa.add(getResources().getString(R.string.hu));
        list_aa.add(getResources().getString(R.string.cnt));
        list_aa.add(getResources().getString(R.string.fre));
        list_aa.add(getResources().getString(R.string.deg));
        @SuppressWarnings({ "unchecked", "rawtypes" })
        ArrayAdapter<String> adapter_aa =
                new ArrayAdapter<String>(this,R.layout.myspinner, list_aa)
                {
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        View v = super.getView(position, convertView, parent);
                        return v;
                    }
                    public View getDropDownView(int position, View convertView, ViewGroup parent)
                    {
                        View v =  super.getDropDownView(position, convertView, parent);
                        return v;
                    }
                };
        adapter_aa
                .setDropDownViewResource(R.layout.myspinner);
        langlists.setAdapter(adapter_aa);
        langlists.setSelection(lang);
        langlists.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // confirmset returns 1 only when the position differs from the startup language. A
                // callback for the unchanged selection therefore saves without reloading.
                int c = confirmset();
                if(c == 1) {
                    dialog.show();
                    clearbasicpreset();
                    // Waits 1000 ms after clearing the presets and showing the popup, then
                    // finishes and opens the download screen.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            finish();
                            Intent intent = new Intent(P3Setting.this, P21BasicPresetDownload.class);
                            overridePendingTransition(R.anim.no_change, R.anim.no_change);
                            startActivity(intent);
                        }
                    }, 1000);
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        //alert dialog button
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.app_name));
        alertDialogBuilder.setMessage(getResources().getString(R.string.conref));

        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.conf),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {

                // The parameter dialog hides the field here, so P3Setting.this.dialog is needed to
                // reach the loading popup.
                dialog.dismiss();
                P3Setting.this.dialog.show();
                clearbasicpreset();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                        Intent intent = new Intent(P3Setting.this, P21BasicPresetDownload.class);
                        overridePendingTransition(R.anim.no_change, R.anim.no_change);
                        startActivity(intent);
                    }
                }, 1000);

            } });

        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.canc),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            } });

        alert = alertDialogBuilder.create();

        //Button
        Button dbref = (Button)findViewById(R.id.dbref);
        dbref.setOnClickListener(new View.OnClickListener() { @Override
        public void onClick(View v) {
            alert.show();
        } });



        //button next
        ImageButton imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
        // The next button closes settings and opens P2Main without an animation.
        imageButton1.setOnClickListener(new View.OnClickListener() { @Override
        public void onClick(View v) {
            finish();
            Intent bb = new Intent(P3Setting.this,P2Main.class);
            overridePendingTransition(R.anim.no_change, R.anim.no_change);
            startActivity(bb);
        } });



        //check activation code
        AlertDialog.Builder alertdialog2 = new AlertDialog.Builder(this);
        alertdialog2.setTitle(getResources().getString(R.string.app_name));
        alertdialog2.setMessage(getResources().getString(R.string.release));

        // Releasing sets activation and the three server keys to "0" and commits them at once. It
        // then restarts from P1Loading, which will read the cleared values.
        alertdialog2.setPositiveButton(getResources().getString(R.string.release),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                SharedPreferences activation = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
                SharedPreferences.Editor editor = activation.edit();
                editor.putString("activation", "0");
                editor.putString("servercode", "0");
                editor.putString("servername", "0");
                editor.putString("serverclass", "0");
                editor.commit();
                finish();
                Intent intent = new Intent(P3Setting.this,P1Loading.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(intent);
                dialog.dismiss();
            } });

        alertdialog2.setNegativeButton(getResources().getString(R.string.canc),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            } });
        alert2 = alertdialog2.create();

        TextView read = (TextView)findViewById(R.id.react);
        TextView code = (TextView)findViewById(R.id.codeshow);
        TextView name = (TextView)findViewById(R.id.nameshow);
        TextView classc = (TextView)findViewById(R.id.classshow);

        // A servercode of "0" means not activated. The name, class and release link are then
        // hidden, and the release listener is attached only in the else branch.
        if(servercode.equals("0")) {
            code.setText("No Activation");
            name.setVisibility(View.GONE);
            read.setVisibility(View.GONE);
            classc.setVisibility(View.GONE);
        }
        else {
            code.setText(servercode);
            name.setText(servername);
            // A serverclass of "0" shows User. Any other value shows Developer.
            if(serverclass.equals("0")) classc.setText("User");
            else classc.setText("Developer");
            read.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert2.show();
                }
            });
        }




    }

    // Saves the current settings; returns 1 when the language was changed
    private int confirmset() {
        int scanopt = scanoptionspin.getSelectedItemPosition();
        int scanlv = scandepthspin.getSelectedItemPosition();
        // This local hides the field. The comparison below uses this.lang, which is only set in
        // onCreate, so a change is measured against the startup language.
        int lang = langlists.getSelectedItemPosition();

        int pos_mscan=mscanlist.getSelectedItemPosition();
        // Each device spinner entry is a name string or "No device", and that text is what gets
        // stored under the three keys.
        Object mscan = mscanlist.getItemAtPosition(pos_mscan);
        String mscan_address = mscan.toString();

        int pos_rstar=wstarlist.getSelectedItemPosition();
        Object rstar = wstarlist.getItemAtPosition(pos_rstar);
        String rstar_address = rstar.toString();

        int pos_vstar=vnlist.getSelectedItemPosition();
        Object vstar = vnlist.getItemAtPosition(pos_vstar);
        String vstar_address = vstar.toString();

        // Empty text gives 0 and unparsable text falls back to sig. The result is then clamped to
        // 0 to 100, so "150" becomes 100, "-5" becomes 0, and "abc" keeps the stored value (45 by
        // default).
        int sigcut;
        if(!sigoff.getText().toString().isEmpty()) {
            try {
                sigcut = Integer.parseInt(sigoff.getText().toString());
            } catch (NumberFormatException e) {
                sigcut = sig;
            }
        } else {
            sigcut = 0;
        }
        // Empty text gives 6400, while the load default is 64000. Unparsable or out-of-int-range
        // text, such as "99999999999", throws and falls back to numscn. No range clamp is applied.
        int limit;
        if(!scnlimit.getText().toString().isEmpty()) {
            try {
                limit = Integer.parseInt(scnlimit.getText().toString());    //recv_limit
            } catch (NumberFormatException e) {
                limit = numscn;
            }
        } else {
            limit = 6400;
        }

        if(sigcut>100) sigcut =100;  //maxcutoff
        if(sigcut<0) sigcut =0;  //mincutoff

        int langc = 0;
        if(lang != this.lang) {
            langc = 1;
        }

        // Writes all nine keys on every call with a synchronous commit. This can run on timer
        // threads as well as the UI thread.
        SharedPreferences setup = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        SharedPreferences.Editor editor = setup.edit();
        editor.putInt("scanoption", scanopt);
        editor.putInt("levelscan", scanlv);
        editor.putInt("numscn", limit);
        editor.putInt("language", lang);
        editor.putInt("sig", sigcut);
        editor.putInt("color", color);
        editor.putString("mscan", mscan_address);
        editor.putString("rstar", rstar_address);
        editor.putString("vstar", vstar_address);
        editor.commit();

        return langc;
    }


    /**
     * Builds and shows a fresh numeric prompt each time. On confirm it compares the text with a
     * fixed code, and a match closes this screen and opens P24BasicPresetManagement. Either way
     * the dialog is then cancelled.
     */
    private void adminpage() {
        AlertDialog.Builder adminpass2 = new AlertDialog.Builder(this);
        adminpass2.setTitle(getResources().getString(R.string.adminhead));
        adminpass2.setMessage(getResources().getString(R.string.insertpasswordadmin));

// Set up the input
        final EditText input2 = new EditText(this);
// Specify the type of input expected
        input2.setInputType(InputType.TYPE_CLASS_NUMBER);
        adminpass2.setView(input2);

// Set up the buttons
        adminpass2.setPositiveButton(getResources().getString(R.string.conf), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String m_Text = input2.getText().toString();
                if (m_Text.equals("684400")) {
                    finish();
                    Intent tt = new Intent(P3Setting.this,P24BasicPresetManagement.class);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(tt);
                }
                dialog.cancel();
            }
        });
        adminpass2.setNegativeButton(getResources().getString(R.string.canc), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        adminlogin = adminpass2.create();
        adminlogin.show();
    }



    /**
     * The back key closes settings and opens P2Main. The event still goes to super afterward, and
     * every other key passes straight through.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                Intent setting = new Intent(P3Setting.this,P2Main.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(setting);
        }
        return super.onKeyDown(keyCode, event);
    }


    //clear tables
    private void clearbasicpreset() {
        helper_preset = new SysDbPreset(P3Setting.this);
        sql_preset = helper_preset.getWritableDatabase();
        sql_preset.execSQL("DELETE FROM bpreset");
        sql_preset.execSQL("DELETE FROM bpresetpat");
        sql_preset.close();
    }



}

/*
 * Main menu screen that reads saved settings, applies the chosen language, checks Bluetooth, and
 * routes the user to the library, preset, basic preset, online, scan, settings and profile
 * screens. onCreate loads all settings from the "setting" preferences into fields, builds the id
 * and name lists from the library database through fillbrary, and then wires each button; the
 * click handlers read those fields, so the fields must be loaded before any handler runs. When
 * "vnstaractiv" is "1", each tool button first opens a device-type chooser (the poop* methods)
 * that passes devtype 1 or 2; otherwise it opens the target directly with devtype 1. An activation
 * code entered in adminpage is posted to a server, and a successful reply is saved to preferences
 * before the app restarts at the loading screen.
 */
package com.nortatra.mandalastar;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each navigation calls finish() before startActivity, so this screen is replaced rather than kept
 * in the back stack.
 */
public class P2Main extends AppCompatActivity{
    /**
     * Bluetooth helper created in onCreate; onStart also uses it, to ask the user to turn the
     * adapter on.
     */
    private BluetoothSPP bt;
    /**
     * Language index 0–7 stored under "language"; it picks both the UI locale and, in getlibname,
     * the library_name column (index lang + 1).
     */
    private int lang;
    /**
     * Text shown in the info popup, both on the first launch and from the info button.
     */
    private String anu;
    /**
     * Saved scan device; the default "No device" disables the scan tool and shows a setup hint
     * instead.
     */
    private String mscan;
    private String cuser;
    /**
     * "0" shows the activation entry button and locks the online tool; "1" hides the entry row and
     * unlocks the online tool.
     */
    private String activation;
    private PopupWindow pwindo;
    private Button btnClosePopup;
    private int swidth;
    private int sheight;
    private SysDbHelperLibrary helper_library;
    private P0DbUser helper_user;
    private SQLiteDatabase sql_library;
    private SQLiteDatabase sql_user;
    private Cursor cursor_library;
    private Cursor cursor_user;
    private AlertDialog.Builder builderwrong;
    private AlertDialog alert;
    private AlertDialog activationlogin;
    private String servername;
    private String servercode;
    /**
     * Only "1" adds the library rows whose second column is "2" to myListop in fillbrary.
     */
    private String serverclass;
    private String clientnameserver;
    private String serverresponse;
    /**
     * 0 until the first-run info popup has been shown once; only the preference copy is set to 1
     * afterwards.
     */
    private int anustat;
    private String userclass;
    private TextView usertext;
    /**
     * Two choices for the device-type dialogs: index 0 maps to devtype 1 and any other index maps
     * to devtype 2.
     */
    private CharSequence[] opt ;
    /**
     * "1" makes each tool button ask for a device type first and makes fillbrary build names from
     * myListop; any other value sends devtype 1 directly and uses myListopnovn.
     */
    private String vnstaractiv;
    /**
     * Library ids of both types, kept index-aligned with myListype; handed to the scan screen from
     * the chooser path.
     */
    private ArrayList<String> myListop = new ArrayList<String>();
    /**
     * Type-1 online library ids only; handed to the scan screen when no device-type chooser is
     * used.
     */
    private ArrayList<String> myListopnovn = new ArrayList<String>();
    /**
     * Type marker for each myListop entry: "1" gives an "AS-" name prefix and "2" gives a "VN-"
     * prefix.
     */
    private ArrayList<String> myListype = new ArrayList<String>();
    /**
     * Display names that line up index by index with whichever id list fillbrary built them from.
     */
    private ArrayList<String> myListname = new ArrayList<String>();
    /**
     * Request code that groups the read and write storage permission requests.
     */
    private static final int REQUEST_WRITE_STORAGE_REQUEST_CODE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll lifts StrictMode thread checks, so the blocking network post in
        // activationprocess, which runs from a dialog click on the main thread, is not stopped by
        // the policy.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy
                .Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        bt = new BluetoothSPP(this); //Initializing
        // finish() only schedules the close, so the rest of onCreate still runs; the views below
        // are still inflated and wired.
        if (!bt.isBluetoothAvailable()) { //블루투스 사용 불가
            Toast.makeText(getApplicationContext()
                    , getResources().getString(R.string.blunoavai)
                    , Toast.LENGTH_SHORT).show();
            finish();
        }
        // Each key has a default, so on a fresh install the defaults apply: English, no device,
        // not activated, no user, and no chooser.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = pref.getInt("language",0);
        anu = pref.getString("anou","0");
        anustat = pref.getInt("anustat",0);
        mscan = pref.getString("mscan","No device");
        activation = pref.getString("activation","0");
        cuser = pref.getString("userinfo","0");
        servercode = pref.getString("servercode","0");
        servername = pref.getString("servername","0");
        serverclass = pref.getString("serverclass","0");
        vnstaractiv = pref.getString("vnstaractiv","0");
        // Any lang outside 0–7 leaves the locale unset, so the configuration falls back to the
        // device default.
        Configuration pcon = new Configuration();
        if(lang==0){
            pcon.locale = Locale.ENGLISH;
        } else if (lang==1){
            pcon.locale = Locale.CHINESE;
        } else if (lang==2){
            pcon.locale = Locale.JAPANESE;
        } else if (lang==3){
            pcon.locale = new Locale("ru", "RU");
        } else if (lang==4){
            pcon.locale = new Locale("hu", "HU");
        } else if (lang==5){
            pcon.locale = new Locale("zh", "TW");
        } else if (lang==6){
            pcon.locale = new Locale("fr", "FR");
        } else if (lang==7){
            pcon.locale = new Locale("de", "DE");
        }
        // This must run before setContentView, so the inflated layout and every getString below
        // use the chosen locale.
        getResources().updateConfiguration(pcon, null);
        setContentView(R.layout.activity_main);
        // Labels are read after the locale update, so the chooser shows them in the selected
        // language.
        opt = new CharSequence[]{getResources().getString(R.string.app_namerain)
                ,getResources().getString(R.string.app_namevn)};
        // The wrong-code dialog is built once here; activationprocess adds its button and shows it
        // each time the server answers "0".
        builderwrong = new AlertDialog.Builder(P2Main.this);
        builderwrong.setTitle(getResources().getString(R.string.lmactivation));
        builderwrong.setMessage(getResources().getString(R.string.wrongactivation));
        // The lists are filled before any button is wired, so the scan handlers always see
        // completed arrays.
        fillbrary();
        Handler mHandler00 = new Handler();
        // The 800 ms delay lets the window attach before the PopupWindow is shown; anustat is then
        // written as 1, so later launches skip the popup.
        mHandler00.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (anustat==0) {
                    initiatePopupWindow(anu);
                    SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("anustat", 1);
                    editor.commit();
                }
            }
        }, 800);
        usertext = (TextView) findViewById(R.id.user);
        // A user is accepted only when the stored id matches a userinfo row with a non-empty
        // surname; otherwise the app moves to account creation after 800 ms.
        String user = getusername(cuser);
        if (user!=null && !user.isEmpty()) {
            usertext.setText(user);
            // Storage permissions are requested only when a user exists, because the other branch
            // leaves this screen.
            requestAppPermissions();
        } else {
            Handler mHandler01 = new Handler();
            mHandler01.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                    Intent intent = new Intent(P2Main.this
                            , P26UserCreate.class);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(intent);
                }
            }, 800);
        }
        final ImageButton activ = (ImageButton) findViewById(R.id.activ);
        LinearLayout activtol = (LinearLayout) findViewById(R.id.activtol);
        // Without activation, the activation button opens the code prompt; once activated, its
        // whole row is hidden.
        if (activation.equals("0")) {
            activ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adminpage();
                }
            });
        } else {
            activtol.setVisibility(View.GONE);
        }
        ImageButton addsymbol = (ImageButton) findViewById(R.id.tool1);
        addsymbol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vnstaractiv.equals("0")) {
                    finish();
                    Intent intent = new Intent(P2Main.this, P4Library.class);
                    intent.putExtra("devtype", 1);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(intent);
                } else {
                    poop();
                }
            }
        });
        ImageButton adsymb = (ImageButton) findViewById(R.id.tool2);
        adsymb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vnstaractiv.equals("0")) {
                    finish();
                    Intent intent = new Intent(P2Main.this, P8Preset.class);
                    intent.putExtra("devtype", 1);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(intent);
                } else {
                    pooppre();
                }
            }
        });
        ImageButton basisma = (ImageButton) findViewById(R.id.tool3);
        basisma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vnstaractiv.equals("0")){
                    finish();
                    Intent intent = new Intent(P2Main.this, P22BasicPreset.class);
                    intent.putExtra("devtype", 1);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(intent);
                } else {
                    poopbasic();
                }
            }
        });
        final ImageButton onlin = (ImageButton) findViewById(R.id.tool4);
        // Only an activated app gets a working online tool; otherwise the icon is swapped and a
        // tap only shows a toast.
        if (activation.equals("1")) {
            onlin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (vnstaractiv.equals("0")){
                        finish();
                        Intent intent = new Intent(P2Main.this, P28OnlinePreset.class);
                        intent.putExtra("devtype", 1);
                        overridePendingTransition(R.anim.no_change, R.anim.no_change);
                        startActivity(intent);
                    } else {
                        pooponline();
                    }
                }
            });
        } else {
            onlin.setImageResource(R.drawable.gicoglobe);
            onlin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getApplicationContext()
                            , getResources().getString(R.string.appisnotactivate)
                            , Toast.LENGTH_LONG).show();
                }
            });
        }
        final ImageButton mscann = (ImageButton) findViewById(R.id.tool5);
        // The scan tool stays inert until a device has been saved under "mscan".
        if (mscan.equals("No device")) {
            mscann.setImageResource(R.drawable.gicomscan);
            mscann.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getApplicationContext()
                            , getResources().getString(R.string.setuodeve)
                            , Toast.LENGTH_LONG).show();
                }
            });
        } else {
            mscann.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (vnstaractiv.equals("0")) {
                        finish();
                        Intent intent = new Intent(P2Main.this, P14MScanSelect.class);
                        intent.putExtra("devtype", 1);
                        // Without the chooser, fillbrary built myListname from myListopnovn, so
                        // these two arrays have the same length and order.
                        String[] paramsAsArray = myListopnovn.toArray(new String[myListopnovn.size()]);
                        String[] paramsAsArray2 = myListname.toArray(new String[myListname.size()]);
                        intent.putExtra("listselectid", paramsAsArray);
                        intent.putExtra("listselectname", paramsAsArray2);
                        overridePendingTransition(R.anim.no_change, R.anim.no_change);
                        startActivity(intent);
                    } else {
                        poopscn();
                    }
                }
            });
        }
        ImageButton infor = (ImageButton) findViewById(R.id.btn1);
        infor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiatePopupWindow(anu);
            }
        });
        ImageButton ssetting = (ImageButton) findViewById(R.id.btn2);
        ssetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(P2Main.this, P3Setting.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(intent);
            }
        });
        ImageButton exxt = (ImageButton) findViewById(R.id.btn3);
        exxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.show();
            }
        });
        // One exit dialog is built and reused by both the exit button and the Back key.
        AlertDialog.Builder builderexit = new AlertDialog.Builder(P2Main.this);
        builderexit.setTitle(getResources().getString(R.string.app_name));
        builderexit.setMessage(getResources().getString(R.string.confext));
        // "예" 버튼을 눌렀을 때
        builderexit.setPositiveButton(getResources().getString(R.string.ext),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Killing the process ends the whole app, not just this activity.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        overridePendingTransition(R.anim.no_change, R.anim.no_change);
                        dialog.dismiss();     //닫기
                    }
                });

        // "아니오" 버튼을 눌렀을 때
        builderexit.setNegativeButton(getResources().getString(R.string.canc),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert = builderexit.create();
        ImageButton lmid = (ImageButton) findViewById(R.id.btn4);
        lmid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(P2Main.this, P25UserProfile.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(intent);
            }
        });
    }
    /**
     * Request code 385 marks the enable-Bluetooth request; the prompt appears on every start while
     * the adapter is off.
     */
    public void onStart() {
        super.onStart();
        if (!bt.isBluetoothEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // request code for enabling Bluetooth
            startActivityForResult(intent, 385);
        }
    }
    /**
     * The code typed into the EditText is read only when the confirm button is pressed, and is
     * then passed to activationprocess.
     */
    private void adminpage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.activation));
        builder.setMessage(getResources().getString(R.string.insertaccode));
    // Use an EditText view to get user input.
        final EditText input = new EditText(this);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.conf),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                final String conf = input.getText().toString();
                activationprocess(conf);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.canc),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        activationlogin = builder.create();
        activationlogin.show();
            }
    /**
     * jsonResult stays "fail" if building the params or the post throws, and a returned "fail" is
     * handled the same way, with a can't-connect toast. Otherwise the JSON reply is read for stat,
     * clientnameserver and userclass. Stat "0" shows the wrong-code dialog. Stat "2" saves
     * activation "1", the entered code, the server name and the class, then restarts at the
     * loading screen. Any other stat changes nothing visible.
     */
    private void activationprocess(String getcode) {
        String jsonResult = "fail";
        try {
            JSONObject params = new JSONObject();
            params.put("activateCode", getcode);
            jsonResult = SysRequestHandler.sendPost("https://sync.example/appdatasync/activation.php", params);
        } catch (Exception e) {
        }
        if (jsonResult.equals("fail")) {
            Toast.makeText(getApplicationContext()
                    , getResources().getString(R.string.cannotconnecttoserver)
                    , Toast.LENGTH_SHORT).show();
        } else {
            try {
                // If parsing throws, the three fields keep whatever values they held before this
                // call.
                JSONObject state = new JSONObject(jsonResult);
                serverresponse = state.getString("stat");
                clientnameserver  = state.getString("clientnameserver");
                userclass  = state.getString("userclass");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if ("0".equals(serverresponse)) {
                builderwrong.setPositiveButton(getResources().getString(R.string.dismiss)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builderwrong.show();
            } else if("2".equals(serverresponse)) {
                // commit writes synchronously, so P1Loading reads the new activation values as
                // soon as it starts.
                SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("activation", "1");
                editor.putString("servercode", getcode);
                editor.putString("servername", clientnameserver);
                editor.putString("serverclass", userclass);
                editor.commit();
                activation = "1";
                finish();
                Intent intent = new Intent(P2Main.this,P1Loading.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(intent);
            }
        }
    }
    /**
     * Below API 21 no request is made; from 21 up, a request is made only when either storage
     * permission is missing.
     */
    private void requestAppPermissions() {
        if (Build.VERSION.SDK_INT<21) {
            return;
        }
        if (hasReadPermissions() && hasWritePermissions()) {
            return;
        }
        ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE_REQUEST_CODE);
    }
    private boolean hasReadPermissions() {
        return (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }
    private boolean hasWritePermissions() {
        return (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }
    /**
     * One shared listener closes whichever popup pwindo currently holds.
     */
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };
    /**
     * The popup is 80 px smaller than the display in each dimension and is centred. For example, a
     * 1080×1920 display gives a 1000×1840 window. It is focusable, so it takes touches until it is
     * closed. Any inflation or display error is only printed, and no popup appears.
     */
    private void initiatePopupWindow(String conten) {
        Display getOrder = getWindowManager().getDefaultDisplay();
        swidth=getOrder.getWidth();
        sheight=getOrder.getHeight();
        try {
// We need to get the instance of the LayoutInflater
            LayoutInflater inflater = (LayoutInflater) P2Main.this
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popup2,
                    (ViewGroup) findViewById(R.id.popup_element2));
            pwindo = new PopupWindow(layout, swidth-80
                    , sheight-80, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
            TextView textshow = (TextView) layout
                    .findViewById(R.id.textshow);
            textshow.setText(conten);
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the exit confirmation and consumes the key, so the screen closes only when the
        // user confirms; other keys are passed to super.
        if (keyCode==KeyEvent.KEYCODE_BACK) {
            alert.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Online chooser: the first option opens P28OnlinePreset with devtype 1, and any other option
     * opens it with devtype 2.
     */
    private void pooponline() {
        AlertDialog.Builder builderType = new AlertDialog.Builder(P2Main.this);
        builderType.setTitle(getResources()
                .getString(R.string.deviceselect));
        builderType.setItems(opt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                finish();
                Intent intent = new Intent(P2Main.this, P28OnlinePreset.class);
                if (index==0) {
                    intent.putExtra("devtype", 1);
                } else {
                    intent.putExtra("devtype", 2);
                }
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(intent);
            }
        });
        builderType.show();
    }
    /**
     * Library chooser: the selected device type is mapped to devtype 1 or 2 before P4Library
     * opens.
     */
    private void poop() {
        AlertDialog.Builder builderType = new AlertDialog.Builder(P2Main.this);
        builderType.setTitle(getResources()
                .getString(R.string.deviceselect));
        builderType.setItems(opt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                finish();
                Intent intent = new Intent(P2Main.this, P4Library.class);
                if (index==0) {
                    intent.putExtra("devtype", 1);
                } else {
                    intent.putExtra("devtype", 2);
                }
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(intent);
            }
        });
        builderType.show();
    }
    /**
     * Scan chooser: this path is used only when vnstaractiv is "1", when fillbrary built
     * myListname from myListop, so myListop is sent here to keep the ids and names aligned.
     */
    private void poopscn() {
        AlertDialog.Builder builderType = new AlertDialog.Builder(P2Main.this);
        builderType.setTitle(getResources()
                .getString(R.string.deviceselect));
        builderType.setItems(opt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                finish();
                Intent intent = new Intent(P2Main.this, P14MScanSelect.class);
                if (index==0) {
                    intent.putExtra("devtype", 1);
                } else {
                    intent.putExtra("devtype", 2);
                }
                String[] paramsAsArray = myListop.toArray(new String[myListop.size()]);
                String[] paramsAsArray2 = myListname.toArray(new String[myListname.size()]);
                intent.putExtra("listselectid", paramsAsArray);
                intent.putExtra("listselectname", paramsAsArray2);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(intent);
            }
        });
        builderType.show();
    }
    /**
     * Fills the id lists in three passes over the library table, each keeping only rows whose
     * second column is the wanted flag. Pass 1 takes type-1 rows with flag "1" into both myListop
     * and myListopnovn. Pass 2 takes type-2 rows with flag "1" into myListop only. Pass 3 takes
     * any row with flag "2" into myListop as type "1", but only when serverclass is "1". For
     * example, type-1 id A and type-2 id B, both flagged "1", give myListop [A, B], myListype
     * ["1", "2"] and myListopnovn [A].
     */
    private void fillbrary() {
        helper_library = new SysDbHelperLibrary(P2Main.this);
        sql_library = helper_library.getWritableDatabase();
        try {
            // "like 1" compares lib_type with the number 1 as a pattern, so it matches values that
            // read as "1".
            cursor_library = sql_library.rawQuery("SELECT * FROM library Where lib_type like 1", null);
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        String getid = cursor_library.getString(0);
                        String getonline = cursor_library.getString(1);
                        if (getonline.equals("1")){
                            myListop.add(getid);
                            myListopnovn.add(getid);
                            myListype.add("1");
                        }
                    } while(cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase)
                    ,  Toast.LENGTH_SHORT).show();
        }
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM library Where lib_type like 2", null);
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        String getid = cursor_library.getString(0);
                        String getonline = cursor_library.getString(1);
                        if (getonline.equals("1")){
                            myListop.add(getid);
                            myListype.add("2");
                        }
                    } while(cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase)
                    ,  Toast.LENGTH_SHORT).show();
        }
        try {
            // This pass scans every row regardless of lib_type, so a row with flag "2" is added
            // whatever its type.
            cursor_library = sql_library.rawQuery("SELECT * FROM library", null);
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        String getid = cursor_library.getString(0);
                        String getonline = cursor_library.getString(1);
                        if (getonline.equals("2")){
                            if (serverclass.equals("1")) {
                                myListop.add(getid);
                                myListype.add("1");
                            }
                        }
                    } while(cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase)
                    ,  Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        // Continuing the example: with vnstaractiv "1" the names become ["AS-" + name of A, "VN-"
        // + name of B]; otherwise only ["AS-" + name of A] is built.
        if (vnstaractiv.equals("1")) {
            for (int i = 0; i < myListop.size(); i++) {
                String adf = myListop.get(i).toString();
                String name = getlibname(adf);
                if (myListype.get(i).equals("1")) {
                    myListname.add("AS-" + name);
                } else {
                    myListname.add("VN-" + name);
                }
            }
        }  else {
            for (int i = 0; i < myListopnovn.size(); i++) {
                String adf = myListopnovn.get(i).toString();
                String name = getlibname(adf);
                myListname.add("AS-" + name);
            }
        }
    }
    /**
     * Opens its own database connection for each id and returns the name from column lang + 1.
     * When several rows match, the last row read wins. It returns null when no row matches or when
     * lang is outside 0–7.
     */
    private String getlibname(String csrtname) {
        String getlrnam = null;
        helper_library = new SysDbHelperLibrary(P2Main.this);
        sql_library = helper_library.getWritableDatabase();
        try {
            // The id is bound as a query argument rather than pasted into the SQL.
            cursor_library = sql_library.rawQuery("SELECT * FROM library_name Where lib_id like ?", new String[]{String.valueOf(csrtname)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        if(lang==0){
                            getlrnam = cursor_library.getString(1);
                        } else if (lang==1){
                            getlrnam = cursor_library.getString(2);
                        } else if (lang==2){
                            getlrnam = cursor_library.getString(3);
                        } else if (lang==3){
                            getlrnam = cursor_library.getString(4);
                        } else if (lang==4){
                            getlrnam = cursor_library.getString(5);
                        } else if (lang==5){
                            getlrnam = cursor_library.getString(6);
                        } else if (lang==6){
                            getlrnam = cursor_library.getString(7);
                        } else if (lang==7){
                            getlrnam = cursor_library.getString(8);
                        }
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase)
                    , Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return getlrnam;
    }
    /**
     * Preset chooser: works like the other choosers, but opens P8Preset.
     */
    private void pooppre() {
        AlertDialog.Builder builderType = new AlertDialog.Builder(P2Main.this);
        builderType.setTitle(getResources()
                .getString(R.string.deviceselect));
        builderType.setItems(opt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                finish();
                Intent intent = new Intent(P2Main.this, P8Preset.class);
                if (index==0) {
                    intent.putExtra("devtype", 1);
                } else {
                    intent.putExtra("devtype", 2);
                }
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(intent);
            }
        });
        builderType.show();
    }
    /**
     * Basic preset chooser: works like the other choosers, but opens P22BasicPreset.
     */
    private void poopbasic() {
        AlertDialog.Builder builderType = new AlertDialog.Builder(P2Main.this);
        builderType.setTitle(getResources()
                .getString(R.string.deviceselect));
        builderType.setItems(opt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                finish();
                Intent intent = new Intent(P2Main.this, P22BasicPreset.class);
                if (index==0) {
                    intent.putExtra("devtype", 1);
                } else {
                    intent.putExtra("devtype", 2);
                }
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(intent);
            }
        });
        builderType.show();
    }
    /**
     * Reads column 1 as the surname and column 2 as the given name, returning them as given name,
     * a space, then surname. For example, columns "Last" and "First" give "First Last". If no row
     * matches, or the surname is empty, it returns null, and onCreate then sends the user to
     * account creation.
     */
    private String getusername(String csrtname) {
        String fname = null;
        String lname = null;
        helper_user = new P0DbUser(P2Main.this);
        sql_user = helper_user.getWritableDatabase();
        try {
            // This cursor is stored in cursor_library even though it reads the user database; the
            // finally block closes it from there.
            cursor_library = sql_user.rawQuery("SELECT * FROM userinfo Where user_id like ?", new String[]{String.valueOf(csrtname)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        lname = cursor_library.getString(1);
                        fname = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase)
                    , Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_user.close();
        }
        if (lname!=null && !lname.isEmpty()) {
            return fname+" "+lname;
        } else {
            return null;
        }
    }
}

/*
 * Shows the pattern libraries held in a local SQLite database in a spinner, lists the visible
 * patterns of the chosen library, and sends a tapped pattern plus a light setting to a Bluetooth
 * device through BluetoothSPP. onCreate picks the language from shared preferences, then fills the
 * parallel library lists either from the database or from ids passed in the intent, and then
 * connects to the device saved for the current device type. Choosing a library runs listviewcre,
 * which fills elementlist and laserarr. Tapping a row copies its hex command and light number into
 * hexpatt and laserfunc and, once connected, starts sendingblue, which sends the off frame, then
 * the pattern, then the light frame. The statepause flag tells in-app navigation, which sets it to
 * 1, apart from any other pause, which onPause answers by going back to P2Main.
 */
package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Activity that owns the Bluetooth link for as long as it lives; onDestroy and every exit path
 * call clearblu, so no other screen inherits the connection from here.
 */
public class P4Library extends  AppCompatActivity {

    /**
     * lang indexes both the locale and the localized name column (column lang+1). connectstat is
     * set to 1 only in onDeviceConnected, and gates every send and the keep/discard prompt.
     * statepause is 1 only while this activity is leaving on purpose. devtype comes from the
     * intent, defaulting to 1.
     */
    private int lang,sheight,swidth,connectstat,statepause=0,devtype;
    private Dialog dialog;
    /**
     * The preference strings hold "No device" when unset, which disables Bluetooth or prescan.
     * serverclass "1" adds libraries whose show flag is "2", and vnstaractiv "1" allows type "2"
     * libraries to be selected. hexpatt and laserfunc carry the row to send next into sendingblue.
     */
    private String rstar,vstar,mscan,serverclass,vnstaractiv,current_id,devicetoc,hexpatt,laserfunc;
    /**
     * elementlist and laserarr are parallel and indexed by list row: laserarr.get(n) holds the
     * light number, "1" upward, chosen for the pattern in elementlist.get(n).
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
    private ArrayList<String> laserarr = new ArrayList<>();
    private HashMap<String, String> elementmap=new HashMap<String, String>();


    /**
     * Each query method opens a new helper and database into these fields and closes them again,
     * so they hold no state between calls.
     */
    private SysDbHelperLibrary helper_library;
    private Cursor cursor_library;
    private SQLiteDatabase sql_library;

    /**
     * Index of the last spinner entry that was accepted; a refused selection jumps back to it.
     */
    private int oldposition=0;
    private BluetoothSPP bt;
    private ListView list_viewcate;
    private Button btnClosePopup;
    private PopupWindow pwindo;
    private Spinner scanoptionspin;
    private ImageView bluetoothstat;
    /**
     * 0 loads libraries from the database; 1 uses the ids in ransf, labelled with the matching
     * ranidex entries.
     */
    private int prescn=0;
    /**
     * Intent arrays read by index together, so ranidex needs at least as many entries as ransf
     * whenever prescn is 1.
     */
    private String[] ransf, ranidex;

    /**
     * colors holds the light labels offered by chooselaser; the picked index plus one is stored in
     * laserarr and laserfunc. opt holds the long-press menu, where index 0 means description.
     */
    private CharSequence colors[];
    private CharSequence opt[];

    /**
     * Eight-byte frames built by laserfunc(); las1 to las7 are chosen by laserfunc "1" to "7" in
     * sendingblue, and lasoff is sent before each pattern and on discard.
     */
    private byte[] las1,las2,las3,las4,las5,las6,las7,lasoff;

    /**
     * myListop (library ids), myListype (type codes "1", "2" or "3") and myListname (labels) are
     * parallel, so spinner position i refers to the same library in all three.
     */
    private ArrayList<String> myListop = new ArrayList<String>();
    private ArrayList<String> myListype = new ArrayList<String>();
    private ArrayList<String> myListname = new ArrayList<String>();

    /**
     * Ids of type "1" libraries only; handed to the prescan screen in place of myListop when
     * vnstaractiv is "0".
     */
    private ArrayList<String> myListnovn= new ArrayList<String>();

    private AlertDialog alertb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // permitAll turns off StrictMode thread checks for the main thread, so the database reads
        // done on it are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // All settings come from the private "setting" file; each default applies when a key is
        // absent, so a fresh install gives English and no devices.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang =pref.getInt("language", 0);
        rstar = pref.getString("rstar", "No device");
        vstar = pref.getString("vstar", "No device");
        mscan = pref.getString("mscan", "No device");
        serverclass=pref.getString("serverclass","0");
        vnstaractiv=pref.getString("vnstaractiv","0");

        Configuration config = new Configuration();
        // Maps the stored language index to a locale: 0 English, 1 Chinese, 2 Japanese, 3 Russian,
        // 4 Hungarian, 5 Chinese for Taiwan, 6 French, 7 German.
        if (lang == 0)
        {
            config.locale = Locale.ENGLISH;
        }
        else if(lang==1)
        {
            config.locale = Locale.CHINESE;
        }
        else if(lang==2)
        {

            config.locale = Locale.JAPANESE;
        }
        else if(lang==3)
        {
            config.locale = new Locale("ru","RU");
        }
        else if(lang==4)
        {
            config.locale = new Locale("hu","HU");
        }
        else if(lang==5)
        {
            config.locale = new Locale("zh","TW");
        }
        else if(lang==6)
        {
            config.locale = new Locale("fr","FR");
        }
        else if(lang==7)
        {
            config.locale = new Locale("de","DE");
        }
        // Applied before setContentView and before any getString below, so the layout and the
        // colors and opt labels all come out in the chosen language.
        getResources().updateConfiguration(config, null);

        setContentView(R.layout.activity_library); // attach xml to activity

        //get passed variable
        Intent i = getIntent();
        // Without extras the screen acts as device type 1 with the normal database library list.
        devtype=i.getIntExtra("devtype",1);
        prescn=i.getIntExtra("prescn",0);
        ransf =i.getStringArrayExtra("ransf");
        ranidex=i.getStringArrayExtra("ranidex");

        bluetoothstat =  findViewById(R.id.statcon);

        TextView heading=findViewById(R.id.heading);
        // Only devtype 1 or 2 set a heading; any other value leaves the layout's text in place.
        if(devtype==1){
            heading.setText(getResources().getString(R.string.app_namerain));
        } else if(devtype==2){
            heading.setText(getResources().getString(R.string.app_namevn));
        }

        // The label count must match the colour mapping in the row adapter: seven labels for
        // devtype 1 map to light numbers 1 to 7, and three for devtype 2 map to 1 to 3.
        if(devtype==1) {
            colors = new CharSequence[]
                    {
                            getResources().getString(R.string.cwhite),
                            getResources().getString(R.string.cred),
                            getResources().getString(R.string.cgreen),
                            getResources().getString(R.string.cblue),
                            getResources().getString(R.string.cyellow),
                            getResources().getString(R.string.cmagenta),
                            getResources().getString(R.string.ccyan)};
        }else if(devtype==2){
            colors = new CharSequence[]
                    {   getResources().getString(R.string.vn),
                            getResources().getString(R.string.vio),
                            getResources().getString(R.string.nir)};
        }
        // The order is what poop relies on: index 0 opens the description popup and every other
        // index opens light selection.
        opt = new CharSequence[]{

                getResources().getString(R.string.description),
                getResources().getString(R.string.lightselection)};

        // loading dialog
        dialog = new Dialog(P4Library.this);
        // The loading dialog can't be cancelled by the user; it stays until the connection result,
        // a failure or the delayed navigation dismisses it.
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // astarlibrary and vnstarlibrary differ only in which type they list first, so the spinner
        // starts on a type "1" library for devtype 1 and on a type "2" library otherwise.
        if(prescn==0){// normal library check
            if(devtype==1) {
                astarlibrary();
            }else{
                vnstarlibrary();
            }
            // Every id gets its localized library name as its label; both branches add the same
            // text, so the type doesn't change the label here.
            for(int n=0; n<myListop.size();n++){
                String groupname= getlibname(myListop.get(n).toString());
                if(checktype(myListop.get(n).toString()).equals("1")) {
                    myListname.add("" + groupname);
                }else{
                    myListname.add("" + groupname);
                }
            }


        }else if(prescn==1){
            // Here myListype is filled from checktype rather than from the library loaders. For
            // example, ransf {"12"} with ranidex {"3"} and a library name X gives the label
            // "X(3)", and the id goes into myListnovn only if its type is "1".
            for(int n=0; n<ransf.length;n++){
                myListop.add(ransf[n]);
                String groupname= getlibname(ransf[n]);
                String mtype=checktype(ransf[n]);
                myListype.add(mtype);
                if(mtype.equals("1")) {
                    myListname.add("" + groupname+"("+ ranidex[n]+")");
                    myListnovn.add(ransf[n]);
                }else{
                    myListname.add("" + groupname+"("+ ranidex[n]+")");
                }
            }
        }

        scanoptionspin=findViewById(R.id.listselector);
        // The overrides return the views built by ArrayAdapter unchanged, so each entry shows its
        // myListname text in the myspinner layout.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,R.layout.myspinner ,myListname){

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                return tv;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;

                return tv;
            }
        };
        dataAdapter.setDropDownViewResource(R.layout.myspinner);
        scanoptionspin.setAdapter(dataAdapter);

        scanoptionspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // With vnstaractiv "1" every library can be picked. Otherwise type "2" libraries
                // are refused, while types "1" and "3" load. Accepting a library reloads its
                // patterns and records it as current_id for the preset screen.
                if(vnstaractiv.equals("1")) {
                    oldposition = i;
                    listviewcre(myListop.get(i).toString());
                    current_id = myListop.get(i).toString();
                    list_viewcate.invalidateViews();

                }else
                {
                    if (!myListype.get(i).equals("2")) {
                        oldposition = i;
                        listviewcre(myListop.get(i).toString());
                        current_id = myListop.get(i).toString();
                        list_viewcate.invalidateViews();
                    }
                    else
                    {
                        // Moves the spinner back to the last accepted entry so the pattern list
                        // and current_id keep matching what is shown.
                        scanoptionspin.setSelection(oldposition);
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.youdonthavevn), Toast.LENGTH_SHORT).show();
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        //laserfunctionupdate
        laserfunc();

        // Shown while connecting; every branch below dismisses it, either at once or from a
        // connection callback.
        dialog.show();

        if(devtype==1) {
            // rstar serves device type 1 and vstar type 2; devicetoc is also what clearblu checks
            // before touching bt.
            devicetoc = rstar;
        }else if(devtype==2) {
            devicetoc = vstar;
        }


        // Without a saved device bt is never created and the screen works offline: taps only
        // update the list, because connectstat stays 0.
        if (devicetoc.equals("No device")) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.setuodeve), Toast.LENGTH_LONG).show();
            dialog.dismiss();
        } else {
            // setupService and startService(false) must run before autoConnect, which tries to
            // connect to the saved device in the background and reports through the listener
            // below.
            bt = new BluetoothSPP(P4Library.this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(devicetoc);

            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    // Sends lasoff first so the device starts dark, then keeps the screen on while
                    // the link is up.
                    connectstat = 1;
                    bluetoothstat.setImageResource(R.drawable.connected);
                    bt.send(lasoff);
                    dialog.dismiss();
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                // A later disconnect leaves connectstat at 1, so sends and the keep/discard prompt
                // still take the connected path.
                public void onDeviceDisconnected() {

                }

                // Stops the service on failure; connectstat stays 0, so later taps send nothing.
                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    clearblu();
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();

                }
            });
        }
        // Same behaviour as the hardware back key in onKeyDown: ask about the pattern when
        // connected, otherwise go straight back to P2Main.
        ImageButton btn1 = (ImageButton)findViewById(R.id.btn4);
        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(connectstat==1) {
                    alertb();
                }else{
                    statepause=1;
                    finish();
                    Intent i = new Intent(P4Library.this, P2Main.class);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(i);
                }
            }



        });

        ImageButton btn2 = (ImageButton)findViewById(R.id.btn2);
        // Opens the preset editor without finishing this screen, so the connection stays open.
        // current_id must parse as an integer; before any library has been accepted it is null and
        // 0 is passed.
        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                statepause=1;
                Intent i = new Intent(P4Library.this, P5PresetCre.class);
                i.putExtra("devtype", devtype);
                i.putExtra("currentid", current_id == null ? 0 : Integer.parseInt(current_id));
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(i);

            }
        });
        ImageButton btn3 = (ImageButton)findViewById(R.id.btn1);
        // With no prescan device the button gets a different icon and only shows a toast.
        if(mscan.equals("No device")){
            btn3.setImageResource(R.drawable.gicoselect);
            btn3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.setuodeve), Toast.LENGTH_LONG).show();

                }
            });
        }else {
            btn3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Drops the Bluetooth link, then waits 3000 ms behind the loading dialog
                    // before switching to the prescan screen.
                    dialog.show();
                    clearblu();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            statepause=1;
                            finish();

                            String[] presi;

                            // Without vnstaractiv the prescan screen gets only type "1" library
                            // ids; otherwise it gets every listed id, types "2" and "3" included.
                            if (vnstaractiv.equals("0")) {
                                presi = myListnovn.toArray(new String[myListnovn.size()]);
                            } else {
                                presi = myListop.toArray(new String[myListop.size()]);
                            }
                            Intent i = new Intent(P4Library.this, P13PreScan.class);
                            i.putExtra("devtype", devtype);
                            i.putExtra("listtoprea", presi);
                            overridePendingTransition(R.anim.no_change, R.anim.no_change);
                            startActivity(i);
                        }
                    }, 3000);


                }
            });
        }

    }
    /**
     * bt is created only when a device is saved, so the guard keeps the stop and disconnect calls
     * off a null reference.
     */
    private void clearblu(){
        if(!devicetoc.equals("No device")) {
            bt.stopService();
            bt.disconnect();
        }
    }

    // If we need bluetooth off
    @Override
    public void onDestroy() {

        // Closes the link on every destroy, including the finish() calls made before each screen
        // change.
        super.onDestroy();
        clearblu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back key: ask about the pattern or return to the main screen
        if(keyCode== KeyEvent.KEYCODE_BACK)
        {
            // Returning true consumes the back key, so the default finish never runs and this
            // method controls the exit.
            if(connectstat==1){
                alertb();
            }else{
                statepause=1;
                finish();
                Intent i = new Intent(P4Library.this, P2Main.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(i);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks whether to leave the current pattern running on the device before returning to the main
     * screen.
     */
    private void  alertb(){
        AlertDialog.Builder builders = new AlertDialog.Builder(P4Library.this);

        builders.setTitle(getResources().getString(R.string.app_name));
        builders.setMessage(getResources().getString(R.string.doyouwantkeeppattern));
        builders.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                // Keep: disconnects without sending lasoff, so the device keeps the last pattern,
                // then returns to P2Main after 1000 ms.
                clearblu();
                dialog.show();
                // create Handler to call your method
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        statepause=1;
                        finish();// close this activity
                        Intent i = new Intent(P4Library.this, P2Main.class);
                        overridePendingTransition(R.anim.no_change, R.anim.no_change);
                        startActivity(i);

                    }
                }, 1000);
                di.dismiss();
            }
        });
        builders.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
                // Discard: sends lasoff, waits 1000 ms before disconnecting, then another 1000 ms
                // before leaving, so the off frame goes out while the link is still up.
                bt.send(lasoff);
                dialog.show();
                // create Handler to call your method
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clearblu();
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                statepause = 1;
                                finish();// close this activity
                                Intent i = new Intent(P4Library.this, P2Main.class);
                                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                                startActivity(i);

                            }
                        }, 1000);
                    }
                }, 1000);


            }
        });
        alertb = builders.create();
        alertb.show();
    }

    /**
     * Loads the patterns of one library and installs a new adapter and click listeners on the list
     * view. Each call rebuilds the rows, so every light choice is reset to "1".
     */
    @SuppressLint("StaticFieldLeak")
    private void listviewcre(String maincatname) {
        elementlist.clear();
        laserarr.clear();
        final ArrayList<String> patid = new ArrayList<String>();
        final ArrayList<String> patcomm = new ArrayList<String>();

        helper_library = new SysDbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        try {
            // The id is passed as a bound argument to LIKE; an id without % or _ matches only rows
            // whose lib_id equals it, ignoring ASCII case.
            cursor_library = sql_library.rawQuery("SELECT * FROM pattern Where lib_id like ?", new String[]{String.valueOf(maincatname)});
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    // Column 0 is the pattern id, column 2 the hex command sent by sendingblue,
                    // and column 3 a visibility flag; only rows whose flag is "1" are listed.
                    String pat_id = cursor_library.getString(0);
                    String pat_comm = cursor_library.getString(2);
                    String pat_show = cursor_library.getString(3);
                    if(pat_show.equals("1")) {
                        patid.add(pat_id);
                        patcomm.add(pat_comm);
                    }

                } while (cursor_library.moveToNext());
            }
        }
        catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{

            cursor_library.close();
            sql_library.close();
        }

        // Each row gets a new map, so rows don't share one; the localized name comes from getname
        // and may be null when no name row exists.
        for (int i = 0; i <  patid.size(); i++) {
            elementmap=new HashMap<String, String>();
            String patname=getname(patid.get(i).toString());
            elementmap.put("patid",patid.get(i).toString());
            elementmap.put("patname",patname);
            elementmap.put("patcom",patcomm.get(i).toString());
            elementlist.add(elementmap);
            // Every row starts on light number 1, the first entry in colors.
            laserarr.add("1");

        }


            list_viewcate= (ListView)findViewById(R.id.listview);

            // The getView override sets only the name view and its colour from laserarr; the
            // SimpleAdapter binding for patcom is not applied by it.
            SimpleAdapter listadapt = new SimpleAdapter(this,elementlist,R.layout.row_listincludenumber,new String[] {"patname","patcom"}, new int[] {R.id.list,R.id.num}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                    }

                    TextView dispmenuname=(TextView)convertView.findViewById(R.id.list);
                    dispmenuname.setText(elementlist.get(position).get("patname"));
                    String colorsl =null;
                    // Light number to text colour. Devtype 1: 1 white, 2 red, 3 green, 4 blue, 5
                    // yellow, 6 magenta, 7 cyan, in the same order as the colors labels. Other
                    // types: 1 magenta, 2 blue, 3 red.
                    if(devtype==1) {
                        if (laserarr.get(position).equals("1")) {
                            colorsl = "#ffffff";
                        } else if (laserarr.get(position).equals("2")) {
                            colorsl = "#ff0000";
                        } else if (laserarr.get(position).equals("3")) {
                            colorsl = "#00ff00";
                        } else if (laserarr.get(position).equals("4")) {
                            colorsl = "#0000ff";
                        } else if (laserarr.get(position).equals("5")) {
                            colorsl = "#ffff00";
                        } else if (laserarr.get(position).equals("6")) {
                            colorsl = "#ff00ff";
                        } else if (laserarr.get(position).equals("7")) {
                            colorsl = "#00ffff";
                        }
                    }else{
                        if (laserarr.get(position).equals("1")) {
                            colorsl = "#ff00ff";
                        } else if (laserarr.get(position).equals("2")) {
                            colorsl = "#0000ff";
                        } else if (laserarr.get(position).equals("3")) {
                            colorsl = "#ff0000";
                        }
                    }
                    // colorsl is non-null only for light numbers in the mapping; laserarr holds
                    // "1" or a chooselaser value bounded by the colors length, so each stored
                    // value is covered.
                    dispmenuname.setTextColor(Color.parseColor(colorsl));


                    return convertView;
                }
            };

            list_viewcate.setAdapter(listadapt);

            list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapter, View v,
                                        int position, long arg3)
                {
                    // A tap records the row's command and current light, and sends only while
                    // connected; offline it changes nothing visible.
                    hexpatt=  elementlist.get(position).get("patcom").toString();
                    laserfunc= laserarr.get(position).toString();
                    if(connectstat==1){
                            new sendingblue().execute();
                    }
                }
            });

        list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int positionclick, long id) {
                // A long press with no localized description opens light selection directly;
                // otherwise it offers the description or light selection.
                String headName = elementlist.get(positionclick).get("patid").toString();
                String headDes= elementlist.get(positionclick).get("patname").toString();

                String des =getdes(headName);
                if(des==null ||des.isEmpty()){
                    chooselaser(positionclick);
                }else{
                    poop(positionclick,headDes,des);
                }
            return true;
            }
        });


    }

    /**
     * The dialog is titled with the pattern's display name, passed in as headName, and the same
     * name heads the description popup.
     */
    private void poop(int positionclick,String headName,String des){
        AlertDialog.Builder builder = new AlertDialog.Builder(P4Library.this);
        builder.setTitle(headName);
        builder.setItems(opt, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int num) {
                if(num==0){
                    initiatePopupWindow(headName,des);
                }else {
                    chooselaser(positionclick);
                }
            }
        });
        builder.show();

    }

    /**
     * Returns the localized library name from column lang+1: for lang 3 it reads column 4. When
     * several rows match the last one wins, and with no match, or lang outside 0 to 7, it returns
     * null.
     */
    private String getlibname(String libid)
    {
        helper_library = new SysDbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String name = null;
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM library_name Where lib_id like ?", new String[]{String.valueOf(libid)});
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    if (lang == 0) {
                        name = cursor_library.getString(1);
                    } else if (lang == 1) {
                        name = cursor_library.getString(2);
                    } else if (lang == 2) {
                        name = cursor_library.getString(3);
                    } else if (lang == 3) {
                        name = cursor_library.getString(4);
                    } else if (lang == 4) {
                        name = cursor_library.getString(5);
                    } else if (lang == 5) {
                        name = cursor_library.getString(6);
                    } else if (lang == 6) {
                        name = cursor_library.getString(7);
                    } else if (lang == 7) {
                        name = cursor_library.getString(8);
                    }
                } while (cursor_library.moveToNext());
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{

            cursor_library.close();
            sql_library.close();
        }
        return name;
    }

    /**
     * Returns column 2 of the library row for the id, the type code compared with "1" and "2"
     * elsewhere; it returns null when no row matches. Unlike the other lookups this one doesn't
     * close the cursor or database.
     */
    private String checktype(String libid)
    {
        helper_library = new SysDbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String type = null;
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM library Where lib_id like ?", new String[]{String.valueOf(libid)});
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    type = cursor_library.getString(2);

                } while (cursor_library.moveToNext());
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }
        return type;
    }

    /**
     * Same lookup as getlibname on pattern_name keyed by pattern id: column lang+1, last match
     * wins, null when there is no row.
     */
    private String getname(String pname)
    {
        helper_library = new SysDbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String name = null;
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM pattern_name Where pat_id like ?", new String[]{String.valueOf(pname)});
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    if (lang == 0) {
                        name = cursor_library.getString(1);
                    } else if (lang == 1) {
                        name = cursor_library.getString(2);
                    } else if (lang == 2) {
                        name = cursor_library.getString(3);
                    } else if (lang == 3) {
                        name = cursor_library.getString(4);
                    } else if (lang == 4) {
                        name = cursor_library.getString(5);
                    } else if (lang == 5) {
                        name = cursor_library.getString(6);
                    } else if (lang == 6) {
                        name = cursor_library.getString(7);
                    } else if (lang == 7) {
                        name = cursor_library.getString(8);
                    }
                } while (cursor_library.moveToNext());
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{
            cursor_library.close();
            sql_library.close();
        }
        return name;
    }

    /**
     * Localized description from pattern_des, chosen by the same column rule; null or empty means
     * the long-press menu is skipped.
     */
    private String getdes(String pname)
    {
        helper_library = new SysDbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String des = null;
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM pattern_des Where pat_id like ?", new String[]{String.valueOf(pname)});
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    if (lang == 0) {
                        des = cursor_library.getString(1);
                    } else if (lang == 1) {
                        des = cursor_library.getString(2);
                    } else if (lang == 2) {
                        des = cursor_library.getString(3);
                    } else if (lang == 3) {
                        des = cursor_library.getString(4);
                    } else if (lang == 4) {
                        des = cursor_library.getString(5);
                    } else if (lang == 5) {
                        des = cursor_library.getString(6);
                    } else if (lang == 6) {
                        des = cursor_library.getString(7);
                    } else if (lang == 7) {
                        des = cursor_library.getString(8);
                    }
                } while (cursor_library.moveToNext());
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{
            cursor_library.close();
            sql_library.close();
        }
        return des;
    }

    /**
     * Stores the pick as a one-based light number: choosing the third label, num 2, stores "3". It
     * redraws the row colour and sends at once when connected.
     */
    private void chooselaser(int positionclick){
        AlertDialog.Builder builder = new AlertDialog.Builder(P4Library.this);
        builder.setTitle(getResources().getString(R.string.lightselection));
        builder.setItems(colors, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int num) {
                laserarr.set(positionclick,String.valueOf(num+1));
                list_viewcate.invalidateViews();
                hexpatt=  elementlist.get(positionclick).get("patcom").toString();
                laserfunc= String.valueOf(num+1);
                if(connectstat==1){
                        new sendingblue().execute();
                }

            }
        });
        builder.show();
    }
    /**
     * Builds the eight fixed frames from char literals cast to bytes, so values above 0x7F such as
     * 0xAA keep their bit pattern. las1 to las7 differ only in the fourth byte, which equals their
     * number, and lasoff has 0x00 there.
     */
    private void laserfunc(){
        char[] las_pat1 ={0xAA, 0x02, 0x4C, 0x01, 0x00, 0x00, 0x00, 0x55};
        las1=new byte [las_pat1.length];
        for (int i=0; i<las1.length; i++) {
            las1[i] = (byte) las_pat1[i];
        }
        char[] las_pat2 ={0xAA, 0x02, 0x4C, 0x02, 0x00, 0x00, 0x00, 0x55};
        las2=new byte [las_pat2.length];
        for (int i=0; i<las2.length; i++) {
            las2[i] = (byte) las_pat2[i];
        }
        char[] las_pat3 ={0xAA, 0x02, 0x4C, 0x03, 0x00, 0x00, 0x00, 0x55};
        las3=new byte [las_pat3.length];
        for (int i=0; i<las3.length; i++) {
            las3[i] = (byte) las_pat3[i];
        }
        char[] las_pat4 ={0xAA, 0x02, 0x4C, 0x04, 0x00, 0x00, 0x00, 0x55};
        las4=new byte [las_pat4.length];
        for (int i=0; i<las4.length; i++) {
            las4[i] = (byte) las_pat4[i];
        }
        char[] las_pat5 ={0xAA, 0x02, 0x4C, 0x05, 0x00, 0x00, 0x00, 0x55};
        las5=new byte [las_pat5.length];
        for (int i=0; i<las5.length; i++) {
            las5[i] = (byte) las_pat5[i];
        }
        char[] las_pat6 ={0xAA, 0x02, 0x4C, 0x06, 0x00, 0x00, 0x00, 0x55};
        las6=new byte [las_pat6.length];
        for (int i=0; i<las6.length; i++) {
            las6[i] = (byte) las_pat6[i];
        }
        char[] las_pat7 ={0xAA, 0x02, 0x4C, 0x07, 0x00, 0x00, 0x00, 0x55};
        las7=new byte [las_pat7.length];
        for (int i=0; i<las7.length; i++) {
            las7[i] = (byte) las_pat7[i];
        }
        char[] las_patoff ={0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55};
        lasoff=new byte [las_patoff.length];
        for (int i=0; i<lasoff.length; i++) {
            lasoff[i] = (byte) las_patoff[i];
        }
    }

    // popup window for events
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        // Shared listener for the popup's close button; pwindo is always the window created by the
        // latest initiatePopupWindow call.
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };

    /**
     * Shows the pattern name and description in a focusable popup centred on screen.
     */
    private void initiatePopupWindow(String headName,String des) {

        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();  // deprecated
        sheight = display.getHeight();  // deprecated

        try {
            // We need to get the instance of the LayoutInflater
            LayoutInflater inflater = (LayoutInflater) P4Library.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popup2, (ViewGroup) findViewById(R.id.popup_element2));

            // The popup is the display size minus 50 pixels each way, so for a 1080 by 1920
            // display it is 1030 by 1870.
            pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView headnamept=(TextView)layout.findViewById(R.id.txtView);
            headnamept.setText(headName);

            TextView desnamept=(TextView)layout.findViewById(R.id.textshow);
            desnamept.setText(des);

            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the three sends off the main thread so its 500 ms sleeps don't block the UI. It reads
     * hexpatt and laserfunc when it reaches them, not when it is started.
     */
    @SuppressLint("StaticFieldLeak")
    private class sendingblue extends AsyncTask<String, Void, Void> {
        InputStream ims;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }



        @Override
        protected Void doInBackground(String... param) {
            // Blanks the output first and then waits 500 ms before the new pattern is sent.
            bt.send(lasoff);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // convert the hex pattern string to bytes
            int len = hexpatt.length();

            // Each pair of hex digits becomes one byte, high digit first. "A0F3" has length 4, so
            // data has 2 bytes: (10<<4)+0 = 160, stored as -96, and (15<<4)+3 = 243, stored as
            // -13. hexpatt must have an even length, or charAt(i+1) throws on the last digit.
            byte[] data = new byte[len / 2];

            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(hexpatt.charAt(i), 16) << 4)
                        + Character.digit(hexpatt.charAt(i+1), 16));
            }
            // The whole decoded command goes out as one send, followed by a 500 ms pause before
            // the light frame.
            bt.send(data);

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Sends the frame for the chosen light number; a value outside "1" to "7" sends no
            // light frame, leaving the device after only the off frame and the pattern.
            if(laserfunc.equals("1")) {
                bt.send(las1);
            }else if(laserfunc.equals("2")) {
                bt.send(las2);
            }else if(laserfunc.equals("3")) {
                bt.send(las3);
            }else if(laserfunc.equals("4")) {
                bt.send(las4);
            }else if(laserfunc.equals("5")) {
                bt.send(las5);
            }else if(laserfunc.equals("6")) {
                bt.send(las6);
            }else if(laserfunc.equals("7")) {
                bt.send(las7);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

    }

    /**
     * statepause is 0 for any pause not started by this screen, such as leaving the app; the
     * screen then closes and opens P2Main, and onDestroy drops the link.
     */
    @Override
    protected  void onPause() {
        super.onPause();
        if(statepause==0){
            finish();
            Intent i = new Intent(P4Library.this, P2Main.class);
            overridePendingTransition(R.anim.no_change, R.anim.no_change);
            startActivity(i);
        }
    }
    @Override
    protected  void onResume() {
        super.onResume();
        // Resets the flag on every return, so only an exit started after this point counts as
        // deliberate.
        statepause=0;
    }
    /**
     * Fills the parallel lists for device type 1 in three passes over one open database: visible
     * type 1 libraries, also added to myListnovn, then visible type 2 libraries, then, when
     * serverclass is "1", every library with show flag "2" marked as type "3". Column 0 is the id
     * and column 1 the show flag.
     */
    private void astarlibrary(){
        helper_library = new SysDbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM library Where lib_type like 1", null);
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    String pat_id = cursor_library.getString(0);
                    String pat_show = cursor_library.getString(1);
                    if(pat_show.equals("1")) {
                        myListop.add(pat_id);
                        myListype.add("1");
                        myListnovn.add(pat_id);

                    }

                } while (cursor_library.moveToNext());
            }
        }
        catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }

        // These ids are listed but rejected by the spinner unless vnstaractiv is "1".
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM library Where lib_type like 2", null);
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    String pat_id = cursor_library.getString(0);
                    String pat_show = cursor_library.getString(1);
                    if(pat_show.equals("1")) {
                        myListop.add(pat_id);
                        myListype.add("2");
                    }

                } while (cursor_library.moveToNext());
            }
        }
        catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }


        // This pass ignores lib_type, so a library of any type whose flag is "2" is added under
        // type "3" and can always be selected.
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM library", null);
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    String pat_id = cursor_library.getString(0);
                    String pat_show = cursor_library.getString(1);
                    if(pat_show.equals("2")) {
                        if(serverclass.equals("1")){
                            myListop.add(pat_id);
                            myListype.add("3");
                        }
                    }
                } while (cursor_library.moveToNext());
            }
        }
        catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{

            cursor_library.close();
            sql_library.close();
        }

    }
    /**
     * Same three passes as astarlibrary with the first two swapped, so type 2 libraries come first
     * in the spinner; only type 1 ids enter myListnovn.
     */
    private void vnstarlibrary(){
        helper_library = new SysDbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM library Where lib_type like 2", null);
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    String pat_id = cursor_library.getString(0);
                    String pat_show = cursor_library.getString(1);
                    if(pat_show.equals("1")) {
                        myListop.add(pat_id);
                        myListype.add("2");
                    }

                } while (cursor_library.moveToNext());
            }
        }
        catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }

        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM library Where lib_type like 1", null);
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    String pat_id = cursor_library.getString(0);
                    String pat_show = cursor_library.getString(1);
                    if(pat_show.equals("1")) {
                        myListop.add(pat_id);
                        myListype.add("1");
                        myListnovn.add(pat_id);

                    }

                } while (cursor_library.moveToNext());
            }
        }
        catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }

        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM library", null);
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    String pat_id = cursor_library.getString(0);
                    String pat_show = cursor_library.getString(1);
                    if(pat_show.equals("2")) {
                        if(serverclass.equals("1")){
                            myListop.add(pat_id);
                            myListype.add("3");
                        }
                    }
                } while (cursor_library.moveToNext());
            }
        }
        catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{

            cursor_library.close();
            sql_library.close();
        }

    }
}

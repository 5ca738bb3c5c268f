/*
 * Shows the basic presets for the current device type and lets the user play one, read its
 * description, or view and save its pattern list. listviewcre fills elementlist from the bpreset
 * table and wires each row to the poop dialog. The info option loads that preset's patterns into
 * elementprelist in initiatePopupWindowdef, naming each through getname in the library database
 * and coloring it by its laser code. The download button then calls listsavetodb, which copies
 * that same list into the presets and presetpat tables. The two popups share pwindo, and the saved
 * name and description come from basicnametoselect and basicdestoselect, which poop sets before it
 * opens the info popup.
 */
package com.nortatra.mandalastar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class P22BasicPreset extends AppCompatActivity {
    /**
     * Reused by every query in the class, and each method closes its cursor in its own finally
     * block.
     */
    private Cursor cursor_preset,cursor_library;


    private Button btnClosePopup;
    private Button downloadbtnpop;
    private String list_id;

    private SysDbHelperLibrary helper_library;
    private SysDbPreset helper_preset;

    private SQLiteDatabase sql_library,sql_preset;
    /**
     * devtype comes from the launching intent and lang from preferences; both steer queries,
     * colors and name columns.
     */
    private int devtype,lang,connectstat;
    /**
     * Read from the "setting" preferences with "No device" as the default.
     */
    private String rstar,vstar;
    private Dialog dialog;
    private Spinner scanoptionspin;

    private BluetoothSPP bt;
    private AlertDialog alertb;
    /**
     * Set in poop only when the info option is picked, then read by listsavetodb as the name of
     * the new preset row.
     */
    private String basicnametoselect;//basic preset name add from popup
    private String basicdestoselect;//basic preset des add from popup
    /**
     * Refreshed from the default display each time a popup opens, so a popup follows the current
     * screen size.
     */
    private int swidth = 0;
    private int sheight = 0;
    /**
     * The order of opt must match the which index tested in poop: 0 play, 1 description, 2 info.
     */
    private CharSequence[] colors,opt;
    /**
     * Pattern rows of the preset in the info popup. It is cleared and refilled for each popup and
     * is also the source rows for a download.
     */
    private ArrayList<HashMap<String, String>> elementprelist = new ArrayList<HashMap<String, String>>();
    /**
     * Preset rows for the main list. Only listviewcre appends to it, so each call of that method
     * adds the query result once more.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
    /**
     * Replaced with a new map before each row is added, so every list entry is its own map.
     */
    private HashMap<String, String> elementmap = new HashMap<String, String>();
    private ListView list_viewcate;
    /**
     * Holds the most recently opened popup, which is the one both button listeners dismiss.
     */
    private PopupWindow pwindo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Allows disk access on the main thread, where all the database queries in this class run.
        StrictMode.ThreadPolicy builder = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(builder);
        //set language from share preference
        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);

        // The index picks the locale below; a value outside 0 to 7 leaves config.locale unset.
        lang = pref.getInt("language", 0);
        rstar = pref.getString("rstar", "No device");
        vstar = pref.getString("vstar", "No device");
        Configuration config = new Configuration();
        if(lang == 0) {
            config.locale = Locale.ENGLISH;
        } else if (lang == 1) {
            config.locale = Locale.CHINESE;
        }else if (lang == 2) {
            config.locale = Locale.JAPANESE;
        }else if (lang == 3) {
            config.locale = new Locale("ru", "RU");
        }else if (lang == 4) {
            config.locale = new Locale("hu", "HU");
        }else if (lang == 5) {
            config.locale = new Locale("zh", "TW");
        }else if (lang == 6) {
            config.locale = new Locale("fr", "FR");
        }else if (lang == 7) {
            config.locale = new Locale("de", "DE");
        }
        // Applied before setContentView so the layout and every later getString resolve in the
        // chosen language.
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_basicpreset);

        Intent intent = getIntent();
        // Defaults to 1 when the extra is absent; only 1 and 2 change the heading, so any other
        // value keeps the layout's text.
        devtype = intent.getIntExtra("devtype", 1);//Get devtype
        TextView head = (TextView)findViewById(R.id.heading);
        if(devtype == 1){
            head.setText(getResources().getString(R.string.app_namerain));
        }else if(devtype == 2){
            head.setText(getResources().getString(R.string.app_namevn));
        }
        // Built after the locale update so the three dialog labels are localized.
        opt = new CharSequence[] {getResources().getString(R.string.play),getResources().getString(R.string.description),getResources().getString(R.string.info)};

        listviewcre();

        ImageButton backbtn = (ImageButton) findViewById(R.id.btn1);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button finishes this screen and starts P2Main, with no_change used for
                // the transition animation.
                finish();
                Intent intent=new Intent(P22BasicPreset.this, P2Main.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(intent);
            }

        });

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key takes the same path as the back button, and the event is still
        // passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent intent=new Intent(P22BasicPreset.this, P2Main.class);
            overridePendingTransition(R.anim.no_change, R.anim.no_change);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads id, name and description from columns 0, 2 and 3 of bpreset for the current devtype,
     * then binds the names to the list view.
     */
    private void listviewcre(){ //create ListView
        helper_preset = new SysDbPreset(this);
        sql_preset = helper_preset.getWritableDatabase();
        try {
            // The LIKE pattern has no wildcard, so devtype 1 matches rows whose bpre_type is the
            // text '1'.
            cursor_preset = sql_preset.rawQuery("SELECT * FROM bpreset WHERE bpre_type LIKE '"+String.valueOf(devtype)+"'", null);
            cursor_preset.moveToFirst();
            if (cursor_preset != null) {
                if (cursor_preset.moveToFirst()) {
                    do {
                        elementmap = new HashMap<String, String>();
                        elementmap.put("bpreid", cursor_preset.getString(0));
                        elementmap.put("bprename", cursor_preset.getString(2));
                        elementmap.put("bpredes", cursor_preset.getString(3));
                        elementlist.add(elementmap);
                    } while (cursor_preset.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show(); //  DB error
        } finally {
            // The database is closed here, so later methods open their own connection through a
            // new helper.
            cursor_preset.close();
            sql_preset.close();
        }
        list_viewcate = (ListView) findViewById(R.id.listview);

        // Because getView is overridden without calling super, the from/to mapping is never
        // applied; only the name is set, and R.id.num keeps the layout's content.
        ListAdapter adapter = new SimpleAdapter(this, elementlist, R.layout.row_listincludenumber,
                new String[]{"bpreid", "bprename"}, new int[]{R.id.list, R.id.num})
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                }
                TextView pname = (TextView)convertView.findViewById(R.id.list);
                pname.setText(elementlist.get(position).get("bprename"));

                return convertView;
            }
        };

        list_viewcate.setAdapter(adapter);

        //Open the options dialog for the chosen preset
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int position, long rowId) {


                // The position indexes elementlist directly because the adapter is backed by that
                // same list.
                String idsend = elementlist.get(position).get("bpreid").toString();
                String namesend = elementlist.get(position).get("bprename").toString();
                String dessend = elementlist.get(position).get("bpredes").toString();
                poop(idsend,namesend,dessend);

            }
        });

    }

    /**
     * Shows a dialog titled with the preset name, with the three opt items. The chosen index
     * decides whether to go to play mode, show the description, or open the pattern popup.
     */
    private void poop(final String idsend,final String name,final String des){//popup to choose play, description or info
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(name);
        b.setItems(opt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0){
                    // This screen finishes and P23PlaymodeBasic starts with devtype, the preset id
                    // as a string, and the name.
                    finish();
                    Intent intent = new Intent(P22BasicPreset.this, P23PlaymodeBasic.class);
                    intent.putExtra("devtype", devtype);
                    intent.putExtra("presetid", idsend);
                    intent.putExtra("presetname", name);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    startActivity(intent);
                }else if(which == 1){
                    initiatePopupWindow(name,des);
                }else if(which == 2){

                    // Stored in fields because the download button's listener needs them later,
                    // after this dialog has closed.
                    basicnametoselect = name;
                    basicdestoselect = des;
                    initiatePopupWindowdef(idsend ,name);
                }
            }
        });
        b.show();
    }

    /**
     * Shows a focusable popup that is 50 pixels narrower and shorter than the screen, centered,
     * with the preset name as header and the description as body. For example, a 1080 by 1920
     * display gives a 1030 by 1870 popup.
     */
    private void initiatePopupWindow(String name,String des) { //call for description

        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();
        try {
            // We need to get the instance of the LayoutInflater
            LayoutInflater inflater = (LayoutInflater) P22BasicPreset.this
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popup2,
                    (ViewGroup) findViewById(R.id.popup_element2));
            pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView txtheader = (TextView) layout.findViewById(R.id.txtView);
            txtheader.setText(name);
            TextView txtdes = (TextView) layout.findViewById(R.id.textshow);
            txtdes.setText(des);
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the preset's pattern rows from bpresetpat, taking pattern id, laser code, minutes and
     * seconds from columns 1 to 4. It then shows them in a popup sized like the description popup,
     * with close and download buttons.
     */
    private void initiatePopupWindowdef(final String presetid,String name) { //call for preset pattern list
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();

        // Cleared first so the list and any later download hold only this preset's patterns.
        elementprelist.clear();

        helper_preset = new SysDbPreset(this);
        sql_preset = helper_preset.getWritableDatabase();

        try {
            // The preset id is bound as a parameter, so it is compared as the string passed from
            // the list.
            cursor_preset = sql_preset.rawQuery("SELECT * FROM bpresetpat where bpre_id=?", new String[]{presetid});
            cursor_preset.moveToFirst();
            if (cursor_preset != null) {
                if (cursor_preset.moveToFirst()) {
                    do {
                        HashMap<String, String> map = new HashMap<String, String>();

                        map.put("patid", cursor_preset.getString(1));
                        map.put("patlaser", cursor_preset.getString(2));
                        map.put("patmin", cursor_preset.getString(3));
                        map.put("patsec", cursor_preset.getString(4));
                        elementprelist.add(map);
                    } while (cursor_preset.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show(); //  DB error
        } finally {
            cursor_preset.close();
            sql_preset.close();
        }



        try {
            // We need to get the instance of the LayoutInflater
            LayoutInflater inflater = (LayoutInflater) P22BasicPreset.this
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popuppreset,
                    (ViewGroup) findViewById(R.id.popup_elementpreset));
            pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView txtheader = (TextView) layout.findViewById(R.id.txtView);
            txtheader.setText(name);
            TextView txterror = (TextView) layout.findViewById(R.id.txtView2);
            // The second header text is hidden for this popup.
            txterror.setVisibility(View.GONE);


            final ListView list_view = (ListView) layout.findViewById(R.id.listview5); //ListView setting
            // As in the main list, getView is overridden, so the "eleid" and "elemin" keys are
            // never used for binding.
            ListAdapter adapter5 = new SimpleAdapter(this, elementprelist, R.layout.row_listincludenumber,
                    new String[]{"eleid", "elemin"}, new int[]{R.id.list, R.id.num})
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    String color = null;
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                    }
                    // Each row built calls getname, which opens the library database and runs one
                    // query per call.
                    String name_pattern = getname(elementprelist.get(position).get("patid"));

                    TextView pname = (TextView) convertView.findViewById(R.id.list);
                    pname.setText(name_pattern);
                    // The laser code maps to a color per device type. For example, devtype 1 with
                    // code "3" gives green #00ff00, while devtype 2 with code "3" gives red.
                    if(devtype == 1) {
                        if (elementprelist.get(position).get("patlaser").equals("1")) {
                            color = "#ffffff";// white
                        } else if (elementprelist.get(position).get("patlaser").equals("2")) {
                            color = "#ff0000";// red
                        } else if (elementprelist.get(position).get("patlaser").equals("3")) {
                            color = "#00ff00";// green
                        } else if (elementprelist.get(position).get("patlaser").equals("4")) {
                            color = "#0000ff";// Blue
                        } else if (elementprelist.get(position).get("patlaser").equals("5")) {
                            color = "#ffff00";// yellow
                        } else if (elementprelist.get(position).get("patlaser").equals("6")) {
                            color = "#ff00ff";// magenta
                        } else if (elementprelist.get(position).get("patlaser").equals("7")) {
                            color = "#00ffff";//cyan
                        }
                    }else if(devtype == 2) {
                        if (elementprelist.get(position).get("patlaser").equals("1")) {
                            color = "#ff00ff";// magenta
                        } else if (elementprelist.get(position).get("patlaser").equals("2")) {
                            color = "#008aff";// blue
                        } else if (elementprelist.get(position).get("patlaser").equals("3")) {
                            color = "#ff0000";// red
                        }
                    }
                    TextView scanmin = (TextView) convertView.findViewById(R.id.num);
                    // Minutes and seconds are joined as raw strings, so a row stored as 2 and 5
                    // shows "2 : 5" with no zero padding.
                    scanmin.setText(elementprelist.get(position).get("patmin") + " : " + elementprelist.get(position).get("patsec"));

                    // The time and the pattern name are drawn in the same laser color.
                    scanmin.setTextColor(Color.parseColor(color));
                    pname.setTextColor(Color.parseColor(color));
                    return convertView;
                }
            };

            list_view.setAdapter(adapter5);
            list_view.setItemsCanFocus(false);
            // size the list to fit all its rows
            int totalHeight = list_view.getPaddingTop() + list_view.getPaddingBottom();
            for(int i = 0; i < adapter5.getCount(); i++) {
                // Building each row here runs the same getView as display does, including its
                // getname lookup.
                View listItem = adapter5.getView(i, null, list_view);
                if (listItem instanceof ViewGroup) {
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // measure(0, 0) passes UNSPECIFIED in both dimensions, so each row reports its
                // natural height.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams layoutParams5 = list_view.getLayoutParams();
            // A list of n rows has n - 1 dividers between them.
            layoutParams5.height = totalHeight + (list_view.getDividerHeight() * (list_view.getCount() - 1));
            list_view.requestLayout();


            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
            downloadbtnpop = (Button) layout.findViewById(R.id.btn_download_popup);
            downloadbtnpop.setOnClickListener(down_button_click_listener);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Saves the shown preset first, then closes the popup held in pwindo.
     */
    private View.OnClickListener down_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            listsavetodb();
            pwindo.dismiss();

        }
    };
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };

    /**
     * Looks up the pattern name in the pattern_name table of the library database, using column 1
     * + lang for the name. If several rows match, the last row's name is returned; if none match
     * or the query fails, it returns null.
     */
    private String getname(String id){



        helper_library = new SysDbHelperLibrary(this);

        // Gets the data repository in write mode
        sql_library = helper_library.getWritableDatabase();
        String name = null;
        // If successful opens database
        try {
            // The id is placed in the SQL text unquoted and compared with LIKE.
            cursor_library = sql_library.rawQuery("SELECT * FROM pattern_name Where pat_id like "+id, null);
            cursor_library.moveToFirst();
            if(cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {

                        // The column is lang + 1; for example, lang 2 reads column 3.
                        if(lang == 0) {
                            name = cursor_library.getString(1);//get english name
                        } else	if(lang == 1){
                            name = cursor_library.getString(2);
                        } else	if(lang == 2){
                            name = cursor_library.getString(3);
                        } else	if(lang == 3){
                            name = cursor_library.getString(4);
                        } else	if(lang == 4){
                            name = cursor_library.getString(5);
                        } else	if(lang == 5){
                            name = cursor_library.getString(6);
                        } else	if(lang == 6){
                            name = cursor_library.getString(7);
                        } else	if(lang == 7){
                            name = cursor_library.getString(8);
                        }

                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show(); //  DB error
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return name;
    }

    /**
     * Inserts a new presets row for the current devtype with scan "0", the stored name and
     * description, and the current time in dd-MM-yyyy HH:mm format. It then copies every entry of
     * elementprelist into presetpat under that row's id.
     */
    private void listsavetodb(){ //save to database to use
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String date = sdf.format(cal.getTime());
        String scan = "0";
        helper_preset = new SysDbPreset(this);

        // Gets the data repository in write mode
        sql_preset = helper_preset.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("pre_type", String.valueOf(devtype));
        values.put("pre_scan", scan);
        values.put("pre_name", basicnametoselect);
        values.put("pre_des", basicdestoselect);
        values.put("pre_date", date);
        // Insert a new row
        sql_preset.insert("presets", null, values);
        // Scans every presets row and keeps the first column of the last row returned, which is
        // then used as the id of the row just inserted.
        int newid = 0;
        try {
            cursor_preset = sql_preset.rawQuery("SELECT * FROM presets", null);
            cursor_preset.moveToFirst();
            if(cursor_preset != null) {
                if (cursor_preset.moveToFirst()) {
                    do {
                        newid = cursor_preset.getInt(0);
                    } while (cursor_preset.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            // keep the last id read so far
        }
        // Never incremented, so every copied pattern gets prepat_scan 0.
        int prepatid = 0;
        // Each pattern keeps its id, laser code, minutes and seconds, and is linked to newid; an
        // empty list inserts no pattern rows.
        for(int i=0; i<elementprelist.size(); i++) {
            ContentValues valuesp = new ContentValues();
            valuesp.put("pre_id", newid);
            valuesp.put("prepat_patid", elementprelist.get(i).get("patid"));
            valuesp.put("prepat_laser", elementprelist.get(i).get("patlaser"));
            valuesp.put("prepat_scan", prepatid);
            valuesp.put("prepat_min", elementprelist.get(i).get("patmin"));
            valuesp.put("prepat_sec", elementprelist.get(i).get("patsec"));
            sql_preset.insert("presetpat", null, valuesp);
        }
        // The connection is closed before the confirmation toast with the preset name is shown.
        sql_preset.close();
        Toast.makeText(getApplicationContext(), basicnametoselect + " "+ getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();



    }
}

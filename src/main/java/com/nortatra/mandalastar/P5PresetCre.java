/*
 * Lets the user build or edit a light preset: a name, a description and an ordered list of
 * patterns, each with a laser code and a minutes/seconds pair. The chosen patterns live in four
 * index-aligned lists. They are seeded from intent extras when returning from another page, grown
 * by the pattern picker and changed through per-row popups. A spinner lists libraries read from
 * the library database, and selecting one loads that library's pattern ids and localized names for
 * the picker dialogs. The checklist and time-setting buttons hand the whole state to another page
 * and close this one. Save writes one presets row plus one presetpat row per pattern.
 */
package com.nortatra.mandalastar;

import android.app.AlertDialog;
import android.content.ContentValues;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * For adding patterns into each preset selected and add details about name and description
 * This page also link to other pages which are check list for the preset, and preset display time setting page
 */
public class P5PresetCre extends AppCompatActivity {
    /**
     * Device type from the intent, defaulting to 1. Value 1 or 2 picks the heading, the library
     * order, the colour labels and the row text colours.
     */
    private int devtype;
    /**
     * Preference flag; only "1" lets the spinner select libraries of type "2". Any other value
     * reverts such a choice.
     */
    private String vnstaractiv;
    /**
     * Labels for the light-selection dialog. The stored laser code is the chosen index plus one,
     * so devtype 1 yields codes 1 to 7 and devtype 2 yields codes 1 to 3.
     */
    private CharSequence[] colors;
    /**
     * Two-entry row menu: index 0 changes the pattern, index 1 changes its light classification.
     */
    private CharSequence[] prporlist;
    private EditText nameshow_h, desedit;
    /**
     * nameshow is the selected library's display name, used as the pattern dialogs' title.
     * formattedDate is fixed once in onCreate and saved as pre_date.
     */
    private String nameshow,formattedDate;
    /**
     * These helper, database and cursor fields are reassigned by every query method, so one method
     * must finish with them before calling another that reopens them.
     */
    private SysDbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    /**
     * Save choices: index 0 stores the preset tagged with the current user in temp1, index 1
     * stores it without that tag.
     */
    private CharSequence[] opt;
    private SysDbPreset helper_preset;
    private SQLiteDatabase sql_preset;
    private Cursor cursor_library, cursor_preset;
    /**
     * myListid, myListype and myListname are aligned by spinner position: library id, its kind
     * ("1", "2" or "3"), and its prefixed display name.
     */
    private ArrayList<String> myListid = new ArrayList<String>();
    private ArrayList<String> myListype = new ArrayList<String>();
    private ArrayList<String> myListname = new ArrayList<String>();
    /**
     * On entry this holds the intent's currentid. After a spinner choice it holds the selected
     * position, which is used to index myListid and is sent on as currentid.
     */
    private int currentlist = 0,lang;
    private Spinner scanoptionspin;
    /**
     * Names and ids of the selected library's patterns, kept in the same order; both are cleared
     * and rebuilt by createpopup.
     */
    private ArrayList<String>elementslib = new ArrayList<String>();
    private ArrayList<String>elementslibid = new ArrayList<String>();
    private ListView list_view1 = null;
    /**
     * Ids of the patterns in this preset. This list and the three lists below share one index per
     * row, so every add, set or remove must touch all four alike.
     */
    private ArrayList<String>elements = new ArrayList<String>();
    private ArrayList<String>elementlaser = new ArrayList<String>();  //type of laser for each pattern
    private ArrayList<String>elementsmin = new ArrayList<String>();  //preset time min
    private ArrayList<String>elementssec = new ArrayList<String>();   //preset time sec
    /**
     * Arrays from the intent, read only when returnval is 1; the laser and time arrays must be at
     * least as long as preelement.
     */
    private String[]preelement,preelementlaser, preelementsmin, preelementssec;
    /**
     * Dialog copy of elementslib; a tapped dialog index is used directly as an index into
     * elementslibid.
     */
    private CharSequence[] optlist;
    /**
     * Intent flag; 1 means the name, description and pattern lists are restored from extras.
     */
    private int returnvalu;
    private String prename,predes;
    /**
     * serverclass "1" adds libraries whose second column is "2" as type "3"; cuser is written to
     * temp1 when saving for the user only.
     */
    private String serverclass,cuser;

    /**
     * Sets the locale, reads the intent, restores any passed-in preset, fills the library spinner
     * and wires the buttons; the order of these steps matters as noted below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permits all operations on this thread, so StrictMode does not penalize the database
        // queries this activity runs on the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        //hide keyboard at the start of page
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //check languge setting
        SharedPreferences preferencesset = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // Defaults apply when a key is absent: language 0, and "0" for the user, server class and
        // activation flag.
        lang = preferencesset.getInt("language", 0);
        cuser = preferencesset.getString("userinfo", "0");
        serverclass = preferencesset.getString("serverclass", "0");
        vnstaractiv = preferencesset.getString("vnstaractiv","0");
        // Maps language codes 0 to 7 onto locales. Any other code leaves the locale unset on this
        // Configuration.
        Configuration config = new Configuration();
        if(lang==0){
            config.locale = Locale.ENGLISH;
        }else if(lang==1){
            config.locale = Locale.CHINESE;
        }else if(lang==2){
            config.locale = Locale.JAPANESE;
        }else if(lang==3){
            config.locale=new Locale("ru","RU");
        }else if(lang==4){
            config.locale=new Locale("hu","HU");
        }else if(lang==5){
            config.locale=new Locale("zh","TW");
        }else if(lang==6){
            config.locale=new Locale("fr","FR");
        }else if(lang==7){
            config.locale=new Locale("de","DE");
        }
        // The configuration is applied before setContentView so the inflated layout and every
        // string fetched below resolve in the chosen language.
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_presetcre);
        // Built after the locale update so the save menu labels appear in the selected language.
        opt = new CharSequence[] {getResources().getString(R.string.saveforuser),
                getResources().getString(R.string.saveforeveryone)};
        final Calendar c = Calendar.getInstance();
        // Day-month-year with a 24-hour time, formatted in the default locale; the string is
        // captured at creation, not at the moment of saving.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        formattedDate = df.format(c.getTime());
        Intent i = getIntent();
        // These extras carry the state that the checklist and time pages send back; prename and
        // predes may be null when absent.
        devtype = i.getIntExtra("devtype", 1);
        currentlist = i.getIntExtra("currentid",0);
        returnvalu = i.getIntExtra("returnval",0);
        preelement = i.getStringArrayExtra("preelement");
        preelementlaser = i.getStringArrayExtra("preelementlaser");
        preelementsmin = i.getStringArrayExtra("preelementsmin");
        preelementssec = i.getStringArrayExtra("preelementssec");
        prename = i.getStringExtra("prename");
        predes = i.getStringExtra("predes");

        //set heading according to devtype
        TextView head = (TextView) findViewById(R.id.heading);
        if(devtype==1) head.setText(getResources().getString(R.string.app_namerain));
        else if(devtype==2) head.setText(getResources().getString(R.string.app_namevn));

        //popup option and list for laser lights choosen
        prporlist = new CharSequence[] {getResources().getString(R.string.change),
                getResources().getString(R.string.lightselection)};
        // The colour label order must match the hex mapping in MyListAdapter.getView, because
        // position plus one becomes the stored laser code.
        if(devtype==1){
            colors = new CharSequence[] {getResources().getString(R.string.cwhite),
                    getResources().getString(R.string.cred),
                    getResources().getString(R.string.cgreen),
                    getResources().getString(R.string.cblue),
                    getResources().getString(R.string.cyellow),
                    getResources().getString(R.string.cmagenta),
                    getResources().getString(R.string.ccyan)};
        }else if(devtype==2){
            colors = new CharSequence[] {getResources().getString(R.string.vn),
                    getResources().getString(R.string.vio),
                    getResources().getString(R.string.nir)};
        }

        //input Name and Description of the preset
        nameshow_h = (EditText) findViewById(R.id.elementcre);
        desedit = (EditText) findViewById(R.id.listdes);
        // Restores the previous page's work. For example, preelement {"12","15"} with sec
        // {"3","10"} recreates two rows keeping their order and values.
        if(returnvalu==1){
            nameshow_h.setText(prename);
            desedit.setText(predes);
            for(int n=0; n<preelement.length;n++){
                elements.add(preelement[n]);  //add selected pattern id into public list
                elementlaser.add(preelementlaser[n]);
                elementsmin.add(preelementsmin[n]);
                elementssec.add(preelementssec[n]);
            }
        }


        //set drop down list and database where store all pattern id under each category-Library
        scanoptionspin = (Spinner)findViewById(R.id.listselector);
        // Both helpers list type "1" and type "2" libraries, then type "3" ones; devtype 1 puts
        // A-star libraries first, other values put VN-star ones first.
        if(devtype==1)astarlibrary();
        else vnstarlibrary();

        //check library language and name of that library
        for(int n=0;n<myListid.size();n++){
            // Each spinner label is the localized name with a prefix chosen by the library's third
            // column. For example, a library whose column reads "1" and whose name is "Basic"
            // shows as "AS-Basic"; any other value gives "VN-".
            String forlangname = getlibname(myListid.get(n).toString());
            if(checktype(myListid.get(n).toString()).equals("1")){
                myListname.add("AS-"+forlangname);
            }else{
                myListname.add("VN-"+forlangname);
            }
        }
        // Both overrides defer to the default views, so the spinner uses the myspinner layout for
        // closed and drop-down rows alike.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(P5PresetCre.this,
                R.layout.myspinner, myListname){
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                return super.getView(position, convertView, parent);
            }
            @Override
            public View getDropDownView(int position, View cnvtView, ViewGroup prnt)
            {
                return super.getDropDownView(position, cnvtView, prnt);
            }
        };
        adapter.setDropDownViewResource(R.layout.myspinner);
        scanoptionspin.setAdapter(adapter);

        //remember last choice of library options
        int selectedposition =myListid.indexOf(String.valueOf(currentlist));
        scanoptionspin.setSelection(selectedposition);
        //check which pattern id belong to which library
        scanoptionspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapter, final View v, final int positionclick, long arg3) {
                // With VN-star active, any library is accepted: its patterns load into the picker
                // lists and the row list is redrawn.
                if(vnstaractiv.equals("1")){
                    createpopup(myListid.get(positionclick).toString());
                    nameshow = myListname.get(positionclick).toString();
                    currentlist = positionclick;
                    list_view1.invalidateViews();
                }else{
                    //check which type selected
                    if((myListype.get(positionclick).equals("2"))){
                        //vn-star library not activated, restore previous choice
                        scanoptionspin.setSelection(currentlist);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.youdonthavevn)
                                , Toast.LENGTH_SHORT)
                                .show();
                    }else {
                        createpopup(myListid.get(positionclick).toString());
                        nameshow = myListname.get(positionclick).toString();
                        currentlist = positionclick;
                        list_view1.invalidateViews();
                    }
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        //the selected pattern adapter
        MyListAdapter adapter_list = new MyListAdapter();
        list_view1 = (ListView) findViewById(R.id.listview);
        list_view1.setAdapter(adapter_list);

        //back buton select
        ImageButton returnbtn = (ImageButton)findViewById(R.id.imageButton1);
        returnbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });
        //add select pattern button
        Button addele = (Button) findViewById(R.id.select);
        // Appends a pattern from the currently loaded library via a picker dialog.
        addele.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                choosefromlist();
            }
        });

        //go to next-check list
        final Button nextpge = (Button)findViewById(R.id.checklist);
        // Sends name, description, pattern lists, library id and the loaded library's pattern ids
        // and names to the checklist page, then finishes, so this page's state survives only
        // through those extras.
        nextpge.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(P5PresetCre.this, P6PresetCheckList.class);
                String name = nameshow_h.getText().toString();
                //name/devtype/description/currentid/selectedpat/
                intent.putExtra("prename",name);
                intent.putExtra("devtype",devtype);
                intent.putExtra("predes", desedit.getText().toString());
                intent.putExtra("currentid", currentlist);
                intent.putExtra("celements", elements.toArray(new String[0]));
                intent.putExtra("celementlaser", elementlaser.toArray(new String[0]));
                intent.putExtra("celementsmin", elementsmin.toArray(new String[0]));
                intent.putExtra("celementssec", elementssec.toArray(new String[0]));
                intent.putExtra("listid",myListid.get(currentlist).toString());
                intent.putExtra("elementid", elementslibid.toArray(new String[0]));
                intent.putExtra("elementname", elementslib.toArray(new String[0]));
                startActivity(intent);
                finish();
            }
        });

        //next time display setting page
        final ImageButton onhome9 = (ImageButton) findViewById(R.id.imageButton6);
        // Same hand-off as the checklist button but to the time-setting page, without the library
        // pattern lists.
        onhome9.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(P5PresetCre.this, P7PresetTimeSet.class);
                String name = nameshow_h.getText().toString();
                intent.putExtra("devtype",devtype);
                intent.putExtra("prename",name);
                intent.putExtra("predes", desedit.getText().toString());
                intent.putExtra("currentid", currentlist);
                intent.putExtra("celements", elements.toArray(new String[0]));
                intent.putExtra("celementlaser", elementlaser.toArray(new String[0]));
                intent.putExtra("celementsmin", elementsmin.toArray(new String[0]));
                intent.putExtra("celementssec", elementssec.toArray(new String[0]));
                intent.putExtra("listid",myListid.get(currentlist).toString());
                startActivity(intent);
                finish();
            }
        });

        //save button
        ImageButton savebtn = (ImageButton)findViewById(R.id.imageButton2);
        savebtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                choosetosavefunc();
            }
        });

    }

    //save function save the list to sql data base
    private void choosetosavefunc(){
        // The dialog item index selects the save mode: 0 for the current user, 1 for everyone.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.presetsaveselect));
        builder.setItems(opt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if(item ==0){
                    listsavetodb(0);
                }else if(item ==1){
                    listsavetodb(1);
                }
            }
        });
        builder.show();
    }
    /**
     * tempormanen 0 writes cuser into temp1 and any other value leaves it out. One presets row is
     * inserted first and its id is then attached to every presetpat row, one per entry in
     * elements, in list order.
     */
    private void listsavetodb(int tempormanen){
        helper_preset = new SysDbPreset(this);
        sql_preset = helper_preset.getWritableDatabase();
        final String name = nameshow_h.getText().toString();
        final String des = desedit.getText().toString();
        //save to perset database
        ContentValues cv = new ContentValues();
        cv.put("pre_type",String.valueOf(devtype));
        // Scan flags start at "0" for the preset and at 0 for each of its patterns.
        cv.put("pre_scan","0");
        cv.put("pre_name",name);
        cv.put("pre_des",des);
        cv.put("pre_date",formattedDate);
        if(tempormanen==0){cv.put("temp1",cuser);}

        sql_preset.insert("presets", null, cv);
        //id of the last preset row
        int id=0;
        try {
            cursor_preset = sql_preset.rawQuery("SELECT * FROM presets", null);
            cursor_preset.moveToFirst();
            if((cursor_preset!=null) &&cursor_preset.moveToFirst()){
                do {
                    id = cursor_preset.getInt(0);
                } while(cursor_preset.moveToNext());
            }
        } catch (SQLiteException ex) {
        }

        //save into list of patterns
        for(int i =0 ; i< elements.size(); i++){
            ContentValues cvpat = new ContentValues();
            cvpat.put("pre_id",id);
            cvpat.put("prepat_patid",elements.get(i));
            cvpat.put("prepat_laser",elementlaser.get(i));
            cvpat.put("prepat_scan",0);
            cvpat.put("prepat_min",elementsmin.get(i));
            if(Integer.parseInt(elementssec.get(i))<3){
                cvpat.put("prepat_sec","3");
            }else{
                cvpat.put("prepat_sec",elementssec.get(i));
            }
            sql_preset.insert("presetpat", null, cvpat);
        }
        // Closes the preset database, then finishes the page and shows the preset name followed by
        // the generated message.
        sql_preset.close();
        finish();
        Toast.makeText(getApplicationContext(), name + getResources().getString(R.string.generated), Toast.LENGTH_SHORT)
                .show();
    }


    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back finishes the page before the event goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    //list of all patterns under chosen library pop up
    private void choosefromlist(){
        // Each pick appends a row with laser code "1", 0 minutes and 3 seconds. The chosen index
        // reads elementslibid because optlist was built from elementslib in the same order.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(nameshow);
        builder.setItems(optlist, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int item) {
                elements.add(elementslibid.get(item));
                elementlaser.add("1");
                elementsmin.add("0");
                elementssec.add("3");
                list_view1.invalidateViews();
            }
        });
        builder.show();
    }


    //collect library ids and their types
    private void astarlibrary(){
        // Three passes fill the library lists in spinner order: lib_type 1 rows whose second
        // column is "1" become type "1", then lib_type 2 rows with "1" become type "2", then any
        // row whose second column is "2" becomes type "3" when serverclass is "1". For example,
        // with ids 5, 8 and 9 respectively and serverclass "1", the order is 5, 8, 9.
        helper_library = new SysDbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM library Where lib_type like 1", null);
            cursor_library.moveToFirst();
            if((cursor_library!=null) &&cursor_library.moveToFirst()){
                do {
                    String id = cursor_library.getString(0);
                    if(cursor_library.getString(1).equals("1")){
                        myListid.add(id);
                        myListype.add("1");
                    }
                } while(cursor_library.moveToNext());
            }
        } catch (SQLiteException ex) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT)
                    .show();
        }
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM library Where lib_type like 2", null);
            cursor_library.moveToFirst();
            if((cursor_library!=null) &&cursor_library.moveToFirst()){
                do {
                    String id = cursor_library.getString(0);
                    if(cursor_library.getString(1).equals("1")){
                        myListid.add(id);
                        myListype.add("2");
                    }
                } while(cursor_library.moveToNext());
            }
        } catch (SQLiteException ex) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT)
                    .show();
        }
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM library", null);
            cursor_library.moveToFirst();
            if((cursor_library!=null) &&cursor_library.moveToFirst()){
                do {
                    String id = cursor_library.getString(0);
                    if(cursor_library.getString(1).equals("2")&&serverclass.equals("1")){
                        myListid.add(id);
                        myListype.add("3");
                    }
                } while(cursor_library.moveToNext());
            }
        } catch (SQLiteException ex) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT)
                    .show();
        } finally {
            // Runs after the third pass whether it succeeded or not, closing the last cursor and
            // the database.
            cursor_library.close();
            sql_library.close();
        }
    }
    //collect library ids and their types
    private void vnstarlibrary(){
        // Same three passes as astarlibrary with the first two swapped, so VN-star libraries lead.
        // With the example ids 5, 8 and 9, the order becomes 8, 5, 9.
        helper_library = new SysDbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM library Where lib_type like 2", null);
            cursor_library.moveToFirst();
            if((cursor_library!=null) &&cursor_library.moveToFirst()){
                do {
                    String id = cursor_library.getString(0);
                    if(cursor_library.getString(1).equals("1")){
                        myListid.add(id);
                        myListype.add("2");
                    }
                } while(cursor_library.moveToNext());
            }
        } catch (SQLiteException ex) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT)
                    .show();
        }
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM library Where lib_type like 1", null);
            cursor_library.moveToFirst();
            if((cursor_library!=null) &&cursor_library.moveToFirst()){
                do {
                    String id = cursor_library.getString(0);
                    if(cursor_library.getString(1).equals("1")){
                        myListid.add(id);
                        myListype.add("1");
                    }
                } while(cursor_library.moveToNext());
            }
        } catch (SQLiteException ex) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT)
                    .show();
        }
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM library", null);
            cursor_library.moveToFirst();
            if((cursor_library!=null) &&cursor_library.moveToFirst()){
                do {
                    String id = cursor_library.getString(0);
                    if(cursor_library.getString(1).equals("2")&&serverclass.equals("1")){
                        myListid.add(id);
                        myListype.add("3");
                    }
                } while(cursor_library.moveToNext());
            }
        } catch (SQLiteException ex) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT)
                    .show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
    }
    //check which type of lib it is: A-star or VN-star
    private String checktype(String id){
        // Returns the third column of the last library row matching id, or null when no row
        // matches or the query fails.
        String tyy=null;
        helper_library = new SysDbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM library " +
                    "Where lib_id like "+id, null);
            cursor_library.moveToFirst();
            if((cursor_library!=null) &&cursor_library.moveToFirst()){
                do {
                    tyy=cursor_library.getString(2);
                } while(cursor_library.moveToNext());
            }
        } catch (SQLiteException ex) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT)
                    .show();
        }
        return tyy;
    }
    //patterns under each library brought out by "id"
    private void createpopup(String id){
        // Empties the picker lists first, so a failed query leaves the dialogs with no items
        // rather than the previous library's patterns.
        optlist	= new CharSequence[0];
        elementslibid.clear();
        elementslib.clear();
        helper_library = new SysDbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            // The pattern ids are collected and the database is closed before the names are
            // fetched, because getname reopens the same shared helper, database and cursor fields.
            cursor_library = sql_library.rawQuery("SELECT * FROM pattern Where lib_id like "+id, null);
            cursor_library.moveToFirst();
            if((cursor_library!=null) &&cursor_library.moveToFirst()){
                do {
                    String forlangid = cursor_library.getString(0);
                    //add to array list
                    elementslibid.add(forlangid);
                } while(cursor_library.moveToNext());
            }
        } catch (SQLiteException ex) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT)
                    .show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        // One getname query per pattern fills elementslib at the same index as its id; optlist is
        // then rebuilt from it.
        for(int n = 0 ; n < elementslibid.size();n++){
            String forlangnameele = getname(elementslibid.get(n).toString());
            //add to array list
            elementslib.add(forlangnameele);
        }
        optlist	= elementslib.toArray(new CharSequence[elementslib.size()]); //display list

    }
    //select a pattern according to id and language
    private String getname(String ind){
        // Picks the name column by language code: code 0 reads column 1 and so on up to code 7
        // reading column 8. If several rows match, the last wins; the result is null when no row
        // matches or the code is outside 0 to 7.
        String elname =null;
        helper_library = new SysDbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM pattern_name Where pat_id like "+ind, null);
            cursor_library.moveToFirst();
            if((cursor_library!=null) &&cursor_library.moveToFirst()){
                do {
                    if(lang==0){
                        elname = cursor_library.getString(1);
                    }else if(lang==1){
                        elname = cursor_library.getString(2);
                    }else if(lang==2){
                        elname = cursor_library.getString(3);
                    }else if(lang==3){
                        elname = cursor_library.getString(4);
                    }else if(lang==4){
                        elname = cursor_library.getString(5);
                    }else if(lang==5){
                        elname = cursor_library.getString(6);
                    }else if(lang==6){
                        elname = cursor_library.getString(7);
                    }else if(lang==7){
                        elname = cursor_library.getString(8);
                    }
                } while(cursor_library.moveToNext());
            }
        } catch (SQLiteException ex) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT)
                    .show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return elname;
    }
    //pop window to change patter or to change color classification of the selected pattern
    private void poop(final int positionclick){
        // Row menu opened by tapping a pattern name; positionclick is the row index shared by all
        // four per-pattern lists.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.option));
        builder.setItems(prporlist, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int item) {
                if(item==0){
                    editlist(positionclick);
                }else{
                    chooselaser(positionclick);
                }

            }
        });
        builder.show();
    }
    //classification change
    private void chooselaser(final int positionclick){
        // Stores the tapped index plus one as the laser code. For example, on devtype 1 the third
        // entry stores "3", which getView draws as #00ff00.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.lightselection));
        builder.setItems(colors, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int item) {
                elementlaser.set(positionclick,String.valueOf(item+1));
                list_view1.invalidateViews();
            }
        });
        builder.show();
    }
    //choose changed pattern from drop list
    private void editlist(final int posisitonclick){
        // Replaces only the pattern id at this row with one from the currently loaded library; its
        // laser code and time are kept.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(nameshow);
        builder.setItems(optlist, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int item) {
                elements.set(posisitonclick,elementslibid.get(item));
                list_view1.invalidateViews();
            }
        });
        builder.show();
    }
    //get library name according to language
    private String getlibname(String id){
        // Uses the same language-to-column scheme as getname, reading library_name by lib_id
        // instead of pattern_name.
        String lname =null;
        helper_library = new SysDbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM library_name " +
                    "Where lib_id like "+id, null);
            cursor_library.moveToFirst();
            if((cursor_library!=null) &&cursor_library.moveToFirst()){
                do {
                    if(lang==0){
                        lname = cursor_library.getString(1);
                    }else if(lang==1){
                        lname = cursor_library.getString(2);
                    }else if(lang==2){
                        lname = cursor_library.getString(3);
                    }else if(lang==3){
                        lname = cursor_library.getString(4);
                    }else if(lang==4){
                        lname = cursor_library.getString(5);
                    }else if(lang==5){
                        lname = cursor_library.getString(6);
                    }else if(lang==6){
                        lname = cursor_library.getString(7);
                    }else if(lang==7){
                        lname = cursor_library.getString(8);
                    }
                } while(cursor_library.moveToNext());
            }
        } catch (SQLiteException ex) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT)
                    .show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return lname;
    }
    //list view displayed
    private class MyListAdapter extends BaseAdapter {

        /**
         * An empty or null list yields zero rows.
         */
        public int getCount() {
            if (elements == null || elements.size() == 0) {
                return 0;
            }
            return elements.size(); }

        @Override
        public Object getItem(int position) {
            if (elements == null || elements.size() == 0) {
                return null;
            }
            return elements.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A fresh row is inflated each call. The name comes from a database lookup, and the time
         * shows as "minutes : seconds", for example "0 : 3".
         */
        @Override
        public View getView(final int positionclick, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.row_presetcre, null);
            String colr = null;
            TextView name = (TextView) row.findViewById(R.id.listname);
            TextView num = (TextView) row.findViewById(R.id.num);
            Button del = (Button)row.findViewById(R.id.delbtn);
            name.setText(getname(elements.get(positionclick).toString()));
            num.setText(elementsmin.get(positionclick).toString()+" : "+elementssec.get(positionclick).toString());
            // Laser codes map to text colours: for devtype 1, codes 1 to 7 give white, red, green,
            // blue, yellow, magenta and cyan; for devtype 2, codes 1 to 3 give magenta, blue and
            // red.
            if(devtype==1){
                if((elementlaser.get(positionclick).equals("1"))){
                    colr="#ffffff";
                }else if((elementlaser.get(positionclick).equals("2"))){
                    colr="#ff0000";
                }else if((elementlaser.get(positionclick).equals("3"))){
                    colr="#00ff00";
                }else if((elementlaser.get(positionclick).equals("4"))){
                    colr="#0000ff";
                }else if((elementlaser.get(positionclick).equals("5"))){
                    colr="#ffff00";
                }else if((elementlaser.get(positionclick).equals("6"))){
                    colr="#ff00ff";
                }else if((elementlaser.get(positionclick).equals("7"))){
                    colr="#00ffff";
                }
            }else if(devtype==2){
                if((elementlaser.get(positionclick).equals("1"))){
                    colr="#ff00ff";
                }else if((elementlaser.get(positionclick).equals("2"))){
                    colr="#0000ff";
                }else if((elementlaser.get(positionclick).equals("3"))){
                    colr="#ff0000";
                }
            }
            name.setTextColor(Color.parseColor(colr));
            name.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    poop(positionclick);
                }
            });
            // Deleting removes this index from all four lists together and redraws, which shifts
            // every later row up one position.
            del.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    elements.remove(positionclick);
                    elementlaser.remove(positionclick);
                    elementsmin.remove(positionclick);
                    elementssec.remove(positionclick);
                    list_view1.invalidateViews();
                }
            });
            return row;
        }
    }


}

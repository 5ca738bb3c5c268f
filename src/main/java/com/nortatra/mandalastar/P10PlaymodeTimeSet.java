/*
 * Lets the user set a minutes and seconds value for each pattern in one preset, then writes those
 * values back to the preset database. The caller passes parallel string arrays that share one
 * index per row: pattern ids, laser codes, minutes, seconds and temp1 keys. The row editors and
 * the set-all button change the minute and second arrays in place. Nothing reaches the database
 * until save runs settimeandsec. Each row takes its title from elementname, which opens the
 * library database on every call, and its color from its laser code and the device type.
 */
package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
import android.content.ContentValues;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class P10PlaymodeTimeSet extends AppCompatActivity {
    // DB
    private SysDbHelperLibrary    helper_library;
    /**
     * Library database handle and cursor, opened and closed again inside each elementname call.
     */
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;
    /**
     * Preset database handle, opened only while settimeandsec writes.
     */
    private SysDbPreset helper_preset;
    private SQLiteDatabase sql_preset;
    private Cursor cursor_preset;
    private EditText edit1,edit2;
    /**
     * Parallel arrays from the intent: index i in each one describes the same list row, so each
     * needs at least elements.length entries; elementmin and elementsec are edited in place and
     * later saved.
     */
    private String [] elements ,elementlaser ,elementmin ,elementsec ,elementtemp ;
    //from intent (lang from settings)
    private int devtype,presetid, lang;

    private ListView list_view1 = null;
    @SuppressLint({"WrongConstant", "ResourceAsColor"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permitting everything lets the database reads and writes in this activity run on the
        // main thread without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        //NO auto show keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //language setting
        SharedPreferences setting = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // Language code 0 to 7 picks both the UI locale below and the name column read in
        // elementname; any other value leaves config.locale untouched and makes elementname return
        // null.
        lang = setting.getInt("language", 0);

        Configuration config = new Configuration();

        if (lang == 0) config.locale = Locale.ENGLISH;
        else if (lang == 1) config.locale = Locale.CHINESE;
        else if (lang == 2) config.locale = Locale.JAPANESE;
        else if (lang == 3) config.locale = new Locale("ru", "RU");
        else if (lang == 4) config.locale = new Locale("hu", "HU");
        else if (lang == 5) config.locale = new Locale("zh", "TW");
        else if (lang == 6) config.locale = new Locale("fr", "FR");
        else if (lang == 7) config.locale = new Locale("de", "DE");

        // Applied before setContentView so the inflated layout resolves its strings in the chosen
        // locale.
        getResources().updateConfiguration(config,null);

        setContentView(R.layout.activity_presettimeset);
        //get from intent
        Intent intent = getIntent();
        // devtype 1 or 2 selects the title and the color table; presetid, default 0, is the pre_id
        // matched when saving.
        devtype = intent.getIntExtra("devtype",0);
        presetid = intent.getIntExtra("presetid",0);
        elements = intent.getStringArrayExtra("elements");
        elementlaser =  intent.getStringArrayExtra("elementlaser");
        elementmin =  intent.getStringArrayExtra("elementmin");
        elementsec =  intent.getStringArrayExtra("elementsec");
        elementtemp = intent.getStringArrayExtra("elementtemp");

        //head
        TextView head = (TextView) findViewById(R.id.head) ;
        // Only device types 1 and 2 change the title; any other value keeps the layout's own text.
        if (devtype == 1) head.setText(getResources().getString(R.string.app_namerain));
        else  if(devtype == 2) head.setText(getResources().getString(R.string.app_namevn));

        //// set time & sec all ///
        edit1 = (EditText) findViewById(R.id.minall);
        edit2 = (EditText) findViewById(R.id.secall);
        Button  seetall = (Button) findViewById(R.id.seetall);
        seetall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String min = edit1.getText().toString();
                String sec = edit2.getText().toString();

                // An empty minute field resets every row to "0"; any other text is copied
                // unchanged to all rows.
                if (min.length() >= 1) {
                    for (int i = 0; i < elementmin.length; i++) {
                        elementmin[i] = min.toString();
                    }
                }else{
                    for (int i = 0; i < elementmin.length; i++) {
                        elementmin[i] = "0";
                    }

                }
                if (sec.length() >= 1) {
                    for (int i = 0; i < elementsec.length; i++) {
                        // Seconds below 3 are raised to 3, so "1" becomes "3" and "12" stays "12",
                        // while an empty field gives "0"; the text is parsed again for each row.
                        if(Integer.valueOf(sec.toString()) < 3){
                            elementsec[i] = "3";
                        }else{
                            elementsec[i] = sec.toString();
                        }
                    }
                }else{
                    for (int i = 0; i < elementsec.length; i++) {
                        elementsec[i] = "0";
                    }

                }
                // Forces every row back through getView, which refills its fields from the updated
                // arrays; list_view1 is read here only at click time, after onCreate has assigned
                // it.
                list_view1.invalidateViews();
            }
        });
        ////// list
        final MyListAdapter listAdapter1 = new MyListAdapter();
        list_view1 = (ListView) findViewById(R.id.listview);
        list_view1.setAdapter(listAdapter1);
        //////// back ////////////////////////////////
        ImageButton back = (ImageButton) findViewById(R.id.imageButton1);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without calling settimeandsec, so edits still held only in the arrays are
                // dropped.
                overridePendingTransition(R.anim.no_change,R.anim.no_change);
                finish();

            }
        });
        //save
        ImageButton save = (ImageButton) findViewById(R.id.imageButton2);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The database write completes before finish is called.
                settimeandsec();
                finish();
                overridePendingTransition(R.anim.no_change,R.anim.no_change);

            }
        });

    }
    //////////////// KEY BACK///////
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Same as the back button: the screen closes without saving.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            overridePendingTransition(R.anim.no_change,R.anim.no_change);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Looks up the display name of pattern num in the current language, returning null when
     * nothing matches.
     */
    private String elementname(int num){
        helper_library = new SysDbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        String des = null;
        try {
            // num is an int, so it is concatenated into the query as a number; every matching row
            // is read and the last one read wins.
            cursor_library = sql_library.rawQuery("SELECT * FROM pattern_name Where pat_id like " + num, null);
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        // The name is taken from column lang + 1, e.g. lang 2 reads column 3.
                        if (lang == 0) des = cursor_library.getString(1);
                        else if (lang == 1) des = cursor_library.getString(2);
                        else if (lang == 2) des = cursor_library.getString(3);
                        else if (lang == 3) des = cursor_library.getString(4);
                        else if (lang == 4) des = cursor_library.getString(5);
                        else if (lang == 5) des = cursor_library.getString(6);
                        else if (lang == 6) des = cursor_library.getString(7);
                        else if (lang == 7) des = cursor_library.getString(8);
                    } while (cursor_library.moveToNext());
                }

            }
        }catch (SQLiteException SE) {
            // On a database error des keeps whatever was read before the failure, null if nothing
            // was.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            // If rawQuery throws, cursor_library still holds the previous call's cursor or null,
            // so it is closed only when it is set.
            if (cursor_library != null) cursor_library.close();
            sql_library.close();
        }
        // Null when no row matched or lang is outside 0 to 7.
        return des;
    }
    /**
     * Shows one row per entry in elements, each with the pattern name and two fields bound to that
     * row's minutes and seconds.
     */
    private class MyListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null or empty elements array gives an empty list.
            if ((elements == null)||(elements.length == 0)) return 0;
            else return elements.length;
        }

        @Override
        public Object getItem(int position) {
            return elements[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"WrongViewCast", "ResourceAsColor"})
        @Override
        public View getView(int positionclick, View convertView, final ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            // A new row is inflated on every call and convertView is not reused, so each call also
            // runs a database lookup through elementname.
            View row = inflater.inflate(R.layout.row_listincludedoubleedittext, null);

            TextView listname = (TextView) row.findViewById(R.id.TOPIC);
            final EditText edit1 = (EditText) row.findViewById(R.id.min);
            final EditText edit2 = (EditText) row.findViewById(R.id.sec);
            // elements holds pattern ids as decimal strings.
            int id = Integer.parseInt((String)elements[positionclick]);
            listname.setText(elementname(id) );
            String color = null;

            // Laser codes map to fixed colors per device type: type 1 knows codes 1 to 7, type 2
            // knows codes 1 to 3.
            if(devtype == 1) {
                if (elementlaser[positionclick].equals("1")) color = "#ffffff";
                else if (elementlaser[positionclick].equals("2")) color = "#ff0000";
                else if (elementlaser[positionclick].equals("3")) color = "#00ff00";
                else if (elementlaser[positionclick].equals("4")) color = "#0000ff";
                else if (elementlaser[positionclick].equals("5")) color = "#ffff00";
                else if (elementlaser[positionclick].equals("6")) color = "#ff00ff";
                else if (elementlaser[positionclick].equals("7")) color = "#00ffff";
            }else if(devtype == 2) {
                if (elementlaser[positionclick].equals("1")) color = "#ff00ff";
                else if (elementlaser[positionclick].equals("2")) color = "#0000ff";
                else if (elementlaser[positionclick].equals("3")) color = "#ff0000";
            }

            listname.setTextColor(Color.parseColor(color));

            //init
            edit1.setText((elementmin[positionclick]));
            edit2.setText((elementsec[positionclick]));

            edit1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each change stores the current text for this row; clearing the field stores
                    // "0".
                    if (s.length() >= 1) {
                        elementmin[positionclick] = s.toString();
                    }else{
                        elementmin[positionclick] = "0";
                    }
                }
            });
            edit2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() >= 1) {
                        // Same clamp as set-all: a value below 3 is stored as "3" while the field
                        // still shows what was typed, e.g. typing "2" stores "3".
                        if(Integer.parseInt(s.toString()) < 3){
                            elementsec[positionclick] = "3";
                        }else{
                            elementsec[positionclick] = s.toString();
                        }
                    }else{
                        elementsec[positionclick] = "0";
                    }
                }
            });

            return row;
        }


    }
    /////////// WRITE time & sec to DB /////////////////////
    private void settimeandsec() {
        // Updates one presetpat row per list entry, matched by this preset's id and that entry's
        // temp1 value; rows with no match stay as they are and no row is inserted.
        helper_preset = new SysDbPreset(this);
        sql_preset = helper_preset.getWritableDatabase();

        for (int i = 0; i < elements.length; i++) {
            ContentValues values = new ContentValues();
            // Minutes and seconds are stored as the strings held in the arrays.
            values.put("prepat_min", elementmin[i]);
            values.put("prepat_sec", elementsec[i]);
            sql_preset.update("presetpat", values, "pre_id = ? AND temp1 = ?", new String[]{String.valueOf(presetid), String.valueOf(elementtemp[i])});
        }
        sql_preset.close();

    }

}

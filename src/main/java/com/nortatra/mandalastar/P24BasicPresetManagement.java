/*
 * Reads every bpreset row into a list that shows each preset's name beside a device name for its
 * type. The dbref button opens a confirmation dialog. Confirming empties both preset tables and
 * hands over to P21BasicPresetDownload, while cancelling only dismisses the dialog. The dialog is
 * built once in onCreate and reused on each tap. Both exits finish this activity before starting
 * the next screen.
 */
package com.nortatra.mandalastar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.StrictMode;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Administrator's view of the basic presets (opened from P3Setting after the password): lists
 * every row of bpreset, of both device types, with the device its type names, and reloads the
 * whole set from the server the way P3Setting's refresh does (empty bpreset and bpresetpat, then
 * P21BasicPresetDownload). Back returns to P3Setting.
 */
public class P24BasicPresetManagement extends AppCompatActivity {

    private int lang;
    private SysDbPreset helper_preset;
    private SQLiteDatabase sql_preset;
    private Cursor cursor_preset;
    private AlertDialog alert;
    private ListView list_viewcate;
    /**
     * One map per bpreset row, with column 1 as bpretype and column 2 as bprename, filled once in
     * onCreate.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = pref.getInt("language", 0);

        SysFunc.setLang(this, lang);

        setContentView(R.layout.activity_basicpresetmanagement);

        listviewcre();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.app_name));
        alertDialogBuilder.setMessage(getResources().getString(R.string.conref));
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.conf), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The tables are emptied before the download screen opens, so it starts from no
                // presets at all.
                clearbasicpreset();
                finish();
                Intent intent = new Intent(P24BasicPresetManagement.this, P21BasicPresetDownload.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(intent);
            }
        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.canc), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert = alertDialogBuilder.create();

        Button dbref = (Button) findViewById(R.id.dbref);
        dbref.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alert.show();
            }
        });

        ImageButton backbtn = (ImageButton) findViewById(R.id.btn1);
        backbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goback();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back starts P3Setting anew rather than returning through the stack, and the key event
        // still reaches super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goback();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goback() {
        finish();
        Intent intent = new Intent(P24BasicPresetManagement.this, P3Setting.class);
        overridePendingTransition(R.anim.no_change, R.anim.no_change);
        startActivity(intent);
    }

    private void listviewcre() { // every basic preset, both device types
        helper_preset = new SysDbPreset(this);
        sql_preset = helper_preset.getWritableDatabase();
        try {
            cursor_preset = sql_preset.rawQuery("SELECT * FROM bpreset", null);
            // An empty bpreset table leaves elementlist empty and the list blank.
            if (cursor_preset.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("bpretype", cursor_preset.getString(1));
                    map.put("bprename", cursor_preset.getString(2));
                    elementlist.add(map);
                } while (cursor_preset.moveToNext());
            }
            cursor_preset.close();
        } catch (SQLiteException se) {
            // On a query error the list keeps whatever rows were read before it, and finally still
            // closes the database.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show(); //  DB error
        } finally {
            sql_preset.close();
        }

        list_viewcate = (ListView) findViewById(R.id.listview);
        SimpleAdapter adapter = new SimpleAdapter(this, elementlist, R.layout.row_listincludenumber,
                new String[]{"bprename", "bpretype"}, new int[]{R.id.list, R.id.num}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                }
                TextView pname = (TextView) convertView.findViewById(R.id.list);
                pname.setText(elementlist.get(position).get("bprename"));
                TextView ptype = (TextView) convertView.findViewById(R.id.num);
                ptype.setText(devname(elementlist.get(position).get("bpretype")));
                return convertView;
            }
        };
        list_viewcate.setAdapter(adapter);
    }

    // bpre_type as P22BasicPreset reads it: "1" and "2"; any other value is shown as it is
    private String devname(String type) {
        // Comparing from the literal side also copes with a null type, which falls through and is
        // returned unchanged.
        if ("1".equals(type)) {
            return getResources().getString(R.string.app_namerain);
        } else if ("2".equals(type)) {
            return getResources().getString(R.string.app_namevn);
        }
        return type;
    }

    //clear tables
    private void clearbasicpreset() {
        helper_preset = new SysDbPreset(P24BasicPresetManagement.this);
        sql_preset = helper_preset.getWritableDatabase();
        // There is no WHERE clause, so presets of both device types go, along with every step row
        // in bpresetpat.
        sql_preset.execSQL("DELETE FROM bpreset");
        sql_preset.execSQL("DELETE FROM bpresetpat");
        sql_preset.close();
    }
}

package com.nortatra.mandalastar;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Saves every library result of a multi-scan in one go. P19MultiScanResult starts it with devtype
 * and formattedDate. It lists each temp_presets row not saved yet ("Unsave", as P18MultipleScan
 * writes it) with the number of its marked patterns: those whose value reaches the sig cutoff,
 * the rows P20MultiScanResultSave shows in colour. Save asks "for this user" or "for everyone",
 * then makes one scanned preset per library, named after the library, with those patterns, marks
 * each row "Saved" and finishes back to P19.
 */
public class P30MultiScanResultALLSave extends P20MultiScanResultSave {

    /**
     * Three lists in step by index: tempids[i] is the temp_presets pre_id, names[i] its name and
     * pats[i] its marked patterns. They only line up once createscreen has finished.
     */
    private ArrayList<String> tempids = new ArrayList<>(), names = new ArrayList<>();
    private ArrayList<ArrayList<Product>> pats = new ArrayList<>();
    private ArrayList<HashMap<String, String>> maplist = new ArrayList<HashMap<String, String>>();

    @Override
    protected void createscreen() {
        setContentView(R.layout.activity_mscanresultallsave);
        Intent intent = getIntent();
        date = intent.getStringExtra("formattedDate");

        SQLiteDatabase sql_preset = new SysDbPreset(this).getWritableDatabase();
        Cursor cursor_preset = null;
        try {
            // Only rows still marked "Unsave" are listed, in pre_id order, so rows already saved
            // do not come back.
            cursor_preset = sql_preset.rawQuery("SELECT pre_id, pre_name FROM temp_presets WHERE pre_savestat=? ORDER BY pre_id", new String[]{"Unsave"});
            if (cursor_preset.moveToFirst()) {
                do {
                    tempids.add(cursor_preset.getString(0));
                    names.add(cursor_preset.getString(1));
                } while (cursor_preset.moveToNext());
            }
        } catch (SQLiteException e) {
            // On a database error the lists stay empty or partly filled. With nothing listed, save
            // shows the nopreset message.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor_preset != null) {
                cursor_preset.close();
            }
            sql_preset.close();
        }

        // Keep each library's marked patterns; a library with none gives no preset
        for (int i = tempids.size() - 1; i >= 0; i--) {
            ArrayList<Product> all = loadpat(tempids.get(i));
            int checkcut = cutoff(all);
            ArrayList<Product> marked = new ArrayList<>();
            for (Product p : all) {
                // The value is parsed as an int, so it must be integer text. A pattern is marked
                // when its value is equal to or above the cutoff.
                if (checkcut <= Integer.parseInt(p.price)) {
                    marked.add(p);
                }
            }
            if (marked.size() == 0) {
                tempids.remove(i);
                names.remove(i);
            } else {
                // matches("") is true only for the empty string. A null or empty name is saved as
                // "Created Preset".
                if (names.get(i) == null || names.get(i).matches("")) {
                    names.set(i, "Created Preset");
                }
                pats.add(0, marked);
            }
        }
        // This is built after the removals so that row i shows names[i] and the size of pats[i].
        for (int i = 0; i < tempids.size(); i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("pre_name", names.get(i));
            map.put("num", String.valueOf(pats.get(i).size()));
            maplist.add(map);
        }

        ListView list_view = (ListView) findViewById(R.id.listview);
        list_view.setAdapter(new SimpleAdapter(this, maplist, R.layout.row_listincludenumber,
                new String[]{"pre_name", "num"}, new int[]{R.id.list, R.id.num}));
    }

    @Override
    protected void savebutton() {
        // With nothing listed, the user-or-everyone question is never asked.
        if (tempids.size() == 0) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.nopreset), Toast.LENGTH_SHORT).show();
        } else {
            choosetosavefunc();
        }
    }

    /** Saves one preset per listed library, then finishes back to P19. */
    @Override
    protected void listsavetodb(int a) {
        SQLiteDatabase sql_preset = new SysDbPreset(this).getWritableDatabase();
        // A single database handle is used for every library. Each savepreset call gets the same
        // choice a.
        for (int i = 0; i < tempids.size(); i++) {
            savepreset(sql_preset, names.get(i), a, pats.get(i), tempids.get(i));
        }
        sql_preset.close();
        // The toast names all the presets, for example "A, B" followed by the generated text.
        Toast.makeText(getApplicationContext(), TextUtils.join(", ", names) + " " + getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
        finish();
        overridePendingTransition(R.anim.no_change, R.anim.no_change);
    }
}

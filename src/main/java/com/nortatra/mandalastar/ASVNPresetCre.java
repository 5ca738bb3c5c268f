/*
 * Keeps the preset being edited in elementlist, one map per pattern with the keys ASVNPlay's
 * adapter reads, and shows it through that shared adapter so a change needs only invalidateViews.
 * Three parallel lists (ids, names, types) hold the libraries offered, and slectlib holds the one
 * that patterns are added from. Dialogs change a row's light or time or remove it. Saving writes
 * one presets row and one presetpat row per element in list order, then returns to ASVNPreset.
 */
package com.nortatra.mandalastar;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Creates a preset of the devtype (ASVNPreset's add) or edits the one of "presetid" (its edit):
 * name, description and the patterns, each with its light and time, picked from the libraries of
 * device types 1 and 2 that the library screens list. Saving and back both return to a new
 * ASVNPreset, which finished itself before opening this screen.
 */
public class ASVNPresetCre extends AppCompatActivity {
    private int devtype, lang;
    /**
     * cuser, serverclass and liblock come from settings as strings, with "0" as the value when
     * absent; slectlib is the id of the chosen library, null until one is picked.
     */
    private String cuser, serverclass, liblock, presetid, slectlib;
    private EditText editname, editdes;
    private TextView showlib;
    private ListView list_viewcate;
    /**
     * Library ids read from liblock, left out of the offered libraries.
     */
    private final ArrayList<String> lockgarr = new ArrayList<>();
    /**
     * Entry i of myListop, myListname and myListtype describes the same library, so a dialog index
     * works for all three.
     */
    private final ArrayList<String> myListop = new ArrayList<>();
    private final ArrayList<String> myListname = new ArrayList<>();
    private final ArrayList<String> myListtype = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = sharedPreferences.getInt("language", 0);
        cuser = sharedPreferences.getString("userinfo", "0");
        serverclass = sharedPreferences.getString("serverclass", "0");
        liblock = sharedPreferences.getString("liblock", "0");
        // "0" means no locked list; malformed JSON keeps only the ids parsed before the error.
        if (!liblock.equals("0")) {
            try {
                JSONArray locklib = new JSONArray(liblock);
                for (int i = 0; i < locklib.length(); i++) {
                    lockgarr.add(locklib.getString(i));
                }
            } catch (Exception ignored) {
            }
        }
        SysFunc.setLang(this, lang);
        setContentView(R.layout.asvn_presetcre);

        Intent intent = getIntent();
        devtype = intent.getIntExtra("devtype", 1);
        // Null means a new preset; otherwise its fields and rows are loaded, and saving updates
        // it.
        presetid = intent.getStringExtra("presetid");

        TextView heading = findViewById(R.id.heading);
        if (devtype == 1) heading.setText(getResources().getString(R.string.app_namerain));
        else if (devtype == 2) heading.setText(getResources().getString(R.string.app_namevn));
        String username = SysFunc.getusername(this, cuser);
        if (username != null && !username.isEmpty()) {
            ((TextView) findViewById(R.id.user)).setText(username);
        }
        editname = findViewById(R.id.editname);
        editdes = findViewById(R.id.editdes);
        showlib = findViewById(R.id.libraryshow);
        list_viewcate = findViewById(R.id.listview);

        // Libraries first, then the preset's rows, then the adapter, so the loaded rows appear on
        // the first draw.
        datalisting();
        if (presetid != null) {
            loadpreset();
        }
        listviewcre();

        ImageButton changebtn = findViewById(R.id.changebtn);
        // The dialog lists myListname, so which is also the index into myListop.
        changebtn.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.lib))
                .setItems(myListname.toArray(new CharSequence[0]), (dialog, which) -> picklib(which))
                .show());
        ImageButton addbtn = findViewById(R.id.addbtn);
        addbtn.setOnClickListener(v -> choosefromlib());
        ImageButton savebtn = findViewById(R.id.imageButton2);
        savebtn.setOnClickListener(v -> choosetosave());
        ImageButton backbtn = findViewById(R.id.imageButton1);
        backbtn.setOnClickListener(v -> backtolist());
    }

    /** The libraries of types 1 and 2 the library screens list: not locked, public or for serverclass "1". */
    private void datalisting() {
        try (SysDbHelperLibrary dbhelper = new SysDbHelperLibrary(this);
             SQLiteDatabase db = dbhelper.getWritableDatabase();
             Cursor res = db.rawQuery("SELECT * FROM library Where lib_type = ? OR lib_type = ? ORDER BY lib_type", new String[]{"1", "2"})) {
            while (res.moveToNext()) {
                // Column 0 is the library id, 1 its access code and 2 its type.
                String id = res.getString(0);
                String access = res.getString(1);
                // Access "1" is offered to all, and "2" only when serverclass is "1"; locked ids
                // are skipped either way.
                if (!lockgarr.contains(id) && (access.equals("1") || (access.equals("2") && serverclass.equals("1")))) {
                    myListop.add(id);
                    myListtype.add(res.getString(2));
                    myListname.add(SysFunc.getlibname(this, lang, id));
                }
            }
        } catch (Exception ignored) {
        }
        // the first library of this devtype's own type is shown first
        int first = myListtype.indexOf(String.valueOf(devtype));
        // No library of this devtype's type falls back to the first listed; with none at all
        // slectlib stays null.
        if (first < 0 && !myListop.isEmpty()) first = 0;
        if (first >= 0) picklib(first);
    }

    private void picklib(int which) {
        slectlib = myListop.get(which);
        showlib.setText(myListname.get(which));
    }

    /** The library's available patterns; a tap adds one with light 1 for 0 : 3. */
    private void choosefromlib() {
        // With no library picked, the add button does nothing.
        if (slectlib == null) return;
        final ArrayList<String> patid = new ArrayList<>();
        final ArrayList<String> patname = new ArrayList<>();
        try (SysDbHelperLibrary dbhelper = new SysDbHelperLibrary(this);
             SQLiteDatabase db = dbhelper.getWritableDatabase();
             Cursor res = db.rawQuery("SELECT * FROM pattern Where lib_id like ?", new String[]{slectlib})) {
            while (res.moveToNext()) {
                // Only patterns whose column 3 is "1" are offered.
                if ("1".equals(res.getString(3))) {
                    patid.add(res.getString(0));
                    patname.add(SysFunc.getpatname(this, lang, res.getString(0)));
                }
            }
        } catch (Exception ignored) {
        }
        new AlertDialog.Builder(this)
                .setTitle(showlib.getText())
                .setItems(patname.toArray(new CharSequence[0]), (dialog, which) -> {
                    // New rows start with light 1 and 0 minutes 3 seconds; the user edits them
                    // from the row's menu.
                    addelement(patid.get(which), "1", "0", "3");
                    list_viewcate.invalidateViews();
                })
                .show();
    }

    private void addelement(String id, String laser, String min, String sec) {
        HashMap<String, String> map = new HashMap<>();
        map.put("element_id", id);
        map.put("element_laser", laser);
        map.put("element_min", min);
        map.put("element_sec", sec);
        elementlist.add(map);
    }

    private void loadpreset() {
        try (SysDbPreset dbp = new SysDbPreset(this);
             SQLiteDatabase db = dbp.getWritableDatabase()) {
            // Column 3 of presets is the name and column 4 the description.
            try (Cursor cursor = db.rawQuery("SELECT * FROM presets where pre_id=?", new String[]{presetid})) {
                if (cursor.moveToFirst()) {
                    editname.setText(cursor.getString(3));
                    editdes.setText(cursor.getString(4));
                }
            }
            try (Cursor cursor = db.rawQuery("SELECT * FROM presetpat where pre_id=?", new String[]{presetid})) {
                while (cursor.moveToNext()) {
                    // Columns 1, 2, 4 and 5 are read as in ASVNPlay's listadapter, so both screens
                    // see the same steps.
                    addelement(cursor.getString(1), cursor.getString(2), cursor.getString(4), cursor.getString(5));
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void listviewcre() {
        // The adapter holds this same list, so edits below show after invalidateViews.
        list_viewcate.setAdapter(ASVNPlay.elementadapter(this, devtype, lang, elementlist));
        // a tap on a pattern: its light, its time, or take it out
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> new AlertDialog.Builder(this)
                .setItems(new CharSequence[]{getResources().getString(R.string.lightselection),
                        getResources().getString(R.string.edit),
                        getResources().getString(R.string.del)}, (dialog, which) -> {
                    if (which == 0) {
                        chooselaser(position);
                    } else if (which == 1) {
                        choosetime(position);
                    } else {
                        // position is the tapped row, so the rows after it move up one place.
                        elementlist.remove(position);
                        list_viewcate.invalidateViews();
                    }
                })
                .show());
    }

    private void chooselaser(int position) {
        View dialogView = getLayoutInflater().inflate(R.layout.lasercolor_selector_layout, null);
        GridView gridView = dialogView.findViewById(R.id.gridViewColors);
        // Any devtype other than 1 gets the three-colour set; the order matches
        // ASVNPlay.getcolorh.
        int[] colors = devtype == 1
                ? new int[]{Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA, Color.CYAN}
                : new int[]{Color.MAGENTA, Color.BLUE, Color.RED};
        gridView.setAdapter(new ASVNLaserColorSelector(this, colors));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.lightselection))
                .setView(dialogView)
                .create();
        gridView.setOnItemClickListener((adapterView, view, index, l) -> {
            // The stored code is the tap index plus one: the third colour, green for devtype 1,
            // stores "3", which getcolorh maps back to #00ff00.
            elementlist.get(position).put("element_laser", String.valueOf(index + 1));
            list_viewcate.invalidateViews();
            dialog.dismiss();
        });
        dialog.show();
    }

    private void choosetime(int position) {
        final EditText min = new EditText(this);
        final EditText sec = new EditText(this);
        min.setInputType(InputType.TYPE_CLASS_NUMBER);
        sec.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Both fields start from the row's current values.
        min.setText(elementlist.get(position).get("element_min"));
        sec.setText(elementlist.get(position).get("element_sec"));
        LinearLayout layout = new LinearLayout(this);
        layout.addView(min, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(sec, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.edit))
                .setView(layout)
                .setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
                    try {
                        // Parsing and turning back to text stores a plain number, so "007" becomes
                        // "7"; an empty or non-numeric field throws and shows the snackbar. The
                        // minute is stored before the second is parsed, so an invalid second still
                        // leaves a valid new minute in place.
                        elementlist.get(position).put("element_min", String.valueOf(Integer.parseInt(min.getText().toString())));
                        elementlist.get(position).put("element_sec", String.valueOf(Integer.parseInt(sec.getText().toString())));
                        list_viewcate.invalidateViews();
                    } catch (NumberFormatException e) {
                        SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
                    }
                })
                .setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.cancel())
                .show();
    }

    private void choosetosave() {
        // A name and at least one pattern are required before the save choice is offered.
        if (editname.getText().toString().isEmpty()) {
            SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.presetname));
        } else if (elementlist.isEmpty()) {
            SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.plzselectitem));
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.presetsaveselect))
                    .setItems(new CharSequence[]{getResources().getString(R.string.saveforuser),
                            getResources().getString(R.string.saveforeveryone)}, (dialog, which) -> listsavetodb(which == 0))
                    .show();
        }
    }

    /** Saves for this user (temp1 = userinfo) or for everyone (no owner); an edit keeps its pre_id. */
    private void listsavetodb(boolean foruser) {
        try (SysDbPreset dbHelper = new SysDbPreset(this);
             SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            // pre_scan 0 marks a preset built here; ASVNPlay's rawinfo path does not read this
            // table.
            ContentValues cv = new ContentValues();
            cv.put("pre_type", String.valueOf(devtype));
            cv.put("pre_scan", "0");
            cv.put("pre_name", editname.getText().toString());
            cv.put("pre_des", editdes.getText().toString());
            // Day-month-year hours:minutes, formatted with the English locale.
            cv.put("pre_date", new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH).format(Calendar.getInstance().getTime()));
            if (foruser) cv.put("temp1", cuser);
            else cv.putNull("temp1");
            String id = presetid;
            if (id == null) {
                // insert returns the new row id, and the pattern rows below use it as their
                // pre_id.
                id = String.valueOf(db.insert("presets", null, cv));
            } else {
                db.update("presets", cv, "pre_id = ?", new String[]{id});
                // The old rows are deleted and all rows re-inserted, so edits, removals and the
                // order of the list all carry over.
                db.delete("presetpat", "pre_id = ?", new String[]{id});
            }
            for (HashMap<String, String> item : elementlist) {
                ContentValues cvpat = new ContentValues();
                cvpat.put("pre_id", id);
                cvpat.put("prepat_patid", item.get("element_id"));
                cvpat.put("prepat_laser", item.get("element_laser"));
                cvpat.put("prepat_scan", 0);
                cvpat.put("prepat_min", item.get("element_min"));
                cvpat.put("prepat_sec", item.get("element_sec"));
                db.insert("presetpat", null, cvpat);
            }
        }
        // Runs after the database is closed, on the new and the edited path alike.
        backtolist();
    }

    private void backtolist() {
        // This screen closes and a fresh ASVNPreset opens for the same devtype, so its list is
        // read again.
        finish();
        Intent go = new Intent(this, ASVNPreset.class);
        go.putExtra("devtype", devtype);
        startActivity(go);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backtolist();
            // Returning true consumes the key, so back goes only through backtolist.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

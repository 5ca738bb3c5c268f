/*
 * Keeps the preset being built as an in-memory list of maps (pattern id, display name, frequency,
 * minutes, seconds) and writes that list to the preset database on save. In edit mode the stored
 * pattern rows are loaded into the list before the adapter is made. Adding goes through three
 * dialogs in order (library, pattern, time), and a tap on a row reuses the time dialog for that
 * row. Every change to the list is followed by notifyDataSetChanged, because the adapter reads the
 * list directly. Saving replaces the preset's pattern rows with the list as it stands and returns
 * to VSPreset.
 */
package com.nortatra.mandalastar;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Creates a V-Shield program preset, or edits the one named by "presetid" (both opened by
 * VSPreset, which finishes itself first, so save and back open VSPreset again). Add picks a
 * type-4 library, one of its patterns and the pattern's minutes and seconds; a tap on a row
 * changes its time, a long press removes it. Saved as VSScanResult saves a scan: a presets row of
 * type "91" for the user, and per element a presetpat row with pattern id, minutes, seconds and
 * the frequency in temp2.
 */
public class VSPresetCreate extends AppCompatActivity {
    /**
     * Read once in onCreate: lang picks the language of pattern names, cuser goes into temp1 of a
     * new preset, serverclass and liblock filter the library dialog, and presetid stays null when
     * a new preset is being made.
     */
    private int lang;
    private String cuser, serverclass, liblock, presetid;
    private EditText prename;
    private SimpleAdapter adapter;
    /**
     * ListView positions are indexes into this list, so each add, set or remove goes through it
     * and is followed by a notify on the adapter.
     */
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences setting = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        lang = setting.getInt("language", 0);
        cuser = setting.getString("userinfo", "0");
        serverclass = setting.getString("serverclass", "0");
        liblock = setting.getString("liblock", "0");
        // Called before setContentView, so the layout is inflated after the language is applied.
        SysFunc.setLang(this, lang);
        setContentView(R.layout.vs_presetcreate);

        TextView user = findViewById(R.id.user);
        // If the user name lookup fails or is empty, the layout's own text stays.
        try {
            String username = SysFunc.getusername(this, cuser);
            if (username != null && !username.isEmpty()) {
                user.setText(username);
            }
        } catch (Exception ignored) {
        }

        prename = findViewById(R.id.presetname);
        presetid = getIntent().getStringExtra("presetid");
        // The list is filled before listviewcre runs, so the first draw already shows the stored
        // elements.
        if (presetid != null) {
            prename.setText(SysFunc.getpresetname(this, presetid));
            try (SysDbPreset helper = new SysDbPreset(this);
                 SQLiteDatabase db = helper.getWritableDatabase();
                 Cursor cursor = db.rawQuery("SELECT * FROM presetpat where pre_id=?", new String[]{presetid})) {
                while (cursor.moveToNext()) {
                    // Columns follow the presetpat layout (1 pattern id, 7 the frequency kept in
                    // temp2, 4 minutes, 5 seconds), the same ones VSUpload reads; position -1
                    // appends in row order.
                    addelement(-1, cursor.getString(1), cursor.getString(7), cursor.getString(4), cursor.getString(5));
                }
            } catch (Exception ignored) {
            }
        }
        // Must run before any dialog can call settime, since settime notifies the adapter made
        // here.
        listviewcre();

        ImageButton addbtn = findViewById(R.id.addbtn);
        addbtn.setOnClickListener(v -> chooselib());
        ImageButton savebtn = findViewById(R.id.savebtn);
        savebtn.setOnClickListener(v -> savepreset());
        ImageButton back = findViewById(R.id.imageButton1);
        back.setOnClickListener(v -> backtopreset());
    }

    /** Sets the element at position, or adds one when position is -1. */
    private void addelement(int position, String patid, String freq, String min, String sec) {
        // A new map is built each time, so editing a row replaces its map rather than changing one
        // in place.
        HashMap<String, String> hm = new HashMap<>();
        hm.put("patid", patid);
        // The shown name is the pattern name plus the frequency, e.g. frequency "7.83" is shown as
        // "name (7.83 Hz)".
        hm.put("patname", SysFunc.getpatname(this, lang, patid) + " (" + freq + " Hz)");
        hm.put("patfreq", freq);
        hm.put("min", min);
        hm.put("sec", sec);
        // -1 comes from loading and from the pattern dialog; a tap on a row passes that row's
        // index, which replaces it.
        if (position < 0) {
            elementlist.add(hm);
        } else {
            elementlist.set(position, hm);
        }
    }

    private void listviewcre() {
        ListView listview = findViewById(R.id.listview);
        adapter = new SimpleAdapter(this, elementlist, R.layout.item_lasernumber,
                new String[]{"patname", "min"}, new int[]{R.id.list, R.id.num}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A row view is inflated only when none is given for reuse; both texts are set on
                // every call, so a reused view never keeps an old element. With min "1" and sec
                // "0" the time reads "1 : 0".
                if (convertView == null) {
                    convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_lasernumber, null);
                }
                TextView name = convertView.findViewById(R.id.list);
                TextView time = convertView.findViewById(R.id.num);
                name.setText(elementlist.get(position).get("patname"));
                time.setText(elementlist.get(position).get("min") + " : " + elementlist.get(position).get("sec"));
                return convertView;
            }
        };
        listview.setAdapter(adapter);
        listview.setOnItemClickListener((parent, view, position, id) -> {
            HashMap<String, String> element = elementlist.get(position);
            // The dialog opens with the element's current minutes and seconds, and OK writes back
            // to the same position.
            settime(position, element.get("patid"), element.get("patfreq"), element.get("min"), element.get("sec"));
        });
        listview.setOnItemLongClickListener((parent, view, position, id) -> {
            // A long press removes the row at once with no confirmation; returning true consumes
            // the press so the tap listener does not also fire.
            elementlist.remove(position);
            adapter.notifyDataSetChanged();
            return true;
        });
    }

    /** The title of this screen's dialogs, also used by VSLibrary, VSScanResult and ASVNScanResult. */
    static TextView dialogtitle(Context context, String text) {
        TextView title = new TextView(context);
        title.setText(text);
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20F);
        title.setTypeface(null, Typeface.BOLD);
        // The icon is scaled to 50 by 50 pixels and placed left of the title text.
        Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.icostellar)).getBitmap();
        title.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true)), null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundColor(Color.parseColor("#353943"));
        return title;
    }

    /** The type-4 libraries VSMainLibrary lists: flag "1", or "2" when serverclass is "1", none in liblock. */
    private void chooselib() {
        ArrayList<String> libid = new ArrayList<>();
        ArrayList<String> libname = new ArrayList<>();
        // Fills libid and libname in parallel, so the chosen index names the same library in both
        // lists.
        VSLibrary.typefourlibs(this, lang, serverclass, liblock, libid, libname);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(dialogtitle(this, getResources().getString(R.string.lib)));
        builder.setItems(libname.toArray(new CharSequence[0]), (dialog, which) -> choosepattern(libid.get(which), libname.get(which)));
        builder.show();
    }

    private void choosepattern(String libid, String libname) {
        ArrayList<String> patid = new ArrayList<>();
        ArrayList<String> patfreq = new ArrayList<>();
        ArrayList<String> patname = new ArrayList<>();
        try (SysDbHelperLibrary helper = new SysDbHelperLibrary(this);
             SQLiteDatabase db = helper.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM pattern Where lib_id like ?", new String[]{libid})) {
            while (cursor.moveToNext()) {
                // Only patterns with "1" in column 3 are offered; column 0 is the id and column 5
                // the frequency, and the three lists are appended together so one index fits all.
                if (cursor.getString(3).equals("1")) {
                    patid.add(cursor.getString(0));
                    patfreq.add(cursor.getString(5));
                    patname.add(SysFunc.getpatname(this, lang, cursor.getString(0)) + " (" + cursor.getString(5) + " Hz)");
                }
            }
        } catch (Exception ignored) {
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(dialogtitle(this, libname));
        // A new element starts at 1 minute 0 seconds and enters the time dialog with position -1,
        // so OK appends it.
        builder.setItems(patname.toArray(new CharSequence[0]), (dialog, which) -> settime(-1, patid.get(which), patfreq.get(which), "1", "0"));
        builder.show();
    }

    /** Minutes and seconds of an element (whole numbers, empty counts as 0); OK adds or sets it. */
    private void settime(int position, String patid, String freq, String min, String sec) {
        View view = LayoutInflater.from(this).inflate(R.layout.row_listincludedoubleedittext, null);
        TextView topic = view.findViewById(R.id.TOPIC);
        topic.setText(SysFunc.getpatname(this, lang, patid) + " (" + freq + " Hz)");
        EditText editmin = view.findViewById(R.id.min);
        EditText editsec = view.findViewById(R.id.sec);
        editmin.setText(min);
        editsec.setText(sec);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(dialogtitle(this, getResources().getString(R.string.preset)));
        builder.setView(view);
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            // A blank field counts as 0, so blank minutes with "45" seconds saves as "0" and "45".
            String newmin = editmin.getText().toString().isEmpty() ? "0" : editmin.getText().toString();
            String newsec = editsec.getText().toString().isEmpty() ? "0" : editsec.getText().toString();
            // Each field must be one to three digits (0 to 999); minus signs, decimals or more
            // digits leave the list unchanged and show a message. parseInt drops leading zeros, so
            // "007" is stored as "7".
            if (newmin.matches("^\\d{1,3}$") && newsec.matches("^\\d{1,3}$")) {
                addelement(position, patid, freq, String.valueOf(Integer.parseInt(newmin)), String.valueOf(Integer.parseInt(newsec)));
                adapter.notifyDataSetChanged();
            } else {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /** A new preset is inserted; an edited one keeps its row, takes the new name and new elements. */
    private void savepreset() {
        // With no elements nothing is written and the screen stays open.
        if (elementlist.isEmpty()) {
            SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.plzselectitem));
            return;
        }
        String name = prename.getText().toString();
        if (name.isEmpty()) {
            // A blank name saves under the preset string as the name.
            name = getResources().getString(R.string.preset);
        }
        try (SysDbPreset helper = new SysDbPreset(this); SQLiteDatabase db = helper.getWritableDatabase()) {
            ContentValues preset = new ContentValues();
            preset.put("pre_name", name);
            String preid;
            if (presetid == null) {
                // Type "91" marks a V-Shield program preset, and pre_scan "0" since it does not
                // come from a scan.
                preset.put("pre_type", "91");
                preset.put("pre_scan", "0");
                preset.put("temp1", cuser);
                // insert returns the new row id, which becomes pre_id for every pattern row below.
                preid = String.valueOf(db.insert("presets", null, preset));
            } else {
                // Editing changes only the name of the presets row; type, scan count and temp1
                // keep their stored values.
                preid = presetid;
                db.update("presets", preset, "pre_id = ?", new String[]{preid});
                // The old pattern rows are deleted and the list is inserted again, so removed,
                // changed and new elements all match what is on screen.
                db.delete("presetpat", "pre_id = ?", new String[]{preid});
            }
            // One presetpat row per element in list order; temp2 holds the frequency VSUpload
            // sends, and prepat_scan is 0.
            for (HashMap<String, String> element : elementlist) {
                ContentValues pat = new ContentValues();
                pat.put("pre_id", preid);
                pat.put("prepat_patid", element.get("patid"));
                pat.put("prepat_scan", 0);
                pat.put("prepat_min", element.get("min"));
                pat.put("prepat_sec", element.get("sec"));
                pat.put("temp2", element.get("patfreq"));
                db.insert("presetpat", null, pat);
            }
        }
        // Runs after try-with-resources has closed the database.
        backtopreset();
    }

    private void backtopreset() {
        // VSPreset is started again because it finished itself when it opened this screen.
        finish();
        startActivity(new Intent(this, VSPreset.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key, so the default back handling does not also run.
            backtopreset();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

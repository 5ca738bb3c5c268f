package com.nortatra.mandalastar;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Saves one library's multi-scan result as a scanned preset. P18MultipleScan writes the result as
 * a temp_presets row and its temp_presetpat rows; P19MultiScanResult starts this screen with
 * devtype, pre_id (the temp_presets row) and datesend. The user checks the patterns to keep, names
 * the preset (the library name by default) and saves it for this user or for everyone, as
 * P17MScanResultSaveCombine does for a combined scan. The temp_presets row is then marked
 * "Saved" and the screen finishes back to P19, which reloads its list.
 */
public class P20MultiScanResultSave extends AppCompatActivity {

    protected int devtype, lang, sig;
    protected String cuser, headval, date;
    private int checkcut = 0, allbtn = 0;
    private String pre_id;
    private CharSequence[] opt;
    private EditText nameshow_h;

    private ArrayList<Product> products = new ArrayList<>();
    private ListAdapter boxAdapter;
    private ListView lvMain;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database work below runs on the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        SharedPreferences sp = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        lang = sp.getInt("language", 0);
        // sig is a percentage, 30 by default.
        sig = sp.getInt("sig", 30);
        cuser = sp.getString("userinfo", "0");
        SysFunc.setLang(this, lang);

        Intent intent = getIntent();
        devtype = intent.getIntExtra("devtype", 1);
        opt = new CharSequence[]{getResources().getString(R.string.saveforuser), getResources().getString(R.string.saveforeveryone)};
        // Any other devtype leaves headval null, which shows an empty heading.
        if (devtype == 1) {
            headval = getResources().getString(R.string.multiscan) + ": " + getResources().getString(R.string.app_namerain);
        } else if (devtype == 2) {
            headval = getResources().getString(R.string.multiscan) + ": " + getResources().getString(R.string.app_namevn);
        }

        // createscreen sets the layout, so the heading lookup must follow it.
        createscreen();
        ((TextView) findViewById(R.id.heading)).setText(headval);

        ImageButton btn1 = (ImageButton) findViewById(R.id.imageButton1);
        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
            }
        });

        ImageButton btn2 = (ImageButton) findViewById(R.id.imageButton2);
        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                savebutton();
            }
        });
    }

    /**
     * Sets the layout and shows the result of the temp_presets row pre_id: its patterns, highest
     * count first, each with its value relative to the lowest one, coloured when the value is at or
     * above the sig cutoff.
     */
    protected void createscreen() {
        setContentView(R.layout.activity_mscanresultsave);
        Intent intent = getIntent();
        pre_id = intent.getStringExtra("pre_id");
        date = intent.getStringExtra("datesend");

        nameshow_h = (EditText) findViewById(R.id.elementcre);
        SQLiteDatabase sql_preset = new SysDbPreset(this).getWritableDatabase();
        Cursor cursor_preset = null;
        try {
            cursor_preset = sql_preset.rawQuery("SELECT pre_name FROM temp_presets WHERE pre_id=?", new String[]{pre_id});
            // Without a row the name stays empty, and the save then falls back to "Created
            // Preset".
            if (cursor_preset.moveToFirst()) {
                nameshow_h.setText(cursor_preset.getString(0));
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor_preset != null) {
                cursor_preset.close();
            }
            sql_preset.close();
        }

        products = loadpat(pre_id);
        // checkcut must be set before the adapter draws any row.
        checkcut = cutoff(products);
        boxAdapter = new ListAdapter(this, products);
        lvMain = (ListView) findViewById(R.id.listview);
        lvMain.setAdapter(boxAdapter);

        // Size the list to show all rows at once (it sits in a ScrollView)
        int totalHeight = lvMain.getPaddingTop() + lvMain.getPaddingBottom();
        for (int i = 0; i < boxAdapter.getCount(); i++) {
            View listItem = boxAdapter.getView(i, null, lvMain);
            // A row without layout params gets WRAP_CONTENT so that measure gives its natural
            // size.
            if (listItem instanceof ViewGroup)
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // measure(0, 0) is UNSPECIFIED on both axes.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = lvMain.getLayoutParams();
        // n rows have n-1 dividers between them.
        params.height = totalHeight + (lvMain.getDividerHeight() * (lvMain.getCount() - 1));
        lvMain.requestLayout();

        Button btn = (Button) findViewById(R.id.selectall);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // allbtn toggles the button between checking all rows and clearing them.
                for (Product p : products) {
                    // The toggle ignores single checks made in between: after a check-all, the
                    // next tap always clears.
                    p.box = (allbtn == 0);
                }
                allbtn = (allbtn == 0) ? 1 : 0;
                boxAdapter.notifyDataSetChanged();
            }
        });
    }

    protected void savebutton() {
        // At least one row must be checked before the save choice appears.
        if (boxAdapter.getBox().size() == 0) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
        } else {
            choosetosavefunc();
        }
    }

    protected void choosetosavefunc() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.presetsaveselect));
        builder.setItems(opt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Item 0 saves the preset for the current user, and item 1 saves it for everyone.
                listsavetodb(item);
            }
        });
        builder.show();
    }

    /** Saves the checked patterns, then finishes back to P19. */
    protected void listsavetodb(int a) {
        String vn = nameshow_h.getText().toString();
        // Only an exactly empty name falls back; a blank of spaces is kept.
        if (vn.matches("")) {
            vn = "Created Preset";
        }
        SQLiteDatabase sql_preset = new SysDbPreset(this).getWritableDatabase();
        // Only the checked products are saved, in list order.
        savepreset(sql_preset, vn, a, boxAdapter.getBox(), pre_id);
        sql_preset.close();
        Toast.makeText(getApplicationContext(), vn + " " + getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
        finish();
        overridePendingTransition(R.anim.no_change, R.anim.no_change);
    }

    /**
     * The temp_presetpat rows of temp_presets row tempid, highest count first. Each value is the
     * count minus the lowest count, so the last row shows 0 (as P17 shows a combined result).
     */
    protected ArrayList<Product> loadpat(String tempid) {
        ArrayList<Product> pats = new ArrayList<>();
        SQLiteDatabase sql_preset = new SysDbPreset(this).getWritableDatabase();
        Cursor cursor_preset = null;
        try {
            // The integer cast makes "10" sort above "9". The rowid keeps equal counts in insert
            // order.
            cursor_preset = sql_preset.rawQuery("SELECT prepat_patid, prepat_scan, prepat_laser FROM temp_presetpat WHERE pre_id=? ORDER BY CAST(prepat_scan AS INTEGER) DESC, rowid", new String[]{tempid});
            if (cursor_preset.moveToFirst()) {
                do {
                    pats.add(new Product(cursor_preset.getString(0), cursor_preset.getString(1), cursor_preset.getString(2)));
                } while (cursor_preset.moveToNext());
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor_preset != null) {
                cursor_preset.close();
            }
            sql_preset.close();
        }
        if (pats.size() != 0) {
            // The last row holds the lowest count. Counts 42, 30, 17 give values 25, 13, 0. Every
            // count must parse as an int.
            int a = Integer.parseInt(pats.get(pats.size() - 1).scan);
            for (Product p : pats) {
                p.price = String.valueOf(Integer.parseInt(p.scan) - a);
            }
        }
        return pats;
    }

    /** The first row's value lowered by sig percent: rows at or above it are the marked ones. */
    protected int cutoff(ArrayList<Product> pats) {
        int cut = 0;
        if (pats.size() != 0) {
            // With a top value of 25 and sig 30: 25 - 750/100 = 25 - 7 = 18, so values from 18 up
            // are marked.
            cut = Integer.parseInt(pats.get(0).price);
            cut = cut - ((cut * sig) / 100);
        }
        return cut;
    }

    /**
     * Inserts a presets row (scanned, dated date, for this user when a is 0) with one presetpat
     * row per pattern, as P17MScanResultSaveCombine saves a combined result, and marks the
     * temp_presets row tempid "Saved".
     */
    protected void savepreset(SQLiteDatabase sql_preset, String name, int a, ArrayList<Product> pats, String tempid) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("pre_type", String.valueOf(devtype));
        // "1" marks the preset as scanned.
        initialValues.put("pre_scan", "1");
        initialValues.put("pre_name", name);
        initialValues.put("pre_des", "");
        initialValues.put("pre_date", date);
        // For everyone (a = 1) temp1 stays unset.
        if (a == 0) {
            initialValues.put("temp1", cuser);
        }
        // pre_id is the INTEGER PRIMARY KEY, so the new row id is the preset id
        long lastid = sql_preset.insert("presets", null, initialValues);

        for (Product p : pats) {
            // Reduce the raw count to a single digit by repeated digit sums, at least 3 seconds
            String ligan = p.scan;
            int sum = 0;
            // A single-digit count skips the loop. For example, 987 gives 24, then 6, so 6
            // seconds; 1000 gives 1, raised to 3.
            while (ligan.length() != 1) {
                sum = 0;
                for (int j = 0; j < ligan.length(); j++) {
                    sum += Character.getNumericValue(ligan.charAt(j));
                }
                ligan = Integer.toString(sum);
            }
            String timereading = ligan;
            // Roots 1 and 2, and 0 from a count of "0", become 3, so the time is always 3 to 9
            // seconds.
            if (Integer.parseInt(timereading) < 3) {
                timereading = "3";
            }
            ContentValues patinfo = new ContentValues();
            patinfo.put("pre_id", lastid);
            patinfo.put("prepat_patid", p.name);
            patinfo.put("prepat_laser", p.laser);
            // The relative value is stored here, not the raw count.
            patinfo.put("prepat_scan", p.price);
            patinfo.put("prepat_min", 0);
            patinfo.put("prepat_sec", Integer.parseInt(timereading));
            sql_preset.insert("presetpat", null, patinfo);
        }

        ContentValues savestat = new ContentValues();
        savestat.put("pre_savestat", "Saved");
        // The "Saved" mark is what P19 shows after it reloads.
        sql_preset.update("temp_presets", savestat, "pre_id=?", new String[]{tempid});
    }

    /** The text colour of a laser code, the table of P16/P17 (P9Playmode's); white for another code. */
    private String lasercolor(String code) {
        // Null comes back for a code the table does not know.
        String color = P9Playmode.getcolor(devtype, code);
        if (color == null) {
            color = "#ffffff"; // white
        }
        return color;
    }

    private class ListAdapter extends BaseAdapter {
        Context ctx;
        LayoutInflater lInflater;
        ArrayList<Product> objects;

        ListAdapter(Context context, ArrayList<Product> products) {
            ctx = context;
            objects = products;
            lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return objects.size();
        }

        public Object getItem(int position) {
            return objects.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = lInflater.inflate(R.layout.row_checkbox, parent, false);
            }

            Product p = getProduct(position);
            TextView tv = ((TextView) view.findViewById(R.id.listname));
            tv.setText(SysFunc.getpatname(ctx, lang, p.name) + "(" + p.price + ")");
            // Rows below the cutoff stay grey.
            String color = "#4d4d4d";
            // Colour only for devtypes 1 and 2, and only at or above the cutoff.
            if (checkcut <= Integer.parseInt(p.price) && (devtype == 1 || devtype == 2)) {
                color = lasercolor(p.laser);
            }
            tv.setTextColor(Color.parseColor(color));
            CheckBox cbBuy = (CheckBox) view.findViewById(R.id.chktoscan);
            cbBuy.setVisibility(View.VISIBLE);
            // The tag is set before setChecked, so the listener that fires from setChecked writes
            // to this row's own Product.
            cbBuy.setOnCheckedChangeListener(myCheckChangList);
            cbBuy.setTag(position);
            cbBuy.setChecked(p.box);
            return view;
        }

        CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tag is the row position in objects.
                getProduct((Integer) buttonView.getTag()).box = isChecked;
            }
        };

        Product getProduct(int position) {
            return ((Product) getItem(position));
        }

        /** The checked products, in list order. */
        ArrayList<Product> getBox() {
            ArrayList<Product> box = new ArrayList<Product>();
            for (Product p : objects) {
                if (p.box) {
                    box.add(p);
                }
            }
            return box;
        }
    }

    /** One pattern of a result: id, raw count, laser code, relative value, checked. */
    static class Product {
        /**
         * price holds the relative value as text; scan holds the raw count.
         */
        String name, scan, laser, price;
        boolean box;

        Product(String productName, String productScan, String productLaser) {
            name = productName;
            scan = productScan;
            laser = productLaser;
            // Rows start unchecked.
            box = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This closes without animation, as the back button does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.no_change, R.anim.no_change);
        }
        return super.onKeyDown(keyCode, event);
    }
}

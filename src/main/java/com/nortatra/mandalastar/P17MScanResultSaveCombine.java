/*
 * Shows a list of scan results passed in through the intent, lets the user tick rows, and saves
 * the ticked rows as a new preset in the preset database. onCreate reads the settings and intent
 * extras and builds one Product per result, holding its value relative to the last entry. It then
 * sizes the list to fit every row and wires the select-all, back and save buttons. Save gathers
 * the ticked Products and asks whether the preset is for the current user or for everyone.
 * listsavetodb writes one presets row and one presetpat row per ticked item, while ListAdapter
 * colours strong rows and fetches their display names through getname.
 */
package com.nortatra.mandalastar;

import android.app.AlertDialog;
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
import java.util.Arrays;
import java.util.Locale;

public class P17MScanResultSaveCombine extends AppCompatActivity {
    private CheckBox cbBuy;

    /**
     * devtype picks the heading text and the colour map in getView, and sig is a percentage used
     * to lower the colouring threshold.
     */
    private int devtype, startIndex, scanoption, levelscan, sig;
    /**
     * checkcut is the minimum relative value a row needs to be coloured, and allbtn records
     * whether the next select-all press ticks (0) or clears (1) every row.
     */
    private int checkcut = 0, allbtn = 0, lang;
    /**
     * ransf, ranidex and lcolors are parallel intent arrays that share an index: result id, raw
     * value and colour code. listchecked and listcheckedindex are filled only when Save is
     * pressed.
     */
    private String[] listchecked, listcheckedindex, ransf, ranidex, lcolors;
    private String cuser, headval, date;
    private ArrayList<String> checkindex = new ArrayList<>();
    /**
     * Dialog entries whose index (0 for the current user, 1 for everyone) is passed straight to
     * listsavetodb.
     */
    private CharSequence[] opt;
    private EditText nameshow_h;

    private ArrayList<Product> products = new ArrayList<>();

    private ListAdapter boxAdapter;

    private ListView lvMain;
    private ArrayList<String> checklist = new ArrayList<>(), checklistindex = new ArrayList<>();

    private SysDbPreset helper_preset;
    private SysDbHelperLibrary helper_library;
    private SQLiteDatabase sql_preset, sql_library;
    private Cursor cursor_preset, cursor_library;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        SharedPreferences sp = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // lang chooses both the locale below and which name column getname reads.
        lang = sp.getInt("language", 0);
        scanoption = sp.getInt("scanoption", 0);
        levelscan = sp.getInt("levelscan", 0);
        sig = sp.getInt("sig", 30);
        cuser = sp.getString("userinfo", "0");
        Configuration config = new Configuration();
        // A lang outside 0 to 7 leaves config.locale unset.
        if (lang == 0) {
            config.locale = Locale.ENGLISH;
        } else if (lang == 1) {
            config.locale = Locale.CHINESE;
        } else if (lang == 2) {
            config.locale = Locale.JAPANESE;
        } else if (lang == 3) {
            config.locale = new Locale("ru", "RU");
        } else if (lang == 4) {
            config.locale = new Locale("hu", "HU");
        } else if (lang == 5) {
            config.locale = new Locale("zh", "TW");
        } else if (lang == 6) {
            config.locale = new Locale("fr", "FR");
        } else if (lang == 7) {
            config.locale = new Locale("de", "DE");
        }
        // Applied before setContentView so the inflated layout and the strings read below use the
        // chosen language.
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_mscanresultsave);

        Intent intent = getIntent();
        devtype = intent.getIntExtra("devtype", 1);
        ransf = intent.getStringArrayExtra("ransf");
        ranidex = intent.getStringArrayExtra("ranidex");
        lcolors = intent.getStringArrayExtra("lcolors");
        startIndex = intent.getIntExtra("i", 1);
        date = intent.getStringExtra("date");
        opt = new CharSequence[]{getResources().getString(R.string.saveforuser), getResources().getString(R.string.saveforeveryone)};

        TextView lb = ((TextView) findViewById(R.id.heading));
        // Any devtype other than 1 or 2 leaves headval null.
        if (devtype == 1) {
            headval = getResources().getString(R.string.combinescan) + ": " + getResources().getString(R.string.app_namerain);
        } else if (devtype == 2) {
            headval = getResources().getString(R.string.combinescan) + ": " + getResources().getString(R.string.app_namevn);
        }
        lb.setText(headval);
        // The editable field starts with the heading text, and its contents become the preset name
        // on save.
        nameshow_h = (EditText) findViewById(R.id.elementcre);
        nameshow_h.setText(headval);

        // Each value is stored relative to the last ranidex entry. For example, ranidex
        // {"50","30","20"} gives 30, 10 and 0. ranidex must hold at least as many entries as
        // ransf.
        for (int i = 0; i < ransf.length; i++) {
            int a = Integer.parseInt(ranidex[ransf.length - 1]);
            int pr = Integer.parseInt(ranidex[i]) - a;
            checkindex.add(String.valueOf(pr));
            products.add(new Product(ransf[i], String.valueOf(pr), false));
        }
        // The threshold is the first relative value minus sig percent, using integer division. For
        // example, 30 with sig 30 gives 30 - 900/100 = 21.
        if (ranidex.length != 0) {
            checkcut = Integer.parseInt(checkindex.get(0).toString());
            checkcut = checkcut - ((checkcut * sig) / 100);
        }
        boxAdapter = new ListAdapter(this, products);
        lvMain = (ListView) findViewById(R.id.listview);
        lvMain.setAdapter(boxAdapter);

        // Size the list to show all rows at once
        int totalHeight = lvMain.getPaddingTop() + lvMain.getPaddingBottom();
        // Each row is built and measured with unspecified size specs, and the heights are summed
        // so the list can be made tall enough that it never scrolls.
        for (int i = 0; i < boxAdapter.getCount(); i++) {
            View listItem = boxAdapter.getView(i, null, lvMain);
            if (listItem instanceof ViewGroup)
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = lvMain.getLayoutParams();
        // Adds one divider between each pair of rows, so count - 1 dividers in all.
        params.height = totalHeight + (lvMain.getDividerHeight() * (lvMain.getCount() - 1));
        lvMain.requestLayout();

        Button btn = (Button) findViewById(R.id.selectall);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each press flips allbtn, so presses alternate between ticking every row and
                // clearing every row.
                if (allbtn == 0) {
                    int itemsCount = lvMain.getAdapter().getCount();
                    for (int i = 0; i < itemsCount; i++) {
                        // Each Product's box flag is set directly, as in P14, so rows without a
                        // view are covered too.
                        products.get(i).box = true;
                    }
                    // Redrawing the rows makes the checkboxes pick up the changed flags.
                    boxAdapter.notifyDataSetChanged();
                    allbtn = 1;
                } else {
                    int itemsCount = lvMain.getAdapter().getCount();
                    for (int i = 0; i < itemsCount; i++) {
                        products.get(i).box = false;
                    }
                    boxAdapter.notifyDataSetChanged();
                    allbtn = 0;
                }
            }
        });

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
                // getBox already returns only ticked Products, so the p.box test below keeps the
                // same set.
                ArrayList<Product> box = boxAdapter.getBox();
                // The lists are cleared first and then filled with the current matches. The
                // string arrays are then built from whatever those lists hold at this point.
                checklist.clear();
                checklistindex.clear();
                for (Product p : box) {
                    if (p.box) {
                        checklist.add(p.name);
                        checklistindex.add(p.price);
                    }
                }
                // With nothing ticked, only a toast is shown and no dialog opens.
                if (checklist.size() == 0) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // The two arrays stay parallel: listchecked holds result ids and
                    // listcheckedindex holds the matching relative values.
                    listchecked = checklist.toArray(new String[0]);
                    listcheckedindex = checklistindex.toArray(new String[0]);
                    choosetosavefunc();
                }
            }
        });

    }

    /**
     * Shows a list dialog whose chosen index becomes the save mode. Dismissing the dialog saves
     * nothing.
     */
    private void choosetosavefunc() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.presetsaveselect));
        builder.setItems(opt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    listsavetodb(0);
                } else if (item == 1) {
                    listsavetodb(1);
                }
            }
        });
        builder.show();
    }

    /**
     * Mode 0 stores cuser in temp1, tying the preset to the current user, while mode 1 leaves
     * temp1 unset. After writing its rows the method closes the database and finishes the
     * activity.
     */
    private void listsavetodb(int a) {
        helper_preset = new SysDbPreset(this);
        sql_preset = helper_preset.getWritableDatabase();
        String vn = nameshow_h.getText().toString();
        // An empty name field falls back to a fixed default name.
        if (vn.matches("")) {
            vn = "Created Preset";
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put("pre_type", String.valueOf(devtype));
        initialValues.put("pre_scan", "1");
        initialValues.put("pre_name", vn);
        initialValues.put("pre_des", "");
        initialValues.put("pre_date", date);
        if (a == 0) {
            initialValues.put("temp1", cuser);
        }
        sql_preset.insert("presets", null, initialValues);

        // Id of the last preset row, i.e. the one just inserted
        int lastid = 0;
        try {
            // Walks every presets row and keeps column 0 of the row returned last. The query has
            // no ORDER BY, so it relies on SQLite's natural row order, and if the query throws,
            // lastid stays 0.
            cursor_preset = sql_preset.rawQuery("SELECT * FROM " + "presets", null);
            cursor_preset.moveToFirst();
            if (cursor_preset != null) {
                if (cursor_preset.moveToFirst()) {
                    do {
                        lastid = cursor_preset.getInt(0);
                    } while (cursor_preset.moveToNext());
                }
            }
        } catch (SQLiteException se) {
        }

        for (int i = 0; i < listchecked.length; i++) {
            ContentValues patinfo = new ContentValues();
            patinfo.put("pre_id", lastid);
            patinfo.put("prepat_patid", listchecked[i]);
            // Finds the first position in ransf that matches the ticked id, and uses it to read
            // that id's raw value and colour code.
            int a1 = Arrays.asList(ransf).indexOf(listchecked[i]);
            String ligan = ranidex[a1];
            // Reduce to a single digit by repeated digit sums
            int sum = 0;
            // Repeated digit sums of the raw value, not the relative one. For example, "58" gives
            // 13 and then 4, and a one-character value skips the loop.
            while (ligan.length() != 1) {
                sum = 0;
                for (int j = 0; j < ligan.length(); j++) {
                    sum += Character.getNumericValue(ligan.charAt(j));
                }
                ligan = Integer.toString(sum);
            }
            String timereading = ligan;
            // Values 0 to 2 are raised to 3, so the stored seconds always fall between 3 and 9.
            if (Integer.parseInt(timereading) < 3) {
                timereading = "3";
            }

            patinfo.put("prepat_laser", lcolors[a1]);
            // The scan column receives the relative value shown in the list, not the raw value.
            patinfo.put("prepat_scan", listcheckedindex[i]);
            patinfo.put("prepat_min", 0);
            patinfo.put("prepat_sec", Integer.parseInt(timereading));
            sql_preset.insert("presetpat", null, patinfo);
        }
        // Closed before the toast and finish, after every presetpat row has been inserted.
        sql_preset.close();
        Toast toast = Toast.makeText(getApplicationContext(), vn + getResources().getString(R.string.generated), Toast.LENGTH_SHORT);
        toast.show();
        finish();
        overridePendingTransition(R.anim.no_change, R.anim.no_change);
    }

    /**
     * Keeps a reference to the activity's products list, so checkbox changes made here are the
     * same flags the select-all and save handlers read.
     */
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

        /**
         * Recycles convertView when given one, so each bind resets every visible property: text,
         * colour and checkbox state.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = lInflater.inflate(R.layout.row_checkbox, parent, false);
            }

            Product p = getProduct(position);
            TextView tv = ((TextView) view.findViewById(R.id.listname));
            // Runs a library database query on every row bind. The text is shown as "name(value)",
            // and a null name appears as "null".
            String a = getname(p.name);
            String b = p.price;
            tv.setText(a + "(" + b + ")");
            // Grey is set first so a recycled view never keeps a colour from an earlier row.
            String color = "#4d4d4d"; // default
            tv.setTextColor(Color.parseColor(color));
            int kl = Integer.parseInt(b);
            // Only rows at or above the threshold are coloured. For example, with checkcut 21, a
            // value of 30 is coloured and a value of 10 stays grey.
            if (checkcut <= kl) {
                if (devtype == 1) {
                    // Colour codes are read by list position, which matches the Product position
                    // because both come from the same index order.
                    if (lcolors[position].equals("1")) {
                        color = "#ffffff"; // white
                    } else if (lcolors[position].equals("2")) {
                        color = "#ff0000"; // red
                    } else if (lcolors[position].equals("3")) {
                        color = "#00ff00"; // green
                    } else if (lcolors[position].equals("4")) {
                        color = "#0000ff"; // blue
                    } else if (lcolors[position].equals("5")) {
                        color = "#ffff00"; // yellow
                    } else if (lcolors[position].equals("6")) {
                        color = "#ff00ff"; // pink
                    } else if (lcolors[position].equals("7")) {
                        color = "#00ffff"; // cyan
                    } else {
                        color = "#ffffff"; // white
                    }
                    tv.setTextColor(Color.parseColor(color));
                } else if (devtype == 2) {
                    // Device type 2 uses its own three-code map, and any other code shows white.
                    if (lcolors[position].equals("1")) {
                        color = "#ff00ff"; // pink
                    } else if (lcolors[position].equals("2")) {
                        color = "#0000ff"; // blue
                    } else if (lcolors[position].equals("3")) {
                        color = "#ff0000"; // red
                    } else {
                        color = "#ffffff"; // white
                    }
                    tv.setTextColor(Color.parseColor(color));
                }
            }
            // cbBuy is overwritten on each bind, so after any bind it points only at the checkbox
            // bound most recently.
            cbBuy = (CheckBox) view.findViewById(R.id.chktoscan);
            cbBuy.setVisibility(View.VISIBLE);
            cbBuy.setOnCheckedChangeListener(myCheckChangList);
            // The tag is set before setChecked because setChecked can fire the listener, and a
            // stale tag from a recycled view would update the wrong Product.
            cbBuy.setTag(position);
            cbBuy.setChecked(p.box);
            return view;
        }

        CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tag holds the row position, and the callback writes the new checked state
                // back into that Product.
                getProduct((Integer) buttonView.getTag()).box = isChecked;
            }
        };

        Product getProduct(int position) {
            return ((Product) getItem(position));
        }

        /**
         * Builds a new list holding the same Product objects whose box flag is true.
         */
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

    /**
     * Holds one row: name is the result id, price is the relative value as a string, and box is
     * the ticked state.
     */
    private class Product {
        String name, price;
        boolean box;

        Product(String productName, String productPrice, boolean productBox) {
            name = productName;
            price = productPrice;
            box = productBox;
        }
    }

    /**
     * Finds pattern_name rows whose pat_id matches search and reads column 1 to 8 according to
     * lang. If several rows match, the last one wins, and null is returned when no row matches or
     * lang is outside 0 to 7. The cursor and database are closed in finally.
     */
    private String getname(String search) {
        String name = null;
        helper_library = new SysDbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            // search is used as a LIKE pattern with no added wildcards, so it matches only a whole
            // pat_id unless it contains % or _ itself.
            cursor_library = sql_library.rawQuery("SELECT * FROM " + "pattern_name" + " Where pat_id like ?", new String[]{search});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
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
            }
        } catch (SQLiteException se) {
            // On a query error, a toast is shown and null is returned.
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT);
            toast.show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }
        return name;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity without a transition animation before the event is
        // passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.no_change, R.anim.no_change);
        }
        return super.onKeyDown(keyCode, event);
    }
}

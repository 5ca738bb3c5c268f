/*
 * Shows a checklist of items passed in by the calling intent and forwards the checked ones to one
 * of two scan screens. onCreate applies the saved language, empties the temp preset tables, builds
 * one Product per incoming id and name pair, and binds them through ListAdapter, whose checkbox
 * listener writes each row's state back into its Product. The OK button sends the checked ids to
 * P18MultipleScan as "multilist". The combine button looks up every pattern row for each checked
 * id and sends their first columns to P15CombineScan as "combielement". Back, by button or key,
 * returns to P2Main.
 */
package com.nortatra.mandalastar;

import android.content.Context;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class P14MScanSelect extends AppCompatActivity {
    /**
     * This list is shared with ListAdapter, which holds the same reference, so box flags set here
     * show up in getBox and getView.
     */
    private ArrayList<Product> products = new ArrayList<P14MScanSelect.Product>();
    /**
     * Filled by combigetelement with first-column values of matching pattern rows, in checked-item
     * order, then copied into combielement.
     */
    private ArrayList<String> combielementlist = new ArrayList<String>();
    /**
     * Collects the ids of checked rows when OK or combine is pressed.
     */
    private ArrayList<String> checkeleid = new ArrayList<String>();
    /**
     * Collects display names of checked rows, only on combine.
     */
    private ArrayList<String> checkelename = new ArrayList<String>();
    private String[] acheceleid, listselectid, listselectname, acheckeleid, acheckelename,
            combielement, ranidex, ransf;
    private ListView lvMain;
    private ListAdapter boxAdapter;
    /**
     * allbtn is 0 when the next select-all press checks every row and 1 when it clears them; it
     * flips on each press.
     */
    private int sig, lang, allbtn=0, devtype, checkgrey;
    private CheckBox cbBuy;


    private SQLiteDatabase sql_preset, sql_library;
    private Cursor cursor_preset, cursor_library;
    private SysDbPreset helper_preset;
    private SysDbHelperLibrary helper_library;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        SharedPreferences inSet = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = inSet.getInt("language", 0);  //if the language is not set, assume English
        sig = inSet.getInt("sig", 45);
        Configuration config = new Configuration();
        // Values 0 to 7 each pick a locale. Any other value leaves config.locale unset.
        // updateConfiguration runs before setContentView so the layout inflates with the chosen
        // strings.
        if(lang==0)config.locale = Locale.ENGLISH;
        else if (lang==1)config.locale = Locale.CHINESE;
        else if (lang==2)config.locale = Locale.JAPANESE;
        else if (lang==3)config.locale = new Locale("ru","RU");
        else if (lang==4)config.locale = new Locale("hu","HU");
        else if (lang==5)config.locale = new Locale("zh","TW");//Chinese traditional
        else if (lang==6)config.locale = new Locale("fr","FR");
        else if (lang==7)config.locale = new Locale("de","DE");
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_mscanmultimain);

        Intent intent = getIntent();
        // devtype defaults to 1. Values 1 and 2 pick the heading text; any other value leaves the
        // layout's heading as it is. It is passed on unchanged to the next screen.
        devtype = intent.getIntExtra("devtype",1);
        ransf = intent.getStringArrayExtra("ransf");
        ranidex = intent.getStringArrayExtra("ranidex");

        // listselectname is read at the same positions as listselectid, so it must be at least as
        // long; a missing extra makes the loop below throw.
        listselectid = intent.getStringArrayExtra("listselectid");
        listselectname = intent.getStringArrayExtra("listselectname");
        TextView title = (TextView) findViewById(R.id.heading);
        if(devtype==1)title.setText(getResources().getString(R.string.mscan)+": "+getResources().getString(R.string.app_namerain));
        else if(devtype==2)title.setText(getResources().getString(R.string.mscan)+": "+getResources().getString(R.string.app_namevn));

        // Empties temp_presets and temp_presetpat each time this screen is created.
        cleartemp();


        for (int i=0;i<listselectid.length;i++){
            // The id goes in the first constructor argument, which Product stores as name, and the
            // display name goes to price.
            products.add(new Product(listselectid[i], listselectname[i], false));
        }

        boxAdapter = new ListAdapter(this, products);



        lvMain = (ListView) findViewById(R.id.listview);
        lvMain.setAdapter(boxAdapter);
        // size the list to show all rows at once
        int totalHeight = lvMain.getPaddingTop() + lvMain.getPaddingBottom();
        // Each row is inflated off-screen and measured with no constraints, so its natural height
        // is added.
        for(int i = 0; i < boxAdapter.getCount(); i++) {
            View listItem = boxAdapter.getView(i, null, lvMain);
            if (listItem instanceof ViewGroup)listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = lvMain.getLayoutParams();
        // Dividers sit only between rows. For example, 3 rows of 48 px with no padding and 1 px
        // dividers give 144 + 2 = 146 px.
        params.height = totalHeight + (lvMain.getDividerHeight() * (lvMain.getCount() - 1));
        lvMain.requestLayout();


        Button btnselect = (Button) findViewById(R.id.selectall);
        btnselect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(allbtn==0) {//to select all item
                    int allcount = lvMain.getAdapter().getCount();
                    for (int i = 0; i < allcount; i++){
                        // Each Product's box flag is set directly, so rows without a view are
                        // covered too. getBox reads that flag, not the view.
                        products.get(i).box = true;
                    }
                    // Redraws the visible rows so their checkboxes pick up the new flags.
                    boxAdapter.notifyDataSetChanged();
                    allbtn=1;
                }else{//to select no item
                    int allcount = lvMain.getAdapter().getCount();
                    for (int i = 0; i < allcount; i++){
                        products.get(i).box = false;
                    }
                    boxAdapter.notifyDataSetChanged();
                    allbtn=0;
                }
            }
        });

        ImageButton btnback = (ImageButton) findViewById(R.id.imageButton1);
        btnback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent aa = new Intent(P14MScanSelect.this, P2Main.class);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(aa);
            }
        });

        ImageButton btnok = (ImageButton) findViewById(R.id.imageButton3);
        btnok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getBox returns only the Products whose flag is true, in list order; each adds
                // its id, held in name, to checkeleid.
                ArrayList<Product> box = boxAdapter.getBox();
                for (Product p : box)
                    if (p.box)checkeleid.add(p.name);
                    int alleleid = checkeleid.size();
                // With nothing checked, a toast asks for a selection and the screen stays open.
                if(alleleid==0)Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
                else {
                    acheceleid = checkeleid.toArray(new String[0]);
                    // finish is called before startActivity so this screen leaves the back stack,
                    // and overridePendingTransition swaps in the no_change animation.
                    finish();
                    Intent aggin = new Intent(P14MScanSelect.this, P18MultipleScan.class);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    aggin.putExtra("devtype", devtype);
                    aggin.putExtra("multilist", acheceleid);
                    startActivity(aggin);
                }
            }
        });

        ImageButton btncombine = (ImageButton) findViewById(R.id.imageButton2);
        btncombine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<Product> box = boxAdapter.getBox();
                for (Product p : box)
                    if (p.box){
                        checkeleid.add(p.name);
                        checkelename.add(p.price);
                    }
                int alleleid = checkeleid.size();
                if(alleleid==0)Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
                else {
                    acheceleid = checkeleid.toArray(new String[0]);

                    // One query runs per checked id. Elements are appended in id order, and an id
                    // with no matching rows adds nothing.
                    for(int i = 0; i < acheceleid.length;i++){
                        combigetelement(acheceleid[i]);
                    }
                    combielement = combielementlist.toArray(new String[0]);


                    finish();
                    Intent aggin = new Intent(P14MScanSelect.this, P15CombineScan.class);
                    overridePendingTransition(R.anim.no_change, R.anim.no_change);
                    aggin.putExtra("devtype", devtype);
                    aggin.putExtra("combielement", combielement);
                    startActivity(aggin);
                }
            }
        });
    }

    /**
     * Queries pattern for rows whose lib_id matches lib_eleid, bound as the LIKE pattern with no
     * wildcards added, and appends column 0 of each row to combielementlist. On SQLiteException a
     * toast is shown, and rows already appended stay in the list.
     */
    private void combigetelement(String lib_eleid){
        helper_library = new SysDbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM pattern Where lib_id like ?", new String[]{String.valueOf(lib_eleid)});
            cursor_library.moveToFirst();
            // Rows are read only when the cursor exists and has a first row; an empty result
            // leaves the list unchanged.
            if (cursor_library == null || !cursor_library.moveToFirst()) ;
            else {
                do{
                    String everele = cursor_library.getString(0);
                    combielementlist.add(everele);
                }while (cursor_library.moveToNext());
            }
        }catch (SQLiteException e){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
        }
    }

    private void cleartemp(){
        helper_preset = new SysDbPreset(this);
        sql_preset = helper_preset.getWritableDatabase();
        // Both temp tables are emptied with no WHERE clause, so every row is removed.
        sql_preset.execSQL("DELETE FROM temp_presets");
        sql_preset.execSQL("DELETE FROM temp_presetpat");
        sql_preset.close();
    }
    /**
     * The back key finishes this screen and opens P2Main, as the back button does. The event is
     * still handed to the superclass afterwards, and every other key goes straight there.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent gob = new Intent(P14MScanSelect.this, P2Main.class);
            overridePendingTransition(R.anim.no_change, R.anim.no_change);
            startActivity(gob);
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * One list row. The constructor's first argument lands in name and the second in price.
     * Callers pass the id first, so name holds the id and price holds the text shown; box is the
     * checked flag.
     */
    private class Product {
        String price;
        String name;
        boolean box;

        Product(String p, String n, boolean b) {
            name = p;
            price = n;
            box = b;
        }
    }
    /**
     * Adapter over the activity's products list, using the same reference; rows are built from
     * row_checkbox.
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

        // кол-во элементов
        @Override
        public int getCount() {
            return objects.size();
        }

        // элемент по позиции
        @Override
        public Object getItem(int position) {
            return objects.get(position);
        }

        // id по позиции
        @Override
        public long getItemId(int position) {
            return position;
        }

        // пункт списка
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Only a null convertView is inflated. Recycled views are refilled below, so every
            // field shown must be reset for the new position.
            if (view == null) {
                view = lInflater.inflate(R.layout.row_checkbox, parent, false);
            }
            Product p = getProduct(position);
            TextView chknamet = (TextView) view.findViewById(R.id.listname);
            chknamet.setText(p.price);
            chknamet.setTextColor(Color.parseColor("#c8af7b"));
            // cbBuy is the activity field and ends up pointing at the last checkbox bound.
            cbBuy = (CheckBox) view.findViewById(R.id.chktoscan);
            cbBuy.setOnCheckedChangeListener(myCheckChangList);
            // The tag is set before setChecked because setChecked can fire the listener on a
            // recycled box. The listener then reads the new position and writes p.box back onto
            // its own Product, leaving the flag unchanged.
            cbBuy.setTag(position);
            cbBuy.setChecked(p.box);
            return view;
        }
        Product getProduct(int position) {
            return ((Product) getItem(position));
        }
        /**
         * Builds a new list of the checked Products in list order; an empty list means nothing is
         * checked.
         */
        ArrayList<Product> getBox() {
            ArrayList<Product> box = new ArrayList<Product>();
            for (Product p : objects) {
                if (p.box)
                    box.add(p);
            }
            return box;
        }
        // обработчик для чекбоксов
        CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tag holds the row position set in getView, so the flag goes to the Product
                // that row currently shows.
                getProduct((Integer) buttonView.getTag()).box = isChecked;
            }
        };
    }

}

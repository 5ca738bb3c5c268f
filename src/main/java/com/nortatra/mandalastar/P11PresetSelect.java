/*
 * Lists the presets of one device type that either have no owner or belong to the current user,
 * and lets the user tick any number of them. Each row is a Product whose name is the preset name
 * and whose price field carries the preset id. The adapter's shared listener adds an id to
 * checklist when its row is ticked and removes it when unticked. Next sends the ticked ids to
 * P12PlaymodeALL. Delete removes them from both preset tables after confirmation and reopens
 * P8Preset, and select-all toggles every row.
 */
package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class P11PresetSelect extends AppCompatActivity {
    // DB
    private SysDbPreset helper_preset;
    // DB
    private SQLiteDatabase sql_preset;
    private Cursor cursor_preset;
    //
    private ListView lvMain;
    private int devtype;
    /**
     * Adapter over products, created once in onCreate.
     */
    private ListAdapter boxAdapter;
    /**
     * Holds the checkbox of the row bound most recently by getView.
     */
    private CheckBox cbBuy;
    /**
     * Preset names in list order, filled in onCreate alongside products.
     */
    private ArrayList<String> elementnum = new ArrayList<>();
    private String [] listchecked; // pass to next
    private ArrayList<Product> products = new ArrayList<Product>(); // add for add product
    /**
     * Ids of ticked presets in the order they were ticked; unticking removes the first matching
     * id.
     */
    private ArrayList<String> checklist = new ArrayList<>(); // add to this when checkbox check
    /**
     * selectallpress is 0 when the next select-all press ticks everything and 1 when it unticks
     * everything; single ticks do not change it.
     */
    private int lang,selectallpress = 0;
    /**
     * Current user id from settings, "0" when none is stored; compared against each preset's owner
     * column.
     */
    private String cuser;
    @SuppressLint({"WrongViewCast", "ResourceAsColor"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        //NO auto show keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //language and user setting
        SharedPreferences setting = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = setting.getInt("language", 0);
        cuser = setting.getString("userinfo","0");

        Configuration config = new Configuration();

        if (lang == 0) config.locale = Locale.ENGLISH;
        else if (lang == 1) config.locale = Locale.CHINESE;
        else if (lang == 2) config.locale = Locale.JAPANESE;
        else if (lang == 3) config.locale = new Locale("ru", "RU");
        else if (lang == 4) config.locale = new Locale("hu", "HU");
        else if (lang == 5) config.locale = new Locale("zh", "TW");
        else if (lang == 6) config.locale = new Locale("fr", "FR");
        else if (lang == 7) config.locale = new Locale("de", "DE");


        // Applied before setContentView so the layout resolves its strings in the chosen locale.
        getResources().updateConfiguration(config,null);

        setContentView(R.layout.activity_presetselect);
        // get from intent
        Intent intent = getIntent();
        // Defaults to device type 1 when the caller sends none.
        devtype = intent.getIntExtra("devtype",1);
        // head
        TextView heading = (TextView) findViewById(R.id.heading);
        if (devtype == 1) heading.setText(getResources().getString(R.string.app_namerain));
        else if (devtype == 2) heading.setText(getResources().getString(R.string.app_namevn));
        // get data from db
        helper_preset = new SysDbPreset(this);
        sql_preset = helper_preset.getWritableDatabase();
        try {
            // Presets are filtered by type in SQL and by owner in the loop below.
            cursor_preset = sql_preset.rawQuery("SELECT * FROM presets where pre_type like " + devtype, null);
            cursor_preset.moveToFirst();

            if (cursor_preset != null) {
                if (cursor_preset.moveToFirst()) {
                    do {
                        // presets without owner, or owned by the current user
                        String val = cursor_preset.getString(6);
                        if ((val == null)||(val.isEmpty())) {
                            // Column 0 gives the id kept in Product.price and column 3 the
                            // displayed name; the owner check above reads column 6.
                            String presetid = cursor_preset.getString(0);
                            String presetname = cursor_preset.getString(3);
                            elementnum.add(presetname);
                            products.add(new Product(presetname,presetid, false));
                        }else if (val.equals(cuser)){
                            String presetid = cursor_preset.getString(0);
                            String presetname = cursor_preset.getString(3);
                            elementnum.add(presetname);
                            products.add(new Product(presetname,presetid, false));
                        }
                    } while (cursor_preset.moveToNext());
                }

            }
        }catch (SQLiteException SE) {
            // A failed query leaves the list holding the rows read so far.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_preset.close();
            sql_preset.close();
        }


        // create the adapter and list
        // создаем адаптер
        boxAdapter = new ListAdapter(this, products);
        lvMain = (ListView) findViewById(R.id.listview);

        lvMain.setAdapter(boxAdapter);

//////////////////////////// howmuch to fit in window ////////////
        int totalHeight = lvMain.getPaddingTop() + lvMain.getPaddingBottom();
        for (int i = 0; i < boxAdapter.getCount(); i++) {
            View listItem = boxAdapter.getView(i, null, lvMain);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup
                        .LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // measure(0, 0) passes MeasureSpec.UNSPECIFIED on both axes, so each row reports its
            // natural size.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = lvMain.getLayoutParams();
        params.height = totalHeight + (lvMain.getDividerHeight() * (lvMain.getCount() - 1));
        // params was changed in place, so a new layout pass is requested for the new height to
        // take effect.
        lvMain.requestLayout();
        //////////////// back//////////////
        ImageButton back = (ImageButton) findViewById(R.id.imageButton1);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back opens P8Preset again with the same device type instead of only closing this
                // screen.
                finish();
                Intent intent = new Intent(P11PresetSelect.this, P8Preset.class);
                intent.putExtra("devtype", devtype);
                overridePendingTransition(R.anim.no_change,R.anim.no_change);
                startActivity(intent);
            }
        });
        ////////////////delete//////////////
        ImageButton pdelete = (ImageButton) findViewById(R.id.imageButton5);
        pdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Snapshot of the ticked ids; the dialog takes a fresh copy again when the user
                // confirms.
                listchecked = checklist.toArray(new String[checklist.size()]);
                deletealert();
            }
        });

        ////////////////next//////////////
        ImageButton pnext = (ImageButton) findViewById(R.id.imageButton4);
        pnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // select and show
                // With nothing ticked, only a toast is shown and no screen opens.
                if (checklist.size() == 0){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
                }else {

                    listchecked = checklist.toArray(new String[checklist.size()]);
                    Intent intent = new Intent(P11PresetSelect.this, P12PlaymodeALL.class);
                    overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);

                    // The ticked ids go out as a String array under presetid, in tick order.
                    intent.putExtra ("presetid" , listchecked) ;
                    intent.putExtra("devtype",devtype);
                    startActivity(intent);
                }
            }
        });
        ////// select all /////////
        Button selectall = (Button) findViewById(R.id.selectall);
        selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ticking a row's checkbox runs the adapter's listener, which sets the product
                // flag and updates checklist; setChecked on a box already in that state runs
                // nothing, so ids are not added twice.
                if (selectallpress == 0){
                    // getChildAt covers only the rows that are attached; the others are set
                    // directly.
                    final int total  = lvMain.getAdapter().getCount();
                    for (int j = 0; j < total; j++) {
                        // Child index j is taken as list position j.
                        LinearLayout ll = (LinearLayout)lvMain.getChildAt(j);
                        if (ll == null) {
                            // A row without a view gets what its listener would set.
                            if (!products.get(j).box) checklist.add(products.get(j).price);
                            products.get(j).box = true;
                            continue;
                        }
                        CheckBox selectedCheckBox1 = (CheckBox) ll.findViewById(R.id.chktoscan);
                        selectedCheckBox1.setChecked(true);
                    }
                    selectallpress = 1;
                }else {
                    final int total  = lvMain.getAdapter().getCount();
                    for (int j = 0; j < total; j++) {
                        LinearLayout ll = (LinearLayout)lvMain.getChildAt(j);
                        if (ll == null) {
                            // Mirrors the ticking branch: the id is removed only if that product
                            // was ticked.
                            if (products.get(j).box) checklist.remove(products.get(j).price);
                            products.get(j).box = false;
                            continue;
                        }
                        CheckBox selectedCheckBox1 = (CheckBox) ll.findViewById(R.id.chktoscan);
                        selectedCheckBox1.setChecked(false);
                    }
                    selectallpress = 0;
                }
            }
        });
    }
    ///////// delete alert /////////////////
    private AlertDialog alert;
    /**
     * Asks for confirmation; only the positive button deletes, while cancel leaves checklist and
     * the ticks as they were.
     */
    private void deletealert() {
        // Build the alert
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.presetdelete));
        builder.setMessage(getResources().getString(R.string.confirmtodelete));
        builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Each ticked id is then deleted in turn through deletefun.
                listchecked = checklist.toArray(new String[checklist.size()]);
                //confirm to delete
                for (int i = 0; i < (listchecked.length); i++) {
                    deletefun(listchecked[i]);

                }
                // After deleting, this screen is replaced by P8Preset rather than refreshed in
                // place.
                finish();
                Intent intent = new Intent(P11PresetSelect.this, P8Preset.class);
                intent.putExtra("devtype", devtype);
                overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
                startActivity(intent);
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert = builder.create();
        alert.show();
    }

    /**
     * Deletes the preset row and every presetpat row with the same pre_id; a new helper and
     * database handle are taken for each id.
     */
    private void deletefun(String presetid) {
        helper_preset = new SysDbPreset(this);
        sql_preset = helper_preset.getWritableDatabase();
        try {
            sql_preset.delete("presets", "pre_id=?", new String[]{presetid});
            sql_preset.delete("presetpat", "pre_id=?", new String[]{presetid});

        }catch (SQLiteException SE) {
            // After a failure the toast is shown and deletealert's loop goes on with the next id.
            Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT).show();
        }
    }

    /////////////// KEY BACK/////////
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Same as the back button: reopens P8Preset with the current device type.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            Intent intent = new Intent(P11PresetSelect.this, P8Preset.class);
            intent.putExtra("devtype", devtype);
            overridePendingTransition(R.anim.no_change,R.anim.no_change);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Adapter over the shared products list; every row's checkbox uses one listener and finds its
     * product through the position stored in its tag.
     */
    private class ListAdapter extends BaseAdapter {
        Context ctx;
        LayoutInflater lInflater;
        ArrayList<Product> objects;

        ListAdapter(Context context, ArrayList<Product> products) {
            ctx = context;
            objects = products;
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // используем созданные, но не используемые view

            View view = convertView;
            if (view == null) {
                // A layout is inflated only when no recycled view is passed in.
                view = lInflater.inflate(R.layout.row_checkbox, parent, false);
            }

            Product p = getProduct(position);

            //display
            ((TextView) view.findViewById(R.id.listname)).setText(p.name);
            // присваиваем чекбоксу обработчик
            cbBuy = (CheckBox) view.findViewById(R.id.chktoscan);
            cbBuy.setVisibility(View.VISIBLE);
            // The listener and tag are set before setChecked, so if rebinding changes the box
            // state, the listener acts on this row's product.
            cbBuy.setOnCheckedChangeListener(myCheckChangList);
            // пересылаем номер позиции
            cbBuy.setTag(position);
            cbBuy.setChecked(p.box);
            return view;
        }

        Product getProduct(int position) {
            return ((Product) getItem(position));
        }

        // содержимое корзины
        ArrayList<Product> getBox() {
            // Collects the ticked products in list order.
            ArrayList<Product> box = new ArrayList<Product>();
            for (Product p : objects) {
                // если в корзине
                if (p.box)
                    box.add(p);
            }
            return box;
        }

        // обработчик для чекбоксов
        CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
            // Keeps the product's box flag and checklist in step with the checkbox: ticking
            // appends the id, unticking removes its first occurrence.
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // меняем данные товара (в корзине или нет)
                getProduct((Integer) buttonView.getTag()).box = isChecked;
                // add text for paly all
                if (isChecked) {
                    final Product contact = getProduct((Integer) buttonView.getTag());
                    checklist.add(contact.price);

                }else{
                    final Product contact = getProduct((Integer) buttonView.getTag());
                    checklist.remove(contact.price);
                }



            }
        };
    }



    // product class
    private class Product {
        /**
         * price carries the preset id read from column 0, and box is the row's tick state.
         */
        String name, price;
        boolean box;

        Product(String name, String price, boolean box) {

            this.name = name;
            this.price = price;
            this.box = box;
        }

    }

}

package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * The result of LAScan, LAScanBLE and LAScanDemo: the scanned patterns with their percentages and
 * durations. A tap shows the pattern's description; save stores the result as an LA program
 * preset (type "31", owner in temp1) with the frequency in prepat_laser and the colour in temp2,
 * the columns LAOnline shares.
 */
public class LAScanResult extends AppCompatActivity {

    private long totalscan;
    private int lang;
    private String cuser;

    private PopupWindow pwindo;

    private ArrayList<String> elements = new ArrayList<>();
    private ArrayList<String> elementsmin = new ArrayList<>();
    private ArrayList<String> elementssec = new ArrayList<>();
    private long[] indexlist;

    private ListView list_viewcate;
    private String savepresetname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = prefs.getInt("language", 0);
        cuser = prefs.getString("userinfo", "0");

        SysFunc.setLang(this, lang);

        setContentView(R.layout.la_scanresult);
        Intent data = getIntent();

        totalscan = data.getLongExtra("totalsc", 0);
        elements = data.getStringArrayListExtra("resultele");
        indexlist = data.getLongArrayExtra("indexkey");
        elementsmin = data.getStringArrayListExtra("min");
        elementssec = data.getStringArrayListExtra("sec");

        TextView heading = findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.app_lalchemy));

        TextView totalscnt = findViewById(R.id.totalscnt);
        totalscnt.setText(getResources().getString(R.string.scantime) + " " + totalscan);

        TextView cus = findViewById(R.id.user);
        try {
            String name_pat = SysFunc.getusername(this, cuser);
            if (name_pat != null && !name_pat.isEmpty()) {
                cus.setText(name_pat);
            }
        } catch (Exception e) {
        }

        list_viewcate = findViewById(R.id.listview);
        listviewcre();

        ImageButton save = findViewById(R.id.imageButton2);
        save.setOnClickListener(v -> savenameask());

        ImageButton back = findViewById(R.id.imageButton1);
        back.setOnClickListener(v -> finish());
    }

    /** The pattern's colour, or one derived from its frequency when it has none ("0"). */
    private String getpatcolor(String idele) {
        String clor = SysFunc.getpatcom(this, idele);
        if (clor.equals("0")) {
            clor = SysFunc.frequencyToDynamicRGB(this, getpatfreq(idele));
        }
        return clor;
    }

    /**
     * The frequency LALibrary sends for the pattern: the user's custom frequency, else the
     * pattern's own, and 998 for a pattern with neither a symbol nor a frequency.
     */
    private String getpatfreq(String idele) {
        String cusfreq = SysFunc.checkcusfreq(this, idele);
        if (cusfreq != null && !cusfreq.isEmpty()) {
            return cusfreq;
        }
        String freq = SysFunc.getpatfreq(this, idele);
        try (SysDbHelperLibrary helper = new SysDbHelperLibrary(this); SQLiteDatabase db = helper.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM pattern Where pat_id like ?", new String[]{idele})) {
            if (cursor.moveToFirst() && cursor.getString(4).equals("0") && freq.equals("0")) {
                freq = "998";
            }
        }
        return freq;
    }

    private void listviewcre() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_lasernumber, R.id.list, elements) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_lasernumber, parent, false);
                }
                TextView name = convertView.findViewById(R.id.list);
                TextView min = convertView.findViewById(R.id.num);
                name.setText(SysFunc.getpatname(LAScanResult.this, lang, elements.get(position)) + " " + indexlist[position] + "%");
                min.setText(elementsmin.get(position) + " : " + elementssec.get(position));
                name.setTextColor(Color.parseColor(getpatcolor(elements.get(position))));
                return convertView;
            }
        };

        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            String idele = elements.get(position);
            String txdes = SysFunc.scngetdes(this, lang, idele);
            if (txdes == null || txdes.isEmpty()) {
                txdes = getResources().getString(R.string.nodescription);
            }
            initiatePopupWindow(SysFunc.getpatname(this, lang, idele), txdes);
        });

        list_viewcate.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void savenameask() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView textview = new TextView(this);
        textview.setText(getResources().getString(R.string.preset));
        textview.setPadding(20, 30, 20, 30);
        textview.setTextSize(20F);
        textview.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 50, 50, true);
        textview.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), scaledBitmap), null, null, null);
        textview.setCompoundDrawablePadding(10);
        textview.setGravity(Gravity.CENTER_VERTICAL);
        textview.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(textview);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(getResources().getString(R.string.insprename));
        builder.setView(input);

        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            savepresetname = input.getText().toString();
            listsavetodb();
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.cancel());

        builder.show();
    }

    private void listsavetodb() {
        // An empty name falls back to the "preset" label, as in the other scan results.
        if (savepresetname == null || savepresetname.isEmpty()) {
            savepresetname = getResources().getString(R.string.preset);
        }

        try (SysDbPreset dbHelper = new SysDbPreset(this); SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            ContentValues prevalue = new ContentValues();
            prevalue.put("pre_type", "31");
            prevalue.put("pre_scan", String.valueOf(totalscan));
            prevalue.put("pre_name", savepresetname);
            prevalue.put("temp1", cuser);
            long preid = db.insert("presets", null, prevalue);

            // One row per scanned element, in the columns LAOnline reads back when it shares the
            // preset: 1 pattern, 2 frequency, 4 min, 5 sec, 7 colour.
            for (int i = 0; i < elements.size(); i++) {
                String idstr = elements.get(i);
                ContentValues patval = new ContentValues();
                patval.put("pre_id", preid);
                patval.put("prepat_patid", idstr);
                patval.put("prepat_laser", getpatfreq(idstr));
                patval.put("prepat_scan", 0);
                patval.put("prepat_min", elementsmin.get(i));
                patval.put("prepat_sec", elementssec.get(i));
                patval.put("temp2", getpatcolor(idstr));
                db.insert("presetpat", null, patval);
            }
        }

        finish();
    }

    private void initiatePopupWindow(String header, String des) {
        int width;
        int height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            width = windowMetrics.getBounds().width() - insets.left - insets.right;
            height = windowMetrics.getBounds().height() - insets.top - insets.bottom;
        } else {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            width = size.x;
            height = size.y;
        }
        // 60 px margin on each side
        width = width - 120;
        height = height - 120;

        @SuppressLint("InflateParams")
        View layout = LayoutInflater.from(this).inflate(R.layout.dialogpop_anouncement, null);
        pwindo = new PopupWindow(layout, width, height, true);
        pwindo.showAtLocation(list_viewcate, Gravity.CENTER, 0, -30);

        TextView title = layout.findViewById(R.id.txtView);
        title.setText(header);
        TextView text = layout.findViewById(R.id.textshow);
        text.setText(des);
        ImageButton bt = layout.findViewById(R.id.btn_close_popup);
        bt.setOnClickListener(v -> pwindo.dismiss());
    }
}

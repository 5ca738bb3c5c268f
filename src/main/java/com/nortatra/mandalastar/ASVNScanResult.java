package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The result of ASVNScanBLE: the chosen patterns with their share of the draws, light and time.
 * A tap shows the pattern's description; play hands the list to the player ASVNPreset's rule
 * picks, and save stores it as a preset of this devtype, so that ASVNPreset lists it.
 */
public class ASVNScanResult extends AppCompatActivity {

    private int devtype, lang;
    private long totalscan;
    private String cuser;
    private ArrayList<String> elements, elementslaser, elementsmin, elementssec;
    private long[] indexlist;
    final String NO_DEVICE = "No device";

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = prefs.getInt("language", 0);
        cuser = prefs.getString("userinfo", "0");
        SysFunc.setLang(this, lang);
        setContentView(R.layout.asvn_scanresult);

        Intent data = getIntent();
        devtype = data.getIntExtra("devtype", 1);
        totalscan = data.getLongExtra("totalsc", 0);
        elements = data.getStringArrayListExtra("resultele");
        indexlist = data.getLongArrayExtra("indexkey");
        elementslaser = data.getStringArrayListExtra("laser");
        elementsmin = data.getStringArrayListExtra("min");
        elementssec = data.getStringArrayListExtra("sec");

        TextView heading = findViewById(R.id.heading);
        if (devtype == 1) {
            heading.setText(getResources().getString(R.string.app_namerain));
        } else if (devtype == 2) {
            heading.setText(getResources().getString(R.string.app_namevn));
        }
        TextView totalscnt = findViewById(R.id.totalscnt);
        totalscnt.setText(getResources().getString(R.string.scantime) + " " + totalscan);
        String name = SysFunc.getusername(this, cuser);
        if (name != null && !name.isEmpty()) {
            ((TextView) findViewById(R.id.user)).setText(name);
        }
        listviewcre();

        ImageButton play = findViewById(R.id.imgbtnplay);
        play.setOnClickListener(v -> {
            // the player of ASVNPreset's rule
            boolean devver = prefs.getInt(devtype == 1 ? "asver" : "vnver", 1) == 1;
            String star = prefs.getString(devtype == 1 ? "rstar" : "vstar", NO_DEVICE);
            Intent go;
            if (!devver) {
                go = new Intent(this, ASVNPlay.class);
            } else if (prefs.getBoolean("legblu", false) && !star.equals(NO_DEVICE)) {
                go = new Intent(this, ASVNPlayV2.class);
            } else {
                go = new Intent(this, ASVNPlayBLE.class);
            }
            go.putExtra("rawinfo", 1);
            go.putExtra("devtype", devtype);
            go.putStringArrayListExtra("resultele", elements);
            go.putStringArrayListExtra("laser", elementslaser);
            go.putStringArrayListExtra("min", elementsmin);
            go.putStringArrayListExtra("sec", elementssec);
            startActivity(go);
        });
        ImageButton save = findViewById(R.id.imageButton2);
        save.setOnClickListener(v -> savenameask());
        ImageButton back = findViewById(R.id.imageButton1);
        back.setOnClickListener(v -> finish());
    }

    private String getcolorh(String indx) { // get color of laser number
        if (devtype == 1) {
            return switch (indx) {
                case "1" -> "#ffffff";
                case "2" -> "#ff0000";
                case "3" -> "#00ff00";
                case "4" -> "#0000ff";
                case "5" -> "#ffff00";
                case "6" -> "#ff00ff";
                case "7" -> "#00ffff";
                default -> null;
            };
        } else if (devtype == 2) {
            return switch (indx) {
                case "1" -> "#ff00ff";
                case "2" -> "#0000ff";
                case "3" -> "#ff0000";
                default -> null;
            };
        }
        return null;
    }

    private void listviewcre() {
        ListView listview = findViewById(R.id.listview);
        listview.setAdapter(new ArrayAdapter<String>(this, R.layout.item_lasernumber, R.id.list, elements) {
            @SuppressLint("SetTextI18n")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_lasernumber, parent, false);
                }
                TextView name = convertView.findViewById(R.id.list);
                TextView min = convertView.findViewById(R.id.num);
                name.setText(SysFunc.getpatname(ASVNScanResult.this, lang, elements.get(position)) + " " + indexlist[position] + "%");
                min.setText(elementsmin.get(position) + " : " + elementssec.get(position));
                String color = getcolorh(elementslaser.get(position));
                if (color != null) {
                    name.setTextColor(Color.parseColor(color));
                    min.setTextColor(Color.parseColor(color));
                }
                return convertView;
            }
        });
        listview.setOnItemClickListener((parent, view, position, id) -> {
            String des = SysFunc.scngetdes(this, lang, elements.get(position));
            if (des == null || des.isEmpty()) {
                des = getResources().getString(R.string.nodescription);
            }
            initiatePopupWindow(SysFunc.getpatname(this, lang, elements.get(position)), des);
        });
    }

    private void savenameask() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView textview = new TextView(this);
        textview.setText(getResources().getString(R.string.preset));
        textview.setPadding(20, 30, 20, 30);
        textview.setTextSize(20F);
        textview.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), 50, 50, true);
        textview.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
        textview.setCompoundDrawablePadding(10);
        textview.setGravity(Gravity.CENTER_VERTICAL);
        textview.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(textview);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(getResources().getString(R.string.insprename));
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) ->
                listsavetodb(input.getText().toString()));
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /** The result as a preset of this devtype for the current user; an empty name saves as "preset". */
    private void listsavetodb(String savepresetname) {
        if (savepresetname.isEmpty()) {
            savepresetname = getResources().getString(R.string.preset);
        }
        try (SysDbPreset dbHelper = new SysDbPreset(this);
             SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            ContentValues prevalue = new ContentValues();
            prevalue.put("pre_type", String.valueOf(devtype));
            prevalue.put("pre_scan", String.valueOf(totalscan));
            prevalue.put("pre_name", savepresetname);
            prevalue.put("pre_date", new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH).format(Calendar.getInstance().getTime()));
            prevalue.put("temp1", cuser);
            long preid = db.insert("presets", null, prevalue);
            for (int i = 0; i < elements.size(); i++) {
                ContentValues patval = new ContentValues();
                patval.put("pre_id", preid);
                patval.put("prepat_patid", elements.get(i));
                patval.put("prepat_laser", elementslaser.get(i));
                patval.put("prepat_scan", 0);
                patval.put("prepat_min", elementsmin.get(i));
                patval.put("prepat_sec", elementssec.get(i));
                db.insert("presetpat", null, patval);
            }
        }
        finish();
    }

    private void initiatePopupWindow(String header, String des) {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.dialogpop_anouncement, null);
            PopupWindow pwindo = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            pwindo.showAtLocation((View) findViewById(R.id.listview), Gravity.CENTER, 0, 0);
            ((TextView) layout.findViewById(R.id.txtView)).setText(header);
            ((TextView) layout.findViewById(R.id.textshow)).setText(des);
            layout.findViewById(R.id.btn_close_popup).setOnClickListener(v -> pwindo.dismiss());
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}

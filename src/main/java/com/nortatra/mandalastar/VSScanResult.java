package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * The result of VSScan and VSScanDemo (the V-Shield twin of WDScanResult): the elements at 70% or
 * more with their percentage and time. Save keeps them as a V-Shield program preset (type "91",
 * which VSPreset lists); play sends them to the device through VSUpload or VSUploadBLE.
 */
public class VSScanResult extends AppCompatActivity {

    private long totalscan;
    private int lang;
    private String cuser;
    private ArrayList<String> elements = new ArrayList<>();
    private ArrayList<String> elementsmin = new ArrayList<>();
    private ArrayList<String> elementssec = new ArrayList<>();
    private long[] indexlist;

    final String NO_DEVICE = "No device";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = prefs.getInt("language", 0);
        cuser = prefs.getString("userinfo", "0");
        boolean legblu = prefs.getBoolean("legblu", false);
        String vshield = prefs.getString("vshield", NO_DEVICE);
        SysFunc.setLang(this, lang);
        setContentView(R.layout.asvn_scanresult);

        Intent data = getIntent();
        totalscan = data.getLongExtra("totalsc", 0);
        elements = data.getStringArrayListExtra("resultele");
        indexlist = data.getLongArrayExtra("indexkey");
        elementsmin = data.getStringArrayListExtra("min");
        elementssec = data.getStringArrayListExtra("sec");

        TextView heading = findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.app_vshield));
        TextView totalscnt = findViewById(R.id.totalscnt);
        totalscnt.setText(getResources().getString(R.string.scantime) + " " + totalscan);
        TextView user = findViewById(R.id.user);
        try {
            String username = SysFunc.getusername(this, cuser);
            if (username != null && !username.isEmpty()) {
                user.setText(username);
            }
        } catch (Exception ignored) {
        }

        listviewcre();

        ImageButton play = findViewById(R.id.imgbtnplay);
        play.setOnClickListener(v -> {
            // The same rule as VSPreset: classic serial only with legblu and a saved vshield.
            Intent next;
            if (legblu && !vshield.equals(NO_DEVICE)) {
                next = new Intent(this, VSUpload.class);
            } else {
                next = new Intent(this, VSUploadBLE.class);
            }
            next.putExtra("rawinfo", 1);
            next.putStringArrayListExtra("resultele", elements);
            next.putStringArrayListExtra("min", elementsmin);
            next.putStringArrayListExtra("sec", elementssec);
            startActivity(next);
        });

        ImageButton save = findViewById(R.id.imageButton2);
        save.setOnClickListener(v -> savenameask(this, this::listsavetodb));

        ImageButton back = findViewById(R.id.imageButton1);
        back.setOnClickListener(v -> finish());
    }

    private void listviewcre() {
        ListView listview = findViewById(R.id.listview);
        listview.setAdapter(new ArrayAdapter<String>(this, R.layout.item_lasernumber, R.id.list, elements) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_lasernumber, parent, false);
                }
                TextView name = convertView.findViewById(R.id.list);
                TextView time = convertView.findViewById(R.id.num);
                String patid = elements.get(position);
                name.setText(SysFunc.getpatname(VSScanResult.this, lang, patid) + " " + indexlist[position] + "%");
                time.setText(elementsmin.get(position) + " : " + elementssec.get(position));
                String color = SysFunc.getpatcom(VSScanResult.this, patid);
                if (color.equals("0")) {
                    color = SysFunc.frequencyToDynamicRGB(VSScanResult.this, SysFunc.getpatfreq(VSScanResult.this, patid));
                }
                name.setTextColor(Color.parseColor(color));
                return convertView;
            }
        });
        listview.setOnItemClickListener((parent, view, position, id) -> showdescription(this, lang, elements.get(position)));
    }

    /** Asks the name of the preset to save and hands it to save; ASVNScanResult asks the same way. */
    static void savenameask(Context context, Consumer<String> save) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCustomTitle(VSPresetCreate.dialogtitle(context, context.getResources().getString(R.string.preset)));
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(context.getResources().getString(R.string.insprename));
        builder.setView(input);
        builder.setPositiveButton(context.getResources().getString(R.string.conf), (dialog, which) -> save.accept(input.getText().toString()));
        builder.setNegativeButton(context.getResources().getString(R.string.canc), (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * One presets row (type "91", the scan count, the user in temp1) and one presetpat row per
     * element: pattern id, minutes, seconds and the pattern's frequency in temp2, which VSUpload
     * sends. An empty name saves as "Preset".
     */
    private void listsavetodb(String name) {
        if (name.isEmpty()) {
            name = getResources().getString(R.string.preset);
        }
        try (SysDbPreset helper = new SysDbPreset(this); SQLiteDatabase db = helper.getWritableDatabase()) {
            ContentValues preset = new ContentValues();
            preset.put("pre_type", "91");
            preset.put("pre_scan", String.valueOf(totalscan));
            preset.put("pre_name", name);
            preset.put("temp1", cuser);
            long preid = db.insert("presets", null, preset);
            for (int i = 0; i < elements.size(); i++) {
                ContentValues pat = new ContentValues();
                pat.put("pre_id", preid);
                pat.put("prepat_patid", elements.get(i));
                pat.put("prepat_scan", 0);
                pat.put("prepat_min", elementsmin.get(i));
                pat.put("prepat_sec", elementssec.get(i));
                pat.put("temp2", SysFunc.getpatfreq(this, elements.get(i)));
                db.insert("presetpat", null, pat);
            }
        }
        finish();
    }

    /**
     * The pattern's scan description ("no description" when it has none) in a popup over the
     * screen; ASVNScanResult shows it the same way.
     */
    static void showdescription(Activity activity, int lang, String patid) {
        String des = SysFunc.scngetdes(activity, lang, patid);
        if (des == null || des.isEmpty()) {
            des = activity.getResources().getString(R.string.nodescription);
        }
        initiatePopupWindow(activity, SysFunc.getpatname(activity, lang, patid), des);
    }

    private static void initiatePopupWindow(Activity activity, String header, String des) {
        try {
            @SuppressLint("InflateParams")
            View layout = LayoutInflater.from(activity).inflate(R.layout.dialogpop_anouncement, null);
            PopupWindow pwindo = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            View root = activity.findViewById(android.R.id.content);
            pwindo.showAtLocation(root, Gravity.CENTER, 0, 0);
            TextView txtView = layout.findViewById(R.id.txtView);
            txtView.setText(header);
            TextView textshow = layout.findViewById(R.id.textshow);
            textshow.setText(des);
            ImageButton close = layout.findViewById(R.id.btn_close_popup);
            close.setOnClickListener(v -> pwindo.dismiss());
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

package com.nortatra.mandalastar;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The result of VSScan and VSScanDemo (the V-Shield twin of WDScanResult): the elements at 70% or
 * more with their percentage and time. Save keeps them as a V-Shield program preset (type "91",
 * which VSPreset lists); play sends them to the device through VSUpload or VSUploadBLE.
 */
public class VSScanResult extends SysScanResult {

    /**
     * The default for "vshield", meaning no classic device is saved; VSUpload checks the same
     * text.
     */
    final String NO_DEVICE = "No device";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // Both settings are read once here; a change made while this screen is open is not seen by
        // play.
        boolean legblu = prefs.getBoolean("legblu", false);
        String vshield = prefs.getString("vshield", NO_DEVICE);
        showresult(R.layout.asvn_scanresult);

        TextView heading = findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.app_vshield));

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
            playresult(next);
        });

        ImageButton save = findViewById(R.id.imageButton2);
        save.setOnClickListener(v -> savenameask(this::listsavetodb));

        ImageButton back = findViewById(R.id.imageButton1);
        back.setOnClickListener(v -> finish());
    }

    private void listviewcre() {
        ListView listview = findViewById(R.id.listview);
        listview.setAdapter(resultadapter(patid -> SysFunc.getpatfreq(this, patid)));
        listview.setOnItemClickListener((parent, view, position, id) -> showdescription(elements.get(position)));
    }

    /**
     * One presets row (type "91", the scan count, the user in temp1) and one presetpat row per
     * element: pattern id, minutes, seconds and the pattern's frequency in temp2, which VSUpload
     * sends. An empty name saves as "Preset".
     */
    private void listsavetodb(String name) {
        ContentValues preset = new ContentValues();
        preset.put("pre_type", "91");
        // Unlike VSPresetCreate's "0", pre_scan records how many scans the result came from.
        preset.put("pre_scan", String.valueOf(totalscan));
        preset.put("temp1", cuser);
        savepreset(name, preset, (pat, i) -> {
            pat.put("prepat_scan", 0);
            pat.put("prepat_min", elementsmin.get(i));
            pat.put("prepat_sec", elementssec.get(i));
            // The frequency is looked up at save time and stored in temp2, which VSUpload reads
            // instead of the library.
            pat.put("temp2", SysFunc.getpatfreq(this, elements.get(i)));
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes here and still passes the key on, unlike VSPresetCreate, which
            // consumes it.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}

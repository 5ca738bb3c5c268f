/*
 * Shows a finished scan result for device type 1 or 2, built from the element lists SysScanResult
 * fills plus a per-element laser list taken from the intent. onCreate lays out the screen, reads
 * the extras, builds the list and then wires up play, save and back. The list is built only after
 * elementslaser is read, since each row uses it. Play picks a player class from the "setting"
 * preferences and passes devtype and the laser list on. Save asks for a name and then writes the
 * preset through listsavetodb.
 */
package com.nortatra.mandalastar;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The result of ASVNScanBLE: the chosen patterns with their share of the draws, light and time.
 * A tap shows the pattern's description; play hands the list to the player ASVNPreset's rule
 * picks, and save stores it as a preset of this devtype, so that ASVNPreset lists it.
 */
public class ASVNScanResult extends SysScanResult {

    /**
     * Read from the intent with a default of 1; 1 selects the rain heading and the "asver"/"rstar"
     * preference keys, and any other value selects the "vnver"/"vstar" keys.
     */
    private int devtype;
    /**
     * Laser code per element, indexed like elements, elementsmin and elementssec; each row and
     * each saved presetpat row reads it by the same position.
     */
    private ArrayList<String> elementslaser;
    /**
     * Default for the star preference, so a missing value counts as no paired device.
     */
    final String NO_DEVICE = "No device";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here, but the play listener queries it at tap time, so it sees the values
        // current then.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        showresult(R.layout.asvn_scanresult);

        Intent data = getIntent();
        devtype = data.getIntExtra("devtype", 1);
        elementslaser = data.getStringArrayListExtra("laser");

        TextView heading = findViewById(R.id.heading);
        // Any devtype other than 1 or 2 leaves the layout's own heading text.
        if (devtype == 1) {
            heading.setText(getResources().getString(R.string.app_namerain));
        } else if (devtype == 2) {
            heading.setText(getResources().getString(R.string.app_namevn));
        }
        listviewcre();

        ImageButton play = findViewById(R.id.imgbtnplay);
        play.setOnClickListener(v -> {
            // the player of ASVNPreset's rule
            boolean devver = prefs.getInt(devtype == 1 ? "asver" : "vnver", 1) == 1;
            String star = prefs.getString(devtype == 1 ? "rstar" : "vstar", NO_DEVICE);
            Intent go;
            // Worked case: asver 1, legblu true and rstar set gives ASVNPlayV2; asver 1 with
            // legblu false gives ASVNPlayBLE; any asver other than 1 gives ASVNPlay whatever the
            // other keys hold.
            if (!devver) {
                go = new Intent(this, ASVNPlay.class);
            } else if (prefs.getBoolean("legblu", false) && !star.equals(NO_DEVICE)) {
                go = new Intent(this, ASVNPlayV2.class);
            } else {
                go = new Intent(this, ASVNPlayBLE.class);
            }
            go.putExtra("devtype", devtype);
            go.putStringArrayListExtra("laser", elementslaser);
            playresult(go);
        });
        ImageButton save = findViewById(R.id.imageButton2);
        save.setOnClickListener(v -> savenameask(this::listsavetodb));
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
                // Row text is the pattern's name in the current language, then its percentage, so
                // an indexlist value of 85 at this position ends the text in " 85%".
                String name = SysFunc.getpatname(ASVNScanResult.this, lang, elements.get(position)) + " " + indexlist[position] + "%";
                ASVNPlay.showelement(convertView, devtype, name, elementslaser.get(position), elementsmin.get(position), elementssec.get(position));
                return convertView;
            }
        });
        listview.setOnItemClickListener((parent, view, position, id) -> showdescription(elements.get(position)));
    }

    /** The result as a preset of this devtype for the current user; an empty name saves as "preset". */
    private void listsavetodb(String savepresetname) {
        ContentValues prevalue = new ContentValues();
        prevalue.put("pre_type", String.valueOf(devtype));
        prevalue.put("pre_scan", String.valueOf(totalscan));
        // Day-month-year with a 24-hour time, formatted in the English locale whatever the device
        // language is.
        prevalue.put("pre_date", new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH).format(Calendar.getInstance().getTime()));
        prevalue.put("temp1", cuser);
        savepreset(savepresetname, prevalue, (patval, i) -> {
            patval.put("prepat_laser", elementslaser.get(i));
            // Play counts are not carried over: each saved row starts at 0, while min and sec come
            // from the result at the same index.
            patval.put("prepat_scan", 0);
            patval.put("prepat_min", elementsmin.get(i));
            patval.put("prepat_sec", elementssec.get(i));
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen; super still runs afterwards, so the default back handling also
        // applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}

package com.nortatra.mandalastar;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The result of an mScan (MSScan): the elements that reached 70% with their percentages, and the
 * total number of draws. Save keeps it as a preset of type 'SCN', which MSHistory lists.
 */
public class MSScanResult extends SysScanResult {

    private String listname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showresult(R.layout.general_scanresult);
        // listname is both the heading suffix and the saved pre_des, which MSEmailReport prints as
        // the description.
        listname = getIntent().getStringExtra("listname");

        TextView heading = findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.app_mscan) + ": " + listname);

        // Element ids are pattern ids, so their names come from pattern_name.
        ListView listview = findViewById(R.id.listview);
        listview.setAdapter(new ArrayAdapter<String>(this, R.layout.item_lasernumber, R.id.list, elements) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_lasernumber, parent, false);
                }
                TextView name = convertView.findViewById(R.id.list);
                TextView num = convertView.findViewById(R.id.num);
                name.setText(SysFunc.getpatname(MSScanResult.this, lang, elements.get(position)));
                // indexlist is index-aligned with elements.
                num.setText(indexlist[position] + "%");
                return convertView;
            }
        });

        ImageButton save = findViewById(R.id.imageButton2);
        save.setOnClickListener(v -> savenameask());

        ImageButton back = findViewById(R.id.imageButton1);
        back.setOnClickListener(v -> finish());
    }

    /** The name asked as in the other scan results, under a plain "preset" title. */
    private void savenameask() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.preset));
        // This calls the superclass overload that takes a builder; it is not this method.
        savenameask(builder, this::listsavetodb);
    }

    /** One presets row (type 'SCN', owner the current user) and one presetpat row per element. */
    private void listsavetodb(String name) {
        ContentValues values = new ContentValues();
        values.put("pre_type", "SCN");
        values.put("pre_scan", String.valueOf(totalscan));
        values.put("pre_des", listname);
        // Locale.US keeps the date digits ASCII whatever the app language.
        values.put("pre_date", new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(new Date()));
        values.put("temp1", cuser);
        // Only the percentage is stored per element, as text in prepat_scan. That is the column
        // MSEmailReport prints as "%".
        savepreset(name, values, (patval, i) -> patval.put("prepat_scan", String.valueOf(indexlist[i])));
    }
}

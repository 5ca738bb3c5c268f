package com.nortatra.mandalastar;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The result of an mScan (MSScan): the elements that reached 70% with their percentages, and the
 * total number of draws. Save keeps it as a preset of type 'SCN', which MSHistory lists.
 */
public class MSScanResult extends AppCompatActivity {

    private int lang;
    private String cuser;
    private long totalscan;
    private ArrayList<String> elements;
    private long[] indexlist;
    private String listname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = prefs.getInt("language", 0);
        cuser = prefs.getString("userinfo", "0");
        SysFunc.setLang(this, lang);

        setContentView(R.layout.general_scanresult);
        Intent data = getIntent();
        totalscan = data.getLongExtra("totalsc", 0);
        elements = data.getStringArrayListExtra("resultele");
        indexlist = data.getLongArrayExtra("indexkey");
        listname = data.getStringExtra("listname");

        TextView heading = findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.app_mscan) + ": " + listname);

        TextView totalscnt = findViewById(R.id.totalscnt);
        totalscnt.setText(getResources().getString(R.string.scantime) + " " + totalscan);

        TextView cus = findViewById(R.id.user);
        String username = SysFunc.getusername(this, cuser);
        if (username != null && !username.isEmpty()) {
            cus.setText(username);
        }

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
                num.setText(indexlist[position] + "%");
                return convertView;
            }
        });

        ImageButton save = findViewById(R.id.imageButton2);
        save.setOnClickListener(v -> savenameask());

        ImageButton back = findViewById(R.id.imageButton1);
        back.setOnClickListener(v -> finish());
    }

    private void savenameask() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.preset));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(getResources().getString(R.string.insprename));
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> listsavetodb(input.getText().toString()));
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /** One presets row (type 'SCN', owner the current user) and one presetpat row per element. */
    private void listsavetodb(String name) {
        if (name.isEmpty()) {
            name = getResources().getString(R.string.preset);
        }
        try (SysDbPreset dbHelper = new SysDbPreset(this); SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("pre_type", "SCN");
            values.put("pre_scan", String.valueOf(totalscan));
            values.put("pre_name", name);
            values.put("pre_des", listname);
            values.put("pre_date", new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(new Date()));
            values.put("temp1", cuser);
            long preid = db.insert("presets", null, values);
            for (int i = 0; i < elements.size(); i++) {
                ContentValues patval = new ContentValues();
                patval.put("pre_id", preid);
                patval.put("prepat_patid", elements.get(i));
                patval.put("prepat_scan", String.valueOf(indexlist[i]));
                db.insert("presetpat", null, patval);
            }
        }
        finish();
    }
}

/*
 * Builds a plain-text report of one or more saved presets, hands it to the mail chooser and
 * finishes at once. onCreate gathers the preset ids from the intent, then for each id reads its
 * presets row and after that its presetpat rows from the preset database. It appends text in that
 * order and collects the found names for the subject line.
 */
package com.nortatra.mandalastar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Sends a report of saved presets by e-mail: their text goes to the system's mail chooser and
 * the screen closes. For each preset its name, date and description, then its rows: for a saved
 * mScan ('SCN') the draws and each element with its percentage, for other presets (PSI) the
 * sounds.
 */
public class MSEmailReport extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // lang drives both the screen language and the pattern-name lookups in the report.
        int lang = prefs.getInt("language", 0);
        String cuser = prefs.getString("userinfo", "0");
        SysFunc.setLang(this, lang);

        // MSHistory sends "presetid" as a list; PSIPreset sends one "presetid" or the list
        // "selectedPreIdKey".
        Intent intent = getIntent();
        ArrayList<String> preids = intent.getStringArrayListExtra("presetid");
        if (preids == null) {
            preids = intent.getStringArrayListExtra("selectedPreIdKey");
        }
        if (preids == null) {
            preids = new ArrayList<>();
            // Reached only when neither list extra is present, for example when "presetid" was put
            // as a single string, whose list lookup returns null.
            preids.add(intent.getStringExtra("presetid"));
        }

        StringBuilder report = new StringBuilder();
        String username = SysFunc.getusername(this, cuser);
        // The user's name heads the report only when the lookup finds one.
        if (username != null) {
            report.append(username).append("\n\n");
        }
        ArrayList<String> names = new ArrayList<>();
        try (SysDbPreset dbHelper = new SysDbPreset(this); SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            for (String preid : preids) {
                // Reset for each preset, so an id with no presets row has its presetpat rows
                // listed as plain sounds.
                boolean scan = false;
                try (Cursor cursor = db.rawQuery("SELECT * FROM presets where pre_id=?", new String[]{preid})) {
                    if (cursor.moveToFirst()) {
                        // Column 1 holds the type; columns 3, 5 and 4 give name, date and
                        // description, and column 2 the draw count shown for a scan.
                        scan = "SCN".equals(cursor.getString(1));
                        names.add(cursor.getString(3));
                        report.append(cursor.getString(3)).append("\n").append(cursor.getString(5)).append("\n");
                        // A null or empty description adds no line.
                        if (cursor.getString(4) != null && !cursor.getString(4).isEmpty()) {
                            report.append(cursor.getString(4)).append("\n");
                        }
                        if (scan) {
                            report.append(getResources().getString(R.string.scantime)).append(" ").append(cursor.getString(2)).append("\n");
                        }
                    }
                }
                try (Cursor cursor = db.rawQuery("SELECT * FROM presetpat where pre_id=?", new String[]{preid})) {
                    while (cursor.moveToNext()) {
                        if (scan) {
                            // For a scan, column 1 is a pattern id shown by its name in the
                            // current language and column 3 its percentage; other rows print
                            // column 1 as it is stored.
                            report.append(SysFunc.getpatname(this, lang, cursor.getString(1))).append(" ").append(cursor.getString(3)).append("%\n");
                        } else {
                            report.append(cursor.getString(1)).append("\n");
                        }
                    }
                }
                // A blank line separates one preset's block from the next.
                report.append("\n");
            }
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("message/rfc822");
        // The subject joins the found names with commas, so presets named A and B give the report
        // title followed by ": A, B"; with none found it ends in ": ".
        send.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.report) + ": " + String.join(", ", names));
        send.putExtra(Intent.EXTRA_TEXT, report.toString());
        // The chooser lets the user pick a mail app; finishing right after leaves no screen of
        // this class behind.
        startActivity(Intent.createChooser(send, getResources().getString(R.string.report)));
        finish();
    }
}

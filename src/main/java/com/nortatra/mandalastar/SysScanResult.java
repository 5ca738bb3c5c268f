package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.ObjIntConsumer;
import java.util.function.UnaryOperator;

/**
 * What the scan result screens ASVNScanResult, LAScanResult, MSScanResult (and so RSScanResult)
 * and VSScanResult share: the settings and scan extras they read, the scan count and user they
 * show, what play hands to a player, the rows of name, percentage and time, the pattern's
 * description, the name asked before a save and the save itself.
 */
abstract class SysScanResult extends AppCompatActivity {

    protected int lang;
    protected String cuser;
    protected long totalscan;
    protected ArrayList<String> elements;
    protected ArrayList<String> elementsmin;
    protected ArrayList<String> elementssec;
    protected long[] indexlist;

    /**
     * Reads the language and user of the settings and the scan's extras (the count, the elements
     * with their percentages, minutes and seconds), then shows the layout with the scan count and
     * the user's name; the layout's text stays when the user has no name.
     */
    protected void showresult(int layout) {
        // "setting" is the preferences file the other screens read and write too.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = prefs.getInt("language", 0);
        cuser = prefs.getString("userinfo", "0");
        // Runs before setContentView so the layout is inflated in the chosen language.
        SysFunc.setLang(this, lang);
        setContentView(layout);

        Intent data = getIntent();
        totalscan = data.getLongExtra("totalsc", 0);
        // elements, indexlist, elementsmin and elementssec run in parallel: index i of each
        // describes the same element. An extra the intent lacks reads as null.
        elements = data.getStringArrayListExtra("resultele");
        indexlist = data.getLongArrayExtra("indexkey");
        elementsmin = data.getStringArrayListExtra("min");
        elementssec = data.getStringArrayListExtra("sec");

        TextView totalscnt = findViewById(R.id.totalscnt);
        totalscnt.setText(getResources().getString(R.string.scantime) + " " + totalscan);
        String username = SysFunc.getusername(this, cuser);
        if (username != null && !username.isEmpty()) {
            TextView user = findViewById(R.id.user);
            user.setText(username);
        }
    }

    /** Hands the elements with their minutes and seconds to the player next, as a raw result. */
    protected void playresult(Intent next) {
        // The same three lists, under the keys showresult reads, go on to the player.
        next.putExtra("rawinfo", 1);
        next.putStringArrayListExtra("resultele", elements);
        next.putStringArrayListExtra("min", elementsmin);
        next.putStringArrayListExtra("sec", elementssec);
        startActivity(next);
    }

    /**
     * The item_lasernumber rows of the result: the pattern's name with its percentage, in the
     * colour patcolor gives with that patfreq, and its "min : sec" (VSScanResult, LAScanResult).
     */
    protected ArrayAdapter<String> resultadapter(UnaryOperator<String> patfreq) {
        return new ArrayAdapter<String>(this, R.layout.item_lasernumber, R.id.list, elements) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused when Android hands one back. Every field is set again below, so
                // nothing from an earlier row stays.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_lasernumber, parent, false);
                }
                TextView name = convertView.findViewById(R.id.list);
                TextView time = convertView.findViewById(R.id.num);
                String patid = elements.get(position);
                // The percentage is taken from indexlist at the same position as the element.
                name.setText(SysFunc.getpatname(SysScanResult.this, lang, patid) + " " + indexlist[position] + "%");
                time.setText(elementsmin.get(position) + " : " + elementssec.get(position));
                // Color.parseColor needs a colour it can parse, such as "#RRGGBB", which both
                // branches of patcolor give.
                name.setTextColor(Color.parseColor(patcolor(patid, patfreq)));
                return convertView;
            }
        };
    }

    /** The pattern's colour, or the colour of the frequency patfreq gives when it has none ("0"). */
    protected String patcolor(String patid, UnaryOperator<String> patfreq) {
        String color = SysFunc.getpatcom(this, patid);
        // "0" is the stored mark for a pattern without a colour.
        if (color.equals("0")) {
            color = SysFunc.frequencyToDynamicRGB(this, patfreq.apply(patid));
        }
        return color;
    }

    /** Asks the name of the preset to save, under the app's dialog title, and hands it to save. */
    protected void savenameask(Consumer<String> save) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(VSPresetCreate.dialogtitle(this, getResources().getString(R.string.preset)));
        savenameask(builder, save);
    }

    /** The name field with its confirm and cancel buttons, in a dialog the caller has titled. */
    protected void savenameask(AlertDialog.Builder builder, Consumer<String> save) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(getResources().getString(R.string.insprename));
        builder.setView(input);
        // The text goes to save as typed, even when empty; savepreset turns "" into the default
        // name.
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> save.accept(input.getText().toString()));
        // cancel() rather than dismiss(), so the dialog's cancel path runs.
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * Saves the result and closes the screen: the presets row with the name ("preset" when it is
     * empty), then one presetpat row per element with its pre_id and pattern id, to which patrow
     * adds the columns of the element's index.
     */
    protected void savepreset(String name, ContentValues preset, ObjIntConsumer<ContentValues> patrow) {
        // name must not be null. Only the empty string is replaced.
        if (name.isEmpty()) {
            name = getResources().getString(R.string.preset);
        }
        preset.put("pre_name", name);
        try (SysDbPreset helper = new SysDbPreset(this); SQLiteDatabase db = helper.getWritableDatabase()) {
            // The row id of the new preset links every presetpat row below to it.
            long preid = db.insert("presets", null, preset);
            for (int i = 0; i < elements.size(); i++) {
                ContentValues pat = new ContentValues();
                pat.put("pre_id", preid);
                pat.put("prepat_patid", elements.get(i));
                // patrow runs after pre_id and prepat_patid are put, so it can add columns or
                // overwrite those two.
                patrow.accept(pat, i);
                db.insert("presetpat", null, pat);
            }
        }
        // The screen closes after the save, even when there were no elements.
        finish();
    }

    /** The pattern's scan description ("no description" when it has none) in a popup over the screen. */
    protected void showdescription(String patid) {
        String des = description(patid);
        initiatePopupWindow(SysFunc.getpatname(this, lang, patid), des);
    }

    /** The pattern's scan description, or the "no description" text when it has none. */
    protected String description(String patid) {
        String des = SysFunc.scngetdes(this, lang, patid);
        // Both null and "" fall back to the "no description" text.
        if (des == null || des.isEmpty()) {
            des = getResources().getString(R.string.nodescription);
        }
        return des;
    }

    private void initiatePopupWindow(String header, String des) {
        // Any failure while building or showing the popup shows nothing and leaves the screen as
        // it was.
        try {
            @SuppressLint("InflateParams")
            View layout = LayoutInflater.from(this).inflate(R.layout.dialogpop_anouncement, null);
            // A focusable popup takes the keys, so back closes it before it reaches the screen.
            PopupWindow pwindo = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            View root = findViewById(android.R.id.content);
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
}

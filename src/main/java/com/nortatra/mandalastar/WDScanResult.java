/*
 * Shows the result of a scan: a list of pattern ids passed in by intent, each with a percentage
 * and a minute and second duration, and each row tinted by the pattern's color or by a color
 * derived from its frequency. Tapping a row opens a popup with the pattern's description. The play
 * button sends the same lists to a player activity chosen from the saved device settings. The save
 * button asks for a name, writes one preset row plus one child row per pattern, then closes. The
 * lists are filled once in onCreate and read by the same position everywhere, so they must keep
 * one order and length.
 */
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
import android.view.Display;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class WDScanResult extends AppCompatActivity {

    /**
     * Scan count from the "totalsc" extra; it is shown on screen and saved as pre_scan.
     */
    private long totalscan;
    /**
     * Language index from preferences, used by setLang and by the pattern name and description
     * lookups.
     */
    private int lang;
    private String cuser;
    private boolean legblu;
    /**
     * Only read when legblu is true and a device is paired: 0 selects WDPlayG1, and any other
     * value selects WDPlayG2.
     */
    private int mwandver;
    private String mwand;

    /**
     * Holds the popup shown last; the close button dismisses whatever popup this field holds when
     * it is tapped.
     */
    private PopupWindow pwindo;

    private ArrayList<String> elements = new ArrayList<>();
    private ArrayList<String> elementsmin = new ArrayList<>();
    private ArrayList<String> elementssec = new ArrayList<>();
    /**
     * Per-row percentage, at the same position as the pattern id in elements.
     */
    private long[] indexlist;

    /**
     * Matches the default of the "mwand" preference, so a missing saved device reads as not
     * paired.
     */
    final String NO_DEVICE = "No device";
    private ListView list_viewcate;
    /**
     * Set from the dialog input and read by listsavetodb; a null or empty value falls back to the
     * preset label.
     */
    private String savepresetname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences are read before setLang and setContentView, so lang is known before the
        // layout is inflated.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = prefs.getInt("language", 0);
        cuser = prefs.getString("userinfo", "0");
        legblu = prefs.getBoolean("legblu", false);
        mwandver = prefs.getInt("mwandver", 1);
        mwand = prefs.getString("mwand", "No device");

        // START - change language
        SysFunc.setLang(this, lang);
        // END - change language

        setContentView(R.layout.asvn_scanresult);
        Intent data = getIntent();

        totalscan = data.getLongExtra("totalsc", 0);
        elements = data.getStringArrayListExtra("resultele");
        indexlist = data.getLongArrayExtra("indexkey");

        elementsmin = data.getStringArrayListExtra("min");
        elementssec = data.getStringArrayListExtra("sec");

        TextView title2 = findViewById(R.id.heading);
        title2.setText(getResources().getString(R.string.app_wand));

        String scantotal = getResources().getString(R.string.scantime) + " " + totalscan;
        // This local TextView shadows the field; the field still holds the long count that
        // listsavetodb saves.
        TextView totalscan = findViewById(R.id.totalscnt);
        totalscan.setText(scantotal);

        TextView cus = findViewById(R.id.user);
        // If the lookup fails or returns an empty name, the layout's own text stays.
        try {
            String name_pat = SysFunc.getusername(this, cuser);
            if (name_pat != null && !name_pat.isEmpty()) {
                cus.setText(name_pat);
            }
        } catch (Exception e) {
        }

        list_viewcate = findViewById(R.id.listview);
        listviewcre();

        ImageButton memu = findViewById(R.id.imgbtnplay);
        // The BLE player is used unless legblu is true and mwand names a device. For example,
        // legblu true with mwand "No device" still gives WDPlayBLE.
        memu.setOnClickListener(v -> {
            Intent nextScreen = null;

            if (legblu) {  // Legacy device
                if (!mwand.equals(NO_DEVICE)) { // paired to G
                    if (mwandver == 0) {
                        nextScreen = new Intent(WDScanResult.this, WDPlayG1.class);
                    } else {
                        nextScreen = new Intent(WDScanResult.this, WDPlayG2.class);
                    }
                } else {
                    nextScreen = new Intent(WDScanResult.this, WDPlayBLE.class);
                }
            } else {
                nextScreen = new Intent(WDScanResult.this, WDPlayBLE.class);
            }

            // Only the three lists are forwarded, with rawinfo 1; indexlist and totalscan are not
            // passed on.
            nextScreen.putExtra("rawinfo", 1);
            nextScreen.putStringArrayListExtra("resultele", elements);
            nextScreen.putStringArrayListExtra("min", elementsmin);
            nextScreen.putStringArrayListExtra("sec", elementssec);
            startActivity(nextScreen);
        });

        ImageButton save = findViewById(R.id.imageButton2);
        save.setOnClickListener(v ->
                savenameask()
        );

        ImageButton back = findViewById(R.id.imageButton1);
        back.setOnClickListener(v ->
                finish());
    }

    private String getnamepat(String idele) {
        String name_pat = SysFunc.getpatname(this, lang, idele);

        return name_pat;
    }

    private String getpatcom(String idele) {
        String clor = SysFunc.getpatcom(this, idele);

        return clor;
    }

    private String getpatfreq(String idele) {
        String clor = SysFunc.getpatfreq(this, idele);
        // Turns the pattern's frequency string into a color string for Color.parseColor.
        String hexRGB = SysFunc.frequencyToDynamicRGB(this, clor);
        return hexRGB;
    }

    private void listviewcre() {
        ListAdapter adapter = new ArrayAdapter<String>(
                this,
                R.layout.item_lasernumber,
                R.id.list,
                elements) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Get single item view
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_lasernumber, parent, false);
                }
                TextView name = convertView.findViewById(R.id.list);
                TextView min = convertView.findViewById(R.id.num);

                String namek = getnamepat(elements.get(position));
                String minsec = elementsmin.get(position) + " : " + elementssec.get(position);
                name.setText(namek + " " + indexlist[position] + "%");
                min.setText(minsec);

                String clor = getpatcom(elements.get(position));
                // A "0" from getpatcom means the pattern has no fixed color, so the color is
                // derived from its frequency. Either string must parse as a color, or parseColor
                // throws.
                if (clor.equals("0")) {
                    String cloridx = getpatfreq(elements.get(position));
                    name.setTextColor(Color.parseColor(cloridx));
                } else {
                    name.setTextColor(Color.parseColor(clor));
                }

                return convertView;
            }
        };

        // The title is always the pattern name. A failed, null or empty description lookup shows
        // the nodescription text instead.
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            final String datasend = elements.get(position);
            final String lgtexs = getnamepat(elements.get(position));

            String txdes = null;
            try {
                txdes = SysFunc.scngetdes(this, lang, datasend);
            } catch (Exception e) {
            }
            if (txdes != null && !txdes.isEmpty()) {
                initiatePopupWindow(lgtexs, txdes);
            } else {
                String txdes2 = getResources().getString(R.string.nodescription);
                initiatePopupWindow(lgtexs, txdes2);
            }


        });

        list_viewcate.setAdapter(adapter);

        list_viewcate.invalidateViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity explicitly, and the event is still passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    private void savenameask() {
        // Builds a name prompt with a custom title: the preset label, a 50 px scaled icon and a
        // dark background.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView textview = new TextView(this);
        textview.setText(getResources().getString(R.string.preset));
        textview.setPadding(20, 30, 20, 30);
        textview.setTextSize(20F);
        textview.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
        // The cast requires the icostellar resource to be a bitmap drawable.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int iconsize = 50;
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, iconsize, iconsize, true);
        Drawable scaledDrawable = new BitmapDrawable(getResources(), scaledBitmap);
        textview.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null);
        textview.setCompoundDrawablePadding(10);
        textview.setGravity(Gravity.CENTER_VERTICAL);
        textview.setBackgroundColor(Color.parseColor("#353943"));

        builder.setCustomTitle(textview);

        // Set up the input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(getResources().getString(R.string.insprename));
        builder.setView(input);

        // Confirm stores the typed text and saves at once; cancel only closes the dialog.
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            savepresetname = input.getText().toString();

            listsavetodb();
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.cancel());

        builder.show();
    }

    private void listsavetodb() {
        if (savepresetname == null || savepresetname.isEmpty()) {
            savepresetname = getResources().getString(R.string.preset);
        }

        SysDbPreset dbHelper = new SysDbPreset(WDScanResult.this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues pat2value = new ContentValues();

        // The parent preset row is tagged "wand11" and holds the scan count, the name and the
        // current user.
        pat2value.put("pre_type", "wand11");
        pat2value.put("pre_scan", String.valueOf(totalscan));
        pat2value.put("pre_name", savepresetname);
        pat2value.put("temp1", cuser);

        db.insert("presets", null, pat2value);

        int yourlastid = 0;

        // the id of the last row is taken as the id of the preset just inserted
        String yourquery = "SELECT * FROM presets";

        try {
            Cursor cursor = db.rawQuery(yourquery, null);
            cursor.moveToFirst();

            // The loop walks every row and keeps column 0 of the last one. For example, ids 1, 2
            // and 5 give 5. If the table is empty or the query throws, yourlastid stays 0, and the
            // children are saved with pre_id 0.
            if (cursor.moveToFirst()) {
                do {
                    yourlastid = cursor.getInt(0);
                } while (cursor.moveToNext());

            }
        } catch (Exception ex) {

        }

        // Adds one presetpat row per pattern, with prepat_scan 0. It uses the same color rule as
        // the list rows, so the saved color matches the one shown.
        for (int i = 0; i < elements.size(); i++) {
            ContentValues patval = new ContentValues();
            String idstr = elements.get(i);

            String patfreq = SysFunc.getpatfreq(this, idstr);
            String patcol = SysFunc.getpatcom(this, idstr);
            if (patcol.equals("0")) {
                patcol = SysFunc.frequencyToDynamicRGB(this, patfreq);
            }

            patval.put("pre_id", yourlastid);
            patval.put("prepat_scan", 0);
            patval.put("prepat_patid", idstr);
            patval.put("prepat_min", elementsmin.get(i));
            patval.put("prepat_sec", elementssec.get(i));
            patval.put("temp2", patfreq);
            patval.put("temp3", patcol);

            db.insert("presetpat", null, patval);

        }

        // The database is closed before the activity finishes and returns to the previous screen.
        db.close();

        finish();
    }

    private void initiatePopupWindow(String header, String des) {
        int width = 0;
        int height = 0;
        // On API R and above, the size is the window bounds minus the system bar insets. Older
        // versions use the full display size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            width = windowMetrics.getBounds().width()
                    - insets.left
                    - insets.right;
            height = windowMetrics.getBounds().height()
                    - insets.top
                    - insets.bottom;
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }

        int reducepad = 60;

        // Removes 60 px from each side. For example, a usable area of 1080 by 2000 gives a popup
        // of 960 by 1880.
        int width2 = width - (reducepad * 2);
        int height2 = height - (reducepad * 2);

        try {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") //Inflate the view from a predefined XML layout
            View layout = inflater.inflate(R.layout.dialogpop_anouncement,
                    (ViewGroup) findViewById(R.id.popup_element2));
            // The popup is focusable. It is centered on screen and shifted 30 px up.
            pwindo = new PopupWindow(layout, width2, height2, true);
            // display the popup in the center
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, -30);

            // get a reference for the views in the layout
            TextView close = layout.findViewById(R.id.txtView);
            // The header view shows the pattern name, and textshow holds the description text.
            close.setText(header);

            TextView sdcl = layout.findViewById(R.id.textshow);
            sdcl.setText(des);

            // set a click listener on the button
            ImageButton bt = layout.findViewById(R.id.btn_close_popup);

            bt.setOnClickListener(v -> {
                // close the popup window on button click
                if (pwindo != null && pwindo.isShowing()) {
                    pwindo.dismiss();
                }
            });

        } catch (Exception e) {

        }

    }

}

package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Insets;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The result of LAScan, LAScanBLE and LAScanDemo: the scanned patterns with their percentages and
 * durations. A tap shows the pattern's description; save stores the result as an LA program
 * preset (type "31", owner in temp1) with the frequency in prepat_laser and the colour in temp2,
 * the columns LAOnline shares.
 */
public class LAScanResult extends SysScanResult {

    private PopupWindow pwindo;

    private ListView list_viewcate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showresult(R.layout.la_scanresult);

        TextView heading = findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.app_lalchemy));

        list_viewcate = findViewById(R.id.listview);
        listviewcre();

        ImageButton save = findViewById(R.id.imageButton2);
        save.setOnClickListener(v -> savenameask(this::listsavetodb));

        ImageButton back = findViewById(R.id.imageButton1);
        back.setOnClickListener(v -> finish());
    }

    /**
     * The frequency LALibrary sends for the pattern: the user's custom frequency, else the
     * pattern's own, and 998 for a pattern with neither a symbol nor a frequency.
     */
    private String getpatfreq(String idele) {
        // A non-empty custom frequency wins over the pattern's own.
        String cusfreq = SysFunc.checkcusfreq(this, idele);
        if (cusfreq != null && !cusfreq.isEmpty()) {
            return cusfreq;
        }
        String freq = SysFunc.getpatfreq(this, idele);
        // The cursor, database and helper close in reverse order when the block exits.
        try (SysDbHelperLibrary helper = new SysDbHelperLibrary(this); SQLiteDatabase db = helper.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM pattern Where pat_id like ?", new String[]{idele})) {
            // Column 4 is the symbol. Both it and freq must be non-null strings, and "0" in both
            // means the pattern has neither.
            if (cursor.moveToFirst() && cursor.getString(4).equals("0") && freq.equals("0")) {
                freq = "998";
            }
        }
        return freq;
    }

    private void listviewcre() {
        // The rows are coloured by the frequency LALibrary sends, as the save stores it.
        ArrayAdapter<String> adapter = resultadapter(this::getpatfreq);

        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            String idele = elements.get(position);
            String txdes = description(idele);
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

    private void listsavetodb(String savepresetname) {
        // An empty name saves as the "preset" label, as in the other scan results.
        ContentValues prevalue = new ContentValues();
        prevalue.put("pre_type", "31");
        prevalue.put("pre_scan", String.valueOf(totalscan));
        prevalue.put("temp1", cuser);

        // One row per scanned element, in the columns LAOnline reads back when it shares the
        // preset: 1 pattern, 2 frequency, 4 min, 5 sec, 7 colour.
        savepreset(savepresetname, prevalue, (patval, i) -> {
            String idstr = elements.get(i);
            // The frequency is resolved at save time, so the custom frequency set now is the one
            // stored.
            patval.put("prepat_laser", getpatfreq(idstr));
            patval.put("prepat_scan", 0);
            patval.put("prepat_min", elementsmin.get(i));
            patval.put("prepat_sec", elementssec.get(i));
            // The colour comes from the same frequency, so the saved rows match the colours on
            // screen.
            patval.put("temp2", patcolor(idstr, this::getpatfreq));
        });
    }

    /** The description popup, sized as WDScanResult's: the usable window less a 60 px margin each side. */
    private void initiatePopupWindow(String header, String des) {
        // For a 1080 x 2340 usable area the popup is 960 x 2220.
        int width;
        int height;
        // API 30 and above: the window bounds less the system bar insets. Older devices use the
        // display size.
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
        // Focusable, so the popup takes touches and back dismisses it.
        pwindo = new PopupWindow(layout, width, height, true);
        // Centred on the list and raised 30 px.
        pwindo.showAtLocation(list_viewcate, Gravity.CENTER, 0, -30);

        TextView title = layout.findViewById(R.id.txtView);
        title.setText(header);
        TextView text = layout.findViewById(R.id.textshow);
        text.setText(des);
        ImageButton bt = layout.findViewById(R.id.btn_close_popup);
        // pwindo always holds the most recently opened popup.
        bt.setOnClickListener(v -> pwindo.dismiss());
    }
}

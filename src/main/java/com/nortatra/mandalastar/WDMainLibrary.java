/*
 * Reads saved settings, loads library ids from the local library table, hides any id found in the
 * stored lock list, and shows each remaining library's name in a list view. Tapping an entry opens
 * one of three library screens and passes the chosen id as the "seleclib" extra. The screen is
 * picked from the stored Bluetooth flag, device name and device version. onCreate must fill the
 * settings fields and lockgarr before listviewcre runs, because both the filtering and the click
 * routing read them.
 */
package com.nortatra.mandalastar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

//Library list screen
public class WDMainLibrary extends AppCompatActivity {
    // variable used in onCreate
    private int lang;
    private String serverclass;
    private String liblock;
    private boolean legblu;
    private int mwandver;
    private String mwand;

    // variable used in listviewcre()
    private ListView list_viewcate;
    /**
     * libidarry holds ids that pass the type filter, while libdetail holds one id/name map per
     * shown row in display order; the adapter and the click handler both index libdetail by list
     * position.
     */
    private final ArrayList<String> libidarry = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> libdetail = new ArrayList<>();
    /**
     * Ids of locked libraries, decoded once in onCreate from the liblock JSON array string.
     */
    private final ArrayList<String> lockgarr = new ArrayList<>();

    // variable for listview
    private View updateview;
    /**
     * Serves both as the default for the stored "mwand" value and as the marker checked at click
     * time for "no device saved".
     */
    final String NO_DEVICE = "No device";

    // the function loads when the activity start for the first time or restarts
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context myinfo = getApplicationContext();
        SharedPreferences shares = myinfo.getSharedPreferences("setting", MODE_PRIVATE);
        lang = shares.getInt("language", 0);
        serverclass = shares.getString("serverclass", "0");
        liblock = shares.getString("liblock", "0");
        String userinfo = shares.getString("userinfo", "0");
        legblu = shares.getBoolean("legblu", false);
        mwandver = shares.getInt("mwandver", 1);
        mwand = shares.getString("mwand", NO_DEVICE);
        //Decode json format string for library lock
        if (!liblock.equals("0")) {
            try {
                JSONArray jArray = new JSONArray(liblock);
                for (int j = 0; j < jArray.length(); j++) {
                    String idnum = jArray.getString(j);
                    lockgarr.add(idnum);
                }
            } catch (Exception ignored) {
            }
        }
        SysFunc.setLang(this, lang);
        setContentView(R.layout.general_mainlibrary);
        TextView head = findViewById(R.id.heading);
        head.setText(getResources().getString(R.string.app_wand));
        TextView user = findViewById(R.id.user);
        // If the name lookup throws or returns empty, the user view keeps its layout text.
        try {
            String username = SysFunc.getusername(this, userinfo);
            if (username != null && !username.isEmpty()) {
                user.setText(username);
            }
        } catch (Exception ignored) {
        }
        list_viewcate = findViewById(R.id.listview);
        // Runs after the settings fields and lockgarr are filled, since the filtering and click
        // routing depend on them.
        listviewcre();
        ImageButton btntag = findViewById(R.id.imgbtnback);
        btntag.setOnClickListener(v -> backscreen());
    }

    //print listview view data on the screen
    private void listviewcre() {
        // Clearing first keeps a repeated call from duplicating rows.
        libidarry.clear();
        libdetail.clear();

        // try-with-resources closes the database and helper. On any error, the ids read so far are
        // kept and the list is built from them.
        try (SysDbHelperLibrary dbHelper = new SysDbHelperLibrary(this);
             SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            Cursor cs = db.rawQuery("SELECT * FROM library Where lib_type like '4'", null);

            cs.moveToFirst();
            if (cs.moveToFirst()) {
                do {
                    String libid_tmp = cs.getString(0);
                    String libtype_tmp = cs.getString(1);
                    // Column 0 is taken as the id and column 1 as the type. Type "1" is always
                    // listed, type "2" only when serverclass is "1", and any other type is
                    // skipped.
                    if (libtype_tmp.equals("1")) {
                        libidarry.add(libid_tmp);
                    } else if (libtype_tmp.equals("2")) {
                        if (serverclass.equals("1"))
                            libidarry.add(libid_tmp);
                    }
                } while (cs.moveToNext());
            }
        } catch (Exception ignored) {
        }
        String libname_tmp;
        // When liblock is "0", lockgarr is empty, so this branch only avoids needless contains
        // checks; both branches build identical maps.
        if (!liblock.equals("0")) {
            //set parameter can be used in the view after locked library is removed
            for (int p = 0; p < libidarry.size(); p++) {
                String libid_val = libidarry.get(p);
                if (!lockgarr.contains(libid_val)) {
                    libname_tmp = SysFunc.getlibname(this, lang, libidarry.get(p));
                    HashMap<String, String> map = new HashMap<>();
                    map.put("libid", libidarry.get(p));
                    map.put("libname", libname_tmp);
                    libdetail.add(map);
                }
            }
        } else {
            //use libidarry as the parameter because no locked library exists on the view
            for (int p = 0; p < libidarry.size(); p++) {
                libname_tmp = SysFunc.getlibname(this, lang, libidarry.get(p));
                HashMap<String, String> map = new HashMap<>();
                map.put("libid", libidarry.get(p));
                map.put("libname", libname_tmp);
                libdetail.add(map);
            }
        }
        // CREATE SIMPLE ADAPTER dealing with the libdetail array
        SimpleAdapter mSchedule = new SimpleAdapter(this, libdetail,//data source
                R.layout.itemlist_bookcheckbok,
                new String[]{"libid", "libname"},  //key of parameters
                new int[]{R.id.list, R.id.num}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when one is given and inflates a new one only otherwise;
                // the row text always comes from libdetail at that position.
                if (null == convertView) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.itemlist_bookcheckbok,
                            null);
                }
                //list on the library view and show library name
                TextView textview = convertView.findViewById(R.id.list);
                String textTag = libdetail.get(position).get("libname");
                textview.setText(textTag);
                return convertView;
            }
        };
        //-----------display on the listview------------------------------------------------------
        list_viewcate.setAdapter(mSchedule);
        //set bottons on the library view action
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            // Resets the previously tapped row to a transparent background before remembering the
            // new one.
            if (updateview != null) {
                updateview.setBackgroundColor(0);
            }
            updateview = view;
            String seleclib;
            Intent intent;
            seleclib = libdetail.get(position).get("libid");
            // With legblu true and a saved device, mwandver 0 opens WDLibraryG1 and any other
            // version opens WDLibraryG2. With no saved device or legblu false, WDLibraryBLE opens.
            // For example, legblu true with mwand "No device" opens WDLibraryBLE.
            if (legblu) {
                if (!mwand.equals(NO_DEVICE)) {
                    if (mwandver == 0) {
                        intent = new Intent(this, WDLibraryG1.class);
                    } else {
                        intent = new Intent(this, WDLibraryG2.class);
                    }
                } else {
                    intent = new Intent(this, WDLibraryBLE.class);
                }
            } else {
                intent = new Intent(this, WDLibraryBLE.class);
            }
            intent.putExtra("seleclib", seleclib);
            startActivity(intent);
        });
    }

    //press the back key on the phone
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // backscreen runs first, and the default key handling still runs afterwards for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backscreen();
        }
        return super.onKeyDown(keyCode, event);
    }

    //case back buttons is pushed
    private void backscreen() {
        // Finishing before starting P2Main removes this screen from the back stack instead of
        // leaving it underneath.
        finish();
        Intent intent;
        intent = new Intent(this, P2Main.class);
        startActivity(intent);
    }
}

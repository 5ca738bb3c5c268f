/*
 * Shows the libraries read from a local database, minus any id in the stored lock list, and opens
 * a library screen for the row that is tapped. onCreate reads the language, server class, lock
 * list, user and device fields from the "setting" preferences before calling listviewcre, because
 * the list depends on them. listviewcre fills libidarry from the query and builds a libid/libname
 * map for each shown id in libdetail, which the ListView adapter displays. Both the on-screen back
 * button and the back key finish this screen and start P2Main.
 */
package com.nortatra.mandalastar;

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

public class VSMainLibrary extends AppCompatActivity {

    /**
     * The row tapped last. Its background is reset to 0 when another row is tapped.
     */
    private View updateview = null;

    private ListView list_viewcate;
    /**
     * Library ids taken from the query, in cursor order. It is cleared at the start of each
     * listviewcre call.
     */
    private final ArrayList<String> libidarry = new ArrayList<>();

    /**
     * One map per visible row, keyed "libid" and "libname". A list position indexes straight into
     * it.
     */
    private final ArrayList<HashMap<String, String>> libdetail = new ArrayList<>();

    private int lang = 0;
    private String serverclass;
    private String liblock;
    private boolean legblu = false;
    private String vshield;

    /**
     * Ids parsed from the liblock JSON array. Any id found here is left out of the list.
     */
    private final ArrayList<String> lockgarr = new ArrayList<>();

    final String NO_DEVICE = "No device";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String user = "0";

        SharedPreferences setting = getApplicationContext().getSharedPreferences(
                "setting", MODE_PRIVATE);
        lang  = setting.getInt("language",0);
        serverclass  = setting.getString("serverclass", "0");
        liblock = setting.getString("liblock", "0");
        user = setting.getString("userinfo", "0");

        legblu= setting.getBoolean("legblu",false);
        vshield= setting.getString("vshield",NO_DEVICE);


        // "0" is the default and means no lock list was stored. If parsing fails, the exception is
        // ignored and lockgarr keeps only the entries added before the failure.
        if (!liblock.equals("0")) {
            JSONArray jarr;
            try {
                jarr = new JSONArray(liblock);
                for (int i = 0; i < jarr.length(); i++) {
                    // 取得 JSONArray 指定位置的值
                    String lib = jarr.getString(i);
                    lockgarr.add(lib);
                }
            } catch (Exception ignored) {
            }
        }

        SysFunc.setLang(this, lang);

        setContentView(R.layout.general_mainlibrary);

        TextView title = findViewById(R.id.heading);
        String str = getResources().getString(R.string.app_vshield);
        title.setText(str);

        TextView usr = findViewById(R.id.user);
        String user_str;
        try {
            user_str = SysFunc.getusername(this, user);
            // The name is set only when it is non-null and non-empty. Otherwise the layout's own
            // text stays.
            if (user_str != null) { if (!user_str.isEmpty()) { usr.setText(user_str); } }
        } catch (Exception ignored) {
        }

        list_viewcate = findViewById(R.id.listview);
        listviewcre();

        ImageButton BtnBack = findViewById(R.id.imgbtnback);
        BtnBack.setOnClickListener(v -> {
            finish();
            Intent intent = new Intent(this, P2Main.class);
            startActivity(intent);

        });
    }

    private void listviewcre(){
        libidarry.clear();
        libdetail.clear();
        // Try-with-resources closes the database and the helper. An exception stops the scan
        // quietly, and ids already added are kept.
        try (SysDbHelperLibrary helper = new SysDbHelperLibrary(this); SQLiteDatabase db = helper.getWritableDatabase()) {
            Cursor c1 = db.rawQuery("SELECT * FROM library Where lib_type like '4'", null);
            c1.moveToFirst();
            if (c1.moveToFirst()) {
                do {
                    String libname = c1.getString(0);
                    String lib_type = c1.getString(1);

                    // Type "1" is always added, and type "2" only when serverclass is "1". For
                    // example, row ("A","2") with serverclass "0" is skipped, and any other type
                    // is dropped.
                    if (lib_type.equals("1"))
                        libidarry.add(libname);
                    else if (lib_type.equals("2")) {
                        if (serverclass .equals("1"))
                            libidarry.add(libname);
                    }
                } while (c1.moveToNext());
            }
        } catch (Exception ignored){}

        // Example: liblock ["A"] with ids A and B gives libdetail a single row for B.
        if (!liblock.equals("0")) {
            for (int i = 0; i < libidarry.size(); i++){
                if (lockgarr.contains(libidarry.get(i))) continue;
                String catetmp = SysFunc.getlibname(this, lang, libidarry.get(i));
                HashMap<String, String> item = new HashMap<>();
                item.put("libid", libidarry.get(i));
                item.put("libname", catetmp);
                libdetail.add(item);
            }
        }
        else {
            for (int i = 0; i < libidarry.size(); i++) {
                String catetmp = SysFunc.getlibname(this, lang, libidarry.get(i));
                HashMap<String, String> item = new HashMap<>();
                item.put("libid", libidarry.get(i));
                item.put("libname", catetmp);
                libdetail.add(item);
            }
        }
        SimpleAdapter adapter = new SimpleAdapter(this, libdetail,
                R.layout.itemlist_bookcheckbok, new String[] { "libid", "libname" },
                new int[] { R.id.list,R.id.num }){
            // Reuses convertView when one is given and sets only R.id.list, to the display name
            // for that position.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (null == convertView) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.itemlist_bookcheckbok, null);
                }
                TextView changTv = convertView.findViewById(R.id.list);
                changTv.setText(libdetail.get(position).get("libname"));
                return convertView;
            }
        };
        list_viewcate.setAdapter(adapter);
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {

            if (updateview != null) {
                updateview.setBackgroundColor(0);
            }
            updateview=view;
            // The id comes from libdetail, so positions stay correct after locked ids are skipped.
            String selclib =  libdetail.get(position).get("libid");
            Intent intent;
            // VSLibrary opens only when legblu is true and a vshield device was stored. Every
            // other case opens VSLibraryBLE.
            if (legblu) {
                if (!vshield.equals(NO_DEVICE))
                    intent = new Intent(VSMainLibrary.this, VSLibrary.class);
                else
                    intent = new Intent(VSMainLibrary.this, VSLibraryBLE.class);
            }
            else
                intent = new Intent(VSMainLibrary.this, VSLibraryBLE.class);
            intent.putExtra("seleclib", selclib);
            startActivity(intent);
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes this screen and starts P2Main, then the event still goes on to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent intent = new Intent(VSMainLibrary.this, P2Main.class);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }
}

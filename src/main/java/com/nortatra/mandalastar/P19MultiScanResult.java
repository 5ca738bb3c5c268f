/*
 * Shows the rows of the temp_presets table from the preset database after a multi-scan, and lets
 * the user open one row's save screen, save all rows at once, or clear the result and return to
 * P2Main. onCreate applies the saved language, fills the headings from preferences and intent
 * extras, and may play a sound and stamp the current time. It then calls listcre, which loads
 * maplist from the table and binds it to the list. The getback flag links the child screens to
 * onResume: it is set to 1 before leaving, so the list is rebuilt only when the user comes back.
 */
package com.nortatra.mandalastar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class P19MultiScanResult extends AppCompatActivity {

    private Cursor cursor_preset, cursor_library;
    private SQLiteDatabase sql_preset, sql_library;
    private SysDbPreset helper_preset;
    private SysDbHelperLibrary helper_library;

    /**
     * lang, scanoption, levelscan and sig come from the "setting" preferences; devtype and sound
     * come from the launching intent.
     */
    private int lang, scanoption, levelscan, sig, devtype, sound;

    private ListView list_view;

    /**
     * map is the row currently being built; maplist holds one map per table row, keyed pre_id,
     * pre_name, pre_total and pre_savestat, and is read by both the adapter and the click
     * listener.
     */
    private HashMap<String, String> map = new HashMap<String, String>();
    private ArrayList<HashMap<String, String>> maplist = new ArrayList<HashMap<String, String>>();

    private AlertDialog alert;
    /**
     * This is set only when sound is 1, so in every other case it stays null and is passed on as
     * null in the extras.
     */
    private String formattedDate;
    /**
     * 1 means the list must be reloaded on the next onResume; onCreate clears it after its own
     * load so the first onResume does not query the table a second time.
     */
    private int getback=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Permits all thread operations, including disk access on the main thread, which listcre
        // performs when it queries the database.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SharedPreferences sp = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        lang = sp.getInt("language", 0);
        scanoption = sp.getInt("scanoption", 0); //quick or bio
        levelscan = sp.getInt("levelscan", 0);
        sig = sp.getInt("sig", 30);

        //language
        Configuration config = new Configuration();
        // Language indexes 0 to 7 map to the locales below; any other value leaves config.locale
        // unset.
        if (lang == 0) {
            config.locale = Locale.ENGLISH;
        } else if (lang == 1) {
            config.locale = Locale.CHINESE;
        } else if (lang == 2) {
            config.locale = Locale.JAPANESE;
        } else if (lang == 3) {
            config.locale = new Locale("ru", "RU");
        } else if (lang == 4) {
            config.locale = new Locale("hu", "HU");
        } else if (lang == 5) {
            config.locale = new Locale("zh", "TW");
        } else if (lang == 6) {
            config.locale = new Locale("fr", "FR");
        } else if (lang == 7) {
            config.locale = new Locale("de", "DE");
        }
        // This runs before setContentView, so the layout and the getString calls resolve in the
        // chosen locale.
        getResources().updateConfiguration(config, null);

        setContentView(R.layout.activity_mscanresult);

        Intent sintent = getIntent();
        // devtype defaults to 1 and sound defaults to 0 when the caller gives no extra.
        devtype = sintent.getIntExtra("devtype", 1);
        sound = sintent.getIntExtra("sound", 0);

        //topic
        TextView txtheading = (TextView) findViewById(R.id.heading);
        // Only devtypes 1 and 2 set a heading; any other value keeps the layout's own text.
        if (devtype == 1) {
            txtheading.setText(getResources().getString(R.string.multiscan)+": "+getResources().getString(R.string.app_namerain));
        } else if (devtype == 2) {
            txtheading.setText(getResources().getString(R.string.multiscan)+": "+getResources().getString(R.string.app_namevn));
        }


        TextView txtscanoption = (TextView) findViewById(R.id.scanoption);
        // scanoption 0 is quick scan and 1 is biometric scan; other values leave the text
        // unchanged.
        if (scanoption == 0) {
            txtscanoption.setText(getResources().getString(R.string.quickscan));
        } else if (scanoption == 1) {
            txtscanoption.setText(getResources().getString(R.string.biometricscan));
        }

        TextView txtscandate = (TextView) findViewById(R.id.scantime);
        txtscandate.setVisibility(View.GONE);

        // The sound is played from a packaged resource URI, and the timestamp in dd-MM-yyyy HH:mm
        // form is later sent as formattedDate or datesend.
        if (sound == 1) {
            Uri soundUri = Uri.parse("android.resource://com.nortatra.mandalastar/2131427328");
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
            ringtone.play();

            // get current date time with Calendar()
            Calendar c = Calendar.getInstance();
            SimpleDateFormat dff = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            formattedDate = dff.format(c.getTime());
        }

        listcre();
        // Cleared here because listcre has just run; otherwise the onResume that follows onCreate
        // would reload the list.
        getback=0;

        ImageButton imagebutton = (ImageButton) findViewById(R.id.imageButton3);
        imagebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertclear();
            }
        });

        ImageButton imagesaveall = (ImageButton) findViewById(R.id.imageButton4);
        imagesaveall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Marks the list for reloading when the save-all screen returns, because that
                // screen may change the save status of the rows.
                getback=1;
                Intent intent = new Intent(P19MultiScanResult.this, P30MultiScanResultALLSave.class);
                intent.putExtra("devtype",devtype);
                intent.putExtra("formattedDate", formattedDate);
                startActivity(intent);
            }
        });
    }

    /**
     * Confirms before the result is thrown away: the positive button finishes this screen and
     * opens P2Main with the no_change animation, and the negative button only closes the dialog.
     */
    private void alertclear() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.confirmtoclearresult));
        builder.setPositiveButton(getResources().getString(R.string.conf), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
                startActivity(new Intent(P19MultiScanResult.this, P2Main.class));
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert = builder.create();
        alert.show();
    }

    /**
     * Rebuilds maplist from scratch on every call by reading all rows of temp_presets through a
     * fresh SysDbPreset helper, then closes the cursor and the database in finally. If a
     * SQLiteException occurs, a toast is shown and the list keeps only the rows read before the
     * error.
     */
    private void listcre() {
        maplist.clear();
        helper_preset = new SysDbPreset(this);
        sql_preset = helper_preset.getWritableDatabase();

        try {
                cursor_preset = sql_preset.rawQuery("SELECT * FROM 'temp_presets'", null);
                cursor_preset.moveToFirst();
                // The earlier moveToFirst result is ignored; this call decides the outcome, and an
                // empty table adds no rows.
                if (cursor_preset != null && cursor_preset.moveToFirst()) {
                    do {
                        map = new HashMap<String, String>();
                        // Columns are read by position: 0 is the id, 1 the name, 2 the total and 3
                        // the save status, all as strings.
                        map.put("pre_id", cursor_preset.getString(0));
                        map.put("pre_name", cursor_preset.getString(1));
                        map.put("pre_total", cursor_preset.getString(2));
                        map.put("pre_savestat", cursor_preset.getString(3));
                        maplist.add(map);
                    } while (cursor_preset.moveToNext());
                }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor_preset != null) {
                cursor_preset.close();
            }
            sql_preset.close();
        }

        //create listview
        list_view = (ListView) findViewById(R.id.listview);
        // The from/to arrays name pre_id, but the overridden getView writes pre_name into
        // R.id.list and pre_savestat into R.id.num itself.
        SimpleAdapter adapter = new SimpleAdapter(P19MultiScanResult.this, maplist, R.layout.row_listincludenumber,
                new String[]{"pre_id", "pre_savestat"}, new int[]{R.id.list, R.id.num}) {

            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row view is reused, and only a fresh one is inflated; both text views
                // are overwritten on every call, so no stale text survives.
                if (convertView == null) {
                    convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_listincludenumber, null);
                }
                ((TextView) convertView.findViewById(R.id.list)).setText((String) maplist.get(position).get("pre_name"));
                ((TextView) convertView.findViewById(R.id.num)).setText((String) (maplist.get(position).get("pre_savestat")));
                return convertView;
            }
        };
        list_view.setAdapter(adapter);
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sets getback so that returning from the per-row save screen reloads the
                // statuses; pre_total is parsed with Integer.parseInt, which throws if the stored
                // text is not a decimal integer.
                getback=1;
                String pre_id = maplist.get(position).get("pre_id").toString();
                String temproras = maplist.get(position).get("pre_total").toString();
                int pre_total=Integer.parseInt(temproras);
                Intent intent = new Intent(P19MultiScanResult.this, P20MultiScanResultSave.class);
                intent.putExtra("devtype",devtype);
                intent.putExtra("pre_id", pre_id);
                intent.putExtra("pre_total",pre_total);
                intent.putExtra("datesend", formattedDate);
                startActivity(intent);

            }
        });
        list_view.invalidateViews();
    }

    /**
     * The list is reloaded only when a child screen was opened (getback is 1); the flag is then
     * cleared so that later resumes skip the query.
     */
    public void onResume() {
        super.onResume();
        if (getback==1) {
            listcre();
        }
        getback=0;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation through alertclear and the key event is consumed; other keys
        // are passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            alertclear();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}

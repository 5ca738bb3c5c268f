/*
 * Shows the presets this server account has shared online and lets the user upload a local preset,
 * view a shared preset's patterns, or delete it. onCreate reads the stored settings and applies
 * the locale, then onlinepreset and jsondecodepreset fill six parallel lists, which listbuilder
 * turns into row maps for the ListView. Tapping a row goes through poopaction, which fetches that
 * preset's patterns into pattmaplistpop through patternpulling and then offers an info popup or a
 * delete confirmation. The upload button reads local SQLite tables in presetpopup and
 * presetdatapulling and posts the chosen preset. Every server call is a blocking sendPost made on
 * the UI thread, and a successful upload or delete relaunches the activity so the list is fetched
 * again.
 */
package com.nortatra.mandalastar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P29OnlinePresetMyShared extends AppCompatActivity {
    /**
     * lang is the stored language index 0 to 7 and picks both the UI locale and the pattern_name
     * column in getname; devtype comes from the intent; swidth and sheight are set only when the
     * info popup opens.
     */
    private int lang, swidth, sheight, devtype;
    private Dialog dialog;
    private SQLiteDatabase sql_preset;
    private SQLiteDatabase sql_library;
    private SysDbPreset helper_preset;
    private SysDbHelperLibrary helper_library;
    private Cursor cursor_preset, cursor_library;
    /**
     * premap is replaced by a new map for every row in listbuilder, and premaplist only ever has
     * rows appended, so it holds one map per shared preset in server order.
     */
    private HashMap<String, String> premap = new HashMap<String, String>();
    private ArrayList<HashMap<String, String>> premaplist = new ArrayList<HashMap<String, String>>();
    private String servercode, servername, cuser;
    private Button downloadbtnpop, btnClosePopup;
    private PopupWindow pwindo;
    /**
     * Item order matters: poopaction's handler treats index 0 as info and index 1 as delete, and
     * index 2 has no branch, so choosing it only closes the dialog.
     */
    private CharSequence[] opt;
    /**
     * The six server lists are parallel, so index i in each describes the same shared preset.
     * presetid starts as an empty list so listbuilder's loop runs zero times when nothing was
     * fetched, while the other five stay null until jsondecodepreset runs. The presetopt lists
     * belong to the upload chooser in presetpopup.
     */
    private ArrayList<String> ownername, ownercode, presetname, presetdes, presetid = new ArrayList<>(), presetdownload,presetoptarr = new ArrayList<>(), presetoptid = new ArrayList<>(),
            presetoptdes = new ArrayList<>();
    /**
     * Raw JSON-array strings taken from server responses. jsondecodepreset and patternpulling turn
     * them into lists.
     */
    private String jownername, jownercode, jpresetname, jpresetdes, jpresetid, jpresetdownload,jpattid,jpattmin, jpattsec, jpattlaser;
    /**
     * Pattern rows of the local preset being uploaded, filled by presetdatapulling and sent as
     * JSON arrays.
     */
    private ArrayList<String> uppatid = new ArrayList<>(), uppatlaser = new ArrayList<>(), uppatmin = new ArrayList<>(), uppatsec = new ArrayList<>();
    private ArrayList<HashMap<String, String>> pattprelist = new ArrayList<HashMap<String, String>>();
    /**
     * Built by patternpulling and read by the popup adapter. It stays null until the first pattern
     * response parses.
     */
    ArrayList<HashMap<String, String>> pattmaplistpop;
    /**
     * Parallel pattern lists for the preset whose patterns were fetched last. patternpulling
     * replaces each one on every successful request.
     */
    private ArrayList<String> pattid = new ArrayList<>(), pattmin = new ArrayList<>(), pattsec = new ArrayList<>(), pattlaser = new ArrayList<>();
    private HashMap<String, String> pattmap = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //------For Http Connection
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll lets disk and network work run on the main thread, which the blocking sendPost
        // calls in onCreate and in the click handlers rely on.
        StrictMode.setThreadPolicy(policy);
        //-----Get Setting Info----------------
        SharedPreferences prefsinfo = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Missing keys fall back to 0 for the language and to the string "0" for the server code,
        // server name and user.
        lang = prefsinfo.getInt("language", 0);
        servercode = prefsinfo.getString("servercode", "0");
        servername = prefsinfo.getString("servername", "0");
        cuser = prefsinfo.getString("userinfo", "0");
        //--------------Language--------------
        Configuration config = new Configuration();
        // Each index 0 to 7 maps to one locale. Any other value leaves the new Configuration's
        // locale unset.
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
        // This runs before setContentView so the layout and the getString calls below resolve in
        // the chosen language.
        getResources().updateConfiguration(config, null);
        setContentView(R.layout.activity_onlinepresetmyshared);
        // devtype defaults to 1. It chooses the title, the pre_type filter for local presets, the
        // value sent to the server, and the color table in the popup.
        devtype = getIntent().getIntExtra("devtype", 1);
        // The labels are resolved after the locale update so they appear in the selected language.
        opt = new CharSequence[]{getResources().getString(R.string.presetinfo), getResources().getString(R.string.del), getResources().getString(R.string.canc)};
        TextView mTitleTextView = (TextView) findViewById(R.id.heading);
        if (devtype == 1) {
            mTitleTextView.setText(getResources().getString(R.string.app_namerain));
        } else if (devtype == 2) {
            mTitleTextView.setText(getResources().getString(R.string.app_namevn));
        }
        // The loading dialog cannot be dismissed by the user. The code dismisses it only in the
        // connected branch, after the list is built.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        //------Check connectivity
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only checks that an active network exists. Reaching the server is decided later by
        // whether sendPost returns something other than "fail".
        boolean isConnected = activeNetwork != null;
        if (!isConnected) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnecttoserver), Toast.LENGTH_SHORT).show();
            // With no network the screen closes and the main activity opens.
            finish();
            startActivity(new Intent(this, P2Main.class));
        } else {
            // onlinepreset fills the six preset lists that listbuilder indexes, so it must run
            // first. If the request fails, presetid stays empty and no rows are built.
            onlinepreset();
            listbuilder();
            dialog.dismiss();
        }
        // imageButton1 opens the chooser of local presets to upload.
        ImageButton btnsave = (ImageButton) this.findViewById(R.id.imageButton1);
        btnsave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                presetpopup();
            }
        });
        ImageButton btnbackmain = (ImageButton) this.findViewById(R.id.imageButton2);
        btnbackmain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Goes back to the online preset screen and passes devtype on. onKeyDown does the
                // same for the back key.
                finish();
                Intent i = new Intent(P29OnlinePresetMyShared.this, P28OnlinePreset.class);
                i.putExtra("devtype", devtype);
                P29OnlinePresetMyShared.this.overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(i);
            }
        });
    }

    /**
     * Collects local presets of the current devtype in two passes: first those with temp1 NULL,
     * then those whose temp1 equals the stored user. The three presetopt lists stay index-aligned
     * with the dialog items, so a tap at position n uploads the nth collected preset through
     * presetdatapulling.
     */
    private void presetpopup() {
        // The lists are cleared so repeated taps do not pile up entries from earlier runs.
        presetoptid.clear();
        presetoptarr.clear();
        presetoptdes.clear();
        CharSequence[] optpreset = new CharSequence[0];
        helper_preset = new SysDbPreset(this);
        sql_preset = helper_preset.getWritableDatabase();
        try {
            // Columns 0, 3 and 4 are used as the preset id, the displayed name and the
            // description.
            cursor_preset = sql_preset.rawQuery("SELECT * FROM presets where pre_type='" + devtype + "' AND temp1 IS NULL", null);
            // This return value is discarded. The moveToFirst in the condition below decides
            // whether any row exists.
            cursor_preset.moveToFirst();
            if (cursor_preset != null && cursor_preset.moveToFirst()) {
                do {
                    presetoptid.add(cursor_preset.getString(0));
                    presetoptarr.add(cursor_preset.getString(3));
                    presetoptdes.add(cursor_preset.getString(4));
                } while (cursor_preset.moveToNext());
            }
            // The second query reuses cursor_preset. Its rows are appended after the first
            // query's, so presets with temp1 NULL come first in the list.
            cursor_preset = sql_preset.rawQuery("SELECT * FROM presets where pre_type=? AND temp1=?", new String[]{String.valueOf(devtype), cuser});
            cursor_preset.moveToFirst();
            if (cursor_preset != null && cursor_preset.moveToFirst()) {
                do {
                    presetoptid.add(cursor_preset.getString(0));
                    presetoptarr.add(cursor_preset.getString(3));
                    presetoptdes.add(cursor_preset.getString(4));
                } while (cursor_preset.moveToNext());
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            // The finally block closes the cursor and the database whether or not the queries
            // threw.
            cursor_preset.close();
            sql_preset.close();
        }
        optpreset = presetoptarr.toArray(new CharSequence[presetoptarr.size()]);
        // With no matching preset the user sees a toast instead of an empty dialog.
        if (presetoptid.size() != 0) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.myshared));
            builder.setItems(optpreset, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped item's position, and it indexes the three lists filled
                    // in the same order.
                    final String preid = presetoptid.get(which);
                    final String prename = presetoptarr.get(which);
                    final String predes = presetoptdes.get(which);
                    presetdatapulling(preid, prename, predes);
                }
            });
            builder.show();
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.nopreset), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads every presetpat row for the chosen preset, using columns 1, 2, 4 and 5 as pattern id,
     * laser, minutes and seconds. It turns each column list into a JSON-array string and posts
     * them with the server identity and the preset's name and description. For two rows with
     * pattern ids 12 and 7, juppatid is sent as the string ["12","7"].
     */
    private void presetdatapulling(String preid, String prename, String predes) {
        helper_preset = new SysDbPreset(this);
        sql_preset = helper_preset.getWritableDatabase();
        try {
            // Cleared first so only this preset's rows are sent.
            uppatid.clear();
            uppatlaser.clear();
            uppatmin.clear();
            uppatsec.clear();
            cursor_preset = sql_preset.rawQuery("SELECT * FROM presetpat where pre_id=?", new String[]{preid});
            cursor_preset.moveToFirst();
            if (cursor_preset != null && cursor_preset.moveToFirst()) {
                do {
                    uppatid.add(cursor_preset.getString(1));
                    uppatlaser.add(cursor_preset.getString(2));
                    uppatmin.add(cursor_preset.getString(4));
                    uppatsec.add(cursor_preset.getString(5));
                } while (cursor_preset.moveToNext());
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            cursor_preset.close();
            sql_preset.close();
        }
        // JSONArray copies the list elements in order, so the four arrays stay index-aligned like
        // the table rows.
        final JSONArray juppatid = new JSONArray(uppatid);
        final JSONArray juppatlaser = new JSONArray(uppatlaser);
        final JSONArray juppatmin = new JSONArray(uppatmin);
        final JSONArray juppatsec = new JSONArray(uppatsec);
        //--------Server Data Sending---------------------------------
        String response = "fail";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("servercode", servercode);
            jsonObject.put("servername", servername);
            jsonObject.put("presetname", prename);
            jsonObject.put("presetdes", predes);
            jsonObject.put("devtype", String.valueOf(devtype));
            jsonObject.put("juppatid", juppatid.toString());
            jsonObject.put("juppatlaser", juppatlaser.toString());
            jsonObject.put("juppatmin", juppatmin.toString());
            jsonObject.put("juppatsec", juppatsec.toString());
            response = SysRequestHandler.sendPost("https://www.app-server.example/mandalastar/onlineaddpreset.php", jsonObject);
        } catch (Exception e) {
        }
        //--------Server Data Sending---------------------------------
        if (response.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnecttoserver), Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject json_data = new JSONObject(response);
                String confirmvalue = json_data.getString("confirmvalue");
                // The server reports success with confirmvalue "1". Any other value counts as
                // failure.
                if (confirmvalue.equals("1")) {
                    Toast.makeText(getApplicationContext(), prename + " " + getResources().getString(R.string.isupload), Toast.LENGTH_SHORT).show();
                    // Relaunching with the activity's own intent runs onCreate again, which
                    // fetches the list including the new upload.
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnecttoserver), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnecttoserver), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds one map per shared preset from index i of the six parallel lists. The loop runs
     * presetid.size() times, so each of the other five lists must hold at least that many entries.
     */
    private void listbuilder() {
        for (int i = 0; i < presetid.size(); i++) {
            premap = new HashMap<String, String>();
            premap.put("presetid", presetid.get(i).toString());
            premap.put("ownercode", ownercode.get(i).toString());
            premap.put("ownername", ownername.get(i).toString());
            premap.put("presetname", presetname.get(i).toString());
            premap.put("presetdes", presetdes.get(i).toString());
            premap.put("presetdownload", presetdownload.get(i).toString());
            premaplist.add(premap);
        }
        // The from/to arrays are given, but getView below fills both text views itself: the preset
        // name in list and "DL: " plus the download count in num.
        SimpleAdapter listAdapterdj = new SimpleAdapter(this, premaplist, R.layout.row_listincludenumber,
                new String[]{"presetid", "presetname"},
                new int[]{R.id.list, R.id.num}) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // A recycled row view is reused, and a new one is inflated only when none is
                // offered.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.row_listincludenumber, null);
                }
                TextView tv = (TextView) v.findViewById(R.id.list);
                tv.setText(premaplist.get(position).get("presetname"));
                TextView tv1 = (TextView) v.findViewById(R.id.num);
                tv1.setText("DL: " + premaplist.get(position).get("presetdownload"));
                return v;
            }
        };
        list_viewcate = (ListView) this.findViewById(R.id.listview);
        list_viewcate.setAdapter(listAdapterdj);
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                 @Override
                                                 public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                                     // The tapped row's id, name and description go on to
                                                     // the action dialog.
                                                     final String preid = premaplist.get(position).get("presetid");
                                                     final String prename = premaplist.get(position).get("presetname");
                                                     final String predes = premaplist.get(position).get("presetdes");
                                                     poopaction(preid, prename, predes);
                                                 }
                                             }
        );
    }

    /**
     * Fetches the preset's patterns before showing the action dialog, so the request happens even
     * if the user then chooses delete or cancel.
     */
    private void poopaction(final String preid, final String prename, final String predes) {
        patternpulling(preid);
        final AlertDialog.Builder builder = new AlertDialog.Builder(P29OnlinePresetMyShared.this);
        builder.setTitle(getResources().getString(R.string.properties));
        builder.setItems(opt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 opens the info popup, and index 1 asks before deleting.
                if (which == 0) {
                    initiatePopupWindow(preid, prename, predes);
                } else if (which == 1) {
                    confirmdel(preid, prename);
                }
            }
        });
        builder.show();
    }

    /**
     * Shows a popup 50 px smaller than the display in each direction, so a 1080 by 1920 display
     * gives a 1030 by 1870 window. patternpulling runs again here, so opening info sends a second
     * request for the same preset. Each row shows the localized pattern name and "min : sec", both
     * colored by the pattern's laser code.
     */
    private void initiatePopupWindow(final String preid, final String prename, final String predes) {
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();
        patternpulling(preid);
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popuppreset,
                    (ViewGroup) findViewById(R.id.popup_elementpreset));
            pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
            TextView prehead = (TextView) layout.findViewById(R.id.txtView);
            prehead.setText(prename);
            TextView preheadDH = (TextView) layout.findViewById(R.id.txtView2);
            preheadDH.setText(predes);
            ListView listpreset = (ListView) layout.findViewById(R.id.listview5);
            SimpleAdapter listAdapterdj = new SimpleAdapter(this, pattmaplistpop, R.layout.row_listincludenumber, new String[]{"patid", "patmin"}, new int[]{R.id.list, R.id.num}) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = convertView;
                    if (v == null) {
                        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.row_listincludenumber, null);
                    }
                    // The pattern name comes from the local library database, queried once for
                    // each row drawn.
                    String pattname = getname(pattmaplistpop.get(position).get("patid"));
                    TextView tv = (TextView) v.findViewById(R.id.list);
                    tv.setText(pattname);
                    String colortxt = null;
                    // Codes 1 to 7 each map to a fixed hex color for devtype 1, and codes 1 to 3
                    // do so for devtype 2.
                    if (devtype == 1) {
                        if (pattmaplistpop.get(position).get("patlas").equals("1")) {
                            colortxt = "#ffffff";
                        } else if (pattmaplistpop.get(position).get("patlas").equals("2")) {
                            colortxt = "#ff0000";
                        } else if (pattmaplistpop.get(position).get("patlas").equals("3")) {
                            colortxt = "#00ff00";
                        } else if (pattmaplistpop.get(position).get("patlas").equals("4")) {
                            colortxt = "#0000ff";
                        } else if (pattmaplistpop.get(position).get("patlas").equals("5")) {
                            colortxt = "#ffff00";
                        } else if (pattmaplistpop.get(position).get("patlas").equals("6")) {
                            colortxt = "#ff00ff";
                        } else if (pattmaplistpop.get(position).get("patlas").equals("7")) {
                            colortxt = "#00ffff";
                        }
                    } else if (devtype == 2) {
                        if (pattmaplistpop.get(position).get("patlas").equals("1")) {
                            colortxt = "#ff00ff";
                        } else if (pattmaplistpop.get(position).get("patlas").equals("2")) {
                            colortxt = "#008aff";
                        } else if (pattmaplistpop.get(position).get("patlas").equals("3")) {
                            colortxt = "#ff0000";
                        }
                    }
                    TextView tv1 = (TextView) v.findViewById(R.id.num);
                    // For example, patmin "2" and patsec "30" display as "2 : 30".
                    tv1.setText(pattmaplistpop.get(position).get("patmin") + " : " + pattmaplistpop.get(position)
                            .get("patsec"));
                    tv1.setTextColor(Color.parseColor(colortxt));
                    tv.setTextColor(Color.parseColor(colortxt));
                    return v;
                }
            };
            listpreset.setAdapter(listAdapterdj);
            listpreset.setItemsCanFocus(false);
            //---------Fixed height listview---------------
            int totalheight = listpreset.getPaddingTop() + listpreset.getPaddingBottom();
            for (int i = 0; i < listAdapterdj.getCount(); i++) {
                View listItem = listAdapterdj.getView(i, null, listpreset);
                if (listItem instanceof ViewGroup) {
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // measure(0, 0) passes an UNSPECIFIED spec in both dimensions, so each row reports
                // its natural height.
                listItem.measure(0, 0);
                totalheight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams par = listpreset.getLayoutParams();
            par.height = totalheight + (listpreset.getDividerHeight() * (listpreset.getCount() - 1));
            listpreset.requestLayout();
            downloadbtnpop = (Button) layout.findViewById(R.id.btn_download_popup);
            // The download button from the shared popup layout is hidden on this screen.
            downloadbtnpop.setVisibility(View.GONE);
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the preset id and expects four JSON-array strings of pattern ids, minutes, seconds and
     * laser codes. Each is decoded on its own, so a bad one leaves only that list empty. They are
     * then combined by index into maps keyed patid, patmin, patsec and patlas. The number of rows
     * follows pattid. When the request fails, pattmaplistpop keeps its previous value.
     */
    private void patternpulling(String preid) {
        //--------Server Data Sending---------------------------------
        String response = "fail";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("presetid", preid);
            response = SysRequestHandler.sendPost("https://www.app-server.example/mandalastar/onlinepatternpulling.php", jsonObject);
        } catch (Exception e) {
        }
        //--------Server Data Sending---------------------------------
        if (response.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnecttoserver), Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject json_data = new JSONObject(response);
                // If parsing throws, the j fields keep whatever the previous response left in
                // them.
                jpattid = (json_data.getString("pattid"));
                jpattmin = (json_data.getString("pattmin"));
                jpattsec = (json_data.getString("pattsec"));
                jpattlaser = (json_data.getString("pattlaser"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //-----JSON decode one------------------------
            pattid = new ArrayList<String>();
            try {
                JSONArray jsonArray = new JSONArray(jpattid);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String items = jsonArray.getString(i);
                    pattid.add(items);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //-----JSON decode Two------------------------
            pattmin = new ArrayList<String>();
            try {
                JSONArray jsonArray = new JSONArray(jpattmin);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String items = jsonArray.getString(i);
                    pattmin.add(items);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //-----JSON decode Three------------------------
            pattsec = new ArrayList<String>();
            try {
                JSONArray jsonArray = new JSONArray(jpattsec);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String items = jsonArray.getString(i);
                    pattsec.add(items);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //-----JSON decode Four------------------------
            pattlaser = new ArrayList<String>();
            try {
                JSONArray jsonArray = new JSONArray(jpattlaser);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String items = jsonArray.getString(i);
                    pattlaser.add(items);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Replaced as a whole so the popup adapter sees only this preset's rows.
            pattmaplistpop = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < pattid.size(); i++) {
                pattmap = new HashMap<String, String>();
                pattmap.put("patid", pattid.get(i).toString());
                pattmap.put("patmin", pattmin.get(i).toString());
                pattmap.put("patsec", pattsec.get(i).toString());
                pattmap.put("patlas", pattlaser.get(i).toString());
                pattmaplistpop.add(pattmap);
            }
        }
    }

    /**
     * Closes the popup. pwindo is assigned in initiatePopupWindow before this listener is attached
     * to the close button.
     */
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };

    /**
     * Asks before deleting. Only the positive button calls deletefunc, and the negative button
     * just cancels the dialog.
     */
    private void confirmdel(final String presetid, final String prename) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(prename);
        alert.setMessage(getResources().getString(R.string.confirmtodelete));
        alert.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                deletefunc(presetid, prename);
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.canc), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Posts the preset id for deletion. confirmvalue "1" shows a toast and relaunches the activity
     * so the list is fetched again. A reply that cannot be parsed is only logged, with no toast.
     */
    private void deletefunc(String preid, String prename) {
        //--------Server Data Sending---------------------------------
        String response = "fail";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("presetid", preid);
            response = SysRequestHandler.sendPost("https://www.app-server.example/mandalastar/onlinepresetdel.php", jsonObject);
        } catch (Exception e) {
        }
        //--------Server Data Sending---------------------------------
        if (response.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnecttoserver), Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject json_data = new JSONObject(response);
                String confirmvalue = json_data.getString("confirmvalue");
                if (confirmvalue.equals("1")) {
                    Toast.makeText(getApplicationContext(), prename + " " + getResources().getString(R.string.isdelete), Toast.LENGTH_SHORT).show();
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnecttoserver), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts devtype and the server code and expects six fields, each holding a JSON-array string
     * for one column of the shared preset list.
     */
    private void onlinepreset() {
        //--------Server Data Sending---------------------------------
        String response = "fail";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("devtype", String.valueOf(devtype));
            jsonObject.put("servercode", servercode);
            response = SysRequestHandler.sendPost("https://www.app-server.example/mandalastar/onlinepresetmy.php", jsonObject);
        } catch (Exception e) {
        }
        //--------Server Data Sending---------------------------------
        if (response.equals("fail")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnecttoserver), Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject json_data = new JSONObject(response);
                jpresetid = (json_data.getString("presetid"));
                jownercode = (json_data.getString("ownercode"));
                jownername = (json_data.getString("ownername"));
                jpresetname = (json_data.getString("presetname"));
                jpresetdes = (json_data.getString("presetdes"));
                jpresetdownload = (json_data.getString("presetdownload"));
            } catch (JSONException e) {
                e.printStackTrace();
                // Returning here skips jsondecodepreset, so presetid stays the empty list from its
                // declaration and listbuilder builds no rows.
                return;
            }
            //=========JSON decode function==============
            jsondecodepreset();
        }
    }

    /**
     * Assigned in listbuilder when the adapter is attached.
     */
    private ListView list_viewcate;

    /**
     * Turns each of the six stored JSON strings into its list, each in its own try block, so one
     * malformed array leaves only its list empty. For example, a jpresetname of ["A","B"] yields
     * presetname A, B.
     */
    private void jsondecodepreset() {
        //-----JSON decode one------------------------
        presetid = new ArrayList<String>();
        try {
            JSONArray jsonArray = new JSONArray(jpresetid);
            for (int i = 0; i < jsonArray.length(); i++) {
                String items = jsonArray.getString(i);
                presetid.add(items);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //-----JSON decode Two------------------------
        ownercode = new ArrayList<String>();
        try {
            JSONArray jsonArray = new JSONArray(jownercode);
            for (int i = 0; i < jsonArray.length(); i++) {
                String items = jsonArray.getString(i);
                ownercode.add(items);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //-----JSON decode Three------------------------
        ownername = new ArrayList<String>();
        try {
            JSONArray jsonArray = new JSONArray(jownername);
            for (int i = 0; i < jsonArray.length(); i++) {
                String items = jsonArray.getString(i);
                ownername.add(items);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //-----JSON decode four------------------------
        presetname = new ArrayList<String>();
        try {
            JSONArray jsonArray = new JSONArray(jpresetname);
            for (int i = 0; i < jsonArray.length(); i++) {
                String items = jsonArray.getString(i);
                presetname.add(items);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //-----JSON decode five------------------------
        presetdes = new ArrayList<String>();
        try {
            JSONArray jsonArray = new JSONArray(jpresetdes);
            for (int i = 0; i < jsonArray.length(); i++) {
                String items = jsonArray.getString(i);
                presetdes.add(items);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //-----JSON decode six------------------------
        presetdownload = new ArrayList<String>();
        try {
            JSONArray jsonArray = new JSONArray(jpresetdownload);
            for (int i = 0; i < jsonArray.length(); i++) {
                String items = jsonArray.getString(i);
                presetdownload.add(items);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the pattern's name in the current language, read from column lang + 1 of
     * pattern_name, so lang 0 reads column 1 and lang 7 reads column 8. If several rows match, the
     * last one wins. If none match, or lang is outside 0 to 7, the result is null.
     */
    private String getname(String patid) {
        String name = null;
        helper_library = new SysDbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            // patid is bound as a LIKE pattern. Without wildcards it matches text equal to the id,
            // and SQLite's LIKE ignores ASCII case.
            cursor_library = sql_library.rawQuery("SELECT * FROM pattern_name Where pat_id like ?", new String[]{patid});
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    if (lang == 0) {
                        name = cursor_library.getString(1);
                    } else if (lang == 1) {
                        name = cursor_library.getString(2);
                    } else if (lang == 2) {
                        name = cursor_library.getString(3);
                    } else if (lang == 3) {
                        name = cursor_library.getString(4);
                    } else if (lang == 4) {
                        name = cursor_library.getString(5);
                    } else if (lang == 5) {
                        name = cursor_library.getString(6);
                    } else if (lang == 6) {
                        name = cursor_library.getString(7);
                    } else if (lang == 7) {
                        name = cursor_library.getString(8);
                    }
                } while (cursor_library.moveToNext());
            }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            // The library cursor and database are closed after every lookup, so each row draw
            // opens them again.
            cursor_library.close();
            sql_library.close();
        }
        return name;
    }

    /**
     * The back key returns to the online preset screen with devtype, like the back button. Every
     * key, including back, is still passed to the superclass afterwards.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                Intent i = new Intent(P29OnlinePresetMyShared.this, P28OnlinePreset.class);
                i.putExtra("devtype", devtype);
                P29OnlinePresetMyShared.this.overridePendingTransition(R.anim.no_change, R.anim.no_change);
                startActivity(i);
        }
        return super.onKeyDown(keyCode, event);
    }
}

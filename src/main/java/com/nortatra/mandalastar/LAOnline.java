/*
 * Shows the presets that other users have shared online for device type "3", grouped by owner
 * name. From the list the user can open one preset's patterns in a popup, save it into the local
 * SQLite preset tables, delete it, or upload one of their own local presets. Every server request
 * runs on a single-thread executor, and its follow-up step is posted back to the main thread
 * through a Handler that wraps the loading dialog. The main paths are onlinepreset then
 * jsondecodepreset then makinglist, and a child click then patternpulling then initiatePopupWindow
 * then the popup buttons. These steps share state in activity fields: the parallel preset lists,
 * listselectedout and the pattern lists.
 */
package com.nortatra.mandalastar;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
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
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class LAOnline extends AppCompatActivity {

    /**
     * Base address; every request appends a path under onlinepreset/ to it.
     */
    private static final String mainurl = "https://presets.example/";

    /**
     * The last four hold the raw JSON-array text from the listing response, and jsondecodepreset
     * parses each into its own list. databasevalue keeps the latest raw response, or "fail" after
     * a failed fetch.
     */
    private String databasevalue, jpresetid, jownername, jpresetname, jpresetdownload;

    /**
     * Built in makinglist. It wraps the same listDataHeader and listDataChild objects, so a filter
     * that changes the adapter also changes these two fields.
     */
    private ExpandableListAdapter listAdapter;
    /**
     * Maps each owner name to the preset ids that owner shared, in response order.
     */
    private HashMap<String, List<String>> listDataChild;
    /**
     * Distinct owner names, kept in order of first appearance in the response.
     */
    private List<String> listDataHeader;
    /**
     * Parallel lists: index i of each describes the same preset. getChildView finds a preset's
     * index in presetid and reads the name and download count at that index.
     */
    private ArrayList<String> presetid, ownername, presetname, presetdownload;
    /**
     * Shown before each background job and dismissed by the step posted back afterwards.
     */
    private SysFunc.LoadingDialog loadingDialog;

    /**
     * Posts results from the executor thread back to the UI thread, where views and toasts must be
     * touched.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so queued requests run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();

    /**
     * Unfiltered copies of the grouping. They are needed because the adapter's updateData clears
     * and refills the live lists, so filterData would otherwise lose the full data.
     */
    private final List<String> originalListDataHeader = new ArrayList<>();
    private final HashMap<String, List<String>> originalListDataChild = new HashMap<>();

    /**
     * Parallel lists of the user's own local presets (id, name, description), refilled by
     * presetpopup. Dialog item i maps to index i of each list.
     */
    private final ArrayList<String> presetoptid = new ArrayList<>();
    private final ArrayList<String> presetoptdes = new ArrayList<>();
    private final ArrayList<String> presetoptarr = new ArrayList<>();
    /**
     * Language setting, passed to SysFunc when pattern names are looked up.
     */
    private int lang;

    /**
     * jpatt* hold the raw JSON-array text from the program download. prenamedn and predesdn are
     * the opened preset's name and description. cuser, servername and servercode come from
     * settings and default to "0".
     */
    private String jpattid, jpattmin, jpattsec, jpattfreq, prenamedn, predesdn, cuser, servername, servercode;

    /**
     * Patterns of the opened preset as parallel lists, replaced on each patternpulling.
     */
    private ArrayList<String> pattid = new ArrayList<>();
    private ArrayList<String> pattmin = new ArrayList<>();
    private ArrayList<String> pattsec = new ArrayList<>();
    private ArrayList<String> pattfreq = new ArrayList<>();

    /**
     * One map per pattern row with the keys patid, patmin, patsec, patfreq and patcolor. It feeds
     * both the popup list and listsavetodb.
     */
    private ArrayList<HashMap<String, String>> pattmaplistpop;

    /**
     * The preset popup; the download and close buttons dismiss it.
     */
    private PopupWindow pwindo;

    /**
     * True when the clicked preset sits under this user's own servername group; it makes the
     * delete button show.
     */
    private boolean servchk = false;

    private String listselectedout; //ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings are read first because the language, the upload row and the user label all
        // depend on them.
        SharedPreferences settingsPref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = settingsPref.getInt("language", 0);
        cuser = settingsPref.getString("userinfo", "0");
        servercode = settingsPref.getString("servercode", "0");
        servername = settingsPref.getString("servername", "0");
        SysFunc.setLang(this, lang);
        setContentView(R.layout.general_onlinepreset);

        TextView heading = findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.app_lalchemy));

        loadingDialog = new SysFunc.LoadingDialog(LAOnline.this);

        // The server listing is requested only on a validated connection. Otherwise the user goes
        // back to P2Main, though onCreate still runs to its end and wires the views below.
        if (isInternetAvailable(this)) {
            onlinepreset();
        } else {
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.cannotconnecttoserver),
                    Toast.LENGTH_SHORT).show();
            finish();
            startActivity(new Intent(this, P2Main.class));
        }

        TextView username = findViewById(R.id.user);

        //User info
        try {
            // Any exception, or a null or empty name, leaves the label's layout text in place.
            String retval = SysFunc.getusername(LAOnline.this, cuser);
            if (retval != null && !retval.isEmpty()) {
                username.setText(retval);
            }
        } catch (Exception e) {
            // Do Nothing
        }

        EditText editTextSearch = findViewById(R.id.editsearch);
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // This method is required to override but not used
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filter the list as user types
                String searchText = charSequence.toString();
                // The owner groups are filtered on every keystroke, not after a pause.
                filterData(searchText);
            }

            // One timer is kept per watcher so each edit can cancel the last one. For example,
            // typing "a" then "b" cancels the timer from "a", and the keyboard hides 1500 ms after
            // "b". The task runs on the Timer's own thread.
            private Timer timer;

            @Override
            public void afterTextChanged(Editable editable) {
                if (timer != null)
                    timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null && getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                }, 1500);
            }
        });

        // A servercode of "0" means no server identity, so the upload row is hidden; otherwise the
        // upload button opens presetpopup.
        if (servercode.equals("0")) {
            LinearLayout uplay = findViewById(R.id.uplay);
            uplay.setVisibility(View.GONE);
        } else {
            ImageButton uploadbtn = findViewById(R.id.uploadbtnss);
            uploadbtn.setOnClickListener(view -> presetpopup());
        }

        findViewById(R.id.imageButton2).setOnClickListener(view -> {
            finish();
            startActivity(new Intent(LAOnline.this, P2Main.class));
        });
    }

    /**
     * Lists the user's local presets of type '31' whose temp1 matches cuser, taking columns 0, 3
     * and 4 as id, name and description. Picking an item uploads that preset. If the query fails
     * or finds nothing, the lists stay empty and a "no preset" snackbar shows instead of a dialog.
     */
    private void presetpopup() {
        presetoptid.clear();
        presetoptarr.clear();
        presetoptdes.clear();
        try (SysDbPreset databasePreset = new SysDbPreset(this)) {
            try (SQLiteDatabase db = databasePreset.getWritableDatabase()) {
                Cursor presetcursor = db.rawQuery("SELECT * FROM presets where pre_type='31' AND temp1=?", new String[]{cuser});
                presetcursor.moveToFirst();
                if (presetcursor.moveToFirst()) {
                    do {
                        presetoptid.add(presetcursor.getString(0));
                        presetoptarr.add(presetcursor.getString(3));
                        presetoptdes.add(presetcursor.getString(4));
                    } while (presetcursor.moveToNext());
                }
            }
        } catch (Exception e) {
            // Do Nothing
        }
        // The dialog labels are in the same order as presetoptid, so a click index selects all
        // three matching values.
        CharSequence[] stringArray = presetoptarr.toArray(new CharSequence[0]);

        if (!presetoptid.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LAOnline.this);


            TextView title = new TextView(this);
            title.setText(getResources().getString(R.string.myshared));
            title.setPadding(20, 30, 20, 30);
            title.setTextSize(20);
            title.setTypeface(null, Typeface.BOLD);
            Drawable icon = ContextCompat.getDrawable(this, R.drawable.icostellar);
            // The cast needs icostellar to resolve to a BitmapDrawable, or a ClassCastException is
            // thrown; the icon is then scaled to 50x50 px for the title.
            Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
            bitmap = Bitmap.createScaledBitmap(bitmap, 50, 50, true);
            title.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
            title.setCompoundDrawablePadding(10);
            title.setGravity(Gravity.CENTER_VERTICAL);
            title.setBackgroundColor(Color.parseColor("#353943"));

            builder.setCustomTitle(title);

            builder.setItems(stringArray, (dialogInterface, i) -> {
                String presetid = presetoptid.get(i);
                String presetname = presetoptarr.get(i);
                String presetdes = presetoptdes.get(i);
                presetdatapulling(presetid, presetname, presetdes);
            });
            builder.show();
        } else {
            SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.nopreset));
        }
    }

    /**
     * Reads the local preset's rows from presetpat (column 1 pattern id, 2 laser frequency, 4
     * minutes, 5 seconds, 7 color) on the executor thread. It sends them as five JSON-array
     * strings, with the server identity, name, description and devtype "3", to addpreset. If the
     * database read fails, the lists stay empty and an empty pattern set is still sent.
     */
    private void presetdatapulling(String presetid, String presetname, String presetdes) {
        loadingDialog.showDialog();
        ArrayList<String> patternid = new ArrayList<>();
        ArrayList<String> laserfreq = new ArrayList<>();
        ArrayList<String> patcolor = new ArrayList<>();
        ArrayList<String> patternmin = new ArrayList<>();
        ArrayList<String> patternsec = new ArrayList<>();
        threadPoolExecutor.execute(() -> {
            try (SysDbPreset sysDatabasePreset = new SysDbPreset(this);
                 SQLiteDatabase db = sysDatabasePreset.getWritableDatabase()) {

                // SELECTING LASERS
                Cursor presetcursor2 = db.rawQuery("SELECT * FROM presetpat where pre_id=?", new String[]{presetid});
                presetcursor2.moveToFirst();
                if (presetcursor2.moveToFirst()) {
                    do {
                        String presetlasname = presetcursor2.getString(1);
                        String presetlasson = presetcursor2.getString(2);
                        String presetminson = presetcursor2.getString(4);
                        String presetsecson = presetcursor2.getString(5);
                        String presettcoon = presetcursor2.getString(7);
                        patternid.add(presetlasname);
                        laserfreq.add(presetlasson);
                        patternmin.add(presetminson);
                        patternsec.add(presetsecson);
                        patcolor.add(presettcoon);
                    } while (presetcursor2.moveToNext());
                }
            } catch (Exception e) {
                // Do Nothing
            }
            // The five arrays have equal length because each row adds one entry to every list, so
            // index i across them is one pattern.
            js_patid = new JSONArray(patternid);
            js_freq = new JSONArray(laserfreq);
            js_patmin = new JSONArray(patternmin);
            js_patsec = new JSONArray(patternsec);
            js_patcolor = new JSONArray(patcolor);
            String result = "fail";
            try {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("servercode", servercode);
                jsonParam.put("servername", servername);
                jsonParam.put("presetname", presetname);
                jsonParam.put("presetdes", presetdes);
                jsonParam.put("devtype", "3");
                jsonParam.put("juppatid", js_patid.toString());
                jsonParam.put("juppatmin", js_patmin.toString());
                jsonParam.put("juppatsec", js_patsec.toString());
                jsonParam.put("juppatlaser", js_freq.toString());
                jsonParam.put("juppatcolor", js_patcolor.toString());
                // Only an exception or a reply of exactly "fail" leaves result as "fail"; any
                // other reply counts as success.
                result = SysRequestHandler.sendPost(mainurl + "onlinepreset/addpreset.php", jsonParam);
            } catch (Exception e) {
                // Do Nothing
            }
            // Only the UI step is posted back; failure dismisses the dialog and shows a toast.
            mainThreadHandler.post(result.equals("fail") ? this::showfailure : this::afpresetdatapulling);
        });
    }

    /**
     * Restarts this activity with its own intent so the listing is fetched again and shows the
     * uploaded preset.
     */
    private void afpresetdatapulling() {
        Toast.makeText(
                getApplicationContext(),
                getResources().getString(R.string.isupload),
                Toast.LENGTH_SHORT).show();
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Posts devtype "3" and reads four string fields, each holding a JSON array, which
     * jsondecodepreset then parses. A non-JSON reply or a missing key throws, so databasevalue
     * becomes "fail" and the failure toast shows instead of the list.
     */
    private void onlinepreset() {
        loadingDialog.showDialog();
        threadPoolExecutor.execute(() -> {
            try {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("devtype", "3");
                databasevalue = SysRequestHandler.sendPost(mainurl + "onlinepreset/onlinepreset.php", jsonParam);
                JSONObject reader = new JSONObject(databasevalue);
                jpresetid = reader.getString("presetid");
                jownername = reader.getString("ownername");
                jpresetname = reader.getString("presetname");
                jpresetdownload = reader.getString("presetdownload");

                // Parsing runs on the worker thread. The lists it assigns are read by makinglist
                // only after the post below hands control to the main thread.
                jsondecodepreset();

                mainThreadHandler.post(this::updateafterconnect);
            } catch (Exception e) {
                databasevalue = "fail";
                mainThreadHandler.post(this::showfailure);
            }
        });
    }

    private void updateafterconnect() {
        try {
            // Any exception while building the list is swallowed.
            makinglist();
        } catch (Exception e) {
            // Do Nothing
        }
    }

    /**
     * Parses each of the four JSON-array strings into a fresh list, each in its own try. A bad
     * array leaves only that list short or empty, but makinglist and getChildView index the lists
     * together and expect equal lengths.
     */
    private void jsondecodepreset() {
        presetid = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jpresetid);
            for (int i = 0; i < jsonArray.length(); i++) {
                String value = jsonArray.getString(i);
                presetid.add(value);
            }
        } catch (Exception e) {
            // Do Nothing
        }

        ownername = new ArrayList<>();
        try {
            JSONArray jsonArray2 = new JSONArray(jownername);
            for (int i = 0; i < jsonArray2.length(); i++) {
                String value2 = jsonArray2.getString(i);
                ownername.add(value2);
            }
        } catch (Exception e) {
            // Do Nothing
        }

        presetname = new ArrayList<>();
        // Parse JSON array
        try {
            JSONArray jsonArray3 = new JSONArray(jpresetname);
            for (int i = 0; i < jsonArray3.length(); i++) {
                String value3 = jsonArray3.getString(i);
                presetname.add(value3);
            }
        } catch (Exception e) {
            // Do Nothing
        }

        presetdownload = new ArrayList<>();
        try {
            JSONArray jsonArray4 = new JSONArray(jpresetdownload);
            for (int i = 0; i < jsonArray4.length(); i++) {
                String value4 = jsonArray4.getString(i);
                presetdownload.add(value4);
            }
        } catch (Exception e) {
            // Do Nothing
        }
    }

    /**
     * Groups preset ids under distinct owner names. For example, ownername [A, B, A] with presetid
     * [1, 2, 3] gives headers [A, B], with A mapped to [1, 3] and B to [2]. The nested scan costs
     * owners times rows, and contains() is a linear search.
     */
    private void makinglist() {
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        // Adding header data (group names)
        for (int i = 0; i < ownername.size(); i++) {
            if (!listDataHeader.contains(ownername.get(i))) {
                listDataHeader.add(ownername.get(i));
            }
        }

        // Adding child data (session names under each group)
        for (int i = 0; i < listDataHeader.size(); i++) {
            List<String> sessionList = new ArrayList<>();
            for (int j = 0; j < ownername.size(); j++) {
                if (ownername.get(j).equals(listDataHeader.get(i))) {
                    sessionList.add(presetid.get(j));
                }
            }
            listDataChild.put(listDataHeader.get(i), sessionList);
        }

        // The snapshot is taken before the adapter exists, so later filtering through the adapter
        // cannot alter it.
        originalListDataHeader.clear();
        originalListDataChild.clear();
        originalListDataHeader.addAll(listDataHeader);
        originalListDataChild.putAll(listDataChild);

        listAdapter = new LAOnline.ExpandableListAdapter(this, listDataHeader, listDataChild);

        ExpandableListView expListView = findViewById(R.id.listview);
        expListView.setAdapter(listAdapter);
        // The click is resolved through the fields the adapter shares. After a filter they hold
        // the filtered groups, so groupPosition and childPosition match what is on screen.
        expListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            listselectedout = Objects.requireNonNull(listDataChild.get(listDataHeader.get(groupPosition))).get(childPosition);
            String grplisttext = Objects.requireNonNull(listDataHeader.get(groupPosition));
            // Ownership is decided by owner name: the group must equal this user's servername.
            if (servername.equals(grplisttext)) {
                servchk = true;
            } else {
                servchk = false;
            }
            patternpulling();
            // Returning false leaves the list's default child-click handling in place.
            return false;
        });
        if (loadingDialog != null) { // Ensure dialog exists before dismissing
            loadingDialog.dismissDialog();
        }
    }

    private String getpatname(String fname) {
        return SysFunc.getpatname(this, lang, fname);
    }

    /**
     * Sizes the popup to the usable screen. From API 30 on, the system bar insets are taken off
     * the window bounds; earlier versions use the display size. The popup is 100 px narrower and
     * 200 px shorter, so a usable 1080x2200 gives 980x2000.
     */
    private void initiatePopupWindow() {
        int screenWidth;
        int usableHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            screenWidth = windowMetrics.getBounds().width() - insets.left - insets.right;
            usableHeight = windowMetrics.getBounds().height() - insets.top - insets.bottom;
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            // Display size for SDK < 30
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            usableHeight = size.y;
        }

        try {
            // We need to get the instance of the LayoutInflater, use the context of this activity
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflate the view from a predefined XML layout
            View layout = inflater.inflate(R.layout.dialogpop_dnpreset, findViewById(R.id.popup_elementpreset));
            int POPUP_WIDTH = screenWidth - 100;  // padding 50 for right left
            int POPUP_HEIGHT = usableHeight - 200;  // padding 100 for top bottom
            pwindo = new PopupWindow(layout, POPUP_WIDTH, POPUP_HEIGHT, true);
            // display the popup in the center
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView mesdes = layout.findViewById(R.id.txtView);
            mesdes.setText(prenamedn);
            TextView mesdes2 = layout.findViewById(R.id.txtView2);
            // The description area is hidden when the server sends a null or empty description.
            if (predesdn == null || predesdn.isEmpty()) {
                ScrollView scroll = layout.findViewById(R.id.sclvv);
                scroll.setVisibility(View.GONE);
            } else {
                mesdes2.setText(predesdn);
            }

            ListView listView = layout.findViewById(R.id.listview5);
            ListAdapter adapter = new SimpleAdapter(LAOnline.this, pattmaplistpop,
                    R.layout.item_lasernumber, new String[]{"patid", "patmin"},
                    new int[]{R.id.list, R.id.num}) {

                // Each row shows the pattern name with its frequency, such as "Name (10 Hz)", and
                // the time as "2 : 30", both in patcolor. Color.parseColor throws for a color
                // string it does not recognise.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View currentItemView = null;
                    if (convertView == null) {
                        currentItemView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_lasernumber, null);
                    } else {
                        currentItemView = convertView;
                    }
                    TextView tv1 = currentItemView.findViewById(R.id.list);
                    TextView tv2 = currentItemView.findViewById(R.id.num);
                    tv1.setText(getpatname(pattmaplistpop.get(position).get("patid")) + " (" + pattmaplistpop.get(position).get("patfreq") + " Hz)");
                    tv2.setText(pattmaplistpop.get(position).get("patmin") + " : " + pattmaplistpop.get(position).get("patsec"));
                    String tcoval = pattmaplistpop.get(position).get("patcolor");
                    tv2.setTextColor(Color.parseColor(tcoval));
                    tv1.setTextColor(Color.parseColor(tcoval));
                    return currentItemView;
                }
            };
            listView.setAdapter(adapter);
            listView.setItemsCanFocus(false);
            // Measures every row and sets the list height to the sum of their heights plus the
            // dividers, so the whole list is laid out at once. For example, three 60 px rows with
            // 2 px dividers and no padding give 180 + 2*2 = 184 px.
            int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, listView);
                if (listItem instanceof ViewGroup) {
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (listView.getCount() - 1));
            listView.requestLayout();

            // The delete button appears for the preset's owner, or when servercode equals this one
            // fixed value.
            if (servchk || servercode.equals("lm12312413")) {
                LinearLayout delpla = layout.findViewById(R.id.btn_delete_lay);
                delpla.setVisibility(View.VISIBLE);
                ImageButton delbutton = layout.findViewById(R.id.btn_delete);
                delbutton.setOnClickListener(del_button_click_listener);
            }

            ImageButton downlodbutton = layout.findViewById(R.id.btn_download_popup);
            downlodbutton.setOnClickListener(down_button_click_listener);

            ImageButton cancelbutton = layout.findViewById(R.id.btn_close_popup);
            cancelbutton.setOnClickListener(cancel_button_click_listener);
        } catch (Exception e) {
            // Do Nothing
        }
    }
    /**
     * Asks for confirmation before anything is deleted.
     */
    private final View.OnClickListener del_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            confirmdel();
        }
    };

    private final View.OnClickListener down_button_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The same fixed servercode gets a choice between a local save and a basic preset
            // upload; all other users save locally at once. Either way the popup is dismissed
            // right after.
            if (servercode.equals("lm12312413")) {
                choosetosavefuncbasic();
            } else {
                listsavetodb();
            }
            pwindo.dismiss();
        }
    };

    private final View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            pwindo.dismiss();
        }
    };

    /**
     * Only the positive button calls deletefunc; the negative one just closes the dialog.
     */
    private void confirmdel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.onlinepreset));
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20);
        title.setTypeface(null, Typeface.BOLD);
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
        bitmap = Bitmap.createScaledBitmap(bitmap, 50, 50, true);
        title.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundColor(Color.parseColor("#353943"));

        builder.setCustomTitle(title);

        builder.setMessage(getResources().getString(R.string.confirmtodelete));
        builder.setPositiveButton(getResources().getString(R.string.del), (dialog, which) -> deletefunc());
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Sends listselectedout to delpreset. A reply other than "fail" reloads the activity through
     * afdeletefunc.
     */
    private void deletefunc() {
        loadingDialog.showDialog();
        threadPoolExecutor.execute(() -> {
            String result = "fail";
            try {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("presetid", listselectedout);
                result = SysRequestHandler.sendPost(mainurl + "onlinepreset/delpreset.php", jsonParam);
            } catch (Exception e) {
                // Do Nothing
            }
            mainThreadHandler.post(result.equals("fail") ? this::showfailure : this::afdeletefunc);
        });
    }

    private void afdeletefunc() {
        Toast.makeText(
                getApplicationContext(),
                getResources().getString(R.string.isdelete),
                Toast.LENGTH_SHORT).show();
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * The shared failure path for listing, pattern fetch, upload and delete. It dismisses the
     * loading dialog so the screen is usable again.
     */
    private void showfailure() {
        if (loadingDialog != null) {
            loadingDialog.dismissDialog();
        }
        Toast.makeText(
                getApplicationContext(),
                getResources().getString(R.string.cannotconnecttoserver),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the main thread. It inserts a header row into presets (type "31", scan "0", the
     * name, owner cuser), then takes column 0 of the last row returned by an unordered SELECT of
     * all presets. That value becomes pre_id for the new pattern rows. If the database cannot
     * open, it returns before that and the loading dialog stays shown.
     */
    private void listsavetodb() {
        loadingDialog.showDialog();
        SQLiteDatabase db;
        try {
            db = new SysDbPreset(this).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("pre_type", "31");
            values.put("pre_scan", "0");
            values.put("pre_name", prenamedn);
            values.put("temp1", cuser);
            db.insert("presets", null, values);
        } catch (Exception e) {
            return;
        }

        int toppres = 0;
        try (Cursor cursor = db.rawQuery("SELECT * FROM presets", null)) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    toppres = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Do Nothing
        }
        try {
            // The loop bound is pattid.size() but the values come from pattmaplistpop; both have
            // the same length because patternpulling builds one map per pattid entry.
            for (int h = 0; h < pattid.size(); h++) {
                ContentValues values = new ContentValues();
                values.put("pre_id", toppres);
                values.put("prepat_patid", pattmaplistpop.get(h).get("patid"));
                values.put("prepat_laser", pattmaplistpop.get(h).get("patfreq"));
                values.put("prepat_min", pattmaplistpop.get(h).get("patmin"));
                values.put("prepat_sec", pattmaplistpop.get(h).get("patsec"));
                values.put("temp2", pattmaplistpop.get(h).get("patcolor"));
                db.insert("presetpat", null, values);
            }
            db.close();
            // Queued on the executor and not awaited; the restart below does not depend on its
            // reply.
            updatedntimes(listselectedout);
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.generated),
                    Toast.LENGTH_SHORT).show();
            Intent intent = getIntent();
            finish();
            startActivity(intent);
            if (loadingDialog != null) { // Ensure dialog exists before dismissing
                loadingDialog.dismissDialog();
            }
        } catch (Exception e) {
            // Do Nothing
        }
    }

    /**
     * Queues the basic-preset upload and, without waiting for its reply, shows the toast and
     * restarts the activity. The toast text is fixed English rather than a string resource.
     */
    private void basicupload() {
        loadingDialog.showDialog();
        uploadtobasic(listselectedout);
        Toast.makeText(
                getApplicationContext(),
                prenamedn + " is uploaded to Basic Preset",
                Toast.LENGTH_SHORT).show();
        Intent intent = getIntent();
        finish();
        startActivity(intent);
        if (loadingDialog != null) { // Ensure dialog exists before dismissing
            loadingDialog.dismissDialog();
        }
    }

    /**
     * Fire-and-forget: the reply is ignored and any exception is swallowed.
     */
    private void updatedntimes(String id) {
        threadPoolExecutor.execute(() -> {
            try {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("presetid", id);
                SysRequestHandler.sendPost(mainurl + "onlinepreset/updatedownloadtime.php", jsonParam);
            } catch (Exception e) {
                // Do Nothing
            }
        });
    }

    /**
     * Fire-and-forget, like updatedntimes; basicupload reports success whatever the server
     * returns.
     */
    private void uploadtobasic(String id) {
        threadPoolExecutor.execute(() -> {
            try {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("presetid", id);
                SysRequestHandler.sendPost(mainurl + "onlinepreset/uploadtobasic.php", jsonParam);
            } catch (Exception e) {
                // Do Nothing
            }
        });
    }

    /**
     * Written on the executor thread by presetdatapulling, and used only to turn the pattern lists
     * into request strings.
     */
    JSONArray js_patid, js_patmin, js_patsec, js_patcolor, js_freq;

    /**
     * Fetches the selected preset by listselectedout. It reads prename, predes and four JSON-array
     * strings, then builds one row map per pattern id. The color comes from SysFunc.getColor for
     * each pattern id, not from the reply. If any of pattmin, pattsec or pattfreq is shorter than
     * pattid, get() throws and the outer catch shows the failure toast.
     */
    private void patternpulling() {
        loadingDialog.showDialog();
        threadPoolExecutor.execute(() -> {
            try {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("presetid", listselectedout);
                databasevalue = SysRequestHandler.sendPost(mainurl + "onlinepreset/downloadprogram.php", jsonParam);

                JSONObject reader = new JSONObject(databasevalue);
                prenamedn = reader.getString("prename");
                predesdn = reader.getString("predes");
                jpattid = reader.getString("pattid");
                jpattmin = reader.getString("pattmin");
                jpattsec = reader.getString("pattsec");
                jpattfreq = reader.getString("pattlaser");

                pattid = new ArrayList<>();
                try {
                    JSONArray jsonArray = new JSONArray(jpattid);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String value = jsonArray.getString(i);
                        pattid.add(value);
                    }
                } catch (Exception e) {
                    // Do Nothing
                }

                pattmin = new ArrayList<>();
                try {
                    JSONArray jsonArray1 = new JSONArray(jpattmin);
                    for (int i = 0; i < jsonArray1.length(); i++) {
                        String value1 = jsonArray1.getString(i);
                        pattmin.add(value1);
                    }
                } catch (Exception e) {
                    // Do Nothing
                }

                pattsec = new ArrayList<>();
                try {
                    JSONArray jsonArray2 = new JSONArray(jpattsec);
                    for (int i = 0; i < jsonArray2.length(); i++) {
                        String value2 = jsonArray2.getString(i);
                        pattsec.add(value2);
                    }
                } catch (Exception e) {
                    // Do Nothing
                }

                pattfreq = new ArrayList<>();
                try {
                    JSONArray jsonArray3 = new JSONArray(jpattfreq);
                    for (int i = 0; i < jsonArray3.length(); i++) {
                        String value3 = jsonArray3.getString(i);
                        pattfreq.add(value3);
                    }
                } catch (Exception e) {
                    // Do Nothing
                }

                // For example, pattid ["5"], pattmin ["2"], pattsec ["30"] and pattfreq ["10"]
                // give one row {patid 5, patmin 2, patsec 30, patfreq 10}, shown as "name (10 Hz)"
                // and "2 : 30".
                pattmaplistpop = new ArrayList<>();

                for (int i = 0; i < pattid.size(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("patid", pattid.get(i));
                    map.put("patmin", pattmin.get(i));
                    map.put("patsec", pattsec.get(i));
                    map.put("patfreq", pattfreq.get(i));
                    map.put("patcolor", SysFunc.getColor(LAOnline.this, pattid.get(i)));
                    pattmaplistpop.add(map);
                }
                mainThreadHandler.post(this::updateafterpulling);
            } catch (Exception e) {
                databasevalue = "fail";
                mainThreadHandler.post(this::showfailure);
            }
        });
    }

    /**
     * The popup must be built on the main thread, and the dialog is dismissed only after the popup
     * is shown.
     */
    private void updateafterpulling() {
        initiatePopupWindow();
        if (loadingDialog != null) { // Ensure dialog exists before dismissing
            loadingDialog.dismissDialog();
        }
    }
    /**
     * Lowercases and trims the query, then keeps the groups whose owner name contains it; preset
     * names are not searched. For example, " Ann " becomes "ann" and matches "Joanna". An empty
     * query restores the full snapshot. The child lists are shared with the snapshot, not copied.
     */
    private void filterData(String query) {
        query = query.toLowerCase().trim();

        List<String> filteredListDataHeader = new ArrayList<>();
        HashMap<String, List<String>> filteredListDataChild = new HashMap<>();

        if (query.isEmpty()) {
            filteredListDataHeader.addAll(originalListDataHeader);
            filteredListDataChild.putAll(originalListDataChild);
        } else {
            for (String group : originalListDataHeader) {
                if (group.toLowerCase().contains(query)) {
                    filteredListDataHeader.add(group);
                    filteredListDataChild.put(group, originalListDataChild.get(group));
                }
            }
        }

        listAdapter.updateData(filteredListDataHeader, filteredListDataChild);
    }

    /**
     * Keeps references to the lists it is given, not copies, so updateData changes the activity's
     * listDataHeader and listDataChild too. Children are preset ids, shown through the parallel
     * preset lists.
     */
    private class ExpandableListAdapter extends BaseExpandableListAdapter {
        private final Context _context;
        private final List<String> _listDataHeader;
        private final HashMap<String, List<String>> _listDataChild;

        public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listDataChild) {
            _context = context;
            _listDataHeader = listDataHeader;
            _listDataChild = listDataChild;
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            // requireNonNull throws if a header has no entry in the child map.
            return Objects.requireNonNull(_listDataChild.get(_listDataHeader.get(groupPosition))).get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final String childText = (String) getChild(groupPosition, childPosition);
            View view = convertView;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_onlinepreset, null);
            }

            // Every child id must be in presetid; indexOf returns -1 otherwise, and get(-1)
            // throws. With duplicate ids the first match is used.
            int idd = presetid.indexOf(childText);
            TextView list = view.findViewById(R.id.list);
            list.setText(presetname.get(idd));
            TextView download = view.findViewById(R.id.download);
            download.setText(getResources().getString(R.string.downloadtop) + " " + presetdownload.get(idd));

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return Objects.requireNonNull(_listDataChild.get(_listDataHeader.get(groupPosition))).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return _listDataHeader.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return _listDataHeader.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);
            View view = convertView;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_sessionhistoryheader, null);
            }

            TextView lblListHeader = view.findViewById(R.id.headerlist);
            lblListHeader.setTypeface(null, Typeface.BOLD);
            lblListHeader.setText(headerTitle);

            return view;
        }

        /**
         * Ids are not stable because the positions move when the list is filtered.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Clears and refills the adapter's own lists before notifying. This works because
         * filterData always passes freshly built containers; passing the adapter's own lists would
         * empty them before the copy.
         */
        public void updateData(List<String> listDataHeader, HashMap<String, List<String>> listDataChild) {
            _listDataHeader.clear();
            _listDataHeader.addAll(listDataHeader);
            _listDataChild.clear();
            _listDataChild.putAll(listDataChild);
            notifyDataSetChanged();
        }
    }

    /**
     * Back always finishes and opens P2Main, then hands the event to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                startActivity(new Intent(LAOnline.this, P2Main.class));
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Offers option 0, save to the local preset tables, and option 1, upload to basic presets. The
     * index of the clicked item chooses the path.
     */
    private void choosetosavefuncbasic() {
        // Define the list of options
        CharSequence[] optionsss = new CharSequence[]{"🛸 " + getResources().getString(R.string.downloadbtn), "🛸 Save to Basic Preset"};
        AlertDialog.Builder builder = new AlertDialog.Builder(LAOnline.this);

        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.presetsaveselect));
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20);
        title.setTypeface(null, Typeface.BOLD);
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
        bitmap = Bitmap.createScaledBitmap(bitmap, 50, 50, true);
        title.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
        title.setCompoundDrawablePadding(10);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundColor(Color.parseColor("#353943"));

        // Set the custom title to the builder
        builder.setCustomTitle(title);

        builder.setItems(optionsss, (dialog, which) -> {
            // Handle the item click here
            switch (which) {
                case 0:
                    // First option selected
                    listsavetodb();
                    break;
                case 1:
                    // Second option selected
                    basicupload();
                    break;
            }
        });
        builder.show();
    }

    /**
     * True only when there is an active network that reports both INTERNET and VALIDATED. A
     * connection that is up but not validated, such as one behind a sign-in page, returns false.
     */
    public boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            Network network = cm.getActiveNetwork();  // API 23+
            if (network != null) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                return capabilities != null &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tasks already queued still run but no new ones are accepted; a task that finishes later
        // may still post its UI step after the activity is destroyed.
        threadPoolExecutor.shutdown();
    }
}

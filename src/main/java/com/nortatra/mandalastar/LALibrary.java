/*
 * Runs one library screen for a Bluetooth-linked device. On start it reads the "setting"
 * preferences and lists the libraries of type '3' that this user may see. It then fills a list
 * with the active patterns of the chosen library, each with a colour string and a frequency.
 * Tapping a row while connected sends "J" + colour + frequency over the BluetoothSPP link. A long
 * press opens dialogs that show a description, or that set or reset a per-pattern custom frequency
 * kept in the custom_freq table. The shared state is elementlist, rebuilt by listviewcre and read
 * by row position from the adapter, the click handlers and the frequency dialogs, and slectlib,
 * the library id used to rebuild after each change.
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
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import com.bumptech.glide.Glide;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class LALibrary extends AppCompatActivity {
    /**
     * Serial Bluetooth link created in onCreate; it is written to only while connectstat is true.
     */
    private BluetoothSPP bt;
    /**
     * Set true by onDeviceConnected; both places that send over bt check it first.
     */
    private boolean connectstat;
    /**
     * Language index from preferences (0 if unset), passed to every SysFunc name and description
     * lookup.
     */
    private int lang;
    private ImageView bluetoothstat;
    /**
     * slectlib is the current library id; liblock is the raw locked-id JSON text or "0";
     * serverclass "1" admits type-2 libraries; lalchemy is the device name given to autoConnect,
     * "No device" when none is saved.
     */
    private String slectlib,liblock,serverclass,lalchemy;
    private SysFunc.LoadingDialog loadingDialog;
    /**
     * Row view last tapped or long-pressed, kept so the next tap can clear its background.
     */
    private View updateview;
    /**
     * One map per shown pattern with keys patid, patcom, patsym, patname and patfreq; list
     * positions match adapter positions.
     */
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();
    /**
     * myListop and myListname are parallel, so index i of myListname is the display name of
     * library id i in myListop; lockgarr holds the ids parsed from liblock.
     */
    private final ArrayList<String> myListop = new ArrayList<>(),myListname = new ArrayList<>(),lockgarr = new ArrayList<>();
    private TextView showlib;
    /**
     * Makes the activation animation start once, on the first tap that happens while connected.
     */
    private boolean firsttouch = false;
    /**
     * Reads settings, builds the header, loads the libraries and then starts Bluetooth. The
     * loading dialog shown here is dismissed only by the connect or connection-failed callbacks.
     * Cancelling it finishes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the background service in the foreground; onDestroy stops the same service.
        Intent serviceIntent = new Intent(this, SysBackgroundService.class);
        this.startForegroundService(serviceIntent);
        PowerManager pm = (PowerManager) getSystemService( Context.POWER_SERVICE );
        PowerManager.WakeLock wl = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "MandalaStar:WakeLockTag" );
        wl.acquire();
        if( wl.isHeld() ) wl.release();
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        lang = sharedPreferences.getInt("language", 0);       // 0 default
        serverclass = sharedPreferences.getString("serverclass", "0");
        liblock = sharedPreferences.getString("liblock", "0");
        String userinfo = sharedPreferences.getString("userinfo", "0");
        lalchemy = sharedPreferences.getString("lalchemy", "No device");
        // "0" means nothing is locked. Otherwise the text is read as a JSON array of library ids.
        // If parsing fails partway, lockgarr keeps only the ids added before the error.
        if (!liblock.equals("0")){
            try {
                JSONArray jar = new JSONArray(liblock);
                for( int i = 0; i < jar.length(); i++ ) {
                    String jardata = jar.getString(i);
                    lockgarr.add(jardata);
                }
            }catch (Exception x){

            }
        }
        SysFunc.setLang(this, lang);
        setContentView(R.layout.general_library);
        Intent laliii = getIntent();
        // May be null when the extra is absent; datalisting then falls back to the first listed
        // library.
        slectlib = laliii.getStringExtra("seleclib");
        // START LOADING SIGN
        loadingDialog = new SysFunc.LoadingDialog(this);
        // Cancelling the loading dialog leaves the screen instead of showing it without a
        // connection.
        loadingDialog.setOnCancelListener(d -> {
            finish();
        });
        loadingDialog.showDialog();
        bluetoothstat = findViewById(R.id.statcon);
        // Header
        TextView txtView = findViewById(R.id.heading);
        txtView.setText(getResources().getString(R.string.app_lalchemy));
        // Get user
        TextView drawer_text = findViewById(R.id.user);
        // Any failure in the user lookup is ignored, and the header keeps its layout text.
        try{
            String username = SysFunc.getusername(LALibrary.this, userinfo);
            if(username != null && !username.isEmpty()) {
                drawer_text.setText(username);
            }
        }catch (Exception ignored) {}
        // showlib must be assigned before datalisting runs, because datalisting writes the chosen
        // library name into it.
        showlib = findViewById(R.id.libraryshow);
        ImageButton btnpopup = findViewById(R.id.changebtn);
        btnpopup.setOnClickListener((v) -> {
            createpupuplib();
        });
        // Fills the library lists and shows the first or requested library's patterns before
        // Bluetooth starts, so the list is visible under the loading dialog.
        datalisting();
        bt = new BluetoothSPP(this);
        bt.setupService();
        bt.startService(false);
        // Tries to connect to the device name saved in preferences; the callbacks below report the
        // outcome.
        bt.autoConnect(lalchemy);
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            @Override
            public void onDeviceDisconnected() {
            }

            @Override
            public void onDeviceConnectionFailed() {
                // connectstat stays false after a failure, so later taps only highlight rows and
                // send nothing.
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.failtoconnectdevice));
                if (loadingDialog != null) loadingDialog.dismissDialog();
            }

            @Override
            public void onDeviceConnected(String name, String address) {
                // From here on, row taps and confirmed custom frequencies are sent to the device.
                connectstat = true;
                bluetoothstat.setImageResource(R.drawable.connected);
                if (loadingDialog != null) loadingDialog.dismissDialog();
            }
        });
        ImageButton btnback = findViewById(R.id.btn2);
        btnback.setOnClickListener((v) -> {
                finish();
        });
    }
    /**
     * Shows the library names in a chooser. The picked index is used on myListop too, which is
     * sound only because both lists are filled in the same order. A pick updates slectlib, the
     * header label and the pattern list.
     */
    private void createpupuplib(){
        // Snapshot of the names at the moment the dialog is built.
        final CharSequence[] lastarr = myListname.toArray(new CharSequence[0]);
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
        TextView dialogtitletxt = new TextView(this);
        dialogtitletxt.setText(getResources().getString(R.string.lib));
        dialogtitletxt.setPadding(20,30,20,30);
        dialogtitletxt.setTextSize(20.0f);
        dialogtitletxt.setTypeface(null, Typeface.BOLD);
        // The dialog icon is scaled to 50x50 pixels before it is placed left of the title text.
        BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = drawable.getBitmap();
        BitmapDrawable smallDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        dialogtitletxt.setCompoundDrawablesWithIntrinsicBounds(smallDrawable, null, null, null);
        dialogtitletxt.setCompoundDrawablePadding(10);
        dialogtitletxt.setGravity(Gravity.CENTER_VERTICAL);
        dialogtitletxt.setBackgroundColor(Color.parseColor("#353943"));
        ArrayAdapter<CharSequence> adapterlib = new ArrayAdapter<CharSequence>(
                this,
                android.R.layout.simple_list_item_1,
                lastarr
        ) {
            // Returns the default row view unchanged.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                return view;
            }
        };
        alertdialog.setCustomTitle(dialogtitletxt);
        alertdialog.setAdapter(adapterlib, (dialog, id) -> {
            slectlib = myListop.get(id);
            showlib.setText(myListname.get(id));
            listviewcre(myListop.get(id));
        });
        alertdialog.show();
    }
    /**
     * Touches Bluetooth only when a device name was saved; with the default "No device" the link
     * is left as is.
     */
    private void clearblu(){
        if (!lalchemy.equals("No device")) {
            bt.disconnect();
            bt.stopService();
        }
    }
    /**
     * Disconnects Bluetooth first, then stops the background service started in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        clearblu();
        Intent serviceIntent = new Intent(this, SysBackgroundService.class);
        this.stopService(serviceIntent);
    }
    /**
     * Back finishes the activity, and the key is still passed to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    // MainINFO ********************************************************************************************************************************************************
    private void listviewcre(String liid) {
        // Rebuilds elementlist from scratch for library liid, reads the patterns from the library
        // database, and installs a new adapter and click handlers. If the query fails, the list is
        // left empty.
        elementlist.clear();
        ArrayList<String> listidarr = new ArrayList<>(),listcom = new ArrayList<>(),listsyn = new ArrayList<>(),listfreq = new ArrayList<>();
        try (SysDbHelperLibrary helper = new SysDbHelperLibrary(this)) {
            try (SQLiteDatabase db = helper.getWritableDatabase()) {
                // Columns are read by position: 0 pattern id, 2 colour string, 3 status, 4 symbol,
                // 5 default frequency.
                Cursor cursor = db.rawQuery("SELECT * FROM " + "pattern" + " Where lib_id like ?", new String[]{liid});
                cursor.moveToFirst();
                if (cursor.moveToFirst()) {
                    do {
                        String lidatt = cursor.getString(0);
                        String lcom = cursor.getString(2);
                        String status = cursor.getString(3);
                        String lsym = cursor.getString(4);
                        String defreq = cursor.getString(5);
                        // Only status "1" rows are shown. The four temporary lists grow together,
                        // so index i describes one pattern.
                        if (status.equals("1")) {
                            listidarr.add(lidatt);
                            listcom.add(lcom);
                            listsyn.add(lsym);
                            listfreq.add(defreq);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}
        for (int i = 0; i < listidarr.size(); i++) {
            HashMap<String, String> map = new HashMap<>();
            String patname = SysFunc.getpatname(LALibrary.this, lang, listidarr.get(i));
            map.put("patid", listidarr.get(i));
            map.put("patcom", listcom.get(i));
            map.put("patsym", listsyn.get(i));
            // A stored custom frequency overrides the default frequency for this pattern.
            String cusfreqpat = SysFunc.checkcusfreq(LALibrary.this,listidarr.get(i));
            // Example: custom value "12.35" gives patname "Name(C)" and patfreq "12.35"; without
            // one, the database value is used.
            if (cusfreqpat != null && !cusfreqpat.isEmpty()){
                map.put("patname", patname + "(C)");
                map.put("patfreq", cusfreqpat);
            }else{
                map.put("patname", patname);
                // Example: symbol "0" with default frequency "0" gives patfreq "998". Any other
                // combination keeps the stored default as is.
                if (listsyn.get(i).equals("0")){
                    if (listfreq.get(i).equals("0")){
                        map.put("patfreq", "998");
                    }else{
                        map.put("patfreq", listfreq.get(i));
                    }
                }else{
                    map.put("patfreq", listfreq.get(i));
                }
            }
            elementlist.add(map);
        }
        final ListView listview = findViewById(R.id.listview);
        // The key-to-view mapping is set here, but getView below writes both texts itself.
        final SimpleAdapter adaptere = new SimpleAdapter(this, elementlist, R.layout.item_lasernumber,
                new String[]{"patname", "patcom"}, new int[]{R.id.list, R.id.num}) {
            @NonNull
            @Override
            public View getView(final int position, View view, @NonNull ViewGroup parent) {
                // Reuses the recycled row when one is given and inflates a new one only when it is
                // null.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    assert inflater != null;
                    view = inflater.inflate(R.layout.item_lasernumber, null);
                }
                TextView txtopenableone = view.findViewById(R.id.list);
                TextView txtopenabletwo = view.findViewById(R.id.num);
                String patsym = elementlist.get(position).get("patsym");
                assert patsym != null;
                // Symbol "0" means no suffix. Otherwise name "Alpha" with symbol "B" shows "Alpha
                // (B)". Both cases show the frequency with " Hz".
                if (patsym.equals("0")){
                    txtopenableone.setText((elementlist.get(position).get( "patname")));
                    txtopenabletwo.setText((elementlist.get(position).get( "patfreq"))+" Hz");
                }else{
                    txtopenableone.setText((elementlist.get(position).get("patname")) + " (" + patsym + ")");
                    txtopenabletwo.setText((elementlist.get(position).get( "patfreq"))+" Hz");
                }
                // patcom must be a string Color.parseColor accepts, such as "#FF0000", or this
                // throws while drawing the row.
                txtopenableone.setTextColor(Color.parseColor(elementlist.get(position).get( "patcom")));
                txtopenabletwo.setTextColor(Color.parseColor(elementlist.get(position).get( "patcom")));
                return view;
            }
        };
        listview.setAdapter(adaptere);
        listview.setOnItemClickListener((parent, view, position, id) -> {
            // Clears the previous row's background before recording the tapped one.
            if (updateview != null) {
                updateview.setBackgroundColor(Color.TRANSPARENT);
            }
            updateview = view;
            if(connectstat){
                // The animation starts on the first connected tap and is not restarted later.
                if (!firsttouch){
                    firsttouch = true;
                    gifplay();
                }
                // Example: colour "#FF0000" and frequency "998" send "J#FF0000998".
                String senmsg = "J" + elementlist.get(position).get("patcom") + elementlist.get(position).get("patfreq");
                bt.send(senmsg);
            }
        });
        // A long press records the row, then opens the description-or-frequency menu, or the
        // frequency menu directly when the pattern has no description.
        listview.setOnItemLongClickListener((parent, view, position, id) -> {
            if (updateview != null) {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
            updateview = view;
            // Values are read now by position, before any later rebuild replaces elementlist.
            String sendstrid = elementlist.get(position).get("patid");
            String sendstr = elementlist.get(position).get("patname");
            String sendcom = elementlist.get(position).get("patcom");
            String pattxt = SysFunc.getpatdes(LALibrary.this, lang, sendstrid);
            if (pattxt == null || pattxt.isEmpty()){
                choosefreq(sendcom,sendstr,position);
            }else{
                poop(sendcom,sendstr,pattxt,position);
            }
            return true;
        });
        listview.invalidateViews();
    }
    /**
     * Two-choice menu for a pattern with a description: choice 0 shows the description popup,
     * choice 1 goes on to the frequency menu with the same row position.
     */
    private void poop(String com,String name,String pattxt,int position) {
        // Both entries are prefixed with a Unicode emoji given as a surrogate pair.
        final CharSequence[] Optionlistlib = {"\uD83D\uDEF8 " + getResources().getString(R.string.description), "\uD83D\uDEF8 " + getResources().getString(R.string.freqselect)};
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(LALibrary.this);
        TextView dialogtitletxtone = new TextView(LALibrary.this);
        dialogtitletxtone.setText(name);
        dialogtitletxtone.setPadding(20,30,20,30);
        dialogtitletxtone.setTextSize(20.0f);
        dialogtitletxtone.setTypeface(null, Typeface.BOLD);
        BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = drawable.getBitmap();
        BitmapDrawable smallDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        dialogtitletxtone.setCompoundDrawablesWithIntrinsicBounds(smallDrawable, null, null, null);
        dialogtitletxtone.setCompoundDrawablePadding(10);
        dialogtitletxtone.setGravity(Gravity.CENTER_VERTICAL);
        dialogtitletxtone.setBackgroundColor(Color.parseColor("#353943"));
        alertdialog.setCustomTitle(dialogtitletxtone);
        alertdialog.setItems(Optionlistlib,(dialog, pos) -> {
            if(pos == 0){
                initiatePopupWindow(name,pattxt);
            }else{
                choosefreq(com,name,position);
            }
        });
        alertdialog.show();
    }
    private void initiatePopupWindow(String name,String pattxt) {
        // Sizes the description popup to the usable window less 50 pixels each way. On API 30 and
        // later it subtracts system bar insets from the window bounds; older versions use the
        // display size.
        int width;
        int height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = this.getWindowManager().getCurrentWindowMetrics();
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            width = metrics.getBounds().width() - insets.left - insets.right;
            height = metrics.getBounds().height() - insets.top - insets.bottom;
        }else{
            Display display = this.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }
        try {
            // Example: a usable area of 1080x2200 gives a 1030x2150 popup.
            width = width - 50;
            height = height - 50;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialogpop_anouncement, (ViewGroup) findViewById(R.id.popup_element2));
            // The popup is focusable, so it takes input while shown; the close button dismisses
            // it.
            PopupWindow pwindo = new PopupWindow(layout, width, height, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
            TextView udd = layout.findViewById(R.id.txtView);
            udd.setText(name);
            TextView udd1 = layout.findViewById(R.id.textshow);
            udd1.setText(pattxt);
            ImageButton btn = layout.findViewById(R.id.btn_close_popup);
            // Dismisses only if still showing, so a second press does nothing.
            btn.setOnClickListener((v) -> {
                if(pwindo.isShowing()){
                    pwindo.dismiss();
                }
            });
        } catch (Exception ignored) {}
    }
    /**
     * Frequency menu for one row. Choice 0 asks for a new value. Choice 1 deletes the custom value
     * and rebuilds the list, so the "(C)" marker and the default frequency return.
     */
    private void choosefreq(String com,String name,int position) {
        final CharSequence[] Optionlistlib = {"\uD83D\uDEF8 " + getResources().getString(R.string.insertfreq), "\uD83D\uDEF8 " + getResources().getString(R.string.resettodef)};
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(LALibrary.this);
        TextView dialogtitletxtone = new TextView(LALibrary.this);
        dialogtitletxtone.setText(name);
        dialogtitletxtone.setPadding(20,30,20,30);
        dialogtitletxtone.setTextSize(20.0f);
        dialogtitletxtone.setTypeface(null, Typeface.BOLD);
        BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = drawable.getBitmap();
        BitmapDrawable smallDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        dialogtitletxtone.setCompoundDrawablesWithIntrinsicBounds(smallDrawable, null, null, null);
        dialogtitletxtone.setCompoundDrawablePadding(10);
        dialogtitletxtone.setGravity(Gravity.CENTER_VERTICAL);
        dialogtitletxtone.setBackgroundColor(Color.parseColor("#353943"));
        alertdialog.setCustomTitle(dialogtitletxtone);
        alertdialog.setItems(Optionlistlib,(dialog, pos) -> {
            if(pos == 0){
                insertfreq(com,name,position);
            }
            else if (pos == 1) {
                // The row's pattern id is read from elementlist at click time, using the position
                // captured at the long press.
                String elementid = elementlist.get(position).get("patid");
                resetcusfreq(elementid);
                listviewcre(slectlib);
            }
        });
        alertdialog.show();
    }
    /**
     * Looks up the custom frequency for elementid, keeping the last matching row's column 3, and
     * deletes the element's custom_freq rows only if a non-empty value was found.
     */
    private void resetcusfreq(String elementid){
        String oldcusfreq = null;
        try (SysDbPreset presc = new SysDbPreset(this)) {
            try (SQLiteDatabase db = presc.getWritableDatabase()) {
                Cursor cursor = db.rawQuery("SELECT * FROM " + "custom_freq" + " Where element_id like ?", new String[]{elementid});
                cursor.moveToFirst();
                if (cursor.moveToFirst()) {
                    do {
                        oldcusfreq = cursor.getString(3);
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}
        if (oldcusfreq != null && !oldcusfreq.isEmpty()) {
            try (SysDbPreset presc = new SysDbPreset(this)) {
                try (SQLiteDatabase db = presc.getWritableDatabase()) {
                    db.delete("custom_freq", "element_id" + " = ?", new String[]{elementid});
                } catch (Exception ignored) {}
            } catch (Exception ignored) {}
        }
    }
    /**
     * Asks for a custom frequency, checks it and, if valid, stores it, sends it when connected and
     * rebuilds the list. Each rejection shows a snackbar and leaves the stored value unchanged.
     */
    private void insertfreq(String com,String name,int position) {
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(LALibrary.this);
        TextView dialogtitletxtone = new TextView(LALibrary.this);
        dialogtitletxtone.setText(name);
        dialogtitletxtone.setPadding(20,30,20,30);
        dialogtitletxtone.setTextSize(20.0f);
        dialogtitletxtone.setTypeface(null, Typeface.BOLD);
        BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = drawable.getBitmap();
        BitmapDrawable smallDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        dialogtitletxtone.setCompoundDrawablesWithIntrinsicBounds(smallDrawable, null, null, null);
        dialogtitletxtone.setCompoundDrawablePadding(10);
        dialogtitletxtone.setGravity(Gravity.CENTER_VERTICAL);
        dialogtitletxtone.setBackgroundColor(Color.parseColor("#353943"));
        alertdialog.setCustomTitle(dialogtitletxtone);
        alertdialog.setMessage(getResources().getString(R.string.insertfreq));
        final EditText editf = new EditText(LALibrary.this);
        // Numeric keyboard that allows a decimal separator.
        editf.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); // INPUT NUMBER ONLY FLOATINPUTTYPE
        editf.requestFocus();
        alertdialog.setView(editf);
        alertdialog.setPositiveButton(getResources().getString(R.string.conf),(dialog, which) -> {
            if (editf.getText().toString().isEmpty()) {
                SysFunc.showSnackbar(findViewById(android.R.id.content),getResources().getString(R.string.inputinrange));
            } else {
                // A comma is turned into a point, so "12,345" becomes "12.345".
                String inputText = editf.getText().toString().replace(',', '.');
                // One to eight integer digits with an optional fraction; no sign or exponent.
                // "123456789" has nine digits and is rejected here as invalid.
                if (inputText.matches("^\\d{1,8}(\\.\\d+)?$")) {
                    try {
                        // Rounds half up to two decimals: "12.345" gives 12.35 and is stored and
                        // sent as "12.35".
                        BigDecimal number = new BigDecimal(inputText).setScale(2, RoundingMode.HALF_UP);
                        String stringValue = number.toPlainString();
                        // Both ends are inclusive after rounding: 0.995 rounds to 1.00 and is
                        // accepted; 25000.005 rounds to 25000.01 and is rejected; 0.5 becomes 0.50
                        // and is rejected.
                        if (number.compareTo(new BigDecimal("1")) >= 0 && number.compareTo(new BigDecimal("25000")) <= 0) {
                            String elementid = elementlist.get(position).get("patid");
                            addtocusfreq(elementid, stringValue);
                            if (connectstat) {
                                // Example: colour "#00FF00" and value 440.00 send
                                // "J#00FF00440.00".
                                String senmsg = "J" + com + stringValue;
                                bt.send(senmsg);
                            }
                            // Rebuilding shows the "(C)" name and the new frequency, and replaces
                            // elementlist, so older row positions refer to the new list.
                            listviewcre(slectlib);
                        } else {
                            SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.inputrangelm));
                        }
                    } catch (NumberFormatException e) {
                        SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
                    }
                } else {
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
                }
            }
            // Runs after every confirm, valid or not, to hide the soft keyboard.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        });
        alertdialog.setNegativeButton(getResources().getString(R.string.canc),(dialog, which) -> dialog.dismiss()
        );
        alertdialog.show();
    }
    /**
     * Inserts or updates the custom frequency for elementid. It first reads any existing value; if
     * none is found it inserts a row tagged with the current slectlib, otherwise it updates the
     * freq of every row for that element.
     */
    private void addtocusfreq(String elementid,String newcusfreq) {
        String oldcusfreq = null;
        try (SysDbPreset presc = new SysDbPreset(this)) {
            try (SQLiteDatabase db = presc.getWritableDatabase()) {
                Cursor cursor = db.rawQuery("SELECT * FROM " + "custom_freq" + " Where element_id like ?", new String[]{elementid});
                cursor.moveToFirst();
                if (cursor.moveToFirst()) {
                    do {
                        oldcusfreq = cursor.getString(3);
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}
        if (oldcusfreq == null || oldcusfreq.isEmpty()) {
            try (SysDbPreset presc = new SysDbPreset(this)) {
                try (SQLiteDatabase db = presc.getWritableDatabase()) {
                    ContentValues newValues = new ContentValues();
                    newValues.put("list_id", slectlib);
                    newValues.put("element_id", elementid);
                    newValues.put("freq", newcusfreq);
                    db.insert("custom_freq", null, newValues);
                } catch (Exception ignored) {}
            } catch (Exception ignored) {}
        } else {
            try (SysDbPreset presc = new SysDbPreset(this)) {
                try (SQLiteDatabase db = presc.getWritableDatabase()) {
                    ContentValues values = new ContentValues();
                    values.put("freq", newcusfreq);
                    db.update("custom_freq", values, "element_id = ?", new String[]{elementid});
                } catch (Exception ignored) {}
            } catch (Exception ignored) {}
        }
    }
    /**
     * Rebuilds the library chooser lists from type '3' rows. Column 1 "1" is listed for everyone;
     * "2" is listed only when serverclass is "1"; other values are not listed. When liblock is not
     * "0", ids found in lockgarr are skipped as well. Example: id "7" with type "2", serverclass
     * "0" is left out.
     */
    private void datalisting(){
        myListop.clear();
        myListname.clear();
        try (SysDbHelperLibrary helper = new SysDbHelperLibrary(this)){
            try (SQLiteDatabase db = helper.getWritableDatabase()){
                Cursor cursor = db.rawQuery("SELECT * FROM " + "library" + " Where lib_type like " + "'3'", null);
                cursor.moveToFirst();
                if (cursor.moveToFirst()) {
                    do {
                        String libone = cursor.getString(0);
                        String libtwo = cursor.getString(1);
                        if (!liblock.equals("0")){
                            if(!lockgarr.contains(libone)) {
                                if (libtwo.equals("1")) {
                                    myListop.add(libone);
                                }else if (libtwo.equals("2")) {
                                    if (serverclass.equals("1")) {
                                        myListop.add(libone);
                                    }
                                }
                            }
                        }else{
                            if (libtwo.equals("1")) {
                                myListop.add(libone);
                            }else if (libtwo.equals("2")) {
                                if (serverclass.equals("1")) {
                                    myListop.add(libone);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}
        // Names are added in id order, which keeps myListname parallel to myListop.
        for(int i = 0; i < myListop.size(); i++) {
            String libname = SysFunc.getlibname(this,lang, myListop.get(i));
            myListname.add(libname);
        }
        // The intent extra chosen on entry names one of the listed library ids; started without
        // one (as by its manifest entry), the screen opens on the first listed library.
        if (myListop.isEmpty()) {
            return;
        }
        // Finds the requested library among the listed ids. If it is absent or not visible, the
        // first listed library becomes current.
        int index = myListop.indexOf(slectlib);
        if (index < 0) {
            index = 0;
            slectlib = myListop.get(0);
        }
        showlib.setText(myListname.get(index));
        listviewcre(myListop.get(index));
    }
    /**
     * Plays the animated activation drawable through Glide in the screen's image view.
     */
    private void gifplay(){
        ImageView gifImageView = findViewById(R.id.gifImageView);
        Glide.with(this)
                .asGif()
                .load(R.drawable.activate)
                .into(gifImageView);
    }
}

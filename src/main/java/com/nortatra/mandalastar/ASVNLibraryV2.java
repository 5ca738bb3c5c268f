/*
 * Activity that lists the patterns of one stored library, lets the user switch library and pick a
 * colour per pattern, and sends the chosen pattern as bytes to a Bluetooth serial device. onCreate
 * reads settings and intent extras. It then calls datalisting, which loads the permitted libraries
 * and calls listviewcre for the selected one. listviewcre fills the row lists and, through
 * getalloutputpattern, the decoded byte arrays. laserfunc fills the fixed command frames and the
 * colour byte table used by the connection callback and by the tap and colour listeners.
 * elementlist, laserarr and allpattern share row indexes, as do myListop, myListname and
 * myListtype.
 */
package com.nortatra.mandalastar;

import android.app.AlertDialog;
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
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.ArrayAdapter;
import android.widget.GridView;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;

public class ASVNLibraryV2 extends AppCompatActivity {
    /**
     * Library id from the "seleclib" extra; datalisting shows this library first, so it must be
     * one of the ids it lists.
     */
    private String slectlib ;

    /**
     * Row view last tapped or long-pressed; its background is reset to transparent on the next
     * tap.
     */
    private View updateview;
    /**
     * Index of the pattern most recently selected; the delayed send reads it when it runs, not
     * when it was posted.
     */
    private int cpos=0;
    /**
     * False until the first selection after a connection; that selection sends laseroutput index 1
     * before the pattern, and later ones send the pattern alone.
     */
    private boolean statlaser=false;
    /**
     * One map per listed pattern with keys patid, patname and patcom (the hex command string), in
     * query order.
     */
    private final ArrayList<HashMap<String,String>> elementlist=new ArrayList<>();
    /**
     * Colour number per row as a string, "1" to "7" for devtype 1 and "1" to "3" otherwise; minus
     * one, it indexes both the display colour lists and lasercolor.
     */
    private final ArrayList<String> laserarr=new ArrayList<>();
    /**
     * Library ids that passed the access and lock filters; myListname and myListtype hold the name
     * and type for the same index.
     */
    private final ArrayList<String> myListop=new ArrayList<>();
    private final ArrayList<String> myListname=new ArrayList<>();
    private final ArrayList<Integer> myListtype=new ArrayList<>();
    /**
     * Library types queried by datalisting in this order, so type 1 libraries are listed before
     * type 2.
     */
    private final ArrayList<Integer> typechecked=new ArrayList<>();
    private int lang;
    /**
     * Library ids parsed from the liblock JSON array; datalisting leaves these out.
     */
    private final ArrayList<String> lockgarr=new ArrayList<>();

    /**
     * From the "devtype" extra (default 1); chooses heading, stored device name, text palette and
     * colour dialog.
     */
    private int devtype;
    private String devicetoc,serverclass,liblock;
    private SysFunc.LoadingDialog loadingDialog;
    private TextView showlib;

    private ListView list_viewcate;
    private BluetoothSPP bt;
    private ImageView bluetoothstat;
    /**
     * Three fixed frames built by laserfunc: indexes 0 and 1 hold 8 bytes, index 2 holds 40.
     */
    final private ArrayList<byte[]> laseroutput =new ArrayList<>();
    /**
     * Decoded pattern bytes, one array per elementlist row at the same index.
     */
    final private ArrayList<byte[]> allpattern =new ArrayList<>();

    /**
     * Byte written at index 2 of a pattern for colour number n, read at n minus 1.
     */
    private final byte[] lasercolor=new byte[7];
    /**
     * Set true on connection; every send from the list and the colour dialogs checks it.
     */
    private boolean connectstat;
    /**
     * Runs the delayed sends on the UI thread, the same thread that changes the lists they read.
     */
    private final Handler mainThreadHandler=new Handler(Looper.getMainLooper());

    /**
     * Text colours for devtype 1 rows, in the same order as the swatches in chooselaserAS, so
     * colour number 2 shows as #ff0000 and matches the red swatch.
     */
    private final String[] colorlistass={"#ffffff","#ff0000","#00ff00","#0000ff","#ffff00","#ff00ff","#00ffff"};
    private final ArrayList<String> colorlistas=new ArrayList<String>(Arrays.asList(colorlistass));
    /**
     * Text colours for other devtypes, in the order of the three swatches in chooselaserVN.
     */
    private final String[] colorlistvns={"#ff00ff","#0000ff","#ff0000"};
    private final ArrayList<String> colorlistvn=new ArrayList<String>(Arrays.asList(colorlistvns));

    /**
     * Order matters here: showlib, lockgarr and typechecked must be set before datalisting, and
     * laserfunc must run before the connection callback reads laseroutput.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service started here is stopped again in onDestroy.
        startForegroundService(new Intent(this, SysBackgroundService.class));
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MandalaStar:WakeLockTag");
        // The lock is released right after acquiring it, so it is not held past this call.
        wakeLock.acquire();
        if (wakeLock.isHeld()) wakeLock.release();

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = sharedPreferences.getInt("language", 0);
        serverclass=sharedPreferences.getString("serverclass","0");
        liblock=sharedPreferences.getString("liblock","0");
        String userinfo = sharedPreferences.getString("userinfo","0");
        String rstar = sharedPreferences.getString("rstar","No device");
        String vstar = sharedPreferences.getString("vstar","No device");



        // "0" is the default when no lock list is stored; a parse error keeps any entries added
        // before it.
        if(!liblock.equals("0")){
            try {
                JSONArray locklib = new JSONArray(liblock);

                for (int i = 0; i < locklib.length(); i++) {
                    String lib = locklib.getString(i);
                    lockgarr.add(lib);
                }
            } catch (Exception er) {
            }
        }

        // Applied before setContentView and before any string lookups below.
        SysFunc.setLang(this,lang);

        setContentView(R.layout.general_library);
        final Intent intent = getIntent();
        devtype=intent.getIntExtra("devtype",1);
        slectlib = intent.getStringExtra("seleclib");

        loadingDialog = new SysFunc.LoadingDialog(ASVNLibraryV2.this);
        // Cancelling the loading dialog closes the whole screen; otherwise the connection
        // callbacks dismiss it.
        loadingDialog.setOnCancelListener(dialog -> {finish();});
        loadingDialog.showDialog();

        bluetoothstat=findViewById(R.id.statcon);

        TextView heading=findViewById(R.id.heading);
        if(devtype==1) heading.setText(getResources().getString(R.string.app_namerain));
        else if(devtype==2) heading.setText(getResources().getString(R.string.app_namevn));

        TextView username=findViewById(R.id.user);
        // Any failure reading the user name keeps the layout's own text.
        try{
            String usernamets=SysFunc.getusername(this,userinfo);
            if((usernamets!=null)&&(!usernamets.isEmpty())){
                username.setText(usernamets);
            }
        }catch (Exception ignored){ }

        showlib=findViewById(R.id.libraryshow);

        // Type 1 libraries are shown in blue and type 2 in magenta, both in the picker and in
        // showlib.
        typechecked.add(1);
        typechecked.add(2);
        ImageButton changebtn=findViewById(R.id.changebtn);
        changebtn.setOnClickListener(v -> createpupuplib());

        // Fills the library lists and loads the pattern rows of the selected library, which also
        // fills allpattern.
        datalisting();
        laserfunc();

        // The stored device name for this devtype; "No device" is the settings default when none
        // was saved.
        if(devtype==1) devicetoc=rstar;
        else if(devtype==2) devicetoc=vstar;

        bt = new BluetoothSPP(this);
        bt.setupService();
        bt.startService(false);
        bt.autoConnect(devicetoc);
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            // Resetting statlaser makes the first selection after each connection send the start
            // frame again.
            public void onDeviceConnected(String name, String address) {
                connectstat=true;
                bluetoothstat.setImageResource(R.drawable.connected);
                statlaser=false;

                // Two seconds after connecting, sends the 40-byte frame of five copies of
                // laseroutput index 0, then drops the loading dialog.
                mainThreadHandler.postDelayed(() -> {
                    bt.send(laseroutput.get(2));
                    if (loadingDialog!=null) loadingDialog.dismissDialog();
                }, 2000);
            }

            public void onDeviceDisconnected() {
            }

            // If no connection was made, connectstat stays false, so the list stays usable but
            // selections send nothing.
            public void onDeviceConnectionFailed() {
                SysFunc.showSnackbar(findViewById(android.R.id.content),getResources().getString(R.string.failtoconnectdevice));
                if (loadingDialog != null) loadingDialog.dismissDialog();
            }
        });

        ImageButton backbtn=findViewById(R.id.btn2);
        backbtn.setOnClickListener(v -> finish());
    }

    /**
     * Shows a dialog listing myListname; choosing an entry shows its name in showlib and reloads
     * the patterns for the id at the same index of myListop.
     */
    private void createpupuplib(){
        CharSequence[] cs = myListname.toArray(new CharSequence[0]);
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        TextView txtView = new TextView(this);
        txtView.setText(getResources().getString(R.string.lib));
        txtView.setPadding(20, 30, 20, 30);
        txtView.setTextSize(20);
        txtView.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(ASVNLibraryV2.this, R.drawable.icostellar);
        // The cast requires icostellar to be a bitmap drawable; it is scaled to 50 by 50 pixels as
        // the title icon.
        Bitmap sourceBitmap = ((BitmapDrawable) drawable).getBitmap();
        int newSize = 50;
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(sourceBitmap, newSize, newSize, true);
        int padding = 10;
        Drawable resizedDrawable = new BitmapDrawable(getResources(), resizedBitmap);
        txtView.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        txtView.setCompoundDrawablePadding(padding);
        txtView.setGravity(Gravity.CENTER_VERTICAL);
        txtView.setBackgroundColor(Color.parseColor("#353943"));

        ArrayAdapter<CharSequence> adpopnew=new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,cs) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                // Colour follows myListtype at the same index: type 1 blue, anything else magenta.
                if(myListtype.get(position)==1) textView.setTextColor(Color.parseColor("#0000ff"));
                else textView.setTextColor(Color.parseColor("#ff00ff"));
                return textView; }
        };
        builder.setCustomTitle(txtView);

        builder.setAdapter( adpopnew, (dialog, item) -> {
            showlib.setText(myListname.get(item));
            if(myListtype.get(item)==1) showlib.setTextColor(Color.parseColor("#0000ff"));
            else showlib.setTextColor(Color.parseColor("#ff00ff"));
            // listviewcre rebuilds laserarr and allpattern, so every row goes back to colour 1.
            listviewcre(myListop.get(item));
        });
        builder.show();
    }

    /**
     * Tears down the connection only when a device name was stored, "No device" being the settings
     * default.
     */
    private void clearblu(){
        if (!devicetoc.equals("No device")) {
            bt.disconnect();
            bt.stopService();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Disconnects first, then stops the service started in onCreate.
        clearblu();
        Intent myService = new Intent(this, SysBackgroundService.class);
        stopService(myService);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and the event is still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            finish();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Loads the patterns of library libnum, rebuilds elementlist, laserarr and allpattern
     * together, and binds the list with its tap and long-press handlers.
     */
    private void listviewcre (final String libnum){
        elementlist.clear();
        laserarr.clear();

        final ArrayList<String> patname=new ArrayList<>();
        final ArrayList<String> patcmd=new ArrayList<>();
        try (SysDbHelperLibrary dbhelper=new SysDbHelperLibrary(this); SQLiteDatabase db=dbhelper.getWritableDatabase()) {
            // lib_id is matched with LIKE and a bound argument; column 0 is the pattern id, 2 the
            // hex command and 3 the access flag, and only rows with access "1" are kept.
            Cursor res=db.rawQuery("SELECT * FROM pattern Where lib_id like ?",new String[]{libnum});
            res.moveToFirst();
            if(res.moveToFirst()) {
                do {
                    String id = res.getString(0);
                    String comment = res.getString(2);
                    String access = res.getString(3);
                    if (access.equals("1")) {
                        patname.add(id);
                        patcmd.add(comment);
                    }
                } while (res.moveToNext());
            }
        } catch (Exception ignored) {
        }

        for(int z=0;z< patname.size();z++){
            HashMap<String,String> hashMap = new HashMap<>();
            // The display name comes from SysFunc for the current language, while patid keeps the
            // raw id for the description lookup.
            String patnames=SysFunc.getpatname(this,lang,patname.get(z));
            hashMap.put("patid",patname.get(z));
            hashMap.put("patname",patnames);
            hashMap.put("patcom",patcmd.get(z));
            elementlist .add(hashMap);
            // Each new row starts at colour 1, white for devtype 1 and magenta otherwise.
            laserarr.add("1");
        }

        list_viewcate =findViewById(R.id.listview);

        SimpleAdapter sAdap = new SimpleAdapter(this, elementlist, R.layout.itemlist_lasericoncheckbok, new String[]{"patname","patcom"}, new int[]{R.id.list,R.id.num}){
            @Override
            public View getView(int position,View convertview,ViewGroup parent){
                View view=convertview;
                // Recycled row views are reused; this override sets only the name and its colour,
                // so patcom is not displayed.
                if(convertview==null){
                    view=((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.itemlist_lasericoncheckbok, null);
                }
                TextView lvList = view.findViewById(R.id.list);
                lvList.setText(elementlist.get(position).get("patname"));
                String colorToUse = null;
                // Example: laserarr "4" with devtype 1 picks colorlistas index 3, #0000ff. The
                // values come only from the colour dialogs, which stay within each palette.
                if(devtype==1){
                    switch (laserarr.get(position)) {
                        case "1":
                            colorToUse = colorlistas.get(0);
                            break;
                        case "2":
                            colorToUse = colorlistas.get(1);
                            break;
                        case "3":
                            colorToUse = colorlistas.get(2);
                            break;
                        case "4":
                            colorToUse = colorlistas.get(3);
                            break;
                        case "5":
                            colorToUse = colorlistas.get(4);
                            break;
                        case "6":
                            colorToUse = colorlistas.get(5);
                            break;
                        case "7":
                            colorToUse = colorlistas.get(6);
                            break;
                    }
                } else {
                    switch (laserarr.get(position)) {
                        case "1":
                            colorToUse = colorlistvn.get(0);
                            break;
                        case "2":
                            colorToUse = colorlistvn.get(1);
                            break;
                        case "3":
                            colorToUse = colorlistvn.get(2);
                            break;
                    }
                }
                lvList.setTextColor(Color.parseColor(colorToUse));
                return view;
            }
        };

        list_viewcate.setAdapter(sAdap);
        list_viewcate.setOnItemClickListener((l, view, position, id) -> {
            // Only one row is tracked; the previously tapped row's background is cleared.
            if (updateview != null) updateview.setBackgroundColor(Color.TRANSPARENT);
            updateview = view;
            cpos=position;

            if(connectstat) {
                // First selection after connecting: starts the animation, sends laseroutput index
                // 1, and 500 ms later sends the pattern at cpos.
                if (!statlaser){
                    gifplay();
                    statlaser=true;
                    bt.send(laseroutput.get(1));
                    mainThreadHandler.postDelayed(() -> {
                        // The array is the one stored in allpattern, so the colour byte written
                        // below stays in the cached pattern.
                        byte[] dummy = allpattern.get(cpos);

// Set the third byte (index 2) to the selected laser colour
                        dummy[2] = lasercolor[Integer.parseInt(laserarr.get(cpos)) - 1];

                        bt.send(dummy);
                    }, 500);
                } else {
                    // Later selections send at once; position equals cpos here, so row and colour
                    // refer to the same pattern.
                    byte[] dummy = allpattern.get(position);

// Set the third byte (index 2) to the selected laser colour
                    dummy[2] = lasercolor[Integer.parseInt(laserarr.get(cpos)) - 1];

                    bt.send(dummy);
                }
            }
        });
        list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
            if (updateview != null) view.setBackgroundColor(Color.TRANSPARENT);
            updateview = view;
            // patid keys the description lookup; with a description a menu offers it or the colour
            // dialog, otherwise the colour dialog opens directly.
            final String tempid=elementlist.get(position).get("patid");
            final String tempname=elementlist.get(position).get("patname");
            final String tempdescription=SysFunc.getpatdes(this,lang,tempid);
            if((tempdescription!=null)&&(!tempdescription.isEmpty())){
                poop(position,tempname,tempdescription);
            } else {
                if(devtype==1) chooselaserAS(position);
                else if(devtype==2) chooselaserVN(position);
            }
            // Returning true consumes the long press, so the tap listener does not also fire.
            return true;
        });
        list_viewcate.invalidateViews();
        // Must run after elementlist is rebuilt so allpattern indexes line up with the rows.
        getalloutputpattern();
    }

    /**
     * Menu for a pattern that has a description: item 0 opens the description popup, item 1 the
     * colour dialog for the current devtype.
     */
    private void poop(final int position, final String tempname, final String tempdescription){
        final CharSequence[] cs = {""+ getResources().getString(R.string.description),""+getResources().getString(R.string.lightselection)};
        AlertDialog.Builder builder=new AlertDialog.Builder(this);

        TextView txtView = new TextView(this);
        txtView.setText(tempname);
        txtView.setPadding(20, 30, 20, 30);
        txtView.setTextSize(20);
        txtView.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(ASVNLibraryV2.this, R.drawable.icostellar);
        Bitmap sourceBitmap = ((BitmapDrawable) drawable).getBitmap();
        int newSize = 50;
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(sourceBitmap, newSize, newSize, true);
        int padding = 10;
        Drawable resizedDrawable = new BitmapDrawable(getResources(), resizedBitmap);
        txtView.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        txtView.setCompoundDrawablePadding(padding);
        txtView.setGravity(Gravity.CENTER_VERTICAL);
        txtView.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(txtView);

        builder.setItems(cs, (dialog, item) -> {
            if(item==0) initiatePopupWindow(tempname,tempdescription);
            else if(devtype==1) chooselaserAS(position);
            else if(devtype==2) chooselaserVN(position);
        });

        builder.show();
    }

    /**
     * Colour dialog for devtype 1: tapping the swatch at index i stores colour number i+1 for the
     * row, redraws the list and, when connected, sends that pattern with lasercolor[i] in byte 2.
     * Example: the fourth swatch, blue, stores "4", shows the row in #0000ff and writes
     * lasercolor[3].
     */
    private void chooselaserAS(int position) {
        // AlertDialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

// Create a TextView for the custom title.
        final TextView txtView = new TextView(this);
        txtView.setText(getResources().getString(R.string.lightselection));
        txtView.setPadding(20, 30, 20, 30);
        txtView.setTextSize(20);
        txtView.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(ASVNLibraryV2.this, R.drawable.icostellar);
        Bitmap sourceBitmap = ((BitmapDrawable) drawable).getBitmap();
        int newSize = 50;
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(sourceBitmap, newSize, newSize, true);
        int padding = 10;
        Drawable resizedDrawable = new BitmapDrawable(getResources(), resizedBitmap);
        txtView.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        txtView.setCompoundDrawablePadding(padding);
        txtView.setGravity(Gravity.CENTER_VERTICAL);
        txtView.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(txtView);

        // Inflate the custom layout
        View dialogView = getLayoutInflater().inflate(R.layout.lasercolor_selector_layout, null);

        // Initialize GridView and set adapter
        GridView gridView = dialogView.findViewById(R.id.gridViewColors);
        // Swatch order must match colorlistas, since the tapped index becomes the colour number.
        ASVNLaserColorSelector colorAdapter = new ASVNLaserColorSelector(this, new int[]{
                Color.WHITE,Color.RED,Color.GREEN,Color.BLUE,Color.YELLOW,Color.MAGENTA,Color.CYAN
        });
        gridView.setAdapter(colorAdapter);

        // Set the custom layout as the dialog content
        builder.setView(dialogView);

        // Create the AlertDialog
        AlertDialog dialog = builder.create();

        // Handle color item click event
        gridView.setOnItemClickListener((adapterView, view1, index, l) -> {
            int ind=index+1;
            // Colouring a row also selects it, so cpos moves to this row.
            laserarr.set(position, String.valueOf(ind));
            list_viewcate.invalidateViews();
            cpos=position;
            if(connectstat) {
                // Same start sequence as a tap, start frame then the pattern 500 ms later, but the
                // animation is not started from here.
                if (!statlaser){
                    statlaser=true;
                    bt.send(laseroutput.get(1));
                    mainThreadHandler.postDelayed(() -> {
                        byte[] dummy = allpattern.get(cpos);

// Set the third byte (index 2) to the selected laser colour
                        dummy[2] = lasercolor[Integer.parseInt(laserarr.get(cpos)) - 1];

                        bt.send(dummy);
                    }, 500);
                } else {
                    byte[] dummy = allpattern.get(position);
// Set the third byte (index 2) to the selected laser colour
                    dummy[2] = lasercolor[Integer.parseInt(laserarr.get(cpos)) - 1];
                    bt.send(dummy);
                }
            }
            // The dialog closes after every choice, whether or not anything was sent.
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Colour dialog for devtype 2, working like chooselaserAS with three swatches; example: the
     * third swatch, red, stores "3", shows #ff0000 and writes lasercolor[2].
     */
    private void chooselaserVN(int position) {
        // AlertDialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

// Create a TextView for the custom title.
        final TextView txtView = new TextView(this);
        txtView.setText(getResources().getString(R.string.lightselection));
        txtView.setPadding(20, 30, 20, 30);
        txtView.setTextSize(20);
        txtView.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(ASVNLibraryV2.this, R.drawable.icostellar);
        Bitmap sourceBitmap = ((BitmapDrawable) drawable).getBitmap();
        int newSize = 50;
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(sourceBitmap, newSize, newSize, true);
        int padding = 10;
        Drawable resizedDrawable = new BitmapDrawable(getResources(), resizedBitmap);
        txtView.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        txtView.setCompoundDrawablePadding(padding);
        txtView.setGravity(Gravity.CENTER_VERTICAL);
        txtView.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(txtView);

        // Inflate the custom layout
        View dialogView = getLayoutInflater().inflate(R.layout.lasercolor_selector_layout, null);

        // Initialize GridView and set adapter
        GridView gridView = dialogView.findViewById(R.id.gridViewColors);
        // Swatch order must match colorlistvn.
        ASVNLaserColorSelector colorAdapter = new ASVNLaserColorSelector(this, new int[]{
                Color.MAGENTA,Color.BLUE,Color.RED
        });
        gridView.setAdapter(colorAdapter);

        // Set the custom layout as the dialog content
        builder.setView(dialogView);

        // Create the AlertDialog
        AlertDialog dialog = builder.create();

        // Handle color item click event
        gridView.setOnItemClickListener((adapterView, view1, index, l) -> {
            int ind=index+1;
            laserarr.set(position, String.valueOf(ind));
            list_viewcate.invalidateViews();
            cpos=position;
            if(connectstat) {
                if (!statlaser){
                    statlaser=true;
                    bt.send(laseroutput.get(1));
                    mainThreadHandler.postDelayed(() -> {
                        byte[] dummy = allpattern.get(cpos);
// Set the third byte (index 2) to the selected laser colour
                        dummy[2] = lasercolor[Integer.parseInt(laserarr.get(cpos)) - 1];

                        bt.send(dummy);
                    }, 500);
                } else {
                    byte[] dummy = allpattern.get(position);

// Set the third byte (index 2) to the selected laser colour
                    dummy[2] = lasercolor[Integer.parseInt(laserarr.get(cpos)) - 1];

                    bt.send(dummy);
                }
            }
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Builds the fixed frames from char literals, each cast to a byte; values above 0x7F such as
     * 0xAA become negative bytes (-86) with the same bit pattern.
     */
    private void laserfunc() {
        final char[] laser1={0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55};
        byte[] outputs1=new byte[8];
        for (int i = 0; i < 8; i++) {
            outputs1[i] = (byte) laser1[i];}
        laseroutput.add(outputs1);
        // Differs from the first frame only in byte 3; sent before the first pattern after each
        // connection.
        final char[] laser2={0xAA, 0x02, 0x4C, 0x01, 0x00, 0x00, 0x00, 0x55};
        byte[] outputs2=new byte[8];
        for (int i = 0; i < 8; i++) {
            outputs2[i] = (byte) laser2[i];}
        laseroutput.add(outputs2);
        // Five copies of the first frame back to back, 40 bytes, sent once two seconds after
        // connecting.
        final char[] laser3={
                0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55,
                0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55,
                0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55,
                0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55,
                0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55
        };
        byte[] outputs3=new byte[40];
        for (int i = 0; i < 40; i++) {
            outputs3[i] = (byte) laser3[i];}
        laseroutput.add(outputs3);
        // Colour number n maps to lasercolor[n-1]; devtype 2 uses only the first three entries.
        lasercolor[0]='q';
        lasercolor[1]=17;
        lasercolor[2]='1';
        lasercolor[3]='Q';
        lasercolor[4]=33;
        lasercolor[5]='a';
        lasercolor[6]='A';
    }

    /**
     * Shows a title and description in a focusable popup 50 pixels narrower and shorter than the
     * usable screen, closed by its own button.
     */
    private void initiatePopupWindow(String popuptitle, String popupdescription) {
        int screenWidth, screenHeight;
        // From API 30 the system bar insets are taken off the window bounds; example: bounds 1080
        // by 2400 with insets 0 left, 0 right, 80 top and 120 bottom give 1080 by 2200, then 1030
        // by 2150 after the margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Get the WindowMetrics for API level 30 and above
            WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

            // Calculate width and height without system UI elements (e.g., navigation bar)
            screenWidth = metrics.getBounds().width() - insets.left - insets.right;
            screenHeight = metrics.getBounds().height() - insets.top - insets.bottom;
        } else {
            // Fallback for older Android versions
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }

        try {
            // We need to get the instance of the LayoutInflater
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialogpop_anouncement,(ViewGroup) findViewById(R.id.popup_element2));

            // Make the popup 50 pixels smaller than the usable screen
            screenWidth = screenWidth - 50;
            screenHeight = screenHeight - 50;

            // Focusable, so the popup takes touch and key input while shown.
            PopupWindow newpopupwindow = new PopupWindow(layout, screenWidth, screenHeight, true);

            newpopupwindow.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView textView = layout.findViewById(R.id.txtView);
            textView.setText(popuptitle);

            TextView popuptext = layout.findViewById(R.id.textshow);
            popuptext.setText(popupdescription);

            ImageButton close = layout.findViewById(R.id.btn_close_popup);
            // Dismisses only if the popup is still showing.
            close.setOnClickListener(cancel_button -> {
                if (newpopupwindow.isShowing()) {
                    newpopupwindow.dismiss();
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the three parallel library lists from the library table, then shows and loads the
     * library named by slectlib.
     */
    private void datalisting() {
        myListop.clear();
        myListname.clear();
        myListtype.clear();

        for (int typ=0;typ<typechecked.size();typ++) {
            try (SysDbHelperLibrary dbhelper=new SysDbHelperLibrary(this); SQLiteDatabase db=dbhelper.getWritableDatabase()) {
                // The type is concatenated into the SQL, taking its values from the typechecked
                // integers; column 0 is the library id and column 1 the access flag.
                Cursor res=db.rawQuery("SELECT * FROM library Where lib_type like "+typechecked.get(typ).toString(),null);
                res.moveToFirst();
                if(res.moveToFirst()) {
                    do {
                        String id = res.getString(0);
                        String access = res.getString(1);
                        int count = myListop.size();
                        // Access "1" lists the library for everyone and "2" only when serverclass
                        // is "1"; other flags are never listed. With a lock list stored, ids in
                        // lockgarr are left out first.
                        if(!liblock.equals("0")) {
                            if(!lockgarr.contains(id)) {
                                if (access.equals("1")) {
                                    myListop.add(id);
                                } else if (access.equals("2")) {
                                    if (serverclass.equals("1")) myListop.add(id);
                                }
                            }
                        } else {
                                if (access.equals("1")) {
                                    myListop.add(id);
                                } else if (access.equals("2")) {
                                    if (serverclass.equals("1")) myListop.add(id);
                                }
                        }
                        // keep the type list aligned with the libraries actually listed
                        if (myListop.size() > count) myListtype.add(typechecked.get(typ));
                    } while (res.moveToNext());
                }
            } catch (Exception ignored) {
            }
        }

        // Names are looked up for the current language after both types are gathered, keeping
        // index order.
        for (String alldata : myListop) {
            final String libname = SysFunc.getlibname(this,lang,alldata);
            myListname.add(libname);
        }

        // slectlib must be among the listed ids: indexOf gives -1 otherwise, and the get calls
        // below throw.
        int getpos=myListop.indexOf(slectlib);

        showlib.setText(myListname.get(getpos));
        if(myListtype.get(getpos)==1) showlib.setTextColor(Color.parseColor("#0000ff"));
        else showlib.setTextColor(Color.parseColor("#ff00ff"));
        listviewcre(myListop.get(getpos));
    }

    /**
     * Decodes each row's patcom hex string, two characters per byte, into allpattern at that row's
     * index. Example: "AA02" gives (10<<4)+10 = 170, cast to byte -86, then 2, so {-86, 2}.
     */
    private void getalloutputpattern(){
        allpattern.clear();

        for (HashMap<String, String> item : elementlist) {
            String dummy=item.get("patcom");

            // Expects an even number of hex digits; a 16-character string yields 8 bytes.
            int len = dummy.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(dummy.charAt(i), 16) << 4)
                        + Character.digit(dummy.charAt(i+1), 16));
            }

            allpattern.add(data);
        }
    }

    /**
     * Loads the animated drawable into the view with Glide; called only on the first tap after
     * each connection.
     */
    private void gifplay() {
        ImageView gifImageView = findViewById(R.id.gifImageView);
        Glide.with(this).asGif().load(R.drawable.activate).into(gifImageView);
    }
}

/*
 * Runs a screen that plays user-added audio tracks through a separate sound service, loops the
 * pattern sounds of a chosen preset on a local MediaPlayer, and drives a Bluetooth device with
 * text commands. Playback state is shared with the service through the "setting" preferences:
 * click handlers write "statplay" and "playposlist", and a background thread reads them back every
 * 400 ms to refresh the labels. The toggle buttons keep five 0/1 flags that are sent together as
 * one "C" command. The color dialogs and the picker send a "D" command with a #RRGGBB value.
 * Picked tracks are copied into app storage and listed from the presets table, and adding or
 * deleting one stops playback.
 */
package com.nortatra.mandalastar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Holds per-screen UI state; the play state of tracks lives in shared preferences and is copied
 * into stateplay and listpos by the refresh thread.
 */
public class WDAudioG2  extends AppCompatActivity  {
    private BluetoothSPP bt;
    private ImageView bluetoothstat, ledtoshow;
    private TextView musicdisplay, statplays;
    private ListView list_viewcate, list_viewcatepsi;
    /**
     * audid, audname and audpath are parallel lists filled row by row from the presets table, so
     * index d in each refers to the same track; auddetail holds the same data as one map per track
     * for the list adapter.
     */
    private final ArrayList<String> audid = new ArrayList<>();
    private final ArrayList<String> audname = new ArrayList<>();
    private final ArrayList<String> audpath = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> auddetail = new ArrayList<>();
    private String currentname="";
    /**
     * stateplay uses 0 for stopped, 1 for playing and 2 for paused; listpos is the index into
     * auddetail of the current track. Both are overwritten from preferences on every refresh tick.
     */
    private int stateplay = 0, listpos = 0;
    private Thread refreshThread;
    private SysFunc.LoadingDialog loadingDialog;
    /**
     * Five on/off flags, each 0 or 1, all starting at 1, joined in this order by creatcomdfunc.
     */
    private int rlaser=1,nlaser=1,vlaser=1,uvled=1,anten=1;
    private String mwand, serverclass, currentlang;
    /**
     * freqlibid and freqlibname are parallel, as are freqlistid, freqlistname and freqlistcolor,
     * so one dialog index picks matching entries from each list.
     */
    private final ArrayList<String> freqlibid = new ArrayList<>();
    private final ArrayList<String> freqlibname = new ArrayList<>();
    private final ArrayList<String> freqlistid = new ArrayList<>();
    private final ArrayList<String> freqlistname = new ArrayList<>();
    private final ArrayList<String> freqlistcolor = new ArrayList<>();
    /**
     * checkplaypsi flips on each tap in the preset list and is true while the pattern loop should
     * run; spkpos is the index in psiarray of the pattern playing, and psivol is a volume from 0
     * to 100.
     */
    private boolean checkplaypsi=false;
    private int spkpos=0,psivol=100,lang;
    private MediaPlayer psiplayer;
    /**
     * Last color sent with a "D" command, in #RRGGBB form; the color picker also opens on it.
     */
    private String hexcolor="#000000";
    private final ArrayList<String> lockgarr = new ArrayList<>();
    private final ArrayList<String> libidarrypsi = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> libdetailpsi = new ArrayList<>();
    /**
     * Pattern ids of the tapped preset, played in order by audioplayread.
     */
    private final ArrayList<String> psiarray = new ArrayList<>();
    private ImageButton imgButtonRed, imgButtonNIR, imgButtonVio, imgButtonUV, imgButtonAnt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The background service started here is stopped again in onDestroy.
        Intent serviceIntent = new Intent(this, SysBackgroundService.class);
        startForegroundService(serviceIntent);
        boolean controlval=true;

        // Wake-Lock Control
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MandalaStar:WakeLockTag");
        wakeLock.acquire();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        //database for keep login status and application status
        SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // Missing keys fall back to the defaults given here, so mwand is "No device" when no
        // device name was stored, which clearblu checks before tearing down Bluetooth.
        lang = settings.getInt("language", 0 );
        stateplay = settings.getInt("statplay", 0 );
        listpos = settings.getInt("playposlist", 0 );
        String userinfo = settings.getString("userinfo","0");
        String mlock = settings.getString("mscanlock","0");
        mwand = settings.getString("mwand","No device");
        // A serverclass of "1" later lets class "2" libraries into the color library dialog.
        serverclass = settings.getString("serverclass","0");

        //set language
        SysFunc.setLang(WDAudioG2.this, lang);

        setContentView(R.layout.wand_musicg2);

        bluetoothstat = findViewById(R.id.statcon);
        musicdisplay = findViewById(R.id.musicname);
        statplays = findViewById(R.id.statplays);
        list_viewcate = findViewById(R.id.listview);
        list_viewcatepsi = findViewById(R.id.listviewpsi);
        loadingDialog = new SysFunc.LoadingDialog(this);
        ledtoshow = findViewById(R.id.ledtoshow);
        ImageButton pickcolorbtn = findViewById(R.id.pickcolorbtn);
        pickcolorbtn.setOnClickListener(v -> {
            openColorPickerDialog();// Open the color picker when the button is clicked
        });

        // The loading dialog stays up until the connection listener reports success (after its
        // delay) or failure; a disconnect does nothing here.
        loadingDialog.showDialog();
        bt = new BluetoothSPP(WDAudioG2.this);
        bt.setupService();
        bt.startService(false);
        // autoConnect targets the stored device name; results arrive through the listener set
        // below.
        bt.autoConnect(mwand);
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            // The delayed work is posted to the main looper, so the icon and the snackbar are
            // updated on the UI thread.
            public void onDeviceConnected(String name, String address) {
                // The UI update and the initial command wait 3000 ms after connecting. A failed
                // connection dismisses the loading dialog at once.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    bluetoothstat.setImageResource(R.drawable.connected);
                    // The five digits match the starting value 1 of all five toggle flags, the
                    // same string creatcomdfunc would build before any toggle is tapped.
                    bt.send("C"+"11111");
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.setupaudio));
                    if(loadingDialog != null) {
                        loadingDialog.dismissDialog(); //stop loading
                    }
                }, 3000);

            }
            public void onDeviceDisconnected() {

            }
            public void onDeviceConnectionFailed() {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.failtoconnectdevice));
                if (loadingDialog != null) loadingDialog.dismissDialog();

            }
        });

        // mlock holds a JSON array of strings; a parse error leaves lockgarr with the entries read
        // before it. An empty array "[]" leaves the loop below unrun, so controlval stays false
        // and the preset list is not built.
        if(!mlock.equals("0")) {
            try {
                JSONArray jsonArray = new JSONArray(mlock);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String lid = jsonArray.getString(i);
                    lockgarr.add(lid);
                }
            } catch (Exception ignored) { }
            controlval = false;
            // the last entry of the lock list decides
            for (int p = 0; p < lockgarr.size(); p++) {
                controlval = !lockgarr.get(p).equals("7");
            }
        }

        //set user
        TextView user = findViewById(R.id.user);
        try {
            // The user label keeps its layout text when the lookup throws or returns a null or
            // empty name.
            String usershowname = SysFunc.getusername(WDAudioG2.this,userinfo);
            if (usershowname != null && !usershowname.isEmpty()) {
                user.setText(usershowname);
            }
        } catch (Exception ignored) {}

        //calling function
        listviewcre();
        //--------------------------Other Class
        if(controlval) {
            // Only when the lock check allows it does list_viewcatepsi get an adapter and a tap
            // handler.
            listviewpsi();
        }
        //---------------------------------------

        //continue background process
        runUi();

        ImageButton playbtn = findViewById(R.id.playbtn);
        playbtn.setOnClickListener( v -> {
            // Playing needs at least one track. From stopped, the sound service is started and
            // state 1 is stored; from paused, only the stored state changes to 1 and the service
            // is not started again. A tap while playing does nothing.
            if(!auddetail.isEmpty()) {
                if (stateplay == 0) { //stop
                    startService(new Intent(this, SysSoundService.class));// Start the service
                    stateplay = 1; //play
                    setstateforsevice();
                } else if (stateplay == 2) { //pause
                    stateplay = 1; //play
                    setstateforsevice();
                }
            }
        });

        ImageButton stopbtn = findViewById(R.id.stopbtn);
        stopbtn.setOnClickListener( v -> {
            if(!auddetail.isEmpty()) {
                // Only a playing or paused track can be stopped; the stored 0 then makes the
                // refresh thread clear the labels.
                if(stateplay == 1 || stateplay == 2) {
                    stopService(new Intent(this, SysSoundService.class));// Stop the service
                    stateplay = 0; //stopped state
                    setstateforsevice();
                }
            }
        });

        ImageButton addbtn = findViewById(R.id.addbtn);
        addbtn.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            // The picked file comes back to mGetContent, which copies it and adds a presets row.
            mGetContent.launch(intent);
        });

        ImageButton btn2 = findViewById(R.id.btn2);
        btn2.setOnClickListener(v -> {
            // The activity finishes before P2Main is launched, the same route the back key takes.
            finish();
            startActivity(new Intent(this, P2Main.class));
        });

        imgButtonRed = findViewById(R.id.redbtn);
        // Each toggle flips its flag between 0 and 1, swaps the icon, and then sends all five
        // flags, not only the changed one. Example: from all on, turning the red laser off sends
        // "C01111".
        imgButtonRed.setOnClickListener(v -> {
            if(rlaser == 0) {
                rlaser = 1;
                imgButtonRed.setImageResource(R.drawable.iconredlaser);//ON
            }else if(rlaser == 1) {
                rlaser = 0;
                imgButtonRed.setImageResource(R.drawable.iconredlaserg);//OFF
            }
            String mystring ;
            mystring = "C"+creatcomdfunc();
            bt.send(mystring);

            // delaybutton blocks further toggles for 400 ms after each send.
            delaybutton();
        });

        imgButtonNIR = findViewById(R.id.nirbtn);
        // Same steps as the red toggle for the second flag; with only this flag off the command is
        // "C10111".
        imgButtonNIR.setOnClickListener(v -> {
            if(nlaser == 0) {
                nlaser = 1;
                imgButtonNIR.setImageResource(R.drawable.iconirlaser);//ON
            }else if(nlaser == 1) {
                nlaser = 0;
                imgButtonNIR.setImageResource(R.drawable.iconredlaserg);//OFF
            }
            String mystring ;
            mystring = "C"+creatcomdfunc();
            bt.send(mystring);

            delaybutton();
        });

        imgButtonVio = findViewById(R.id.viobtn);
        // Third flag; with only this one off the command is "C11011".
        imgButtonVio.setOnClickListener(v -> {
            if(vlaser == 0) {
                vlaser = 1;
                imgButtonVio.setImageResource(R.drawable.iconviolaser);//ON
            }else if(vlaser == 1) {
                vlaser = 0;
                imgButtonVio.setImageResource(R.drawable.iconredlaserg);//OFF
            }
            String mystring ;
            mystring = "C"+creatcomdfunc();
            bt.send(mystring);

            delaybutton();
        });

        imgButtonUV = findViewById(R.id.uvbtn);
        // Fourth flag; with only this one off the command is "C11101".
        imgButtonUV.setOnClickListener(v -> {
            if(uvled == 0) {
                uvled = 1;
                imgButtonUV.setImageResource(R.drawable.iconuvc);//ON
            }else if(uvled == 1) {
                uvled = 0;
                imgButtonUV.setImageResource(R.drawable.iconuvcg);//OFF
            }
            String mystring ;
            mystring = "C"+creatcomdfunc();
            bt.send(mystring);

            delaybutton();
        });

        imgButtonAnt = findViewById(R.id.antbtn);
        // Fifth flag; with only this one off the command is "C11110".
        imgButtonAnt.setOnClickListener(v -> {
            if(anten == 0) {
                anten = 1;
                imgButtonAnt.setImageResource(R.drawable.iconant);//ON
            }else if(anten == 1) {
                anten = 0;
                imgButtonAnt.setImageResource(R.drawable.iconantg);//OFF
            }
            String mystring ;
            mystring = "C"+creatcomdfunc();
            bt.send(mystring);

            delaybutton();
        });

        ImageButton lachbtn = findViewById(R.id.lachbtn);
        lachbtn.setOnClickListener(v -> {
            // Opens the library chooser, which leads on to the list of pattern colors.
            choosecolorlib();
        });

        SeekBar psivolbar = findViewById(R.id.psivol);
        psivolbar.setMax(100);
        psivolbar.setProgress(psivol);
        psivolbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress from 0 to 100 maps to a gain of 0.0 to 1.0 on both channels; for
                // example, 45 gives 0.45. The gain applies at once to a running player, and
                // players made later read psivol in audioplayread.
                psivol = progress;
                float spvolume = psivol / 100f;
                if(psiplayer != null) {
                    psiplayer.setVolume(spvolume, spvolume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Lists libraries of one type in a dialog and opens the pattern colors of the chosen one. Rows
     * whose class column is "1" are added, and class "2" rows only when serverclass is "1". Names
     * are looked up after the query in the same order, so freqlibname.get(i) belongs to
     * freqlibid.get(i), and a tap at index i passes both.
     */
    private void choosecolorlib() {
        //get data from db
        freqlibid.clear();
        freqlibname.clear();
        try (SysDbHelperLibrary dbHelper = new SysDbHelperLibrary(WDAudioG2.this);
             SQLiteDatabase database = dbHelper.getWritableDatabase()) {
            // Column 0 is read as the library id and column 1 as its class, so this depends on the
            // table's column order.
            Cursor cursor = database.rawQuery("SELECT * FROM library Where lib_type like '3'", null);
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    String assid = cursor.getString(0);
                    String idclass = cursor.getString(1);
                    if (idclass.equals("1")) { //general
                        freqlibid.add(assid);
                    } else if (idclass.equals("2") && serverclass.equals("1")) { //special
                        freqlibid.add(assid);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) { }

        for (int d = 0; d < freqlibid.size(); d++) {
            String lsname = SysFunc.getlibname(WDAudioG2.this, lang, freqlibid.get(d));
            freqlibname.add(lsname);
        }

        // An empty library list still shows the dialog, with only its title.
        final CharSequence[] items = freqlibname.toArray(new CharSequence[0]);
        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(WDAudioG2.this);
        TextView TextTitle = new TextView(WDAudioG2.this);// tetle
        TextTitle.setText(getResources().getString(R.string.app_lalchemy));
        TextTitle.setPadding(20, 30, 20, 30);
        TextTitle.setTextSize(20F);
        TextTitle.setTypeface(null, Typeface.BOLD);
        // The title icon is scaled to 50 by 50 pixels; the cast needs icostellar to resolve to a
        // BitmapDrawable. The same title is built in choosecolorlist, properties and confirmdel.
        Drawable drawable = ContextCompat.getDrawable(WDAudioG2.this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int scaledWidth = 50;
        int scaledHeight = 50;
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        BitmapDrawable scaledDrawable = new BitmapDrawable(getResources(), scaledBitmap);
        TextTitle.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null);
        TextTitle.setCompoundDrawablePadding(10);
        TextTitle.setGravity(Gravity.CENTER_VERTICAL);
        TextTitle.setBackgroundColor(Color.parseColor("#353943"));
        mBuilder.setCustomTitle(TextTitle);
        mBuilder.setItems(items, (dialog, item) -> {
            choosecolorlist(freqlibid.get(item),freqlibname.get(item));
        });
        mBuilder.show();
    }

    /**
     * Shows the patterns of library lid whose column 3 equals "1", each name drawn in its own
     * color, and on a tap sends that color to the device. Column 0 is the pattern id and column 2
     * its color string, which Color.parseColor must accept, such as "#FF8800".
     */
    private void choosecolorlist(String lid,String lname) {
        //get data from db
        freqlistid.clear();
        freqlistcolor.clear();
        freqlistname.clear();
        try (SysDbHelperLibrary dbHelper = new SysDbHelperLibrary(WDAudioG2.this);
             SQLiteDatabase database = dbHelper.getWritableDatabase()) {
            Cursor cursor = database.rawQuery("SELECT * FROM pattern Where lib_id like ?", new String[]{lid});
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    String assid = cursor.getString(0);
                    String payloadval = cursor.getString(3);
                    String color = cursor.getString(2);
                    if(payloadval.equals("1")) {
                        freqlistid.add(assid);
                        freqlistcolor.add(color);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) { }
        // Names are fetched per id in list order, which keeps freqlistname aligned with
        // freqlistcolor for the adapter and the tap handler.
        for (int d = 0; d < freqlistid.size(); d++) {
            String lsname = SysFunc.getpatname(WDAudioG2.this, lang, freqlistid.get(d));
            freqlistname.add(lsname);
        }
        final CharSequence[] items = freqlistname.toArray(new CharSequence[0]);
        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(WDAudioG2.this);
        TextView TextTitle = new TextView(WDAudioG2.this);// tetle
        TextTitle.setText(lname);
        TextTitle.setPadding(20, 30, 20, 30);
        TextTitle.setTextSize(20F);
        TextTitle.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(WDAudioG2.this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int scaledWidth = 50;
        int scaledHeight = 50;
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        BitmapDrawable scaledDrawable = new BitmapDrawable(getResources(), scaledBitmap);
        TextTitle.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null);
        TextTitle.setCompoundDrawablePadding(10);
        TextTitle.setGravity(Gravity.CENTER_VERTICAL);
        TextTitle.setBackgroundColor(Color.parseColor("#353943"));
        mBuilder.setCustomTitle(TextTitle);

        List<String> values = new ArrayList<>();
        for (CharSequence seq : items) {
            values.add(seq.toString());
        }

        // The adapter colors each row from freqlistcolor by position, so it is built only after
        // both lists are filled.
        ColorArrayAdapter adapter = new ColorArrayAdapter(WDAudioG2.this, android.R.layout.simple_list_item_1, values);

        // Show AlertDialog
        mBuilder.setAdapter(adapter, (dialog, which) -> {
            // The chosen color becomes hexcolor, so the picker later opens on it; for example,
            // "#00FF00" is sent as "D#00FF00" and also shown on the preview view.
            hexcolor = freqlistcolor.get(which);
            String mystring = "D";
            mystring = mystring+hexcolor;
            bt.send(mystring);
            ledtoshow.setBackgroundColor(Color.parseColor(hexcolor));
        });
        mBuilder.show();
    }

    /**
     * An inner class, so getView can read the outer freqlistcolor; it casts the row to TextView,
     * which holds for simple_list_item_1.
     */
    public class ColorArrayAdapter extends ArrayAdapter<String> {
        public ColorArrayAdapter(Context context, int textViewResourceId, List<String> values) {
            super(context, textViewResourceId, values);
        }

        @Override
        public View getView(int position, View convertView, android.view.ViewGroup parent) {
            TextView textView = (TextView) super.getView(position, convertView, parent);
            // Set text color based on the list of colors
            textView.setTextColor(Color.parseColor(freqlistcolor.get(position)));
            return textView;
        }
    }

    /**
     * Joins the five flags in the order red, NIR, violet, UV, antenna into a five-character
     * string. With rlaser 1, nlaser 0, vlaser 1, uvled 1 and anten 0 it returns "10110", which
     * callers prefix with "C".
     */
    private String creatcomdfunc(){
        String full_array_text= "";
        full_array_text = String.valueOf(rlaser); // R
        full_array_text = full_array_text + String.valueOf(nlaser); // NIR
        full_array_text = full_array_text + String.valueOf(vlaser);// V
        full_array_text = full_array_text + String.valueOf(uvled); // UV
        full_array_text = full_array_text + String.valueOf(anten); //A

        return full_array_text;
    }

    /**
     * Disables all five toggles and re-enables them 400 ms later. The Timer runs its task on its
     * own thread, so the re-enable is posted back with runOnUiThread, because views must be
     * changed on the UI thread.
     */
    private void delaybutton() {
        imgButtonRed.setEnabled(false);
        imgButtonNIR.setEnabled(false);
        imgButtonVio.setEnabled(false);
        imgButtonUV.setEnabled(false);
        imgButtonAnt.setEnabled(false);

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    imgButtonRed.setEnabled(true);
                    imgButtonNIR.setEnabled(true);
                    imgButtonVio.setEnabled(true);
                    imgButtonUV.setEnabled(true);
                    imgButtonAnt.setEnabled(true);
                });
            }
        }, 400);
    }

    //continue background process
    private void runUi() {
        // Polls the stored play state every 400 ms and copies it into stateplay, listpos and the
        // two labels; the work is posted to the UI thread because it touches views. An interrupt
        // during the sleep throws InterruptedException, which ends the loop; onDestroy uses this
        // to stop it.
        refreshThread = new Thread() {
            @Override
            public void run() {

                try {
                    while(!this.isInterrupted()) {
                        Thread.sleep(400);
                        runOnUiThread(() -> {

                            //continue check
                            SharedPreferences stspre = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
                            stateplay = stspre.getInt("statplay", 0);
                            listpos = stspre.getInt("playposlist", 0);
                            // While the stored state is 0, the sound service is told to stop on
                            // every tick, so a stored stop also ends the service within about 400
                            // ms.
                            if(stateplay == 0) {
                                statplays.setText("Stop..");
                                musicdisplay.setText("");
                                stopService(new Intent(WDAudioG2.this, SysSoundService.class)); //stop in case is playing
                            }else if(stateplay == 1) {
                                statplays.setText("Playing..");
                                // Playing and paused both show the name at the stored position, so
                                // listpos has to be a valid index into auddetail whenever the
                                // state is 1 or 2.
                                musicdisplay.setText(auddetail.get(listpos).get("audname"));
                            }else if(stateplay == 2) {
                                statplays.setText("Pause..");
                                musicdisplay.setText(auddetail.get(listpos).get("audname"));
                            }
                        });
                    }
                } catch (Exception ignored) {}
            }
        };
        refreshThread.start();
    }

    //setup state to service success
    private void setstateforsevice() {
        //database keep status of playing
        SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Only statplay is written here; callers that change the track position store it
        // themselves. apply writes to disk later, but reads of the same preferences in this
        // process already see the new value.
        editor.putInt("statplay", stateplay ); //save preferences status of audio
        editor.apply();
    }

    //list audio
    private void listviewcre(){
        //get data from db
        this.audid.clear();
        this.audname.clear();
        this.audpath.clear();
        this.auddetail.clear();
        // Rebuilds the track list from presets rows of type "sound": column 0 is read as the id,
        // column 3 as the name and column 4 as the stored file path.
        try (SysDbPreset dbHelper = new SysDbPreset(this);
             SQLiteDatabase database = dbHelper.getWritableDatabase()) {
            Cursor cursor = database.rawQuery("SELECT * FROM presets Where pre_type like 'sound'", null);
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    String aid = cursor.getString(0);
                    String aname = cursor.getString(3);
                    String apath = cursor.getString(4);
                    this.audid.add(aid);
                    this.audname.add(aname);
                    this.audpath.add(apath);
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) { }

        // currentname starts as the first track's name; an empty table leaves its previous value.
        if (!(this.audid.isEmpty())) {
            currentname =audname.get(0);
        }

        //attach to list
        for (int d = 0; d < this.audid.size(); d++) {
            HashMap<String, String> hm = new HashMap<>();
            hm.put("audid", this.audid.get(d));
            hm.put("audname", this.audname.get(d));
            hm.put("audpath", this.audpath.get(d));
            this.auddetail.add(hm);
        }

        SimpleAdapter adapter = new SimpleAdapter(this, auddetail, R.layout.itemlist_booknumber,
                new String[]{"audid", "audname"},
                new int[]{R.id.list, R.id.num}) {
            // Overriding getView replaces the constructor's bindings: each row's R.id.list shows
            // the track name, and R.id.num is not set here.
            public View getView(final int position, View convertView, android.view.ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater mInflater = (LayoutInflater)
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = mInflater.inflate(R.layout.itemlist_booknumber, null);
                }
                TextView textView = convertView.findViewById(R.id.list);
                textView.setText(auddetail.get(position).get("audname"));
                return convertView;
            }
        };

        list_viewcate.setAdapter(adapter);
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            // A tap always restarts playback. A running service is stopped first, then state 1,
            // the new position and the name are stored, and only then is the service started, so
            // the stored values are in place before it starts.
            if (stateplay == 1 || stateplay == 2) {
                stopService(new Intent(this, SysSoundService.class));  // stop if playing same music
            }
            stateplay = 1;
            listpos = position;
            currentname = audname.get(position);
            setstateforsevice(); //set service to start
            //database track current name
            SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("playposlist", listpos ); //save preferences status of audio
            editor.putString("nametrack", currentname ); //save preferences status of audio
            editor.apply();

            startService(new Intent(this, SysSoundService.class));
        });

        list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
            // A long press opens delete options for that track's preset id.
            properties(this.audid.get(position));
            return true;
        });
        list_viewcate.invalidateViews();

    }

    /**
     * Registered in a field initializer, which runs while the activity is constructed and so
     * before it starts, as the result API requires. A cancelled picker, a missing intent or URI,
     * or a failed copy adds nothing.
     */
    private final ActivityResultLauncher<Intent> mGetContent = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent != null) { // Check if intent is not null
                Uri uri = intent.getData();
                if (uri != null) { // Check if uri is not null
                    String originalFileName = getName(getApplicationContext(), uri);
                    // Copy file to internal storage and get path
                    String filePath = copyFileToInternalStorage(uri, originalFileName);

                    if (originalFileName != null && filePath != null) {
                        listsavetodb(originalFileName, filePath);
                    }
                }
            }
        }
    });

    /**
     * Inserts the track as a presets row with its name in pre_name and its copied path in pre_des,
     * then reloads the list. If a track was playing or paused, the service is stopped and state 0
     * is stored.
     */
    private void listsavetodb(String newfile, String pathto) {
        //save to database
        SysDbPreset mHelper = new SysDbPreset(WDAudioG2.this);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("pre_type", "sound");
        cv.put("pre_name", newfile);
        cv.put("pre_des", pathto);
        db.insert("presets", null, cv);
        db.close();
        Toast.makeText(getApplicationContext(), newfile+" "+getResources().getString(R.string.isadd), Toast.LENGTH_SHORT).show();

        //refresh list
        listviewcre();
        //force stop
        if (stateplay == 1 || stateplay == 2) {
            stopService(new Intent(this, SysSoundService.class));
            stateplay = 0; //stopped state
            setstateforsevice();
        }
    }

    /**
     * Shows a two-item menu for a track. Only the first item, delete, leads on to a confirmation
     * dialog; the second just closes the menu.
     */
    private void properties(final String pid) {
        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(WDAudioG2.this);
        String[] animals = {"🛸 "+getResources().getString(R.string.del),"🛸 "+getResources().getString(R.string.canc)};
        TextView TextTitle = new TextView(WDAudioG2.this);// tetle
        TextTitle.setText(getResources().getString(R.string.audioactive));
        TextTitle.setPadding(20, 30, 20, 30);
        TextTitle.setTextSize(20F);
        TextTitle.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(WDAudioG2.this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int scaledWidth = 50;
        int scaledHeight = 50;
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        BitmapDrawable scaledDrawable = new BitmapDrawable(getResources(), scaledBitmap);
        TextTitle.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null);
        TextTitle.setCompoundDrawablePadding(10);
        TextTitle.setGravity(Gravity.CENTER_VERTICAL);
        TextTitle.setBackgroundColor(Color.parseColor("#353943"));
        mBuilder.setCustomTitle(TextTitle);
        mBuilder.setItems(animals, (dialog, which) -> {
            if (which == 0) {
                confirmdel(pid);
            }
        });

        mBuilder.create();
        mBuilder.show();
    }

    private void confirmdel(final String pid) {
        // deletefun removes preset pid only after the user confirms; the negative button cancels
        // without touching the database.
        final AlertDialog.Builder altdial = new AlertDialog.Builder(WDAudioG2.this);
        TextView TextTitle = new TextView(WDAudioG2.this);// tetle
        TextTitle.setText(getResources().getString(R.string.presetdelete));
        TextTitle.setPadding(20, 30, 20, 30);
        TextTitle.setTextSize(20F);
        TextTitle.setTypeface(null, Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(WDAudioG2.this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int scaledWidth = 50;
        int scaledHeight = 50;
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        BitmapDrawable scaledDrawable = new BitmapDrawable(getResources(), scaledBitmap);
        TextTitle.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null);
        TextTitle.setCompoundDrawablePadding(10);
        TextTitle.setGravity(Gravity.CENTER_VERTICAL);
        TextTitle.setBackgroundColor(Color.parseColor("#353943"));
        altdial.setCustomTitle(TextTitle);
        altdial.setMessage(getResources().getString(R.string.confirmtodel));
        altdial.setPositiveButton((getResources().getString(R.string.del)),
                (dialog, which) -> deletefun(pid));
        altdial.setNegativeButton(getResources().getString(R.string.canc),
                (dialog, which) -> dialog.cancel());
        altdial.show();
    }

    //delete preset and reset playing state
    private void deletefun(final String pid) {
        // After the row is removed, the list is rebuilt and indices can shift. The stored position
        // is reset to 0 and the state to stopped, so the refresh thread does not look up an old
        // position.
        try (SysDbPreset dbHelper = new SysDbPreset(this);
             SQLiteDatabase database = dbHelper.getWritableDatabase()) {
            database.delete("presets", "pre_id=?", new String[]{pid});
        } catch (Exception ignored) { }
        listviewcre();

        if (stateplay == 1 || stateplay == 2) { //force to stop service if playing
            stopService(new Intent(this, SysSoundService.class));
        }
        stateplay = 0; //stopped state
        listpos = 0; //reset position
        setstateforsevice();
        getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE).edit().putInt("playposlist", listpos).apply();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves for P2Main, like btn2, and the event is still passed to the superclass
        // afterwards.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            startActivity(new Intent(this, P2Main.class));
        }
        return super.onKeyDown(keyCode, event);
    }

    private void clearblu() {
        // Disconnects and stops the Bluetooth service unless mwand still holds the "No device"
        // default.
        if (!mwand.equals("No device")) {
            bt.disconnect();
            bt.stopService();
        }
    }

    //clear when exit
    @Override
    public void onDestroy() {
        super.onDestroy();
        clearblu();
        // Interrupting the refresh thread ends its polling loop. Any pattern player is stopped if
        // it is playing and then released, and the foreground service started in onCreate is
        // stopped.
        refreshThread.interrupt();

        if (psiplayer != null) {
            if(psiplayer.isPlaying()) {
                psiplayer.stop();
            }
            psiplayer.release();
            psiplayer = null;
        }

        //service off
        Intent serviceIntent = new Intent(this, SysBackgroundService.class);
        stopService(serviceIntent);
    }

    //load audio file to path
    private String copyFileToInternalStorage(Uri uri, String fileName) {
        // Copies the content at uri into app-private storage under fileName in 4096-byte chunks
        // and returns the absolute path. It returns null for a null name or any IOException.
        // MODE_PRIVATE replaces an existing file of the same name, and try-with-resources closes
        // both streams.
        if (fileName == null) {
            return null;
        }
        try (InputStream inputStream = getContentResolver().openInputStream(uri);
             FileOutputStream outputStream = openFileOutput(fileName, MODE_PRIVATE)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            File file = new File(getFilesDir(), fileName);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    // Method to get the file name from Uri
    public static String getName(Context context, Uri uri) {
        // Returns the DISPLAY_NAME of the first row with a trailing ".mp3" in any letter case
        // removed, so "Track.MP3" gives "Track"; other extensions are kept. A missing column, an
        // empty result or an invalid URI gives null.
        String fileName = null;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (displayNameIndex != -1) {
                    fileName = cursor.getString(displayNameIndex);
                    if (fileName != null && fileName.toLowerCase().endsWith(".mp3")) {
                        // Remove the ".mp3" extension
                        fileName = fileName.substring(0, fileName.length() - 4);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // Handle invalid Uri
        }
        return fileName;
    }

    // Method to get the file path from Uri
    public static String getPath(Context context, Uri uri) {
        // Maps a document URI to a file path by its authority. An external storage id such as
        // "primary:Music/a.mp3" becomes the external storage directory plus "/Music/a.mp3"; ids on
        // other volumes are built as "storage/", then the volume, then the rest. A URI from none
        // of the three authorities gives an empty string.
        StringBuilder filePathBuilder = new StringBuilder();

        if (isExternalStorageDocument(uri)) {
            final String docId = DocumentsContract.getDocumentId(uri);
            final String[] split = docId.split(":");
            final String type = split[0];

            if ("primary".equalsIgnoreCase(type)) {
                filePathBuilder.append(Environment.getExternalStorageDirectory());
                if(split.length > 1){
                    filePathBuilder.append("/").append(split[1]);
                }
            } else {
                filePathBuilder.append("storage/").append(type).append("/").append(split[1]);
            }
        } else if (isDownloadsDocument(uri)) {
            // For downloads, the display name is appended to the Download folder. Without a name,
            // the document id is parsed as a number to query the public downloads table; a
            // non-numeric id falls through to the empty result.
            String fileName = getFilePath(context, uri);
            if (fileName != null) {
                filePathBuilder.append(Environment.getExternalStorageDirectory()).append("/Download/").append(fileName);
            } else {
                final String id = DocumentsContract.getDocumentId(uri);
                try {
                    final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException ignored) { }
            }
        } else if (isMediaDocument(uri)) {
            // A media id such as "audio:42" picks the table from the part before the colon and
            // queries _id 42 for its data column; an unknown type returns the empty string.
            final String docId = DocumentsContract.getDocumentId(uri);
            final String[] split = docId.split(":");
            final String type = split[0];

            Uri contentUri = null;
            switch (type) {
                case "image":
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "video":
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "audio":
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
            }

            if (contentUri != null) {
                final String selection = "_id=?";
                final String[] selectionArgs = new String[] { split[1] };

                return getDataColumn(context, contentUri, selection, selectionArgs);
            }
        }
        return filePathBuilder.toString();
    }

    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // Returns the DATA column of the first matching row, or null when the query returns no
        // cursor or no rows; getColumnIndexOrThrow throws if the column is missing.
        String[] projection = { MediaStore.Files.FileColumns.DATA };
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                return cursor.getString(columnIndex);
            }
        }
        return null;
    }

    // Extract file path from the URI
    public static String getFilePath(Context context, Uri uri) {
        // Returns the display name of the first row, not a path, or null when nothing is found.
        String fileName = null;
        final String[] projection = { OpenableColumns.DISPLAY_NAME };
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                fileName = cursor.getString(index);
            }
        }
        return fileName;
    }

    // Check if the URI is from an external storage document
    public static boolean isExternalStorageDocument(Uri uri) {
        // The constant is the receiver of equals, so a URI with a null authority gives false
        // instead of throwing; the two checks below work the same way.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    // Check if the URI is from a downloads document
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    // Check if the URI is from a media document
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
    private void listviewpsi() {
        // Maps lang to the code used in pattern file paths; several values share "en", and values
        // outside 0 to 9 leave currentlang unchanged. It then lists presets of type "61" and sets
        // up taps to start or stop the pattern loop.
        if(this.lang == 0){
            currentlang = "en";
        }else if(this.lang == 1){
            currentlang = "cns";
        }else if (this.lang == 2){
            currentlang = "en";
        }else if(this.lang == 3){ //ru
            currentlang = "ru";
        }else if(this.lang == 4){ //hu
            currentlang = "hu";
        }else if(this.lang == 5) {
            currentlang = "cnt"; //cnt
        }else if (this.lang == 6){
            currentlang = "en";
        }else if (this.lang == 7){
            currentlang = "de";
        }else if (this.lang == 8){
            currentlang = "nl";
        }else if (this.lang == 9){
            currentlang = "en";
        }

        //get data from db
        this.libidarrypsi.clear();
        this.libdetailpsi.clear();
        try (SysDbPreset dbHelper = new SysDbPreset(this);
             SQLiteDatabase database = dbHelper.getWritableDatabase()) {
            // Only column 0, the preset id, is read; display names come from
            // SysFunc.getpresetname.
            Cursor cursor = database.rawQuery("SELECT * FROM presets where pre_type like '61'", null);
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    String aid = cursor.getString(0);
                    this.libidarrypsi.add(aid);
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) { }

        //attach to list
        for (int d = 0; d < this.libidarrypsi.size(); d++) {
            String pname = SysFunc.getpresetname(WDAudioG2.this, this.libidarrypsi.get(d));
            HashMap<String, String> hm = new HashMap<>();
            hm.put("preid", this.libidarrypsi.get(d));
            hm.put("prename", pname);
            this.libdetailpsi.add(hm);
        }

        SimpleAdapter adapter = new SimpleAdapter(this, libdetailpsi, R.layout.itemlist_bookcheckbok,
                new String[]{"preid", "prename"},
                new int[]{R.id.list, R.id.num}) {
            // As in the track list, getView sets only R.id.list, here to the preset name.
            public View getView(final int position, View convertView, android.view.ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater mInflater = (LayoutInflater)
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = mInflater.inflate(R.layout.itemlist_bookcheckbok, null);
                }
                TextView textView = convertView.findViewById(R.id.list);
                textView.setText(libdetailpsi.get(position).get("prename"));
                return convertView;
            }
        };

        list_viewcatepsi.setAdapter(adapter);
        list_viewcatepsi.setOnItemClickListener((parent, view, position, id) -> {
            //get data presetdb to ll
            getpresetinfo(libdetailpsi.get(position).get("preid"));
            if(checkplaypsi) {
                if (psiplayer != null) {
                    if(psiplayer.isPlaying()) {
                        psiplayer.stop();
                    }
                    psiplayer.release();
                    psiplayer = null;
                }
                checkplaypsi = false;
            }else {
                checkplaypsi = true;
                //play sound Psi [START]____________________________________________________________________________________
                spkpos = 0;
                audioplayread();
                //play sound Psi [END]____________________________________________________________________________________
            }

        });
        list_viewcatepsi.invalidateViews();
    }

    //get data from database
    private void getpresetinfo(String pitem) {
        // Replaces psiarray with column 1 of every presetpat row for pitem, in the order the query
        // returns them; a database error leaves it empty or partly filled.
        this.psiarray.clear();
        try (SysDbPreset dbHelper = new SysDbPreset(this);
             SQLiteDatabase database = dbHelper.getWritableDatabase()) {
            Cursor cursor = database.rawQuery("SELECT * FROM presetpat where pre_id=?", new String[]{pitem});
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    String iduse = cursor.getString(1);
                    psiarray.add(iduse);
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) { }
    }

    //play psi
    private void audioplayread() { //play sound
        // Plays psiarray[spkpos] and calls itself again from the completion listener, so the
        // patterns loop until the tap handler or onDestroy releases the player. With three
        // patterns the order is 0, 1, 2, 0, 1, and so on. An empty list clears checkplaypsi so
        // that the next tap tries again.
        if (psiarray.isEmpty()) {
            checkplaypsi = false;
            return;
        }

        // A new player is made for each pattern, and psiplayer is pointed at the newest one.
        psiplayer = new MediaPlayer();
        // A preset with no patterns returns above, before psiarray.get is reached.
        String mfilename =getreadFilepath(psiarray.get(spkpos));
        Uri myUri = Uri.parse(Uri.decode(mfilename)); // initialize Uri here
        try {
            psiplayer.reset();
            psiplayer.setDataSource(getApplicationContext(), myUri);
            // prepare runs synchronously on the UI thread. Any failure is swallowed and leaves
            // this player unstarted, so its completion listener does not fire and the loop stops
            // there.
            psiplayer.prepare();
            float spvolume = psivol / 100f;
            psiplayer.setVolume(spvolume, spvolume);
            psiplayer.start();
        }catch (Exception ignored){
        }

        // The listener releases the finished player before the next call replaces psiplayer, so
        // each completed player is released.
        psiplayer.setOnCompletionListener(mp -> {
            psiplayer.stop(); //stop play audio in case is playing
            psiplayer.release();
            if(spkpos < (psiarray.size()-1)) {
                spkpos++;
                audioplayread();
            }else {
                spkpos = 0;
                audioplayread(); //repeat
            }
        });
    }

    //get read path to activity
    private String getreadFilepath(String audname) {
        // Builds the app's external music path from currentlang and the pattern id; with
        // currentlang "de" and id "12", the result ends in "Music/psisoundde/de12.mp3".
        final ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
        File file = contextWrapper.getExternalFilesDir(Environment.DIRECTORY_MUSIC + "/psisound" + currentlang + "/");
        File file2 = new File(file, currentlang+audname+".mp3");
        return file2.getPath();
    }

    /**
     * Opens the picker on the last color sent; cancelling changes nothing.
     */
    private void openColorPickerDialog() {
        // initialcolor
        int initialColor = Color.parseColor(hexcolor);

        AmbilWarnaDialog colorPickerDialog = new AmbilWarnaDialog(this, initialColor,
                new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) { }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // get color
                hexcolor = String.format("#%06X", (0xFFFFFF & color));
                // The mask drops the alpha byte before formatting, so 0xFF3366CC becomes
                // "#3366CC", and the device receives "D#3366CC".
                String mystring = "D" + hexcolor;
                bt.send(mystring);
                ledtoshow.setBackgroundColor(Color.parseColor(hexcolor));
            }
        });

        // Show the dialog
        colorPickerDialog.show();
    }
}

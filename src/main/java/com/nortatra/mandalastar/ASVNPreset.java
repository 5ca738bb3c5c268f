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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class ASVNPreset extends AppCompatActivity {
    private ListView list_viewcate;
    private SimpleAdapter categorieslist;
    private boolean legblu;
    private int devtype, devver = 0;
    private LinearLayout delopt, playopt;
    private final ArrayList<String> libidarry =new ArrayList<>();
    private final ArrayList<HashMap<String, String>> libdetail =new ArrayList<>();
    private final ArrayList<HashMap<String, String>> shownlist =new ArrayList<>(); // the rows the list shows: all, or those the search found
    private String cuser, rstar, vstar;
    private boolean isSelectionMode = false; // Flag to track whether in selection mode
    private final ArrayList<String> selectedpreid =new ArrayList<>();
    final String NO_DEVICE = "No device";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //get share info
        SharedPreferences getshare = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        int lang = getshare.getInt("language", 0);
        cuser = getshare.getString("userinfo", "0");
        int asver = getshare.getInt("asver", 1);
        int vnver = getshare.getInt("vnver", 1);
        legblu = getshare.getBoolean("legblu", false);
        rstar = getshare.getString("rstar", NO_DEVICE);
        vstar = getshare.getString("vstar", NO_DEVICE);
        SysFunc.setLang(this, lang);
        setContentView(R.layout.general_preset);

        // The devtype is forwarded to every screen this activity opens, so the device family
        // survives navigation.
        this.devtype = getIntent().getIntExtra("devtype", 1);

        TextView topic = findViewById(R.id.heading);

        // Any devtype other than 1 or 2 keeps the default heading and leaves devver at 0.
        if (this.devtype == 1) {
            topic.setText(getResources().getString(R.string.app_namerain));
            if (asver == 1)
                devver = 1;
        } else if (this.devtype == 2) {
            topic.setText(getResources().getString(R.string.app_namevn));
            if (vnver == 1)
                devver = 1;
        }
        TextView userid = findViewById(R.id.user);
        try {
            // A lookup failure only leaves the layout's default text in place, and an empty or
            // null name is also ignored.
            String user = SysFunc.getusername(this, cuser);
            if (user != null && !user.isEmpty())
                userid.setText(user);
        } catch (Exception e) {// Do nothing
        }
        EditText edittext = findViewById(R.id.editsearch);
        list_viewcate = findViewById(R.id.listview);
        listviewcre();

        edittext.addTextChangedListener(new android.text.TextWatcher() {

            private Timer timer;

            public void afterTextChanged(android.text.Editable s) {
                // Each keystroke cancels the previous one-shot timer and schedules a new one, so
                // the keyboard closes 1.5 s after the latest change.
                if (timer != null)
                    timer.cancel();
                timer = new Timer();
                timer.schedule(

                        new TimerTask() {
                            @Override
                            public void run() {
                                // The task runs on the Timer's background thread. It only asks the
                                // input manager to hide the keyboard, and it checks for a focused
                                // view first because focus may have gone by then.
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null && getCurrentFocus() != null)
                                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            }
                        },
                        1500 // 1.5 seconds in milliseconds
                );
            }

            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs on every change, not after the delay, so the list follows each
                // typed character.
                filter(s.toString());
            }
        });

        playopt = findViewById(R.id.playopt);
        delopt = findViewById(R.id.delopt);
        ImageButton backbtn = findViewById(R.id.imageButton4);
        backbtn.setOnClickListener(v ->  {
            if (isSelectionMode)
                exitSelectionMode();
            else {
                // The activity is finished before the main screen starts, so going back from there
                // does not return here.
                finish();
                Intent go = new Intent(ASVNPreset.this, P2Main.class);
                go.putExtra("devtype", devtype);
                startActivity(go);
            }
        });
        ImageButton addbtn = findViewById(R.id.addbtn);
        addbtn.setOnClickListener(v -> {
            // This screen is closed while the preset creator opens. Coming back goes through a new
            // launch, which rebuilds the list from the database.
            finish();
            Intent go = new Intent(ASVNPreset.this, ASVNPresetCre.class);
            go.putExtra("devtype", devtype);
            startActivity(go);
        });

        ImageButton playbtn = findViewById(R.id.playbtn);
        playbtn.setOnClickListener(v ->  {
            if (selectedpreid.isEmpty())
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.plzselectitem));
            else {
                Intent go;
                // devver stays 0 unless the stored asver or vnver for this devtype is 1. A value
                // of 0 routes to the legacy player.
                if (devver == 0) {//legacy
                    go = new Intent(ASVNPreset.this, ASVNPlay.class);
                } else {//ble
                    if (this.devtype == 1) {
                        // With legblu on, the V2 player is used only once a star device has been
                        // saved for this family ("rstar" for devtype 1, "vstar" otherwise). The
                        // NO_DEVICE default means none has been saved.
                        if (legblu) {
                            if (!rstar.equals(NO_DEVICE))
                                go = new Intent(ASVNPreset.this, ASVNPlayV2.class);
                            else
                                go = new Intent(ASVNPreset.this, ASVNPlayBLE.class);
                        } else
                            go = new Intent(ASVNPreset.this, ASVNPlayBLE.class);
                    } else {
                        if (legblu) {
                            if (!vstar.equals(NO_DEVICE))
                                go = new Intent(ASVNPreset.this, ASVNPlayV2.class);
                            else
                                go = new Intent(ASVNPreset.this, ASVNPlayBLE.class);
                        } else
                            go = new Intent(ASVNPreset.this, ASVNPlayBLE.class);
                    }
                }
                // The whole selection is handed over as a list, unlike the properties dialog,
                // which passes a single "presetid".
                go.putStringArrayListExtra("selectedPreIdKey", selectedpreid);
                go.putExtra("devtype", devtype);
                startActivity(go);
            }
        });
        ImageButton delBtn = findViewById(R.id.delbtn);
        delBtn.setOnClickListener(v ->  {
            if (selectedpreid.isEmpty()) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.plzselectitem));
            } else {
                // Show the alert dialog
                deletealertcheck();
            }
        });
    }

    private void filter(String text) {

        // creating a new array list to filter our data.
        ArrayList<HashMap<String, String>> filteredlist = new ArrayList<>();
        // checking if the entered string matched with any item of our list.
        for (HashMap<String, String> item : libdetail) {
            // if the item is matched we are adding it to our filtered list.
            if (Objects.requireNonNull(item.get("prename")).toLowerCase().contains(text.toLowerCase())) {
                filteredlist.add(item);
            }
        }
        // showing the filtered list with the same rows, so they can be selected too.
        shownlist.clear();
        shownlist.addAll(filteredlist);
        categorieslist.notifyDataSetChanged();
    }

    private void listviewcre(){
        //get all element array in db to show start
        libidarry.clear();
        libdetail.clear();
        // The try-with-resources closes the helper even when the query fails, and any error just
        // leaves the list empty.
        try (SysDbPreset databaseHelper = new SysDbPreset(ASVNPreset.this)) {

            SQLiteDatabase database = databaseHelper.getWritableDatabase();
            // The pre_type filter is built from the int devtype, so the query only ever lists
            // presets of the device family this screen was opened for.
            String selectquerylist = "SELECT * FROM presets where pre_type like "+devtype;
            try (Cursor cursor = database.rawQuery(selectquerylist, null)) {
                // This first moveToFirst is repeated by the check below. On an empty result the
                // check returns false and no row is read.
                cursor.moveToFirst();
                if (cursor.moveToFirst()) {
                    do {
                        // Column 6 holds the owning user: a preset with no owner is shared and
                        // shown to everyone, otherwise it is listed only when it matches the user
                        // id read from "userinfo" in onCreate.
                        String cus = cursor.getString(6);
                        if (cus == null || cus.isEmpty())
                            libidarry.add(cursor.getString(0));
                        else if (cus.equals(cuser))
                            libidarry.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {// Do nothing
        }

        // Names are looked up one id at a time after the cursor is closed, so libdetail keeps the
        // same order as libidarry and each position maps to one preid.
        for (int i = 0 ; i< libidarry.size(); i++) {
            String presetname = SysFunc.getpresetname(this, libidarry.get(i));
            HashMap<String, String> itemData =new HashMap<>();
            itemData.put("preid",libidarry.get(i));
            itemData.put("prename",presetname);
            libdetail.add(itemData);
        }
        shownlist.clear();
        shownlist.addAll(libdetail);
        categorieslist = new SimpleAdapter(this, shownlist, R.layout.itemlist_bookcheckbok,
                new String[]{"preid", "prename"}, new int[]{R.id.list, R.id.num }){
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater.inflate(R.layout.itemlist_bookcheckbok, null);
                }
                TextView onlineuser = convertView.findViewById(R.id.list);
                onlineuser.setText(shownlist.get(position).get("prename"));
                CheckBox listone = convertView.findViewById(R.id.checkBox);
                // The checkbox shows only in selection mode, so a plain tap opens the properties
                // dialog instead of toggling a selection.
                listone.setVisibility(isSelectionMode ? View.VISIBLE : View.GONE);
                final String itemId = shownlist.get(position).get("preid");
                // If the item is selected, set the checkbox as checked
                listone.setChecked(selectedpreid.contains(itemId));
                // Set a click listener for the checkbox to handle selection
                listone.setOnClickListener(v -> {
                    // isChecked is read after the click has toggled the box, so it is already the
                    // new state.
                    if (listone.isChecked()) {// Add to selection
                        selectedpreid.add(itemId);
                    } else// Remove from selection
                        selectedpreid.remove(itemId);
                });
                return convertView;
            }
        };
        list_viewcate.setAdapter(categorieslist);
        // Set items click listener
        list_viewcate.setOnItemClickListener((adapterView, view, position, l) ->
                properties(((HashMap<String, String>) adapterView.getItemAtPosition(position)).get("preid")));
        list_viewcate.setOnItemLongClickListener((adapterView, view, position, l) ->
        {
            // A long press starts each selection fresh and flips the mode. The option bars are
            // shown on every long press, and exitSelectionMode is what hides them again.
            selectedpreid.clear();
            isSelectionMode = !isSelectionMode;
            // Show the selection options
            playopt.setVisibility(View.VISIBLE);
            delopt.setVisibility(View.VISIBLE);
            // Rebinding every row makes the checkboxes appear or disappear to match the new mode.
            categorieslist.notifyDataSetChanged();
            return true;
        });
        list_viewcate.invalidateViews();
    }

    private void exitSelectionMode() {
        // Code to exit selection mode
        isSelectionMode = false;
        playopt.setVisibility(View.GONE);
        delopt.setVisibility(View.GONE);
        categorieslist.notifyDataSetChanged();
    }

    /**
     * The option array indexes match the "which" values tested in the click handler (0 play, 1
     * rename, 2 edit, 3 delete), so the order must stay in step.
     */
    private void properties(final String id) {
        final CharSequence[] option = {
                "\uD83D\uDEF8 "+getResources().getString(R.string.play), //0
                "\uD83D\uDEF8 "+getResources().getString(R.string.changename), //1
                "\uD83D\uDEF8 "+getResources().getString(R.string.edit),//2
                "\uD83D\uDEF8 "+getResources().getString(R.string.del)//3
        };
        String preset = SysFunc.getpresetname(this, id);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(ASVNPreset.this);
        // Create a TextView for the custom title
        TextView customTitle = new TextView(ASVNPreset.this);
        customTitle.setText(preset);
        customTitle.setPadding(20, 30, 20, 30);
        customTitle.setTextSize(20); // Text size
        customTitle.setTypeface(null, Typeface.BOLD); // Set text to bold
        // Load and resize the icon
        BitmapDrawable iconDrawable = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap iconBitmap = iconDrawable.getBitmap();
        // Set desired width and height for the icon
        int iconWidth = 50, iconHeight = 50;
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(iconBitmap, iconWidth, iconHeight, true);
        BitmapDrawable resizedIconDrawable = new BitmapDrawable(getResources(), resizedBitmap);
        // Set the compound drawables with the resized icon
        customTitle.setCompoundDrawablesWithIntrinsicBounds(resizedIconDrawable, null, null, null);
        customTitle.setCompoundDrawablePadding(10); // Space between icon and text
        customTitle.setGravity(Gravity.CENTER_VERTICAL); // Vertically center text with icon
        customTitle.setBackgroundColor(Color.parseColor("#353943")); // Background color
        // Set the custom title to the dialog builder
        builder.setCustomTitle(customTitle);
        builder.setItems(option, (dialog, which) -> {
            if (which == 0) {
                Intent go;
                if (devver == 0) {//legacy
                    go = new Intent(ASVNPreset.this, ASVNPlay.class);
                } else {//ble
                    if (devtype == 1) {
                        if (legblu) {
                            if (!rstar.equals(NO_DEVICE))
                                go = new Intent(ASVNPreset.this, ASVNPlayV2.class);
                            else
                                go = new Intent(ASVNPreset.this, ASVNPlayBLE.class);
                        } else
                            go = new Intent(ASVNPreset.this, ASVNPlayBLE.class);
                    } else {
                        if (legblu) {
                            if (!vstar.equals(NO_DEVICE))
                                go = new Intent(ASVNPreset.this, ASVNPlayV2.class);
                            else
                                go = new Intent(ASVNPreset.this, ASVNPlayBLE.class);
                        } else
                            go = new Intent(ASVNPreset.this, ASVNPlayBLE.class);
                    }
                }
                go.putExtra("devtype", devtype);
                go.putExtra("presetid", id);
                startActivity(go);
            } else if (which == 1) {
                presetnameeiit(preset,id);
            } else if (which == 2) {
                // Editing reuses the creator screen with a "presetid" extra. This activity is
                // finished first, like the add button.
                finish();
                Intent go = new Intent(ASVNPreset.this, ASVNPresetCre.class);
                go.putExtra("devtype", devtype);
                go.putExtra("presetid", id);
                startActivity(go);
            } else {// confirm delete
                // Any index other than 0 to 2 falls through to deletion, so a new option added to
                // the array would be treated as delete unless a branch is added.
                confirmdel(id);
            }
        });
        builder.show();
    }

    private void presetnameeiit(String pre, String id){
        //screen to edit preset name
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(ASVNPreset.this);
        // Create a TextView for the custom title
        TextView customTitle = new TextView(ASVNPreset.this);
        customTitle.setText(getResources().getString(R.string.preset));
        customTitle.setPadding(20, 30, 20, 30);
        customTitle.setTextSize(20); // Text size
        customTitle.setTypeface(null, Typeface.BOLD); // Set text to bold
        // Load and resize the icon
        BitmapDrawable iconDrawable = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap iconBitmap = iconDrawable.getBitmap();
        // Set desired width and height for the icon
        int iconWidth = 50, iconHeight = 50;
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(iconBitmap, iconWidth, iconHeight, true);
        BitmapDrawable resizedIconDrawable = new BitmapDrawable(getResources(), resizedBitmap);
        // Set the compound drawables with the resized icon
        customTitle.setCompoundDrawablesWithIntrinsicBounds(resizedIconDrawable, null, null, null);
        customTitle.setCompoundDrawablePadding(10); // Space between icon and text
        customTitle.setGravity(Gravity.CENTER_VERTICAL); // Vertically center text with icon
        // Set the custom title to the dialog builder
        builder.setCustomTitle(customTitle);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(pre);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            String text = input.getText().toString();
            // An empty name is ignored and keeps the old one. Only a real change reloads the list
            // so the new name shows.
            if(!text.isEmpty()) {
                 updateprename(text,id);
                 listviewcre();
            }
            // force close key
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.cancel());
        builder.show();
    }

    private void updateprename(String newName, String id) {
        try(SysDbPreset dbHelper = new SysDbPreset(ASVNPreset.this)) {

            // Get the writable database instance
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // Create a ContentValues object to store the new pre_name value
            ContentValues values = new ContentValues();
            // Only pre_name is changed. The id is passed as a bound argument, so the row is
            // matched by exact pre_id.
            values.put("pre_name", newName);

            // Define the WHERE clause to specify which rows to update
            String whereClause = "pre_id = ?";

            // Define the arguments for the WHERE clause
            String[] whereArgs = {id};

            // Perform the update operation
            db.update("presets", values, whereClause, whereArgs);

            // Close the database connection
            db.close();
        }
    }

    //delete preset
    private void confirmdel(final String id){

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(ASVNPreset.this);
        // Create a TextView for the custom title
        TextView customTitle = new TextView(ASVNPreset.this);
        customTitle.setText(getResources().getString(R.string.presetdelete));
        customTitle.setPadding(20, 30, 20, 30);
        customTitle.setTextSize(20); // Text size
        customTitle.setTypeface(null, Typeface.BOLD); // Set text to bold
        // Load and resize the icon
        BitmapDrawable iconDrawable = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap iconBitmap = iconDrawable.getBitmap();
        // Set desired width and height for the icon
        int iconWidth = 50, iconHeight = 50;
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(iconBitmap, iconWidth, iconHeight, true);
        BitmapDrawable resizedIconDrawable = new BitmapDrawable(getResources(), resizedBitmap);
        // Set the compound drawables with the resized icon
        customTitle.setCompoundDrawablesWithIntrinsicBounds(resizedIconDrawable, null, null, null);
        customTitle.setCompoundDrawablePadding(10); // Space between icon and text
        customTitle.setGravity(Gravity.CENTER_VERTICAL); // Vertically center text with icon
        customTitle.setBackgroundColor(Color.parseColor("#353943")); // Background color
        // Set the custom title to the dialog builder
        builder.setCustomTitle(customTitle);
        builder.setMessage(getResources().getString(R.string.confirmtodelete));
        builder.setPositiveButton(getResources().getString(R.string.del), (dialog, which) -> {
                deletefun(id);
            });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.cancel());
        builder.show();
    }

    private void deletealertcheck(){
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(ASVNPreset.this);
        // Create a TextView for the custom title
        TextView customTitle = new TextView(ASVNPreset.this);
        customTitle.setText(getResources().getString(R.string.presetdelete));
        customTitle.setPadding(20, 30, 20, 30);
        customTitle.setTextSize(20); // Text size
        customTitle.setTypeface(null, Typeface.BOLD); // Set text to bold
        // Load and resize the icon
        BitmapDrawable iconDrawable = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap iconBitmap = iconDrawable.getBitmap();
        // Set desired width and height for the icon
        int iconWidth = 50, iconHeight = 50;
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(iconBitmap, iconWidth, iconHeight, true);
        BitmapDrawable resizedIconDrawable = new BitmapDrawable(getResources(), resizedBitmap);
        // Set the compound drawables with the resized icon
        customTitle.setCompoundDrawablesWithIntrinsicBounds(resizedIconDrawable, null, null, null);
        customTitle.setCompoundDrawablePadding(10); // Space between icon and text
        customTitle.setGravity(Gravity.CENTER_VERTICAL); // Vertically center text with icon
        customTitle.setBackgroundColor(Color.parseColor("#353943")); // Background color
        // Set the custom title to the dialog builder
        builder.setCustomTitle(customTitle);
        builder.setMessage(getResources().getString(R.string.confirmtodelete));

        // Add the "Del" button with click listener
        builder.setPositiveButton(getResources().getString(R.string.del), (dialog, which) -> {
            // Each id opens its own helper and reloads the list, so deleting n items rebuilds the
            // list n times. selectedpreid is cleared afterwards so it no longer holds the deleted ids.
            for (String ids : selectedpreid) {
                deletefun(ids);
            }
            selectedpreid.clear();
            dialog.dismiss();
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        builder.create();
        builder.show();
    }
    //delete preset
    private void deletefun(String id){
        try(SysDbPreset dbHelper = new SysDbPreset(ASVNPreset.this)) {

            // Get the writable database instance
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // Define the WHERE clause to specify which rows to delete
            String whereClause = "pre_id LIKE ?";

            // Perform the delete operation
            db.delete("presets", whereClause, new String[]{id});

            // Define the WHERE clause to specify which rows to delete
            String whereClause2 = "pre_id LIKE ?";

            // Perform the delete operation
            db.delete("presetpat", whereClause2, new String[]{id});

            // Close the database connection
            db.close();
        } catch (Exception e) {// Do nothing
        }
        // The list is reloaded even if the delete threw, so the screen always reflects what is
        // left in the table.
        listviewcre();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves selection mode. Only a second back press returns to the main screen,
        // matching the on-screen back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // Listen back button
            if (isSelectionMode)
                exitSelectionMode();
            else {
                finish();
                Intent go = new Intent(ASVNPreset.this, P2Main.class);
                go.putExtra("devtype", devtype);
                startActivity(go);
            }
            return true;
        }
        // Other keys are still passed to the base class.
        return super.onKeyDown(keyCode, event);
    }
}

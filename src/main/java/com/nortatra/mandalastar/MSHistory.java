/*
 * Shows the stored scan presets that belong to the current user or have no owner, lets the user
 * search them by name, and offers report, rename and delete on them. listviewcre reads matching
 * ids from the presets table, looks up each name, and fills libdetail; shownlist is a copy that
 * the adapter renders and that filter refills with only the matches. A long press turns on
 * selection mode: checkboxes collect ids in selectedpreid, which the report and delete buttons
 * then act on. A tap on a row opens a dialog for that single preset. Every rename or delete calls
 * listviewcre again, which rebuilds the rows and the adapter.
 */
package com.nortatra.mandalastar;

import android.app.Activity;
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class MSHistory extends AppCompatActivity {

    /**
     * Current user id from the "setting" preferences, "0" when none is stored; the owner check in
     * listviewcre compares against it.
     */
    private String cuser;
    /**
     * Preset ids that pass the type and owner checks, in cursor order; cleared and refilled on
     * every listviewcre call.
     */
    private final ArrayList<String> libidarry = new ArrayList<>();
    private ListView list_viewcate;
    /**
     * One map per listed preset with keys "preid" and "prename"; the unfiltered source that filter
     * searches.
     */
    private final ArrayList<HashMap<String, String>> libdetail = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> shownlist = new ArrayList<>(); // the rows the list shows: all, or those the search found
    /**
     * Action bars for report and delete, shown by a long press on a row and hidden by
     * exitSelectionMode.
     */
    private LinearLayout delopt, playopt;
    /**
     * Replaced with a new adapter each time listviewcre runs; filter and exitSelectionMode use
     * whichever instance is current.
     */
    private SimpleAdapter categorieslist;
    /**
     * Decides whether rows show checkboxes and whether back leaves selection mode instead of the
     * screen.
     */
    private boolean isSelectionMode = false;
    /**
     * Ids ticked through row checkboxes, in tick order; the report button sends this list and the
     * delete button removes every id in it.
     */
    private final ArrayList<String> selectedpreid = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings are read before the list is built, because the owner check in listviewcre needs
        // cuser.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        int lanindex = sharedPreferences.getInt("language", 0);
        cuser = sharedPreferences.getString("userinfo", "0");
        SysFunc.setLang(MSHistory.this, lanindex);

        setContentView(R.layout.general_preset);

        TextView title = findViewById(R.id.heading);
        title.setText(getResources().getString(R.string.app_mscan));

        TextView cuserinfo = findViewById(R.id.user);
        // The user name lookup is best effort: an exception, null or empty result leaves the label
        // as the layout defines it.
        try {
            String username = SysFunc.getusername(MSHistory.this, cuser);
            if (username != null && !username.isEmpty()) {
                cuserinfo.setText(username);
            }
        } catch (Exception ignored) {

        }

        //search
        EditText editsearch;
        editsearch = findViewById(R.id.editsearch);
        // ListView that shows the presets
        list_viewcate = findViewById(R.id.listview);
        // The list and its adapter are built before the search listener is attached, so
        // categorieslist already exists when filter first runs.
        listviewcre();
        editsearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke filters the full libdetail again, so deleting characters widens
                // the results.
                filter(s.toString());
            }

            public void afterTextChanged(Editable s) {

                // Each edit schedules its own one-shot Timer; after 1.5 seconds the soft keyboard
                // is hidden if some view still has focus.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null && getCurrentFocus() != null) {
                            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                }, 1500L);
            }
        });

        playopt = findViewById(R.id.playopt);
        delopt = findViewById(R.id.delopt);

        ImageButton obtnback = findViewById(R.id.imageButton4);
        // In selection mode back only leaves that mode; otherwise the screen closes and the main
        // screen is started.
        obtnback.setOnClickListener(v -> {
            if (isSelectionMode) {
                exitSelectionMode();
            } else {
                finish();
                startActivity(new Intent(this, P2Main.class));
            }
        });

        //hide add button
        ImageButton addbtn = findViewById(R.id.addbtn);
        addbtn.setVisibility(View.GONE);

        ImageButton obtnplay = findViewById(R.id.playbtn);
        // The play button is reused as the report action, with its label set to the report string
        // below.
        obtnplay.setImageResource(R.drawable.icoupload);
        obtnplay.setOnClickListener(v -> {
            // With nothing ticked, a snackbar asks for a selection and no report screen is
            // launched.
            if (selectedpreid.isEmpty()) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.plzselectitem));
            } else {

                Intent intent = new Intent(this, MSEmailReport.class);
                // The ArrayList of ticked ids goes in as one extra under "presetid", the same key
                // the single-preset report uses.
                intent.putExtra("presetid", selectedpreid);
                startActivity(intent);
            }

        });

        TextView playbtnText = findViewById(R.id.playtext);
        playbtnText.setText(getResources().getString(R.string.report));

        ImageButton obtndelete = findViewById(R.id.delbtn);
        obtndelete.setOnClickListener(v -> {
            if (selectedpreid.isEmpty()) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.plzselectitem));
            } else {
                // With ticks present, a confirm dialog runs before any preset is deleted.
                deletealertcheck();
            }
        });

    }

    /**
     * Case-insensitive substring match on the preset name: typing "Ab" keeps "Lab test" because
     * "ab" occurs in "lab test", and an empty string matches every row. A null name makes
     * requireNonNull throw.
     */
    private void filter(String text) {
        // Create a new ArrayList to store the filtered data
        ArrayList<HashMap<String, String>> filteredList = new ArrayList<>();

        // Loop through the original data and add matching items to the filtered list
        for (HashMap<String, String> item : libdetail) {
            String name = Objects.requireNonNull(item.get("prename")).toLowerCase();
            if (name.contains(text.toLowerCase())) {
                filteredList.add(item);
            }
        }

        // Show the filtered list in the same rows, so they can be selected too
        shownlist.clear();
        // The list is refilled rather than replaced because the adapter holds this exact object.
        shownlist.addAll(filteredList);
        categorieslist.notifyDataSetChanged();

    }

    private void listviewcre() {

        // Both lists are cleared first so a reload after rename or delete does not repeat rows.
        libidarry.clear();
        libdetail.clear();
        // Init dbhandler
        try (SysDbPreset dbHelper = new SysDbPreset(this); SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            // LIKE with no wildcard keeps only rows whose pre_type is SCN; SQLite's default LIKE
            // ignores ASCII case.
            String countQuery = "SELECT * FROM presets where pre_type like 'SCN'";
            Cursor cursor = db.rawQuery(countQuery, null);
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    // Column 6 is compared with cuser: a null or empty value lists the preset for
                    // every user, otherwise only the matching user sees it. Column 0 is taken as
                    // the preset id.
                    String userid = cursor.getString(6);
                    if (userid == null || userid.isEmpty()) {
                        libidarry.add(cursor.getString(0));
                    } else {
                        if (userid.equals(cuser)) {
                            libidarry.add(cursor.getString(0));
                        }
                    }
                } while (cursor.moveToNext());
            }

            } catch (Exception ignored) {

            }

         //get pre
        for (int i = 0; i < libidarry.size(); i++) {
            // Names are looked up one id at a time through SysFunc rather than read from the
            // cursor above.
            String presetname = SysFunc.getpresetname(this, libidarry.get(i));
            HashMap<String, String> bp = new HashMap<>();
            bp.put("preid", libidarry.get(i));
            bp.put("prename", presetname);
            libdetail.add(bp);
        }

        //listview
        shownlist.clear();
        // A reload always resets the shown rows to the full list, even while search text is still
        // entered.
        shownlist.addAll(libdetail);
        // getView is overridden and sets the row text itself, so only R.id.list and the checkbox
        // are filled on each row.
        categorieslist = new SimpleAdapter(this, shownlist, R.layout.itemlist_bookcheckbok, new String[]{"preid", "prename"}, new int[]{R.id.list, R.id.num}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflated views are reused for other rows, so every field below is set on each
                // call; otherwise the text or checkbox state of another preset could show.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) MSHistory.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.itemlist_bookcheckbok, null);
                }

                TextView textView = convertView.findViewById(R.id.list);
                textView.setText(shownlist.get(position).get("prename"));

                CheckBox checkBox = convertView.findViewById(R.id.checkBox);
                checkBox.setVisibility(isSelectionMode ? View.VISIBLE : View.GONE);

                String preid = shownlist.get(position).get("preid");
                // The tick comes from selectedpreid rather than the view, so it survives scrolling
                // and filtering.
                checkBox.setChecked(selectedpreid.contains(preid));

                // The listener is set again on each bind so it captures this row's preid and not
                // the one the reused view last showed.
                checkBox.setOnClickListener(v -> {
                    if (checkBox.isChecked()) {
                        selectedpreid.add(preid);
                    } else {
                        selectedpreid.remove(preid);
                    }
                });

                return convertView;
            }
        };

        list_viewcate.setAdapter(categorieslist);
        // The item comes from the shown list, which may be the filtered one
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> properties(((HashMap<String, String>) parent.getItemAtPosition(position)).get("preid")));

        list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
            // Enter selection mode
            selectedpreid.clear();
            // Every long press drops all ticks and flips the mode, so a long press during
            // selection turns the checkboxes off again, while both action bars are still made
            // visible.
            isSelectionMode = !isSelectionMode;
            playopt.setVisibility(View.VISIBLE);
            delopt.setVisibility(View.VISIBLE);
            categorieslist.notifyDataSetChanged();

            return true; // Consume the click event
        });

        list_viewcate.invalidateViews();
    }

    /**
     * Ticks in selectedpreid are kept here; they are cleared only by the next long press.
     */
    private void exitSelectionMode() {
        // Exit the selection mode
        isSelectionMode = false;
        playopt.setVisibility(View.GONE);
        delopt.setVisibility(View.GONE);
        // Rebinding every row hides its checkbox; the bars are hidden above.
        categorieslist.notifyDataSetChanged();
    }

    private void properties(String presetid) {
        // The order of these items fixes the meaning of which below: 0 reports, 1 renames, any
        // other index deletes.
        final CharSequence[] opsi = {"\uD83D\uDEF8 " + getResources().getString(R.string.report), "\uD83D\uDEF8 " + getResources().getString(R.string.changename), "\uD83D\uDEF8 " + getResources().getString(R.string.del)};
        String presetname = SysFunc.getpresetname(MSHistory.this, presetid);
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);

        TextView titleTextView = new TextView(this);
        titleTextView.setText(presetname);
        titleTextView.setPadding(20, 30, 20, 30);
        titleTextView.setTextSize(20F);
        titleTextView.setTypeface(null, Typeface.BOLD);
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.icostellar);
        // The cast requires icostellar to load as a BitmapDrawable; it is then scaled to 50 by 50
        // pixels beside the title text.
        Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
        Drawable newIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(newIcon, null, null, null);
        titleTextView.setCompoundDrawablePadding(10);
        titleTextView.setGravity(Gravity.CENTER_VERTICAL);
        titleTextView.setBackgroundColor(Color.parseColor("#353943")); // Set the desired background color
        alertdialog.setCustomTitle(titleTextView);

        alertdialog.setItems(opsi, (dialog, which) -> {
            // The 'which' argument contains the index position of the selected item
            if (which == 0) {
                // A single report sends its own list holding only this id, leaving the ticks as
                // they are.
                ArrayList<String> singlepreid = new ArrayList<>();
                singlepreid.add(presetid);
                Intent intent = new Intent(this, MSEmailReport.class);
                intent.putExtra("presetid", singlepreid);
                startActivity(intent);
            } else if (which == 1) {
                presetnameeiit(presetname, presetid);
            } else {
                // Deleting a single preset from this menu still asks for confirmation first.
                confirmdel(presetid);
            }
        });
        alertdialog.show();
    }

    private void presetnameeiit(String oldname, String presetid) {
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);

        TextView titleTextView = new TextView(this);
        titleTextView.setText(getResources().getString(R.string.preset));
        titleTextView.setPadding(20, 30, 20, 30);
        titleTextView.setTextSize(20F);
        titleTextView.setTypeface(null, Typeface.BOLD);
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
        Drawable newIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(newIcon, null, null, null);
        titleTextView.setCompoundDrawablePadding(10);
        titleTextView.setGravity(Gravity.CENTER_VERTICAL);
        titleTextView.setBackgroundColor(Color.parseColor("#353943")); // Set the desired background color
        alertdialog.setCustomTitle(titleTextView);

        final EditText editname = new EditText(this);
        editname.setInputType(InputType.TYPE_CLASS_TEXT);
        // The field starts with the current name so the user edits it rather than retyping.
        editname.setText(oldname);
        alertdialog.setView(editname);

        alertdialog.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            String val = editname.getText().toString();
            // An empty name leaves the preset untouched; the keyboard is hidden either way.
            if (!val.isEmpty()) {
                //rename preset
                updateprename(val, presetid);
                // Reloading shows the new name and also resets the rows to the unfiltered list.
                listviewcre();
            }
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null && getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        });

        alertdialog.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.cancel());

        alertdialog.show();
    }

    /**
     * Sets pre_name on the row whose pre_id equals mypre exactly; no row changes if the id is
     * gone.
     */
    private void updateprename( String val, String mypre) {

        // Init dbhandler
        SysDbPreset dbHelper = new SysDbPreset(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Update the name of the preset
        ContentValues values = new ContentValues();
        values.put("pre_name", val);  // New name
        db.update("presets", values, "pre_id = ?", new String[]{mypre});
        // Close the database
        db.close();

    }

    private void confirmdel(String presetid) {
        //show dialog
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);

        TextView titleTextView = new TextView(this);
        titleTextView.setText(getResources().getString(R.string.presetdelete));
        titleTextView.setPadding(20, 30, 20, 30);
        titleTextView.setTextSize(20F);
        titleTextView.setTypeface(null, Typeface.BOLD);
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
        Drawable newIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(newIcon, null, null, null);
        titleTextView.setCompoundDrawablePadding(10);
        titleTextView.setGravity(Gravity.CENTER_VERTICAL);
        titleTextView.setBackgroundColor(Color.parseColor("#353943")); // Set the desired background color
        alertdialog.setCustomTitle(titleTextView);

        alertdialog.setMessage(getResources().getString(R.string.confirmtodelete));
        // Confirm goes to the same deletefun that bulk deletion uses, which also reloads the list.
        alertdialog.setPositiveButton(getResources().getString(R.string.del), (dialog, which) -> deletefun(presetid));
        alertdialog.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.cancel());
        alertdialog.show();
    }

    private void deletealertcheck() {
        //show dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MSHistory.this);

        TextView titleTextView = new TextView(this);
        titleTextView.setText(getResources().getString(R.string.presetdelete));
        titleTextView.setPadding(20, 30, 20, 30);
        titleTextView.setTextSize(20F);
        titleTextView.setTypeface(null, Typeface.BOLD);
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
        Drawable newIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(newIcon, null, null, null);
        titleTextView.setCompoundDrawablePadding(10);
        titleTextView.setGravity(Gravity.CENTER_VERTICAL);
        titleTextView.setBackgroundColor(Color.parseColor("#353943")); // Set the desired background color
        dialogBuilder.setCustomTitle(titleTextView);

        dialogBuilder.setMessage(getResources().getString(R.string.confirmtodelete));
        dialogBuilder.setPositiveButton(getResources().getString(R.string.del), (dialog, id) -> {
            // Ids are deleted one at a time, and each deletefun call reloads the list from the
            // database.
            for(String item: selectedpreid){
                deletefun(item);
            }
            dialog.dismiss();
        });
        dialogBuilder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Removes the preset row and its presetpat rows under the same id, then rebuilds the list. A
     * database exception is swallowed and the reload still runs.
     */
    private void deletefun(String presetid) {
        try (SysDbPreset dbHelper = new SysDbPreset(this); SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            db.delete("presets", "pre_id" + " LIKE ?", new String[]{presetid});
            db.delete("presetpat", "pre_id" + " LIKE ?", new String[]{presetid});
        } catch (Exception ignored) {
        }
        listviewcre();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back acts like the on-screen back button; in selection mode the event is consumed,
        // otherwise it is still passed to super, which may also handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isSelectionMode) {
                exitSelectionMode();
                return true;
            } else {
                // Outside selection mode the screen finishes and the main screen starts, as with
                // the on-screen back button.
                finish();
                startActivity(new Intent(this, P2Main.class));
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}

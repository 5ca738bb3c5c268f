/*
 * Lists the saved presets whose pre_type matches '91' and that either have no owner or belong to
 * the stored user, with name search, a per-row action menu, and a long-press selection mode for
 * uploading or deleting several at once. onCreate reads the user, language, legblu and vshield
 * settings, builds the list through listviewcre, and wires the buttons. listviewcre refills
 * libidarry and libdetail from the database; filter and the row adapters read from them. The
 * long-press handler, the row checkboxes and the play and delete buttons share isSelectionMode and
 * selectedpreid. Renames and deletes write to the database and then call listviewcre to rebuild
 * the list.
 */
package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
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

public class VSPreset extends AppCompatActivity {

    /**
     * Ids of the listed presets in query order, cleared and refilled on every listviewcre call.
     */
    private final ArrayList<String> libidarry = new ArrayList<>();
    /**
     * Id of the current user, or "0" when none is stored; it is compared with each preset's owner
     * column.
     */
    private String cuser;
    private ListView list_viewcate;
    /**
     * Default for vshield; the upload routing compares vshield against it.
     */
    final String NO_DEVICE = "No device";
    /**
     * Adapter over the full libdetail list, set by listviewcre; filter replaces it on the list
     * with its own adapter.
     */
    private SimpleAdapter categorieslist;
    private LinearLayout playopt;
    private boolean legblu;
    /**
     * Along with legblu, decides which upload activity opens.
     */
    private String vshield;

    private LinearLayout delopt;
    /**
     * Read by every row's getView, so it must change before notifyDataSetChanged is called to show
     * or hide the checkboxes.
     */
    private boolean isSelectionMode = false;
    /**
     * Ids picked in selection mode, in the order they were checked. Because the keys are ids,
     * picks survive filtering. A long press or a bulk delete clears it; exitSelectionMode does
     * not.
     */
    private final ArrayList<String> selectedpreid = new ArrayList<>();

    /**
     * One map per listed preset with keys "preid" and "prename", in the same order as libidarry;
     * filter and the adapters read it.
     */
    private final ArrayList<HashMap<String, String>> libdetail = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SharedPreferences eng = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);

        int lang = eng.getInt("language", 0);

        // A missing setting falls back to "0", so listviewcre then shows only presets whose owner
        // is null or empty, plus any owned by "0".
        cuser = eng.getString("userinfo", "0");
        legblu = eng.getBoolean("legblu", false);
        vshield = eng.getString("vshield", NO_DEVICE);

        // Applies the stored language before the layout is inflated by setContentView.
        SysFunc.setLang(VSPreset.this, lang);
        setContentView(R.layout.general_preset);

        TextView headingText = findViewById(R.id.heading);
        headingText.setText(getResources().getString(R.string.app_vshield));
        TextView textViewUserName = findViewById(R.id.user);

        // show the user name if one is stored
        try{
            // If the lookup returns null or an empty string, or throws, the user TextView keeps
            // its text from the layout.
            String username = SysFunc.getusername(VSPreset.this, cuser);
            if (username != null) {
                if (!username.isEmpty()){
                    textViewUserName.setText(username);
                }
            }
        } catch (Exception ignored) {}

        //start view search
        EditText esearch = findViewById(R.id.editsearch);
        list_viewcate = findViewById(R.id.listview);
        // Fills the list before the search watcher is attached, so filter always has libdetail to
        // work on.
        listviewcre();

        esearch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-filters on every keystroke, replacing the list's adapter each time.
                filter(s.toString());
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // One timer per watcher, so only this search box's pending hide is cancelled.
            private Timer timer;

            public void afterTextChanged(Editable edit) {

                // hide the keyboard 1.5 s after the latest edit
                if (timer != null)
                    timer.cancel();
                timer = new Timer();
                // Each edit cancels the previous Timer, so quick typing leaves one hide call. It
                // runs 1500 ms after the latest edit, off the UI thread.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if(imm != null && getCurrentFocus() != null){
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                }, 1500);

            }
        });

        //end view search
        playopt = findViewById(R.id.playopt);
        delopt = findViewById(R.id.delopt);

        ImageButton ibackmain = findViewById(R.id.imageButton4);
        ibackmain.setOnClickListener(view -> {
            if (isSelectionMode) {
                exitSelectionMode();
            } else {
                // Closes this screen before opening the main screen, so back from the main screen
                // does not return here.
                finish();
                Intent intent = new Intent(VSPreset.this, P2Main.class);
                startActivity(intent);
            }
        });

        ImageButton addbtn = findViewById(R.id.addbtn);
        addbtn.setOnClickListener(view -> {
            // Opens the editor with no "presetid" extra, unlike the edit path in properties.
            finish();
            Intent intent = new Intent(VSPreset.this, VSPresetCreate.class);
            startActivity(intent);
        });

        ImageButton playbtn = findViewById(R.id.playbtn);
        playbtn.setOnClickListener(view -> {
            // Nothing is started while no preset is checked; the user only gets a snackbar.
            if (selectedpreid.isEmpty()) {
                SysFunc.showSnackbar(this.findViewById(android.R.id.content), getResources().getString(R.string.plzselectitem));
            } else {
                Intent intent;
                // VSUpload opens only when legblu is true and vshield holds a device. For example,
                // legblu true with vshield "No device", or legblu false, both open VSUploadBLE.
                if (legblu) {
                    if (!vshield.equals(NO_DEVICE)) {
                        intent = new Intent(VSPreset.this, VSUpload.class);
                    } else {
                        intent = new Intent(VSPreset.this, VSUploadBLE.class);
                    }
                } else {
                    intent = new Intent(VSPreset.this, VSUploadBLE.class);
                }

                // The bulk path sends every checked id under "selectedPreIdKey", while the
                // single-row upload in properties sends one id under "presetid".
                intent.putStringArrayListExtra("selectedPreIdKey", selectedpreid);
                startActivity(intent);
            }
        });

        ImageButton delbtn = findViewById(R.id.delbtn);
        delbtn.setOnClickListener(view -> {
            if (selectedpreid.isEmpty()) {
                SysFunc.showSnackbar(this.findViewById(android.R.id.content), getResources().getString(R.string.plzselectitem));
            } else {
                deletealertcheck();
            }
        });

    }

    //start view search
    private void filter(String text) {

        ArrayList<HashMap<String, String>> temp = new ArrayList<>();
        // While a filter is active the list shows this new adapter, not categorieslist. It uses
        // the checkbox layout and is built from the rows of libdetail whose name contains the
        // text, ignoring case. An empty text matches every row.
        for(HashMap<String, String> d: libdetail){

            // Each row's prename must be non-null here, or requireNonNull throws. Both sides are
            // lower-cased, so "Star" matches "sta".
            if(Objects.requireNonNull(d.get("prename")).toLowerCase().contains(text.toLowerCase())){
                temp.add(d);
            }

        }

        //update list view
        list_viewcate.setAdapter(checkboxadapter(temp));

    }
    //end view search

    @SuppressLint("NotifyDataSetChanged")
    private void listviewcre() {

        // Both lists are cleared first, so a reload after a rename or delete never shows rows
        // twice.
        libidarry.clear();
        libdetail.clear();

        // Try-with-resources closes the database and its helper. Any exception is swallowed, which
        // leaves the list with only the ids read before the failure.
        try (SysDbPreset PDB = new SysDbPreset(this)) {

            try (SQLiteDatabase dbtest = PDB.getWritableDatabase()) {

                // With no wildcards, LIKE works as an equality test that ignores ASCII case.
                String selectquery1 = "SELECT * FROM presets where pre_type like '91'";

                Cursor cursor = dbtest.rawQuery(selectquery1, null);

                cursor.moveToFirst();
                if (cursor.moveToFirst()) {
                    do {
                        // Columns are read by position from SELECT *, with 0 as the preset id and
                        // 6 as the owner, so these indexes depend on the table's column order.
                        String userid = cursor.getString(6);
                        // A preset with a null or empty owner is shared and shown to every user;
                        // one with an owner is shown only when the owner equals cuser.
                        if (userid == null || userid.isEmpty()) {
                            libidarry.add(cursor.getString(0));
                        } else {
                            if (userid.equals(cuser)) {
                                libidarry.add(cursor.getString(0));
                            }
                        }

                    } while (cursor.moveToNext());
                }
            }

        } catch (Exception ignored) {
        }

        for ( int i= 0 ; i < libidarry.size(); i++) {
            // Each name comes from a separate SysFunc lookup by id, so there is one lookup per
            // listed preset.
            String patname = SysFunc.getpresetname(this, libidarry.get(i));
            HashMap<String,String> temp= new HashMap<>();
            temp.put("preid",libidarry.get(i));
            temp.put("prename",patname);
            libdetail.add(temp);
        }

        // The rebuilt list is always unfiltered, even if text is still in the search box.
        categorieslist = checkboxadapter(libdetail);
        list_viewcate.setAdapter(categorieslist);

        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            // take the item from the shown adapter, which may be a filtered one
            @SuppressWarnings("unchecked")
            HashMap<String, String> item = (HashMap<String, String>) parent.getItemAtPosition(position);
            // Opens the four-action menu for the tapped row's preset.
            properties(item.get("preid"));
        });

        list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {

            selectedpreid.clear();
            // A long press clears the selection and flips the mode, so a second long press leaves
            // selection mode with nothing picked; the action panels show only in selection mode.
            isSelectionMode = !isSelectionMode;
            playopt.setVisibility(isSelectionMode ? View.VISIBLE : View.GONE);
            delopt.setVisibility(isSelectionMode ? View.VISIBLE : View.GONE);
            ((SimpleAdapter) list_viewcate.getAdapter()).notifyDataSetChanged();

            // Returning true consumes the long press, so no item click follows it.
            return true;
        });

        list_viewcate.invalidateViews();
    }

    /** The list's adapter over those rows: each row's name, with its checkbox in selection mode. */
    private SimpleAdapter checkboxadapter(ArrayList<HashMap<String, String>> rows) {
        // getView binds each row itself and reads from the rows list passed here, so the full list
        // and a filtered list each get their own adapter.
        return new SimpleAdapter(this, rows, R.layout.itemlist_bookcheckbok, new String[]{"preid", "prename"}, new int[]{R.id.list, R.id.num}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Recycled rows are reused; only a new row is inflated.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.itemlist_bookcheckbok, null);
                }

                TextView textView = convertView.findViewById(R.id.list);
                textView.setText(rows.get(position).get("prename"));

                CheckBox checkBox = convertView.findViewById(R.id.checkBox);
                checkBox.setVisibility(isSelectionMode ? View.VISIBLE : View.GONE);

                String presetId = rows.get(position).get("preid");
                // The checked state is set from selectedpreid on every bind, so a recycled view
                // never keeps the previous row's tick.
                checkBox.setChecked(selectedpreid.contains(presetId));

                // The listener is replaced on every bind, so a recycled checkbox updates the id of
                // the row it now shows.
                checkBox.setOnClickListener(v -> {
                    if (checkBox.isChecked()) {
                        selectedpreid.add(presetId);
                    } else {
                        selectedpreid.remove(presetId);
                    }
                });

                return convertView;
            }
        };
    }

    /**
     * Hides the panels and checkboxes but keeps selectedpreid; the next long press clears it.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void exitSelectionMode() {
        isSelectionMode = false;
        playopt.setVisibility(View.GONE);
        delopt.setVisibility(View.GONE);
        ((SimpleAdapter) list_viewcate.getAdapter()).notifyDataSetChanged();
    }

    private void properties(String PRE_ID) {
        // The menu is handled by index: 0 upload, 1 rename, 2 edit, 3 delete.
        CharSequence[] values = new CharSequence[4];

        // All four entries share the same character prefix before the localized label.
        values[0] = "\uD83D\uDEF8 " + getResources().getString(R.string.uploadbtn);
        values[1] = "\uD83D\uDEF8 " + getResources().getString(R.string.changename);
        values[2] = "\uD83D\uDEF8 " + getResources().getString(R.string.edit);
        values[3] = "\uD83D\uDEF8 " + getResources().getString(R.string.del);

        // The title shows the name looked up again by id, and the rename dialog starts with this
        // same name.
        String pname = SysFunc.getpresetname(this, PRE_ID);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView titleView = new TextView(this);
        titleView.setText(pname);
        titleView.setPadding(20, 30, 20, 30);
        titleView.setTextSize(20F);
        titleView.setTypeface(null, Typeface.BOLD);

        // The cast assumes the icon resource loads as a BitmapDrawable; it is scaled to 50 by 50
        // pixels for the title.
        Bitmap originalBitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icostellar)).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, 50, 50, true);

        BitmapDrawable drawable = new BitmapDrawable(getResources(), scaledBitmap);

        titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        titleView.setCompoundDrawablePadding(10);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(titleView);

        builder.setItems(values, (dialog, item) -> {

            // Uses the same routing rule as the play button, but for this one preset.
            if (item == 0) {
                Intent intent;
                if (legblu) {
                    if (!vshield.equals(NO_DEVICE)) {
                        intent = new Intent(VSPreset.this, VSUpload.class);
                    } else {
                        intent = new Intent(VSPreset.this, VSUploadBLE.class);
                    }
                } else {
                    intent = new Intent(VSPreset.this, VSUploadBLE.class);
                }

                intent.putExtra("presetid", PRE_ID);
                startActivity(intent);

            } else if (item == 1) {
                presetnameeiit(pname, PRE_ID);
            } else if (item == 2) {
                // This activity is finished before the editor opens, so the list is rebuilt when
                // this screen is opened again.
                finish();
                Intent i = new Intent(VSPreset.this, VSPresetCreate.class);
                i.putExtra("presetid", PRE_ID);
                startActivity(i);
            } else {
                // Any index other than 0 to 2, which in practice is 3, asks for confirmation
                // before deleting.
                confirmdel(PRE_ID);
            }
        });

        builder.show();

    }

    /**
     * Shows an input prefilled with the current name. On confirm, a non-empty name is saved and
     * the list reloaded.
     */
    private void presetnameeiit(String pname, String PRE_ID) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView titleView = new TextView(this);
        titleView.setText(getResources().getString(R.string.preset));
        titleView.setPadding(20, 30, 20, 30);
        titleView.setTextSize(20F);
        titleView.setTypeface(null, Typeface.BOLD);

        Bitmap originalBitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icostellar)).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, 50, 50, true);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), scaledBitmap);

        titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        titleView.setCompoundDrawablePadding(10);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(titleView);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(pname);
        builder.setView(input);

        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {

            String str = input.getText().toString();

            // An empty name is ignored and the dialog just closes. Whitespace-only text is not
            // empty, so it is saved.
            if (!str.isEmpty()) {
                updateprename(str, PRE_ID);
                // Reloads so the new name shows; any search filter in effect is dropped.
                listviewcre();
            }

            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if(imm != null && getCurrentFocus() != null){
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.cancel());

        builder.show();

    }

    /**
     * Sets pre_name on the presets row whose pre_id equals ID exactly; other rows are left as they
     * are.
     */
    private void updateprename(String str, String ID) {

        SysDbPreset dbmy = new SysDbPreset(VSPreset.this);
        SQLiteDatabase updateDB = dbmy.getWritableDatabase();
        ContentValues valuesup = new ContentValues();
        valuesup.put("pre_name", str);

        updateDB.update("presets", valuesup, "pre_id = ?", new String[]{ID});
        updateDB.close();

    }

    /**
     * Single-preset delete behind a confirmation dialog; only the positive button calls deletefun.
     */
    private void confirmdel(String PRE_ID) {

        AlertDialog.Builder builder = new AlertDialog.Builder(VSPreset.this);
        TextView titleView = new TextView(VSPreset.this);
        titleView.setText(getResources().getString(R.string.presetdelete));
        titleView.setPadding(20, 30, 20, 30);
        titleView.setTextSize(20F);
        titleView.setTypeface(null, Typeface.BOLD);

        Bitmap originalBitmap = ((BitmapDrawable) ContextCompat.getDrawable(VSPreset.this, R.drawable.icostellar)).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, 50, 50, true);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), scaledBitmap);

        titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        titleView.setCompoundDrawablePadding(10);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(titleView);

        builder.setMessage(getResources().getString(R.string.confirmtodelete));
        builder.setPositiveButton(getResources().getString(R.string.del), (dialog, which) -> deletefun(PRE_ID));
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.cancel());

        builder.show();
    }

    /**
     * Confirms and then deletes every preset in selectedpreid; cancelling leaves the selection as
     * it is.
     */
    private void deletealertcheck() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView titleView = new TextView(this);
        titleView.setText(getResources().getString(R.string.presetdelete));
        titleView.setPadding(20, 30, 20, 30);
        titleView.setTextSize(20F);
        titleView.setTypeface(null, Typeface.BOLD);

        Bitmap originalBitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icostellar)).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, 50, 50, true);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), scaledBitmap);

        titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        titleView.setCompoundDrawablePadding(10);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(titleView);

        builder.setMessage(getResources().getString(R.string.confirmtodelete));
        builder.setPositiveButton(getResources().getString(R.string.del), (dialog, which) -> {
            // Each deletefun call reloads the list, so three selected ids mean three deletes and
            // three rebuilds. Selection mode stays on afterward.
            for (String PRE_ID : selectedpreid) {
                deletefun(PRE_ID);
            }
            // Cleared only after the loop finishes, so the list being iterated is not changed
            // during iteration.
            selectedpreid.clear();
            dialog.dismiss();
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Removes the preset row and its presetpat rows that share the pre_id. Failures are swallowed,
     * and the list is reloaded either way.
     */
    private void deletefun(String ID) {

        try (SysDbPreset dbhelper = new SysDbPreset(VSPreset.this)) {

            try (SQLiteDatabase deletepat = dbhelper.getWritableDatabase()) {

                // LIKE with an id that has no wildcard characters matches it as equality, ignoring
                // ASCII case.
                deletepat.delete("presets", "pre_id LIKE ?", new String[]{ID});
                deletepat.delete("presetpat", "pre_id LIKE ?", new String[]{ID});

            }

        } catch (Exception ignored) {
        }

        // Runs even when the delete threw, so the list always reflects what is now in the
        // database.
        listviewcre();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back follows the same rule as the back button. In selection mode the key is consumed,
        // so that it only leaves the mode; otherwise super.onKeyDown is still called.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (isSelectionMode) {
                exitSelectionMode();
                return true;
            } else {
                finish();
                Intent intent = new Intent(VSPreset.this, P2Main.class);
                startActivity(intent);
            }

        }
        // Keys other than Back, and Back outside selection mode after finish, go through the
        // default handling.
        return super.onKeyDown(keyCode, event);
    }
}

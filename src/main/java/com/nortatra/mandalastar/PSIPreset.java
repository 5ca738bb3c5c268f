/*
 * Lists the stored presets of one type that belong to the signed-in user or to no user, and lets
 * the user search, play, report on, rename or delete them. onCreate reads the language and user id
 * from the "setting" preferences, then listviewcre loads ids from the presets table into
 * libidarry, builds libdetail and shownlist from them, and attaches an adapter that draws
 * shownlist. A long press turns on selection mode, in which row checkboxes add or remove ids in
 * selectedpreid, and the play, report and delete buttons act on that whole list. A plain tap opens
 * a menu for the one preset tapped. Rename and delete write to the database and then call
 * listviewcre again, so the list is rebuilt from scratch after each change.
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
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class PSIPreset extends AppCompatActivity {
    /**
     * Preset ids kept by listviewcre, in query order. The list is cleared and refilled on each
     * call and serves only to build libdetail.
     */
    private final ArrayList<String> libidarry = new ArrayList<>();
    /**
     * One map per visible preset with keys "preid" and "prename", at the same index as its id in
     * libidarry; the list shows it, or the part the search found, through shownlist.
     */
    private final ArrayList<HashMap<String, String>> libdetail = new ArrayList<>();
    /** The rows the list shows: all of libdetail, or those the search found. */
    private final ArrayList<HashMap<String, String>> shownlist = new ArrayList<>();
    private SimpleAdapter categorieslist;
    /**
     * True while row checkboxes and the play, report and delete bars are in use. getView reads it
     * on each redraw, so a change shows only after notifyDataSetChanged.
     */
    private boolean isSelectionMode = false;
    /**
     * Ids ticked in selection mode. The play and report buttons pass the whole list as an extra,
     * and deletealertcheck deletes each id in it.
     */
    private final ArrayList<String> selectedpreid = new ArrayList<>();
    private LinearLayout playopt, repopts, delopt;
    /**
     * User id from preferences, or "0" when none is stored. listviewcre compares each preset's
     * owner column with it.
     */
    private String cuser;
    private ListView list_viewcate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences p = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        int langCode = p.getInt("language", 0);
        cuser = p.getString("userinfo", "0");
        SysFunc.setLang(PSIPreset.this, langCode);
        setContentView(R.layout.psi_preset);

        TextView tv = findViewById(R.id.heading);
        tv.setText(getResources().getString(R.string.app_psi));

        TextView tvuser = findViewById(R.id.user);
        // If the name lookup throws, returns null or returns an empty name, the user view keeps
        // the text from the layout.
        try {String empName = SysFunc.getusername(PSIPreset.this, cuser);
            if (empName != null && !empName.isEmpty()) {
                tvuser.setText(empName);
            }
        } catch (Exception e) {
            // Ignore the exception
        }

        EditText editsearch = findViewById(R.id.editsearch);
        list_viewcate = findViewById(R.id.listview);
        // listviewcre must run before the watcher is added, because filter calls
        // notifyDataSetChanged on the adapter that listviewcre creates.
        listviewcre();
        editsearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text matches every name, so clearing the search box shows all rows again.
                String text = s.toString().toLowerCase(Locale.getDefault());
                filter(text);
            }

            // One Timer per watcher, kept across edits so that the next edit can cancel it.
            private Timer timer;

            public void afterTextChanged(Editable s) {
                // Each edit cancels the previous Timer and starts a new one, so the keyboard is
                // hidden once, 1.5 s after typing stops.
                if (timer != null)
                    timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null && getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                }, 1500);
            }
        });
        playopt = findViewById(R.id.playopt);
        delopt = findViewById(R.id.delopt);
        repopts = findViewById(R.id.repopt);
        ImageButton homeBtn = findViewById(R.id.imageButton4);
        // In selection mode the home button only leaves that mode. Otherwise it closes this screen
        // and opens P2Main.
        homeBtn.setOnClickListener(v -> {
            if (isSelectionMode) {
                exitSelectionMode();
            } else {
                finish();
                Intent myIntent = new Intent(PSIPreset.this, P2Main.class);
                startActivity(myIntent);
            }
        });
        ImageButton addBtn = findViewById(R.id.addbtn);
        addBtn.setVisibility(View.GONE);
        ImageButton playBtn = findViewById(R.id.playbtn);
        // The selection is sent under "selectedPreIdKey". The single-preset menu in properties
        // uses "presetid" instead.
        playBtn.setOnClickListener(v -> {
            if (selectedpreid.isEmpty()) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.plzselectitem));
            } else {
                Intent playact = new Intent(PSIPreset.this, PSIPlay.class);
                playact.putExtra("selectedPreIdKey", selectedpreid);
                startActivity(playact);
            }
        });
        ImageButton repoBtn = findViewById(R.id.repbtn);
        repoBtn.setOnClickListener(v -> {
            if (selectedpreid.isEmpty()) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.plzselectitem));
            } else {
                Intent repact = new Intent(PSIPreset.this, PSIEmailReport.class);
                repact.putExtra("selectedPreIdKey", selectedpreid);
                startActivity(repact);
            }
        });
        ImageButton delBtn = findViewById(R.id.delbtn);
        // Nothing is deleted here; deletealertcheck asks for confirmation first.
        delBtn.setOnClickListener(v -> {
            if (selectedpreid.isEmpty()) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.plzselectitem));
            } else {
                deletealertcheck();
            }
        });
    }

    /**
     * Rebuilds shownlist from libdetail, keeping rows whose prename contains text, ignoring case.
     * For example, "ab" keeps "Cab" and "ABC" but not "ba". A row with no prename makes
     * requireNonNull throw a NullPointerException.
     */
    private void filter(String text) {
        ArrayList<HashMap<String, String>> temp = new ArrayList<>();
        for (HashMap<String, String> d : this.libdetail) {
            if (Objects.requireNonNull(d.get("prename")).toLowerCase().contains(text.toLowerCase())) {
                temp.add(d);
            }
        }
        // The filtered rows show in the same list, with their checkboxes in selection mode.
        shownlist.clear();
        shownlist.addAll(temp);
        categorieslist.notifyDataSetChanged();
    }

    /**
     * Reloads the presets from the database and replaces the adapter. shownlist is reset to all
     * rows, so any search text in the box is not applied again. Database errors are caught, which
     * leaves whatever ids were read before the failure.
     */
    private void listviewcre() {
        libidarry.clear();
        libdetail.clear();
        try (SysDbPreset gsdb = new SysDbPreset(this);
             SQLiteDatabase db = gsdb.getWritableDatabase()) {
            // Of all the columns read, only column 0, the id kept, and column 6, the owner
            // compared with cuser, are used.
            Cursor cursor = db.rawQuery("SELECT * FROM presets where pre_type like '61'", null);
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    // Keep presets without an owner or owned by the current user
                    String userid = cursor.getString(6);
                    // With cuser "7", an owner of "7" is kept and "8" is skipped. A null or empty
                    // owner is always kept.
                    if (userid != null && !userid.isEmpty()) {
                        if (userid.equals(cuser)) {
                            libidarry.add(cursor.getString(0));
                        }
                    } else {
                        libidarry.add(cursor.getString(0));
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Ignore the exception
        }

        // Each name comes from a separate SysFunc.getpresetname call per id, not from the cursor.
        for (int a = 0; a < libidarry.size(); a++) {
            String c1 = SysFunc.getpresetname(PSIPreset.this, libidarry.get(a));
            HashMap<String, String> files = new HashMap<>();
            files.put("preid", libidarry.get(a));
            files.put("prename", c1);
            libdetail.add(files);
        }
        shownlist.clear();
        shownlist.addAll(libdetail);
        // getView is overridden without calling super, so the overridden method, not the from/to
        // mapping, fills each row.
        categorieslist = new SimpleAdapter(PSIPreset.this, shownlist, R.layout.itemlist_bookcheckbok, new String[]{"preid", "prename"}, new int[]{R.id.list, R.id.num}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Row views are recycled, so every call sets the text, the checkbox visibility,
                // the checked state and the listener again.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.itemlist_bookcheckbok, null);
                }
                TextView textView = convertView.findViewById(R.id.list);
                textView.setText(shownlist.get(position).get("prename"));
                CheckBox checkBox = convertView.findViewById(R.id.checkBox);
                checkBox.setVisibility(isSelectionMode ? View.VISIBLE : View.GONE);
                String pathId = shownlist.get(position).get("preid");
                // The checked state comes from selectedpreid rather than from the recycled view,
                // so ticks stay right after scrolling or filtering.
                checkBox.setChecked(selectedpreid.contains(pathId));
                checkBox.setOnClickListener(v -> {
                    if (checkBox.isChecked()) {
                        selectedpreid.add(pathId);
                    } else {
                        selectedpreid.remove(pathId);
                    }
                });
                return convertView;
            }
        };
        this.list_viewcate.setAdapter(categorieslist);
        this.list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            // getItemAtPosition returns the map from shownlist, so the id belongs to the row
            // tapped, even while a search is active.
            String pnumm = ((HashMap<String, String>) parent.getItemAtPosition(position)).get("preid");
            properties(pnumm);
        });
        this.list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
            // A long press clears the selection and flips selection mode. The option bars are set
            // visible in both cases; only exitSelectionMode hides them.
            selectedpreid.clear();
            isSelectionMode = !isSelectionMode;
            playopt.setVisibility(View.VISIBLE);
            delopt.setVisibility(View.VISIBLE);
            repopts.setVisibility(View.VISIBLE);
            categorieslist.notifyDataSetChanged();
            return true;
        });
        // Forces the existing rows to redraw after the adapter has been replaced.
        this.list_viewcate.invalidateViews();
    }

    /**
     * Leaves selectedpreid as it is; the next long press clears it.
     */
    private void exitSelectionMode() {
        isSelectionMode = false;
        playopt.setVisibility(View.GONE);
        delopt.setVisibility(View.GONE);
        repopts.setVisibility(View.GONE);
        categorieslist.notifyDataSetChanged();
    }

    /**
     * The index of the chosen item selects the action: 0 play, 1 report, 2 rename, 3 delete, in
     * the same order as items.
     */
    private void properties(final String abId) {
        final CharSequence[] items = {
                "\uD83D\uDEF8 " + getResources().getString(R.string.play),
                "\uD83D\uDEF8 " + getResources().getString(R.string.report),
                "\uD83D\uDEF8 " + getResources().getString(R.string.changename),
                "\uD83D\uDEF8 " + getResources().getString(R.string.del)
        };
        // The name is fetched from the database again, not taken from the row; it is used as the
        // dialog title and as the text that the rename box starts with.
        String presetname = SysFunc.getpresetname(PSIPreset.this, abId);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView dialogTitle = new TextView(this);
        dialogTitle.setText(presetname);
        dialogTitle.setPadding(20, 30, 20, 30);
        dialogTitle.setTextSize(20F);
        dialogTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
        // The cast needs icostellar to be a bitmap drawable. The icon is scaled to 50 by 50 pixels
        // for the title, and the same title block is built again in each of the other dialogs.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Drawable smallDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        dialogTitle.setCompoundDrawablesWithIntrinsicBounds(smallDrawable, null, null, null);
        dialogTitle.setCompoundDrawablePadding(10);
        dialogTitle.setGravity(Gravity.CENTER_VERTICAL);
        dialogTitle.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(dialogTitle);
        builder.setItems(items, (dialog, item) -> {
            if (item == 0) {
                Intent play = new Intent(PSIPreset.this, PSIPlay.class);
                play.putExtra("presetid", abId);
                startActivity(play);
                // A play or report started from this menu also clears any selection made in
                // selection mode.
                selectedpreid.clear();
            } else if (item == 1) {
                Intent report = new Intent(PSIPreset.this, PSIEmailReport.class);
                report.putExtra("presetid", abId);
                startActivity(report);
                selectedpreid.clear();
            } else if (item == 2) {
                presetnameeiit(presetname, abId);
            } else if (item == 3) {
                confirmdel(abId);
            }
        });
        AlertDialog alertOpt = builder.create();
        alertOpt.show();
    }

    /**
     * Opens a text box that starts with the current name. Confirming with an empty box saves
     * nothing, but the keyboard is still hidden.
     */
    private void presetnameeiit(String currentPath, final String preId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView dialogTitle = new TextView(this);
        String adds = getResources().getString(R.string.preset);
        dialogTitle.setText(adds);
        dialogTitle.setPadding(20, 30, 20, 30);
        dialogTitle.setTextSize(20F);
        dialogTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Drawable smallDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        dialogTitle.setCompoundDrawablesWithIntrinsicBounds(smallDrawable, null, null, null);
        dialogTitle.setCompoundDrawablePadding(10);
        dialogTitle.setGravity(Gravity.CENTER_VERTICAL);
        dialogTitle.setBackgroundColor(Color.parseColor("#353943"));
        builder.setCustomTitle(dialogTitle);
        final EditText edttxt = new EditText(this);
        edttxt.setInputType(InputType.TYPE_CLASS_TEXT);
        edttxt.setText(currentPath);
        builder.setView(edttxt);
        builder.setPositiveButton(getResources().getString(R.string.conf), (arg0, arg1) -> {
            String cpnm = edttxt.getText().toString();
            if (!cpnm.isEmpty()) {
                updateprename(cpnm, preId);
                // Rebuilds the list so that the new name shows and search order is dropped.
                listviewcre();
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null && getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, whichButton) -> dialog.cancel());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sets pre_name on the rows whose pre_id equals preid; if no row matches, nothing changes.
     * Unlike listviewcre and deletefun, this method does not catch database errors.
     */
    private void updateprename(String newpname, String preid) {
        SysDbPreset gsdb = new SysDbPreset(PSIPreset.this);
        SQLiteDatabase db = gsdb.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("pre_name", newpname);
        db.update("presets", contentValues, "pre_id = ?", new String[]{preid});
        db.close();
    }

    /**
     * Confirms deleting the single preset chosen from the menu; only the delete button calls
     * deletefun.
     */
    private void confirmdel(final String pdb) {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(PSIPreset.this);
        TextView dialogTitle = new TextView(this);
        String adds = getResources().getString(R.string.presetdelete);
        dialogTitle.setText(adds);
        dialogTitle.setPadding(20, 30, 20, 30);
        dialogTitle.setTextSize(20F);
        dialogTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Drawable smallDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        dialogTitle.setCompoundDrawablesWithIntrinsicBounds(smallDrawable, null, null, null);
        dialogTitle.setCompoundDrawablePadding(10);
        dialogTitle.setGravity(Gravity.CENTER_VERTICAL);
        dialogTitle.setBackgroundColor(Color.parseColor("#353943"));
        confirmDialog.setCustomTitle(dialogTitle);
        confirmDialog.setMessage(getResources().getString(R.string.confirmtodelete));
        // The preset is deleted only on the delete button; cancel leaves the database as it is.
        confirmDialog.setPositiveButton(getResources().getString(R.string.del), (arg0, arg1) -> deletefun(pdb));
        confirmDialog.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.cancel());
        confirmDialog.show();
    }

    /**
     * Confirms deleting every id in selectedpreid at once. Cancelling keeps both the presets and
     * the selection.
     */
    private void deletealertcheck() {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
        TextView dialogTitle = new TextView(this);
        String adds = getResources().getString(R.string.presetdelete);
        dialogTitle.setText(adds);
        dialogTitle.setPadding(20, 30, 20, 30);
        dialogTitle.setTextSize(20f);
        dialogTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Drawable smallDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        dialogTitle.setCompoundDrawablesWithIntrinsicBounds(smallDrawable, null, null, null);
        dialogTitle.setCompoundDrawablePadding(10);
        dialogTitle.setGravity(Gravity.CENTER_VERTICAL);
        dialogTitle.setBackgroundColor(Color.parseColor("#353943"));
        confirmDialog.setCustomTitle(dialogTitle);
        confirmDialog.setMessage(getResources().getString(R.string.confirmtodelete));
        confirmDialog.setPositiveButton(getResources().getString(R.string.del), (dialog, which) -> {
            // deletefun refreshes the whole list once for each id deleted. selectedpreid is
            // cleared afterwards, so the deleted ids do not stay selected.
            for (String pdb : selectedpreid) {
                deletefun(pdb);
            }
            selectedpreid.clear();
            dialog.dismiss();
        });
        confirmDialog.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        confirmDialog.create();
        confirmDialog.show();
    }

    /**
     * Deletes the preset row from presets and its rows from presetpat, then rebuilds the list. If
     * either delete throws, the error is caught and the list is still refreshed.
     */
    private void deletefun(String pdb) {
        try (SysDbPreset gsdb = new SysDbPreset(this);
             SQLiteDatabase db = gsdb.getWritableDatabase()) {
            // The presets row is deleted before its presetpat rows; if this delete throws, the
            // presetpat delete is skipped.
            db.delete("presets", "pre_id LIKE ?", new String[]{pdb});
            db.delete("presetpat", "pre_id LIKE ?", new String[]{pdb});
        } catch (Exception e) {
            // Ignore the exception
        }
        listviewcre();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here; every other key goes straight to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isSelectionMode) {
                exitSelectionMode();
                return true;
            } else {
                // The back key finishes and reopens PSIMain, and super.onKeyDown still runs
                // afterwards. While in selection mode, the key is consumed so that default
                // handling does not run.
                finish();
                Intent myIntent = new Intent(PSIPreset.this, P2Main.class);
                startActivity(myIntent);
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}

package com.nortatra.mandalastar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

/**
 * Helpers shared by the device screens: the locale switch, the snackbar, the notice sound, the
 * loading dialog and the name and value lookups in the pattern, preset and userinfo databases.
 * Each lookup runs the query of its twin in the P* screens (the last matching row wins). A
 * missing id gives "" for names, descriptions and frequencies, "0" (no colour) for the pattern
 * command and colour, and null for the user name and the custom frequency, as their callers test.
 */
public class SysFunc {

    /** The locale switch of the P* screens: 0 en, 1 zh, 2 ja, 3 ru, 4 hu, 5 zh_TW, 6 fr, 7 de. */
    public static void setLang(Context ctx, int lang) {
        // Starts from an empty configuration, so only the locale set below is applied. A lang
        // outside 0..7 matches no branch and leaves the locale unset.
        Configuration config = new Configuration();
        if (lang == 0) config.locale = Locale.ENGLISH;
        else if (lang == 1) config.locale = Locale.CHINESE;
        else if (lang == 2) config.locale = Locale.JAPANESE;
        else if (lang == 3) config.locale = new Locale("ru", "RU");
        else if (lang == 4) config.locale = new Locale("hu", "HU");
        else if (lang == 5) config.locale = new Locale("zh", "TW");
        else if (lang == 6) config.locale = new Locale("fr", "FR");
        else if (lang == 7) config.locale = new Locale("de", "DE");
        // Resources are looked up with this configuration from now on, so callers switch before
        // setContentView or the layout keeps the old language.
        ctx.getResources().updateConfiguration(config, null);
    }

    public static void showSnackbar(View view, String msg) {
        Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
    }

    /** Plays R.raw.notice once; safe from any thread (each call has its own player). */
    public static void noticeSound(Context ctx) {
        // The application context keeps the player from holding on to the calling screen.
        MediaPlayer player = MediaPlayer.create(ctx.getApplicationContext(), R.raw.notice);
        // MediaPlayer.create gives null when the sound can't be prepared; then nothing plays and
        // nothing needs releasing.
        if (player == null) {
            return;
        }
        // Each player frees itself after its single play, so nobody has to keep a reference to it.
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }

    /**
     * The colour of a frequency: the frequency is raised or lowered by whole octaves into the
     * band of visible light (400 to 800 THz) and its place in that octave picks a hue from red
     * (400 THz) to violet, e.g. "528" gives a green. A value that is not a positive number gives
     * grey.
     */
    public static String frequencyToDynamicRGB(Context ctx, String freq) {
        double hz;
        try {
            hz = Double.parseDouble(freq.trim());
        } catch (Exception e) {
            return "#808080";
        }
        // The negated test also turns NaN away, which "hz <= 0" would let through.
        if (!(hz > 0) || Double.isInfinite(hz)) {
            return "#808080";
        }
        // The number of octaves from 400 THz to hz. For "528": log2(528 / 400e12) is about -39.46,
        // so place is about 0.537, hue is about 145 and the result is #00FF6B.
        double octaves = Math.log(hz / 400e12) / Math.log(2);
        // Only the fraction is kept, in [0, 1), so the hue stays in 0..270 and never wraps back
        // round to red.
        double place = octaves - Math.floor(octaves);
        float hue = (float) (place * 270.0);
        return String.format("#%06X", 0xFFFFFF & hueToRgb(hue));
    }

    private static int hueToRgb(float hue) {
        float h = hue / 60f;
        // Hues 0..270 only reach sectors 0..4. The % 6 keeps a hue of 360 or more from leaving the
        // switch.
        int sector = (int) Math.floor(h) % 6;
        float f = h - (float) Math.floor(h);
        // up ramps from 0 to 255 across a sector and down ramps back. One channel rises or falls
        // while another stays at 255.
        int up = Math.round(255 * f);
        int down = Math.round(255 * (1 - f));
        switch (sector) {
            case 0: return (255 << 16) | (up << 8);
            case 1: return (down << 16) | (255 << 8);
            case 2: return (255 << 8) | up;
            case 3: return (down << 8) | 255;
            case 4: return (up << 16) | 255;
            default: return (255 << 16) | down;
        }
    }

    public static String getusername(Context ctx, String userid) {
        String fname = null;
        String lname = null;
        // Every matching row is read and the last one wins, as in the P* screens.
        try (P0DbUser helper = new P0DbUser(ctx);
             SQLiteDatabase db = helper.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM userinfo Where user_id like ?", new String[]{String.valueOf(userid)})) {
            if (cursor.moveToFirst()) {
                do {
                    // Column 1 holds the last name and column 2 the first name.
                    lname = cursor.getString(1);
                    fname = cursor.getString(2);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ignored) {
        }
        // A row with an empty last name counts as no user name, whatever its first name is.
        if (lname != null && !lname.isEmpty()) {
            return fname + " " + lname;
        } else {
            return null;
        }
    }

    public static String getpatname(Context ctx, int lang, String patid) {
        return langvalue(new SysDbHelperLibrary(ctx), "SELECT * FROM pattern_name Where pat_id like ?", lang, patid);
    }

    public static String getpatdes(Context ctx, int lang, String patid) {
        return langvalue(new SysDbHelperLibrary(ctx), "SELECT * FROM pattern_des Where pat_id like ?", lang, patid);
    }

    /** The description of a scanned element: the pattern's description, as getpatdes. */
    public static String scngetdes(Context ctx, int lang, String patid) {
        return getpatdes(ctx, lang, patid);
    }

    public static String getlibname(Context ctx, int lang, String libid) {
        return langvalue(new SysDbHelperLibrary(ctx), "SELECT * FROM library_name Where lib_id like ?", lang, libid);
    }

    public static String getpresetname(Context ctx, String preid) {
        String name = value(new SysDbPreset(ctx), "SELECT * FROM presets where pre_id=?", preid, 3);
        return name != null ? name : "";
    }

    /** The frequency kept in prepat_min of the preset's pattern row. */
    public static String getprefreq(Context ctx, String preid) {
        String freq = value(new SysDbPreset(ctx), "SELECT * FROM presetpat Where pre_id like ?", preid, 4);
        return freq != null ? freq : "";
    }

    /** The custom frequency saved for a pattern, or null when there is none. */
    public static String checkcusfreq(Context ctx, String patid) {
        return value(new SysDbPreset(ctx), "SELECT * FROM custom_freq Where element_id like ?", patid, 3);
    }

    /** The pattern's command: a hex frame for device types 1 and 2, a colour or "0" otherwise. */
    public static String getpatcom(Context ctx, String patid) {
        String com = value(new SysDbHelperLibrary(ctx), "SELECT * FROM pattern Where pat_id like ?", patid, 2);
        return com != null ? com : "0";
    }

    /** The pattern's colour "#RRGGBB", or "0" when it has none. */
    public static String getColor(Context ctx, String patid) {
        return getpatcom(ctx, patid);
    }

    /** The pattern's default frequency in Hz. */
    public static String getpatfreq(Context ctx, String patid) {
        String freq = value(new SysDbHelperLibrary(ctx), "SELECT * FROM pattern Where pat_id like ?", patid, 5);
        return freq != null ? freq : "";
    }

    /** Column lang+1 (lang 0..7) of the last matching row; "" when there is none. */
    private static String langvalue(SQLiteOpenHelper helper, String sql, int lang, String id) {
        // value() is not reached here, so the helper is closed here instead. A lang of 0..7 maps
        // to columns 1..8.
        if (lang < 0 || lang > 7) {
            helper.close();
            return "";
        }
        String name = value(helper, sql, id, lang + 1);
        return name != null ? name : "";
    }

    /** Column col of the last row the query gives for id; null when there is none. */
    private static String value(SQLiteOpenHelper helper, String sql, String id, int col) {
        String result = null;
        // The try takes ownership of the helper and closes it on every path. Each caller therefore
        // passes a new helper and never reuses it.
        try (SQLiteOpenHelper dbhelper = helper;
             SQLiteDatabase db = dbhelper.getWritableDatabase();
             Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)})) {
            if (cursor.moveToFirst()) {
                do {
                    result = cursor.getString(col);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ignored) {
        }
        // An SQLiteException leaves the result null, the same as finding no row.
        return result;
    }

    /**
     * A modal loading spinner. Back cancels it (and runs the cancel listener); dismissDialog
     * closes it without cancelling. Showing it again after a dismiss reuses the same dialog.
     */
    static class LoadingDialog {
        private final Activity activity;
        private AlertDialog dialog;
        private DialogInterface.OnCancelListener cancelListener;

        LoadingDialog(Activity activity) {
            this.activity = activity;
        }

        void setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            if (dialog != null) {
                dialog.setOnCancelListener(listener);
            }
        }

        void showDialog() {
            if (dialog == null) {
                ProgressBar progressBar = new ProgressBar(activity);
                // 24 dp of padding, e.g. 48 px at density 2.
                int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
                progressBar.setPadding(pad, pad, pad, pad);
                dialog = new AlertDialog.Builder(activity)
                        .setView(progressBar)
                        .setCancelable(true)
                        .create();
                // Only back cancels. A stray touch beside the spinner leaves it up.
                dialog.setCanceledOnTouchOutside(false);
                // A listener given before the first show is kept in cancelListener and attached
                // here.
                dialog.setOnCancelListener(cancelListener);
            }
            // A finishing activity's window is going away, so the spinner is not shown on it. A
            // second show while it is visible does nothing.
            if (!dialog.isShowing() && !activity.isFinishing()) {
                dialog.show();
            }
        }

        void dismissDialog() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}

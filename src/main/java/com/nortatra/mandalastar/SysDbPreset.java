package com.nortatra.mandalastar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The preset database (file "preset", copied from the bundled asset by P1Loading): the user's
 * presets and their patterns, the basic presets from the server, the multi-scan results and the
 * custom frequencies. The column order is the one the screens read by index.
 */
public class SysDbPreset extends SQLiteOpenHelper {
    private static final String DB_NAME = "preset";
    private static final int DB_VERSION = 1;

    public SysDbPreset(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // P1Loading copies the asset over the file this helper has just closed; no -wal file
        // may be left beside it.
        setWriteAheadLoggingEnabled(false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS presets (pre_id INTEGER PRIMARY KEY AUTOINCREMENT, pre_type TEXT, pre_scan TEXT, pre_name TEXT, pre_des TEXT, pre_date TEXT, temp1 TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS presetpat (pre_id INTEGER, prepat_patid TEXT, prepat_laser TEXT, prepat_scan TEXT, prepat_min TEXT, prepat_sec TEXT, temp1 TEXT, temp2 TEXT, temp3 TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS bpreset (bpre_id TEXT, bpre_type TEXT, bpre_name TEXT, bpre_des TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS bpresetpat (bpre_id TEXT, bprepat_id TEXT, bprepat_laser TEXT, bprepat_min TEXT, bprepat_sec TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS temp_presets (pre_id INTEGER PRIMARY KEY AUTOINCREMENT, pre_name TEXT, pre_total TEXT, pre_savestat TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS temp_presetpat (pre_id INTEGER, prepat_patid TEXT, prepat_laser TEXT, prepat_scan TEXT, prepat_min TEXT, prepat_sec TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_freq (cf_id INTEGER PRIMARY KEY AUTOINCREMENT, list_id TEXT, element_id TEXT, freq TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

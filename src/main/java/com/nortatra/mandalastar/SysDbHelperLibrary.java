package com.nortatra.mandalastar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The pattern database (file "pattern", copied from the bundled asset by P1Loading): libraries,
 * patterns, their names and descriptions per language, and the multi-scanner's lists and
 * elements. The column order is the one the screens read by index.
 */
public class SysDbHelperLibrary extends SQLiteOpenHelper {
    private static final String DB_NAME = "pattern";
    private static final int DB_VERSION = 1;

    public SysDbHelperLibrary(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // P1Loading copies the asset over the file this helper has just closed; no -wal file
        // may be left beside it.
        setWriteAheadLoggingEnabled(false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS library (lib_id INTEGER PRIMARY KEY, lib_publish TEXT NOT NULL, lib_type TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS pattern (pat_id INTEGER, lib_id INTEGER, pat_comm TEXT NOT NULL, pat_show TEXT NOT NULL, pat_sym TEXT NOT NULL DEFAULT '0', pat_freq TEXT NOT NULL DEFAULT '0')");
        db.execSQL("CREATE TABLE IF NOT EXISTS library_name (lib_id INTEGER, en TEXT, zh TEXT, ja TEXT, ru TEXT, hu TEXT, zh_tw TEXT, fr TEXT, de TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS pattern_name (pat_id INTEGER, en TEXT, zh TEXT, ja TEXT, ru TEXT, hu TEXT, zh_tw TEXT, fr TEXT, de TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS pattern_des (pat_id INTEGER, en TEXT, zh TEXT, ja TEXT, ru TEXT, hu TEXT, zh_tw TEXT, fr TEXT, de TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS list (list_id TEXT, lib_id TEXT, list_flag TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS element (element_id TEXT, list_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

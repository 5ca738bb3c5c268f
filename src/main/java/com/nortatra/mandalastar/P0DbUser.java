package com.nortatra.mandalastar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user database (file "userinfo", copied from the bundled asset by P1Loading): one row per
 * user profile, in the column order P25UserProfile reads.
 */
public class P0DbUser extends SQLiteOpenHelper {
    private static final String DB_NAME = "userinfo";
    private static final int DB_VERSION = 1;

    public P0DbUser(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // P1Loading copies the asset over the file this helper has just closed; no -wal file
        // may be left beside it.
        setWriteAheadLoggingEnabled(false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // P25UserProfile reads columns by position, so any new column must go at the end.
        db.execSQL("CREATE TABLE IF NOT EXISTS userinfo (user_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, surname TEXT, bdate TEXT, bmonth TEXT, byear TEXT, address TEXT, email TEXT, tel TEXT, summary TEXT, profile TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

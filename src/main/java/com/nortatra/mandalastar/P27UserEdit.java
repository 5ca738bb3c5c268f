package com.nortatra.mandalastar;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * Edits one user (extra "userid") in the form of P26UserCreate, filled from its "userinfo" row
 * with its picture, which a newly picked one replaces; saving updates the row and returns to
 * P25UserProfile.
 */
public class P27UserEdit extends P26UserCreate {
    private String userid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent builds the form and its save button, which calls the save below.
        super.onCreate(savedInstanceState);
        userid = getIntent().getStringExtra("userid");
        try (P0DbUser helper_user = new P0DbUser(this); SQLiteDatabase sql_user = helper_user.getReadableDatabase();
             Cursor cursor_user = sql_user.rawQuery("SELECT * FROM userinfo WHERE user_id = ?", new String[]{userid})) {
            if (cursor_user.moveToFirst()) {
                for (int i = 0; i < fields.length; i++) {
                    // Column i+1 fills field i in COLUMNS order; column 10 holds the picture path.
                    fields[i].setText(cursor_user.getString(i + 1));
                }
                // This sets profile, so saving without a new pick keeps the stored path.
                showProfile(cursor_user.getString(10));
            }
        }
    }

    @Override
    protected void save(SQLiteDatabase sql_user, ContentValues values) {
        // Every column in values is overwritten, profile included.
        sql_user.update("userinfo", values, "user_id = ?", new String[]{userid});
        leave(P25UserProfile.class);
    }
}

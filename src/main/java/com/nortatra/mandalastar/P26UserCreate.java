package com.nortatra.mandalastar;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

/**
 * New user form. The fields follow the columns of "userinfo" (name, surname, day, month and year
 * of birth, address, e-mail, telephone, summary); the name is required, since P2Main takes an
 * empty name for "no user". Saving makes the new row the current user and opens P2Main.
 * P27UserEdit shows the same form for an existing user.
 */
public class P26UserCreate extends AppCompatActivity {
    protected static final String[] COLUMNS = {"name", "surname", "bdate", "bmonth", "byear", "address", "email", "tel", "summary"};
    protected final EditText[] fields = new EditText[COLUMNS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysFunc.setLang(this, getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE).getInt("language", 0));
        setContentView(R.layout.activity_usercreate);
        int[] ids = {R.id.name, R.id.surname, R.id.bdate, R.id.bmonth, R.id.byear, R.id.address, R.id.email, R.id.phone, R.id.summary};
        for (int i = 0; i < ids.length; i++) {
            fields[i] = (EditText) findViewById(ids[i]);
        }
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            if (fields[0].getText().toString().trim().isEmpty()) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalidinput), Toast.LENGTH_SHORT).show();
                return;
            }
            ContentValues values = new ContentValues();
            for (int i = 0; i < COLUMNS.length; i++) {
                values.put(COLUMNS[i], fields[i].getText().toString().trim());
            }
            try (P0DbUser helper_user = new P0DbUser(this); SQLiteDatabase sql_user = helper_user.getWritableDatabase()) {
                save(sql_user, values);
            }
        });
    }

    /** Inserts the user, makes it the current one and opens the main menu. */
    protected void save(SQLiteDatabase sql_user, ContentValues values) {
        long userid = sql_user.insert("userinfo", null, values);
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE).edit();
        editor.putString("userinfo", String.valueOf(userid));
        editor.commit();
        leave(P2Main.class);
    }

    protected void leave(Class<?> next) {
        finish();
        overridePendingTransition(R.anim.no_change, R.anim.no_change);
        startActivity(new Intent(this, next));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a current user, back returns to the profiles; on the first start it just closes,
        // as P2Main would send the user straight back here.
        if (keyCode == KeyEvent.KEYCODE_BACK && !getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE).getString("userinfo", "0").equals("0")) {
            leave(P25UserProfile.class);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

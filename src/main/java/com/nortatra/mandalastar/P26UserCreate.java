package com.nortatra.mandalastar;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * New user form. The fields follow the columns of "userinfo" (name, surname, day, month and year
 * of birth, address, e-mail, telephone, summary); the name is required, since P2Main takes an
 * empty name for "no user". A picture picked with the system's image picker is copied into the
 * app's files and its path saved in the column "profile", which P25UserProfile shows. Saving makes
 * the new row the current user and opens P2Main.
 * P27UserEdit shows the same form for an existing user.
 */
public class P26UserCreate extends AppCompatActivity {
    /**
     * The order must match the view ids in onCreate and the cursor columns 1 to 9 that P27UserEdit
     * reads by position.
     */
    protected static final String[] COLUMNS = {"name", "surname", "bdate", "bmonth", "byear", "address", "email", "tel", "summary"};
    protected final EditText[] fields = new EditText[COLUMNS.length];
    private static final int PICK_PICTURE = 1;
    /**
     * This stays null until a picture is picked, and null is then stored.
     */
    private String profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysFunc.setLang(this, getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE).getInt("language", 0));
        setContentView(R.layout.activity_usercreate);
        int[] ids = {R.id.name, R.id.surname, R.id.bdate, R.id.bmonth, R.id.byear, R.id.address, R.id.email, R.id.phone, R.id.summary};
        for (int i = 0; i < ids.length; i++) {
            fields[i] = (EditText) findViewById(ids[i]);
        }
        findViewById(R.id.btn_picture).setOnClickListener(v ->
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PICTURE));
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            // A blank or whitespace-only name is rejected, since P2Main reads an empty name as no
            // user.
            if (fields[0].getText().toString().trim().isEmpty()) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalidinput), Toast.LENGTH_SHORT).show();
                return;
            }
            ContentValues values = new ContentValues();
            for (int i = 0; i < COLUMNS.length; i++) {
                // Values are trimmed, and blank optional fields are stored as empty strings.
                values.put(COLUMNS[i], fields[i].getText().toString().trim());
            }
            values.put("profile", profile);
            // Both are closed after save returns, even though save has already finished the
            // activity.
            try (P0DbUser helper_user = new P0DbUser(this); SQLiteDatabase sql_user = helper_user.getWritableDatabase()) {
                save(sql_user, values);
            }
        });
    }

    /** Keeps a copy of the picked picture as a file of the app and shows it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_PICTURE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        // Each pick gets a new time-stamped file, so REPLACE_EXISTING only matters on a name
        // clash.
        File file = new File(getFilesDir(), "profile" + System.currentTimeMillis());
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A failed copy keeps the picture shown before.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalidinput), Toast.LENGTH_SHORT).show();
            return;
        }
        showProfile(file.getPath());
    }

    protected void showProfile(String path) {
        profile = path;
        // profile is set even for null or empty, but the image only changes for a real path.
        if (path != null && !path.isEmpty()) {
            ((ImageView) findViewById(R.id.profile)).setImageBitmap(BitmapFactory.decodeFile(path));
        }
    }

    /** Inserts the user, makes it the current one and opens the main menu. */
    protected void save(SQLiteDatabase sql_user, ContentValues values) {
        // insert gives the new row id, or -1 if it fails, and either value becomes the current
        // user.
        long userid = sql_user.insert("userinfo", null, values);
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE).edit();
        editor.putString("userinfo", String.valueOf(userid));
        // commit writes synchronously, so P2Main reads the new id.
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

/*
 * Drives the app's first screens under Robolectric and checks their effects on the "setting"
 * shared preferences and on the user table. Each test builds an activity, acts on its views or
 * dialogs through TestSupport helpers, then follows the started intent to the next screen with
 * nextScreen and asserts what that screen shows. Server access is set per test with useNoServer or
 * useServer, and copyDatabases prepares stored databases for tests that need existing data. The
 * "userinfo" preference holds the chosen user's id as a string, and these tests read "0" as no
 * user chosen.
 */
package com.nortatra.mandalastar;

import static com.nortatra.mandalastar.TestSupport.answer;
import static com.nortatra.mandalastar.TestSupport.confirm;
import static com.nortatra.mandalastar.TestSupport.idle;
import static com.nortatra.mandalastar.TestSupport.nextScreen;
import static com.nortatra.mandalastar.TestSupport.pick;
import static com.nortatra.mandalastar.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The program's start, main menu and users (P1Loading, P2Main, P25, P26, P27). */
@RunWith(RobolectricTestRunner.class)
public class ProgramStartTest {
    /**
     * JUnit creates a new test object for each test, so the application and its preferences are
     * looked up again for every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences setting = app.getSharedPreferences("setting", Context.MODE_PRIVATE);

    @Before
    public void sounds() {
        // Runs before every test in this class, so each test starts after the same TestSupport
        // preparation.
        TestSupport.sounds();
    }

    /**
     * Opens the user database through P0DbUser and runs a raw query with bound ? arguments. The
     * caller owns the returned cursor, and every use here closes it with try-with-resources.
     */
    private static Cursor query(Context context, String sql, String... args) {
        SQLiteDatabase db = new P0DbUser(context).getReadableDatabase();
        return db.rawQuery(sql, args);
    }

    @Test
    public void firstStartOfflineCreatesTheUserAndShowsItOnTheMainMenu() throws Exception {
        // Without a server, loading is expected to go straight to the main menu instead of the
        // preset download seen in the server test.
        TestSupport.useNoServer();
        P1Loading loading = Robolectric.buildActivity(P1Loading.class).setup().get();
        // The 10 bounds how long TestSupport waits for the loading screen to start another
        // activity.
        TestSupport.runUntilNextScreen(loading, 10);
        P2Main main = nextScreen(loading, P2Main.class);
        idle(1000);
        // With no user stored yet, the main menu is expected to open user creation by itself once
        // the idle second has passed.
        P26UserCreate create = nextScreen(main, P26UserCreate.class);

        ((EditText) create.findViewById(R.id.name)).setText("Ada");
        ((EditText) create.findViewById(R.id.surname)).setText("Lovelace");
        ((EditText) create.findViewById(R.id.email)).setText("ada@example.org");
        create.findViewById(R.id.btn_save).performClick();

        // Saving is expected to store the new user's id under "userinfo", which the query below
        // then looks up.
        String userid = setting.getString("userinfo", "0");
        try (Cursor c = query(create, "SELECT * FROM userinfo WHERE user_id = ?", userid)) {
            assertTrue(c.moveToFirst());
            // Columns are read by position: index 1 holds the name and index 7 the e-mail in
            // userinfo as P0DbUser lays it out.
            assertEquals("Ada", c.getString(1));
            assertEquals("ada@example.org", c.getString(7));
        }
        P2Main withUser = nextScreen(create, P2Main.class);
        // The menu shows the surname before the name.
        assertEquals("Lovelace Ada", text(withUser, R.id.user));
        // back asks first, and the menu stays while it asks
        withUser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        withUser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(withUser.isFinishing());
    }

    @Test
    public void aUserWithoutANameIsNotSaved() {
        P26UserCreate create = Robolectric.buildActivity(P26UserCreate.class).setup().get();
        create.findViewById(R.id.btn_save).performClick();
        // With every field left empty, saving shows the invalid-input toast, stores no user id and
        // keeps the screen open.
        assertEquals(app.getString(R.string.invalidinput), ShadowToast.getTextOfLatestToast());
        assertEquals("0", setting.getString("userinfo", "0"));
        assertFalse(create.isFinishing());
    }

    @Test
    public void startWithTheServerDownloadsTheBasicPresetsWhenItsVersionChanges() throws Exception {
        TestSupport.useServer();
        P1Loading loading = Robolectric.buildActivity(P1Loading.class).setup().get();
        TestSupport.runUntilNextScreen(loading, 10);
        // With the server reachable, loading is expected to store "0" under "vnstaractiv" before
        // it moves on to the download screen.
        assertEquals("0", setting.getString("vnstaractiv", null));
        P21BasicPresetDownload download = nextScreen(loading, P21BasicPresetDownload.class);
        TestSupport.runUntilNextScreen(download, 10);
        // Any row in bpreset shows the download stored presets. Their content is not checked.
        try (Cursor c = new SysDbPreset(download).getReadableDatabase().rawQuery("SELECT bpre_type FROM bpreset", null)) {
            assertTrue(c.getCount() > 0);
        }
        // Only the fact that the download screen started some activity afterwards is checked.
        assertNotNull(shadowOf(download).getNextStartedActivity());
    }

    @Test
    public void activationIsRefusedByTheServer() throws Exception {
        TestSupport.useServer();
        TestSupport.copyDatabases();
        // The preference is set to "1" so that the main menu runs for an existing user.
        setting.edit().putString("userinfo", "1").commit();
        P2Main main = Robolectric.buildActivity(P2Main.class).setup().get();
        main.findViewById(R.id.activ).performClick();
        // The code prompt is kept so the check below can tell a newer dialog apart from it.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        answer("123456");
        idle(1000);
        // The refusal shows up as a different dialog that is showing. Activation stays "0" and the
        // activation view is still present.
        assertTrue(ShadowAlertDialog.getLatestDialog() != ask && ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals("0", setting.getString("activation", "0"));
        assertNotNull(main.findViewById(R.id.activtol));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void usersAreListedChosenEditedAndDeleted() throws Exception {
        TestSupport.copyDatabases();
        try (SQLiteDatabase db = new P0DbUser(app).getWritableDatabase()) {
            // On the empty copied table the two users get ids 1 and 2 in insert order, and the "2"
            // checked after choosing Alan relies on that.
            db.execSQL("INSERT INTO userinfo (name, surname) VALUES (?, ?)", new Object[]{"Ada", "Lovelace"});
            db.execSQL("INSERT INTO userinfo (name, surname) VALUES (?, ?)", new Object[]{"Alan", "Turing"});
        }
        P25UserProfile profiles = Robolectric.buildActivity(P25UserProfile.class).setup().get();
        ListView list = profiles.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());

        // choose the second user
        shadowOf(list).performItemClick(1);
        // pick selects an entry of the row's menu by position. As the steps below use it, 0
        // chooses the user, 1 shows the card, 2 edits and 3 deletes.
        pick(0);
        assertEquals("2", setting.getString("userinfo", "0"));
        nextScreen(profiles, P2Main.class);

        // edit the first
        profiles = Robolectric.buildActivity(P25UserProfile.class).setup().get();
        shadowOf((ListView) profiles.findViewById(R.id.listview)).performItemClick(0);
        pick(2);
        P27UserEdit edit = nextScreen(profiles, P27UserEdit.class);
        EditText name = edit.findViewById(R.id.name);
        assertEquals("Ada", name.getText().toString());
        name.setText("Augusta");
        // the system's picker answers with an 8x8 picture
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri picked = Uri.parse("content://users.test.picker/image/1");
        // The content resolver will serve the PNG bytes for this URI, so the edit screen can read
        // them as a picked image.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        edit.findViewById(R.id.btn_picture).performClick();
        Intent pickIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pickIntent.getAction());
        // The picked URI is handed back to the edit screen as a successful result for the request
        // it started.
        shadowOf(edit).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(picked));
        edit.findViewById(R.id.btn_save).performClick();
        nextScreen(edit, P25UserProfile.class);
        String profile;
        try (Cursor c = query(app, "SELECT profile FROM userinfo WHERE name = ?", "Augusta")) {
            c.moveToFirst();
            profile = c.getString(0);
        }
        assertTrue(profile.startsWith(app.getFilesDir().getPath()));
        // Saving is expected to copy the picture byte for byte into a file under the app's files
        // directory and to store that file's path in the profile column.
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(Paths.get(profile)));

        // the profile card shows the picture
        profiles = Robolectric.buildActivity(P25UserProfile.class).setup().get();
        shadowOf((ListView) profiles.findViewById(R.id.listview)).performItemClick(0);
        pick(1);
        // The card is a popup window, so its view is taken from the application's latest popup
        // rather than from the activity.
        ImageView card = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.profile);
        // A width of 8 shows that the card decoded the stored 8x8 picture.
        assertEquals(8, ((BitmapDrawable) card.getDrawable()).getBitmap().getWidth());

        // delete the first
        profiles = Robolectric.buildActivity(P25UserProfile.class).setup().get();
        shadowOf((ListView) profiles.findViewById(R.id.listview)).performItemClick(0);
        pick(3);
        confirm();
        // The second of idle time lets pending work finish before the table is checked.
        idle(1000);
        try (Cursor c = query(app, "SELECT name FROM userinfo")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // Only Alan remains, so the deleted row was Augusta, the first in the list.
            assertEquals("Alan", c.getString(0));
        }
    }
}

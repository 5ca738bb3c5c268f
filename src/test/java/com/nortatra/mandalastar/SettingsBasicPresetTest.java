/*
 * Tests the settings screen and the basic preset screens against the "setting" preferences, the
 * preset tables opened through SysDbPreset, and a bonded Bluetooth light set up by TestSupport.
 * Every test starts from copied databases. basicPresets fills both preset tables with a small
 * known set when a test needs presets to list or play. Screens are driven through their views,
 * spinners and dialogs, and next checks which activity a screen started and returns its intent.
 * The play test compares the exact bytes the player writes to the light's socket, built with
 * laser, hex and concat.
 */
package com.nortatra.mandalastar;

import static com.nortatra.mandalastar.TestSupport.answer;
import static com.nortatra.mandalastar.TestSupport.confirm;
import static com.nortatra.mandalastar.TestSupport.idle;
import static com.nortatra.mandalastar.TestSupport.next;
import static com.nortatra.mandalastar.TestSupport.pick;
import static com.nortatra.mandalastar.TestSupport.received;
import static com.nortatra.mandalastar.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings (P3Setting) and the basic presets: list, play on the device, management (P22, P23, P24). */
@RunWith(RobolectricTestRunner.class)
public class SettingsBasicPresetTest {
    /**
     * The name of the bonded device that the tests register and pick as the light.
     */
    private static final String LIGHT = "RSTAR-7";
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences setting = app.getSharedPreferences("setting", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from the same copied databases.
        TestSupport.copyDatabases();
    }

    // ---- P3Setting ----

    @Test
    public void changingTheLanguageSavesItAndReloadsTheBasicPresets() {
        basicPresets();
        P3Setting settings = Robolectric.buildActivity(P3Setting.class).setup().get();
        select(settings, R.id.language_l, 6);
        // Position 6 of the language spinner is stored as the language index 6.
        assertEquals(6, setting.getInt("language", 0));
        idle(1000);
        // After a language change, both preset tables are expected to be empty and the download
        // screen started so the presets are fetched again.
        assertEquals(0, count("bpreset") + count("bpresetpat"));
        next(settings, P21BasicPresetDownload.class);
    }

    @Test
    public void theLightIsPickedFromTheBondedDevices() {
        TestSupport.bondedDevice(LIGHT);
        P3Setting settings = Robolectric.buildActivity(P3Setting.class).setup().get();
        Spinner light = settings.findViewById(R.id.mstar_sec);
        // The spinner holds two entries, with the bonded light at position 1.
        assertEquals(2, light.getCount());
        select(settings, R.id.mstar_sec, 1);
        assertEquals(LIGHT, setting.getString("rstar", null));
        // Only "rstar" takes the picked light. "vstar" and "mscan" are stored as "No device".
        assertEquals("No device", setting.getString("vstar", null));
        assertEquals("No device", setting.getString("mscan", null));

        settings = Robolectric.buildActivity(P3Setting.class).setup().get();
        // A new settings screen preselects the saved light.
        assertEquals(LIGHT, ((Spinner) settings.findViewById(R.id.mstar_sec)).getSelectedItem());
    }

    @Test
    public void aSavedDeviceThatIsNoLongerBondedShowsNoDevice() {
        TestSupport.bondedDevice(LIGHT);
        // left by an earlier pick in Settings, before that light was unpaired
        setting.edit().putString("rstar", "RSTAR-OLD").commit();
        P3Setting settings = Robolectric.buildActivity(P3Setting.class).setup().get();
        // A saved name that is not among the bonded devices is shown as "No device", and the
        // preference is overwritten with that value.
        assertEquals("No device", ((Spinner) settings.findViewById(R.id.mstar_sec)).getSelectedItem());
        assertEquals("No device", setting.getString("rstar", null));
    }

    @Test
    public void scanOptionsAreSaved() throws Exception {
        P3Setting settings = Robolectric.buildActivity(P3Setting.class).setup().get();
        ((EditText) settings.findViewById(R.id.numscan)).setText("500");
        ((EditText) settings.findViewById(R.id.cutoff)).setText("150");
        Thread.sleep(1200); // each field saves 600 ms after its last change
        assertEquals(500, setting.getInt("numscn", 0));
        // The cutoff typed as 150 is expected to be stored as 100, while the scan count is stored
        // as typed.
        assertEquals(100, setting.getInt("sig", 0));

        select(settings, R.id.scanopt, 1);
        select(settings, R.id.scanlvl, 1);
        ((CheckBox) settings.findViewById(R.id.chk7scan)).performClick();
        // Position 1 of each spinner and the checked box are each stored as 1, and checking
        // chk7scan hides the scan count row.
        assertEquals(View.GONE, settings.findViewById(R.id.numscan_lay).getVisibility());
        assertEquals(1, setting.getInt("scanoption", 0));
        assertEquals(1, setting.getInt("levelscan", 0));
        assertEquals(1, setting.getInt("color", 0));
    }

    @Test
    public void withoutAnActivationThereIsNothingToRelease() {
        P3Setting settings = Robolectric.buildActivity(P3Setting.class).setup().get();
        // With no activation stored, the code field reads "No Activation" and the release button
        // is hidden.
        assertEquals("No Activation", text(settings, R.id.codeshow));
        assertEquals(View.GONE, settings.findViewById(R.id.react).getVisibility());
    }

    @Test
    public void refreshingEmptiesTheBasicPresetsAndDownloadsThemAgain() {
        basicPresets();
        P3Setting settings = Robolectric.buildActivity(P3Setting.class).setup().get();
        settings.findViewById(R.id.dbref).performClick();
        // dbref asks before acting. After confirm accepts, both preset tables are expected to be
        // empty and the download screen to start.
        confirm();
        idle(1000);
        assertEquals(0, count("bpreset") + count("bpresetpat"));
        next(settings, P21BasicPresetDownload.class);
    }

    @Test
    public void theAdminEntryOpensBasicPresetManagementOnlyWithItsPassword() {
        P3Setting settings = Robolectric.buildActivity(P3Setting.class).setup().get();
        adminPassword(settings, "123456");
        // A wrong password starts no activity, so getNextStartedActivity returns null.
        assertNull(shadowOf(settings).getNextStartedActivity());
        adminPassword(settings, "684400");
        next(settings, P24BasicPresetManagement.class);
    }

    // ---- P22BasicPreset, P23PlaymodeBasic ----

    @Test
    public void aBasicPresetIsListedAndPlayedOnTheLight() throws Exception {
        basicPresets();
        // socket returns the socket connected to the bonded light, so the bytes written to it can
        // be read back with received.
        BluetoothSocket socket = TestSupport.socket(TestSupport.bondedDevice(LIGHT));
        setting.edit().putString("rstar", LIGHT).commit(); // as picked in Settings
        P22BasicPreset list = Robolectric.buildActivity(P22BasicPreset.class,
                new Intent(app, P22BasicPreset.class).putExtra("devtype", 1)).setup().get();
        ListView rows = list.findViewById(R.id.listview);
        assertEquals(1, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(0);
        pick(0);

        Intent play = next(list, P23PlaymodeBasic.class);
        // The player receives the preset id and name as string extras.
        assertEquals("1", play.getStringExtra("presetid"));
        assertEquals("Calm start", play.getStringExtra("presetname"));
        P23PlaymodeBasic player = Robolectric.buildActivity(P23PlaymodeBasic.class, play).setup().get();
        // Waits up to 50 times 100 ms for the player to connect the socket, then 100 ms more
        // before running pending tasks.
        for (int i = 0; i < 50 && !socket.isConnected(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(100);
        idle(0);
        // Right after connecting, the player is expected to send only laser(0).
        assertArrayEquals(LASER_OFF, received(socket));

        // btn2 starts play, and the screen then shows the first step's name.
        player.findViewById(R.id.btn2).performClick();
        idle(1000);
        assertEquals("Pattern 11-1", text(player, R.id.showname));
        assertArrayEquals(concat(LASER_OFF, hex("AA01710B01000055"), laser(1)), received(socket));
        // The next frames are expected only after 30 seconds of scheduler time. They carry
        // laser(4) where the first step carried laser(1), matching the 4 and 1 stored in the two
        // pattern rows of preset 1.
        idle(30000);
        assertArrayEquals(concat(LASER_OFF, hex("AA01710B02000055"), laser(4)), received(socket));

        player.findViewById(R.id.btn2).performClick();
        // Pressing btn2 again stops play, and the only frame sent is laser(0).
        assertArrayEquals(LASER_OFF, received(socket));
        player.findViewById(R.id.btn1).performClick();
        Intent back = next(player, P22BasicPreset.class);
        // btn1 returns to the list with the same devtype it was opened with.
        assertEquals(1, back.getIntExtra("devtype", 0));
    }

    // ---- P24BasicPresetManagement ----

    @Test
    public void managementListsEveryBasicPresetAndReloadsThem() {
        basicPresets();
        P24BasicPresetManagement manage = Robolectric.buildActivity(P24BasicPresetManagement.class).setup().get();
        ListView rows = manage.findViewById(R.id.listview);
        // Management lists presets of both types. Row 1 is the type-2 preset, shown with the
        // app_namevn string in its num field.
        assertEquals(2, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Evening", text(row, R.id.list));
        assertEquals(app.getString(R.string.app_namevn), text(row, R.id.num));

        manage.findViewById(R.id.dbref).performClick();
        confirm();
        // Here the tables are checked straight after confirming, with no idle step in between.
        assertEquals(0, count("bpreset") + count("bpresetpat"));
        next(manage, P21BasicPresetDownload.class);
    }

    // ---- helpers ----

    private static final byte[] LASER_OFF = laser(0);

    /**
     * Builds an 8-byte frame whose fourth byte is n. LASER_OFF is laser(0).
     */
    private static byte[] laser(int n) {
        return new byte[]{(byte) 0xAA, 0x02, 0x4C, (byte) n, 0x00, 0x00, 0x00, 0x55};
    }

    /**
     * Turns each pair of hex digits into one byte, so "AA01" gives {0xAA, 0x01}. Because of the
     * integer division, an odd trailing digit is dropped.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * Joins the arrays in order so a whole run of frames can be compared at once.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** One light preset and one of device type 2, as P21BasicPresetDownload stores the server's set. */
    private void basicPresets() {
        // Rows are inserted by column position, so they must follow the table layout as
        // SysDbPreset creates it. The first column of each bpresetpat row is the id of the bpreset
        // row it belongs to.
        try (SQLiteDatabase db = new SysDbPreset(app).getWritableDatabase()) {
            db.execSQL("INSERT INTO bpreset VALUES ('1', '1', 'Calm start', 'Three slow steps.')");
            db.execSQL("INSERT INTO bpreset VALUES ('3', '2', 'Evening', 'Two steps.')");
            db.execSQL("INSERT INTO bpresetpat VALUES ('1', '1101', '1', '0', '30')");
            db.execSQL("INSERT INTO bpresetpat VALUES ('1', '1102', '4', '1', '0')");
            db.execSQL("INSERT INTO bpresetpat VALUES ('3', '2101', '1', '1', '0')");
        }
    }

    /**
     * Counts rows by reading them all. The table name is joined into the SQL, so only known table
     * names may be passed.
     */
    private int count(String table) {
        try (SQLiteDatabase db = new SysDbPreset(app).getReadableDatabase();
             Cursor c = db.rawQuery("SELECT * FROM " + table, null)) {
            return c.getCount();
        }
    }

    /** The user picks that row of the spinner. */
    private static void select(Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        // Runs pending work for 100 ms so the effects of the selection are in place before the
        // asserts.
        idle(100);
    }

    private static void adminPassword(P3Setting settings, String password) {
        // The admin prompt opens from a click on the version text, and answer then enters the
        // password.
        settings.findViewById(R.id.versionshow).performClick();
        answer(password);
    }
}

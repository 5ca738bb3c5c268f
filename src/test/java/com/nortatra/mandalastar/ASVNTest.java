/*
 * Drives the ASVN preset, library, player, basic-preset and scan screens under Robolectric for
 * device types 1 and 2. It checks both what they store in the presets and presetpat tables and the
 * exact hex frames they send to the light. Each test seeds preferences and rows, starts a screen,
 * clicks through its dialogs with pick, answer and confirm, and follows each started intent with
 * next and start. Frames reach one shared builder, sent: over BLE through the write callback given
 * to connectBle, and over classic serial when sent() drains the socket kept in classicStar.
 * Because of this, await compares the whole history since the screen started.
 */
package com.nortatra.mandalastar;

import static com.nortatra.mandalastar.TestSupport.answer;
import static com.nortatra.mandalastar.TestSupport.confirm;
import static com.nortatra.mandalastar.TestSupport.hex;
import static com.nortatra.mandalastar.TestSupport.idle;
import static com.nortatra.mandalastar.TestSupport.next;
import static com.nortatra.mandalastar.TestSupport.pick;
import static com.nortatra.mandalastar.TestSupport.query;
import static com.nortatra.mandalastar.TestSupport.start;
import static com.nortatra.mandalastar.TestSupport.text;
import static com.nortatra.mandalastar.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The ASVN screens (device types 1 and 2) against the classic-serial and BLE device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ASVNTest {
    /**
     * One address serves every BLE preference key the tests set (bleastaraddr, blevnstaraddr,
     * blemscnaddr), so connectBle always answers the same device.
     */
    private static final String BLESTAR = "00:11:22:33:44:66";
    private static final String OFF = "AA024C0000000055", ON = "AA024C0100000055";
    /**
     * Five OFF frames, 80 hex characters. The player and library screens awaited here send this
     * before any other frame, except ASVNPlay, which starts with a single OFF.
     */
    private static final String STATUS = OFF + OFF + OFF + OFF + OFF;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test commits its device names and options here before starting a screen; commit writes
     * synchronously, so the values are in place when the screen opens.
     */
    private final SharedPreferences setting = app.getSharedPreferences("setting", 0);
    /** Everything the light device (classic or BLE) has been sent, as hex. */
    private final StringBuilder sent = new StringBuilder();
    /**
     * Null in the BLE tests, which leaves sent() to the gatt write callback alone; set by
     * classicStar(String) before the screen starts.
     */
    private BluetoothSocket classicStar;

    @Before
    public void setUp() throws Exception {
        // No server, then fresh copies of the program's databases, so each test starts from the
        // same rows; the basic-preset test switches the server on itself.
        TestSupport.useNoServer();
        TestSupport.copyDatabases();
    }

    @After
    public void tearDown() {
        // Closes what each test opened so no screen carries over into the next test.
        TestSupport.closeScreens();
    }

    @Test
    public void presetIsCreatedAndEdited() {
        // devtype 2 on the intent picks the device type; the creation screen reached through the
        // add button must inherit it, as its library shows Library 21.
        ASVNPreset list = start(ASVNPreset.class, new Intent().putExtra("devtype", 2));
        list.findViewById(R.id.addbtn).performClick();
        ASVNPresetCre create = start(ASVNPresetCre.class, next(list, ASVNPresetCre.class));
        assertEquals("Library 21", text(create, R.id.libraryshow));
        ((EditText) create.findViewById(R.id.editname)).setText("Evening walk");
        create.findViewById(R.id.addbtn).performClick();
        pick(1);   // Pattern 21-2
        // Tapping the new row 0 opens its options for that step.
        shadowOf((ListView) create.findViewById(R.id.listview)).performItemClick(0);
        pick(0);   // light selection
        GridView colours = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gridViewColors);
        // Device type 2 offers three colours here, against seven in device type 1's library; grid
        // position 2 sets light 3.
        assertEquals(3, colours.getCount());
        colours.performItemClick(null, 2, 2);   // red, light 3
        create.findViewById(R.id.imageButton2).performClick();
        pick(0);   // for this user
        // The preset row joined with its one step reads: type 2, the name, temp1 0 for this user,
        // pattern 2102 from Pattern 21-2, light 3, and the default 0 min 3 s.
        assertEquals("2|Evening walk|0|2102|3|0|3", query("SELECT pre_type, pre_name, s.temp1, prepat_patid, prepat_laser, prepat_min, prepat_sec FROM presets s JOIN presetpat p ON p.pre_id = s.pre_id WHERE pre_type = '2'"));
        // back on a new list of the same devtype, where the preset is edited
        ASVNPreset again = start(ASVNPreset.class, next(create, ASVNPreset.class));
        shadowOf((ListView) again.findViewById(R.id.listview)).performItemClick(0);
        pick(2);   // edit
        Intent edit = next(again, ASVNPresetCre.class);
        // The edit intent carries the device type back, so the editor opens on device type 2.
        assertEquals(2, edit.getIntExtra("devtype", 0));
        ASVNPresetCre editor = start(ASVNPresetCre.class, edit);
        assertEquals("Evening walk", text(editor, R.id.editname));
        shadowOf((ListView) editor.findViewById(R.id.listview)).performItemClick(0);
        pick(1);   // time
        // The time dialog's view holds the minutes field in child 0 and the seconds field in child
        // 1.
        LinearLayout time = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) time.getChildAt(0)).setText("1");
        ((EditText) time.getChildAt(1)).setText("5");
        confirm();
        editor.findViewById(R.id.imageButton2).performClick();
        pick(1);   // for everyone
        // A count of 1 shows the save replaced the preset rather than adding one; temp1 is now
        // null for everyone, and the time became 1 min 5 s while pattern and light stayed.
        assertEquals("1|null|2102|3|1|5", query("SELECT COUNT(*), s.temp1, prepat_patid, prepat_laser, prepat_min, prepat_sec FROM presets s JOIN presetpat p ON p.pre_id = s.pre_id WHERE pre_type = '2'"));
    }

    @Test
    public void presetsAreListedSearchedRenamedAndDeleted() {
        // Four presets, of which only the two of type 1 and user 0 should be listed: Other device
        // has type 2 and Other user has temp1 7.
        long morning = preset("1", "Morning", "0", "1101", "1");
        long night = preset("1", "Night", "0", "1102", "1");
        preset("2", "Other device", "0", "2101", "1");
        preset("1", "Other user", "7", "1101", "1");
        ASVNPreset list = start(ASVNPreset.class, new Intent().putExtra("devtype", 1));
        ListView rows = list.findViewById(R.id.listview);
        assertEquals(2, rows.getCount());
        ((EditText) list.findViewById(R.id.editsearch)).setText("nig");
        assertEquals(1, rows.getCount());
        // the preset found can be selected too; a second long press ends the selection
        longPress(rows, 0);
        shadowOf(rows).populateItems();
        // populateItems after the long press lays out fresh rows, so the check box's visibility
        // reflects selection mode.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.checkBox).getVisibility());
        longPress(rows, 0);
        shadowOf(rows).performItemClick(0);
        pick(1);   // change the name of the preset found
        answer("Late night");
        // The rename is read back by the id preset returned, so it checks that the renamed row is
        // Night's.
        assertEquals("Late night", query("SELECT pre_name FROM presets WHERE pre_id = " + night));
        longPress(rows, 0);
        rows.getChildAt(0).findViewById(R.id.checkBox).performClick();   // Morning
        list.findViewById(R.id.delbtn).performClick();
        confirm();
        // Deleting must remove both the preset and its step rows, each checked by the id in its
        // own table.
        assertEquals("0", query("SELECT COUNT(*) FROM presets WHERE pre_id = " + morning));
        assertEquals("0", query("SELECT COUNT(*) FROM presetpat WHERE pre_id = " + morning));
        assertEquals(1, rows.getCount());
        // back while selecting only ends the selection
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The down and up events make one whole back press; the screen staying open shows that the
        // selection absorbed it.
        assertFalse(list.isFinishing());
    }

    @Test
    public void presetPlaysOnTheClassicStarWithLegblu() throws Exception {
        // A one-step type 2 preset in light 2; its id must come back as the presetid string extra.
        long id = preset("2", "Blue", "0", "2101", "2");
        // legblu with a vstar name leads to ASVNPlayV2 over the classic socket named VNSTAR, which
        // is created before the screen so the bonded device already exists.
        setting.edit().putBoolean("legblu", true).putString("vstar", "VNSTAR").commit();
        classicStar("VNSTAR");
        ASVNPreset list = start(ASVNPreset.class, new Intent().putExtra("devtype", 2));
        shadowOf((ListView) list.findViewById(R.id.listview)).performItemClick(0);
        pick(0);   // play
        Intent play = next(list, ASVNPlayV2.class);
        assertEquals(String.valueOf(id), play.getStringExtra("presetid"));
        ASVNPlayV2 player = start(ASVNPlayV2.class, play);
        await(STATUS);
        ((CompoundButton) player.findViewById(R.id.checkrepeat)).setChecked(false);
        player.findViewById(R.id.imageButton4).performClick();
        await(STATUS + ON + "AA01111501000055");   // light 2 of devtype 2: colour code 0x11
        await(STATUS + ON + "AA01111501000055" + OFF);   // without repeat, the light goes off after the last pattern
    }

    @Test
    public void selectionPlaysOneAfterTheOtherOverBle() throws Exception {
        // Two type 1 presets: pattern 1101 in light 2 for 3 s, then pattern 1201 in light 7.
        preset("1", "First", "0", "1101", "2");
        preset("1", "Second", "0", "1201", "7");
        // Only bleastaraddr is set and no classic device exists, so the play button leads to
        // ASVNPlayBLE.
        setting.edit().putString("bleastaraddr", BLESTAR).commit();
        ASVNPreset list = start(ASVNPreset.class, new Intent().putExtra("devtype", 1));
        ListView rows = list.findViewById(R.id.listview);
        longPress(rows, 0);
        rows.getChildAt(0).findViewById(R.id.checkBox).performClick();
        rows.getChildAt(1).findViewById(R.id.checkBox).performClick();
        list.findViewById(R.id.playbtn).performClick();
        Intent play = next(list, ASVNPlayBLE.class);
        // bindBle runs before the screen starts and connectBle after it, as connectBle answers the
        // connection the screen has opened.
        TestSupport.bindBle();
        ASVNPlayBLE player = start(ASVNPlayBLE.class, play);
        connectBle();
        await(STATUS);
        player.findViewById(R.id.imageButton4).performClick();
        await(STATUS + ON + "AA01110B01000055");   // light 2: 0x11
        // The second preset's frame follows once the first step's 3 s from preset() have passed,
        // with no OFF between the two frames.
        await(STATUS + ON + "AA01110B01000055" + "AA01410C01000055");   // 3 s later, light 7: 0x41
    }

    @Test
    public void olderStarPlaysWithTheLightFrames() throws Exception {
        preset("1", "Old", "0", "1102", "5");
        // asver 0 selects the older player, ASVNPlay, which opens with one OFF instead of STATUS;
        // after play it sends an OFF, the pattern frame and a separate frame for light 5.
        setting.edit().putInt("asver", 0).putString("rstar", "RSTAR").commit();
        classicStar("RSTAR");
        ASVNPreset list = start(ASVNPreset.class, new Intent().putExtra("devtype", 1));
        shadowOf((ListView) list.findViewById(R.id.listview)).performItemClick(0);
        pick(0);
        ASVNPlay player = start(ASVNPlay.class, next(list, ASVNPlay.class));
        await(OFF);
        player.findViewById(R.id.imageButton4).performClick();
        await(OFF + OFF + "AA01710B02000055" + "AA024C0500000055");   // off, the pattern, light 5
    }

    @Test
    public void libraryOverClassicSendsPatternsInTheChosenColour() throws Exception {
        setting.edit().putString("rstar", "RSTAR").commit();
        classicStar("RSTAR");
        // seleclib 11 opens library 11 directly, with its three patterns.
        ASVNLibraryV2 library = start(ASVNLibraryV2.class, new Intent().putExtra("devtype", 1).putExtra("seleclib", "11"));
        await(STATUS);
        ListView patterns = library.findViewById(R.id.listview);
        assertEquals(3, patterns.getCount());
        // A long press on row 1 opens the options; pick(1) is light selection, whose grid shows
        // seven colours for device type 1, and position 3 sets light 4.
        longPress(patterns, 1);
        pick(1);   // light selection
        GridView colours = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gridViewColors);
        assertEquals(7, colours.getCount());
        colours.performItemClick(null, 3, 3);   // blue, light 4
        await(STATUS + ON + "AA01510B02000055");
        // changebtn offers the libraries; option 2 switches to library 21, again with three
        // patterns.
        library.findViewById(R.id.changebtn).performClick();
        pick(2);
        assertEquals("Library 21", text(library, R.id.libraryshow));
        assertEquals(3, patterns.getCount());
    }

    @Test
    public void libraryOverBleSendsPatternsInTheChosenColour() throws Exception {
        setting.edit().putString("blevnstaraddr", BLESTAR).commit();
        TestSupport.bindBle();
        ASVNLibraryBLE library = start(ASVNLibraryBLE.class, new Intent().putExtra("devtype", 2).putExtra("seleclib", "21"));
        // a library of device type 2 in the colour of its type, though library 13 is left out
        assertEquals(Color.parseColor("#ff00ff"), ((TextView) library.findViewById(R.id.libraryshow)).getCurrentTextColor());
        connectBle();
        await(STATUS);
        ListView patterns = library.findViewById(R.id.listview);
        // A plain tap sends ON and then row 0's pattern frame.
        shadowOf(patterns).performItemClick(0);
        await(STATUS + ON + "AA01711501000055");
        // A long press on row 2 and grid position 2 send the third pattern in light 3, with no
        // second ON before it.
        longPress(patterns, 2);
        pick(1);
        ((GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gridViewColors)).performItemClick(null, 2, 2);
        await(STATUS + ON + "AA01711501000055" + "AA01311503000055");   // light 3: 0x31
    }

    @Test
    public void leavingTheBleLibraryRightAfterATapIsQuiet() throws Exception {
        setting.edit().putString("blevnstaraddr", BLESTAR).commit();
        TestSupport.bindBle();
        ASVNLibraryBLE library = start(ASVNLibraryBLE.class, new Intent().putExtra("devtype", 2).putExtra("seleclib", "21"));
        connectBle();
        await(STATUS);
        shadowOf((ListView) library.findViewById(R.id.listview)).performItemClick(0);
        TestSupport.closeScreens();   // back before the pattern follows the light-on half a second later
        // Half a second of app time covers the delay, so a pattern still due after closing would
        // show up in sent.
        idle(500);
        // Only the status frames and the tap's ON may have reached the device.
        assertEquals(STATUS + ON, sent());
    }

    @Test
    public void basicPresetsFromTheServerAreListedAndPlayed() throws Exception {
        // the program starts with the server up: P1Loading refreshes the basic presets from it
        TestSupport.useServer();
        // Starting with the server up opens the download screen without the test starting it, so
        // the test waits for that intent.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(P21BasicPresetDownload.class.getName(), download.getComponent().getClassName());
        start(P21BasicPresetDownload.class, download);
        // The download is done when both tables hold the server's rows: six presets with twelve
        // steps.
        waitUntil(() -> "6".equals(query("SELECT COUNT(*) FROM bpreset")) && "12".equals(query("SELECT COUNT(*) FROM bpresetpat")));
        setting.edit().putString("rstar", "RSTAR").commit();
        classicStar("RSTAR");
        // For device type 1, only one of the six basic presets is listed.
        ASVNBasicPlayV2 basic = start(ASVNBasicPlayV2.class, new Intent().putExtra("devtype", 1));
        ListView presets = basic.findViewById(R.id.listview);
        assertEquals(1, presets.getCount());   // the one of the other version's type "astar"
        await(STATUS);
        shadowOf(presets).performItemClick(0);   // Colour walk
        basic.findViewById(R.id.imageButton4).performClick();
        await(STATUS + ON + "AA01110B03000055");   // its first pattern in light 2
    }

    @Test
    public void scanOnTheScannersSignalsShowsAndSavesTheResult() throws Exception {
        // blemscnaddr points the scan at the BLE scanner; numscn 2000 is the scan count that is
        // shown and saved with the result.
        setting.edit().putString("blemscnaddr", BLESTAR).putInt("numscn", 2000).commit();
        TestSupport.bindBle();
        ASVNScanBLE scan = start(ASVNScanBLE.class, new Intent().putExtra("devtype", 1));
        BluetoothGatt scanner = connectBle();
        signal(scanner, "G");   // the libraries are pre-scanned, then the scan waits for the next go
        assertEquals(app.getString(R.string.scanning), text(scan, R.id.status));
        String wait = app.getString(R.string.wait);
        waitUntil(() -> wait.equals(text(scan, R.id.status)));
        // The second G starts the real scan, which ends by opening ASVNScanResult.
        signal(scanner, "G");
        waitUntil(() -> shadowOf(scan).peekNextStartedActivity() != null);
        Intent result = next(scan, ASVNScanResult.class);
        ArrayList<String> elements = result.getStringArrayListExtra("resultele");
        // Each element string begins with the device type, here 1.
        assertTrue(elements.get(0).startsWith("1"));
        ASVNScanResult shown = start(ASVNScanResult.class, result);
        assertEquals("Scans: 2000", text(shown, R.id.totalscnt));
        assertEquals(elements.size(), ((ListView) shown.findViewById(R.id.listview)).getCount());
        shown.findViewById(R.id.imgbtnplay).performClick();
        Intent play = next(shown, ASVNPlayBLE.class);
        assertEquals(1, play.getIntExtra("devtype", 0));
        // The play button hands the same light list on to the BLE player unchanged.
        assertEquals(result.getStringArrayListExtra("laser"), play.getStringArrayListExtra("laser"));
        // Saving asks for a name; every element becomes one step of preset Scan 1, and each
        // carries pre_scan 2000.
        shown.findViewById(R.id.imageButton2).performClick();
        answer("Scan 1");
        assertEquals(elements.size() + "|2000", query("SELECT COUNT(*), pre_scan FROM presetpat p JOIN presets s ON p.pre_id = s.pre_id WHERE s.pre_type = '1' AND s.pre_name = 'Scan 1'"));
    }

    /** A preset of one pattern, as the user saved it earlier. */
    private long preset(String type, String name, String user, String pattern, String laser) {
        // The database and then the helper close on return; last_insert_rowid is read on the same
        // connection, so it is the id of the presets row just inserted.
        try (SysDbPreset helper = new SysDbPreset(app); SQLiteDatabase db = helper.getWritableDatabase()) {
            db.execSQL("INSERT INTO presets (pre_type, pre_scan, pre_name, temp1) VALUES (?, '0', ?, ?)", new Object[]{type, name, user});
            long id;
            try (Cursor c = db.rawQuery("SELECT last_insert_rowid()", null)) {
                c.moveToFirst();
                id = c.getLong(0);
            }
            // Every step here lasts 0 min 3 s with scan 0; the tests' frame timings rest on these
            // 3 s.
            db.execSQL("INSERT INTO presetpat (pre_id, prepat_patid, prepat_laser, prepat_scan, prepat_min, prepat_sec) VALUES (?, ?, ?, '0', '0', '3')", new Object[]{id, pattern, laser});
            return id;
        }
    }

    /** The classic light device of that name: what the app writes to its socket is read back here. */
    private void classicStar(String name) throws Exception {
        // Made before the screen starts, so the bonded device exists when the screen connects;
        // sent() reads what arrives on its socket.
        classicStar = TestSupport.socket(TestSupport.bondedDevice(name));
    }

    /** The BLE device answers the screen's connection; what is written to it goes to sent. */
    private BluetoothGatt connectBle() {
        // Each value the screen writes is appended as hex to the same builder that sent() returns.
        return TestSupport.connectBle(BLESTAR, value -> sent.append(hex(value)));
    }

    /** The BLE scanner notifies its status letter. */
    private static void signal(BluetoothGatt scanner, String status) {
        // The letter's bytes arrive on the service and characteristic that SysBluetoothLeService
        // declares, through the gatt callback as a change notification.
        BluetoothGattCharacteristic characteristic = scanner.getService(SysBluetoothLeService.SERVICE_UUID).getCharacteristic(SysBluetoothLeService.CHARACTERISTIC_UUID);
        shadowOf(scanner).getGattCallback().onCharacteristicChanged(scanner, characteristic, status.getBytes());
        // idle(0) runs what the callback posted before the test looks at the screen.
        idle(0);
    }

    /** Runs the app, 100 ms of its time a step, until the device has been sent exactly this. */
    private void await(String expected) throws Exception {
        // Waiting on the length and then comparing the whole string means that an extra or wrong
        // frame fails too, not just a missing one; for STATUS the wait ends at 80 characters, five
        // frames.
        waitUntil(() -> sent().length() >= expected.length());
        assertEquals(expected, sent());
    }

    private String sent() {
        // Each call drains the classic socket into the builder, so the builder keeps everything
        // across calls; a checked failure becomes an AssertionError, so sent() declares nothing
        // and the waitUntil conditions can call it.
        try {
            if (classicStar != null) {
                sent.append(hex(TestSupport.received(classicStar)));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return sent.toString();
    }

    private static void longPress(ListView list, int row) {
        // populateItems first so getChildAt returns a laid-out row; the listener is called
        // directly with the row as both position and id.
        shadowOf(list).populateItems();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
    }
}

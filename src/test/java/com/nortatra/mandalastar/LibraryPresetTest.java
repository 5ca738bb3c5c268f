/*
 * Runs the P4 to P13 screens under Robolectric: the library and its pre-scan, preset creation
 * through the check list and time screens, the preset list, its players and the multi-select
 * player. Screens are built with setup() and followed along the intents they fire with next and
 * start, while dialog choices go through pick, answer and confirm. The light and the scanner are
 * bonded classic devices named in setUp; everything written to the light collects in deviceGot
 * through sent, and las builds the light frames the assertions expect. Presets are seeded straight
 * into the presets and presetpat tables by savedPreset and read back with presets, steps and
 * columns.
 */
package com.nortatra.mandalastar;

import static com.nortatra.mandalastar.TestSupport.answer;
import static com.nortatra.mandalastar.TestSupport.confirm;
import static com.nortatra.mandalastar.TestSupport.hex;
import static com.nortatra.mandalastar.TestSupport.idle;
import static com.nortatra.mandalastar.TestSupport.next;
import static com.nortatra.mandalastar.TestSupport.nextScreen;
import static com.nortatra.mandalastar.TestSupport.pick;
import static com.nortatra.mandalastar.TestSupport.presets;
import static com.nortatra.mandalastar.TestSupport.received;
import static com.nortatra.mandalastar.TestSupport.rowText;
import static com.nortatra.mandalastar.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The program's library, pre-scan, preset creation, presets and their players (P4 to P13). */
@RunWith(RobolectricTestRunner.class)
public class LibraryPresetTest {
    /** The light frames of device type 1: light n on, 0 for off. */
    private static final String LASOFF = las(0);
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Grows on each sent call and is never cleared within a test, so assertions compare all frames
     * since the screen opened.
     */
    private final StringBuilder deviceGot = new StringBuilder();
    private SharedPreferences setting;

    @Before
    public void setUp() throws Exception {
        // P1Loading's splash ends on the main menu; these tests begin behind it
        TestSupport.copyDatabasesOffline();
        // Kept in a field so that tests can add options such as scanoption on top of the device
        // names committed below.
        setting = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // the light device and the scanner chosen earlier in P3Setting
        setting.edit().putString("rstar", "RSTAR").putString("mscan", "MSCAN").commit();
    }

    @Test
    public void libraryShowsPatternsSendsOneInItsLightAndLeadsToPreScanAndPresetCreation() throws Exception {
        // The socket exists before the screen, so the screen's connection finds RSTAR; each screen
        // opened here first sends one LASOFF.
        BluetoothSocket star = device("RSTAR");
        P4Library library = Robolectric.buildActivity(P4Library.class, screen(P4Library.class, 1)).setup().get();
        waitUntil(() -> sent(star).equals(LASOFF));
        Spinner libraries = library.findViewById(R.id.listselector);
        // items() reads the spinner's adapter, so this checks all four libraries.
        assertEquals(Arrays.asList("Library 11", "Library 12", "Library 21", "Library 22"), items(libraries));

        // library 12: a tap sends the pattern in white, a long press picks red for another
        libraries.setSelection(1);
        // Selecting library 12 reloads the pattern list; idle lets it settle before the rows are
        // read.
        idle(100);
        ListView patterns = library.findViewById(R.id.listview);
        assertEquals(Arrays.asList("Pattern 12-1", "Pattern 12-2", "Pattern 12-3"), texts(patterns, R.id.list));
        shadowOf(patterns).performItemClick(0);
        // A tap sends an off frame, the pattern frame and then the light frame las(1).
        waitUntil(() -> sent(star).endsWith(LASOFF + "AA01710C01000055" + las(1)));
        // The long press is called with a null view at position 1; the two picks choose the light
        // option and then the colour that gives las(2).
        patterns.getOnItemLongClickListener().onItemLongClick(patterns, null, 1, 1);
        pick(1);
        pick(1);
        waitUntil(() -> sent(star).endsWith(LASOFF + "AA01710C02000055" + las(2)));
        // The full history: the off frame on opening, then off, pattern and light for each of the
        // two sends.
        assertEquals(LASOFF + LASOFF + "AA01710C01000055" + las(1) + LASOFF + "AA01710C02000055" + las(2), sent(star));

        // a preset from the library on screen
        library.findViewById(R.id.btn2).performClick();
        P5PresetCre create = start(library, P5PresetCre.class);
        // The creation screen opens on the library shown here, named with an AS- prefix.
        assertEquals("AS-Library 12", ((Spinner) create.findViewById(R.id.listselector)).getSelectedItem());

        // a pre-scan of the libraries of this device type
        library.findViewById(R.id.btn1).performClick();
        // The pre-scan opens only after a delay, and 3000 ms of app time covers it.
        idle(3000);
        Intent prescan = next(library, P13PreScan.class);
        assertEquals(1, prescan.getIntExtra("devtype", 0));
        // Only device type 1's libraries 11 and 12 are passed, in library order.
        assertArrayEquals(new String[]{"11", "12"}, prescan.getStringArrayExtra("listtoprea"));
    }

    @Test
    public void preScanRanksTheLibrariesOnTheScannersSignalAndTheLibraryShowsThem() throws Exception {
        BluetoothSocket scanner = device("MSCAN");
        Intent intent = screen(P13PreScan.class, 1).putExtra("listtoprea", new String[]{"11", "12"});
        P13PreScan scan = Robolectric.buildActivity(P13PreScan.class, intent).setup().get();
        // The loading dialog shown during setup must close before the scanner's signal counts.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitUntil(() -> !loading.isShowing());
        // idle(2000) lets the screen reach its waiting state; then G followed by a carriage return
        // goes in on the scanner's input stream.
        idle(2000);
        shadowOf(scanner).getInputStreamFeeder().write("G\r".getBytes());
        waitUntil(() -> shadowOf(scan).peekNextStartedActivity() != null);

        Intent result = next(scan, P4Library.class);
        assertEquals(1, result.getIntExtra("prescn", 0));
        assertEquals(1, result.getIntExtra("devtype", 0));
        // ransf names the libraries in rank order, and ranidex holds their counts as strings at
        // the same indices.
        String[] ranked = result.getStringArrayExtra("ransf");
        String[] counts = result.getStringArrayExtra("ranidex");
        // The ranking is random, so only the set of libraries is fixed.
        assertEquals(new HashSet<>(Arrays.asList("11", "12")), new HashSet<>(Arrays.asList(ranked)));
        // the default 640 draws: 639 picks, the most frequent first
        assertEquals(639, Integer.parseInt(counts[0]) + Integer.parseInt(counts[1]));
        // Strictly greater holds whatever the draw: the two counts add up to 639, which is odd, so
        // they can never be equal.
        assertTrue(Integer.parseInt(counts[0]) > Integer.parseInt(counts[1]));

        // A library opened with the result shows each library with its count in parentheses, such
        // as Library 12(400), and starts on the patterns of the top-ranked library.
        P4Library library = Robolectric.buildActivity(P4Library.class, result).setup().get();
        idle(100);
        assertEquals(Arrays.asList("Library " + ranked[0] + "(" + counts[0] + ")", "Library " + ranked[1] + "(" + counts[1] + ")"),
                items(library.findViewById(R.id.listselector)));
        assertEquals("Pattern " + ranked[0] + "-1", texts(library.findViewById(R.id.listview), R.id.list).get(0));
    }

    @Test
    public void aPreScanStartedFromTheResultScansTheRankedLibraries() throws Exception {
        Intent result = screen(P4Library.class, 1).putExtra("prescn", 1)
                .putExtra("ransf", new String[]{"12", "11"}).putExtra("ranidex", new String[]{"400", "239"});
        // A library opened from a pre-scan result keeps the ranked order {12, 11} for a new
        // pre-scan, instead of library order.
        P4Library library = Robolectric.buildActivity(P4Library.class, result).setup().get();
        library.findViewById(R.id.btn1).performClick();
        idle(3000);
        assertArrayEquals(new String[]{"12", "11"}, next(library, P13PreScan.class).getStringArrayExtra("listtoprea"));
    }

    @Test
    public void presetIsMadeFromPatternsWithTheCheckListAndTimesAndSaved() throws Exception {
        // P8Preset's create button opens it with the device type only
        P5PresetCre create = Robolectric.buildActivity(P5PresetCre.class, screen(P5PresetCre.class, 1)).setup().get();
        idle(100);
        ((EditText) create.findViewById(R.id.elementcre)).setText("Evening");
        ((EditText) create.findViewById(R.id.listdes)).setText("Calm");
        create.findViewById(R.id.select).performClick();
        // pick(0) in the select dialog adds Pattern 11-1, which the check list's rows 1 and 2 then
        // extend to three patterns.
        pick(0);

        // the check list adds two more of library 11
        create.findViewById(R.id.checklist).performClick();
        P6PresetCheckList check = start(create, P6PresetCheckList.class);
        ListView all = check.findViewById(R.id.listview);
        // The list holds more patterns than these; only the first three are checked as library
        // 11's.
        assertEquals(Arrays.asList("Pattern 11-1", "Pattern 11-2", "Pattern 11-3"), texts(all, R.id.listname).subList(0, 3));
        ((CheckBox) row(all, 1).findViewById(R.id.chktoscan)).performClick();
        ((CheckBox) row(all, 2).findViewById(R.id.chktoscan)).performClick();
        // The confirm button returns to a new P5PresetCre, which must keep the name and
        // description typed earlier.
        check.findViewById(R.id.imageButton2).performClick();
        create = start(check, P5PresetCre.class);
        assertEquals(Arrays.asList("Pattern 11-1", "Pattern 11-2", "Pattern 11-3"), texts(create.findViewById(R.id.listview), R.id.listname));

        // times: 1 min 2 s for all (2 s becomes 3), then 45 s for the last
        create.findViewById(R.id.imageButton6).performClick();
        P7PresetTimeSet times = start(create, P7PresetTimeSet.class);
        ((EditText) times.findViewById(R.id.minall)).setText("1");
        ((EditText) times.findViewById(R.id.secall)).setText("2");
        // seetall applies 1 min 2 s to every step, which shows as 1 : 3; the last row's seconds
        // are then overwritten with 45 before confirming.
        times.findViewById(R.id.seetall).performClick();
        idle(100);
        ((EditText) row(times.findViewById(R.id.listview), 2).findViewById(R.id.sec)).setText("45");
        times.findViewById(R.id.imageButton2).performClick();
        create = start(times, P5PresetCre.class);
        assertEquals(Arrays.asList("1 : 3", "1 : 3", "1 : 45"), texts(create.findViewById(R.id.listview), R.id.num));
        assertEquals("Evening", ((EditText) create.findViewById(R.id.elementcre)).getText().toString());

        // save for this user
        create.findViewById(R.id.imageButton2).performClick();
        // Option 0 saves the preset for this user, with temp1 0, and the screen finishes.
        pick(0);
        assertTrue(create.isFinishing());
        // Reads the newest preset row: column 0 is its id, passed to steps, and the columns from 1
        // on are type, scan, name, description and owner.
        try (Cursor c = presets("SELECT pre_id, pre_type, pre_scan, pre_name, pre_des, temp1 FROM presets ORDER BY pre_id")) {
            assertTrue(c.moveToLast());
            assertEquals(Arrays.asList("1", "0", "Evening", "Calm", "0"), columns(c, 1));
            // Each step is pattern, light, min and sec: light 1 for all three, 1 min 3 s twice and
            // 1 min 45 s last.
            assertEquals(Arrays.asList("1101", "1", "1", "3", "1102", "1", "1", "3", "1103", "1", "1", "45"),
                    steps(c.getString(0)));
        }
    }

    @Test
    public void presetsAreListedPlayedRetimedRenamedAndDeleted() throws Exception {
        // Two steps: 1101 in light 2 for 0 min 3 s, then 1202 in light 3 for 0 min 5 s.
        String id = savedPreset("Evening", "05-03-2024 20:30", "0", "1101", "2", "0", "3", "1202", "3", "0", "5");
        BluetoothSocket star = device("RSTAR");
        P8Preset presets = Robolectric.buildActivity(P8Preset.class, screen(P8Preset.class, 1)).setup().get();
        ExpandableListView list = presets.findViewById(R.id.listview);
        // P8Preset groups presets by the day part of pre_date; each child shows the name and the
        // time with AM or PM.
        assertEquals("05-03-2024", list.getExpandableListAdapter().getGroup(0));
        View item = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("Evening", ((TextView) item.findViewById(R.id.list)).getText().toString());
        assertEquals("20:30 PM", ((TextView) item.findViewById(R.id.num)).getText().toString());

        // enter: play it on the light
        choose(presets, 0);
        // The controller is kept so that the player can later be paused and resumed.
        ActivityController<P9Playmode> player = Robolectric.buildActivity(P9Playmode.class, next(presets, P9Playmode.class)).setup();
        P9Playmode play = player.get();
        waitUntil(() -> sent(star).equals(LASOFF));
        assertEquals(Arrays.asList("0 : 3", "0 : 5"), texts(play.findViewById(R.id.listview), R.id.num));
        play.findViewById(R.id.imageButton4).performClick();
        // One second into play, only the first step has gone out: an off frame, its pattern frame
        // and las(2).
        idle(1000);
        assertEquals(LASOFF + LASOFF + "AA01710B01000055" + las(2), sent(star));
        // A second press stops play and sends one more off frame.
        play.findViewById(R.id.imageButton4).performClick();
        assertTrue(sent(star).endsWith(las(2) + LASOFF));

        // the time of the first pattern: 1 min 20 s
        play.findViewById(R.id.imageButton6).performClick();
        P10PlaymodeTimeSet times = start(play, P10PlaymodeTimeSet.class);
        View first = row(times.findViewById(R.id.listview), 0);
        ((EditText) first.findViewById(R.id.min)).setText("1");
        ((EditText) first.findViewById(R.id.sec)).setText("20");
        // The confirm writes the new time into the first step only and finishes; the second step
        // keeps 0 min 5 s.
        times.findViewById(R.id.imageButton2).performClick();
        assertTrue(times.isFinishing());
        assertEquals(Arrays.asList("1101", "2", "1", "20", "1202", "3", "0", "5"), steps(id));
        // Pausing and resuming makes the player read its steps again, so it shows 1 : 20.
        player.pause().resume();
        assertEquals(Arrays.asList("1 : 20", "0 : 5"), texts(play.findViewById(R.id.listview), R.id.num));

        // back to the list: rename, then delete
        play.findViewById(R.id.imageButton1).performClick();
        presets = start(play, P8Preset.class);
        // Option 1 renames through a text dialog, and answer types the new name.
        choose(presets, 1);
        answer("Night");
        idle(100);
        try (Cursor c = presets("SELECT pre_name FROM presets WHERE pre_id = ?", id)) {
            assertTrue(c.moveToFirst());
            assertEquals("Night", c.getString(0));
        }
        // The rename ends by opening a new P8Preset, which is taken up here; option 3 then deletes
        // the preset after confirmation.
        presets = start(presets, P8Preset.class);
        choose(presets, 3);
        confirm();
        idle(100);
        try (Cursor c = presets("SELECT pre_id FROM presets WHERE pre_id = ?", id)) {
            assertEquals(0, c.getCount());
        }
        // The preset's steps in presetpat are deleted along with it.
        assertEquals(0, steps(id).size());
    }

    @Test
    public void severalPresetsArePlayedOneAfterAnother() throws Exception {
        // Morning has one 3 s step; Evening has 1203 in light 5 for 4 s, then 1102 in light 7 for
        // 3 s; the third belongs to owner 9 and must not be listed.
        String morning = savedPreset("Morning", "04-03-2024 08:00", "0", "1101", "1", "0", "3");
        String evening = savedPreset("Evening", "05-03-2024 20:30", "0", "1203", "5", "0", "4", "1102", "7", "0", "3");
        savedPreset("Another user's", "05-03-2024 21:00", "9", "1201", "1", "0", "3");
        BluetoothSocket star = device("RSTAR");
        P11PresetSelect select = Robolectric.buildActivity(P11PresetSelect.class, screen(P11PresetSelect.class, 1)).setup().get();
        idle(100);
        ListView list = select.findViewById(R.id.listview);
        assertEquals(Arrays.asList("Morning", "Evening"), texts(list, R.id.listname));

        // evening first, then morning
        ((CheckBox) row(list, 1).findViewById(R.id.chktoscan)).performClick();
        ((CheckBox) row(list, 0).findViewById(R.id.chktoscan)).performClick();
        // The presetid extra keeps the order of the check clicks, not the list order.
        select.findViewById(R.id.imageButton4).performClick();
        Intent intent = next(select, P12PlaymodeALL.class);
        assertArrayEquals(new String[]{evening, morning}, intent.getStringArrayExtra("presetid"));

        P12PlaymodeALL play = Robolectric.buildActivity(P12PlaymodeALL.class, intent).setup().get();
        waitUntil(() -> sent(star).equals(LASOFF));
        // The player lists every step of both presets in play order: Evening's two, then Morning's
        // one.
        assertEquals(Arrays.asList("Pattern 12-3", "Pattern 11-2", "Pattern 11-1"), texts(play.findViewById(R.id.listview), R.id.list));
        play.findViewById(R.id.imageButton4).performClick();
        // 5000 ms covers Evening's first 4 s step and the start of its second, which runs until 7
        // s, so las(7) is the last frame and Morning has not begun.
        idle(5000);
        assertEquals(LASOFF + LASOFF + "AA01710C03000055" + las(5) + LASOFF + "AA01710B02000055" + las(7), sent(star));
        play.findViewById(R.id.imageButton1).performClick();
        assertTrue(play.isFinishing());
    }

    @Test
    public void leavingTheMultiSelectReturnsToThePresetsOfItsDeviceType() {
        P11PresetSelect select = Robolectric.buildActivity(P11PresetSelect.class, screen(P11PresetSelect.class, 2)).setup().get();
        select.findViewById(R.id.imageButton1).performClick();
        // The device type 2 given on opening is passed back to P8Preset.
        assertEquals(2, next(select, P8Preset.class).getIntExtra("devtype", 0));
    }

    @Test
    public void backFromTheLibraryWhileConnectedAsksAndDiscardTurnsTheLightOff() throws Exception {
        BluetoothSocket star = device("RSTAR");
        P4Library library = Robolectric.buildActivity(P4Library.class, screen(P4Library.class, 1)).setup().get();
        waitUntil(() -> sent(star).equals(LASOFF));
        // While connected, back asks whether to keep the pattern instead of closing the screen.
        back(library);
        assertFalse(library.isFinishing());
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.doyouwantkeeppattern), shadowOf(ask).getMessage().toString());
        // The negative button discards the pattern, which sends one more off frame.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(LASOFF + LASOFF, sent(star));
        // The screen opens P2Main and finishes only after a further delay, which 2000 ms covers.
        idle(2000);
        next(library, P2Main.class);
        assertTrue(library.isFinishing());
    }

    @Test
    public void backDuringAPreScanReturnsToTheLibraryAfterClosingTheScanner() throws Exception {
        // a G/B scan, which only the scanner's R ends
        setting.edit().putInt("scanoption", 1).commit();
        BluetoothSocket scanner = device("MSCAN");
        Intent intent = screen(P13PreScan.class, 1).putExtra("listtoprea", new String[]{"11", "12"});
        ActivityController<P13PreScan> controller = Robolectric.buildActivity(P13PreScan.class, intent).setup();
        P13PreScan scan = controller.get();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitUntil(() -> !loading.isShowing());
        idle(2000);
        // G starts the scan; the status text changing to scanning shows that it is running before
        // back is pressed.
        shadowOf(scanner).getInputStreamFeeder().write("G\r".getBytes());
        waitUntil(() -> app.getString(R.string.scanning).equals(((TextView) scan.findViewById(R.id.status)).getText().toString()));
        back(scan);
        // finishing now would let onPause open P2Main beside the library
        assertFalse(scan.isFinishing());
        // Within 3000 ms the screen opens P4Library with devtype 1, and no other screen may follow
        // it.
        idle(3000);
        assertEquals(1, next(scan, P4Library.class).getIntExtra("devtype", 0));
        assertNull(shadowOf(scan).getNextStartedActivity());
        // the scan ends with the screen and leaves the app's background tasks free to run
        controller.pause().stop().destroy();
        CountDownLatch ran = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this latch reaches zero within 5 s only if
        // no earlier task still holds the executor.
        AsyncTask.SERIAL_EXECUTOR.execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    // ---- the screens ----

    /** The intent with which P2Main (or the screen before) opens the screen. */
    private Intent screen(Class<? extends Activity> cls, int devtype) {
        return new Intent(app, cls).putExtra("devtype", devtype);
    }

    private static <T extends Activity> T start(Activity from, Class<T> expected) {
        // After nextScreen, 100 ms of app time lets the new screen fill its lists before the test
        // reads them.
        T screen = nextScreen(from, expected);
        idle(100);
        return screen;
    }

    /** The back key as the user presses it. */
    private static void back(Activity screen) {
        // Down and up are both dispatched, so a handler on either event sees one whole press.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Taps the first preset of the first day in P8Preset and picks that option. */
    private static void choose(P8Preset presets, int option) {
        ExpandableListView list = presets.findViewById(R.id.listview);
        // Group 0 must be expanded for its children to have flat positions; with the group header
        // at 0, flat position 1 is its first child, clicked with id 0.
        list.expandGroup(0);
        idle(100);
        list.performItemClick(list.getChildAt(1), 1, 0);
        pick(option);
    }

    private static List<Object> items(Spinner spinner) {
        List<Object> items = new ArrayList<>();
        // Reads the adapter, so every item counts, not just the one on show.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(spinner.getAdapter().getItem(i));
        }
        return items;
    }

    /** The text of that view in each row of the list. */
    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Goes by the adapter count, giving one entry per row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(rowText(list, i, id));
        }
        return texts;
    }

    /** The row on screen. */
    private static View row(ListView list, int position) {
        idle(100);
        // getChildAt counts from the first visible row, so the adapter position is shifted by
        // getFirstVisiblePosition; idling first lets the layout catch up with earlier edits.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    // ---- the devices ----

    /** A bonded classic serial device of that name; its RFCOMM socket. */
    private static BluetoothSocket device(String name) throws Exception {
        return TestSupport.socket(TestSupport.bondedDevice(name));
    }

    /** All the bytes the app has sent to the light so far, in hex. */
    private String sent(BluetoothSocket socket) {
        try {
            // Appends what received returns to deviceGot on each call; a checked exception becomes
            // an AssertionError, so the waitUntil lambdas can call this.
            deviceGot.append(hex(received(socket)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return deviceGot.toString();
    }

    private static String las(int n) {
        // Two hex digits for n: las(5) is AA024C0500000055, and las(0) is LASOFF.
        return String.format("AA024C%02X00000055", n);
    }

    // ---- the preset database ----

    /**
     * A preset of device type 1 as P5PresetCre saves it, owned by that user, with its steps given
     * as pattern, light, min, sec; its pre_id.
     */
    private String savedPreset(String name, String date, String owner, String... steps) {
        // The database closes on return; last_insert_rowid on the same connection gives the new
        // presets row's id, returned as a string to match the string extras the tests compare it
        // with.
        try (SQLiteDatabase db = new SysDbPreset(app).getWritableDatabase()) {
            db.execSQL("INSERT INTO presets (pre_type, pre_scan, pre_name, pre_des, pre_date, temp1) VALUES ('1', '0', ?, '', ?, ?)",
                    new Object[]{name, date, owner});
            String id;
            try (Cursor c = db.rawQuery("SELECT last_insert_rowid()", null)) {
                c.moveToFirst();
                id = c.getString(0);
            }
            // Steps come in groups of four, so their count must be a multiple of four; one to
            // three leftover values would index past the array.
            for (int i = 0; i < steps.length; i += 4) {
                db.execSQL("INSERT INTO presetpat (pre_id, prepat_patid, prepat_laser, prepat_scan, prepat_min, prepat_sec) VALUES (?, ?, ?, 0, ?, ?)",
                        new Object[]{id, steps[i], steps[i + 1], steps[i + 2], steps[i + 3]});
            }
            return id;
        }
    }

    /** The preset's steps in stored order: pattern, light, min, sec of each. */
    private List<String> steps(String id) {
        // ORDER BY rowid returns the steps in insertion order, flattened to four values each; an
        // unknown id gives an empty list.
        try (Cursor c = presets("SELECT prepat_patid, prepat_laser, prepat_min, prepat_sec FROM presetpat WHERE pre_id = ? ORDER BY rowid", id)) {
            List<String> steps = new ArrayList<>();
            while (c.moveToNext()) {
                steps.addAll(columns(c, 0));
            }
            return steps;
        }
    }

    private static List<String> columns(Cursor c, int from) {
        List<String> values = new ArrayList<>();
        // Starting at from lets a caller skip leading columns, as the presets query skips pre_id.
        for (int i = from; i < c.getColumnCount(); i++) {
            values.add(c.getString(i));
        }
        return values;
    }
}

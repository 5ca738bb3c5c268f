/*
 * Drives the WD screens (audio, G2 player, BLE control, library and scan) under Robolectric and
 * checks the text commands each one sends to the wand. Writes to the classic wand's socket are
 * drained into sent on each read, while BLE writes are appended by the connectBle callback. await
 * polls until a command appears in that running text. From the tests, an upload's command starts
 * with "J" followed by the slot number, which is the picked index plus one. After each test the
 * screens are closed.
 */
package com.nortatra.mandalastar;

import static com.nortatra.mandalastar.TestSupport.answer;
import static com.nortatra.mandalastar.TestSupport.idle;
import static com.nortatra.mandalastar.TestSupport.next;
import static com.nortatra.mandalastar.TestSupport.pick;
import static com.nortatra.mandalastar.TestSupport.query;
import static com.nortatra.mandalastar.TestSupport.start;
import static com.nortatra.mandalastar.TestSupport.text;
import static com.nortatra.mandalastar.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

/** The WD screens against the classic-serial and BLE wand and scanner stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WDTest {
    /**
     * The address the BLE screens read from "blewandaddr" and that connectBle answers for.
     */
    private static final String BLEWAND = "00:11:22:33:44:77";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences setting = app.getSharedPreferences("setting", 0);
    /** Everything the wand (classic or BLE) has been sent, in order. */
    private final StringBuilder sent = new StringBuilder();
    /** The classic wand: what the app writes to its socket is read back here. */
    private BluetoothSocket classicWand;

    @Before
    public void setUp() throws Exception {
        // P1Loading goes on to P2Main offline: the screens below start on their own.
        TestSupport.copyDatabasesOffline();
    }

    /**
     * Closes the screens a test started, so the next test begins without them.
     */
    @After
    public void tearDown() {
        TestSupport.closeScreens();
    }

    @Test
    public void audioPlaysSoundFilesWithTheWandsOutputsAndColour() throws Exception {
        // The classic wand is chosen by its bonded name under "mwand", and the app's writes arrive
        // on that device's socket.
        setting.edit().putString("mwand", "WAND").commit();
        classicWand = TestSupport.socket(TestSupport.bondedDevice("WAND"));
        WDAudioG2 audio = start(WDAudioG2.class, new Intent());
        // Once connected, the screen first sends the outputs state with all five on.
        await("C11111");

        // The user adds a sound file from the system's picker.
        Uri uri = Uri.parse("content://files/song.mp3");
        // The picked uri resolves to a cursor naming "song.mp3" and a three-byte stream. The name
        // without its extension becomes the sound preset's name.
        shadowOf(app.getContentResolver()).setCursor(uri, new NameCursor("song.mp3"));
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        audio.findViewById(R.id.addbtn).performClick();
        // The add button started a picker for result; delivering RESULT_OK with the uri completes
        // that request.
        shadowOf(audio).receiveResult(shadowOf(audio).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("song", query("SELECT pre_name FROM presets WHERE pre_type = 'sound'"));

        // Tapping the sound starts SysSoundService and records statplay as 1.
        shadowOf((ListView) audio.findViewById(R.id.listview)).performItemClick(0);
        assertEquals(SysSoundService.class.getName(), lastStartedService().getComponent().getClassName());
        assertEquals(1, setting.getInt("statplay", 0));
        waitUntil(() -> "Playing..".equals(text(audio, R.id.statplays)) && "song".equals(text(audio, R.id.musicname)));

        // The red button turns the first output off, so "C11111" becomes "C01111".
        audio.findViewById(R.id.redbtn).performClick();
        await("C01111");
        audio.findViewById(R.id.lachbtn).performClick();
        pick(0);   // colour library 31
        pick(2);   // its third colour
        // The picked colour is sent as "D" followed by its hex code.
        await("D#0000FF");
    }

    @Test
    public void leavingTheG2PlayerRightAfterUploadDuringPlayAsksForNoSlot() throws Exception {
        setting.edit().putString("mwand", "WAND").commit();
        classicWand = TestSupport.socket(TestSupport.bondedDevice("WAND"));
        // One element, 4201, to play for 1 minute 1 second, passed as parallel lists.
        WDPlayG2 play = start(WDPlayG2.class, new Intent().putExtra("rawinfo", 1)
                .putStringArrayListExtra("resultele", new ArrayList<>(Arrays.asList("4201")))
                .putStringArrayListExtra("min", new ArrayList<>(Arrays.asList("1")))
                .putStringArrayListExtra("sec", new ArrayList<>(Arrays.asList("1"))));
        play.findViewById(R.id.imageButton4).performClick();
        await("A");
        // Kept as a plain Object only to compare identity with the latest dialog later.
        Object loading = ShadowAlertDialog.getLatestAlertDialog();
        play.findViewById(R.id.imageButtonup).performClick();   // stops the play, the slot choice follows a second later
        TestSupport.closeScreens();
        idle(1000);
        // The same dialog is still the latest, so the closed screen opened no slot choice when its
        // one-second delay ran out.
        assertEquals(loading, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void controlSendsOverBleUploadsSlotsAndSavesAndLoadsPresets() throws Exception {
        setting.edit().putString("blewandaddr", BLEWAND).commit();
        // The BLE service is bound before the screen starts, so the screen finds it when it
        // connects.
        TestSupport.bindBle();
        WDControlBLE control = start(WDControlBLE.class, new Intent());
        connectBle();
        await("C11111");

        control.findViewById(R.id.changebtn).performClick();
        answer("528");
        // The typed frequency is sent with two decimals, together with the default colour and all
        // outputs on.
        await("A528.00$#FFFFFF%11111?");
        control.findViewById(R.id.lachbtn).performClick();
        pick(0);
        pick(1);
        await("A528.00$#00FF00%11111?");
        control.findViewById(R.id.nirbtn).performClick();
        await("C10111");
        control.findViewById(R.id.uploadbtn).performClick();
        pick(1);
        // Upload to slot 2 (picked index 1) resends the current frequency, colour and outputs
        // after "J2".
        await("J2528.00$#00FF00%10111?");

        control.findViewById(R.id.addbtn).performClick();
        answer("Mine");
        // The "new4" preset stores the colour in prepat_patid and the frequency in prepat_min.
        assertEquals("#00FF00 528.00", query("SELECT prepat_patid || ' ' || prepat_min FROM presetpat p JOIN presets s ON p.pre_id = s.pre_id WHERE s.pre_type = 'new4' AND s.pre_name = 'Mine'"));
        control.findViewById(R.id.changebtn).performClick();
        answer("40");
        await("A40.00$#00FF00%10111?");
        // Clearing sent matters: the command expected after loading the preset was already sent
        // earlier, so without this, await would pass at once.
        sent.setLength(0);
        shadowOf((ListView) control.findViewById(R.id.listview)).performItemClick(0);
        await("A528.00$#00FF00%10111?");
    }

    @Test
    public void libraryPicksALibrarySendsItsPatternsAndUploadsToASlot() throws Exception {
        setting.edit().putString("blewandaddr", BLEWAND).commit();
        WDMainLibrary main = start(WDMainLibrary.class, new Intent());
        // Row 1 is library 42. With no classic wand saved under "mwand", the BLE library screen
        // comes next.
        shadowOf((ListView) main.findViewById(R.id.listview)).performItemClick(1);
        // No classic wand saved: the BLE wand's screen, with the library picked.
        Intent next = next(main, WDLibraryBLE.class);
        assertEquals("42", next.getStringExtra("seleclib"));

        TestSupport.bindBle();
        WDLibraryBLE library = start(WDLibraryBLE.class, next);
        connectBle();
        await("C11111");
        assertEquals("Library 42", text(library, R.id.libraryshow));
        ListView patterns = library.findViewById(R.id.listview);
        shadowOf(patterns).performItemClick(1);
        // Pattern row 1 is sent with its frequency 285 and colour #0080FF.
        await("A285$#0080FF%11111?");
        patterns.getOnItemLongClickListener().onItemLongClick(patterns, null, 0, 0);
        // The last item of the long-press menu uploads to the wand, whatever the menu's length.
        pick(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length - 1);   // upload to the wand
        pick(2);   // slot 3
        // The expected colour is whatever SysFunc.frequencyToDynamicRGB gives for 174, so the test
        // follows that function rather than fixing a value.
        await("J3174$" + SysFunc.frequencyToDynamicRGB(app, "174") + "%11111?");
    }

    @Test
    public void scanShowsSavesAndPlaysTheResult() throws Exception {
        // 2000 scans on the classic scanner "MSCAN"; the BLE address is there for playing the
        // result later.
        setting.edit().putString("mscan", "MSCAN").putInt("numscn", 2000).putString("blewandaddr", BLEWAND).commit();
        BluetoothSocket scanner = TestSupport.socket(TestSupport.bondedDevice("MSCAN"));
        WDScan scan = start(WDScan.class, new Intent().putExtra("modescn", 0));
        waitUntil(scanner::isConnected);
        // After the socket connects, 4 s of app time pass so the screen is listening before the
        // first go.
        idle(4000);
        // The scanner says go: the libraries are pre-scanned, then the scan waits for the next go.
        shadowOf(scanner).getInputStreamFeeder().write("G\r".getBytes());
        waitUntil(() -> app.getString(R.string.scanning).equals(text(scan, R.id.status)));
        waitUntil(() -> app.getString(R.string.wait).equals(text(scan, R.id.status)));
        shadowOf(scanner).getInputStreamFeeder().write("G\r".getBytes());
        // Waits until the scan has started its result screen before reading the intent.
        waitUntil(() -> shadowOf(scan).peekNextStartedActivity() != null);
        Intent result = next(scan, WDScanResult.class);
        ArrayList<String> elements = result.getStringArrayListExtra("resultele");
        assertTrue(elements.get(0).startsWith("4"));

        WDScanResult shown = start(WDScanResult.class, result);
        assertEquals(elements.size(), ((ListView) shown.findViewById(R.id.listview)).getCount());
        shown.findViewById(R.id.imageButton2).performClick();
        answer("Scan 1");
        // The saved "wand11" preset has one presetpat row per result element.
        assertEquals(String.valueOf(elements.size()), query("SELECT COUNT(*) FROM presetpat p JOIN presets s ON p.pre_id = s.pre_id WHERE s.pre_type = 'wand11' AND s.pre_name = 'Scan 1'"));

        // A second result screen from the same intent is used to start playback.
        WDScanResult again = start(WDScanResult.class, result);
        again.findViewById(R.id.imgbtnplay).performClick();
        Intent play = next(again, WDPlayBLE.class);
        TestSupport.bindBle();
        WDPlayBLE player = start(WDPlayBLE.class, play);
        connectBle();
        player.findViewById(R.id.imageButton4).performClick();
        // A pattern with no colour of its own plays in its frequency's colour, as the result shows
        // and saves it.
        String first = elements.get(0);
        String colour = SysFunc.getColor(app, first);
        if (colour.equals("0")) {
            colour = SysFunc.frequencyToDynamicRGB(app, SysFunc.getpatfreq(app, first));
        }
        // The first pattern is expected with its frequency, the colour worked out above and all
        // outputs on.
        await("A" + SysFunc.getpatfreq(app, first) + "$" + colour + "%11111?");
    }

    /** The BLE wand answers the screen's connection; what is written to it goes to sent. */
    private void connectBle() {
        TestSupport.connectBle(BLEWAND, value -> sent.append(new String(value)));
    }

    /** Runs the app, 100 ms of its time a step, until the wand has been sent the text. */
    private void await(String text) throws Exception {
        waitUntil(() -> sent().contains(text));
        // Asserts again so a failure message shows everything sent so far.
        assertTrue(sent() + " has " + text, sent().contains(text));
    }

    /**
     * Appends whatever the app wrote to the classic socket since the last call, so repeated calls
     * add bytes rather than drop them. Without a classic wand, only the BLE writes already in sent
     * are returned.
     */
    private String sent() {
        try {
            if (classicWand != null) {
                sent.append(new String(TestSupport.received(classicWand)));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return sent.toString();
    }

    /**
     * Drains Robolectric's queue of started services and returns the last one, or null if none
     * started; the queue is empty afterwards.
     */
    private Intent lastStartedService() {
        Intent last = null;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            last = i;
        }
        return last;
    }

    /** What the system's document provider answers for a picked file: its display name. */
    private static class NameCursor extends BaseCursor {
        private final String name;

        NameCursor(String name) {
            this.name = name;
        }

        @Override
        public boolean moveToFirst() {
            return true;
        }

        @Override
        public int getColumnIndex(String column) {
            return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1;
        }

        @Override
        public String getString(int column) {
            return name;
        }

        @Override
        public void close() {
        }
    }
}

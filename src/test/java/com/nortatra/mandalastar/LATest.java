/*
 * Drives the Light Alchemy screens through Robolectric. Each test writes the "setting" preferences
 * that name the device, builds an activity, and works its views and dialogs through TestSupport
 * helpers. It then checks what reached the device, the preset database or the server. Bytes from
 * classic serial devices are read from their socket by sent(), which adds each read to one builder
 * so every assertion sees the whole stream of that test; BLE writes collect in written instead.
 * Players made by the media shadow are recorded in players so playback can be checked. Audio
 * screens are shut with close(), so their refresh thread has ended before the next test starts.
 */
package com.nortatra.mandalastar;

import static com.nortatra.mandalastar.TestSupport.answer;
import static com.nortatra.mandalastar.TestSupport.confirm;
import static com.nortatra.mandalastar.TestSupport.idle;
import static com.nortatra.mandalastar.TestSupport.pick;
import static com.nortatra.mandalastar.TestSupport.query;
import static com.nortatra.mandalastar.TestSupport.received;
import static com.nortatra.mandalastar.TestSupport.rowText;
import static com.nortatra.mandalastar.TestSupport.socket;
import static com.nortatra.mandalastar.TestSupport.text;
import static com.nortatra.mandalastar.TestSupport.waitForScreen;
import static com.nortatra.mandalastar.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The Light Alchemy screens, driven as a user drives them against the device and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LATest {
    /**
     * Name of the bonded classic device; the tests store it under "lalchemy" so the screens
     * connect to it.
     */
    private static final String LA = "Light Alchemy 1";
    /**
     * Address that TestSupport.connectBle connects; it is stored under "blelacheaddr" or
     * "blemscnaddr" before the screen starts.
     */
    private static final String BLE = "00:11:22:33:44:77";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer created during a test, in creation order, filled by the listener set in
     * setUp; the last entry is the newest player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * sent() appends each read of the classic socket here and returns the total, so successive
     * checks see the stream grow, e.g. "U" and then "UH#00FF00".
     */
    private final StringBuilder sent = new StringBuilder();
    /**
     * Filled by the write callback that audioOverBle hands to connectBle; it holds every byte the
     * screen wrote, as text.
     */
    private final StringBuilder written = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        // Each test starts from the databases that TestSupport copies in; the tests below insert
        // into them and query them.
        TestSupport.copyDatabasesOffline();
        // Every data source reports 60000 ms of duration and no preparation delay, so players
        // prepare and play with no real audio behind them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Records each player the app creates, so a test can find the one that a screen or service
        // has just started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void audioAddsPlaysStopsSoundsSetsTheColourAndPlaysPsi() throws Exception {
        // a PSI preset the user saved without sounds
        try (SysDbPreset helper = new SysDbPreset(app)) {
            // Only the presets row is written, with no presetpat rows.
            helper.getWritableDatabase().execSQL("INSERT INTO presets (pre_type, pre_name) VALUES ('61', 'Quiet')");
        }
        // The device is bonded before the screen starts, so the screen can find it by the name
        // stored in "lalchemy".
        BluetoothSocket socket = classicDevice(LA);
        setting().putString("lalchemy", LA).commit();
        ActivityController<LAAudio> controller = Robolectric.buildActivity(LAAudio.class).setup();
        LAAudio activity = controller.get();
        // After connecting, the screen first sends "U"; every later expected string begins with
        // it.
        waitUntil(() -> sent(socket).equals("U"));

        // Add: the picker answers with a document named Rain.mp3.
        Uri picked = Uri.parse("content://la.test.picker/document/7");
        // The picked document answers a display-name query with "Rain.mp3" and reads as three
        // bytes; the screen shows it, and saves it, without its extension.
        RoboCursor document = new RoboCursor();
        document.setColumnNames(Collections.singletonList(OpenableColumns.DISPLAY_NAME));
        document.setResults(new Object[][]{{"Rain.mp3"}});
        shadowOf(app.getContentResolver()).setCursor(picked, document);
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("ID3".getBytes()));
        activity.findViewById(R.id.addbtn).performClick();
        // Add starts a picker for a result; receiveResult then returns the picked Uri as if the
        // user had chosen it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("Rain", rowText(activity.findViewById(R.id.listview), 0, R.id.list));
        // The document is copied into the app's files directory under its name without extension,
        // and that path is saved as a 'sound' preset.
        String path = new File(app.getFilesDir(), "Rain").getAbsolutePath();
        assertEquals(path, query("SELECT pre_des FROM presets WHERE pre_type = 'sound'"));

        // Play: the sound service plays the file the screen saved, and the screen follows it.
        shadowOf(app).clearStartedServices();
        // Play only starts SysSoundService; Robolectric does not run started services, so the next
        // lines build and start it by hand.
        activity.findViewById(R.id.playbtn).performClick();
        assertEquals(SysSoundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ServiceController<SysSoundService> service = Robolectric.buildService(SysSoundService.class).create().startCommand(0, 1);
        // The newest recorded player is the one the service has just created.
        MediaPlayer sound = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(path), shadowOf(sound).getDataSource());
        assertTrue(sound.isPlaying());
        waitUntil(() -> "Playing..".equals(text(activity, R.id.statplays)));
        assertEquals("Rain", text(activity, R.id.musicname));

        // Stop.
        activity.findViewById(R.id.stopbtn).performClick();
        // Stop sets statplay to 0 in "setting"; once the looper has run, the service has stopped
        // itself and the status reads "Stop..".
        assertEquals(0, app.getSharedPreferences("setting", 0).getInt("statplay", -1));
        idle(0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        waitUntil(() -> "Stop..".equals(text(activity, R.id.statplays)));

        // The device's colour, picked from a library's patterns.
        activity.findViewById(R.id.lachbtn).performClick();
        // Two picks: the library first, then one of its patterns.
        pick(0);
        pick(1);
        // The pattern colour reaches the device as "H#00FF00", after the "U" sent on connecting;
        // the LED swatch shows the same colour at full alpha.
        assertEquals("UH#00FF00", sent(socket));
        assertEquals(0xFF00FF00, ((ColorDrawable) activity.findViewById(R.id.ledtoshow).getBackground()).getColor());

        // A PSI preset plays its sounds from the PSI folder.
        ListView psi = activity.findViewById(R.id.listviewpsi);
        assertEquals("PSI Preset 1", rowText(psi, 0, R.id.list));
        // The player count is taken before the tap, so the player that the tap creates sits at
        // index before.
        int before = players.size();
        psi.performItemClick(null, 0, 0);
        // The first sound of a PSI preset is en1.mp3, read from the psisounden folder under the
        // app's external music directory.
        File first = new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC + "/psisounden/"), "en1.mp3");
        assertEquals(first.getPath(), shadowOf(players.get(before)).getSourceUri().getPath());
        assertTrue(players.get(before).isPlaying());
        // the first tap stops it, the next finds no sound to play
        psi.performItemClick(null, psi.getCount() - 1, 0);
        psi.performItemClick(null, psi.getCount() - 1, 0);
        assertEquals(before + 1, players.size());
        close(controller);
    }

    @Test
    public void audioOverBleSetsUpTheDeviceAndSendsThePickedColour() throws Exception {
        // The BLE service is bound before the screen starts, so the screen can use it on creation.
        TestSupport.bindBle();
        setting().putString("blelacheaddr", BLE).commit();
        ActivityController<LAAudioBLE> controller = Robolectric.buildActivity(LAAudioBLE.class).setup();
        // Connects the device at BLE; its write callback appends each write to written.
        TestSupport.connectBle(BLE, bytes -> written.append(new String(bytes)));
        // After idle(2000), the only write the device has received is "U".
        idle(2000);
        assertEquals("U", written.toString());

        controller.get().findViewById(R.id.pickcolorbtn).performClick();
        // 0xFF, 0x80, 0x00 goes out as "H#FF8000": two upper-case hex digits per channel, after
        // the "U" from setup.
        pickColour(0xFF, 0x80, 0x00);
        assertEquals("UH#FF8000", written.toString());
        close(controller);
    }

    @Test
    public void controlSendsSavesAndLoadsAColourAndFrequency() throws Exception {
        BluetoothSocket socket = classicDevice(LA);
        setting().putString("lalchemy", LA).commit();
        LAControl activity = Robolectric.buildActivity(LAControl.class).setup().get();
        // Waits until the dialog the screen shows at start has closed before pressing any button.
        waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());

        activity.findViewById(R.id.pickcolorbtn).performClick();
        // Picking red sends "J#FF0000998" at once, at 998 Hz; entering 528 then sends
        // "J#FF0000528.00", with two decimals, and shows 528.00.
        pickColour(0xFF, 0x00, 0x00);
        activity.findViewById(R.id.changebtn).performClick();
        answer("528");
        assertEquals("528.00", text(activity, R.id.freq));
        assertEquals("J#FF0000998J#FF0000528.00", sent(socket));

        // The preset is saved with pre_type 'new3'; its one presetpat row keeps the colour in
        // prepat_patid and the frequency in prepat_min.
        activity.findViewById(R.id.addbtn).performClick();
        answer("Red heart");
        ListView list = activity.findViewById(R.id.listview);
        assertEquals("Red heart 528.00 Hz", rowText(list, 0, R.id.list));
        assertEquals("#FF0000|528.00", query("SELECT pp.prepat_patid, pp.prepat_min FROM presets p JOIN presetpat pp ON pp.pre_id = p.pre_id WHERE p.pre_type = 'new3' AND p.pre_name = 'Red heart'"));

        // Another frequency, then the saved preset is loaded and sent again.
        activity.findViewById(R.id.changebtn).performClick();
        // 40 is sent as "J#FF000040.00"; tapping the saved preset sends its 528.00 again and shows
        // it.
        answer("40");
        list.performItemClick(null, 0, 0);
        assertEquals("528.00", text(activity, R.id.freq));
        assertTrue(sent(socket).endsWith("J#FF000040.00J#FF0000528.00"));
    }

    @Test
    public void librarySendsPatternsAndSetsACustomFrequency() throws Exception {
        BluetoothSocket socket = classicDevice(LA);
        setting().putString("lalchemy", LA).commit();
        // Started by its manifest entry, with no library chosen: the first one shows.
        LALibrary activity = Robolectric.buildActivity(LALibrary.class).setup().get();
        // With no library chosen, the first one, Library 31, is listed; its first pattern goes out
        // with its own frequency, "J#FF0000396", with no decimals.
        waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ListView list = activity.findViewById(R.id.listview);
        assertEquals("Library 31", text(activity, R.id.libraryshow));
        list.performItemClick(null, 0, 0);
        assertEquals("J#FF0000396", sent(socket));

        // Another library; its pattern with no frequency is sent at 998 Hz.
        activity.findViewById(R.id.changebtn).performClick();
        // The second library, 32: row 2 is pattern 32-3, which has no frequency, so 998 is sent.
        pick(1);
        assertEquals("Pattern 32-3", rowText(list, 2, R.id.list));
        list.performItemClick(null, 2, 0);
        assertTrue(sent(socket).endsWith("J#00FFFF998"));

        // Long press: frequency, insert 432 Hz; it is sent, kept and marked.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        pick(1);
        pick(0);
        answer("432");
        assertTrue(sent(socket).endsWith("J#00FFFF432.00"));
        assertEquals("Pattern 32-3(C)", rowText(list, 2, R.id.list));
        // The custom frequency is kept per library and element (32, 3203), and the row gains
        // "(C)"; later taps send 432.00 instead of 998.
        assertEquals("32|3203|432.00", query("SELECT list_id, element_id, freq FROM custom_freq"));
        list.performItemClick(null, 2, 0);
        assertTrue(sent(socket).endsWith("J#00FFFF432.00J#00FFFF432.00"));
    }

    @Test
    public void onlineListsViewsAndDownloadsPresets() throws Exception {
        // Another user's share is posted straight to the server; its pattern fields are JSON
        // arrays written as strings, one entry per pattern.
        TestSupport.useServer();
        // Another user has shared a preset.
        SysRequestHandler.sendPost("https://presets.example/onlinepreset/addpreset.php", new JSONObject()
                .put("servercode", "B7").put("servername", "Star Lab").put("presetname", "Dawn LA").put("presetdes", "Red, then cyan")
                .put("devtype", "3").put("juppatid", "[\"3101\",\"3203\"]").put("juppatmin", "[\"0\",\"1\"]")
                .put("juppatsec", "[\"30\",\"5\"]").put("juppatlaser", "[\"396\",\"998\"]").put("juppatcolor", "[\"#FF0000\",\"#00FFFF\"]"));
        // LAOnline checks for a network with internet and validated capabilities before it loads
        // the list.
        online();

        // View and download theirs: kept as this user's LA program, counted on the server.
        View popup = view(openOnline(), "Star Lab");
        assertEquals("Dawn LA", text(popup, R.id.txtView));
        // Pattern id 3101 is shown as library 31, pattern 1, with its frequency; the delete row is
        // hidden for a preset owned by someone else.
        assertEquals("Pattern 31-1 (396 Hz)", rowText(popup.findViewById(R.id.listview5), 0, R.id.list));
        assertEquals(View.GONE, popup.findViewById(R.id.btn_delete_lay).getVisibility());
        popup.findViewById(R.id.btn_download_popup).performClick();
        // ORDER BY rowid DESC returns the last pattern row first: 3203 at 998 Hz for 1 min 5 s,
        // with its colour in temp2 and temp1 '0' on the preset.
        assertEquals("3203|998|1|5|#00FFFF", query("SELECT pp.prepat_patid, pp.prepat_laser, pp.prepat_min, pp.prepat_sec, pp.temp2 FROM presets p JOIN presetpat pp ON pp.pre_id = p.pre_id WHERE p.pre_type = '31' AND p.pre_name = 'Dawn LA' AND p.temp1 = '0' ORDER BY pp.rowid DESC"));
        // After the download the screen starts itself again, and the server's download count for
        // that preset becomes "1".
        waitForScreen(LAOnline.class.getName());
        waitUntil(() -> "1".equals(shared("Star Lab", "Dawn LA", "presetdownload")));

        // Sharing and deleting one's own presets come after an activation, which the server refuses.
        assertEquals(View.GONE, openOnline().findViewById(R.id.uplay).getVisibility());
    }

    @Test
    public void onlineWithoutItsServerSaysSoAndStopsLoading() throws Exception {
        // With no server, LAOnline toasts that it cannot connect and its loading dialog is closed,
        // not left open.
        TestSupport.useNoServer();
        online();
        Robolectric.buildActivity(LAOnline.class).setup();
        waitUntil(() -> app.getString(R.string.cannotconnecttoserver).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void scanOverClassicSerialGivesAResult() throws Exception {
        // The scanner bonded as "MSCAN"; numscn asks for 2000 draws per pass.
        BluetoothSocket socket = classicDevice("MSCAN");
        setting().putString("mscan", "MSCAN").putInt("numscn", 2000).commit();
        LAScan activity = Robolectric.buildActivity(LAScan.class).setup().get();
        // Connected; the scan hears the scanner 3 s later.
        waitUntil(socket::isConnected);
        // The short real sleep gives the connection thread time to work before the looper is run
        // 3.5 s, past the 3 s wait before listening.
        Thread.sleep(100);
        idle(3500);
        // Green: the library pass; red, then green again: the pattern pass.
        shadowOf(socket).getInputStreamFeeder().write("G\r".getBytes());
        waitUntil(() -> app.getString(R.string.scanning).equals(text(activity, R.id.status)));
        waitUntil(() -> app.getString(R.string.wait).equals(text(activity, R.id.status)));
        shadowOf(socket).getInputStreamFeeder().write("G\r".getBytes());
        assertResult(waitForScreen(LAScanResult.class.getName()), 2000);
    }

    @Test
    public void scanOverBleGivesAResult() throws Exception {
        TestSupport.bindBle();
        setting().putString("blemscnaddr", BLE).putInt("numscn", 2000).commit();
        LAScanBLE activity = Robolectric.buildActivity(LAScanBLE.class).setup().get();
        BluetoothGatt gatt = TestSupport.connectBle(BLE, bytes -> { });
        // Readings arrive as notifications on the service's one characteristic; here "G" needs no
        // trailing carriage return.
        BluetoothGattCharacteristic state = gatt.getService(SysBluetoothLeService.SERVICE_UUID).getCharacteristic(SysBluetoothLeService.CHARACTERISTIC_UUID);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, state, "G".getBytes());
        waitUntil(() -> app.getString(R.string.scanning).equals(text(activity, R.id.status)));
        waitUntil(() -> app.getString(R.string.wait).equals(text(activity, R.id.status)));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, state, "G".getBytes());
        assertResult(waitForScreen(LAScanResult.class.getName()), 2000);
    }

    @Test
    public void scanWithoutDeviceGivesAResult() throws Exception {
        // One draw a pass: one pattern at 100 %, lasting the digit sum of its count above the lowest.
        setting().putInt("numscn", 1).commit();
        // With one draw, the single count is also the lowest, so its digit sum is 0 and the
        // duration is 0 min 0 s.
        Robolectric.buildActivity(LAScanDemo.class).setup();
        Intent result = waitForScreen(LAScanResult.class.getName());
        assertResult(result, 1);
        assertEquals(Arrays.asList("0", "0"), Arrays.asList(result.getStringArrayListExtra("min").get(0), result.getStringArrayListExtra("sec").get(0)));
    }

    @Test
    public void scanResultIsShownAndSavedInTheColumnsOnlineShares() throws Exception {
        // Extras shaped as a scan hands them over: 800 draws, two patterns ranked 100 and 75, and
        // each pattern's minutes and seconds.
        Intent result = new Intent(app, LAScanResult.class).putExtra("totalsc", 800L)
                .putStringArrayListExtra("resultele", new ArrayList<>(Arrays.asList("3101", "3203")))
                .putExtra("indexkey", new long[]{100, 75})
                .putStringArrayListExtra("min", new ArrayList<>(Arrays.asList("0", "1")))
                .putStringArrayListExtra("sec", new ArrayList<>(Arrays.asList("12", "5")));
        LAScanResult activity = Robolectric.buildActivity(LAScanResult.class, result).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        assertEquals("Pattern 31-1 100%", rowText(list, 0, R.id.list));
        // The num column shows minutes and seconds as "1 : 5".
        assertEquals("1 : 5", rowText(list, 1, R.id.num));
        list.performItemClick(null, 0, 0);
        // Tapping a row opens a popup that describes the pattern.
        assertEquals("About pattern 31-1", text(shadowOf(app).getLatestPopupWindow().getContentView(), R.id.textshow));

        activity.findViewById(R.id.imageButton2).performClick();
        answer("Morning scan");
        assertTrue(activity.isFinishing());
        String saved = "SELECT p.pre_scan, p.temp1, pp.prepat_patid, pp.prepat_laser, pp.prepat_min, pp.prepat_sec, pp.temp2 FROM presets p JOIN presetpat pp ON pp.pre_id = p.pre_id WHERE p.pre_type = '31' AND p.pre_name = 'Morning scan' ORDER BY pp.rowid";
        // pre_scan holds the 800 draws, and the frequency 396 and colour #FF0000 come from the
        // library pattern, not from the intent.
        assertEquals("800|0|3101|396|0|12|#FF0000", query(saved));
        // A pattern with neither symbol nor frequency keeps the 998 Hz the library sends for it.
        assertEquals("800|0|3203|998|1|5|#00FFFF", query(saved + " DESC"));
    }

    /** The extras every LA scan hands to LAScanResult: a ranked result, the first at 100 %. */
    private static void assertResult(Intent result, long draws) {
        // Patterns must be 31 or 32 followed by 01 to 03; indexkey, min and sec each hold one
        // entry per pattern, in the same order.
        assertEquals(draws, result.getLongExtra("totalsc", 0));
        ArrayList<String> patterns = result.getStringArrayListExtra("resultele");
        assertTrue(patterns.get(0).matches("3[12]0[1-3]"));
        assertEquals(100, result.getLongArrayExtra("indexkey")[0]);
        assertEquals(patterns.size(), result.getLongArrayExtra("indexkey").length);
        assertEquals(patterns.size(), result.getStringArrayListExtra("min").size());
        assertEquals(patterns.size(), result.getStringArrayListExtra("sec").size());
    }

    private SharedPreferences.Editor setting() {
        // The caller must commit() the edits before the screen starts, since the screen reads them
        // on creation.
        return app.getSharedPreferences("setting", 0).edit();
    }

    /** A bonded classic serial device of that name: its socket. */
    private static BluetoothSocket classicDevice(String name) throws Exception {
        // The device is bonded under that name, and its socket is the one the app will connect,
        // read back through received().
        BluetoothDevice device = TestSupport.bondedDevice(name);
        return socket(device);
    }

    /** All the app has sent to the classic device so far. */
    private String sent(BluetoothSocket socket) {
        try {
            // The checked exception is wrapped so that lambdas passed to waitUntil can call this
            // method.
            return sent.append(new String(received(socket))).toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sets the colour picker's red, green and blue and presses OK. */
    private static void pickColour(int red, int green, int blue) {
        // The picker's R, G and B seek bars are found by content description; the first match of
        // each is set, then confirm() presses OK.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int[] value = {red, green, blue};
        String[] slider = {"R", "G", "B"};
        for (int i = 0; i < 3; i++) {
            ArrayList<View> found = new ArrayList<>();
            dialog.getWindow().getDecorView().findViewsWithText(found, slider[i], View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            ((SeekBar) found.get(0)).setProgress(value[i]);
        }
        confirm();
    }

    /** Closes an audio screen and waits for its refresh thread, which would post into the next test. */
    private static void close(ActivityController<? extends Activity> controller) throws InterruptedException {
        // The screen goes through pause, stop and destroy, then its private refreshThread is
        // joined, and idle(0) runs anything the thread posted.
        controller.pause().stop().destroy();
        ((Thread) ReflectionHelpers.getField(controller.get(), "refreshThread")).join();
        idle(0);
    }

    /** The phone is on a working network. */
    private void online() {
        // The active network is given internet and validated capabilities, which the online
        // screens check before they load.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** LAOnline, once its list has come from the server. */
    private static LAOnline openOnline() throws InterruptedException {
        // The adapter is set only after the server list arrives, so its presence marks the end of
        // loading.
        LAOnline activity = Robolectric.buildActivity(LAOnline.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.listview);
        waitUntil(() -> list.getExpandableListAdapter() != null);
        return activity;
    }

    /** Taps the owner's newest preset: the popup that shows it. */
    private View view(LAOnline activity, String owner) throws InterruptedException {
        ExpandableListView list = activity.findViewById(R.id.listview);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Walks the groups until one has the owner as its label; the owner must be listed.
        int group = 0;
        while (!owner.equals(adapter.getGroup(group))) {
            group++;
        }
        list.expandGroup(group);
        // The last child is packed and turned into a flat position, since performItemClick takes
        // flat positions; that needs the group expanded first.
        long child = ExpandableListView.getPackedPositionForChild(group, adapter.getChildrenCount(group) - 1);
        // The previous popup is kept so the wait ends only when a new popup appears.
        PopupWindow before = shadowOf(app).getLatestPopupWindow();
        list.performItemClick(null, list.getFlatListPosition(child), 0);
        waitUntil(() -> shadowOf(app).getLatestPopupWindow() != before);
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /** A field (presetid, presetdownload...) of the shared LA preset of that owner and name; null when there is none. */
    private static String shared(String owner, String name, String key) {
        try {
            // A fresh list comes from the server for devtype "3"; ownername, presetname and each
            // field are parallel arrays, held as JSON strings.
            JSONObject list = new JSONObject(SysRequestHandler.sendPost("https://presets.example/onlinepreset/onlinepreset.php", new JSONObject().put("devtype", "3")));
            JSONArray owners = new JSONArray(list.getString("ownername"));
            JSONArray names = new JSONArray(list.getString("presetname"));
            String value = null;
            for (int i = 0; i < names.length(); i++) {
                // If several entries match, the last one wins.
                if (owner.equals(owners.getString(i)) && name.equals(names.getString(i))) {
                    value = new JSONArray(list.getString(key)).getString(i);
                }
            }
            return value;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

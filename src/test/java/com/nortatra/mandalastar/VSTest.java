package com.nortatra.mandalastar;

import static com.nortatra.mandalastar.TestSupport.answer;
import static com.nortatra.mandalastar.TestSupport.confirm;
import static com.nortatra.mandalastar.TestSupport.idle;
import static com.nortatra.mandalastar.TestSupport.next;
import static com.nortatra.mandalastar.TestSupport.nextScreen;
import static com.nortatra.mandalastar.TestSupport.pick;
import static com.nortatra.mandalastar.TestSupport.query;
import static com.nortatra.mandalastar.TestSupport.received;
import static com.nortatra.mandalastar.TestSupport.rowText;
import static com.nortatra.mandalastar.TestSupport.socket;
import static com.nortatra.mandalastar.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The V-Shield screens, driven as a user drives them against Robolectric's Bluetooth devices. */
@RunWith(RobolectricTestRunner.class)
public class VSTest {
    /**
     * The bonded classic device's name, saved under "vshield" in the tests that use it.
     */
    private static final String VSHIELD = "V-Shield";
    private static final String BLE = "00:11:22:33:44:66";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds everything read from the classic socket in this test, so each check sees the whole
     * exchange. After 528, then 40, then a tap on the saved preset, it reads
     * "F528.00F40.00F528.00".
     */
    private final StringBuilder sent = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        // P1Loading's splash step runs now (offline, it opens P2Main), not in the middle of a test.
        TestSupport.copyDatabasesOffline();
    }

    @Test
    public void audioAddsPlaysAndStopsASoundAndListsThePsiPresets() throws Exception {
        setting().putString("vshield", VSHIELD).commit();
        BluetoothDevice device = TestSupport.bondedDevice(VSHIELD);
        ActivityController<VSAudio> controller = Robolectric.buildActivity(VSAudio.class).setup();
        VSAudio activity = controller.get();
        linkUp(device);
        // Lets 3000 ms of the app's time pass so the screen's opening "A" has been written before
        // it is read.
        idle(3000);
        assertEquals("A", sent(device));

        // Add: the picker answers with a document named Rain.mp3.
        Uri picked = Uri.parse("content://vs.test.picker/document/7");
        // The provider supplies the display name Rain.mp3 and the registered stream supplies the
        // bytes. The list shows the name without its extension, and the bytes are stored as
        // files/Rain.
        Robolectric.setupContentProvider(PickedAudio.class, "vs.test.picker");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("ID3".getBytes()));
        activity.findViewById(R.id.addbtn).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        ListView sounds = activity.findViewById(R.id.listview);
        assertEquals("Rain", rowText(sounds, 0, R.id.list));
        String path = new File(app.getFilesDir(), "Rain").getAbsolutePath();
        // A sound preset keeps its file's absolute path in pre_des.
        assertEquals(path, query("SELECT pre_des FROM presets WHERE pre_type = 'sound'"));

        // Play: the sound service plays the file and the screen follows it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Clears the queue so the next started service is the one the play button starts, not an
        // earlier one.
        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.playbtn).performClick();
        assertEquals(SysSoundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Robolectric only records the start, so the service is built here and sent start id 1
        // itself.
        ServiceController<SysSoundService> service = Robolectric.buildService(SysSoundService.class).create().startCommand(0, 1);
        until(() -> "Playing..".equals(text(activity, R.id.statplays)));
        assertEquals("Rain", text(activity, R.id.musicname));

        // Stop: the state goes to stopped and the service ends itself.
        activity.findViewById(R.id.stopbtn).performClick();
        idle(0);
        // Stopping writes statplay 0 to "setting"; -1 would mean it was never written.
        assertEquals(0, app.getSharedPreferences("setting", 0).getInt("statplay", -1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        until(() -> "Stop..".equals(text(activity, R.id.statplays)));

        ListView psi = activity.findViewById(R.id.listviewpsi);
        // The three PSI presets come from the databases copied in setUp.
        assertEquals(3, psi.getAdapter().getCount());
        assertEquals("PSI Preset 1", rowText(psi, 0, R.id.list));
        controller.destroy();
    }

    @Test
    public void controlSendsAFrequencyAndSavesAndLoadsItAsAPreset() throws Exception {
        setting().putString("vshield", VSHIELD).commit();
        BluetoothDevice device = TestSupport.bondedDevice(VSHIELD);
        VSControl activity = Robolectric.buildActivity(VSControl.class).setup().get();
        linkUp(device);

        activity.findViewById(R.id.changebtn).performClick();
        answer("528");
        // The entered value goes out with an F and two decimals: 528 becomes F528.00.
        assertEquals("F528.00", sent(device));
        activity.findViewById(R.id.addbtn).performClick();
        answer("Heal");
        // Control presets are saved with pre_type '9'.
        assertEquals("Heal", query("SELECT pre_name FROM presets WHERE pre_type = '9'"));
        ListView list = activity.findViewById(R.id.listview);
        assertEquals("528.00 Hz", rowText(list, 0, R.id.num));

        activity.findViewById(R.id.changebtn).performClick();
        answer("40");
        // After 40 was sent, tapping the saved preset sends 528 again.
        tap(list, 0);
        assertEquals("F528.00F40.00F528.00", sent(device));
    }

    @Test
    public void libraryOverBleSendsThePickedPatternsFrequencies() throws Exception {
        // Done before the screens are built so they find "blevioaddr" and the bound service.
        bleDevice();
        VSMainLibrary main = Robolectric.buildActivity(VSMainLibrary.class).setup().get();
        tap(main.findViewById(R.id.listview), 0);
        Intent next = next(main, VSLibraryBLE.class);
        // The first library row is library 41.
        assertEquals("41", next.getStringExtra("seleclib"));

        VSLibraryBLE activity = Robolectric.buildActivity(VSLibraryBLE.class, next).setup().get();
        // The device's answer is ignored; writes are checked through the gatt shadow's latest
        // bytes.
        BluetoothGatt gatt = TestSupport.connectBle(BLE, value -> { });
        assertEquals("Library 41", text(activity, R.id.libraryshow));
        ListView list = activity.findViewById(R.id.listview);
        // 12.5 Hz goes out with two decimals as F12.50.
        assertEquals("12.5 Hz", rowText(list, 2, R.id.num));
        tap(list, 2);
        assertEquals("F12.50", new String(shadowOf(gatt).getLatestWrittenBytes()));

        activity.findViewById(R.id.changebtn).performClick();
        // The second entry of the change dialog is library 42.
        pick(1);
        assertEquals("Library 42", text(activity, R.id.libraryshow));
        tap(list, 0);
        assertEquals("F174.00", new String(shadowOf(gatt).getLatestWrittenBytes()));
    }

    @Test
    public void presetIsCreatedEditedSentToTheDeviceAndDeleted() throws Exception {
        setting().putBoolean("legblu", true).putString("vshield", VSHIELD).commit();
        BluetoothDevice device = TestSupport.bondedDevice(VSHIELD);
        VSPreset presets = Robolectric.buildActivity(VSPreset.class).setup().get();
        presets.findViewById(R.id.addbtn).performClick();
        VSPresetCreate create = nextScreen(presets, VSPresetCreate.class);
        ((EditText) create.findViewById(R.id.presetname)).setText("Evening");
        create.findViewById(R.id.addbtn).performClick();
        pick(0);
        pick(1);
        time("2", "30");
        create.findViewById(R.id.savebtn).performClick();
        String id = query("SELECT pre_id FROM presets WHERE pre_type = '91' AND pre_name = 'Evening' AND temp1 = '0'");
        // The element was added with the first pick in each list and a time of 2:30.
        assertEquals("4102 2 30 528", query("SELECT prepat_patid || ' ' || prepat_min || ' ' || prepat_sec || ' ' || temp2 FROM presetpat WHERE pre_id = " + id));

        // Edit: the element's time becomes 0:05.
        presets = nextScreen(create, VSPreset.class);
        ListView list = presets.findViewById(R.id.listview);
        assertEquals("Evening", rowText(list, 0, R.id.list));
        tap(list, 0);
        // In a preset's menu, entry 2 edits, 0 uploads and 3 deletes.
        pick(2);
        create = nextScreen(presets, VSPresetCreate.class);
        tap(create.findViewById(R.id.listview), 0);
        time("0", "5");
        create.findViewById(R.id.savebtn).performClick();
        assertEquals("4102 0 5", query("SELECT group_concat(prepat_patid || ' ' || prepat_min || ' ' || prepat_sec) FROM presetpat WHERE pre_id = " + id));

        // Upload: the frequency goes to the device and is held for the element's time.
        presets = nextScreen(create, VSPreset.class);
        tap(presets.findViewById(R.id.listview), 0);
        pick(0);
        VSUpload upload = nextScreen(presets, VSUpload.class);
        assertEquals("Evening", text(upload, R.id.prenames));
        linkUp(device);
        upload.findViewById(R.id.imageButtonup).performClick();
        assertEquals("F528.00", sent(device));
        assertTrue(text(upload, R.id.showplayname).startsWith("Pattern 41-2"));
        // The element lasts 0:05, so its name is still shown at 4900 ms and cleared at 5000 ms.
        idle(4900);
        assertTrue(text(upload, R.id.showplayname).startsWith("Pattern 41-2"));
        idle(100);
        assertEquals("", text(upload, R.id.showplayname));

        // Delete.
        tap(presets.findViewById(R.id.listview), 0);
        pick(3);
        confirm();
        assertEquals(0, presets.<ListView>findViewById(R.id.listview).getAdapter().getCount());
        // Deleting a preset also removes its presetpat rows.
        assertEquals("0", query("SELECT count(*) FROM presetpat WHERE pre_id = " + id));
    }

    @Test
    public void presetSelectionSendsTheTickedPresetsAndBackOnlyEndsTheSelection() throws Exception {
        // Two presets with known ids, so the ticked one can be checked by id.
        try (SysDbPreset helper = new SysDbPreset(app); SQLiteDatabase db = helper.getWritableDatabase()) {
            db.execSQL("INSERT INTO presets (pre_id, pre_type, pre_name, temp1) VALUES (51, '91', 'One', '0'), (52, '91', 'Two', '0')");
        }
        VSPreset presets = Robolectric.buildActivity(VSPreset.class).setup().get();
        ListView list = presets.findViewById(R.id.listview);
        View playopt = presets.findViewById(R.id.playopt);
        // A long press enters selection and shows playopt.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Ticks only the second row, id 52.
        list.getAdapter().getView(1, null, list).findViewById(R.id.checkBox).performClick();
        presets.findViewById(R.id.playbtn).performClick();
        assertEquals(Arrays.asList("52"), next(presets, VSUploadBLE.class).getStringArrayListExtra("selectedPreIdKey"));

        // Back is sent as a down and an up key event, as a device sends it.
        presets.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        presets.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // In selection, Back ends the selection instead of closing the screen.
        assertFalse(presets.isFinishing());
        assertEquals(View.GONE, playopt.getVisibility());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(View.VISIBLE, playopt.getVisibility());
        // A second long press ends the selection again.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(View.GONE, playopt.getVisibility());
    }

    @Test
    public void scanOverSerialShowsTheResultAndSavesIt() throws Exception {
        // numscn 300 is shown as "Scans: 300" and saved as pre_scan '300'.
        setting().putString("mscan", "mScan").putInt("numscn", 300).commit();
        BluetoothDevice device = TestSupport.bondedDevice("mScan");
        Intent intent = new Intent(app, VSScan.class).putExtra("modescn", 1)
                .putStringArrayListExtra("libtoscn", new ArrayList<>(Arrays.asList("41")));
        VSScan scan = Robolectric.buildActivity(VSScan.class, intent).setup().get();
        linkUp(device);
        idle(3000);
        // The scanner's "G" line, ended by a carriage return, sets the scan going.
        shadowOf(socket(device)).getInputStreamFeeder().write("G\r".getBytes());
        until(() -> shadowOf(app).peekNextStartedActivity() != null);

        VSScanResult result = nextScreen(scan, VSScanResult.class);
        assertEquals("Scans: 300", text(result, R.id.totalscnt));
        ListView list = result.findViewById(R.id.listview);
        int rows = list.getAdapter().getCount();
        assertTrue(rows >= 1);
        // Every pattern of library 41 is expected to match at 100%.
        assertTrue(rowText(list, 0, R.id.list).matches("Pattern 41-\\d 100%"));

        result.findViewById(R.id.imageButton2).performClick();
        answer("Morning scan");
        String id = query("SELECT pre_id FROM presets WHERE pre_type = '91' AND pre_name = 'Morning scan' AND pre_scan = '300'");
        // Each saved element carries one of the scanned patterns' frequencies in temp2.
        assertEquals(String.valueOf(rows), query("SELECT count(*) FROM presetpat WHERE pre_id = " + id + " AND temp2 IN ('432', '528', '12.5')"));
        assertTrue(result.isFinishing());
    }

    /** The document the audio picker hands back: a provider that knows its name. */
    public static class PickedAudio extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the display name column is answered, whatever the projection asks for.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"Rain.mp3"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private SharedPreferences.Editor setting() {
        return app.getSharedPreferences("setting", 0).edit();
    }

    /** Runs the main looper while other threads (the serial link, the scan) work, until done. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s of real time. The sleep lets the other threads run;
        // idle(0) runs what they posted.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        // A timeout fails here on the condition itself, not later on a less clear check.
        assertTrue(done.getAsBoolean());
    }

    /** Waits until the screen's serial link is up and its connected callback has run. */
    private static void linkUp(BluetoothDevice device) throws Exception {
        BluetoothSocket socket = socket(device);
        until(socket::isConnected);
        // A further 15 rounds, about 300 ms, so the connected callback posted after the socket
        // opened has run.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            idle(0);
        }
    }

    /** All the bytes the app has sent to the classic device so far. */
    private String sent(BluetoothDevice device) throws IOException {
        return sent.append(new String(received(socket(device)))).toString();
    }

    /** The BLE device at the saved "blevioaddr", with the screens bound to a real SysBluetoothLeService. */
    private void bleDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        TestSupport.bindBle();
        setting().putString("blevioaddr", BLE).commit();
    }

    private static void tap(ListView list, int position) {
        // The row's view comes from the adapter and its position doubles as the id. idle(0) runs
        // the work the click posts.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(0);
    }

    /** Sets minutes and seconds in VSPresetCreate's time dialog and presses OK. */
    private static void time(String min, String sec) {
        // The time dialog is expected to be the most recently shown one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.min)).setText(min);
        ((EditText) dialog.findViewById(R.id.sec)).setText(sec);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }
}

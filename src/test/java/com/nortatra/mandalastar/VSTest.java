package com.nortatra.mandalastar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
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
    private static final String VSHIELD = "V-Shield";
    private static final String BLE = "00:11:22:33:44:66";
    private final Application app = RuntimeEnvironment.getApplication();
    private final StringBuilder sent = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        TestSupport.useNoServer();
        // The host's part: Robolectric's media player plays the app's two sounds.
        for (int sound : new int[]{R.raw.notice, R.raw.startup}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + sound)),
                    new ShadowMediaPlayer.MediaInfo());
        }
        TestSupport.copyDatabases();
        // P1Loading's splash step runs now (offline, it opens P2Main), not in the middle of a test.
        idleFor(2000);
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void audioAddsPlaysAndStopsASoundAndListsThePsiPresets() throws Exception {
        setting().putString("vshield", VSHIELD).commit();
        BluetoothDevice device = TestSupport.bondedDevice(VSHIELD);
        ActivityController<VSAudio> controller = Robolectric.buildActivity(VSAudio.class).setup();
        VSAudio activity = controller.get();
        linkUp(device);
        idleFor(3000);
        assertEquals("A", sent(device));

        // Add: the picker answers with a document named Rain.mp3.
        Uri picked = Uri.parse("content://vs.test.picker/document/7");
        Robolectric.setupContentProvider(PickedAudio.class, "vs.test.picker");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("ID3".getBytes()));
        activity.findViewById(R.id.addbtn).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        ListView sounds = activity.findViewById(R.id.listview);
        assertEquals("Rain", row(sounds, 0, R.id.list));
        String path = new File(app.getFilesDir(), "Rain").getAbsolutePath();
        assertEquals(path, query("preset", "SELECT pre_des FROM presets WHERE pre_type = 'sound'"));

        // Play: the sound service plays the file and the screen follows it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.playbtn).performClick();
        assertEquals(SysSoundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ServiceController<SysSoundService> service = Robolectric.buildService(SysSoundService.class).create().startCommand(0, 1);
        until(() -> "Playing..".equals(text(activity, R.id.statplays)));
        assertEquals("Rain", text(activity, R.id.musicname));

        // Stop: the state goes to stopped and the service ends itself.
        activity.findViewById(R.id.stopbtn).performClick();
        idleFor(0);
        assertEquals(0, app.getSharedPreferences("setting", 0).getInt("statplay", -1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        until(() -> "Stop..".equals(text(activity, R.id.statplays)));

        ListView psi = activity.findViewById(R.id.listviewpsi);
        assertEquals(3, psi.getAdapter().getCount());
        assertEquals("PSI Preset 1", row(psi, 0, R.id.list));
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
        assertEquals("F528.00", sent(device));
        activity.findViewById(R.id.addbtn).performClick();
        answer("Heal");
        assertEquals("Heal", query("preset", "SELECT pre_name FROM presets WHERE pre_type = '9'"));
        ListView list = activity.findViewById(R.id.listview);
        assertEquals("528.00 Hz", row(list, 0, R.id.num));

        activity.findViewById(R.id.changebtn).performClick();
        answer("40");
        tap(list, 0);
        assertEquals("F528.00F40.00F528.00", sent(device));
    }

    @Test
    public void libraryOverBleSendsThePickedPatternsFrequencies() throws Exception {
        BluetoothDevice device = bleDevice();
        VSMainLibrary main = Robolectric.buildActivity(VSMainLibrary.class).setup().get();
        tap(main.findViewById(R.id.listview), 0);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VSLibraryBLE.class.getName(), next.getComponent().getClassName());
        assertEquals("41", next.getStringExtra("seleclib"));

        VSLibraryBLE activity = Robolectric.buildActivity(VSLibraryBLE.class, next).setup().get();
        idleFor(0);
        BluetoothGatt gatt = bleConnect(device);
        assertEquals("Library 41", text(activity, R.id.libraryshow));
        ListView list = activity.findViewById(R.id.listview);
        assertEquals("12.5 Hz", row(list, 2, R.id.num));
        tap(list, 2);
        assertEquals("F12.50", new String(shadowOf(gatt).getLatestWrittenBytes()));

        activity.findViewById(R.id.changebtn).performClick();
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
        VSPresetCreate create = Robolectric.buildActivity(VSPresetCreate.class, next(VSPresetCreate.class)).setup().get();
        ((EditText) create.findViewById(R.id.presetname)).setText("Evening");
        create.findViewById(R.id.addbtn).performClick();
        pick(0);
        pick(1);
        time("2", "30");
        create.findViewById(R.id.savebtn).performClick();
        String id = query("preset", "SELECT pre_id FROM presets WHERE pre_type = '91' AND pre_name = 'Evening' AND temp1 = '0'");
        assertEquals("4102 2 30 528", query("preset", "SELECT prepat_patid || ' ' || prepat_min || ' ' || prepat_sec || ' ' || temp2 FROM presetpat WHERE pre_id = " + id));

        // Edit: the element's time becomes 0:05.
        presets = Robolectric.buildActivity(VSPreset.class, next(VSPreset.class)).setup().get();
        ListView list = presets.findViewById(R.id.listview);
        assertEquals("Evening", row(list, 0, R.id.list));
        tap(list, 0);
        pick(2);
        create = Robolectric.buildActivity(VSPresetCreate.class, next(VSPresetCreate.class)).setup().get();
        tap(create.findViewById(R.id.listview), 0);
        time("0", "5");
        create.findViewById(R.id.savebtn).performClick();
        assertEquals("4102 0 5", query("preset", "SELECT group_concat(prepat_patid || ' ' || prepat_min || ' ' || prepat_sec) FROM presetpat WHERE pre_id = " + id));

        // Upload: the frequency goes to the device and is held for the element's time.
        presets = Robolectric.buildActivity(VSPreset.class, next(VSPreset.class)).setup().get();
        tap(presets.findViewById(R.id.listview), 0);
        pick(0);
        VSUpload upload = Robolectric.buildActivity(VSUpload.class, next(VSUpload.class)).setup().get();
        assertEquals("Evening", text(upload, R.id.prenames));
        linkUp(device);
        upload.findViewById(R.id.imageButtonup).performClick();
        assertEquals("F528.00", sent(device));
        assertTrue(text(upload, R.id.showplayname).startsWith("Pattern 41-2"));
        idleFor(4900);
        assertTrue(text(upload, R.id.showplayname).startsWith("Pattern 41-2"));
        idleFor(100);
        assertEquals("", text(upload, R.id.showplayname));

        // Delete.
        tap(presets.findViewById(R.id.listview), 0);
        pick(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertEquals(0, presets.<ListView>findViewById(R.id.listview).getAdapter().getCount());
        assertEquals("0", query("preset", "SELECT count(*) FROM presetpat WHERE pre_id = " + id));
    }

    @Test
    public void presetSelectionSendsTheTickedPresetsAndBackOnlyEndsTheSelection() throws Exception {
        try (SysDbPreset helper = new SysDbPreset(app); SQLiteDatabase db = helper.getWritableDatabase()) {
            db.execSQL("INSERT INTO presets (pre_id, pre_type, pre_name, temp1) VALUES (51, '91', 'One', '0'), (52, '91', 'Two', '0')");
        }
        VSPreset presets = Robolectric.buildActivity(VSPreset.class).setup().get();
        ListView list = presets.findViewById(R.id.listview);
        View playopt = presets.findViewById(R.id.playopt);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.getAdapter().getView(1, null, list).findViewById(R.id.checkBox).performClick();
        presets.findViewById(R.id.playbtn).performClick();
        assertEquals(Arrays.asList("52"), next(VSUploadBLE.class).getStringArrayListExtra("selectedPreIdKey"));

        presets.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        presets.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(presets.isFinishing());
        assertEquals(View.GONE, playopt.getVisibility());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(View.VISIBLE, playopt.getVisibility());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(View.GONE, playopt.getVisibility());
    }

    @Test
    public void scanOverSerialShowsTheResultAndSavesIt() throws Exception {
        setting().putString("mscan", "mScan").putInt("numscn", 300).commit();
        BluetoothDevice device = TestSupport.bondedDevice("mScan");
        Intent intent = new Intent(app, VSScan.class).putExtra("modescn", 1)
                .putStringArrayListExtra("libtoscn", new ArrayList<>(Arrays.asList("41")));
        Robolectric.buildActivity(VSScan.class, intent).setup();
        linkUp(device);
        idleFor(3000);
        shadowOf(socket(device)).getInputStreamFeeder().write("G\r".getBytes());
        until(() -> shadowOf(app).peekNextStartedActivity() != null);

        VSScanResult result = Robolectric.buildActivity(VSScanResult.class, next(VSScanResult.class)).setup().get();
        assertEquals("Scans: 300", text(result, R.id.totalscnt));
        ListView list = result.findViewById(R.id.listview);
        int rows = list.getAdapter().getCount();
        assertTrue(rows >= 1);
        assertTrue(row(list, 0, R.id.list).matches("Pattern 41-\\d 100%"));

        result.findViewById(R.id.imageButton2).performClick();
        answer("Morning scan");
        String id = query("preset", "SELECT pre_id FROM presets WHERE pre_type = '91' AND pre_name = 'Morning scan' AND pre_scan = '300'");
        assertEquals(String.valueOf(rows), query("preset", "SELECT count(*) FROM presetpat WHERE pre_id = " + id + " AND temp2 IN ('432', '528', '12.5')"));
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

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper while other threads (the serial link, the scan) work, until done. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idleFor(0);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The classic device's serial socket: Robolectric has one for all devices. */
    private static BluetoothSocket socket(BluetoothDevice device) throws IOException {
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** Waits until the screen's serial link is up and its connected callback has run. */
    private static void linkUp(BluetoothDevice device) throws Exception {
        BluetoothSocket socket = socket(device);
        until(socket::isConnected);
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            idleFor(0);
        }
    }

    /** All the bytes the app has sent to the classic device so far. */
    private String sent(BluetoothDevice device) throws IOException {
        PipedInputStream sink = shadowOf(socket(device)).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return sent.append(new String(bytes)).toString();
    }

    /** The BLE device at the saved "blevioaddr", with the screens bound to a real SysBluetoothLeService. */
    private BluetoothDevice bleDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        SysBluetoothLeService service = Robolectric.buildService(SysBluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SysBluetoothLeService.class), service.onBind(null));
        setting().putString("blevioaddr", BLE).commit();
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BLE);
    }

    /** The device accepts the link and offers its one service and characteristic. */
    private static BluetoothGatt bleConnect(BluetoothDevice device) {
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(SysBluetoothLeService.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(SysBluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SysBluetoothLeService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idleFor(0);
        return gatt;
    }

    /** The screen started last, which must be of this class. */
    private Intent next(Class<?> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idleFor(0);
    }

    /** Picks an entry of the list dialog on screen. */
    private static void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idleFor(0);
    }

    /** Types the text into the dialog on screen and presses OK. */
    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
    }

    /** Sets minutes and seconds in VSPresetCreate's time dialog and presses OK. */
    private static void time(String min, String sec) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.min)).setText(min);
        ((EditText) dialog.findViewById(R.id.sec)).setText(sec);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
    }

    /** The first column of the first row the SQL gives in the app's database of that name. */
    private String query(String database, String sql) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(database).getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql, null)) {
            assertTrue(sql, cursor.moveToFirst());
            return cursor.getString(0);
        }
    }
}

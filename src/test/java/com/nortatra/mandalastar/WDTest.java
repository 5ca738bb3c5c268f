package com.nortatra.mandalastar;

import static org.junit.Assert.assertEquals;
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The WD screens against the classic-serial and BLE wand and scanner stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WDTest {
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String BLEWAND = "00:11:22:33:44:77";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences setting = app.getSharedPreferences("setting", 0);
    private final List<ActivityController<?>> started = new ArrayList<>();
    /** Everything the wand (classic or BLE) has been sent, in order. */
    private final StringBuilder sent = new StringBuilder();
    private InputStream classicWand;

    @Before
    public void setUp() throws Exception {
        // The host's part, as the start command does it: the app's two notice sounds play, and
        // P1Loading's server check (after its copy) finds no server.
        for (String sound : new String[]{"2131427328", "2131427329"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://com.nortatra.mandalastar/" + sound)), new ShadowMediaPlayer.MediaInfo());
        }
        TestSupport.useNoServer();
        TestSupport.copyDatabases();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        while (shadowOf(app).getNextStartedActivity() != null) {
            // P1Loading has gone on to P2Main: the screens below start on their own.
        }
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
    }

    @Test
    public void audioPlaysSoundFilesWithTheWandsOutputsAndColour() throws Exception {
        setting.edit().putString("mwand", "WAND").commit();
        classicWand(TestSupport.bondedDevice("WAND"));
        WDAudioG2 audio = start(WDAudioG2.class, new Intent());
        await("C11111");

        // The user adds a sound file from the system's picker.
        Uri uri = Uri.parse("content://files/song.mp3");
        shadowOf(app.getContentResolver()).setCursor(uri, new NameCursor("song.mp3"));
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        audio.findViewById(R.id.addbtn).performClick();
        shadowOf(audio).receiveResult(shadowOf(audio).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("song", query("SELECT pre_name FROM presets WHERE pre_type = 'sound'"));

        shadowOf((ListView) audio.findViewById(R.id.listview)).performItemClick(0);
        assertEquals(SysSoundService.class.getName(), lastStartedService().getComponent().getClassName());
        assertEquals(1, setting.getInt("statplay", 0));
        waitUntil(() -> "Playing..".equals(text(audio, R.id.statplays)) && "song".equals(text(audio, R.id.musicname)));

        audio.findViewById(R.id.redbtn).performClick();
        await("C01111");
        audio.findViewById(R.id.lachbtn).performClick();
        pick(0);   // colour library 31
        pick(2);   // its third colour
        await("D#0000FF");
    }

    @Test
    public void controlSendsOverBleUploadsSlotsAndSavesAndLoadsPresets() throws Exception {
        setting.edit().putString("blewandaddr", BLEWAND).commit();
        bindBle();
        WDControlBLE control = start(WDControlBLE.class, new Intent());
        connectBle();
        await("C11111");

        control.findViewById(R.id.changebtn).performClick();
        answer("528");
        await("A528.00$#FFFFFF%11111?");
        control.findViewById(R.id.lachbtn).performClick();
        pick(0);
        pick(1);
        await("A528.00$#00FF00%11111?");
        control.findViewById(R.id.nirbtn).performClick();
        await("C10111");
        control.findViewById(R.id.uploadbtn).performClick();
        pick(1);
        await("J2528.00$#00FF00%10111?");

        control.findViewById(R.id.addbtn).performClick();
        answer("Mine");
        assertEquals("#00FF00 528.00", query("SELECT prepat_patid || ' ' || prepat_min FROM presetpat p JOIN presets s ON p.pre_id = s.pre_id WHERE s.pre_type = 'new4' AND s.pre_name = 'Mine'"));
        control.findViewById(R.id.changebtn).performClick();
        answer("40");
        await("A40.00$#00FF00%10111?");
        sent.setLength(0);
        shadowOf((ListView) control.findViewById(R.id.listview)).performItemClick(0);
        await("A528.00$#00FF00%10111?");
    }

    @Test
    public void libraryPicksALibrarySendsItsPatternsAndUploadsToASlot() throws Exception {
        setting.edit().putString("blewandaddr", BLEWAND).commit();
        WDMainLibrary main = start(WDMainLibrary.class, new Intent());
        shadowOf((ListView) main.findViewById(R.id.listview)).performItemClick(1);
        Intent next = shadowOf(main).getNextStartedActivity();
        // No classic wand saved: the BLE wand's screen, with the library picked.
        assertEquals(WDLibraryBLE.class.getName(), next.getComponent().getClassName());
        assertEquals("42", next.getStringExtra("seleclib"));

        bindBle();
        WDLibraryBLE library = start(WDLibraryBLE.class, next);
        connectBle();
        await("C11111");
        assertEquals("Library 42", text(library, R.id.libraryshow));
        ListView patterns = library.findViewById(R.id.listview);
        shadowOf(patterns).performItemClick(1);
        await("A285$#0080FF%11111?");
        patterns.getOnItemLongClickListener().onItemLongClick(patterns, null, 0, 0);
        pick(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length - 1);   // upload to the wand
        pick(2);   // slot 3
        await("J3174$" + SysFunc.frequencyToDynamicRGB(app, "174") + "%11111?");
    }

    @Test
    public void scanShowsSavesAndPlaysTheResult() throws Exception {
        setting.edit().putString("mscan", "MSCAN").putInt("numscn", 2000).putString("blewandaddr", BLEWAND).commit();
        BluetoothSocket scanner = TestSupport.bondedDevice("MSCAN").createRfcommSocketToServiceRecord(SPP);
        WDScan scan = start(WDScan.class, new Intent().putExtra("modescn", 0));
        waitUntil(scanner::isConnected);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The scanner says go: the libraries are pre-scanned, then the scan waits for the next go.
        shadowOf(scanner).getInputStreamFeeder().write("G\r".getBytes());
        waitUntil(() -> app.getString(R.string.scanning).equals(text(scan, R.id.status)));
        waitUntil(() -> app.getString(R.string.wait).equals(text(scan, R.id.status)));
        shadowOf(scanner).getInputStreamFeeder().write("G\r".getBytes());
        waitUntil(() -> shadowOf(scan).peekNextStartedActivity() != null);
        Intent result = shadowOf(scan).getNextStartedActivity();
        assertEquals(WDScanResult.class.getName(), result.getComponent().getClassName());
        ArrayList<String> elements = result.getStringArrayListExtra("resultele");
        assertTrue(elements.get(0).startsWith("4"));

        WDScanResult shown = start(WDScanResult.class, result);
        assertEquals(elements.size(), ((ListView) shown.findViewById(R.id.listview)).getCount());
        shown.findViewById(R.id.imageButton2).performClick();
        answer("Scan 1");
        assertEquals(String.valueOf(elements.size()), query("SELECT COUNT(*) FROM presetpat p JOIN presets s ON p.pre_id = s.pre_id WHERE s.pre_type = 'wand11' AND s.pre_name = 'Scan 1'"));

        WDScanResult again = start(WDScanResult.class, result);
        again.findViewById(R.id.imgbtnplay).performClick();
        Intent play = shadowOf(again).getNextStartedActivity();
        assertEquals(WDPlayBLE.class.getName(), play.getComponent().getClassName());
        bindBle();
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
        await("A" + SysFunc.getpatfreq(app, first) + "$" + colour + "%11111?");
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        started.add(c);
        return c.get();
    }

    /** The classic wand: what the app writes to its socket is read back here. */
    private void classicWand(BluetoothDevice device) throws Exception {
        classicWand = shadowOf(device.createRfcommSocketToServiceRecord(SPP)).getOutputStreamSink();
    }

    /** The app's own BLE service, bound for real when a screen binds it. */
    private void bindBle() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        SysBluetoothLeService service = Robolectric.setupService(SysBluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SysBluetoothLeService.class), service.onBind(null));
    }

    /** The BLE wand answers the screen's connection; what is written to it goes to sent. */
    private void connectBle() {
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BLEWAND);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(SysBluetoothLeService.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                sent.append(new String(value));
                return super.setValue(value);
            }
        };
        characteristic.addDescriptor(new BluetoothGattDescriptor(SysBluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService gattService = new BluetoothGattService(SysBluetoothLeService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(characteristic);
        shadowOf(gatts.get(gatts.size() - 1)).addDiscoverableService(gattService);
        shadowOf(gatts.get(gatts.size() - 1)).allowCharacteristicNotification(characteristic);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** Runs the app, 100 ms of its time a step, until the wand has been sent the text. */
    private void await(String text) throws Exception {
        waitUntil(() -> sent().contains(text));
        assertTrue(sent() + " has " + text, sent().contains(text));
    }

    private void waitUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private String sent() {
        try {
            while (classicWand != null && classicWand.available() > 0) {
                sent.append((char) classicWand.read());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return sent.toString();
    }

    /** Picks the row of the dialog's list. */
    private static void pick(int row) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the answer into the dialog's field and confirms. */
    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent lastStartedService() {
        Intent last = null;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            last = i;
        }
        return last;
    }

    private String query(String sql) {
        try (SysDbPreset helper = new SysDbPreset(app); SQLiteDatabase db = helper.getReadableDatabase();
             Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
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

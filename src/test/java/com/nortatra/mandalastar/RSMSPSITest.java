/*
 * Exercises the resonator, mScan and PSI screens end to end under Robolectric, starting each test
 * from databases copied in offline. A scan is driven by simulating the scanner, either as a BLE
 * characteristic or as bytes fed into a bonded classic socket. Each scan needs two "G" go signals:
 * the first starts the library pre-scan, and the second comes after the screen shows "Please
 * wait". The result screen's intent is then checked and launched from that same intent. Saved
 * scans are read back from the presets database. The history and preset lists are driven through
 * search, long-press selection, item menus and the mail chooser intent.
 */
package com.nortatra.mandalastar;

import static com.nortatra.mandalastar.TestSupport.answer;
import static com.nortatra.mandalastar.TestSupport.confirm;
import static com.nortatra.mandalastar.TestSupport.idle;
import static com.nortatra.mandalastar.TestSupport.pick;
import static com.nortatra.mandalastar.TestSupport.presets;
import static com.nortatra.mandalastar.TestSupport.rowText;
import static com.nortatra.mandalastar.TestSupport.text;
import static com.nortatra.mandalastar.TestSupport.waitForScreen;
import static com.nortatra.mandalastar.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RSMSPSITest {
    /**
     * Gives the tests a context for the "setting" preferences the screens read and for the intents
     * they build.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so every assertion on libraries, presets and history reads the same
     * copied database content.
     */
    @Before
    public void setUp() throws Exception {
        // P1Loading's server check (after its copy) finds no server.
        TestSupport.copyDatabasesOffline();
    }

    @Test
    public void rsScanOverBleShowsTheResult() throws Exception {
        String address = "00:11:22:33:44:66";
        // The screen finds the BLE scanner by the address stored under "blemscnaddr", and scans
        // "numscn" times; 300 is what totalsc and the "Scans: 300" label must echo.
        app.getSharedPreferences("setting", 0).edit().putString("blemscnaddr", address).putInt("numscn", 300).commit();
        TestSupport.bindBle();

        RSScanBLE scan = Robolectric.buildActivity(RSScanBLE.class).setup().get();
        idle(0);
        BluetoothDevice scanner = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // idle(0) above ran the screen's pending work, so the device already holds the GATT the
        // screen opened; get(0) is that one.
        BluetoothGatt gatt = shadowOf(scanner).getBluetoothGatts().get(0);
        // The service must be discoverable before the connection change below, because discovery
        // on connect is what finds the characteristic.
        BluetoothGattCharacteristic light = scannerLight(gatt);
        // The characteristic already holds "G" when the screen connects, which gives the first go
        // signal that starts the pre-scan.
        light.setValue("G".getBytes());
        shadowOf(scanner).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        TextView status = scan.findViewById(R.id.status);
        waitUntil(() -> status.getText().toString().equals("Scanning")); // green: the library pre-scan
        waitUntil(() -> status.getText().toString().equals("Please wait")); // done, waits for green again
        // The second go is delivered straight through the screen's own GATT callback as a
        // notification, ending the wait and opening the result screen.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, light, "G".getBytes());

        // waitForScreen yields the intent of the next started activity with that class name; the
        // result screen is then built from this same intent, so it shows exactly what the scan
        // passed on.
        Intent shown = waitForScreen(RSScanResult.class.getName());
        assertEquals(300, shown.getLongExtra("totalsc", 0));
        RSScanResult result = Robolectric.buildActivity(RSScanResult.class, shown).setup().get();
        assertEquals("Resonator", text(result, R.id.heading));
        assertEquals("Scans: 300", text(result, R.id.totalscnt));
        // imageButton2 saves the scan on the mScan result screen; on the resonator result it is
        // hidden.
        assertEquals(View.GONE, result.findViewById(R.id.imageButton2).getVisibility());
        String first = shown.getStringArrayListExtra("resultele").get(0);
        assertTrue(first.matches("4[12]0[123]")); // a pattern of a lib_type 4 library
        // The row label is built from the element code: "4102" gives "Pattern 41-2" (the first two
        // characters, a dash, then the fourth character).
        assertRow(result, 0, "Pattern " + first.substring(0, 2) + "-" + first.charAt(3), "100%");
    }

    @Test
    public void rsDemoScanWithoutDeviceGivesTheResult() throws Exception {
        // No scanner address is stored. modescn 1 with "42" as the only library to scan lets the
        // demo run without a device, still with 300 scans.
        app.getSharedPreferences("setting", 0).edit().putInt("numscn", 300).commit();
        Intent intent = new Intent(app, RSScanDemo.class).putExtra("modescn", 1)
                .putStringArrayListExtra("libtoscn", new ArrayList<>(Arrays.asList("42")));
        Robolectric.buildActivity(RSScanDemo.class, intent).setup();

        Intent shown = waitForScreen(RSScanResult.class.getName()); // the scan starts by itself after 3 s
        assertEquals(300, shown.getLongExtra("totalsc", 0));
        // Only library 42 was scanned, so the top element must come from it.
        assertTrue(shown.getStringArrayListExtra("resultele").get(0).matches("420[123]"));
    }

    @Test
    public void msScanOverSerialIsShownAndSaved() throws Exception {
        // The screen looks up the bonded classic scanner by the name saved under "mscan".
        BluetoothDevice device = TestSupport.bondedDevice("mScan-7");
        app.getSharedPreferences("setting", 0).edit().putString("mscan", "mScan-7").putInt("numscn", 300).commit();
        // listname is echoed in the result heading as "mScan: Group 1"; libid "1" selects the
        // lists whose patterns the result may contain.
        Intent intent = new Intent(app, MSScan.class).putExtra("modescn", 0).putExtra("libid", "1").putExtra("listname", "Group 1");
        MSScan scan = Robolectric.buildActivity(MSScan.class, intent).setup().get();
        // Bytes written to this feeder are what the app reads from the scanner's socket.
        OutputStream scanner = shadowOf(TestSupport.socket(device)).getInputStreamFeeder();
        TextView status = scan.findViewById(R.id.status);
        waitUntil(() -> { // the scanner shows green until the scan listens, 3 s after connecting
            if (status.getText().toString().equals("Scanning")) {
                return true;
            }
            // Go is resent on every poll because the scanner is not listening yet; once the status
            // reads "Scanning", the sending stops.
            write(scanner, "G\r");
            return false;
        });
        waitUntil(() -> status.getText().toString().equals("Please wait"));
        // The second go, sent only after the pre-scan has finished, triggers the actual scan.
        write(scanner, "G\r");

        Intent shown = waitForScreen(MSScanResult.class.getName());
        ArrayList<String> elements = shown.getStringArrayListExtra("resultele");
        assertTrue(elements.get(0).matches("110[1-4]|120[1-3]")); // lists 11 and 12; list 13 is type 2
        MSScanResult result = Robolectric.buildActivity(MSScanResult.class, shown).setup().get();
        assertEquals("mScan: Group 1", text(result, R.id.heading));
        assertRow(result, 0, "Pattern " + elements.get(0).substring(0, 2) + "-" + elements.get(0).charAt(3), "100%");
        // Saving asks for a name in a dialog, and answer fills it in and accepts.
        result.findViewById(R.id.imageButton2).performClick();
        answer("Anna 1");

        // The saved scan is a presets row of type 'SCN' with the scan count as text in pre_scan
        // and "0" in temp1. It has one presetpat row per result element, joined by pre_id, holding
        // the percentage without its % sign.
        try (SysDbPreset helper = new SysDbPreset(app); SQLiteDatabase db = helper.getReadableDatabase();
             Cursor preset = db.rawQuery("SELECT pre_id, pre_scan, temp1 FROM presets WHERE pre_type = 'SCN' AND pre_name = 'Anna 1'", null)) {
            assertTrue(preset.moveToFirst());
            assertEquals("300", preset.getString(1));
            assertEquals("0", preset.getString(2));
            try (Cursor rows = db.rawQuery("SELECT prepat_patid, prepat_scan FROM presetpat WHERE pre_id = ?", new String[]{preset.getString(0)})) {
                assertEquals(elements.size(), rows.getCount());
                rows.moveToFirst();
                assertEquals(elements.get(0), rows.getString(0));
                assertEquals("100", rows.getString(1));
            }
        }
    }

    @Test
    public void msHistoryReportsAndDeletesASavedScan() throws Exception {
        // The result is built by hand: two elements whose indexkey percentages 100 and 80 pair
        // with them by position. The report later shows them as "Pattern 11-1 100%" and "Pattern
        // 11-2 80%", with totalsc 500 as "Scans: 500".
        Intent scanned = new Intent(app, MSScanResult.class).putExtra("totalsc", 500L).putExtra("listname", "Group 1")
                .putStringArrayListExtra("resultele", new ArrayList<>(Arrays.asList("1101", "1102"))).putExtra("indexkey", new long[]{100, 80});
        Robolectric.buildActivity(MSScanResult.class, scanned).setup().get().findViewById(R.id.imageButton2).performClick();
        answer("Anna 1");

        // History lists the one scan just saved, under the name given.
        MSHistory history = Robolectric.buildActivity(MSHistory.class).setup().get();
        ListView list = history.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Anna 1", rowText(list, 0, R.id.list));
        ((EditText) history.findViewById(R.id.editsearch)).setText("anna"); // the scan found by search is selected
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0); // selection mode
        // A fresh row view from the adapter is used to tick the first row's checkbox while
        // selection mode is on.
        list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox).performClick();
        history.findViewById(R.id.playbtn).performClick(); // report
        // The report screen is built from the intent the history started. It then opens a chooser
        // wrapping an ACTION_SEND intent, whose text is checked.
        Robolectric.buildActivity(MSEmailReport.class, waitForScreen(MSEmailReport.class.getName())).setup();
        Intent mail = waitForScreen(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Anna 1\n") && body.contains("Group 1\nScans: 500\nPattern 11-1 100%\nPattern 11-2 80%\n"));

        // A plain click opens the item menu, where index 2 deletes. After confirming, the list is
        // empty and the presetpat rows for both elements are gone too.
        list.performItemClick(null, 0, 0);
        pick(2); // delete
        confirm();
        assertEquals(0, list.getAdapter().getCount());
        try (Cursor rows = presets("SELECT * FROM presetpat WHERE prepat_patid IN ('1101', '1102')")) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void psiPresetFoundBySearchIsPlayedAndReported() throws Exception {
        // Registering en3 to en5 with a 1000 ms duration and no preparation delay lets each
        // idle(1000) below carry playback to the next sound.
        File sounds = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC + "/psisounden/");
        for (String sound : new String[]{"3", "4", "5"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(sounds, "en" + sound + ".mp3").getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        PSIPreset presets = Robolectric.buildActivity(PSIPreset.class).setup().get();
        ListView list = presets.findViewById(R.id.listview);
        // The copied database holds three PSI presets, and the search text narrows the list to the
        // single match.
        assertEquals(3, list.getAdapter().getCount());
        ((EditText) presets.findViewById(R.id.editsearch)).setText("preset 2");
        assertEquals(1, list.getAdapter().getCount());
        // the preset found can be selected too; a second long press ends the selection
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // populateItems builds the child views, so getChildAt(0) exists to check the checkbox.
        shadowOf(list).populateItems();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.checkBox).getVisibility());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // With selection ended, a click opens the item menu instead of ticking the row.
        list.performItemClick(null, 0, 0);
        pick(0); // play
        Intent play = waitForScreen(PSIPlay.class.getName());
        // The id of the preset found by search is passed to the player.
        assertEquals("2", play.getStringExtra("presetid"));

        PSIPlay player = Robolectric.buildActivity(PSIPlay.class, play).setup().get();
        assertEquals("PSI Preset 2", text(player, R.id.prenames));
        for (String sound : new String[]{"3", "4", "5", "3"}) { // one after another, then again
            assertEquals(sound, text(player, R.id.showplayname));
            // Each pause runs one sound's full 1000 ms, so the next one is showing; after "5" the
            // sequence starts over at "3".
            idle(1000);
        }

        // Back on the preset list, the same row's menu item 1 opens the report.
        list.performItemClick(null, 0, 0);
        pick(1); // report
        Robolectric.buildActivity(PSIEmailReport.class, waitForScreen(PSIEmailReport.class.getName())).setup();
        Intent mail = waitForScreen(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        // The report is the preset name, a date-and-time line, the sound list, each sound on its
        // own line, and a final blank line.
        assertEquals("PSI Preset 2\n01-01-2024 00:00\nSounds 3, 4, 5\n3\n4\n5\n\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The device's one characteristic, as SysBluetoothLeService finds it on discovery. */
    private static BluetoothGattCharacteristic scannerLight(BluetoothGatt gatt) {
        // Builds the service with SysBluetoothLeService's own UUIDs, so the screen's discovery
        // matches it.
        BluetoothGattService service = new BluetoothGattService(SysBluetoothLeService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic light = new BluetoothGattCharacteristic(SysBluetoothLeService.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The client configuration descriptor is where enabling notifications is written.
        // allowCharacteristicNotification then lets that request succeed, so notifications reach
        // the screen's callback.
        light.addDescriptor(new BluetoothGattDescriptor(SysBluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(light);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(light);
        return light;
    }

    /**
     * Flushes so the app's reader sees the bytes at once. A checked IOException is rethrown as an
     * AssertionError, so callers, lambdas included, need no throws clause and a failed write fails
     * the test.
     */
    private static void write(OutputStream scanner, String line) {
        try {
            scanner.write(line.getBytes());
            scanner.flush();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Checks one row of the screen's list: its name in R.id.list and its percentage in R.id.num.
     */
    private static void assertRow(android.app.Activity screen, int position, String name, String percent) {
        ListView list = screen.findViewById(R.id.listview);
        assertEquals(name, rowText(list, position, R.id.list));
        assertEquals(percent, rowText(list, position, R.id.num));
    }
}

/*
 * Drives the multi-scan screens and the shared online preset screens through Robolectric on copied
 * databases. The multi-scan tests follow each chain from selection to scan, result and save,
 * building each next screen from the intent the one before started. They end each pass by writing
 * "G\r" to a bonded scanner's socket, then check the presets, presetpat and temp_presets tables.
 * The online tests post to the server, browse an ExpandableListView grouped by owner, and check
 * download counts, popups and toasts; the last test does this with no server reachable. Helpers
 * find rows by their shown text and read one column from a cursor.
 */
package com.nortatra.mandalastar;

import static com.nortatra.mandalastar.TestSupport.confirm;
import static com.nortatra.mandalastar.TestSupport.idle;
import static com.nortatra.mandalastar.TestSupport.next;
import static com.nortatra.mandalastar.TestSupport.nextScreen;
import static com.nortatra.mandalastar.TestSupport.pick;
import static com.nortatra.mandalastar.TestSupport.presets;
import static com.nortatra.mandalastar.TestSupport.rowText;
import static com.nortatra.mandalastar.TestSupport.text;
import static com.nortatra.mandalastar.TestSupport.waitForScreen;
import static com.nortatra.mandalastar.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Multi-scans (P14-P20, P30) and shared online presets (P28, P29). */
@RunWith(RobolectricTestRunner.class)
public class MultiScanOnlineTest {
    /**
     * The name under which the scanner is bonded and stored in "mscan".
     */
    private static final String SCANNER = "Scanner";
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences setting = app.getSharedPreferences("setting", Context.MODE_PRIVATE);

    @Test
    public void multiScanChoiceStartsTheScanOfTheCheckedLibraries() {
        // The copied databases hold libraries 11 and 12, which the selection screens list.
        TestSupport.copyDatabases();
        setting.edit().putString("mscan", SCANNER).commit();
        P2Main main = Robolectric.buildActivity(P2Main.class).setup().get();
        // The tool5 button starts P14; nextScreen gives the screen main started.
        main.findViewById(R.id.tool5).performClick();
        P14MScanSelect select = nextScreen(main, P14MScanSelect.class);
        // Runs posted work so the list is filled before its rows are counted.
        idle(0);
        ListView list = select.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("AS-Library 12", rowText(list, 1, R.id.listname));

        // With nothing checked, the start button only toasts and the screen stays open.
        select.findViewById(R.id.imageButton3).performClick();
        assertEquals(app.getString(R.string.plzselectitem), ShadowToast.getTextOfLatestToast());
        assertFalse(select.isFinishing());

        // getChildAt needs laid-out rows, which setup() has given the list.
        list.getChildAt(1).findViewById(R.id.chktoscan).performClick();
        select.findViewById(R.id.imageButton3).performClick();
        // The scan receives devtype 1 and only the checked library id, "12".
        Intent scan = next(select, P18MultipleScan.class);
        assertEquals(1, scan.getIntExtra("devtype", 0));
        assertArrayEquals(new String[]{"12"}, scan.getStringArrayExtra("multilist"));
    }

    @Test
    public void combinedScanShowsTheResultAndSavesItAsAPreset() throws Exception {
        TestSupport.copyDatabases();
        BluetoothSocket scanner = scanner();
        P14MScanSelect select = Robolectric.buildActivity(P14MScanSelect.class, fromMain()).setup().get();
        idle(0);
        // With all selected, combine pools every pattern id of both libraries: four from 11, then
        // three from 12.
        select.findViewById(R.id.selectall).performClick();
        select.findViewById(R.id.imageButton2).performClick();
        Intent combine = shadowOf(select).getNextStartedActivity();
        List<String> pool = Arrays.asList(combine.getStringArrayExtra("combielement"));
        assertEquals(Arrays.asList("1101", "1102", "1103", "1104", "1201", "1202", "1203"), pool);

        P15CombineScan scan = Robolectric.buildActivity(P15CombineScan.class, combine).setup().get();
        scanOnce(scanner);
        Intent result = waitForScreen(P16CombineScanResult.class.getName());
        // 639 draws over the 7 patterns of both libraries: every pattern is listed with its count, highest first
        String[] ransf = result.getStringArrayExtra("ransf");
        String[] ranidex = result.getStringArrayExtra("ranidex");
        // The "i" extra is 640, the scan count the result screen shows, while the seven counts in
        // ranidex sum to 639.
        assertEquals(640, result.getIntExtra("i", 0));
        assertEquals(7, ransf.length);
        assertTrue(pool.containsAll(Arrays.asList(ransf)));
        assertEquals(639, sum(ranidex));

        P16CombineScanResult shown = Robolectric.buildActivity(P16CombineScanResult.class, result).setup().get();
        ListView rows = shown.findViewById(R.id.listview);
        assertEquals(7, rows.getAdapter().getCount());
        assertEquals(app.getString(R.string.scantime) + " 640", ((TextView) shown.findViewById(R.id.scantime)).getText().toString());
        View top = rows.getAdapter().getView(0, null, rows);
        // The label comes from the id: for "1101", substring(0, 2) gives 11 and substring(3) gives
        // 1, so "Pattern 11-1".
        assertEquals("Pattern " + ransf[0].substring(0, 2) + "-" + ransf[0].substring(3), text(top, R.id.list));
        assertEquals(ranidex[0], text(top, R.id.num));

        // Save first asks for a choice; the screen finishes only after pick(1).
        shown.findViewById(R.id.imageButton4).performClick();
        Intent saveIntent = shadowOf(shown).getNextStartedActivity();
        P17MScanResultSaveCombine save = Robolectric.buildActivity(P17MScanResultSaveCombine.class, saveIntent).setup().get();
        idle(0);
        ((EditText) save.findViewById(R.id.elementcre)).setText("Two libraries");
        save.findViewById(R.id.selectall).performClick();
        save.findViewById(R.id.imageButton2).performClick();
        // the screen stays while the user chooses: a finishing screen takes its dialog with it on a device
        assertFalse(save.isFinishing());
        pick(1);
        assertTrue(save.isFinishing());

        // The saved preset has pre_type "1", pre_scan "1", the intent's date and a null temp1, and
        // its patterns are in ransf order.
        try (Cursor c = presets("SELECT pre_id, pre_type, pre_scan, pre_date, temp1 FROM presets WHERE pre_name = ?", "Two libraries")) {
            assertTrue(c.moveToFirst());
            assertEquals("1", c.getString(1));
            assertEquals("1", c.getString(2));
            assertEquals(saveIntent.getStringExtra("date"), c.getString(3));
            assertNull(c.getString(4));
            assertEquals(Arrays.asList(ransf), column(presets("SELECT prepat_patid FROM presetpat WHERE pre_id = ?", c.getString(0))));
        }
    }

    @Test
    public void multipleScanSavesOneLibraryResultThenAllTheOthers() throws Exception {
        TestSupport.copyDatabases();
        setting.edit().putString("userinfo", "1").commit();
        BluetoothSocket scanner = scanner();
        // The intent P14 would send for libraries 11 and 12.
        Intent fromSelect = new Intent(app, P18MultipleScan.class).putExtra("devtype", 1).putExtra("multilist", new String[]{"11", "12"});
        P18MultipleScan scan = Robolectric.buildActivity(P18MultipleScan.class, fromSelect).setup().get();
        TextView heading = scan.findViewById(R.id.headscanning);
        // The first green ends library 11's pass; when the heading shows Library 12, a second
        // green ends its pass.
        scanOnce(scanner);
        waitUntil(() -> "Library 12".contentEquals(heading.getText()));
        shadowOf(scanner).getInputStreamFeeder().write("G\r".getBytes());
        Intent resultIntent = waitForScreen(P19MultiScanResult.class.getName());

        // one result per library: its draws, all its patterns with their counts, not saved yet
        try (Cursor c = presets("SELECT pre_id, pre_name, pre_total, pre_savestat FROM temp_presets ORDER BY pre_id")) {
            for (String lib : new String[]{"11", "12"}) {
                assertTrue(c.moveToNext());
                assertEquals("Library " + lib, c.getString(1));
                assertEquals("640", c.getString(2));
                assertEquals("Unsave", c.getString(3));
                List<String> ids = column(presets("SELECT prepat_patid FROM temp_presetpat WHERE pre_id = ?", c.getString(0)));
                assertEquals(lib.equals("11") ? 4 : 3, ids.size());
                assertEquals(639, sum(column(presets("SELECT prepat_scan FROM temp_presetpat WHERE pre_id = ?", c.getString(0))).toArray(new String[0])));
            }
        }

        // The results screen is paused while the save screen runs and resumed afterwards, which
        // reloads each row's Saved or Unsave status.
        ActivityController<P19MultiScanResult> results = Robolectric.buildActivity(P19MultiScanResult.class, resultIntent).setup();
        ListView rows = results.get().findViewById(R.id.listview);
        shadowOf(rows).performItemClick(0);
        Intent one = next(results.get(), P20MultiScanResultSave.class);
        assertEquals(640, one.getIntExtra("pre_total", 0));
        results.pause();
        P20MultiScanResultSave save = Robolectric.buildActivity(P20MultiScanResultSave.class, one).setup().get();
        assertEquals("Library 11", ((EditText) save.findViewById(R.id.elementcre)).getText().toString());
        save.findViewById(R.id.selectall).performClick();
        save.findViewById(R.id.imageButton2).performClick();
        // In the save choice, pick(0) stores temp1 "1"; pick(1) in the save-all screen stores a
        // null temp1, as the query below shows.
        pick(0);
        assertTrue(save.isFinishing());
        results.resume();
        assertEquals("Saved", rowText(rows, 0, R.id.num));
        assertEquals("Unsave", rowText(rows, 1, R.id.num));

        results.get().findViewById(R.id.imageButton4).performClick();
        Intent all = shadowOf(results.get()).getNextStartedActivity();
        results.pause();
        P30MultiScanResultALLSave saveAll = Robolectric.buildActivity(P30MultiScanResultALLSave.class, all).setup().get();
        ListView left = saveAll.findViewById(R.id.listview);
        // Save-all lists only the results that are not saved yet: here the one of library 12.
        assertEquals(1, left.getAdapter().getCount());
        saveAll.findViewById(R.id.imageButton2).performClick();
        pick(1);
        assertTrue(saveAll.isFinishing());
        results.resume();
        assertEquals("Saved", rowText(rows, 1, R.id.num));

        // Both libraries end up saved as type "1" presets with pre_scan "1"; only their temp1
        // differs, by the choice made.
        try (Cursor c = presets("SELECT pre_id, pre_name, pre_scan, temp1 FROM presets WHERE pre_type = '1' ORDER BY pre_id")) {
            assertTrue(c.moveToNext());
            assertEquals(Arrays.asList("Library 11", "1", "1"), Arrays.asList(c.getString(1), c.getString(2), c.getString(3)));
            assertEquals(4, column(presets("SELECT prepat_patid FROM presetpat WHERE pre_id = ?", c.getString(0))).size());
            assertTrue(c.moveToNext());
            assertEquals(Arrays.asList("Library 12", "1", null), Arrays.asList(c.getString(1), c.getString(2), c.getString(3)));
            assertFalse(column(presets("SELECT prepat_patid FROM presetpat WHERE pre_id = ?", c.getString(0))).isEmpty());
            assertFalse(c.moveToNext());
        }
    }

    @Test
    public void aSharedPresetIsBrowsedAndDownloaded() throws Exception {
        TestSupport.useServer();
        TestSupport.copyDatabases();
        // another user's device shares a preset
        JSONObject share = new JSONObject().put("servercode", "other-user").put("servername", "Grace")
                .put("presetname", "Evening walk").put("presetdes", "Two slow steps").put("devtype", "1")
                .put("juppatid", "[\"1101\",\"1201\"]").put("juppatlaser", "[\"2\",\"4\"]")
                .put("juppatmin", "[\"0\",\"1\"]").put("juppatsec", "[\"30\",\"0\"]");
        // The server confirms an added preset with confirmvalue "1".
        assertEquals("{\"confirmvalue\":\"1\"}", SysRequestHandler.sendPost("https://www.app-server.example/mandalastar/onlineaddpreset.php", share));

        P28OnlinePreset online = Robolectric.buildActivity(P28OnlinePreset.class, new Intent(app, P28OnlinePreset.class).putExtra("devtype", 1)).setup().get();
        ExpandableListView list = online.findViewById(R.id.listview);
        int[] at = child(list, "Grace", "Evening walk");
        // The download count starts at 0; child() finds the preset by owner and name.
        assertEquals(app.getString(R.string.downloadtop) + " 0", childText(list, at, R.id.download));
        list.expandGroup(at[0]);
        // The group must be expanded before a child has a flat position to click.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at[0], at[1])), 0);

        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Evening walk", text(popup, R.id.txtView));
        ListView patterns = popup.findViewById(R.id.listview5);
        View first = patterns.getAdapter().getView(0, null, patterns);
        // Pattern 1101 with 0 min and 30 s is shown as "Pattern 11-1" and "0 : 30".
        assertEquals(Arrays.asList("Pattern 11-1", "0 : 30"), Arrays.asList(text(first, R.id.list), text(first, R.id.num)));
        popup.findViewById(R.id.btn_download_popup).performClick();

        try (Cursor c = presets("SELECT pre_id, pre_type, pre_scan, pre_des FROM presets WHERE pre_name = ?", "Evening walk")) {
            assertTrue(c.moveToFirst());
            // A downloaded preset gets pre_scan "0" and keeps its description; its laser, minutes
            // and seconds are kept per pattern.
            assertEquals(Arrays.asList("1", "0", "Two slow steps"), Arrays.asList(c.getString(1), c.getString(2), c.getString(3)));
            assertEquals(Arrays.asList("1101|2|0|30", "1201|4|1|0"), column(presets(
                    "SELECT prepat_patid || '|' || prepat_laser || '|' || prepat_min || '|' || prepat_sec FROM presetpat WHERE pre_id = ?", c.getString(0))));
        }
        // After the download the screen starts itself again, and the count reads 1.
        P28OnlinePreset reloaded = nextScreen(online, P28OnlinePreset.class);
        ExpandableListView again = reloaded.findViewById(R.id.listview);
        assertEquals(app.getString(R.string.downloadtop) + " 1", childText(again, child(again, "Grace", "Evening walk"), R.id.download));
    }

    @Test
    public void myPresetIsSharedViewedAndDeleted() throws Exception {
        TestSupport.useServer();
        TestSupport.copyDatabases();
        // last_insert_rowid() ties the pattern row to the preset inserted just before it;
        // try-with-resources closes the database.
        try (SQLiteDatabase db = new SysDbPreset(app).getWritableDatabase()) {
            db.execSQL("INSERT INTO presets (pre_type, pre_scan, pre_name, pre_des, pre_date) VALUES ('1', '0', 'Morning set', 'Bright start', '01-02-2024 08:00')");
            db.execSQL("INSERT INTO presetpat (pre_id, prepat_patid, prepat_laser, prepat_scan, prepat_min, prepat_sec) "
                    + "VALUES (last_insert_rowid(), '1102', '3', '0', '2', '15')");
        }
        P28OnlinePreset online = Robolectric.buildActivity(P28OnlinePreset.class, new Intent(app, P28OnlinePreset.class).putExtra("devtype", 1)).setup().get();
        online.findViewById(R.id.imageButton1).performClick();
        P29OnlinePresetMyShared mine = nextScreen(online, P29OnlinePresetMyShared.class);
        // The preset is not on the server yet, so no row shows it.
        assertEquals(-1, row(mine, "Morning set"));

        // share it
        mine.findViewById(R.id.imageButton1).performClick();
        // The share dialog lists local preset names; tapping one uploads it, and the screen starts
        // itself again.
        AlertDialog local = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(local).clickOnItem(Arrays.asList(shadowOf(local).getItems()).indexOf("Morning set"));
        assertEquals("Morning set " + app.getString(R.string.isupload), ShadowToast.getTextOfLatestToast());
        mine = nextScreen(mine, P29OnlinePresetMyShared.class);
        ListView list = mine.findViewById(R.id.listview);
        int at = row(mine, "Morning set");
        // A freshly shared preset shows "DL: 0".
        assertEquals("DL: 0", rowText(list, at, R.id.num));

        // view it
        shadowOf(list).performItemClick(at);
        pick(0);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Bright start", text(popup, R.id.txtView2));
        ListView patterns = popup.findViewById(R.id.listview5);
        View first = patterns.getAdapter().getView(0, null, patterns);
        assertEquals(Arrays.asList("Pattern 11-2", "2 : 15"), Arrays.asList(text(first, R.id.list), text(first, R.id.num)));
        // The owner's own preset has no download button.
        assertEquals(View.GONE, popup.findViewById(R.id.btn_download_popup).getVisibility());

        // delete it
        shadowOf(list).performItemClick(at);
        pick(1);
        confirm();
        assertEquals("Morning set " + app.getString(R.string.isdelete), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, row(nextScreen(mine, P29OnlinePresetMyShared.class), "Morning set"));
    }

    @Test
    public void onlinePresetsTellTheServerIsUnreachableAndStayOpen() throws Exception {
        // With no server, both screens toast that they cannot connect and show empty lists, but
        // stay open.
        TestSupport.useNoServer();
        TestSupport.copyDatabases();
        P28OnlinePreset online = Robolectric.buildActivity(P28OnlinePreset.class, new Intent(app, P28OnlinePreset.class).putExtra("devtype", 1)).setup().get();
        assertEquals(app.getString(R.string.cannotconnecttoserver), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ExpandableListView) online.findViewById(R.id.listview)).getExpandableListAdapter().getGroupCount());
        online.findViewById(R.id.imageButton1).performClick();
        P29OnlinePresetMyShared mine = nextScreen(online, P29OnlinePresetMyShared.class);
        assertEquals(app.getString(R.string.cannotconnecttoserver), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) mine.findViewById(R.id.listview)).getAdapter().getCount());
    }

    /** The scanner of the mscan setting, bonded as the user paired it; its RFCOMM socket. */
    private BluetoothSocket scanner() throws Exception {
        // The setting is written before the socket is set up, so the screens find the scanner by
        // this name.
        setting.edit().putString("mscan", SCANNER).commit();
        return TestSupport.socket(TestSupport.bondedDevice(SCANNER));
    }

    /** Waits for the scan screen to connect and listen, then the scanner turns green once. */
    private static void scanOnce(BluetoothSocket scanner) throws Exception {
        // Waits for the connecting dialog to close, lets 3 s of looper time pass so the screen is
        // listening, then sends one green.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        idle(3000);
        shadowOf(scanner).getInputStreamFeeder().write("G\r".getBytes());
    }

    /** What P2Main sends P14 with the bundled libraries. */
    private Intent fromMain() {
        return new Intent(app, P14MScanSelect.class).putExtra("devtype", 1)
                .putExtra("listselectid", new String[]{"11", "12"})
                .putExtra("listselectname", new String[]{"AS-Library 11", "AS-Library 12"});
    }

    /** The group of that owner and the child of that preset name. */
    private static int[] child(ExpandableListView list, String owner, String name) {
        // Scans every group whose label is the owner and compares each child's R.id.list text; it
        // throws if nothing matches.
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (owner.equals(adapter.getGroup(g))) {
                for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                    if (name.equals(childText(list, new int[]{g, c}, R.id.list))) {
                        return new int[]{g, c};
                    }
                }
            }
        }
        throw new AssertionError(name + " of " + owner + " is not listed");
    }

    private static String childText(ExpandableListView list, int[] at, int id) {
        // Builds a fresh child view from the adapter, so the group need not be expanded.
        return text(list.getExpandableListAdapter().getChildView(at[0], at[1], false, null, list), id);
    }

    /** The row of P29's list that shows that preset name, or -1. */
    private static int row(P29OnlinePresetMyShared mine, String name) {
        // Compares each row's R.id.list text with the name; the first match wins.
        ListView list = mine.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(rowText(list, i, R.id.list))) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> column(Cursor c) {
        List<String> values = new ArrayList<>();
        // Closes the cursor it is given, even when reading fails.
        try (Cursor rows = c) {
            while (rows.moveToNext()) {
                values.add(rows.getString(0));
            }
        }
        return values;
    }

    private static int sum(String[] counts) {
        int total = 0;
        for (String count : counts) {
            // Any entry that is not an integer throws NumberFormatException.
            total += Integer.parseInt(count);
        }
        return total;
    }
}

/*
 * Runs a two-pass random tally driven by status characters sent from a Bluetooth LE device, then
 * opens WDScanResult with the winners. In mode 0 it loads the unlocked libraries, tallies random
 * library picks on a single worker thread, and keeps the libraries scoring at least 70% of the
 * spread. It then loads their patterns and runs a second tally over those elements. When modescn
 * is non-zero, the patterns of the libraries named in the launch intent are used directly and only
 * the element pass runs. The BLE receiver flips scanstatus, which the worker loops poll, and
 * counter and mapall carry state between the passes.
 */
package com.nortatra.mandalastar;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class WDScanBLE extends AppCompatActivity {

	/**
	 * numscn caps the number of picks per pass when scanoption is 0, and levelscan decides whether
	 * a 'B' status allows scanning.
	 */
	private int numscn, modescn, levelscan, scanoption;
	/**
	 * Incremented on the worker thread and read on the main thread; a value of 0 is what lets
	 * runfunc start a new pass.
	 */
	private volatile long counter  = 0;
	/**
	 * Hit count per picked id for the pass in progress; it is cleared between the library pass and
	 * the element pass.
	 */
	private final Map<String, Long> mapall = new HashMap<>();
	/**
	 * Polled by the worker loops; true means the device currently allows picks to be counted.
	 */
	private volatile boolean scanstatus = false;
	/**
	 * Makes sure a GATT disconnect broadcast calls finish only once.
	 */
	private boolean trickshut = false;
	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
	/**
	 * selectedElements holds pattern ids for the element pass, libforfirstscn holds library ids
	 * for the library pass, and lockgarr holds locked library ids read from preferences.
	 */
	private final ArrayList<String> selectedElements = new ArrayList<>(),
			libforfirstscn = new ArrayList<>(), lockgarr = new ArrayList<>();
	private ImageView gifImageView;
	private TextView status;
	private SecureRandom rand;
	/**
	 * Set after the library pass so the next run of runfunc starts the element pass instead of
	 * another library pass.
	 */
	private boolean secscan = false;
	private final ArrayList<String> libtoscn = new ArrayList<>();
	/**
	 * Set once results are being built; after that, status messages only clear scanstatus.
	 */
	private boolean finishing = false;
	private final ArrayList<String>  elementsmin = new ArrayList<>(), elementssec = new ArrayList<>();
	//ble
	private String blemscnaddr;
	private SysBluetoothLeService mBluetoothLeService;
	/**
	 * Once bound, it initializes the service and connects to the saved address, closing the screen
	 * if initialization fails or the address is not a valid Bluetooth address (the default "No
	 * device" never is).
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((SysBluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize())
				finish();
			if (isValidBluetoothAddress(blemscnaddr))
				mBluetoothLeService.connect(blemscnaddr);
			else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.setuodeve), Toast.LENGTH_LONG).show();
				finish();
			}
			mBluetoothLeService.setHighPriorityConnection();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};
	/**
	 * Turns service broadcasts into connection-state changes, and turns non-empty data payloads
	 * into UTF-8 status strings for runstat.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action))
				updateConnectionState(true);
			else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)){
				updateConnectionState(false);
				if (!trickshut) {
					trickshut = true;
					WDScanBLE.this.finish();
				}
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				byte[] byteArray = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				if (byteArray == null || byteArray.length == 0)
					return;
				final String data = new String(byteArray, StandardCharsets.UTF_8);
				runstat(data);
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent serviceIntent = new Intent(this, SysBackgroundService.class);
		startForegroundService(serviceIntent);
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MandalaStar:WakeLockTag");
		wakeLock.acquire();
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		//main code
		SharedPreferences prfs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		// numscn defaults to 640000 picks per pass, and blemscnaddr is the device address to
		// connect to.
		int language = prfs.getInt("language", 0);
		scanoption = prfs.getInt("scanoption", 0);
		levelscan = prfs.getInt("levelscan", 0);
		numscn = prfs.getInt("numscn", 640000);
		blemscnaddr = prfs.getString("blemscnaddr", "No device");
		String liblock = prfs.getString("liblock","0");
		// liblock is either "0" or a JSON array of locked library ids; if parsing fails partway,
		// the ids read so far stay in lockgarr.
		if (!liblock.equals("0")) {
			try {
				JSONArray jarray = new JSONArray(liblock);
				for (int i = 0; i < jarray.length(); i++) {
					String lockedLibId = jarray.getString(i);
					lockgarr.add(lockedLibId);
				}
			} catch (Exception e) { }
		}
		SysFunc.setLang(this, language);
		setContentView(R.layout.general_scanning);
		Intent warningIntent = getIntent();
		modescn = warningIntent.getIntExtra("modescn", 0);
		final ArrayList<String> libtoscn = warningIntent.getStringArrayListExtra("libtoscn");
		// Mode 0 gathers ids from the first column of rows whose second column is "1", skipping
		// ids in lockgarr when a lock list was saved.
		if (modescn == 0) {
			try (SysDbHelperLibrary databasehelper = new SysDbHelperLibrary(this)) {
				try (SQLiteDatabase database = databasehelper.getWritableDatabase();
					 Cursor cursor = database.rawQuery("SELECT * FROM library Where lib_type like '4'", null)) {
					if (cursor.moveToFirst()) {
						do {
							String returnedid = cursor.getString(0);
							String returnedtype = cursor.getString(1);
							if ("0".equals(liblock)) {
								if ("1".equals(returnedtype))
									libforfirstscn.add(returnedid);
							} else {
								if (!lockgarr.contains(returnedid))
									if ("1".equals(returnedtype))
										libforfirstscn.add(returnedid);
							}
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception e) { }
		} else {
			// This local list shadows the field of the same name, and requireNonNull throws if the
			// launch intent has no "libtoscn" extra.
			for (int i=0;i<Objects.requireNonNull(libtoscn).size();i++) {
				getelementtoscan(libtoscn.get(i));
			}
		}
		rand = new SecureRandom();
		//ui
		((TextView) findViewById(R.id.heading)).setText(getResources().getString(R.string.scanning) + ": " + getResources().getString(R.string.app_wand));
		status = findViewById(R.id.status);
		gifImageView = findViewById(R.id.scangif);
		Glide.with(this).asGif().load(R.drawable.loadingww).into(gifImageView);
		ImageButton button = findViewById(R.id.imageButton1);
		button.setOnClickListener(v -> finish());
		//ble
		Intent gattServiceIntent = new Intent(this, SysBluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}


	/**
	 * Appends the first column of every pattern row for the library to selectedElements; errors
	 * are swallowed, so a failing query adds nothing.
	 */
	private void getelementtoscan (String libid) {
		SysDbHelperLibrary databasehelper = new SysDbHelperLibrary(this);
		try (SQLiteDatabase database = databasehelper.getWritableDatabase();
			 Cursor cursor = database.rawQuery("SELECT * FROM pattern WHERE lib_id LIKE ?", new String[]{libid})) {
			 while (cursor != null && cursor.moveToNext()) {
				String returnedid = cursor.getString(0);
				selectedElements.add(returnedid);
			}
		} catch (Exception ignore) { }
	}

	private boolean isValidBluetoothAddress(String address) {
		return address != null && BluetoothAdapter.checkBluetoothAddress(address);
	}

	/**
	 * Only the first character counts: 'G' allows scanning, 'B' allows it only when levelscan is
	 * 0, 'R' pauses, and any other character is ignored.
	 */
	private void runstat(String status) {
		if (status == null || status.isEmpty())
			return;
		char statustype = status.charAt(0);
		if (!finishing) {
			if (statustype == 'G') {
				scanstatus = true;
				Glide.with(this).asGif().load(R.drawable.scngifgreen).into(gifImageView);
				runfunc();
			} else if (statustype == 'B') {
				scanstatus = levelscan == 0;
				Glide.with(this).asGif().load(R.drawable.scngifblue).into(gifImageView);
				runfunc();
			} else if (statustype == 'R') {
				scanstatus = false;
				Glide.with(this).asGif().load(R.drawable.scngifred).into(gifImageView);
				runfunc();
			}
		} else {
			scanstatus = false;
		}
	}

	/**
	 * A pass is started only while counter is 0, so repeated 'G' or 'B' messages during a pass do
	 * not start a second worker loop.
	 */
	private void runfunc() {
		if (scanstatus) {
			status.setText(getResources().getString(R.string.scanning));
			if (modescn == 0) {
				if (counter == 0) {
					if (secscan) {
						elementscan();
						SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.scanning));
					}
					else {
						autoscanning();
						SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.prescan));
					}
				}
			} else {
				if (counter == 0)
					elementscan();
			}
		} else {
			status.setText(getResources().getString(R.string.wait));
		}

	}

	private void updateConnectionState(final boolean isConnected) {
		runOnUiThread(() -> {
			if (isConnected) {
				if (mBluetoothLeService != null) {
					// Reads the characteristic two seconds after connecting; the second null check
					// covers the service being released during the delay.
					mainThreadHandler.postDelayed(() -> {
						if (mBluetoothLeService != null)
							mBluetoothLeService.readCustomCharacteristic();
					}, 2000);
				}
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_LONG).show();
				WDScanBLE.this.finish();
			}
		});
	}

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so broadcasts are handled only while the
		// screen is in the foreground.
		final IntentFilter filter = makeGattUpdateIntentFilter();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(mGattUpdateReceiver, filter, RECEIVER_NOT_EXPORTED);
		}
		else
			this.registerReceiver(mGattUpdateReceiver, filter);
		// Reconnects on return to the foreground; on the first resume the service is usually not
		// bound yet, so onServiceConnected makes the connection.
		if (mBluetoothLeService != null)
			mBluetoothLeService.connect(blemscnaddr);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		mainThreadHandler.removeCallbacksAndMessages(null);
		unbindService(mServiceConnection);
		mBluetoothLeService = null;
		// Interrupting the worker ends its loop, and the interrupt check afterwards stops it from
		// posting results to a destroyed screen.
		threadPoolExecutor.shutdownNow();
		//bg fg runner
		stopService(new Intent(this, SysBackgroundService.class));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		return super.onKeyDown(keyCode, event);
	}

	//action
	private void autoscanning() {
		// With scanoption 0 the loop keeps spinning while paused without counting, so a pass
		// always ends at numscn picks. Otherwise the pass ends at the first pause.
		threadPoolExecutor.execute(() -> {
			try {
				if (scanoption == 0) {
					while (counter < numscn && !Thread.currentThread().isInterrupted()) {
						if (scanstatus) {
							scanFuncLib();
							counter++;
						}
					}
				} else {
					while (scanstatus && !Thread.currentThread().isInterrupted()) {
						scanFuncLib();
						counter++;
					}
				}
			} catch (Exception ignore) { }
			// An empty id list makes nextInt(0) throw, which ends the loop early, and the update
			// then finds no results.
			if (!Thread.currentThread().isInterrupted()) {
				mainThreadHandler.post(this::updateafterscan);
			}
		});
	}

	/**
	 * Runs on the main thread after the library pass and picks the libraries for the element pass.
	 */
	private void updateafterscan() {
		//show top repeat, and check if it is more than 70%
		this.secscan = true;
		ArrayList<String> topkey = findmostrepeat(mapall);
		ArrayList<Long> topval = new ArrayList<>();
		for (String k:topkey)
			topval.add(mapall.get(k));
		mapall.clear();
		if (!topkey.isEmpty()) {
			// Counts are shifted by the smallest and scaled to the largest; for example, [50, 45,
			// 30] becomes [20, 15, 0], giving 100%, 75% and 0%, so the first two libraries are
			// kept. If all counts are equal, highest is 0 and every library gets 100%.
			long lowest = topval.get(topval.size() - 1);
			topval.replaceAll(integer -> integer - lowest);
			long highest = topval.get(0);
			for (int i=0;i<topval.size();i++) {
				long tpv = topval.get(i);
				long percent = highest != 0 ? (tpv * 100) / highest : 100;
				if (percent >= 70)
					libtoscn.add(topkey.get(i));
			}

			for (int i=0;i<libtoscn.size();i++) {
				getelementtoscan(libtoscn.get(i));
			}

			// Two seconds later it shows the paused state and resets counter, so the next 'G' or
			// 'B' starts the element pass.
			mainThreadHandler.postDelayed(() -> {
				runstat("R");
				counter = 0;
			}, 2000);
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
			WDScanBLE.this.finish();
		}
	}


	/**
	 * Picks one library uniformly at random and adds one to its count.
	 */
	private void scanFuncLib() {
		String rndm = libforfirstscn.get(rand.nextInt(libforfirstscn.size()));
		Long key = mapall.getOrDefault(rndm, 0L);
		key = (key != null ? key : 0) + 1;
		mapall.put(rndm, key);
	}

	/**
	 * Same loop rules as autoscanning, but it picks from selectedElements and ends in
	 * updateafterscanele.
	 */
	private void elementscan() {
		threadPoolExecutor.execute(() -> {
			try {
				if (scanoption == 0) {
					while (counter < numscn && !Thread.currentThread().isInterrupted()) {
						if (scanstatus) {
							scanFuncElement();
							counter++;
						}
					}
				} else {
					while (scanstatus && !Thread.currentThread().isInterrupted()) {
						scanFuncElement();
						counter++;
					}
				}
			} catch (Exception ignore) { }
			if (!Thread.currentThread().isInterrupted()) {
				mainThreadHandler.post(this::updateafterscanele);
			}
		});
	}

	private void updateafterscanele() {
		//show top repeat, and check if it is more than 70%
		this.finishing = true;
		status.setVisibility(View.GONE);
		Glide.with(this).asGif().load(R.drawable.loadingww).into(gifImageView);
		ArrayList<String> topkey = findmostrepeat(mapall);
		ArrayList<Long> topval = new ArrayList<>();
		ArrayList<Long> showval = new ArrayList<>();
		for (String k:topkey)
			topval.add(mapall.get(k));
		if (topval.isEmpty()) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_LONG).show();
			WDScanBLE.this.finish();
			return;
		}
		// Uses the same shift-and-scale as updateafterscan, but here the percentages are kept for
		// display.
		long lowest = topval.get(topval.size() - 1);
		topval.replaceAll(integer -> integer - lowest);
		long highest = topval.get(0);
		for (int i=0;i<topval.size();i++) {
			long tpv = topval.get(i);
			long percent = highest != 0 ? (tpv * 100) / highest : 100;
			if (percent >= 70)
				showval.add(percent);
		}
		// The shifted counts fall in descending order, so the kept percentages form a prefix and
		// trimming topkey keeps keys and percentages aligned.
		if (topkey.size() > showval.size()) {
			topkey = new ArrayList<>(topkey.subList(0, showval.size()));
		}
		long[] showvalarr = new long[showval.size()];
		for (int i = 0; i < showval.size(); i++) {
			showvalarr[i] = showval.get(i);
		}
		//get timer and convert
		for (int i = 0; i < topkey.size(); i++) {
			// Digit sum of the shifted count; for example, 987 sums to 24, giving 0 minutes and 24
			// seconds, while 15 sums to 6.
			String numberString = String.valueOf(topval.get(i)); // Convert the number to a string
			int sum = 0;
			for (int j = 0; j < numberString.length(); j++) {
				char digitChar = numberString.charAt(j); // Get each digit character
				sum += Character.getNumericValue(digitChar); // Add the numeric value of the digit to the sum
			}
			int min = sum / 60;
			int sec = sum % 60;
			elementsmin.add(String.valueOf(min));
			elementssec.add(String.valueOf(sec));
		}
		// Finishing first and then starting the result screen means the result screen replaces
		// this one; counter is passed as a long total.
		WDScanBLE.this.finish();
		Intent intent = new Intent(this, WDScanResult.class);
		intent.putExtra("totalsc", counter);
		intent.putStringArrayListExtra("resultele", topkey);
		intent.putExtra("indexkey", showvalarr);
		intent.putStringArrayListExtra("min", elementsmin);
		intent.putStringArrayListExtra("sec", elementssec);
		startActivity(intent);
	}

	private void scanFuncElement() {
		String rndm = selectedElements.get(rand.nextInt(selectedElements.size()));
		Long key = mapall.getOrDefault(rndm, 0L);
		key = (key != null ? key : 0) + 1;
		mapall.put(rndm, key);
	}

	/**
	 * Returns the keys from highest count to lowest by inserting them into a TreeMap ordered by
	 * the map's values.
	 */
	private ArrayList<String> findmostrepeat(Map<String, Long> map) {
		ValueComparator<String, Long> vc = new ValueComparator<>(map);
		TreeMap<String, Long> sortedMap = new TreeMap<>(vc);
		sortedMap.putAll(map);
		return new ArrayList<>(sortedMap.keySet());
	}

	private static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {
		Map<K, V> map;

		public ValueComparator(Map<K, V> map) {
			this.map = map;
		}

		/**
		 * Both keys must be in the map, or requireNonNull throws.
		 */
		public int compare(K keyA, K keyB) {
			V valueA = map.get(keyA);
			V valueB = map.get(keyB);
			// Keys whose hit counts are equal are ordered by key, so the TreeMap keeps every key.
			int byValue = Objects.requireNonNull(valueB).compareTo(valueA); // Compare values in descending order
			return byValue != 0 ? byValue : String.valueOf(keyA).compareTo(String.valueOf(keyB));
		}
	}
}

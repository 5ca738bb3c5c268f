/*
 * Lists the frequency patterns of one library for a Bluetooth wand and sends them to it as short
 * text commands. onCreate reads the settings, then datalisting fills the library list, picks the
 * library named in the intent and hands its id to listviewcre, which builds the pattern rows;
 * after that the link from newlink connects to the saved wand. Five on/off flags form the
 * five-digit code from creatcomdfunc, which is appended to every C, A and J command, while D
 * commands carry only a color. A long press opens menus to recolor a row from another library,
 * pick a color by hand, or upload the row into one of five slots on a background executor.
 */
package com.nortatra.mandalastar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

import yuku.ambilwarna.AmbilWarnaDialog;

public class WDLibraryG2 extends AppCompatActivity {
	/**
	 * Rows of the shown list, one map per pattern with the keys patid, patname, patfreq and
	 * patcolor. The list adapter, the click handlers and the color menus all read these rows by
	 * position, and the recolor paths also write to them.
	 */
	private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();
	/**
	 * Library ids and their display names are two parallel lists, so index i in one matches index
	 * i in the other. createpupuplib relies on this to map a dialog choice back to an id.
	 */
	private final ArrayList<String> myListop = new ArrayList<>();
	private final ArrayList<String> myListname = new ArrayList<>();
	/**
	 * Library ids read from the liblock JSON array. datalisting hides these ids when liblock is
	 * not "0".
	 */
	private final ArrayList<String> lockgarr = new ArrayList<>();
	/**
	 * A single worker thread, so slot uploads run one at a time in the order they were queued.
	 */
	private final ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
	private SysFunc.LoadingDialog loadingDialog;
	private ListView list_viewcate;
	private TextView showlib;
	private BluetoothSPP bt;
	private ImageButton imgButtonRed, imgButtonNIR, imgButtonVio, imgButtonUV, imgButtonAnt;
	private ImageView bluetoothstat;
	/**
	 * The five output flags hold 0 or 1 and start at 1, which matches the "C11111" sent after
	 * connecting. lang is the language index read from the settings.
	 */
	private int lang, rlaser = 1, nlaser = 1, vlaser = 1, uvled = 1, anten = 1;
	private String mwand, serverclass, slectlib, liblock;
	/**
	 * The row view tapped last. It is kept only so the next tap can clear its background.
	 */
	private View updateview;
	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	/**
	 * The freqlib lists hold the library ids and names offered by choosecolorlib, by index. The
	 * freqlist lists hold the pattern ids, names and colors offered by choosecolorlist.
	 */
	private final ArrayList<String> freqlibid = new ArrayList<>();
	private final ArrayList<String> freqlibname = new ArrayList<>();
	private final ArrayList<String> freqlistid = new ArrayList<>();
	private final ArrayList<String> freqlistname = new ArrayList<>();
	private final ArrayList<String> freqlistcolor = new ArrayList<>();
	/**
	 * Becomes true on the first row tap, so the GIF animation is started only once per activity.
	 */
	private boolean firsttouch = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ==== Start Background Service ====
		Intent serviceIntent = new Intent(this, SysBackgroundService.class);
		startForegroundService(serviceIntent);
		// ==== End Background Service ====
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The partial wake lock is acquired and then released at once, because isHeld is true
		// right after acquire.
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MandalaStar:WakeLockTag");
		wakeLock.acquire();
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		SharedPreferences setting = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		lang = setting.getInt("language", 0);
		serverclass = setting.getString("serverclass", "0");
		// liblock holds "0" when no lock list is stored, and otherwise a JSON array of library
		// ids.
		liblock = setting.getString("liblock", "0");
		String userinfo = setting.getString("userinfo", "0");
		mwand = setting.getString("mwand", "No device");
		if (!liblock.equals("0")) {
			// If parsing fails partway, the ids added before the error stay in lockgarr. This has
			// to finish before datalisting, which filters against lockgarr.
			try {
				JSONArray jsonArray = new JSONArray(liblock);
				for (int i = 0; i < jsonArray.length(); i++) {
					String getdigiid = jsonArray.getString(i);
					lockgarr.add(getdigiid);
				}
			} catch (Exception ignored) {
			}
		}
		SysFunc.setLang(this, lang);
		setContentView(R.layout.wand_libraryg2);
		Intent intent = getIntent();
		slectlib = intent.getStringExtra("seleclib");
		loadingDialog = new SysFunc.LoadingDialog(this);
		// Cancelling the loading dialog closes the whole activity, so the user cannot stay on this
		// screen without a connection.
		loadingDialog.setOnCancelListener(dialog -> finish());
		loadingDialog.showDialog();
		bluetoothstat = findViewById(R.id.statcon);
		TextView heading = findViewById(R.id.heading);
		heading.setText(getResources().getString(R.string.app_wand));
		list_viewcate = findViewById(R.id.listview);

		TextView user = findViewById(R.id.user);
		// The user name is shown only when it is non-empty. Any exception from the lookup leaves
		// the default text in place.
		try {
			String username = SysFunc.getusername(this, userinfo);
			if (username == null || username.isEmpty()) {
			} else {
				user.setText(username);
			}
		} catch (Exception e) {
		}

		showlib = findViewById(R.id.libraryshow);
		ImageButton changebtn = findViewById(R.id.changebtn);
		changebtn.setOnClickListener(v -> createpupuplib());
		// showlib and list_viewcate are looked up before this call, because datalisting writes to
		// both of them.
		datalisting();
		bt = newlink();
		// The service is set up and started before autoConnect is called with the saved wand name.
		// The listener is registered after that.
		bt.setupService();
		bt.startService(false);
		bt.autoConnect(mwand);
		bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
			// On connect, the icon changes and the loading dialog closes. One second later
			// "C11111" is sent, which switches all five outputs on to match the starting flags.
			public void onDeviceConnected(String name, String address) {
				bluetoothstat.setImageResource(R.drawable.connected);
				if (loadingDialog != null) {
					loadingDialog.dismissDialog();
				}
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(() -> bt.send("C11111"), 1000);
			}

			public void onDeviceDisconnected() {

			}

			// A failed connection shows a toast and closes the screen.
			public void onDeviceConnectionFailed() {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_SHORT).show();
				finish();
			}
		});

		ImageButton back = findViewById(R.id.btn2);
		back.setOnClickListener(v -> finish());
		imgButtonRed = findViewById(R.id.redbtn);
		imgButtonNIR = findViewById(R.id.nirbtn);
		imgButtonVio = findViewById(R.id.viobtn);
		imgButtonUV = findViewById(R.id.uvbtn);
		imgButtonAnt = findViewById(R.id.antbtn);
		// Each toggle flips its flag between 1 and 0 and swaps the icon. It then sends the full
		// state as "C" plus the five digits, for example "C01111" after the red button is turned
		// off. Both the NIR and the violet buttons use iconredlaserg as their off image.
		imgButtonRed.setOnClickListener(v -> {
			if (rlaser == 0) {
				rlaser = 1;
				imgButtonRed.setImageResource(R.drawable.iconredlaser);
			} else if (rlaser == 1) {
				rlaser = 0;
				imgButtonRed.setImageResource(R.drawable.iconredlaserg);
			}
			String commd = "C" + creatcomdfunc();
			bt.send(commd);
			// All five toggles share delaybutton, so one tap locks every toggle for a second.
			delaybutton();
		});
		imgButtonNIR.setOnClickListener(v -> {
			if (nlaser == 0) {
				nlaser = 1;
				imgButtonNIR.setImageResource(R.drawable.iconirlaser);
			} else if (nlaser == 1) {
				nlaser = 0;
				imgButtonNIR.setImageResource(R.drawable.iconredlaserg);
			}
			String commd = "C" + creatcomdfunc();
			bt.send(commd);
			delaybutton();
		});
		imgButtonVio.setOnClickListener(v -> {
			if (vlaser == 0) {
				vlaser = 1;
				imgButtonVio.setImageResource(R.drawable.iconviolaser);
			} else if (vlaser == 1) {
				vlaser = 0;
				imgButtonVio.setImageResource(R.drawable.iconredlaserg);
			}
			String commd = "C" + creatcomdfunc();
			bt.send(commd);
			delaybutton();
		});
		imgButtonUV.setOnClickListener(v -> {
			if (uvled == 0) {
				uvled = 1;
				imgButtonUV.setImageResource(R.drawable.iconuvc);
			} else if (uvled == 1) {
				uvled = 0;
				imgButtonUV.setImageResource(R.drawable.iconuvcg);
			}
			String commd = "C" + creatcomdfunc();
			bt.send(commd);
			delaybutton();
		});
		imgButtonAnt.setOnClickListener(v -> {
			if (anten == 0) {
				anten = 1;
				imgButtonAnt.setImageResource(R.drawable.iconant);
			} else if (anten == 1) {
				anten = 0;
				imgButtonAnt.setImageResource(R.drawable.iconantg);
			}
			String commd = "C" + creatcomdfunc();
			bt.send(commd);
			delaybutton();
		});
	}

	/** The wand's link: classic serial here; WDLibraryBLE gives the BLE one. */
	protected BluetoothSPP newlink() {
		return new BluetoothSPP(this);
	}

	/** The wand's five slots for the upload item; the older wand (WDLibraryG1) has none. */
	protected boolean hasslots() {
		return true;
	}

	private void createpupuplib() {
		// The dialog lists myListname by position, and the click handler maps the chosen index
		// back to myListop.
		final CharSequence[] items = myListname.toArray(new CharSequence[0]);
		AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
		TextView titleTextView = new TextView(this);
		titleTextView.setText(getResources().getString(R.string.lib));
		titleTextView.setPadding(20, 30, 20, 30); // Padding: left, top, right, bottom
		titleTextView.setTextSize(20); // Text size in sp
		titleTextView.setTypeface(null, Typeface.BOLD); // Bold text
		Drawable originalDrawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
		Bitmap originalBitmap = ((BitmapDrawable) originalDrawable).getBitmap();
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, 50, 50, true);
		BitmapDrawable newDrawable = new BitmapDrawable(getResources(), resizedBitmap);
		titleTextView.setCompoundDrawablesWithIntrinsicBounds(newDrawable, null, null, null); // Drawable on the left
		titleTextView.setCompoundDrawablePadding(10); // Space between icon and text
		titleTextView.setGravity(Gravity.CENTER_VERTICAL); // Vertical centering
		titleTextView.setBackgroundColor(Color.parseColor("#353943"));
		// The anonymous adapter only calls the default getView, so the rows show as plain
		// simple_list_item_1 text.
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, items) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				return view;
			}
		};

		alertdialog.setCustomTitle(titleTextView);
		alertdialog.setAdapter(adapter, (dialog, which) -> {
			// Choosing a library updates slectlib and the header label, then rebuilds the pattern
			// rows for that id.
			slectlib = myListop.get(which);
			showlib.setText(myListname.get(which));
			listviewcre(myListop.get(which));
		});
		alertdialog.show();
	}

	private void clearblu() {
		// "No device" is the default from the settings when no wand was saved, and in that case no
		// disconnect is done.
		if (!mwand.equals("No device")) {
			bt.disconnect();
			bt.stopService();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		clearblu();
		// shutdown accepts no new uploads, but a task that is already queued still runs and still
		// posts afbtsendfunc.
		threadPoolExecutor.shutdown();
		// ==== Stop Background Service ====
		Intent serviceIntent = new Intent(this, SysBackgroundService.class);
		stopService(serviceIntent);
		// ==== End Background Service ====
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Rebuilds elementlist from the pattern table for library id stat. It reads column 0 as the
	 * id, column 2 as the color, column 3 as the status and column 5 as the frequency, and keeps
	 * only rows whose status is "1". If the query throws, the rows collected so far are still
	 * shown.
	 */
	private void listviewcre(String stat) {
		elementlist.clear();
		ArrayList<String> data_id = new ArrayList<>();
		ArrayList<String> data_num = new ArrayList<>();
		ArrayList<String> data_minutes = new ArrayList<>();
		try (SysDbHelperLibrary dbHelper = new SysDbHelperLibrary(this);
			 SQLiteDatabase db = dbHelper.getWritableDatabase();
			 Cursor c = db.rawQuery("SELECT * FROM pattern Where lib_id like ?", new String[]{stat})) {
			c.moveToFirst();
			if (c.moveToFirst()) {
				do {
					String pattid = c.getString(0);
					String status = c.getString(3);
					String freq = c.getString(5);
					String color = c.getString(2);
					if (status.equals("1")) {
						data_id.add(pattid);
						data_num.add(freq);
						// A stored color of "0" means none is set, so a color is derived from the
						// frequency through SysFunc.frequencyToDynamicRGB.
						if (color.equals("0")) {
							color = SysFunc.frequencyToDynamicRGB(this, freq);
						}
						data_minutes.add(color);
					}
				} while (c.moveToNext());
			}
		} catch (Exception ignored) {
		}

		for (int i = 0; i < data_id.size(); i++) {
			String getbuddytype;
			HashMap<String, String> map = new HashMap<>();
			getbuddytype = SysFunc.getpatname(this, lang, data_id.get(i));
			map.put("patid", data_id.get(i));
			map.put("patname", getbuddytype);
			map.put("patfreq", data_num.get(i));
			map.put("patcolor", data_minutes.get(i));
			elementlist.add(map);
		}
		// getView sets both texts by hand: the name, and the frequency plus " Hz", for example
		// "528 Hz". Both texts are tinted with patcolor, so every patcolor value has to be a
		// string that Color.parseColor accepts, such as "#FF0000".
		ListAdapter adapter = new SimpleAdapter(this, elementlist, R.layout.item_lasernumber, new String[]{"patname", "patcolor"}, new int[]{R.id.list, R.id.num}) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_lasernumber, null);
				}
				final TextView num = convertView.findViewById(R.id.num);
				final TextView list = convertView.findViewById(R.id.list);
				list.setText(elementlist.get(position).get("patname"));
				num.setText(elementlist.get(position).get("patfreq") + " Hz");
				String patcolor = elementlist.get(position).get("patcolor");
				list.setTextColor(Color.parseColor(patcolor));
				num.setTextColor(Color.parseColor(patcolor));
				return convertView;
			}
		};
		list_viewcate.setAdapter(adapter);
		list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
			if (!firsttouch) {
				firsttouch = true;
				gifplay();
			}
			// Clears the background of the row tapped before, using 0, which is fully transparent.
			if (updateview != null) {
				updateview.setBackgroundColor(0);
			}
			updateview = view;
			String frequenc;
			String nu = elementlist.get(position).get("patfreq");
			// The tap command is "A" + frequency + "$" + color + "%" + flags + "?". Black is sent
			// as "F" instead of a hex value. For example, 528 Hz in red with all outputs on gives
			// "A528$#FF0000%11111?", and in black it gives "A528$F%11111?".
			if (elementlist.get(position).get("patcolor").equals("#000000")) {
				frequenc = "F";
			} else {
				frequenc = elementlist.get(position).get("patcolor");
			}
			String org = "A" + nu + "$" + frequenc + "%" + creatcomdfunc() + "?";
			bt.send(org);
		});
		list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
			String getbuddy = elementlist.get(position).get("patid");
			String title = elementlist.get(position).get("patname");
			String des = SysFunc.getpatdes(this, lang, getbuddy);
			// Patterns that have no description get the menu without the Description item.
			if (des == null || des.isEmpty()) {
				poopnodes(title, position);
			} else {
				poop(title, des, position);
			}
			// Returning true consumes the long press, so the normal item click does not also fire.
			return true;
		});
		list_viewcate.invalidateViews();
	}

	/**
	 * The digits are always in this order: red, NIR, violet, UV, antenna. With only uvled at 0,
	 * the result is "11101".
	 */
	private String creatcomdfunc() {
		String commid = "";
		commid = commid + rlaser;
		commid = commid + nlaser;
		commid = commid + vlaser;
		commid = commid + uvled;
		commid = commid + anten;
		return commid;
	}

	private void poop(String title, String description, int position) {
		final CharSequence[] items = new CharSequence[4];
		items[0] = "🛸 " + getResources().getString(R.string.description);
		items[1] = "🛸 " + getResources().getString(R.string.colorselection);
		items[2] = "🛸 " + getResources().getString(R.string.colorpicker);
		items[3] = "🛸 " + getResources().getString(R.string.uploadwand);
		AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
		TextView titleTextView = new TextView(this);
		titleTextView.setText(title);
		titleTextView.setPadding(20, 30, 20, 30); // Padding: left, top, right, bottom
		titleTextView.setTextSize(20); // Text size in sp
		titleTextView.setTypeface(null, Typeface.BOLD); // Bold text
		Drawable originalDrawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
		Bitmap originalBitmap = ((BitmapDrawable) originalDrawable).getBitmap();
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, 50, 50, true);
		BitmapDrawable newDrawable = new BitmapDrawable(getResources(), resizedBitmap);
		titleTextView.setCompoundDrawablesWithIntrinsicBounds(newDrawable, null, null, null); // Drawable on the left
		titleTextView.setCompoundDrawablePadding(10); // Space between icon and text
		titleTextView.setGravity(Gravity.CENTER_VERTICAL); // Vertical centering
		titleTextView.setBackgroundColor(Color.parseColor("#353943"));
		alertdialog.setCustomTitle(titleTextView);
		// When hasslots is false, copyOf keeps only the first three items and drops the upload
		// entry. Indices 0 to 2 still map to the same actions, and index 3 goes to addtoslot.
		alertdialog.setItems(hasslots() ? items : Arrays.copyOf(items, 3), (dialog, which) -> {
			if (which == 0) {
				initiatePopupWindow(title, description);
			} else if (which == 1) {
				choosecolorlib(title, position);
			} else if (which == 2) {
				openColorPickerDialog(position);
			} else {
				String nu = elementlist.get(position).get("patfreq");
				String frequenc = elementlist.get(position).get("patcolor");
				addtoslot(title, nu, frequenc);
			}
		});
		alertdialog.show();
	}

	private void poopnodes(String title, int position) {
		final CharSequence[] items = new CharSequence[3];
		items[0] = "🛸 " + getResources().getString(R.string.colorselection);
		items[1] = "🛸 " + getResources().getString(R.string.colorpicker);
		items[2] = "🛸 " + getResources().getString(R.string.uploadwand);
		AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
		TextView titleTextView = new TextView(this);
		titleTextView.setText(title);
		titleTextView.setPadding(20, 30, 20, 30); // Padding: left, top, right, bottom
		titleTextView.setTextSize(20); // Text size in sp
		titleTextView.setTypeface(null, Typeface.BOLD); // Bold text
		Drawable originalDrawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
		Bitmap originalBitmap = ((BitmapDrawable) originalDrawable).getBitmap();
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, 50, 50, true);
		BitmapDrawable newDrawable = new BitmapDrawable(getResources(), resizedBitmap);
		titleTextView.setCompoundDrawablesWithIntrinsicBounds(newDrawable, null, null, null); // Drawable on the left
		titleTextView.setCompoundDrawablePadding(10); // Space between icon and text
		titleTextView.setGravity(Gravity.CENTER_VERTICAL); // Vertical centering
		titleTextView.setBackgroundColor(Color.parseColor("#353943"));
		alertdialog.setCustomTitle(titleTextView);
		// This menu has no Description item, so each index is one lower than in poop. Without
		// slots, only the two color entries remain.
		alertdialog.setItems(hasslots() ? items : Arrays.copyOf(items, 2), (dialog, which) -> {
			if (which == 0) {
				choosecolorlib(title, position);
			} else if (which == 1) {
				openColorPickerDialog(position);
			} else {
				String nu = elementlist.get(position).get("patfreq");
				String frequenc = elementlist.get(position).get("patcolor");
				addtoslot(title, nu, frequenc);
			}
		});
		alertdialog.show();
	}

	private void addtoslot(String title, String freq, String color) {
		final CharSequence[] items = new CharSequence[5];
		items[0] = "🛸 " + getResources().getString(R.string.frequency) + " 1";
		items[1] = "🛸 " + getResources().getString(R.string.frequency) + " 2";
		items[2] = "🛸 " + getResources().getString(R.string.frequency) + " 3";
		items[3] = "🛸 " + getResources().getString(R.string.frequency) + " 4";
		items[4] = "🛸 " + getResources().getString(R.string.frequency) + " 5";
		AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
		TextView titleTextView = new TextView(this);
		titleTextView.setText(title);
		titleTextView.setPadding(20, 30, 20, 30); // Padding: left, top, right, bottom
		titleTextView.setTextSize(20); // Text size in sp
		titleTextView.setTypeface(null, Typeface.BOLD); // Bold text
		Drawable originalDrawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
		Bitmap originalBitmap = ((BitmapDrawable) originalDrawable).getBitmap();
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, 50, 50, true);
		BitmapDrawable newDrawable = new BitmapDrawable(getResources(), resizedBitmap);
		titleTextView.setCompoundDrawablesWithIntrinsicBounds(newDrawable, null, null, null); // Drawable on the left
		titleTextView.setCompoundDrawablePadding(10); // Space between icon and text
		titleTextView.setGravity(Gravity.CENTER_VERTICAL); // Vertical centering
		titleTextView.setBackgroundColor(Color.parseColor("#353943"));
		alertdialog.setCustomTitle(titleTextView);
		// The menu position 0 to 4 becomes slot number 1 to 5.
		alertdialog.setItems(items, (dialog, which) -> btsendfunc((which + 1), freq, color));
		alertdialog.show();
	}

	/**
	 * The loading dialog is shown on the UI thread, and then the send runs on the worker. The
	 * upload command is "J" + slot + frequency + "$" + color + "%" + flags + "?", for example
	 * "J2528$#FF0000%11111?" for slot 2. The color is sent as stored, with no "F" replacement for
	 * black.
	 */
	private void btsendfunc(int slot, String freq, String color) {
		loadingDialog.showDialog();
		threadPoolExecutor.execute(() -> {
			try {
				String confg = creatcomdfunc();
				String data = "J" + slot + freq + "$" + color + "%" + confg + "?";
				bt.send(data);
				// The two-second pause keeps the loading dialog up before completion is reported.
				// Any exception is ignored, and completion is still posted.
				Thread.sleep(2000);
			} catch (Exception ignored) {
			}
			// The dialog and the snackbar are UI work, so afbtsendfunc is posted back to the main
			// thread.
			mainThreadHandler.post(this::afbtsendfunc);
		});
	}

	private void afbtsendfunc() {
		if (loadingDialog != null) {
			loadingDialog.dismissDialog();
		}
		final View rootView = findViewById(android.R.id.content);
		SysFunc.showSnackbar(rootView, getResources().getString(R.string.uploadcomplete));
	}

	private void initiatePopupWindow(String headings, String txt) {
		int with = 0;
		int high = 0;
		// On API 30 and newer, the size is the window bounds minus the system bar insets. Older
		// versions use the display size.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
			Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
			with = windowMetrics.getBounds().width() - insets.left - insets.right;
			high = windowMetrics.getBounds().height() - insets.top - insets.bottom;
		} else {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			with = size.x;
			high = size.y;
		}
		try {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View popupwindow = inflater.inflate(R.layout.dialogpop_anouncement, (ViewGroup) findViewById(R.id.popup_element2));
			// The popup is 50 px smaller than the measured size in each direction, so 1080 by 2200
			// becomes 1030 by 2150. It is focusable, so it takes touches and back presses.
			PopupWindow popupWindow = new PopupWindow(popupwindow, (with - 50), (high - 50), true);
			popupWindow.showAtLocation(popupwindow, Gravity.CENTER, 0, 0);
			final TextView heading = popupwindow.findViewById(R.id.txtView);
			heading.setText(headings);
			final TextView text = popupwindow.findViewById(R.id.textshow);
			text.setText(txt);
			ImageButton btn_close_popup = popupwindow.findViewById(R.id.btn_close_popup);
			btn_close_popup.setOnClickListener(v -> {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			});
		} catch (Exception ignored) {
		}
	}

	/**
	 * Loads the libraries of lib_type '4', reading column 0 as the id and column 1 as the status.
	 * Status "1" is always listed, and status "2" only when serverclass is "1". When a lock list
	 * is stored, ids in lockgarr are skipped.
	 */
	private void datalisting() {
		myListop.clear();
		myListname.clear();
		try (SysDbHelperLibrary dbHelper = new SysDbHelperLibrary(this);
			 SQLiteDatabase db = dbHelper.getWritableDatabase();
			 Cursor c = db.rawQuery("SELECT * FROM library Where lib_type like '4'", null)) {
			c.moveToFirst();
			if (c.moveToFirst()) {
				do {
					String libid = c.getString(0);
					String stat = c.getString(1);
					if (!liblock.equals("0")) {
						if (!lockgarr.contains(libid)) {
							if (stat.equals("1")) {
								myListop.add(libid);
							} else if (stat.equals("2") && serverclass.equals("1")) {
								myListop.add(libid);
							}
						}
					} else if (stat.equals("1")) {
						myListop.add(libid);
					} else if (stat.equals("2") && serverclass.equals("1")) {
						myListop.add(libid);
					}
				} while (c.moveToNext());
			}
		} catch (Exception ignored) {
		}

		int getslectfreq = 0;
		for (int i = 0; i < myListop.size(); i++) {
			String getlibname;
			getlibname = SysFunc.getlibname(this, lang, myListop.get(i));
			myListname.add(getlibname);
		}
		// The id passed in as seleclib has to be one of the listed ids, because its index picks
		// the label and the rows to show.
		getslectfreq = myListop.indexOf(slectlib);
		showlib.setText(myListname.get(getslectfreq));
		listviewcre(myListop.get(getslectfreq));
	}

	private void delaybutton() {
		imgButtonRed.setEnabled(false);
		imgButtonNIR.setEnabled(false);
		imgButtonVio.setEnabled(false);
		imgButtonUV.setEnabled(false);
		imgButtonAnt.setEnabled(false);
		// The Timer thread cannot touch views, so after 1000 ms it re-enables the buttons through
		// runOnUiThread.
		new Timer().schedule(new TimerTask() {
			public void run() {
				runOnUiThread(() -> {
					imgButtonRed.setEnabled(true);
					imgButtonNIR.setEnabled(true);
					imgButtonVio.setEnabled(true);
					imgButtonUV.setEnabled(true);
					imgButtonAnt.setEnabled(true);
				});
			}
		}, 1000);
	}

	/**
	 * Lists the libraries of lib_type '3' as sources of colors, using the same status and
	 * serverclass rule as datalisting but without the lock filter.
	 */
	private void choosecolorlib(String title, int position) {
		freqlibid.clear();
		freqlibname.clear();
		try (SysDbHelperLibrary dbHelper = new SysDbHelperLibrary(this);
			 SQLiteDatabase db = dbHelper.getWritableDatabase();
			 Cursor c = db.rawQuery("SELECT * FROM library Where lib_type like '3'", null)) {
			c.moveToFirst();
			if (c.moveToFirst()) {
				do {
					String libid = c.getString(0);
					String stat = c.getString(1);
					if (stat.equals("1")) {
						freqlibid.add(libid);
					} else if (stat.equals("2") && serverclass.equals("1")) {
						freqlibid.add(libid);
					}
				} while (c.moveToNext());
			}
		} catch (Exception ignored) {
		}

		for (int i = 0; i < freqlibid.size(); i++) {
			String getlibname;
			getlibname = SysFunc.getlibname(this, lang, freqlibid.get(i));
			freqlibname.add(getlibname);
		}
		final CharSequence[] items = freqlibname.toArray(new CharSequence[0]);
		AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
		TextView titleTextView = new TextView(this);
		titleTextView.setText(title);
		titleTextView.setPadding(20, 30, 20, 30); // Padding: left, top, right, bottom
		titleTextView.setTextSize(20); // Text size in sp
		titleTextView.setTypeface(null, Typeface.BOLD); // Bold text
		Drawable originalDrawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
		Bitmap originalBitmap = ((BitmapDrawable) originalDrawable).getBitmap();
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, 50, 50, true);
		BitmapDrawable newDrawable = new BitmapDrawable(getResources(), resizedBitmap);
		titleTextView.setCompoundDrawablesWithIntrinsicBounds(newDrawable, null, null, null); // Drawable on the left
		titleTextView.setCompoundDrawablePadding(10); // Space between icon and text
		titleTextView.setGravity(Gravity.CENTER_VERTICAL); // Vertical centering
		titleTextView.setBackgroundColor(Color.parseColor("#353943"));
		alertdialog.setCustomTitle(titleTextView);
		// The chosen index maps back through the parallel freqlibid and freqlibname lists.
		alertdialog.setItems(items, (dialog, which) -> choosecolorlist(freqlibid.get(which), title, freqlibname.get(which), position));
		alertdialog.show();
	}

	/**
	 * Tints each row with freqlistcolor at the same position. This works because choosecolorlist
	 * builds the names and the colors in the same loop order.
	 */
	public class ColorArrayAdapter extends ArrayAdapter<String> {
		public ColorArrayAdapter(Context context, int resource, List<String> items) {
			super(context, resource, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = (TextView) super.getView(position, convertView, parent);
			String colorCode = freqlistcolor.get(position);
			textView.setTextColor(Color.parseColor(colorCode));
			return textView;
		}
	}

	/**
	 * Reads column 2 of each pattern with status "1" as its color. In this method the list that
	 * holds the colors is named freq.
	 */
	private void choosecolorlist(String freqid, String title, String freqname, int position) {
		freqlistid.clear();
		freqlistcolor.clear();
		freqlistname.clear();
		try (SysDbHelperLibrary dbHelper = new SysDbHelperLibrary(this);
			 SQLiteDatabase db = dbHelper.getWritableDatabase();
			 Cursor c = db.rawQuery("SELECT * FROM pattern Where lib_id like ?", new String[]{freqid})) {
			c.moveToFirst();
			if (c.moveToFirst()) {
				do {
					String pattid = c.getString(0);
					String status = c.getString(3);
					String freq = c.getString(2);
					if (status.equals("1")) {
						freqlistid.add(pattid);
						freqlistcolor.add(freq);
					}
				} while (c.moveToNext());
			}
		} catch (Exception ignored) {
		}

		for (int i = 0; i < freqlistid.size(); i++) {
			String getfreqname;
			getfreqname = SysFunc.getpatname(this, lang, freqlistid.get(i));
			freqlistname.add(getfreqname);
		}
		final CharSequence[] items = freqlistname.toArray(new CharSequence[0]);
		AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
		TextView titleTextView = new TextView(this);
		titleTextView.setText(title + ": " + freqname);
		titleTextView.setPadding(20, 30, 20, 30); // Padding: left, top, right, bottom
		titleTextView.setTextSize(20); // Text size in sp
		titleTextView.setTypeface(null, Typeface.BOLD); // Bold text
		Drawable originalDrawable = ContextCompat.getDrawable(this, R.drawable.icostellar);
		Bitmap originalBitmap = ((BitmapDrawable) originalDrawable).getBitmap();
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, 50, 50, true);
		BitmapDrawable newDrawable = new BitmapDrawable(getResources(), resizedBitmap);
		titleTextView.setCompoundDrawablesWithIntrinsicBounds(newDrawable, null, null, null); // Drawable on the left
		titleTextView.setCompoundDrawablePadding(10); // Space between icon and text
		titleTextView.setGravity(Gravity.CENTER_VERTICAL); // Vertical centering
		titleTextView.setBackgroundColor(Color.parseColor("#353943"));
		alertdialog.setCustomTitle(titleTextView);
		List<String> itemList = new java.util.ArrayList<>();
		for (CharSequence item : items) {
			itemList.add(item.toString());
		}
		ArrayAdapter<String> adapter = new ColorArrayAdapter(this, android.R.layout.simple_list_item_1, itemList);
		// Choosing an entry sends "D" plus the color, for example "D#00FF00". It then stores that
		// color in the long-pressed row and redraws the list so the new tint appears.
		alertdialog.setAdapter(adapter, (dialog, which) -> {
			String getlistcolor = freqlistcolor.get(which);
			String comd = "D" + getlistcolor;
			bt.send(comd);
			elementlist.get(position).put("patcolor", getlistcolor);
			list_viewcate.invalidateViews();
		});
		alertdialog.show();
	}

	private void gifplay() {
		ImageView gifImageView = findViewById(R.id.gifImageView);
		// Glide plays R.drawable.activate as an animated GIF in gifImageView.
		Glide.with(this).asGif().load(R.drawable.activate).into(gifImageView);
	}

	private void openColorPickerDialog(int pos) {
		// The picker opens on the row's current color, so patcolor has to be parseable here too.
		int pickedColor = Color.parseColor(elementlist.get(pos).get("patcolor")); // Initial color
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, pickedColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
			@Override
			public void onOk(AmbilWarnaDialog dialog, int color) {
				// When the user selects a color
				String hexColor = String.format("#%06X", (0xFFFFFF & color));
				String comd = "D" + hexColor;
				bt.send(comd);
				elementlist.get(pos).put("patcolor", hexColor);
				list_viewcate.invalidateViews();
			}

			@Override
			public void onCancel(AmbilWarnaDialog dialog) {
			}
		});
		dialog.show();
	}
}

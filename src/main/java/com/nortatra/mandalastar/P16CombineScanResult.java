/*
 * Shows the ranked result of a combined scan. onCreate reads the language and scan settings from
 * the "setting" preferences and applies the locale. It then turns the ids, scores and colour codes
 * passed in the intent into list rows. Each row's name is looked up through getname when the row
 * is drawn, and rows whose score reaches a threshold worked out from the first row and "sig" are
 * tinted by their colour code. Tapping a row shows its description from getdes in a popup, the
 * save button passes the same arrays to the save screen, and clear or Back asks for confirmation
 * before returning to the main screen.
 */
package com.nortatra.mandalastar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class P16CombineScanResult extends AppCompatActivity {
	
	/**
	 * devtype picks the heading text and the colour palette (1 or 2), lang picks both the locale
	 * and the database column to read, and checkgrey holds the highlight threshold computed in
	 * onCreate.
	 */
	private int devtype,lang,sound=0,scanoption,scanTime=0,levelscan,sig,checkgrey;
	private ListView list_view;
	private String[] ranidex;
	private String[] ransf;
	private String[] lcolors;
	private String formattedDate;
	private SysDbHelperLibrary helper_library;
	private SQLiteDatabase sql_library;
	private Cursor cursor_library;
	private PopupWindow pwindo;
	private Button btnClosePopup;
	private int swidth,sheight;
	/**
	 * One map per result row with keys "elementid" and "index", in the same order as the intent
	 * arrays, so the adapter and the click listener can read it by list position.
	 */
	private ArrayList<HashMap<String, String>> maplist = new ArrayList<HashMap<String, String>>();
	/**
	 * Replaced for every row in the build loop, so each list entry is a separate map rather than
	 * one shared instance.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();
	private AlertDialog alert;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts StrictMode limits on this thread, so the database lookups that getname and getdes
        // make while rows draw and on taps run on the UI thread without policy violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences( "setting", 0);
        lang = sharedPreferences.getInt("language", 0);
        scanoption = sharedPreferences.getInt("scanoption", 0);
		levelscan = sharedPreferences.getInt("levelscan", 0);
		// sig is a percentage below the top score that still counts for highlighting, and it
		// defaults to 30 when never saved.
		sig = sharedPreferences.getInt("sig", 30);
        Configuration config = new Configuration();
		// Codes 0 to 7 map to these locales, and getname and getdes read database columns 1 to 8
		// with the same numbering.
		if (lang == 0) { config.locale = Locale.ENGLISH; }
		else if (lang == 1) { config.locale = Locale.CHINESE; }
		else if (lang == 2) { config.locale = Locale.JAPANESE; }
		else if (lang == 3) { config.locale = new Locale("ru", "RU"); }
		else if (lang == 4) { config.locale = new Locale("hu", "HU"); }
		else if (lang == 5) { config.locale = new Locale("zh", "TW"); }
		else if (lang == 6) { config.locale = new Locale("fr", "FR"); }
		else if (lang == 7) { config.locale = new Locale("de", "DE"); }
		// The locale is applied before setContentView so that the layout and the getString calls
		// below resolve in the chosen language.
		getResources().updateConfiguration(config, null);
    	setContentView(R.layout.activity_mscanresult);
    	Intent intent = getIntent();
		// ransf, ranidex and lcolors are parallel arrays: index i of each describes the same row,
		// and every ranidex entry must parse as an int because both the threshold and the adapter
		// call parseInt on it.
		devtype = intent.getIntExtra("devtype", 1); 
		ransf = intent.getStringArrayExtra("ransf");
		ranidex = intent.getStringArrayExtra("ranidex");
		lcolors = intent.getStringArrayExtra("lcolors");
		sound = intent.getIntExtra("sound", 0);
		// The scan time arrives under the extra key "i" and is passed on under the same key to the
		// save screen.
		scanTime = intent.getIntExtra("i", 0);
		TextView heading = (TextView)findViewById(R.id.heading);
		if (devtype == 1) { heading.setText(getResources().getString(R.string.combinescan)+": "+getResources().getString(R.string.app_namerain)); }
		else if (devtype == 2) { heading.setText(getResources().getString(R.string.combinescan)+": "+getResources().getString(R.string.app_namevn)); }
		
		TextView textlevelscan = (TextView)findViewById(R.id.scanoption);
		if (scanoption == 0) { textlevelscan.setText(getResources().getString(R.string.quickscan)); }
		else if (scanoption == 1) { textlevelscan.setText(getResources().getString(R.string.biometricscan)); }
		TextView textscantime = (TextView)findViewById(R.id.scantime);
		textscantime.setText(getResources().getString(R.string.scantime)+" "+String.valueOf(scanTime));
		// The notification sound plays and formattedDate is recorded only when sound is 1.
		if (sound == 1) {
			Uri notification = Uri.parse("android.resource://com.nortatra.mandalastar/2131427328");
        	Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
			Calendar c = Calendar.getInstance();
    		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    		formattedDate = df.format(c.getTime());
		}
		
		//********* create list array ***************//
        for(int i = 0; i < ransf.length; i++) {
            // A new map each pass keeps every row's values separate inside maplist.
            map = new HashMap<String, String>();
            map.put("elementid", ransf[i]);
            map.put("index", ranidex[i]);
            maplist.add(map);
        }
		
		// rows scoring at least (100 - sig)% of the first row's index get highlighted
		if (ranidex.length != 0) {
			checkgrey = Integer.parseInt(maplist.get(0).get("index") );
			// Integer arithmetic, for example first index 57 with sig 30 gives 57 - 1710/100 = 57
			// - 17 = 40. When there are no results, checkgrey stays 0.
			checkgrey = checkgrey-(sig*checkgrey/100);
		}
        list_view = (ListView)findViewById(R.id.listview);
        ListAdapter adapter = new SimpleAdapter(P16CombineScanResult.this, maplist, R.layout.row_listincludenumber,
                new String[] {"elementid", "index" }, new int[] {R.id.list, R.id.num }) { 
                @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused, which is safe here only because both text colours are
                // reset to grey below before the highlight check.
                if (convertView == null) {
                    convertView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_listincludenumber, null);
                }
                TextView textView1 = (TextView) convertView.findViewById(R.id.list);
                // The display name is resolved when the row is drawn, so each visible row triggers
                // a database open, query and close.
                textView1.setText(getname(maplist.get(position).get("elementid")));
				TextView textView2 = (TextView) convertView.findViewById(R.id.num);
				int text2t = Integer.parseInt(maplist.get(position).get("index"));
                textView2.setText(String.valueOf(text2t));
				// Default grey. Without this reset, a recycled row that was highlighted would keep
				// its old colour.
				textView1.setTextColor(Color.parseColor("#4d4d4d"));
				textView2.setTextColor(Color.parseColor("#4d4d4d"));
				// With a threshold of 40, a row with index 45 gets its colour code and a row with
				// 39 stays grey.
				if (checkgrey <= text2t) {
					if ( devtype == 1) { 
						// For devtype 1, codes "1" to "7" give white, red, green, blue, yellow,
						// magenta and cyan, and any other code gives white.
						if (lcolors[position].equals("1")) { textView1.setTextColor(Color.parseColor("#ffffff")); textView2.setTextColor(Color.parseColor("#ffffff")); }
						else if (lcolors[position].equals("2")) { textView1.setTextColor(Color.parseColor("#ff0000")); textView2.setTextColor(Color.parseColor("#ff0000")); }
						else if (lcolors[position].equals("3")) { textView1.setTextColor(Color.parseColor("#00ff00")); textView2.setTextColor(Color.parseColor("#00ff00")); }
						else if (lcolors[position].equals("4")) { textView1.setTextColor(Color.parseColor("#0000ff")); textView2.setTextColor(Color.parseColor("#0000ff")); }
						else if (lcolors[position].equals("5")) { textView1.setTextColor(Color.parseColor("#ffff00")); textView2.setTextColor(Color.parseColor("#ffff00")); }
						else if (lcolors[position].equals("6")) { textView1.setTextColor(Color.parseColor("#ff00ff")); textView2.setTextColor(Color.parseColor("#ff00ff")); }
						else if (lcolors[position].equals("7")) { textView1.setTextColor(Color.parseColor("#00ffff")); textView2.setTextColor(Color.parseColor("#00ffff")); }
						else { textView1.setTextColor(Color.parseColor("#ffffff")); textView2.setTextColor(Color.parseColor("#ffffff")); }
					}
					else if ( devtype == 2) { 
						// For devtype 2 only three codes are used (magenta, blue, red), and others
						// give white. A devtype other than 1 or 2 leaves highlighted rows grey.
						if (lcolors[position].equals("1")) { textView1.setTextColor(Color.parseColor("#ff00ff")); textView2.setTextColor(Color.parseColor("#ff00ff")); }
						else if (lcolors[position].equals("2")) { textView1.setTextColor(Color.parseColor("#0000ff")); textView2.setTextColor(Color.parseColor("#0000ff")); }
						else if (lcolors[position].equals("3")) { textView1.setTextColor(Color.parseColor("#ff0000")); textView2.setTextColor(Color.parseColor("#ff0000")); }
						else { textView1.setTextColor(Color.parseColor("#ffffff")); textView2.setTextColor(Color.parseColor("#ffffff")); }
					}
				}
                return convertView;
            }
        };
        list_view.setAdapter(adapter);
		list_view.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long arg3) {
				// The clicked position indexes maplist directly because the adapter shows it in
				// the same order.
				String e1 = ((maplist.get(position).get("elementid")).toString());
				String name = getname(e1);
				String des = getdes(e1);
				// A null result covers no matching row, an unmapped lang and a caught
				// SQLiteException. In each of those cases, and for an empty string, only a toast
				// appears.
				if (des == null || des.isEmpty()) { Toast.makeText(getApplicationContext(), getResources().getString(R.string.nodescription), Toast.LENGTH_SHORT).show(); }
				else { initiatePopupWindow(name,des); }	
			}
		});
		ImageButton b = (ImageButton) findViewById(R.id.imageButton4);
		b.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
				// Passes the intent arrays and the scan time on unchanged. The date extra is
				// formattedDate, which is assigned only in the sound branch of onCreate.
				Intent intent = new Intent(P16CombineScanResult.this, P17MScanResultSaveCombine.class);
				intent.putExtra("devtype", devtype);			
				intent.putExtra("ransf", ransf);
				intent.putExtra("ranidex", ranidex);
				intent.putExtra("lcolors", lcolors);
				intent.putExtra("i", scanTime);
				intent.putExtra("date", formattedDate);
				P16CombineScanResult.this.overridePendingTransition(R.anim.no_change,R.anim.no_change);
				startActivity(intent);
			}
		});
		ImageButton b2 = (ImageButton) findViewById(R.id.imageButton3);
		b2.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
				alertclear();
			}
		});
	}
	
	/**
	 * Opens a new helper and database for each call and matches pat_id with LIKE, so % or _ in the
	 * id act as wildcards. It reads the column for lang (1 for lang 0 up to 8 for lang 7). If
	 * several rows match, the last row's value wins. It returns null when nothing matches or when
	 * an SQLiteException is caught, which also shows a toast. The cursor and the database are
	 * closed in finally.
	 */
	private String getdes(String lID) {
		String text = null;
		helper_library = new SysDbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase(); 
		try { 
		cursor_library = sql_library.rawQuery("SELECT * FROM pattern_des" + " Where pat_id like ?", new String[] { lID });
		cursor_library.moveToFirst();
		if (cursor_library != null) { 
			if (cursor_library.moveToFirst()) {
				do { if(lang == 0) { text = cursor_library.getString(1); } else if(lang == 1) { text = cursor_library.getString(2); } else if(lang == 2) { text = cursor_library.getString(3); } 
            else if(lang == 3) { text = cursor_library.getString(4); } else if(lang == 4) { text = cursor_library.getString(5); } else if(lang == 5) { text = cursor_library.getString(6); }
			else if(lang == 6) { text = cursor_library.getString(7); } else if(lang == 7) { text = cursor_library.getString(8); } }
				while (cursor_library.moveToNext());
			} }	}
			catch (SQLiteException e) { Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show(); }
		finally { if (cursor_library != null) cursor_library.close(); sql_library.close(); }
		return text; }
		
	/**
	 * Same lookup as getdes but reads the pattern_name table. The adapter calls it for every drawn
	 * row, and the click listener calls it for the popup title.
	 */
	private String getname(String lID) {
		String text = null;
		helper_library = new SysDbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase(); 
		try { 
		cursor_library = sql_library.rawQuery("SELECT * FROM pattern_name" + " Where pat_id like ?", new String[] { lID });
		cursor_library.moveToFirst();
		if (cursor_library != null) { 
			if (cursor_library.moveToFirst()) {
				do { if(lang == 0) { text = cursor_library.getString(1); } else if(lang == 1) { text = cursor_library.getString(2); } else if(lang == 2) { text = cursor_library.getString(3); } 
            else if(lang == 3) { text = cursor_library.getString(4); } else if(lang == 4) { text = cursor_library.getString(5); } else if(lang == 5) { text = cursor_library.getString(6); }
			else if(lang == 6) { text = cursor_library.getString(7); } else if(lang == 7) { text = cursor_library.getString(8); } }
				while (cursor_library.moveToNext());
			} }	}
			catch (SQLiteException e) { Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show(); }
		finally { if (cursor_library != null) cursor_library.close(); sql_library.close(); }
		return text; }
    
    /**
     * Confirming finishes this activity and opens P2Main, discarding the shown results. Discard
     * only dismisses the dialog and leaves the results on screen.
     */
    private void alertclear() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getResources().getString(R.string.app_name));
		builder.setMessage(getResources().getString(R.string.confirmtoclearresult));
		builder	.setPositiveButton( this.getResources().getString(R.string.conf), new DialogInterface.OnClickListener() 
			{ public void onClick(DialogInterface dialog, int which) {
				P16CombineScanResult.this.finish();
				startActivity(new Intent(P16CombineScanResult.this, P2Main.class));
				P16CombineScanResult.this.overridePendingTransition(R.anim.no_change,R.anim.no_change);
				dialog.dismiss(); } });
		builder	.setNegativeButton( this.getResources().getString(R.string.discard),new DialogInterface.OnClickListener() 
			{ public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } });
		this.alert = builder.create(); alert.show(); }
	 
	/**
	 * One listener shared by every popup. It dismisses whichever window pwindo currently points
	 * to, which is the latest one created.
	 */
	private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
		public void onClick(View v) { pwindo.dismiss(); } };
	
	/**
	 * Sizes the popup to the screen minus 80 px in each dimension, for example 1080x1920 gives
	 * 1000x1840. It is created focusable, so it takes touches and keys while it is open. Any
	 * exception is only printed, leaving the tap with no further effect.
	 */
	private void initiatePopupWindow(String name, String des) { 
		Display display = getWindowManager().getDefaultDisplay();
		swidth = display.getWidth();
		sheight = display.getHeight();
		try { 
		LayoutInflater inflater = (LayoutInflater) P16CombineScanResult.this .getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.screen_popup2, (ViewGroup) findViewById(R.id.popup_element2));
		pwindo = new PopupWindow(layout, swidth-80, sheight-80, true);  
		pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
		TextView txtView = (TextView) layout.findViewById(R.id.txtView);
		txtView.setText(name);
		TextView txtView2 = (TextView) layout.findViewById(R.id.textshow);
		txtView2.setText(des);
		btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
		btnClosePopup.setOnClickListener(cancel_button_click_listener); }
		catch (Exception e) { e.printStackTrace(); }  
	}	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {    
        // Back opens the confirmation dialog and consumes the event, so the screen only closes
        // when the user confirms.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			alertclear(); return true; }
        // Keys other than Back keep the default handling.
        return super.onKeyDown(keyCode, event); }
			
}

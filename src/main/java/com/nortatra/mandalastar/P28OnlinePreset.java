/*
 * Lists presets shared online for the current device type, grouped by owner, and lets the user
 * download one into the local preset database. onCreate asks the server for the preset index over
 * a blocking request. onlinepreset and jsondecodepreset split the reply into six parallel lists,
 * and makinglist groups preset ids by owner name for the ExpandableListAdapter. Tapping a preset
 * makes patternpulling fetch its patterns into four more parallel lists, which are shown in a
 * popup. The popup's download button writes a presets row plus one presetpat row per pattern,
 * reports the download to the server and restarts the activity.
 */
package com.nortatra.mandalastar;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P28OnlinePreset extends AppCompatActivity {
	private Dialog dialog;
	/**
	 * devtype comes from the intent (default 1) and is sent to the server, stored as pre_type and
	 * used to pick the row colour table. lang (0 to 7) picks both the locale and the name column
	 * read in getname. swidth and sheight are re-read each time a popup opens.
	 */
	private int devtype, swidth, sheight,lang;
	/**
	 * Parallel lists for the preset shown in the popup: index n in all four describes the same
	 * pattern. patternpulling replaces them, and both the popup rows and listsavetodb read them by
	 * that shared index.
	 */
	private ArrayList<String> pattid = new ArrayList<String>();
	private ArrayList<String> pattmin = new ArrayList<String>();
	private ArrayList<String> pattsec = new ArrayList<String>();
	private ArrayList<String> pattlaser = new ArrayList<String>();
	private SQLiteDatabase sql_preset, sql_library;
	private Cursor cursor_library,cursor_preset;
	private SysDbPreset helper_preset;
	private SysDbHelperLibrary helper_library;
	/**
	 * listselectedout keeps the preset id of the last tapped child so listsavetodb can report that
	 * download later. The j* strings hold the raw array text taken from a server reply before it
	 * is split into lists.
	 */
	private String listselectedout,jownername,jownercode,jpresetname,jpresetdes;
	private String jpresetid, jpresetdownload, jpattid, jpattmin, jpattsec, jpattlaser;
	private PopupWindow pwindo;
	private ArrayList<HashMap<String, String>> pattmaplistpop;
	private HashMap<String, String> pattmap = new HashMap<String, String>();
	/**
	 * Name and description of the preset shown in the popup; listsavetodb copies them into the new
	 * presets row.
	 */
	private String predesdn,prenamedn;
	private Button downloadbtnpop,btnClosePopup;
	/**
	 * Parallel lists where index n is the nth preset in the server reply. Only ownername is
	 * created here; the other five stay null until jsondecodepreset assigns them.
	 */
	private ArrayList<String> presetid,presetdownload,presetname,presetdes,ownername = new ArrayList<String>(),ownercode;

	/**
	 * listDataHeader holds each owner name once, in first-seen order; listDataChild maps each of
	 * those names to the ids of that owner's presets.
	 */
	private HashMap<String, List<String>> listDataChild;
	private List<String> listDataHeader;
	private ExpandableListView expListView;
	private ExpandableListAdapter listAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// to allow network access on main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		//check language
        SharedPreferences sharePreferrence;
        sharePreferrence = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // Values 0 to 7 each select one locale below; any other value leaves config.locale unset.
        lang = sharePreferrence.getInt("language",0);//default as english(id = 0)
        Configuration config = new Configuration();
        
        if (lang == 0) { config.locale = Locale.ENGLISH;}
        else if (lang == 1) {config.locale = Locale.CHINESE;}
        else if (lang == 2) {config.locale = Locale.JAPANESE;}
        else if (lang == 3) {config.locale = new Locale("ru", "RU");}
        else if (lang == 4) {config.locale = new Locale("hu","HU");}
        else if (lang == 5) {config.locale = new Locale("zh","TW");}
        else if (lang == 6) {config.locale = new Locale("fr", "FR");}
        else if (lang == 7) {config.locale = new Locale("de", "DE");}
        // Runs before setContentView so the layout and the strings read later resolve against the
        // chosen locale.
        getResources().updateConfiguration(config, null);
        
        
		setContentView(R.layout.activity_onlinepresets);
		
		// Only 1 and 2 change the heading; any other value keeps the layout's own heading text.
		devtype = getIntent().getIntExtra("devtype", 1);
		TextView device = (TextView)findViewById(R.id.heading2);
		if (devtype == 1) {device.setText(getResources().getString(R.string.app_namerain));}
		else {if (devtype == 2) {device.setText(getResources().getString(R.string.app_namevn));}}
		//Loading
		dialog = new Dialog(this);
		// The loading dialog cannot be dismissed by the user; it is dismissed in the connected
		// branch once the list has been built.
		dialog.setContentView(R.layout.loading_popup);
		dialog.setTitle(getResources().getString(R.string.app_name));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
		
		// Get Connectivity Manager object to check connection
		ConnectivityManager cm =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null NetworkInfo means there is no active network, so no request is attempted.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		//Check for network connectivity
		if (netInfo == null) 
		{
			
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnecttoserver), Toast.LENGTH_SHORT).show();
			// finish comes before startActivity, so this screen is not left on the back stack
			// under the main screen.
			finish();
			Intent nextscreen = new Intent(P28OnlinePreset.this, P2Main.class);
			startActivity(nextscreen);

		} else {
			// onlinepreset and makinglist both run synchronously on this thread, so the dialog
			// above stays up until the reply has been fetched, parsed and turned into the list.
			onlinepreset();//get list of presets online
			// Runs even when onlinepreset failed. In that case ownername is still empty and the
			// list shows no presets.
			makinglist();//create list
			dialog.dismiss();//make modal diaog dismiss 
		}
		
		ImageButton homemy = (ImageButton)findViewById(R.id.imageButton1);
		homemy.setOnClickListener(new View.OnClickListener() { 
			@Override      
			public void onClick(View v) {
				// Replaces this screen with the user's own shared presets and passes devtype on,
				// so that screen works with the same device type.
				finish();
				Intent nextscreen = new Intent(P28OnlinePreset.this, P29OnlinePresetMyShared.class);
				nextscreen.putExtra("devtype",devtype);//pass the device type
				overridePendingTransition(R.anim.no_change, R.anim.no_change);
				startActivity(nextscreen);
			}
		});
		
		ImageButton homehome = (ImageButton)findViewById(R.id.imageButton2);
		homehome.setOnClickListener(new View.OnClickListener() { 
			@Override      
			public void onClick(View v) {
				// Returns to the main screen and removes this one, using the no_change animation
				// for both directions.
				finish();
				Intent nextscreen = new Intent(P28OnlinePreset.this, P2Main.class);
				overridePendingTransition(R.anim.no_change, R.anim.no_change);
				startActivity(nextscreen);
			}
		});
	}

	/**
	 * Posts devtype as a string field. The reply is a JSON object whose six fields hold JSON array
	 * text, and jsondecodepreset splits that text into lists. On "fail" the method only shows a
	 * toast and leaves the lists as they were.
	 */
	private void onlinepreset(){
		// "fail" is the sentinel for a request that threw. SysRequestHandler's own return value is
		// compared against it as well.
		String result = "fail";
		try {
			JSONObject JSONParams = new JSONObject();
			JSONParams.put("devtype",String.valueOf(devtype));
			result = SysRequestHandler.sendPost("https://app-server.example/mandalastar/onlinepreset.php", JSONParams);
		} catch (Exception e) {}
		// result is still "fail" here whenever building or sending the request threw.
		if(result.equals("fail")){Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnecttoserver),Toast.LENGTH_SHORT).show();}
		else {
			// A JSONException stops the reads at the failing field. Fields after it keep their
			// earlier values, and jsondecodepreset still runs on whatever they hold.
			try {JSONObject jsonRootObject = new JSONObject(result);
				jpresetid = jsonRootObject.getString("presetid");
				jownercode = jsonRootObject.getString("ownercode");
				jownername = jsonRootObject.getString("ownername");
				jpresetname = jsonRootObject.getString("presetname");
				jpresetdes = jsonRootObject.getString("presetdes");
				jpresetdownload = jsonRootObject.getString("presetdownload");
			} catch (JSONException e) {e.printStackTrace();}
			jsondecodepreset();//decoding json code to strings
		}
	}

	/**
	 * Rebuilds each of the six lists from its array text, each in its own try block, so one list
	 * failing to parse does not stop the others. Index n must mean the same preset in every list,
	 * because makinglist and getChildView pair them by index. For example, presetid ["12","15"]
	 * and ownername ["Ann","Bo"] means preset 15 belongs to Bo.
	 */
	private void jsondecodepreset(){
		//get preset idx
		presetid = new ArrayList<String>();
		try {
			JSONArray j; String code;
			j = new JSONArray(jpresetid);
			for (int n = 0; n < j.length(); n++) {
				code = j.getString(n);
				presetid.add(code);
			}
		} catch (JSONException e) {e.printStackTrace();}
		//get owner idx
		ownercode = new ArrayList<String>();
		try {
			JSONArray j; String code;
			j = new JSONArray(jownercode);
			for (int n = 0; n < j.length(); n++) {
				code = j.getString(n);
				ownercode.add(code);
			}
		} catch (JSONException e) {e.printStackTrace();}
		//get owner names
		ownername = new ArrayList<String>();
		try {
			JSONArray j; String code;
			j = new JSONArray(jownername);
			for (int n = 0; n < j.length(); n++) {
				code = j.getString(n);
				ownername.add(code);
			}
		} catch (JSONException e) {e.printStackTrace();}
		//get preset names
		presetname = new ArrayList<String>();
		try {
			JSONArray j; String code;
			j = new JSONArray(jpresetname);
			for (int n = 0; n < j.length(); n++) {
				code = j.getString(n);
				presetname.add(code);
			}
		} catch (JSONException e) {e.printStackTrace();}
		//get preset descriptions
		presetdes = new ArrayList<String>();
		try {
			JSONArray j; String code;
			j = new JSONArray(jpresetdes);
			for (int n = 0; n < j.length(); n++) {
				code = j.getString(n);
				presetdes.add(code);
			}
		} catch (JSONException e) {e.printStackTrace();}
		//get preset download
		presetdownload = new ArrayList<String>();
		try {
			JSONArray j; String code;
			j = new JSONArray(jpresetdownload);
			for (int n = 0; n < j.length(); n++) {
				code = j.getString(n);
				presetdownload.add(code);
			}
		} catch (JSONException e) {e.printStackTrace();}	
	}
	
	/**
	 * Builds the two-level list in two passes: first the distinct owner names, then, for each
	 * owner, every preset id whose ownername entry matches. For example, ownername
	 * ["Ann","Bo","Ann"] and presetid ["4","7","9"] give headers ["Ann","Bo"], with Ann mapping to
	 * ["4","9"] and Bo to ["7"].
	 */
	private void makinglist() {
		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, List<String>>();
		//Collect the distinct owner names
		for(int n = 0; n < ownername.size(); n++){
			// The contains check keeps each owner once, in the order of first appearance in the
			// reply.
			if (listDataHeader.contains(ownername.get(n).toString())==false){listDataHeader.add(ownername.get(n).toString());}
		}
		//making lists under each owner
		for(int n = 0; n < listDataHeader.size(); n++){
			List<String> name = new ArrayList<String>();
			for(int m = 0; m < ownername.size(); m++){
				if (ownername.get(m).toString().equals(listDataHeader.get(n))){
					// Uses the same index m in presetid, so presetid must have at least as many
					// entries as ownername.
					name.add(presetid.get(m).toString());
				}
			}
			listDataChild.put(listDataHeader.get(n), name);
		}
		//assign to expandable lists
		listAdapter = new ExpandableListAdapter(P28OnlinePreset.this, listDataHeader, listDataChild);
        expListView = (ExpandableListView) findViewById(R.id.listview);
        expListView.setAdapter(listAdapter);
        //listener
        expListView.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
										int groupPosition, int childPosition, long id) {
				// Turns the group and child positions back into a preset id through the same
				// header list and map the adapter reads, so the popup gets the id of the row that
				// was tapped.
				listselectedout = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
				initiatePopupWindow(listselectedout);//display selected presets from the list
				// Returning false leaves the click to the list's default handling.
				return false;
			}});
	}
	
	//create pop-up window for pattern view and load option
	private void initiatePopupWindow(final String selectedlist) {
		//get the screen size
		Display display = getWindowManager().getDefaultDisplay();
		// The popup is made 50 pixels narrower and shorter than the display.
		swidth = display.getWidth();
		sheight = display.getHeight();
		//get pattern details
		patternpulling(selectedlist);
		//start pop-up window
		try {
			// We need to get the instance of the LayoutInflater
			LayoutInflater inflater = (LayoutInflater) P28OnlinePreset.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.screen_popuppreset,(ViewGroup) findViewById(R.id.popup_elementpreset));
			// The popup is focusable, so it receives touches and the back key while it is shown.
			pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
			pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
			//place the texts
			TextView pre_name = (TextView)layout.findViewById(R.id.txtView);
			// These values come from patternpulling above; when that request fails they keep what
			// the previously opened popup set.
			pre_name.setText(prenamedn);
			TextView pre_des = (TextView)layout.findViewById(R.id.txtView2);
			pre_des.setText(predesdn);
			//list view
			ListView patlist = (ListView) layout.findViewById(R.id.listview5);
			// Display list of pre set patterns list
			SimpleAdapter adapter = new SimpleAdapter(this, pattmaplistpop, R.layout.row_listincludenumber, 
					new String[] {"patid", "patmin"},new int[] {R.id.list,R.id.num})
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = convertView;
					if (v == null) 
					{
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
						v = vi.inflate(R.layout.row_listincludenumber, null);      
					}
					// getname opens and closes the library database on every call, so each row
					// drawn costs one query.
					String names = getname(pattmaplistpop.get(position).get("patid"));
					TextView name = (TextView) v.findViewById(R.id.list);
					name.setText(names);

					String colour = null;
					// Each device type has its own table: devtype 1 maps codes 1 to 7 and devtype
					// 2 maps codes 1 to 3, each code to one colour string.
					if (devtype==1){
						if (pattmaplistpop.get(position).get("patlas").equals("1")){
							colour = "#ffffff";
						} else if (pattmaplistpop.get(position).get("patlas").equals("2")){
							colour = "#ff0000";
						} else if (pattmaplistpop.get(position).get("patlas").equals("3")){
							colour = "#00ff00";
						} else if (pattmaplistpop.get(position).get("patlas").equals("4")){
							colour = "#0000ff";
						} else if (pattmaplistpop.get(position).get("patlas").equals("5")){
							colour = "#ffff00";
						} else if (pattmaplistpop.get(position).get("patlas").equals("6")){
							colour = "#ff00ff";
						} else if (pattmaplistpop.get(position).get("patlas").equals("7")){
							colour = "#00ffff";
						}
					} else {
						if (devtype==2){
							if (pattmaplistpop.get(position).get("patlas").equals("1")){
								colour = "#ff00ff";
							} else if (pattmaplistpop.get(position).get("patlas").equals("2")){
								colour = "#008aff";
							} else if (pattmaplistpop.get(position).get("patlas").equals("3")){
								colour = "#ff0000";
							}
						}
					}

					TextView number = (TextView) v.findViewById(R.id.num);
					// Shows the delay as minutes and seconds, for example patmin "2" and patsec
					// "30" give "2 : 30".
					number.setText(pattmaplistpop.get(position).get("patmin")+" : "+pattmaplistpop.get(position).get("patsec"));
					number.setTextColor(Color.parseColor( colour ));
					name.setTextColor(Color.parseColor( colour ));
					return v;
				}
			};
			patlist.setAdapter(adapter);    
			patlist.setItemsCanFocus(false);
			//size the list view to fit all rows
			int totalHeight = patlist.getPaddingTop() + patlist.getPaddingBottom();
			for (int i = 0; i < adapter.getCount(); i++) {
				// Passing null for convertView inflates a fresh row each time, so this loop runs
				// getname once more per pattern.
				View listItem = adapter.getView(i, null, patlist); 
				// The inflated row has no layout params because it was inflated without a parent,
				// so params are set before measuring. measure(0, 0) measures with UNSPECIFIED size
				// in both directions.
				if (listItem instanceof ViewGroup) {listItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));}
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();    
			}	
			patlist.getLayoutParams().height = totalHeight + (patlist.getDividerHeight() * (patlist.getCount() - 1)); 
			patlist.requestLayout();

			downloadbtnpop = (Button) layout.findViewById(R.id.btn_download_popup);
			// Buttons are wired only after the list has been sized, inside the same try block.
			downloadbtnpop.setOnClickListener(down_button_click_listener);			
			btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
			btnClosePopup.setOnClickListener(cancel_button_click_listener);

		} catch (Exception e) {
			e.printStackTrace();
		}		
	} 

	private View.OnClickListener down_button_click_listener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// listsavetodb restarts the activity; the popup is still dismissed afterwards because
			// finish does not stop this method.
			listsavetodb();//pass the patterns and delays to db
			pwindo.dismiss();//close the popup
		}};

	private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			pwindo.dismiss();
		}};

	/**
	 * Saves the popup's preset locally: one presets row carrying the name, description, device
	 * type and the time formatted as day-month-year hour:minute, then one presetpat row per
	 * pattern linked to that preset's id. It then reports the download and reloads the screen.
	 */
	private void listsavetodb(){
		//current time
		Calendar currentDate = Calendar.getInstance(); //Get the current date
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		String dateNow = formatter.format(currentDate.getTime());
		//insert pre set information to db
		helper_preset = new SysDbPreset(this);
		sql_preset = helper_preset.getWritableDatabase();
		ContentValues pre_values = new ContentValues();
		pre_values.put("pre_type", String.valueOf(devtype));
		pre_values.put("pre_scan", "0");//0 no scanning, 1 scanning
		pre_values.put("pre_name", prenamedn);
		pre_values.put("pre_des", predesdn);
		pre_values.put("pre_date", dateNow);
		sql_preset.insert("presets", null, pre_values);
		//get the last preset ID
		int lastidvar = 0;
		try {
			cursor_preset = sql_preset.rawQuery("SELECT * FROM presets", null);
			cursor_preset.moveToFirst();
			if (cursor_preset != null ) {
				// Walks every row of presets and keeps column 0 of the last one returned, taken as
				// the id of the row inserted above.
				if (cursor_preset.moveToFirst()) {
					do {
						lastidvar = cursor_preset.getInt(0);//database location of the last pre set id
					}while (cursor_preset.moveToNext());
				}
			}
		}
		catch (SQLiteException e){}
		//put partern , delay time
		for (int n = 0; n < pattid.size(); n++){
			ContentValues pr_values = new ContentValues();
			pr_values.put("pre_id", lastidvar);
			pr_values.put("prepat_patid", pattid.get(n));
			pr_values.put("prepat_laser", pattlaser.get(n));
			// Scanning is stored as 0 for every pattern, matching pre_scan on the preset row.
			pr_values.put("prepat_scan",0);
			pr_values.put("prepat_min", pattmin.get(n));
			pr_values.put("prepat_sec", pattsec.get(n));
			sql_preset.insert("presetpat", null, pr_values);
		}
		sql_preset.close(); //close DB
		Toast.makeText(getApplicationContext(),prenamedn + " " + getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();

		//update count
		updatedntimes(listselectedout);
		//reload the page
		Intent nextscreen = getIntent();
		finish();
		startActivity(nextscreen);
	}

	/**
	 * Sends the preset id and ignores both the reply and any exception, so a failed update has no
	 * visible effect.
	 */
	private void updatedntimes(final String jpresetidselected) {
		try {
			JSONObject JSONParams = new JSONObject();
			JSONParams.put("presetid",jpresetidselected);
			SysRequestHandler.sendPost("https://app-server.example/mandalastar/updatetimedn.php", JSONParams);
		} catch (Exception e) {}
	}

	/**
	 * Works like onlinepreset for a single preset: it posts presetid and reads the name, the
	 * description and four pattern array strings. It then splits those strings into parallel lists
	 * and builds pattmaplistpop with the keys patid, patmin, patsec and patlas that the popup
	 * adapter reads.
	 */
	private void patternpulling(final String jpresetidselected){
		String result = "fail";
		try {
			JSONObject JSONParams = new JSONObject();
			JSONParams.put("presetid",jpresetidselected);
			result = SysRequestHandler.sendPost("https://app-server.example/mandalastar/onlinepatternpullingdn.php", JSONParams);
		} catch (Exception e) {}
		if(result.equals("fail")){Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnecttoserver),Toast.LENGTH_SHORT).show();}
		else {
			try {JSONObject jsonRootObject = new JSONObject(result);
				prenamedn = jsonRootObject.getString("prename");
				predesdn = jsonRootObject.getString("predes");
				jpattid = jsonRootObject.getString("pattid");
				jpattmin = jsonRootObject.getString("pattmin");
				jpattsec = jsonRootObject.getString("pattsec");
				jpattlaser = jsonRootObject.getString("pattlaser");
			} catch (JSONException e) {e.printStackTrace();}
			//get the lsit of patterns as array
			//pattern id
			pattid = new ArrayList<String>();
			try {
				JSONArray j; String code;
				j = new JSONArray(jpattid);
				for (int n = 0; n < j.length(); n++) {
					code = j.getString(n);
					pattid.add(code);
				}
			} catch (JSONException e) {e.printStackTrace();}
			//pattern delay minute
			pattmin = new ArrayList<String>();
			try {
				JSONArray j; String code;
				j = new JSONArray(jpattmin);
				for (int n = 0; n < j.length(); n++) {
					code = j.getString(n);
					pattmin.add(code);
				}
			} catch (JSONException e) {e.printStackTrace();}
			//pattern delay second
			pattsec = new ArrayList<String>();
			try {
				JSONArray j; String code;
				j = new JSONArray(jpattsec);
				for (int n = 0; n < j.length(); n++) {
					code = j.getString(n);
					pattsec.add(code);
				}
			} catch (JSONException e) {e.printStackTrace();}
			//pattern laser
			pattlaser = new ArrayList<String>();
			try {
				JSONArray j; String code;
				j = new JSONArray(jpattlaser);
				for (int n = 0; n < j.length(); n++) {
					code = j.getString(n);
					pattlaser.add(code);
				}
			} catch (JSONException e) {e.printStackTrace();}
			//build the rows for the popup list
			pattmaplistpop = new ArrayList <HashMap<String, String>>();
			// For example, pattid ["3","8"], pattmin ["0","1"], pattsec ["30","15"] and pattlaser
			// ["2","1"] give two rows, the first being patid 3, patmin 0, patsec 30, patlas 2. The
			// other lists must be at least as long as pattid.
			for (int n = 0; n < pattid.size(); n++){
				// A new map for each row keeps the rows separate; afterwards the pattmap field
				// holds the last row.
				pattmap = new HashMap<String, String>();
				pattmap.put("patid", pattid.get(n).toString());
				pattmap.put("patmin", pattmin.get(n).toString());
				pattmap.put("patsec", pattsec.get(n).toString());
				pattmap.put("patlas", pattlaser.get(n).toString());
				pattmaplistpop.add(pattmap);	
			}
		}

	}

	/**
	 * Finds the pattern_name rows whose pat_id matches id through LIKE, so % and _ in id act as
	 * wildcards and ASCII case is ignored. Column 1 + lang holds the name for that language, for
	 * example lang 0 reads column 1 and lang 7 reads column 8. When several rows match, the last
	 * one wins; with no match, or a lang outside 0 to 7, it returns null.
	 */
	private String getname(String id){
		helper_library = new SysDbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		String textname = null;
		try {
			cursor_library = sql_library.rawQuery("SELECT * FROM pattern_name Where pat_id like ?", new String[] {id});
			cursor_library.moveToFirst();
			if (cursor_library != null ) {
				if (cursor_library.moveToFirst()) {
					do {
						if (lang == 0) {textname = cursor_library.getString(1);
						} else if (lang == 1) {textname = cursor_library.getString(2);
						} else if (lang == 2) {textname = cursor_library.getString(3);
						} else if (lang == 3) {textname = cursor_library.getString(4);
						} else if (lang == 4) {textname = cursor_library.getString(5);
						} else if (lang == 5) {textname = cursor_library.getString(6);
						} else if (lang == 6) {textname = cursor_library.getString(7);
						} else if (lang == 7) {textname = cursor_library.getString(8);
						}
					}
					while (cursor_library.moveToNext());	
				}
			}
		}
		catch (SQLiteException e){Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();}
		finally
		{
			// The cursor and the library database are both closed on every call, so each lookup
			// opens the database again.
			cursor_library.close();
			sql_library.close();
		}
		return textname;
	}

	// to go back to home screen
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		// Back finishes this screen and opens the main screen. super.onKeyDown still runs
		// afterwards, so the default back handling also applies.
		if (keyCode == KeyEvent.KEYCODE_BACK)  {
			finish();
			Intent nextscreen = new Intent(P28OnlinePreset.this, P2Main.class);
			overridePendingTransition(R.anim.no_change, R.anim.no_change);
			startActivity(nextscreen);
		} return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Reads the outer activity's presetid, presetname and presetdownload lists, so it must be
	 * created after jsondecodepreset has filled them. Each child value is a preset id, and
	 * getChildView maps it back to a list index.
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter {
		private Context _context;
		private List<String> _listDataHeader; // header titles
		// child data in format of header title, child title
		private HashMap<String, List<String>> _listDataChild;

		public ExpandableListAdapter(Context context, List<String> listDataHeader,
				HashMap<String, List<String>> listChildData) {
			this._context = context;
			this._listDataHeader = listDataHeader;
			this._listDataChild = listChildData;
		}

		@Override
		public Object getChild(int groupPosition, int childPosititon) {
			return this._listDataChild.get(this._listDataHeader.get(groupPosition))
					.get(childPosititon);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child and group ids are their positions, which is why hasStableIds returns false.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition,
								 boolean isLastChild, View convertView, ViewGroup parent) {

			final String childText = (String) getChild(groupPosition, childPosition);

			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) this._context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.activity_onlinepresetitem, null);
			}

			// indexOf returns the first match, so duplicate preset ids would all show the first
			// preset's name and count.
			int textidx = presetid.indexOf(childText);
			
			TextView txtListChild = (TextView)convertView.findViewById(R.id.list);
			txtListChild.setText(presetname.get(textidx).toString());
			
			TextView txtdown = (TextView)convertView.findViewById(R.id.download);
			// Shows the downloadtop label followed by the preset's download count as sent by the
			// server.
			txtdown.setText(getResources().getString(R.string.downloadtop)+" "+presetdownload.get(textidx).toString());
			
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return this._listDataChild.get(this._listDataHeader.get(groupPosition))
					.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return this._listDataHeader.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return this._listDataHeader.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
								 View convertView, ViewGroup parent) {
			String headerTitle = (String) getGroup(groupPosition);
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) this._context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.activity_sessionhistoryheader, null);
			}

			TextView lblListHeader = (TextView) convertView
					.findViewById(R.id.headerlist);
			// Owner headers are drawn in bold.
			lblListHeader.setTypeface(null, Typeface.BOLD);
			lblListHeader.setText(headerTitle);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
}

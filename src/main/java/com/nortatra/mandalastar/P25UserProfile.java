/*
 * Shows the users stored in the SQLite table 'userinfo' as a list and lets the user pick one as
 * current, view a profile popup, edit, or delete them. onCreate applies the language saved in the
 * "setting" preferences, builds the option labels and calls listviewcre, which copies the rows
 * into userlist and binds the list. Tapping a row opens properties, where the chosen option index
 * leads to saving the id, initiatePopupWindow, P27UserEdit, or confirmdel then deletefun. The home
 * button and back key go to P2Main, and the second button goes to P26UserCreate.
 */
package com.nortatra.mandalastar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class P25UserProfile extends AppCompatActivity {
	/**
	 * The order of these labels matters: properties maps index 0 to select, 1 to profile, 2 to
	 * edit and anything else to delete.
	 */
	private CharSequence[] opt;
	private ListView list_viewcate;
	private HashMap<String, String> usermap = new HashMap<String, String>();
	/**
	 * Holds one map per row with keys useid, username and usersname. A list position is used
	 * directly as the index into this list, both by the adapter and by the click listener.
	 */
	private ArrayList<HashMap<String, String>> userlist = new ArrayList<HashMap<String, String>>();
	private PopupWindow pwindo;
	private int swidth, sheight,lang;
	private P0DbUser helper_user;
	private SQLiteDatabase sql_user;
	private Cursor cursor_user;
	/**
	 * initiatePopupWindow fills these from the last matching row. If the query matches nothing,
	 * they keep the values from the previous popup.
	 */
	private String name,surname,bdate,bmonth,byear,address,email,tel,sum,profile;
	private Button btnClosePopup;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This lets the database reads in listviewcre and initiatePopupWindow run on the main
		// thread without StrictMode flagging them.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		SharedPreferences s = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		lang = s.getInt("language", 0);//0 ENG, 1 CHINESE, 2 JAPANESE, 3 RUSSIAN, 4 Hungarian, 5 Taiwan, 6 French, 7 Germany
		Configuration config = new Configuration();
		// If the value is not 0 to 7, no branch matches and config keeps its default locale.
		if (lang == 0) { config.locale = Locale.ENGLISH;
		} else if (lang == 1) { config.locale = Locale.CHINESE;
		} else if (lang == 2) { config.locale = Locale.JAPANESE;
		} else if (lang == 3) { config.locale = new Locale("ru", "RU");
		} else if (lang == 4) { config.locale = new Locale("hu", "HU");
		} else if (lang == 5) { config.locale = new Locale("zh", "TW");
		} else if (lang == 6) { config.locale = new Locale("fr", "FR");
		} else if (lang == 7) { config.locale = new Locale("de", "DE"); }
		// This must come before setContentView and the string lookups below, so that the layout
		// and the labels in opt use the chosen language.
		getResources().updateConfiguration(config, null);
		setContentView(R.layout.activity_userprofile);
		opt = new CharSequence[]{getResources().getString(R.string.select),getResources().getString(R.string.userprofile),getResources().getString(R.string.edit),getResources().getString(R.string.del)};
		list_viewcate = (ListView) findViewById(R.id.listview);
		listviewcre();
		ImageButton homebutton = (ImageButton) findViewById(R.id.imageButton1);
		homebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The activity is finished before the next screen starts, so this screen does not
				// stay on the back stack.
				P25UserProfile.this.finish();
				Intent intent = new Intent(P25UserProfile.this, P2Main.class);
				overridePendingTransition(R.anim.no_change, R.anim.no_change);
				startActivity(intent);
			}
		});
		ImageButton locationbtn = (ImageButton) findViewById(R.id.imageButton2);
		locationbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				P25UserProfile.this.finish();
				Intent adduser = new Intent(P25UserProfile.this, P26UserCreate.class);
				overridePendingTransition(R.anim.no_change, R.anim.no_change);
				startActivity(adduser);
			}
		});
	}
	/**
	 * Reads columns 0, 1 and 2 of every 'userinfo' row as id, name and surname, then attaches an
	 * adapter and a row-click handler. An empty table leaves userlist empty and the list blank.
	 */
	private void listviewcre() {
		helper_user = new P0DbUser(P25UserProfile.this);
		sql_user = helper_user.getWritableDatabase();
		try {
			cursor_user = sql_user.rawQuery("SELECT * FROM 'userinfo'", null);
			cursor_user.moveToFirst();
			if (cursor_user != null) { if (cursor_user.moveToFirst()) {
				do {
					String itemuseid = cursor_user.getString(0);
					String itemname = cursor_user.getString(1);
					String itemsname = cursor_user.getString(2);
					// A fresh map is needed for each row. Reusing one map would make every entry
					// the same object, so every row would show the last row.
					usermap = new HashMap<String, String>();
					usermap.put("useid", itemuseid);
					usermap.put("username", itemname);
					usermap.put("usersname",itemsname);
					userlist.add(usermap);
				} while (cursor_user.moveToNext());
			}
			}
		} catch (SQLiteException se) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
		} finally {
			// The cursor and the database are closed once the rows have been copied into plain
			// maps, so the adapter does not depend on them.
			cursor_user.close();
			sql_user.close();
		}
		// The getView override replaces SimpleAdapter's own binding, so only R.id.list gets text,
		// set to name and surname joined by a space, e.g. "Ann Lee".
		SimpleAdapter array_preset = new SimpleAdapter(this, userlist,R.layout.row_listincludenumber,
				new String[] {"useid","username"}, new int[] {R.id.list,R.id.num}) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row view is reused as it is; a new one is inflated only when none is
				// passed in.
				if (convertView == null) { convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_listincludenumber, null);
				}
				((TextView) convertView.findViewById(R.id.list)).setText((String) userlist.get(position).get("username")+" "+(String) userlist.get(position).get("usersname"));return convertView;
			}
		};
		list_viewcate.setAdapter(array_preset);
		list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The position matches the userlist index because the adapter is built directly on
				// that list.
				final String userid = (String) userlist.get(position).get("useid");
				final String name = (String) userlist.get(position).get("username")+" "+(String) userlist.get(position).get("usersname");
				properties(userid,name);
			}
		});
	}
	/**
	 * Shows the user's full name as the title, with the four opt entries as choices. The tapped
	 * index decides the action.
	 */
	private void properties(final String userid,final String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(name);
		builder.setItems(opt, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position of the selected item
				if (which == 0){
					// Stores the chosen id under "userinfo" in the "setting" preferences. commit
					// writes it synchronously, before the activity finishes.
					SharedPreferences preferences = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("userinfo", userid);
					editor.commit();
					P25UserProfile.this.finish();
					Intent intent=new Intent(P25UserProfile.this,P2Main.class);
					overridePendingTransition(R.anim.no_change, R.anim.no_change);
					startActivity(intent);
				} else if (which == 1){
					initiatePopupWindow(userid);
				}else if (which == 2){
					P25UserProfile.this.finish();
					Intent intent=new Intent(P25UserProfile.this,P27UserEdit.class);
					overridePendingTransition(R.anim.no_change, R.anim.no_change);
					// The id is passed to the edit screen under the "userid" key.
					intent.putExtra("userid",userid);
					startActivity(intent);
				}else {
					// This is reached for index 3, the delete label, and asks for confirmation
					// before anything is removed.
					confirmdel(userid,name);
				}
			}
		});
		builder.show();
	}
	private void confirmdel(final String userid,String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.presetdelete));
		builder.setMessage(getResources().getString(R.string.confirmtodel)+" "+name+" ?");
		builder.setPositiveButton(getResources().getString(R.string.del), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button deletes. The negative button just cancels the dialog.
				deletefun(userid);
			} });
		builder.setNegativeButton(getResources().getString(R.string.canc), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			} });
		builder.show();
	}
	private void deletefun(String number){
		helper_user = new P0DbUser(P25UserProfile.this);
		sql_user = helper_user.getWritableDatabase();
		try{
			// Removes every row whose user_id equals the given id.
			sql_user.delete("userinfo", "user_id=?", new String[]{String.valueOf(number)});
		}catch(SQLiteException se ){
			Toast.makeText(getApplicationContext(),"Fail to select data",Toast.LENGTH_SHORT).show();
		}
		// Restarts this activity with its own intent, so onCreate runs again and the list is
		// rebuilt from the updated table.
		final Intent intent = this.getIntent();
		finish();
		startActivity(intent);
	}
	/**
	 * Loads all eleven columns of the matching user into the fields, then shows them in a near
	 * full-screen PopupWindow.
	 */
	private void initiatePopupWindow(final String userid) {
		helper_user = new P0DbUser(P25UserProfile.this);
		sql_user = helper_user.getWritableDatabase();
		try {
			cursor_user = sql_user.rawQuery("SELECT * FROM 'userinfo' where user_id like ?", new String[]{String.valueOf(userid)});
			cursor_user.moveToFirst();
			if (cursor_user != null) {
				if (cursor_user.moveToFirst()) {
					do {
						name = cursor_user.getString(1);
						surname = cursor_user.getString(2);
						bdate = cursor_user.getString(3);
						bmonth = cursor_user.getString(4);
						byear = cursor_user.getString(5);
						address = cursor_user.getString(6);
						email = cursor_user.getString(7);
						tel = cursor_user.getString(8);
						sum = cursor_user.getString(9);
						profile = cursor_user.getString(10);
					} while (cursor_user.moveToNext());
				}
			}
		} catch (SQLiteException se) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
		} finally {
			cursor_user.close();
			sql_user.close();
		}
		// The popup is 80 pixels smaller than the display in each direction, e.g. a 1080x1920
		// display gives 1000x1840.
		Display display = getWindowManager().getDefaultDisplay();
		swidth = display.getWidth();
		sheight = display.getHeight();
		try {
			LayoutInflater inflaterpp = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layoutpp = inflaterpp.inflate(R.layout.screen_popupuser,(ViewGroup) findViewById(R.id.popup_user));
			pwindo = new PopupWindow(layoutpp, swidth - 80, sheight - 80, true);
			pwindo.showAtLocation(layoutpp, Gravity.CENTER, 0, 0);
			ImageView imageView = (ImageView) layoutpp.findViewById(R.id.profile);
			// The profile column is treated as an image file path. A null or empty value leaves
			// the ImageView with whatever the layout gives it.
			if (profile!=null && !profile.isEmpty()) {
				Bitmap loadedbitmap= BitmapFactory.decodeFile(profile);
				imageView.setImageBitmap(loadedbitmap);
			}
			((TextView) layoutpp.findViewById(R.id.name)).setText(name);
			((TextView) layoutpp.findViewById(R.id.surname)).setText(surname);
			((TextView) layoutpp.findViewById(R.id.birthdate)).setText(bdate+"-"+bmonth+"-"+byear);
			((TextView) layoutpp.findViewById(R.id.address)).setText(address);
			((TextView) layoutpp.findViewById(R.id.phone)).setText(tel);
			((TextView) layoutpp.findViewById(R.id.email)).setText(email);
			((TextView) layoutpp.findViewById(R.id.summary)).setText(sum);
			btnClosePopup = (Button)layoutpp.findViewById(R.id.btn_close_popup);
			btnClosePopup.setOnClickListener(cancel_button_click_listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Dismisses the window most recently stored in pwindo by initiatePopupWindow.
	 */
	private View.OnClickListener cancel_button_click_listener = new View.OnClickListener(){ public void onClick(View v) { pwindo.dismiss(); }};
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is handled like the home button. The event still goes on to super
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			P25UserProfile.this.finish();
			Intent intent = new Intent(P25UserProfile.this,P2Main.class);
			overridePendingTransition(R.anim.no_change, R.anim.no_change);
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}
	
}

/*
 * Shows the stored presets for one device type as an expandable list grouped by day, and lets the
 * user open, rename, re-describe or delete a preset. onCreate reads the language and current user
 * from the "setting" preferences, applies the locale, checks both filter boxes so typechecked
 * starts as {0, 1}, and calls prepareListData. prepareListData queries the presets table, builds
 * the day headers and the per-day lists of preset ids, and gives them to the inner adapter, which
 * calls getname for each row it draws. A child click stores the preset id in listselectedout,
 * which the option dialog and the edit and delete helpers then read. Each write to the database
 * ends by restarting the activity with its own intent so the list is rebuilt, and returning from
 * the create screen does the same through getback and onResume.
 */
package com.nortatra.mandalastar;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import androidx.appcompat.app.AppCompatActivity;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class P8Preset extends AppCompatActivity {
	private int swidth;
	private int sheight;
	/**
	 * Device type from the "devtype" extra (default 1); it filters the pre_type column in both
	 * queries and is passed on to the play, select and create screens.
	 */
	private int devtype;

	private ExpandableListAdapter listAdapter;
	private ExpandableListView expListView;
	/**
	 * Day strings in dd-MM-yyyy form, in the order first seen; a day is added whenever it differs
	 * from the previously added one, so a day seen again after another day gets a second header.
	 */
	private List<String> listDataHeader;
	/**
	 * Maps each day header to the pre_id strings (column 0) of its rows; rebuilt from scratch on
	 * every prepareListData call.
	 */
	private HashMap<String, List<String>> listDataChild;
	/**
	 * pre_id of the child last clicked; the option, edit and delete handlers all read it at click
	 * time, not when their dialog was built.
	 */
	private String listselectedout;
	private AlertDialog editnamewindow,deledia;
	private String cuser;
	/**
	 * Set to 1 just before the create screen starts, so the next onResume reloads this list.
	 */
	private int getback=0;
	/**
	 * Language index 0 to 7, chosen from the "language" preference (default 0, English).
	 */
	private int lang;

	private ScrollView forlist;
	/**
	 * The four option labels; their order must match the which values 0 to 3 tested in properties.
	 */
	private CharSequence []opt;

	private SysDbPreset helper_preset;
	private SQLiteDatabase sql_preset;
	private Cursor cursor_preset;
	/**
	 * Holds the enabled filter codes: 1 admits rows whose column 2 is "0" (createdscan box), 0
	 * admits all other rows (scanned box).
	 */
	private ArrayList<Integer> typechecked = new ArrayList<Integer>();
	private ListView listview2=null;
	private CheckBox scanned, createdscan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // permitAll lifts StrictMode checks for the UI thread, on which every database read and
        // write in this class runs.
        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
		// Keeps the soft keyboard hidden when the screen opens.
		this.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		SharedPreferences settings = this.getApplicationContext()
				.getSharedPreferences("setting", MODE_PRIVATE);
		lang = settings.getInt("language", 0);
		cuser = settings.getString("userinfo", "0");

		// Maps lang to a locale; any other value leaves the locale as the fresh Configuration sets
		// it.
		Configuration config = new Configuration();
		if (lang == 0) {
			config.locale = Locale.ENGLISH;
		} else if (lang == 1) {
			config.locale = Locale.CHINESE;
		} else if (lang == 2) {
			config.locale = Locale.JAPANESE;
		} else if (lang == 3) {
			config.locale = new Locale("ru", "RU");
		} else if (lang == 4) {
			config.locale = new Locale("hu", "HU");
		} else if (lang == 5) {
			config.locale = new Locale("zh", "TW");
		} else if (lang == 6) {
			config.locale = new Locale("fr", "FR");
		} else if (lang == 7) {
			config.locale = new Locale("de", "DE");
		}
		// Applied before setContentView and before any getString call, so the layout and every
		// label below resolve in the chosen language.
		getResources().updateConfiguration(config, null);
		
		setContentView(R.layout.activity_presets);

		Intent intent = getIntent();
		devtype = intent.getIntExtra("devtype", 1);
		TextView heading = (TextView) findViewById(R.id.heading);
		// Only device types 1 and 2 change the heading; any other value keeps the layout's text.
		if(this.devtype==1)heading.setText(getResources().getString(R.string.app_namerain));
		else if(this.devtype==2)heading.setText(getResources().getString(R.string.app_namevn));


		opt = new CharSequence[] {getResources().getString(R.string.enter),getResources().getString(R.string.editname),getResources().getString(R.string.infoedit),getResources().getString(R.string.delete)};


		// get the listview
		expListView = (ExpandableListView) findViewById(R.id.listview);
		listview2=(ListView)findViewById(R.id.listview2);
		forlist=(ScrollView)findViewById(R.id.scrollView1);
		scanned=(CheckBox)findViewById(R.id.scanned);
		createdscan=(CheckBox)findViewById(R.id.createdscan);

		// Both boxes start checked to match typechecked holding 0 and 1, so the first list shows
		// every matching row of this device type.
		scanned.setChecked(true);
		createdscan.setChecked(true);
		typechecked.add(0);
		typechecked.add(1);
		// preparing list data
		prepareListData();
		
		ImageButton scanbtn = (ImageButton) findViewById(R.id.imageButton2);
		scanbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// finish runs before startActivity, so this screen does not stay on the back stack
				// under the main screen.
				finish();
				Intent i = new Intent(P8Preset.this, P2Main.class);
				overridePendingTransition(R.anim.no_change,R.anim.no_change);
				startActivity(i);
			}
		});

		ImageButton directcntbtn = (ImageButton) findViewById(R.id.imageButton4);
		directcntbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				Intent i = new Intent(P8Preset.this, P11PresetSelect.class);
				i.putExtra("devtype", devtype);
				overridePendingTransition(R.anim.no_change,R.anim.no_change);
				startActivity(i);
			}
		});
		scanned.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// isChecked already reflects the new state inside the click handler, so this
				// branch adds the code that the box enables.
				boolean checked = ((CheckBox) v).isChecked();
				if(checked)
				{
					scanned.setChecked(true);
					typechecked.add(0);
					prepareListData();
					expListView.invalidateViews();
				}
				else{
					// The Integer cast selects remove(Object), which drops the value 0;
					// remove(int) would drop whatever sits at index 0.
					typechecked.remove((Integer)0);
					prepareListData();
					expListView.invalidateViews();
				}
			}
		});
		createdscan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean checked = ((CheckBox) v).isChecked();
				if(checked)
				{
					createdscan.setChecked(true);
					typechecked.add(1);
					prepareListData();
					expListView.invalidateViews();
				}
				else{
					// Cast as above so the value 1 is removed, not the element at index 1.
					typechecked.remove((Integer)1);
					prepareListData();
					expListView.invalidateViews();
				}
			}
		});

		ImageButton createbtn = (ImageButton) findViewById(R.id.imageButton3);
		createbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This screen stays alive here, unlike the other buttons, so onResume can rebuild
				// it when the user returns.
				getback=1;
				Intent i = new Intent(P8Preset.this, P5PresetCre.class);
				i.putExtra("devtype", devtype);
				overridePendingTransition(R.anim.no_change,R.anim.no_change);
				startActivity(i);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarting with getIntent keeps the devtype extra; on the first resume getback is 0 and
		// nothing restarts.
		if(getback==1)
		{
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
		getback=0;
	}

	/**
	 * Runs two passes over the same query. The first collects day headers and the second, once per
	 * header, collects matching pre_ids whose day equals that header. A row matches when column 6
	 * is empty or null, or equals cuser. With cuser "7": a row with column 6 "7" and column 2 "0"
	 * passes filter 1, a row with column 6 "5" passes neither filter, and a row with column 6
	 * empty and column 2 "2" passes filter 0.
	 */
	private void prepareListData() {
		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, List<String>>();
		// prev starts as "0", which no dd-MM-yyyy string equals, so the first matching row always
		// opens a header.
		String prev="0",item,catp,timecp,day;
		helper_preset = new SysDbPreset(this);
		sql_preset = helper_preset.getWritableDatabase();
		try {
			// LIKE without wildcards compares pre_type with the device number, for example "1".
			cursor_preset = sql_preset.rawQuery("SELECT * FROM presets where pre_type like " + String.valueOf(devtype), null);
			cursor_preset.moveToFirst();
			if (cursor_preset != null && cursor_preset.moveToFirst()) {
				do {
					catp=cursor_preset.getString(2);
					item=cursor_preset.getString(6);
					// The two filter blocks test opposite conditions on column 2, so one row can
					// add at most one header check per pass.
					if(typechecked.contains(1)) {
						if (item != null && !item.isEmpty()) {
							if(item.equals(cuser) && catp.equals("0"))
							{
								timecp=cursor_preset.getString(5);
								day = checkdate(timecp);
								if (!prev.equals(day)) {
									listDataHeader.add(day);
									prev = day;
								}
							}
						} else if(catp.equals("0")){
							timecp=cursor_preset.getString(5);
							day = checkdate(timecp);
							if (!prev.equals(day)) {
								listDataHeader.add(day);
								prev = day;
							}
						}
					}
					if(typechecked.contains(0))
					{
						if (item != null && !item.isEmpty()) {
							if(item.equals(cuser) && !catp.equals("0"))
							{
								timecp=cursor_preset.getString(5);
								day = checkdate(timecp);
								if (!prev.equals(day)) {
									listDataHeader.add(day);
									prev = day;
								}
							}
						} else if(!catp.equals("0")){
							timecp=cursor_preset.getString(5);
							day = checkdate(timecp);
							if (!prev.equals(day)) {
								listDataHeader.add(day);
								prev = day;
							}
						}
					}
				} while (cursor_preset.moveToNext());
			}
		}catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		}finally {
			cursor_preset.close();
			sql_preset.close();
		}




		// One fresh query per header, so n day headers cost n + 1 queries in total.
		for (int i=0;i<listDataHeader.size();i++){ // look for listdataheader
			List<String> sid = new ArrayList<String>();
			helper_preset = new SysDbPreset(this);
			sql_preset = helper_preset.getWritableDatabase();
			try {
				cursor_preset = sql_preset.rawQuery("SELECT * FROM presets where pre_type like " + String.valueOf(devtype), null);
				cursor_preset.moveToFirst();
				if (cursor_preset != null && cursor_preset.moveToFirst()) {
					do {
						catp=cursor_preset.getString(2);
						item=cursor_preset.getString(6);
						if(typechecked.contains(1)) {


							if (item != null && !item.isEmpty()) {
								if (item.equals(cuser) && catp.equals("0")) {

									// checkdate trims column 5 to its day, so the row joins the
									// header whose text equals that day.
									if (checkdate(cursor_preset.getString(5)).equals(listDataHeader.get(i)))
										sid.add(cursor_preset.getString(0));
								}
							} else if(catp.equals("0")) {
								if (checkdate(cursor_preset.getString(5)).equals(listDataHeader.get(i)))
									sid.add(cursor_preset.getString(0));
							}
						}
						if(typechecked.contains(0)) {
							if (item!=null && !item.isEmpty()) {
								if (item.equals(cuser)&& !catp.equals("0")) {
									if (checkdate(cursor_preset.getString(5)).equals(listDataHeader.get(i)))
										sid.add(cursor_preset.getString(0));
								}
							} else if(!catp.equals("0")) {
								if (checkdate(cursor_preset.getString(5)).equals(listDataHeader.get(i)))
									sid.add(cursor_preset.getString(0));
							}
						}
					} while (cursor_preset.moveToNext());
				}
			}catch (SQLiteException e) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			}finally {
				cursor_preset.close();
				sql_preset.close();
			}

			// A header that appears twice maps both entries to the same key, and the later put
			// replaces the list with an identical one.
			listDataChild.put(listDataHeader.get(i), sid); // Header, Child data
		}




		// A new adapter over the new lists is set each time, which makes the checkbox handlers'
		// invalidateViews calls show the refiltered data.
		listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
		// setting list adapter
		expListView.setAdapter(listAdapter);

		expListView.setOnChildClickListener( new ExpandableListView.OnChildClickListener() {
											 @Override
											 public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
												 // The child value is a pre_id string, looked up
												 // through the header of the clicked group.
												 listselectedout=(String)listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
												 properties(listselectedout);
												 // Returning false leaves the click unconsumed, so
												 // the list still handles it as well.
												 return false;
											 }
										 }
		); //end listener
	}

	private void properties(String sname){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog title is the preset's name from slot 0.
		builder.setTitle(getname(sname)[0]);
		builder.setItems(opt, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position
				// of the selected item
				if(which==0)
				{
					finish();
					Intent i= new Intent(P8Preset.this, P9Playmode.class);
					overridePendingTransition(R.anim.no_change,R.anim.no_change);
					i.putExtra("devtype", devtype);
					// The id travels as an Integer extra, parsed from the pre_id string.
					i.putExtra("presetid",Integer.valueOf(listselectedout));
					startActivity(i);
				}
				else if(which==1)
				{
					editn(listselectedout);
				}
                else if(which==2)
                {
                    editinfo(listselectedout);
                }
				else
				{
					// Covers index 3, the delete entry.
					confirmdel();
				}

			}
		});
		builder.show();
	}

	private void confirmdel()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.presetdelete));
		builder.setMessage(getResources().getString(R.string.confirmtodelete));
		builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1) {
				// The preset to delete is read from listselectedout when the button is pressed.
				deletefun(listselectedout);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.canc), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.cancel();
			}
		});
		deledia= builder.create();
		deledia.show();
	}

	private void deletefun(String id)
	{
		helper_preset = new SysDbPreset(this);
		sql_preset = helper_preset.getWritableDatabase();
		try {
			// Deletes the preset row and then every presetpat row with the same pre_id.
			sql_preset.delete("presets","pre_id=?", new String[] { id });
			sql_preset.delete("presetpat","pre_id=?", new String[] { id });
		}catch(SQLiteException e){
			Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT).show();
		}
		// Runs even after a failure, so the list is always rebuilt after this call.
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

    private void editinfo(String sname)
    {
        // Slot 0 is the name for the title and slot 1 the current description, used both as the
        // message and as the text to edit.
        String []edittt=getname(sname);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(edittt[0]);
        builder.setMessage(edittt[1]);

        final EditText input = new EditText(this);
        // The edit box holds seven lines, top-left aligned, without a horizontal scroll bar.
        input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setText(edittt[1]);
        input.setSingleLine(false);
        input.setLines(7);
        input.setMaxLines(7);
        input.setGravity(Gravity.TOP | Gravity.LEFT);
        input.setHorizontalScrollBarEnabled(false);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.conf), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface arg0, int arg1) {
                String value = input.getText().toString();
                editinfofunc(value);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.cancel();
            }
        });
        editnamewindow= builder.create();
        editnamewindow.show();
    }

    private void editinfofunc(String value)
    {
        helper_preset = new SysDbPreset(this);
        sql_preset = helper_preset.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Writes only pre_des for the row whose pre_id equals listselectedout.
        cv.put("pre_des",value);
        sql_preset.update("presets", cv, "pre_id = ?",
                new String[] { String.valueOf(listselectedout) });
        sql_preset.close();
        // Restarts with the same intent so the list reflects the change.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

	private void editn(String sname)
	{
		// Only slot 0, the current name, is used here to prefill the field.
		String []edittt=getname(sname);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.editname));
		builder.setMessage(getResources().getString(R.string.presetnamedit));

		final EditText input = new EditText(this);
		input.setText(edittt[0]);
		// Single-line plain text input.
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(input);
		builder.setPositiveButton(getResources().getString(R.string.conf), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1) {
				String value = input.getText().toString();
				editnamefunc(value);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.canc), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.cancel();
			}
		});
		editnamewindow= builder.create();
		editnamewindow.show();
	}

	private void editnamefunc(String value)
	{
		helper_preset = new SysDbPreset(this);
		sql_preset = helper_preset.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Writes only pre_name, keyed on listselectedout as in editinfofunc.
		cv.put("pre_name",value);
		sql_preset.update("presets", cv, "pre_id = ?",
				new String[] { String.valueOf(listselectedout) });
		sql_preset.close();
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	/**
	 * Looks up one preset by id and returns column 3 in slot 0, column 4 in slot 1 and column 5 in
	 * slot 2. If several rows match, the last one wins. If none match, the slots stay null.
	 */
	private String[] getname(String id)
	{
		String [] chout=new String[4];
		helper_preset = new SysDbPreset(this);
		sql_preset = helper_preset.getWritableDatabase();
		try {
			// The id is bound as a parameter.
			cursor_preset = sql_preset.rawQuery("SELECT * FROM presets where pre_id=?", new String[] { id });
			cursor_preset.moveToFirst();
			if (cursor_preset != null && cursor_preset.moveToFirst()) {
				do {
					chout[0] = cursor_preset.getString(3);
                    chout[1] = cursor_preset.getString(4);
                    chout[2] = cursor_preset.getString(5);

				} while (cursor_preset.moveToNext());
			}
		}catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		}finally {
			cursor_preset.close();
			sql_preset.close();
		}
		return chout;
	}

	/**
	 * Reduces a stored timestamp to its day. DateFormat.parse reads from the start of the text and
	 * ignores what follows, so a value in dd-MM-yyyy HH:mm form yields just its day, printed again
	 * with two-digit day and month. Text that does not start with a day in this pattern returns
	 * null.
	 */
	private String checkdate(String inputText)
	{
		Date date = null;
		String output = null;
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
		try {
			date = formatter.parse(inputText);
			SimpleDateFormat postFormater = new SimpleDateFormat("dd-MM-yyyy");
			output = postFormater.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return output;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		// The back key goes to the main screen instead of an earlier one, and the event is still
		// passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			finish();
			Intent i = new Intent(P8Preset.this, P2Main.class);
			overridePendingTransition(R.anim.no_change,R.anim.no_change);
			startActivity(i);
		}
		return super.onKeyDown(keyCode, event);
	}

    /**
     * Gives the clock time of a full timestamp: a value ending in 14:30 becomes "14:30 PM", since
     * HH keeps 24-hour digits while "a" adds the AM/PM marker. Text without a time part returns
     * null.
     */
    private String cuttimeshow(String timecp)
    {
        Date date = null;
        String output = null;
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        try {
            date = formatter.parse(timecp);
            SimpleDateFormat postFormater = new SimpleDateFormat("HH:mm a");
            output = postFormater.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return output;
    }

	/**
	 * Reads the header list and child map it is given; prepareListData passes new lists each time
	 * and builds a new adapter around them.
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter {

		private Context _context;
		private List<String> _listDataHeader; // header titles
		// child data in format of header title, child title
		private HashMap<String, List<String>> _listDataChild;

		public ExpandableListAdapter(Context context,
									 List<String> listDataHeader,
									 HashMap<String, List<String>> listChildData) {
			this._context = context;
			this._listDataHeader = listDataHeader;
			this._listDataChild = listChildData;
		}

		@Override
		 public Object getChild(int groupPosition, int childPosititon) {
			 // Returns the pre_id string, which getChildView uses to load that row's fields.
			 return this._listDataChild.get(this._listDataHeader.get(groupPosition))
					 .get(childPosititon);
		 }
		 
		 @Override
		 public long getChildId(int groupPosition, int childPosition) {
			 // Ids are positions, and hasStableIds reports false to match.
			 return childPosition;
		 }
		 
		 @Override
		 public View getChildView(int groupPosition, final int childPosition,
				 boolean isLastChild, View convertView, ViewGroup parent) {
			 final String childText = (String) getChild(groupPosition, childPosition);
			 if (convertView == null) {
				 LayoutInflater infalInflater = (LayoutInflater) this._context
						 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 convertView = infalInflater.inflate(R.layout.activity_presetitem,
						 null);
			 }
			 // One database query per child view bound, to fetch the name and timestamp for this
			 // pre_id.
			 String []chout=getname(childText);
			 TextView listp = (TextView) convertView.findViewById(R.id.list);
			 listp.setText(chout[0]);
             // The time of the preset's date (slot 2).
             chout[1]=cuttimeshow(chout[2]);
			 // This field shows the time of day taken from the timestamp, not the description.
			 TextView numm = (TextView) convertView.findViewById(R.id.num);
			 numm.setText(chout[1]);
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
			 return this._listDataHeader.size(); // return groups size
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
				 convertView = infalInflater.inflate(
						 R.layout.activity_sessionhistoryheader, null);
			 }
			 TextView lblListHeader = (TextView) convertView
					 .findViewById(R.id.headerlist);
			 // Day headers are drawn in bold.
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

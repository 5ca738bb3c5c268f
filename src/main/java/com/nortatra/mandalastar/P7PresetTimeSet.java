package com.nortatra.mandalastar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Display time of each entry of the preset being made in P5PresetCre: the unsaved twin of
 * P10PlaymodeTimeSet, with its rules (seconds below 3 become 3, an empty field becomes 0). Nothing
 * is written to the database; save starts P5 again with the new times, back with the old ones.
 */
public class P7PresetTimeSet extends AppCompatActivity {
    private int devtype, lang;
    /**
     * The preset's entries as P5 sent them; elementmin and elementsec are the edited copies.
     */
    private String[] celements, celementlaser, celementsmin, celementssec;
    /**
     * These are copies made with clone(), so edits never reach celementsmin or celementssec, which
     * back returns unchanged.
     */
    private String[] elementmin, elementsec;
    private EditText edit1, edit2;
    private ListView list_view1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the pattern names are read on the UI thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // The keyboard stays hidden until a field is touched.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        SharedPreferences setting = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = setting.getInt("language", 0);
        SysFunc.setLang(this, lang);
        setContentView(R.layout.activity_presettimeset);

        Intent intent = getIntent();
        devtype = intent.getIntExtra("devtype", 1);
        celements = intent.getStringArrayExtra("celements");
        celementlaser = intent.getStringArrayExtra("celementlaser");
        celementsmin = intent.getStringArrayExtra("celementsmin");
        celementssec = intent.getStringArrayExtra("celementssec");
        elementmin = celementsmin.clone();
        elementsec = celementssec.clone();

        TextView head = (TextView) findViewById(R.id.head);
        if (devtype == 1) head.setText(getResources().getString(R.string.app_namerain));
        else if (devtype == 2) head.setText(getResources().getString(R.string.app_namevn));

        //set min and sec of every entry
        edit1 = (EditText) findViewById(R.id.minall);
        edit2 = (EditText) findViewById(R.id.secall);
        Button seetall = (Button) findViewById(R.id.seetall);
        seetall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String min = edit1.getText().toString();
                String sec = edit2.getText().toString();
                // Both fields go through the same rules as a row. For example, min "" and sec "2"
                // set every entry to 0 min and 3 sec.
                for (int i = 0; i < elementmin.length; i++) {
                    elementmin[i] = checkmin(min);
                    elementsec[i] = checksec(sec);
                }
                // getView inflates fresh rows, so every row shows the new values.
                list_view1.invalidateViews();
            }
        });

        list_view1 = (ListView) findViewById(R.id.listview);
        list_view1.setAdapter(new MyListAdapter());

        //back: the old times go back
        ImageButton back = (ImageButton) findViewById(R.id.imageButton1);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backtopreset(celementsmin, celementssec);
            }
        });
        //save: the new times go back
        ImageButton save = (ImageButton) findViewById(R.id.imageButton2);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backtopreset(elementmin, elementsec);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backtopreset(celementsmin, celementssec);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //empty is 0
    private String checkmin(String min) {
        // Any non-empty text is kept as typed; it is not checked to be a number here.
        if (min.length() >= 1) return min;
        return "0";
    }

    //empty is 0, below 3 is 3
    private String checksec(String sec) {
        // parseInt throws on text that is not a number.
        if (sec.length() >= 1) {
            // Examples: "1" becomes "3" and "45" stays "45". A typed "0" becomes "3", but an empty
            // field gives "0".
            if (Integer.parseInt(sec) < 3) return "3";
            return sec;
        }
        return "0";
    }

    //back to P5 as P6PresetCheckList goes back, with the entries and these times
    private void backtopreset(String[] min, String[] sec) {
        // Only the times change. The pattern ids and light codes go back as P5 sent them.
        P6PresetCheckList.backtopreset(this, celements, celementlaser, min, sec);
    }

    private class MyListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return celements.length;
        }

        @Override
        public Object getItem(int position) {
            return celements[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // inflated each time, so no old TextWatcher writes into another row
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.row_listincludedoubleedittext, parent, false);
            TextView listname = (TextView) row.findViewById(R.id.TOPIC);
            EditText min = (EditText) row.findViewById(R.id.min);
            EditText sec = (EditText) row.findViewById(R.id.sec);
            listname.setText(SysFunc.getpatname(P7PresetTimeSet.this, lang, celements[position]));
            // the light colours of P5 and P10; another code keeps the row's colour
            String color = P9Playmode.getcolor(devtype, celementlaser[position]);
            if (color != null) listname.setTextColor(Color.parseColor(color));
            // The text is set before the watchers are added, so filling the row does not trigger
            // them.
            min.setText(elementmin[position]);
            sec.setText(elementsec[position]);
            min.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    // Every edit stores the checked value while the field keeps the typed text.
                    // For example, typing "25" in sec stores "3" after the "2", then "25".
                    elementmin[position] = checkmin(s.toString());
                }
            });
            sec.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    elementsec[position] = checksec(s.toString());
                }
            });
            return row;
        }
    }
}

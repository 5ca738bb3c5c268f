package com.nortatra.mandalastar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Check list for the preset being made in P5PresetCre: every pattern of the library chosen there,
 * each with a check box, so several patterns are added at once. P5 finished itself before
 * opening this page, so both the add button and back start P5 again with the preset's entries.
 */
public class P6PresetCheckList extends AppCompatActivity {
    private int devtype;
    /**
     * The preset's entries so far, parallel arrays as P5 keeps them.
     */
    private String[] celements, celementlaser, celementsmin, celementssec;
    /**
     * The library's pattern ids and their names, same index.
     */
    private String[] elementid, elementname;
    /**
     * Holds one flag per elementid at the same index. All flags start false, so nothing is checked
     * at first.
     */
    private boolean[] checked;
    private ListView list_view1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences setting = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        SysFunc.setLang(this, setting.getInt("language", 0));
        setContentView(R.layout.activity_presetchecklist);

        Intent intent = getIntent();
        devtype = intent.getIntExtra("devtype", 1);
        celements = intent.getStringArrayExtra("celements");
        celementlaser = intent.getStringArrayExtra("celementlaser");
        celementsmin = intent.getStringArrayExtra("celementsmin");
        celementssec = intent.getStringArrayExtra("celementssec");
        elementid = intent.getStringArrayExtra("elementid");
        elementname = intent.getStringArrayExtra("elementname");
        // elementid must be present. checked and the list both take their length from it, and
        // elementname must be at least as long.
        checked = new boolean[elementid.length];

        TextView heading = (TextView) findViewById(R.id.heading);
        if (devtype == 1) heading.setText(getResources().getString(R.string.app_namerain));
        else if (devtype == 2) heading.setText(getResources().getString(R.string.app_namevn));

        list_view1 = (ListView) findViewById(R.id.listview);
        list_view1.setAdapter(new MyListAdapter());

        //select all, or clear all when every row is already checked
        Button selectall = (Button) findViewById(R.id.selectall);
        selectall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // If every row is checked, all rows are cleared; otherwise all are checked. For
                // example, with 2 of 3 checked, one press checks all 3 and the next clears them.
                // An empty list does nothing.
                boolean all = true;
                for (boolean c : checked) {
                    if (!c) all = false;
                }
                Arrays.fill(checked, !all);
                // Redraws the rows, and getView rebinds each box from checked.
                list_view1.invalidateViews();
            }
        });

        //back: the entries go back unchanged
        ImageButton back = (ImageButton) findViewById(R.id.imageButton1);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backtopreset(P6PresetCheckList.this, celements, celementlaser, celementsmin, celementssec);
            }
        });

        //add the checked patterns with the defaults P5 gives a new entry: light 1, 0 min, 3 sec
        ImageButton add = (ImageButton) findViewById(R.id.imageButton2);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The entries are copied into lists because arrays cannot grow. celements and the
                // other arrays stay as they were, so back still returns the old entries.
                ArrayList<String> ele = new ArrayList<String>(Arrays.asList(celements));
                ArrayList<String> laser = new ArrayList<String>(Arrays.asList(celementlaser));
                ArrayList<String> min = new ArrayList<String>(Arrays.asList(celementsmin));
                ArrayList<String> sec = new ArrayList<String>(Arrays.asList(celementssec));
                // Checked patterns are appended in list order after the existing entries. A
                // pattern already in the preset is added again as a new entry.
                for (int n = 0; n < elementid.length; n++) {
                    if (checked[n]) {
                        ele.add(elementid[n]);
                        laser.add("1");
                        min.add("0");
                        sec.add("3");
                    }
                }
                // If the size is unchanged, nothing was checked, so the page stays open and shows
                // a prompt.
                if (ele.size() == celements.length) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
                } else {
                    backtopreset(P6PresetCheckList.this, ele.toArray(new String[0]), laser.toArray(new String[0]),
                            min.toArray(new String[0]), sec.toArray(new String[0]));
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key behaves exactly like the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backtopreset(this, celements, celementlaser, celementsmin, celementssec);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts P5 again as it reads a return (returnval 1, the pre* arrays) and finishes the page;
     * the preset's name, description, devtype and library id go back as P5 sent them to the page.
     * currentid is the library id, which P5 looks up among its spinner's ids. P7PresetTimeSet
     * returns the same way.
     */
    static void backtopreset(Activity page, String[] ele, String[] laser, String[] min, String[] sec) {
        // This is the intent that started the page, P6 or P7. It must carry prename, predes,
        // devtype and listid for P5 to rebuild its screen.
        Intent opened = page.getIntent();
        Intent intent = new Intent(page, P5PresetCre.class);
        intent.putExtra("returnval", 1);
        intent.putExtra("preelement", ele);
        intent.putExtra("preelementlaser", laser);
        intent.putExtra("preelementsmin", min);
        intent.putExtra("preelementssec", sec);
        intent.putExtra("prename", opened.getStringExtra("prename"));
        intent.putExtra("predes", opened.getStringExtra("predes"));
        intent.putExtra("devtype", opened.getIntExtra("devtype", 1));
        // listid comes in as a string and is passed on as an int. If it is missing or not numeric,
        // Integer.parseInt throws NumberFormatException.
        intent.putExtra("currentid", Integer.parseInt(opened.getStringExtra("listid")));
        page.startActivity(intent);
        page.finish();
    }

    private class MyListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return elementid.length;
        }

        @Override
        public Object getItem(int position) {
            return elementid[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.row_checkbox, parent, false);
            }
            ((TextView) row.findViewById(R.id.listname)).setText(elementname[position]);
            CheckBox box = (CheckBox) row.findViewById(R.id.chktoscan);
            // cleared before setChecked so a recycled row does not write into another position
            box.setOnCheckedChangeListener(null);
            box.setChecked(checked[position]);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // position is captured per bind. Because the listener is replaced on each
                    // bind, it always writes the row's current position.
                    checked[position] = isChecked;
                }
            });
            return row;
        }
    }
}

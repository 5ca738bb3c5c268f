/*
 * Downloads the basic preset tables from a server, stores them in the local preset database, then
 * hands control to P1Loading. onCreate applies the saved language to the resources and shows the
 * loading screen. After a one-second delay it starts RequestAsync, which posts the language index.
 * On success, RequestAsync's result is split into nine JSON-array strings kept in fields, and
 * databaserefresh reads them off the UI thread to insert rows into bpreset and bpresetpat. Both
 * the failure path and the finished inserts end by starting P1Loading and finishing this activity.
 */
package com.nortatra.mandalastar;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P21BasicPresetDownload extends AppCompatActivity{

    //initialize oncreate
    private String app_ver;
    /**
     * Language index read from the "setting" preferences (default 0); it picks the UI locale and
     * is also posted to the server as the "lang" field.
     */
    private int lang;

    //sqlite
    private SysDbPreset            helper_preset;
    /**
     * Opened anew and closed again inside each insert method, so it is only valid while one of
     * them runs.
     */
    private SQLiteDatabase        sql_preset;
    /**
     * Each holds the text of one JSON array from the response. The first four describe bpreset
     * rows and the last five describe bpresetpat rows; element i of each array in a group belongs
     * to row i.
     */
    String baidarr,batypearr,namearr,desarr,patbaid,patid,patlaser,patmin,patsec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //GET LANGUAGE
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        SharedPreferences prefset = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = prefset.getInt("language", 0);
        Configuration configuration = new Configuration();
        // Indexes 0 to 7 each select one locale; any other value matches no branch and leaves the
        // Configuration as constructed.
        if (lang == 0) {configuration.locale = Locale.ENGLISH;}
        else if(lang == 1){configuration.locale = Locale.CHINESE;}
        else if(lang == 2){configuration.locale = Locale.JAPANESE;}
        else if(lang == 3){configuration.locale = new Locale("ru", "RU");}
        else if(lang == 4){configuration.locale = new Locale("hu", "HU");}
        else if(lang == 5){configuration.locale = new Locale("zh", "TW");}
        else if(lang == 6){configuration.locale = new Locale("fr", "FR");}
        else if(lang == 7){configuration.locale = new Locale("de", "DE");}

        // Applied before setContentView so the layout and the getString calls below resolve in the
        // chosen language.
        getResources().updateConfiguration(configuration, null);
        setContentView(R.layout.activity_loading);

        //GET APP VERSION
        try {app_ver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;}
        catch (PackageManager.NameNotFoundException e) {}
        TextView txt_app_ver = (TextView) findViewById(R.id.loadingversion); txt_app_ver.setText(getResources().getString(R.string.version) + " " + app_ver);
        TextView txt_app_loading = (TextView) findViewById(R.id.loadingappname); txt_app_loading.setText(getResources().getString(R.string.downloaddb));

        // Runs on the main-thread Handler 1000 ms later, so the loading screen is shown for at
        // least that long before the request starts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                // The reply is handled in RequestAsync.onPostExecute once the POST finishes.
                new RequestAsync().execute();
            }
        }, 1000);

    }

    public class RequestAsync extends AsyncTask<String,String,String>
    {
        @Override
        protected String doInBackground(String... params) {
            String url = "https://www.presets.example/mandalastar/downloadbasicpre.php";

            JSONObject postDataParams = new JSONObject();
            String s;

            try{
                // The index goes as decimal text, e.g. lang 3 is sent as "3".
                postDataParams.put("lang",String.valueOf(lang));
                // Whatever string sendPost returns is passed unchanged to onPostExecute as the
                // message.
                s = SysRequestHandler.sendPost(url, postDataParams);
                return s;
            }
            catch(Exception e){return "fail: " + e.getMessage();}
        }

        @Override
        protected void onPostExecute(String message)
        {
            // RequestAsync returns a string starting with "fail" on any exception, so that case
            // and a null result both fall back to P1Loading.
            if(message == null || message.startsWith("fail"))//connection fail. check the setting
            {
                // Shows the toast, starts P1Loading with no transition animation and finishes this
                // activity, so nothing is written to the database.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnecttoserver), Toast.LENGTH_SHORT).show();
                Intent next_page = new Intent(P21BasicPresetDownload.this, P1Loading.class);startActivity(next_page);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);finish();
            }
            else//connection success. go to the next class
            {
                try {
                    // org.json getString returns a value's text form, so each key may hold either
                    // a real array or an array written as a string; the insert methods parse that
                    // text again. If a key is missing, the exception skips the remaining
                    // assignments, those fields keep their earlier values, and the database step
                    // still runs.
                    JSONObject json=new JSONObject(message);
                    baidarr = json.getString("baidarr");
                    batypearr = json.getString("batypearr");
                    namearr = json.getString("namearr");
                    desarr = json.getString("desarr");
                    patbaid = json.getString("patbaid");
                    patid = json.getString("patid");
                    patlaser = json.getString("patlaser");
                    patmin = json.getString("patmin");
                    patsec = json.getString("patsec");
                } catch (JSONException e) {e.printStackTrace();}

                // Started only after all field assignments on the UI thread, so the background
                // inserts see the parsed strings.
                new databaserefresh().execute();
            }
        }
    }

    /**
     * Writes the parsed response into SQLite on a background thread, then returns to P1Loading on
     * the UI thread.
     */
    private class databaserefresh extends AsyncTask<String,Void,Void>
    {
        @Override
        protected void onPreExecute() {super.onPreExecute();}

        @Override
        protected Void doInBackground(String... params)
        {
            // bpreset is filled before bpresetpat. Each insert is followed by a 1000 ms sleep, so
            // the step takes at least two seconds.
            basicplayinsert();
            try {Thread.sleep(1000);} catch (InterruptedException e){e.printStackTrace();}
            basicplaypattinsert();
            try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}

            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            // Reached after both inserts however many rows were written.
            Intent intentback = new Intent(P21BasicPresetDownload.this, P1Loading.class);
            P21BasicPresetDownload.this.startActivity(intentback);
            P21BasicPresetDownload.this.overridePendingTransition(R.anim.no_change, R.anim.no_change);
            P21BasicPresetDownload.this.finish();
        }
    }

    /**
     * Turns the four preset arrays into lists and writes one bpreset row per entry of baidar,
     * taking index i from every list. For example, baidarr ["1","2"] and namearr ["A","B"] give
     * rows with ids 1 and 2 named A and B. The other three lists therefore need at least as many
     * entries as baidar, or get(i) throws.
     */
    private void basicplayinsert()
    {
        ArrayList<String> baidar = new ArrayList<String>();
        try {
            JSONArray jsonarray = new JSONArray(baidarr);
            for(int i=0;i<jsonarray.length();i++){
                // getString converts each element to text, so a numeric id 5 is stored as "5".
                baidar.add(jsonarray.getString(i));
            }
        } catch (JSONException e) {e.printStackTrace();}

        ArrayList<String> bapreartlistr = new ArrayList<String>();
        try {
            JSONArray jsonarray = new JSONArray(batypearr);
            for(int i=0;i<jsonarray.length();i++){
                bapreartlistr.add(jsonarray.getString(i));
            }
        } catch (JSONException e) {e.printStackTrace();}

        ArrayList<String> bapretlistr = new ArrayList<String>();
        try {
            JSONArray jsonarray = new JSONArray(namearr);
            for(int i=0;i<jsonarray.length();i++){
                bapretlistr.add(jsonarray.getString(i));
            }
        } catch (JSONException e) {e.printStackTrace();}

        ArrayList<String> bapredlistr = new ArrayList<String>();
        try {
            JSONArray jsonarray = new JSONArray(desarr);
            for(int i=0;i<jsonarray.length();i++){
                bapredlistr.add(jsonarray.getString(i));
            }
        } catch (JSONException e) {e.printStackTrace();}

        // A fresh helper and writable database are opened for this batch and closed at the end, so
        // the two insert methods never share an open handle.
        helper_preset = new SysDbPreset(this);
        sql_preset = helper_preset.getWritableDatabase();

            for(int i = 0;i<baidar.size();i++)
            {
                ContentValues cv = new ContentValues(); // ContentValues are used to insert data
                cv.put("bpre_id",baidar.get(i));
                cv.put("bpre_type",bapreartlistr.get(i));
                cv.put("bpre_name",bapretlistr.get(i));
                cv.put("bpre_des",bapredlistr.get(i));

                // insert returns the new row id, or -1 if the row could not be written; the loop
                // goes on either way.
                sql_preset.insert("bpreset",null,cv);

            }

        sql_preset.close();
    }

    /**
     * Builds bpresetpat rows in the same way from the five pattern arrays. The number of rows
     * follows patbaid's length, and the other four lists are indexed in step with it.
     */
    private void basicplaypattinsert()
    {
        ArrayList<String> baidar = new ArrayList<String>();
        try {
            JSONArray jsonarray = new JSONArray(patbaid);
            for(int i=0;i<jsonarray.length();i++){
                baidar.add(jsonarray.getString(i));
            }
        } catch (JSONException e) {e.printStackTrace();}

        ArrayList<String> bpatprepatlistr = new ArrayList<String>();
        try {
            JSONArray jsonarray = new JSONArray(patid);
            for(int i=0;i<jsonarray.length();i++){
                bpatprepatlistr.add(jsonarray.getString(i));
            }
        } catch (JSONException e) {e.printStackTrace();}

        ArrayList<String> laserar = new ArrayList<String>();
        try {
            JSONArray jsonarray = new JSONArray(patlaser);
            for(int i=0;i<jsonarray.length();i++){
                laserar.add(jsonarray.getString(i));
            }
        } catch (JSONException e) {e.printStackTrace();}

        ArrayList<String> minar = new ArrayList<String>();
        try {
            JSONArray jsonarray = new JSONArray(patmin);
            for(int i=0;i<jsonarray.length();i++){
                minar.add(jsonarray.getString(i));
            }
        } catch (JSONException e) {e.printStackTrace();}

        ArrayList<String> secar = new ArrayList<String>();
        try {
            JSONArray jsonarray = new JSONArray(patsec);
            for(int i=0;i<jsonarray.length();i++){
                secar.add(jsonarray.getString(i));
            }
        } catch (JSONException e) {e.printStackTrace();}

        helper_preset = new SysDbPreset(this);
        sql_preset = helper_preset.getWritableDatabase();

        for(int i = 0;i<baidar.size();i++)
        {
            ContentValues cv = new ContentValues(); // ContentValues are used to insert data
            // Uses the same column name bpre_id as bpreset, so each pattern row carries the id of
            // the preset it belongs to.
            cv.put("bpre_id",baidar.get(i));
            cv.put("bprepat_id",bpatprepatlistr.get(i));
            cv.put("bprepat_laser",laserar.get(i));
            cv.put("bprepat_min", minar.get(i));
            cv.put("bprepat_sec",secar.get(i));

            sql_preset.insert("bpresetpat",null,cv);

        }

        sql_preset.close();
    }
    /**
     * Left empty so the back key cannot leave the screen while the download and inserts run.
     */
    @Override
    public void onBackPressed(){}

    /**
     * Passes every key to the default handling unchanged.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){return super.onKeyDown(keyCode, event);}

}

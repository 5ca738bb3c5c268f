/*
 * Runs the splash screen. It applies the saved language, shows the app version, and copies the
 * bundled pattern, preset and userinfo databases from assets into place if they are missing. After
 * a 2-second delay it chooses a path. On the first launch it records the launch and contacts the
 * server. When the stored version differs from the installed one, it overwrites the pattern
 * database from assets and goes to P2Main. Otherwise it contacts the server. A failed reply goes
 * to P2Main in offline mode. A reply whose dbver differs from the stored one clears the basic
 * preset tables and opens P21BasicPresetDownload; any other reply opens P2Main. The "setting"
 * preferences carry state between launches.
 */
package com.nortatra.mandalastar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class P1Loading extends AppCompatActivity {

    /**
     * ver is the version stored at the last launch, and app_ver is the installed versionName;
     * anou, vnstaractiv and servercode are values exchanged with the server.
     */
    private String ver,app_ver,anou,vnstaractiv, servercode;
    /**
     * olddb is the database version stored from the previous server reply and dbver is the new
     * one; firstlogin 0 means the app has not been launched before.
     */
    private int lang,olddb,dbver, firstlogin=0;
    private SQLiteDatabase sql_preset,sql_library,sql_user;
    private SysDbPreset helper_preset;
    private SysDbHelperLibrary helper_library;
    private P0DbUser helper_user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allows the blocking work on the main thread below: file copies in onCreate.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // All launch state lives in the "setting" preferences; other screens read language, anou,
        // dbver and vnstaractiv from the same file.
        SharedPreferences sp = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        lang = sp.getInt("language", 0);
        ver = sp.getString("version", "0");
        olddb = sp.getInt("dbver", 0);
        firstlogin = sp.getInt("firstlogin", 0);
        servercode = sp.getString("servercode", "0");

        //language
        Configuration config = new Configuration();
        // Language indexes 0 to 7 map to the locales below; any other value leaves config.locale
        // unset.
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
        getResources().updateConfiguration(config, null);

        setContentView(R.layout.activity_loading);

        //get version info
        try {
            // If the lookup fails, app_ver stays null; it then shows as "null" in the version
            // label and never equals the stored version.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            app_ver = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        TextView tver= (TextView)findViewById(R.id.loadingversion);
        tver.setText(getResources().getString(R.string.version)+" "+app_ver);

        // The copies run synchronously before the delayed task, so every later step can assume all
        // three database files exist unless a copy hit an IOException.
        checkDatalibrary();
        checkDataPreset();
        checkDataUser();

        // The Runnable runs on the main thread after 2000 ms, and each branch ends by leaving this
        // screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // On the first launch, firstlogin and the current version are saved first, so the
                // next launch takes the version comparison path instead.
                if(firstlogin==0){
                    SharedPreferences.Editor spe = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
                    spe.putInt("firstlogin", 1);
                    spe.putString("version", app_ver);
                    spe.commit();
                    connecttoserver();
                } else{
                    // On a version change, the new version is stored, anustat is reset to 0 and
                    // the pattern database is refreshed in the background; the toast appears at
                    // once, before the refresh completes.
                    if (!ver.equals(app_ver)) {
                        //refresh all patterns and ready to new
                        SharedPreferences.Editor spe = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
                        spe.putString("version", app_ver);
                        spe.putInt("anustat",0);
                        spe.commit();
                        new databaserefresh().execute();
                        Context context = getApplicationContext();
                        CharSequence text = "New Database is updated!";
                        int duration = Toast.LENGTH_SHORT;
                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();

                    } else{
                        connecttoserver();
                    }
                }
            }
        }, 2000);

    }

    /**
     * Starts the POST; the AsyncTask result is handled in onserverresult on the UI thread.
     * A null or "fail..." result means offline mode and goes straight to P2Main.
     */
    private void connecttoserver() {
        new RequestAsync().execute();
    }

    /**
     * Handles the reply to the server request on the UI thread. If parsing stops with a
     * JSONException, the fields not yet read keep their earlier values and are still written to
     * preferences.
     */
    private void onserverresult(String result) {
        if(result == null || result.startsWith("fail")){
            Context context = getApplicationContext();
            CharSequence text = getResources().getString(R.string.offlinemode);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context,text, duration);
            toast.show();

            Uri soundUri1 = Uri.parse("android.resource://com.nortatra.mandalastar/2131427329");
            Ringtone ringtone1 = RingtoneManager.getRingtone(getApplicationContext(), soundUri1);
            ringtone1.play();

            Intent altamain1 = new Intent(P1Loading.this, P2Main.class);
            startActivity(altamain1);
            overridePendingTransition(R.anim.no_change, R.anim.no_change);
            finish(); //close self

        } else{
            try {
                JSONObject jsonObj = new JSONObject(result); //json
                anou=jsonObj.getString("anu");
                vnstaractiv=jsonObj.getString("vnstar");
                dbver=Integer.parseInt(jsonObj.getString("dbver"));
         }
           catch (JSONException e) {
               e.printStackTrace();
           }

            SharedPreferences.Editor spe = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
            spe.putString("anou", anou);
            spe.putInt("dbver", dbver);
            spe.putString("vnstaractiv", vnstaractiv);
            spe.commit();

            //check version vndata
            if(dbver!=olddb){
                new databasebasic().execute();
            } else{
                Uri soundUri1 = Uri.parse("android.resource://com.nortatra.mandalastar/2131427329");
                Ringtone ringtone1 = RingtoneManager.getRingtone(getApplicationContext(), soundUri1);
                ringtone1.play();

                Intent altamain1 = new Intent(P1Loading.this, P2Main.class);
                startActivity(altamain1);
                overridePendingTransition(R.anim.no_change, R.anim.no_change);
                finish(); //close self
            }
        }
    }

    /**
     * Empties the basic preset tables off the UI thread, waits one second, then opens
     * P21BasicPresetDownload and closes the loading screen.
     */
    private class databasebasic extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... arg0) {

            clearbasicpreset(); //clear old basic

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void file_url) {

            Intent altamain1 = new Intent(P1Loading.this, P21BasicPresetDownload.class);
            startActivity(altamain1);
            overridePendingTransition(R.anim.no_change, R.anim.no_change);
            finish(); //close self

        }

    }

    /**
     * Overwrites the pattern database from assets off the UI thread, waits one second, then plays
     * the sound and opens P2Main.
     */
    private class databaserefresh extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(String... arg0) {
            refreshlibrary();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void file_url) {
            Uri soundUri0 = Uri.parse("android.resource://com.nortatra.mandalastar/2131427329");
            Ringtone ringtone0 = RingtoneManager.getRingtone(getApplicationContext(), soundUri0);
            ringtone0.play();

            Intent altamain1 = new Intent(P1Loading.this, P2Main.class);
            startActivity(altamain1);
            overridePendingTransition(R.anim.no_change, R.anim.no_change);
            finish(); //close self

        }
    }

    /**
     * Deletes every row from both bpreset and bpresetpat, so the download screen starts from empty
     * tables.
     */
    private void clearbasicpreset() {
        // clear table bpreset
        helper_preset = new SysDbPreset(this);
        sql_preset = helper_preset.getWritableDatabase();

        sql_preset.execSQL("DELETE FROM bpreset");
        sql_preset.execSQL("DELETE FROM bpresetpat");

        sql_preset.close();
    }

    /**
     * Only when the file is missing, the helper opens the database once so the file and its folder
     * exist, and then the file's contents are replaced by the pattern asset. The buffer is sized
     * from available() and filled with a single read; any IOException is ignored.
     */
    private void checkDatalibrary() {
        //copy bundled pattern DB if missing
        String DB_PATH = getDatabasePath("pattern").getPath();
        boolean dbexist = new File(DB_PATH).exists();
        if (!dbexist) {

            try {
                //create db
                helper_library = new SysDbHelperLibrary(this);
                sql_library = helper_library.getWritableDatabase();

                sql_library.close();
                helper_library.close();

                InputStream in = getAssets().open("pattern"); //copy database from assets
                OutputStream out = new FileOutputStream(DB_PATH);
                byte[] buff = new byte[in.available()];
                in.read(buff);
                out.write(buff, 0, buff.length);
                in.close();
                out.close();
            } catch (IOException io) {
            }
        }
    }

    /**
     * Same steps as checkDatalibrary, applied to the preset database and its asset.
     */
    private void checkDataPreset() {
        //copy bundled preset DB if missing
        String DB_PATH = getDatabasePath("preset").getPath();
        boolean dbexist = new File(DB_PATH).exists();
        if (!dbexist) {

            try {
                //create db
                helper_preset = new SysDbPreset(this);
                sql_preset = helper_preset.getWritableDatabase();

                sql_preset.close();
                helper_preset.close();

                InputStream in = getAssets().open("preset"); //copy database from assets
                OutputStream out = new FileOutputStream(DB_PATH);
                byte[] buff = new byte[in.available()];
                in.read(buff);
                out.write(buff, 0, buff.length);
                in.close();
                out.close();
            } catch (IOException io) {
            }
        }
    }

    /**
     * Same steps as checkDatalibrary, applied to the userinfo database and its asset.
     */
    private void checkDataUser() {
        //copy bundled userinfo DB if missing
        String DB_PATH = getDatabasePath("userinfo").getPath();
        boolean dbexist = new File(DB_PATH).exists();
        if (!dbexist) {

            try {
                //create db
                helper_user = new P0DbUser(this);
                sql_user = helper_user.getWritableDatabase();

                sql_user.close();
                helper_user.close();

                InputStream in = getAssets().open("userinfo"); //copy database from assets
                OutputStream out = new FileOutputStream(DB_PATH);
                byte[] buff = new byte[in.available()];
                in.read(buff);
                out.write(buff, 0, buff.length);
                in.close();
                out.close();
            } catch (IOException io) {
            }
        }
    }

    /**
     * Runs only when the pattern file already exists and writes the bundled asset over it,
     * replacing all rows stored in that database.
     */
    private void refreshlibrary() {
        //overwrite existing pattern DB with the bundled one
        String DB_PATH = getDatabasePath("pattern").getPath();
        boolean dbexist = new File(DB_PATH).exists();
        if (dbexist) {

            try {
                //override new db
                helper_library = new SysDbHelperLibrary(this);
                sql_library = helper_library.getWritableDatabase();

                sql_library.close();
                helper_library.close();

                InputStream in = getAssets().open("pattern"); //copy database from assets
                OutputStream out = new FileOutputStream(DB_PATH);
                byte[] buff = new byte[in.available()];
                in.read(buff);
                out.write(buff, 0, buff.length);
                in.close();
                out.close();

            } catch (IOException io) {
            }
        }
    }

    /**
     * Passes every key straight to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a JSON body with lang as a string and the stored servercode, then posts it through
     * SysRequestHandler.sendPost. Any exception becomes a string that starts with "fail: ", which
     * onserverresult treats like a null reply, as offline mode.
     */
    public class RequestAsync extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("lang", String.valueOf(lang));
                jsonObject.put("servercode", servercode);

                String urlLive = "https://server.example/mandalastar/logincheck.php";

                return SysRequestHandler.sendPost(urlLive, jsonObject);

            } catch (Exception e) {
                return "fail: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            onserverresult(result);
        }
    }

    /**
     * Empty, so the back button does nothing while loading runs.
     */
    @Override
    public void onBackPressed() {
    }
}

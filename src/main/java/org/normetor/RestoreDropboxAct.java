/*
 * Lets the user pick a database backup from a Dropbox folder and restore it over the local SQLite
 * database. onCreate starts Dropbox OAuth. Each onResume that finds a token saves it in
 * preferences and runs CargarListViewTask, which lists the folder into the ListView in reverse
 * path order. Tapping a row asks for confirmation, then RestaurarBDTask downloads that path to a
 * side file, swaps it in for the database and reinitialises shared state through DatosCompartidos.
 * Going back clears the preference file and returns whether a restore happened.
 */
package org.normetor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class RestoreDropboxAct extends AppCompatActivity
{

    /**
     * Paths of the rows shown, in adapter order. Each finished listing replaces it, and a
     * confirmed row is read from it by index.
     */
    ArrayList<String> listfiles;
    ArrayAdapter<String> adaptadorlistbackups;
    ArrayAdapter<String> adapter;
    ListView lv_backups;
    Date fechaini,fechafin;
    boolean modificado= false;
    /**
     * Set on the restore task's background thread once the download has succeeded, and returned to
     * the caller as the "restaurado" extra on back.
     */
    boolean restaurado = false;
    String accessToken;
    /**
     * Dropbox folder whose entries are listed; each entry is recorded by its lowercased path.
     */
    private final String BACKUP_DIR  = "/BackupsMyShiftWork/";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.restoredropbox);

        // Authentication starts on every create; the resulting token is picked up in onResume once
        // the Dropbox flow returns to this activity.
        Auth.startOAuth2Authentication(getApplicationContext(), APP_KEY);

        // Makes sure the shared database is open, because the restore task closes it and then
        // reopens or reinitialises it.
        if (DatosCompartidos.db==null || !DatosCompartidos.db.isOpen())
            DatosCompartidos.InitializeApp(this);

        this.lv_backups = (ListView) findViewById(R.id.Lv_backups);
        this.lv_backups.setClickable(true);
        this.lv_backups.setChoiceMode(ListView.CHOICE_MODE_SINGLE);


        this.listfiles = new ArrayList<String>();

        this.lv_backups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position,
                                    long arg3)
            {
                // The position indexes listfiles directly, because the adapter shown is built over
                // that same list object.
                pedirConfirmacionRestaurar(position);
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Clears the whole "prefs" file, including the saved "access-token" and any stored key
        // pair.
        clearKeys();

        Intent vuelta = new Intent();
        vuelta.putExtra("restaurado", this.restaurado);
        // The result code is RESULT_CANCELED even after a restore, so the caller must read the
        // "restaurado" extra to know what happened.
        setResult(RESULT_CANCELED, vuelta);
        super.onBackPressed();
    }


    @Override
   protected void onResume() {
        super.onResume();
        // Also runs when the auth flow returns; with no token yet, nothing is listed.
        getAccessToken();
    }
    /////////////////////////////////////////////////////////
    //										      			//
    //	 				Dropbox		            			//
    //													  	//
    /////////////////////////////////////////////////////////

    public void getAccessToken() {
        // Null until the user has completed Dropbox authentication.
        accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("access-token", accessToken).apply();
            edit.commit();

            // A new listing starts on each resume that has a token, and it replaces the shown list
            // when it finishes.
            new CargarListViewTask(getClient(accessToken),this, BACKUP_DIR).execute();
        }
    }
    public DbxClientV2 getClient(String ACCESS_TOKEN)
    {
        DbxRequestConfig config;
        DbxClientV2 client;

        // A new client is built on every call; none is cached between the listing and the restore.
        config = new DbxRequestConfig("MyShiftworkPro");
        client = new DbxClientV2(config, ACCESS_TOKEN);

        return client;
    }

    private class CargarListViewTask extends AsyncTask<Void,Void,ArrayAdapter<String> >
    {
        Context context;
        private ProgressDialog pDialog;
        private DbxClientV2 dbxClient;
        private String mPath;
        private String mErrorMsg;
        // Each listing fills a list of its own, which becomes listfiles in onPostExecute.
        ArrayList<String> listfiles = new ArrayList<String>();

        public CargarListViewTask(DbxClientV2 dbxClient,Context context,String dropboxPath) {
            this.context = context;
            this.dbxClient = dbxClient;
            this.mPath = dropboxPath;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            pDialog = new ProgressDialog(this.context);
            pDialog.setMessage(getString(R.string.restoredropbox_cargandolista));
            pDialog.setCancelable(true);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
        }


        @Override
        protected ArrayAdapter<String> doInBackground(Void... params)
        {
            ArrayAdapter<String> adaptador;

            // The activity's listfiles is shared with the click handler, which maps a list row to a
            // path by index. It is replaced each time the activity resumes, so a listing that runs
            // while the list of an earlier one is shown leaves that list as it is.

            try
            {
                // listFolder returns pages. The loop follows the cursor until getHasMore is false,
                // so entries from every page are collected.
                ListFolderResult result = this.dbxClient.files().listFolder(mPath);
                while (true) {
                    for (Metadata metadata : result.getEntries())
                    {
                        System.out.println(metadata.getPathLower());
                        // Entries are not filtered by type, so subfolders are added alongside
                        // files.
                        listfiles.add(metadata.getPathLower());
                    }

                    if (!result.getHasMore())
                    {
                        break;
                    }

                    result = this.dbxClient.files().listFolderContinue(result.getCursor());
                }
            }catch (DbxException e)
            {
                // Entries gathered before the failure are kept and still shown; the message
                // appears as a toast in onPostExecute.
                mErrorMsg="Dropbox error.  Try again.";
            }
            // Sorting and then reversing gives descending order; for example ".../a.sqlite" and
            // ".../b.sqlite" are shown as b, then a.
            Collections.sort(listfiles);
            Collections.reverse(listfiles);
            // The adapter wraps the same list that onPostExecute stores, so row index and list
            // index match.
            adaptador = new ArrayAdapter<String>(context,android.R.layout.simple_list_item_1,listfiles);

            return adaptador;
        }

        @Override
        protected void onPostExecute(ArrayAdapter<String> result)
        {
            this.pDialog.dismiss();
            // This runs on the UI thread, so list and adapter are swapped together before any
            // click can read the new list.
            RestoreDropboxAct.this.listfiles = listfiles;
            lv_backups.setAdapter(result);
            if (mErrorMsg != null) showToast(mErrorMsg);
        }
    }

    private class RestaurarBDTask extends AsyncTask<Void,Void,Boolean>
    {
        Context context;
        private ProgressDialog pDialog;
        private DbxClientV2 dbxClient;
        private FileMetadata metadata;
        private String mPath;

        public RestaurarBDTask(DbxClientV2 dbxClient,Context context,String dropboxPath) {
            this.context = context;
            this.dbxClient = dbxClient;
            this.mPath = dropboxPath;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            pDialog = new ProgressDialog(this.context);
            pDialog.setMessage(getString(R.string.restoredropbox_restoring));
            pDialog.setCancelable(true);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
        }


        @Override
        protected Boolean doInBackground(Void... params){
            FileOutputStream outputStream;
            boolean bOk;

            // The helper is closed so the database file can be replaced. Both branches below then
            // reopen or reinitialise it.
            DatosCompartidos.usdbh.close();

            try
            {
                // The download goes to a side file, so a failed download leaves the live database
                // untouched.
                File fileBK = new File(getDatabasePath("dbturnos.sqlite").getPath()+".back");
                outputStream = new FileOutputStream(fileBK);
                try
                {
                    this.metadata = this.dbxClient.files().downloadBuilder(this.mPath).download(outputStream);
                }
                finally
                {
                    // The stream is closed even when the download throws, before the file is used
                    // or abandoned.
                    outputStream.close();
                }
                bOk = true;
            }
            catch (Exception e)
            {
                System.out.println(e.getMessage());
                bOk = false;
            }

            if (!bOk)
            {
                // On failure the same database file is reopened and the shared handle refreshed,
                // so the rest of the app keeps working.
                DatosCompartidos.usdbh.openDataBase();
                DatosCompartidos.db= DatosCompartidos.usdbh.getWritableDatabase();
            }
            else
            {
                try
                {
                    // The current database file is removed before the downloaded copy is renamed
                    // into its name.
                    File fileBorrar=new File(getDatabasePath("dbturnos.sqlite").getPath());
                    fileBorrar.delete();

                    // This names the same file written above, since both add ".back" to the
                    // database path.
                    File from      = new File(getDatabasePath("dbturnos.sqlite.back").getPath());
                    File to        = new File(getDatabasePath("dbturnos.sqlite").getPath());
                    from.renameTo(to);
                    // The database is reopened from the restored file, and ActualizaBD runs on it
                    // afterwards.
                    DatosCompartidos.InitializeApp(RestoreDropboxAct.this);
                    DatosCompartidos.ActualizaBD();
                }
                catch (Exception e)
                {
                    System.out.println(e.getMessage());
                    bOk = false;
                }

                restaurado = true;
            }
            return bOk;
        }

        protected void onPostExecute(Boolean result)
        {
            this.pDialog.dismiss();

            // The message follows bOk, so a failure during the file swap also reports an import
            // error.
            if (result) FuncGeneBD.ponerMensaje(RestoreDropboxAct.this, getString(R.string.main_msg_importacioncorrecta));
            else FuncGeneBD.ponerMensaje(RestoreDropboxAct.this, getString(R.string.main_msg_errorimportacion));
        }
    }

    /////////////////////////////////////////////////////////
    //										      			//
    //	 				End Dropbox		          			//
    //													  	//
    /////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////
    //										      			//
    //	 				Funcion toast	           			//
    //													  	//
    /////////////////////////////////////////////////////////

    private void showToast(String msg)
    {
        // LENGTH_LONG keeps error messages such as the Dropbox listing failure on screen longer.
        Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        error.show();
    }
    /////////////////////////////////////////////////////////
    //										      			//
    //	 				Login de Dropbox       				//
    //													  	//
    /////////////////////////////////////////////////////////

    final static private String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    final static private String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    final static private String ACCOUNT_PREFS_NAME = "prefs";
    final static private String ACCESS_KEY_NAME = "ACCESS_KEY";
    final static private String ACCESS_SECRET_NAME = "ACCESS_SECRET";

    /**
     * Returns the stored key and secret only when both are present; otherwise it returns null.
     */
    private String[] getKeys()
    {
        SharedPreferences prefs;
        String[]  ret = null;
        String key,secret;

        prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE);
        key = prefs.getString(ACCESS_KEY_NAME, null);
        secret = prefs.getString(ACCESS_SECRET_NAME, null);
        if (key != null && secret != null) {
            ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
        }
        return ret;
    }

    private void storeKeys(String key, String secret)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor edit;

        prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE);
        edit = prefs.edit();
        edit.putString(ACCESS_KEY_NAME, key);
        edit.putString(ACCESS_SECRET_NAME, secret);
        // commit writes both values synchronously before returning.
        edit.commit();
    }

    private void clearKeys()
    {
        SharedPreferences prefs;
        SharedPreferences.Editor edit;

        prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE);
        edit = prefs.edit();
        edit.clear();
        edit.commit();
    }
    /////////////////////////////////////////////////////////
    //										      			//
    //	 				End Login de Dropbox   				//
    //													  	//
    /////////////////////////////////////////////////////////

    private void pedirConfirmacionRestaurar(int pos)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A final copy of the position lets the anonymous listener read it.
        final int xpos = pos;

        builder.setTitle(getString(R.string.confirmacion));
        builder.setMessage(getString(R.string.main_msg_importar));
        builder.setPositiveButton(getString(R.string.aceptar),new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                // The path is read when the user accepts, not when the row was tapped, so it comes
                // from whichever list is current at that moment.
                new RestaurarBDTask(getClient(accessToken), RestoreDropboxAct.this,listfiles.get(xpos)).execute();
            }});

        builder.setNegativeButton(getString(R.string.cancelar),new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }});

        builder.create();
        builder.show();
    }

}

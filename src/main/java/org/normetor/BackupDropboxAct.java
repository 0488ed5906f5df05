/*
 * Backs up the app's SQLite database file dbturnos.sqlite to Dropbox. onCreate starts the Dropbox
 * OAuth2 sign-in. Each onResume that finds a token saves it in the private "prefs" preferences and
 * starts UploadTask, which streams the file to a timestamped path on a background thread. On
 * success the task empties "prefs" and passes a success message to
 * FuncGeneBD.ponerMensajeYTerminar; on failure it shows a toast.
 */
package org.normetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupDropboxAct extends AppCompatActivity {
	// Cuenta para Dropbox
	final private static String APP_KEY ="YOUR_APP_KEY";
	final private static String APP_SECRET ="YOUR_APP_SECRET";
	/**
	 * Has both a leading and a trailing slash, so appending a file name in UploadTask gives an
	 * absolute Dropbox path.
	 */
	final private  String BACKUP_DIR="/BackupsMyShiftWork/";
	final private static String ACCOUNT_PREFS_NAME = "prefs";
	final private static String ACCESS_KEY_NAME = "ACCESS_KEY";
	final private static String ACCESS_SECRET_NAME = "ACCESS_SECRET";
	final private static String TAG="MyShiftWork";
	
	//Empezamos
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Auth.startOAuth2Authentication(getApplicationContext(), APP_KEY);
	}

	@Override
	protected void onResume(){
			super.onResume();

		    getAccessToken();	
	}
	
	public void getAccessToken(){
	    // Auth.getOAuth2Token gives null until the sign-in started in onCreate has finished, so
	    // only a resume that follows a completed sign-in, such as the return from the Dropbox
	    // screen, starts an upload.
	    String accessToken = Auth.getOAuth2Token();
		
	    
	    if (accessToken!=null){
	    	  SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE);
	          SharedPreferences.Editor edit = prefs.edit();
	          // Stored under "access-token" in "prefs", which clearKeys wipes again after a
	          // successful upload.
	          edit.putString("access-token", accessToken).apply();
	          edit.commit();
			
		      // aqui cargamos el archivo	      
		      String currentDBPath=getDatabasePath("dbturnos.sqlite").getPath(); 
	  		  
	  		  File currentDB = new File(currentDBPath);
	  		  // UploadTask is an inner class, so its callbacks can reach showToast and clearKeys
	  		  // on this activity.
	  		  UploadTask uploadfile=new UploadTask(getClient(accessToken), currentDB, this,BACKUP_DIR);
	  		  uploadfile.execute();
	    }

	}

	/**
	 * Builds a new client on each call; nothing is cached between uploads.
	 */
	public DbxClientV2 getClient(String ACCESS_TOKEN){
		// Create Dropbox client
		DbxRequestConfig config = new DbxRequestConfig("MyShiftworkFree");
		DbxClientV2 client = new DbxClientV2(config, ACCESS_TOKEN);
		return client;
}

	private class UploadTask extends AsyncTask<Void, Long, Boolean> {

	    private DbxClientV2 dbxClient;
	    private File file;
	    private Context context;
	    private String mPath;
	    private String mErrorMsg;

	    UploadTask(DbxClientV2 dbxClient, File file, Context context, String dropboxPath) {
	        this.dbxClient = dbxClient;
	        this.file = file;
	        this.context = context;
	        this.mPath=dropboxPath;
	    }

	    @Override
	    protected Boolean doInBackground(Void... params) {
	        // Runs on a worker thread. Any DbxException or IOException, including a missing
	        // database file when the stream is opened, ends in false with mErrorMsg set.
	        try {
	            // Upload to Dropbox
	        	InputStream inputStream = new FileInputStream(file);
	        	Date now = new Date();
	        	String fechaHora = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss").format(now);
	        	// The name is Backup_ plus the time as yyyy_MM_dd-HH_mm_ss, with no extension, so
	        	// OVERWRITE only replaces a file when two uploads fall within the same second.
	        	String path=mPath+"Backup_"+fechaHora;
	            try {
	                dbxClient.files().uploadBuilder(path)
	                        .withMode(WriteMode.OVERWRITE)
	                        .uploadAndFinish(inputStream);
	            } finally {
	                // Closing in finally releases the file even when the upload throws.
	                inputStream.close();
	            }
	            Log.d("Upload Status", "Success");
	            return true;
	        } catch (DbxException | IOException e) {
	            mErrorMsg="Dropbox error.  Try again.";
	        } 
	        return false;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	        if (result) {
	            clearKeys();
	            FuncGeneBD.ponerMensajeYTerminar(BackupDropboxAct.this,BackupDropboxAct.this.getString(R.string.backupdropbox_uploadsuccess) );
	        } else {
	            showToast(mErrorMsg);
	        }
	    }
	}		
		
	private void showToast(String msg) {Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG); error.show();}
	
	/**
	 * Returns a two-element array {key, secret} only when both are stored, otherwise null.
	 */
	private String[] getKeys() {
	    String[] ret = null;
	    SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE);
	    String key = prefs.getString(ACCESS_KEY_NAME, null);
	    String secret = prefs.getString(ACCESS_SECRET_NAME, null);
	    if (key != null && secret != null) {
	    	ret = new String[2];
	    	ret[0] = key;
	    	ret[1] = secret;
	    }
	    return ret;
	}
	
	private void storeKeys(String key, String secret) {
	    // Save the access key for later
	    SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE);
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putString(ACCESS_KEY_NAME, key);
	    edit.putString(ACCESS_SECRET_NAME, secret);
	    edit.commit();
	}
	
	private void clearKeys() {
	    SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE);
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.clear();
	    edit.commit();
	}

}

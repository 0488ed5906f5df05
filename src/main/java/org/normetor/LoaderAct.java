/*
 * Prepares the app's shared state at startup, then hands over to MainActivity. onCreate reads four
 * preferences into static fields of DatosCompartidos, writing locale-based defaults when they are
 * unset, and builds the SQLite helper that both later paths use. On the first run (no stored date
 * format) it records today's encrypted date in a hidden file on external storage and lets
 * LoadingTask create and fill the database off the UI thread. On later runs it checks expiry
 * against that file, opens the database and loads labels synchronously. Either path finishes this
 * activity after starting MainActivity.
 */
package org.normetor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LoaderAct extends Activity {

	/**
	 * Set true only when the date-format preference is empty, and that choice sends onCreate down
	 * the database-creation path.
	 */
	boolean primeraEjecucion = false;
	/**
	 * Milliseconds in a day, 86,400,000, which still fits in the int product before widening to
	 * long.
	 */
	private final long ONE_DAY = 1000 * 60 * 60 * 24;
		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.loader);
		SharedPreferences.Editor editor;
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);

		// | Carga o asigna valor predeminado para preferencia formatDate
		DatosCompartidos.formatDate = pref.getString("formatdate","");
		// An empty stored format marks a first run. For example, en_US gets MM/dd/yyyy, ja gets
		// yyyy-MM-dd and fr gets dd/MM/yyyy. Each branch commits and mirrors the value into
		// DatosCompartidos.
		if (DatosCompartidos.formatDate.equals("")){
			primeraEjecucion=true;
			editor = pref.edit();
			if(Locale.getDefault().getLanguage().equals("en") && Locale.getDefault().getCountry().equals("US")) {
				editor.putString("formatdate", "MM/dd/yyyy");
				editor.commit();
				DatosCompartidos.formatDate ="MM/dd/yyyy";}
			else {
				if (Locale.getDefault().getLanguage().equals("ko") ||
				  Locale.getDefault().getLanguage().equals("zh") ||
				  Locale.getDefault().getLanguage().equals("ja") ||
				  Locale.getDefault().getLanguage().equals("ko")) {
					editor.putString("formatdate", "yyyy-MM-dd");
					editor.commit();
					DatosCompartidos.formatDate = "yyyy-MM-dd";}
				 else {
					editor.putString("formatdate", "dd/MM/yyyy");
					editor.commit();
					DatosCompartidos.formatDate = "dd/MM/yyyy";}
			}		
		}
		
		// | Carga o asgina valor predeterminado preferencia firstdayofweek
		DatosCompartidos.firstdayofweek = Integer.parseInt(pref.getString("firstday","0"));
		// The fallback "0" means the key is unset. The stored strings "1" and "2" equal
		// Calendar.SUNDAY and Calendar.MONDAY, so parsing them on a later run yields the same
		// constants set here.
		if (DatosCompartidos.firstdayofweek==0) {
		    editor = pref.edit();
				if (Locale.getDefault().getLanguage().equals("ja") ||
						Locale.getDefault().getLanguage().equals("ko") ||
						Locale.getDefault().getLanguage().equals("zh") ||
					    (Locale.getDefault().getLanguage().equals("en") && Locale.getDefault().getCountry().equals("US"))) {
					editor.putString("firstday","1");
					editor.commit();
					DatosCompartidos.firstdayofweek=Calendar.SUNDAY;
					}
				else {
					editor.putString("firstday","2");
					editor.commit();
					DatosCompartidos.firstdayofweek=Calendar.MONDAY;
					}
				
		}
		
		//| Carga o asgina valor predeterminado preferencia muestra festivos
		DatosCompartidos.showfestivos = pref.getBoolean("showfest",true);
		
		//| Carga o asigna valor predeterminado preferencia imagen fondo
		DatosCompartidos.background = Integer.parseInt(pref.getString("background","0"));
		// A value of 0 means unset, and it is replaced by background 1.
		if (DatosCompartidos.background==0) {
			 editor = pref.edit();
			 editor.putString("background","1");
			 editor.commit();
			 DatosCompartidos.background=1;
		}
		
		//| Preparar base de datos en DatosCompartidos para su uso
		DatosCompartidos.usdbh = new TurnosSQLiteHelper(this, "dbturnos.sqlite", null, 4);
								 
		
		//| Una vez tenemos lista la preparación, si es la primera carga, hay que cargar datos de turnos y etiquetas					
		if (primeraEjecucion) {
				// If the file already exists on a first run, its stored date is checked instead of
				// being replaced. Otherwise today's date, formatted and encrypted, becomes the
				// reference date for ChequearSiExpirado.
				if (ExisteFichero(".lic")) {ChequearSiExpirado();}
				else {Date d = new Date();
					  String f = FuncGeneBD.encriptar(FuncGeneBD.DatetoStr("yyyy-MM-dd",d));
					  CreaFichero(f);
				}
				// The task starts MainActivity and finishes this activity itself once the database
				// is ready.
				new LoadingTask(this).execute();
		}
		else {
			ChequearSiExpirado();
			
			//abrir base datos
			DatosCompartidos.usdbh.openDataBase();
			DatosCompartidos.db = DatosCompartidos.usdbh.getWritableDatabase();
			// A null database skips navigation and shows the error through ponerMensajeYTerminar
			// instead.
			if (DatosCompartidos.db != null) {
				DatosCompartidos.idturno=1;
				DatosCompartidos.leeEtiquetasfromDBLocal();
				Intent i = new Intent(this,MainActivity.class); 
			    startActivity(i);
			    finish();}
			else 
				FuncGeneBD.ponerMensajeYTerminar(this,"Cannot open database");
		}
	}
	
	/*
	 * \brief A partir de la fecha limite, marca como expirado si no hay fecha de instalacion
	 *  o si han pasado mas de 365 dias desde ella.
	 **/
	public void ChequearSiExpirado() {
		long diffDays;
		Date d = new Date();
		Date fecInstalacion;
		Date feclimite = FuncGeneBD.CreaFecha(30,6,2014);
		// Before the fixed limit date nothing is checked. After it, an empty or missing file marks
		// the app expired. Otherwise elapsed days since the stored date decide, and expirado is
		// only ever set true here, never cleared.
		if (d.getTime()>feclimite.getTime()) {
			String fecinstall = LeeFichero();	
			
			if (fecinstall.equals("")) DatosCompartidos.expirado=true;
			else {
				fecInstalacion = FuncGeneBD.StrtoDate("yyyy-MM-dd",FuncGeneBD.desencriptar(fecinstall));
				// Integer division truncates, so 365.9 elapsed days count as 365 and do not
				// expire, while 366 days do.
				diffDays = (d.getTime() - fecInstalacion.getTime())/ONE_DAY;
				if (diffDays>365) DatosCompartidos.expirado=true;
			}
		}
		
	}
	
	
	
	/**
	 * The same request code in both getBroadcast calls makes them address one pending broadcast.
	 */
	private static final int ALARM_REQUEST_CODE = 1;

	
	/**
	 * \brief Estable una alarma que actualiza la info de los widgets segun especifica
	 */
	private void establecerAlarmaClick(){
	    Intent intent = new Intent(this, MyReceiverUpdateWidget.class);
	    // FLAG_CANCEL_CURRENT replaces any earlier pending broadcast with this request code.
	    PendingIntent pIntent = PendingIntent.getBroadcast(this, ALARM_REQUEST_CODE, intent,PendingIntent.FLAG_CANCEL_CURRENT);
	    AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(System.currentTimeMillis());
	    calendar.add(Calendar.SECOND, 10);
	    
	    PendingIntent intentExists = PendingIntent.getBroadcast(this, ALARM_REQUEST_CODE, 
	    		new Intent(this, MyReceiverUpdateWidget.class), PendingIntent.FLAG_NO_CREATE);
	    if (intentExists!=null) {
	    }
	    
	    // The first broadcast fires 10 seconds from now and then repeats every 7000 ms, waking the
	    // device.
	    alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 7000, pIntent);
	}
	
	//Método para verificar si existe el fichero archivo en la ruta indicada
	public boolean ExisteFichero(String fichero) {
		boolean salida = false;
	    Boolean isSDPresent = android.os.Environment.getExternalStorageState()
				.equals(android.os.Environment.MEDIA_MOUNTED);
	    // When external storage is not mounted, the result is false without looking for the file.
	    if (isSDPresent) {
	    	 File file = new File(android.os.Environment.getExternalStorageDirectory(), fichero);
		     salida = file.exists();    
		} 
	    return salida;
	}
		
	//Método para leer el contenido del fichero archivo en la ruta indicada
	public String LeeFichero() {
		String salida = "";
		Boolean isSDPresent = android.os.Environment.getExternalStorageState()
				.equals(android.os.Environment.MEDIA_MOUNTED);
		// Returns "" when storage is not mounted or the file is absent.
		if (isSDPresent) {
			    String fichero = ".lic";
			    File file = new File(android.os.Environment.getExternalStorageDirectory(), fichero);
			    if (file.exists()) {
			    StringBuilder text = new StringBuilder();
			    BufferedReader br;
			    
				try {
					br = new BufferedReader(new FileReader(file));
					String line;
					   // Each line gets a trailing newline, so a one-line file "abc" yields
					   // "abc\n". On a read error the text gathered so far is returned.
					   while ((line = br.readLine()) != null) {
				           text.append(line);
				           text.append('\n');}
				} catch (IOException e) {
				}
				salida = text.toString();}
			
		} 
	    return salida;
	} 
	 
	@Override
	protected void onActivityResult(int requestCode, 
  	          int resultCode, 
  	            Intent data) {
		// Any returning result closes the loader.
		finish();   
	}
	
	//Metodo para Cear el fichero archivo en la ruta indicada
	public void CreaFichero(String datos) {
		Boolean isSDPresent = android.os.Environment.getExternalStorageState()
				.equals(android.os.Environment.MEDIA_MOUNTED);
		if (isSDPresent) {
			    String fichero = ".lic";
			    File file = new File(android.os.Environment.getExternalStorageDirectory(), fichero);
			    // An existing file is never overwritten, so the first stored date stays in place.
			    if (!file.exists()) {
				    //Si no existe lo crea
					try {
						file.createNewFile();
						FileOutputStream fOut = new FileOutputStream(file);
						OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
						myOutWriter.append(datos);
						myOutWriter.close();
						fOut.close();
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}
			    }
		} 
		
	  }


	/**
	 * Shows a progress dialog on the UI thread, builds and fills the database in the background,
	 * then navigates to MainActivity.
	 */
	class LoadingTask extends AsyncTask<Object, Void, String> {

	Context context;
	ProgressDialog mDialog;
	
	LoadingTask(Context context) {
	  this.context = context;
	}

	@Override
	protected void onPreExecute() {
	  super.onPreExecute();
	  // The context passed in is the activity, which the dialog needs in order to be shown.
	  mDialog = new ProgressDialog(context);
	  mDialog.setMessage(getString(R.string.loader_inicializar));
	  mDialog.show();
	}

	@Override
	protected String doInBackground(Object... params) {

	try {
		// The order matters. The database must exist and be writable before the default turno row
		// is inserted, then ActualizaBD runs, labels for the device language are loaded, and
		// finally they are read into memory.
		DatosCompartidos.usdbh.createDataBase();
		DatosCompartidos.db = DatosCompartidos.usdbh.getWritableDatabase();
		
		// Turno inicial por defecto
		FuncGeneBD.runUpDelIns(DatosCompartidos.db,"insert into turnos(idturno,nombre) values (1,'1')"); 
		DatosCompartidos.idturno=1;
		DatosCompartidos.ActualizaBD();
		String Lang = Locale.getDefault().getLanguage();
		DatosCompartidos.CargaEtiquetasSegunLenguaje(Lang);
		DatosCompartidos.leeEtiquetasfromDBLocal();
		return "";
		

	} catch (IOException e) {
	  // The IOException is rethrown as an Error, which ends the background work without reaching
	  // onPostExecute.
	  throw new Error("Unable to create database");
	}

	}

	@Override
	protected void onPostExecute(String result) {
	    super.onPostExecute(result);
	    // The dialog is dismissed before the activity finishes, while its window is still
	    // attached.
	    mDialog.dismiss();
	    
	    Intent i = new Intent(LoaderAct.this,MainActivity.class); 
	    startActivity(i);
	    finish();
	}
	}
	
}

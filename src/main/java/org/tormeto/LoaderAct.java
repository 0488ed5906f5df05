/*
 * Startup screen that prepares shared app state and then hands off to MainActivity. On first run
 * it derives date-format, first-day and background preferences from the device locale and stores
 * them, then opens the SQLite helper that both startup paths rely on. On API 33 and up it first
 * asks for notification permission and resumes in onRequestPermissionsResult. Arrancar then either
 * builds and seeds a new database in LoadingTaskPrimeravez or opens the existing one in
 * ArranqueNormal. An import path can instead ask another app, by broadcast, to export its
 * database, import that file after a delay, optionally sign in to Firebase and push the data, and
 * then continue normally. All results go into DatosCompartidos static fields.
 */
package org.tormeto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Locale;

/**
 * Every route out of this activity ends by starting MainActivity and calling finish(), except the
 * database-failure message in ArranqueNormal.
 */
public class LoaderAct extends Activity {
	private static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 0;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	private static final int PERMISSION_REQUEST_POST_NOTIFICATIONS = 2;
	/**
	 * Set only when no "formatdate" preference is stored, so a missing date format is what marks a
	 * first run and makes Arrancar build the database from scratch.
	 */
	boolean primeraEjecucion = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.loader);
		// Firebase requires this call before any other use of the database instance, so it comes
		// first in startup.
		FirebaseDatabase.getInstance().setPersistenceEnabled(true);
		DatosCompartidos.nombrePaqueteActual=this.getPackageName();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		DatosCompartidos.formatDate = prefs.getString("formatdate", "");
		// Example: en_US gives MM/dd/yyyy, ja, ko or zh gives yyyy-MM-dd, and es_ES gives
		// dd/MM/yyyy, and the choice is saved so later launches skip this block.
		if (DatosCompartidos.formatDate.equals("")) {
			primeraEjecucion = true;
			SharedPreferences.Editor editor = prefs.edit();
			if (Locale.getDefault().getLanguage().equals("en")
					&& Locale.getDefault().getCountry().equals("US")) {
				editor.putString("formatdate", "MM/dd/yyyy");
				editor.commit();
				DatosCompartidos.formatDate = "MM/dd/yyyy";
			} else if (Locale.getDefault().getLanguage().equals("ko")
					|| Locale.getDefault().getLanguage().equals("zh")
					|| Locale.getDefault().getLanguage().equals("ja")
					|| Locale.getDefault().getLanguage().equals("ko")) {
				editor.putString("formatdate", "yyyy-MM-dd");
				editor.commit();
				DatosCompartidos.formatDate = "yyyy-MM-dd";
			} else {
				editor.putString("formatdate", "dd/MM/yyyy");
				editor.commit();
				DatosCompartidos.formatDate = "dd/MM/yyyy";
			}
		}
		// Stored as a string, so a non-numeric value would make parseInt throw; 0 is the "not set
		// yet" default.
		DatosCompartidos.firstdayofweek = Integer.parseInt(prefs.getString(
				"firstday", "0"));
		if (DatosCompartidos.firstdayofweek == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			// Example: en_US or ja stores 1, while fr or en_GB stores 2.
			if (Locale.getDefault().getLanguage().equals("ja")
					|| Locale.getDefault().getLanguage().equals("ko")
					|| Locale.getDefault().getLanguage().equals("zh")
					|| (Locale.getDefault().getLanguage().equals("en") && Locale
							.getDefault().getCountry().equals("US"))) {
				editor.putString("firstday", "1");
				editor.commit();
				DatosCompartidos.firstdayofweek = 1;
			} else {
				editor.putString("firstday", "2");
				editor.commit();
				DatosCompartidos.firstdayofweek = 2;
			}
		}
		DatosCompartidos.showfestivos = prefs.getBoolean("showfest", true);
		DatosCompartidos.background = Integer.parseInt(prefs.getString(
                "background", "0"));
		// A stored or default value of 0 is replaced by 1 and persisted, so the rest of the app
		// never sees 0.
		if (DatosCompartidos.background == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("background", "1");
			editor.commit();
			DatosCompartidos.background = 1;
		}
		// Assigned before Arrancar can run, because both the first-run task and ArranqueNormal
		// read usdbh.
		DatosCompartidos.usdbh = new TurnosSQLiteHelper(this, "dbturnos.sqlite",
				null, 5);
		// When the request is shown, startup waits for onRequestPermissionsResult, which calls
		// Arrancar whether or not the permission was granted.
		if (Build.VERSION.SDK_INT >= 33) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.POST_NOTIFICATIONS},
						PERMISSION_REQUEST_POST_NOTIFICATIONS);
			} else
				Arrancar();
		} else
			Arrancar();
	}

	private void Arrancar(){
		if(primeraEjecucion) {
			new LoadingTaskPrimeravez(this).execute();
		}else{
			ArranqueNormal();
		}
	}

	/**
	 * Non-cancelable confirmation so the user must pick yes (import) or no (fresh first-run
	 * initialization).
	 */
	private void ImportarDatosDelFree(){
		AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
		dialogo1.setTitle(getString(R.string.confirmacion));
		dialogo1.setCancelable(false);
		dialogo1.setMessage(getString(R.string.main_importfree));
		dialogo1.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo1, int id) {
				// On API 23 to 32 the request is made only when neither storage permission is
				// granted, and importing resumes in onRequestPermissionsResult; on other API
				// levels importar2 runs at once.
				if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT<33) {
					if (ContextCompat.checkSelfPermission(LoaderAct.this,
							Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(LoaderAct.this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(LoaderAct.this,
								new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
								PERMISSION_REQUEST_READ_EXTERNAL_STORAGE);
					}
				}else{
					importar2();
				}
				dialogo1.cancel();
			}
		});
		dialogo1.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo1, int id) {
				dialogo1.cancel();
				new LoadingTaskPrimeravez(LoaderAct.this).execute();
			}
		});
		dialogo1.create();
		dialogo1.show();
	}

	private void importar2() {
		Intent intent = new Intent();
		// Explicit component plus FLAG_INCLUDE_STOPPED_PACKAGES lets the receiver run even if that
		// app has never been started, and only receivers holding WRITE_EXTERNAL_STORAGE get it.
		intent.setAction("org.normetor.exportar");
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.setComponent(new ComponentName("org.normetor",
				"org.normetor.ExportarReceiver"));
		sendBroadcast(intent, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Give the free app time to export its database before importing it
		new Handler().postDelayed(new Runnable() {
			public void run() {
				try {
					// Creates the database, overwrites it with the exported file, then lets
					// ActualizaBD bring it up to date.
					DatosCompartidos.usdbh.createDataBase();
					DatosCompartidos.db = DatosCompartidos.usdbh.getWritableDatabase();
					FuncGeneBD.importFile("dbturnosfree.sqlite.back");
					DatosCompartidos.ActualizaBD();
					// If the imported data has no etiquetas rows, seed shift 1 and language-based
					// labels just as the first-run task does.
					if (FuncGeneBD.runSelect(DatosCompartidos.db, "select count(*) from etiquetas").equals("0")) {
						FuncGeneBD.runUpDelIns(DatosCompartidos.db, "insert into turnos(idturno,nombre) values (1,'1')");
						DatosCompartidos.idturno = 1;
						DatosCompartidos.CargaEtiquetasSegunLenguaje(Locale.getDefault().getLanguage());
					}
				} catch (IOException ioe) {
					// An import failure is only printed; the code still goes on to sign-in and
					// normal startup.
					System.out.println(ioe.getMessage());
				}
				String user = DatosCompartidos.getUserBDFirebase();
				String password = DatosCompartidos.getPasswordBDFirebase();
				// Both sign-in outcomes end in ArranqueNormal; only a successful sign-in first
				// sends all shift data to Firebase.
				if (user != null) {
					FirebaseAuth mAuth = FirebaseAuth.getInstance();
					mAuth.signInWithEmailAndPassword(user, password).addOnCompleteListener(LoaderAct.this, new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(Task<AuthResult> task) {
							if (task.isSuccessful()) {
								DatosCompartidos.EnviaTodoElTurnoFirebaseBorrando(LoaderAct.this, false);
								ArranqueNormal();
							} else {
								System.out.println("Error autenticando");
								ArranqueNormal();
							}
						}
					});
				} else {
					ArranqueNormal();
				}
			}
		}, 1500);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Only the first result (READ_EXTERNAL_STORAGE) is checked; denial falls back to a fresh
		// first-run setup.
		case PERMISSION_REQUEST_READ_EXTERNAL_STORAGE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				importar2();
			} else {
				Log.d("PERMISSION", "FAIL");
				new LoadingTaskPrimeravez(this).execute();
			}
			break;
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// A grant here only logs, while a denial starts the first-run setup.
				Log.d("PERMISSION", "SUCCESS");
			} else {
				Log.d("PERMISSION", "FAIL");
				new LoadingTaskPrimeravez(this).execute();
			}
			break;
		case PERMISSION_REQUEST_POST_NOTIFICATIONS:
			// Called for both grant and denial, so notification permission never blocks startup.
			Arrancar();
			break;
		}
	}

	/**
	 * Shows a progress dialog, creates and seeds the database off the main thread, then opens
	 * MainActivity.
	 */
	class LoadingTaskPrimeravez extends AsyncTask<Object, Void, String> {
		Context context;
		ProgressDialog mDialog = null;

		LoadingTaskPrimeravez(Context c) {
			context = c;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new ProgressDialog(context);
			mDialog.setMessage(LoaderAct.this
					.getString(R.string.loader_inicializar));
			mDialog.show();
		}

		protected String doInBackground(Object... arg0) {
			try {
				System.out.println("Start sleep");
				long start = System.currentTimeMillis();
				// Waits one second before database work and prints how long the wait actually
				// took.
				Thread.sleep(1000);
				System.out.println("Sleep time in ms = "
						+ (System.currentTimeMillis() - start));
				// Primera vez que se ejecuta
				// Creamos bd y cargamos datos
				DatosCompartidos.usdbh.createDataBase();
				// The writable handle must exist before the insert, ActualizaBD and label loading
				// that follow.
				DatosCompartidos.db = DatosCompartidos.usdbh
						.getWritableDatabase();
				// Shift 1 is created and selected before labels load, so
				// CargaEtiquetasSegunLenguaje and leeEtiquetasfromDBLocal work against it.
				FuncGeneBD
						.runUpDelIns(DatosCompartidos.db,
								"insert into turnos(idturno,nombre) values (1,'1')");
				DatosCompartidos.idturno = 1;
				DatosCompartidos.ActualizaBD();
				DatosCompartidos
						.CargaEtiquetasSegunLenguaje(Locale.getDefault()
								.getLanguage());
				DatosCompartidos.leeEtiquetasfromDBLocal();
				return "";
			} catch (IOException ioe) {
				// Either failure is rethrown as an Error, which nothing here catches, so the app
				// stops instead of opening MainActivity with no database.
				throw new Error("Unable to create database");
			} catch (InterruptedException e) {
				throw new Error("Unable to create database");
			}
		}

		protected void onPostExecute(String arg0) {
			super.onPostExecute(arg0);
			// Runs on the main thread after the background work; finish() removes this screen so
			// Back does not return to it.
			mDialog.dismiss();
			Intent j = new Intent(LoaderAct.this, MainActivity.class);
			startActivity(j);
			finish();
		}
	}

	private void ArranqueNormal() {
		// Opens the existing database without creating or seeding it; a null result shows a
		// message and ends through FuncGeneBD.ponerMensajeYTerminar.
		DatosCompartidos.db = DatosCompartidos.usdbh.getWritableDatabase();
		if (DatosCompartidos.db != null) {
			DatosCompartidos.idturno = 1;
			DatosCompartidos.leeEtiquetasfromDBLocal();
			Intent j = new Intent(LoaderAct.this, MainActivity.class);
			startActivity(j);
			finish();
		} else {
			FuncGeneBD.ponerMensajeYTerminar(this, "Cannot open database");
		}
	}

	/**
	 * After a fixed cutoff date from CreaFecha, sets expirado when the ".lic" file is missing or
	 * empty, or when the yyyy-MM-dd date decrypted from it is more than 365 days in the past.
	 */
	public void ChequearSiExpirado() {
		Date fechaactual = new Date();
		Date fechalimite = FuncGeneBD
				.CreaFecha(30, 6, 2014);
		if (fechaactual.getTime() > fechalimite.getTime()) {
			String texto = LeeFichero();
			if(texto.equals("")){
				DatosCompartidos.expirado = true;
			}else {
				String lasalida = FuncGeneBD.desencriptar(texto);
				Date fechapermitida = FuncGeneBD.StrtoDate("yyyy-MM-dd",
						lasalida);
				// Integer division drops partial days: 365 days and 23 hours counts as 365, which
				// is not over the limit.
				long diascaducado = (fechaactual.getTime() - fechapermitida
						.getTime()) / ONE_DAY;
				if (diascaducado > 365) {
					DatosCompartidos.expirado = true;
				}
			}
		}
	}

	/**
	 * 86,400,000 milliseconds; the L suffix makes the product a long.
	 */
	private final long ONE_DAY = 1000 * 60 * 60 * 24L;

	/**
	 * Returns false whenever external storage is not mounted, without checking the path.
	 */
	public boolean ExisteFichero(String nombrefic) {
		Boolean isSDPresent = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

		if (isSDPresent) {
			File datafile;
			datafile = new File(Environment.getExternalStorageDirectory(),
					nombrefic);
			return datafile.exists();
		} else
			return false;
	}

	/**
	 * Each line gets a trailing '\n', so a one-line file "abc" returns "abc\n"; a read error
	 * returns whatever was read so far.
	 */
	public String LeeFichero() {
		Boolean isSDPresent = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		File licfichero = null;
		if (isSDPresent) {
			licfichero = new File(Environment.getExternalStorageDirectory(),
					".lic");
			if (licfichero.exists()) {
				StringBuilder text = new StringBuilder();
				try {
					BufferedReader br = new BufferedReader(new FileReader(
							licfichero));
					String line;
					while ((line = br.readLine()) != null) {
						text.append(line);
						text.append('\n');
					}
				} catch (IOException e) {
				}
				return text.toString();
			} else
				return "";
		} else
			return "";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		// Ends this activity whatever request or result comes back.
		finish();
	}

	/**
	 * Writes ".lic" only when it does not exist yet, so existing contents are never overwritten,
	 * and I/O errors are ignored.
	 */
	public void CreaFichero(String contenido) {
		Boolean isSDPresent = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		File licfichero = null;
		if (isSDPresent) {
			licfichero = new File(Environment.getExternalStorageDirectory(),
					".lic");
			if (!licfichero.exists()) {
				FileOutputStream out;
				try {
					licfichero.createNewFile();
					out = new FileOutputStream(licfichero);
					OutputStreamWriter outWriter = new OutputStreamWriter(out);
					outWriter.append(contenido);
					outWriter.close();
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}

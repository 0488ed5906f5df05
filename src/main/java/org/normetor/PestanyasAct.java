/*
 * Hosts two tabs for one date, CambioTurnoAct first and NotasAct second, opening on the first;
 * both tabs receive the same fecha and positionPage extras. It also preloads the shared notes list
 * for that date. On Back it returns RESULT_CANCELED with the last turnos etiq and whether notes
 * exist. When an ACT_ELEGIRETIQ result carrying a label arrives, it returns RESULT_OK and closes.
 */
package org.normetor;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TabHost;

import org.normetor.objetos.Nota;

public class PestanyasAct extends TabActivity {
	Dialog dconfirma;
	String fecha;
	ListView lstIncidencias;
	ListView lstCTurno;
	int positionPage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pestanyasact);
		Intent sender=getIntent();
		fecha=sender.getExtras().getString("fecha");
		positionPage=sender.getExtras().getInt("positionPage");

		Resources res=getResources(); // Resource object to get Drawables
		TabHost tabs=getTabHost();  // The activity TabHost
		TabHost.TabSpec spec;  // Resusable TabSpec for each tab

		// Create an Intent to launch an Activity for the tab
		spec=tabs.newTabSpec("mitab1"); // Crear una nueva tab
		final Intent i=new Intent(this,CambioTurnoAct.class);		
		i.putExtra("fecha", fecha);
		i.putExtra("positionPage", positionPage);

		spec.setContent(i);
		spec.setIndicator(getString(R.string.pestanyasact_cambios_turno),res.getDrawable(R.drawable.pestana1));

		tabs.addTab(spec);

		spec=tabs.newTabSpec("mitab2");
		final Intent i2=new Intent(this,NotasAct.class);		
		i2.putExtra("fecha", fecha);
		i2.putExtra("positionPage", positionPage);
		spec.setContent(i2);
		spec.setIndicator(getString(R.string.pestanyasact_notas),res.getDrawable(R.drawable.pestana2));
		
		tabs.addTab(spec);
		
		tabs.setCurrentTab(0);

		// Loading here fills the shared list that onBackPressed checks for hayNotas.
		DatosCompartidos.getNotas().clear();
		leeNotasFromDB(fecha);
		
		if (DatosCompartidos.expirado) {
			FuncGeneBD.ponerMensajeYTerminar(this, getString(R.string.main_msg_download));
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("fecha", fecha);
		intent.putExtra("positionPage", positionPage);
		// When turnos is empty, a single space is sent as nuevaetiq and hayCambio is left out of
		// the result.
		String nuevaetiq=" ";
		if (DatosCompartidos.turnos.size()!=0) {
			nuevaetiq=DatosCompartidos.turnos.get(DatosCompartidos.turnos.size()-1).getEtiq();
			// One entry gives hayCambio "N" and more than one gives "S"; for example, three
			// entries give "S" with the third entry's etiq.
			if (DatosCompartidos.turnos.size()==1) {
				intent.putExtra("hayCambio", "N");
			}
			else {
				intent.putExtra("hayCambio", "S");
			}				
		}
		intent.putExtra("nuevaetiq", nuevaetiq);
		if (DatosCompartidos.getNotas().size()>0) {
			intent.putExtra("hayNotas", "S");
		} else intent.putExtra("hayNotas", "N");
		// The extras are delivered with RESULT_CANCELED too, so the caller receives them whichever
		// code it checks.
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (DatosCompartidos.db==null || !DatosCompartidos.db.isOpen()) {
			DatosCompartidos.InitializeApp(this);
		}
	}	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)  {
		System.out.println("pasa onactivityresult Pestanyas");
		// Only an OK result for ACT_ELEGIRETIQ with a non-null nuevaetiq ends this activity, and
		// hayCambio is passed through unchanged.
		if (requestCode==DatosCompartidos.ACT_ELEGIRETIQ && resultCode==RESULT_OK) {
			String nuevaetiq = data.getStringExtra("nuevaetiq");
			if (nuevaetiq!=null) {
				Intent intent = new Intent();
				intent.putExtra("nuevaetiq", nuevaetiq);
				intent.putExtra("fecha", fecha);
				intent.putExtra("positionPage", positionPage);
				intent.putExtra("hayCambio", data.getStringExtra("hayCambio"));
				
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

    /**
     * Same query and append-only behaviour as NotasAct.leeNotasFromDB; errors are logged and can
     * leave the shared list partly filled.
     */
    public void leeNotasFromDB(String fecha)  {
    	try {
    		Cursor c=DatosCompartidos.db.rawQuery("select idnota,nota,norden,aviso,hora_cita,min_cita from notas where fecha=? order by norden", new String[] {fecha});
    		if (c.moveToFirst()) {
    			do {
    				int idnota=c.getInt(c.getColumnIndex("idnota"));
    				String nota=c.getString(c.getColumnIndex("nota"));
    				int norden=c.getInt(c.getColumnIndex("norden"));
    				String aviso=c.getString(c.getColumnIndex("aviso"));
    				int hora_cita=c.getInt(c.getColumnIndex("hora_cita"));
    				int min_cita=c.getInt(c.getColumnIndex("min_cita"));

    				DatosCompartidos.getNotas().add(new Nota(idnota,nota,norden,aviso,hora_cita,min_cita));
    			}
    			while (c.moveToNext()) ;
    		}
    		c.close();
    	}
    	catch (Exception e) {
    		Log.i("Error",e.getMessage());
    	}
    }

}

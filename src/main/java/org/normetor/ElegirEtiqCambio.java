/*
 * Lets the user pick an incidence label for one date, records it for the current turno, and hands
 * the choice back to the caller through setResult. The caller passes fecha as yyyy-MM-dd,
 * positionPage and the sinturno flag; fecha and positionPage are sent back with nuevaetiq and
 * hayCambio. When sinturno is set the label is stored as the day's base entry and the activity
 * returns at once with hayCambio N; otherwise a change row is stored and crearDisplayObservacion
 * asks for a comment before returning. AdaptadorIncidencias shows the list that the item click
 * reads from.
 */
package org.normetor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.normetor.objetos.Incidencia;

public class ElegirEtiqCambio extends AppCompatActivity {
	ListView lstIncidencias;
	ListView lstCTurno;
	String fecha;
	int positionPage;
    /**
     * True when the day has no shift yet; it decides which table a pick is stored in and how the
     * activity returns.
     */
    Boolean sinTurno;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elegiretiqcambio);
	    if (DatosCompartidos.db==null||!DatosCompartidos.db.isOpen()) DatosCompartidos.InitializeApp(this); 
   
		Intent sender = getIntent();
		fecha = sender.getExtras().getString("fecha");
		TextView tvfecha=(TextView) findViewById(R.id.Fecha);
		// fecha stays in yyyy-MM-dd for the SQL and is only reformatted with
		// DatosCompartidos.formatDate for display.
		tvfecha.setText(getString(R.string.cambioturno_dia)+" "+FuncGeneBD.DatetoStr(DatosCompartidos.formatDate, FuncGeneBD.StrtoDate("yyyy-MM-dd",fecha)));
		positionPage = sender.getExtras().getInt("positionPage");
		sinTurno = sender.getExtras().getBoolean("sinturno");

		AdaptadorIncidencias adaptadorInci=new AdaptadorIncidencias(this);
    	lstIncidencias=(ListView) findViewById(R.id.Lv_Incidencias);
		lstIncidencias.setAdapter(adaptadorInci);

		lstIncidencias.setOnItemClickListener(new AdapterView.OnItemClickListener() {               
	        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
	        	String selectedFromList =  ((Incidencia) lstIncidencias.getItemAtPosition(position)).getEtiqueta();	   
	        	float horas =  ((Incidencia) lstIncidencias.getItemAtPosition(position)).getHoras();	
	        	int sumar_anterior =  ((Incidencia) lstIncidencias.getItemAtPosition(position)).getSumar_anterior();	
        		// Timestamp of the change itself, stored beside the date the change applies to.
        		String fechahoracambio = FuncGeneBD.DatetoStr("yyyy-MM-dd HH:mm:ss",new Date());
        		String idcambio;
	        	if (sinTurno) {
	        		FuncGeneBD.runUpDelIns(DatosCompartidos.db, "insert into dias_turno_orig(idturno,fecha,etiqueta,horas_dia) values(" + DatosCompartidos.idturno + "," + "'"+fecha+"','"+selectedFromList.replaceAll("'", "''")+"',"+horas+")");
	        		// The new row's id is read from SQLITE_SEQUENCE, which holds the highest
	        		// autoincrement value SQLite has issued for that table.
	        		idcambio=FuncGeneBD.runSelect(DatosCompartidos.db, "SELECT seq from SQLITE_SEQUENCE where name='dias_turno_orig'");
	        	}else{
	        		FuncGeneBD.runUpDelIns(DatosCompartidos.db, "insert into cambiosturno(idturno,fechahoracambio,fecha,etiqueta,horas_cambio,sumar_anterior) values(" + DatosCompartidos.idturno + "," + "'"+fechahoracambio+"','"+fecha+"','"+selectedFromList.replaceAll("'", "''")+"',"+horas+","+sumar_anterior+")");
	        		idcambio=FuncGeneBD.runSelect(DatosCompartidos.db, "SELECT seq from SQLITE_SEQUENCE where name='cambiosturno'");
	        	}
	    		if (sinTurno) {
					Intent intent = new Intent();
					intent.putExtra("fecha", fecha);
					intent.putExtra("nuevaetiq", selectedFromList);
					intent.putExtra("positionPage", positionPage);
					intent.putExtra("hayCambio", "N");
			       	ElegirEtiqCambio.this.setResult(RESULT_OK, intent);
				    ElegirEtiqCambio.this.finish();
	    		}else{					
	    			// The id of the new cambiosturno row lets the comment dialog update that same
	    			// row.
	    			crearDisplayObservacion(idcambio,selectedFromList);
	    		}
	        	
	        }
		});

		// When DatosCompartidos.expirado is set, ponerMensajeYTerminar shows a message and ends
		// the activity.
		if (DatosCompartidos.expirado) FuncGeneBD.ponerMensajeYTerminar(this, getString(R.string.main_msg_download));
  	
	}
	
	  @Override
	  public void onResume() {
	    super.onResume();
	    if (DatosCompartidos.db==null||!DatosCompartidos.db.isOpen()) DatosCompartidos.InitializeApp(this); 
	    
	  }	
	  

	  /**
	   * Asks for an optional comment on change idcambio. Both buttons, and Back, return hayCambio
	   * "S" because the change row is already stored; the comment only updates that row.
	   */
	  public void crearDisplayObservacion(String idcambio,String nuevaEtiq) {
		  final String idcam=idcambio;
		  final String xnuevaEtiq=nuevaEtiq;
		  final Dialog dialog = new Dialog(this);
		  dialog.setContentView(R.layout.anyadeobserv);
		  dialog.setTitle(getString(R.string.elegiretiq_comentario));
		  dialog.setCancelable(true);
		  final EditText et_observ=(EditText) dialog.findViewById(R.id.Et_observacion);
 
		  Button buttonAceptar = (Button) dialog.findViewById(R.id.ButtonAceptar);

		  buttonAceptar.setOnClickListener(new OnClickListener() {

			  @Override
			  public void onClick(View v) {
				  // A blank comment leaves the row untouched; a non-blank one has its quotes
				  // doubled and is trimmed before being stored in observacion.
				  if (!et_observ.getText().toString().trim().equals("")) 
					  FuncGeneBD.runUpDelIns(DatosCompartidos.db,"update cambiosturno set observacion='"+et_observ.getText().toString().replaceAll("'", "''").trim()+"' where idcambio="+idcam);
				  dialog.cancel();
				    Intent intent = new Intent();
					intent.putExtra("fecha", fecha);
					intent.putExtra("nuevaetiq", xnuevaEtiq);
					intent.putExtra("positionPage", positionPage);
					intent.putExtra("hayCambio", "S");
			       	ElegirEtiqCambio.this.setResult(RESULT_OK, intent);
				    ElegirEtiqCambio.this.finish();
			  }
		  });

		  final Button buttonCancelar = (Button) dialog.findViewById(R.id.ButtonCancelar);
		  buttonCancelar.setOnClickListener(new OnClickListener() {

		  @Override
		  public void onClick(View v) {
				  dialog.cancel();
				  Intent intent = new Intent();
					intent.putExtra("fecha", fecha);
					intent.putExtra("nuevaetiq", xnuevaEtiq);
					intent.putExtra("positionPage", positionPage);
					intent.putExtra("hayCambio", "S");
			       	ElegirEtiqCambio.this.setResult(RESULT_OK, intent);
				    ElegirEtiqCambio.this.finish();
			  }
		  });
		  // Back closes the dialog as Cancelar does, since the change row is already stored.
		  dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			  @Override
			  public void onCancel(DialogInterface d) {
				  // Runs the Cancelar path only while the activity is not already finishing.
				  if (!isFinishing()) buttonCancelar.performClick();
			  }
		  });

		  dialog.show();

	  }
	  
	/**
	 * Lists the incidences from DatosCompartidos.getIncidencias() with label and description; row
	 * positions match that list, which the item click reads back through getItemAtPosition.
	 */
	class AdaptadorIncidencias extends ArrayAdapter<Incidencia>{
		Activity context;
		
		AdaptadorIncidencias(Activity context){
			super(context,R.layout.lista_incidencias,DatosCompartidos.getIncidencias());
			this.context=context;
		}
		public View getView(int position, View convertView, ViewGroup parent){
			View item=convertView;
			if (item==null){
				LayoutInflater inflater=context.getLayoutInflater(); 
				item = inflater.inflate(R.layout.lista_incidencias, null);
				}
			
			TextView lblEtiq = (TextView) item.findViewById(R.id.LblTurno);
		    lblEtiq.setText(DatosCompartidos.getIncidencias().get(position).getEtiqueta());
		   
		    TextView lblDescrip = (TextView) item.findViewById(R.id.DescripTurno);
		    lblDescrip.setText(DatosCompartidos.getIncidencias().get(position).getDescripcion());    
		    
			return(item);		
		}
	}
	

}

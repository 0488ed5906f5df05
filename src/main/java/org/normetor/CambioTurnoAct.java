package org.normetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.normetor.objetos.CambiosTurno;

public class CambioTurnoAct extends AppCompatActivity{

	ListView lstCTurno, lstIncidencias;
	TextView tvTotalHoras;
	AdaptadorCambiosTurno adaptadorCTurno;
	int positionPage;
	Dialog dconfirma;
	String fecha;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 
		 super.onCreate(savedInstanceState);  
		 setContentView(R.layout.cambioturnoact);
		 // Reopens the shared database when it is null or closed, because both loaders below query
		 // DatosCompartidos.db directly.
		 if(DatosCompartidos.db == null || !DatosCompartidos.db.isOpen())
			 DatosCompartidos.InitializeApp(this);
		 // The shared list is emptied first so that the original shift ends up at index 0 and the
		 // changes follow it; otherwise rows from a previous date would stay ahead of them.
		 DatosCompartidos.turnos.clear();
		 Intent sender = getIntent();
		 
		 fecha = sender.getExtras().getString("fecha");
		 // The order matters: the original shift is read before the changes, and getView and
		 // calculaTotalHoras both treat index 0 as the original shift.
		 leeTurnoOriginalDBLocal(FuncGeneBD.StrtoDate("yyyy-MM-dd", fecha));
		 leeCambiosTurnofromDBLocal(FuncGeneBD.StrtoDate("yyyy-MM-dd", fecha));
		 TextView tvfecha = (TextView) findViewById(R.id.Fecha);
		 tvfecha.setText(getString(R.string.cambioturno_dia) + FuncGeneBD.DatetoStr( DatosCompartidos.formatDate, FuncGeneBD.StrtoDate("yyyy-MM-dd", fecha)));
		 // positionPage is not used here; it is only forwarded to ElegirEtiqCambio.
		 positionPage = sender.getExtras().getInt("positionPage");
		 	
		 Button banyadeCambio = (Button)findViewById(R.id.AnyadirCambio);
		 banyadeCambio.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					
					// While expirado is set, a message is shown and the chooser is not opened.
					if (DatosCompartidos.expirado)
			 			FuncGeneBD.ponerMensaje(CambioTurnoAct.this, getString(R.string.main_msg_download));
			 		else{	
			 		 	Intent i = new Intent(getParent(), ElegirEtiqCambio.class);
			 		 	
			 			i.putExtra("fecha", fecha);
			 			i.putExtra("positionPage", positionPage);
			 			// sinturno is true only when the list is empty, meaning neither an
			 			// original shift nor any change exists for the date.
			 			if (DatosCompartidos.turnos.size()==0)
			 				i.putExtra("sinturno",  true);
			 			else
			 				i.putExtra("sinturno", false);
			 			// The result comes back through onActivityResult under ACT_ELEGIRETIQ.
			 			startActivityForResult(i, DatosCompartidos.ACT_ELEGIRETIQ);
			 		}
				}
			});
		 
		 // The adapter wraps DatosCompartidos.turnos itself, so any refill of that list shows up
		 // after notifyDataSetChanged.
		 adaptadorCTurno = new AdaptadorCambiosTurno(this);
		 lstCTurno = (ListView)findViewById(R.id.Lv_CambiosTurno);
		 lstCTurno.setAdapter(adaptadorCTurno);
		 tvTotalHoras = (TextView)findViewById(R.id.tvTotalHoras);
		 tvTotalHoras.setText(getString(R.string.cambioturno_total_horas)+String.valueOf(calculaTotalHoras()));
	 
	 }
	 
	    @Override
	    public void onBackPressed() { 
	    	
	    	// Back navigation is handed to the parent activity.
	    	getParent().onBackPressed();
	    }
	    
	 @Override
	 public void onResume() {
		super.onResume();
		if(DatosCompartidos.db == null || !DatosCompartidos.db.isOpen())
			DatosCompartidos.InitializeApp(this);

	 }
	 

		//Recibe las etiquetas del área de selección de etiquetas para su tratamiento
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			System.out.println("pasa Cambioturno result");
			// Only an OK result from the chooser causes a reload, using the same clear-then-read
			// order as onCreate so that index 0 stays the original shift.
			if (requestCode == DatosCompartidos.ACT_ELEGIRETIQ) {
				if (resultCode == Activity.RESULT_OK) {
					DatosCompartidos.turnos.clear();
					leeTurnoOriginalDBLocal(FuncGeneBD.StrtoDate("yyyy-MM-dd", fecha));
					leeCambiosTurnofromDBLocal(FuncGeneBD.StrtoDate("yyyy-MM-dd", fecha));
					tvTotalHoras.setText(
							getString(R.string.cambioturno_total_horas) + String.valueOf(calculaTotalHoras()));
					adaptadorCTurno.notifyDataSetChanged();

				}
			}
		}
		
	 

	    /**
	     * Builds one row per entry of the shared list: index 0 is the original shift, shown in
	     * blue with no observation or plus icon, and later rows are changes; only the last row
	     * gets an active delete button.
	     */
	    class AdaptadorCambiosTurno extends ArrayAdapter<CambiosTurno>{
	    	
			Activity context;
			
			AdaptadorCambiosTurno(Activity context){
				super(context,R.layout.listacambiosturno, DatosCompartidos.turnos);
				this.context = context;
				
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				// A new row is inflated on every call and convertView is ignored.
				View item = context.getLayoutInflater().inflate(R.layout.listacambiosturno, null);
				
				//Si es el primer elemento entonces muestra el turno original
				if (position != 0){
					TextView lblEtiq =(TextView)item.findViewById(R.id.Etiq);
					String etiq=DatosCompartidos.turnos.get(position).getEtiq();
					lblEtiq.setText(etiq);
					
					TextView lblObserv =(TextView)item.findViewById(R.id.Observacion);
					lblObserv.setText(DatosCompartidos.turnos.get(position).getObservacion());
					
					TextView lblDescripEtiq =(TextView)item.findViewById(R.id.DescripEtiq);
					lblDescripEtiq.setText("("+DatosCompartidos.getDescripIncidencia(etiq)+")");
					
					// A nonzero sumarAnterior shows the plus icon, marking a change whose hours
					// are added to the running total rather than replacing it.
					int sum_ant=DatosCompartidos.turnos.get(position).getSumarAnterior();
					ImageView imview=(ImageView)item.findViewById(R.id.imagePlus);
					
					if (sum_ant==0)
						imview.setVisibility(View.GONE);
					else
						imview.setVisibility(View.VISIBLE);
					
					TextView lblHoras =(TextView)item.findViewById(R.id.Horas);
					lblHoras.setText(context.getString(R.string.cambioturno_horas)+String.valueOf(DatosCompartidos.turnos.get(position).getHoras()));
					
				}
				else{
	
					TextView lblEtiq =(TextView)item.findViewById(R.id.Etiq);
					lblEtiq.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
					lblEtiq.setTextColor(Color.BLUE);
					String etiq=DatosCompartidos.turnos.get(position).getEtiq();
					lblEtiq.setText(etiq);
					
					TextView lblObserv =(TextView)item.findViewById(R.id.Observacion);
					lblObserv.setText("");
					
					TextView lblDescripEtiq =(TextView)item.findViewById(R.id.DescripEtiq);
					lblDescripEtiq.setTextColor(Color.BLUE);
					lblDescripEtiq.setText("("+DatosCompartidos.getDescripIncidencia(etiq)+")");
					
					TextView lblHoras =(TextView)item.findViewById(R.id.Horas);
					lblHoras.setText(context.getString(R.string.cambioturno_horas)+String.valueOf(DatosCompartidos.turnos.get(position).getHoras()));
					
					ImageView imview=(ImageView)item.findViewById(R.id.imagePlus);
					imview.setVisibility(View.GONE);
				}
				
				ImageButton ib_borrar = (ImageButton) item.findViewById(R.id.ButtonBorrar);
				
				// Every row except the last has its delete button hidden; INVISIBLE keeps the row
				// layout unchanged. Because of this, entries can only be removed from the end,
				// newest first.
				if (position!=lstCTurno.getCount()-1){
					ib_borrar.setVisibility(View.INVISIBLE);
				}
				else
				{	//Borrar último registro de la tabla
					ib_borrar.setOnClickListener(new View.OnClickListener() {
						 
						@Override
						public void onClick(View v) {
							pedirConfirmacion();
						}
					});
				}
				
				return(item);
			}
		    
	    	
	    }  
	    
		 /**
		  * Shows a confirm dialog; on accept, the last entry is deleted from its table and from
		  * the shared list, and the list and total are refreshed.
		  */
		 private void pedirConfirmacion(){
				
				// Creamos un AlertDialog usando la clase interna Builder
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.confirmacion));
				builder.setMessage(getString(R.string.cambioturno_msg_borramos));
				builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// For a change row this holds idcambio; when only the original shift
						// remains, it holds that row's iddia.
						int idcambio = DatosCompartidos.turnos.get(DatosCompartidos.turnos.size()-1).getIdcambio();
						// More than one entry means the last one is a change and belongs in
						// cambiosturno; a single entry is the original shift and is deleted from
						// dias_turno_orig.
						if (DatosCompartidos.turnos.size()>1){
							FuncGeneBD.runUpDelIns(DatosCompartidos.db,"delete from cambiosturno where idcambio="+idcambio);
						}else{
							FuncGeneBD.runUpDelIns(DatosCompartidos.db,"delete from dias_turno_orig where iddia="+idcambio);
						}
						// Elimina el ultimo registro.
						DatosCompartidos.turnos.remove(DatosCompartidos.turnos.size()-1);
						adaptadorCTurno.notifyDataSetChanged();
						// The total is recomputed after the removal, because removing a change can
						// bring back an earlier total.
						tvTotalHoras.setText(getString(R.string.cambioturno_total_horas)+String.valueOf(calculaTotalHoras()));
						dialog.cancel();
					}
				});
				
				builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				
				builder.create();
				builder.show();
		 }
		 
		 /**
		  * Walks the list in order: index 0 sets the starting hours, a change with sumarAnterior 1
		  * adds its hours, and any other change replaces the total. For example, original 8, then
		  * a change of 2 with sumar 1 gives 10, then a change of 6 with sumar 0 gives 6. An empty
		  * list gives 0.
		  */
		 private float calculaTotalHoras(){
			 float salida=0;
			 for(int i=0;i<DatosCompartidos.turnos.size();i++){
				 if (i==0){
					 salida=DatosCompartidos.turnos.get(i).getHoras();
				 }else{
					 if (DatosCompartidos.turnos.get(i).getSumarAnterior()==1)
						 salida += DatosCompartidos.turnos.get(i).getHoras();
					 else 
						 salida=DatosCompartidos.turnos.get(i).getHoras();
				 }
			 }
			 return(salida);
		 }
		 
		 public void leeTurnoOriginalDBLocal(Date fechaBuscar){
				
				try{
					// Selects the original shift rows for the shared idturno and the date
					// formatted as yyyy-MM-dd.
					Cursor c = DatosCompartidos.db.rawQuery("select iddia,fecha,etiqueta,horas_dia from dias_turno_orig "
							+ " where idturno="+DatosCompartidos.idturno+" and fecha='"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fechaBuscar)+"'", null);
					if(c.moveToFirst()){
						
						Integer iddia;
						String etiqueta, observacion="";
						float horas_dia;
						
						do{
							iddia = c.getInt(c.getColumnIndex("iddia"));
							etiqueta  = c.getString(c.getColumnIndex("etiqueta"));
							horas_dia  = c.getFloat(c.getColumnIndex("horas_dia"));
							// The original shift is stored with an empty observation and change
							// timestamp and with sumarAnterior 0, and its iddia becomes the entry
							// id that the delete step uses.
							DatosCompartidos.turnos.add(new CambiosTurno(iddia, etiqueta, observacion, "", horas_dia, 0 ));
			    		}while(c.moveToNext());			
					}
					c.close();
				}
				catch(Exception e){
					// Any exception is logged and not rethrown, so the list keeps whatever rows
					// were added before the failure.
					Log.i("Error",e.getMessage());			
				}
			}

		 /**
		  * Formats the month as two digits, then an underscore, then the year; for example, anyo
		  * 12 and mes 3 gives "03_12".
		  */
		 public String getClaveAnyoMes(int anyo,int mes){
				
				return(String.format("%02d", mes)+"_"+String.valueOf(anyo));
			}		
		 
			public void leeCambiosTurnofromDBLocal(Date fechaBuscar) {
			
				try{
					Cursor c = DatosCompartidos.db.rawQuery("select idcambio,fecha,etiqueta,horas_cambio,fechahoracambio,sumar_anterior,observacion from cambiosturno "
							+ " where idturno="+DatosCompartidos.idturno+" and fecha= '"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fechaBuscar)+"' order by fechahoracambio", null);
					if(c.moveToFirst()){
						
						Integer sumaranterior, idcambio;
						String etiqueta, fechahoracambioStr, observacion;
						float horas;
						
						do{
							etiqueta  = c.getString(c.getColumnIndex("etiqueta"));
							observacion   = c.getString(c.getColumnIndex("observacion"));
							sumaranterior = c.getInt(c.getColumnIndex("sumar_anterior"));
							idcambio   = c.getInt(c.getColumnIndex("idcambio"));
							horas   = c.getFloat(c.getColumnIndex("horas_cambio"));
							fechahoracambioStr = c.getString(c.getColumnIndex("fechahoracambio"));
							// Each change is appended after the original shift, keeping idcambio
							// so that the delete step can target its row in cambiosturno.
							DatosCompartidos.turnos.add(new CambiosTurno(idcambio, etiqueta, observacion, fechahoracambioStr, horas, sumaranterior));
			    		}while(c.moveToNext());			
					}
					c.close();
				}
				catch(Exception e){
					Log.i("Error",e.getMessage());			
				}
		}
}

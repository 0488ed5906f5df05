/*
 * Lists the notes stored for one date and lets the user add, edit, reorder and delete them. The
 * rows live in the shared list DatosCompartidos.getNotas(). onCreate clears that list and refills
 * it from the notas table, ordered by norden. The adapter is bound to the same list, so every
 * change to it is followed by notifyDataSetChanged. Adding and editing go to MantNotas through
 * startActivityForResult with ACT_MANTNOTAS. Reordering and deleting update the list and the
 * database directly.
 */
package org.normetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Date;

import org.normetor.objetos.Nota;

public class NotasAct extends Activity {
	ListView lv_notas;
	AdaptadorListaNotas adaptadornotas;
	/**
	 * Date of the notes in yyyy-MM-dd form, from the fecha extra; used by the query and forwarded
	 * to MantNotas.
	 */
	String fecha;
	int positionPage;
    Date fechaini;
    Date fechafin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notasact);
		Intent sender=getIntent();
		fecha=sender.getExtras().getString("fecha");
		positionPage=sender.getExtras().getInt("positionPage");
		
		// DatosCompartidos.db is static shared state that may be null or closed here, so
		// InitializeApp runs before any query uses it.
		if (DatosCompartidos.db==null || !DatosCompartidos.db.isOpen()) {
			DatosCompartidos.InitializeApp(this);
		}
		
		TextView tvfecha=(TextView)findViewById(R.id.Fecha);
		// The stored yyyy-MM-dd date is parsed and reformatted with the display pattern
		// DatosCompartidos.formatDate for the header.
		tvfecha.setText(getString(R.string.cambioturno_dia)+FuncGeneBD.DatetoStr(DatosCompartidos.formatDate, FuncGeneBD.StrtoDate("yyyy-MM-dd", fecha)));
		
		// leeNotasFromDB only appends, so clearing first keeps notes from a previously shown date
		// out of the list.
		DatosCompartidos.getNotas().clear();
		leeNotasFromDB(fecha);
		
		lv_notas=(ListView)findViewById(R.id.Lv_notas);
		lv_notas.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The adapter wraps the shared list itself, so changes made to it anywhere appear after
		// notifyDataSetChanged.
		adaptadornotas = new AdaptadorListaNotas(this);
		lv_notas.setAdapter(adaptadornotas);

		lv_notas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long arg) {
				// Edit mode "M" passes the clicked row's note id and its list position.
				crearDisplayMant("M", DatosCompartidos.getNotas().get(position).getIdnota(), position);
			}
		});			    
		
		Button banyadenota=(Button)findViewById(R.id.ButtonAnyadeNota);
		banyadenota.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Add mode "A" sends idnota 0 and position 0, since no row is selected.
				crearDisplayMant("A", 0,0);
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)  {
		super.onActivityResult(requestCode, resultCode, data);
		// Nothing is reloaded from the database here; the list redraws whatever the shared notes
		// list holds when MantNotas returns RESULT_OK.
		if (requestCode==DatosCompartidos.ACT_MANTNOTAS && resultCode==RESULT_OK) {
			adaptadornotas.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (DatosCompartidos.db==null || !DatosCompartidos.db.isOpen()) {
			DatosCompartidos.InitializeApp(this);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is forwarded to the hosting activity, such as PestanyasAct, whose onBackPressed
		// builds the result; this relies on the activity being embedded, because getParent() is
		// null otherwise.
		getParent().onBackPressed();
	}	
	
	public void crearDisplayMant(String operacion, int idnota, int position) {
		final Intent i=new Intent(this,MantNotas.class);		
		i.putExtra("operacion", operacion);		
		i.putExtra("idnota", idnota);		
		i.putExtra("position", position);
		i.putExtra("fecha", fecha);
		startActivityForResult(i, DatosCompartidos.ACT_MANTNOTAS);
	}	

	/**
	 * Reads both norden values first, then parks nota1 at 9999 before nota2 takes norden1, so the
	 * two rows never hold the same value at once. Example: norden 3 and 5 become nota1 9999, nota2
	 * 3, then nota1 5.
	 */
	private void IntercambiarNordenBD (int nota1, int nota2) {
		String norden1=FuncGeneBD.runSelect(DatosCompartidos.db, "select norden from notas where idnota="+nota1);
		String norden2=FuncGeneBD.runSelect(DatosCompartidos.db, "select norden from notas where idnota="+nota2);
		FuncGeneBD.runUpDelIns(DatosCompartidos.db, "update notas set norden=9999 where idnota="+nota1);
		FuncGeneBD.runUpDelIns(DatosCompartidos.db, "update notas set norden="+norden1+" where idnota="+nota2);
		FuncGeneBD.runUpDelIns(DatosCompartidos.db, "update notas set norden="+norden2+" where idnota="+nota1);
	}

	/**
	 * Asks for confirmation before deleting the note at list position xpos; Cancel only closes the
	 * dialog.
	 */
	private void pedirConfirmacionBorrado(String nota,final int xpos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.confirmacion));
		builder.setMessage(getString(R.string.notas_msg_confirborrar));
		builder.setPositiveButton(getString(R.string.aceptar),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Notes flagged aviso "Y" go through FuncGeneBD.quitarAlarma with their idnota
				// before the row is deleted.
				if (DatosCompartidos.getNotas().get(xpos).getAviso()!=null  && DatosCompartidos.getNotas().get(xpos).getAviso().equals("Y")) {
					FuncGeneBD.quitarAlarma(DatosCompartidos.getNotas().get(xpos).getIdnota(), NotasAct.this);
				}
				FuncGeneBD.runUpDelIns(DatosCompartidos.db, "delete from notas where idnota="+DatosCompartidos.getNotas().get(xpos).getIdnota());
				
				// The entry is removed from the list only after its idnota has been read for the
				// delete, so xpos names the same note in every lookup above.
				DatosCompartidos.getNotas().remove(xpos);
				dialog.cancel();
				adaptadornotas.notifyDataSetChanged();
			}
		}
		);
		builder.setNegativeButton(getString(R.string.cancelar),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create();
		builder.show();
	}

    /**
     * Appends, without clearing, one Nota per notas row whose fecha equals the given date, in
     * ascending norden order, with the date bound as a query argument. Any exception is only
     * logged, leaving the list with whatever rows were added before it.
     */
    public void leeNotasFromDB(String fecha)  {
    	try {
    		Cursor c=DatosCompartidos.db.rawQuery("select idnota,nota,norden,aviso,hora_cita,min_cita from notas where fecha=? order by norden", new String[] {fecha});
    		// moveToFirst is false for an empty result, so a date with no notes leaves the list
    		// unchanged.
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

	/**
	 * Adapter over the shared notes list. Each row shows the note text, the time as HH:MM and a
	 * bell when aviso is "Y", plus up, down and delete buttons tied to that row's position.
	 */
	class AdaptadorListaNotas extends ArrayAdapter<Nota> {
		Activity context;

		AdaptadorListaNotas(Activity context) {
			super(context, R.layout.listview_notas, DatosCompartidos.getNotas());
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every view in them, including the bell's visibility and the
			// button listeners, is set again for the new position.
			View item = convertView;
			if (item==null) {
				LayoutInflater inflater = context.getLayoutInflater();
				item = inflater.inflate(R.layout.listview_notas, null);
			}
			final Nota xnota= DatosCompartidos.getNotas().get(position);
			
			final TextView lblNota = (TextView)item.findViewById(R.id.DescripNota);
			lblNota.setText(xnota.getNota());
			
			TextView tv_hora_cita = (TextView)item.findViewById(R.id.tv_horacita);
			// Hour and minute are zero-padded: 9 and 5 show as 09:05.
			tv_hora_cita.setText(String.format("%02d",xnota.getHora_cita())+":"+String.format("%02d",xnota.getMin_cita()));
			
			ImageView iv_bell = (ImageView)item.findViewById(R.id.iv_bell);
			if (xnota.getAviso()!=null  && xnota.getAviso().equals("Y")) {
				iv_bell.setVisibility(View.VISIBLE);
			}
			else {
				iv_bell.setVisibility(View.INVISIBLE);
			}
			
			// Listeners are replaced on every getView call, so pos is always the position this
			// view currently draws.
			final int pos=position;
			ImageButton ib_subir = (ImageButton)item.findViewById(R.id.ButtonSubir);
			ib_subir.setOnClickListener(
					new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							if (pos!=0) { // Si no es el primer elemento del array se puede subir
								// Example: pressing up on position 2 swaps entries 2 and 1. Index
								// pos then holds the note that was above, and the database swap
								// that follows keeps norden matching the new list order.
								Collections.swap(DatosCompartidos.getNotas(), pos, pos-1); //Intercambia en el ArrayList
								int IdNota=DatosCompartidos.getNotas().get(pos).getIdnota(); // obtiene idnota de posicion
								int IdNotaMenos1=DatosCompartidos.getNotas().get(pos-1).getIdnota(); // obtiene idnota de posicion-1
								IntercambiarNordenBD(IdNota,IdNotaMenos1);
								adaptadornotas.notifyDataSetChanged(); // Vuelve a pintar la lista
							}
						}			    	
					});
			
			ImageButton ib_bajar = (ImageButton)item.findViewById(R.id.ButtonBajar);
			ib_bajar.setOnClickListener(
					new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							if (pos!=DatosCompartidos.getNotas().size()-1) { // Si no es el ultimo elemento del array se puede bajar
								// Mirrors moving up, using pos+1. List and database change
								// together, so a later reload from notas returns the same order.
								Collections.swap(DatosCompartidos.getNotas(), pos, pos+1); //Intercambia en el ArrayList
								int IdNota=DatosCompartidos.getNotas().get(pos).getIdnota();
								int IdNotaMas1=DatosCompartidos.getNotas().get(pos+1).getIdnota();
								IntercambiarNordenBD(IdNota,IdNotaMas1);
								adaptadornotas.notifyDataSetChanged(); // Vuelve a pintar la lista
							}
						}			    	
					});
			
			ImageButton ib_borrar = (ImageButton)item.findViewById(R.id.ButtonBorrar);
			ib_borrar.setOnClickListener(
					new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							// The deletion works on pos; the label text is passed along with it.
							pedirConfirmacionBorrado(lblNota.getText().toString(), pos);
						}			    	
					});
						  
			return(item);
		}
	}	

}

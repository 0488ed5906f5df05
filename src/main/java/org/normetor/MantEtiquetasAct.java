/*
 * Lists the labels held in the shared list DatosCompartidos.getIncidencias() and lets the user
 * add, edit, reorder and delete them, writing each change to the etiquetas table through
 * FuncGeneBD. The list adapter reads that shared list by position. Each change therefore either
 * mutates the list or reloads it with leeEtiquetasfromDBLocal, and then calls
 * notifyDataSetChanged. Adding and editing share one dialog built by crearDisplayMant, where the
 * operation code "A" or "M" picks which fields are editable and which SQL runs. Row buttons swap
 * neighbouring entries and their norden values. Deleting is refused while the label is still
 * referenced elsewhere.
 */
package org.normetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.normetor.objetos.Incidencia;

import yuku.ambilwarna.AmbilWarnaDialog;

public class MantEtiquetasAct extends AppCompatActivity {

	ListView lv_etiquetas;
	AdaptadorListaEtiquetas adaptadoretiquetas;
	/**
	 * Set to true only by the edit branch of the dialog's accept button, and handed back to the
	 * caller in onBackPressed.
	 */
	boolean modificado=false;
	Date fechaini,fechafin;
	ArrayAdapter<String> adapter;
	/**
	 * Colour of the currently open dialog, in the string form produced by convertIntToRGB. It is
	 * shared between the colour picker and the accept handler, and is reset each time
	 * crearDisplayMant opens a dialog.
	 */
	String color_fondo="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mantetiquetasact);

		// The shared database must be open before the adapter is built and before any dialog
		// queries run.
		if (DatosCompartidos.db==null || !DatosCompartidos.db.isOpen()) {
			DatosCompartidos.InitializeApp(this);
		}

		lv_etiquetas = (ListView) findViewById(R.id.Lv_incidencias);
		// The adapter is backed by the same shared list that the click handlers index by position.
		lv_etiquetas.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		adaptadoretiquetas = new AdaptadorListaEtiquetas (this);
		lv_etiquetas.setAdapter(adaptadoretiquetas);

		lv_etiquetas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view,
									int position, long arg) {
				// The position indexes the shared list directly, which matches the row shown
				// because the adapter wraps that same list.
				crearDisplayMant("M",DatosCompartidos.getIncidencias().get(position).getEtiqueta());
			}
		});

		Button banyadeetiq = (Button) findViewById(R.id.ButtonAnyadeEtiq);
		banyadeetiq.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty label with operation "A" opens the dialog in add mode.
				crearDisplayMant("A","");
			}
		});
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
		Intent intent = new Intent();
		intent.putExtra("modificado", modificado);
		// The result code is always RESULT_CANCELED, so the caller must read the "modificado"
		// extra to know whether anything changed.
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
	}
    
	/**
	 * Builds and shows the add/edit dialog. Operation "A" shows an editable label field, while "M"
	 * shows the existing label read-only and preloads its row. The accept handler validates the
	 * input, writes to the database, reloads the shared list and refreshes the adapter.
	 */
	public void crearDisplayMant(String operacion, final String etiqueta) {
		final String oper=operacion;
		final String etiq=etiqueta;
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.mant_etiquetas);
		dialog.setTitle(getString(R.string.mantetiq_mantetiq));
		dialog.setCancelable(true);

		final EditText et_etiq = (EditText)dialog.findViewById(R.id.et_Etiqxx);
		final TextView tv_etiq = (TextView)dialog.findViewById(R.id.tv_Etiq);
		final EditText et_horas = (EditText)dialog.findViewById(R.id.et_horas);
		final CheckBox cb_sumaranterior = (CheckBox)dialog.findViewById(R.id.cb_sumaranterior);
		final EditText et_descrip = (EditText)dialog.findViewById(R.id.et_DescripEtiq);
		final Button buttonColor = (Button) dialog.findViewById(R.id.ButtonColor);

		// Add mode starts with white so that the colour picker always has a parsable starting
		// value.
		if (operacion.equals("A")) {
			tv_etiq.setVisibility(View.GONE);
			et_etiq.setVisibility(View.VISIBLE);
			buttonColor.setBackgroundColor(Color.WHITE);
			color_fondo= FuncGeneBD.convertIntToRGB(Color.WHITE);
		} else {
			tv_etiq.setVisibility(View.VISIBLE);
			et_etiq.setVisibility(View.GONE);
			tv_etiq.setText(etiqueta);
			// The result map is keyed by column name; the edit fields below read descripcion,
			// horas, sumar_anterior and color from it.
			HashMap<String,String> result=FuncGeneBD.runSelectMultipleColumns(DatosCompartidos.db,
					"select descripcion,horas,diurno_noct,sumar_anterior,color "
							+"from etiquetas " 
							+"where idetiqueta='"+etiqueta+"'");
			et_etiq.setText(etiqueta);
			et_horas.setText(result.get("horas")); 
			et_descrip.setText(result.get("descripcion")); 
			// sumar_anterior is stored as 1 or 0, so a stored "1" checks the box.
			cb_sumaranterior.setChecked(result.get("sumar_anterior").equals("1"));
			// A row without a colour falls back to white, keeping color_fondo non-null for the
			// picker and for the update.
			if (result.get("color")!=null) {
				buttonColor.setBackgroundColor(FuncGeneBD.convertRGBToInt(result.get("color")));
				color_fondo = result.get("color");
			} else {
				buttonColor.setBackgroundColor(Color.WHITE);
				color_fondo= FuncGeneBD.convertIntToRGB(Color.WHITE);
			}
		}

		buttonColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker opens on the current color_fondo. OK updates both the button and
				// color_fondo; cancel leaves them unchanged.
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(MantEtiquetasAct.this, FuncGeneBD.convertRGBToInt(color_fondo), new AmbilWarnaDialog.OnAmbilWarnaListener() {
					public void onCancel(AmbilWarnaDialog dialog) {
						// cancel was selected by the user
					}

					public void onOk(AmbilWarnaDialog dialog, int color) {
						// color was selected by the user
						buttonColor.setBackgroundColor(color);
						color_fondo = FuncGeneBD.convertIntToRGB(color);
					}
				});
				dialog.show();
			}
		});

		Button buttonAceptar = (Button) dialog.findViewById(R.id.ButtonAceptar);
		buttonAceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			// Edit checks run in order: description not blank, hours not blank, and hours must
			// parse as a float. For example, "7.5" passes and "7,5" shows the format error.
			if (oper.equals("M")) {
				if (et_descrip.getText().toString().trim().equals("")) {
					FuncGeneBD.ponerMensaje(MantEtiquetasAct.this,getString(R.string.mantetiq_msg_descripnovacia));
					return; 
				}
				if (et_horas.getText().toString().trim().equals("")) {
					FuncGeneBD.ponerMensaje(MantEtiquetasAct.this,getString(R.string.mantetiq_msg_horasnovacias));
					return; 
				}
				try {
					Float.parseFloat(et_horas.getText().toString());
				} catch (NumberFormatException nfe) {
					FuncGeneBD.ponerMensaje(MantEtiquetasAct.this,getString(R.string.mantetiq_msg_errorformato));
					return;
				}
				// Single quotes in the description are doubled to stay inside the SQL literal.
				// Hours are placed unquoted as a number, which is why the parse check must come
				// first.
				FuncGeneBD.runUpDelIns(DatosCompartidos.db,
						"update etiquetas set descripcion='"+et_descrip.getText().toString().replaceAll("'","''").trim()+"',"
								+ "horas="+et_horas.getText().toString().trim()+",sumar_anterior="+(cb_sumaranterior.isChecked() ? 1 : 0) + ","
								+ "color='"+color_fondo+"' "
						+ " where idetiqueta='"+etiq+"'");
				modificado=true;
			} 
			// Add checks run in order: the label must not already exist, must not be blank, must
			// not contain an apostrophe, and then the same description and hours checks as edit.
			if (oper.equals("A")) {
				// Si la etiqueta ya existe, no la puede insertar!
				String esta=FuncGeneBD.runSelect(DatosCompartidos.db,"select idetiqueta from etiquetas where idetiqueta='"+et_etiq.getText().toString().trim().replaceAll("'","''")+"'");
				if (esta!=null) {
					FuncGeneBD.ponerMensaje(MantEtiquetasAct.this,getString(R.string.mantetiq_msg_etiqdefinida));
					return;
				}
				if (et_etiq.getText().toString().trim().equals("")) {
					FuncGeneBD.ponerMensaje(MantEtiquetasAct.this,getString(R.string.mantetiq_msg_etiqnovacia));
					return; 
				}
				// The label goes into the insert's quoted literal without doubling, so apostrophes
				// are refused here.
				if (et_etiq.getText().toString().trim().contains("'")) {
					FuncGeneBD.ponerMensaje(MantEtiquetasAct.this,getString(R.string.mantetiq_msg_no_etiq));
					return; 
				}
				if (et_descrip.getText().toString().trim().equals("")) {
					FuncGeneBD.ponerMensaje(MantEtiquetasAct.this,getString(R.string.mantetiq_msg_descripnovacia));
					return; 
				}
				if (et_horas.getText().toString().trim().equals("")) {
					FuncGeneBD.ponerMensaje(MantEtiquetasAct.this,getString(R.string.mantetiq_msg_horasnovacias));
					return; 
				}
				try {
					Float.parseFloat(et_horas.getText().toString());
				} catch (NumberFormatException nfe) {
					FuncGeneBD.ponerMensaje(MantEtiquetasAct.this,getString(R.string.mantetiq_msg_errorformato));
					return;
				}
				// max(norden)+1 places the new label after all others. When the query yields null,
				// as max over an empty table does, the first label gets 1.
				String norden=FuncGeneBD.runSelect(DatosCompartidos.db,"select max(norden)+1 from etiquetas");
				if (norden==null) {
					norden="1";
				}
				FuncGeneBD.runUpDelIns(DatosCompartidos.db, "insert into etiquetas(idetiqueta,descripcion,horas,norden,sumar_anterior,color) values "
						+"('"+et_etiq.getText().toString().trim()+"','"+et_descrip.getText().toString().replaceAll("'","''").trim()+"',"+et_horas.getText().toString().trim()+","
						+norden+","+(cb_sumaranterior.isChecked() ? 1 : 0)+",'"+color_fondo+"')");
			}
			// Reloading from the table rebuilds the shared list, so the adapter shows the new or
			// edited row.
			DatosCompartidos.leeEtiquetasfromDBLocal();
			dialog.cancel();
			adaptadoretiquetas.notifyDataSetChanged();
			}
		});     
		Button buttonCancelar = (Button) dialog.findViewById(R.id.ButtonCancelar);
		buttonCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();        
			}
		});
		dialog.show();
	}
	
	/**
	 * Swaps the norden values of two labels. For example, with etiq1 at 3 and etiq2 at 4, etiq1 is
	 * first parked at 9999, then etiq2 becomes 3 and etiq1 becomes 4, so the two rows never share
	 * a value between statements.
	 */
	private void IntercambiarNordenBD(String etiq1,String etiq2) {
		String norden1 = FuncGeneBD.runSelect(DatosCompartidos.db, "select norden from etiquetas where idetiqueta='"+etiq1+"'");
		String norden2 = FuncGeneBD.runSelect(DatosCompartidos.db, "select norden from etiquetas where idetiqueta='"+etiq2+"'");
		FuncGeneBD.runUpDelIns(DatosCompartidos.db, "update etiquetas set norden=9999 where idetiqueta='"+etiq1+"'");
		FuncGeneBD.runUpDelIns(DatosCompartidos.db, "update etiquetas set norden="+norden1+" where idetiqueta='"+etiq2+"'");
		FuncGeneBD.runUpDelIns(DatosCompartidos.db, "update etiquetas set norden="+norden2+" where idetiqueta='"+etiq1+"'");
	}
	
	/**
	 * Asks for confirmation and, on accept, deletes the row, removes the entry at pos from the
	 * shared list and the label from hm_incidencias, then refreshes the list. Cancel changes
	 * nothing.
	 */
	private void pedirConfirmacionBorrado(final String etiqueta,final int pos) {
		final String etiq = etiqueta;
		final int p=pos;

		AlertDialog.Builder builder = new AlertDialog.Builder(MantEtiquetasAct.this);
		builder.setTitle(getString(R.string.confirmacion)); 
		builder.setMessage(getString(R.string.mantetiq_msg_confirborrar,etiqueta)); 
		builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 

				FuncGeneBD.runUpDelIns(DatosCompartidos.db, "delete from etiquetas where idetiqueta='"+etiq+"'");
				DatosCompartidos.getIncidencias().remove(p);
				DatosCompartidos.hm_incidencias.remove(etiq);
				adaptadoretiquetas.notifyDataSetChanged();
				dialog.cancel(); 
			} 
		}); 
		builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
			dialog.cancel(); 
			} 
		}); 
		builder.create(); 
		builder.show();
	}
	
	/**
	 * Scans every ciclos row of the current idturno, whose turnos_semana holds labels separated by
	 * spaces. It returns true if any token equals the label exactly: for "M T N", label "T"
	 * matches, but "MT" would never match "M".
	 */
	public boolean existeEtiquetaEnPatron(String etiqueta) {
		boolean salida=false;

		Cursor c = DatosCompartidos.db.rawQuery("select nsemana,turnos_semana from ciclos "
			+" where idturno="+DatosCompartidos.idturno+" order by nsemana",null);
		if (c .moveToFirst()) {
			do {
				String[] etiquetas=c.getString(c.getColumnIndex("turnos_semana")).split(" ");
				if (etiquetas.length!=0) {
					for (int i=0;i<etiquetas.length;i++) {
						if (etiquetas[i].equals(etiqueta)) {
							salida=true;
						}
					}
				}
			} while(c.moveToNext());
		}
		c.close();
		return salida;
	}
    
	/**
	 * Backed by the shared list, so swaps and removals made on that list appear after
	 * notifyDataSetChanged.
	 */
	class AdaptadorListaEtiquetas extends ArrayAdapter<Incidencia> {
        Activity context;

        AdaptadorListaEtiquetas(Activity context) {
            super(context, R.layout.listview_etiquetas, DatosCompartidos.getIncidencias()); 
			this.context=context;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

			View item = convertView;
			// A recycled row view is reused; only a missing one is inflated.
			if(item == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				item = inflater.inflate(R.layout.listview_etiquetas, null);
			}

			TextView lblEtiq = (TextView)item.findViewById(R.id.Etiq);
			// Captured for the delete handler, which runs after getView returns.
			final String lblEtiqStr = DatosCompartidos.getIncidencias().get(position).getEtiqueta();
			lblEtiq.setText(DatosCompartidos.getIncidencias().get(position).getEtiqueta());

			TextView lblDescripEtiq = (TextView)item.findViewById(R.id.DescripEtiq);
			lblDescripEtiq.setText(DatosCompartidos.getIncidencias().get(position).getDescripcion());

			TextView lblSumarAnt = (TextView)item.findViewById(R.id.Sumarant);
			lblSumarAnt.setText(getString(R.string.cambioturno_sumar_anterior)+DatosCompartidos.GetYesNo(MantEtiquetasAct.this,DatosCompartidos.getIncidencias().get(position).getSumar_anterior()));
			
			TextView lblHoras = (TextView)item.findViewById(R.id.Horas);
			lblHoras.setText(getString(R.string.cambioturno_horas)+DatosCompartidos.getIncidencias().get(position).getHoras());

			TextView lblColor = (TextView)item.findViewById(R.id.ColorTView);
			GradientDrawable shape = new GradientDrawable();
			shape.setCornerRadius(8);
			shape.setStroke(2,Color.WHITE);
			// An empty stored colour is drawn as a white swatch.
			if (! DatosCompartidos.getIncidencias().get(position).getColor().isEmpty()) {
				shape.setColor(FuncGeneBD.convertRGBToInt(DatosCompartidos.getIncidencias().get(position).getColor()));
			} else {
				shape.setColor(Color.WHITE);
			}
			lblColor.setBackgroundDrawable(shape);
			// Captured for the up, down and delete listeners of this row.
			final int pos=position;
	        
			ImageButton ib_subir = (ImageButton)item.findViewById(R.id.ButtonSubir);
			ib_subir.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The first row has no upper neighbour. After the swap both labels are read
					// back, and IntercambiarNordenBD swaps their norden in either order.
					if (pos != 0) {
						Collections.swap(DatosCompartidos.getIncidencias(), pos, pos-1);
						String Etiq=DatosCompartidos.getIncidencias().get(pos).getEtiqueta();
						String EtiqMenos1=DatosCompartidos.getIncidencias().get(pos-1).getEtiqueta();
						IntercambiarNordenBD(Etiq,EtiqMenos1);
						adaptadoretiquetas.notifyDataSetChanged();
					}
				}
			}); 
			ImageButton ib_bajar = (ImageButton)item.findViewById(R.id.ButtonBajar);
			ib_bajar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The last row has no lower neighbour. For example, with three rows, pos 2 is
					// ignored.
					if (pos != DatosCompartidos.getIncidencias().size()-1) {
						Collections.swap(DatosCompartidos.getIncidencias(), pos, pos+1); 
						String Etiq=DatosCompartidos.getIncidencias().get(pos).getEtiqueta();
						String EtiqMas1=DatosCompartidos.getIncidencias().get(pos+1).getEtiqueta();
						IntercambiarNordenBD(Etiq,EtiqMas1);
						adaptadoretiquetas.notifyDataSetChanged();
					}
				}
			}); 
			ImageButton ib_borrar = (ImageButton)item.findViewById(R.id.ButtonBorrar);
			ib_borrar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The label counts as used if any row in dias_turno_orig or cambiosturno
					// references it. Only when both counts are "0" is the shift pattern checked,
					// and confirmation is requested only if the pattern does not use the label
					// either.
					String esta1=FuncGeneBD.runSelect(DatosCompartidos.db,"select count(*) from dias_turno_orig where etiqueta='"+lblEtiqStr+"'");
					String esta2=FuncGeneBD.runSelect(DatosCompartidos.db,"select count(*) from cambiosturno where etiqueta='"+lblEtiqStr+"'");
					if (!esta1.equals("0") || !esta2.equals("0")) {
						FuncGeneBD.ponerMensaje(MantEtiquetasAct.this,getString(R.string.mantetiq_msg_etiqusada));
					} else {
                    	if (existeEtiquetaEnPatron(lblEtiqStr)) {
							FuncGeneBD.ponerMensaje(MantEtiquetasAct.this,getString(R.string.mantetiq_msg_etiqusadaenpatron));
                    	} else {
                    		pedirConfirmacionBorrado(lblEtiqStr,pos);
                    	}
					}
				}
			});
			return item;
        }
    }
}

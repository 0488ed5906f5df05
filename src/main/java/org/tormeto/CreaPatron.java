/*
 * Lets the user edit the repeating weekly shift pattern stored in table ciclos for
 * DatosCompartidos.idturno. onCreate adds one button per incidence label, loads any stored weeks
 * through leerDatosBD and binds the week list. datos holds one Semana per week, and punteros
 * holds, at the same index, the last filled day of that week. The label buttons write into the
 * week whose radio button is selected, and each row's delete button clears that week's last filled
 * day. GuardarYSalir checks the pattern, rewrites that turno's rows and closes the activity.
 */
package org.tormeto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;

import org.tormeto.objetos.Incidencia;

public class CreaPatron extends AppCompatActivity  {
	
	ListView lv_semanas;
	
	/**
	 * One Semana per week row; its index is the week number stored as nsemana, and punteros must
	 * always grow and shrink with it.
	 */
	ArrayList<Semana> datos;
	/**
	 * Index of the last filled day of each week: -1 means the week is empty and 6 means all seven
	 * days are filled.
	 */
	ArrayList<Integer> punteros;

	String[] listContent = {"M","T","N","N","-","L","L"};
	ArrayAdapter<String> adapter;

    /**
     * Radio button of each row position, kept so one click can uncheck the buttons of all other
     * rows.
     */
    ArrayList<RadioButton> al_radiobutton = new ArrayList<RadioButton>();
	/**
	 * Week that receives new labels; it starts at 0, and removing the last week pulls it back into
	 * range.
	 */
	int radiobuttonSeleccionado=0;
    /**
     * Placeholder shown in a day cell that has no label.
     */
    String carBlanco=" ";

	ListViewAdapter adaptadorInci;
		
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.creapatronact);

        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // ActionBar バーにナビゲーションアイコンが矢印で表示
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
		if (DatosCompartidos.db==null || !DatosCompartidos.db.isOpen())
				DatosCompartidos.InitializeApp(this);

		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_Etiq);
		// The button id is the incidence's list index, so buttonIncidListener looks up the label
		// again with v.getId().
		for (int np=0; np<DatosCompartidos.getIncidencias().size(); np++) {
			String etiqueta=((Incidencia) DatosCompartidos.getIncidencias().get(np)).getEtiqueta();
			Button btnTag = new Button(this);
		    btnTag.setText(etiqueta);
		    btnTag.setId(np);
		    btnTag.setOnClickListener(buttonIncidListener);
		    btnTag.setBackgroundResource(R.drawable.btn_green);
			btnTag.setTextColor(Color.WHITE);
			btnTag.setTextSize(28.0f);
			btnTag.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		    lp.setMargins(1, 1, 1, 1);

		    btnTag.setLayoutParams(lp);
		    ll.addView(btnTag);
		}
            		  
		lv_semanas = (ListView)findViewById(R.id.Lv_Semanas);
		lv_semanas.setClickable(false);
		lv_semanas.setItemsCanFocus(false);
		lv_semanas.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		punteros=new ArrayList<Integer>();  // Índices a cada día del patrón para saber por cúal se añadirá la incidencia

		datos = new ArrayList<Semana>();
		// When no rows are stored, one empty week with pointer -1 is added, so a selected week
		// always exists.
		if (!leerDatosBD()) {
            datos.add(0, new Semana());
			punteros.add(0,new Integer(-1));
		}

		adaptadorInci = new ListViewAdapter(this);
		lv_semanas.setAdapter(adaptadorInci);
		
		Button MasButton = (Button)findViewById(R.id.Bmas);
		MasButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		   	    datos.add(new Semana());
				punteros.add(new Integer(-1));
				adaptadorInci.notifyDataSetChanged();
			}
		});
		
		Button MenosButton = (Button)findViewById(R.id.Bmenos);
		MenosButton.setOnClickListener(new View.OnClickListener() {
		 	public void onClick(View v) {
		 		// At least one week always remains. If the selected week is the one being removed,
		 		// the selection moves to the new last week.
		 		if (datos.size()>1) {
					if (radiobuttonSeleccionado==datos.size()-1)
						radiobuttonSeleccionado--;
					datos.remove(datos.size()-1);
					punteros.remove(punteros.size()-1);
					adaptadorInci.notifyDataSetChanged();
		 		}
			}
		});
		
		Button guardarButton = (Button)findViewById(R.id.ButtonGuardar);
		guardarButton.setOnClickListener(new View.OnClickListener() {
		 	public void onClick(View v) {
				GuardarYSalir();
			}
		});

    }
	
	
    @Override
    public void onResume() {
    	super.onResume();
		if (DatosCompartidos.db==null || !DatosCompartidos.db.isOpen())
			  DatosCompartidos.InitializeApp(this);
   	}

	@Override
	public void onBackPressed() {
		pedirConfirmacionSalir();
	}

	/**
	 * The back key and the toolbar arrow both open this dialog; accepting closes the activity
	 * without saving.
	 */
	private void pedirConfirmacionSalir() {
		AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
		dialogo1.setTitle(getString(R.string.confirmacion));
		dialogo1.setMessage(getString(R.string.creapatron_msg_salirsinguardar));
		dialogo1.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo1, int id) {
				dialogo1.cancel();
				finish();
			}
		});
		dialogo1.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo1, int id) {
				dialogo1.cancel();
			}
		});
		dialogo1.create();
		dialogo1.show();
	}

    /**
     * The adapter is built on the datos list itself, so notifyDataSetChanged after changing datos
     * redraws the rows.
     */
    class ListViewAdapter extends ArrayAdapter<Semana> { 
    	
    	Activity context;

    	ListViewAdapter(Activity context) {
		      super(context, R.layout.patronsemanas, datos);
		      this.context = context;
		}
		
    	public View getView(final int pos, View view, ViewGroup parent) {
        	if(view == null)
        		view = context.getLayoutInflater().inflate(R.layout.patronsemanas, null);

        	final RadioButton rb = ((RadioButton)view.findViewById(R.id.idradiobutton));
        	// One entry per row: a row drawn again replaces its button.
        	while (al_radiobutton.size() <= pos) al_radiobutton.add(rb);
        	al_radiobutton.set(pos,rb);

        	// Rows are recycled, so the checked state is set again from radiobuttonSeleccionado on
        	// each draw.
        	if (pos==radiobuttonSeleccionado)
        		rb.setChecked(true);
        	else
        		rb.setChecked(false);
        	
        	// Checking a row makes it the target week and sets every stored radio button so only
        	// this row stays checked.
        	rb.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
        				RadioButton rb = (RadioButton)v;
        				if (rb.isChecked()) {
                          radiobuttonSeleccionado=pos;
                          for (int ii=0;ii<al_radiobutton.size();ii++) {
                              
                              if (ii!=pos)
                            	  al_radiobutton.get(ii).setChecked(false);
                              else
                            	  al_radiobutton.get(ii).setChecked(true);
                          }
                          rb.setChecked(true);
        				}
 		            }
        	});
			((TextView)view.findViewById(R.id.norden)).setText(
			      context.getString(R.string.creapatron_abrevsemana)+String.format("%02d",pos+1)+":");

    	    ((GridView)view.findViewById(R.id.gv_semana)).setAdapter(new GridViewAdapter(datos.get(pos)));
       	    ((ImageButton)view.findViewById(R.id.ButtonBorrarUltimo)).
       	          setOnClickListener(new buttonBorrarIncidListener(pos));

        	return(view);
      	}

    }

	public class GridViewAdapter extends BaseAdapter {
		Semana s;
		public GridViewAdapter(Semana s) {
			this.s=s;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    if(convertView==null) {
		        convertView = getLayoutInflater().inflate(
		              R.layout.grid_item_patron, null);
		    }
		    TextView textView = (TextView) convertView.findViewById(R.id.grid_item_text_etiqueta);
		    String etiq=s.getEtiqsem()[position];
		    // A one-character label is drawn at size 26; longer labels drop to 12 so they fit the
		    // cell.
		    if (etiq.length()==1)
		    	textView.setTextSize(26f);
		    else
		    	textView.setTextSize(12f);
		    	    
		    textView.setText(etiq);

		    return convertView;
		}

		// Una celda por cada día de la semana
		@Override
		public int getCount() {
		    return(7);
		}

		@Override
		public Object getItem(int position) {
		    return null;
		}

		@Override
		public long getItemId(int position) {
		    return 0;
		}
	}

	/**
	 * Appends the tapped label after the last filled day of the selected week. For example, p=-1
	 * becomes 0 and day 0 gets the label. At p=6 the week is full and the tap does nothing.
	 */
	View.OnClickListener buttonIncidListener = new View.OnClickListener() {
     	public void onClick(View v) {
     		String etiqueta;
     		etiqueta=((Incidencia) DatosCompartidos.getIncidencias().get(v.getId())).getEtiqueta();
     		int p=punteros.get(radiobuttonSeleccionado);
     		if (p<6) {
	    		punteros.set(radiobuttonSeleccionado,new Integer(++p));
	    		datos.get(radiobuttonSeleccionado).etiqsem[p]=etiqueta;
				adaptadorInci.notifyDataSetChanged();
     		} 
		}
	};
	
	/**
	 * Seven day labels of one week, read by the grid and written through the listeners.
	 */
	class Semana {
		String[] etiqsem=new String[7];
		
		public Semana() {
			for (int i=0;i<etiqsem.length; i++)
				etiqsem[i]=carBlanco;
		}
		
		/**
		 * A seven-element array is kept as the same array; a shorter one is copied into the
		 * existing array and padded with carBlanco.
		 */
		public Semana(String etiqdia[]) {
			if (etiqdia.length==7)
				etiqsem=etiqdia;
			else
				if (etiqdia.length<7) {
					for (int i=0;i<etiqdia.length;i++)
						etiqsem[i]=etiqdia[i];
					for (int i=etiqdia.length;i<7;i++)
						etiqsem[i]=carBlanco;
				}
				
		}
		
		public String[] getEtiqsem() {
			return etiqsem;
		}
		
		public void setEtiqsem(String[] etiqsem) {
			this.etiqsem = etiqsem;
		}
		
	}

	public class buttonBorrarIncidListener implements View.OnClickListener {
		int nbutton;
		
		public buttonBorrarIncidListener(int nbutton) {
			this.nbutton=nbutton;
		}
		
     	/**
     	 * Blanks the row's last filled day and moves the pointer back one, e.g. 2 becomes 1; an
     	 * empty week (-1) is left alone.
     	 */
     	public void onClick(View v) {
     		int p=punteros.get(nbutton);
     		if (p!=-1) {
		    	datos.get(nbutton).etiqsem[p]=carBlanco;
		    	punteros.set(nbutton, --p);
				adaptadorInci.notifyDataSetChanged();
     		}
		}
	} 

// Guardar en BD
	public void GuardarYSalir() {
		// np ends at the last week that has any label, or -1 when all weeks are empty. Trailing
		// empty weeks are dropped from the save.
		int np=datos.size()-1; boolean encontrado=false;
		while (np>=0 && !encontrado)
			if (punteros.get(np)!=-1)
				encontrado=true;
			else
				np--;

		// Every week before np must be full. Pointers [6,3,-1] give np=1 and pass, so weeks 0 and
		// 1 are saved. Pointers [2,5] fail: the message is shown and the database is not changed.
		for(int i=0;i<np;i++) 
			if (punteros.get(i)!=6) {
				FuncGeneBD.ponerMensaje(this,getString(R.string.creapatron_msg_anteriores7dias));
				return;
			}
		
		// The turno's old rows are deleted before the new rows are inserted. With np=-1 the turno
		// is left with no rows.
		FuncGeneBD.runUpDelIns(DatosCompartidos.db,"delete from ciclos where idturno="
				+DatosCompartidos.idturno);

		for(int i=0;i<=np;i++) {
			String patron_sem="";
			// Only days 0 to the pointer are written, each followed by a space, e.g. "M T N ".
			// leerDatosBD splits on spaces to read them back.
			int limite=punteros.get(i);
			for (int d=0;d<=limite;d++)
				patron_sem+=datos.get(i).etiqsem[d]+" ";

			// Las comillas simples de las etiquetas se duplican para el literal SQL
			FuncGeneBD.runUpDelIns(DatosCompartidos.db,"insert into ciclos(idturno,nsemana,turnos_semana) "+
					"values ("+DatosCompartidos.idturno+","+i+",'"+
					patron_sem.replace("'", "''")+"')");
		}
		
		finish();
		return;
	}
	

	/**
	 * Reads the turno's weeks in nsemana order and returns true only when at least one row exists.
	 * "M T N " splits to three labels, which gives pointer 2 and blank padding for days 3 to 6.
	 */
	public boolean leerDatosBD() {
		datos.clear();
	
		Cursor cursametodo=DatosCompartidos.db.rawQuery(
				"select nsemana,turnos_semana from ciclos where idturno="+DatosCompartidos.idturno+
				" order by nsemana",null);
			
		if (cursametodo.moveToFirst()) {
			do {
				String etiqsem=cursametodo.getString(
						cursametodo.getColumnIndexOrThrow("turnos_semana"));
				String semana[]=etiqsem.split(" ");
				// A value made only of spaces splits into an empty array, so that row adds no
				// week.
				if (semana.length != 0) {
				  Semana s=new Semana(semana);
				  datos.add(s);
				  punteros.add(semana.length-1);
				}
			} while (cursametodo.moveToNext());
			cursametodo.close();
			return true;
		} else {
			cursametodo.close();
			return false;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id==android.R.id.home) {
			pedirConfirmacionSalir();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}

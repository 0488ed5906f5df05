/*
 * Lets the user build a repeating shift pattern made of weeks of up to seven labels, and stores it
 * in the ciclos table for the current DatosCompartidos.idturno. Each week is a Semana in datos,
 * and punteros holds, at the same index, the slot of that week's last filled day, with -1 for an
 * empty week; each path that adds or removes a week changes both lists. Label buttons write into
 * the week picked by the row radio buttons, and a row's delete button clears its last filled day.
 * ListViewAdapter draws each week through a GridViewAdapter, leerDatosBD loads stored rows in
 * onCreate, and GuardarYSalir replaces them.
 */
package org.normetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.normetor.objetos.Incidencia;

public class CreaPatron extends AppCompatActivity {
	ListViewAdapter adaptadorInci;
	ListView lv_semanas;
	String [] listContent = {"M", "T", "N", "N", "-", "L", "L" };
	ArrayAdapter<String> adapter;
	/**
	 * Per week, the index of the last filled day slot: -1 when the week is empty, 6 when all seven
	 * days are set.
	 */
	ArrayList<Integer> punteros;
	ArrayList<Semana> datos;
	/**
	 * Radio button last drawn for each row position, used to uncheck the other rows when one is
	 * picked.
	 */
	ArrayList<RadioButton> al_radiobutton = new ArrayList<RadioButton>();
	/**
	 * Index into datos of the week that the label buttons write to.
	 */
	int radiobuttonSeleccionado=0;
	/**
	 * Label shown in day slots past a week's pointer.
	 */
	String carBlanco=" ";
	
	
	@Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.creapatronact);
	    // Reopens the shared database when it is null or closed, since the code below queries
	    // DatosCompartidos.db directly.
	    if (DatosCompartidos.db==null||!DatosCompartidos.db.isOpen()) DatosCompartidos.InitializeApp(this); 

	    LinearLayout sv = (LinearLayout) findViewById(R.id.ll_Etiq);
	    // One button per incidence; its id is set to its list index so buttonIncidListener can
	    // read the label back through v.getId().
	    for (int i=0;i<DatosCompartidos.getIncidencias().size();i++){
	    	String etiq=DatosCompartidos.getIncidencias().get(i).getEtiqueta();
	        Button b=new Button(this);
	        b.setText(etiq);
	        b.setId(i);
	        b.setOnClickListener(buttonIncidListener);
	        b.setBackgroundResource(R.drawable.btn_green);
	        b.setTextColor(Color.WHITE);
	        b.setTextSize(28);
	        b.setShadowLayer(2, 1, 1, Color.BLACK);
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	        params.setMargins(1, 1, 1, 1);
	        b.setLayoutParams(params);
	        sv.addView(b);
	    }

	    lv_semanas = (ListView) findViewById(R.id.Lv_Semanas);
	      
	    lv_semanas.setClickable(false);
	    lv_semanas.setItemsCanFocus(false);
	    lv_semanas.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    punteros=new ArrayList<Integer>();
	    datos=new ArrayList<Semana>();

    	// With no stored pattern the screen starts with one empty week, which is the one week that
    	// bmenos never removes.
    	if (!leerDatosBD()){
        	datos.add(0,new Semana());
        	punteros.add(0,new Integer(-1));
    	}

	    adaptadorInci=new ListViewAdapter(this);
	    lv_semanas.setAdapter(adaptadorInci);

	    Button bmas = (Button) findViewById(R.id.Bmas);
	    bmas.setOnClickListener( new View.OnClickListener(){

	           public void onClick(View v) {
	        	   // Adds an empty week at the end, with pointer -1.
	        	   datos.add(new Semana());
	        	   punteros.add(new Integer(-1));	        	   
	        	   adaptadorInci.notifyDataSetChanged();
	           }
	     } );
	    
	    Button bmenos = (Button) findViewById(R.id.Bmenos);
	    bmenos.setOnClickListener( new View.OnClickListener(){
	           public void onClick(View v) {
	        	   // At least one week is kept. If the selected week is the last one, the
	        	   // selection moves up first so radiobuttonSeleccionado still indexes datos after
	        	   // the removal.
	        	   if (datos.size()>1){
	        		   if (radiobuttonSeleccionado==datos.size()-1){
	        		   	radiobuttonSeleccionado--;
	        		   }
	        		   datos.remove(datos.size()-1);
	        		   punteros.remove(punteros.size()-1);
	        		   adaptadorInci.notifyDataSetChanged();
	        	   }
	           }
	       } );

	    Button bguardar = (Button) findViewById(R.id.ButtonGuardar);
	    bguardar.setOnClickListener( new View.OnClickListener(){
	           public void onClick(View v) {
        		   GuardarYSalir();
	           }
	       } );
	  }
	
	  @Override
	  public void onResume() {
	    super.onResume();
	    if (DatosCompartidos.db==null||!DatosCompartidos.db.isOpen()) DatosCompartidos.InitializeApp(this); 
	    
	  }
	  
	  @Override
	  public void onBackPressed() {
	  	   // Back does not leave directly; pedirConfirmacionSalir asks first, and its accept
	  	   // button finishes without saving.
	  	   this.pedirConfirmacionSalir();
	         return;
	  }
	  
		private void pedirConfirmacionSalir(){
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(getString(R.string.confirmacion));
		    builder.setMessage(getString(R.string.creapatron_msg_salirsinguardar));
		    
		    builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					CreaPatron.this.finish();
				}
		    	
			});

		    builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();					
				}
		    	
			});
		    builder.create();
		    builder.show();
		}
		
		/**
		 * Saves only up to the last week that has any day set, and only when every earlier week is
		 * full. Example: punteros [6, 6, 2, -1] gives ultimasem 2; weeks 0 and 1 have pointer 6,
		 * so weeks 0 to 2 are written and the empty fourth week is dropped. With [6, 3, 5] the
		 * check fails at week 1, and a message is shown without touching the table.
		 */
		public void GuardarYSalir(){
			int i=datos.size()-1;
			boolean salir=false;
			while (i>=0 && !salir){
				if (punteros.get(i)!=-1) {
					salir=true;
				}else{
					i--;
				}
			}
			// -1 here when no week has any day set; then the old rows are deleted and none are
			// inserted.
			int ultimasem=i;
			for (int j=0;j<ultimasem;j++){
				if (punteros.get(j)!=6) {
					FuncGeneBD.ponerMensaje(this, getString(R.string.creapatron_msg_anteriores7dias));
					return;
				}
			}

			// Old rows for the turno are deleted before inserting, so weeks removed on screen do
			// not remain stored.
			FuncGeneBD.runUpDelIns(DatosCompartidos.db,"delete from ciclos where idturno="+ DatosCompartidos.idturno);
	    	for (int k=0;k<=ultimasem; k++){
	    		String sem="";
	    		// Joins slots 0 to the pointer with a space after each, e.g. labels M, T, N give
	    		// "M T N "; leerDatosBD splits this back on spaces. Quotes are doubled for the SQL
	    		// literal.
	    		for (int h=0;h<=punteros.get(k);h++) sem=sem+datos.get(k).etiqsem[h]+" ";
				FuncGeneBD.runUpDelIns(DatosCompartidos.db,"insert into ciclos(idturno,nsemana,turnos_semana) values (" + DatosCompartidos.idturno + "," + k + ",'"+ sem.replaceAll("'", "''") + "')");	
	    	}
			finish();
		}
		
		/**
		 * Shows the seven day slots of one Semana as grid cells; getItem and getItemId carry no
		 * data, and only getView reads s.
		 */
		public class GridViewAdapter extends BaseAdapter {
	
			  Semana s;
			    // Constructor
			    public GridViewAdapter(Semana s){
			    	this.s=s;
			    }
			 
			    @Override
			    public int getCount() {
			        return 7;
			    }
			 
			    @Override
			    public Object getItem(int arg0) {
			        return null;
			    }
			 
			    @Override
			    public long getItemId(int arg0) {
			        return 0;
			    }
			 
			    @Override
			    public View getView(int position, View convertView, ViewGroup parent) {
			        View item = convertView;
			         
			        if (item == null) {
			            LayoutInflater inflater = getLayoutInflater();
			            item = inflater.inflate(R.layout.grid_item_patron, null);
			        }
			        TextView tvetiq=(TextView) item.findViewById(R.id.grid_item_text_etiqueta);
			        String etiq=s.getEtiqsem()[position];
			        
			        
			        tvetiq.setText(etiq);
			        return item;
			    }
			}
		
		/**
		 * Rebuilds datos from the ciclos rows for the turno in nsemana order, setting each week's
		 * pointer to its label count minus one, so "M T N " gives pointer 2. punteros is not
		 * cleared here, so it must be empty when this is called, as it is in onCreate. Returns
		 * false when the query has no rows.
		 */
		public boolean leerDatosBD(){
			boolean leidos=false;
	    	datos.clear();
	    	Cursor c;
			c = DatosCompartidos.db.rawQuery("select nsemana,turnos_semana from ciclos where idturno="+ DatosCompartidos.idturno + " order by nsemana", null);
	        if (c.moveToFirst()) {
	            do {
	            	String[] etiquetas=c.getString(c.getColumnIndex("turnos_semana")).split(" ");
	            	if (etiquetas.length!=0){
		            	Semana s=new Semana(etiquetas);
		            	datos.add(s);	     
		            	punteros.add(etiquetas.length-1);
	            	}
	            } while (c.moveToNext());
		        c.close();
		        leidos=true;
	        }else{
		        c.close();
		    }

			return leidos;
		}
		
		/**
		 * Draws one row per week; datos is the adapter's backing list, so changes to it show after
		 * notifyDataSetChanged.
		 */
		class ListViewAdapter extends ArrayAdapter<Semana>{
			Activity context;
			ListViewAdapter(Activity context){
				super(context,R.layout.patronsemanas,datos);
				this.context=context;
			}
			public View getView(final int position, View convertView, ViewGroup parent){
				View item=convertView;
				if (item==null){
					LayoutInflater inflater=context.getLayoutInflater(); 
					item = inflater.inflate(R.layout.patronsemanas, null);
					}
				
				RadioButton radio = (RadioButton) item.findViewById(R.id.idradiobutton);
				final int ps=position;
				// One entry per row: a row drawn again replaces its button.
				while (al_radiobutton.size() <= position) al_radiobutton.add(radio);
				al_radiobutton.set(position,radio);
				// The checked state is set on every draw because a recycled row view may still
				// carry the state of another position.
				if (position==radiobuttonSeleccionado){
					radio.setChecked(true);
				}else{
					radio.setChecked(false);
				}
				radio.setOnClickListener(new OnClickListener()
	            {                
	                public void onClick(View v)
	                {
	                    RadioButton rb = (RadioButton) v;
	                    // Picking a row makes it the target week and unchecks the radio buttons
	                    // stored for every other row.
	                    if (rb.isChecked()){
		                    radiobuttonSeleccionado=ps;
		                    for (int i=0;i<al_radiobutton.size();i++){
		                    	if (i!=ps) al_radiobutton.get(i).setChecked(false);
		                    	else al_radiobutton.get(i).setChecked(true);
		                    }
		                    rb.setChecked(true);
	                    }    
	                }
	            });
				
				TextView lblOrden = (TextView) item.findViewById(R.id.norden);
			    // The row label is the week number counted from 1, zero padded to two digits.
			    lblOrden.setText(context.getString(R.string.creapatron_abrevsemana)+String.format("%02d",position+1)+":");
			    
			    GridView gv_semana= (GridView) item.findViewById(R.id.gv_semana);
			    gv_semana.setAdapter(new GridViewAdapter(datos.get(position)));
			   
			    ImageButton buttonBorrar = (ImageButton) item.findViewById(R.id.ButtonBorrarUltimo);
			    buttonBorrar.setOnClickListener(new buttonBorrarIncidListener(position));
			  
				return(item);		
			}
		}
		
		/**
		 * Holds the labels of the seven days of one week; unset days hold carBlanco.
		 */
		class Semana{
			String [] etiqsem = new String[7];
			public Semana(){
				for (int i = 0; i < etiqsem.length; i++) etiqsem[i]=carBlanco;
			}

			public Semana(String [] petiqsem){
				// A seven-entry array is kept as is, not copied; a shorter one is copied and
				// padded with carBlanco, e.g. [M, T] gives M, T and five blanks.
				if (petiqsem.length==7) etiqsem=petiqsem;
				else if (petiqsem.length<7){
					int i;
					for (i = 0; i < petiqsem.length; i++) etiqsem[i]=petiqsem[i];
					for (i=petiqsem.length; i < 7 ; i++) etiqsem[i]=carBlanco;
				}
			}

			/**
			 * @return the etiqsem
			 */
			public String[] getEtiqsem() {
				return etiqsem;
			}

			/**
			 * @param etiqsem the etiqsem to set
			 */
			public void setEtiqsem(String[] etiqsem) {
				this.etiqsem = etiqsem;
			}
		}
			
		/**
		 * Clears the last filled day of the week at nbutton and moves its pointer back by one; an
		 * empty week is left unchanged.
		 */
		public class buttonBorrarIncidListener implements View.OnClickListener { 
        	int nbutton;
        	public buttonBorrarIncidListener(int nbutton) {
        	    this.nbutton = nbutton;
        	    
        	}
        	public void onClick(View v){
        		int punt=punteros.get(nbutton);
        		if (punt!=-1){
        			datos.get(nbutton).etiqsem[punt]=carBlanco;   
        			punteros.set(nbutton,punt-1);
        			adaptadorInci.notifyDataSetChanged();
        		}
        	}
        }
		

	    OnClickListener buttonIncidListener = new OnClickListener()
	      {                
	          public void onClick(View v)
	          {
              	String etiq="";
              	etiq=DatosCompartidos.getIncidencias().get(v.getId()).getEtiqueta();
              	int ultimoselec=punteros.get(radiobuttonSeleccionado);
              	// Appends the tapped incidence's label at slot pointer+1 of the selected week. A
              	// full week (pointer 6) ignores the tap, so a week never holds more than seven
              	// labels.
              	if (ultimoselec<6){ //Minimo 1 y Maximo 7 turnos semanales
              		punteros.set(radiobuttonSeleccionado,new Integer(ultimoselec+1));
                  	datos.get(radiobuttonSeleccionado).etiqsem[ultimoselec+1]=etiq;
	              	adaptadorInci.notifyDataSetChanged();            
	          	}
	            
	          }
	    };

}

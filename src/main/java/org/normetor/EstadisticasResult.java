/*
 * Builds a table of hour and incidence statistics for the current shift over one month or a whole
 * year. onCreate reads the month index, year and theoretical-hours text from the intent extras,
 * turns them into a date range and starts CalculaEstadisticasTask. The task's background step
 * fills the shared maps estadisticas and conteosInci and the field totalHoras from the
 * dias_turno_orig and cambiosturno tables. Its post-execute step then calls PresentarEstadisticas
 * to rebuild the table from those values, using the GetRow helpers to create each styled row.
 */
package org.normetor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EstadisticasResult extends AppCompatActivity {
	TableLayout tl_estadisticas;
	/**
	 * One entry per day, keyed by the fecha text from the database, holding that day's final
	 * incidence label and hours after shift changes are applied.
	 */
	HashMap<String, TotalHoras> estadisticas=new HashMap<String,TotalHoras>();
	/**
	 * Number of days per final incidence label; a Float is stored, so counts display as "3.0".
	 */
	HashMap<String,Float> conteosInci=new HashMap<>();
	String[] meses={"Enero","Febrero","Marzo","Abril","Mayo","Junio","Julio","Agosto","Septiembre","Octubre","Noviembre","Diciembre","Todo el a\u00f1o"};
	int mesSelec,anyoSelec;
	float totalHoras=0;
	String horas_teor_anuales;
	Date fechaini,fechafin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.estadisticasresult);
		// The resource array replaces the defaults and must have an entry at every mesSelec index,
		// including 12 for the whole year.
		meses=getResources().getStringArray(R.array.estadmeses);
		Intent sender=getIntent();
		// mes is zero-based, so it is shifted by one when building dates: mes 1 covers month 2
		// from day 1 to UltimoDiaMes(2, anyo).
		mesSelec=sender.getExtras().getInt("mes");
		anyoSelec=sender.getExtras().getInt("anyo");
		horas_teor_anuales=sender.getExtras().getString("horas_teor");
		tl_estadisticas=(TableLayout)findViewById(R.id.tl_estadisticas);
		tl_estadisticas.setStretchAllColumns(true);
		tl_estadisticas.setShrinkAllColumns(true);
		Button bcalcular=(Button) findViewById(R.id.b_calcular);
		if	(mesSelec!=12) {
			Date fechaini = FuncGeneBD.CreaFecha(1, mesSelec + 1, anyoSelec);
			Date fechafin = FuncGeneBD.CreaFecha(FuncGeneBD.UltimoDiaMes(mesSelec + 1, anyoSelec), mesSelec + 1, anyoSelec);
			new CalculaEstadisticasTask(this, fechaini, fechafin).execute();
		}
		else {
			// Index 12 means the whole year
			Date fechaini = FuncGeneBD.CreaFecha(1, 1, anyoSelec);
			Date fechafin = FuncGeneBD.CreaFecha(31, 12, anyoSelec);
			new CalculaEstadisticasTask(this, fechaini, fechafin).execute();
		}

	}

	/**
	 * Runs after the task finishes. It clears the table, then adds the title, the header, one row
	 * per incidence in HashMap order (unsorted) and the total. For the whole year it also adds the
	 * theoretical and difference rows.
	 */
	public void PresentarEstadisticas(){
		tl_estadisticas.removeAllViews();
		tl_estadisticas.addView(GetRow1column(meses[mesSelec]));
		tl_estadisticas.addView(GetRow2Header(getString(R.string.estad_incidencia), getString(R.string.estad_numero)));
		for (Map.Entry<String, Float> e:conteosInci.entrySet()){
			tl_estadisticas.addView(GetRow2columns("("+e.getKey()+") "+ DatosCompartidos.getDescripIncidencia(e.getKey()),e.getValue().toString()));
		}
		tl_estadisticas.addView(GetRow2columns(getString(R.string.estad_totalhoras),String.valueOf(totalHoras)));
		if	(mesSelec==12){
			tl_estadisticas.addView(GetRow2columns(getString(R.string.estad_horas_teoricas),horas_teor_anuales));
			// The difference uses the horas_teor extra shown in the row above, or the value stored
			// for this shift and year when that is not a number.
			float horas_teor;
			// Example: totalHoras 1712.5 with horas_teor "1700" gives diferencia 12.5, which is
			// passed through Redondeo before display.
			try { horas_teor=Float.parseFloat(horas_teor_anuales); } catch (NumberFormatException e) { horas_teor=Float.parseFloat(getHorasTeor(anyoSelec)); }
			float diferencia=totalHoras-horas_teor;
			tl_estadisticas.addView(GetRow2columns(getString(R.string.estad_diferencia),String.valueOf(FuncGeneBD.Redondeo(diferencia))));
		}
	}

	/**
	 * Returns "0" when runSelect yields null, so the caller always gets a string to parse.
	 */
	public String getHorasTeor(int anyo){
		String horas_teor= FuncGeneBD.runSelect(DatosCompartidos.db,"select horas from horas_teor_anuales where idturno="+ DatosCompartidos.idturno+" and anyo="+anyo);
		if (horas_teor==null)
			horas_teor="0";
		return horas_teor;
	}
	/**
	 * Builds a single centred title cell with the larger text size.
	 */
	public TableRow GetRow1column( String strcol){
		TableRow tr=new TableRow(this);
		tr.setGravity(Gravity.CENTER_HORIZONTAL);
		TableRow.LayoutParams lp= new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT,0.75f);
		lp.setMargins(1,1,1,1);
		TextView tv_col1=new TextView(this);
		tv_col1.setGravity(Gravity.CENTER_HORIZONTAL);
		tv_col1.setLayoutParams(lp);
		tv_col1.setText(strcol);
		tv_col1.setPadding(3,3,3,3);
		tv_col1.setTextSize(26);
		tv_col1.setBackgroundResource(R.drawable.layer_list);
		tv_col1.setShadowLayer(2,1,1, Color.BLACK);
		tr.addView(tv_col1);
		return tr;
	}
	/**
	 * The label cell has weight 0.75 and the value cell 0.25, so with zero widths the value takes
	 * a quarter of the row and is right-aligned.
	 */
	public TableRow GetRow2columns( String col1,String col2){
		TableRow tr=new TableRow(this);
		tr.setGravity(Gravity.CENTER_HORIZONTAL);
		TableRow.LayoutParams lp= new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT,0.75f);
		lp.setMargins(1,1,1,1);
		TextView tv_col1=new TextView(this);
		tv_col1.setLayoutParams(lp);
		tv_col1.setText(col1);
		tv_col1.setTextSize(20);
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] {0xFFA276EB,0xFF6A3AB2});
		gd.setGradientRadius(270);
		tv_col1.setBackgroundResource(R.drawable.gradient_bg);
		tv_col1.setTextColor(Color.BLACK);
		tv_col1.setPadding(3,6,0,6);
		tr.addView(tv_col1);
		TableRow.LayoutParams lp2= new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT,0.25f);
		lp2.setMargins(1,1,1,1);
		TextView tv_col2=new TextView(this);
		tv_col2.setLayoutParams(lp2);
		tv_col2.setText(col2);
		tv_col2.setTextSize(20);
		tv_col2.setTextColor(Color.BLACK);
		tv_col2.setBackgroundResource(R.drawable.gradient_bg);
		tv_col2.setGravity(Gravity.RIGHT);
		tv_col2.setPadding(0,6,3,6);
		tr.addView(tv_col2);
		return tr;
	}
	/**
	 * Each header cell gets its own GradientDrawable instance rather than sharing one object
	 * between two views.
	 */
	public TableRow GetRow2Header( String col1,String col2){
		TableRow tr=new TableRow(this);
		tr.setGravity(Gravity.CENTER_HORIZONTAL);
		TableRow.LayoutParams lp= new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT,0.75f);
		lp.setMargins(1,1,1,1);
		TextView tv_col1=new TextView(this);
		tv_col1.setLayoutParams(lp);
		tv_col1.setText(col1);
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] {0xFF449DEF,0xFF2F6699});
		gd.setGradientRadius(270);
		tv_col1.setBackgroundDrawable(gd);
		tv_col1.setShadowLayer(2,1,1,Color.BLACK);
		tv_col1.setPadding(3,0,0,0);
		tv_col1.setTextSize(24);
		tr.addView(tv_col1);
		TableRow.LayoutParams lp2= new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT,0.25f);
		lp2.setMargins(1,1,1,1);
		TextView tv_col2=new TextView(this);
		tv_col2.setLayoutParams(lp2);
		tv_col2.setText(col2);
		tv_col2.setTextSize(24);
		gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] {0xFF449DEF,0xFF2F6699});
		gd.setGradientRadius(270);
		tv_col2.setBackgroundDrawable(gd);
		tv_col2.setShadowLayer(2,1,1,Color.BLACK);
		tv_col2.setPadding(3,0,0,0);
		tr.addView(tv_col2);
		return tr;
	}

	/**
	 * Holds the totals for one day: its incidence label, its hours, and a festive flag that starts
	 * false.
	 */
	class TotalHoras {
		String Incidencia;
		float horas;
		boolean EsFestivo=false;
		public TotalHoras(String i, float h){
			Incidencia=i; horas=h;
		}
		public String getIncidencia() {
			return Incidencia;
		}

		public void setIncidencia(String incidencia) {
			Incidencia = incidencia;
		}

		public float getHoras() {
			return horas;
		}

		public void setHoras(float horas) {
			this.horas = horas;
		}

		public boolean isEsFestivo() {
			return EsFestivo;
		}

		public void setEsFestivo(boolean esFestivo) {
			EsFestivo = esFestivo;
		}
	}


	/**
	 * The String parameters are not read; the date range comes from the constructor.
	 */
	public class CalculaEstadisticasTask extends AsyncTask
			< String, Void, Boolean >
	{
		Context ctx;
		private Date fechafin, fechaini;
		private final ProgressDialog dialog;

		public CalculaEstadisticasTask(Context context, Date fechaini, Date fechafin){
			ctx = context;
			this .fechafin =fechafin;
			this .fechaini =fechaini;
			dialog = new ProgressDialog(ctx);
		}

		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.estad_calcuestad));
			dialog.show();
		}

		/**
		 * Runs off the UI thread and always reports true, so onPostExecute always presents the
		 * results.
		 */
		protected Boolean doInBackground(final String... args) {
			calculaEstadisticas(fechaini, fechafin);
			return true ;
		}

		protected void onPostExecute(final Boolean success) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			PresentarEstadisticas();
		}

		public void calculaEstadisticas(Date fechaini, Date fechafin) {
			// Both maps are emptied first so a new calculation does not add to counts from an
			// earlier one.
			estadisticas.clear();
			conteosInci.clear();
			Cursor c=DatosCompartidos.db.rawQuery("SELECT fecha,etiqueta,horas_dia FROM dias_turno_orig where idturno="+ DatosCompartidos.idturno+" and fecha between '"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fechaini)+"' and '"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fechafin)+"'",null);
			if (c.moveToFirst()){
				do {
					String idetiqueta = c.getString(c.getColumnIndex("etiqueta"));
					String fecha = c.getString(c.getColumnIndex("fecha"));
					Date fechadate = FuncGeneBD.StrtoDate("yyyy-MM-dd", fecha);
					int dsem = FuncGeneBD.DiaSemana(fechadate);
					if (dsem == Calendar.SUNDAY) {
					}
					float horas_dia = c.getFloat(c.getColumnIndex("horas_dia"));
					// Because the map is keyed by fecha, a repeated date overwrites the earlier
					// row and the last one read wins.
					estadisticas.put(fecha, new TotalHoras(idetiqueta, horas_dia));
				} while (c.moveToNext());
			}
			c.close();

			// Apply shift changes in order; the last change of the day sets the incidence
			Cursor c2=DatosCompartidos.db.rawQuery("SELECT distinct fecha FROM cambiosturno where idturno="+ DatosCompartidos.idturno+" and fecha between '"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fechaini)+"' and '"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fechafin)+"'",null);
			if (c2.moveToFirst()) {
				do {
					String fecha = c2.getString(c2.getColumnIndex("fecha"));
					// Sorting by fechahoracambio replays the day's changes in the order they were
					// made, which the add-or-replace logic below depends on.
					Cursor c2subquery = DatosCompartidos.db.rawQuery("SELECT etiqueta,horas_cambio,sumar_anterior FROM cambiosturno where idturno=" + DatosCompartidos.idturno + " and fecha='" + fecha + "' order by fechahoracambio", null);
					// The changed date is looked up among the base days loaded above.
					TotalHoras th = estadisticas.get(fecha);
					if (c2subquery.moveToFirst()) {
						do {
							// sumar_anterior 1 adds to the running hours and any other value
							// replaces them. Example: base 8, then a change of 2 with sumar 1
							// gives 10, then a change of 4 with sumar 0 gives 4.
							if (c2subquery.getInt(c2subquery.getColumnIndex("sumar_anterior")) == 1)
								th.horas += c2subquery.getFloat(c2subquery.getColumnIndex("horas_cambio"));
							else
								th.horas = c2subquery.getFloat(c2subquery.getColumnIndex("horas_cambio"));
							// Only the final change of the day sets the incidence label; earlier
							// labels are ignored.
							if (c2subquery.isLast())
								th.Incidencia = c2subquery.getString(c2subquery.getColumnIndex("etiqueta"));
						} while (c2subquery.moveToNext());
					}
					c2subquery.close();
				} while (c2.moveToNext());
			}
			c2.close();


			// Reset so that rerunning the task does not carry over the previous total.
			totalHoras=0;
			// Each day is counted once, under its final label, and all of its hours are added to
			// the total. Example: 20 days labelled T and 2 labelled V give T→20.0 and V→2.0.
			for (Map.Entry<String, TotalHoras> e:estadisticas.entrySet()){
				TotalHoras th=e.getValue();
				if (conteosInci.containsKey(th.Incidencia)){
					conteosInci.put(th.Incidencia,conteosInci.get(th.Incidencia)+1);
				}
				else
					conteosInci.put(th.Incidencia,1f);
				totalHoras+=th.horas;
			}
		}


	}
}

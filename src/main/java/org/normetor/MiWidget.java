/*
 * A home-screen widget that shows fourteen day cells starting at the first day of the current
 * week. Each cell shows the weekday, the day of the month and a shift label, with colours marking
 * shift changes, holidays, today and dates that have notes. onUpdate opens the database and fills
 * the shared Casillas array through four readers in a fixed order. It then closes the database and
 * paints every widget instance from that array. The readers share db, idturno and Casillas as
 * fields, so they only work between the open and the close in onUpdate. A 24-hour alarm is created
 * when the first instance is added and removed with the last, and a clock change forces a full
 * redraw.
 */
package org.normetor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.normetor.objetos.Casilla;

public class MiWidget extends AppWidgetProvider {

	String idturno;
	private TurnosSQLiteHelper usdbh;
	private SQLiteDatabase db;
	int firstdayofweek;
	private Intent intent;

	private PendingIntent service = null;
	String[] dias_semana = {"L", "M", "X", "J", "V", "S", "D"};
	/**
	 * Two weeks of cells; Casillas[0] is the starting date fecini.
	 */
	int maxDias = 14;
	Casilla[] Casillas = new Casilla[maxDias];
	
	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		
		// Replaces the default abbreviations with the resource array. The indexing below gives
		// cell 1 entry 0 for a Monday start and entry 6 for any other start.
		dias_semana = context.getResources().getStringArray(R.array.diassemanaAbrev);
		
		

		usdbh = new TurnosSQLiteHelper(context, "dbturnos.sqlite", null, 4);
		db = usdbh.getReadableDatabase();
		// The widget always shows the shift with id "1".
		idturno = "1";
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The preference is stored as a string. The default "2" equals Calendar.MONDAY, and a
		// non-numeric value would throw NumberFormatException here.
		firstdayofweek = Integer.parseInt(pref.getString("firstday", "2"));
		Date fecini = FuncGeneBD.GetFirstDayOfWeek(new Date(), firstdayofweek);
		// Adding 13 days gives 14 dates, counting both ends, which matches maxDias.
		Date fecfin = FuncGeneBD.DateAdd(fecini, 13);
		// leeTurnofromDBLocal must run first because it creates and resets every Casilla. Shift
		// changes then overwrite the base labels, and holidays and note marks are only added on
		// top.
		leeTurnofromDBLocal(fecini, fecfin);
		leeCambiosTurnofromDBLocal(fecini, fecfin);
		leerFestivosfromDB(fecini, fecfin);
		leerFechasConNotasfromDB(fecini, fecfin);
		// Closed before drawing, since painting reads only the Casillas array.
		db.close();

		// Get all ids
		ComponentName thisWidget = new ComponentName(context, MiWidget.class);
		appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : appWidgetIds) {

			
			RemoteViews controles = new RemoteViews(context.getPackageName(),
					R.layout.miwidget);
				// Set the text
			
			Date xfecha = fecini;
			// i is 1-based to match the view names Dia_1 to Dia_14, so cell i uses Casillas[i-1].
			// xfecha moves one day at the end of each pass.
			for (int i = 1; i <= maxDias; i++){
				
				// View ids are resolved by name at runtime. getIdentifier returns 0 when no view
				// has that name.
				int resID = context.getResources().getIdentifier("Dia_" + i, "id", context.getPackageName());
				int resIDdiasem = context.getResources().getIdentifier("DiaSem" + i, "id", context.getPackageName());
				int resIDdiaMes = context.getResources().getIdentifier("DiaMes" + i, "id", context.getPackageName());
				int resIDconNotas = context.getResources().getIdentifier("NotaDia" + i, "id", context.getPackageName());
				if (firstdayofweek==Calendar.MONDAY){
					controles.setTextViewText(resIDdiasem, dias_semana[(i-1)%7]);
				}else{
					// For a Sunday start, cell 1 takes entry (0+6)%7 = 6 and cell 2 takes entry 0.
					controles.setTextViewText(resIDdiasem, dias_semana[(i-1+6)%7]);					
				}
				
				
				// Yellow shows the notes mark; transparent hides it without changing the layout's
				// views.
				if (Casillas[i-1].isConNotas()){
					controles.setInt(resIDconNotas, "setTextColor", Color.YELLOW );
				}else{
					controles.setInt(resIDconNotas, "setTextColor", Color.TRANSPARENT );
				}
				
				controles.setTextViewText(resIDdiaMes,String.valueOf(FuncGeneBD.GetDay(xfecha)));
				controles.setTextViewText(resID, Casillas[i-1].getEtiq());
				
				// Red text marks a day whose label came from cambiosturno.
				if (Casillas[i-1].isEsCambioTurno()){
					controles.setInt(resID, "setTextColor", Color.RED );
				}else{
					controles.setInt(resID, "setTextColor", Color.BLACK );
				}
				int resIDll = context.getResources().getIdentifier("ll_dia" + i, "id", context.getPackageName());
				// Comparing yyyy-MM-dd text ignores the time of day. Today and holiday together
				// choose one of four backgrounds.
				if (FuncGeneBD.DatetoStr("yyyy-MM-dd", xfecha).equals(FuncGeneBD.DatetoStr("yyyy-MM-dd", new Date()))){
					if (Casillas[i-1].isEsFestivo()){
						
						controles.setInt(resIDll, "setBackgroundResource", R.drawable.fondofestivo_hoy2);
					}else{
						controles.setInt(resIDll, "setBackgroundResource", R.drawable.fondo_dianormal_hoy2);
					}
				}else{
					if (Casillas[i-1].isEsFestivo()){
						controles.setInt(resIDll, "setBackgroundResource", R.drawable.fondofestivo2 );
												
					}else{
						controles.setInt(resIDll, "setBackgroundResource", R.drawable.fondo_dianormal2 );
					}					
				}
				
				xfecha = FuncGeneBD.DateAdd(xfecha, 1);
				
			}
			// Register an onClickListener
			Intent intent = new Intent(context, LoaderAct.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			// A tap on the widget opens LoaderAct as a launcher entry.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, 0);

			controles.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

			appWidgetManager.updateAppWidget(widgetId, controles);

		}
	}

	
	
	@Override
	public void onEnabled(Context context){
		System.out.println("pasa onEnabled");
		// Runs when the first instance of this widget is placed.
		FuncGeneBD.crearAlarmacada24horas(context);
		super.onEnabled(context);
	}
	
	@Override
	public void onDisabled(Context context){
		// Runs when the last instance is removed.
		FuncGeneBD.borrarAlarmacada24horas(context);
		super.onDisabled(context);
	}
	
	@Override
    public void onReceive(Context ctx, Intent intent) {

		// The start date and the today mark depend on the clock, so a time change redraws all
		// instances of this provider. super then dispatches the standard widget broadcasts.
		if(intent.getAction().equalsIgnoreCase(Intent.ACTION_TIME_CHANGED))
        {
			
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
			ComponentName thisAppWidget = new ComponentName(ctx.getPackageName(),MiWidget.class.getName());
			int appWidgetIds[] = appWidgetManager.getAppWidgetIds(thisAppWidget);
			onUpdate(ctx, appWidgetManager, appWidgetIds);	
			
        }
		super.onReceive(ctx, intent);
    }
	
	public void leeTurnofromDBLocal(Date fechaini, Date fechafin) {

		

		int i;

		// New cells are made on each call, so marks from an earlier update never carry over.
		for (i = 0; i < maxDias; i++) {
			Casillas[i] = new Casilla(" ");
		}
		
		
		
		java.util.GregorianCalendar xfechaini = new java.util.GregorianCalendar();
		xfechaini.setTime(fechaini);

		Date yfecha = fechaini;
		for (i = 0; i < maxDias; i++) {

			Casillas[i].setEtiq(" ");
			Casillas[i].setEsCambioTurno(false);
			
			Casillas[i].setFecha(yfecha);
			
			// Sundays start as holidays. leerFestivosfromDB only adds holidays
			// and never clears one.
			if (FuncGeneBD.DiaSemana(yfecha)==Calendar.SUNDAY) Casillas[i].setEsFestivo(true);
			else Casillas[i].setEsFestivo(false);
			
			yfecha = FuncGeneBD.DateAdd(yfecha, 1);

		}

		Cursor c;
		String sql = "";
		try {
			// between includes both ends, so rows for fecini and fecfin are read.
			sql = "select iddia,fecha,etiqueta from dias_turno_orig "
					+ " where idturno=" + idturno
					+ " and fecha between '" + FuncGeneBD.DatetoStr("yyyy-MM-dd",fechaini)
					+ "' and '" + FuncGeneBD.DatetoStr("yyyy-MM-dd",fechafin) + "'";

			c = db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				// Recorremos el cursor hasta que no haya más registros
				do {
					String fecha = c.getString(c
							.getColumnIndex("fecha"));
					String etiqueta = c.getString(c
							.getColumnIndex("etiqueta"));

					java.util.GregorianCalendar xfecha = new java.util.GregorianCalendar();
					xfecha.setTime(FuncGeneBD.StrtoDate("yyyy-MM-dd",fecha));

					// The value restaFechas returns for the row's date against fecini is used as
					// the cell index.
					int position = FuncGeneBD.restaFechas(xfecha, xfechaini);

					Casillas[position].setEtiq(etiqueta);
					 

				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			Log.i("Error", e.getMessage());

		}

	}

	public void leeCambiosTurnofromDBLocal(Date fechaini, Date fechafin) {

	

		java.util.GregorianCalendar xfechaini = new java.util.GregorianCalendar();
		xfechaini.setTime(fechaini);

		
		Cursor c;
		String sql = "";
		try {

			// Rows come in ascending fechahoracambio order, so when a date has several changes,
			// the last one overwrites the others and wins.
			sql = "select idcambio,fecha,etiqueta,fechahoracambio from cambiosturno where idturno="
					+ idturno + " and fecha between  '" + FuncGeneBD.DatetoStr("yyyy-MM-dd",fechaini) + "' and '" + FuncGeneBD.DatetoStr("yyyy-MM-dd",fechafin) + "' order by fechahoracambio";

			
			c = db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				// Recorremos el cursor hasta que no haya más registros
				do {
					String fecha = c.getString(c
							.getColumnIndex("fecha"));
					String etiqueta = c.getString(c
							.getColumnIndex("etiqueta"));
					java.util.GregorianCalendar xfecha = new java.util.GregorianCalendar();
					xfecha.setTime(FuncGeneBD.StrtoDate("yyyy-MM-dd",fecha));

					int position = FuncGeneBD.restaFechas(xfecha, xfechaini);

					Casillas[position].setEtiq(etiqueta);
					Casillas[position].setEsCambioTurno(true);

					

				} while (c.moveToNext());
			}
			c.close();

		} catch (Exception e) {
			Log.i("Error", e.getMessage());

		}

	}

	public void leerFestivosfromDB(Date fechaini, Date fechafin) {

				
		java.util.GregorianCalendar xfechaini = new java.util.GregorianCalendar();
		xfechaini.setTime(fechaini);
		
		Cursor c;
		String sql = "";
		try {
			// Holidays are only ever set to true, so the Sunday marks from leeTurnofromDBLocal
			// stay.
			sql = "select fecha from festivos where fecha between '" + FuncGeneBD.DatetoStr("yyyy-MM-dd",fechaini) + "' and '" + FuncGeneBD.DatetoStr("yyyy-MM-dd",fechafin) + "'";

			c = db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				// Recorremos el cursor hasta que no haya más registros
				do {
					String fecha = c.getString(c
							.getColumnIndex("fecha"));

					java.util.GregorianCalendar xfecha = new java.util.GregorianCalendar();
					xfecha.setTime(FuncGeneBD.StrtoDate("yyyy-MM-dd",fecha));

					int position = FuncGeneBD.restaFechas(xfecha, xfechaini);

					Casillas[position].setEsFestivo(true);

				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			Log.i("Error", e.getMessage());

		}
	}
	
	public void leerFechasConNotasfromDB(Date fechaini, Date fechafin) {

		java.util.GregorianCalendar xfechaini = new java.util.GregorianCalendar();
		xfechaini.setTime(fechaini);


		Cursor c;
		String sql = "";
		try {
			// distinct gives one row per date however many notes it has.
			sql = "select distinct fecha from notas where fecha between '" + FuncGeneBD.DatetoStr("yyyy-MM-dd",fechaini) + "' and '" + FuncGeneBD.DatetoStr("yyyy-MM-dd",fechafin) + "'";
			c = db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				// Recorremos el cursor hasta que no haya más registros
				do {
					String fecha = c.getString(c
							.getColumnIndex("fecha"));

					java.util.GregorianCalendar xfecha = new java.util.GregorianCalendar();
					xfecha.setTime(FuncGeneBD.StrtoDate("yyyy-MM-dd",fecha));

					int position = FuncGeneBD.restaFechas(xfecha, xfechaini);

					Casillas[position].setConNotas(true);

				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception ex) {

			// Unlike the other readers, the error goes to standard output; cells marked before the
			// failure keep their mark.
			System.out.println(ex.getMessage());
		}

	}

}

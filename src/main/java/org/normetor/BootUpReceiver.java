package org.normetor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

/**
 * Runs after device boot to refresh the widget, set the daily alarm again and recreate alarms for
 * pending notes, because Android drops scheduled alarms on reboot.
 */
public class BootUpReceiver extends BroadcastReceiver {

@Override
public void onReceive(Context context, Intent intent) {
	
	// ponemos alarma de avisar mañana turnos
	// Aqui actualizamos como para nuevo dia (al igual que con home) por si ha roto el dia
	FuncGeneBD.actualizarWidget(context);
	FuncGeneBD.crearAlarmacada24horas(context);
	// Ahora ponemos las alarmas de las notas el cursor de las notas
	ponerAlarmaCitas(context);
  }
	
	private void ponerAlarmaCitas(Context context){
		TurnosSQLiteHelper usdbh = new TurnosSQLiteHelper(context, "dbturnos.sqlite", null, 4);
		  SQLiteDatabase db = usdbh.getReadableDatabase();	

		  String idturno="1";
		  
	        try {
	        	// Picks this shift's notes dated after today, or dated today with an appointment later
	        	// than the current hour and minute. Dates are compared as yyyy-MM-dd text, which sorts
	        	// in date order.
	        	String sql="select idnota,fecha,nota,hora_cita,min_cita, dias_antes,horas_antes,min_antes from notas  where idturno="+idturno
	        			  +" and (fecha > '"+FuncGeneBD.DatetoStr("yyyy-MM-dd",new Date())+"' or (fecha='"+FuncGeneBD.DatetoStr("yyyy-MM-dd",new Date())+"' and hora_cita>"+FuncGeneBD.DatetoStr("HH",new Date())
	        			  	+") or (fecha='"+FuncGeneBD.DatetoStr("yyyy-MM-dd",new Date())+"' and hora_cita="+FuncGeneBD.DatetoStr("HH",new Date()) +" and min_cita>"+FuncGeneBD.DatetoStr("mm",new Date())  +"))"; 
	            Cursor c = db.rawQuery(sql, null);
 				Log.i("Info","Citas pendientes");

	            //Nos aseguramos de que existe al menos un registro
	            if (c.moveToFirst()) {
	                //Recorremos el cursor hasta llegar al final
	                do {
	    				Log.i("Info","Cita:"+String.valueOf(c.getInt(c.getColumnIndex("idnota"))));
	                    // ponemos la alarma de la cita
	    				FuncGeneBD.ponerAlarma(c.getInt(c.getColumnIndex("idnota")), c.getString(c.getColumnIndex("fecha")), c.getInt(c.getColumnIndex("hora_cita")), c.getInt(c.getColumnIndex("min_cita")), c.getInt(c.getColumnIndex("dias_antes")), 
	    			                c.getInt(c.getColumnIndex("horas_antes")),c.getInt(c.getColumnIndex("min_antes")),c.getString(c.getColumnIndex("nota")),context);
	    			            
	                } while(c.moveToNext());
	            }
	            // The cursor is closed only when no exception occurs. The database is closed
	            // either way.
	            c.close();
	            Log.i("Info","Cursor terminado");

	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        }		  

		  db.close();
		
	}
	
}

package org.normetor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Random;

/**
 * Static helpers for alarms, SQLite queries, date arithmetic, dialogs and database backup files.
 */
public class FuncGeneBD {
	  
    /**
     * Configura las llamadas a Notification y lanza los avisos previos
     * @param idnota - Clasificador de evento (Notification Id)
     * @param fecha - Fecha del evento
     * @param hora_cita - Hora del evento
     * @param min_cita - Minuto del evento
     * @param dias_antes - días antes del evento para avisar son el aviso
     * @param horas_antes - horas antes del evento para avisar son el aviso
     * @param min_antes - minutos antes del evento para avisar son el aviso
     * @param texto - Mensaje para la notificación
     */
    public static void ponerAlarma(int idnota,String fecha, int hora_cita , int min_cita, int dias_antes, int horas_antes, int min_antes, String texto, Context ctx){
        
       
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String formatDate = prefs.getString("formatdate","");
        String textoImprimir = texto.trim() + "\n" +  ctx.getString(R.string.cambioturno_dia) +  DatetoStr(formatDate,StrtoDate("yyyy-MM-dd", fecha)) + " - " + String.format("%02d", hora_cita) + ":"+String.format("%02d", min_cita);

        Calendar c = Calendar.getInstance();
        
        
	    c.clear();
	    c.setTime(FuncGeneBD.StrtoDate("yyyy-MM-dd", fecha));
	    c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), hora_cita, min_cita);
	    
	    int timeToSubstract;
	    // Lead time in seconds, e.g. 1 day, 2 hours and 30 minutes gives 86400 + 7200 + 1800 =
	    // 95400, which is then negated so the alarm lands before the event.
	    timeToSubstract = (dias_antes * 24 * 60 * 60) + (horas_antes * 60 * 60) + (min_antes * 60);
	    timeToSubstract = timeToSubstract * (-1);
	    c.add(Calendar.SECOND, timeToSubstract);

	    Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, c.get(Calendar.MONTH));
        calendar.set(Calendar.YEAR, c.get(Calendar.YEAR));
        calendar.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
        //El segundo debe ser cero. No tiene en cuenta los segundos.
        calendar.set(Calendar.SECOND, 0);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Activity.ALARM_SERVICE);
        Intent notificationIntent = new Intent(ctx,MyAlarmReceiver.class);
        notificationIntent.putExtra("TITLE",textoImprimir);
        // The request code idnota is what tells alarms apart; with FLAG_UPDATE_CURRENT a second
        // call with the same idnota reuses the PendingIntent and replaces its TITLE extra, so the
        // earlier alarm for that id is superseded.
        PendingIntent broadcast = PendingIntent.getBroadcast(ctx,idnota, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast);


    }
    
    /**
     * Cancela la alarma asociada al Id de notificación
     * @param idnota - Clasificador de evento (Notification Id)
     */
    public static void quitarAlarma(int idnota, Context ctx){
    	Intent myIntent = new Intent(ctx, MyAlarmReceiver.class);
    	// The cancel matches by component and request code only, so a bare intent without the
    	// TITLE extra still finds the alarm set by ponerAlarma with the same idnota.
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx,idnota, myIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Activity.ALARM_SERVICE);
    	alarmManager.cancel(pendingIntent);
    }
    
    /**
     * Función para crear la alarma que se ejecutará a las 00:00 de cada día. 
     */
    public static void crearAlarmacada24horas(Context ctx)
    {

    	Intent receiverIntent = null;
    	PendingIntent recurringReminder = null;
    	Calendar calendar = null;
    	AlarmManager alarms = null;
		
    	
    	calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The start time is 00:00:01 of the current day, which is normally already past, so
        // AlarmManager fires at once and then every INTERVAL_DAY after that.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 1);
        
        receiverIntent = new Intent(ctx,MyAlarmReceiver24h.class);
        // Request code 0 on MyAlarmReceiver24h does not collide with an idnota of 0, because the
        // component differs from MyAlarmReceiver.
        recurringReminder = PendingIntent.getBroadcast(ctx,0,receiverIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        alarms = (AlarmManager) ctx.getSystemService(Activity.ALARM_SERVICE);
        
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, recurringReminder);

    }
    
    
    
    public static void borrarAlarmacada24horas(Context ctx)
    {

    	
        Intent myIntent = new Intent(ctx, MyAlarmReceiver24h.class);
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx,0, myIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Activity.ALARM_SERVICE);
    	alarmManager.cancel(pendingIntent);

    }
    
    
    public static void actualizarWidget(Context ctx)
    {
    	
    	// Explicit broadcast to MyReceiverUpdateWidget asking it to refresh the widget.
    	Intent intent = new Intent(ctx, MyReceiverUpdateWidget.class);
    	ctx.sendBroadcast(intent);
    	
    }
    
    /**
     * Convierte hexadecimal en un entero con el RGB correspondiente
     * @param hexColor - Cadena HEXADECIMAL con el valor del color
     */    
    public static int convertRGBToInt(String hexColor)
    {
    	// hexColor is given without '#'; a malformed value makes parseColor throw
    	// IllegalArgumentException.
    	return Color.parseColor("#" + hexColor);
    }
    
    /**
     * Convierte un número entero (color int) a un código de color hexadecimal
     * @param i - Entero con el valor del código ARGB
     */
    public static String convertIntToRGB(int i)
    {
    	
        // The alpha byte is dropped and the result is six uppercase hex digits, e.g. 0xFF00FF80
        // gives "00FF80".
        return String.format("%06X", (0xFFFFFF & i));

    	
    }
    
    /**
     * Verifica si el campo en la tabla especificada existe
     * @param ctx - Contexto de la base de datos
     * @param inTable - Tabla donde realizar la comprobación
     * @param columnToCheck - Nom,bre del campo
     */
    public static boolean existsColumnInTable (SQLiteDatabase ctx, String inTable, String columnToCheck) {
        try {
            //query without rows, only the columns are needed
            Cursor mCursor = ctx.rawQuery( "SELECT * FROM " + inTable + " LIMIT 0", null );

            //getColumnIndex gives us the index (0 to ...) of the column - otherwise we get a -1
            int indice = mCursor.getColumnIndex(columnToCheck);
            mCursor.close();
            if (indice != -1){
                return true;
            }else{
                return false;
            }

        } catch (Exception exp) {
            //something went wrong. Missing the database? The table?
            Log.d("... - existsColumnInTable","When checking whether a column exists in the table, an error occurred: " + exp.getMessage());
            return false;
        }
    }

    /**
     * Devuelve solo el valor correspondiente al primer campo de la primera fila
     * @param ctx - Contexto de la base de datos
     * @param sentencia - Sentencia SQL que se desea lanzar
     */
    public static String runSelect(SQLiteDatabase ctx, String sentencia) { 
    	String salida = null;
        // sentencia must not already end with a LIMIT clause or a semicolon, since " limit 1" is
        // appended. Returns null when there is no row or the first column is NULL.
        Cursor c = ctx.rawQuery(sentencia + " limit 1", null); 
        
        if (c.moveToFirst()) {
        	salida = c.getString(0);
        }
        
        c.close();
        return salida; 
    }

    /**
     * Devuelve un hashmap con el valor del primer registro
     * @param ctx - Contexto de la base de datos
     * @param sentencia - Sentencia SQL que se desea lanzar
     */    
    public static HashMap runSelectMultipleColumns(SQLiteDatabase ctx, String sentencia) { 

    	HashMap v = new HashMap(); 
        
        Cursor c = ctx.rawQuery(sentencia + " limit 1", null); 
        
        if (c.moveToFirst()) {
        	for (int i = 0; i < c.getColumnCount(); i++) {
        		// Values are read as strings; a repeated column name keeps the last value. An
        		// empty map means no row.
        		v.put(c.getColumnName(i), c.getString(i));
        	}
        }
        c.close();
        return v; 
    }    
    
    /**
     * Actualiza la BD en la sentencia especificada (DELETE, UPDATE O INSERT)
     * @param ctx - Contexto de la base de datos
     * @param sentencia - Sentencia SQL que se desea lanzar
     */    
    public static boolean runUpDelIns(SQLiteDatabase ctx, String sentencia) { 
    	Cursor cu = null;
        try {
        	ctx.beginTransaction();
            cu = ctx.rawQuery(sentencia, null);


            // moveToFirst is what steps the statement; rawQuery on its own only prepares it, so
            // the statement runs inside the transaction at this point.
            if (cu.moveToFirst()) {
            	cu.close();
            	ctx.endTransaction();
            	return true;
            }        

            cu.close();

            ctx.setTransactionSuccessful(); 
            ctx.endTransaction();
        } catch (Exception ex) {
        	// Ending without setTransactionSuccessful rolls back whatever the statement did.
        	if (cu != null) cu.close();
        	ctx.endTransaction();
        	return false;
        } catch (Throwable t) {
        	// Errors that are not Exceptions still close the transaction before being rethrown.
        	ctx.endTransaction();
        	throw t;
        }
        return true; 
    }

    
    /**
     * Actualiza la BD en la sentencia especificada (DELETE, UPDATE O INSERT)
     * SIN COMMIT
     * @param ctx - Contexto de la base de datos
     * @param sentencia - Sentencia SQL que se desea lanzar
     */    
    public static boolean runUpDelInsSinCommit(SQLiteDatabase ctx, String sentencia) { 
    	
        try {
            // No transaction is opened here, so the statement joins whatever transaction the
            // caller has open, or runs on its own if none is open.
            Cursor cu = ctx.rawQuery(sentencia, null);
            if (cu.moveToFirst()) {
            	return true;
            }        

            cu.close();
        } catch (Exception ex) {
        	return false;
        }    
        return true; 
    }

    /**
     * Determina si el campo existe o no en la tabla especificada
     * @param db - Contexto de la base de datos
     * @param tableName - Nombre de la tabla donde comprobar 
     * @param fieldName - Nombre del campo
     */        
    public static boolean isFieldExist(SQLiteDatabase db, String tableName,String fieldName)
    {
      boolean isExist = false;
      // table_info returns one row per column, and an unknown table returns none, giving false.
      // The name match is case-sensitive.
      Cursor res = db.rawQuery("PRAGMA table_info(\""+tableName+"\")",null);
      if (res.getCount()>0)
      {
    	  res.moveToFirst();
    	  do {
    		  if (fieldName.equals(res.getString(res.getColumnIndex("name")))){
    			  isExist = true;
    		  }
	    	} while (res.moveToNext());
      }
      res.close();
      return isExist;
    }    
    
    /**
     * Redondea a dos decimales el número indicado
     * @param n - Número decimal que redondear
     */
    public static float Redondeo(float n)
    {
    	// Example: 3.14159 * 100 = 314.159, rounded to 314, then 3.14.
    	return Math.round(n * 100) / (100.0f);
    }

    /**
     * Redondea a dos decimales el número indicado
     * @param n - Número decimal que redondear
     */    
    public static float Redondeo(double n)
    {
    	return Math.round(n * 100) / (100.0f);
    }

    /**
     * Redondea a X decimales el número indicado
     * @param n - Número decimal que redondear
     * @param decimals - Número de decimales
     */    
    public static String Redondeo(double n,int decimals)
    {
    	String salida = "";
    	
    	if (decimals == 0){
    		// The cast drops the fraction toward zero, e.g. -1.7 gives "-1".
    		int salida2 = (int) n;
    		salida = String.valueOf(salida2);
    	}else{
    		double divisor = Math.pow(10,decimals);
    		// Digits are truncated toward zero, not rounded, e.g. 2.789 with 2 decimals gives
    		// 278.9, then 278, then 2.78.
    		salida = String.valueOf(((int)(n * divisor)) / divisor);
    	}
    	
    	return salida;
    }    
    
    
    
    /**
     * Genera una cadena alfanumérica aleatoria con la longitud indicada
     * @param length - Número de chars de la cadena
     */     
    public static String GenerateRandomString(int length)
    {
        
        
        final char[] symbols = new char[36];
        for (int idx = 0; idx < 10; ++idx)
            symbols[idx] = (char) ('0' + idx);
        for (int idx = 10; idx < 36; ++idx)
            symbols[idx] = (char) ('a' + idx - 10);

        final Random random = new Random();
        // Only lengths of 1 or more are accepted. Characters come from 0-9 and a-z.
        if (length < 1) throw new IllegalArgumentException("length < 1: " + length);

        final char[] buf = new char[length];
        for (int idx = 0; idx < buf.length; ++idx) 
            buf[idx] = symbols[random.nextInt(symbols.length)];
        return new String(buf);
        
    }
    
    
    /**
     * Convierte una cadena en fecha
     * @param pformat - Formato de la cadena
     * @param pdatestr - Cadena de fecha
     */     
	public static Date StrtoDate(String pformat,String pdatestr){ 
		Date date = null;
		
		SimpleDateFormat df = new SimpleDateFormat(pformat);
	    try {
	    	// Returns null when the text does not parse; parsing is lenient, so "32/1/2023" in
	    	// dd/MM/yyyy becomes 1 February 2023.
	    	date = df.parse(pdatestr);
	    } catch (Exception e) {
	    System.out.println(e.getMessage());
		}
	    return date;
	}

    /**
     * Convierte una fecha en cadena de caracteres
     * @param pformat - Formato de la cadena
     * @param fecha - Fecha
     */     
	public static String DatetoStr(String pformat,Date fecha)
	{
		String salida = "";
		
		// An invalid pattern throws from this constructor, outside the try; a null date is caught
		// and leaves salida empty.
		DateFormat formatter = new SimpleDateFormat(pformat);
        try {
                salida = formatter.format(fecha);
            } catch (Exception e) {
            	System.out.println(e.getMessage());
            }

        return salida;
	}
	
	
    /**
     * Obtiene el último día del mes especificado
     * @param mes - Mes
     * @param anyo - Año
     */      
	public static int UltimoDia(int mes,int anyo)
	{
		Calendar calendar = Calendar.getInstance();
		
		// Day 1 is set first, so the current day of month (e.g. 31) cannot roll into the following
		// month before the maximum is read, e.g. mes 2 of 2024 gives 29.
		calendar.set(anyo,mes-1,1);
		
		int maxDay=calendar.getActualMaximum(Calendar.DATE);
		
		return maxDay;
	}

	/**
	 * Obtiene el último día del mes especificado
	 * @param mes - Mes
	 * @param anyo - Año
	 */   
	public static int UltimoDiaMes(int mes,int anyo)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(anyo, mes - 1, 1);
		
		return calendar.getActualMaximum(Calendar.DATE);		 
	}
	
	/**
	 * Obtiene el número del día de la semana para la fecha indicada
	 * 1 Domingo
	 * 2 Lunes
	 * 3 Martes
	 * 4 Miércoles
	 * 5 Jueves
	 * 6 Viernes
	 * 7 Sábado
	 * @param dia - Fecha
	 */   
	public static int DiaSemana(Date dia)
	{
		 Calendar calendar = Calendar.getInstance();
		 // The first-day-of-week setting does not change DAY_OF_WEEK; 1 is always Sunday.
		 calendar.setFirstDayOfWeek(Calendar.SUNDAY );
		 calendar.setTime(dia);
		 int weekday = calendar.get(Calendar.DAY_OF_WEEK);
         return weekday;
	}
	
    /**
     * Obtiene primer día de la semana del año especificado
     * @param nsemana - Número de la semana (1 - 52)
     * @param year - Año
     * @param first_day_of_week - Día de inicio de la semana (1-7)
     */      
	public static Date GetFirstDayOfWeek(int nsemana,int year, int first_day_of_week)
	{
	 Calendar calendar = Calendar.getInstance();
	 // Clearing keeps unset fields from taking the current time, so the result is at midnight.
	 // Week 1 follows the locale's minimal days in the first week and may start in the previous
	 // December.
	 calendar.clear();

	 
	 calendar.setFirstDayOfWeek(Calendar.SUNDAY);
	 

	 
	 
	 calendar.set(Calendar.DAY_OF_WEEK,first_day_of_week);
	 calendar.set(Calendar.WEEK_OF_YEAR,nsemana);
	 calendar.set(Calendar.YEAR, year);
	 
	 
	 return calendar.getTime();		
	}
	
	/**
	 * Obtiene primer día de la semana de la fecha pasada
	 * 1 Domingo
	 * 2 Lunes
	 * 3 Martes
	 * 4 Miércoles
	 * 5 Jueves
	 * 6 Viernes
	 * 7 Sábado
	 * @param fecha - Fecha
	 * @param primer_dia - Día de inicio de la semana (1-7)
	 */   	
	public static Date GetFirstDayOfWeek(Date fecha,int primer_dia)
	{
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setFirstDayOfWeek(Calendar.SUNDAY);
		cal.setTime(fecha);
		// primer_dia must be 1 to 7, or the loop never stops; otherwise it steps back at most six
		// days.
		while(cal.get(Calendar.DAY_OF_WEEK) != primer_dia) {
			cal.setTime(DateAdd(cal.getTime(),-1));
		}
		
		
		return cal.getTime();
		
	}	
    /**
     * Obtiene una hora anterior a la fecha pasada
     * @param inicio - Hora desde la que se va a retrotraer
     * @param seconds -  Número de segundos que se va a retrotraer
     */      
	public static Calendar substractSeconds(Calendar inicio,int seconds)
	{
		// The Calendar passed in is changed in place, and the same instance is returned.
		inicio.add(Calendar.SECOND, seconds * -1);
		return inicio;
	}

    /**
     * Añade días a una fecha
     * @param fecini - Fecha Inicio
     * @param dias - Número de días
     */    
	public static Date DateAdd(Date fecini,int dias)
	 {
	   Calendar c = Calendar.getInstance();
	   c.setTime(fecini);
	   // Adding days carries across month and year ends and keeps the wall-clock time.
	   c.add(Calendar.DAY_OF_MONTH, dias);
	   return c.getTime();
	 }

	/**
	 * Añade o quita meses a una fecha
	 * @param fecini - Fecha Inicio
	 * @param months - Número de meses
	 */    
	public static Date AddMonts(Date fecini,int months)
	 {
	   Calendar c = Calendar.getInstance();
	   c.setTime(fecini);
	   // The day is clamped to the target month's length, e.g. January 31 plus one month gives the
	   // last day of February.
	   c.add(Calendar.MONTH, months);
	   return c.getTime();
	 }

	
	/**
	 * Añade o quita semanas a una fecha
	 * @param fecini - Fecha Inicio
	 * @param weeks - Número de semanas
	 */    
	public static Date AddWeeks(Date fecini,int weeks)
	 {
	   Calendar c = Calendar.getInstance();
	   c.setTime(fecini);
	   c.add(Calendar.WEEK_OF_YEAR, weeks);
	   return c.getTime();
	 }

	
    /**
     * Obtiene el día en que empieza la primera semana del año
     * @param year - Año
     */      
	public static Date GetPrimeraSemanaAnyo(int year)
	{
	 Calendar calendar = Calendar.getInstance();
	 calendar.clear();
	 // With no day of week set, the week's first day is used, so the date can fall in December of
	 // the previous year.
	 calendar.set(Calendar.WEEK_OF_YEAR, 1);
	 calendar.set(Calendar.YEAR, year );
	 
	 return calendar.getTime();		
	}
	

    /**
     * Obtiene el mes de la fecha (1-12)
     * @param fecha -  Fecha
     */      
	public static int GetMes(Date fecha)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(fecha);
		// Calendar.MONTH is zero-based, hence the + 1.
		return cal.get(Calendar.MONTH) + 1;
		
	}
	
	
	
	
    /**
     * Obtiene el año de la fecha
     * @param fecha - Fecha
     */     
	public static int GetYear(Date fecha)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(fecha);
		return cal.get(Calendar.YEAR);
	
	}
	
    /**
     * Obtiene el día el mes de la fecha
     * @param fecha - Fecha
     */     
	public static int GetDay(Date fecha)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(fecha);
		return cal.get(Calendar.DAY_OF_MONTH);
		
	}	

    /**
     * Obtiene el número de la semana del año (1-52)
     * @param fecha - Fecha
     */     
	public static int GetNSemana(Date fecha)
	{
	 Calendar cal = Calendar.getInstance();
		cal.setTime(fecha);
		// Week numbering depends on the locale, so late December can return 1.
		return cal.get(Calendar.WEEK_OF_YEAR);
		 
	}
	
    /**
     * Devuelve el date correspondiente a los datos ajustados
     * @param day -  Dia del mes
     * @param month - Mes (1-12)
     * @param year - Año
     */      
    public static Date CreaFecha(int day,int month,int year)
    {
	  String fecha =  Integer.toString(day) + "/" + month + "/"  + year;

	  // Parsing is lenient, so out-of-range values roll over, e.g. day 0 gives the last day of the
	  // previous month. month is 1 to 12.
	  return FuncGeneBD.StrtoDate("dd/MM/yyyy", fecha);	
    }
    
	public static int NumberOfMonthsBetweenDates(int y1,int m1,int y2,int m2)
	{
		// Both end months are counted, e.g. 2023-11 to 2024-02 gives 12 + (2 - 11) + 1 = 4.
		return (y2-y1)*12 + (m2-m1)+1;
	}    
    
    /**
     * Obtiene una cadena con la hora en formato HH:mm a partir de la fecha 
     * @param fecha -  Fecha
     */      
    public static String TimetoStr(Date fecha)
	{
		String salida = "";
		
		// 24-hour clock, e.g. 18:05.
		DateFormat formatter = new SimpleDateFormat("HH:mm");
        try {
                salida = formatter.format(fecha);
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }

        return salida;
	}  
    
    /**
     * Obtiene el número de días entre las dos fechas
     * @param date2 - Fecha final
     * @param date1 - Fecha inicial
     */      
   	public static int restaFechas(GregorianCalendar date2, GregorianCalendar date1) {
   		 
   	    long diff = 0;
   	    if (date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR)) {
   	        diff = (date2.get(Calendar.DAY_OF_YEAR) - date1.get(Calendar.DAY_OF_YEAR));
   	    } else {
   	        // Each whole year in the span counts with its own length, e.g. 2023-12-31 (day 365) to
   	        // 2024-01-01 (day 1) gives 365 + (1 - 365) = 1. The result is negative when date2 is
   	        // earlier.
   	        int maxDiff = 0;
   	        for (int y = date1.get(Calendar.YEAR); y < date2.get(Calendar.YEAR); y++) maxDiff += date1.isLeapYear(y) ? 366 : 365;
   	        for (int y = date2.get(Calendar.YEAR); y < date1.get(Calendar.YEAR); y++) maxDiff -= date1.isLeapYear(y) ? 366 : 365;
   	        diff = maxDiff + (date2.get(Calendar.DAY_OF_YEAR) - date1.get(Calendar.DAY_OF_YEAR));
   	    }
   	    return (int)diff;
   	}    
    /**
     * Coloca un mensaje de alerta con el mensaje especificado
     * @param ctx -  ContextThemeWrapper
     * @param mensaje - mensaje
     */    
    public static void ponerMensaje(Context ctx,String mensaje)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.atencion));
        builder.setIcon(R.drawable.warning);
        builder.setMessage(mensaje);
        
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
		
        });
        
        builder.show();
    }    
    
    

    /**
     * Coloca un mensaje de alerta con el mensaje especificado
     * @param ctx -  ContextThemeWrapper
     * @param mensaje - mensaje
     */   
    public static void ponerMensajeYTerminar(Context ctx,String mensaje)
    {

    	
        
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // ctx must be an Activity. Both OK and back dismissal finish it with RESULT_OK.
        final Activity activ = (Activity)ctx;
        builder.setTitle(ctx.getString(R.string.atencion));
        builder.setIcon(R.drawable.warning);
        builder.setMessage(mensaje);
        
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
        
            // Cancelling here also fires the cancel listener below, so setResult and finish run
            // from both paths.
            dialog.cancel();
            Intent intent = new Intent();
            activ.setResult(Activity.RESULT_OK, intent);
            activ.finish();
            
            
        }
		
        });
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		
        @Override
        public void onCancel(DialogInterface dialog) {

            dialog.cancel();
            Intent intent = new Intent();
            activ.setResult(Activity.RESULT_OK, intent);
            activ.finish();
        
        }
        });
        
        builder.show();
    } 


    /**
     * Encripta la cadena devolviendo el resultado cifrado
     * @param entrada - Cadena a cifrar
     */       
    public static String encriptar(String entrada)
	{

	    MCrypt mcrypt = new MCrypt();
	    String encrypted = "";
	    try {
	        
	    	// The cipher output is returned as hex; on any exception the result stays empty.
	    	encrypted = MCrypt.bytesToHex( mcrypt.encrypt(entrada));
        	Log.i("Enc:",encrypted);
	        
	        
	        
	    } catch (Exception e) {
	    	Log.i("Error",e.getMessage());	        
	    }
	    
	    return encrypted;
	    
		
}    

    /**
     * Desencripta la cadena devolviendo el resultado decodificado
     * @param encriptado - Cadena a desencriptar
     */        
    public static String desencriptar(String encriptado)
	{
    	
     	 String decrypted = "";
     	 MCrypt mcrypt = new MCrypt();
    	 try {
    	 	  // The bytes are decoded with the platform default charset.
    	 	  decrypted = new String(mcrypt.decrypt(encriptado));
    	 	} catch (Exception e) {
    	    	Log.i("Error",e.getMessage());	        
    	    }
       return decrypted;
		
	}

     /**
     * Comprueba si existe el archivo en la ruta especificada
     * @param path - Ruta con el archivo
     */     
	public static boolean FileExists(String path)
	{	
		boolean salida = false;
		
		File dbFile = new File(path);
		if (dbFile.exists()){
			salida = true;
		}

		return salida;
	}
	

    /**
     * Copia un archivo de origen a destino
     * @param src - Archivo origen
     * @param dst - Archivo destino
     */    
    public static boolean copyFile(File src, File dst){

    	 
    	BufferedInputStream bis = null;
    	BufferedOutputStream bos = null;
    	
    	
    	try{
    		
        	bis  =  new BufferedInputStream(new FileInputStream(src));
            // An existing destination file is overwritten, not appended to.
            bos  =  new BufferedOutputStream(new FileOutputStream(dst,false));
            
            byte[] buf =  new byte[1024];
            int len = bis.read(buf);
            
            while (len != -1) {
              bos.write(buf, 0, len);
              len = bis.read(buf);
            }
    	}catch(IOException e){
        	System.out.println(e.getMessage());
    		return false;
    	}finally {
            try {
                if (bis != null){
                	bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                // A false from a failed close replaces the true from a completed copy.
                return false;
            }
        }  
    	return true;

    }	    
	
    public static boolean importFile(){
    	boolean correcto = false;
    	
        try {
            File sd = Environment.getExternalStorageDirectory();
 
            if (sd.canRead()) {
                String  currentDBPath= TurnosSQLiteHelper.DB_PATH + "dbturnos.sqlite";
                String backupDBPath = "dbturnos.sqlite.back";
                File currentDB = new File( currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (backupDB.exists()){

                	
                    // The backup in the external storage root overwrites the app's database file
                    // in the app's databases folder. Returns false when storage is not readable or there is no
                    // backup.
                    FileChannel src = new FileInputStream(backupDB).getChannel();
                    FileChannel dst = new FileOutputStream(currentDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                    
                    correcto = true;
                }
            }
        } catch (Exception e) {
        	System.out.println(e.getMessage());
            Log.w("Settings Backup", e);
        }	    	
    	
    	
    	return correcto;
    }

    
    public static boolean exportFile(){
    	boolean correcto = false;
        try {
            File sd = Environment.getExternalStorageDirectory();

 
            if (sd.canWrite()) {
                String currentDBPath = TurnosSQLiteHelper.DB_PATH + "dbturnos.sqlite";
                String backupDBPath = "dbturnos.sqlite.back";
               
               
             
                File currentDB = new File(currentDBPath);
                File backupDB = new File(sd, backupDBPath);
               
                
                if (currentDB.exists()) {
                    // Opening the output truncates any earlier backup before the copy starts.
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                    
                    correcto = true;
                }
            }
        } catch (Exception e) {
        	System.out.println(e.getMessage());
            Log.w("Settings Backup", e);
        }	    
        return correcto;
    }    

}

/*
 * Holds the app's process-wide state in static fields and static methods: preference values read
 * at start-up, the open SQLite handle, and in-memory copies of labels, notes and shift changes.
 * InitializeApp reads the preferences, opens the database and then loads the labels, so it must
 * run before any method here that queries db. ActualizaBD adds missing tables and columns; when it
 * adds the label color column it raises actualizarColores, which the next leeEtiquetasfromDBLocal
 * consumes by coloring every existing label before loading. CargaEtiquetasSegunLenguaje seeds a
 * per-language label set into an empty table, and getIcono maps the same per-language tags to
 * drawables.
 */
package org.normetor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.normetor.objetos.CambiosTurno;
import org.normetor.objetos.Incidencia;
import org.normetor.objetos.Nota;

/**
 * Every member is static, so each value here is shared by all code in the process and keeps its
 * state from one screen to the next until the process ends.
 */
public class DatosCompartidos {		
	/* STATIC FIELDS */
	static public String formatDate;	
	static public int firstdayofweek=2; //Primer día de la semana que se muestra en el grid // 1=Domingo 2=Lunes 7=Sabado
	/**
	 * InitializeApp resets this to 1 on every start-up, whatever shift was selected before.
	 */
	static public int idturno;   // Turno seleccionado
	static public int icons=0; 
	/**
	 * Parsed from the background preference, which is stored as a string; with no stored value it
	 * becomes 0, and a non-numeric value makes parseInt throw NumberFormatException.
	 */
	static public int background=0;
	/**
	 * Read from the boolean preference showfest, defaulting to true when it was never stored.
	 */
	static public boolean showfestivos=true;
	
	/**
	 * Integer codes for the app's screens and actions; all of them hold distinct values, so a code
	 * compared against them matches at most one.
	 */
	public static int ACT_CAMBIOTURNO=1;
	public static int ACT_ELEGIRETIQ=3;
	public static int ACT_CREAPATRON=7;  /* Patron de trabajo de un mes */
	public static int ACT_GENERATURNO=8; /* Crear un patron de turnos completo */
	public static int ACT_INTRFEST=9;
	public static int ACT_ESTADISTICAS=10;
	public static int ACT_AJUSTES=11;
	public static int ACT_ESTAD_RESULTADOS=12;
	public static int ACT_LOADER=13;
	public static int ACT_DELETE_SHIFTWORK=14;
	public static int ACT_PESTANYASCAMBIOTURNO=15;
	public static int ACT_RESTOREDROPBOX=16;
	public static int ACT_IRAFECHA=17;	
	public static int ACT_MANTETIQ=18;
	public static int ACT_MANTNOTAS=19;
	
	/**
	 * These continue the sequence at 20 and 21, just past ACT_MANTNOTAS at 19, which keeps every
	 * code in the group distinct.
	 */
	public static int ACT_ANYADEVARIOS=20;
	public static int ACT_BORRAVARIOS=21;

	
	/**
	 * Both flags start false and nothing in this class assigns them, so any other value comes from
	 * code that writes these public fields.
	 */
	public static boolean free=false; //version apli gratis
	public static boolean expirado=false; //version apli gratis	
	/**
	 * Raised only by ActualizaBD right after it adds the color column; leeEtiquetasfromDBLocal
	 * clears it before recoloring, so the recolor runs once per raise, and the flag is already
	 * false if that recolor throws.
	 */
	public static boolean actualizarColores=false;

	/**
	 * setNotas replaces this list object itself, so a reference obtained earlier from getNotas
	 * keeps pointing at the old list after a replacement.
	 */
	static private ArrayList<Nota> notas = new ArrayList<Nota>();  // Guarda las notas
	/**
	 * Returns the field, not a copy, so additions or removals made by a caller are seen by every
	 * other user of the notes.
	 */
	public static ArrayList<Nota> getNotas() {return notas;}
	
	/**
	 * No null check is made; passing null makes every later getNotas call return null.
	 */
	static public void setNotas(ArrayList<Nota> myNotas) {
		notas=myNotas;
	}
	
	/**
	 * Filled in norden order from the etiquetas table; leeEtiquetasfromDBLocal clears and refills
	 * this same object rather than replacing it, so a reference obtained from getIncidencias stays
	 * current across reloads.
	 */
	static private ArrayList<Incidencia> Incidencias =new ArrayList<Incidencia>(); //Guarda las etiquetas existentes
	public static ArrayList<Incidencia> getIncidencias() {return Incidencias;}	
	
	/**
	 * Both stay null until InitializeApp runs, and every method here that queries uses db
	 * directly, so calling any of them earlier throws NullPointerException.
	 */
	public static TurnosSQLiteHelper usdbh;  // Objeto para gestionar BD
	public static SQLiteDatabase db;
	
	
	/**
	 * Order matters: the preferences are read first, then the database is opened, and only then
	 * are labels loaded, because leeEtiquetasfromDBLocal reads through db.
	 */
	public static void InitializeApp(Activity ctx) {
		/*
		 * Inicializa la aplicacion
		 */
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);				
		// The stored value is taken as is; whether a custom pattern replaces it depends on a
		// separate call to LeeFormatoDeFecha.
		formatDate=pref.getString("formatdate",""); 		
		// With no stored value this yields the default of 2, Monday; a non-numeric value throws
		// NumberFormatException. The 1 to 7 range matches the java.util.Calendar day constants.
		firstdayofweek=Integer.parseInt(pref.getString("firstday","2")); //Recoger de las preferencias		
		// Unlike firstday, a missing background preference falls back to 0.
		background=Integer.parseInt(pref.getString("background","0")); 
		showfestivos=pref.getBoolean("showfest",true);		 
									
		// The helper is given the file name dbturnos.sqlite and the version argument 4, with no
		// cursor factory.
		usdbh= new TurnosSQLiteHelper(ctx, "dbturnos.sqlite", null, 4);
		// The writable handle is kept in db for the rest of the process; every query in this class
		// and the label load just below go through it.
		db= usdbh.getWritableDatabase();			
		idturno=1;	    			
		// If actualizarColores is already true at this point, the labels are recolored before they
		// are read.
		leeEtiquetasfromDBLocal();    		
	}

	/**
	 * Each step is guarded by if not exists or a column check, so repeated calls change nothing
	 * after the first one succeeds. On a fresh database the create statement already includes the
	 * note columns, so the hora_cita check finds them and skips the alters.
	 */
	public static void ActualizaBD() {
		//Crea tabla notas si no existe			
		FuncGeneBD.runUpDelIns(db,"create table if not exists notas (idnota INTEGER NOT NULL PRIMARY KEY autoincrement,fecha date NOT NULL,idturno integer ,norden integer NOT NULL,nota varchar(100) DEFAULT NULL, hora_cita integer DEFAULT NULL,min_cita integer DEFAULT NULL,aviso char(1),dias_antes integer,horas_antes integer,min_antes integer )");
		// Indexes notes by date in ascending order; if not exists keeps a second call from failing
		// on an index that is already there.
		FuncGeneBD.runUpDelIns(db,"create index if not exists i1notas ON notas (fecha ASC)");

		//Comprueba si la base de datos ha sido actualizada con el campo color
		if (!FuncGeneBD.isFieldExist(db, "etiquetas", "color")) {
			// Existing label rows get NULL in the new column, which is why the flag is raised: the
			// next leeEtiquetasfromDBLocal call assigns a color to every row.
			db.execSQL("ALTER TABLE etiquetas ADD COLUMN color char(6)");
			actualizarColores=true;				
		}
							
		//Comprueba si la base de datos ha sido actualizada con los campos de cita y aviso
		if (!FuncGeneBD.isFieldExist(db, "notas", "hora_cita")) {	
			// Only hora_cita is checked, so its presence is taken as the marker for all six
			// columns: a notas table lacking it gets all six added here in one pass.
			db.execSQL("alter table notas add column hora_cita integer");				
			db.execSQL("alter table notas add column min_cita integer");				
			db.execSQL("alter table notas add column aviso char(1)");
			db.execSQL("alter table notas add column dias_antes integer");
			db.execSQL("alter table notas add column horas_antes integer");
			db.execSQL("alter table notas add column min_antes integer");
			
		}						
	}

			
	/**
	 * Maps a label tag to its icon by an exact, case-sensitive string comparison inside the branch
	 * for the exact locale code. Any locale other than the eight listed, including a longer code
	 * such as es_ES, takes the last branch. For es, fr, it, de, pt and the last branch, the five
	 * recognised tags are ones that CargaEtiquetasSegunLenguaje seeds for that same language. A
	 * null locale or tag throws NullPointerException.
	 */
	public static int getIcono(String etiq, String locale) {
		// Every branch ends in a final else that assigns resto, so this starting value of 0 is
		// never returned.
		int imageId=0;
		if (locale.equals("es")) {		
			// Example: getIcono("T","es") returns tarde, while getIcono("X","es") matches nothing
			// and returns resto.
			if (etiq.equals("M")) imageId=R.drawable.manana;
			else if (etiq.equals("T")) imageId=R.drawable.tarde;
			else if (etiq.equals("N")) imageId=R.drawable.noche;
			else if (etiq.equals("L")) imageId=R.drawable.libre;
			else if (etiq.equals("-")) imageId=R.drawable.salidanoche;
			else imageId=R.drawable.resto;
		} else if (locale.equals("fr")) {		
			// French uses S for the evening icon and R for the free icon, so getIcono("S","fr")
			// gives tarde whereas getIcono("S","es") gives resto.
			if (etiq.equals("M")) imageId=R.drawable.manana;
			else if (etiq.equals("S")) imageId=R.drawable.tarde;
			else if (etiq.equals("N")) imageId=R.drawable.noche;
			else if (etiq.equals("R")) imageId=R.drawable.libre;
			else if (etiq.equals("-")) imageId=R.drawable.salidanoche;
			else imageId=R.drawable.resto;
		} else if (locale.equals("it")) {		 
			if (etiq.equals("M")) imageId=R.drawable.manana;
			else if (etiq.equals("P")) imageId=R.drawable.tarde;
			else if (etiq.equals("N")) imageId=R.drawable.noche;
			else if (etiq.equals("L")) imageId=R.drawable.libre;
			else if (etiq.equals("-")) imageId=R.drawable.salidanoche;
			else imageId=R.drawable.resto;
		} else if (locale.equals("de")) {		
			// German uses F for the morning icon and X for the free icon, so the same tag F gives
			// manana here but libre under pt.
			if (etiq.equals("F")) imageId=R.drawable.manana;
			else if (etiq.equals("S")) imageId=R.drawable.tarde;
			else if (etiq.equals("N")) imageId=R.drawable.noche;
			else if (etiq.equals("X")) imageId=R.drawable.libre;
			else if (etiq.equals("-")) imageId=R.drawable.salidanoche;
			else imageId=R.drawable.resto;
		} else if (locale.equals("pt")) {		
			if (etiq.equals("M")) imageId=R.drawable.manana;
			else if (etiq.equals("T")) imageId=R.drawable.tarde;
			else if (etiq.equals("N")) imageId=R.drawable.noche;
			else if (etiq.equals("F")) imageId=R.drawable.libre;
			else if (etiq.equals("-")) imageId=R.drawable.salidanoche;
			else imageId=R.drawable.resto;
		} else if (locale.equals("ru")) {		
			if (etiq.equals("\u0434")) imageId=R.drawable.manana;
			else if (etiq.equals("\u0432")) imageId=R.drawable.tarde;
			else if (etiq.equals("\u043D")) imageId=R.drawable.noche;
			else if (etiq.equals("\u043F")) imageId=R.drawable.libre;
			else if (etiq.equals("-")) imageId=R.drawable.salidanoche;
			else imageId=R.drawable.resto;
		} else if (locale.equals("ja")) {
			if (etiq.equals("\u65E5")) imageId=R.drawable.manana;
			else if (etiq.equals("\u6E96")) imageId=R.drawable.tarde;
			else if (etiq.equals("\u591C")) imageId=R.drawable.noche;
			else if (etiq.equals("\u30D5")) imageId=R.drawable.libre;
			else if (etiq.equals("\ufffd?\ufffd")) imageId=R.drawable.salidanoche;
			else imageId=R.drawable.resto;
		} else if (locale.equals("ko")) {
			if (etiq.equals("\uC544")) imageId=R.drawable.manana;
			else if (etiq.equals("\ufffd?\ufffd")) imageId=R.drawable.tarde;
			else if (etiq.equals("\uC57C")) imageId=R.drawable.noche;
			else if (etiq.equals("\uBB34")) imageId=R.drawable.libre;
			else if (etiq.equals("\uBC24")) imageId=R.drawable.salidanoche;
			else imageId=R.drawable.resto;
		} else if (locale.equals("zh")) {	//上下夜一	
			if (etiq.equals("\u4E0A")) imageId=R.drawable.manana;
			else if (etiq.equals("\u4E0B")) imageId=R.drawable.tarde;
			else if (etiq.equals("\u591C")) imageId=R.drawable.noche;
			else if (etiq.equals("\u4E00")) imageId=R.drawable.libre;
			else if (etiq.equals("\ufffd?\ufffd")) imageId=R.drawable.salidanoche;
			else imageId=R.drawable.resto;
		} else {				
			// Taken for every unlisted locale; the tags D, E, N and O are the first four that
			// CargaEtiquetasSegunLenguaje seeds in its last branch.
			if (etiq.equals("D")) imageId=R.drawable.manana;  // La "D" es de dia
			else if (etiq.equals("E")) imageId=R.drawable.tarde;
			else if (etiq.equals("N")) imageId=R.drawable.noche;
			else if (etiq.equals("O")) imageId=R.drawable.libre;
			else if (etiq.equals("-")) imageId=R.drawable.salidanoche;
			else imageId=R.drawable.resto;
		}
				
		// Always a drawable resource id, resto when no tag in the chosen branch matches.
		return imageId;		
	}
	
	/**
	 * Scans Incidencias from the start and stops at the first label whose tag equals etiq,
	 * returning its description. An empty list or an unknown tag returns an empty string. If two
	 * labels share a tag, this returns the one with the lower norden, while hm_incidencias holds
	 * the one loaded last.
	 */
	public static String getDescripIncidencia(String etiq) {
		String salida="";
		int i=0;
		boolean esta=false;
		// The esta flag ends the loop after the first match; i is still incremented once more, but
		// it is not read afterwards.
		while (i< Incidencias.size() && esta==false) {			
			if (Incidencias.get(i).getEtiqueta().equals(etiq)) {
				esta=true;
				salida=Incidencias.get(i).getDescripcion();
			}
			i++;					
		}		
		return salida;	
	}
	
	
	/**
	 * The public field and its getter expose the same map object, so writes through either are
	 * seen by both; nothing in this class fills it.
	 */
	public static HashMap<String, ArrayList<CambiosTurno>> htCambiosTurno = new HashMap<String, ArrayList<CambiosTurno>>();
	public static  HashMap<String, ArrayList<CambiosTurno>> getHtCambiosTurno() {
        return htCambiosTurno;
	}
		
	/**
	 * The getter returns this same list, not a copy; nothing in this class fills it.
	 */
	public static ArrayList<CambiosTurno> turnos = new ArrayList<CambiosTurno>();
	public static ArrayList<CambiosTurno> getTurnos() {return turnos;}	

	
	/**
	 * Keyed by label tag and filled alongside Incidencias, but with separate Incidencia objects,
	 * so changing an object in one collection does not change its counterpart in the other. For
	 * duplicate tags the later row by norden overwrites the earlier one.
	 */
	public static HashMap<String, Incidencia> hm_incidencias = new HashMap<String, Incidencia>();
	
	/**
	 * Reads the custom pattern stored in constantes with idcte 1; any non-null result is used as
	 * is, and a null result falls back to dd/MM/yyyy.
	 */
	public static void LeeFormatoDeFecha(){
		//Ve si tiene formato fecha personalizado, si lo encuentra lo selecciona
		String formato=FuncGeneBD.runSelect(db, "select valor from constantes where idcte=1");
		if (formato!=null)
			formatDate=formato;
		else 
			formatDate="dd/MM/yyyy";
	}

	
	/**
	 * Rebuilds both in-memory label collections from the etiquetas table, first recoloring every
	 * row if ActualizaBD has just added the color column.
	 */
	public static void leeEtiquetasfromDBLocal() {
		// Clearing the flag before recoloring keeps a later call from recoloring again and
		// overwriting colors the user may have set since.
		if (actualizarColores) {
			actualizarColores=false;
			RellenaColorEtiqExistentes();				
		}
		
		// Both collections are emptied first so that calling this again after labels change does
		// not leave duplicates.
		getIncidencias().clear();
		hm_incidencias.clear();
							
		String idetiqueta;
		String descripcion;		
		float horas;
		int sumar_anterior;
		String color;		
		Cursor c;		
		
		// The select names the color column, so it fails unless that column exists; rows come in
		// norden order, which sets the order of Incidencias.
		c = DatosCompartidos.db.rawQuery( "SELECT idetiqueta,descripcion,horas,sumar_anterior,color FROM etiquetas order by norden", null);  
		if (c.moveToFirst()) {
			do {
				// Columns are looked up by name, which works because each name appears in the
				// select list above.
				idetiqueta=c.getString(c.getColumnIndex("idetiqueta"));				
				descripcion=c.getString(c.getColumnIndex("descripcion"));
				horas=c.getFloat(c.getColumnIndex("horas"));
				sumar_anterior=c.getInt(c.getColumnIndex("sumar_anterior"));										
				
				color=c.getString(c.getColumnIndex("color"));																
				// Rows that predate the color column hold NULL there; turning it into an empty
				// string means every Incidencia built below carries a non-null color.
				if (color==null) color="";
				
				// Two separate objects are built from the same values, one for the ordered list
				// and one for the map keyed by tag.
				getIncidencias().add(new Incidencia(idetiqueta,descripcion,horas,sumar_anterior,color));
				hm_incidencias.put(idetiqueta, new Incidencia(idetiqueta,descripcion,horas,sumar_anterior,color));							
				
				
			} while(c.moveToNext());
		}			
		// Closed only after the loop has read every row, and also when the table is empty and
		// moveToFirst returned false.
		c.close();
		
		
	}
	

	/**
	 * Returns the localized no string only for 0; any other value, including negative ones, gives
	 * the yes string.
	 */
	public static String GetYesNo(Activity ctx,int valorbool) {
		return (valorbool==0) ? ctx.getString(R.string.no) : ctx.getString(R.string.si);
	}
	
	/**
	 * Seeds the default label set for a language, but only while etiquetas is empty, so a table
	 * that already holds labels is left alone and a later language change does not reseed it. The
	 * in-memory collections are not touched here; they show the new rows only after
	 * leeEtiquetasfromDBLocal runs.
	 */
	public static void CargaEtiquetasSegunLenguaje(String locale) {
		ArrayList<Incidencia> incid = new ArrayList<Incidencia>();			
		//Si la tabla de etiquetas está vacía
		if (FuncGeneBD.runSelect(db, "select count(*) from etiquetas").equals("0")) {
			
									
			// The locale codes match those in getIcono; any other code falls through to the last
			// branch.
			if (locale.equals("es")) {
				//ESPAÑOL
				incid.add(new Incidencia("L","Libranza",0,0));		//Libre
				// The third argument is hours and the fourth is sumar_anterior; in every branch
				// sumar_anterior is only ever 0 or 1.
				incid.add(new Incidencia("M","Mañana",7f,0));
				incid.add(new Incidencia("T","Tarde",7f,0));
				incid.add(new Incidencia("N","Noche",10f,0));
				incid.add(new Incidencia("-","Descanso de noche",0,0));
				incid.add(new Incidencia("PD", "Permiso docente",0,1));
				incid.add(new Incidencia("Tr","Trabajo",8f,0));
				incid.add(new Incidencia("PS","Permiso sin sueldo",0,0));
				incid.add(new Incidencia("V","Vacaciones",0,0));
				incid.add(new Incidencia("V6","Permiso retribuido",0,1));
				incid.add(new Incidencia("B","Baja",0,1));
				incid.add(new Incidencia("D","Doblaje de turno",0,1));
				incid.add(new Incidencia("G","Guardia localizada",0,1));
				incid.add(new Incidencia("GF","Guardia pres física",0,1));
				// Fractional entries derive from the full shifts: 2/3 of 7 is 4.666..., stored as
				// 4.66, 1/2 of 7 is 3.5, and 1/3 of 7 is 2.333..., stored as 2.33. Nights use 10,
				// giving 6.67, 5 and 3.33.
				incid.add(new Incidencia("M1","2/3 de Mañana",4.66f,0));
				incid.add(new Incidencia("M2","1/2 de Mañana",3.5f,0));
				incid.add(new Incidencia("M3","1/3 de Mañana",2.33f,0));
				incid.add(new Incidencia("N1","2/3 de Noche",6.67f,0));
				incid.add(new Incidencia("N2","1/2 de Noche",5f,0));
				incid.add(new Incidencia("N3","1/3 de Noche",3.33f,0));
				
				incid.add(new Incidencia("PF","Permiso Formación",0,1));
				incid.add(new Incidencia("T1","2/3 de Tarde",4.66f,0));
				incid.add(new Incidencia("T2","1/2 de Tarde",3.5f,0));
				incid.add(new Incidencia("T3","1/3 de Tarde",2.33f,0));
				incid.add(new Incidencia("AV","Vacaciones año anterior",0,0));
				incid.add(new Incidencia("BM","Baja maternal",0,1));

				incid.add(new Incidencia("DA","Días antigüedad",0,0));
				incid.add(new Incidencia("H","Huelga",0,0));
				incid.add(new Incidencia("PE","Permiso por elecciones",0,1));
				incid.add(new Incidencia("PH","Permiso paternidad",0,1));
				incid.add(new Incidencia("PK","Permiso por necesidades familiares",0,1));
				incid.add(new Incidencia("PL","Permiso por liberación sindical",0,1));
				incid.add(new Incidencia("PM","Permiso de matrimonio",0,1));
				incid.add(new Incidencia("PT","Traslado de domicilio",0,1));
				incid.add(new Incidencia("PX","Permiso por examen",0,1));				
			}						
			else if (locale.equals("it"))  {
				//ITALIANO
				incid.add(new Incidencia("L","Libero",0,0));
				incid.add(new Incidencia("M","Mattina",7f,0));
				incid.add(new Incidencia("P","Pomeriggio",7f,0));
				// Some Italian descriptions end in a space; it is inserted into the table
				// unchanged.
				incid.add(new Incidencia("N","Notte ",10f,0));
				incid.add(new Incidencia("S","Smontante ",0,0));
				incid.add(new Incidencia("R","Riposo ",0,0));
				incid.add(new Incidencia("RC","Riposo compensativo",0,0));
				incid.add(new Incidencia("-","Riposo notturno",0f,0));
				
				incid.add(new Incidencia("F","Ferie",0,0));
				incid.add(new Incidencia("PD","Insegnamento permessoe",0,1));
				incid.add(new Incidencia("PS","Autorizzazione senza pagare ",0,0));
				incid.add(new Incidencia("V","Vacanza",0,0));
				incid.add(new Incidencia("V6","Ferie retribuite",0,1));
				incid.add(new Incidencia("B","Congedo",0,1));
				incid.add(new Incidencia("D","Doppiaggio di turno",0,1));			
				incid.add(new Incidencia("G","Localizzato guardia",0,1));
				incid.add(new Incidencia("GF","Guardia pres fisica",0,1));
				incid.add(new Incidencia("M1","2/3 del mattino",4.66f,0));
				incid.add(new Incidencia("M2","1/2 del mattino",3.5f,0));
				incid.add(new Incidencia("M3","1/3 del mattino",2.33f,0));
				incid.add(new Incidencia("N1","2/3 notte",6.67f,0));
				incid.add(new Incidencia("N2","1/2 notte",5f,0));		
				incid.add(new Incidencia("N3","1/3 notte",3.33f,0));
				incid.add(new Incidencia("PF","Permesso di formazione",0,1));
				incid.add(new Incidencia("T1","2/3 Pomeriggio ",4.66f,0));
				incid.add(new Incidencia("T2","1/2 Pomeriggio ",3.5f,0));		
				incid.add(new Incidencia("T3","1/3 Pomeriggio ",2.33f,0));
				// The doubled apostrophe is needed because the description is pasted inside a
				// single-quoted SQL literal, where SQLite reads two quotes as one, so the row
				// stores a single apostrophe.
				incid.add(new Incidencia("AV","Vacanza l''anno precedente",0f,0));
				incid.add(new Incidencia("BM","Maternità",0,1));
				
				incid.add(new Incidencia("DA","Antichità giorni",0,0));
				incid.add(new Incidencia("H","Sciopero",0,0));
				incid.add(new Incidencia("PE","Permesso dalle elezioni ",0,1));
				incid.add(new Incidencia("PH","Permesso paternità",0,1));
				incid.add(new Incidencia("PK","Autorizzazione da necessità familiari",0,1));
				incid.add(new Incidencia("PL","Autorizzazione Liberazione di associazione",0,1));
				incid.add(new Incidencia("PM","Permesso di matrimonio",0,1));
				incid.add(new Incidencia("PT","Trasferimento di domicilio",0,1));
				incid.add(new Incidencia("PX","Esame di patente di guida",0,1));
			}				
			else if (locale.equals("fr")) {
				//FRANCES
				incid.add(new Incidencia("R","Repos",0f,0));
				incid.add(new Incidencia("M","Matin",7f,0));
				incid.add(new Incidencia("S","Soir",7f,0));
				incid.add(new Incidencia("N","Nuit",10f,0));
				incid.add(new Incidencia("-","Reste de la nuit",0,0));
				incid.add(new Incidencia("RT","RTT",0,0));
				incid.add(new Incidencia("HS","Hors-saison",0,0));
				incid.add(new Incidencia("CA","Congés annuels",0,0));
				incid.add(new Incidencia("CP","Congés payés",0,1));
				incid.add(new Incidencia("AT","Accident du travail",0,1));
				incid.add(new Incidencia("MA","Maladie",0,1));
				incid.add(new Incidencia("D","Double poste",0,1));
				incid.add(new Incidencia("GL","Garde localisée",0,1));
				incid.add(new Incidencia("GF","Garde présence physique",0,1));
				incid.add(new Incidencia("RF","Reliquat férié",0,1));
				incid.add(new Incidencia("PS","Congé sans solde",0,0));
				incid.add(new Incidencia("PF","Permis de formation",0,1));
				incid.add(new Incidencia("AV","Vacances année précédente",0,0));
				incid.add(new Incidencia("EM","Enfant malade",0,1));
				incid.add(new Incidencia("FC","Formation continue",0,1));
				incid.add(new Incidencia("CM","Congé de maternité",0,1));
				incid.add(new Incidencia("CC","Congé par ancienneté",0,0));
				incid.add(new Incidencia("G","Grève",0,0));
				incid.add(new Incidencia("MS","Mission syndicale",0,1));
				incid.add(new Incidencia("CT","Congé paternel",0,1));
				incid.add(new Incidencia("FP","La permission pour la famille",0,1));
				incid.add(new Incidencia("AU","Autorisation union communiqué",0,1));
				incid.add(new Incidencia("PM","La permission pour le mariage",0,1));
				incid.add(new Incidencia("DE","Déménagement",0,1));
				// The apostrophe is doubled for the same reason as in the Italian set: it ends up
				// inside a single-quoted SQL literal.
				incid.add(new Incidencia("CE","Congé d''examen",0,1));
				incid.add(new Incidencia("CX","Congé exceptionnel",0,1));				
			}					
			else if (locale.equals("de")) {
				//ALEMAN
				incid.add(new Incidencia("X","Frei",0f,0));
				incid.add(new Incidencia("S","Spät",7f,0));
				incid.add(new Incidencia("F","Frü",7f,0));				
				incid.add(new Incidencia("N","Nacht",10f,0));
				incid.add(new Incidencia("-","Rest der Nacht",0f,0));
				incid.add(new Incidencia("LP","Lehre Permit",0f,1));
				incid.add(new Incidencia("UU","Unbezahlten Urlaub",0f,0));
				incid.add(new Incidencia("U","Urlaub",0f,0));
				incid.add(new Incidencia("BU","Bezahlter Urlaub",0,1));
				incid.add(new Incidencia("K","Krankenstand",0,1));
				incid.add(new Incidencia("UB","Überspielen Verschiebung",0,1));
				incid.add(new Incidencia("SS","Schützen Sie sich",0,1));
				incid.add(new Incidencia("GP","Garde physische Präsenz",0,1));
				incid.add(new Incidencia("S1","2/3 der Spät",4.66f,0));
				incid.add(new Incidencia("S2","1/2 der Spät",3.5f,0));
				incid.add(new Incidencia("S3","1/3 der Spät",2.33f,0));
				incid.add(new Incidencia("N1","2/3 der Nacht",6.67f,0));
				incid.add(new Incidencia("N2","1/2 der Nacht",5f,0));
				incid.add(new Incidencia("N3","1/3 der Nacht",3.33f,0));
				incid.add(new Incidencia("GA","Gestatten Ausbildung",0,1));				
				incid.add(new Incidencia("F1","2/3 der Frü",4.66f,0));
				incid.add(new Incidencia("F2","1/2 der Frü",3.5f,0));
				incid.add(new Incidencia("F3","1/3 der Frü",2.33f,0));
				incid.add(new Incidencia("UV","Urlaub Vorjahr",0,0));
				incid.add(new Incidencia("MU","Mutterschaftsurlaub",0,1));
				
				incid.add(new Incidencia("TA","Tage alt",0f,0));
				incid.add(new Incidencia("SC","Schlagen",0f,0));
				incid.add(new Incidencia("PW","Permission für Wahlen",0,1));
				incid.add(new Incidencia("VA","Vaterschaftsurlaub",0,1));
				incid.add(new Incidencia("PK","Urlaub aus familiären Bedürfnisse",0,1));
				incid.add(new Incidencia("LU","Lassen Sie für union Release",0,1));
				incid.add(new Incidencia("EH","Eheerlaubnis",0,1));
				incid.add(new Incidencia("UM","Umzug",0,1));
				incid.add(new Incidencia("PP","Permission zur Prüfung",0,1));								
			}				
			else if (locale.equals("pt")) {
				//PORTUGUES
				incid.add(new Incidencia("F","Folga",0f,0));
				incid.add(new Incidencia("M","Manhã",7f,0));
				incid.add(new Incidencia("T","Tarde",7f,0));
				incid.add(new Incidencia("N","Noite",10f,0));
				incid.add(new Incidencia("-","Descando da noite",0,0));
				incid.add(new Incidencia("AU","Aulas",0,1));
				incid.add(new Incidencia("LS","Licença sem vencimento",0,0));
				incid.add(new Incidencia("FE","Férias",0,0));
				incid.add(new Incidencia("LR","Licença remunerada",0,1));
				incid.add(new Incidencia("B","Baixa",0,1));
				incid.add(new Incidencia("S","Seguro",0,1));
				incid.add(new Incidencia("D","Turno duplo",0,1));
				incid.add(new Incidencia("G","Guarda localizada",0,1));
				incid.add(new Incidencia("GF","Guarda presencial",0,1));
				incid.add(new Incidencia("M1","2/3 da Manhã",4.66f,0));
				incid.add(new Incidencia("M2","1/2 da Manhã",3.50f,0));
				incid.add(new Incidencia("M3","1/3 da Manhã",2.33f,0));
				incid.add(new Incidencia("N1","2/3 da Noite",6.67f,0));
				incid.add(new Incidencia("N2","1/2 da Noite",5f,0));		
				incid.add(new Incidencia("N3","1/3 da Noite",3.33f,0));
				incid.add(new Incidencia("PF","Permissão de Formação",0,1));
				incid.add(new Incidencia("T1","2/3 da Tarde",4.66f,0));
				incid.add(new Incidencia("T2","1/2 da Tarde",3.5f,0));		
				incid.add(new Incidencia("T3","1/3 da Tarde",2.33f,0));
				incid.add(new Incidencia("FA","Feriado ano anterior",0,0));
				incid.add(new Incidencia("LM","Licença maternidade",0,1));
				
				incid.add(new Incidencia("DA","Dia por antiguidade",0f,0));
				incid.add(new Incidencia("GR","Greve",0f,0));
				incid.add(new Incidencia("PE","Permissão para eleições",0,1));
				incid.add(new Incidencia("LP","Licença paternidade",0,1));
				incid.add(new Incidencia("AF","Assistência à família",0,1));
				incid.add(new Incidencia("LD","Licença sindicato",0,1));
				incid.add(new Incidencia("LC","Licença de casamento",0,1));
				incid.add(new Incidencia("MC","Mudança de casa",0,1));
				incid.add(new Incidencia("LX","Licença para exame",0,1));				
			}
			else if (locale.equals("ru")) {
				//RUSO
				incid.add(new Incidencia("\u043f", "\u043f\u0440\u0438\u043a\u0430\u0437", 0.0F, 0));
				incid.add(new Incidencia("\u0434", "\u0434\u0435\u043d\u044c", 7.0F, 0));
				incid.add(new Incidencia("\u0432", "\u0432\u0435\u0447\u0435\u0440", 7.0F, 0));
				incid.add(new Incidencia("\u043d", "\u043d\u043e\u0447\u044c", 10.0F, 0));
				incid.add(new Incidencia("-", "\u041e\u0442\ufffd?\u044b\u043f\u043d\u043e\u0439", 0.0F, 0));
				incid.add(new Incidencia("\u0423\u0440",
						"\u0423\u0447\u0438\u0442\u0435\u043b\u044c\ufffd?\u043a\u043e\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435",
						0.0F, 1));
				incid.add(new Incidencia("\ufffd?\u0435",
						"\ufffd?\u0435\u043e\u043f\u043b\u0430\u0447\u0438\u0432\u0430\u0435\u043c\u044b\u0439 \u043e\u0442\u043f\u0443\ufffd?\u043a",
						0.0F, 0));
				incid.add(new Incidencia("\u043a", "\u043a\u0430\u043d\u0438\u043a\u0443\u043b\u044b", 0.0F, 0));
				incid.add(new Incidencia("\u043e\u043f",
						"\u043e\u043f\u043b\u0430\u0447\u0438\u0432\u0430\u0435\u043c\u044b\u0439 \u043e\u0442\u043f\u0443\ufffd?\u043a",
						0.0F, 1));
				incid.add(new Incidencia("\u041e",
						"\u041e\u0442\u043f\u0443\ufffd?\u043a \u043f\u043e \u0431\u043e\u043b\u0435\u0437\u043d\u0438",
						0.0F, 1));
				incid.add(new Incidencia("\u0414\u0443",
						"\u0414\u0443\u0431\u043b\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \ufffd?\u0434\u0432\u0438\u0433",
						0.0F, 1));
				incid.add(new Incidencia("\u041e\u0445",
						"\u041e\u0445\u0440\u0430\u043d\ufffd?\u0442\u044c \u0440\u0430\ufffd?\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u044b",
						0.0F, 1));
				incid.add(new Incidencia("\u0413",
						"\u0413\u0432\u0430\u0440\u0434\u0438\u0438 \u0444\u0438\u0437\u0438\u0447\u0435\ufffd?\u043a\u043e\u0433\u043e \u043f\u0440\u0438\ufffd?\u0443\u0442\ufffd?\u0442\u0432\u0438\ufffd?",
						0.0F, 1));
				incid.add(new Incidencia("\u04141", "2/3 \u0434\u043d\ufffd?", 4.66F, 0));
				incid.add(new Incidencia("\u04142", "1/2 \u0434\u043d\ufffd?", 3.5F, 0));
				incid.add(new Incidencia("\u04143", "1/3 \u0434\u043d\ufffd?", 2.33F, 0));
				incid.add(new Incidencia("\ufffd?1", "2/3 \u043d\u043e\u0447\u0438", 6.67F, 0));
				incid.add(new Incidencia("\ufffd?2", "1/2 \u043d\u043e\u0447\u0438", 5.0F, 0));
				incid.add(new Incidencia("\ufffd?3", "1/3 \u043d\u043e\u0447\u0438", 3.33F, 0));
				incid.add(new Incidencia("\u0421\u0442", "\u0421\u0442\u0430\u0436\u0438\u0440\u043e\u0432\u043a\u0430",
						0.0F, 1));
				incid.add(new Incidencia("\u04121", "2/3 \u0432\u0435\u0447\u0435\u0440\u0430", 4.66F, 0));
				incid.add(new Incidencia("\u04122", "1/2 \u0432\u0435\u0447\u0435\u0440\u0430", 3.5F, 0));
				incid.add(new Incidencia("\u04123", "1/3 \u0432\u0435\u0447\u0435\u0440\u0430", 2.33F, 0));
				
				incid.add(new Incidencia("\u041f\u043f",
						"\u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0438\u0435 \u043f\u0440\u0430\u0437\u0434\u043d\u0438\u043a\u0438",
						0.0F, 0));
				incid.add(new Incidencia("\u0414\u043e",
						"\u0414\u0435\u043a\u0440\u0435\u0442\u043d\u044b\u0439 \u043e\u0442\u043f\u0443\ufffd?\u043a",
						0.0F, 1));
				incid.add(new Incidencia("\u0414\u0435",
						"\u0414\u0435\u043d\u044c \u0437\u0430 \ufffd?\u0442\u0430\u0436", 0.0F, 0));
				incid.add(new Incidencia("\u0417\u0431",
						"\u0417\u0430\u0431\u0430\ufffd?\u0442\u043e\u0432\u043a\u0430", 0.0F, 0));
				incid.add(new Incidencia("\u0412\u044b", "\u0412\u044b\u0431\u043e\u0440\u044b", 0.0F, 1));
				incid.add(new Incidencia("\u041e\u041e",
						"\u041e\u0442\u0446\u043e\u0432\ufffd?\u0442\u0432\u043e \u043e\u0442\u043f\u0443\ufffd?\u043a",
						0.0F, 1));
				incid.add(new Incidencia("\u0421\u043e",
						"\u0421\u0435\u043c\u0435\u0439\u043d\u044b\u0435 \u043e\u0431\ufffd?\u0442\u043e\ufffd?\u0442\u0435\u043b\u044c\ufffd?\u0442\u0432\u0430",
						0.0F, 1));
				incid.add(new Incidencia("\u0412\ufffd?",
						"\u0412\u044b\u043f\u0443\ufffd?\u043a \ufffd?\u043e\u044e\u0437\u0430", 0.0F, 1));
				incid.add(new Incidencia("\u0421\u0432", "\u0421\u0432\u0430\u0434\u044c\u0431\u0430", 0.0F, 1));
				incid.add(new Incidencia("\u041f\u0435", "\u041f\u0435\u0440\u0435\u0435\u0437\u0434", 0.0F, 1));
				incid.add(new Incidencia("\u042d\u043a",
						"\u042d\u043a\ufffd?\u043f\u0435\u0440\u0442\u0438\u0437\u0430", 0.0F, 1));
			} else if (locale.equals("ja")) {
				//JAPONES
				incid.add(new Incidencia("\u30d5", "\u30d5\u30ea\u30fc", 0.0F, 0));
				// Several Japanese entries use 8.5 hours, unlike the 7 used by the other
				// languages.
				incid.add(new Incidencia("\u65e5", "\u65e5\u52e4", 8.5F, 0));
				incid.add(new Incidencia("\u6e96", "\u6e96\u591c\u52e4\u52d9", 8.5F, 0));
				incid.add(new Incidencia("\u591c", "\u591c\u52e4", 10.0F, 0));
				incid.add(new Incidencia("\ufffd?\ufffd", "\u591c\ufffd?\ufffd\u6b8b\u308a", 0.0F, 0));
				incid.add(new Incidencia("\u6e96", "\u6e96\u591c", 8.5F, 0));
				incid.add(new Incidencia("\u6df1", "\u6df1\u591c", 8.5F, 0));
				incid.add(new Incidencia("\u30c6", "\u30c6\u30a3\u30fc\ufffd?\u30f3\u30b0\u8a31\ufffd?\ufffd", 0.0F, 1));
				incid.add(new Incidencia("\u5012", "\u5012\ufffd?\ufffd", 0.0F, 0));
				incid.add(new Incidencia("\u4f11", "\u4f11\u65e5", 0.0F, 0));
				incid.add(new Incidencia("\u6709", "\u6709\u7d66\u4f11\u6687", 0.0F, 1));
				incid.add(new Incidencia("\u8870", "\u8870\u9000", 0.0F, 1));
				incid.add(new Incidencia("\u4e8c", "\u4e8c\u4ea4\u4ee3", 0.0F, 1));
				incid.add(new Incidencia("\u30ac", "\u30ac\u30fc\u30c9\ufffd?\u7f6e", 0.0F, 1));
				incid.add(new Incidencia("\u30ac\u30fc",
						"\u30ac\u30fc\u30c9\u7269\ufffd?\ufffd\u7684\ufffd?\ufffd\u5b58\u5728", 0.0F, 1));
				incid.add(new Incidencia("\u660e", "\u660e\u65e5\ufffd?\ufffd\ufffd?\ufffd\u5206", 4.25F, 0));
				incid.add(new Incidencia("\ufffd?\ufffd\u5206", "\u591c\ufffd?\ufffd\ufffd?\ufffd\u5206", 5.0F, 0));
				incid.add(new Incidencia("\u30c8", "\u30c8\u30ec\u30fc\u30cb\u30f3\u30b0\u3092\u8a31\ufffd?\ufffd",
						0.0F, 1));
				incid.add(new Incidencia("\u5f8c3", "\u5f8c\u671f\ufffd?\ufffd2/3", 5.66F, 0));
				incid.add(new Incidencia("\u5f8c\u671f", "\u5f8c\u671f\ufffd?\ufffd\ufffd?\ufffd\u5206", 4.25F, 0));
				incid.add(new Incidencia("\ufffd?", "\ufffd?\u65e5\ufffd?\u5e74", 0.0F, 0));
				incid.add(new Incidencia("\ufffd?", "\ufffd?\u65b9\ufffd?\ufffd\u4f4e", 0.0F, 1));
				incid.add(new Incidencia("\u5e74",
						"\u5e74\u529f\ufffd?\u5217\ufffd?\ufffd\u4f11\ufffd?\ufffd\ufffd?\ufffd\u65e5", 0.0F, 0));
				incid.add(new Incidencia("\u30b9", "\u30b9\u30c8\u30e9\u30a4\u30af", 0.0F, 0));
				incid.add(new Incidencia("\ufffd?\ufffd",
						"\ufffd?\ufffd\u6319\ufffd?\ufffd\ufffd?\ufffd\ufffd?\ufffd?\ufffd\u30d1\u30fc\u30df\u30c3\u30b7\u30e7\u30f3",
						0.0F, 1));
				incid.add(new Incidencia("\u7236", "\u7236\u89aa\ufffd?\ufffd\u80b2\ufffd?\u4f11\u6687", 0.0F, 1));
				incid.add(new Incidencia("\u5bb6",
						"\u5bb6\ufffd?\ufffd?\ufffd\u30cb\u30fc\u30ba\ufffd?\ufffd\ufffd?\ufffd\ufffd?\ufffd\ufffd?\ufffd\u51fa\u767a",
						0.0F, 1));
				incid.add(new Incidencia("\u7d44",
						"\u7d44\ufffd?\ufffd\ufffd?\ufffd\u30ea\u30ea\u30fc\u30b9\ufffd?\ufffd\ufffd?\ufffd\ufffd?\ufffd\ufffd?\ufffd\u51fa\u767a",
						0.0F, 1));
				incid.add(new Incidencia("\ufffd?", "\ufffd?\u5a5a\u8a31\ufffd?\ufffd\u8a3c", 0.0F, 1));
				incid.add(new Incidencia("\u5bb6",
						"\u5bb6\u3092\u79fb\u52d5\ufffd?\ufffd\u308b\ufffd?\ufffd\ufffd?\ufffd?\ufffd\u8a31\ufffd?\ufffd",
						0.0F, 1));
				incid.add(new Incidencia("\u691c",
						"\u691c\u67fb\ufffd?\ufffd\ufffd?\ufffd\ufffd?\ufffd?\ufffd\u30d1\u30fc\u30df\u30c3\u30b7\u30e7\u30f3",
						0.0F, 1));
			} else if (locale.equals("ko")) {
				//COREANO
				incid.add(new Incidencia("\ubb34", "\ubb34\ub8cc", 0.0F, 0));
				incid.add(new Incidencia("\uc544", "\uc544\uce68", 7.0F, 0));
				incid.add(new Incidencia("\ufffd?\ufffd", "\ufffd?\ufffd\ube0c\ufffd?", 7.0F, 0));
				incid.add(new Incidencia("\uc57c", "\uc57c\uac04", 10.0F, 0));
				incid.add(new Incidencia("\ubc24", "\ubc24 \ub2e4\ufffd?\ufffd\ub0a0", 0.0F, 0));
				incid.add(new Incidencia("\ufffd?", "\ufffd?\uc721 \ud5c8\uac00", 0.0F, 1));
				incid.add(new Incidencia("\uae09", "\ubb34\uae09 \ud734\uac00", 0.0F, 0));
				incid.add(new Incidencia("\ud734", "\ud734\ufffd?\ufffd", 0.0F, 0));
				incid.add(new Incidencia("\uc720", "\uc720\ub8cc \ud734\uac00", 0.0F, 1));
				incid.add(new Incidencia("\ubcd1", "\ubcd1\uac00", 0.0F, 1));
				incid.add(new Incidencia("\ufffd?\ufffd", "\ufffd?\ufffd\ube14 \uc2dc\ud504\ud2b8", 0.0F, 1));
				incid.add(new Incidencia("\uac00", "\uac00\ub4dc \uc704\uce58", 0.0F, 1));
				incid.add(new Incidencia("\uc721", "\ufffd?\uc721 \ud5c8\uac00", 0.0F, 1));
				incid.add(new Incidencia("\ub0ae", "\ub0ae\ufffd?\ufffd \uc0b0\ubaa8", 0.0F, 1));
				incid.add(new Incidencia("\uc2a4", "\uc2a4\ud2b8\ufffd?\ufffd\ufffd?\ufffd\ufffd?\ufffd", 0.0F, 0));
				incid.add(new Incidencia("\uc120", "\uc120\uac70 \ud5c8\uac00", 0.0F, 1));
				incid.add(new Incidencia("\uce5c", "\uce5c\ufffd? \ud734\uac00", 0.0F, 1));
				incid.add(new Incidencia("\uc871",
						"\uac00\uc871\ufffd?\ufffd \uc694\uad6c\ufffd? \ub300\ud55c \uad8c\ud55c", 0.0F, 1));
				incid.add(new Incidencia("\uc5f0",
						"\uc5f0\ud569 \ub9b4\ub9ac\uc2a4\ufffd? \ub300\ud55c \ub0a8\uae30\uae30", 0.0F, 1));
				incid.add(new Incidencia("\ud5c8", "\ud5c8\uac00 \uacb0\ud63c", 0.0F, 1));
				incid.add(new Incidencia("\ufffd?\ufffd", "\ufffd?\ufffd\ufffd?\ufffd \uc8fc\ufffd? \ud5c8\uac00", 0.0F,
						1));
				incid.add(new Incidencia("\uc2ec", "\uc2ec\uc0ac \ud5c8\uac00", 0.0F, 1));
			} else if (locale.equals("zh")) {
				//CHINO
				incid.add(new Incidencia("\u4e00", "\u4e00\u5929", 0.0F, 0));
				incid.add(new Incidencia("\u4e0a", "\u4e0a\ufffd?\ufffd", 7.0F, 0));
				incid.add(new Incidencia("\u4e0b", "\u4e0b\ufffd?\ufffd", 7.0F, 0));
				incid.add(new Incidencia("\u591c", "\u591c", 10.0F, 0));
				incid.add(new Incidencia("\ufffd?\ufffd", "\u6559\u5b66\u8bb8\ufffd?\ufffd\ufffd?", 0.0F, 0));
				incid.add(new Incidencia("\u65e0", "\u65e0\u85aa\u4f11\ufffd?\ufffd", 0.0F, 1));
				incid.add(new Incidencia("\ufffd?\ufffd", "\ufffd?\ufffd\u65e5", 0.0F, 0));
				incid.add(new Incidencia("\u5e26", "\u5e26\u85aa\u4f11\ufffd?\ufffd", 0.0F, 0));
				incid.add(new Incidencia("\u75c5", "\u75c5\ufffd?\ufffd", 0.0F, 1));
				incid.add(new Incidencia("\ufffd?\ufffd", "\ufffd?\ufffd\u8f6c\u79fb", 0.0F, 1));
				incid.add(new Incidencia("\ufffd?\ufffd", "\ufffd?\ufffd\u961f", 0.0F, 1));
				incid.add(new Incidencia("\u5b66", "\u5b66\u4e60\u8bb8\ufffd?\ufffd", 0.0F, 1));
				incid.add(new Incidencia("\u7684", "\u7684\u4f4e\u4ea7\u5987", 0.0F, 1));
				incid.add(new Incidencia("\u7f62", "\u7f62\u5de5", 0.0F, 1));
				incid.add(new Incidencia("\ufffd?\ufffd", "\ufffd?\ufffd\ufffd?\u9009\u4e3e", 0.0F, 0));
				incid.add(new Incidencia("\u966a", "\u966a\u4ea7\ufffd?\ufffd", 0.0F, 1));
				incid.add(new Incidencia("\u5bb6", "\u5bb6\u5ead\u9700\ufffd?\u7684\ufffd?\ufffd\ufffd?", 0.0F, 1));
				incid.add(new Incidencia("\u5de5", "\u5de5\u4f1a\ufffd?\ufffd\u5e03\u7684\u4f11\ufffd?\ufffd", 0.0F, 1));
				incid.add(new Incidencia("\ufffd?", "\ufffd?\u7ed3\u5a5a", 0.0F, 1));
				incid.add(new Incidencia("\u8003", "\u8003\u8bd5", 0.0F, 1));
			}
			else {
				//INGLES			
				incid.add(new Incidencia("O","Off",0f,0));
				incid.add(new Incidencia("D","Day",7f,0));
				incid.add(new Incidencia("E","Evening",7f,0));
				incid.add(new Incidencia("N","Night",10f,0));
				// Doubled for the SQL literal, so the table stores one apostrophe.
				incid.add(new Incidencia("-","Night''s rest",0f,0));
				incid.add(new Incidencia("TD","Teacher permission",0,1));
				incid.add(new Incidencia("UL","Unpaid leave",0f,0));
				incid.add(new Incidencia("H","Holidays",0f,0));
				incid.add(new Incidencia("PL","Paid leave",0,1));
				incid.add(new Incidencia("ML","Medical leave",0,1));
				incid.add(new Incidencia("DS","Double shift",0,1));
				incid.add(new Incidencia("G","Guard located",0,1));
				incid.add(new Incidencia("GP","Guard physical presence",0,1));
				incid.add(new Incidencia("D1","2/3 Day",4.66f,0));
				incid.add(new Incidencia("D2","1/2 Day",3.5f,0));
				incid.add(new Incidencia("D3","1/3 Day",2.33f,0));
				incid.add(new Incidencia("N1","2/3 Night",6.67f,0));
				incid.add(new Incidencia("N2","1/2 Night",5f,0));
				incid.add(new Incidencia("N3","1/3 Night",3.33f,0));
				incid.add(new Incidencia("LP","Learning permission",0f,1));								
				incid.add(new Incidencia("E1","2/3 Evening",4.66f,0));		
				incid.add(new Incidencia("E2","1/2 Evening",3.5f,0));		
				incid.add(new Incidencia("E3","1/3 Evening",2.33f,0));
				incid.add(new Incidencia("PH","Previous year holidays",0f,0));
				incid.add(new Incidencia("MV","Maternity leave",0,1));							
				
				incid.add(new Incidencia("DA","Days by age",0f,0));			
				incid.add(new Incidencia("S","Strike",0f,0));
				incid.add(new Incidencia("PE","Permission elections",0,1));
				incid.add(new Incidencia("PA","Paternity leave",0,1));
				incid.add(new Incidencia("FN","Family needs permission",0,1));
				incid.add(new Incidencia("PU","Permission union release",0,1));
				incid.add(new Incidencia("PM","Permission for marriage",0,1));
				incid.add(new Incidencia("MH","Moving house",0,1));
				incid.add(new Incidencia("EL","Examination leave",0,1));				
			}
			
			
			// Resetting the shared counters makes seeding always start from the first color in the
			// sequence, regardless of any earlier getNewColor calls.
			n_color=0;
			
			x_red=0;x_green=0;x_blue=0;
			
			// The loop index becomes norden, so the order of the adds above is the order in which
			// leeEtiquetasfromDBLocal later returns the labels.
			for (int i=0;i<incid.size();i++) {
				Incidencia inc = incid.get(i);							
				String xcolor=getNewColor();
				inc.setColor(xcolor);
				// Values are concatenated into the SQL text: the hours go through float to string
				// conversion, so 7f is written as 7.0 and 4.66f as 4.66, and text values sit
				// inside single quotes.
				FuncGeneBD.runUpDelIns(db, "insert into etiquetas(idetiqueta,descripcion,norden,horas,sumar_anterior,color) values "+"('"+inc.getEtiqueta()+"','"+inc.getDescripcion()+"',"+i+","+inc.getHoras()+","+inc.getSumar_anterior()+",'"+xcolor+"')");							
			}
		}		
	}

	/**
	 * Overwrites the color of every label with a fresh sequence, in norden order, starting from
	 * the first color, so the label at each position gets the same color a freshly seeded label at
	 * that position would get.
	 */
	public static void RellenaColorEtiqExistentes() {	
		String idetiqueta;		
		Cursor c;		
		// Only the tag is needed, as each update below targets its row by tag.
		c = db.rawQuery( "select idetiqueta from etiquetas order by norden", null);  		
		// The counter reset must come before the loop, or the colors would continue from wherever
		// an earlier call left the sequence.
		n_color=0;
		x_red=0;x_green=0;x_blue=0;
		if (c.moveToFirst()) {
			do {
				idetiqueta=c.getString(c.getColumnIndex("idetiqueta"));																											
				String xcolor=getNewColor();				
				// The update matches by tag, so rows sharing a tag all end with the color given on
				// the last visit; the tag sits inside a single-quoted literal and must not hold a
				// single quote.
				FuncGeneBD.runUpDelIns(db, "update etiquetas set color='"+xcolor+"' where idetiqueta='"+idetiqueta+"'");			
							
			} while(c.moveToNext());
		}			
		// Closed after the loop, once every row has been given its update.
		c.close();		
	}

	
	/**
	 * Color state shared by both callers; getNewColor never resets it, so each caller sets all
	 * four to 0 before its first call and successive calls continue the sequence.
	 */
	private static int n_color=0;
	private static int x_red=0;private static int x_green=0;private static int x_blue=0;	
	/**
	 * Produces the next label color by raising one channel counter per call, then turns the packed
	 * ARGB int into the string form that callers store in the char(6) color column, through
	 * FuncGeneBD.convertIntToRGB.
	 */
	private static String getNewColor() {		
		n_color++;		
					
		// Exactly one of these three tests is true per call, so the counters rise in turn.
		// Continuing the sequence: the fifth call brings blue to 20, giving (255,149,149); the
		// sixth brings red to 20, giving (149,149,149); the seventh brings green to 30, and
		// 30*15+105 is 555, which wraps to 43.
		if ((n_color%3)==0) x_red+=10;
		if ((n_color%3)==1) x_green+=10;
		if ((n_color%3)==2) x_blue+=10;
	
		// Each channel starts at 105 (0x69) and gains 150 for every 10 added to its counter, at
		// alpha 200, wrapping past 255 so that it stays within its byte. First call: n_color=1
		// raises green to 10, giving argb(200,105,255,105). The second call raises blue, giving
		// (105,255,255), the third raises red, giving (255,255,255), and the fourth gives
		// (255,149,255).
		int color=Color.argb(200, (x_red*15+105)%256, (x_green*15+105)%256, (x_blue*15+105)%256);  //Como color inicial el rgb(0x69,0x69,0x69) y para arriba
						
		// The alpha of 200 set above is part of the packed int that is handed to the conversion.
		return FuncGeneBD.convertIntToRGB(color);								
	}
			

}

/*
 * Adds or edits one note attached to a date: the "operacion" extra of the launching intent is "A"
 * for a new row, and any other value loads an existing one. onCreate fills the form from the notas
 * table, or with defaults when adding. The accept handler then checks the text, writes the row,
 * mirrors the change into the shared list from DatosCompartidos.getNotas(), and sets or clears the
 * note's alarm through FuncGeneBD. Every query goes through the shared handle DatosCompartidos.db,
 * which is reopened on create and on resume if it is null or closed.
 */
package org.normetor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.normetor.objetos.Nota;

/**
 * Returns RESULT_OK to the caller after a save, and RESULT_CANCELED when closed by the cancel
 * button or the back key.
 */
public class MantNotas extends Activity {

	NumberPicker np_dias, np_horas, np_minutos;
	CheckBox ck_avisar;
	TimePicker tp_horacita;
	ArrayAdapter<String> adapter;
	int diasTotales=0;
	ArrayList<String> turnoCompleto=new ArrayList<String>();
	Date fechaini;
	Date fechafin;
	/**
	 * Whether the alarm flag was "Y" when the note was loaded. It stays false when adding, and on
	 * save it decides whether the earlier alarm must be removed first.
	 */
	boolean aviso_antes;
	private PendingIntent pendingIntent;
 

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mant_notas);
		// The queries below need an open shared connection, so it is set up again if another part
		// of the app closed it.
		if (DatosCompartidos.db==null || !DatosCompartidos.db.isOpen()) DatosCompartidos.InitializeApp(this);
		
		Intent in=getIntent();
		// getExtras() must not be null. position is the index of this note in the cached list, and
		// fecha is the date string used for the insert and the alarm.
		final String operacion=in.getExtras().getString("operacion");
		final int xpos=in.getExtras().getInt("position");
		final int idnota=in.getExtras().getInt("idnota");
		final String fecha=in.getExtras().getString("fecha");
		
		ck_avisar = (CheckBox) findViewById(R.id.ck_avisar);
		 
		tp_horacita=(TimePicker) findViewById(R.id.hora_cita);
		tp_horacita.setIs24HourView(true);
		// The minute starts at 0. When adding, the hour is left at the picker's own default.
		tp_horacita.setCurrentMinute(new Integer(0));
		np_dias = (NumberPicker) findViewById(R.id.np_dias);
		// These ranges bound the values stored in dias_antes, horas_antes and min_antes and passed
		// to ponerAlarma.
		np_dias.setRange(0,200);
		np_horas = (NumberPicker) findViewById(R.id.np_horas);
		np_horas.setRange(0,23);
		np_minutos = (NumberPicker) findViewById(R.id.np_minutos);
		np_minutos.setRange(0,59);
		
					
		final EditText et_nota=(EditText)findViewById(R.id.Et_nota);
		
		if (operacion.equals("A")){
			et_nota.setText("");
			np_dias.setCurrent(1);
			np_horas.setCurrent(0);
			np_minutos.setCurrent(0);
			ck_avisar.setChecked(false);
		}else{
			// The map is keyed by column name. A null entry counts as an unset column and falls
			// back to the add defaults: alarm off, 1 day, 0 hours, 0 minutes.
			HashMap<String,String> result=FuncGeneBD.runSelectMultipleColumns(DatosCompartidos.db,
				"select nota,hora_cita,min_cita,aviso,dias_antes,horas_antes,min_antes  from notas where idnota="
					+ idnota);
			et_nota.setText(result.get("nota"));
			if (result.get("hora_cita")!=null)
				tp_horacita.setCurrentHour(Integer.parseInt(result.get("hora_cita")));
			if (result.get("min_cita")!=null)
				tp_horacita.setCurrentMinute(Integer.parseInt(result.get("min_cita")));
			
			if (result.get("aviso")!=null){
				ck_avisar.setChecked(result.get("aviso").equals("Y"));
				aviso_antes=result.get("aviso").equals("Y");
			}else{
				ck_avisar.setChecked(false);
				aviso_antes=false;
			}
			if (result.get("dias_antes")!=null)
				np_dias.setCurrent(Integer.parseInt(result.get("dias_antes")));
			else np_dias.setCurrent(1);
			if (result.get("horas_antes")!=null)
				np_horas.setCurrent(Integer.parseInt(result.get("horas_antes")));
			else np_horas.setCurrent(0);
			if (result.get("min_antes")!=null)
				np_minutos.setCurrent(Integer.parseInt(result.get("min_antes")));
			else np_minutos.setCurrent(0);
			
		}
		
				
		Button buttonAceptar = (Button) findViewById(R.id.ButtonAceptar);
		buttonAceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// A note whose trimmed text is empty is refused with a message, and the activity
				// stays open.
				if (operacion.equals("M")){
					if (et_nota.getText().toString().trim().equals("")){
						FuncGeneBD.ponerMensaje(MantNotas.this, getString(R.string.notas_msg_notanovacia))	;
						return;
					}
					// Apostrophes are doubled so the text stays inside its quoted SQL literal; for
					// example it's is written as 'it''s'. The row also takes the current
					// DatosCompartidos.idturno.
					FuncGeneBD.runUpDelIns(DatosCompartidos.db, "update notas set idturno=" + DatosCompartidos.idturno
							+ "," +
							"nota='" + et_nota.getText().toString().replaceAll("'", "''").trim() + "'," +
							"hora_cita=" + tp_horacita.getCurrentHour() + "," +
							"min_cita=" + tp_horacita.getCurrentMinute() + "," +
							"aviso='" + (ck_avisar.isChecked()?"Y":"N")	+ "'," +
							"dias_antes=" + np_dias.getCurrent()	+ "," +
							"horas_antes=" + np_horas.getCurrent()	+ "," +
							"min_antes=" + np_minutos.getCurrent()	+ 
							" where idnota=" + idnota
							);
					// The cached entry at xpos is kept in step with the row.
					DatosCompartidos.getNotas().get(xpos).setNota(et_nota.getText().toString().trim());
					DatosCompartidos.getNotas().get(xpos).setAviso((ck_avisar.isChecked()?"Y":"N"));
					DatosCompartidos.getNotas().get(xpos).setHora_cita(tp_horacita.getCurrentHour());
					DatosCompartidos.getNotas().get(xpos).setMin_cita(tp_horacita.getCurrentMinute());
					
					// The old alarm is cleared before any new one is set, so an edit that moves
					// the time or unticks the box leaves no alarm from the earlier values.
					if (aviso_antes) FuncGeneBD.quitarAlarma(idnota,MantNotas.this);
					
					if (ck_avisar.isChecked()){
						
						FuncGeneBD.ponerAlarma(idnota,fecha,tp_horacita.getCurrentHour(), tp_horacita.getCurrentMinute(),np_dias.mCurrent,np_horas.mCurrent,np_minutos.mCurrent,et_nota.getText().toString(),MantNotas.this);
					}					
				}
										
				
				if (operacion.equals("A")) {
					if (et_nota.getText().toString().trim().equals("")){
						FuncGeneBD.ponerMensaje(MantNotas.this, getString(R.string.notas_msg_notanovacia))	;
						return;
					}
					// The new note goes after the last one of that date. With norden 1 and 3
					// present it gets 4; with no notes, max() gives NULL, which the next line
					// turns into "1".
					String norden=FuncGeneBD.runSelect(DatosCompartidos.db,	"select max(norden)+1 from notas where fecha="+ DatabaseUtils.sqlEscapeString(fecha));
					if (norden==null) norden="1";
					FuncGeneBD.runUpDelIns(DatosCompartidos.db,
							"insert into notas(idturno,fecha,norden,nota,hora_cita,min_cita,aviso,dias_antes,horas_antes,min_antes) " +
							"values (" + DatosCompartidos.idturno + "," + DatabaseUtils.sqlEscapeString(fecha) + ","+ norden +",'" +
									et_nota.getText().toString().replaceAll("'", "''").trim() + 
									"',"+ 
									tp_horacita.getCurrentHour() + "," +
									tp_horacita.getCurrentMinute()	+ ",'" +
									(ck_avisar.isChecked()?"Y":"N") + "',"+
									np_dias.mCurrent	+ "," +
									np_horas.mCurrent	+ "," +
									np_minutos.mCurrent	+ ")"
									  );
					// The new idnota is looked up by the pair of date and norden. This must happen
					// after the insert, because both the cached Nota and the alarm need it.
					String pidnota=FuncGeneBD.runSelect(DatosCompartidos.db,	"select idnota from notas where fecha="+ DatabaseUtils.sqlEscapeString(fecha)+" and norden="+ norden);
					// The cached entry holds the text, order, flag and time, but not the alarm
					// offsets.
					DatosCompartidos.getNotas().add(new Nota(Integer.valueOf(pidnota),
											   				 et_nota.getText().toString().trim(),
											   				 Integer.valueOf(norden), (ck_avisar.isChecked()?"Y":"N"),
											   				 tp_horacita.getCurrentHour(),
											   				 tp_horacita.getCurrentMinute()
											   				 ));
					if (ck_avisar.isChecked()){
						FuncGeneBD.ponerAlarma(Integer.valueOf(pidnota),fecha,tp_horacita.getCurrentHour(), tp_horacita.getCurrentMinute(),np_dias.mCurrent,np_horas.mCurrent,np_minutos.mCurrent,et_nota.getText().toString(),MantNotas.this);
					}

				}								
				
				// Reached after either branch. An operacion that is neither "A" nor "M" closes
				// with RESULT_OK and writes nothing.
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				MantNotas.this.finish();
			}
		});

		Button buttonCancelar = (Button) findViewById(R.id.ButtonCancelar);
		buttonCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				MantNotas.this.finish();
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Same check as in onCreate, since the shared connection may have been closed while the
		// activity was in the background.
		if (DatosCompartidos.db==null || !DatosCompartidos.db.isOpen()) DatosCompartidos.InitializeApp(this);
	}
	
	@Override
	public void onBackPressed() {
		// The back key reports a cancel, just like the cancel button.
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
	}

	
	/**
	 * Sets alarms again for upcoming notes, using its own connection from TurnosSQLiteHelper
	 * instead of the shared handle, with idturno fixed to "1".
	 */
	private void ponerAlarmaCitas(){
		// Creamos una instancia del helper y obtenemos la base de
		// datos en modo lectura
		
		System.out.println("pasaaa");
		TurnosSQLiteHelper usdbh = new TurnosSQLiteHelper(this,
				"dbturnos.sqlite", null, 4);
		SQLiteDatabase db = usdbh.getReadableDatabase();
		String idturno = "1";

		Cursor c;
		try {
			// Three alternatives are compared against the current time: a later date, today with a
			// later hour, or today in the same hour with a later minute. At 14:30, a note today at
			// 14:45 matches the third and one at 14:15 matches none. Dates compare correctly as
			// yyyy-MM-dd text.
			String sql = "select idnota,fecha,nota,hora_cita,min_cita, dias_antes,horas_antes,min_antes from notas  where idturno="
					+ idturno + " and fecha > '" + FuncGeneBD.DatetoStr("yyyy-MM-dd",new Date()) + "' or (fecha='" 
					+ FuncGeneBD.DatetoStr("yyyy-MM-dd",new Date()) + "' and hora_cita>" + FuncGeneBD.DatetoStr("HH",new Date()) + ") or (fecha='" 
					+ FuncGeneBD.DatetoStr("yyyy-MM-dd",new Date()) + "' and hora_cita="+ FuncGeneBD.DatetoStr("HH",new Date()) 
					+ " and min_cita>" + FuncGeneBD.DatetoStr("mm",new Date()) + ")"
					;
			
			c = db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				// Recorremos el cursor hasta que no haya más registros
				do {
					
					System.out.println(c.getInt(c
							.getColumnIndex("idnota")));
					
					// Each row's columns are passed in the same order the accept handler uses for
					// the form's values.
					FuncGeneBD.ponerAlarma(c.getInt(c
							.getColumnIndex("idnota")), 
							c.getString(c.getColumnIndex("fecha")),
							c.getInt(c.getColumnIndex("hora_cita")),
							c.getInt(c.getColumnIndex("min_cita")), 
							c.getInt(c.getColumnIndex("dias_antes")),
							c.getInt(c.getColumnIndex("horas_antes")),
							c.getInt(c.getColumnIndex("min_antes")), 
							c.getString(c.getColumnIndex("nota")), 
							this
							);
					   
	
				} while (c.moveToNext());
			}
			c.close();
			
		} catch (Exception e) {
			// The failure is only logged. db.close() below still runs because it sits outside the
			// try.
			Log.i("Error", e.getMessage());
		}
		
		db.close();

	}
	
	


}

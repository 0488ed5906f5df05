/*
 * Checks the yearly theoretical hours and the statistics table opened from MainActivity's menu.
 * Days and changes are inserted straight into dias_turno_orig and cambiosturno. Hours typed into
 * EstadisticasAct are saved into horas_teor_anuales. calcula picks a period, presses calculate,
 * builds EstadisticasResultNew from the started intent, waits for its table and turns each row
 * into cells joined by '|'. The month and year tables are then compared with totals worked out by
 * hand from the inserted rows.
 */
package org.normetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.normetor.AppStart.sel;
import static org.normetor.AppStart.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 8: theoretical hours and the statistics table, from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class EstadisticasTest {

	/**
	 * Inserts an original shift day for the current idturno with the given label and hours.
	 */
	static void dia(String fecha, String etiq, float horas) {
		DatosCompartidos.db.execSQL("insert into dias_turno_orig(idturno,fecha,etiqueta,horas_dia) values(?,?,?,?)",
				new Object[] {DatosCompartidos.idturno, fecha, etiq, horas});
	}

	/**
	 * Inserts a change for a day. Changes to the same day are told apart by fechahoracambio, and
	 * sumar decides whether the hours add to the earlier change.
	 */
	static void cambio(String hora, String fecha, String etiq, float horas, int sumar) {
		DatosCompartidos.db.execSQL("insert into cambiosturno(idturno,fechahoracambio,fecha,etiqueta,horas_cambio,sumar_anterior) values(?,?,?,?,?,?)",
				new Object[] {DatosCompartidos.idturno, hora, fecha, etiq, horas, sumar});
	}

	/** Presses b_calcular for a period, checks the progress dialog and returns the table's rows. */
	static List<String> calcula(EstadisticasAct e, int periodo) {
		((Spinner) e.findViewById(R.id.sp_mes)).setSelection(periodo);
		// The same button serves each period, and the activity it starts is checked to be
		// EstadisticasResultNew.
		e.findViewById(R.id.b_calcular).performClick();
		Intent i = shadowOf(e).getNextStartedActivityForResult().intent;
		Activity r = Robolectric.buildActivity(EstadisticasResultNew.class, i).setup().get();
		assertEquals(EstadisticasResultNew.class.getName(), i.getComponent().getClassName());
		TableLayout t = (TableLayout) r.findViewById(R.id.tl_estadisticas);
		// The table is filled after a delay, so this waits up to 200 × 25 ms for its first row.
		for (int n = 0; n < 200 && t.getChildCount() == 0; n++) {
			AppStart.sleep(25);
			idle();
		}
		Dialog d = ShadowDialog.getLatestDialog(); // shown while it counts, gone with the table
		// The progress dialog must already be dismissed once rows are present.
		assertTrue(d instanceof ProgressDialog && !d.isShowing());
		assertEquals(r.getString(R.string.estad_calcuestad), shadowOf((ProgressDialog) d).getMessage());
		List<String> filas = new ArrayList<>();
		for (int k = 0; k < t.getChildCount(); k++) {
			TableRow f = (TableRow) t.getChildAt(k);
			String s = ((TextView) f.getChildAt(0)).getText().toString();
			for (int j = 1; j < f.getChildCount(); j++) s += "|" + ((TextView) f.getChildAt(j)).getText();
			filas.add(s);
		}
		return filas;
	}

	/** A label's row: its name, the count of days that end with it and their hours, which it returns. */
	static float fila(List<String> t, String etiq, String n, String horas) {
		// A row reads "(label) description|count|hours", for example "(D) <description>|1.0|7.0".
		String f = "(" + etiq + ") " + DatosCompartidos.getDescripIncidencia(etiq) + "|" + n + "|" + horas;
		assertTrue(t + " " + f, t.contains(f));
		return Float.parseFloat(horas);
	}

	@Test
	public void horasTeoricasYTablaDelMesYDelAnyo() {
		MainActivity main = AppStart.start(MainActivity.class);
		Date hoy = new Date();
		int mes = FuncGeneBD.GetMes(hoy);
		String m = FuncGeneBD.DatetoStr("yyyy-MM-", hoy);
		// Preconditions of other jobs: days, one in another month of the year, and their changes.
		dia(m + "10", "D", 7);
		dia(m + "11", "D", 7);
		dia(m + "12", "N", 10);
		// A day in another month of the same year counts only in the year table. It falls in
		// February when the current month is January and in January otherwise, so in March it is
		// "yyyy-01-03".
		dia(m.substring(0, 5) + (mes == 1 ? "02-03" : "01-03"), "D", 7);
		cambio("2020-01-01 10:00:00", m + "11", "E", 6, 0);
		cambio("2020-01-01 11:00:00", m + "11", "TD", 3, 1); // adds: 6 + 3
		cambio("2020-01-01 10:00:00", m + "12", "O", 0, 0); // replaces the 10 hours

		shadowOf(main).clickMenuItem(R.id.MnuEstadisticas);
		EstadisticasAct e = Robolectric.buildActivity(EstadisticasAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
		EditText et = (EditText) e.findViewById(R.id.et_teor_anuales);
		// "mil" is not a number, so saving shows the format error and leaves horas_teor_anuales
		// empty.
		et.setText("mil");
		e.findViewById(R.id.b_guardarhoras).performClick();
		assertEquals(e.getString(R.string.estad_errorformato), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("0", sel("select count(*) from horas_teor_anuales"));
		et.setText("1600");
		e.findViewById(R.id.b_guardarhoras).performClick();
		assertEquals(1600f, Float.parseFloat(sel("select horas from horas_teor_anuales where idturno=? and anyo=?",
				"" + DatosCompartidos.idturno, m.substring(0, 4))), 0);
		NumberPicker np = (NumberPicker) e.findViewById(R.id.np_anyoSelec);
		// Child 2 is the "+" button (the children are "-", the value, "+"). The next year has no
		// stored hours, so the field shows "0".
		np.getChildAt(2).performClick(); // next year: nothing stored
		assertEquals("0", et.getText().toString());
		// The "-" button returns to this year and reloads the saved 1600.
		np.getChildAt(0).performClick();
		String teor = et.getText().toString();
		assertEquals(1600f, Float.parseFloat(teor), 0);

		// Spinner position mes - 1 is the current month, and its name is the table's first row.
		List<String> t = calcula(e, mes - 1);
		assertEquals(e.getResources().getStringArray(R.array.estadmeses)[mes - 1], t.get(0));
		// the hours each day ends with: 7, 6 + 3 after the changes, and 0 that replaced 10; they add up to the total
		assertEquals(16f, fila(t, "D", "1.0", "7.0") + fila(t, "TD", "1.0", "9.0") + fila(t, "O", "1.0", "0.0"), 0);
		// The table has six rows, with the total last.
		assertEquals(6, t.size());
		assertEquals(e.getString(R.string.estad_totalhoras) + "||16.0", t.get(5));

		// Position 12 is the whole year. D now counts day 10 plus the day in the other month: 2
		// days and 7 + 7 = 14 hours. The total is 16 + 7 = 23.
		t = calcula(e, 12);
		fila(t, "D", "2.0", "14.0");
		assertEquals(8, t.size());
		assertEquals(e.getString(R.string.estad_totalhoras) + "||23.0", t.get(5));
		assertEquals(e.getString(R.string.estad_horas_teoricas) + "||" + teor, t.get(6));
		// The difference is 23 − 1600 = −1577.
		assertEquals(e.getString(R.string.estad_diferencia) + "||-1577.0", t.get(7));
		// Hours typed and not saved count in the difference as shown.
		et.setText("1500");
		t = calcula(e, 12);
		assertEquals(e.getString(R.string.estad_horas_teoricas) + "||1500", t.get(6));
		// The difference is 23 − 1500 = −1477.
		assertEquals(e.getString(R.string.estad_diferencia) + "||-1477.0", t.get(7));
	}
}

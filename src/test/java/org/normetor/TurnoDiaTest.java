package org.normetor;

import static org.junit.Assert.*;
import static org.normetor.AppStart.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Issue 3: a day's shift from a tap on the grid, its changes in the day's tabs, and Back. */
@RunWith(RobolectricTestRunner.class)
public class TurnoDiaTest {
	final String hoy = FuncGeneBD.DatetoStr("yyyy-MM-dd", new Date());
	MainActivity main;
	IntentForResult started;

	/** Opens the label picker the app started and taps the row of the label. */
	ElegirEtiqCambio pick(Activity caller, String etiq) {
		started = shadowOf(caller).getNextStartedActivityForResult();
		ElegirEtiqCambio el = Robolectric.buildActivity(ElegirEtiqCambio.class, started.intent).setup().get();
		idle();
		ListView lv = (ListView) el.findViewById(R.id.Lv_Incidencias);
		int p = 0;
		while (!((TextView) lv.getChildAt(p).findViewById(R.id.LblTurno)).getText().equals(etiq)) p++;
		lv.performItemClick(lv.getChildAt(p), p, p);
		return el;
	}

	/** Starts the app and gives today, an empty day, the shift D (7 hours) from a tap on its cell. */
	void diaConTurnoD() {
		main = AppStart.start(MainActivity.class);
		AppStart.tapDay(main, hoy);
		ElegirEtiqCambio el = pick(main, "D");
		shadowOf(main).receiveResult(started.intent, shadowOf(el).getResultCode(), shadowOf(el).getResultIntent());
	}

	/** Taps today's cell: the day's tabs, on the changes tab. */
	PestanyasAct tabs() {
		AppStart.tapDay(main, hoy);
		started = shadowOf(main).getNextStartedActivityForResult();
		PestanyasAct tabs = Robolectric.buildActivity(PestanyasAct.class, started.intent).setup().get();
		idle();
		return tabs;
	}

	/** In the changes tab, adds a change with the label and the observation, or with Back on its dialog when null. */
	void anyade(Activity cambios, String etiq, String observ) {
		cambios.findViewById(R.id.AnyadirCambio).performClick();
		ElegirEtiqCambio el = pick(cambios, etiq);
		Dialog d = ShadowDialog.getLatestDialog();
		if (observ == null) d.onBackPressed();
		else {
			((EditText) d.findViewById(R.id.Et_observacion)).setText(observ);
			d.findViewById(R.id.ButtonAceptar).performClick();
		}
		idle();
		assertTrue(el.isFinishing());
		AppStart.childResult(cambios, started.requestCode, el);
	}

	static String total(Activity cambios) {
		return ((TextView) cambios.findViewById(R.id.tvTotalHoras)).getText().toString();
	}

	/** Today's cell on the grid shows the label in the colour. */
	void celda(String etiq, int color) {
		TextView cell = (TextView) AppStart.cell(main, hoy).findViewById(R.id.grid_item_text_label);
		assertEquals(etiq, cell.getText().toString());
		assertEquals(color, cell.getCurrentTextColor());
	}

	@Test
	public void labelGivenToEmptyDayIsStoredAndShown() {
		diaConTurnoD();
		assertEquals("D|7.0", AppStart.sel("select etiqueta||'|'||horas_dia from dias_turno_orig where fecha=?", hoy));
		celda("D", main.colorEtiqSinCambioDeTurnoMesActual);
	}

	@Test
	public void changeAddedInTabIsStoredListedAndColoursTheCellAfterBack() {
		diaConTurnoD();
		DatosCompartidos.db.execSQL("insert into notas(fecha,idturno,norden,nota) values (?,1,1,?)", new Object[] {hoy, "cita"});
		PestanyasAct tabs = tabs();
		IntentForResult dia = started;
		Activity cambios = tabs.getCurrentActivity();
		assertTrue(cambios instanceof CambioTurnoAct);
		assertSame(tabs, cambios.getParent());
		anyade(cambios, "N", "cubro a Ana");

		assertEquals("N|10.0|cubro a Ana",
				AppStart.sel("select etiqueta||'|'||horas_cambio||'|'||observacion from cambiosturno where fecha=?", hoy));
		ListView lv = (ListView) cambios.findViewById(R.id.Lv_CambiosTurno);
		assertEquals(2, lv.getCount());
		View fila = lv.getChildAt(1);
		assertEquals("N", ((TextView) fila.findViewById(R.id.Etiq)).getText().toString());
		assertEquals("cubro a Ana", ((TextView) fila.findViewById(R.id.Observacion)).getText().toString());
		assertEquals(View.INVISIBLE, lv.getChildAt(0).findViewById(R.id.ButtonBorrar).getVisibility());
		assertTrue(total(cambios).endsWith("10.0"));

		cambios.onBackPressed();
		assertTrue(tabs.isFinishing());
		shadowOf(main).receiveResult(dia.intent, shadowOf((Activity) tabs).getResultCode(),
				shadowOf((Activity) tabs).getResultIntent());
		celda("N", main.colorEtiqCambioDeTurnoMesActual);
		// the cell drawn again keeps the change and the notes' dot
		GridView gv = AppStart.page(main);
		View again = gv.getAdapter().getView(AppStart.pos(main, hoy), null, gv);
		assertEquals("N", ((TextView) again.findViewById(R.id.grid_item_text_label)).getText().toString());
		assertEquals(main.colorPuntoNotas, ((TextView) again.findViewById(R.id.grid_item_text_notas)).getCurrentTextColor());
	}

	@Test
	public void totalAddsOrReplacesAndDeleteRemovesTheLastRow() {
		diaConTurnoD();
		Activity cambios = tabs().getCurrentActivity();
		ListView lv = (ListView) cambios.findViewById(R.id.Lv_CambiosTurno);
		anyade(cambios, "TD", null); // 0 hours that add to the 7 before; Back on the observation's dialog
		assertTrue(total(cambios).endsWith(" 7.0"));
		assertEquals(View.VISIBLE, lv.getChildAt(1).findViewById(R.id.imagePlus).getVisibility());
		AppStart.sleep(1100); // changes are ordered by their time, to the second
		anyade(cambios, "N", ""); // 10 hours in place of those before
		assertTrue(total(cambios).endsWith(" 10.0"));

		String[] totales = {" 7.0", " 7.0", " 0.0"};
		for (String t : totales) {
			lv.setSelection(lv.getCount() - 1); // scrolled to the last row
			idle();
			lv.getChildAt(lv.getChildCount() - 1).findViewById(R.id.ButtonBorrar).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(total(cambios).endsWith(t));
		}
		assertEquals("0", FuncGeneBD.runSelect(DatosCompartidos.db, "select count(*) from cambiosturno"));
		assertEquals("0", FuncGeneBD.runSelect(DatosCompartidos.db, "select count(*) from dias_turno_orig"));
		assertEquals(0, lv.getCount());
	}
}

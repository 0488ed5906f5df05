/*
 * Drives the label, holiday and settings screens from MainActivity's menu and checks both the
 * database and the calendar grid after returning. abre clicks a menu item and builds the activity
 * from the intent MainActivity started. vuelve presses back and hands the child's result to
 * MainActivity, which rebuilds the calendar. Cell colours are read from the ColorDrawable
 * background of ll_celda, and dialog messages come from the latest alert dialog. Data that a
 * screen needs, such as a day with a label or a pattern using a label, is inserted straight into
 * the database first.
 */
package org.normetor;

import static org.junit.Assert.*;
import static org.normetor.AppStart.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Labels, holidays and settings (issue 6), each through MainActivity's menu and back. */
@RunWith(RobolectricTestRunner.class)
public class EtiquetasFestivosAjustesTest {

	/**
	 * JUnit makes a new instance for each test, so this initializer starts the app afresh every
	 * time.
	 */
	MainActivity main = AppStart.start(MainActivity.class);
	Intent lanzado;
	/**
	 * This is the 2nd of the current month. When it is a Sunday, the next day is used instead.
	 */
	Date d2 = FuncGeneBD.CreaFecha(2, FuncGeneBD.GetMes(new Date()), FuncGeneBD.GetYear(new Date()));
	/** A weekday of this month (Sundays are red anyway). */
	Date laborable = FuncGeneBD.DiaSemana(d2) == 1 ? FuncGeneBD.DateAdd(d2, 1) : d2;
	/**
	 * The chosen weekday as yyyy-MM-dd, the form used in SQL and by AppStart.cell.
	 */
	String dia = FuncGeneBD.DatetoStr("yyyy-MM-dd", laborable);

	/** Opens the menu item's screen as MainActivity started it. */
	<T extends Activity> T abre(int menu, Class<T> cls) {
		shadowOf(main).clickMenuItem(menu);
		// The intent is kept so vuelve can return the result against the same request.
		lanzado = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(cls, lanzado).setup().get();
	}

	/** Presses back on the child and hands its result to MainActivity. */
	void vuelve(Activity child) {
		child.onBackPressed();
		shadowOf(main).receiveResult(lanzado, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/**
	 * A down and an up at the same point make a tap. Both times and the meta state are 0.
	 */
	static void toque(View v, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	static String mensaje() {
		// Only meaningful once a dialog has been shown, since it reads the most recent alert.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Taps a setting's row; a list setting's dialog then gets the given choice. */
	static void ajuste(PreferenceActivity a, String key, int choice) {
		PreferenceScreen ps = a.getPreferenceScreen();
		for (int p = 0; p < ps.getPreferenceCount(); p++)
			if (ps.getPreference(p).getKey().equals(key)) ps.onItemClick(a.getListView(), null, p, p);
		idle();
		// A negative choice means the setting shows no list dialog, as with the checkbox that a
		// tap simply toggles.
		if (choice >= 0) ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, choice, choice);
		idle();
	}

	View celda(int p) {
		// This is an index among the laid-out children. It matches the cell position only while
		// the first visible position is 0.
		return AppStart.page(main).getChildAt(p);
	}

	static int fondo(View cell) {
		return ((ColorDrawable) cell.findViewById(R.id.ll_celda).getBackground()).getColor();
	}

	static View fila(Activity a, int id, int p) {
		ListView lv = (ListView) a.findViewById(id);
		// Builds a fresh row view from the adapter rather than reading the one shown on screen.
		return lv.getAdapter().getView(p, null, lv);
	}

	static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Picks a colour in the label dialog's picker: the hue at that height, full saturation and value. */
	static void color(Dialog d, float altura) {
		d.findViewById(R.id.ButtonColor).performClick();
		idle();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
		View sv = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
		toque(hue, 1, hue.getMeasuredHeight() * altura);
		toque(sv, sv.getMeasuredWidth(), 0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void etiquetaConColorSeVeEnLaListaYConFondo3EnLaCelda() {
		// The day gets label X before any label X exists.
		DatosCompartidos.db.execSQL("insert into dias_turno_orig(idturno,fecha,etiqueta) values (1,?,'X')", new Object[] {dia});
		PantallaAjustes aj = abre(R.id.MnuAjustes, PantallaAjustes.class);
		// List choice 2 gives DatosCompartidos.background 3. With that setting, the cell of the
		// unknown label X is white.
		ajuste(aj, "background", 2);
		vuelve(aj);
		assertEquals(3, DatosCompartidos.background);
		assertEquals(Color.WHITE, fondo(AppStart.cell(main, dia)));

		MantEtiquetasAct et = abre(R.id.MnuEtiquetas, MantEtiquetasAct.class);
		et.findViewById(R.id.ButtonAnyadeEtiq).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_Etiqxx)).setText(DatosCompartidos.getIncidencias().get(0).getEtiqueta());
		((EditText) d.findViewById(R.id.et_DescripEtiq)).setText("Extra");
		((EditText) d.findViewById(R.id.et_horas)).setText("5,5");
		// The first existing label is reused here, so the "already defined" message comes up.
		d.findViewById(R.id.ButtonAceptar).performClick();
		assertEquals(et.getString(R.string.mantetiq_msg_etiqdefinida), mensaje());
		((EditText) d.findViewById(R.id.et_Etiqxx)).setText("X");
		d.findViewById(R.id.ButtonAceptar).performClick();
		// With a new label, the hours "5,5" are then rejected with the format message. The
		// duplicate check came first, since "5,5" was already there.
		assertEquals(et.getString(R.string.mantetiq_msg_errorformato), mensaje());
		((EditText) d.findViewById(R.id.et_horas)).setText("5");
		color(d, 1 / 2f); // cyan
		d.findViewById(R.id.ButtonAceptar).performClick();

		// The colour is stored as six hex digits without '#'.
		assertEquals("00FFFF", FuncGeneBD.runSelect(DatosCompartidos.db, "select color from etiquetas where idetiqueta='X'"));
		// The new label is the last one, so its row is the last in the list.
		int n = DatosCompartidos.getIncidencias().size() - 1;
		View row = fila(et, R.id.Lv_incidencias, n);
		assertEquals("X", texto(row, R.id.Etiq));
		assertEquals("Extra", texto(row, R.id.DescripEtiq));

		((ListView) et.findViewById(R.id.Lv_incidencias)).performItemClick(row, n, n);
		d = ShadowDialog.getLatestDialog();
		assertEquals("X", texto(d.findViewById(android.R.id.content), R.id.tv_Etiq));
		color(d, 1 / 3f); // blue
		d.findViewById(R.id.ButtonAceptar).performClick();
		vuelve(et);
		View cell = AppStart.cell(main, dia);
		assertEquals("X", texto(cell, R.id.grid_item_text_label));
		// Back on the calendar, the cell shows X with its new colour as the background.
		assertEquals(Color.BLUE, fondo(cell));
	}

	@Test
	public void etiquetaUsadaNoSeBorraLaLibreSiYSeReordenan() {
		String usada = DatosCompartidos.getIncidencias().get(0).getEtiqueta();
		String enPatron = DatosCompartidos.getIncidencias().get(1).getEtiqueta();
		// The first label is used by a day, and the second appears inside a weekly pattern string.
		// Each must block its own deletion.
		DatosCompartidos.db.execSQL("insert into dias_turno_orig(idturno,fecha,etiqueta) values (1,?,?)", new Object[] {dia, usada});
		DatosCompartidos.db.execSQL("insert into ciclos(idturno,nsemana,turnos_semana) values (1,1,?)", new Object[] {"x " + enPatron + " y"});
		MantEtiquetasAct et = abre(R.id.MnuEtiquetas, MantEtiquetasAct.class);

		// A used label is refused with a message and no confirmation.
		fila(et, R.id.Lv_incidencias, 0).findViewById(R.id.ButtonBorrar).performClick();
		assertEquals(et.getString(R.string.mantetiq_msg_etiqusada), mensaje());
		fila(et, R.id.Lv_incidencias, 1).findViewById(R.id.ButtonBorrar).performClick();
		assertEquals(et.getString(R.string.mantetiq_msg_etiqusadaenpatron), mensaje());
		int n = DatosCompartidos.getIncidencias().size();
		String libre = DatosCompartidos.getIncidencias().get(n - 1).getEtiqueta();
		// The last label is unused, so deleting it asks for confirmation and the positive button
		// removes it.
		fila(et, R.id.Lv_incidencias, n - 1).findViewById(R.id.ButtonBorrar).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1", AppStart.sel("select count(*) from etiquetas where idetiqueta=?", usada));
		assertEquals("0", AppStart.sel("select count(*) from etiquetas where idetiqueta=?", libre));
		assertEquals(n - 1, ((ListView) et.findViewById(R.id.Lv_incidencias)).getAdapter().getCount());

		// Moving row 0 down puts the pattern's label first, both in the list and in norden order.
		fila(et, R.id.Lv_incidencias, 0).findViewById(R.id.ButtonBajar).performClick();
		assertEquals(enPatron, texto(fila(et, R.id.Lv_incidencias, 0), R.id.Etiq));
		assertEquals(enPatron, FuncGeneBD.runSelect(DatosCompartidos.db, "select idetiqueta from etiquetas order by norden"));
	}

	@Test
	public void festivoAnyadidoSeVeEnLaListaYEnRojo() {
		IntrFestivosAct f = abre(R.id.MnuIntrFestivos, IntrFestivosAct.class);
		((DatePicker) f.findViewById(R.id.fechafestivo)).updateDate(FuncGeneBD.GetYear(laborable), FuncGeneBD.GetMes(laborable) - 1, FuncGeneBD.GetDay(laborable));
		f.findViewById(R.id.ButtonAnyadeFestivo).performClick();
		// Pressing twice still stores one row, so the same date is not added twice.
		f.findViewById(R.id.ButtonAnyadeFestivo).performClick();
		assertEquals("1", FuncGeneBD.runSelect(DatosCompartidos.db, "select count(*) from festivos"));
		assertEquals(1, ((ListView) f.findViewById(R.id.Lv_Festivos)).getAdapter().getCount());
		assertEquals(FuncGeneBD.DatetoStr(DatosCompartidos.formatDate, laborable), texto(fila(f, R.id.Lv_Festivos, 0), R.id.FechaFestivo));
		// MainActivity has not been refreshed yet, so the day only turns red after vuelve.
		assertNotEquals(Color.RED, fondo(AppStart.cell(main, dia)));
		vuelve(f);
		assertEquals(Color.RED, fondo(AppStart.cell(main, dia)));

		f = abre(R.id.MnuIntrFestivos, IntrFestivosAct.class);
		// Deleting a holiday asks for no confirmation, and the row is gone at once.
		fila(f, R.id.Lv_Festivos, 0).findViewById(R.id.ButtonBorrarFest).performClick();
		assertEquals("0", FuncGeneBD.runSelect(DatosCompartidos.db, "select count(*) from festivos"));
	}

	@Test
	public void ajustesReconstruyenElCalendario() {
		assertEquals(1, DatosCompartidos.firstdayofweek); // en-US starts on Sunday
		// With Sunday first, cell 0 is a Sunday ("D"). Cell 7, a week later, is another Sunday and
		// shows red.
		assertEquals("D", texto(celda(0), R.id.grid_item_text_diasem));
		assertEquals(Color.RED, fondo(celda(7)));
		PantallaAjustes aj = abre(R.id.MnuAjustes, PantallaAjustes.class);
		// Choice 1 of firstday makes Monday the first day (value 2), and tapping showfest switches
		// it off.
		ajuste(aj, "firstday", 1);
		ajuste(aj, "showfest", -1);
		vuelve(aj);

		assertEquals(2, DatosCompartidos.firstdayofweek);
		assertEquals("L", texto(celda(0), R.id.grid_item_text_diasem));
		// The current month's first cell now falls on a Monday (DiaSemana 2).
		assertEquals(2, FuncGeneBD.DiaSemana(main.CasillasTodosMeses.get(main.getClaveAnyoMes(FuncGeneBD.GetYear(d2), FuncGeneBD.GetMes(d2)))[0].getFecha()));
		assertNotEquals(Color.RED, fondo(celda(13))); // a Sunday, with showfest off
	}
}

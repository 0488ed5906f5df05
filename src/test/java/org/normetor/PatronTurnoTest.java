/*
 * Robolectric tests for the shift pattern screen (CreaPatron), shift generation (GeneraTurno),
 * range deletion (BorraTurno) and month navigation in MainActivity through IrAFecha, the Today
 * item and a swipe of the pager. Each test starts from a fresh MainActivity in setUp. It opens
 * other screens through the menu with abre and returns their results to MainActivity with vuelve
 * or devuelve, so the calendar redraws. patron presses label buttons whose view ids are the digits
 * of its strings, so digit b stands for etiq(b). Generation ends by showing a message, and espera
 * polls for that message before the database is checked.
 */
package org.normetor;

import static org.junit.Assert.*;
import static org.normetor.AppStart.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import org.normetor.objetos.Incidencia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 5: the shift pattern, generating and deleting shifts, and moving through the months. */
@RunWith(RobolectricTestRunner.class)
public class PatronTurnoTest {

	MainActivity main;
	Date ini; // first day of the current month

	@Before
	public void setUp() {
		main = AppStart.start(MainActivity.class);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		// ini keeps the current time of day; only its date is used, through dia and DateAdd.
		ini = c.getTime();
	}

	/**
	 * Date n days after d as yyyy-MM-dd; dia(ini, 27) is the 28th of the month.
	 */
	static String dia(Date d, int n) { return FuncGeneBD.DatetoStr("yyyy-MM-dd", FuncGeneBD.DateAdd(d, n)); }

	static String sql(String q) { return FuncGeneBD.runSelect(DatosCompartidos.db, q); }

	/**
	 * Idles first, so a dialog posted by the last click has been shown before it is read.
	 */
	static AlertDialog dialogo() { idle(); return ShadowAlertDialog.getLatestAlertDialog(); }

	static String mensaje(AlertDialog d) { return shadowOf(d).getMessage().toString(); }

	/** Opens a screen from MainActivity's menu. */
	<T extends Activity> T abre(int menu, Class<T> cls) {
		shadowOf(main).clickMenuItem(menu);
		Intent i = shadowOf(main).peekNextStartedActivity();
		// Fails early if the menu item started a screen other than the one expected.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Back on a screen started for a result, and the result handed to MainActivity. */
	void vuelve(Activity a) {
		a.onBackPressed();
		devuelve(a);
	}

	void devuelve(Activity a) {
		// Hands the child's result code and data to MainActivity with the intent of its
		// start-for-result request, then idles so the calendar redraws.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
				shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		idle();
	}

	/** The label the calendar shows on a day of the current page. */
	String celda(String fecha) {
		GridView gv = AppStart.page(main);
		// Builds the cell from the adapter at the day's position rather than reading a child
		// already laid out in the grid.
		return ((TextView) gv.getAdapter().getView(AppStart.pos(main, fecha), null, gv)
				.findViewById(R.id.grid_item_text_label)).getText().toString();
	}

	/** Builds a pattern through CreaPatron: a string of label-button numbers per week. */
	CreaPatron patron(String... semanas) {
		CreaPatron cp = abre(R.id.MnuCreaPatron, CreaPatron.class);
		ListView lv = (ListView) cp.findViewById(R.id.Lv_Semanas);
		for (int s = 0; s < semanas.length; s++) {
			// Each week after the first adds a row with Bmas and selects it by its radio button,
			// so that week receives the following button presses.
			if (s > 0) {
				cp.findViewById(R.id.Bmas).performClick();
				idle();
				lv.getChildAt(s).findViewById(R.id.idradiobutton).performClick();
			}
			// Each digit is used directly as a view id: '0' presses the view with id 0, '3' the
			// one with id 3.
			for (char b : semanas[s].toCharArray()) cp.findViewById(b - '0').performClick();
			idle();
		}
		return cp;
	}

	/**
	 * Label at position b of the incidences, which is what button b puts into the pattern, as the
	 * saved weeks below confirm.
	 */
	static String etiq(int b) { return DatosCompartidos.getIncidencias().get(b).getEtiqueta(); }

	@Test
	public void patronSeGuardaYSeReabre() {
		CreaPatron cp = patron("0120334", "1");
		// Leaving with unsaved changes asks first, and the negative answer keeps the screen open.
		cp.onBackPressed();
		AlertDialog d = dialogo();
		assertEquals(cp.getString(R.string.creapatron_msg_salirsinguardar), mensaje(d));
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(cp.isFinishing());
		// an unfinished week before the last is refused
		ListView lv = (ListView) cp.findViewById(R.id.Lv_Semanas);
		// Removes the last day of week 0, leaving it six days long while week 1 follows it.
		lv.getChildAt(0).findViewById(R.id.ButtonBorrarUltimo).performClick();
		cp.findViewById(R.id.ButtonGuardar).performClick();
		assertEquals(cp.getString(R.string.creapatron_msg_anteriores7dias), mensaje(dialogo()));
		// The refused save writes nothing to ciclos.
		assertEquals("0", sql("select count(*) from ciclos"));
		lv.getChildAt(0).findViewById(R.id.idradiobutton).performClick();
		// Reselecting week 0 and pressing button 3 gives it back a seventh day, so it now reads
		// 0120333.
		cp.findViewById(3).performClick();
		cp.findViewById(R.id.ButtonGuardar).performClick();
		assertTrue(cp.isFinishing());
		// turnos_semana stores each label followed by one space.
		String s1 = etiq(0) + " " + etiq(1) + " " + etiq(2) + " " + etiq(0) + " " + etiq(3) + " " + etiq(3) + " " + etiq(3) + " ";
		assertEquals(s1, sql("select turnos_semana from ciclos where nsemana=0"));
		// An unfinished last week is accepted and saved with only its one label.
		assertEquals(etiq(1) + " ", sql("select turnos_semana from ciclos where nsemana=1"));

		cp = abre(R.id.MnuCreaPatron, CreaPatron.class);
		idle();
		lv = (ListView) cp.findViewById(R.id.Lv_Semanas);
		assertEquals(2, lv.getAdapter().getCount());
		View fila = lv.getChildAt(1);
		// Rows are numbered from Sem01, so the second row reads Sem02.
		assertEquals("Sem02:", ((TextView) fila.findViewById(R.id.norden)).getText().toString());
		GridView gv = (GridView) fila.findViewById(R.id.gv_semana);
		assertEquals(etiq(1), ((TextView) gv.getChildAt(0)).getText().toString());
		// A day not yet set in a week shows a single space.
		assertEquals(" ", ((TextView) gv.getChildAt(1)).getText().toString());
	}

	static void fija(Activity a, int id, Date d) {
		((DatePicker) a.findViewById(id)).updateDate(FuncGeneBD.GetYear(d), FuncGeneBD.GetMes(d) - 1, FuncGeneBD.GetDay(d));
	}

	/** Opens GeneraTurno, sets the start day and presses "+" on the cycles; returns the screen. */
	GeneraTurno genera(Date desde, int mas) {
		GeneraTurno g = abre(R.id.MnuGeneraTurno, GeneraTurno.class);
		fija(g, R.id.fechaini, desde);
		// NumberPicker here is the class of this package, not android.widget's; child 2 is pressed
		// as its increase button.
		NumberPicker np = (NumberPicker) g.findViewById(R.id.nciclos);
		for (int k = 0; k < mas; k++) np.getChildAt(2).performClick();
		g.findViewById(R.id.ButtonGenerar).performClick();
		return g;
	}

	/** Idles until the generation task has ended with its message. */
	static void espera(GeneraTurno g) {
		String fin = g.getString(R.string.generaturno_turno_generado);
		// Polls up to 400 times at 25 ms, about 10 seconds, idling each time through dialogo; the
		// assertion after it makes a timeout fail with the last message seen.
		for (int n = 0; n < 400 && !fin.equals(mensaje(dialogo())); n++) AppStart.sleep(25);
		assertEquals(fin, mensaje(dialogo()));
	}

	/** A shift change and a note on a day (made on other screens). */
	static void marca(String fecha) {
		// Adds one change row and one note row for the day straight into the database.
		DatosCompartidos.db.execSQL("insert into cambiosturno(idturno,fecha,etiqueta) values(?,?,'X')", new Object[] {DatosCompartidos.idturno, fecha});
		DatosCompartidos.db.execSQL("insert into notas(idturno,fecha,norden,nota) values(?,?,1,'n')", new Object[] {DatosCompartidos.idturno, fecha});
	}

	/** A two-week pattern generated once from the 1st, with changes and notes on days 3 and 10. */
	void unCicloConMarcas() {
		patron("0120334", "3321001").findViewById(R.id.ButtonGuardar).performClick();
		espera(genera(ini, 0));
		marca(dia(ini, 3));
		marca(dia(ini, 10));
	}

	/**
	 * The two counts are concatenated: 3 changes and 3 notes give "33".
	 */
	static String marcas() { return sql("select count(*) from cambiosturno") + sql("select count(*) from notas"); }

	@Test
	public void generaDosCiclosYSeVenEnElCalendario() {
		patron("0120334", "3321001").findViewById(R.id.ButtonGuardar).performClick();
		GeneraTurno g = genera(ini, 1);
		// With one press of +, two 14-day cycles are generated and the end shown is ini plus 28
		// days.
		assertEquals(FuncGeneBD.DatetoStr(DatosCompartidos.formatDate, FuncGeneBD.DateAdd(ini, 28)),
				((TextView) g.findViewById(R.id.fechafin)).getText().toString());
		espera(g);
		assertEquals("28", sql("select count(*) from dias_turno_orig"));
		// The two weeks joined together; day d takes the digit at d % 14.
		String p = "01203343321001";
		for (int d = 0; d < 28; d++) {
			Incidencia e = DatosCompartidos.getIncidencias().get(p.charAt(d % 14) - '0');
			// Each day stores the label and the hours of its incidence.
			assertEquals(e.getEtiqueta() + "/" + e.getHoras(), sql("select etiqueta||'/'||horas_dia from dias_turno_orig where fecha='" + dia(ini, d) + "'"));
		}
		vuelve(g);
		// Back on MainActivity, days 0, 2 and 27 show the labels of digits 0, 2 and 1, since 27 %
		// 14 is 13.
		assertEquals(etiq(0), celda(dia(ini, 0)));
		assertEquals(etiq(2), celda(dia(ini, 2)));
		assertEquals(etiq(1), celda(dia(ini, 27)));
	}

	@Test
	public void solapeConConfirmacionYTopeDe730Dias() {
		unCicloConMarcas();
		// Day 0 also gets a change and a note, which makes three of each.
		marca(dia(ini, 0));
		// a range that ends on the day before the first generated day asks nothing and keeps that day
		espera(genera(FuncGeneBD.DateAdd(ini, -14), 0));
		// The 14 days from ini-14 stop at ini-1, so the table grows from 14 to 28 rows and no mark
		// is lost.
		assertEquals("28", sql("select count(*) from dias_turno_orig"));
		assertEquals("33", marcas());
		// it starts after the last generated day; a range that ends on day 0 overlaps
		GeneraTurno g = abre(R.id.MnuGeneraTurno, GeneraTurno.class);
		// GeneraTurno proposes ini+14, the day after the last generated day, as its start.
		assertEquals(FuncGeneBD.GetDay(FuncGeneBD.DateAdd(ini, 14)), ((DatePicker) g.findViewById(R.id.fechaini)).getDayOfMonth());
		// Starting at ini-13, the 14 days reach ini, which already holds a shift, so a
		// confirmation is asked.
		g = genera(FuncGeneBD.DateAdd(ini, -13), 0);
		AlertDialog d = dialogo();
		assertEquals(g.getString(R.string.generaturno_msg_borramos), mensaje(d));
		// Answering no generates nothing and leaves the marks alone.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(g.getString(R.string.generaturno_turnonogenerado), mensaje(dialogo()));
		assertEquals("33", marcas());
		g.findViewById(R.id.ButtonGenerar).performClick();
		// Answering yes rewrites ini-13 to ini, still 28 rows; ini is position 13, so it now holds
		// etiq(1).
		dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		espera(g);
		assertEquals("28", sql("select count(*) from dias_turno_orig"));
		assertEquals(etiq(1), sql("select etiqueta from dias_turno_orig where fecha='" + dia(ini, 0) + "'"));
		// Day 0 is the only marked day in the rewritten range, and its change and note are
		// deleted, leaving 2 and 2.
		assertEquals("22", marcas());
		// 53 cycles of 14 days are 742 days
		g = genera(ini, 52);
		assertEquals(g.getString(R.string.generaturno_msg_nomas2anyos), mensaje(dialogo()));
		assertEquals("28", sql("select count(*) from dias_turno_orig"));
	}

	@Test
	public void sinPatronOEtiquetaBorradaTermina() {
		// With no pattern saved, the screen says so on opening and finishes after OK.
		GeneraTurno g = abre(R.id.MnuGeneraTurno, GeneraTurno.class);
		AlertDialog d = dialogo();
		assertEquals(g.getString(R.string.generaturno_nopatron), mensaje(d));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(g.isFinishing());
		patron("01").findViewById(R.id.ButtonGuardar).performClick();
		// Deleting the label of button 1 and reloading the label list leaves the saved pattern
		// pointing at a label that no longer exists.
		DatosCompartidos.db.execSQL("delete from etiquetas where idetiqueta=?", new Object[] {etiq(1)});
		// e is read before the reload, while etiq(1) is still the deleted label.
		String e = etiq(1);
		DatosCompartidos.leeEtiquetasfromDBLocal();
		g = abre(R.id.MnuGeneraTurno, GeneraTurno.class);
		// The message names the missing label.
		assertEquals(g.getString(R.string.generaturno_msg_etiqnodefinida, e), mensaje(dialogo()));
	}

	@Test
	public void borraUnRango() {
		unCicloConMarcas();
		BorraTurno b = abre(R.id.MnuBorraTurno, BorraTurno.class);
		fija(b, R.id.fechaini, FuncGeneBD.DateAdd(ini, 2));
		// The range is days 2 to 5 inclusive.
		fija(b, R.id.fechafin, FuncGeneBD.DateAdd(ini, 5));
		b.findViewById(R.id.ButtonBorrar).performClick();
		AlertDialog d = dialogo();
		assertEquals(b.getString(R.string.borraturno_msg_borramos), mensaje(d));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(b.getString(R.string.borraturno_turnoborrado), mensaje(dialogo()));
		// The 14 generated rows minus the 4 deleted leave 10.
		assertEquals("10", sql("select count(*) from dias_turno_orig"));
		assertEquals("0", sql("select count(*) from dias_turno_orig where fecha between '" + dia(ini, 2) + "' and '" + dia(ini, 5) + "'"));
		// The marks on day 3 go with the range, leaving one change and one note on day 10.
		assertEquals("11", marcas());
		vuelve(b);
		assertEquals(etiq(1), celda(dia(ini, 1)));
		assertEquals("", celda(dia(ini, 3)).trim());
		// Day 1 (digit 1) and day 6 (digit 4) keep their labels, while day 3's cell is blank.
		assertEquals(etiq(4), celda(dia(ini, 6)));
	}

	/** The month in the action bar, and that of the pager's page. */
	String mes() {
		MainActivity.CeldaGridAdapter a = (MainActivity.CeldaGridAdapter) AppStart.page(main).getAdapter();
		String s = ((TextView) main.findViewById(R.id.mesActual)).getText() + " " + ((TextView) main.findViewById(R.id.anyoActual)).getText();
		// Also checks that the month shown agrees with the current page's adapter, whose nmes
		// counts from 1.
		assertEquals(s, nombre(a.nmes - 1, a.anyo));
		return s;
	}

	/**
	 * mes counts from 0 as an index into the meses array.
	 */
	String nombre(int mes, int anyo) { return main.getResources().getStringArray(R.array.meses)[mes] + " " + anyo; }

	@Test
	public void irAUnMesVolverAHoyYDeslizar() {
		String hoy = mes();
		IrAFecha f = abre(R.id.MnuIrAFecha, IrAFecha.class);
		((NumberPicker) f.findViewById(R.id.irmes)).getChildAt(0).performClick();
		((NumberPicker) f.findViewById(R.id.iranyo)).getChildAt(2).performClick();
		f.findViewById(R.id.ButtonIrAFecha).performClick();
		assertTrue(f.isFinishing());
		devuelve(f);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		c.add(Calendar.YEAR, 1);
		// In January of year Y, the picker lands on December of Y+1 while the Calendar steps give
		// December of Y, hence the extra year.
		if (c.get(Calendar.MONTH) == Calendar.DECEMBER) c.add(Calendar.YEAR, 1); // "-" on January wraps to December of the same year
		assertEquals(nombre(c.get(Calendar.MONTH), c.get(Calendar.YEAR)), mes());
		// The Today item brings the pager back to the month it opened on.
		shadowOf(main).clickMenuItem(R.id.MnuHoy);
		idle();
		assertEquals(hoy, mes());
		// a swipe to the left shows the next month
		ViewPager vp = (ViewPager) main.findViewById(R.id.viewPager);
		int w = vp.getWidth(), y = vp.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// A drag from near the right edge across five sixths of the width in 60 ms, sent as a down
		// event, five moves and an up event.
		vp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, y, 0));
		for (int k = 1; k <= 5; k++) vp.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, MotionEvent.ACTION_MOVE, w - 10 - k * w / 6, y, 0));
		vp.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w - 10 - 5 * w / 6, y, 0));
		// Idles and sleeps for about a second in all so the pager's scroll can settle on the new
		// page.
		for (int n = 0; n < 50; n++) { idle(); AppStart.sleep(20); }
		c = Calendar.getInstance();
		c.add(Calendar.MONTH, 1);
		assertEquals(nombre(c.get(Calendar.MONTH), c.get(Calendar.YEAR)), mes());
	}
}

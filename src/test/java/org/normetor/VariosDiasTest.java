package org.normetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.normetor.AppStart.sel;
import static org.normetor.AppStart.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 7: adding and deleting shifts on many days at once, from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VariosDiasTest {

	final String mes = FuncGeneBD.DatetoStr("yyyy-MM-", new Date());
	Intent pedido;

	/** Opens a screen from MainActivity's menu as the user would. */
	<T extends Activity> T abre(MainActivity main, int menu, Class<T> cls) {
		shadowOf(main).clickMenuItem(menu);
		pedido = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), pedido.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, pedido).setup().get();
		idle();
		return a;
	}

	/** Presses a button (or Back when boton is 0) and hands the result back to MainActivity. */
	int cierra(MainActivity main, Activity a, int boton) {
		if (boton == 0) a.onBackPressed(); else a.findViewById(boton).performClick();
		assertTrue(a.isFinishing());
		int rc = shadowOf(a).getResultCode();
		shadowOf(main).receiveResult(pedido, rc, shadowOf(a).getResultIntent());
		idle();
		return rc;
	}

	/** The grid of the page k pages after the screen's shown one. */
	static GridView page(Activity a, int k) throws Exception {
		ViewPager vp = (ViewPager) a.findViewById(R.id.viewPager);
		GridView g = null;
		for (int i = 0; g == null; i++) {
			g = (GridView) ((ViewGroup) vp.getChildAt(i)).getChildAt(0);
			Object ad = g.getAdapter();
			if (ad.getClass().getField("positionPage").getInt(ad) != vp.getCurrentItem() + k) g = null;
		}
		return g;
	}

	/** The day of the month that cell p of the grid shows, laid out or not. */
	static String day(GridView g, int p) {
		return ((TextView) g.getAdapter().getView(p, null, g).findViewById(R.id.grid_item_text_diames)).getText().toString();
	}

	/** Taps day d of the current month on the screen's shown page; returns the cell's label. */
	static TextView tap(Activity a, int d) throws Exception {
		GridView g = page(a, 0);
		int p = 0;
		while (!day(g, p).equals("1")) p++;
		return tapCell(g, p + d - 1);
	}

	/** Taps cell p of the grid, which must be laid out; returns its label. */
	static TextView tapCell(GridView g, int p) {
		View v = g.getChildAt(p - g.getFirstVisiblePosition());
		g.performItemClick(v, p, p);
		return (TextView) v.findViewById(R.id.grid_item_text_label);
	}

	@Test
	public void anyadeVariosGuardaDiasYCambios() throws Exception {
		MainActivity main = AppStart.start(MainActivity.class);
		// Day 10 gets a shift through the same screen, with the first label (selected at start).
		AnyadeVariosAct a = abre(main, R.id.MnuAnyadeVarios, AnyadeVariosAct.class);
		LinearLayout etiq = (LinearLayout) a.findViewById(R.id.ll_Etiq);
		String primera = ((Button) etiq.getChildAt(0)).getText().toString();
		tap(a, 10);
		assertEquals(Activity.RESULT_OK, cierra(main, a, R.id.Baceptar));

		a = abre(main, R.id.MnuAnyadeVarios, AnyadeVariosAct.class);
		etiq = (LinearLayout) a.findViewById(R.id.ll_Etiq);
		Button b = (Button) etiq.getChildAt(1);
		b.performClick();
		String e = b.getText().toString();
		for (int d : new int[] {10, 11, 12, 13}) assertEquals(e, tap(a, d).getText().toString());
		assertEquals(" ", tap(a, 13).getText().toString()); // a second tap unmarks
		assertEquals(Activity.RESULT_OK, cierra(main, a, R.id.Baceptar));

		assertEquals("3", sel("select count(*) from dias_turno_orig"));
		assertEquals(primera, sel("select etiqueta from dias_turno_orig where fecha=?", mes + "10"));
		assertEquals(e + e, sel("select group_concat(etiqueta,'') from dias_turno_orig where fecha in (?,?)", mes + "11", mes + "12"));
		assertEquals(sel("select horas||' '||sumar_anterior from etiquetas where idetiqueta=?", e),
				sel("select horas_cambio||' '||sumar_anterior from cambiosturno where fecha=?", mes + "10"));
		assertEquals("1", sel("select count(*) from cambiosturno"));
		String grid = AppStart.grid(main);
		for (int d : new int[] {10, 11, 12}) assertTrue(grid, grid.contains(String.format("%2s %-3s", d, e)));

		// Cancel stores nothing.
		a = abre(main, R.id.MnuAnyadeVarios, AnyadeVariosAct.class);
		tap(a, 14);
		assertEquals(Activity.RESULT_CANCELED, cierra(main, a, R.id.Bcancelar));
		assertEquals("3", sel("select count(*) from dias_turno_orig"));
	}

	@Test
	public void borraVariosQuitaElUltimoCambioOElDia() throws Exception {
		MainActivity main = AppStart.start(MainActivity.class);
		// Preconditions of other jobs: day 10 with two changes, day 11 with none.
		for (String[] r : new String[][] {{"10", "M"}, {"11", "T"}})
			DatosCompartidos.db.execSQL("insert into dias_turno_orig(idturno,fecha,etiqueta,horas_dia) values(?,?,?,7)",
					new Object[] {DatosCompartidos.idturno, mes + r[0], r[1]});
		for (String[] r : new String[][] {{"2020-01-01 10:00:00", "N"}, {"2020-01-02 10:00:00", "L"}})
			DatosCompartidos.db.execSQL("insert into cambiosturno(idturno,fechahoracambio,fecha,etiqueta,horas_cambio,sumar_anterior) values(?,?,?,?,0,0)",
					new Object[] {DatosCompartidos.idturno, r[0], mes + "10", r[1]});

		// Back deletes nothing.
		BorraVariosAct b = abre(main, R.id.MnuBorraVarios, BorraVariosAct.class);
		tap(b, 10);
		assertEquals(Activity.RESULT_CANCELED, cierra(main, b, 0));
		assertEquals("2 2", sel("select (select count(*) from dias_turno_orig)||' '||(select count(*) from cambiosturno)"));

		b = abre(main, R.id.MnuBorraVarios, BorraVariosAct.class);
		assertEquals("N", tap(b, 10).getText().toString()); // the label it will have
		assertEquals("L", tap(b, 10).getText().toString()); // unmarked
		tap(b, 10);
		assertEquals(" ", tap(b, 11).getText().toString());
		assertEquals(Activity.RESULT_OK, cierra(main, b, R.id.Baceptar));

		assertEquals("N", sel("select group_concat(etiqueta) from cambiosturno"));
		assertEquals("M", sel("select group_concat(etiqueta) from dias_turno_orig"));
		String grid = AppStart.grid(main);
		assertTrue(grid, grid.contains("10 N  ") && grid.contains("11    "));
	}

	@Test
	@Config(qualifiers = "land")
	@SuppressWarnings("unchecked")
	public void variosDiasConCeldasSinDibujarYLaRejillaDesplazada() throws Exception {
		MainActivity main = AppStart.start(MainActivity.class);
		for (String[] r : new String[][] {{"13", "T"}, {"20", "M"}})
			DatosCompartidos.db.execSQL("insert into dias_turno_orig(idturno,fecha,etiqueta,horas_dia) values(?,?,?,7)",
					new Object[] {DatosCompartidos.idturno, mes + r[0], r[1]});
		Object[][] pantallas = {{R.id.MnuAnyadeVarios, AnyadeVariosAct.class}, {R.id.MnuBorraVarios, BorraVariosAct.class}};
		for (Object[] s : pantallas) {
			Activity a = abre(main, (Integer) s[0], (Class<? extends Activity>) s[1]);
			GridView g = page(a, 0), antes = page(a, -1);
			// On a phone held sideways the previous page lays out its first five rows only. A day of
			// its sixth row lies in this page's first two rows, and a tap there marks it.
			assertEquals(35, antes.getChildCount());
			int p = 0;
			while (!day(g, p).equals(day(antes, 35))) p++;
			assertTrue(p < 14);
			assertEquals(0xF0FFFF00, tapCell(g, p).getCurrentTextColor());
			// Scrolled a row down, day 20 marked and unmarked shows its own label again.
			g.scrollListBy(100);
			idle();
			assertEquals(7, g.getFirstVisiblePosition());
			tap(a, 20);
			assertEquals("M", tap(a, 20).getText().toString());
			cierra(main, a, R.id.Bcancelar);
		}
	}
}

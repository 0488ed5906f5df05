/*
 * Robolectric tests for the home-screen widget. They seed shift rows straight into the app's
 * database, place a widget through the shadow AppWidgetManager and read its cells by view ids
 * looked up from a name prefix plus a day index. The widget covers fourteen days from the first
 * day of the week set in DatosCompartidos; dia and fecha turn an index into that date, and hoy
 * finds today's index. The alarm checks keep only alarms aimed at MyAlarmReceiver24h. Each test
 * starts MainActivity before it uses the database or these helpers.
 */
package org.normetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.normetor.AppStart.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	Context ctx = RuntimeEnvironment.getApplication();
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
	ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));

	/** The n-th of the widget's days (1..14), from the first day of the week the app set. */
	Date dia(int n) { return FuncGeneBD.DateAdd(FuncGeneBD.GetFirstDayOfWeek(new Date(), DatosCompartidos.firstdayofweek), n - 1); }

	String fecha(int n) { return FuncGeneBD.DatetoStr("yyyy-MM-dd", dia(n)); }

	/**
	 * Counts up from 1 until the date of index n is today; if today is the window's third day, it
	 * returns 3.
	 */
	int hoy() {
		int n = 1;
		while (!fecha(n).equals(FuncGeneBD.DatetoStr("yyyy-MM-dd", new Date()))) n++;
		return n;
	}

	/**
	 * Ids are found by name, so the prefix "Dia_" and index 9 give the view with id Dia_9.
	 */
	TextView cell(int widget, String name, int n) {
		View v = widgets.getViewFor(widget);
		return (TextView) v.findViewById(ctx.getResources().getIdentifier(name + n, "id", ctx.getPackageName()));
	}

	/**
	 * The table name is spliced in so the same insert serves both dias_turno_orig and
	 * cambiosturno; rows get idturno 1 and no hours.
	 */
	void turno(String tabla, int n, String etiq) {
		DatosCompartidos.db.execSQL("insert into " + tabla + "(idturno,fecha,etiqueta) values(1,?,?)", new Object[] {fecha(n), etiq});
	}

	/**
	 * Keeps only the alarms whose PendingIntent starts MyAlarmReceiver24h, so other alarms the app
	 * schedules don't count.
	 */
	List<ShadowAlarmManager.ScheduledAlarm> diarias() {
		List<ShadowAlarmManager.ScheduledAlarm> l = alarms.getScheduledAlarms();
		l.removeIf(a -> !MyAlarmReceiver24h.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()));
		return l;
	}

	@Test
	public void placedWidgetShowsTwoWeeksChangesInRedAndHolidays() {
		AppStart.start(MainActivity.class);
		turno("dias_turno_orig", 1, "M");
		turno("dias_turno_orig", 9, "N");
		turno("cambiosturno", 9, "T");
		int hoy = hoy();
		// The holiday goes on day 3, or on day 4 when today is day 3, so today's background never
		// hides the holiday's.
		int fest = hoy == 3 ? 4 : 3;
		DatosCompartidos.db.execSQL("insert into festivos(fecha) values(?)", new Object[] {fecha(fest)});
		int w = widgets.createWidget(MiWidget.class, R.layout.miwidget);

		assertEquals("M", cell(w, "Dia_", 1).getText().toString());
		assertEquals(Color.BLACK, cell(w, "Dia_", 1).getCurrentTextColor());
		assertEquals("T", cell(w, "Dia_", 9).getText().toString());
		// Day 9 has the original N and the change T; the change's label is the one shown, and it
		// is drawn in red.
		assertEquals(Color.RED, cell(w, "Dia_", 9).getCurrentTextColor());
		assertEquals(FuncGeneBD.DatetoStr("d", dia(14)), cell(w, "DiaMes", 14).getText().toString());
		assertBackground(w, fest, R.drawable.fondofestivo2);
		assertBackground(w, hoy, R.drawable.fondo_dianormal_hoy2);
		// This picks a plain day that is neither today nor the holiday: 5 when today is day 2,
		// else 2, since the holiday is always 3 or 4.
		assertBackground(w, hoy == 2 ? 5 : 2, R.drawable.fondo_dianormal2);
		widgets.getViewFor(w).findViewById(R.id.widget_layout).performClick();
		assertEquals(LoaderAct.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	void assertBackground(int w, int n, int drawable) {
		View ll = widgets.getViewFor(w).findViewById(ctx.getResources().getIdentifier("ll_dia" + n, "id", ctx.getPackageName()));
		// Two loads of a drawable are separate objects, so the test compares their constant
		// states.
		assertEquals(ctx.getDrawable(drawable).getConstantState(), ll.getBackground().getConstantState());
	}

	@Test
	public void shiftGivenInTheAppShowsAfterMainRefresh() {
		MainActivity main = AppStart.start(MainActivity.class);
		int w = widgets.createWidget(MiWidget.class, R.layout.miwidget);
		String hoy = FuncGeneBD.DatetoStr("yyyy-MM-dd", new Date());
		AppStart.tapDay(main, hoy);
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		ElegirEtiqCambio elegir = Robolectric.buildActivity(ElegirEtiqCambio.class, started).setup().get();
		ListView lv = (ListView) elegir.findViewById(R.id.Lv_Incidencias);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		shadowOf(main).receiveResult(started, shadowOf(elegir).getResultCode(), shadowOf(elegir).getResultIntent());
		idle();

		// The expected label is read from the picker's "nuevaetiq" result, so the test holds
		// whichever label comes first.
		String etiq = shadowOf(elegir).getResultIntent().getStringExtra("nuevaetiq");
		assertEquals(etiq, cell(w, "Dia_", hoy()).getText().toString());
	}

	@Test
	public void dailyAlarmAndClockChangeRefreshTheWidget() throws Exception {
		AppStart.start(MainActivity.class);
		int w = widgets.createWidget(MiWidget.class, R.layout.miwidget);
		turno("dias_turno_orig", 2, "N");
		// Sends the daily alarm's PendingIntent by hand, as if a day had passed.
		diarias().get(0).operation.send();
		idle();
		assertEquals("N", cell(w, "Dia_", 2).getText().toString());

		turno("cambiosturno", 2, "L");
		// A clock change must also redraw the widget, now with the change L in place of N.
		ctx.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		idle();
		assertEquals("L", cell(w, "Dia_", 2).getText().toString());
	}

	@Test
	public void addingThenRemovingTheWidgetSetsThenCancelsTheDailyAlarm() {
		AppStart.start(MainActivity.class);
		assertTrue(diarias().isEmpty());
		widgets.createWidget(MiWidget.class, R.layout.miwidget);
		assertEquals(AlarmManager.INTERVAL_DAY, diarias().get(0).interval);

		// The disable broadcast goes to the widget provider, which must cancel the daily alarm.
		ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(ctx, MiWidget.class)));
		idle();
		assertTrue(diarias().isEmpty());
	}
}

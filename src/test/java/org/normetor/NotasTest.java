/*
 * Robolectric tests for day notes: adding, editing, reordering and deleting them in NotasAct and
 * MantNotas, the alarms a note with a reminder schedules, the notification that alarm posts, and
 * the alarms set again after a boot broadcast. Every test runs MainActivity first in arranca.
 * abreNotas then seeds a shift on the day and opens the day's Notes tab, keeping the NotasAct in
 * notas. mant builds the MantNotas that notas last started and keeps that request in pedido.
 * acepta must follow on the same MantNotas, because it hands the result back under pedido's
 * request code. Alarms and notifications are read from Robolectric's shadows of the system
 * services.
 */
package org.normetor;

import static org.junit.Assert.*;
import static org.normetor.AppStart.idle;
import static org.normetor.AppStart.sel;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

/** Day notes (NotasAct, MantNotas), their reminders (MyAlarmReceiver) and BootUpReceiver. */
@RunWith(RobolectricTestRunner.class)
public class NotasTest {
	/**
	 * Application context used to reach the alarm and notification services and the app's strings.
	 */
	Context app = RuntimeEnvironment.getApplication();
	String hoy = dia(0);
	NotasAct notas;
	/**
	 * Request that the open NotasAct sent to MantNotas; set by mant and read by acepta, so each
	 * acepta answers the most recent mant.
	 */
	IntentForResult pedido;

	@Before
	public void arranca() {
		AppStart.start(MainActivity.class);
	}

	/**
	 * Date a given number of days from today as yyyy-MM-dd; a negative count goes back.
	 */
	static String dia(int dias) {
		return FuncGeneBD.DatetoStr("yyyy-MM-dd", FuncGeneBD.DateAdd(new Date(), dias));
	}

	/** A tap on the day, which holds a shift, and the Notes tab of the PestanyasAct it opens. */
	NotasAct abreNotas(String fecha) {
		// A 7-hour shift labelled D is inserted first, and the restart makes the rebuilt calendar
		// show it.
		DatosCompartidos.db.execSQL("insert into dias_turno_orig(idturno,fecha,etiqueta,horas_dia) values(?,?,'D',7)", new Object[] {DatosCompartidos.idturno, fecha});
		MainActivity main = AppStart.restart(MainActivity.class);
		AppStart.tapDay(main, fecha);
		// MainActivity only records the start request, so the test builds PestanyasAct from that
		// intent itself.
		PestanyasAct tabs = Robolectric.buildActivity(PestanyasAct.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		tabs.getTabHost().setCurrentTab(1);
		idle();
		return notas = (NotasAct) tabs.getCurrentActivity();
	}

	MantNotas mant() {
		pedido = shadowOf(notas).getNextStartedActivityForResult();
		return Robolectric.buildActivity(MantNotas.class, pedido.intent).setup().get();
	}

	MantNotas rellena(MantNotas m, String texto, int hora, boolean avisar) {
		((EditText) m.findViewById(R.id.Et_nota)).setText(texto);
		((TimePicker) m.findViewById(R.id.hora_cita)).setHour(hora);
		((TimePicker) m.findViewById(R.id.hora_cita)).setMinute(30);
		CheckBox ck = (CheckBox) m.findViewById(R.id.ck_avisar);
		// Clicks only when the box differs from the wanted state, so the checkbox listener runs as
		// for a user and a repeated call does not toggle it back.
		if (ck.isChecked() != avisar) ck.performClick();
		return m;
	}

	void acepta(MantNotas m) {
		m.findViewById(R.id.ButtonAceptar).performClick();
		// Accepting must close the screen; the result is then delivered to notas by hand under the
		// original request code.
		assertTrue(m.isFinishing());
		AppStart.childResult(notas, pedido.requestCode, m);
	}

	void nueva(String texto, int hora, boolean avisar) {
		notas.findViewById(R.id.ButtonAnyadeNota).performClick();
		acepta(rellena(mant(), texto, hora, avisar));
	}

	View fila(int p) {
		return ((ListView) notas.findViewById(R.id.Lv_notas)).getChildAt(p);
	}

	String lista() {
		ListView lv = (ListView) notas.findViewById(R.id.Lv_notas);
		StringBuilder s = new StringBuilder();
		// Only the rows the ListView has laid out are read, in screen order; three notes give "A B
		// C".
		for (int p = 0; p < lv.getChildCount(); p++)
			s.append(((TextView) fila(p).findViewById(R.id.DescripNota)).getText()).append(' ');
		return s.toString().trim();
	}

	List<ScheduledAlarm> alarmas() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/**
	 * Epoch milliseconds of hora:min on fecha minus minAntes minutes; 10:30 with 26*60 gives 08:30
	 * on the day before.
	 */
	static long momento(String fecha, int hora, int min, int minAntes) {
		Calendar c = Calendar.getInstance();
		c.setTime(FuncGeneBD.StrtoDate("yyyy-MM-dd", fecha));
		c.set(Calendar.HOUR_OF_DAY, hora);
		c.set(Calendar.MINUTE, min);
		// Calendar.add carries the subtraction across days and months, so an offset of a day or
		// more lands on an earlier date.
		c.add(Calendar.MINUTE, -minAntes);
		return c.getTimeInMillis();
	}


	@Test
	public void notaConAvisoSeGuardaSeListaYAvisa() throws Exception {
		abreNotas(hoy);
		notas.findViewById(R.id.ButtonAnyadeNota).performClick();
		MantNotas m = rellena(mant(), "Cita d'Ana", 10, true);
		// Child 2 of np_horas is pressed as its increase button; two presses take the hours ahead
		// from 0 to 2, while the day ahead keeps its default of 1.
		View mas = ((ViewGroup) m.findViewById(R.id.np_horas)).getChildAt(2);
		mas.performClick();
		mas.performClick(); // aviso 1 dia y 2 horas antes
		acepta(m);

		// The stored row reads aviso Y, time 10:30, and a warning 1 day, 2 hours and 0 minutes
		// ahead.
		assertEquals("Y 10 30 1 2 0", sel("select aviso||' '||hora_cita||' '||min_cita||' '||dias_antes||' '||horas_antes||' '||min_antes from notas where fecha=? and nota=?", hoy, "Cita d'Ana"));
		assertEquals("Cita d'Ana", lista());
		assertEquals("10:30", ((TextView) fila(0).findViewById(R.id.tv_horacita)).getText().toString());
		assertEquals(View.VISIBLE, fila(0).findViewById(R.id.iv_bell).getVisibility());

		assertEquals(1, alarmas().size());
		ScheduledAlarm a = alarmas().get(0);
		// 26 hours before 10:30 today; both sides are cut to whole seconds so stray milliseconds
		// do not matter.
		assertEquals(momento(hoy, 10, 30, 26 * 60) / 1000, a.getTriggerAtMs() / 1000); // to the second
		// Sending the alarm's PendingIntent delivers it as the system would, and idle lets the
		// receiver run before notifications are read.
		a.operation.send();
		idle();
		List<Notification> ns = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, ns.size());
		Notification n = ns.get(0);
		assertEquals(R.drawable.bell64, n.getSmallIcon().getResId());
		assertEquals(app.getString(R.string.atencion), n.extras.getString(Notification.EXTRA_TITLE));
		String texto = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		// The text is the note, a newline, then today's date in formatDate, " - " and the
		// appointment time.
		assertTrue(texto, texto.startsWith("Cita d'Ana\n") && texto.endsWith(FuncGeneBD.DatetoStr(DatosCompartidos.formatDate, new Date()) + " - 10:30"));
		Intent[] abre = shadowOf(n.contentIntent).getSavedIntents();
		// The last intent in the content intent's stack is the one that opens MainActivity.
		assertEquals(MainActivity.class.getName(), abre[abre.length - 1].getComponent().getClassName());

		// The day now shows the yellow dot in the month grid.
		MainActivity main = AppStart.restart(MainActivity.class);
		// After a restart the note's day shows its dot in colorPuntoNotas, and a neighbouring day
		// without notes shows colorPuntoNotasTransp.
		assertEquals(main.colorPuntoNotas, ((TextView) AppStart.cell(main, hoy).findViewById(R.id.grid_item_text_notas)).getCurrentTextColor());
		// The neighbour is tomorrow on the 1st and yesterday on any other day, so it stays inside
		// the current month.
		assertEquals(main.colorPuntoNotasTransp, ((TextView) AppStart.cell(main, dia(hoy.endsWith("01") ? 1 : -1)).findViewById(R.id.grid_item_text_notas)).getCurrentTextColor());
	}

	@Test
	public void notaVaciaSeRechazaYEditarCambiaElAviso() {
		abreNotas(hoy);
		notas.findViewById(R.id.ButtonAnyadeNota).performClick();
		MantNotas m = rellena(mant(), "  ", 9, true);
		m.findViewById(R.id.ButtonAceptar).performClick();
		// Text of blanks only is refused: the screen stays open, an alert explains why, and
		// nothing is stored or scheduled.
		assertFalse(m.isFinishing());
		assertEquals(app.getString(R.string.notas_msg_notanovacia), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("0", sel("select count(*) from notas"));
		assertTrue(alarmas().isEmpty());

		// The same MantNotas is retried with real text, so acepta still answers the request from
		// the first mant.
		acepta(rellena(m, "Dentista", 9, true));
		((ListView) notas.findViewById(R.id.Lv_notas)).performItemClick(fila(0), 0, 0);
		m = mant();
		assertEquals("Dentista", ((EditText) m.findViewById(R.id.Et_nota)).getText().toString());
		rellena(m, "", 12, true).findViewById(R.id.ButtonAceptar).performClick();
		assertFalse(m.isFinishing()); // an edit may not empty it either
		acepta(rellena(m, "Dentista", 12, true));
		assertEquals(1, alarmas().size());
		// With the hours left at 0, the reminder is the default one day ahead: 12:30 today minus
		// 24 hours.
		assertEquals(momento(hoy, 12, 30, 24 * 60) / 1000, alarmas().get(0).getTriggerAtMs() / 1000); // to the second

		((ListView) notas.findViewById(R.id.Lv_notas)).performItemClick(fila(0), 0, 0);
		// Unchecking the reminder cancels the alarm, stores aviso N and hides the bell.
		acepta(rellena(mant(), "Dentista", 12, false));
		assertTrue(alarmas().isEmpty());
		assertEquals("N", sel("select aviso from notas"));
		assertEquals(View.INVISIBLE, fila(0).findViewById(R.id.iv_bell).getVisibility());
	}

	@Test
	public void subirBajarYBorrarMantienenOrdenYAlarmas() {
		abreNotas(hoy);
		nueva("A", 8, true);
		nueva("B", 9, false);
		nueva("C", 10, true);
		assertEquals("A B C", lista());
		// Moving A down swaps it with B, which is why the list later reads "B A C".
		fila(0).findViewById(R.id.ButtonBajar).performClick();
		idle();
		fila(0).findViewById(R.id.ButtonSubir).performClick(); // the first row cannot go up
		fila(2).findViewById(R.id.ButtonBajar).performClick(); // nor the last one down
		idle();
		assertEquals("B A C", lista());
		// The norden column in the table follows the same order as the list.
		assertEquals("B A C", sel("select group_concat(nota,' ') from (select nota from notas order by norden)"));

		fila(1).findViewById(R.id.ButtonBorrar).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Declining the deletion leaves all three notes and the alarms of A and C.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("3", sel("select count(*) from notas"));
		assertEquals(2, alarmas().size());
		fila(1).findViewById(R.id.ButtonBorrar).performClick(); // in the tab, A's alarm goes and C's stays
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("B C", lista());
		assertEquals("B C", sel("select group_concat(nota,' ') from (select nota from notas order by norden)"));
		assertEquals(1, alarmas().size());
		// The remaining alarm is C's: 10:30 today minus the default one day.
		assertEquals(momento(hoy, 10, 30, 24 * 60) / 1000, alarmas().get(0).getTriggerAtMs() / 1000); // to the second
	}

	@Test
	public void alArrancarElTelefonoVuelveAPonerLasAlarmas() {
		// Both notes warn 1 hour 15 minutes, or 75 minutes, ahead of 18:00; one is ten days ahead
		// and the other ten days back.
		String sql = "insert into notas(idturno,fecha,norden,nota,hora_cita,min_cita,aviso,dias_antes,horas_antes,min_antes) values (1,?,1,?,?,0,'Y',0,1,15)";
		DatosCompartidos.db.execSQL(sql, new Object[] {dia(10), "futura", 18});
		DatosCompartidos.db.execSQL(sql, new Object[] {dia(-10), "pasada", 18});
		String futura = sel("select idnota from notas where nota='futura'");

		// The boot broadcast reaches the receivers the app registers for it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		List<ScheduledAlarm> as = alarmas();
		// Two alarms result: a daily repeating one on MyAlarmReceiver24h and one for the future
		// note, while the past note gets none.
		assertEquals(2, as.size());
		for (ScheduledAlarm a : as) {
			String receptor = shadowOf(a.operation).getSavedIntent().getComponent().getClassName();
			if (receptor.equals(MyAlarmReceiver24h.class.getName())) {
				assertEquals(AlarmManager.INTERVAL_DAY, a.getIntervalMs());
			} else {
				assertEquals(MyAlarmReceiver.class.getName(), receptor);
				// The PendingIntent's request code is the note's idnota, which keeps each note's
				// alarm distinct from the others.
				assertEquals(Integer.parseInt(futura), shadowOf(a.operation).getRequestCode());
				assertEquals(momento(dia(10), 18, 0, 75) / 1000, a.getTriggerAtMs() / 1000); // to the second
			}
		}
	}
}

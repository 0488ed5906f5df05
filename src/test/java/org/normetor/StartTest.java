/*
 * Robolectric tests of the first and later starts of MainActivity under Spanish and Portuguese
 * locales. They cover creating the database with its labels and a single shift, and writing the
 * enciphered install date to a .lic file on external storage. They also check that the trial is
 * flagged as expired when that date is over a year old, or when the file is missing on a later
 * start. shown counts the progress and alert dialogs that carried a given message, which tells how
 * often setup ran and whether the expiry message appeared.
 */
package org.normetor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es-rES")
public class StartTest {

	File lic() {
		// .lic sits at the root of external storage, and the tests read, write and delete it
		// directly.
		return new File(Environment.getExternalStorageDirectory(), ".lic");
	}

	@Test
	public void firstStartSetsUpThenLaterStartsOpenTheSameDatabase() throws Exception {
		MainActivity main = AppStart.start(MainActivity.class);
		// .lic holds the install date, enciphered
		String lic = new String(java.nio.file.Files.readAllBytes(lic().toPath()));
		// No dash appears in the file, so the date is not stored as plain yyyy-MM-dd.
		assertFalse(lic.contains("-"));
		// desencriptar is given the file contents with a newline appended and must return today's
		// date.
		assertEquals(FuncGeneBD.DatetoStr("yyyy-MM-dd", new Date()), FuncGeneBD.desencriptar(lic + "\n"));
		assertEquals(main.getDatabasePath("dbturnos.sqlite").getPath(), DatosCompartidos.db.getPath());
		// Exactly one shift exists, and its id is 1.
		assertEquals("1", FuncGeneBD.runSelect(DatosCompartidos.db, "select group_concat(idturno) from turnos"));
		assertEquals("Mañana", FuncGeneBD.runSelect(DatosCompartidos.db, "select descripcion from etiquetas where idetiqueta='M'"));
		String labels = FuncGeneBD.runSelect(DatosCompartidos.db, "select count(*) from etiquetas");
		assertTrue(Integer.parseInt(labels) > 5);
		assertTrue(FuncGeneBD.isFieldExist(DatosCompartidos.db, "etiquetas", "color"));
		assertTrue(FuncGeneBD.isFieldExist(DatosCompartidos.db, "notas", "hora_cita"));
		String[] meses = main.getResources().getStringArray(R.array.meses);
		assertEquals(meses[FuncGeneBD.GetMes(new Date()) - 1], ((TextView) main.findViewById(R.id.mesActual)).getText());
		assertFalse(DatosCompartidos.expirado);

		FuncGeneBD.runUpDelIns(DatosCompartidos.db, "insert into dias_turno_orig(idturno,fecha,etiqueta,horas_dia) values (1,date('now','localtime'),'M',7)");
		// The setup loader's message appeared once on the first start; after the restart the count
		// must be unchanged, showing setup did not run again.
		int setups = shown(main.getString(R.string.loader_inicializar));
		assertEquals(1, setups);
		main = AppStart.restart(MainActivity.class);
		assertEquals(setups, shown(main.getString(R.string.loader_inicializar)));
		assertEquals(labels, FuncGeneBD.runSelect(DatosCompartidos.db, "select count(*) from etiquetas"));
		assertEquals("1", FuncGeneBD.runSelect(DatosCompartidos.db, "select count(*) from turnos"));
		// Today's cell shows the day number right-aligned to two places, then M and two spaces.
		assertTrue(AppStart.grid(main).contains(String.format("%2d M  ", FuncGeneBD.GetDay(new Date()))));
	}

	@Test
	@Config(qualifiers = "pt-rPT")
	public void firstStartInPortugueseStoresEachLabelWithItsOwnCodeAndColour() {
		AppStart.start(MainActivity.class);
		assertEquals("Guarda localizada", AppStart.sel("select descripcion from etiquetas where idetiqueta='G'"));
		assertEquals("Greve", AppStart.sel("select descripcion from etiquetas where idetiqueta='GR'"));
		// Each label's colour is the one before it with one channel changed.
		String[] cores = AppStart.sel("select group_concat(color) from (select color from etiquetas order by norden)").split(",");
		assertTrue(cores.length > 30);
		for (int i = 1; i < cores.length; i++) {
			int cambiados = 0;
			for (int k = 0; k < 6; k += 2) if (!cores[i].substring(k, k + 2).equals(cores[i - 1].substring(k, k + 2))) cambiados++;
			// The failure message names both colours that were compared.
			assertEquals(cores[i - 1] + " " + cores[i], 1, cambiados);
		}
	}

	@Test
	public void anInstallDateOverAYearOldExpiresTheTrial() throws Exception {
		lic().getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(lic())) {
			// An install date 366 days back, enciphered with the same function the app uses to
			// write the file.
			w.write(FuncGeneBD.encriptar(FuncGeneBD.DatetoStr("yyyy-MM-dd", FuncGeneBD.DateAdd(new Date(), -366))));
		}
		MainActivity main = AppStart.start(MainActivity.class);
		assertTrue(DatosCompartidos.expirado);
		assertExpiredMessage(main);
	}

	@Test
	public void aLaterStartWithNoLicExpiresTheTrial() {
		AppStart.start(MainActivity.class);
		assertFalse(DatosCompartidos.expirado);
		// The file is deleted after a normal first start, so the restart finds none.
		assertTrue(lic().delete());
		MainActivity main = AppStart.restart(MainActivity.class);
		assertTrue(DatosCompartidos.expirado);
		assertExpiredMessage(main);
	}

	void assertExpiredMessage(MainActivity main) {
		// The download message must have appeared exactly once.
		assertEquals(1, shown(main.getString(R.string.main_msg_download)));
	}

	/** How many dialogs shown so far said this. */
	static int shown(String message) {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog ? message.equals(shadowOf((ProgressDialog) d).getMessage())
					: d instanceof AlertDialog && message.equals(shadowOf((AlertDialog) d).getMessage())) n++;
		return n;
	}
}

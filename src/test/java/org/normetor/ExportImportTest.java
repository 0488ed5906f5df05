/*
 * Robolectric tests drive MainActivity's menu to save a screenshot, to export the database to a
 * backup file on external storage, and to import it back. Each test reads the outcome from the
 * message of the alert left on top. The helpers build on each other: menu clicks an item and
 * returns mensaje, importar adds the confirmation step, and turnos counts the rows of
 * dias_turno_orig so a test can check what an import restored or kept. Each test starts its own
 * MainActivity through AppStart and seeds DatosCompartidos.db directly.
 */
package org.normetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.normetor.AppStart.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportImportTest {

	/**
	 * Today's date in the yyyy-MM-dd form the tests store in dias_turno_orig.fecha, so an inserted
	 * row falls on today in the calendar.
	 */
	String hoy = FuncGeneBD.DatetoStr("yyyy-MM-dd", new Date());

	/** The message of the alert the user sees on top (the pager's loading dialog comes and goes). */
	String mensaje() {
		idle();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from the newest dialog back, so the first one still showing is the one on top;
		// dialogs already dismissed stay in the list and are skipped.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing()) return shadowOf((AlertDialog) shown.get(i)).getMessage().toString();
		// Reached when no shown dialog is still showing.
		return null;
	}

	String menu(MainActivity main, int item) {
		shadowOf(main).clickMenuItem(item);
		return mensaje();
	}

	/** Imports from the menu and accepts the confirmation; gives the message that follows. */
	String importar(MainActivity main) {
		// The confirmation's text is checked before its positive button is pressed, so the test
		// fails here if the import asks something else.
		assertEquals(main.getString(R.string.main_msg_importar), menu(main, R.id.MnuImport));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return mensaje();
	}

	String turnos() {
		return FuncGeneBD.runSelect(DatosCompartidos.db, "select count(*) from dias_turno_orig");
	}

	@Test
	public void saveImageWritesAJpegOfTheScreenNamedAfterTheMonth() throws Exception {
		MainActivity main = AppStart.start(MainActivity.class);
		assertEquals(main.getString(R.string.main_imagesaved), menu(main, R.id.MnuSaveImage));

		// The expected file name is year-month.jpg, built from the same two TextViews that show
		// the current month.
		String nombre = ((TextView) main.findViewById(R.id.anyoActual)).getText() + "-" + ((TextView) main.findViewById(R.id.mesActual)).getText() + ".jpg";
		File f = new File(Environment.getExternalStorageDirectory(), "dcim/" + main.getString(R.string.app_name) + "/" + nombre);
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Decoding with Options fills outMimeType, which checks that the bytes are a JPEG and not
		// just named like one.
		byte[] jpg = Files.readAllBytes(f.toPath());
		Bitmap b = BitmapFactory.decodeByteArray(jpg, 0, jpg.length, o);
		assertEquals("image/jpeg", o.outMimeType);
		// The bitmap has the decor view's full width and height, so it is the whole window rather
		// than a part of it.
		assertEquals(main.getWindow().getDecorView().getWidth(), b.getWidth());
		assertEquals(main.getWindow().getDecorView().getHeight(), b.getHeight());
		// The saved path must also have been passed to MediaScannerConnection.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(f.toString()));
	}

	@Test
	public void exportChangeThenImportBringsTheShiftsBack() {
		MainActivity main = AppStart.start(MainActivity.class);
		DatosCompartidos.db.execSQL("insert into dias_turno_orig(idturno,fecha,etiqueta) values(1,?,?)", new Object[] {hoy, "N"});
		assertEquals(main.getString(R.string.main_msg_exportacioncorrecta), menu(main, R.id.MnuExport));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "dbturnos.sqlite.back").exists());

		// With the table emptied after the export, only the backup file can bring the row back.
		DatosCompartidos.db.execSQL("delete from dias_turno_orig");
		assertEquals(main.getString(R.string.main_msg_importacioncorrecta), importar(main));
		assertEquals("1", turnos());
		// A grid cell shows the day number padded to two places, then the label; on the 5th the
		// test looks for " 5 N".
		assertTrue(AppStart.grid(main).contains(String.format("%2s N", FuncGeneBD.DatetoStr("d", new Date()))));
	}

	@Test
	public void importWithoutBackupShowsErrorAndKeepsTheData() {
		MainActivity main = AppStart.start(MainActivity.class);
		DatosCompartidos.db.execSQL("insert into dias_turno_orig(idturno,fecha,etiqueta) values(1,?,?)", new Object[] {hoy, "N"});
		// The error path needs the backup file to be absent before the import.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "dbturnos.sqlite.back").exists());

		assertEquals(main.getString(R.string.main_msg_errorimportacion), importar(main));
		// The calendar goes on reading the database: a later month's page.
		ViewPager vp = (ViewPager) main.findViewById(R.id.viewPager);
		// Two pages forward is beyond the pages already built, so the pager must query the
		// database again after the failed import.
		vp.setCurrentItem(vp.getCurrentItem() + 2);
		idle();
		assertTrue(AppStart.grid(main).length() > 0);
		// The row inserted before the failed import is still there.
		assertEquals("1", turnos());
	}
}

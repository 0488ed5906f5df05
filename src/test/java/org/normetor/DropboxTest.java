/*
 * Tests backup and restore through the Dropbox screens opened from MainActivity's menu, and also
 * calls DropboxBackupManager directly. Before each test the server is pointed at a new temporary
 * folder and lists come one entry per page. Each test starts the app through AppStart and drives
 * BackupDropboxAct or RestoreDropboxAct: it signs in with DropboxSignIn.allow, waits with until
 * for the expected dialog and presses its positive button. For a restore, back then hands the
 * activity's result to MainActivity. Files under DropboxServer.root() are the account's contents,
 * so tests add or delete them to set up backups.
 */
package org.normetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.normetor.AppStart.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.normetor.stubs.DropboxServer;
import org.normetor.stubs.DropboxSignIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.tormeto.DropboxBackupManager;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File backups;
	Intent started;

	@Before
	public void account() throws Exception {
		// A separate folder per test keeps one test's backups out of the next test's list.
		System.setProperty("dropbox.dir", tmp.newFolder().getPath());
		System.setProperty("dropbox.page", "1"); // lists come in pages: list_folder/continue too
		// Backups uploaded from the menu land here, and backup() reads the same folder.
		backups = new File(DropboxServer.root(), "BackupsMyShiftWork");
	}

	/**
	 * Polls up to 400 times, running the main looper and sleeping 25 ms each time (about 10
	 * seconds). Background work posts its results back to the main looper. The assert fails the
	 * test if the condition never became true.
	 */
	static void until(BooleanSupplier done) {
		for (int n = 0; n < 400 && !done.getAsBoolean(); n++) {
			idle();
			AppStart.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Only a dialog showing exactly this string resource counts, so a dialog still open with
	 * another message does not end the wait.
	 */
	static AlertDialog dialog(int msg) {
		String text = RuntimeEnvironment.getApplication().getString(msg);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Uploads from the menu and returns the first file in the backups folder. That file is the
	 * upload only while the folder holds nothing else, so callers add other backups afterwards.
	 */
	static File backup(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.MnuBackup);
		ActivityController<BackupDropboxAct> c = Robolectric.buildActivity(BackupDropboxAct.class,
				shadowOf(main).getNextStartedActivity()).setup();
		DropboxSignIn.allow(c);
		// The upload has finished once the success dialog appears, and pressing OK lets the
		// activity finish.
		dialog(R.string.backupdropbox_uploadsuccess).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(c.get()::isFinishing);
		return new File(DropboxServer.root(), "BackupsMyShiftWork").listFiles()[0];
	}

	/** Opens the restore list from the menu, signs in and taps the first backup. */
	ActivityController<RestoreDropboxAct> restoreFirst(MainActivity main, int backups, Runnable beforeTap) {
		shadowOf(main).clickMenuItem(R.id.MnuRestore);
		// The intent is kept so that back() can return the result against the same request.
		started = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<RestoreDropboxAct> c = Robolectric.buildActivity(RestoreDropboxAct.class, started).setup();
		DropboxSignIn.allow(c);
		ListView lv = c.get().findViewById(R.id.Lv_backups);
		// Waits until the adapter has the expected count and the list has laid out that many rows,
		// so tapping row 0 hits a real row.
		until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == backups && lv.getChildCount() == backups);
		// Runs after the list is shown and before the tap, so a test can change the server between
		// listing and download.
		beforeTap.run();
		shadowOf(lv).performItemClick(0);
		dialog(R.string.main_msg_importar).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return c;
	}

	void back(MainActivity main, RestoreDropboxAct r) {
		r.onBackPressed();
		// Delivers RestoreDropboxAct's result code and intent to MainActivity as its activity
		// result.
		shadowOf(main).receiveResult(started, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		idle();
	}

	static String today() {
		return FuncGeneBD.DatetoStr("yyyy-MM-dd", new Date());
	}

	static String addShiftToday() {
		// runSelect gives the first row, here the label with the lowest norden.
		String label = FuncGeneBD.runSelect(DatosCompartidos.db, "select idetiqueta from etiquetas order by norden");
		DatosCompartidos.db.execSQL("insert into dias_turno_orig (idturno,fecha,etiqueta) values (1,?,?)", new Object[] {today(), label});
		return label;
	}

	static int shiftsToday() {
		return Integer.parseInt(AppStart.sel("select count(*) from dias_turno_orig where fecha=?", today()));
	}

	@Test
	public void backupFromMenuUploadsTheDatabase() throws Exception {
		MainActivity main = AppStart.start(MainActivity.class);
		File up = backup(main);
		assertTrue(up.getName().matches("Backup_\\d{4}_\\d\\d_\\d\\d-\\d\\d_\\d\\d_\\d\\d"));
		assertArrayEquals(Files.readAllBytes(main.getDatabasePath("dbturnos.sqlite").toPath()), Files.readAllBytes(up.toPath()));
	}

	@Test
	public void restoreBringsTheNewestBackupBackIntoTheCalendar() throws Exception {
		MainActivity main = AppStart.start(MainActivity.class);
		String label = addShiftToday();
		backup(main);
		Files.write(new File(backups, "Backup_2001_01_01-00_00_00").toPath(), "older".getBytes());
		DatosCompartidos.db.execSQL("delete from dias_turno_orig");
		// Uses the same layout as AppStart.grid: the day number padded to two characters and the
		// label padded to three. For example, day 5 with label "M" gives " 5 M  ".
		String cell = String.format("%2d %-3s", Integer.parseInt(today().substring(8)), label);
		assertFalse(AppStart.grid(main).contains(cell));

		// There are two backups. Tapping row 0 must restore the uploaded database, because the
		// older entry holds only the bytes "older" and could not bring back the shift.
		ActivityController<RestoreDropboxAct> c = restoreFirst(main, 2, () -> {});
		dialog(R.string.main_msg_importacioncorrecta);
		assertEquals(1, shiftsToday());
		back(main, c.get());
		// After returning, MainActivity rebuilds the grid from the restored database, so the
		// deleted shift shows again.
		assertTrue(AppStart.grid(main), AppStart.grid(main).contains(cell));
	}

	@Test
	public void failedDownloadKeepsTheDataAndSaysSo() throws Exception {
		MainActivity main = AppStart.start(MainActivity.class);
		addShiftToday();
		// No upload happens in this test, so the folder is created by hand.
		backups.mkdirs();
		File gone = new File(backups, "Backup_2001_01_01-00_00_00");
		Files.write(gone.toPath(), "older".getBytes());
		// The file is deleted after it is listed, so downloading the tapped entry fails.
		ActivityController<RestoreDropboxAct> c = restoreFirst(main, 1, gone::delete);
		dialog(R.string.main_msg_errorimportacion);
		// A failed restore leaves the current database open and its shift in place.
		assertTrue(DatosCompartidos.db.isOpen());
		assertEquals(1, shiftsToday());
		back(main, c.get());
		// The default is true, so this passes only if the activity put "restaurado" as false.
		assertFalse(shadowOf(c.get()).getResultIntent().getBooleanExtra("restaurado", true));
	}

	@Test
	public void backupManagerUploadsFindsDescribesAndDeletes() throws Exception {
		// This test does not go through AppStart.start, so the server is installed here.
		DropboxServer.install();
		File local = tmp.newFile("datos.db");
		Files.write(local.toPath(), "turnos".getBytes());
		DropboxBackupManager m = new DropboxBackupManager("token");
		assertTrue(m.backupFileWithTimestamp(local.getPath(), "/Copias"));
		String name = new File(DropboxServer.root(), "Copias").list()[0];
		// The uploaded name keeps the base name and extension, with an 8-digit and a 6-digit stamp
		// between them.
		assertTrue(name.matches("datos_\\d{8}_\\d{6}\\.db"));
		// The path is upper-cased to check that lookups ignore case. getPathLower then returns it
		// in lower case.
		String path = "/COPIAS/" + name.toUpperCase();
		assertTrue(m.fileExistsInDropbox(path));
		FileMetadata info = m.getFileInfo(path);
		assertEquals("/copias/" + name, info.getPathLower());
		// The length of "turnos" in bytes.
		assertEquals(6, info.getSize());
		assertNull(m.getFileInfo("/copias")); // a folder is no file
		assertTrue(m.deleteFile(path));
		assertFalse(new File(DropboxServer.root(), "Copias/" + name).exists());
		assertFalse(m.fileExistsInDropbox(path));
		assertNull(m.getFileInfo(path));
		// Deleting a file that is already gone returns false.
		assertFalse(m.deleteFile(path));
	}
}

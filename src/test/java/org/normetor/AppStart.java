package org.normetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Starts the app as a phone would (README's start command): the launcher activity with external
 * storage mounted, the first-start setup, then MainActivity, whose month and grid it prints and
 * draws to target/screen.png. Outside the default test run; the tests start the app through it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** Runs LoaderAct until it hands on to the next activity, and starts that one. */
	public static <T extends Activity> T start(Class<T> next) {
		// Dropbox's API servers: the stubs/ stand-in on this machine.
		try { org.normetor.stubs.DropboxServer.install(); } catch (java.io.IOException e) { throw new RuntimeException(e); }
		// A new process: the app's static state as it begins.
		com.dropbox.core.android.AuthActivity.result = null;
		if (DatosCompartidos.usdbh != null) DatosCompartidos.usdbh.close();
		DatosCompartidos.db = null;
		DatosCompartidos.expirado = false;
		DatosCompartidos.background = 0;
		DatosCompartidos.showfestivos = true;
		return restart(next);
	}

	/** Starts the launcher again in the same process, as the user would. */
	public static <T extends Activity> T restart(Class<T> next) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity loader = Robolectric.buildActivity(LoaderAct.class).setup().get();
		Intent i = null;
		for (int n = 0; n < 200 && i == null; n++) {
			idle();
			i = shadowOf(loader).getNextStartedActivity();
			if (i == null) sleep(25);
		}
		ActivityController<T> c = Robolectric.buildActivity(next, i).setup();
		idle();
		return c.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void sleep(long ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	/** The grid of the pager's current month. */
	public static GridView page(MainActivity main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		for (int k = 0; k < pager.getChildCount(); k++) {
			GridView g = (GridView) ((ViewGroup) pager.getChildAt(k)).getChildAt(0);
			if (((MainActivity.CeldaGridAdapter) g.getAdapter()).positionPage == pager.getCurrentItem()) return g;
		}
		return null;
	}

	/** The cell position of the given day ("yyyy-MM-dd") on the current page. */
	public static int pos(MainActivity main, String fecha) {
		MainActivity.CeldaGridAdapter a = (MainActivity.CeldaGridAdapter) page(main).getAdapter();
		org.normetor.objetos.Casilla[] c = main.CasillasTodosMeses.get(main.getClaveAnyoMes(a.anyo, a.nmes));
		int p = 0;
		while (!FuncGeneBD.DatetoStr("yyyy-MM-dd", c[p].getFecha()).equals(fecha)) p++;
		return p;
	}

	/** The cell of the given day ("yyyy-MM-dd") on the current page. */
	public static View cell(MainActivity main, String fecha) {
		GridView gv = page(main);
		return gv.getChildAt(pos(main, fecha) - gv.getFirstVisiblePosition());
	}

	/** Taps the cell of the given day ("yyyy-MM-dd") on the current page, as a user would. */
	public static void tapDay(MainActivity main, String fecha) {
		GridView gv = page(main);
		int p = pos(main, fecha);
		gv.performItemClick(cell(main, fecha), p, p);
	}

	/**
	 * Hands the result of a finished activity that a tab's child started for a result back to that
	 * child, as on a device: through its parent's dispatchActivityResult with the child's id.
	 */
	public static void childResult(Activity child, int requestCode, Activity finished) {
		ReflectionHelpers.callInstanceMethod(Activity.class, child.getParent(), "dispatchActivityResult",
				ClassParameter.from(String.class, ReflectionHelpers.getField(child, "mEmbeddedID")),
				ClassParameter.from(int.class, requestCode),
				ClassParameter.from(int.class, shadowOf(finished).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(finished).getResultIntent()),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "ACTIVITY_RESULT"));
		idle();
	}

	/** The labels of the pager's current month, a row a week. */
	public static String grid(MainActivity main) {
		GridView gv = page(main);
		StringBuilder s = new StringBuilder();
		for (int p = 0; p < gv.getAdapter().getCount(); p++) {
			View cell = gv.getAdapter().getView(p, null, gv);
			s.append(String.format("%2s %-3s", ((TextView) cell.findViewById(R.id.grid_item_text_diames)).getText(),
					((TextView) cell.findViewById(R.id.grid_item_text_label)).getText())).append(p % 7 == 6 ? "\n" : "|");
		}
		return s.toString();
	}

	/** The first column of the first row of a query on the app's database. */
	public static String sel(String sql, String... args) {
		try (Cursor c = DatosCompartidos.db.rawQuery(sql, args)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	public static void png(Activity a, File f) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		f.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, os); }
	}

	@Test
	public void run() throws Exception {
		MainActivity main = start(MainActivity.class);
		System.out.println(((TextView) main.findViewById(R.id.mesActual)).getText() + " "
				+ ((TextView) main.findViewById(R.id.anyoActual)).getText());
		System.out.print(grid(main));
		png(main, new File("target/screen.png"));
		System.out.println("Pantalla: target/screen.png");
	}
}

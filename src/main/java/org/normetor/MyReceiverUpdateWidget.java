package org.normetor;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Recibe la peticion de FuncGeneBD.actualizarWidget (y la alarma de LoaderAct) y redibuja todos
 * los MiWidget colocados en la pantalla de inicio.
 */
public class MyReceiverUpdateWidget extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(ctx, MiWidget.class));
		// Sin widgets colocados no hay nada que actualizar.
		if (appWidgetIds != null && appWidgetIds.length > 0) {
			new MiWidget().onUpdate(ctx, appWidgetManager, appWidgetIds);
		}
	}
}

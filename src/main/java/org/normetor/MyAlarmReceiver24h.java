/*
 * Hands each received broadcast to FuncGeneBD.actualizarWidget, ignoring the intent and its
 * extras.
 */
package org.normetor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyAlarmReceiver24h extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		//Actualiza el widget.
		System.out.println("pasa");
		FuncGeneBD.actualizarWidget(context);
	}	

}

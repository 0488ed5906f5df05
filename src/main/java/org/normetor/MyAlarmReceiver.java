/*
 * Turns an alarm broadcast into a status-bar notification whose body is the intent's TITLE extra.
 * The notification uses the default notification sound and maximum priority, and tapping it opens
 * MainActivity on top of its declared parent stack.
 */
package org.normetor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

public class MyAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("pasa");
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		// Pending activity intent
	    Intent intentmain = new Intent(context, MainActivity.class);
	    // The stack adds MainActivity's declared parents first, so Back from the opened activity
	    // goes to its parent rather than leaving the app.
	    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	    stackBuilder.addParentStack(MainActivity.class);
	    stackBuilder.addNextIntent(intentmain);
	    PendingIntent pendingIntent =
	        stackBuilder.getPendingIntent(
	            0,
	            PendingIntent.FLAG_UPDATE_CURRENT
	        );

	    NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    
	    String texto= intent.getStringExtra("TITLE");
	    
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.bell64)
			.setContentTitle(context.getString(R.string.atencion))
			.setContentText(texto)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
			.setSound(soundUri)
			.setContentIntent(pendingIntent)
			.setPriority(Notification.PRIORITY_MAX)
			.setAutoCancel(true);
		
		Notification notification=mBuilder.build();
		
		notification.flags |=Notification.FLAG_AUTO_CANCEL;
		
	    // The current time in milliseconds, cast to int, becomes the notification id, so alarms at
	    // different moments post separate notifications instead of replacing one another.
	    int num = (int) System.currentTimeMillis();	
		mManager.notify(num, mBuilder.build());
	}	

}

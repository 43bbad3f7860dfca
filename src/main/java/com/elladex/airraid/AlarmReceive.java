/*
 * Handles the broadcast from alarms that AirRaid.postNotification schedules: it builds a
 * notification with the app icon, the app name as title and the "msg" extra as text. Tapping it
 * brings the existing AirRaid activity to the front, and the notification closes itself. Each
 * notification uses the next id, so new ones add to those shown instead of replacing them.
 */
package com.elladex.airraid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

public class AlarmReceive extends BroadcastReceiver
{
	/**
	 * A static counter, so it starts again at 0 each time the process starts.
	 */
	public static int notiID = 0;
	
	public void onReceive(Context context, Intent intent)
	{
		Log.d("TAG","OnRECEIVE");
		
		Resources res = context.getResources();
		
        // Resources are looked up by name in this package, so renaming the icon or app name
        // resource would leave these ids at 0.
        int icon = res.getIdentifier("app_icon", "drawable","com.elladex.airraid");
		long when = System.currentTimeMillis();
        String title = context.getString(res.getIdentifier("app_name", "string","com.elladex.airraid"));
		String msg = intent.getExtras().getString("msg");        
		        
		Intent notificationIntent = new Intent(context,AirRaid.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP); //기존 Activity를 띄우기
		
		// Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one PendingIntent,
		// so it is not one-shot: each tap opens the game.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);	    	    
			
        Notification notification = new Notification.Builder(context)
            .setSmallIcon(icon).setContentTitle(title).setContentText(msg).setDefaults(Notification.DEFAULT_LIGHTS)
            .setAutoCancel(true).setContentIntent(pendingIntent).setWhen(when).build();
        notificationManager.notify(notiID++, notification);                    
	}
}

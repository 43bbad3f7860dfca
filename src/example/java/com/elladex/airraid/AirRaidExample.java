/*
 * Drives the AirRaid activity under Robolectric on an 800x400 landscape display and prints what
 * each step produced, asserting nothing. It builds the activity, fills the shared store's
 * catalogue and calls the java* entry points, then idles the main looper so that posted callbacks
 * run. Next it fires a scheduled alarm, drains the started intents, passes the purchase screen's
 * intent to the store, and hands the store's answer back through receiveResult. Finally it prints
 * the notifications and the messages logged under the "Unity" tag.
 */
package com.elladex.airraid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation.ActivityResult;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the host's part under Robolectric. It starts AirRaid as the launcher would on a
 * 2:1 display, calls the java* methods as the game's scripts do, fires the alarm, answers the
 * store's purchase screen, and prints what came out. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class AirRaidExample
{
	@Test
	public void run() throws Exception
	{
		// setup() takes the activity through create, start and resume, so the content view exists
		// for the lookup below.
		AirRaid airRaid = Robolectric.buildActivity(AirRaid.class).setup().get();
		ViewGroup content = airRaid.findViewById(android.R.id.content);
		System.out.println("display 800x400, player view " + content.getChildAt(0).getLayoutParams().width + " wide");

		airRaid.javaPostNotification("Your squadron is refuelled", 60);
		airRaid.javaSetClipboard("friend code 1234");
		airRaid.javaGetClipboard();
		airRaid.javaOpenURL("https://example.com/");
		airRaid.javaLinkPlayStore("com.elladex.airraid");
		// Prices run from $1.99 to $5.99 for i = 0 to 4. They go into the static default store,
		// not a fresh one, and must be in place before javaInAppInfo asks for details.
		for (int i = 0; i < 5; i++) InAppBillingService.store.catalogue.put(AirRaid.SKU_CREDITS[i], "$" + (i + 1) + ".99");
		airRaid.javaInAppInfo("player-1");
		airRaid.javaInAppPurchase(2);
		shadowOf(Looper.getMainLooper()).idle();

		for (ScheduledAlarm alarm : shadowOf(AirRaid.alarmManager).getScheduledAlarms())
			System.out.println("alarm set for " + Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0) + " s from now");
		// getNextScheduledAlarm takes the first alarm off the shadow's list, and send() delivers
		// its PendingIntent as the alarm would.
		shadowOf(AirRaid.alarmManager).getNextScheduledAlarm().operation.send();
		Intent started;
		while ((started = shadowOf(airRaid).getNextStartedActivity()) != null)
			System.out.println("started " + started.getAction() + " " + started.getDataString());
		IntentForResult screen = shadowOf(airRaid).getNextStartedActivityForResult();
		System.out.println("purchase screen " + screen.intent.getExtras() + ", request code " + screen.requestCode);
		// The store was never set paid, so it answers RESULT_CANCELED with no data, the case
		// BillingTest.unpaidPurchaseFails reports to the game as a purchase failure.
		ActivityResult answer = InAppBillingService.store.answer(screen.intent);
		shadowOf(airRaid).receiveResult(screen.intent, answer.getResultCode(), answer.getResultData());
		// Idling again lets callbacks posted while the result was handled run before the
		// notifications and the log are read.
		shadowOf(Looper.getMainLooper()).idle();

		for (Notification n : shadowOf((NotificationManager) airRaid.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			System.out.println("notification: " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			System.out.println("game received " + item.msg);
	}
}

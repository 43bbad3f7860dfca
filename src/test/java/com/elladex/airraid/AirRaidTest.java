/*
 * Robolectric tests that build a fresh AirRaid activity before each test and call its java* entry
 * points the way the game's scripts would, then idle the main looper so posted work runs. They
 * check the results through shadows: the player view's layout, alarms and the notifications they
 * lead to, the clipboard, the view intents that were started, and the messages the game received,
 * which game() reads back from the "Unity" log tag.
 */
package com.elladex.airraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The device jobs, called as the game's scripts call them. */
@RunWith(RobolectricTestRunner.class)
public class AirRaidTest
{
	AirRaid airRaid;

	@Before
	public void start()
	{
		airRaid = Robolectric.buildActivity(AirRaid.class).setup().get();
	}

	/** What the game received, one "object.method(text)" a message. */
	static List<String> game()
	{
		// Messages are kept in log order, so index 0 is the first message the game received.
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
		return messages;
	}

	static void idle()
	{
		// Tests call this after the entry points, so that work posted to the main looper has run
		// before they check anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@Config(qualifiers = "w800dp-h400dp-land")
	public void wideScreenCentresPlayerAtRatioOnBlack()
	{
		ViewGroup content = airRaid.findViewById(android.R.id.content);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getChildAt(0).getLayoutParams();
		// At 400 high the player is 720 wide, 1.8 times its height, and centre gravity splits the
		// spare 80 into 40 on each side against the black background.
		assertEquals(720, params.width);
		assertEquals(400, params.height);
		assertEquals(Gravity.CENTER, params.gravity);
		assertEquals(0xFF000000, ((ColorDrawable) content.getBackground()).getColor());
	}

	@Test
	public void narrowScreenLeavesPlayerAsItIs()
	{
		ViewGroup content = airRaid.findViewById(android.R.id.content);
		// Under the default configuration the player keeps MATCH_PARENT and the content gets no
		// background.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, content.getChildAt(0).getLayoutParams().width);
		assertNull(content.getBackground());
	}

	@Test
	public void postedNotificationsFireAsTheirOwnNotifications() throws Exception
	{
		// Read before posting, so each trigger time must be at least its delay past this value: 60
		// s is 60000 ms and 3600 s is 3600000 ms.
		long before = System.currentTimeMillis();
		airRaid.javaPostNotification("Fuel ready", 60);
		airRaid.javaPostNotification("Base attacked", 3600);
		idle();
		List<ScheduledAlarm> alarms = shadowOf(AirRaid.alarmManager).getScheduledAlarms();
		assertEquals(2, alarms.size());
		for (ScheduledAlarm alarm : alarms)
		{
			assertEquals(AlarmManager.RTC, alarm.type);
			// Sending each alarm's operation delivers it as the alarm would, and the idle below
			// lets the resulting notifications post.
			alarm.operation.send();
		}
		assertTrue(alarms.get(0).triggerAtTime - before >= 60000);
		assertTrue(alarms.get(1).triggerAtTime - before >= 3600000);
		idle();

		NotificationManager manager = (NotificationManager) airRaid.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		// There are two notifications, not one, so the second did not replace the first.
		assertEquals(2, shown.size());
		Notification first = shown.get(0);
		assertEquals("AirRaid", shadowOf(first).getContentTitle());
		assertEquals("Fuel ready", shadowOf(first).getContentText());
		// The icon must be the app_icon drawable, looked up by name in the app's package.
		assertEquals(airRaid.getResources().getIdentifier("app_icon", "drawable", "com.elladex.airraid"), first.icon);
		assertEquals("Base attacked", shadowOf(shown.get(1)).getContentText());
		first.contentIntent.send();
		shown.get(1).contentIntent.send();
	}

	@Test
	public void cancelRemovesEveryAlarmAndRestartsRequestCodes()
	{
		airRaid.javaPostNotification("one", 10);
		airRaid.javaPostNotification("two", 20);
		airRaid.javaCancelNotification();
		idle();
		// Cancelling removes both alarms posted before it.
		assertTrue(shadowOf(AirRaid.alarmManager).getScheduledAlarms().isEmpty());

		airRaid.javaPostNotification("three", 30);
		idle();
		// getNextScheduledAlarm also takes the alarm off the shadow's list, so the lookup further
		// down finds the next one. Code 0 here shows that numbering restarted after the cancel.
		PendingIntent three = shadowOf(AirRaid.alarmManager).getNextScheduledAlarm().operation;
		assertEquals(0, shadowOf(three).getRequestCode());
		assertEquals("three", shadowOf(three).getSavedIntent().getStringExtra("msg"));

		// A new create does not reuse the code of an alarm still set.
		Robolectric.buildActivity(AirRaid.class).setup().get().javaPostNotification("four", 40);
		idle();
		// Alarm three still holds code 0, so the other activity's post is expected to get 1.
		assertEquals(1, shadowOf(shadowOf(AirRaid.alarmManager).getNextScheduledAlarm().operation).getRequestCode());
	}

	@Test
	public void setClipboardSetsClipAndTellsGame()
	{
		airRaid.javaSetClipboard("code 42");
		idle();
		// The clip is read through the static clipboardManager field, the same manager the
		// activity set.
		assertEquals("code 42", AirRaid.clipboardManager.getPrimaryClip().getItemAt(0).getText());
		assertEquals("_GameManager.unitySetClipboard(code 42)", game().get(0));
	}

	@Test
	public void getClipboardSendsClipTextOrEmpty()
	{
		airRaid.javaGetClipboard();
		idle();
		AirRaid.clipboardManager.setPrimaryClip(ClipData.newPlainText("message", "pasted"));
		airRaid.javaGetClipboard();
		idle();
		// With no clip yet, the game gets an empty message; once a clip is set, it gets the clip's
		// text.
		assertEquals("_GameManager.unitySetClipboard()", game().get(0));
		assertEquals("_GameManager.unitySetClipboard(pasted)", game().get(1));
	}

	@Test
	public void openURLStartsView()
	{
		airRaid.javaOpenURL("https://example.com/news");
		idle();
		Intent started = shadowOf(airRaid).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.com/news", started.getDataString());
	}

	@Test
	public void linkPlayStoreOpensMarketOrElseWebStore()
	{
		airRaid.javaLinkPlayStore("com.elladex.airraid");
		idle();
		assertEquals("market://details?id=com.elladex.airraid", shadowOf(airRaid).getNextStartedActivity().getDataString());

		// No app handles market: only a browser handles the web page.
		String web = "http://play.google.com/store/apps/details?id=com.elladex.airraid";
		// Only the web URL resolves, and checkActivities(true) makes starting an unresolved intent
		// throw ActivityNotFoundException. The market link therefore fails, and the web link is
		// expected in its place.
		shadowOf(airRaid.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
		shadowOf(airRaid.getApplication()).checkActivities(true);
		airRaid.javaLinkPlayStore("com.elladex.airraid");
		idle();
		assertEquals(web, shadowOf(airRaid).getNextStartedActivity().getDataString());
	}
}

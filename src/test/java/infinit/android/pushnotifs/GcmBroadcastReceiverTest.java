/*
 * Checks push handling from broadcast to notification. push sends the broadcast and confirms the
 * receiver started GcmIntentService while holding a wake lock. It then runs the service by hand
 * and checks that the lock is released. The tests expect a notification only when the message has
 * a title and the main screen is not in front. They also check its text, icon, vibration and tap
 * target.
 */
package infinit.android.pushnotifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.MainActivity;
import activities.SplashActivity;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import managers.InfinitApiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest
{
	private Application app;
	private ShadowNotificationManager notifications;

	@Before
	public void reset() throws Exception
	{
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		// The shadow of the system notification manager, read after each push.
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Delivers a push message as the system does: the broadcast reaches the manifest receiver, which
	 * starts the service holding a wake lock; the service then handles the intent.
	 */
	private void push(String title, String message)
	{
		// The push receive action with the app's package as category, as a system delivery carries
		// it.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		if (title != null)
			push.putExtra("title", title);
		push.putExtra("message", message);
		// An ordered broadcast followed by idling the main looper lets the receiver run before the
		// started service is looked up.
		app.sendOrderedBroadcast(push, null);
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		PowerManager.WakeLock receiverLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(receiverLock.isHeld());
		// buildIntentService only creates the service, so onHandleIntent is called directly with
		// the started intent.
		GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class, started).create().get();
		service.onHandleIntent(started);
		// After handling, neither the receiver's lock nor the latest lock created may still be
		// held.
		assertFalse(receiverLock.isHeld());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void pushWithoutMainScreenInFrontPostsANotification() throws Exception
	{
		push("New files", "Bob sent you 2 files");
		Notification notification = notifications.getNotification(0);
		assertEquals("New files", shadowOf(notification).getContentTitle());
		assertEquals("Bob sent you 2 files", shadowOf(notification).getContentText());
		assertEquals(infinit.android.R.drawable.welcome_icon_logo_red, notification.getSmallIcon().getResId());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// Tapping the notification opens SplashActivity.
		assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
		// Posting also vibrates for 600 ms.
		assertEquals(600, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// With the main screen in front nothing is posted; once it is paused again, it is.
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		InfinitApiManager.getInstance().register("Gina Green", "gina@example.com", "secret1");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		push("Hello", "in front");
		// With MainActivity resumed, nothing is posted.
		assertEquals(0, notifications.size());
		main.pause();
		push("Hello", "paused");
		// After the pause a push posts again, at index 0 because cancelAll emptied the list and
		// the earlier push posted nothing.
		assertEquals("paused", shadowOf(notifications.getNotification(0)).getContentText());
	}

	@Test
	public void pushWithoutTitlePostsNothing() throws Exception
	{
		push(null, "no title");
		// A message without a title posts nothing.
		assertEquals(0, notifications.size());
	}
}

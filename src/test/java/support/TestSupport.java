package support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import activities.MainActivity;

import app.App;

import java.lang.reflect.Field;
import java.util.ArrayList;

import java.util.concurrent.Callable;

import managers.DataManager;
import managers.InfinitApiManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Shared steps of the screen tests: waiting for the engine's timer and the app's worker threads,
 * setting up accounts in the engine stand-in, and following the activities the app starts.
 */
public final class TestSupport
{
	private TestSupport()
	{
	}

	/**
	 * Runs the main looper until the condition holds, while the engine polls on its own thread.
	 */
	public static void waitUntil(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Lets the app's timers and worker threads run for a while. */
	public static void pass(long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Puts back what one test of a class leaves to the next in the same JVM: the engine's session,
	 * a MainActivity that was never destroyed and the queue of files to send.
	 */
	public static void reset() throws Exception
	{
		InfinitApiManager.getInstance().cleanState();
		Field instance = MainActivity.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		DataManager.getInstance().setPathsToSend(new ArrayList<String>());
	}

	/** Creates an account in the engine and leaves it logged out. */
	public static void account(String fullname, String email, String password) throws Exception
	{
		InfinitApiManager.getInstance().register(fullname, email, password);
		InfinitApiManager.getInstance().logout();
	}

	/** Stores credentials as the login screen does after a successful login. */
	public static void storeLogin(String email, String password) throws Exception
	{
		App.getContext().getSharedPreferences("Login", 0).edit().putString("Mail", email)
			.putString("Password", App.EncryptPassword(password)).putString("FB_TOKEN", "").commit();
	}

	/** Waits for the next activity the app starts and brings it up. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(final Class<T> type) throws Exception
	{
		final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		final Intent[] found = new Intent[1];
		waitUntil(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				Intent intent = app.getNextStartedActivity();
				while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName())))
					intent = app.getNextStartedActivity();
				found[0] = intent;
				return intent != null;
			}
		});
		return (T) Robolectric.buildActivity(type, found[0]).setup().get();
	}
}

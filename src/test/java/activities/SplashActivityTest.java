/*
 * Drives the splash screen from a reset state and checks which screen it opens for each kind of
 * stored login: none, a matching password, a wrong password, or a stored Facebook token. Each test
 * builds SplashActivity through its whole lifecycle with Robolectric. It then asks
 * TestSupport.next for the activity it expects to have been started, and checks the engine's login
 * state where that matters.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.App;

import managers.InfinitApiManager;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest
{
	@Before
	public void reset() throws Exception
	{
		// Runs before every test, so accounts, stored logins and engine sessions from one case do
		// not steer the next.
		TestSupport.reset();
	}

	@Test
	public void startWithoutCredentialsOpensTheIntro() throws Exception
	{
		Robolectric.buildActivity(SplashActivity.class).setup();
		OnBoardingActivity intro = TestSupport.next(OnBoardingActivity.class);
		// The intro only counts as reached if its next button is actually shown, not merely if the
		// activity exists.
		assertTrue(intro.findViewById(infinit.android.R.id.btnNext).isShown());
	}

	@Test
	public void startWithStoredPasswordLogsInAndOpensMain() throws Exception
	{
		TestSupport.account("Alice Smith", "alice@example.com", "secret1");
		TestSupport.storeLogin("alice@example.com", "secret1");
		Robolectric.buildActivity(SplashActivity.class).setup();
		TestSupport.next(MainActivity.class);
		assertEquals("alice@example.com", InfinitApiManager.getInstance().selfEmail());
	}

	@Test
	public void startWithWrongStoredPasswordOpensTheIntro() throws Exception
	{
		TestSupport.account("Bob Jones", "bob@example.com", "secret1");
		TestSupport.storeLogin("bob@example.com", "wrong");
		Robolectric.buildActivity(SplashActivity.class).setup();
		TestSupport.next(OnBoardingActivity.class);
		// A wrong stored password must leave the engine logged out as well as landing on the
		// intro.
		assertTrue(!InfinitApiManager.getInstance().loggedIn());
	}

	@Test
	public void startWithStoredFacebookTokenLogsInAndOpensMain() throws Exception
	{
		InfinitApiManager.getInstance().facebookConnect("fb-42", "carol@example.com", "", null);
		// Logging out right after connecting leaves the account in place, so the splash has to log
		// in again from the stored token alone.
		InfinitApiManager.getInstance().logout();
		// The token is stored through App.EncryptPassword, so the splash must decrypt it before it
		// can log in.
		App.getContext().getSharedPreferences("Login", 0).edit().putString("Mail", "carol@example.com")
			.putString("Password", "").putString("FB_TOKEN", App.EncryptPassword("fb-42")).commit();
		Robolectric.buildActivity(SplashActivity.class).setup();
		TestSupport.next(MainActivity.class);
		assertEquals("carol@example.com", InfinitApiManager.getInstance().selfEmail());
	}
}

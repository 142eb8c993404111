/*
 * Robolectric tests of the main screen. They cover a shared-file launch reaching the recipient
 * picker with the file paths, tab switching that shows one fragment at a time, listener cleanup
 * when screens are destroyed, and the report-a-problem email chooser. The start helper creates an
 * account and stores its login before building the splash screen, so the splash can log in on its
 * own and hand over to MainActivity. The pickerPaths helper drains the started-activity queue
 * until it finds the picker intent.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import classes.ItemSendContactView;

import infinit.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import managers.InfinitApiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Every test sets up its accounts and logins through TestSupport, so this runs first to give
	 * each test the state TestSupport.reset leaves.
	 */
	@Before
	public void reset() throws Exception
	{
		TestSupport.reset();
	}

	/** Logs in through the splash screen with stored credentials, as a returning user starts the app. */
	private static MainActivity start(String email, Intent share) throws Exception
	{
		// The account and the stored login must both exist before the splash is built, because the
		// splash logs in with whatever login is stored.
		TestSupport.account("Carol White", email, "secret1");
		TestSupport.storeLogin(email, "secret1");
		// A null share builds the splash without a shared-content intent, which is how the tests
		// that need no sharing use this helper.
		Robolectric.buildActivity(SplashActivity.class, share).setup();
		return TestSupport.next(MainActivity.class);
	}

	private static Uri file(String name) throws Exception
	{
		// createNewFile's result is ignored, so asking twice for the same name reuses the existing
		// empty file.
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
		file.createNewFile();
		// A file: URI's getPath is the absolute path, which is the form the tests compare against
		// the picker's "paths" extra.
		return Uri.fromFile(file);
	}

	/** The paths the app hands to the recipient picker it opens next. */
	private static ArrayList<String> pickerPaths() throws Exception
	{
		final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// A one-slot array lets the lambda hand its result out, since a lambda cannot assign a
		// local variable.
		final Intent[] found = new Intent[1];
		// Each poll consumes started intents for other screens, such as MainActivity, and stops at
		// the first picker intent. Skipped intents are gone from the queue, so a later call only
		// sees newer launches.
		TestSupport.waitUntil(() -> {
			Intent intent = app.getNextStartedActivity();
			while (intent != null && !intent.getComponent().getClassName().equals(SendSelectPeopleActivity.class.getName()))
				intent = app.getNextStartedActivity();
			return (found[0] = intent) != null;
		});
		return found[0].getStringArrayListExtra("paths");
	}

	@Test
	public void sharedFilesOpenTheRecipientPicker() throws Exception
	{
		// Cold start: another app shares two pictures; after the automatic login the picker opens.
		ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(file("a.jpg"), file("b.jpg")));
		start("carol@example.com", new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
			.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		assertEquals(Arrays.asList(uris.get(0).getPath(), uris.get(1).getPath()), pickerPaths());

		// MainActivity running: one more shared file goes straight to a new picker.
		Uri c = file("c.jpg");
		// A second splash launch while MainActivity is running. The expected list holds only c's
		// path, so the files shared earlier must not carry over.
		Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_SEND).setType("image/*")
			.putExtra(Intent.EXTRA_STREAM, c)).setup();
		assertEquals(Arrays.asList(c.getPath()), pickerPaths());
	}

	@Test
	public void tabsShowTheirFragmentsAndSendOpensThePicturePicker() throws Exception
	{
		MainActivity main = start("dave@example.com", null);
		// tabs and tags are parallel arrays: clicking tabs[i] should show only the fragment tagged
		// tags[i].
		int[] tabs = { R.id.tabHome, R.id.tabFiles, R.id.tabContacts, R.id.tabSettings };
		String[] tags = { "home", "files", "contacts", "settings" };
		for (int i = 0; i < tabs.length; i++)
		{
			main.findViewById(tabs[i]).performClick();
			// Idling the main looper lets the fragment transaction started by the click commit
			// before visibility is checked.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			for (int j = 0; j < tags.length; j++)
			{
				Fragment fragment = main.getFragmentManager().findFragmentByTag(tags[j]);
				// The tag is the failure message. Every tagged fragment must exist, and only the
				// one at the clicked index may be visible.
				assertEquals(tags[j], i == j, fragment.isVisible());
			}
		}
		main.findViewById(R.id.btnSendFiles).performClick();
		TestSupport.next(SendPickPicturesActivity.class);
	}

	@Test
	public void closedScreensLeaveNoListenersBehind() throws Exception
	{
		TestSupport.account("Gil Hart", "gil@example.com", "secret1");
		InfinitApiManager api = InfinitApiManager.getInstance();
		// The screens are built directly rather than through the splash, so the test logs in
		// through the API itself.
		api.login("gil@example.com", "secret1", "", "");
		// Baseline listener counts, taken before any screen registers its own.
		int avatars = api.getOnAvatarAvailableListeners().size();
		int transactions = api.getOnPeerTransactionListeners().size();
		// A TYPE.ME contact carrying the logged-in user's id; it is passed as the "user" extra
		// that ContactDetails receives.
		ItemSendContactView me = new ItemSendContactView();
		me.setInfinitID((int) api.selfId());
		me.setType(ItemSendContactView.TYPE.ME);
		me.setName("Me");
		// The main screen with its tabs, a contact's details and the recipient picker, opened then closed.
		ActivityController<?>[] screens = { Robolectric.buildActivity(MainActivity.class).setup(),
			Robolectric.buildActivity(ContactDetails.class, new Intent().putExtra("user", me)).setup(),
			Robolectric.buildActivity(SendSelectPeopleActivity.class).setup() };
		// This checks that the screens registered at least one avatar listener, so the equality
		// checks after teardown actually prove something.
		assertTrue(api.getOnAvatarAvailableListeners().size() > avatars);
		for (ActivityController<?> screen : screens)
			screen.pause().stop().destroy();
		assertEquals(avatars, api.getOnAvatarAvailableListeners().size());
		assertEquals(transactions, api.getOnPeerTransactionListeners().size());
	}

	@Test
	public void reportAProblemOpensTheEmailChooser() throws Exception
	{
		MainActivity main = start("erin@example.com", null);
		main.findViewById(R.id.tabSettings).performClick();
		main.findViewById(R.id.btnReportProblem).performClick();
		ReportProblemActivity report = TestSupport.next(ReportProblemActivity.class);
		((EditText) report.findViewById(R.id.editTextProblem)).setText("The upload stops at 50%");
		report.findViewById(R.id.btnSend).performClick();

		Intent chooser = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		String text = email.getStringExtra(Intent.EXTRA_TEXT);
		// The email body must carry both the typed problem and the logged-in account's email; the
		// whole text is the failure message.
		assertTrue(text, text.contains("The upload stops at 50%") && text.contains("erin@example.com"));
		// Sending finishes only the report screen, and the main screen underneath stays alive.
		assertTrue(report.isFinishing());
		assertFalse(main.isFinishing());
	}
}

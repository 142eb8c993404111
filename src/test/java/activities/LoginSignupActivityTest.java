/*
 * Covers the login and sign-up screen with its three forms, which are fragments sharing view ids:
 * log in, sign up by email, and sign up with Facebook. Each test starts from a reset and a freshly
 * built screen. After each test, the Facebook session is cleared, along with the system properties
 * that `facebookProfile` sets to give that sign-in its profile. The helpers type into a form's
 * fields through its fragment, drive the photo dialog and answer the started intent, and read the
 * "Login" preferences in which the screen saves the email, the encrypted password and the
 * encrypted Facebook token. `Gallery` stands in the media store's place with a single row.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.App;

import com.facebook.Session;

import infinit.android.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import managers.InfinitApiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LoginSignupActivityTest
{
	private LoginSignupActivity activity;

	@Before
	public void start() throws Exception
	{
		TestSupport.reset();
		activity = Robolectric.buildActivity(LoginSignupActivity.class).setup().get();
	}

	@After
	public void signOutOfFacebook()
	{
		Session.setActiveSession(null);
		System.clearProperty("facebook.user.id");
		System.clearProperty("facebook.user.email");
		System.clearProperty("facebook.user.first_name");
		System.clearProperty("facebook.user.last_name");
	}

	/** A view of one of the three forms, which share their ids. */
	private View in(int fragment, int id)
	{
		// The forms share ids, so the lookup goes through the fragment's own view; searching the
		// whole activity would return whichever form's view came first.
		return activity.getFragmentManager().findFragmentById(fragment).getView().findViewById(id);
	}

	private void type(int fragment, int id, String text)
	{
		((EditText) in(fragment, id)).setText(text);
	}

	private static SharedPreferences login()
	{
		// Mode 0 is private mode; these are the same preferences whose "Mail", "Password" and
		// "FB_TOKEN" keys the tests read.
		return App.getContext().getSharedPreferences("Login", 0);
	}

	private static void facebookProfile(String id, String email, String first, String last)
	{
		// Set before the Facebook button is tapped; the asserts on email and name in the tests
		// show the sign-in taking its profile from these values.
		System.setProperty("facebook.user.id", id);
		System.setProperty("facebook.user.email", email);
		System.setProperty("facebook.user.first_name", first);
		System.setProperty("facebook.user.last_name", last);
	}

	/** Taps the photo, picks camera or gallery in the dialog and answers the intent the form started. */
	private void photo(int fragment, int button, Intent result)
	{
		in(fragment, R.id.imgViewPhoto).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// The form starts the camera or gallery for a result, and `receiveResult` delivers the
		// given intent back with `RESULT_OK`.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
	}

	private static Intent camera(int width, int height)
	{
		// Camera results carry their bitmap under the `"data"` extra, as a thumbnail from an
		// image-capture intent does.
		return new Intent().putExtra("data", Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	private static int shownWidth(View photo)
	{
		return ((BitmapDrawable) photo.getBackground()).getBitmap().getWidth();
	}

	/** The media store of the device, holding the one picture a test put there. */
	public static class Gallery extends ContentProvider
	{
		/**
		 * Static because Robolectric creates the provider itself. The test sets `row` before
		 * registering the provider, and `last` keeps the cursor handed out, so a test can check
		 * that it was closed.
		 */
		static Object[] row;
		static Cursor last;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// The selection is ignored and the single row is returned with the caller's projection
			// as columns. `row` must have as many values as the projection asks for, or `addRow`
			// throws.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(row);
			return last = cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void logInWithEmailOpensCodeFirstThenMain() throws Exception
	{
		TestSupport.account("Dan Brown", "dan@example.com", "secret1");
		activity.findViewById(R.id.btnLogin).performClick();
		View next = in(R.id.fragmentLogin, R.id.btnNext);
		// Next stays hidden while the email lacks a domain with a dot, and also while the password
		// is only two characters.
		type(R.id.fragmentLogin, R.id.editTextEmail, "dan@example");
		type(R.id.fragmentLogin, R.id.editTextPassword, "secret1");
		assertEquals(View.INVISIBLE, next.getVisibility());
		type(R.id.fragmentLogin, R.id.editTextEmail, "dan@example.com");
		type(R.id.fragmentLogin, R.id.editTextPassword, "se");
		assertEquals(View.INVISIBLE, next.getVisibility());
		type(R.id.fragmentLogin, R.id.editTextPassword, "secret1");
		assertEquals(View.VISIBLE, next.getVisibility());
		next.performClick();
		TestSupport.next(CodeActivity.class);
		// The first login of this account opens the code screen and closes the login screen.
		assertTrue(activity.isFinishing());
		assertEquals("dan@example.com", login().getString("Mail", ""));
		// The password is stored encrypted, and `App.DecryptPassword` turns it back into what was
		// typed.
		assertNotEquals("secret1", login().getString("Password", ""));
		assertEquals("secret1", App.DecryptPassword(login().getString("Password", "")));

		InfinitApiManager.getInstance().logout();
		start();
		activity.findViewById(R.id.btnLogin).performClick();
		type(R.id.fragmentLogin, R.id.editTextEmail, "dan@example.com");
		type(R.id.fragmentLogin, R.id.editTextPassword, "secret1");
		((TextView) in(R.id.fragmentLogin, R.id.editTextPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		TestSupport.next(MainActivity.class);
		assertEquals("dan@example.com", InfinitApiManager.getInstance().selfEmail());
	}

	@Test
	public void logInWithWrongPasswordShowsTheMatchingError() throws Exception
	{
		TestSupport.account("Fay Green", "fay@example.com", "secret1");
		activity.findViewById(R.id.btnLogin).performClick();
		type(R.id.fragmentLogin, R.id.editTextEmail, "fay@example.com");
		type(R.id.fragmentLogin, R.id.editTextPassword, "wrong1");
		in(R.id.fragmentLogin, R.id.btnNext).performClick();
		final TextView error = (TextView) in(R.id.fragmentLogin, R.id.textError);
		TestSupport.waitUntil(() -> error.getVisibility() == View.VISIBLE);
		// A wrong password shows the "matching" error text and leaves the engine logged out.
		assertEquals(activity.getString(R.string.activity_login_error_matching), error.getText().toString());
		assertTrue(!InfinitApiManager.getInstance().loggedIn());
	}

	@Test
	public void logInWithFacebookConnectsAndStoresTheTokenEncrypted() throws Exception
	{
		facebookProfile("501", "gil@example.com", "Gil", "Hart");
		activity.findViewById(R.id.btnLogin).performClick();
		in(R.id.fragmentLogin, R.id.btnLoginWithFacebook).performClick();
		TestSupport.next(CodeActivity.class);
		assertEquals("gil@example.com", InfinitApiManager.getInstance().selfEmail());
		assertEquals("gil@example.com", login().getString("Mail", ""));
		// The default of "x" proves the "Password" key was written as an empty string, not left
		// absent.
		assertEquals("", login().getString("Password", "x"));
		assertNotEquals("fb-501", login().getString("FB_TOKEN", ""));
		// The stored token is the profile id prefixed by "fb-", and it too is kept encrypted.
		assertEquals("fb-501", App.DecryptPassword(login().getString("FB_TOKEN", "")));
	}

	@Test
	public void forgotPasswordOpensTheBrowser() throws Exception
	{
		activity.findViewById(R.id.btnLogin).performClick();
		in(R.id.fragmentLogin, R.id.ll_ForgotPassword).performClick();
		// The link opens through the application context, so the started intent is read from the
		// application's shadow, not the activity's.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://app.example/forgot_password", intent.getDataString());
	}

	@Test
	public void signUpWithEmailAndPhotosCreatesTheAccountWithItsAvatar() throws Exception
	{
		activity.findViewById(R.id.btnSignupEmail).performClick();
		View photo = in(R.id.fragmentRegisterByEmail, R.id.imgViewPhoto);
		// A 100-by-80 camera bitmap is shown 80 pixels wide, the size of its shorter side.
		photo(R.id.fragmentRegisterByEmail, R.id.btnTake, camera(100, 80));
		assertEquals(80, shownWidth(photo));

		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
		// The media row gives the picture's path and a second value. The gallery answer below is a
		// media-store URI that the form resolves through this provider.
		Gallery.row = new Object[] { picture.getPath(), 90 };
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		photo(R.id.fragmentRegisterByEmail, R.id.btnChoose, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		assertNotEquals(80, shownWidth(photo));

		View next = in(R.id.fragmentRegisterByEmail, R.id.btnNext);
		type(R.id.fragmentRegisterByEmail, R.id.editTextEmail, "eve@example.com");
		type(R.id.fragmentRegisterByEmail, R.id.editTextPassword, "secret1");
		// A two-letter full name keeps Next hidden.
		type(R.id.fragmentRegisterByEmail, R.id.editTextFullName, "Ev");
		assertEquals(View.INVISIBLE, next.getVisibility());
		type(R.id.fragmentRegisterByEmail, R.id.editTextFullName, "Eve Adams");
		next.performClick();
		TestSupport.next(CodeActivity.class);
		InfinitApiManager engine = InfinitApiManager.getInstance();
		assertEquals("Eve Adams", engine.selfFullname());
		assertEquals("eve@example.com", engine.selfEmail());
		// The chosen photo is uploaded as the new account's avatar, so the engine holds non-empty
		// avatar bytes.
		assertTrue(engine.avatar((int) engine.selfId()).length > 0);
		assertEquals("secret1", App.DecryptPassword(login().getString("Password", "")));
		// The form still shows the photo until the screen is gone.
		assertFalse(((BitmapDrawable) photo.getBackground()).getBitmap().isRecycled());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aGalleryPictureThatCannotBeReadKeepsThePhoto() throws Exception
	{
		File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.jpg");
		Files.write(broken.toPath(), "not a picture".getBytes());
		Gallery.row = new Object[] { broken.getPath(), 90 };
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		Intent pick = new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8"));
		// Both sign-up forms are checked: each must keep its current photo drawable and still
		// close the gallery cursor it opened.
		for (int form : new int[] { R.id.fragmentRegisterByEmail, R.id.fragmentRegisterWithFacebook })
		{
			View photo = in(form, R.id.imgViewPhoto);
			Drawable before = photo.getBackground();
			photo(form, R.id.btnChoose, pick);
			assertSame(before, photo.getBackground());
			assertTrue(Gallery.last.isClosed());
		}
	}

	@Test
	public void backWithTheKeyboardOpenHidesTheFormThenLeaves() throws Exception
	{
		activity.findViewById(R.id.btnLogin).performClick();
		View root = activity.findViewById(R.id.rootView);
		View container = activity.findViewById(R.id.fragmentContainer);
		int height = container.getHeight();
		// The keyboard takes the lower half of the window, and the form's Back is tapped.
		root.getLayoutParams().height = root.getHeight() / 2;
		root.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		in(R.id.fragmentLogin, R.id.btnBack).performClick();
		// Restoring the full height stands for the keyboard closing, and the two seconds let the
		// form's hiding animation finish.
		root.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		root.requestLayout();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The next frame lays the form out at the height given back on the keyboard's close.
		root.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(height, container.getHeight());
		// Afterwards, the container has its full height back and is translated down by that same
		// height, which moves the form out of view. A second Back then leaves the screen.
		assertEquals(height, container.getTranslationY(), 0f);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingWhileTheServerAnswersStillLogsIn() throws Exception
	{
		TestSupport.account("Kim Lee", "kim@example.com", "secret1");
		facebookProfile("503", "lou@example.com", "Lou", "Moss");
		// Each entry pairs the button that opens a form with the fragment holding it, in the same
		// order as the emails below.
		int[][] forms = { { R.id.btnLogin, R.id.fragmentLogin }, { R.id.btnSignupEmail, R.id.fragmentRegisterByEmail }, { R.id.btnSignupFacebook, R.id.fragmentRegisterWithFacebook } };
		String[] emails = { "kim@example.com", "max@example.com", "lou@example.com" };
		for (int i = 0; i < forms.length; i++)
		{
			InfinitApiManager.getInstance().logout();
			// The engine is logged out and the saved login cleared before each round, so the wait
			// below can only be met by this round's login.
			login().edit().clear().commit();
			ActivityController<LoginSignupActivity> screen = Robolectric.buildActivity(LoginSignupActivity.class).setup();
			activity = screen.get();
			activity.findViewById(forms[i][0]).performClick();
			// The two typed forms get email and password, and sign-up by email also needs a full
			// name. The Facebook form fills itself from the profile, so the test only waits for
			// the name to appear.
			if (i < 2)
			{
				type(forms[i][1], R.id.editTextEmail, emails[i]);
				type(forms[i][1], R.id.editTextPassword, "secret1");
				if (i == 1)
					type(forms[i][1], R.id.editTextFullName, "Max Ray");
			}
			else
				TestSupport.waitUntil(() -> ((EditText) in(R.id.fragmentRegisterWithFacebook, R.id.editTextFullName)).getText().toString().equals("Lou Moss"));
			// The server answers only once the user has left the screen.
			synchronized (InfinitApiManager.getInstance())
			{
				in(forms[i][1], R.id.btnNext).performClick();
				screen.pause().stop().destroy();
			}
			final String email = emails[i];
			// Once the monitor is released, the login must still complete and save the email, even
			// with the screen gone.
			TestSupport.waitUntil(() -> login().getString("Mail", "").equals(email));
			TestSupport.pass(300);
			assertEquals(email, InfinitApiManager.getInstance().selfEmail());
		}
	}

	@Test
	public void signUpWithATakenEmailShowsItsError() throws Exception
	{
		TestSupport.account("Hal Iver", "hal@example.com", "secret1");
		activity.findViewById(R.id.btnSignupEmail).performClick();
		type(R.id.fragmentRegisterByEmail, R.id.editTextFullName, "Hal Other");
		type(R.id.fragmentRegisterByEmail, R.id.editTextEmail, "hal@example.com");
		type(R.id.fragmentRegisterByEmail, R.id.editTextPassword, "secret2");
		in(R.id.fragmentRegisterByEmail, R.id.btnNext).performClick();
		final TextView error = (TextView) in(R.id.fragmentRegisterByEmail, R.id.textError);
		TestSupport.waitUntil(() -> error.getVisibility() == View.VISIBLE);
		// An email that already has an account shows the "already registered" error and logs
		// nobody in.
		assertEquals(activity.getString(R.string.activity_login_error_email_already_registered), error.getText().toString());
		assertTrue(!InfinitApiManager.getInstance().loggedIn());
	}

	@Test
	public void signUpWithFacebookFillsTheFormAndConnects() throws Exception
	{
		facebookProfile("502", "ivy@example.com", "Ivy", "Jones");
		activity.findViewById(R.id.btnSignupFacebook).performClick();
		final EditText name = (EditText) in(R.id.fragmentRegisterWithFacebook, R.id.editTextFullName);
		TestSupport.waitUntil(() -> name.getText().toString().equals("Ivy Jones"));
		assertEquals("ivy@example.com", ((EditText) in(R.id.fragmentRegisterWithFacebook, R.id.editTextEmail)).getText().toString());
		// Next is visible at once, because the Facebook profile fills every required field.
		assertTrue(in(R.id.fragmentRegisterWithFacebook, R.id.btnNext).isShown());

		photo(R.id.fragmentRegisterWithFacebook, R.id.btnTake, camera(60, 60));
		// The name is edited after the profile filled it, and the account is created with the
		// edited name.
		name.setText("Ivy J. Jones");
		in(R.id.fragmentRegisterWithFacebook, R.id.btnNext).performClick();
		TestSupport.next(CodeActivity.class);
		InfinitApiManager engine = InfinitApiManager.getInstance();
		assertEquals("ivy@example.com", engine.selfEmail());
		assertEquals("Ivy J. Jones", engine.selfFullname());
		assertTrue(engine.avatar((int) engine.selfId()).length > 0);
		assertEquals("fb-502", App.DecryptPassword(login().getString("FB_TOKEN", "")));
	}
}

/*
 * Drives the Settings tab of MainActivity against the engine: the header, the name, email,
 * password, avatar and data-limit dialogs, the store link and logging out. Most tests go through
 * openSettings, which creates an account, logs it in, stores the login and starts the main screen
 * on the Settings tab. That sets controller and main, which the helpers read. Dialog tests take
 * their dialog from ShadowDialog.getLatestDialog. They check both the dialog's error text and the
 * state the engine keeps.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.LoginSignupActivity;
import activities.MainActivity;
import activities.OnBoardingActivity;
import activities.SplashActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.App;

import infinit.android.R;

import io.infinit.State.StateException;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import managers.DataManager;
import managers.InfinitApiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest
{
	/**
	 * The engine singleton shared by every test; TestSupport.reset runs before each one.
	 */
	private final InfinitApiManager engine = InfinitApiManager.getInstance();
	/**
	 * Kept so a test can take the main screen through pause, stop and destroy.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void reset() throws Exception
	{
		TestSupport.reset();
	}

	/** Logs in as the login screen does, starts MainActivity and taps the Settings tab. */
	private void openSettings(String email) throws Exception
	{
		TestSupport.account("Alice Smith", email, "secret1");
		engine.login(email, "secret1", null, null);
		TestSupport.storeLogin(email, "secret1");
		startMain();
	}

	private void startMain()
	{
		// Makes a new DataManager, builds the activity through its lifecycle, taps the Settings
		// tab, and runs the pending main-looper tasks so the tab's views are filled before the
		// tests read them.
		DataManager.newInstance();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		main.findViewById(R.id.tabSettings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id)
	{
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Taps a settings row and returns the dialog it opens. */
	private Dialog tap(int row)
	{
		main.findViewById(row).performClick();
		// Returns the latest dialog, which is only the right one if this tap opened a dialog.
		return ShadowDialog.getLatestDialog();
	}

	private static String error(Dialog dialog)
	{
		// Fails unless the dialog's error area is visible, then returns the error text.
		assertTrue(dialog.findViewById(R.id.rl_error).getVisibility() == View.VISIBLE);
		return ((TextView) dialog.findViewById(R.id.textError)).getText().toString();
	}

	private static byte[] png(int width, int height)
	{
		// Encodes a blank ARGB bitmap of the given size as PNG bytes, used both as an avatar
		// upload and as an image file.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static void type(Dialog dialog, int field, String value)
	{
		((EditText) dialog.findViewById(field)).setText(value);
	}

	/**
	 * The engine's first avatar report of the session is delivered before the start, which empties
	 * the app's avatar copies: the header first finds no file, then shows the avatar the engine
	 * delivers afterwards. Under native graphics a missing file decodes to no picture.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void headerShowsNameEmailAndAvatar() throws Exception
	{
		TestSupport.account("Alice Smith", "header@example.com", "secret1");
		engine.login("header@example.com", "secret1", null, null);
		// The avatar is uploaded and then requested, and the test waits until a copy named by the
		// user id appears in the avatars directory.
		engine.updateAvatar(png(60, 60));
		engine.avatar((int) engine.selfId());
		TestSupport.storeLogin("header@example.com", "secret1");
		File copy = new File(DataManager.getInstance().getAvatarsDirectory() + engine.selfId());
		TestSupport.waitUntil(copy::isFile);
		TestSupport.pass(600);
		startMain();
		assertEquals("Alice Smith", text(R.id.settingTitle));
		assertEquals("header@example.com", text(R.id.settingEmail));
		final ImageView avatar = (ImageView) main.findViewById(R.id.settingsImageProfil);
		// The default avatar is what the header shows until a new one arrives; the wait ends once
		// the shown drawable's constant state differs from it.
		final Drawable initial = main.getDrawable(R.drawable.welcome_icon_avatar_default);
		TestSupport.pass(300);
		// This upload, made after the screen has started, is the delivery the header must end up
		// showing.
		engine.updateAvatar(png(60, 60));
		TestSupport.waitUntil(() -> avatar.getDrawable().getConstantState() != initial.getConstantState());
	}

	@Test
	public void changeNameReachesEngineAndHeader() throws Exception
	{
		openSettings("name@example.com");
		Dialog dialog = tap(R.id.btnChangeFullName);
		type(dialog, R.id.editText, "Alice Cooper");
		dialog.findViewById(R.id.btnPositive).performClick();
		assertEquals("Alice Cooper", engine.selfFullname());
		assertEquals("Alice Cooper", text(R.id.settingTitle));
		// A successful rename also closes the dialog.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void shortNameIsRejected() throws Exception
	{
		openSettings("short@example.com");
		Dialog dialog = tap(R.id.btnChangeFullName);
		// Two characters fall under the three-character minimum, so the dialog shows the error and
		// the engine keeps the old name.
		type(dialog, R.id.editText, "Al");
		dialog.findViewById(R.id.btnPositive).performClick();
		assertEquals("Must be 3 characters or more.", error(dialog));
		assertEquals("Alice Smith", engine.selfFullname());
	}

	@Test
	public void changeEmailLogsOut() throws Exception
	{
		openSettings("old@example.com");
		Dialog dialog = tap(R.id.btnChangeEmail);
		type(dialog, R.id.editText, "new@example.com");
		dialog.findViewById(R.id.btnPositive).performClick();
		// A new email ends at the login screen with main finishing, and the new address with the
		// same password reaches the same account.
		TestSupport.next(LoginSignupActivity.class);
		assertTrue(main.isFinishing());
		engine.login("new@example.com", "secret1", null, null);
		assertEquals("Alice Smith", engine.selfFullname());
	}

	@Test
	public void invalidOrTakenEmailIsRejected() throws Exception
	{
		TestSupport.account("Bob Jones", "taken@example.com", "secret2");
		openSettings("mine@example.com");
		Dialog dialog = tap(R.id.btnChangeEmail);
		type(dialog, R.id.editText, "not-an-email");
		dialog.findViewById(R.id.btnPositive).performClick();
		// A malformed address and one already registered get different errors, and the engine's
		// email stays unchanged.
		assertEquals("This email is invalid.", error(dialog));
		type(dialog, R.id.editText, "taken@example.com");
		dialog.findViewById(R.id.btnPositive).performClick();
		assertEquals(main.getString(R.string.activity_login_error_email_already_registered), error(dialog));
		assertEquals("mine@example.com", engine.selfEmail());
	}

	@Test
	public void changePasswordLogsOutAndOnlyTheNewOneWorks() throws Exception
	{
		openSettings("pass@example.com");
		Dialog dialog = tap(R.id.btnChangePassword);
		type(dialog, R.id.editTextPassword, "secret1");
		type(dialog, R.id.editTextNewPassword, "secret2");
		dialog.findViewById(R.id.btnPositive).performClick();
		TestSupport.next(LoginSignupActivity.class);
		assertFalse(engine.loggedIn());
		// The stored password is also removed from the Login preferences.
		assertFalse(App.getContext().getSharedPreferences("Login", 0).contains("Password"));
		try
		{
			engine.login("pass@example.com", "secret1", null, null);
			// Reaching this line means the old password was still accepted; a StateException is
			// the expected outcome.
			assertTrue("old password still works", false);
		}
		catch (StateException expected)
		{
		}
		engine.login("pass@example.com", "secret2", null, null);
		assertTrue(engine.loggedIn());
	}

	@Test
	public void wrongOldPasswordIsRejected() throws Exception
	{
		openSettings("wrongold@example.com");
		Dialog dialog = tap(R.id.btnChangePassword);
		type(dialog, R.id.editTextPassword, "nope123");
		type(dialog, R.id.editTextNewPassword, "secret2");
		dialog.findViewById(R.id.btnPositive).performClick();
		assertEquals("Old password incorrect.", error(dialog));
		// The engine is still logged in, so a wrong old password changes nothing.
		assertTrue(engine.loggedIn());
	}

	@Test
	public void passwordRowIsHiddenForFacebookAccount() throws Exception
	{
		engine.facebookConnect("token", "fb@example.com", null, null);
		// The stored login carries a Facebook token, and the password row is expected to be hidden
		// for it.
		App.getContext().getSharedPreferences("Login", 0).edit().putString("Mail", "fb@example.com")
			.putString("Password", "").putString("FB_TOKEN", "token").commit();
		startMain();
		assertEquals(View.GONE, main.findViewById(R.id.btnChangePassword).getVisibility());
	}

	/** Taps Change avatar, picks the camera or gallery button and hands back the result. */
	private void changeAvatar(int button, Intent result) throws Exception
	{
		final ImageView avatar = (ImageView) main.findViewById(R.id.settingsImageProfil);
		final Drawable initial = avatar.getDrawable();
		// The button starts an activity for a result, and its intent is answered with RESULT_OK
		// and the given data, as the camera or gallery would.
		tap(R.id.btnChangeAvatar).findViewById(button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
		// Waits until the engine holds a non-empty avatar and the view shows a drawable other than
		// the one it had; the avatar copy on disk must then be non-empty as well.
		TestSupport.waitUntil(() -> engine.avatar((int) engine.selfId()).length > 0 && avatar.getDrawable() != initial);
		assertTrue(new File(DataManager.getInstance().getAvatarsDirectory() + engine.selfId()).length() > 0);
	}

	@Test
	public void avatarFromCamera() throws Exception
	{
		openSettings("camera@example.com");
		// The camera answer is a 40x30 bitmap in the "data" extra.
		changeAvatar(R.id.btnTake, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void avatarFromGallery() throws Exception
	{
		openSettings("gallery@example.com");
		File picture = new File(App.getContext().getCacheDir(), "picture.png");
		Files.write(picture.toPath(), png(50, 50));
		// The gallery answer is a file URI of a 50x50 PNG in the cache.
		changeAvatar(R.id.btnChoose, new Intent().setData(Uri.fromFile(picture)));
	}

	@Test
	public void mobileDataLimitIsSnappedSavedAndShownAgain() throws Exception
	{
		openSettings("limit@example.com");
		Dialog dialog = tap(R.id.btnFileSizeLimit);
		((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(137);
		// A progress of 137 is shown as 100 MB, and 100 is what gets saved and shown again.
		assertEquals("100 MB", ((TextView) dialog.findViewById(R.id.labelProgressBar)).getText().toString());
		dialog.findViewById(R.id.btnPositive).performClick();
		// Reading the limit through a new DataManager shows it outlived the instance that saved
		// it.
		DataManager.newInstance();
		assertEquals(100, DataManager.getInstance().getSizeLimitNonWifi());
		dialog = tap(R.id.btnFileSizeLimit);
		assertEquals(100, ((SeekBar) dialog.findViewById(R.id.seekBar)).getProgress());
		assertEquals("100 MB", ((TextView) dialog.findViewById(R.id.labelProgressBar)).getText().toString());
	}

	@Test
	public void rateUsOpensTheStore() throws Exception
	{
		openSettings("rate@example.com");
		main.findViewById(R.id.btnRateUs).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The store link names the application id.
		assertEquals("market://details?id=infinit.android", intent.getDataString());
	}

	@Test
	public void logOutForgetsTheAccountAndRestartShowsTheIntro() throws Exception
	{
		openSettings("logout@example.com");
		main.findViewById(R.id.btnLogOut).performClick();
		TestSupport.next(LoginSignupActivity.class);
		assertTrue(main.isFinishing());
		assertFalse(App.getContext().getSharedPreferences("Login", 0).contains("Mail"));
		assertFalse(engine.loggedIn());
		// Main is destroyed before the splash is built, so the restart runs with no main screen
		// alive and, with Mail removed, shows the intro.
		controller.pause().stop().destroy();
		Robolectric.buildActivity(SplashActivity.class).setup();
		TestSupport.next(OnBoardingActivity.class);
	}
}

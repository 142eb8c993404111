/*
 * Drives the invitation-code screen under Robolectric: entering a valid code, entering an unknown
 * one, skipping it, and opening it from the settings tab. Each test resets shared state, registers
 * an account through the engine singleton, builds or reaches a `CodeActivity`, works its views,
 * and then checks which activity starts next and what the engine now holds.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import infinit.android.R;

import io.infinit.PeerTransaction;

import java.io.File;
import java.nio.file.Files;

import managers.InfinitApiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CodeActivityTest
{
	/**
	 * Kept for the whole test instance, so setup and checks both go through the same singleton
	 * that the screens reach through `getInstance`.
	 */
	private final InfinitApiManager engine = InfinitApiManager.getInstance();

	@Before
	public void reset() throws Exception
	{
		// Runs before every test; each test then registers its own account on top of it.
		TestSupport.reset();
	}

	/**
	 * Submits through the field's Done editor action rather than a button, so the tests go through
	 * the same path as the keyboard's Done key.
	 */
	private static void enter(CodeActivity screen, String code)
	{
		EditText field = (EditText) screen.findViewById(R.id.editNumber);
		field.setText(code);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	@Test
	public void ghostCodeMovesTheFilesHomeAndOpensMain() throws Exception
	{
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "holiday.txt");
		Files.write(file.toPath(), "sunny".getBytes());
		// The sender sends to an address with no account, so the engine creates a recipient user
		// that carries the `ghostCode` read below.
		engine.register("Kim Lane", "kim@example.com", "secret1");
		int id = engine.sendFilesByEmail("lee@example.com", new String[] { file.getPath() }, "");
		String code = engine.userById(engine.peerTransactionById(id).recipientId).ghostCode;
		// The code is read while the sender is still logged in; a second account then registers
		// and claims it.
		engine.logout();
		engine.register("Lee Moss", "lee.moss@example.com", "secret1");

		CodeActivity screen = Robolectric.buildActivity(CodeActivity.class).setup().get();
		// Typed upper-cased, yet the checks below expect success, so the screen must accept the
		// code in either case.
		enter(screen, code.toUpperCase());
		// The fifth box holds the code from its fifth character on, in the code's own case even
		// though it was typed upper-cased.
		assertEquals(code.substring(4), ((TextView) screen.findViewById(R.id.number5)).getText().toString());
		MainActivity main = TestSupport.next(MainActivity.class);
		assertTrue(screen.isFinishing());
		// After the claim, the new account holds exactly one transfer, with itself as recipient
		// rather than the ghost user.
		PeerTransaction[] mine = engine.peerTransactions();
		assertEquals(1, mine.length);
		assertEquals(engine.selfId(), mine[0].recipientId);
		// The receive card is filled in asynchronously, so the test polls for its view before
		// reading the texts.
		TestSupport.waitUntil(() -> main.findViewById(R.id.receiveName) != null);
		assertEquals("From Kim Lane", ((TextView) main.findViewById(R.id.receiveName)).getText().toString());
		assertEquals("holiday.txt", ((TextView) main.findViewById(R.id.receiveNbrFiles)).getText().toString());
	}

	@Test
	public void wrongCodeTurnsTheBoxesRedUntilTapped() throws Exception
	{
		engine.register("Nat Owen", "nat@example.com", "secret1");
		CodeActivity screen = Robolectric.buildActivity(CodeActivity.class).setup().get();
		// This code was never issued, so the engine's answer is a failure; the error shows and the
		// progress bar hides only once that answer arrives.
		enter(screen, "zz9zz");
		final View error = screen.findViewById(R.id.textError), progress = screen.findViewById(R.id.progressBar);
		TestSupport.waitUntil(() -> error.getVisibility() == View.VISIBLE && progress.getVisibility() == View.INVISIBLE);
		// The first and last boxes both being selected stands for the whole row turning red.
		assertTrue(screen.findViewById(R.id.number1).isSelected());
		assertTrue(screen.findViewById(R.id.number5).isSelected());
		assertFalse(screen.isFinishing());
		// A tap anywhere on the boxes clears both the red state and the error text.
		screen.findViewById(R.id.numbersContainer).performClick();
		assertFalse(screen.findViewById(R.id.number1).isSelected());
		assertEquals(View.INVISIBLE, error.getVisibility());
	}

	@Test
	public void skipOpensMain() throws Exception
	{
		engine.register("Oli Pratt", "oli@example.com", "secret1");
		CodeActivity screen = Robolectric.buildActivity(CodeActivity.class).setup().get();
		// Skip is the way out on first entry, and it leads to the main screen.
		screen.findViewById(R.id.btnSkip).performClick();
		TestSupport.next(MainActivity.class);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void fromSettingsBackReturns() throws Exception
	{
		engine.register("Pia Quinn", "pia@example.com", "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tabSettings).performClick();
		// Reached from the settings tab, the screen offers Back instead of Skip, and Back closes
		// only this screen and leaves the main screen running.
		main.findViewById(R.id.btnEnterCode).performClick();
		CodeActivity screen = TestSupport.next(CodeActivity.class);
		assertTrue(screen.findViewById(R.id.btnBack).isShown());
		assertFalse(screen.findViewById(R.id.btnSkip).isShown());
		screen.findViewById(R.id.btnBack).performClick();
		assertTrue(screen.isFinishing());
		assertFalse(main.isFinishing());
	}
}

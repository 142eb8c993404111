/*
 * Tests the send flow end to end. It covers picking media in the gallery grid, the order and chip
 * behaviour of the recipient picker, sending to a mix of users, phone numbers and emails, and the
 * no-SIM and empty-search cases. Before each test, a TableProvider is installed under the
 * MediaStore authority so that rows added with TableProvider.media are what the gallery queries
 * return. Native graphics mode makes views measure real sizes, which the height assertions on the
 * chip area and the Send button rely on. The recipients helper opens the picker for one picture,
 * and settle drives the main looper frame by frame.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.App;

import classes.FilesReceivedData;
import classes.ItemGalleryView;
import classes.ItemSendContactView;

import io.infinit.PeerTransaction;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import infinit.android.R;
import managers.DataManager;
import managers.InfinitApiManager;
import support.TableProvider;
import support.TestSupport;
import views.ContactsContainer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendFilesTest
{
	/**
	 * Content URI for images; the tests add pictures under it and pass their returned paths to the
	 * picker.
	 */
	private static final android.net.Uri PICTURES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	@Before
	public void reset() throws Exception
	{
		TestSupport.reset();
		TableProvider.install(MediaStore.AUTHORITY);
	}

	/** The recipient picker for one picture, once its list is shown. */
	private static SendSelectPeopleActivity recipients(String picture) throws Exception
	{
		// Uses the same "paths" extra the gallery's Next button puts on its intent.
		Intent intent = new Intent(App.getContext(), SendSelectPeopleActivity.class).putStringArrayListExtra("paths", new ArrayList<String>(Arrays.asList(picture)));
		SendSelectPeopleActivity screen = Robolectric.buildActivity(SendSelectPeopleActivity.class, intent).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.listViewContactItems);
		// The contact list fills in after setup, so the helper waits until an adapter is set and
		// at least one row is laid out.
		TestSupport.waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
		return screen;
	}

	/**
	 * Lets the chips settle through their layouts and animations, failing if layouts keep asking
	 * for the next one.
	 */
	private static void settle()
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// 40 frames of 16 ms each, about 640 ms of simulated time, which is enough for the chip
		// animations to finish.
		for (int i = 0; i < 40; i++)
		{
			int task = 0;
			// Runs at most 100 queued tasks per frame. Reaching 100 counts as a layout loop even
			// if the queue would have emptied on the last task.
			for (; task < 100 && !looper.isIdle(); task++)
				looper.runOneTask();
			// Background loads may post after the last check, so only an unending run fails.
			assertTrue("the screen never settles", task < 100);
			// Advances the clock by one frame so that animations and delayed posts move forward.
			looper.idleFor(Duration.ofMillis(16));
		}
	}

	@Test
	public void pickPicturesThenNextOpensRecipientsWithThePaths() throws Exception
	{
		String video = TableProvider.media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", 200);
		String picture = TableProvider.media(PICTURES, "beach.jpg", 100);
		InfinitApiManager.getInstance().register("Alice Pick", "alice.pick@example.com", "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		main.findViewById(R.id.btnSendFiles).performClick();
		SendPickPicturesActivity picker = TestSupport.next(SendPickPicturesActivity.class);
		final GridView grid = (GridView) picker.findViewById(R.id.gridView);
		// Both media rows appear in the grid, the video at position 0 and the picture at position
		// 1.
		TestSupport.waitUntil(() -> grid.getChildCount() == 2);
		assertEquals(video, ((ItemGalleryView) grid.getAdapter().getItem(0)).getUrlData());

		// Tapping the picture's image selects it. The 400 ms idle lets the Next button slide in; a
		// translationY of 0 means it is fully shown.
		grid.getChildAt(1).findViewById(R.id.image).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(0f, picker.findViewById(R.id.btnNext).getTranslationY(), 0f);

		picker.findViewById(R.id.btnNext).performClick();
		Intent next = shadowOf(picker).getNextStartedActivity();
		assertEquals(SendSelectPeopleActivity.class.getName(), next.getComponent().getClassName());
		// Only the selected picture's path is passed on, not the video's.
		assertEquals(Arrays.asList(picture), next.getStringArrayListExtra("paths"));
	}

	@Test
	public void chooseRecipientsAndSendReturnsHomeWithTheNewCards() throws Exception
	{
		TableProvider.install(ContactsContract.AUTHORITY);
		TableProvider.contact(5, "Dan Phone", "dan@example.com", "+15551234567");
		// The US SIM country makes the picker accept phone numbers; the no-SIM test below shows
		// the opposite case.
		shadowOf(App.getContext().getSystemService(TelephonyManager.class)).setSimCountryIso("us");
		String picture = TableProvider.media(PICTURES, "party.jpg", 100);
		TestSupport.account("Bob Recent", "bob.recent@example.com", "secret1");
		TestSupport.account("Carol Fav", "carol.fav@example.com", "secret1");
		InfinitApiManager api = InfinitApiManager.getInstance();
		api.register("Alice Send", "alice.send@example.com", "secret1");
		api.sendFiles(api.userByEmail("bob.recent@example.com").id, new String[] { picture }, "");
		api.favorite(api.userByEmail("carol.fav@example.com").id);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final RecyclerView cards = (RecyclerView) main.findViewById(R.id.listViewHomeItems);
		// Baseline card count, so the check after sending counts only the new cards.
		final int cardsBefore = cards.getAdapter().getItemCount();

		SendSelectPeopleActivity screen = recipients(picture);
		ListView list = (ListView) screen.findViewById(R.id.listViewContactItems);
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((ItemSendContactView) list.getAdapter().getItem(i)).getName());
		assertEquals(Arrays.asList("Me", "Carol Fav", "Bob Recent", "Dan Phone"), names);

		ContactsContainer chips = (ContactsContainer) screen.findViewById(R.id.contactContainer);
		View area = screen.findViewById(R.id.scrollViewContacts);
		// Position 2 is Bob Recent; his single chip gives the reference height for the chip area.
		list.performItemClick(null, 2, 0);
		settle();
		int oneChip = area.getHeight();
		// Position 3, Dan Phone, opens a choice dialog. Its second entry is the phone number, as
		// the recipient set checked below shows.
		list.performItemClick(null, 3, 0);
		LinearLayout choices = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.ll_container);
		choices.getChildAt(1).performClick();
		settle();
		chips.getEditText().setText("eve@example.com");
		chips.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle();
		// Three chips: Bob, Dan's number and eve. Below the cap, the scroll area grows to exactly
		// the chips' height.
		assertEquals(3, chips.getContacts().size());
		assertTrue(area.getHeight() > oneChip && area.getHeight() == chips.getHeight());
		for (String email : new String[] { "frank@example.com", "grace@example.com" })
		{
			chips.getEditText().setText(email);
			chips.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
			settle();
		}
		// Converts 150 dp to pixels with integer division; for example 320 dpi gives 320 * 150 /
		// 160 = 300 px.
		int cap = screen.getResources().getDisplayMetrics().densityDpi * 150 / 160;
		// With five chips, the chip container is taller than the cap while the scroll area stops
		// at the cap.
		assertTrue(chips.getHeight() > cap && area.getHeight() == cap);
		assertEquals(0f, screen.findViewById(R.id.btnSend).getTranslationY(), 0f);

		screen.findViewById(R.id.btnSend).performClick();
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// The picker returns home with CLEAR_TOP and a fromSendView flag instead of starting a new
		// main screen on top.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && home.getBooleanExtra("fromSendView", false));
		// Five recipients should produce five received-file records and five new home cards; the
		// test waits because both arrive after the click.
		TestSupport.waitUntil(() -> DataManager.getInstance().getFileReceivedDatas().size() == 5 && cards.getAdapter().getItemCount() == cardsBefore + 5);
		HashSet<String> sentTo = new HashSet<String>();
		for (PeerTransaction t : api.peerTransactions())
			sentTo.add(api.userById(t.recipientId).fullname);
		assertEquals(new HashSet<String>(Arrays.asList("Bob Recent", "+15551234567", "eve@example.com", "frank@example.com", "grace@example.com")), sentTo);
		for (FilesReceivedData record : DataManager.getInstance().getFileReceivedDatas())
			assertEquals("party.jpg", record.getName());
	}

	private static void backspace(EditText field)
	{
		// A full key press: the field sees the delete key going down and then up.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
	}

	@Test
	public void backspaceRemovesTheChipItSelectedOnly() throws Exception
	{
		InfinitApiManager.getInstance().register("Alice Chips", "alice.chips@example.com", "secret1");
		SendSelectPeopleActivity screen = recipients(TableProvider.media(PICTURES, "c.jpg", 100));
		ContactsContainer chips = (ContactsContainer) screen.findViewById(R.id.contactContainer);
		EditText field = chips.getEditText();
		for (String email : new String[] { "ann@example.com", "ben@example.com", "cid@example.com" })
		{
			field.setText(email);
			field.onEditorAction(EditorInfo.IME_ACTION_DONE);
			settle();
		}

		// The second backspace removes cid; the user taps ann's chip while cid fades out.
		backspace(field);
		backspace(field);
		// Tapping ann's chip while cid is still fading out must neither remove ann nor let cid
		// stay.
		chips.getViews().get(0).performClick();
		settle();
		assertEquals(2, chips.getContacts().size());
		assertEquals("ann@example.com", chips.getContacts().get(0).getName());
		assertEquals("ben@example.com", chips.getContacts().get(1).getName());
		// Every remaining chip and the input field must still be attached to a parent, so none was
		// lost mid-animation.
		for (View chip : chips.getViews())
			assertNotNull(chip.getParent());
		assertNotNull(field.getParent());
	}

	@Test
	public void textNeitherEmailNorPhoneShowsTheEmptySearchState() throws Exception
	{
		InfinitApiManager.getInstance().register("Alice Search", "alice.search@example.com", "secret1");
		SendSelectPeopleActivity screen = recipients(TableProvider.media(PICTURES, "a.jpg", 100));
		((ContactsContainer) screen.findViewById(R.id.contactContainer)).getEditText().setText("nobody here");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_emptyStateSearch).getVisibility());
		assertEquals(0, ((ListView) screen.findViewById(R.id.listViewContactItems)).getAdapter().getCount());
	}

	@Test
	public void phoneNumberWithoutSimShowsTheToastAndSendStaysHidden() throws Exception
	{
		InfinitApiManager.getInstance().register("Alice Nosim", "alice.nosim@example.com", "secret1");
		SendSelectPeopleActivity screen = recipients(TableProvider.media(PICTURES, "b.jpg", 100));
		ContactsContainer chips = (ContactsContainer) screen.findViewById(R.id.contactContainer);
		// No SIM country is set in this test, so the number is refused with a toast and no chip is
		// added.
		chips.getEditText().setText("5551234567");
		chips.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Sorry, you can't send anything to a phone number without a SIM card!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, chips.getContacts().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		View send = screen.findViewById(R.id.btnSend);
		// After 600 ms the Send button is laid out but moved down by exactly its own height, which
		// means it is fully hidden.
		assertTrue(send.getHeight() > 0 && send.getTranslationY() == send.getHeight());
	}
}

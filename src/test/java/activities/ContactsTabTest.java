/*
 * Exercises the Contacts tab of the main screen: which people it lists and in what order, the
 * search box, the contact details screen with its favorite toggle, and sending from those details.
 * Before each test, table-backed providers replace the contacts and media stores, so tests add
 * address-book rows and pictures directly. `contactsTab` opens the main screen on the tab, `names`
 * reads the adapter's items, and `sendFrom` walks from the details screen through the picture
 * picker to the recipient chips.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import classes.ItemSendContactView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import infinit.android.R;
import managers.InfinitApiManager;
import support.TableProvider;
import support.TestSupport;
import views.ContactsContainer;

@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest
{
	@Before
	public void reset() throws Exception
	{
		TestSupport.reset();
		// The two providers answer under the platform authorities, so `TableProvider.contact` and
		// `TableProvider.media` rows are what the app reads as the phone's contacts and pictures.
		TableProvider.install(ContactsContract.AUTHORITY);
		TableProvider.install(MediaStore.AUTHORITY);
	}

	/**
	 * Kept as a controller rather than an activity so that a test can pause and resume the screen
	 * later.
	 */
	private ActivityController<MainActivity> main;

	/** Main screen on the Contacts tab; returns its list. */
	private ListView contactsTab() throws Exception
	{
		// `setup` takes the screen through create, start and resume before the tab is tapped.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.tabContacts).performClick();
		return (ListView) main.get().findViewById(R.id.listViewContactItems);
	}

	private static ArrayList<String> names(ListView list)
	{
		ArrayList<String> names = new ArrayList<String>();
		// Reads the adapter rather than the child views, so rows that lie beyond the list's
		// visible area count too.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((ItemSendContactView) list.getAdapter().getItem(i)).getName());
		return names;
	}

	@Test
	public void contactsTabListsFavoritesAccountsAndPhoneContactsAndSearches() throws Exception
	{
		// The two extra accounts exist only in the engine; the registered account below is the one
		// whose tab is shown.
		TestSupport.account("Bob Tab", "bob.tab@example.com", "secret1");
		TestSupport.account("Carol Tab", "carol.tab@example.com", "secret1");
		InfinitApiManager api = InfinitApiManager.getInstance();
		api.register("Alice Tab", "alice.tab@example.com", "secret1");
		// The address book's ids and the engine's user ids are separate: Dan's equals the user's.
		TableProvider.contact((int) api.selfId(), "Dan Phone", "dan.tab@example.com", null);
		// This contact has a phone number but no email, and the next one has neither; the expected
		// list below holds the first and leaves out the second.
		TableProvider.contact(40, "Fay Phone", null, "+15550001111");
		TableProvider.contact(2, "Gus Empty", null, null);
		String picture = TableProvider.media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "tab.jpg", 100);
		// One transfer goes to another account, one goes to oneself, and a third account becomes a
		// favorite, which gives one row of each kind.
		api.sendFiles(api.userByEmail("bob.tab@example.com").id, new String[] { picture }, "");
		api.sendFiles((int) api.selfId(), new String[] { picture }, "");
		api.favorite(api.userByEmail("carol.tab@example.com").id);

		ListView list = contactsTab();
		// Expected order: oneself, then the favorite, then the account sent to, then the
		// address-book contacts. The contact with no email or phone is absent.
		assertEquals(Arrays.asList("Me", "Carol Tab", "Bob Tab", "Dan Phone", "Fay Phone"), names(list));

		EditText search = (EditText) ((View) list.getParent()).findViewById(R.id.editTextSearch);
		// A partial, upper-cased email still finds the contact, so the search matches email text
		// regardless of case.
		search.setText("DAN.TAB@");
		assertEquals(Arrays.asList("Dan Phone"), names(list));
		list.performItemClick(null, 0, 0);
		ContactDetails details = TestSupport.next(ContactDetails.class);
		assertEquals("Dan Phone", ((TextView) details.findViewById(R.id.name)).getText().toString());
		assertEquals("dan.tab@example.com", ((TextView) details.findViewById(R.id.email)).getText().toString());
		// Sending from the details screen arrives at the recipients screen with that contact
		// already chosen.
		assertEquals(Arrays.asList("Dan Phone"), sendFrom(details));

		// Back on the tab with the search still typed, it runs again on the contacts read anew.
		TableProvider.contact(41, "Dan Later", "dan.tab@example.org", null);
		main.pause().resume();
		assertEquals(Arrays.asList("Dan Later", "Dan Phone"), names(list));
	}

	/** Taps Send in the contact's details, picks the one picture and returns the chosen names. */
	private static ArrayList<String> sendFrom(ContactDetails details) throws Exception
	{
		details.findViewById(R.id.btnSend).performClick();
		SendPickPicturesActivity picker = TestSupport.next(SendPickPicturesActivity.class);
		final GridView grid = (GridView) picker.findViewById(R.id.gridView);
		// The media provider holds a single picture, so exactly one grid cell is expected once
		// loading finishes.
		TestSupport.waitUntil(() -> grid.getChildCount() == 1);
		grid.getChildAt(0).findViewById(R.id.image).performClick();
		picker.findViewById(R.id.btnNext).performClick();
		SendSelectPeopleActivity recipients = TestSupport.next(SendSelectPeopleActivity.class);
		final ContactsContainer chips = (ContactsContainer) recipients.findViewById(R.id.contactContainer);
		// The chips are filled asynchronously after the recipients screen starts.
		TestSupport.waitUntil(() -> chips.getContacts().size() > 0);
		ArrayList<String> names = new ArrayList<String>();
		for (ItemSendContactView contact : chips.getContacts())
			names.add(contact.getName());
		return names;
	}

	@Test
	public void contactDetailsTogglesFavoriteAndSendsToTheContact() throws Exception
	{
		String picture = TableProvider.media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "gift.jpg", 100);
		TestSupport.account("Bob Details", "bob.details@example.com", "secret1");
		InfinitApiManager api = InfinitApiManager.getInstance();
		api.register("Alice Details", "alice.details@example.com", "secret1");
		int bob = api.userByEmail("bob.details@example.com").id;
		api.sendFiles(bob, new String[] { picture }, "");

		// With an empty address book and no transfer to oneself, the first row is the account sent
		// to, as the names returned at the end confirm.
		contactsTab().performItemClick(null, 0, 0);
		ContactDetails details = TestSupport.next(ContactDetails.class);
		TextView favorite = (TextView) details.findViewById(R.id.btnFavorite);
		assertEquals("FAVORITE", favorite.getText().toString());
		// Each tap flips both the engine's favorite flag and the button's label, here checked for
		// a full round trip.
		favorite.performClick();
		assertTrue(api.isFavorite(bob));
		assertEquals("UNFAVORITE", favorite.getText().toString());
		favorite.performClick();
		assertFalse(api.isFavorite(bob));
		assertEquals("FAVORITE", favorite.getText().toString());
		assertEquals(Arrays.asList("Bob Details"), sendFrom(details));
	}
}

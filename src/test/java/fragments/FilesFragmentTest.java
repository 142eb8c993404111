/*
 * Exercises the Files tab end to end against the engine. Before every test, receive has a sender
 * send files to the recipient, who accepts them while MainActivity runs. receive sets the shared
 * fields main and list, and every helper below acts on list, so each test calls receive first. The
 * folder test then points list at the folder screen's list, and the same helpers drive that
 * screen. Each test passes its own recipient address, so its accounts and source files stay apart
 * from the other cases.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.FileDirectoryActivity;
import activities.FilePictureActivity;
import activities.MainActivity;
import activities.SendSelectPeopleActivity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import classes.FileInfinit;
import classes.FilesReceivedData;

import infinit.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import managers.DataManager;
import managers.InfinitApiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import support.TestSupport;
import utils.Utils;

/**
 * The Files tab on files received through the engine: one account sends a picture, a text file and
 * a folder of two files; the other logs in, accepts the transfer while MainActivity's Home tab
 * moves the finished files into the download folder, then opens the Files tab.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesFragmentTest
{
	/**
	 * Set by receive: the running main screen whose views the tests read and click.
	 */
	private MainActivity main;
	/**
	 * The list the helpers act on: the Files tab after receive, or another screen's list once a
	 * test reassigns it.
	 */
	private ListView list;

	@Before
	public void reset() throws Exception
	{
		TestSupport.reset();
		// Emptying the download folder before each test stops files moved there by an earlier case
		// from showing up as extra rows.
		Utils.DeleteRecursive(new File(DataManager.getInstance().getPathDownload()));
	}

	/** Bob sends the files to the recipient, who logs in, accepts them in the engine and opens the Files tab. */
	private void receive(String recipient) throws Exception
	{
		InfinitApiManager engine = InfinitApiManager.getInstance();
		TestSupport.account("Alice Reader", recipient, "secret1");
		// Deriving the sender's address from the recipient gives every test its own pair of
		// accounts.
		String sender = "bob." + recipient;
		TestSupport.account("Bob Sender", sender, "secret1");
		// Source files go under a cache folder named after the recipient, so tests never overwrite
		// each other's sources.
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), recipient);
		new File(dir, "trip").mkdirs();
		// One 8x8 bitmap compressed to PNG gives both pictures real image content.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		for (String name : new String[] { "beach.png", "trip/one.png" })
		{
			try (FileOutputStream out = new FileOutputStream(new File(dir, name)))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, "notes.txt")))
		{
			// Five bytes, which the notes.txt row later shows as "5 B".
			out.write("notes".getBytes());
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, "trip/two.txt")))
		{
			out.write("two".getBytes());
		}

		engine.login(sender, "secret1", "", null);
		// Three entries are sent: two files and the trip folder as a single path.
		final int id = engine.sendFiles(engine.userByEmail(recipient).id, new String[] {
			dir + "/beach.png", dir + "/notes.txt", dir + "/trip" }, "");
		// The sender logs out before the recipient logs in, so one engine instance plays both
		// sides.
		engine.logout();

		engine.login(recipient, "secret1", "", null);
		// A new DataManager is made after the recipient's login and before MainActivity is built.
		DataManager.newInstance();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The meta id is taken before accepting, because received matches the stored records by
		// it.
		final String metaId = engine.peerTransactionById(id).metaId;
		engine.acceptTransaction(id);
		// Waits until three RECEIVED records carry this transfer's meta id, one per sent entry.
		TestSupport.waitUntil(() -> received(metaId).size() == 3);
		main.goFiles();
		list = (ListView) main.findViewById(R.id.listViewFiles);
		// The rows are ready only once the adapter exists and holds five of them, so both
		// conditions are waited on.
		TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
	}

	private static ArrayList<String> received(String metaId)
	{
		// Collects the paths of the RECEIVED records of one transfer, skipping other types and
		// other transfers; an empty list means nothing of it has been recorded yet.
		ArrayList<String> paths = new ArrayList<String>();
		for (FilesReceivedData frd : DataManager.getInstance().getFileReceivedDatas())
			if (metaId.equals(frd.getIdTransfert()) && frd.getType() == FilesReceivedData.TYPE.RECEIVED)
				paths.add(frd.getPathFile());
		return paths;
	}

	/** The title and subtitle of the row at that position, as the list draws it. */
	private String row(int position)
	{
		// Asking the adapter for a fresh view, with no view to reuse, renders the row just as the
		// list would.
		View view = list.getAdapter().getView(position, null, list);
		return ((TextView) view.findViewById(R.id.title)).getText() + " | " + ((TextView) view.findViewById(R.id.subtitle)).getText();
	}

	private int position(String name)
	{
		// Looks rows up by FileInfinit name on the current adapter, so positions stay right after
		// a search or a delete changes them; a missing name fails the test.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((FileInfinit) list.getAdapter().getItem(i)).getName().equals(name))
				return i;
		throw new AssertionError("no row " + name);
	}

	private FileInfinit item(String name)
	{
		return (FileInfinit) list.getAdapter().getItem(position(name));
	}

	private void longPress(int position)
	{
		// Calls the long-click listener directly with a null view and id 0, as a long press at
		// that position would.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
	}

	private void tap(String name)
	{
		// Used both to open a row and, after longPress, to toggle its selection.
		list.performItemClick(null, position(name), 0);
	}

	private Intent started()
	{
		// Pops the next intent started on the application, so each call takes one start, in order.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void browseListsReceivedFilesSearchesAndOpens() throws Exception
	{
		receive("alice1@example.com");
		View nofile = main.findViewById(R.id.ll_nofile);
		assertEquals(View.GONE, nofile.getVisibility());
		// The How to Send To Self row is expected first; the row text is the failure message.
		assertTrue(row(0), row(0).startsWith("How to Send To Self | "));
		assertTrue(row(position("beach.png")).startsWith("beach.png | Bob Sender - "));
		// Only notes.txt has a known size, so its subtitle is checked exactly and the others by
		// prefix.
		assertTrue(row(position("notes.txt")).equals("notes.txt | Bob Sender - 5 B"));
		assertTrue(row(position("trip")).startsWith("trip | Bob Sender - "));

		EditText search = (EditText) main.findViewById(R.id.editTextSearch);
		// "bob" matches the three rows from Bob Sender and "BEA" matches beach.png, so search is
		// expected to match sender and name regardless of case.
		search.setText("bob");
		assertEquals(3, list.getAdapter().getCount());
		search.setText("BEA");
		assertEquals(1, list.getAdapter().getCount());
		search.setText("");
		assertEquals(5, list.getAdapter().getCount());

		list.performItemClick(null, position("beach.png"), 0);
		Intent picture = started();
		assertEquals(FilePictureActivity.class.getName(), picture.getComponent().getClassName());
		assertEquals("beach.png", ((FileInfinit) picture.getSerializableExtra("file")).getName());

		list.performItemClick(null, position("notes.txt"), 0);
		// The started intent carries the real view intent under EXTRA_INTENT, as a chooser does.
		Intent view = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file", view.getData().getScheme());
		assertTrue(view.getData().getPath().endsWith("/notes.txt"));

		list.performItemClick(null, position("How to Send To Self"), 0);
		view = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("video/*", view.getType());
		assertEquals("file", view.getData().getScheme());

		list.performItemClick(null, position("trip"), 0);
		Intent folder = started();
		assertEquals(FileDirectoryActivity.class.getName(), folder.getComponent().getClassName());
		// The folder row hands its path over as pathDirectory, and that path must be a real
		// directory.
		assertTrue(new File(folder.getStringExtra("pathDirectory")).isDirectory());
	}

	@Test
	public void longPressSelectsThenSendDeleteOrCancel() throws Exception
	{
		receive("alice2@example.com");
		View sendFiles = main.findViewById(R.id.btnSendFiles);
		View delete = main.findViewById(R.id.btnSelectionDelete);
		View send = main.findViewById(R.id.btnSelectionSend);
		// The paths are read before selecting, because the delete at the end removes both the rows
		// and the files.
		String beach = item("beach.png").getPathData(), trip = item("trip").getPathData();

		// Long-pressing enters selection mode: the send button hides, and delete stays disabled
		// while nothing is chosen.
		longPress(0);
		assertEquals(View.GONE, sendFiles.getVisibility());
		assertFalse(delete.isEnabled());
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.circleSelection).getVisibility());
		tap("beach.png");
		tap("trip");
		assertTrue(delete.isEnabled() && send.isEnabled());
		send.performClick();
		Intent intent = started();
		assertEquals(SendSelectPeopleActivity.class.getName(), intent.getComponent().getClassName());
		// The chosen paths, beach then trip, go to SendSelectPeopleActivity under "paths", and
		// sending leaves selection mode.
		assertEquals(Arrays.asList(beach, trip), intent.getStringArrayListExtra("paths"));
		assertEquals(View.VISIBLE, sendFiles.getVisibility());

		longPress(0);
		// Cancel leaves selection mode and hides the selection circle again.
		main.findViewById(R.id.btnSelectionCancel).performClick();
		assertEquals(View.VISIBLE, sendFiles.getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.circleSelection).getVisibility());

		longPress(0);
		// Tapping every one of the five positions selects all the rows before the delete.
		for (int i = 0; i < 5; i++)
			list.performItemClick(null, i, 0);
		delete.performClick();
		// The delete is waited on rather than checked at once; afterwards the files are gone from
		// disk and the empty-state view is shown.
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 0);
		assertFalse(new File(beach).exists() || new File(trip).exists());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_nofile).getVisibility());
		assertEquals(View.VISIBLE, sendFiles.getVisibility());
	}

	@Test
	public void folderListsItsEntriesOpensSelectsDeletesAndSends() throws Exception
	{
		receive("alice3@example.com");
		tap("trip");
		FileDirectoryActivity folder = TestSupport.next(FileDirectoryActivity.class);
		TextView title = (TextView) folder.findViewById(R.id.title);
		// The title counts the two entries of trip.
		assertEquals("2 files", title.getText().toString());
		// From here on, row, item, tap and longPress act on the folder screen's list.
		list = (ListView) folder.findViewById(R.id.listViewFiles);
		// Rows inside the folder show only name and size; two.txt holds three bytes.
		assertEquals("two.txt | 3 B", row(position("two.txt")));
		String one = item("one.png").getPathData(), two = item("two.txt").getPathData();

		tap("one.png");
		assertEquals(FilePictureActivity.class.getName(), started().getComponent().getClassName());
		tap("two.txt");
		Intent view = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(new File(two)), view.getData());

		longPress(0);
		tap("one.png");
		folder.findViewById(R.id.btnSelectionSend).performClick();
		Intent intent = started();
		assertEquals(SendSelectPeopleActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Arrays.asList(one), intent.getStringArrayListExtra("paths"));

		longPress(0);
		tap("two.txt");
		folder.findViewById(R.id.btnSelectionDelete).performClick();
		// Deleting two.txt drops the count to 1, and one.png stays listed.
		assertEquals("1 files", title.getText().toString());
		assertFalse(new File(two).exists());
		assertEquals("one.png", item("one.png").getName());
	}

	@Test
	public void picturePageSharesOpensSendsRenamesAndDeletes() throws Exception
	{
		receive("alice4@example.com");
		String path = item("beach.png").getPathData();
		// The original path and its URI are kept to compare against the intents and the rename
		// below.
		Uri uri = Uri.fromFile(new File(path));
		tap("beach.png");
		FilePictureActivity picture = TestSupport.next(FilePictureActivity.class);
		TextView title = (TextView) picture.findViewById(R.id.title);
		assertEquals("beach.png", title.getText().toString());

		picture.findViewById(R.id.btnShare).performClick();
		Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("image/*", share.getType());

		picture.findViewById(R.id.btnMore).performClick();
		// The latest dialog is the menu opened by btnMore, so the menu is opened again before each
		// of its actions.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOpenWith).performClick();
		Intent open = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(uri, open.getData());
		assertEquals("image/*", open.getType());

		picture.findViewById(R.id.btnMore).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSend).performClick();
		Intent send = started();
		assertEquals(SendSelectPeopleActivity.class.getName(), send.getComponent().getClassName());
		assertEquals(Arrays.asList(path), send.getStringArrayListExtra("paths"));

		picture.findViewById(R.id.btnEdit).performClick();
		Dialog rename = ShadowDialog.getLatestDialog();
		EditText name = (EditText) rename.findViewById(R.id.editText);
		assertEquals("beach.png", name.getText().toString());
		name.setText("sunset.png");
		rename.findViewById(R.id.btnPositive).performClick();
		// The rename keeps the file in the same folder and changes only its name.
		String renamed = new File(new File(path).getParent(), "sunset.png").getPath();
		assertEquals("sunset.png", title.getText().toString());
		assertFalse(new File(path).exists());
		assertTrue(new File(renamed).exists());
		boolean recorded = false;
		for (FilesReceivedData frd : DataManager.getInstance().getFileReceivedDatas())
			recorded |= frd.getPathFile().equals(renamed);
		assertTrue(recorded);

		picture.findViewById(R.id.btnDelete).performClick();
		// The delete asks for confirmation; confirming removes the file and finishes the picture
		// screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
		assertFalse(new File(renamed).exists());
		assertTrue(picture.isFinishing());
	}
}

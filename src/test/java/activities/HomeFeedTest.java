/*
 * Tests the main screen's Home feed: the transfer cards with their status texts and their Accept,
 * Reject, Cancel, Open and Send buttons, the one-time info cards, the rating cards, and the text
 * message sent to a phone-number recipient. A typical test creates the recipient with
 * `TestSupport.account`, has `send` register a sender that sends and logs out, then calls `open`
 * to log in as the recipient and build a fresh main screen. `feed` lays the feed out at a fixed
 * large size so every card is bound, `card` finds a card by a visible text, and `waitFor` polls
 * until a card shows a status. `close` runs after each test and inside `open`, so at most one main
 * screen is alive at a time.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.App;

import classes.FileInfinit;
import classes.FilesReceivedData;

import infinit.android.R;

import io.infinit.TransactionStatus;
import io.infinit.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import managers.DataManager;
import managers.InfinitApiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import support.TestSupport;

import utils.Utils;

/**
 * The Home tab of the main screen: the transfer cards and their buttons, the info cards and the
 * rating cards. Transfers go between accounts of this install through the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest
{
	/**
	 * Static because helpers such as `send` and `received` are static; it is the same singleton
	 * the app obtains through `getInstance`.
	 */
	private static final InfinitApiManager api = InfinitApiManager.getInstance();
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void reset() throws Exception
	{
		TestSupport.reset();
	}

	@After
	public void close()
	{
		// Takes the screen through pause, stop and destroy so that its teardown runs before the
		// next screen or test starts.
		if (controller != null)
			controller.pause().stop().destroy();
		controller = null;
	}

	/** A file of that name and size in the cache folder. */
	private static String file(String name, int size) throws Exception
	{
		File f = new File(App.getContext().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		// The content is all zero bytes; only the length matters, for instance the 10 bytes that
		// the text message reports as "10 B".
		out.write(new byte[size]);
		out.close();
		return f.getPath();
	}

	private static String email(String name)
	{
		// The name is lower-cased and its space replaced by a dot before the fixed domain, so a
		// name "Ab Cd" gives the local part "ab.cd". Each test account's email is found this way
		// without being stored.
		return name.toLowerCase().replace(' ', '.') + "@example.com";
	}

	/** A new account sends the files to the recipient's account and logs out. */
	private static void send(String sender, String recipient, String... paths) throws Exception
	{
		// The recipient must already exist, because `userByEmail` looks it up. The sender's
		// registration leaves it logged in, so the send goes out in its name, and the logout then
		// leaves no one logged in for `open`.
		api.register(sender, email(sender), "secret1");
		api.sendFiles(api.userByEmail(email(recipient)).id, paths, "");
		api.logout();
	}

	/** Logs in as the login screen does and opens the main screen on its Home tab. */
	private void open(String name) throws Exception
	{
		// The previous screen is destroyed before the reset, so it no longer runs when state is
		// cleared.
		close();
		TestSupport.reset();
		api.login(email(name), "secret1", "", "");
		// A new data manager is made after login and before the screen is built, so the screen
		// reads the data of the account that has just logged in.
		DataManager.newInstance();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	/**
	 * Accepts the transfer of that sender on the open feed and waits until its files are received,
	 * recorded and the card redrawn.
	 */
	private View accept(String sender) throws Exception
	{
		click(card("From " + sender), R.id.receiveBtnAccept);
		// The card reaching "Received" is not enough: the test also waits for the data manager's
		// record of the files from this sender, matched by the sender's meta id.
		waitFor("From " + sender, "Received");
		final String from = api.userByEmail(email(sender)).metaId;
		TestSupport.waitUntil(() -> {
			for (FilesReceivedData record : DataManager.getInstance().getFileReceivedDatas())
				if (record.getMetaIdSender().equals(from))
					return true;
			return false;
		});
		// The extra second lets the card redraw with the recorded files. The card is then looked
		// up again, since the feed may bind it to a new view.
		TestSupport.pass(1000);
		return card("From " + sender);
	}

	/** Where the engine put that received file: the Downloads folder of the app, by day. */
	private static File received(String name) throws Exception
	{
		// Reads the day from the `mtime` of the account's first transfer, in seconds and turned
		// into milliseconds, formatted month-day-year in the default time zone. For example, an
		// `mtime` of 86400.0 gives 86 400 000 ms, which is 01-02-1970 in UTC.
		String day = new SimpleDateFormat("MM-dd-yyyy").format(new Date((long) (api.peerTransactions()[0].mtime * 1000)));
		return new File(DataManager.getInstance().getPathDownload() + day + "/" + name);
	}

	/** The feed, laid out so each card is bound. */
	private RecyclerView feed()
	{
		// Half a second of main-looper time lets posted updates reach the adapter before layout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		RecyclerView list = (RecyclerView) main.findViewById(R.id.listViewHomeItems);
		// The 20000-pixel height fits every card, so `findViewHolderForAdapterPosition` finds a
		// bound holder for each position that `card` and `info` visit.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 20000);
		return list;
	}

	/** The card showing that text, or null. */
	private View card(String text)
	{
		RecyclerView list = feed();
		// Returns the first card in adapter order that has a shown text view holding exactly that
		// text.
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
			if (count(list.findViewHolderForAdapterPosition(i).itemView, text) > 0)
				return list.findViewHolderForAdapterPosition(i).itemView;
		return null;
	}

	/** How many shown text views of the view and its children hold that text. */
	private static int count(View view, String text)
	{
		// A view that is not visible hides its whole subtree, so text inside a hidden panel never
		// counts.
		if (view.getVisibility() != View.VISIBLE)
			return 0;
		if (view instanceof TextView)
			return ((TextView) view).getText().toString().equals(text) ? 1 : 0;
		int n = 0;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				n += count(((ViewGroup) view).getChildAt(i), text);
		return n;
	}

	private void waitFor(final String card, final String status) throws Exception
	{
		// Each call to `card` lays the feed out anew, so the card is found again on every poll.
		TestSupport.waitUntil(() -> card(card) != null && count(card(card), status) > 0);
	}

	/** Taps the view and lets its animation run to its end. */
	private static void click(View card, int id)
	{
		card.findViewById(id).performClick();
		// One second of main-looper time lets the button's animation and any posted work finish
		// before the test reads the card.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/** Taps the card's button that shows that text, then lets the card fade out. */
	private static void click(View card, String button)
	{
		// Only the two rating buttons are searched. A label matching neither taps nothing, and a
		// label matching both would tap both.
		for (int id : new int[] { R.id.transfertRateBtnPositive, R.id.transfertRateBtnNegative })
			if (((TextView) card.findViewById(id)).getText().toString().equals(button))
				click(card, id);
	}

	private static String text(View card, int id)
	{
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	/** The first cell of a card's files panel. */
	private static View cell(View card)
	{
		ViewGroup panel = (ViewGroup) card.findViewById(R.id.receiveFilesDetailsContainer);
		// Assumes the panel's first child is a row layout whose first child is the cell for the
		// first file.
		return ((LinearLayout) panel.getChildAt(0)).getChildAt(0);
	}

	private Intent started()
	{
		// Each call removes the activity it returns from the recorded queue, so a second call
		// gives the next one, or null when nothing more was started.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void feedListsTransfersAndAddsArrivingOnes() throws Exception
	{
		TestSupport.account("Rita Reed", email("Rita Reed"), "secret1");
		api.register("Sam Stone", email("Sam Stone"), "secret1");
		// An 8-by-8 PNG is uploaded as the sender's avatar, so the card's avatar later turns into
		// a decoded bitmap.
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		api.updateAvatar(png.toByteArray());
		api.sendFiles(api.userByEmail(email("Rita Reed")).id, new String[] { file("a.txt", 10), file("b.txt", 10) }, "");
		api.logout();
		open("Rita Reed");

		final View card = card("From Sam Stone");
		assertEquals("2 files", text(card, R.id.receiveNbrFiles));
		assertEquals("Waiting for you to accept", text(card, R.id.receive_statut_files_details));
		double mtime = api.peerTransactions()[0].mtime;
		// The card's date is the transfer's `mtime` passed through the same day formatter the test
		// uses.
		assertEquals(Utils.dayFromTimestamp((long) mtime), text(card, R.id.receiveTime));
		// The avatar loads asynchronously, so the test polls until the image view holds a bitmap
		// drawable.
		TestSupport.waitUntil(() -> ((ImageView) card("From Sam Stone").findViewById(R.id.receiveAvatar)).getDrawable() instanceof BitmapDrawable);

		// Sent while the feed is open; the outgoing card must appear without the screen being
		// reopened.
		api.sendFiles(api.userByEmail(email("Sam Stone")).id, new String[] { file("c.txt", 10) }, "");
		waitFor("To Sam Stone", "c.txt");
	}

	@Test
	public void acceptMovesTheFilesIntoDownloads() throws Exception
	{
		TestSupport.account("Alma Ames", email("Alma Ames"), "secret1");
		send("Bert Bell", "Alma Ames", file("accepted.jpg", 1000));
		open("Alma Ames");
		click(card("From Bert Bell"), R.id.receiveBtnAccept);
		// The card passes through "Connecting" before it reaches "Received".
		waitFor("From Bert Bell", "Connecting");
		waitFor("From Bert Bell", "Received");

		assertTrue(received("accepted.jpg").isFile());
		// After 3.5 seconds, no info card about a transfer to oneself has appeared, since this
		// transfer came from another account.
		TestSupport.pass(3500);
		assertEquals(0, selfCards(info()));
		final ListView files = (ListView) main.findViewById(R.id.listViewFiles);
		// The files list on the Files tab fills asynchronously and must come to include the
		// accepted file.
		TestSupport.waitUntil(() -> {
			for (int i = 0; i < files.getAdapter().getCount(); i++)
				if (((FileInfinit) files.getAdapter().getItem(i)).getName().equals("accepted.jpg"))
					return true;
			return false;
		});
	}

	@Test
	public void rejectShowsOnBothSides() throws Exception
	{
		TestSupport.account("Cleo Cole", email("Cleo Cole"), "secret1");
		send("Dan Dale", "Cleo Cole", file("rejected.txt", 10));
		open("Cleo Cole");
		click(card("From Dan Dale"), R.id.receiveBtnReject);
		waitFor("From Dan Dale", "Canceled");

		open("Dan Dale");
		// Each side sees the refusal as "Canceled" on its card, while the engine keeps the
		// distinct `REJECTED` status.
		assertEquals("Canceled", text(card("To Cleo Cole"), R.id.send_statut_files_details));
		assertEquals(TransactionStatus.REJECTED, api.peerTransactions()[0].status);
	}

	@Test
	public void cancelOnBothSides() throws Exception
	{
		TestSupport.account("Eve Eden", email("Eve Eden"), "secret1");
		// Twenty million bytes keep the transfer running long enough for the card to show
		// "Transferring" and for the cancel to arrive during it.
		send("Finn Ford", "Eve Eden", file("big.bin", 20000000));
		open("Eve Eden");
		// The recipient cancels while the files come in.
		click(card("From Finn Ford"), R.id.receiveBtnAccept);
		waitFor("From Finn Ford", "Transferring");
		click(card("From Finn Ford"), R.id.receiveBtnCancel);
		waitFor("From Finn Ford", "Canceled");
		// The sender cancels while the recipient has not accepted yet.
		api.sendFiles(api.userByEmail(email("Finn Ford")).id, new String[] { file("big.bin", 20000000) }, "");
		waitFor("To Finn Ford", "Waiting for Finn Ford to accept");
		click(card("To Finn Ford"), R.id.sendBtnCancel);
		waitFor("To Finn Ford", "Canceled");

		open("Finn Ford");
		assertEquals("Canceled", text(card("To Eve Eden"), R.id.send_statut_files_details));
		assertEquals("Canceled", text(card("From Eve Eden"), R.id.receive_statut_files_details));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void tappingACardShowsItsFilesAndOpensAPicture() throws Exception
	{
		TestSupport.account("Gus Gray", email("Gus Gray"), "secret1");
		send("Hana Hill", "Gus Gray", file("shown.png", 1000), file("other.txt", 10));
		open("Gus Gray");
		// Tapping the card body opens its panel of received files.
		click(accept("Hana Hill"), R.id.card_view);
		View card = card("From Hana Hill");
		assertEquals(1, count(card, "shown.png"));
		assertEquals(1, count(card, "other.txt"));
		// Each file is an 80 dp square: 120 px at 240 dpi.
		assertEquals(120, ((ViewGroup) cell(card)).getChildAt(0).getLayoutParams().width);
		cell(card).performClick();
		Intent intent = started();
		assertEquals(FilePictureActivity.class.getName(), intent.getComponent().getClassName());
		// The picture screen receives the `FileInfinit` under the `"file"` extra, and it points at
		// the copy in the download folder.
		assertEquals(received("shown.png").getPath(), ((FileInfinit) intent.getSerializableExtra("file")).getPathData());
	}

	@Test
	public void tappingAMissingFileSaysItMoved() throws Exception
	{
		TestSupport.account("Ivy Ives", email("Ivy Ives"), "secret1");
		send("Jon Jay", "Ivy Ives", file("moved.png", 1000));
		open("Ivy Ives");
		click(accept("Jon Jay"), R.id.card_view);
		// The received file is deleted on disk while the feed still lists it.
		assertTrue(received("moved.png").delete());
		cell(card("From Jon Jay")).performClick();
		assertEquals("This file has moved or been deleted!", ShadowToast.getTextOfLatestToast());
		assertNull(started());
	}

	@Test
	public void openShowsOneFileOrTheFilesTab() throws Exception
	{
		TestSupport.account("Kim Kent", email("Kim Kent"), "secret1");
		send("Lou Lane", "Kim Kent", file("single.txt", 10));
		send("Max Mohr", "Kim Kent", file("first.txt", 10), file("second.txt", 10));
		open("Kim Kent");
		accept("Max Mohr");
		click(accept("Lou Lane"), R.id.receiveBtnOpen);
		Intent chooser = started();
		// A single file opens in a chooser that wraps a view intent for that file's path.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(received("single.txt").getPath(), view.getData().getPath());

		click(card("From Max Mohr"), R.id.receiveBtnOpen);
		// With more than one file, Open switches fragments from Home to Files instead of starting
		// an activity.
		assertTrue(main.getFragmentManager().findFragmentByTag("home").isHidden());
		assertTrue(!main.getFragmentManager().findFragmentByTag("files").isHidden());
	}

	@Test
	public void sendOpensThePickerWithTheFiles() throws Exception
	{
		TestSupport.account("Nia Noon", email("Nia Noon"), "secret1");
		send("Oto Orr", "Nia Noon", file("fwd1.txt", 10), file("fwd2.txt", 10));
		open("Nia Noon");
		click(accept("Oto Orr"), R.id.receiveBtnSend);
		Intent intent = started();
		assertEquals(SendSelectPeopleActivity.class.getName(), intent.getComponent().getClassName());
		// Send forwards the paths of the received copies under the `"paths"` extra.
		assertEquals(2, intent.getStringArrayListExtra("paths").size());
		assertTrue(intent.getStringArrayListExtra("paths").contains(received("fwd2.txt").getPath()));
	}

	@Test
	public void sendListsTheDeletedFilesFirst() throws Exception
	{
		TestSupport.account("Pia Penn", email("Pia Penn"), "secret1");
		send("Quin Quay", "Pia Penn", file("kept.txt", 10), file("lost.txt", 10));
		open("Pia Penn");
		accept("Quin Quay");
		assertTrue(received("lost.txt").delete());
		click(card("From Quin Quay"), R.id.receiveBtnSend);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Missing files are listed one per line, each prefixed by a dash. Nothing starts until the
		// dialog is confirmed.
		assertEquals("- lost.txt", ((TextView) dialog.findViewById(R.id.filesDeleted)).getText().toString());
		assertNull(started());
		dialog.findViewById(R.id.btnPositive).performClick();
		Intent intent = started();
		assertEquals(SendSelectPeopleActivity.class.getName(), intent.getComponent().getClassName());
		// After confirmation, only the file still on disk is passed on, and the dialog is
		// dismissed.
		assertEquals(received("kept.txt").getPath(), intent.getStringArrayListExtra("paths").get(0));
		assertEquals(1, intent.getStringArrayListExtra("paths").size());
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void infoCardsShowOnceEach() throws Exception
	{
		TestSupport.account("Sue Sand", email("Sue Sand"), "secret1");
		TestSupport.account("Rex Rowe", email("Rex Rowe"), "secret1");
		open("Rex Rowe");
		// Two rounds of the same three transfers: one to oneself, one of 6,000,000 bytes to
		// another account, and one by email to an address without an account. Four seconds pass
		// after each round.
		for (int round = 0; round < 2; round++)
		{
			api.sendFiles((int) api.selfId(), new String[] { file("self.txt", 10) }, "");
			api.sendFiles(api.userByEmail(email("Sue Sand")).id, new String[] { file("large.bin", 6000000) }, "");
			api.sendFilesByEmail("nobody@example.com", new String[] { file("ghost.txt", 10) }, "");
			TestSupport.pass(4000);
		}
		ArrayList<String> info = info();
		// Five cards in all: one each for the transfer to oneself, the large file, the other
		// account, the address without an account, and the welcome card. The second round adds
		// none.
		assertEquals(5, info.size());
		assertTrue(info.toString(), info.contains("We'll let you know when Sue Sand receives your files."));
		assertTrue(info.toString(), info.contains("All set! A message will be sent to nobody@example.com."));
		// The welcome card comes last because the list runs newest first.
		assertTrue(info.toString(), info.get(4).equals("Your current transfers and notifications show up here."));
		int large = 0;
		for (String message : info)
			large += message.startsWith("Rest assured! Closing ") ? 1 : 0;
		assertEquals(1, selfCards(info));
		assertEquals(1, large);
	}

	/** The messages of the info cards on the feed, newest first. */
	private ArrayList<String> info()
	{
		RecyclerView list = feed();
		ArrayList<String> info = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
		{
			View card = list.findViewHolderForAdapterPosition(i).itemView;
			// A feed item counts as an info card only when its info panel is visible.
			if (card.findViewById(R.id.transfertInfo).getVisibility() == View.VISIBLE)
				info.add(text(card, R.id.transfertInfoMessage));
		}
		return info;
	}

	/** How many of the info cards say that a transfer to oneself waits for another device. */
	private static int selfCards(ArrayList<String> info)
	{
		int self = 0;
		for (String message : info)
			self += message.endsWith(" on another device to retrieve your file.") ? 1 : 0;
		return self;
	}

	/** A new account opens its feed and sends three transfers that finish, then the liking card. */
	private View likingCard(String name) throws Exception
	{
		// Each call starts from a clean state with a new account, so the rating cards of the
		// previous call do not carry over.
		TestSupport.reset();
		TestSupport.account(name, email(name), "secret1");
		open(name);
		for (int i = 0; i < 3; i++)
			api.sendFilesByEmail("guest" + i + "." + email(name), new String[] { file("rate.txt", 10) }, "");
		TestSupport.waitUntil(() -> card("VERY NICE!") != null);
		return card("VERY NICE!");
	}

	@Test
	public void ratingCards() throws Exception
	{
		// A positive answer leads to the store card, and its Yes opens a "market" view intent
		// whose `id` query parameter is the app's package name. The store card then leaves the
		// feed.
		click(likingCard("Una Upton"), "VERY NICE!");
		click(card("Do you mind rating us on the Play Store?"), "SURE!");
		Intent store = started();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());
		assertEquals(main.getPackageName(), store.getData().getQueryParameter("id"));
		assertNull(card("Do you mind rating us on the Play Store?"));

		// A negative answer leads to the feedback card, and its Yes opens the report screen.
		click(likingCard("Vera Voss"), "NOT MUCH");
		click(card("Do you mind sharing some feedback?"), "SURE!");
		assertEquals(ReportProblemActivity.class.getName(), started().getComponent().getClassName());

		click(likingCard("Walt Wynn"), "NOT MUCH");
		// Declining removes both rating cards and starts nothing.
		click(card("Do you mind sharing some feedback?"), "NO, THANKS");
		assertNull(card("Do you mind sharing some feedback?"));
		assertNull(card("VERY NICE!"));
		assertNull(started());
	}

	@Test
	public void finishedTransferToAPhoneNumberSendsTheInvitation() throws Exception
	{
		TestSupport.account("Mia Moss", email("Mia Moss"), "secret1");
		open("Mia Moss");
		// A phone number as recipient: once the transfer finishes, the screen sends the invitation
		// by SMS to that number.
		int id = api.sendFilesByEmail("+15551234567", new String[] { file("sms.txt", 10) }, "");
		final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		TestSupport.waitUntil(() -> sms.getLastSentTextMessageParams() != null);
		User ghost = api.userById(api.peerTransactionById(id).recipientId);
		assertEquals("+15551234567", sms.getLastSentTextMessageParams().getDestinationAddress());
		String text = sms.getLastSentTextMessageParams().getText();
		assertTrue(text, text.startsWith("Hi, I just sent you 1 file (10 B) via "));
		// The message gives the file count and size, then the ghost user's invitation URL and code
		// from the engine.
		assertTrue(text, text.endsWith(". You can get the files here: " + ghost.ghostInvitationUrl + " with invitation code: " + ghost.ghostCode));
	}
}

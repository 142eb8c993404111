/*
 * Checks the feed plug-in's timeline of received pictures and videos. One account sends two
 * transfers to a second account: a picture with a note, then a video. The second account accepts
 * both while MainActivity runs, then the screen is closed and the engine logged out. The test then
 * reads the plug-in's annotation as the host would and creates its timeline provider. It asks for
 * the timeline without stored credentials and then with them, and checks each story's type, cover,
 * publisher, title and open action.
 */
package io.infinit.blink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import activities.MainActivity;

import android.accounts.Account;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import classes.FilesReceivedData;

import com.htc.blinkfeed.annotation.BlinkFeedPlugin;
import com.htc.blinkfeed.data.Story;
import com.htc.blinkfeed.data.Timeline;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import managers.DataManager;
import managers.InfinitApiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class StreamPluginServiceTest
{
	@Before
	public void reset() throws Exception
	{
		TestSupport.reset();
	}

	/** The received file of that transfer, as the Home tab recorded it after moving it. */
	private static String received(String metaId, String name)
	{
		// Returns the recorded path of the named file in one transfer, or null while it has not
		// been recorded.
		for (FilesReceivedData frd : DataManager.getInstance().getFileReceivedDatas())
			if (metaId.equals(frd.getIdTransfert()) && name.equals(frd.getName()))
				return frd.getPathFile();
		return null;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void timelineShowsFinishedReceivedPicturesAndVideos() throws Exception
	{
		// Bob sends a picture with a note, then a video; Alice accepts both with the main screen open.
		InfinitApiManager engine = InfinitApiManager.getInstance();
		TestSupport.account("Alice Viewer", "alice@example.com", "secret1");
		TestSupport.account("Bob Sender", "bob@example.com", "secret1");
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		for (String name : new String[] { "beach.png", "note.txt", "clip.mp4" })
		{
			try (FileOutputStream out = new FileOutputStream(new File(dir, name)))
			{
				// Each file holds only its own name as bytes, so clip.mp4 is no real video; its
				// metadata and frame are given to the shadow retriever below.
				out.write(name.getBytes());
			}
		}
		engine.login("bob@example.com", "secret1", "", null);
		int alice = engine.userByEmail("alice@example.com").id;
		int pictures = engine.sendFiles(alice, new String[] { dir + "/beach.png", dir + "/note.txt" }, "");
		int video = engine.sendFiles(alice, new String[] { dir + "/clip.mp4" }, "");
		engine.logout();

		engine.login("alice@example.com", "secret1", "", null);
		DataManager.newInstance();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		final String picturesId = engine.peerTransactionById(pictures).metaId;
		final String videoId = engine.peerTransactionById(video).metaId;
		engine.acceptTransaction(pictures);
		engine.acceptTransaction(video);
		// Waits until a file from each transfer is recorded, then tears the screen down and logs
		// out, so the provider starts with no session.
		TestSupport.waitUntil(() -> received(picturesId, "beach.png") != null && received(videoId, "clip.mp4") != null);
		main.pause().stop().destroy();
		engine.logout();

		// The host reads the plug-in's annotation and asks its provider for the timeline.
		BlinkFeedPlugin plugin = StreamPluginService.class.getAnnotation(BlinkFeedPlugin.class);
		// The annotation's label resource resolves to "File Transfer".
		assertEquals("File Transfer", RuntimeEnvironment.getApplication().getString(plugin.label()));
		com.htc.blinkfeed.provider.TimelineProvider<Long> provider =
			(com.htc.blinkfeed.provider.TimelineProvider<Long>) plugin.timelineProvider().newInstance();
		Account account = new Account("alice", "com.htc.blinkfeed");

		// Without stored credentials: nothing.
		assertTrue(provider.getTimeline(account, null, 0L).getStories().isEmpty());

		// With them: one story per received transfer, the video with a thumbnail made from a frame.
		TestSupport.storeLogin("alice@example.com", "secret1");
		String clip = received(videoId, "clip.mp4");
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// The frame is set at 1,000,000 microseconds, one second into the 2000 ms clip, for the
		// shadow retriever to return when a frame is asked for.
		ShadowMediaMetadataRetriever.addFrame(clip, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		Timeline timeline = provider.getTimeline(account, null, 0L);
		// The provider leaves the engine logged out after building the timeline.
		assertFalse(engine.loggedIn());

		List<Story> stories = timeline.getStories();
		assertEquals(2, stories.size());
		// Story order is not fixed, so the photo and the video are told apart by id.
		Story photo = stories.get(0).getId().equals(picturesId) ? stories.get(0) : stories.get(1);
		Story movie = photo == stories.get(0) ? stories.get(1) : stories.get(0);

		String beach = received(picturesId, "beach.png");
		assertEquals(Story.Type.PHOTO, photo.getType());
		// The photo's cover is the received file's path as a file URI.
		assertEquals("file://" + beach, photo.getCover().getNormalQualityImage());
		assertEquals("Bob Sender", photo.getPublisher().getName());
		// The title names the first file and counts the rest: two files give "and 1 other file".
		assertEquals("Bob Sender sent you beach.png and 1 other file", photo.getTitle());
		Intent open = photo.getAction();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// Opening the story views the folder that holds the file, not the file itself.
		assertEquals("file://" + new File(beach).getParent(), open.getData().toString());

		assertEquals(Story.Type.VIDEO, movie.getType());
		assertEquals("Bob Sender sent you clip.mp4", movie.getTitle());
		String thumb = movie.getCover().getNormalQualityImage();
		assertTrue(thumb, thumb.endsWith("/clip.mp4.jpg") && new File(thumb.substring("file://".length())).length() > 0);
		assertEquals("file://" + new File(clip).getParent(), movie.getAction().getData().toString());
	}
}

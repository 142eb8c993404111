/*
 * Checks the shared image loader under Robolectric with native graphics. Each test writes real
 * pictures into the app's cache folder with ImageIO, asks the singleton to load them, and reads
 * the result through a listener that stores the delivered bitmap in loaded[0]. width() clears that
 * slot, makes the request, then polls the main looper until a bitmap arrives, so each assertion
 * sees only its own delivery.
 */
package managers;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import support.TestSupport;

/** The shared picture loader, as the screens call it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesManagerTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final ImagesManager images = ImagesManager.getInstance();
	/**
	 * A one-element array, so the listener lambda can store into it even though lambdas can only
	 * capture final variables.
	 */
	private final Bitmap[] loaded = new Bitmap[1];
	private final ImagesManager.ImagesManagerListener listener = (view, bitmap) -> loaded[0] = bitmap;

	private File picture(String name, String format, int width, int height) throws Exception
	{
		File file = new File(context.getCacheDir(), name);
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, file);
		return file;
	}

	/** Makes the request and returns the width of the picture it delivers. */
	private int width(Callable<Void> request) throws Exception
	{
		// Without this reset, waitUntil would return at once on the bitmap left by the previous
		// request.
		loaded[0] = null;
		request.call();
		// Fails with "timed out" if nothing is delivered within 15 seconds.
		TestSupport.waitUntil(() -> loaded[0] != null);
		return loaded[0].getWidth();
	}

	@Test
	public void anAvatarCircleAndThePlainPictureOfOneFileStayApart() throws Exception
	{
		String path = picture("wide.png", "png", 40, 20).getPath();
		// From the 40x20 picture, the test expects a circle 20 wide, which is the shorter side.
		assertEquals(20, width(() -> { images.loadBitmapCircle(new ImageView(context), path, -1, -1, listener); return null; }));
		assertEquals(40, width(() -> { images.loadBitmap(new ImageView(context), path, 0, 0, listener); return null; }));
		// Asking for the circle again after the plain load must still give 20, so the plain
		// 40-wide result did not replace it.
		assertEquals(20, width(() -> { images.loadBitmapCircle(new ImageView(context), path, -1, -1, listener); return null; }));
	}

	@Test
	public void aDownloadThatFailedCanBeAskedForAgain() throws Exception
	{
		final String url = new File(context.getCacheDir(), "late").toURI().toString();
		final ImageView photo = new ImageView(context);
		images.loadBitmapFromWeb(photo, url, listener);
		// The file does not exist yet, so this first download fails; the pause lets that attempt
		// end before the file is written.
		TestSupport.pass(500);
		// A BMP, which the JVM's URL content handlers hand on as a plain stream, as Android does.
		picture("late", "bmp", 30, 30);
		// The same view and URL again must deliver the 30-pixel picture, not the earlier failure.
		assertEquals(30, width(() -> { images.loadBitmapFromWeb(photo, url, listener); return null; }));
	}
}

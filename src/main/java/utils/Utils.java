package utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import app.App;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import managers.DataManager;

/**
 * Static helpers shared by the screens.
 */
public class Utils
{
	/**
	 * The file path of a shared Uri: file:// gives its path, content:// the MediaStore DATA column.
	 * Null when the Uri has no such path.
	 */
	public static String getPath(Context context, Uri uri)
	{
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();

		if ("content".equalsIgnoreCase(uri.getScheme()))
		{
			Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null)
			{
				try
				{
					int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (index >= 0 && cursor.moveToFirst())
						return cursor.getString(index);
				}
				finally
				{
					cursor.close();
				}
			}
		}
		return null;
	}

	/**
	 * The SIM's country as an upper-case ISO 3166 code, for example "FR". Null without a SIM.
	 */
	public static String getCountryCode()
	{
		TelephonyManager telephonyManager = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String country = telephonyManager == null ? null : telephonyManager.getSimCountryIso();
		if (country == null || country.isEmpty())
			return null;
		return country.toUpperCase(Locale.ROOT);
	}

	/**
	 * A new bitmap holding the largest centred circle of the input. It shares no pixels with the
	 * input, which the callers recycle.
	 */
	public static Bitmap BitmapToCircle(Bitmap bitmap)
	{
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
		return output;
	}

	/**
	 * For example "512 B", "1.5 KB", "3.2 MB", "1.1 GB" (1 KB = 1024 B).
	 */
	public static String sizeToString(long bytes)
	{
		if (bytes < 1024)
			return bytes + " B";
		String[] units = { "KB", "MB", "GB", "TB" };
		double size = bytes / 1024.0;
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1)
		{
			size /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", size, units[unit]);
	}

	/**
	 * The size in bytes of a file, or of everything inside a directory.
	 */
	public static long fileSize(File file)
	{
		if (!file.isDirectory())
			return file.length();
		long size = 0;
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				size += fileSize(child);
		return size;
	}

	/**
	 * Deletes a file, or a directory with its content.
	 */
	public static void DeleteRecursive(File fileOrDirectory)
	{
		// Children are deleted before their parent, because deleting a non-empty directory fails.
		if (fileOrDirectory.isDirectory())
		{
			for (File child : fileOrDirectory.listFiles())
			{
				DeleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * Has the media scanner index the files of the download folder, so other apps see them.
	 */
	public static void refreshDownload()
	{
		ArrayList<String> paths = new ArrayList<String>();
		addFiles(new File(DataManager.getInstance().getPathDownload()), paths);
		if (!paths.isEmpty())
			MediaScannerConnection.scanFile(App.getContext(), paths.toArray(new String[paths.size()]), null, null);
	}

	private static void addFiles(File file, ArrayList<String> paths)
	{
		if (file.isDirectory())
		{
			File[] children = file.listFiles();
			if (children != null)
				for (File child : children)
					addFiles(child, paths);
		}
		else if (file.exists())
		{
			paths.add(file.getAbsolutePath());
		}
	}

	/**
	 * The date of a transfer card from seconds since 1970: the time for today, otherwise the day,
	 * for example "14:05" or "Mar 3".
	 */
	public static String dayFromTimestamp(long seconds)
	{
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(seconds * 1000);
		Calendar now = Calendar.getInstance();
		boolean today = date.get(Calendar.YEAR) == now.get(Calendar.YEAR) && date.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
		return new SimpleDateFormat(today ? "HH:mm" : "MMM d", Locale.getDefault()).format(new Date(seconds * 1000));
	}
}

package app;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import classes.ItemGalleryView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The application. It keeps its context for the classes that need one outside any screen, and
 * encrypts the secrets kept in the preferences.
 */
public class App extends Application
{
	private static final String KEY_FILE = "secret.key";
	private static final int IV_LENGTH = 12;

	private static Context context;
	private static SecretKey key;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = this;
	}

	public static Context getContext()
	{
		return context;
	}

	/**
	 * AES-GCM with a random IV. The result is Base64 of the IV followed by the ciphertext and its tag.
	 */
	public static String EncryptPassword(String password) throws Exception
	{
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
		byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));

		byte[] data = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, data, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * Throws when the text was not made by EncryptPassword with this install's key: the GCM tag
	 * check fails.
	 */
	public static String DecryptPassword(String encrypted) throws Exception
	{
		byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	/**
	 * The key is made on first use and kept in a file of the app's private folder.
	 */
	private static synchronized SecretKey getKey() throws Exception
	{
		if (key == null)
		{
			byte[] bytes = new byte[32];
			File file = new File(context.getFilesDir(), KEY_FILE);
			if (file.exists())
			{
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				try
				{
					in.readFully(bytes);
				}
				finally
				{
					in.close();
				}
			}
			else
			{
				new SecureRandom().nextBytes(bytes);
				FileOutputStream out = context.openFileOutput(KEY_FILE, Context.MODE_PRIVATE);
				try
				{
					out.write(bytes);
				}
				finally
				{
					out.close();
				}
			}
			key = new SecretKeySpec(bytes, "AES");
		}
		return key;
	}

	/**
	 * The device's pictures and videos, newest first.
	 */
	public static ArrayList<ItemGalleryView> getGalleryItems()
	{
		ArrayList<ItemGalleryView> items = new ArrayList<ItemGalleryView>();
		Cursor pictures = query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		Cursor videos = query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

		// Both cursors are sorted newest first, so merging them keeps that order.
		boolean hasPicture = pictures != null && pictures.moveToFirst();
		boolean hasVideo = videos != null && videos.moveToFirst();
		while (hasPicture || hasVideo)
		{
			if (hasPicture && (!hasVideo || pictures.getLong(1) >= videos.getLong(1)))
			{
				items.add(new ItemGalleryView(ItemGalleryView.TYPE.PICTURE, pictures.getString(0)));
				hasPicture = pictures.moveToNext();
			}
			else
			{
				items.add(new ItemGalleryView(ItemGalleryView.TYPE.VIDEO, videos.getString(0)));
				hasVideo = videos.moveToNext();
			}
		}

		if (pictures != null)
			pictures.close();
		if (videos != null)
			videos.close();
		return items;
	}

	/**
	 * Columns: 0 the file path, 1 the date added.
	 */
	private static Cursor query(Uri uri)
	{
		return context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED }, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
	}
}

package support;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import app.App;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * A system content provider (the media store, the contacts) for the tests: insert() keeps the rows
 * under the Uri's path, query() gives them back with the columns asked, ordered by the
 * "column [DESC]" sort order. Other paths have no rows. Its helpers fill the two providers.
 */
public class TableProvider extends ContentProvider
{
	private final Map<String, List<ContentValues>> tables = new HashMap<String, List<ContentValues>>();

	/** Registers a new empty provider for that authority, e.g. "media" or "com.android.contacts". */
	public static TableProvider install(String authority)
	{
		return Robolectric.setupContentProvider(TableProvider.class, authority);
	}

	/** Writes a small file and lists it in a media table (the media provider must be installed). */
	public static String media(Uri table, String name, long dateAdded) throws Exception
	{
		File file = new File(App.getContext().getExternalFilesDir("DCIM"), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getPath());
		values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
		App.getContext().getContentResolver().insert(table, values);
		return file.getPath();
	}

	/** Adds a phone contact to the contacts provider; a null email or phone is left out. */
	public static void contact(int id, String name, String email, String phone)
	{
		ContentValues row = new ContentValues();
		row.put(ContactsContract.Contacts._ID, id);
		row.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		App.getContext().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, row);
		if (email != null)
		{
			row = new ContentValues();
			row.put(ContactsContract.CommonDataKinds.Email.CONTACT_ID, id);
			row.put(ContactsContract.CommonDataKinds.Email.DATA, email);
			App.getContext().getContentResolver().insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, row);
		}
		if (phone != null)
		{
			row = new ContentValues();
			row.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
			row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
			App.getContext().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
		}
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		if (!tables.containsKey(uri.getPath()))
			tables.put(uri.getPath(), new ArrayList<ContentValues>());
		tables.get(uri.getPath()).add(new ContentValues(values));
		return uri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		List<ContentValues> rows = new ArrayList<ContentValues>();
		if (tables.containsKey(uri.getPath()))
			rows.addAll(tables.get(uri.getPath()));
		if (sortOrder != null)
		{
			final String[] order = sortOrder.trim().split("\\s+");
			Comparator<ContentValues> byColumn = new Comparator<ContentValues>()
			{
				@Override
				public int compare(ContentValues a, ContentValues b)
				{
					return Long.compare(a.getAsLong(order[0]), b.getAsLong(order[0]));
				}
			};
			Collections.sort(rows, order.length > 1 && order[1].equalsIgnoreCase("DESC") ? Collections.reverseOrder(byColumn) : byColumn);
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : rows)
		{
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}

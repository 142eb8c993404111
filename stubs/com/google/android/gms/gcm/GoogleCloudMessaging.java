// Plain stand-in for Google Play services' GoogleCloudMessaging (push registration); only the members the app calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	private final Context context;

	private GoogleCloudMessaging(Context context)
	{
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context);
	}

	/**
	 * The registration id is made once for this install and kept in a private preferences file.
	 */
	public String register(String... senderIds) throws IOException
	{
		SharedPreferences preferences = context.getSharedPreferences("gcm_registration", Context.MODE_PRIVATE);
		String id = preferences.getString("registration_id", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			preferences.edit().putString("registration_id", id).commit();
		}
		return id;
	}
}

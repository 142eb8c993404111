// Plain stand-in for the Facebook Android SDK 3.x Request (sign-in service); only the /me request the app calls.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request
{
	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback)
	{
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback)
	{
		return new Request(session, callback);
	}

	/**
	 * Answers the profile the session signed in (null when it is not open), later, on the main thread.
	 */
	public void executeAsync()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onCompleted(session != null && session.isOpened() ? session.user : null, new Response());
			}
		});
	}

	public interface GraphUserCallback
	{
		void onCompleted(GraphUser user, Response response);
	}
}

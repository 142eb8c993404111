// Plain stand-in for the Facebook Android SDK 3.x Session (sign-in service); only the members the app calls.
// Opening signs in the profile named by the system properties facebook.user.id, facebook.user.email,
// facebook.user.first_name and facebook.user.last_name; without facebook.user.id the login fails.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.List;

public class Session
{
	private static Session activeSession;

	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	GraphUser user;
	private String accessToken;

	private Session(String applicationId)
	{
		this.applicationId = applicationId;
	}

	public static Session getActiveSession()
	{
		return activeSession;
	}

	public static void setActiveSession(Session session)
	{
		activeSession = session;
	}

	public boolean isOpened()
	{
		return state == SessionState.OPENED;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	/**
	 * Like the real login UI, the outcome reaches the callback later, on the main thread.
	 */
	public void openForRead(final OpenRequest request)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				String id = System.getProperty("facebook.user.id");
				if (id == null || id.isEmpty())
				{
					state = SessionState.CLOSED_LOGIN_FAILED;
				}
				else
				{
					user = new GraphUser(id, System.getProperty("facebook.user.email"),
						System.getProperty("facebook.user.first_name"), System.getProperty("facebook.user.last_name"));
					accessToken = "fb-" + id;
					state = SessionState.OPENED;
				}
				if (request.callback != null)
				{
					request.callback.call(Session.this, state, null);
				}
			}
		});
	}

	/**
	 * No login activity is started, so no result belongs to the session.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public static class Builder
	{
		private String applicationId;

		public Builder(Context context)
		{
		}

		public Builder setApplicationId(String applicationId)
		{
			this.applicationId = applicationId;
			return this;
		}

		public Session build()
		{
			return new Session(applicationId);
		}
	}

	public static class OpenRequest
	{
		private StatusCallback callback;

		public OpenRequest(Activity activity)
		{
		}

		public OpenRequest setCallback(StatusCallback callback)
		{
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions)
		{
			return this;
		}
	}

	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}
}

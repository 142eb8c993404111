/*
 * Returns the device's push registration id, reusing the one cached in the "General" preferences
 * when it was saved under the current app version code, and otherwise registering afresh and
 * caching the new id together with that version.
 */
package infinit.android.pushnotifs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import app.App;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class Gcm 
{
	private String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public Gcm()
	{
		
	}
	
	public String getRegistrationId()
	{
		String registrationId = App.getContext().getSharedPreferences("General", Context.MODE_PRIVATE).getString("registration_id", "");
		// A missing stored version reads as 0 and so forces a new registration; if package info
		// cannot be read, the exception is swallowed and the cached id is kept.
		try {
			PackageInfo info = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
			// A registration stored by another app version is no longer valid
			if (info.versionCode != App.getContext().getSharedPreferences("General", Context.MODE_PRIVATE).getInt("version", 0))
			{
				registrationId = "";
			}
		} catch (Exception e1) {
		}
		
		// register makes a blocking network call; on IOException nothing is stored and the empty
		// string is returned.
		if (registrationId.length() == 0) {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(App.getContext());
			
			try {
				registrationId = gcm.register(SENDER_ID);
				storeRegistrationId(registrationId);
			} catch (IOException ex) {
			}
		}
		return registrationId;
	}
	
	/**
	 * If the version lookup throws, commit is never reached, so neither value is saved.
	 */
	private void storeRegistrationId(String regId) {
		try {
			SharedPreferences.Editor editor = App.getContext().getSharedPreferences("General", Context.MODE_PRIVATE).edit();
			editor.putString("registration_id", regId);
			editor.putInt("version", App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0).versionCode);
			editor.commit();
		} 
		catch (Exception e)
		{
			
		}
	}
}

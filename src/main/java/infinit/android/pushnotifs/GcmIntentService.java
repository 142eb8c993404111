/*
 * Handles push messages delivered through a wakeful broadcast. When the intent carries both a
 * title and a message, and the main screen is absent or paused, it posts a notification that opens
 * the splash screen, vibrates and briefly wakes the screen. It then always signals completion.
 */
package infinit.android.pushnotifs;

import activities.MainActivity;
import activities.SplashActivity;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import app.App;

import infinit.android.R;

public class GcmIntentService extends IntentService {
  
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	String title = intent.getStringExtra("title");
    	String message = intent.getStringExtra("message");

    	// Only notify when the main screen is not in the foreground
    	if (title != null && message != null && (MainActivity.getInstance() == null || MainActivity.getInstance().isPause()))
    	{
	    	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GcmIntentService.this).setAutoCancel(true);
	    	mBuilder.setContentTitle(title).setSmallIcon(R.drawable.welcome_icon_logo_red).setContentText(message);
	    	mBuilder.setLargeIcon(BitmapFactory.decodeResource(GcmIntentService.this.getResources(), R.drawable.welcome_icon_logo_red));
	    	// NEW_TASK is needed to start an activity from a non-activity context; request code 0
	    	// with FLAG_UPDATE_CURRENT reuses one pending intent.
	    	mBuilder.setContentIntent(PendingIntent.getActivity(App.getContext(), 0, new Intent(App.getContext(), SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT));
	    	NotificationManager mNotificationManager =(NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	    	// Fixed id 0, so each new message replaces the previous notification instead of
	    	// stacking.
	    	mNotificationManager.notify(0, mBuilder.build());
	    	
	    	Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	    	vib.vibrate(600);
	    	
	    	PowerManager powerManager = (PowerManager)App.getContext().getSystemService(Context.POWER_SERVICE);
	    	// ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and ON_AFTER_RELEASE keeps
	    	// it on a little after the immediate release.
	    	PowerManager.WakeLock wakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "WakeLock");
	    	wakeLock.acquire();
	    	wakeLock.release();
    	}
    	
        // Sits outside the if so it runs on every path, releasing the wake lock held for this
        // intent by the starting receiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}

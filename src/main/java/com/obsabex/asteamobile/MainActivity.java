/*
 * Registers a silent, low-importance notification channel on Android 8 and above, then loads the
 * web app's start page.
 */
package com.obsabex.asteamobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
	private static final String CHANNEL_DEFAULT_NO_SOUND = "am_push_channel_default_no_sound";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The plugins post their notifications to this channel, which must exist on Android 8 and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_DEFAULT_NO_SOUND, "Notifications", NotificationManager.IMPORTANCE_LOW);
			// Android keeps a channel's importance and sound from when it was first created, so
			// changing them here won't alter the channel of an app already installed.
			channel.setSound(null, null);
			getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}

		// Set by <content src="index.html" /> in config.xml
		loadUrl(launchUrl);
	}
}

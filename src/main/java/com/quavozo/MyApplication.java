/*
 * Creates the notification channel for new jobs when the app process starts on API 26 or later,
 * taking its importance, sound and vibration from saved preferences. Once the system has a channel
 * with this ID, nothing is changed, so these choices apply only the first time it is created. When
 * the saved sound lies on external media, the channel gets the default sound and a notification
 * asks the user to pick the sound again in the channel settings.
 */
package com.quavozo;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class MyApplication extends Application {
	/**
	 * Used both as the channel ID and as its user-visible name.
	 */
	protected static String CHANNEL_ID = "New Jobs";
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
    		NotificationManager notificationManager = getSystemService(NotificationManager.class);
    		NotificationChannel existingChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
    		if(existingChannel != null)
    			return;
    		SharedPreferences prefs = EasyPrefs.prefs(this);
    		int priority;
	    	// high_priority_notifications defaults to true, so an unset preference gives
	    	// IMPORTANCE_HIGH.
	    	if(prefs.getBoolean("high_priority_notifications", true))
	    		priority = NotificationManager.IMPORTANCE_HIGH;
	    	else
	    		priority = NotificationManager.IMPORTANCE_DEFAULT;
	    	NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, priority);
	        channel.enableLights(true);
	        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
	        channel.setShowBadge(true);
	        
	        // Empty preferences mean nothing has been saved yet, so the bundled heaven sound and
	        // the app's default vibration are used instead of preference values.
	        boolean hasPrefs = prefs.getAll().size() > 0;
	        
	        boolean ringtonePlease = false;
	        if(hasPrefs){
		        String defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
		        String ringtone = prefs.getString("ringtone", defaultSound);
		        ringtonePlease = ringtone.startsWith("content://media/external");
		        
		        // sounds on external storage fall back to the default until re-selected
		        if(ringtonePlease)
		        	ringtone = defaultSound;
		        
		        // play_sound set to false, or a ringtone saved as an empty string, gives a silent
		        // channel.
		        if(prefs.getBoolean("play_sound", true) && ringtone.length() != 0)
		        	channel.setSound(Uri.parse(ringtone), new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build());
		        else
		        	channel.setSound(null, null);
	        } else
	        	channel.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/heaven"), new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build());
	        
	        // Alternating off and on durations in milliseconds, starting with no delay.
	        long[] appDefaultVibratePattern = new long[]{0, 500, 150, 150, 150, 500, 150, 150, 150, 500, 150, 150, 150};
	        if(hasPrefs){
		        if(prefs.getBoolean("do_vibrate", true)){
		        	// When VibrationPreference returns null, the channel keeps its default pattern
		        	// while vibration stays enabled.
		        	long[] pattern = VibrationPreference.getVibrationPattern(this);
		        	if(pattern != null)
		        		channel.setVibrationPattern(pattern);
		        	channel.enableVibration(true);
		        } else {
		        	channel.setVibrationPattern(appDefaultVibratePattern);
		          	channel.enableVibration(false);
		        }
	        } else {
	        	channel.setVibrationPattern(appDefaultVibratePattern);
	          	channel.enableVibration(true);
	        }
	        
	        notificationManager.createNotificationChannel(channel);
	        
	        // The notification opens this channel's system settings page so the user can choose
	        // the custom sound there.
	        if(ringtonePlease){
	        	Intent channelSettingsIntent = new Intent();
	        	channelSettingsIntent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
	        	channelSettingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
	        	channelSettingsIntent.putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_ID);
				EasyNotification.notify(this, channelSettingsIntent, true, "Action Required",
						"Please re-select your custom notification sound",
						"Please re-select your custom notification sound",
						null, null, null);
	        }
    	}
	}   
}

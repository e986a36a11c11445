/*
 * Handles push token refreshes and incoming push messages. Each new token raises reg_key_version
 * and is stored as reg_key before Server is asked to deliver it; MyJobService compares that
 * version with servers_reg_key_version to tell whether the server has the latest key. Messages are
 * routed by the value of their func data: job builds a rich notification with open, book and
 * optional reject intents; four account-change values log the user out with a notification; ping
 * is only logged; anything else, including a missing func, is logged as unsupported.
 */
package com.quavozo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "SA_MyFirebaseMsgService";

    @Override
    public void onNewToken(String token) {
    	Log.d(TAG, "REFRESH TOKEN RECEIVED!");
        SharedPreferences prefs = EasyPrefs.prefs(this);
        SharedPreferences.Editor editor = prefs.edit();
        // The counter reads 0 when unset, so the first token stores version 1. Any version above
        // servers_reg_key_version marks the key as not yet delivered.
        editor.putInt("reg_key_version", prefs.getInt("reg_key_version", 0) + 1);
        editor.putString("reg_key", token);
        editor.commit();
        Server.setupImmediateRK2SIfNecessary(this);
    }
    
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    	
    	Map<String, String> data = remoteMessage.getData();
        String func = data.get("func");
        
        if(func == null)
        	unsupported_function(func);
        else if(func.contentEquals("job"))
        	job_function(this, data);
        else if(func.contentEquals("too_many"))
        	logout(this, "too_many");
        else if(func.contentEquals("logged_out"))
        	logout(this, "logged_out");
        else if(func.contentEquals("changed_email"))
        	logout(this, "changed_email");
        else if(func.contentEquals("changed_password"))
        	logout(this, "changed_password");
        else if(func.contentEquals("ping"))
        	Log.d(TAG, "ping");
        else
        	unsupported_function(func);
    }
    
    private void unsupported_function(String func){
    	Log.w(TAG, "unsupported push notification function: " + (func == null ? "null" : func));
    }

	/**
	 * Static so that any Context can use it. It does nothing when already logged out, so repeated
	 * logout pushes raise only one notification. Otherwise it clears the login prefs with the
	 * given reason, removes all notifications, and posts one whose tap opens QuavoZoActivity.
	 */
	public static void logout(Context context, String logoutReason){
		SharedPreferences prefs = EasyPrefs.prefs(context);
		if(!prefs.contains("server_token")){
			Log.e(TAG, "logout notification recieved, but already logged out!");
			return;
		}
		Log.w(TAG, "Logout Function Called!");
		QuavoZoActivity.logoutPrefs(context, logoutReason, false);
		
		EasyNotification.cancelAll(context);
		Intent intent = new Intent(context, QuavoZoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		EasyNotification.notify(context, intent, true, "Logged Out!",
				"Please log back in to continue using this app.", "Please log back in to continue using this app.", null, null, null);
    }

	/**
	 * Ignored when logged out. Copies each job field from the push data into an intent extra,
	 * where a missing key becomes a null extra, then builds the notification texts, whose layout
	 * depends on whether multiple is present and on the API level.
	 */
	private void job_function(Context context, Map<String, String> data) {
		SharedPreferences prefs = EasyPrefs.prefs(context);
		if(!prefs.contains("server_token")){
			Log.e(TAG, "job notification recieved, but already logged out!");
    		return;
    	}
        Log.d(TAG, "job notification received");
        Intent intent = new Intent("com.quavozo.AvailableJobs");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("job_id", data.get("job_id"));
        intent.putExtra("sa_id", data.get("sa_id"));
        intent.putExtra("multiple", data.get("multiple"));
        intent.putExtra("rejectable", data.get("rejectable"));
        intent.putExtra("daddr", data.get("daddr"));
        intent.putExtra("requested", data.get("requested"));
        intent.putExtra("conflict", data.get("conflict"));
        intent.putExtra("district", data.get("district"));
        intent.putExtra("description", data.get("description"));
        intent.putExtra("site", data.get("site"));
        intent.putExtra("position", data.get("position"));
        intent.putExtra("employee", data.get("employee"));
        intent.putExtra("site_title", data.get("site_title"));
        intent.putExtra("position_title", data.get("position_title"));
        intent.putExtra("employee_title", data.get("employee_title"));
        intent.putExtra("extra_msg", data.get("extra_msg"));
        intent.putExtra("si_html", data.get("si_html"));
        
        
        String title = "New Job!";
        String desc = "";
        String desc_big = "";
        String desc_big_first_job = "";
        String desc_big_post_gingerbread = "";
        String desc_summary = "";
        String multiple = intent.getStringExtra("multiple");
        Intent book_intent = null;
        Intent reject_intent = null;
        boolean multiple_set = false;
        // Any value for multiple, even an empty one, counts as several jobs: the texts get a First
        // Job: prefix and no book or reject action is offered.
        if(multiple != null){
        	book_intent = null;
        	title = "Multiple New Jobs!";
        	desc = title + " ";
        	desc_big = "First Job: ";
        	desc_big_post_gingerbread = "First Job: ";
        	desc_big_first_job = "First Job: ";
        	desc_summary = "First Job: ";
        	multiple_set = true;
        }else{
        	book_intent = new Intent("com.quavozo.AvailableJobs.book");
			// The book intent, and the reject intent below, each carry a copy of all the job
			// extras plus a do_book or do_reject flag set to true.
			Bundle extras = new Bundle(intent.getExtras());
	        extras.putBoolean("do_book", true);
	        book_intent.replaceExtras(extras);
	        book_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

	        String rejectable = intent.getStringExtra("rejectable");
	        // Only the exact value 1 makes the job rejectable.
	        if(rejectable != null && rejectable.contentEquals("1")) {
		        reject_intent = new Intent("com.quavozo.AvailableJobs.reject");
				extras = new Bundle(intent.getExtras());
		        extras.putBoolean("do_reject", true);
		        reject_intent.replaceExtras(extras);
		        reject_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        }
        }
        // Example: with both conflict and requested present, extra_flags becomes CONFLICT,
        // Requested; subText takes it before the trailing separator is added, so later texts read
        // CONFLICT, Requested, followed by the site.
        String extra_flags = "";
        if(intent.getStringExtra("conflict") != null)
        	extra_flags += "CONFLICT";
        if(intent.getStringExtra("requested") != null){
	        if(!extra_flags.equals("")) 
	        	extra_flags += ", ";
	        extra_flags += "Requested";
        }
        String subText = desc_big_first_job + extra_flags;
        if(!extra_flags.equals(""))
        	extra_flags += ", ";
        
        // For a single job with no flags, site S and description D this gives S, D, with multiple
        // it gives First Job: S, D; a missing site or description appears as null.
        desc_big += extra_flags + intent.getStringExtra("site")+", "+intent.getStringExtra("description");
        desc += desc_big;
        String msg = desc_big_post_gingerbread + extra_flags + intent.getStringExtra("site")+", "+intent.getStringExtra("position")+", "+intent.getStringExtra("employee");
        
        String title_big = intent.getStringExtra("description");
        if(intent.getStringExtra("extra_msg") != null)
        	title_big += ", "+intent.getStringExtra("extra_msg");
        
        String notif_title;
    	// From API 24 (N), a single job uses the description plus extra_msg as its title, while
    	// multiple jobs keep the generic title and put the description first in msg. Before N, the
    	// generic title becomes the notification title and title takes the description text.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			if(!multiple_set){
				notif_title = title_big;
			} else {
				msg = desc_summary + extra_flags + intent.getStringExtra("description")+", "+intent.getStringExtra("site")+", "+intent.getStringExtra("position")+", "+intent.getStringExtra("employee");
				notif_title = title;
			}
        } else {
        	notif_title = title;
        	title = title_big;
        }
        
        String siteStr = intent.getStringExtra("site");
        String district = intent.getStringExtra("district");
        if(district != null)
        	siteStr += " (" + district + ")";
        
        // The expanded view shows the optional flag line, then description, site with district,
        // position, employee and extra_msg, one per line.
        NotificationCompat.InboxStyle inbox_style = new NotificationCompat.InboxStyle()
        	.setBigContentTitle(notif_title)
        	.setSummaryText(null);
        if(!subText.equals(""))
        	inbox_style.addLine(subText);
        inbox_style
        	.addLine(intent.getStringExtra("description"))
        	.addLine(siteStr)
        	.addLine(intent.getStringExtra("position"))
        	.addLine(intent.getStringExtra("employee"));
        if(intent.getStringExtra("extra_msg") != null)
        	inbox_style.addLine(intent.getStringExtra("extra_msg"));
        
        // With latest_notif_only on, older notifications are cleared so only this job remains
        // shown.
        if(prefs.getBoolean("latest_notif_only", false))
        	EasyNotification.cancelAll(context);
        EasyNotification.notify(context, intent, book_intent, reject_intent, false, notif_title, desc, desc_big, msg, title, inbox_style);
      }
}

/*
 * Shows the app's settings screen as a preference list and handles the screen's shared chrome and
 * lifecycle. onCreate picks one of two preference XML files depending on
 * EasyNotification.NOTIFICATION_CHANNELS or vibrator support, then applies a custom title bar and
 * font. onStart sends the user back to the main screen when no server_token is stored. The pd
 * progress dialog and inProgressRequest are shared state that preference code reaches by casting
 * its context to this class, and onDestroy cancels the request and closes the dialog.
 */
package com.quavozo;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;

import org.w3c.dom.Document;

public class AppSettings extends PreferenceActivity {
	/**
	 * Holds only the latest request, since each new assignment replaces the reference; onDestroy
	 * cancels whatever is stored here.
	 */
	protected Request<Document> inProgressRequest;
	
	/**
	 * At most one progress dialog is tracked at a time; null means none is showing.
	 */
	public ProgressDialog pd = null;
	
	public void dismissPd(){
		// Setting pd to null after dismissing makes repeated calls harmless, so callers can
		// dismiss on every exit path.
		if(pd != null){
			pd.dismiss();
			pd = null;
		}
	}
	public void showPd(){
		showPd(null);
	}
	
	public void showPd(String message){
		// Closes any dialog already showing so that a new message replaces it instead of stacking
		// a second window.
		dismissPd();
		pd = EasyProgress.show(this, message);
	}
	public void availableJobsClick(View v) {
		startActivity(new Intent(this, AvailableJobs.class));
	}
	
	public void currentJobsClick(View v) {
		startActivity(new Intent(this, CurrentJobs.class));
	}
	
	public void mainMenuClick(View v) {
		startActivity(new Intent(this, QuavoZoActivity.class));
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title feature has to be requested before super.onCreate and before any
		// content is set, or Android rejects the request.
		getWindow().setWindowAnimations(R.style.windowFade);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		// Load the xml preferences file
		if(EasyNotification.NOTIFICATION_CHANNELS || VibratorChecker.hasVibrator(this))
			addPreferencesFromResource(R.xml.settings);
		else
			addPreferencesFromResource(R.xml.no_vibrator_settings);
		
		// Load the rest of the UI
		setContentView(R.layout.generic_list);	
		// The title layout can only be applied after setContentView, and the title view looked up
		// below exists only from this point.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

		TextView windowTitle = (TextView)findViewById(R.id.window_title_text);
		Typeface crayoncrumble = Typeface.createFromAsset(getAssets(),"crayoncrumble.ttf");
		windowTitle.setTypeface(crayoncrumble);
		windowTitle.setText("Settings");
		((Button)findViewById(R.id.mainMenuButton)).setTypeface(crayoncrumble);
		((Button)findViewById(R.id.currentJobsButton)).setTypeface(crayoncrumble);
		((Button)findViewById(R.id.availableJobsButton)).setTypeface(crayoncrumble);
	}

	@Override
	public void onStart(){
		super.onStart();
		Server.onStartSetupImmediateRK2SIfNecessary(this);
		// Without a stored server token the user counts as logged out, so the main screen is
		// opened and this activity finishes.
		if(!EasyPrefs.prefs(this).contains("server_token")) {
			startActivity(new Intent(this, QuavoZoActivity.class));
			finish();
		}
	}
	

	@SuppressWarnings("deprecation")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Sets the background drawable again after a configuration change that this activity
		// handles itself.
		getWindow().setBackgroundDrawableResource( R.drawable.chalkboard);
	}
	
	@Override
	public void onPause(){
		// Stops any running vibration preview when the screen leaves the foreground; the null
		// check covers preference screens that lack this key.
		VibrationPreference vp = (VibrationPreference)getPreferenceScreen().findPreference("vibration_pattern_key");
		if(vp != null) vp.cancelVibrator();
		super.onPause();
	}
	
	@Override 
	public void onDestroy(){
		// Cancels the pending request before the dialog is closed and the activity is destroyed.
		if(inProgressRequest != null){
			inProgressRequest.cancel();
		}
		dismissPd();
		super.onDestroy();
	}
	public void access_denied(){
		// Clears the stored login and all notifications, closes the dialog, then sends the user to
		// the main screen and ends this activity.
		QuavoZoActivity.logoutPrefs(this, "access_denied", true);
		EasyNotification.cancelAll(this);
		dismissPd();
		EasyToast.l(this,"Access denied! Please log in again.");
		startActivity(new Intent(this, QuavoZoActivity.class));
		finish();
	}
	
	public void safeStartBrowserActivity(Intent i){
		try{
			// Throws ActivityNotFoundException when no installed app can handle the intent; the
			// catch shows a toast instead of letting the app crash.
			startActivity(i);
		}catch(ActivityNotFoundException e){
			EasyToast.l(this, "Please install a web browser app on this device, for example the Chrome app");
		}
	}
	
}

/*
 * Base for the app's list screens. It keeps one progress dialog at a time in pd and builds a
 * custom title bar in a crayon typeface. The shared navigation buttons either call refresh() on
 * the screen already shown or start another activity. On every start it asks Server whether the
 * RK2S job needs scheduling, and on destroy it cancels inProgressRequest and closes the dialog, so
 * a stored request's callbacks stop once the screen is gone.
 */
package com.quavozo;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;

import org.w3c.dom.Document;

public abstract class MyListActivity extends ListActivity {
    public ProgressDialog pd = null;
    protected Request<Document> inProgressRequest;

    public void dismissPd() {
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    public void showPd() {
        showPd(null);
    }

    public void showPd(String pdMsg) {
        // Closing the old dialog first keeps a second call from leaving an earlier dialog on
        // screen with nothing left to dismiss it.
        dismissPd();
        pd = EasyProgress.show(this, pdMsg);
    }

    public void setContentViewAndTitle(int resId, String windowTitle) {
        getWindow().setWindowAnimations(R.style.windowFade);
        // Android requires window features to be requested before setContentView, and the custom
        // title layout can only be set after it; changing this order makes the framework throw.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(resId);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
        TextView tv = (TextView) findViewById(R.id.window_title_text);
        final Typeface tf = Typeface.createFromAsset(getAssets(), "crayoncrumble.ttf");
        tv.setTypeface(tf);
        tv.setText(windowTitle);
        if (findViewById(R.id.navBar) != null) { //only bother with this for activities that have the navbar
            Button mainMenuButton = (Button) findViewById(R.id.mainMenuButton);
            mainMenuButton.setTypeface(tf);
            Button currentJobsButton = (Button) findViewById(R.id.currentJobsButton);
            currentJobsButton.setTypeface(tf);
            Button availableJobsButton = (Button) findViewById(R.id.availableJobsButton);
            availableJobsButton.setTypeface(tf);
        }
    }

    /**
     * Empty by default, so refreshClick and the nav button for the current screen do nothing until
     * a subclass overrides this.
     */
    public void refresh() {}

    /**
     * Pressing the button for the screen already shown reloads it through refresh() instead of
     * stacking another copy of the same activity.
     */
    public void availableJobsClick(View view) {
        if (this instanceof AvailableJobs) {
            refresh();
        } else {
            startActivity(new Intent(this, AvailableJobs.class));
        }
    }

    public void currentJobsClick(View view) {
        if (this instanceof CurrentJobs) {
            refresh();
        } else {
            startActivity(new Intent(this, CurrentJobs.class));
        }
    }

    public void mainMenuClick(View view) {
        startActivity(new Intent(this, QuavoZoActivity.class));
    }

    public void refreshClick(View view) {
        refresh();
    }

    /**
     * Shows a toast instead of crashing when no installed app matches the intent;
     * safeStartBrowserActivity differs only in its message.
     */
    public void safeStartActivity(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            EasyToast.l(this, "Sorry, no app that can handle this action is installed on this device!");
        }
    }

    public void safeStartBrowserActivity(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            EasyToast.l(this, "Please install a web browser app on this device, for example the Chrome app");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getWindow().setBackgroundDrawableResource(R.drawable.chalkboard); //re-set the window background when the configuration changes
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // restart this activity with the new intent's extras
        Intent newIntent = new Intent(this, getClass());
        // Only the extras are carried over, so the incoming intent's action and data are not
        // passed to the restarted activity.
        newIntent.replaceExtras(intent.getExtras());
        startActivity(newIntent);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start of any subclass; Server limits this to one scheduling attempt per 7.5
        // minutes.
        Server.onStartSetupImmediateRK2SIfNecessary(this);
    }

    @Override
    public void onDestroy() {
        if (inProgressRequest != null) { //stop the pending server request when leaving the Activity
            inProgressRequest.cancel();
        }
        dismissPd();
        super.onDestroy();
    }
}

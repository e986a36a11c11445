/*
 * Base screen that loads a list of jobs from the server and shows each one as a styled text row;
 * subclasses supply the page name, title and instruction texts and react to taps. onStart sends
 * the user to QuavoZoActivity when no server_token is stored, and otherwise calls refresh once.
 * refresh starts a GetJobsTask, whose success path passes the response Document to fillJobInfo and
 * then notifies the adapter. The jobs and jobSpanneds lists are filled in step, so a row's
 * position is also the index of its Job.
 */
package com.quavozo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class JobsActivity extends MyListActivity{
	public ArrayAdapter<Spanned> array_adapter;
	public TextView instructions;
	public ListView lv;
	/**
	 * Kept parallel to jobSpanneds: entry i is the Job behind list row i, which the item-click
	 * listener relies on.
	 */
	public ArrayList<Job> jobs = new ArrayList<Job>(15);
	public ArrayList<Spanned> jobSpanneds = new ArrayList<Spanned>(15);
	public Job selectedJob = null;
	public Boolean showErrorOnDialongCancel = false;
	public Integer notifIdToCancelOnCancel = null;
	/**
	 * Cleared by the first onStart that finds a token, so coming back to this screen does not
	 * reload; later loads come through refresh.
	 */
	public Boolean doInitialRefresh = true;
	public abstract String pageName();
	public abstract String jobsInstructions();
	public abstract String noJobsInstructions();
	public abstract String activityTitle();
	/**
	 * Set when onStart sends the user to the login screen because no server_token is stored.
	 */
	public boolean finishing = false;

    @Override
    public void onStart(){
    	super.onStart();
    	// With no stored server_token the user is not logged in, so QuavoZoActivity is opened and
    	// this screen finishes instead of loading jobs.
    	if(!EasyPrefs.prefs(this).contains("server_token")){
    		finishing = true;
    		startActivity(new Intent(this, QuavoZoActivity.class));
    		finish();
    	} else if(doInitialRefresh){
			doInitialRefresh = false;
			refresh();
    	}
    }
    
    @Override
	public void refresh(){
		// The running task is kept in the inherited inProgressRequest field.
		inProgressRequest = new GetJobsTask(pageName()).execute();
	}
	
	/**
	 * Server request whose callbacks drive this screen: the progress dialog opens before sending,
	 * and is closed here on success, or on failure by access_denied or showError.
	 */
	protected class GetJobsTask extends ServerRequestTask {
		public GetJobsTask(String page){
			super(JobsActivity.this, page);
		}
		public GetJobsTask(String page, Map <String, String> extra_params, String pdMessage){
			super(JobsActivity.this, page, extra_params, pdMessage);
		}
		@Override
		protected void onPreExecute(){
			showPd(pdMessage);
		}
		@Override
		protected void onSuccess(Document response){
			// The base method returns false; a subclass can override it to clear all notifications
			// whenever jobs load.
			if(clearNotificationsOnJobLoad())
				EasyNotification.cancelAll(context);
			Log.d("getdoc","success retreiving document!");
			// fillJobInfo rebuilds both lists from the response, but the rows only redraw after
			// the notify call below, which is followed by a scroll back to the top.
			fillJobInfo(response);
			array_adapter.notifyDataSetChanged();
			lv.setSelection(0);
			dismissPd();
		}
		@Override
		protected void onError(VolleyError error) {
			// An auth failure means the stored login is no longer accepted, so the user is logged
			// out instead of being shown an error.
			if(error instanceof AuthFailureError){
				access_denied();
			} else
				showError(Server.reqErrorMsg(error));
		}
	}
	
	/**
	 * Clears the login prefs with reason access_denied, removes all notifications and the progress
	 * dialog, and returns the user to QuavoZoActivity, finishing this screen.
	 */
	public void access_denied(){
		QuavoZoActivity.logoutPrefs(this, "access_denied", true);
		EasyNotification.cancelAll(this);
		dismissPd();
		EasyToast.l(this, "Access denied! Please log in again.");
		startActivity(new Intent(this, QuavoZoActivity.class));
		finish();
	}

	/**
	 * Data for one job row. The base constructJob fills only jobId and saId; overriding versions
	 * set the rest, including the jobSpanned that fillJobInfo adds as the row text.
	 */
	public class Job {
		public boolean hasSi;
		public String isQuery;
		public String isTitle;
		public String jobId;
		public String queryId;
		public Spanned jobSpanned;
		public Spanned dialogJobSpanned;
		public String saId;
		public boolean rejectable;
		public String daddr;
		public String sitePhoneNumber;
		public String employeeEmail;
		public String emailEmployeeTitle;
		public String callJobSiteTitle;
		public String siTitle;
	}
	
	/**
	 * Empties both lists and shows the message in the instructions view. It does not notify the
	 * adapter, so callers outside fillJobInfo use showError, which does.
	 */
	public void setError(CharSequence error){
		jobs.clear();
		jobSpanneds.clear();
		instructions.setText(error);
		instructions.setVisibility(View.VISIBLE);
	}
    public void showError(CharSequence error){
        setError(error);
        array_adapter.notifyDataSetChanged();
        lv.setSelection(0);
        dismissPd();
    }
    
    /**
     * Blanks the instructions but makes them visible again, undoing a GONE left by an earlier load
     * where jobsInstructions was null.
     */
    public void reset_vals(){
		instructions.setText("");
		instructions.setVisibility(View.VISIBLE);
        jobs.clear();
  		jobSpanneds.clear();
	}
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewAndTitle(R.layout.jobs, activityTitle());
		// The adapter wraps jobSpanneds itself, so any change to that list shows up once
		// notifyDataSetChanged is called.
		array_adapter = new ArrayAdapter<Spanned>(this, R.layout.job, jobSpanneds);
		setListAdapter(array_adapter);
		instructions = (TextView)findViewById(R.id.instructions);
		lv = getListView();
		lv.setTextFilterEnabled(false);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					// The position maps straight into jobs because the rows come from jobSpanneds,
					// which is filled in the same order.
					onJobClick(jobs.get(position));
				}
			});
    }
	
	/**
	 * Does nothing here; subclasses override it to act on a tapped job.
	 */
	public void onJobClick(Job job){}
	
	/**
	 * Reads the response in order: a result message, then an overall_error that replaces the list,
	 * then the job elements, and last any error elements joined into one toast.
	 */
	public void fillJobInfo(Document response){
		reset_vals();
		
		NodeList results_result_node = response.getElementsByTagName("result");
		int results_len = results_result_node.getLength(); 
		// Only the first result element's text is shown. It appears as a non-cancelable dialog
		// when a booking_result_presentation element is present, and as a toast otherwise.
		if(results_len > 0){
			if(response.getElementsByTagName("booking_result_presentation").getLength() > 0){
				AlertDialog.Builder db = new AlertDialog.Builder(JobsActivity.this)
		            .setCancelable(false)
		            .setMessage(results_result_node.item(0).getTextContent())
		            .setPositiveButton("Close", null)
		            .setOnKeyListener(new DialogInterface.OnKeyListener() {
		                @Override
		                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		                    // Consumes the first press of the search key (repeat count 0); every
		                    // other key goes on to normal handling.
		                    if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0))
		                        return true;
		                    return false;
		                }
		            });
				if(response.getElementsByTagName("show_rate_this_app").getLength() > 0)
					db.setNegativeButton("Rate This App", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Records that the rating button was pressed before opening the market
							// URI for this package.
							EasyPrefs.editor(JobsActivity.this).putBoolean("rate_this_app_pressed", true).commit();
							Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.quavozo"));
							goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(goToMarket);
						}
					});
				db.show();
			}else
				EasyToast.l(this, results_result_node.item(0).getTextContent());
		}
		
		NodeList job_overall_error = response.getElementsByTagName("overall_error");
		// An overall_error replaces the whole list with its message and skips job and error
		// parsing; any result message has already been shown above.
		if(job_overall_error.getLength() > 0){
			setError(job_overall_error.item(0).getTextContent());
			return;
		}
		NodeList job_nodes = response.getElementsByTagName("job");
		Job job = null;
        int len = job_nodes.getLength();
		if(len==0){
			instructions.setText(noJobsInstructions());
		}else {
			// A null jobsInstructions hides the instructions view rather than showing empty text.
			if(jobsInstructions() == null)
				instructions.setVisibility(View.GONE);
			else
				instructions.setText(jobsInstructions());
	        for (int i = 0; i < len; i++) {
	            Element node = (Element)job_nodes.item(i);
	            job = constructJob(node);
	            jobs.add(job);
	            jobSpanneds.add(job.jobSpanned);
	        }
		}
		// Error texts are joined with <br> and parsed as HTML, so two errors A and B give one
		// toast with A and B on separate lines.
		String errors = "";
		NodeList errorslist = response.getElementsByTagName("error");
		for(int i=0; i<errorslist.getLength(); i++){
			if(errors != "")
				errors += "<br>";
			errors += errorslist.item(i).getTextContent();
		}
		if(errors != "")
			EasyToast.l(this, Html.fromHtml(errors));
   	}
	
    public Job constructJob(Element el){
    	Job job = new Job();
    	// Takes the text of the first id and sa_id descendants of the job element.
    	job.jobId = el.getElementsByTagName("id").item(0).getTextContent();
    	job.saId = el.getElementsByTagName("sa_id").item(0).getTextContent();
    	return job;
    }
    
    public Boolean clearNotificationsOnJobLoad(){
    	return false;
    }
    
    /**
     * Reports whether the package manager has info for packageName; any exception, including not
     * found, gives false.
     */
    public boolean packageExists(String packageName) {
		try {
			getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}

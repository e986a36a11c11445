/*
 * Lists available jobs and lets the user book or reject one through a confirmation dialog. Each
 * Job is built from a server XML element, and addJobSpanneds renders two HTML texts from it: a
 * short one for the list and a longer one for the dialog. A dialog button calls bookJob or
 * rejectJob, which send the selected job's job_id and sa_id as a book_job or reject_job request.
 * When the activity starts from an intent that carries a job_id, it either books or rejects at
 * once (deferred until onStart) or builds the job from the extras and shows a "New Job!" dialog.
 * initial_job_alert_closed is saved across recreation so the intent's action or dialog is not
 * handled twice.
 */
package com.quavozo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class AvailableJobs extends JobsActivity{


	@Override public String activityTitle(){
		return "Available Jobs";
	}
	@Override public String jobsInstructions(){
		return "Click on a job to book it";
	}
	@Override
	public String noJobsInstructions(){
		return "No jobs available at this time.";
	}
	
	@Override
	public Boolean clearNotificationsOnJobLoad(){return true;}
	@Override
	public Job constructJob(Element el){
		// Each flag is set by the presence of its tag, not by its text, so an empty <conflict/>
		// element still counts as a conflict.
		Job j = super.constructJob(el);
		j.rejectable = (el.getElementsByTagName("rejectable").getLength()>0);
		
		Boolean requested = (el.getElementsByTagName("requested").getLength()>0);
		Boolean conflict = (el.getElementsByTagName("conflict").getLength()>0);
		Boolean fails_filters = (el.getElementsByTagName("fails_filters").getLength()>0);
		
		// get job data
		String district = el.getElementsByTagName("district").getLength()>0 ? el.getElementsByTagName("district").item(0).getTextContent() : null;
		// Only district, extra_msg, si_html and daddr are optional; if any of the other tags is
		// missing, item(0) returns null and getTextContent throws a NullPointerException.
		String employee_title = el.getElementsByTagName("employee_title").item(0).getTextContent();
		String employee = el.getElementsByTagName("employee").item(0).getTextContent();
		String position_title = el.getElementsByTagName("position_title").item(0).getTextContent();
		String position = el.getElementsByTagName("position").item(0).getTextContent();
		String site_title = el.getElementsByTagName("site_title").item(0).getTextContent();
		String site = el.getElementsByTagName("site").item(0).getTextContent();
		String description = el.getElementsByTagName("description").item(0).getTextContent();
		String extra_msg = el.getElementsByTagName("extra_msg").getLength()>0 ? el.getElementsByTagName("extra_msg").item(0).getTextContent() : null;
		String si_html = el.getElementsByTagName("si_html").getLength()>0 ? el.getElementsByTagName("si_html").item(0).getTextContent() : null;
		String daddr = el.getElementsByTagName("daddr").getLength()>0 ? el.getElementsByTagName("daddr").item(0).getTextContent() : null;
		
		// create the spanned object from that
		addJobSpanneds(j, requested, conflict, fails_filters, district, employee_title, employee, 
				position_title, position, site_title, site, description, extra_msg, si_html, daddr);
		return j;
	}

	/**
	 * Builds two texts from one set of fields: the list text has When, optional District, site,
	 * position, employee and the extra message, while the dialog text leaves out the extra message
	 * but adds a map link after the site and siHtml at the end. For example, with requested true,
	 * district null and mapAddr "12 Main St", both texts start with Requested, then When and the
	 * site line, and only the dialog text has " (View Map)" right after the site.
	 */
	public void addJobSpanneds(Job j, Boolean requested, Boolean conflict, Boolean fails_filters, String district, String employee_title,
			String employee, String position_title, String position, String site_title, String site, String description, String extraMsg, String siHtml, String mapAddr){
		String prefix = (requested ? "<b>Requested</b><br>" : "");
		prefix += "<b>When:</b> " + description + "<br>";
		if(district != null)
			prefix += "<b>District:</b> " + district + "<br>";
		prefix += "<b>" + site_title + ":</b> " + site;
		String suffix = "<br><b>" + position_title + ":</b> " + position;
		suffix += "<br><b>" + employee_title + ":</b> " + employee;
		String html = prefix;
		String dialogHtml;
		
		// view map link (dialog only)
		if(mapAddr == null)
			dialogHtml = html + suffix;
		else {
			String pkg = "com.google.android.apps.maps";
			String url = "https://maps.google.com";
			// When packageExists reports the maps app package, a geo: URI is used so the link
			// opens in that app; otherwise the link points to the web maps URL.
			if(packageExists(pkg))
				url = "geo:0,0";
			Uri uri = Uri.parse(url);
			// appendQueryParameter encodes the address, so "12 Main St" becomes
			// geo:0,0?q=12%20Main%20St.
			uri = uri.buildUpon().appendQueryParameter("q", mapAddr).build();
			url = uri.toString();
			String link = "<a href=\"" + url + "\">(View Map)</a>";
			dialogHtml = html + " " + link + suffix;
		}
		
		html = html + suffix;
		if(extraMsg != null)
			html += "<br><b>" + extraMsg + "</b>";
		// The filter note is added before the list text is wrapped in grey, so it turns grey too.
		// The conflict note is added after the wrap, so it keeps its red colour. The dialog text
		// is never greyed as a whole.
		if(conflict || fails_filters){
			if(fails_filters){
				html += "<br><b>Doesn't Meet Your Filters</b>";
				dialogHtml += "<br><b><font color=\"grey\">Doesn't Meet Your Filters</font></b>";
			}
			html = "<font color=\"grey\">" + html + "</font>";
			if(conflict){
				html += "<br><b><font color=\"red\">Conflicts With Scheduled Jobs</font></b>";
				dialogHtml += "<br><b><font color=\"red\">Conflicts With Scheduled Jobs</font></b>";
			}
		}
		// The server-supplied HTML goes only into the dialog text and comes after any status
		// notes.
		if(siHtml != null)
			dialogHtml += "<br><br>" + siHtml;
		j.jobSpanned = Html.fromHtml(html); 
		j.dialogJobSpanned = Html.fromHtml(dialogHtml);
	}
	
	@Override
	public void onJobClick(Job j){
		String yesText = null;
		String noText = null;
		// A rejectable job gets Book and Cancel plus a third Reject button; any other job gets a
		// plain Yes or No.
		if(j.rejectable){
			yesText = "Book";
			noText = "Cancel";
		} else {
			yesText = "Yes";
			noText = "No";
		}
		showJobConf(j, false, null, yesText, noText, "Book this job?");
	}

	/**
	 * Set to true once any dialog button is pressed or an intent's book or reject has been taken
	 * on; it is saved in onSaveInstanceState and read back in onCreate.
	 */
	public boolean initial_job_alert_closed = false;
	/**
	 * Stores the job, the error flag and the notification id in fields because the button
	 * listeners and bookJob/rejectJob read them later. Since the dialog is not cancelable, only
	 * its buttons can close it.
	 */
	protected void showJobConf(final Job j, Boolean showErrorOnDialongCancel,
			Integer notifId, String yesText, String noText, String title){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
        selectedJob = j;
        AvailableJobs.this.showErrorOnDialongCancel = showErrorOnDialongCancel;
        notifIdToCancelOnCancel = notifId;
        builder.setMessage(j.dialogJobSpanned)
               .setCancelable(false)
               .setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   dialog.cancel();
                	   initial_job_alert_closed = true;
                	   bookJob();
                   }
               })
               .setNegativeButton(noText, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        initial_job_alert_closed = true;
                        // When the dialog came from a notification, Cancel also removes that
                        // notification and shows "Job not booked." when the error flag is set.
                        if(notifIdToCancelOnCancel != null)
                        	EasyNotification.cancelIndiv(AvailableJobs.this, notifIdToCancelOnCancel);
                		if(AvailableJobs.this.showErrorOnDialongCancel)
                			AvailableJobs.this.setError("Job not booked.");
                   }
               })
               .setOnKeyListener(new DialogInterface.OnKeyListener() {

				    // Returning true for the first search-key press consumes it; other keys fall
				    // through to the default handling.
				    @Override
				    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				        //  Swallow the search key so it doesn't close the dialog
				        return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
				    }

				});
        // Only rejectable jobs get the neutral Reject button.
        if(j.rejectable){
        	builder.setNeutralButton("Reject", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    initial_job_alert_closed = true;
                    rejectJob();
               }
        	
           });
        }
        // The message view is looked up only after show, and a LinkMovementMethod is set on it so
        // the (View Map) anchor can be tapped.
        AlertDialog alert = builder.create();
        alert.show();
        ((TextView)alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	
	

    /**
     * Reuses GetJobsTask with the book_job page name and a "Booking..." progress message.
     */
    protected class BookJobTask extends GetJobsTask {
    	public BookJobTask(Map<String, String> reqParams){
    		super("book_job", reqParams, "Booking...");
    	}
    }
    

    protected class RejectJobTask extends GetJobsTask {
    	public RejectJobTask(Map<String, String> reqParams){
    		super("reject_job", reqParams, "Rejecting...");
    	}
    }
    
	/**
	 * Requires selectedJob to be set already, either by showJobConf or by onCreate. The request is
	 * stored in inProgressRequest so it can be cancelled when the activity is destroyed.
	 */
	public void bookJob(){
		Log.d("BOOKING JOBID",selectedJob.jobId);
		Map<String, String> reqParams = new HashMap<String, String>();
		reqParams.put("job_id", selectedJob.jobId);
		reqParams.put("sa_id", selectedJob.saId);
		inProgressRequest = new BookJobTask(reqParams).execute();
	}
	
	public void rejectJob(){
		Log.d("REJECTING JOBID",selectedJob.jobId);
		Map<String, String> reqParams = new HashMap<String, String>();
		reqParams.put("job_id", selectedJob.jobId);
		reqParams.put("sa_id", selectedJob.saId);
		inProgressRequest = new RejectJobTask(reqParams).execute();
	}
	
	
	/**
	 * onCreate sets these flags and onStart performs the action, so the request is sent after the
	 * activity has started.
	 */
	public boolean doInitialBook = false;
	public boolean doInitialReject = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The flag is restored before the intent is read, because a recreated activity gets the
		// same intent back and would otherwise repeat its action.
		if (savedInstanceState != null) {
			initial_job_alert_closed = savedInstanceState.getBoolean("initial_job_alert_closed", false);
		
		}
		if(initial_job_alert_closed) return;
		Intent intent = getIntent();
		if(intent.getStringExtra("job_id") != null){
			// Cleared for every intent that names a job, whether it books, rejects or shows the
			// dialog.
			doInitialRefresh = false;
			Job j = new Job();
			j.jobId = intent.getStringExtra("job_id");
			j.saId = intent.getStringExtra("sa_id");
			// Defaults to -1 when the extra is missing.
			int notifId = intent.getIntExtra("notifId", -1);
			if(intent.getBooleanExtra("do_book", false)){
				EasyNotification.cancelIndiv(this, notifId);
				// Marked closed at once so that recreating the activity does not send the book
				// request a second time.
				initial_job_alert_closed = true;
				selectedJob = j;
				doInitialBook = true;
			} else if(intent.getBooleanExtra("do_reject", false)){
				EasyNotification.cancelIndiv(this, notifId);
				initial_job_alert_closed = true;
				selectedJob = j;
				doInitialReject = true;
			} else {
				// requested and conflict are true whenever their extras are present, and
				// fails_filters is always false on this path.
				addJobSpanneds(j, intent.getStringExtra("requested") != null, intent.getStringExtra("conflict") != null,
							false, intent.getStringExtra("district"), intent.getStringExtra("employee_title"),
							intent.getStringExtra("employee"),intent.getStringExtra("position_title"),
							intent.getStringExtra("position"), intent.getStringExtra("site_title"), 
							intent.getStringExtra("site"), intent.getStringExtra("description"),
							intent.getStringExtra("extra_msg"), intent.getStringExtra("si_html"), intent.getStringExtra("daddr"));
				String rejectable = intent.getStringExtra("rejectable");
				// A job counts as rejectable only when the extra is exactly "1".
				j.rejectable = (rejectable != null && rejectable.contentEquals("1"));
				// Passes the error flag and the notification id, so Cancel removes the
				// notification and reports that the job was not booked.
				showJobConf(j, true, notifId, "Book", "Cancel", "New Job!");
			}
		} 
	}
	@Override
	public void onStart(){
		super.onStart();
		// Returns before any deferred action when finishing is set.
		if(finishing) return;
		if(doInitialBook){
			// Each flag is cleared before its call so that a later onStart does not repeat the
			// request.
			doInitialBook = false;
			bookJob();
		} else if(doInitialReject){
			doInitialReject = false;
			rejectJob();
		} 
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("initial_job_alert_closed", initial_job_alert_closed);
	}
	
	@Override
	public String pageName(){
		return "available_jobs";
	}

}

/*
 * A settings preference for calendar sync whose click first asks the server for the sync status
 * before any dialog opens. GetSyncStatusTask opens the dialog through superOnClick when syncing is
 * active; otherwise it sends the user straight to the server-supplied authorisation URL in a
 * browser. onPrepareDialogBuilder offers Setup Sync or Cancel Sync depending on isSyncing. Each
 * task subclasses CalSyncTask, which expects the host context to be AppSettings: it stores its
 * request in inProgressRequest, shows the progress dialog and handles login and error responses in
 * one place.
 */
package com.quavozo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class CalendarSyncPreference extends DialogPreference {
	public CalendarSyncPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Only isSyncing is saved across recreation; outstandingIssue and needsSas are kept only until
	 * the next status response.
	 */
	protected boolean isSyncing;
	protected boolean outstandingIssue;
	protected boolean needsSas;
	
	@Override
	protected Parcelable onSaveInstanceState() {
		// The parent's state is kept inside a Bundle under "superState" so that
		// onRestoreInstanceState can unwrap it.
		Parcelable superState = super.onSaveInstanceState();
		Bundle myState = new Bundle();
		myState.putParcelable("superState", superState);
		myState.putBoolean("isSyncing", isSyncing);
		return myState;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if(state==null) return;
		// The cast assumes the state came from onSaveInstanceState above, which always returns a
		// Bundle.
		Bundle myState = (Bundle)state;
		isSyncing = myState.getBoolean("isSyncing");
		Parcelable superState = myState.getParcelable("superState");
		super.onRestoreInstanceState(superState);
	}

	/**
	 * Replaces the default click, which would open the dialog at once, with a status request; the
	 * dialog opens later through superOnClick.
	 */
	@Override
	protected void onClick(){
		((AppSettings)getContext()).inProgressRequest = new GetSyncStatusTask().execute();
	} 
	protected void superOnClick(){
		super.onClick();	
	}
	
	
	@Override 
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder){
		super.onPrepareDialogBuilder(builder);
		// The dialog content depends on isSyncing as it stands when the builder is prepared.
		if(!isSyncing){ // may need a setup sync button
			builder.setTitle("Setup Sync")
					.setMessage(Html.fromHtml(
							"First, if you have not done so already, please link a Google account to your device. <br><br>" +
							"Then, click the 'Setup Sync' button below and you'll be redirected to a Google page where you can grant us access to your Google account's Google Calendar, and we'll take care of the rest!"))
					.setPositiveButton("Setup Sync", new DialogInterface.OnClickListener() {
		    		   @Override
					   public void onClick(DialogInterface dialog, int id) {
		    	           ((AppSettings)getContext()).inProgressRequest = new SetupSyncTask().execute();
		    	       }
		    	   })
		    	   .setNegativeButton("Cancel", null);
		} else {
			String message = "We are already syncing to one of your Google Calendars. If you would like to "
					+ "cancel the sync please click the 'Cancel Sync' button below.<br><br>";
			// An outstanding issue takes priority, so the needsSas note appears only when there is
			// none.
			if(outstandingIssue)
				message += "<b><font color=\"red\">An outstanding issue with your account is preventing "
					+ "syncing from taking place. Please visit your account page at portal.example "
					+ "for details.</font></b><br><br>";
			else if(needsSas){
				message += "<b><font color=\"red\">Please note that you still need to link a Frontline "
						+ "Education Absence Management account." 
						+ "You can do so from your account page at portal.example</font></b><br><br>";
			}
			message += "If you would like to <b><i>change</i></b>" 
					+ " the Google account we sync to, you'll first have to cancel the syncing to"
					+ " this current Google account, and then you can set up the sync to a new Google account.";
			
			builder.setTitle("Already Syncing!")
					.setMessage(Html.fromHtml(message))
					.setPositiveButton("Cancel Sync", new DialogInterface.OnClickListener() {
		    		   @Override
					   public void onClick(DialogInterface dialog, int id) {
		    	           ((AppSettings)getContext()).inProgressRequest = new CancelSyncTask().execute();
		    	       }
		    	   })
		    	   .setNegativeButton("Close", null);
		}
	}
	
	/**
	 * Sends a request with no parameters and a "Loading..." message. The cast of context to
	 * AppSettings fails with ClassCastException if the host activity is of any other type.
	 */
	protected abstract class CalSyncTask extends ServerRequestTask{
		public CalSyncTask(final String pageName){
			super(CalendarSyncPreference.this.getContext(), pageName, null, "Loading...");
		}
		public String title;
		protected abstract void handleResult(String result, String authUrl, boolean outstandingIssue, 
				boolean needsSas);
		public AppSettings myAppSettings = (AppSettings)context;
		
		@Override
		protected void onPreExecute(){
			myAppSettings.showPd(pdMessage);
		}
		
		@Override
		protected void onError(VolleyError error){
			// An auth failure logs the user out through access_denied, which also closes the
			// progress dialog; any other error shows a toast and closes the dialog here.
			if(error instanceof AuthFailureError){ // server says we're logged out.
				myAppSettings.access_denied();
			}else{	
				EasyToast.l(context, Server.reqErrorMsg(error));
				myAppSettings.dismissPd();
			}
		}
		
		@Override 
		protected void onSuccess(Document response){
			Log.d("getdoc", "success retreiving document!");
			
			// An error element wins over a result. A response that has a result must also contain
			// gcal_auth_url, or item(0) is null and getTextContent throws.
			NodeList error = response.getElementsByTagName("error");
			NodeList resultNodes = response.getElementsByTagName("result");
			
			if(error.getLength()>0)
				EasyToast.l(context, error.item(0).getTextContent());
			else if(resultNodes.getLength()>0){
				boolean outstandingIssue = response.getElementsByTagName("outstanding_issue").getLength()>0;
				boolean needsSas = response.getElementsByTagName("needs_sas").getLength()>0;
				handleResult(resultNodes.item(0).getTextContent(),
						response.getElementsByTagName("gcal_auth_url").item(0).getTextContent(),
						outstandingIssue, needsSas); 
			} else {
				EasyToast.l(context, Server.reqErrorMsg(null));
			}
			// Reached after every branch above; dismissPd does nothing if a handler has already
			// closed the dialog.
			myAppSettings.dismissPd();
		}
	}
	
	protected class GetSyncStatusTask extends CalSyncTask {    
		
		public GetSyncStatusTask(){
			super("gcal_sync_status_with_auth_link");
		}
		
		@Override
		protected void handleResult(String result, String authUrl, boolean outstandingIssue,
				boolean needsSas){
			// Only the exact text "true" means syncing, so "True" or "1" counts as not syncing.
			isSyncing = result.equals("true");
			if(isSyncing){
				CalendarSyncPreference.this.outstandingIssue = outstandingIssue;
				CalendarSyncPreference.this.needsSas = needsSas;
				// The dialog opens while the progress dialog is still up; onSuccess closes the
				// progress dialog right after handleResult returns.
				superOnClick(); // start the pop up
			} else {// need the sync link
				myAppSettings.dismissPd();
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				myAppSettings.safeStartBrowserActivity(i);
			}
			
		}
	}

	protected class SetupSyncTask extends CalSyncTask {    
		public SetupSyncTask(){
			super("gcal_auth_link");
		}
		
		@Override
		protected void handleResult(String result, String authUrl, boolean outstandingIssue,
				boolean needsSas){					
				myAppSettings.dismissPd();
				// For this page the result text itself is the authorisation URL, and authUrl is
				// not used.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				myAppSettings.safeStartBrowserActivity(i);	
		}
	}

	protected class CancelSyncTask extends CalSyncTask {    
		public CancelSyncTask(){
			super("gcal_cancel_sync");
		}
		
		@Override
		protected void handleResult(String result, String authUrl, boolean outstandingIssue,
				boolean needsSas){				
			// Shows the server's result text as a toast; isSyncing is not changed here, so the
			// next click fetches the status again.
			EasyToast.l(context, result);
		}
	}

}

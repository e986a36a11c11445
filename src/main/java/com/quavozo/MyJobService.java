/*
 * Scheduled job that sends the current push token (reg_key) to the server when the stored
 * reg_key_version is newer than servers_reg_key_version. onStartJob checks its preconditions,
 * captures the version and server_token, and sends the request without blocking; the callbacks
 * either record the delivered version or ask the scheduler to retry.
 */
package com.quavozo;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

public class MyJobService extends JobService {
	protected JobParameters mParams;
	protected Request<Document> mRequest;
	protected String originalServerToken;
	protected int reg_key_version;
	@Override
	public boolean onStartJob(JobParameters params) {
		mParams = params;

		SharedPreferences prefs = EasyPrefs.prefs(this);
		reg_key_version = prefs.getInt("reg_key_version", 0);
		// Equal versions mean the server already has this key, and returning false ends the job
		// without rescheduling.
		if(reg_key_version == prefs.getInt("servers_reg_key_version", 0)){
    		Log.w("RK2S", "Most current reg_key already with server! not retrying");
    		return false;
		}
		if(!prefs.contains("reg_key")){
    		Log.w("RK2S", "Invalidated reg_key, not retrying");
    		return false;
		}
		if(!prefs.contains("server_token")){
    		Log.w("RK2S", "Not logged in! not retrying");
    		return false;
		}
		// Captured so the response can be ignored if the login changed meanwhile, since the key
		// was sent under the old token.
		originalServerToken = prefs.getString("server_token", "");
		String reg_key = prefs.getString("reg_key", "");
		Map<String, String> extra_params = new HashMap<String, String>();
		extra_params.put("reg_key", reg_key);
		mRequest = Server.req(this, "reg_key", extra_params, new Response.Listener<Document>() {
			@Override
			public void onResponse(Document response) {
				SharedPreferences prefs = EasyPrefs.prefs(MyJobService.this);
				// The captured version is marked as delivered only while the token is unchanged. A
				// newer push token arriving mid-request keeps reg_key_version higher, so a later
				// run sends it again.
				if(originalServerToken.contentEquals(prefs.getString("server_token", ""))){
					prefs.edit().putInt("servers_reg_key_version", reg_key_version).commit();
		    		Log.d("RK2S", "success giving reg key to server");
		    		jobFinished(mParams, false);
				} else {
					Log.e("RK2S", "server_token changed while sending the req, retrying");
					jobFinished(mParams, true);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// An auth failure ends the job for good, because the same login would fail again;
				// any other error asks for a reschedule.
				if(error instanceof AuthFailureError){
		    		Log.e("RK2S", "Invalid Login! not retrying");
		    		jobFinished(mParams, false);
				} else {
					Log.e("RK2S", "Error sending reg key: " + error.toString());
					jobFinished(mParams, true);
				}
			}
		});
		
		// True tells the system that work continues until jobFinished is called.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
    	// Cancels the pending request; returning true asks for the job to be rescheduled.
    	mRequest.cancel();
		return true;
	}
}

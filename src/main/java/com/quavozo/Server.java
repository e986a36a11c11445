/*
 * Holds the process-wide Volley queue and builds the app's server requests. makeReq turns a page
 * name and variables into a POST to /android/<page>.xml that carries the app and OS versions and,
 * except for login, the saved server_token; addReq then queues it. It also decides when to
 * schedule the persisted RK2S job with JobScheduler, keyed on the stored reg_key versions and
 * throttled by lastRK2SSubmittedTime. Finally, it maps Volley errors to messages for the user.
 */
package com.quavozo;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

public class Server {
    /**
     * Created and started once when the class loads and never stopped, so one queue serves the
     * whole process.
     */
    protected static RequestQueue mRequestQueue;
    /**
     * Static and held only in memory, so it is 0 in each new process and the first check after
     * launch always passes the 7.5-minute gate.
     */
    protected static long lastRK2SSubmittedTime = 0;

    static {
        // setup the RequestQueue with no cache and Volley's BasicNetwork over a HurlStack
        mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
    }

    public static void onStartSetupImmediateRK2SIfNecessary(final Context context) {
        // Example: a job scheduled at 1,000,000 ms blocks onStart calls up to and including
        // 1,450,000 ms, while a call at 1,500,000 ms goes on to the checks.
        if (System.currentTimeMillis() - lastRK2SSubmittedTime > 450000L) { //7.5 minutes
            setupImmediateRK2SIfNecessary(context);
        } else {
            Log.d("RK2S", "Not setting up onStart RK2S: too recent");
        }
    }

    public static void setupImmediateRK2SIfNecessary(final Context context) {
        final SharedPreferences prefs = EasyPrefs.prefs(context);
        if (prefs.contains("reg_key")) {
            // Scheduling is needed only when reg_key exists, its version differs from the one
            // recorded for the server (0 when either is absent), and a server_token is saved.
            if (prefs.getInt("reg_key_version", 0) != prefs.getInt("servers_reg_key_version", 0)) {
                if (prefs.contains("server_token")) {
                    setupImmediateRK2S(context);
                    return;
                }
            }
        }
        Log.d("RK2S", "Not setting up immediate RK2S: not necessary");
    }

    public static void setupImmediateRK2S(Context context) {
        Log.w("RK2S", "Setting up Immediate RK2S retry");
        final int JOB_ID = 1;
        // The fixed id 1 means a later schedule call replaces any pending job of this kind instead
        // of adding a second one.
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(context.getApplicationContext(), MyJobService.class))
                .setBackoffCriteria(5000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        // Stamped before schedule() so that the onStart throttle counts from this attempt.
        lastRK2SSubmittedTime = System.currentTimeMillis();
        int resultCode = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(jobInfo);
        if (resultCode != JobScheduler.RESULT_SUCCESS) {
            lastRK2SSubmittedTime = 0; //this way it'll try again onStart
            Log.wtf("RK2S", "JOBSCHEDULER: FAILED TO SCHEDULE THE JOB!!!!!!!!!!!");
        }
    }

    /**
     * Here we check if we have network connection.
     *
     * @param context
     * @return If network, returns TRUE
     */
    public static Boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return ((activeNetworkInfo != null) && activeNetworkInfo.isConnected());
    }

    public static String reqErrorMsg(final Exception e) {
        if (e instanceof ServerError) {
            ServerError serverError = (ServerError) e;
            if (serverError.networkResponse != null) {
                // Only a 503 gets the maintenance text; every other server status falls through to
                // the generic message.
                if (serverError.networkResponse.statusCode == 503) {
                    return "The SubAlert server is currently down for routine maintenance. We'll be back online in a few minutes, sorry for the inconvenience!";
                }
            }
        }
        // Volley's NoConnectionError extends NetworkError, so having no connection at all also
        // lands here.
        if (e instanceof TimeoutError || e instanceof NetworkError) {
            return "Connection Error!";
        }
        return "Error Occurred! Please try again.";
    }

    public static Request<Document> req(Context context, String pageName, Map<String, String> vars, Response.Listener<Document> responseListener, Response.ErrorListener errorListener) {
        return addReq(makeReq(context, pageName, vars, responseListener, errorListener));
    }

    public static Request<Document> makeReq(Context context, String pageName, Map<String, String> vars, Response.Listener<Document> responseListener, Response.ErrorListener errorListener) {
        Log.d("Req for android action", pageName);
        // The system property quavozo.server points the app at another server, such as the stand-in.
        final String url = System.getProperty("quavozo.server", "https://www.app-server.example") + "/android/" + pageName + ".xml";

        // The caller's map is filled in place, so the keys added below stay in it; a null map is
        // replaced with a new one.
        if (vars == null) {
            vars = new HashMap<>();
        }
        vars.put("app_version", Integer.toString(EasyVersionCode.get(context)));
        vars.put("os_version", Build.VERSION.RELEASE);

        // The login request carries no token; every other request sends the saved token, or an
        // empty string if none is saved.
        if (!pageName.equals("login")) {
            vars.put("server_token", EasyPrefs.prefs(context).getString("server_token", ""));
        }

        return new MyXMLDocumentRequest(Request.Method.POST, url, vars, responseListener, errorListener);
    }

    public static Request<Document> addReq(Request<Document> r) {
        Log.d("Server Request", "making server request");
        // RequestQueue.add returns the same request it was given, so callers can keep it and
        // cancel it later.
        return mRequestQueue.add(r);
    }
}

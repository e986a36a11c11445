/*
 * Wraps one server call as a task. A subclass implements onSuccess and onError and may override
 * onPreExecute. Calling execute() runs onPreExecute at once and then queues the request through
 * Server.req, using this task's page name and vars.
 */
package com.quavozo;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

import org.w3c.dom.Document;

public abstract class ServerRequestTask {
	public Context context;
	public String pageName, pdMessage;
	public Map<String, String> vars;

	/**
	 * Leaves vars and pdMessage null; makeReq turns a null vars into an empty map before adding
	 * its own fields.
	 */
	public ServerRequestTask(Context myContext, String pageName) {
		context = myContext;
		this.pageName = pageName;
	}
	
	public ServerRequestTask(Context myContext, String pageName, Map<String, String> vars, String pdMessage) {
		context = myContext;
		this.pageName = pageName;
		this.vars = vars;
		this.pdMessage = pdMessage;
	}

    protected void onPreExecute() {
    }

    protected abstract void onSuccess(final Document xml);

    protected abstract void onError(VolleyError error);

    protected Request<Document> execute() {
        onPreExecute();
        // Volley delivers the result through one of these two listeners, on the main thread by
        // default, and calls neither after the returned request is cancelled.
        return Server.req(context, pageName, vars,
                new Response.Listener<Document>() {
                    @Override
                    public void onResponse(final Document xml) {
                        onSuccess(xml);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        onError(error);
                    }
                }
        );
    }
}

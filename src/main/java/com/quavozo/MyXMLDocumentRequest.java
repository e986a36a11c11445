/*
 * A Volley XML request that sends the map given at construction as its POST parameters; through
 * mySetup() it also turns off response caching and allows a single attempt with a timeout.
 */
package com.quavozo;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;

import java.util.Map;

import org.w3c.dom.Document;

public class MyXMLDocumentRequest extends XMLDocumentRequest {
    protected Map<String, String> mVars;

    public MyXMLDocumentRequest(int method, String url, Map<String, String> myVars, Response.Listener<Document> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        mVars = myVars;
        mySetup();
    }

    public MyXMLDocumentRequest(String url, Map<String, String> myVars, Response.Listener<Document> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        mVars = myVars;
        mySetup();
    }

    protected void mySetup() {
        setShouldCache(false);
        // DefaultRetryPolicy(60000, 0, 1) means a 60000 ms timeout, 0 retries and a backoff
        // multiplier of 1, so a slow server gives one TimeoutError instead of a repeated POST.
        setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mVars;
    }
}

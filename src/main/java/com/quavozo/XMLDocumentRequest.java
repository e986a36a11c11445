/*
 * A Volley request that parses the raw reply bytes into a DOM Document, which deliverResponse
 * passes to the listener. A body that cannot be parsed becomes a ParseError and goes to the error
 * listener. The reply's cache headers are kept with a successful result.
 */
package com.quavozo;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Parses the reply body as XML into a DOM Document; a body that isn't XML gives a ParseError.
 */
public class XMLDocumentRequest extends Request<Document> {
    private final Response.Listener<Document> mListener;

    public XMLDocumentRequest(int method, String url, Response.Listener<Document> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /**
     * Without a method argument, the request is a GET.
     */
    public XMLDocumentRequest(String url, Response.Listener<Document> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, listener, errorListener);
    }

    @Override
    protected Response<Document> parseNetworkResponse(NetworkResponse response) {
        try {
            // The factory's defaults are not namespace aware, so callers' getElementsByTagName
            // calls match plain tag names.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(response.data));
            return Response.success(doc, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Catching Exception covers parser setup, XML syntax and stream errors with the same
            // ParseError.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(Document response) {
        mListener.onResponse(response);
    }
}

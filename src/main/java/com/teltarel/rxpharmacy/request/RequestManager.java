package com.teltarel.rxpharmacy.request;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The request manager is a singleton class used to manage requests to the
 * network. Call {@link #getRequestQueue(android.content.Context)} in order
 * to obtain a reference to the request queue. Call {@link #addToRequestQueue(android.content.Context,
 * Request)} to easily add a request. If a context is provided, the underlying
 * Application's Context will be used for the request.
 */
public class RequestManager {
    private static RequestManager instance;

    private RequestQueue requestQueue;

    /**
     * Synchronized so concurrent first calls share one instance; getRequestQueue itself is not
     * synchronized.
     */
    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    private RequestManager() {
    }

    public RequestQueue getRequestQueue(Context context) {
        // The queue is created on first use with the application context, so the context of later
        // calls is ignored.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new RxHttpStack());
        }
        return requestQueue;
    }

    public <T>void addToRequestQueue(Context context, Request<T> req) {
        getRequestQueue(context).add(req);
    }
}

package com.teltarel.rxpharmacy.request;

import com.android.volley.Response;

/**
 * Listener that accepts the more specific error data type
 */
public interface ApiErrorListener<T> extends Response.Listener<T> {

    /**
     * Called with the specific error details returned by the server
     */
    void onError(ApiError err);

}

package com.teltarel.rxpharmacy.request;

import com.android.volley.VolleyError;
import com.teltarel.rxpharmacy.analytics.Logger;

/**
 * Passes a request's result to an {@link ApiErrorListener}, turning a failure into an {@link ApiError}
 * and logging it under the request's name.
 */
public class NamedRequestCallback<T> implements RxJsonRequest.Listener<T> {
    private final String name;
    private final ApiErrorListener<T> listener;

    public NamedRequestCallback(String name, ApiErrorListener<T> listener) {
        this.name = name;
        this.listener = listener;
    }

    @Override
    public void onResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Every failure is logged under the request name before the listener sees it as an
        // ApiError. Successes pass straight through without logging.
        ApiError apiError = new ApiError(error);
        Logger.getInstance().warn(name, "Request failed: " + apiError.getMessage());
        listener.onError(apiError);
    }
}

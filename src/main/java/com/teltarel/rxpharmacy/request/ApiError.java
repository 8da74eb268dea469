package com.teltarel.rxpharmacy.request;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * A failed request, with the message the service gave, if any.
 */
public class ApiError {
    private final String message;

    public ApiError(VolleyError error) {
        String message = null;
        try {
            // With no network response, the exception is caught and the message stays null.
            // optString also gives null when the body has no "message".
            message = new JSONObject(new String(error.networkResponse.data, "utf-8")).optString("message", null);
        } catch (Exception e) {
            // No response, or no message in it
        }
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

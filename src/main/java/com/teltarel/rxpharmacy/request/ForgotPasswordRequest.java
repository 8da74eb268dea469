/*
 * Posts the email address to the service's user/password endpoint, authenticated by pharmacy id
 * alone, and counts the request as failed unless the reply's success flag is true.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.teltarel.a1543587138.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to mail a password reset to the email address.
 */
public class ForgotPasswordRequest extends PharmacyRequest<Void> {

    private String email;

    public ForgotPasswordRequest(Context c, String pharmacyId, String email, Listener<Void> listener) {
        super(c, Request.Method.POST, Uri.parse(c.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(c.getString(R.string.rx_api_version)).appendPath("user").appendPath("password")
                .build().toString(), pharmacyId, listener);
        this.email = email;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject body = new JSONObject();
        // A null email leaves the key out, because JSONObject.put drops null values.
        body.put("emailAddress", email);
        return body;
    }

    @Override
    protected Void parseResponse(String response) throws ApiException, JSONException {
        // A reply whose success field is false becomes an ApiException, so an HTTP success on its
        // own is not enough.
        if (!JsonUtils.getRequiredBoolean(new JSONObject(response), "success")) {
            throw new ApiException("Password reset unsuccessful");
        }
        return null;
    }
}

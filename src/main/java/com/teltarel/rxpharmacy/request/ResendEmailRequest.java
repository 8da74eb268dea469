/*
 * Posts to the user/email endpoint for the given account and succeeds only when the JSON reply
 * carries a true success flag.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.PharmacyAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class ResendEmailRequest extends ApiRequest {

    @Override
    protected Object parseResponse(String response) throws ApiException, JSONException {
        return parseResendResponse(response);
    }

    public ResendEmailRequest(Context context, PharmacyAccount account, Listener<Void> listener) {
        super(context, Request.Method.POST, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon().appendPath(context.getString(R.string.rx_api_version)).appendPath("user").appendPath("email").build().toString(), account, listener);
    }

    protected Void parseResendResponse(String response) throws ApiException, JSONException {
        JSONObject json = new JSONObject(response);

        boolean success = JsonUtils.getRequiredBoolean(json, "success");
        // A false flag becomes an ApiException, so the listener's Void result means the server
        // confirmed the request.
        if (!success) {
            throw new ApiException("Resend unsuccessful");
        }

        return null;
    }
}

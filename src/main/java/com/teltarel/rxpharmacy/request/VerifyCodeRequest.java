/*
 * Posts an account's email verification code and turns the reply into success or failure. The
 * constructor fixes the endpoint and keeps the code. getJsonBody wraps the code as the JSON
 * payload, and parseResponse reads the reply text, where an ApiException marks a rejected code and
 * a null result means the code was accepted.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.PharmacyAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the code from the verification email. The caller then links the account to read the new
 * state.
 */
public class VerifyCodeRequest extends ApiRequest {

    private String code;

    public VerifyCodeRequest(Context c, PharmacyAccount user, String code, Listener<Void> listener) {
        // appendPath adds each piece as its own encoded path segment, so base B and version V give
        // B/V/user/email/verify.
        super(c, Request.Method.POST, Uri.parse(c.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(c.getString(R.string.rx_api_version)).appendPath("user").appendPath("email")
                .appendPath("verify").build().toString(), user, listener);
        this.code = code;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject body = new JSONObject();
        body.put("verificationCode", code);
        return body;
    }

    @Override
    protected Object parseResponse(String response) throws ApiException, JSONException {
        // A false success flag becomes an ApiException, and only a true flag reaches the null
        // return.
        if (!JsonUtils.getRequiredBoolean(new JSONObject(response), "success")) {
            throw new ApiException("Verification unsuccessful");
        }
        return null;
    }
}

/*
 * Posts the email and password to UserRequest's base path plus signup, adding the submitted refill
 * id when one is given, and requires a user token in the result.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account, naming the guest refill just submitted (if any), then stores the account.
 */
public class SignUpRequest extends UserRequest {

    /**
     * Null or empty means no guest refill is linked to the new account.
     */
    private String refillId;

    public SignUpRequest(Context c, String pharmacyId, String email, String password, String refillId,
                         NamedRequestCallback<Void> callback) {
        super(c, Request.Method.POST, pharmacyId, email, password, callback);
        this.refillId = refillId;
    }

    @Override
    protected Uri.Builder buildBaseUrl() {
        return super.buildBaseUrl().appendPath("signup");
    }

    @Override
    protected void addFields(JSONObject body) {
        // An empty or null id leaves the field out of the body entirely.
        if (TextUtils.isEmpty(refillId)) return;
        try {
            body.put("submittedRefillIdentifier", refillId);
        } catch (JSONException e) {
            // A non-null key cannot fail
        }
    }

    /**
     * The token is required here, as it is for sign-in.
     */
    @Override
    protected boolean isTokenOptional() {
        return false;
    }
}

/*
 * Posts the email and password to UserRequest's base path plus signin and requires a user token in
 * the result.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;

/**
 * Signs in with an email and password, then stores the account.
 */
public class SignInRequest extends UserRequest {

    public SignInRequest(Context c, String pharmacyId, String email, String password,
                         NamedRequestCallback<Void> callback) {
        super(c, Request.Method.POST, pharmacyId, email, password, callback);
    }

    @Override
    protected Uri.Builder buildBaseUrl() {
        return super.buildBaseUrl().appendPath("signin");
    }

    /**
     * Returns false, so UserRequest treats the token as required for sign-in.
     */
    @Override
    protected boolean isTokenOptional() {
        return false;
    }
}

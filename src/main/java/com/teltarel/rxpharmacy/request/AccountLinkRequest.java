package com.teltarel.rxpharmacy.request;

import android.content.Context;

import com.android.volley.Request;
import com.teltarel.rxpharmacy.model.PharmacyAccount;

/**
 * Reads the signed-in account back from the server and stores it, with its profiles, medications
 * and addresses.
 */
public class AccountLinkRequest extends UserRequest {

    public AccountLinkRequest(Context c, PharmacyAccount user, RxJsonRequest.Listener<Void> callback) {
        // Only the GET method is set here. The URL and parsing come from UserRequest.
        super(c, Request.Method.GET, user, callback);
    }
}

/*
 * Sends an edited profile to the server as an HTTP PUT through the PatientProfileRequest
 * superclass, and the callback gets no value.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;

import com.android.volley.Request;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Profile;

/**
 * Updates an existing profile
 */
public class UpdateProfileRequest extends PatientProfileRequest {

    public UpdateProfileRequest(Context c, PharmacyAccount user, Profile profile, RxJsonRequest.Listener<Void> callback) {
        // The fifth superclass argument is always null for an update.
        super(c, Request.Method.PUT, user, profile, null, callback);
    }
}

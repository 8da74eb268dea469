/*
 * Reads the server's required patientProfileIdentifier from the reply to a profile-adding POST,
 * which also passes an rx number to the base, and stores it on the given profile.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Profile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a new profile
 */
public class CreateProfileRequest extends PatientProfileRequest {


    public CreateProfileRequest(Context c, PharmacyAccount user, Profile profile, String rxNumber, RxJsonRequest.Listener<Void> callback) {
        super(c, Request.Method.POST, user, profile, rxNumber, callback);
    }

    @Override
    protected void parseProfileResponse(String response) throws ApiException, JSONException {
        JSONObject json = new JSONObject(response);
        String profileId = JsonUtils.getRequiredString(json, "patientProfileIdentifier");

        // A present but empty identifier is rejected too, so the profile is never given an empty
        // id.
        if(TextUtils.isEmpty(profileId)) throw new ApiException("Unable to parse profile id");
        profile.setProfileId(profileId);
    }
}

/*
 * Reads the server's required medicationListMedicationIdentifier from the reply to a
 * medication-adding POST and stores it on the medication object passed in, so the caller's own
 * instance carries the new id.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Medication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a new medication to a profile
 */
public class CreateMedicationRequest extends MedicationRequest {

    public CreateMedicationRequest(Context c, PharmacyAccount user, Medication medication, RxJsonRequest.Listener<Void> callback) {
        super(c, Request.Method.POST, user, medication, callback);
    }

    @Override
    protected void parseMedicationResponse(String response) throws ApiException, JSONException {
        JSONObject json = new JSONObject(response);
        String medicationId = JsonUtils.getRequiredString(json, "medicationListMedicationIdentifier");

        // A present but empty identifier is rejected too, so the medication is never given an
        // empty id.
        if(TextUtils.isEmpty(medicationId)) throw new ApiException("Unable to parse medication id");
        medication.setMedicationId(medicationId);
    }
}

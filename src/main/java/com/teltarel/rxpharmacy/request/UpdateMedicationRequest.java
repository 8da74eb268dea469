/*
 * Sends an edited medication to the server as an HTTP PUT. The MedicationRequest superclass
 * receives the method, account, medication and callback, and the callback gets no value.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;

import com.android.volley.Request;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Medication;

/**
 * Updates an existing medication
 */
public class UpdateMedicationRequest extends MedicationRequest {

    public UpdateMedicationRequest(Context c, PharmacyAccount user, Medication medication, RxJsonRequest.Listener<Void> callback) {
        super(c, Request.Method.PUT, user, medication, callback);
    }
}

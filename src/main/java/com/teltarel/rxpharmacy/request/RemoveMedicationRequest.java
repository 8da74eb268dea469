/*
 * Deletes a medication on the server with a DELETE to the versioned user/medication path, sending
 * the medication and profile identifiers in a JSON body. Once the reply is parsed, the same
 * medication is removed from the local database by its id and data loaders are notified. The
 * reply's content is never read.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Medication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes a medication from a profile
 */
public class RemoveMedicationRequest extends ApiRequest {

    /**
     * May be null; then no body is built and the parse step changes nothing locally.
     */
    private Medication medication;

    public RemoveMedicationRequest(Context c, PharmacyAccount user, Medication medication, RxJsonRequest.Listener<Void> callback) {
        super(c,
                Request.Method.DELETE,
                Uri.parse(c.getString(R.string.rx_webservice_url))
                        .buildUpon()
                        .appendPath(c.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("medication")
                        .build().toString(),
                user,
                callback);
        this.medication = medication;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        if(medication == null) return null;

        JSONObject body = new JSONObject();
        String medicationId = medication.getMedicationId();
        // Each identifier is put only when non-empty, so a medication with neither yields an empty
        // JSON object rather than null.
        if(!TextUtils.isEmpty(medicationId)) {
            body.put("medicationListMedicationIdentifier", medicationId);
        }
        String profileId = medication.getProfileId();
        if(!TextUtils.isEmpty(profileId)) {
            body.put("patientProfileIdentifier", profileId);
        }

        return body;
    }

    @Override
    protected Object parseResponse(String response) {
        return parseDeleteResponse(response);
    }

    protected Void parseDeleteResponse(String response)  {

        //The response carries no data. Just delete it locally
        if(medication == null) return null;

        RxDatabaseHelper dbHelper = RxDatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Local deletion waits for the parse step, so the stored row stays until the server's
        // reply is handled.
        RecordDao.deleteMedication(db, medication.getMedicationId());

        RxDataLoader.notifyRxDataChanged(context);
        // Null because the listener is typed Void.
        return null;
    }
}

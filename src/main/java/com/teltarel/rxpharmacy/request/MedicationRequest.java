/*
 * Sends a medication's ids, Rx number and name as JSON to the service's user/medication endpoint,
 * with the method a subclass chooses. A successful reply goes through the subclass hook into the
 * medication, which is then saved locally, and data loaders are told to refresh.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.net.Uri;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Medication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a medication to the server, then stores it locally.
 */
public abstract class MedicationRequest extends ApiRequest {

    protected Medication medication;

    public MedicationRequest(Context c, int method, PharmacyAccount user, Medication medication,
                             RxJsonRequest.Listener<Void> callback) {
        // The path is the service base, the API version, then user/medication, so every subclass
        // shares it and differs only in its method.
        super(c, method, Uri.parse(c.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(c.getString(R.string.rx_api_version)).appendPath("user").appendPath("medication")
                .build().toString(), user, callback);
        this.medication = medication;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject body = new JSONObject();
        // Fields that are null are left out of the body, since JSONObject.put removes the key for
        // a null value.
        body.put("medicationListMedicationIdentifier", medication.getMedicationId());
        body.put("patientProfileIdentifier", medication.getProfileId());
        body.put("rxNumber", medication.getRxNumber());
        body.put("rxName", medication.getRxName());
        return body;
    }

    @Override
    protected Object parseResponse(String response) throws ApiException, JSONException {
        // The hook runs before the save so that values it reads are stored; if it throws, nothing
        // is saved and no refresh is signalled.
        parseMedicationResponse(response);
        RecordDao.saveMedication(RxDatabaseHelper.getInstance(context).getWritableDatabase(), medication);
        RxDataLoader.notifyRxDataChanged(context);
        return null;
    }

    /**
     * Reads what the service returned into the medication before it is stored
     */
    protected void parseMedicationResponse(String response) throws ApiException, JSONException {
    }
}

/*
 * Sends a patient profile to the service's user/profile endpoint, with the method a subclass
 * chooses, optionally with an Rx number. The body nests the patient's details under "patient" and
 * keeps the profile id and Rx number at the top level. After a successful reply the subclass hook
 * reads the response into the profile, which is then saved locally, and data loaders are told to
 * refresh.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.net.Uri;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Profile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a profile to the server, then stores it locally.
 */
public abstract class PatientProfileRequest extends ApiRequest {

    protected Profile profile;
    /**
     * Sent at the top level of the body, beside the nested patient object; null leaves the key
     * out.
     */
    private String rxNumber;

    /**
     * @param rxNumber optional Rx number that seeds the profile's medications
     */
    public PatientProfileRequest(Context c, int method, PharmacyAccount user, Profile profile, String rxNumber,
                                 RxJsonRequest.Listener<Void> callback) {
        // Same base URL pattern as the other record requests, ending in user/profile.
        super(c, method, Uri.parse(c.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(c.getString(R.string.rx_api_version)).appendPath("user").appendPath("profile")
                .build().toString(), user, callback);
        this.profile = profile;
        this.rxNumber = rxNumber;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // Any patient field that is null is left out, because JSONObject.put removes the key for a
        // null value.
        JSONObject patient = new JSONObject();
        patient.put("firstName", profile.getFirstName());
        patient.put("lastName", profile.getLastName());
        patient.put("dateOfBirth", profile.getDateOfBirth());
        patient.put("defaultDeliveryType", profile.getDefaultDeliveryType());
        patient.put("defaultLocationIdentifier", profile.getDefaultLocationId());
        patient.put("defaultAddressIdentifier", profile.getDefaultAddressId());

        JSONObject body = new JSONObject();
        body.put("patientProfileIdentifier", profile.getProfileId());
        body.put("patient", patient);
        body.put("rxNumber", rxNumber);
        return body;
    }

    @Override
    protected Object parseResponse(String response) throws ApiException, JSONException {
        // The hook runs before the save so that the values it reads reach the stored row; if it
        // throws, nothing is stored.
        parseProfileResponse(response);
        RecordDao.saveProfile(RxDatabaseHelper.getInstance(context).getWritableDatabase(), profile);
        RxDataLoader.notifyRxDataChanged(context);
        return null;
    }

    /**
     * Reads what the service returned into the profile before it is stored
     */
    protected void parseProfileResponse(String response) throws ApiException, JSONException {
    }
}

/*
 * Posts this device's registration with a pharmacy, naming the pharmacy, a phone number and
 * whether it came from a branch link, to the service's registration endpoint. The request is
 * authenticated by that pharmacy's id, and it fails unless the reply's success flag is true.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.PharmacyRegistration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this device with the pharmacy.
 */
public class PharmacyRegistrationRequest extends PharmacyRequest<Void> {

    private PharmacyRegistration item;

    public PharmacyRegistrationRequest(Context c, PharmacyRegistration item, Listener<Void> listener) {
        // The item's pharmacy id both authenticates the request and goes in the body; a null item
        // fails in this call before any request exists.
        super(c, Request.Method.POST, Uri.parse(c.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(c.getString(R.string.rx_api_version)).appendPath("registration")
                .build().toString(), item.getPharmacyId(), listener);
        this.item = item;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject body = new JSONObject();
        body.put("pharmacyId", item.getPharmacyId());
        body.put("pharmacyName", item.getPharmacyName());
        body.put("phone", item.getPhone());
        body.put("fromBranchLink", item.isFromBranchLink());
        return body;
    }

    @Override
    protected Void parseResponse(String response) throws ApiException, JSONException {
        // A false success field becomes an ApiException even when the HTTP call itself succeeded.
        if (!JsonUtils.getRequiredBoolean(new JSONObject(response), "success")) {
            throw new ApiException("Registration unsuccessful");
        }
        return null;
    }
}

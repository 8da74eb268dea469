/*
 * Reads the server's required addressIdentifier from the reply to an address-adding POST and
 * stores it on the address object passed in, so the caller's own instance carries the new id.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.PharmacyAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a new address
 */
public class CreateAddressRequest extends AddressRequest {

    public CreateAddressRequest(Context c, PharmacyAccount user, Address address, RxJsonRequest.Listener<Void> callback) {
        super(c, Request.Method.POST, user, address, callback);
    }

    @Override
    protected void parseAddressResponse(String response) throws ApiException, JSONException {
        JSONObject json = new JSONObject(response);
        String addressId = JsonUtils.getRequiredString(json, "addressIdentifier");

        // A present but empty identifier is rejected too, so the address is never given an empty
        // id.
        if(TextUtils.isEmpty(addressId)) throw new ApiException("Unable to parse address id");
        address.setAddressId(addressId);
    }
}

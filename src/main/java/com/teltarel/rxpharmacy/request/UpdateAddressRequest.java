/*
 * Sends an edited address to the server as an HTTP PUT. The AddressRequest superclass receives the
 * method, account, address and callback, and the callback gets no value.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;

import com.android.volley.Request;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.PharmacyAccount;

/**
 * Updates an existing address
 */
public class UpdateAddressRequest extends AddressRequest {

    public UpdateAddressRequest(Context c, PharmacyAccount user, Address address, RxJsonRequest.Listener<Void> callback) {
        super(c, Request.Method.PUT, user, address, callback);
    }
}

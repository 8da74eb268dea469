/*
 * Sends an address's fields as JSON to the service's user/address endpoint, with the HTTP method a
 * subclass chooses. After a successful reply the subclass hook reads the response into the
 * address, which is then saved to the local database, and data loaders are told to refresh.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.net.Uri;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.PharmacyAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an address to the server, then stores it locally.
 */
public abstract class AddressRequest extends ApiRequest {

    protected Address address;

    public AddressRequest(Context c, int method, PharmacyAccount user, Address address,
                          RxJsonRequest.Listener<Void> callback) {
        // The URL is the configured service base plus the API version plus user/address, so every
        // subclass hits the same path and differs only in its method.
        super(c, method, Uri.parse(c.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(c.getString(R.string.rx_api_version)).appendPath("user").appendPath("address")
                .build().toString(), user, callback);
        this.address = address;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject body = new JSONObject();
        // A field whose getter returns null is left out of the body, since JSONObject.put removes
        // the key for a null value.
        body.put("addressIdentifier", address.getAddressId());
        body.put("addressName", address.getAddressName());
        body.put("address1", address.getAddressLine1());
        body.put("address2", address.getAddressLine2());
        body.put("city", address.getCity());
        body.put("state", address.getState());
        body.put("postalCode", address.getZipCode());
        return body;
    }

    @Override
    protected Object parseResponse(String response) throws ApiException, JSONException {
        // The hook runs first so that the values it reads end up in the stored row; if it throws,
        // nothing is saved and loaders are not notified. Null is returned to suit the Void
        // listener.
        parseAddressResponse(response);
        RecordDao.saveAddress(RxDatabaseHelper.getInstance(context).getWritableDatabase(), address);
        RxDataLoader.notifyRxDataChanged(context);
        return null;
    }

    /**
     * Reads what the service returned into the address before it is stored
     */
    protected void parseAddressResponse(String response) throws ApiException, JSONException {
    }
}

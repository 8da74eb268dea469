/*
 * Sends the user's acceptance of a consent document as a POST to the webservice's versioned
 * user/consent/hipaa path, with the consent identifier and an accept flag in the JSON body. When
 * the reply's required "result" flag is true, the account's prompt-consent flag is cleared, the
 * account is saved back to the local database and data loaders are told to reload. A false flag
 * raises ApiException before any of that happens, so local state is left untouched.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.volley.Request;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.PharmacyAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptHipaaRequest extends ApiRequest {

    /**
     * Identifier the server issued for the consent being accepted; it is sent back unchanged as
     * userConsentIdentifier.
     */
    private String consentIdentifier;

    public AcceptHipaaRequest(Context c, PharmacyAccount user, String consentIdentifier, RxJsonRequest.Listener<Void> callback) {
        super(c,
                Request.Method.POST,
                Uri.parse(c.getString(R.string.rx_webservice_url))
                        .buildUpon()
                        .appendPath(c.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("consent")
                        .appendPath("hipaa")
                        .build()
                        .toString(),
                user, callback);

        this.consentIdentifier = consentIdentifier;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject body = new JSONObject();
        body.put("userConsentIdentifier", consentIdentifier);
        // The flag is always true here; this request has no way to decline.
        body.put("accept", true);
        return body;
    }

    @Override
    protected Object parseResponse(String response) throws ApiException, JSONException {
        return parseAcceptResponse(response);
    }

    protected Void parseAcceptResponse(String response) throws ApiException, JSONException {
        JSONObject json = new JSONObject(response);

        //Make sure it was a success
        boolean success = JsonUtils.getRequiredBoolean(json, "result");
        if(!success) throw new ApiException("Accept Hippa unsuccessful");

        user.setPromptHipaaConsent(false);

        //There is no extra data in this response. Resave the account.
        RxDatabaseHelper dbHelper = RxDatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        RecordDao.saveAccount(db, user);

        RxDataLoader.notifyRxDataChanged(context);
        // Returns null because the listener is typed Void; completion itself is the signal.
        return null;
    }
}

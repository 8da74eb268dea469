/*
 * Fetches the current consent document with a GET on the same user/consent/hipaa path that
 * AcceptHipaaRequest posts to, and turns the reply into a HipaaConsentInfo. The identifier read
 * here is the value AcceptHipaaRequest later sends back.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.HipaaConsentInfo;
import com.teltarel.rxpharmacy.model.PharmacyAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class HipaaConsentRequest extends ApiRequest {

    public HipaaConsentRequest(Context c, PharmacyAccount user, RxJsonRequest.Listener<HipaaConsentInfo> callback) {
        super(c,
                Request.Method.GET,
                Uri.parse(c.getString(R.string.rx_webservice_url))
                        .buildUpon()
                        .appendPath(c.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("consent")
                        .appendPath("hipaa")
                        .build()
                        .toString(),
                user, callback);
    }

    @Override
    protected Object parseResponse(String response) throws JSONException {
        return parseConsentResponse(response);
    }

    protected HipaaConsentInfo parseConsentResponse(String response) throws JSONException {
        JSONObject top = new JSONObject(response);
        // The identifier sits at the top level while title and HTML text are nested under
        // consentData; a missing consentData object surfaces as JSONException, and this parser
        // never throws ApiException itself.
        JSONObject consentData = top.getJSONObject("consentData");
        String identifier = JsonUtils.getRequiredString(top, "userConsentIdentifier");
        String title = JsonUtils.getRequiredString(consentData, "title");
        String text = JsonUtils.getRequiredString(consentData, "htmlText");
        return new HipaaConsentInfo(identifier, title, text);
    }
}

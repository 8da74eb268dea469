/*
 * Sends one log message to the web service's "log" endpoint as a JSON POST and checks the reply
 * for a success flag. The constructor only stores the level and message. The base class builds the
 * body from getJsonBody when it needs it, and it hands the reply text to parseResponse.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logging request
 */
public class LogRequest extends RxJsonRequest<Void> {
    /**
     * This raw number is turned into a level name only when the body is built; for example, 2
     * becomes "Error".
     */
    private int level;
    private String message;

    public LogRequest(Context context, int level, String message, Listener listener) {
        // A POST, so this request always carries the JSON body below.
        super(context, Request.Method.POST,
                Uri.parse(context.getString(R.string.rx_webservice_url))
                        .buildUpon().appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("log").build().toString(), listener);
        this.level = level;
        this.message = message;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject jObj = new JSONObject();

        String logLevel;
        // Unknown levels are sent as debug
        switch (level) {
            case 0:
                logLevel = "Info";
                break;
            case 1:
                logLevel = "Warn";
                break;
            case 2:
                logLevel = "Error";
                break;
            case 3:
                logLevel = "Critical";
                break;
            default:
                logLevel = "Debug";
                break;
        }
        jObj.put("logLevel", logLevel);
        jObj.put("message", message);
        jObj.put("buildFlavor", "dynamic");
        jObj.put("buildType", "release");
        jObj.put("appName", appContext.getString(R.string.app_name));
        jObj.put("appPackageName", "com.teltarel.a1543587138");

        // The pharmacy id and name come from the Logger singleton and are added only when
        // non-empty, so the keys are absent when no pharmacy is known.
        String pharmacyId = Logger.getInstance().getPharmacyId();
        String pharmacyName = Logger.getInstance().getPharmacyName();
        if (!TextUtils.isEmpty(pharmacyId)) {
            jObj.put("pharmacyId", pharmacyId);
        }
        if (!TextUtils.isEmpty(pharmacyName)) {
            jObj.put("pharmacyName", pharmacyName);
        }

        return jObj;
    }

    @Override
    protected Void parseResponse(String response) throws ApiException, JSONException {
        return parseLogResponse(response);
    }

    protected Void parseLogResponse(String response) throws ApiException, JSONException {
        JSONObject result = new JSONObject(response);
        // A missing or null "success" value throws a JSONException, which the base class reports
        // as a ParseError. A false value throws an ApiException, which the base class turns into a
        // VolleyError that carries the network response.
        if (!JsonUtils.getRequiredBoolean(result, "success")) {
            throw new ApiException("Logging unsuccessful");
        }
        // The result type is Void, so on success the listener receives null.
        return null;
    }
}

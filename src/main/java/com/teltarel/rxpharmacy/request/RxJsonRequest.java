package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Logger;
import com.teltarel.rxpharmacy.common.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Generic JSON-based request.</p>
 * <p>
 * Subclasses need to implement parseResponse.
 */
public abstract class RxJsonRequest<T> extends Request<T> {
    protected Context appContext;

    /**
     * Token used for the duration of a cached response.
     */
    private final ExpiringToken cacheLifetime;

    /**
     * Json body that takes precedence over {@link #getJsonBody()} and {@link #getJsonArrayBody()}.
     */
    private byte[] cachedBody;

    /**
     * Callback that receives parsed responses.
     */
    private final Response.Listener<T> listener;

    public interface Listener<T> extends Response.ErrorListener, Response.Listener<T> {
    }

    /**
     * Creates a new JSON-based request.
     *
     * @param method GET or POST
     * @param url    URL of the request
     */
    public RxJsonRequest(Context context, int method, String url, Listener<T> listener) {
        super(method, url, listener);
        appContext = context.getApplicationContext();
        this.listener = listener;
        // The cache token exists only when a subclass enables caching; it is built here in the
        // base constructor, so isCacheEnabled must not depend on fields the subclass sets after
        // super returns.
        this.cacheLifetime = isCacheEnabled() ? ExpiringToken.create(5) : null;
        // Set a longer timeout for all requests.
        setRetryPolicy(new DefaultRetryPolicy(100000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );
    }

    protected boolean isCacheEnabled() {
        return false;
    }

    protected String getAuthToken() {
        return null;
    }

    /**
     * See {@link #getJsonBody()}
     */
    protected JSONArray getJsonArrayBody() throws JSONException {
        return null;
    }

    /**
     * Returns the JSON object to be used as the request body.
     */
    protected JSONObject getJsonBody() throws JSONException {
        return null;
    }

    @Override
    public byte[] getBody() {
        // The body is built once and reused, so getJsonBody and getJsonArrayBody are called at
        // most once per request after a non-null result; later field changes are not reflected.
        if (cachedBody != null) {
            return cachedBody;
        }
        try {
            String body = null;
            JSONObject jsonBody = getJsonBody();
            JSONArray jsonArrayBody = getJsonArrayBody();
            // When both bodies are supplied, the object body wins and the array body is ignored.
            if (jsonBody != null) {
                body = jsonBody.toString();
            } else if (jsonArrayBody != null) {
                body = jsonArrayBody.toString();
            }
            // No body at all returns null, and nothing is cached, so the getters are asked again
            // on the next call.
            if (body == null) {
                return null;
            }
            cachedBody = body.getBytes("utf-8");
            return cachedBody;
        } catch (JSONException |
                UnsupportedEncodingException e) {
            // A body that fails to build is sent as no body rather than failing the request.
            Logger.getInstance().wtf("JsonRequest", "Unable to build body");
            return null;
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    /**
     * Parse the JSON Response.
     */
    protected abstract T parseResponse(String response) throws ApiException, JSONException;

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);

            // A local lifetime is applied only when caching is on and the server gave a
            // non-positive value in this field; a server-supplied value is kept.
            if (cacheLifetime != null && cacheEntry != null && cacheEntry.ttl <= 0) {
                // Apply the local cache lifetime when the response has none.
                cacheEntry.etag = cacheLifetime.getToken();
                cacheEntry.softTtl = cacheLifetime.getRefreshAt();
                cacheEntry.ttl = cacheLifetime.getExpiresAt();
            }

            // The cache entry is passed through even when caching is off, so server cache headers
            // still apply.
            return Response.success(parseResponse(jsonString), cacheEntry);
        } catch (UnsupportedEncodingException | JSONException e) {
            Logger.getInstance().error("JsonRequest", "Unable to parse response for : " + getUrl() + " error: " + e.getMessage());
            return Response.error(new ParseError(e));
        } catch (ApiException e) {
            return Response.error(new VolleyError(response));
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        String appToken = "AppToken=" + appContext.getString(R.string.default_app_token);
        String authToken = getAuthToken();
        // The app token is always sent; a user token, when present, is appended after a comma in
        // the same header.
        if (TextUtils.isEmpty(authToken)) {
            headers.put("Authorization", appToken);
        } else {
            headers.put("Authorization", appToken + "," + authToken);
        }

        // Add in any default client data here
        String clientData = "VersionName=2.0.4" +
                ",BuildNumber=20181211" +
                ",DeviceId=" + DeviceInfo.getInstance().getDeviceId() +
                ",OsName=Android" +
                ",OsVersion=" + Build.VERSION.SDK_INT;
        headers.put("ClientData", clientData);
        headers.put("Accept", "application/json");
        // Calling getBody() here builds and caches the body, so the Content-Type header appears only for
        // requests that have one.
        if (getBody() != null) {
            headers.put("Content-Type", "application/json");
        }
        return headers;
    }
}

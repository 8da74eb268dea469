package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.model.PharmacyAccount;

/**
 * Base for requests made on behalf of a user: the auth token names the pharmacy and, when there
 * is an account, the user token.
 */
public abstract class ApiRequest extends RxJsonRequest {
    protected Context context;
    protected PharmacyAccount user;
    protected String pharmacyId;

    public ApiRequest(Context context, int method, String url, PharmacyAccount user, Listener<?> listener) {
        this(context, method, url, user != null ? user.getPharmacyId() : null, listener);
        // The user is set after delegating, so getAuthToken can add the user token. The String
        // constructor leaves user null.
        this.user = user;
    }

    public ApiRequest(Context context, int method, String url, String pharmacyId, Listener<?> listener) {
        super(context, method, url, listener);
        this.context = appContext;
        this.pharmacyId = pharmacyId;
    }

    @Override
    protected String getAuthToken() {
        // Example: pharmacy "p1" with user token "t1" gives "PharmacyId=p1,UserToken=t1". An empty
        // token adds nothing.
        String token = "PharmacyId=" + pharmacyId;
        if (user != null && !TextUtils.isEmpty(user.getUserToken())) {
            token += ",UserToken=" + user.getUserToken();
        }
        return token;
    }
}

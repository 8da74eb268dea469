/*
 * Base for requests scoped to one pharmacy: it keeps the id and sends it as the auth token
 * "PharmacyId=<id>", or sends no token when the id is null or empty.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.text.TextUtils;

public abstract class PharmacyRequest<T> extends RxJsonRequest<T> {
    protected String pharmacyId;

    public PharmacyRequest(Context context, int method, String url, String pharmacyId, Listener<T> listener) {
        super(context, method, url, listener);
        this.pharmacyId = pharmacyId;
    }

    @Override
    protected String getAuthToken() {
        if (TextUtils.isEmpty(pharmacyId))
            return null;
        return "PharmacyId=" + pharmacyId;
    }
}

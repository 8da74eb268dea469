/*
 * Links a pharmacy id to a coupon URL, read from a Cursor by PharmacyId and CouponUrl and written
 * back under the same keys.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.teltarel.rxpharmacy.db.CursorHelper;

public class Coupon {

    private String pharmacyId;
    private String couponUrl;

    /**
     * couponUrl stays null until setCouponUrl is called.
     */
    public Coupon(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public Coupon(Cursor result) {
        pharmacyId = CursorHelper.getString(result,"PharmacyId");
        couponUrl = CursorHelper.getString(result,"CouponUrl");
    }

    public String getPharmacyId() {
        return pharmacyId;
    }

    public String getCouponUrl() {
        return couponUrl;
    }

    public void setCouponUrl(String couponUrl) {
        this.couponUrl = couponUrl;
    }

    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();

        result.put("PharmacyId", pharmacyId);
        // The URL goes through CursorHelper.putString while PharmacyId is put directly.
        CursorHelper.putString(result,"CouponUrl", couponUrl);

        return result;
    }

}

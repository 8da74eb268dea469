package com.teltarel.rxpharmacy.model;

/**
 * Holds one profile, typed as Coupon.
 */
public class CouponHolder {

    private Coupon profile;

    public Coupon getProfile() {
        return profile;
    }

    public void setProfile(Coupon profile) {
        this.profile = profile;
    }
}

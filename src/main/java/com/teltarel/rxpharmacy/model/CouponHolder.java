package com.teltarel.rxpharmacy.model;

/**
 * Holds the stored pharmacy's coupon properties, or null.
 */
public class CouponHolder {

    private Coupon coupon;

    public Coupon getCoupon() {
        return coupon;
    }

    public void setCoupon(Coupon coupon) {
        // Accepts null, which clears the coupon.
        this.coupon = coupon;
    }
}

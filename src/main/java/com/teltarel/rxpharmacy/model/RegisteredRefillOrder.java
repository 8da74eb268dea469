package com.teltarel.rxpharmacy.model;

/**
 * A RefillOrder that wraps one PharmacyAccount.
 */
public class RegisteredRefillOrder extends RefillOrder {

    private PharmacyAccount item;

    public RegisteredRefillOrder(PharmacyAccount item) {
        this.item = item;
    }

    public PharmacyAccount getItem() {
        return item;
    }

}

package com.teltarel.rxpharmacy.model;

/**
 * A signed-in refill order: the account it is placed for; the rest comes from RefillOrder.
 */
public class RegisteredRefillOrder extends RefillOrder {

    private PharmacyAccount account;

    /**
     * The account is set only here; there is no setter.
     */
    public RegisteredRefillOrder(PharmacyAccount account) {
        this.account = account;
    }

    public PharmacyAccount getAccount() {
        return account;
    }

}

package com.teltarel.rxpharmacy.model;

/**
 * A guest refill order: the pharmacy id and the contact email; the rest comes from RefillOrder.
 */
public class GuestRefillOrder extends RefillOrder {

    /**
     * Neither field is checked by isComplete, so a guest order counts as complete without a
     * pharmacy id or an email.
     */
    private String pharmacyId;
    private String email;

    public String getPharmacyId() {
        return pharmacyId;
    }

    public void setPharmacyId(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}

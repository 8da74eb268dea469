/*
 * Carries the pharmacy id, name and phone plus a branch-link flag through plain getters and
 * setters that store each value as given, with no checks; the three strings stay null until their
 * setters run.
 */
package com.teltarel.rxpharmacy.model;

/**
 * The pharmacy registration sent to the server; fromBranchLink starts false until
 * setFromBranchLink is called.
 */
public class PharmacyRegistration {

    private String pharmacyId;
    private String pharmacyName;
    private String phone;
    /**
     * Being a primitive, this flag can never be null, unlike the three strings.
     */
    private boolean fromBranchLink;

    public String getPharmacyId() {
        return pharmacyId;
    }

    public void setPharmacyId(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public String getPharmacyName() {
        return pharmacyName;
    }

    public void setPharmacyName(String pharmacyName) {
        this.pharmacyName = pharmacyName;
    }


    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }


    public boolean isFromBranchLink() {
        return fromBranchLink;
    }

    public void setFromBranchLink(boolean fromBranchLink) {
        this.fromBranchLink = fromBranchLink;
    }
}

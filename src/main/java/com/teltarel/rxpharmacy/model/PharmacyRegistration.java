package com.teltarel.rxpharmacy.model;

/**
 * Plain holder for one notice; fromBranchLink starts false until setFromBranchLink is called.
 */
public class PharmacyRegistration {

    private String title;
    private String body;
    private String link;
    private boolean read;

    public String getPharmacyId() {
        return title;
    }

    public void setPharmacyId(String title) {
        this.title = title;
    }

    public String getPharmacyName() {
        return body;
    }

    public void setPharmacyName(String body) {
        this.body = body;
    }


    public String getPhone() {
        return link;
    }

    public void setPhone(String link) {
        this.link = link;
    }


    public boolean isFromBranchLink() {
        return read;
    }

    public void setFromBranchLink(boolean read) {
        this.read = read;
    }
}

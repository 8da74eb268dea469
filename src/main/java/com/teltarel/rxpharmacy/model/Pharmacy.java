/*
 * Models a pharmacy's branding, terms acceptance and update state as a database row. The Cursor
 * constructor reads every column, but toContentValues writes only the id, name, colors, logo,
 * default location and, conditionally, terms acceptance; ForceUpdate and LastUpdatedMillis are
 * read but never written here. isStale compares the stored update time against the current clock.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.teltarel.rxpharmacy.db.CursorHelper;

public class Pharmacy {

    private String pharmacyId;
    private String pharmacyName;

    /**
     * Colors are wrapper Integers, so a missing value can be held as null.
     */
    private Integer primaryColor;
    private Integer secondaryColor;
    private Integer focusColor;
    private Integer titleColor;

    private String logoUrl;
    private boolean acceptedTermsOfService;
    private boolean forceUpdate;
    private long lastUpdatedMillis;

    private String defaultLocationId;

    /**
     * Becomes true only through setAcceptedTermsOfService; it gates whether toContentValues
     * includes AcceptedTermsOfService, and instances read from a Cursor start with it false.
     */
    private boolean termsAcceptedSet = false;

    public Pharmacy() {
    }

    public Pharmacy(Cursor result) {
        pharmacyId = CursorHelper.getString(result,"PharmacyId");
        pharmacyName = CursorHelper.getString(result,"PharmacyName");

        defaultLocationId = CursorHelper.getString(result,"DefaultLocationId");

        primaryColor = CursorHelper.getInteger(result,"PrimaryColor");
        secondaryColor = CursorHelper.getInteger(result,"SecondaryColor");
        focusColor = CursorHelper.getInteger(result,"FocusColor");
        titleColor = CursorHelper.getInteger(result,"TitleColor");

        logoUrl = CursorHelper.getString(result,"LogoUrl");
        acceptedTermsOfService = CursorHelper.getBoolean(result,"AcceptedTermsOfService");
        forceUpdate = CursorHelper.getBoolean(result,"ForceUpdate");
        lastUpdatedMillis = CursorHelper.getLong(result,"LastUpdatedMillis");
    }

    public Pharmacy(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public String getPharmacyId() {
        return pharmacyId;
    }

    public void setPharmacyId(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public String getDefaultLocationId() {
        return defaultLocationId;
    }

    public void setDefaultLocationId(String defaultLocationId) {
        this.defaultLocationId = defaultLocationId;
    }

    public String getPharmacyName() {
        return pharmacyName;
    }

    public void setPharmacyName(String pharmacyName) {
        this.pharmacyName = pharmacyName;
    }

    public Integer getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(Integer primaryColor) {
        this.primaryColor = primaryColor;
    }

    public void setSecondaryColor(Integer secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public void setFocusColor(Integer focusColor) {
        this.focusColor = focusColor;
    }

    public Integer getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(Integer titleColor) {
        this.titleColor = titleColor;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public boolean hasAgreedToTerms() {
        return acceptedTermsOfService;
    }

    /**
     * Also marks the value as set, so the next toContentValues call includes it, even when the
     * value passed is false.
     */
    public void setAcceptedTermsOfService(boolean acceptedTermsOfService) {
        this.acceptedTermsOfService = acceptedTermsOfService;
        this.termsAcceptedSet = true;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public boolean isStale() {
        long currentMillis = System.currentTimeMillis();
        // The threshold is 1000 × 60 × 60 = 3,600,000 ms, one hour. The comparison is strict, so
        // data exactly one hour old is not stale; a never-set lastUpdatedMillis of 0 is always
        // stale, and a time ahead of the clock gives a negative difference and is not stale.
        return (currentMillis - lastUpdatedMillis) > 1000L * 60L * 60L;
    }

    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();

        result.put("PharmacyId", pharmacyId);
        CursorHelper.putString(result,"PharmacyName", pharmacyName);
        CursorHelper.putInteger(result, "PrimaryColor", primaryColor);
        CursorHelper.putInteger(result,"SecondaryColor", secondaryColor);
        CursorHelper.putInteger(result,"FocusColor", focusColor);
        CursorHelper.putInteger(result, "TitleColor", titleColor);
        CursorHelper.putString(result, "LogoUrl", logoUrl);
        CursorHelper.putString(result, "DefaultLocationId", defaultLocationId);

        // Without a prior setter call the key is left out entirely, so the values carry no terms
        // value rather than a default false.
        if (termsAcceptedSet) {
            result.put("AcceptedTermsOfService", acceptedTermsOfService);
        }

        return result;
    }

}

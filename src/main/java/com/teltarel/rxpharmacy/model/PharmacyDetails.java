/*
 * Groups the data loaded for one pharmacy as plain settable fields, all null until set.
 * Per-location extra properties live in a map keyed by location id rather than on each location.
 */
package com.teltarel.rxpharmacy.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Details for one pharmacy: its config, guest refill order, primary location and all locations.
 */
public class PharmacyDetails {

    private Pharmacy config;
    private GuestRefillOrder order;
    private PharmacyLocation primaryLocation;
    private ArrayList<PharmacyLocation> locations;
    /**
     * Keyed by location id and read only through getLocationProperties.
     */
    private HashMap<String, LocationProperties> locationProperties;

    public GuestRefillOrder getOrder() {
        return order;
    }

    public void setOrder(GuestRefillOrder order) {
        this.order = order;
    }

    public Pharmacy getConfig() {
        return config;
    }

    public void setConfig(Pharmacy config) {
        this.config = config;
    }

    public PharmacyLocation getPrimaryLocation() {
        return primaryLocation;
    }

    public void setPrimaryLocation(PharmacyLocation primaryLocation) {
        this.primaryLocation = primaryLocation;
    }

    public ArrayList<PharmacyLocation> getLocations() {
        return locations;
    }

    public void setLocations(ArrayList<PharmacyLocation> locations) {
        this.locations = locations;
    }

    /**
     * Returns null instead of throwing when the map was never set or the id is null or empty. It
     * also returns null when no entry exists for that id.
     */
    public LocationProperties getLocationProperties(String locationId) {
        return (locationProperties == null || TextUtils.isEmpty(locationId)) ? null : locationProperties.get(locationId);
    }

    public void setLocationProperties(HashMap<String, LocationProperties> locationProperties) {
        this.locationProperties = locationProperties;
    }
}

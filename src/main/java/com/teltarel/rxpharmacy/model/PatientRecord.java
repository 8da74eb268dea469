package com.teltarel.rxpharmacy.model;

import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Everything stored for the app: pharmacy, locations, features, promotion, account, profiles,
 * medications, addresses and reminders; every field may be null until its setter runs, and getters
 * hand back the stored references as they are.
 */
public class PatientRecord {


    private Pharmacy pharmacy;

    private Promotion promotion;

    private HashMap<String, LocationProperties> locationProperties;
    private HashMap<String, ArrayList<Medication>> medicationsByProfile;

    private PharmacyLocation defaultLocation;

    private ArrayList<Feature> features;
    private ArrayList<Feature> promotedFeatures;

    private ArrayList<PharmacyLocation> locations;
    private PharmacyAccount account;

    private ArrayList<Profile> profiles;
    private ArrayList<Medication> allItems;
    private ArrayList<Address> addresses;
    private ArrayList<Reminder> reminders;


    public Pharmacy getPharmacy() {
        return pharmacy;
    }

    public void setPharmacy(Pharmacy pharmacy) {
        this.pharmacy = pharmacy;
    }



    public PharmacyLocation getDefaultLocation() {
        return defaultLocation;
    }

    public void setDefaultLocation(PharmacyLocation defaultLocation) {
        this.defaultLocation = defaultLocation;
    }

    public ArrayList<Feature> getFeatures() {
        return features;
    }

    public void setFeatures(ArrayList<Feature> features) {
        this.features = features;
    }

    public ArrayList<Feature> getPromotedFeatures() { return promotedFeatures; }

    public void setPromotedFeatures(ArrayList<Feature> promotedFeatures) { this.promotedFeatures = promotedFeatures; }

    public Promotion getPromotion() {
        return promotion;
    }

    public void setPromotion(Promotion promotion) {
        this.promotion = promotion;
    }

    public ArrayList<PharmacyLocation> getLocations() {
        return locations;
    }

    public void setLocations(ArrayList<PharmacyLocation> locations) {
        this.locations = locations;
    }



    /**
     * Returns null when no map was set, when the location id is null or empty, or when the location
     * id has no entry.
     */
    public LocationProperties getLocationDetails(String locationId) {
        if (locationProperties == null || TextUtils.isEmpty(locationId)) {
            return null;
        }
        return locationProperties.get(locationId);
    }

    public void setLocationProperties(HashMap<String, LocationProperties> locationProperties) {
        this.locationProperties = locationProperties;
    }

    public PharmacyAccount getAccount() {
        return account;
    }

    public void setAccount(PharmacyAccount account) {
        this.account = account;
    }

    public ArrayList<Profile> getProfiles() {
        return profiles;
    }

    public void setProfiles(ArrayList<Profile> profiles) {
        this.profiles = profiles;
    }

    public ArrayList<Medication> getAllItems() {
        return allItems;
    }

    public ArrayList<Address> getAddresses() { return addresses; }

    public void setAddresses(ArrayList<Address> addresses) {
        this.addresses = addresses;
    }

    public ArrayList<Reminder> getReminders() {
        return reminders;
    }

    public void setReminders(ArrayList<Reminder> reminders) {
        this.reminders = reminders;
    }

    /**
     * Returns null for a null or empty profile id, for an unset map, or for an unknown profile id.
     */
    public ArrayList<Medication> getMedicationsFor(String profileId) {
        if (TextUtils.isEmpty(profileId) || medicationsByProfile == null) {
            return null;
        }
        return medicationsByProfile.get(profileId);
    }

    /**
     * allItems is rebuilt only for a non-empty map; passing null or an empty map leaves the
     * previous allItems in place, so it can disagree with medicationsByProfile.
     */
    public void setMedicationsByProfile(HashMap<String, ArrayList<Medication>> medicationsByProfile) {
        this.medicationsByProfile = medicationsByProfile;
        if (this.medicationsByProfile == null || this.medicationsByProfile.size() <= 0) {
            return;
        }
        // Flatten all non-empty profile lists into one list
        allItems = new ArrayList<>();
        // Order follows HashMap iteration, so allItems has no stable profile order; an item in
        // two profiles' lists is added twice.
        for (ArrayList<Medication> list : this.medicationsByProfile.values()) {
            if (CollectionUtils.isEmpty(list)) {
                continue;
            }
            allItems.addAll(list);
        }
    }


}

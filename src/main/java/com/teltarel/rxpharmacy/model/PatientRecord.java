package com.teltarel.rxpharmacy.model;

import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plain holder for one patient's data; every field may be null until its setter runs, and getters
 * hand back the stored references as they are.
 */
public class PatientRecord {


    private Pharmacy profile;

    private Promotion allergies;

    private HashMap<String, LocationProperties> medicationsByName;
    private HashMap<String, ArrayList<Medication>> itemsByCategory;

    private PharmacyLocation prescriber;

    private ArrayList<Feature> orders;
    private ArrayList<Feature> pendingOrders;

    private ArrayList<PharmacyLocation> prescriptions;
    private PharmacyAccount insurance;

    private ArrayList<Profile> appointments;
    private ArrayList<Medication> allItems;
    private ArrayList<Address> notes;
    private ArrayList<Reminder> reminders;


    public Pharmacy getPharmacy() {
        return profile;
    }

    public void setProfile(Pharmacy profile) {
        this.profile = profile;
    }



    public PharmacyLocation getDefaultLocation() {
        return prescriber;
    }

    public void setPrescriber(PharmacyLocation prescriber) {
        this.prescriber = prescriber;
    }

    public ArrayList<Feature> getFeatures() {
        return orders;
    }

    public void setOrders(ArrayList<Feature> orders) {
        this.orders = orders;
    }

    public ArrayList<Feature> getPendingOrders() { return pendingOrders; }

    public void setPendingOrders(ArrayList<Feature> pendingOrders) { this.pendingOrders = pendingOrders; }

    public Promotion getAllergies() {
        return allergies;
    }

    public void setAllergies(Promotion allergies) {
        this.allergies = allergies;
    }

    public ArrayList<PharmacyLocation> getLocations() {
        return prescriptions;
    }

    public void setPrescriptions(ArrayList<PharmacyLocation> prescriptions) {
        this.prescriptions = prescriptions;
    }



    /**
     * Returns null when no map was set, when the name is null or empty, or when the name has no
     * entry.
     */
    public LocationProperties getLocationDetails(String name) {
        if (medicationsByName == null || TextUtils.isEmpty(name)) {
            return null;
        }
        return medicationsByName.get(name);
    }

    public void setMedicationsByName(HashMap<String, LocationProperties> medicationsByName) {
        this.medicationsByName = medicationsByName;
    }

    public PharmacyAccount getAccount() {
        return insurance;
    }

    public void setInsurance(PharmacyAccount insurance) {
        this.insurance = insurance;
    }

    public ArrayList<Profile> getProfiles() {
        return appointments;
    }

    public void setAppointments(ArrayList<Profile> appointments) {
        this.appointments = appointments;
    }

    public ArrayList<Medication> getAllItems() {
        return allItems;
    }

    public ArrayList<Address> getAddresses() { return notes; }

    public void setNotes(ArrayList<Address> notes) {
        this.notes = notes;
    }

    public ArrayList<Reminder> getReminders() {
        return reminders;
    }

    public void setReminders(ArrayList<Reminder> reminders) {
        this.reminders = reminders;
    }

    /**
     * Returns null for a null or empty category, for an unset map, or for an unknown category.
     */
    public ArrayList<Medication> getItemsFor(String category) {
        if (TextUtils.isEmpty(category) || itemsByCategory == null) {
            return null;
        }
        return itemsByCategory.get(category);
    }

    /**
     * allItems is rebuilt only for a non-empty map; passing null or an empty map leaves the
     * previous allItems in place, so it can disagree with itemsByCategory.
     */
    public void setItemsByCategory(HashMap<String, ArrayList<Medication>> itemsByCategory) {
        this.itemsByCategory = itemsByCategory;
        if (this.itemsByCategory == null || this.itemsByCategory.size() <= 0) {
            return;
        }
        // Flatten all non-empty category lists into one list
        allItems = new ArrayList<>();
        // Order follows HashMap iteration, so allItems has no stable category order; an item in
        // two categories is added twice.
        for (ArrayList<Medication> list : this.itemsByCategory.values()) {
            if (CollectionUtils.isEmpty(list)) {
                continue;
            }
            allItems.addAll(list);
        }
    }


}

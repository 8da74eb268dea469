/*
 * Pairs a list of pharmacy locations with the one currently selected. Both start null, and nothing
 * here checks that the selected location belongs to the list.
 */
package com.teltarel.rxpharmacy.model;

import java.util.ArrayList;

public class LocationSelection {

    private ArrayList<PharmacyLocation> locations;
    private PharmacyLocation selectedLocation;

    public ArrayList<PharmacyLocation> getLocations() {
        return locations;
    }

    public void setLocations(ArrayList<PharmacyLocation> locations) {
        this.locations = locations;
    }

    public PharmacyLocation getSelectedLocation() {
        return selectedLocation;
    }

    public void setSelectedLocation(PharmacyLocation selectedLocation) {
        this.selectedLocation = selectedLocation;
    }
}

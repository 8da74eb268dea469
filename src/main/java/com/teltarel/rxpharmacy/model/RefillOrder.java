/*
 * Base holder for the parts of a refill order: who it is for, where it goes, how it is delivered,
 * which medications and an optional comment. Subclasses inherit the getters and setters.
 * isComplete checks that the fields a submission needs are filled, and asks for an address only
 * when DeliveryType says the delivery type is shippable.
 */
package com.teltarel.rxpharmacy.model;

import com.teltarel.rxpharmacy.common.CollectionUtils;

import java.util.ArrayList;

public abstract class RefillOrder
{
    private Profile profile;
    private Address address;                  //Available for shippable delivery type
    private PharmacyLocation location;
    private Integer deliveryType;
    /**
     * Medications to refill. isComplete checks this list through CollectionUtils.isEmpty, so it
     * must have at least one entry for the order to be complete.
     */
    private ArrayList<Medication> items;

    /**
     * The comment is optional and is not checked by isComplete.
     */
    private String comment;

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public PharmacyLocation getLocation() {
        return location;
    }

    public void setLocation(PharmacyLocation location) {
        this.location = location;
    }

    public Integer getDeliveryType() {
        return deliveryType;
    }

    public void setDeliveryType(Integer deliveryType) {
        this.deliveryType = deliveryType;
    }

    public ArrayList<Medication> getItems() {
        return items;
    }

    public void setItems(ArrayList<Medication> items) {
        this.items = items;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * A record is complete only when it has a profile, a location, a delivery type and at least
     * one medication, plus an address when the delivery type is shippable.
     */
    public boolean isComplete() {
        if ((profile == null) || (location == null) || CollectionUtils.isEmpty(items) || (deliveryType == null)) {
            return false;
        }

        // This check runs only after deliveryType is known to be non-null, so a missing address
        // matters only for shippable types.
        if (DeliveryType.isShippable(deliveryType) && (address == null)) {
            return false;
        }

        return true;
    }

}

package com.teltarel.rxpharmacy.model;

import com.teltarel.rxpharmacy.common.CollectionUtils;

import java.util.ArrayList;

public abstract class RefillOrder
{
    private Profile primary;
    private Address secondary;                  //Available for shippable delivery type
    private PharmacyLocation reference;
    private Integer deliveryType;
    private ArrayList<Medication> items;

    private String label;

    public Profile getPrimary() {
        return primary;
    }

    public void setPrimary(Profile primary) {
        this.primary = primary;
    }

    public Address getSecondary() {
        return secondary;
    }

    public void setSecondary(Address secondary) {
        this.secondary = secondary;
    }

    public PharmacyLocation getReference() {
        return reference;
    }

    public void setReference(PharmacyLocation reference) {
        this.reference = reference;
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

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * A record is complete only when it has a primary, a reference, a delivery type and at least
     * one item, plus a secondary when the delivery type is shippable.
     */
    public boolean isComplete() {
        if ((primary == null) || (reference == null) || CollectionUtils.isEmpty(items) || (deliveryType == null)) {
            return false;
        }

        if (DeliveryType.isShippable(deliveryType) && (secondary == null)) {
            return false;
        }

        return true;
    }

}

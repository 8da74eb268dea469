package com.teltarel.rxpharmacy.model;

/**
 * A RecordBase that wraps one PharmacyAccount.
 */
public class WrappedItem extends RecordBase {

    private PharmacyAccount item;

    public WrappedItem(PharmacyAccount item) {
        this.item = item;
    }

    public PharmacyAccount getItem() {
        return item;
    }

}

/*
 * Holds one saved address for an account, built empty, with only an account id, or from a database
 * cursor row that uses the same column names that toContentValues writes. formatAddress joins the
 * non-empty parts into multi-line display text. toContentValues turns the fields back into a row
 * for storage and trims city, state and zip along the way. The fields are shared by both paths, so
 * anything toContentValues changes also shows up in later display and getter calls.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.db.CursorHelper;

public class Address {

    private String accountId;
    private String addressId;
    private String addressName;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String state;
    private String zipCode;

    public Address() {
        // Do nothing
    }

    public Address(String accountId) {
        this.accountId = accountId;
    }

    /**
     * Reads each column by name, so the cursor must carry the same column names that
     * toContentValues writes.
     */
    public Address(Cursor c) {
        accountId = CursorHelper.getString(c, "AccountId");
        addressId = CursorHelper.getString(c, "AddressId");
        addressName = CursorHelper.getString(c, "AddressName");
        addressLine1 = CursorHelper.getString(c, "AddressLine1");
        addressLine2 = CursorHelper.getString(c, "AddressLine2");
        city = CursorHelper.getString(c, "City");
        state = CursorHelper.getString(c, "State");
        zipCode = CursorHelper.getString(c, "ZipCode");
    }

    public String getAddressId() {
        return addressId;
    }

    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    public String getAddressName() {
        return addressName;
    }

    public void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String formatAddress() {
        String address = "";
        boolean showName = !TextUtils.isEmpty(addressName);

        if (showName) {
            address += addressName + "\n";
        }
        if (!TextUtils.isEmpty(addressLine1)) {
            if (showName) {
                address += "\t";
            }
            address += addressLine1 + "\n";
        }
        if (!TextUtils.isEmpty(addressLine2)) {
            if (showName) {
                address += "\t";
            }
            address += addressLine2 + "\n";
        }
        if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(state) && !TextUtils.isEmpty(zipCode)) {
            if (showName) {
                address += "\t";
            }
            address += city + ", " + state + " " + zipCode;
        }
        return address;
    }

    /**
     * Trimming writes back into the fields, so calling this changes the object itself, and later
     * getters return the trimmed values. The two ids are written with cv.put, while the other
     * columns go through CursorHelper.putString.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("AccountId", accountId);
        cv.put("AddressId", addressId);
        // The isEmpty check comes before trim so that a null field is never dereferenced.
        if (!TextUtils.isEmpty(city)) {
            city = city.trim();
        }
        if (!TextUtils.isEmpty(state)) {
            state = state.trim();
        }
        if (!TextUtils.isEmpty(zipCode)) {
            zipCode = zipCode.trim();
        }
        CursorHelper.putString(cv, "AddressName", addressName);
        CursorHelper.putString(cv, "AddressLine1", addressLine1);
        CursorHelper.putString(cv, "AddressLine2", addressLine2);
        CursorHelper.putString(cv, "City", city);
        CursorHelper.putString(cv, "State", state);
        CursorHelper.putString(cv, "ZipCode", zipCode);
        return cv;
    }
}

/*
 * Models a person's profile under an account, with name, birth date and default delivery settings,
 * stored as a row keyed by account id and profile id. The Cursor constructor and toContentValues
 * use the same column keys, while the address object is held in memory only. equals and hashCode
 * use just the two ids, so two profiles with different names but the same ids are treated as the
 * same profile.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.db.CursorHelper;

import java.util.Objects;

public class Profile {

    private String accountId;
    private String profileId;

    private String firstName;
    private String lastName;
    private String dateOfBirth;

    private String defaultDeliveryType;
    private String defaultLocationId;
    private String defaultAddressId;
    /**
     * Not read from the Cursor or written by toContentValues; only defaultAddressId is persisted,
     * and the object must be set separately.
     */
    private PharmacyLocation address;

    public Profile() {
    }

    public Profile(String accountId) {
        this.accountId = accountId;
    }

    /**
     * Sets only the two identity fields that equals and hashCode use.
     */
    public Profile(String accountId, String profileId) {
        this.accountId = accountId;
        this.profileId = profileId;
    }

    public Profile(Cursor result) {
        accountId = CursorHelper.getString(result,"AccountId");
        profileId = CursorHelper.getString(result,"ProfileId");

        firstName = CursorHelper.getString(result,"FirstName");
        lastName = CursorHelper.getString(result,"LastName");
        dateOfBirth = CursorHelper.getString(result,"DateOfBirth");

        defaultDeliveryType = CursorHelper.getString(result,"DefaultDeliveryType");
        defaultLocationId = CursorHelper.getString(result,"DefaultLocationId");
        defaultAddressId = CursorHelper.getString(result,"DefaultAddressId");
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    /**
     * Joins whichever names are non-empty, with a space only when both are. Example: first name A
     * and last name B give A B, only B gives B, and neither gives an empty string.
     */
    public String getFullName() {
        String fullName = "";

        boolean hasFirstName = !TextUtils.isEmpty(firstName);
        boolean hasLastName = !TextUtils.isEmpty(lastName);
        if (hasFirstName) {
            fullName += firstName;
            if (hasLastName) {
                fullName += " ";
            }
        }
        if (hasLastName) {
            fullName += lastName;
        }
        return fullName;
    }
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getDefaultDeliveryType() {
        return defaultDeliveryType;
    }

    public void setDefaultDeliveryType(String defaultDeliveryType) {
        this.defaultDeliveryType = defaultDeliveryType;
    }

    public String getDefaultLocationId() {
        return defaultLocationId;
    }

    public void setDefaultLocationId(String defaultLocationId) {
        this.defaultLocationId = defaultLocationId;
    }

    public String getDefaultAddressId() {
        return defaultAddressId;
    }

    public void setDefaultAddressId(String defaultAddressId) {
        this.defaultAddressId = defaultAddressId;
    }

    public PharmacyLocation getAddress() {
        return address;
    }

    public void setAddress(PharmacyLocation address) {
        this.address = address;
    }

    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();

        result.put("AccountId", accountId);
        result.put("ProfileId", profileId);

        CursorHelper.putString(result,"FirstName", firstName);
        CursorHelper.putString(result,"LastName", lastName);
        CursorHelper.putString(result,"DateOfBirth", dateOfBirth);
        CursorHelper.putString(result,"DefaultDeliveryType", defaultDeliveryType);
        CursorHelper.putString(result,"DefaultLocationId", defaultLocationId);
        // DefaultAddressId is put directly while the other optional strings go through
        // CursorHelper.putString.
        result.put("DefaultAddressId", defaultAddressId);

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Profile profile = (Profile) o;
        // Null ids compare equal to null ids, so two Profiles built with the no-arg constructor
        // are equal.
        return Objects.equals(accountId, profile.accountId)
                && Objects.equals(profileId, profile.profileId);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the same two ids; calling setProfileId on a profile held in a
        // hash set or map leaves it under its old hash.
        return Objects.hash(accountId, profileId);
    }

}

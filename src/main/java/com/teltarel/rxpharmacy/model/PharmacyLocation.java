/*
 * Describes one store location of a pharmacy: contact details, address, coordinates, time zone,
 * opening hours and a distance value. The cursor constructor and toContentValues share the same
 * column names, but distance and hours are not part of that row and must be set separately. Phone
 * numbers given to setPhone are stored in US formatting. Equality depends only on pharmacy id,
 * location id and name.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.db.CursorHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class PharmacyLocation {

    private String pharmacyId;
    private String locationId;
    private String name;
    private String phone;
    private String email;
    private String fax;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String state;
    private String zipCode;
    private String country;
    /**
     * These boxed values may be null. distance is neither read from nor written to the row.
     */
    private Double distance;
    private Double latitude;
    private Double longitude;
    private String timeZoneId;
    /**
     * Not loaded by the cursor constructor, so it stays null until setHours is called.
     */
    private ArrayList<OpeningHours> hours;

    public PharmacyLocation(String pharmacyId, String locationId) {
        this.pharmacyId = pharmacyId;
        this.locationId = locationId;
    }

    /**
     * The phone is taken from the row as stored, without passing through formatPhone as setPhone
     * does.
     */
    public PharmacyLocation(Cursor c) {
        pharmacyId = CursorHelper.getString(c, "PharmacyId");
        locationId = CursorHelper.getString(c, "LocationId");
        name = CursorHelper.getString(c, "LocationName");
        phone = CursorHelper.getString(c, "PhoneNumber");
        email = CursorHelper.getString(c, "Email");
        fax = CursorHelper.getString(c, "Fax");
        addressLine1 = CursorHelper.getString(c, "AddressLine1");
        addressLine2 = CursorHelper.getString(c, "AddressLine2");
        city = CursorHelper.getString(c, "City");
        state = CursorHelper.getString(c, "State");
        zipCode = CursorHelper.getString(c, "ZipCode");
        country = CursorHelper.getString(c, "Country");
        latitude = CursorHelper.getDouble(c, "Latitude");
        longitude = CursorHelper.getDouble(c, "Longitude");
        timeZoneId = CursorHelper.getString(c, "TimeZoneId");
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Stores the formatted form, so getPhone may not return the exact string passed in. A null or
     * empty input is stored as null.
     */
    public void setPhone(String phone) {
        this.phone = formatPhone(phone);
    }

    private String formatPhone(String phone) {
        if (TextUtils.isEmpty(phone))
            return null;
        // Locale.US.getCountry() supplies "US" as the default country for numbers written without
        // a country code.
        return PhoneNumberUtils.formatNumber(phone, Locale.US.getCountry());
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFax(String fax) {
        this.fax = fax;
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

    public void setCountry(String country) {
        this.country = country;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public ArrayList<OpeningHours> getHours() {
        return hours;
    }

    public void setHours(ArrayList<OpeningHours> hours) {
        this.hours = hours;
    }

    /**
     * phone is written as held, which after setPhone is the formatted form. distance and hours are
     * left out, so they are lost in a round trip through the row.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("PharmacyId", pharmacyId);
        cv.put("LocationId", locationId);
        CursorHelper.putString(cv, "LocationName", name);
        CursorHelper.putString(cv, "PhoneNumber", phone);
        CursorHelper.putString(cv, "Email", email);
        CursorHelper.putString(cv, "Fax", fax);
        CursorHelper.putString(cv, "AddressLine1", addressLine1);
        CursorHelper.putString(cv, "AddressLine2", addressLine2);
        CursorHelper.putString(cv, "City", city);
        CursorHelper.putString(cv, "State", state);
        CursorHelper.putString(cv, "ZipCode", zipCode);
        CursorHelper.putString(cv, "Country", country);
        CursorHelper.putDouble(cv, "Latitude", latitude);
        CursorHelper.putDouble(cv, "Longitude", longitude);
        CursorHelper.putString(cv, "TimeZoneId", timeZoneId);
        return cv;
    }

    /**
     * Two locations are equal when pharmacy id, location id and name all match, with null matching
     * null. Address, phone, coordinates and hours are ignored, so the same location with new hours
     * still compares equal. The getClass check keeps subclasses from ever equaling this class.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        PharmacyLocation that = (PharmacyLocation) obj;
        return Objects.equals(pharmacyId, that.pharmacyId) &&
                Objects.equals(locationId, that.locationId) &&
                Objects.equals(name, that.name);
    }

    /**
     * Hashes the same three fields as equals, so equal objects hash alike. Changing location id or
     * name while the object sits in a HashSet or serves as a HashMap key leaves it filed under its
     * old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(pharmacyId, locationId, name);
    }
}

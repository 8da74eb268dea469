/*
 * Holds per-location settings for a pharmacy, each kept as a nullable wrapper so an unset value
 * can be told apart from false or zero. The Cursor constructor reads them by column name and
 * toContentValues writes the same keys back; the getters turn null into a fixed default, which
 * differs per setting. The delivery option list is derived from the three allows flags on first
 * request and is neither read from nor stored in the database.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.teltarel.rxpharmacy.analytics.Logger;
import com.teltarel.rxpharmacy.barcode.camera.CameraChecker;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.db.CursorHelper;

import java.util.ArrayList;
import java.util.List;

public class LocationProperties {

    private String pharmacyId;
    private String locationId;

    private Boolean enableScanning;
    private String barcodeScanMap;
    private Boolean firstNameRequired;
    private Boolean allowsDelivery;
    private Boolean allowsMail;
    private Boolean allowsPickup;
    private Boolean allowsComments;
    private Integer commentCharLimit;

    /**
     * Derived cache for getDeliveryOptions; null means not built yet, and an empty list is a valid
     * cached result, so it is not rebuilt.
     */
    private ArrayList<Integer> deliveryOptions;

    public LocationProperties(String pharmacyId, String locationId) {
        this.pharmacyId = pharmacyId;
        this.locationId = locationId;
    }

    /**
     * Reads the ids and settings only; deliveryOptions stays null so it is built later from the
     * flags read here.
     */
    public LocationProperties(Cursor result) {
        pharmacyId = CursorHelper.getString(result,"PharmacyId");
        locationId = CursorHelper.getString(result,"LocationId");

        enableScanning = CursorHelper.getBoolean(result,"EnableScanning");
        barcodeScanMap = CursorHelper.getString(result,"BarcodeScanMap");
        firstNameRequired = CursorHelper.getBoolean(result,"FirstNameRequired");
        allowsDelivery = CursorHelper.getBoolean(result,"AllowsDelivery");
        allowsMail = CursorHelper.getBoolean(result,"AllowsMail");
        allowsPickup = CursorHelper.getBoolean(result,"AllowsPickup");
        allowsComments = CursorHelper.getBoolean(result,"AllowsComments");
        commentCharLimit = CursorHelper.getInteger(result,"CommentCharLimit");
    }

    public String getLocationId() {
        return locationId;
    }

    /**
     * The camera check runs first, so a device without camera support returns false even when
     * enableScanning is TRUE; otherwise a null flag also gives false.
     */
    public boolean isScanningEnabled(Context context) {
        if (!CameraChecker.isSupported(context)) {
            return false;
        }
        if (enableScanning == null) {
            return false;
        }
        return enableScanning.booleanValue();
    }

    public void setEnableScanning(Boolean enableScanning) {
        this.enableScanning = enableScanning;
    }

    public String getBarcodeScanMap() {
        return barcodeScanMap;
    }

    public void setBarcodeScanMap(String barcodeScanMap) {
        this.barcodeScanMap = barcodeScanMap;
    }

    public boolean isFirstNameRequired() {
        if (firstNameRequired == null) {
            return false;
        }
        return firstNameRequired.booleanValue();
    }

    public void setFirstNameRequired(Boolean firstNameRequired) {
        this.firstNameRequired = firstNameRequired;
    }

    /**
     * Builds the list once and caches it, so setters called after the first call do not change the
     * result. A null allowsPickup, allowsDelivery or allowsMail counts as not allowed. For
     * example, pickup and mail allowed gives [0, 2].
     */
    public List<Integer> getDeliveryOptions() {
        if (deliveryOptions != null) {
            // Returns the same list object each time, so a caller that modifies it changes what
            // later callers see.
            return deliveryOptions;
        }
        deliveryOptions = new ArrayList<>();
        // Options are added in the fixed order pickup, delivery, mail, whatever order the flags
        // were set in.
        if (Boolean.TRUE.equals(allowsPickup)) {
            deliveryOptions.add(DeliveryType.PICKUP);
        }
        if (Boolean.TRUE.equals(allowsDelivery)) {
            deliveryOptions.add(DeliveryType.DELIVERY);
        }
        if (Boolean.TRUE.equals(allowsMail)) {
            deliveryOptions.add(DeliveryType.MAIL);
        }
        // Runs only while building, so the warning is logged at most once per instance; the empty
        // list is still cached and returned rather than null.
        if (CollectionUtils.isEmpty(deliveryOptions)) {
            Logger.getInstance().warn("LocationProperties", "No delivery options" +
                    " for pharmacy: " + pharmacyId + " at location: " + locationId);
        }

        return deliveryOptions;
    }

    public void setAllowsDelivery(Boolean allowsDelivery) {
        this.allowsDelivery = allowsDelivery;
    }

    public void setAllowsMail(Boolean allowsMail) {
        this.allowsMail = allowsMail;
    }

    public void setAllowsPickup(Boolean allowsPickup) {
        this.allowsPickup = allowsPickup;
    }

    /**
     * Unlike the other flags, an unset value here gives true, so comments are allowed unless the
     * stored value is explicitly false.
     */
    public boolean isAllowsComments() {
        if (allowsComments == null) {
            return true;
        }
        return allowsComments.booleanValue();
    }

    public void setAllowsComments(Boolean allowsComments) {
        this.allowsComments = allowsComments;
    }

    public int getCommentCharLimit() {
        if (commentCharLimit == null) {
            return 0;
        }
        return commentCharLimit.intValue();
    }

    public void setCommentCharLimit(Integer commentCharLimit) {
        this.commentCharLimit = commentCharLimit;
    }

    /**
     * deliveryOptions is not written, so only the flags are stored and the list is rebuilt from
     * them after the row is read back.
     */
    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();

        result.put("PharmacyId", pharmacyId);
        result.put("LocationId", locationId);
        CursorHelper.putBoolean(result,"EnableScanning", enableScanning);
        CursorHelper.putString(result,"BarcodeScanMap", barcodeScanMap);
        CursorHelper.putBoolean(result,"FirstNameRequired", firstNameRequired);
        CursorHelper.putBoolean(result,"AllowsDelivery", allowsDelivery);
        CursorHelper.putBoolean(result,"AllowsMail", allowsMail);
        CursorHelper.putBoolean(result,"AllowsPickup", allowsPickup);
        CursorHelper.putBoolean(result,"AllowsComments", allowsComments);
        CursorHelper.putInteger(result,"CommentCharLimit", commentCharLimit);

        return result;
    }

}

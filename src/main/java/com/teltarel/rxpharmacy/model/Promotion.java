/*
 * Models a pharmacy promotion, with an icon, an HTML body, start and expiration times and an
 * active flag, as a database row. The Cursor constructor reads every column and toContentValues
 * writes them back under the same keys, but only when the promotion has an icon or HTML content.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.db.CursorHelper;

/**
 * A pharmacy promotion. active defaults to true for instances built from ids and is replaced by
 * the IsActive column when read from a cursor.
 */
public class Promotion {

    private String recordId;
    private String pharmacyId;

    private String iconUrl;
    private String displayHtml;

    /**
     * Nullable epoch-millisecond bounds; they have setters and are stored, but have no getters
     * here.
     */
    private Long startMillis;
    private Long expirationMillis;

    private boolean active = true;

    public Promotion(Cursor result) {
        recordId = CursorHelper.getString(result,"RecordId");
        pharmacyId = CursorHelper.getString(result,"PharmacyId");

        iconUrl = CursorHelper.getString(result,"IconUrl");
        displayHtml = CursorHelper.getString(result,"DisplayHtml");

        startMillis = CursorHelper.getLong(result,"StartMillis");
        expirationMillis = CursorHelper.getLong(result,"ExpirationMillis");

        active = CursorHelper.getBoolean(result,"IsActive");
    }

    /**
     * iconUrl, displayHtml and the times start null here, so toContentValues returns null until
     * content is set.
     */
    public Promotion(String recordId, String pharmacyId) {
        this.recordId = recordId;
        this.pharmacyId = pharmacyId;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDisplayHtml() {
        return displayHtml;
    }

    public void setDisplayHtml(String displayHtml) {
        this.displayHtml = displayHtml;
    }

    public void setStartMillis(Long startMillis) {
        this.startMillis = startMillis;
    }

    public void setExpirationMillis(Long expirationMillis) {
        this.expirationMillis = expirationMillis;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Returns null when both iconUrl and displayHtml are empty or null, so callers must check for
     * null before inserting; either one alone is enough to produce values.
     */
    public ContentValues toContentValues() {
        if (TextUtils.isEmpty(iconUrl) && TextUtils.isEmpty(displayHtml)) {
            // No promotion content, nothing to store
            return null;
        }

        ContentValues result = new ContentValues();

        result.put("RecordId", recordId);
        result.put("PharmacyId", pharmacyId);

        CursorHelper.putString(result,"IconUrl", iconUrl);
        CursorHelper.putString(result,"DisplayHtml", displayHtml);

        CursorHelper.putLong(result,"StartMillis", startMillis);
        CursorHelper.putLong(result,"ExpirationMillis", expirationMillis);

        // IsActive is always written, so a promotion built from ids and then saved stores true
        // unless setActive(false) ran.
        result.put("IsActive", active);

        return result;
    }

}

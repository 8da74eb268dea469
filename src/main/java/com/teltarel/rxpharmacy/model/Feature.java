/*
 * Describes one feature entry for a pharmacy, keyed by pharmacy id and a short code, with a sort
 * order, promoted and visible flags, and three icon URLs that are read from and written to a
 * database row. Built-in title, icon, promoted icon and description resources are derived only
 * from the code, through switch tables. Each getter stores its lookup in its own int field, so a
 * known code is switched on once. These resource ids are never part of the stored row.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.db.CursorHelper;

public class Feature {

    private String pharmacyId;
    private String code;
    private Integer sortOrder;
    private boolean promoted;
    private boolean visible;
    private String iconUrl;
    private String selectedIconUrl;
    private String promotedIconUrl;
    /**
     * These four lookup fields start at 0, meaning not yet looked up or no match, and are filled
     * lazily by their getters.
     */
    private int titleResId = 0;
    private int descriptionResId = 0;
    private int iconResId = 0;
    private int promotedIconResId = 0;

    /**
     * Leaves the four resource-id fields at 0, so they are resolved from the code on first use.
     */
    public Feature(Cursor c) {
        pharmacyId = CursorHelper.getString(c, "PharmacyId");
        code = CursorHelper.getString(c, "Code");
        sortOrder = CursorHelper.getInteger(c, "SortOrder");
        promoted = CursorHelper.getBoolean(c, "IsPromoted");
        visible = CursorHelper.getBoolean(c, "IsVisible");
        iconUrl = CursorHelper.getString(c, "IconUrl");
        selectedIconUrl = CursorHelper.getString(c, "SelectedIconUrl");
        promotedIconUrl = CursorHelper.getString(c, "PromotedIconUrl");
    }

    /**
     * sortOrder stays null and both flags stay false until they are set.
     */
    public Feature(String pharmacyId, String code) {
        this.pharmacyId = pharmacyId;
        this.code = code;
    }

    public String getPharmacyId() {
        return pharmacyId;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the stored id when it is positive. Otherwise it maps the code and keeps the result.
     * A null or empty code returns 0 before the switch, which would throw on a null string. For
     * example, "FILL" resolves to R.string.refills_title once and is then returned directly. An
     * unknown code such as "XYZ" leaves 0, which is not positive, so the switch runs again on
     * every call.
     */
    public int getTitleResId() {
        if (titleResId > 0 || TextUtils.isEmpty(code)) {
            return titleResId;
        }
        switch (code) {
            case "DISC": titleResId = R.string.my_pharmacy_title; break;
            case "FILL": titleResId = R.string.refills_title; break;
            case "RMDR": titleResId = R.string.reminders_title; break;
            case "NEWS": titleResId = R.string.health_news_title; break;
            case "LOCX": titleResId = R.string.locations_title; break;
            case "CUPN": titleResId = R.string.coupons_title; break;
            case "RGST": titleResId = R.string.registration_title; break;
            case "PROF": titleResId = R.string.profiles_title; break;
            case "MEDI": titleResId = R.string.medications_title; break;
            case "FIND": titleResId = R.string.find_medications_title; break;
            case "LOCAL_ADDR": titleResId = R.string.addresses_title; break;
            case "STNG": titleResId = R.string.settings_title;
        }
        return titleResId;
    }

    /**
     * Follows the same lookup-and-store rule as getTitleResId, but fills its own field for the
     * normal icon.
     */
    public int getIconResId() {
        if (iconResId > 0 || TextUtils.isEmpty(code)) {
            return iconResId;
        }
        switch (code) {
            case "DISC": iconResId = R.drawable.vector_icon_my_pharmacy_black; break;
            case "FILL": iconResId = R.drawable.vector_icon_refills_black; break;
            case "RMDR": iconResId = R.drawable.vector_icon_clock_black; break;
            case "NEWS": iconResId = R.drawable.vector_icon_news_black; break;
            case "LOCX": iconResId = R.drawable.vector_icon_store_black; break;
            case "CUPN": iconResId = R.drawable.vector_icon_coupon_black; break;
            case "RGST": iconResId = R.drawable.vector_icon_account_black; break;
            case "PROF": iconResId = R.drawable.vector_icon_group_black; break;
            case "MEDI": iconResId = R.drawable.vector_icon_pills_black; break;
            case "FIND": iconResId = R.drawable.vector_icon_search_black; break;
            case "LOCAL_ADDR": iconResId = R.drawable.vector_icon_pin_black; break;
            case "STNG": iconResId = R.drawable.vector_icon_settings_black;
        }
        return iconResId;
    }

    /**
     * Matches getIconResId except for FILL, which gets a refill_promoted drawable, and PROF, which
     * gets the person icon instead of the group icon.
     */
    public int getPromotedIconResId() {
        if (promotedIconResId > 0 || TextUtils.isEmpty(code)) {
            return promotedIconResId;
        }
        switch (code) {
            case "DISC": promotedIconResId = R.drawable.vector_icon_my_pharmacy_black; break;
            case "FILL": promotedIconResId = R.drawable.vector_icon_refill_promoted_black; break;
            case "RMDR": promotedIconResId = R.drawable.vector_icon_clock_black; break;
            case "NEWS": promotedIconResId = R.drawable.vector_icon_news_black; break;
            case "LOCX": promotedIconResId = R.drawable.vector_icon_store_black; break;
            case "CUPN": promotedIconResId = R.drawable.vector_icon_coupon_black; break;
            case "RGST": promotedIconResId = R.drawable.vector_icon_account_black; break;
            case "PROF": promotedIconResId = R.drawable.vector_icon_person_black; break;
            case "MEDI": promotedIconResId = R.drawable.vector_icon_pills_black; break;
            case "FIND": promotedIconResId = R.drawable.vector_icon_search_black; break;
            case "LOCAL_ADDR": promotedIconResId = R.drawable.vector_icon_pin_black; break;
            case "STNG": promotedIconResId = R.drawable.vector_icon_settings_black;
        }
        return promotedIconResId;
    }

    /**
     * Only FILL, RMDR and LOCX have descriptions. Every other code returns 0 and repeats the
     * switch on each call.
     */
    public int getDescriptionResId() {
        if (descriptionResId > 0 || TextUtils.isEmpty(code)) {
            return descriptionResId;
        }
        switch (code) {
            case "FILL": descriptionResId = R.string.refills_description; break;
            case "RMDR": descriptionResId = R.string.reminders_description; break;
            case "LOCX": descriptionResId = R.string.locations_description; break;
        }
        return descriptionResId;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isPromoted() {
        return promoted;
    }

    public void setPromoted(boolean promoted) {
        this.promoted = promoted;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getSelectedIconUrl() {
        return selectedIconUrl;
    }

    public void setSelectedIconUrl(String selectedIconUrl) {
        this.selectedIconUrl = selectedIconUrl;
    }

    public String getPromotedIconUrl() {
        return promotedIconUrl;
    }

    public void setPromotedIconUrl(String promotedIconUrl) {
        this.promotedIconUrl = promotedIconUrl;
    }

    /**
     * sortOrder is an Integer that stays null after the two-argument constructor and is written
     * through CursorHelper.putInteger, while the boolean flags use cv.put directly. The lazily
     * resolved resource ids are not included.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("PharmacyId", pharmacyId);
        cv.put("Code", code);
        CursorHelper.putInteger(cv, "SortOrder", sortOrder);
        cv.put("IsPromoted", promoted);
        cv.put("IsVisible", visible);
        CursorHelper.putString(cv, "IconUrl", iconUrl);
        CursorHelper.putString(cv, "SelectedIconUrl", selectedIconUrl);
        CursorHelper.putString(cv, "PromotedIconUrl", promotedIconUrl);
        return cv;
    }
}

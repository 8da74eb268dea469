/*
 * Models a medication row tied to an account and profile, with a prescription number, name and
 * last refill time. The Cursor constructor and toContentValues share the same column keys; the
 * profile field is not among them and must be attached with setProfile after loading.
 * getDisplayText builds a one- or two-line label and calls getLastRefilledText to render the
 * refill date.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.db.CursorHelper;

import java.util.Calendar;
import java.util.Objects;

/**
 * A medication row belonging to an account and a profile. Equality depends only on medicationId.
 */
public class Medication {

    private String accountId;
    private String profileId;

    private String medicationId;
    private String rxNumber;
    private String rxName;
    /**
     * Epoch milliseconds; null or any value of zero or less means no refill is shown.
     */
    private Long lastRefilledMillis;

    // Transient
    private Profile profile;

    public Medication() {
    }

    public Medication(String accountId) {
        this.accountId = accountId;
    }

    public Medication(Cursor result) {
        accountId = CursorHelper.getString(result,"AccountId");
        profileId = CursorHelper.getString(result,"ProfileId");

        medicationId = CursorHelper.getString(result,"MedicationId");
        rxNumber = CursorHelper.getString(result,"RxNumber");
        rxName = CursorHelper.getString(result,"RxName");
        lastRefilledMillis = CursorHelper.getLong(result,"LastRefilledMillis");
    }

    public String getProfileId() {
        return profileId;
    }

    public String getMedicationId() {
        return medicationId;
    }

    public void setMedicationId(String medicationId) {
        this.medicationId = medicationId;
    }

    public String getRxNumber() {
        return rxNumber;
    }

    public String getRxName() {
        return rxName;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }
    public void setRxNumber(String rxNumber) {
        this.rxNumber = rxNumber;
    }

    public void setRxName(String rxName) {
        this.rxName = rxName;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public String getLastRefilledText(Context context) {
        if (lastRefilledMillis == null || lastRefilledMillis.longValue() <= 0L) {
            return "";
        }
        // Uses the device default time zone and locale, unlike Article, which fixes its own zone.
        Calendar calFilledDate = Calendar.getInstance();
        calFilledDate.setTimeInMillis(lastRefilledMillis);

        boolean isToday = CollectionUtils.isToday(calFilledDate);
        boolean isTomorrow = CollectionUtils.isTomorrow(calFilledDate);

        // A refill stamped today shows the today string and one stamped tomorrow the tomorrow
        // string; any other day falls through to DATE_FORMAT. The context is only used in these
        // two cases.
        if (isToday || isTomorrow) {
            int resourceId = R.string.tomorrow;
            if (isToday) {
                resourceId = R.string.today;
            }
            return context.getResources().getString(resourceId);
        }
        return DateFormat.format(CollectionUtils.DATE_FORMAT, calFilledDate).toString();
    }

    public void setLastRefilledMillis(Long lastRefilledMillis) {
        this.lastRefilledMillis = lastRefilledMillis;
    }

    /**
     * Example: rxName Amoxicillin and rxNumber 12345 with a refill set give Amoxicillin - 12345,
     * then a line break and refill_last_submitted filled with getLastRefilledText. The dash is
     * added only when both name and number are present; with neither and no refill the result is
     * empty.
     */
    public String getDisplayText(Context context) {
        String result = "";

        boolean hasRxNumber = !TextUtils.isEmpty(rxNumber);
        boolean hasLastRefill = lastRefilledMillis != null &&
                lastRefilledMillis.longValue() > 0L;

        if (!TextUtils.isEmpty(rxName)) {
            result += rxName;
            if (hasRxNumber) {
                result += " - ";
            }
        }

        if (hasRxNumber) {
            result += rxNumber;
        }

        // Needs a non-null context whenever a refill time is present.
        if (hasLastRefill) {
            result += ",\n" + context.getResources().getString(R.string.refill_last_submitted,
                    getLastRefilledText(context));
        }

        return result;
    }

    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();

        result.put("AccountId", accountId);
        result.put("ProfileId", profileId);
        result.put("MedicationId", medicationId);
        result.put("RxNumber", rxNumber);
        result.put("RxName", rxName);
        CursorHelper.putLong(result,"LastRefilledMillis", lastRefilledMillis);

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Medication that = (Medication) o;
        // Two instances with a null medicationId compare equal, and the getClass check means a
        // subclass instance never equals a Medication.
        return Objects.equals(medicationId, that.medicationId);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field as equals; changing medicationId while the object is in a
        // hash set or map leaves it filed under the old hash.
        return Objects.hash(medicationId);
    }

}

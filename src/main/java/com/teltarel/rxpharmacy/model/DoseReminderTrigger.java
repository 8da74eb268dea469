/*
 * Holds one daily dose time for a reminder, stored as seconds after midnight and tied to the
 * reminder by its string ID. The first constructor builds an unsaved trigger, the Cursor
 * constructor loads a stored row, and toContentValues writes one back. The Parcel constructor and
 * writeToParcel move it between components. Equality ignores the row id and covers only the
 * reminder ID and the trigger time, so a new trigger and its stored copy compare equal.
 * TriggerTimeComparator sorts triggers by time of day.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.db.CursorHelper;

import java.util.Comparator;
import java.util.Objects;

/**
 * Dose reminder trigger.
 */
public class DoseReminderTrigger implements Parcelable
{
    /**
     * Row id from the database. It stays null for triggers built from a reminder ID and time, and
     * toContentValues never writes it.
     */
    private Integer id;
    private String reminderId;
    private Integer triggerSeconds;

    /**
     * Creates a new {@link DoseReminderTrigger}.
     *
     * @param reminderId Reminder ID.
     * @param triggerSeconds Trigger seconds past midnight.
     */
    public DoseReminderTrigger(String reminderId, Integer triggerSeconds) {
        this.reminderId = reminderId;
        this.triggerSeconds = triggerSeconds;
    }

    /**
     * Creates a {@link DoseReminderTrigger} from {@link Cursor}.
     *
     * @param cursor Cursor.
     */
    public DoseReminderTrigger(Cursor cursor) {
        this.id = CursorHelper.getInt(cursor, "_id");
        this.reminderId = CursorHelper.getString(cursor, "ReminderId");
        this.triggerSeconds = CursorHelper.getInteger(cursor, "TriggerSecondsFromMidnight");
    }

    /**
     * Reads fields in the same order writeToParcel writes them. Each nullable Integer has a
     * presence byte in front of it, where 0 means null and anything else means an int follows.
     */
    protected DoseReminderTrigger(Parcel in) {
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readInt();
        }
        reminderId = in.readString();
        if (in.readByte() == 0) {
            triggerSeconds = null;
        } else {
            triggerSeconds = in.readInt();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(id);
        }
        dest.writeString(reminderId);
        if (triggerSeconds == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(triggerSeconds);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DoseReminderTrigger> CREATOR = new Creator<DoseReminderTrigger>() {
        @Override
        public DoseReminderTrigger createFromParcel(Parcel in) {
            return new DoseReminderTrigger(in);
        }

        @Override
        public DoseReminderTrigger[] newArray(int size) {
            return new DoseReminderTrigger[size];
        }
    };

    public Integer getId() {
        return id;
    }

    public Integer getTriggerSeconds() {
        return triggerSeconds;
    }

    public String formatTriggerTime(Context context) {
        return CollectionUtils.formatSecondsFromMidnight(context, triggerSeconds);
    }

    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("ReminderId", reminderId);
        // The row id is left out, so the database assigns it on insert.
        CursorHelper.putInteger(contentValues, "TriggerSecondsFromMidnight", triggerSeconds);
        return contentValues;
    }

    /**
     * Only reminderId and triggerSeconds are compared. Reminder.addTrigger depends on this: its
     * contains check treats two triggers at the same time for the same reminder as duplicates,
     * even when their ids differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DoseReminderTrigger that = (DoseReminderTrigger) o;
        return Objects.equals(reminderId, that.reminderId) &&
                Objects.equals(triggerSeconds, that.triggerSeconds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(reminderId, triggerSeconds);
    }

    /**
     * Raw Comparator whose compare casts both arguments to DoseReminderTrigger, so passing any
     * other type throws ClassCastException.
     */
    public static class TriggerTimeComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareTriggers((DoseReminderTrigger) o1, (DoseReminderTrigger) o2);
        }

        public int compareTriggers(DoseReminderTrigger trigger1, DoseReminderTrigger trigger2) {

            // Null triggers sort before non-null ones, and two nulls count as equal.
            if (trigger1 == null && trigger2 == null) {
                return 0;
            }
            if (trigger1 == null) {
                return -1;
            }
            if (trigger2 == null) {
                return 1;
            }
            // Both triggerSeconds must be non-null, because Integer.compare unboxes them. For
            // example, 28800 (8:00) sorts before 45000 (12:30).
            return Integer.compare(trigger1.triggerSeconds, trigger2.triggerSeconds);
        }
    }
}

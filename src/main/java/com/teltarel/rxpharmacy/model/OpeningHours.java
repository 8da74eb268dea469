/*
 * Holds one day's opening and closing times for a location as a day index plus seconds from
 * midnight, read from and written to a database row. getDayName and formatHours turn these numbers
 * into display text.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.db.CursorHelper;

import java.util.Calendar;

public class OpeningHours {

    private String locationId;
    private int dayOfWeek;
    /**
     * Seconds from midnight, for example 9:00 is 32400 and 17:30 is 63000.
     */
    private int openSeconds;
    private int closeSeconds;

    public OpeningHours(String locationId) {
        this.locationId = locationId;
    }

    public OpeningHours(Cursor c) {
        locationId = CursorHelper.getString(c, "LocationId");
        dayOfWeek = CursorHelper.getInt(c, "DayOfWeek");
        openSeconds = CursorHelper.getInt(c, "OpenSecondsFromMidnight");
        closeSeconds = CursorHelper.getInt(c, "CloseSecondsFromMidnight");
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setOpenSeconds(int openSeconds) {
        this.openSeconds = openSeconds;
    }

    public void setCloseSeconds(int closeSeconds) {
        this.closeSeconds = closeSeconds;
    }

    /**
     * dayOfWeek counts from 0, while Calendar.DAY_OF_WEEK counts from Sunday as 1. Adding 1
     * therefore maps 0 to Sunday and 6 to Saturday. "EEEE" gives the full weekday name in the
     * device locale.
     */
    public String getDayName() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek + 1);
        return DateFormat.format("EEEE", calendar).toString();
    }

    /**
     * Formats each time separately and joins them with " - ". The two times are not compared, so
     * close-before-open input is shown as given.
     */
    public String formatHours(Context context) {
        String openTime = CollectionUtils.formatSecondsFromMidnight(context, openSeconds);
        String closeTime = CollectionUtils.formatSecondsFromMidnight(context, closeSeconds);
        return openTime + " - " + closeTime;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("LocationId", locationId);
        cv.put("DayOfWeek", dayOfWeek);
        cv.put("OpenSecondsFromMidnight", openSeconds);
        cv.put("CloseSecondsFromMidnight", closeSeconds);
        return cv;
    }
}

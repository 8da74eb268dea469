/*
 * Static helpers with no shared state. They cover null and emptiness checks, account checks in
 * which a null account means signed out, and intents that hand a URL, a map location or a phone
 * number to another app. They also convert a time of day to and from seconds since midnight,
 * compare days against the device clock, and parse dates, returning null on failure. Times follow
 * the device's 12 or 24 hour setting.
 */
package com.teltarel.rxpharmacy.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;

import com.teltarel.rxpharmacy.model.PharmacyAccount;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;

/**
 * The app's shared helpers: collections, null checks, account state, times and dates, and the
 * intents that leave the app.
 */
public class CollectionUtils {

    // Patterns for android.text.format.DateFormat.format.
    public static final String DATE_FORMAT = "MMM d, yyyy";
    public static final String DATE_TIME_FORMAT = "MMM d, yyyy h:mm a";
    public static final String REFILL_DATE_FORMAT = "EEE, MMM d";
    public static final String START_DATE_FORMAT = "MMM d, yyyy";

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNull(Object object) {
        return object == null;
    }

    public static boolean isNotNull(Object object) {
        return object != null;
    }

    public static boolean isSignedIn(PharmacyAccount account) {
        return account != null;
    }

    public static boolean isAccountVerified(PharmacyAccount account) {
        // A signed-in account counts as verified only when isEmailVerifiedOnly returns true.
        return account != null && account.isEmailVerifiedOnly();
    }

    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openMap(Context context, Double latitude, Double longitude, String name) {
        // The query repeats the coordinates with the encoded name in parentheses, the geo URI form
        // for a labelled point. A null latitude or longitude is written as the text null.
        Uri uri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude
                + "(" + Uri.encode(name) + ")");
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void dial(Context context, String phone) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    /**
     * 9:30 becomes 34200.
     */
    public static int toSeconds(int hour, int minute) {
        return (hour * 60 + minute) * 60;
    }

    /**
     * 34200 becomes "9:30 AM" (or "09:30" on a 24 hour device); null gives an empty text.
     */
    public static String formatSecondsFromMidnight(Context context, Integer seconds) {
        if (seconds == null) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        // 34200 gives hour 9 and minute 570 % 60 = 30. The seconds and the date keep the current
        // time's values, which the time-only format does not show.
        calendar.set(Calendar.HOUR_OF_DAY, seconds / 3600);
        calendar.set(Calendar.MINUTE, (seconds / 60) % 60);
        return DateFormat.format(getTimeFormat(context), calendar).toString();
    }

    public static String getTimeFormat(Context context) {
        return DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
    }

    public static String getDateTimeFormat(Context context) {
        // Gives, for example, "EEE, MMM d h:mm a": weekday and date without the year, then the
        // device's time format.
        return REFILL_DATE_FORMAT + " " + getTimeFormat(context);
    }

    public static boolean isToday(Calendar calendar) {
        return isSameDay(calendar, Calendar.getInstance());
    }

    public static boolean isTomorrow(Calendar calendar) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        return isSameDay(calendar, tomorrow);
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        // Only year and day of year are compared, so any two instants on the same calendar day
        // match.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Returns null when the text is missing or does not match the format.
     */
    public static Calendar parseDate(java.text.DateFormat format, String text) {
        if (text == null) {
            return null;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            // Only ParseException is caught, and it is thrown when the start of the text does not
            // fit the given format.
            calendar.setTime(format.parse(text));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }
}

package com.teltarel.rxpharmacy.request;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats the service uses.
 */
public class DateFormats {

    /**
     * Dates such as a date of birth, e.g. "1980-04-23", in UTC. A new instance on each call.
     */
    public static DateFormat getDateFormat() {
        // SimpleDateFormat is not thread-safe, so each caller gets its own. Locale.US keeps the
        // digits ASCII whatever the device locale.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // UTC, so a date read as midnight does not move to another day in the device's zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}

/*
 * Converts epoch milliseconds or Date values to ISO 8601 text with a colon in the timezone offset,
 * and parses such text back. format inserts the colon into SimpleDateFormat's +0500-style output,
 * and parse removes it first.
 */
package com.allatro.android.archivarius.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    private static final String ISO_8601_DATE_TIME_FMT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    // Used for converting the timezone offset between the +0500 form and the +05:00 form

    private static final int TIMEZONE_SEMICOLON_INDEX = 26;

    public static String format(long s) {
        return format(new Date(s));
    }

    public static String format(Date date) {
        String fdt = new SimpleDateFormat(ISO_8601_DATE_TIME_FMT, Locale.US).format(date);
        // The date-time part "yyyy-MM-ddTHH:mm:ss.SSS" is 23 characters; the sign and two hour
        // digits bring it to 26, so the colon goes between offset hours and minutes.
        return fdt.substring(0, TIMEZONE_SEMICOLON_INDEX) + ':' + fdt.substring(TIMEZONE_SEMICOLON_INDEX);
    }

    public static Date parse(String dateTime) throws ParseException {
        // Input shorter than 27 characters makes charAt throw; input with no colon there is parsed
        // as is.
        if (dateTime.charAt(TIMEZONE_SEMICOLON_INDEX) == ':') {
            dateTime = dateTime.substring(0, TIMEZONE_SEMICOLON_INDEX) + dateTime.substring(TIMEZONE_SEMICOLON_INDEX + 1);
        }
        return new SimpleDateFormat(ISO_8601_DATE_TIME_FMT, Locale.US).parse(dateTime);
    }
}

package com.ixvevel.mobile.plugins.fields.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {
    /**
     * Reads the value as the device's local time in the given format and writes it in UTC in the
     * same format; a value that does not fit the format is returned as it is.
     */
    public static String convertToUTC(String value, String format) {
        // Locale.ROOT keeps parsing and output in ASCII digits whatever the device language is.
        SimpleDateFormat local = new SimpleDateFormat(format, Locale.ROOT);
        SimpleDateFormat utc = new SimpleDateFormat(format, Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // e.g. with "HH:mm", 10:30 read at UTC+2 is written as 08:30.
            return utc.format(local.parse(value));
        } catch (ParseException e) {
            return value;
        }
    }
}

/*
 * Date helpers that use the device's default time zone and locale.
 */
package com.moe.core.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm";

    /** True when the date falls on today. */
    public static boolean isNow(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        // Compares calendar year and day of year, so 23:59 yesterday gives false and 00:01 today
        // gives true.
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }

    public static String format(String pattern, long millis) {
        // Makes a new SimpleDateFormat per call because that class is not thread-safe; for example
        // format(0) gives "1970-01-01 00:00" in a UTC zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static String format(long millis) {
        return format(DEFAULT_PATTERN, millis);
    }
}

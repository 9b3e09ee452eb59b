/*
 * Formats dates and epoch milliseconds with a pattern in the default locale, and computes past
 * timestamps.
 */
package com.framework.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    public static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String getFormateDateString(long time, String pattern) {
        return format(pattern, new Date(time));
    }

    /** The time, in epoch milliseconds, the given number of days ago. */
    public static long getDayBeforeOfTime(int days) {
        // 24L makes the product long: 30 days is 2,592,000,000 ms, beyond int range.
        return System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
    }
}

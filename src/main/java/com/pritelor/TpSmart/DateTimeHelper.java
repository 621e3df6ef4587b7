/*
 * Formats the current time as text.
 */
package com.pritelor.TpSmart;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeHelper {
    /**
     * The current date and time as text, for example "2026-12-14 19:30:04".
     */
    public static String now() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps Western digits, and the time is in the device's time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}

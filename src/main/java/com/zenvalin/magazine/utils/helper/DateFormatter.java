package com.zenvalin.magazine.utils.helper;

import java.text.DateFormat;
import java.util.Date;

/**
 * Dates shown with articles.
 */
public class DateFormatter {

    /**
     * Formats a Unix time in seconds as a medium date of the device's locale, e.g. "Mar 1, 2024".
     */
    public static String reformatEpochDate(Long epoch) {
        if (epoch == null) {
            return "";
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(epoch * 1000L));
    }
}

/*
 * Seconds as HH:mm:ss.
 */
package com.example.baselib.utils;

import java.util.Locale;

public class FormatUtil {

    /**
     * For example, 3725 gives 01:02:05. Hours don't wrap, so 100 hours prints as 100.
     */
    public static String getFormatTime(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}

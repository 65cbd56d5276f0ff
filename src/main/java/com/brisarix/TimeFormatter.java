/*
 * Formats milliseconds as minutes and seconds: 125500 gives 125 s, shown as "2:05".
 */
package com.brisarix;

import java.util.Locale;

public final class TimeFormatter {

    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

/*
 * Turns a playback position in milliseconds into an "m:ss" string for display.
 */
package com.zalrabex.music90s.radio;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a position in milliseconds as minutes and seconds, e.g. 65000 as "1:05".
     */
    public static String format(long millis) {
        // Negative input is clamped to 0, and minutes never roll over into hours: 3600000 gives
        // "60:00".
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

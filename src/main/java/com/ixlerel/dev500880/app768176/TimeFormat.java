/*
 * Turns an int millisecond count into a clock string, rounding down to whole seconds.
 */
package com.ixlerel.dev500880.app768176;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    static String format(int millis) {
        // Negative input counts as 0. Example: 3725000 ms is 3725 s, which gives 1 h, 62 % 60 = 2
        // min and 5 s, so "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
    }
}

/*
 * Turns milliseconds into a clock string of whole seconds.
 */
package com.mivorio.app400450.sixty.radio;

import java.util.Locale;

/**
 * Formats a playback position for the time view.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on: 61000 gives "1:01". */
    public static String format(int millis) {
        // Fractions of a second are dropped: 3725000 gives 3725 s, so hours 1, minutes 62 % 60 =
        // 2, and "1:02:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;

        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}

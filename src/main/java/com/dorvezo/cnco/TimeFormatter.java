/*
 * A static formatter using integer division, so fractions of a second are dropped.
 */
package com.dorvezo.cnco;

import java.util.Locale;

/**
 * Formats a time in ms as "m:ss"; an unknown (negative) time is "0:00".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        // For example, 125999 ms gives 125 s, which prints as "2:05"; minutes are not capped, so
        // one hour prints "60:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

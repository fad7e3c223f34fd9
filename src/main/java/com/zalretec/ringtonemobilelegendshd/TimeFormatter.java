/*
 * Turns a millisecond count into a clock string, clamping negative input to zero and dropping any
 * part of a second.
 */
package com.zalretec.ringtonemobilelegendshd;

import java.util.Locale;

/**
 * Formats a player position or duration.
 */
public final class TimeFormatter
{
    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String format(int ms)
    {
        int seconds = Math.max(ms, 0) / 1000;
        // From 3600 seconds on, the hours field appears: 3725000 ms is 3725 s, giving 1:02:05,
        // while 59999 ms is 59 s, giving 0:59.
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

/*
 * Hands out codes 1, 2, 3 and so on from one process-wide counter; AtomicInteger keeps them
 * distinct across threads.
 */
package com.zalretec.ringtonemobilelegendshd;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Equal intents with the same code would share one PendingIntent
 * and its extras, so each call gives a new code.
 */
public final class PendingIntentIds
{
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next()
    {
        return lastId.incrementAndGet();
    }
}

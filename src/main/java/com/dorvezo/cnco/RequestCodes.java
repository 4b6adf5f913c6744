/*
 * Hands out increasing codes from one shared atomic counter, so concurrent callers get distinct
 * values.
 */
package com.dorvezo.cnco;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes for PendingIntents.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The first call returns 1001, then 1002 and so on.
        return last.incrementAndGet();
    }
}

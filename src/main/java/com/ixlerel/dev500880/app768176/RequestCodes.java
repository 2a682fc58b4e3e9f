/*
 * An atomic counter starting at 1000, so codes begin at 1001 and concurrent callers get distinct
 * codes.
 */
package com.ixlerel.dev500880.app768176;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent.
 */
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}

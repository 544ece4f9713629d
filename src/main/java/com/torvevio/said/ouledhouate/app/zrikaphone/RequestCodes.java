package com.torvevio.said.ouledhouate.app.zrikaphone;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code each call, so that no two PendingIntents of the app share one.
 */
final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}

/*
 * Hands out ints from one process-wide atomic counter, so concurrent calls each get a distinct
 * value; the first call returns 1.
 */
package com.mivorio.app400450.sixty.radio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ for the life of the process, so no two PendingIntents are taken for
 * one another.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}

/*
 * Counts up atomically from 1, so threads that call nextId at the same time still get different
 * values within one process run.
 */
package com.zalrabex.music90s.radio;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct ids, e.g. PendingIntent request codes. */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return NEXT.getAndIncrement();
    }
}

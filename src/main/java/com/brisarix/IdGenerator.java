/*
 * Hands out increasing ints from 1; the atomic counter gives each concurrent caller a distinct
 * value.
 */
package com.brisarix;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    public static int next() {
        return nextId.getAndIncrement();
    }
}

package com.mivorio.dev603083.app924877;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Pending intents outlive the process, so the sequence starts
 * from the clock (seconds) rather than from 0, and a restarted app does not reuse a live code.
 */
public final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}

/*
 * ThreadFactory that names each new thread with the prefix plus a counter starting at 1. It also
 * marks each thread daemon, so the thread does not keep the JVM running.
 */
package com.lanvovel.nf2sl.service.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates daemon threads named prefix + sequence number, e.g. "edfn-token-1".
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;
    /**
     * Atomic, so concurrent newThread calls never receive the same number.
     */
    private final AtomicInteger counter = new AtomicInteger();

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, prefix + counter.incrementAndGet());
        t.setDaemon(true);
        return t;
    }
}

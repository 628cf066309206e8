/*
 * Turns a few chained settings into a ThreadFactory: each setter stores one value and returns the
 * builder, and build captures the current values together with a fresh counter in a lambda.
 * Settings changed after build do not reach factories already built, and each built factory
 * numbers its own threads from 1.
 */
package com.ralreza.server;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds a thread factory whose threads are named "prefix-1", "prefix-2", ..., with the given
 * daemon flag and priority.
 */
public final class ThreadFactoryBuilder
{
    /**
     * Used as the text before the dash; a null prefix gives names such as "null-1" through string
     * concatenation.
     */
    private String namePrefix = "pool";
    private boolean daemon = false;
    private int priority = Thread.NORM_PRIORITY;

    public ThreadFactoryBuilder setNamePrefix(String namePrefix)
    {
        this.namePrefix = namePrefix;
        return this;
    }

    public ThreadFactoryBuilder setDaemon(boolean daemon)
    {
        this.daemon = daemon;
        return this;
    }

    /**
     * Checked only when a thread is made: Thread.setPriority throws IllegalArgumentException for
     * values outside MIN_PRIORITY to MAX_PRIORITY, so a bad value fails inside newThread rather
     * than here.
     */
    public ThreadFactoryBuilder setPriority(int priority)
    {
        this.priority = priority;
        return this;
    }

    public ThreadFactory build()
    {
        // Copied into locals so the lambda keeps the values of this moment and ignores later
        // setter calls on the builder.
        final String prefix = namePrefix;
        final boolean isDaemon = daemon;
        final int threadPriority = priority;
        final AtomicInteger count = new AtomicInteger();
        return runnable -> {
            // incrementAndGet keeps names unique when several threads ask the factory at once; the
            // first thread gets suffix 1.
            Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
            thread.setDaemon(isDaemon);
            thread.setPriority(threadPriority);
            return thread;
        };
    }
}

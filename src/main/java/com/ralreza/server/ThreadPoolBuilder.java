/*
 * Collects settings for a ThreadPoolExecutor through chained setters and makes a new executor on
 * each build call. Without setters it gives a pool of one thread, a keep-alive of 60 seconds and
 * the JDK default thread factory; ThreadFactoryBuilder can supply named threads instead.
 */
package com.ralreza.server;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Builds a thread pool: core and maximum size, how long idle threads above the core size are kept,
 * and the thread factory. Tasks wait in an unbounded queue.
 */
public final class ThreadPoolBuilder
{
    private int corePoolSize = 1;
    private int maximumPoolSize = 1;
    private long keepAliveTime = 60;
    private TimeUnit timeUnit = TimeUnit.SECONDS;
    private ThreadFactory threadFactory = Executors.defaultThreadFactory();

    public ThreadPoolBuilder setCorePoolSize(int corePoolSize)
    {
        this.corePoolSize = corePoolSize;
        return this;
    }

    public ThreadPoolBuilder setMaximumPoolSize(int maximumPoolSize)
    {
        this.maximumPoolSize = maximumPoolSize;
        return this;
    }

    public ThreadPoolBuilder setKeepAliveTime(long keepAliveTime)
    {
        this.keepAliveTime = keepAliveTime;
        return this;
    }

    public ThreadPoolBuilder setTimeUnit(TimeUnit timeUnit)
    {
        this.timeUnit = timeUnit;
        return this;
    }

    public ThreadPoolBuilder setThreadFactory(ThreadFactory threadFactory)
    {
        this.threadFactory = threadFactory;
        return this;
    }

    public ThreadPoolExecutor build()
    {
        // Math.max lifts the maximum to the core size, so core 4 with maximum 2 builds a pool of
        // maximum 4. ThreadPoolExecutor throws IllegalArgumentException for a negative core size
        // or keep-alive time or a maximum of 0, and NullPointerException for a null unit or
        // factory. Each call gets a queue of its own.
        return new ThreadPoolExecutor(corePoolSize, Math.max(corePoolSize, maximumPoolSize), keepAliveTime, timeUnit,
                new LinkedBlockingQueue<>(), threadFactory);
    }
}

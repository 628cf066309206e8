/*
 * Lends builders and buffers from two static lock-free queues: a get call polls one or makes a new
 * one, and release empties it and queues it again unless it is null, its capacity exceeds 4096 or
 * 64 already wait.
 */
package com.ralreza.server.listener.http;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Lends string builders and buffers for building header values and URIs, so that each request
 * does not allocate its own. A released one is emptied and lent again; large ones are dropped.
 */
public final class BufferPool
{
    /**
     * The capacity above which a released buffer is not kept.
     */
    private static final int MAX_KEPT_CAPACITY = 4096;

    /**
     * The number of idle buffers kept of each kind.
     */
    private static final int MAX_IDLE = 64;

    private static final Queue<StringBuilder> BUILDERS = new ConcurrentLinkedQueue<>();
    private static final Queue<StringBuffer> BUFFERS = new ConcurrentLinkedQueue<>();

    private BufferPool()
    {
    }

    /**
     * @return an empty builder; give it back with {@link #release(StringBuilder)}
     */
    public static StringBuilder getStringBuilder()
    {
        StringBuilder builder = BUILDERS.poll();
        return (builder != null) ? builder : new StringBuilder();
    }

    /**
     * @return an empty buffer; give it back with {@link #release(StringBuffer)}
     */
    public static StringBuffer getStringBuffer()
    {
        StringBuffer buffer = BUFFERS.poll();
        return (buffer != null) ? buffer : new StringBuffer();
    }

    /**
     * A caller must stop using a builder once it is released and release it only once, since the
     * same object may already be lent to another thread; the size check and the offer are separate
     * steps, so concurrent releases can leave a few more than MAX_IDLE idle.
     */
    public static void release(StringBuilder builder)
    {
        if ((builder != null) && (builder.capacity() <= MAX_KEPT_CAPACITY) && (BUILDERS.size() < MAX_IDLE))
        {
            // setLength(0) keeps the capacity, so a reused builder starts with the room it grew
            // earlier.
            builder.setLength(0);
            BUILDERS.offer(builder);
        }
    }

    public static void release(StringBuffer buffer)
    {
        if ((buffer != null) && (buffer.capacity() <= MAX_KEPT_CAPACITY) && (BUFFERS.size() < MAX_IDLE))
        {
            buffer.setLength(0);
            BUFFERS.offer(buffer);
        }
    }
}

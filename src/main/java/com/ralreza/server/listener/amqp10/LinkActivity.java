/*
 * Tracks one link's state under the object's own lock: callers set the receiving and sending
 * flags, queue work with defer and drain it with takeDeferred. A drain loop that calls
 * takeDeferred until it gets null ends with sending cleared, which leaves the link free for the
 * next send.
 */
package com.ralreza.server.listener.amqp10;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * What a link of the AMQP 1.0 listener is busy with: receiving a message, sending one, and the
 * dispatches put off, in order, until the send in progress ends.
 */
public final class LinkActivity
{
    private boolean receiving;
    private boolean sending;
    /**
     * ArrayDeque rejects null, so defer(null) throws NullPointerException, and a null from poll
     * always means the queue is empty.
     */
    private final Queue<DeferredAction> deferred = new ArrayDeque<>();

    public synchronized boolean isReceiving()
    {
        return receiving;
    }

    public synchronized void setReceiving(boolean receiving)
    {
        this.receiving = receiving;
    }

    public synchronized boolean isSending()
    {
        return sending;
    }

    public synchronized void setSending(boolean sending)
    {
        this.sending = sending;
    }

    /**
     * @param action the work to do once the link is free, after the work put off before it
     */
    public synchronized void defer(DeferredAction action)
    {
        deferred.add(action);
    }

    /**
     * @return the first work put off, which is then forgotten; null when there is none, and the
     *         link is then no longer sending
     */
    public synchronized DeferredAction takeDeferred()
    {
        DeferredAction action = deferred.poll();
        if (action == null) {
            // Clearing the flag under the same lock as the empty poll means a concurrent defer
            // either lands before the poll and is returned, or comes after sending is already
            // false.
            sending = false;
        }
        return action;
    }
}

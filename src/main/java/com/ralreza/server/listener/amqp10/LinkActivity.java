package com.ralreza.server.listener.amqp10;

/**
 * What a link of the AMQP 1.0 listener is busy with: receiving a message, sending one, and the
 * dispatch put off until the send in progress ends.
 */
public final class LinkActivity
{
    private boolean receiving;
    private boolean sending;
    private DeferredAction deferred;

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
     * @param action the work to do once the link is free
     */
    public synchronized void defer(DeferredAction action)
    {
        deferred = action;
    }

    /**
     * @return the work put off, which is then forgotten; null when there is none
     */
    public synchronized DeferredAction takeDeferred()
    {
        DeferredAction action = deferred;
        deferred = null;
        return action;
    }
}

/*
 * Pairs a messenger with the time its credentials run out. The time is set after construction and
 * stays 0, meaning never expiring, until then; isExpired compares it with the wall clock in whole
 * seconds.
 */
package com.ralreza.server.listener.amqp10;

import java.util.concurrent.TimeUnit;

/**
 * A pooled connection to the remote AMQP 1.0 container: the messenger that holds it, and when the
 * credentials it was opened with run out.
 */
public final class Amqp10Connection
{
    private final Amqp10Messenger messenger;
    /** When the credentials run out, in seconds since the epoch; 0 when they do not. */
    private long expiryTime;

    /**
     * @param messenger the messenger that holds the connection
     */
    public Amqp10Connection(Amqp10Messenger messenger)
    {
        this.messenger = messenger;
    }

    public Amqp10Messenger getMessenger()
    {
        return messenger;
    }

    /**
     * @param expiryTime when the credentials run out, in seconds since the epoch
     */
    public void setExpiryTime(long expiryTime)
    {
        this.expiryTime = expiryTime;
    }

    /**
     * @return true once the credentials the connection was opened with have run out
     */
    public boolean isExpired()
    {
        // The clock is truncated to whole seconds. With expiryTime 1000, a clock of 999,900 ms
        // gives 999 and is not expired, while 1,000,000 ms gives 1000 and is.
        return (expiryTime > 0L) && (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) >= expiryTime);
    }
}

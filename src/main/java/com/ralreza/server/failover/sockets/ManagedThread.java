package com.ralreza.server.failover.sockets;

/**
 * A thread of the failover link that can be told to stop: {@link #shutdown()} ends its loop and
 * closes what it holds open.
 */
public abstract class ManagedThread extends Thread
{
    /**
     * Stops the thread: its loop ends and its sockets are closed.
     */
    public abstract void shutdown();
}

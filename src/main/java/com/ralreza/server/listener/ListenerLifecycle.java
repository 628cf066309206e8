/*
 * Lifecycle contract where start returns a String, and stop and reset return nothing.
 */
package com.ralreza.server.listener;

public interface ListenerLifecycle {

    public String start();

    public void stop();

    public void reset();
}

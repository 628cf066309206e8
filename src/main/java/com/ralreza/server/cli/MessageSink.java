/*
 * Takes server messages while booting or shutting down; isDrained reports whether it still accepts
 * them.
 */
package com.ralreza.server.cli;

/**
 * Receives the server messages shown on the console while the server boots or shuts down.
 */
public interface MessageSink
{
    void addMessage(String message);

    /**
     * @return true while the sink takes messages.
     */
    boolean isDrained();
}

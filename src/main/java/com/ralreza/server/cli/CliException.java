/*
 * Checked exception for a failed CLI step. Every constructor requires the node where the session
 * goes on, together with the message and optionally a cause, and getState returns that node
 * unchanged.
 */
package com.ralreza.server.cli;

/**
 * A failure of a CLI step. It carries the node at which the session goes on.
 */
public class CliException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final CliCommandNode state;

    public CliException(String message, CliCommandNode state)
    {
        super(message);
        this.state = state;
    }

    public CliException(String message, CliCommandNode state, Throwable cause)
    {
        super(message, cause);
        this.state = state;
    }

    /**
     * @return the node at which the session goes on after this error.
     */
    public CliCommandNode getState()
    {
        return state;
    }
}

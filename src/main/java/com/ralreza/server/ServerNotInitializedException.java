/*
 * A checked exception that carries only a message, for requests that come before initialization
 * completes.
 */
package com.ralreza.server;

/**
 * Thrown when the server instance is asked for before it has finished initializing.
 */
public class ServerNotInitializedException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public ServerNotInitializedException(String message)
    {
        super(message);
    }
}

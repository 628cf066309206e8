/*
 * Checked exception a NetworkChangeListener throws when it cannot apply changed network settings;
 * the constructors take a message, a cause, or both.
 */
package com.ralreza.server.events;

/**
 * Thrown when a listener cannot apply a change of the network settings.
 */
public class NetworkChangeException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public NetworkChangeException(String message)
    {
        super(message);
    }

    public NetworkChangeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public NetworkChangeException(Throwable cause)
    {
        super(cause);
    }
}

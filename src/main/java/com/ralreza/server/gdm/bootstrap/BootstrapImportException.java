/*
 * Checked exception for a failed bootstrap import, built from a message, a cause, or both.
 */
package com.ralreza.server.gdm.bootstrap;

/**
 * Thrown when a bootstrap package cannot be imported.
 */
public class BootstrapImportException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public BootstrapImportException(String message)
    {
        super(message);
    }

    public BootstrapImportException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * With only a cause, the message becomes the cause's toString, or null for a null cause.
     */
    public BootstrapImportException(Throwable cause)
    {
        super(cause);
    }
}

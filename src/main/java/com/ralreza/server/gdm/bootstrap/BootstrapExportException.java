/*
 * Checked exception for a failed bootstrap export, built from a message, a cause, or both.
 */
package com.ralreza.server.gdm.bootstrap;

/**
 * Thrown when a bootstrap package cannot be exported.
 */
public class BootstrapExportException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public BootstrapExportException(String message)
    {
        super(message);
    }

    public BootstrapExportException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * With only a cause, the message becomes the cause's toString, or null for a null cause.
     */
    public BootstrapExportException(Throwable cause)
    {
        super(cause);
    }
}

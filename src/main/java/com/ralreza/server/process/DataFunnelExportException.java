/*
 * A checked exception whose constructors pass message and cause straight to Exception.
 */
package com.ralreza.server.process;

/**
 * Thrown when the data of a funnel cannot be read out in the form asked for.
 */
public class DataFunnelExportException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public DataFunnelExportException(final String message)
    {
        super(message);
    }

    /**
     * With only a cause, the message becomes cause.toString(), or null for a null cause.
     */
    public DataFunnelExportException(final Throwable cause)
    {
        super(cause);
    }

    public DataFunnelExportException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}

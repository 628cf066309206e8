/*
 * Checked exception for failed cloud provider calls, with constructors that take a message, a
 * cause, or both, so a provider failure can be wrapped with its origin kept.
 */
package com.ralreza.server.cloud;

/**
 * Thrown when a cloud provider request fails.
 */
public class CloudException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public CloudException(String message)
    {
        super(message);
    }

    public CloudException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public CloudException(Throwable cause)
    {
        super(cause);
    }
}

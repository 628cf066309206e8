/*
 * A checked exception that can carry a message, a cause or both, so a failure from a parser can be
 * passed on with its cause kept.
 */
package com.ralreza.server.process.openapi;

/**
 * Thrown when an OpenAPI document cannot be imported.
 */
public class OpenApiException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public OpenApiException(final String message)
    {
        super(message);
    }

    public OpenApiException(final Throwable cause)
    {
        super(cause);
    }

    public OpenApiException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}

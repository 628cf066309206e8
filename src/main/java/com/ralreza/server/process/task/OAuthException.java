/*
 * A checked exception that pairs an OAuth error code with a description. The code is read through
 * getError, and the description through getMessage.
 */
package com.ralreza.server.process.task;

/**
 * Thrown when an OAuth request fails; carries the OAuth error code returned to the client.
 */
public class OAuthException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    /** OAuth error code, e.g. invalid_client. */
    private final String _error;

    /**
     * @param error OAuth error code
     * @param message error description
     */
    public OAuthException(final String error, final String message)
    {
        super(message);
        // The code is kept apart from the message, so the two reach the caller separately.
        _error = error;
    }

    /**
     * @return the OAuth error code
     */
    public String getError()
    {
        return _error;
    }
}

/*
 * Offers message, cause and message-with-cause constructors; ParseListener declares it for bodies
 * that cannot be read or written back.
 */
package com.ralreza.server.listener.http.filter;

/**
 * Thrown when a request filter cannot read, decode or encode a message.
 */
public class RequestManagerException extends Exception
{
    public RequestManagerException(String message)
    {
        super(message);
    }

    public RequestManagerException(Throwable cause)
    {
        super(cause);
    }

    public RequestManagerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

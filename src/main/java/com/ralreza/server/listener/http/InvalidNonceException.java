/*
 * A checked exception, so code that validates a nonce must handle it; the cause form keeps the
 * underlying failure.
 */
package com.ralreza.server.listener.http;

/**
 * Thrown when the nonce of an HTTP digest authorization is not one this server issued.
 */
public class InvalidNonceException extends Exception
{
    public InvalidNonceException()
    {
        super();
    }

    public InvalidNonceException(Throwable cause)
    {
        super(cause);
    }
}

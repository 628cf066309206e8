/*
 * Marks a failure to read or process a WSDL, carrying a message, a cause or both.
 */
package com.ralreza.server.process.wsdl;

/**
 * Thrown when a WSDL cannot be read or processed.
 */
public class WsdlInfoException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public WsdlInfoException(final String message)
    {
        super(message);
    }

    public WsdlInfoException(final Throwable cause)
    {
        super(cause);
    }

    public WsdlInfoException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}

/*
 * Checked exception that carries only a message; it offers no constructor for a cause.
 */
package com.ralreza.server;

/**
 * Thrown when the server cannot set up its base directory.
 */
public class XmlServerException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public XmlServerException(String message)
    {
        super(message);
    }
}

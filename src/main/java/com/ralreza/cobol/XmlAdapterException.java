/*
 * Checked exception for XML conversion failures; it carries a message and, when a parse or lookup
 * failed underneath, the cause.
 */
package com.ralreza.cobol;

/**
 * A record could not be converted to or from XML.
 */
public class XmlAdapterException extends Exception
{
    private static final long serialVersionUID = 1L;

    public XmlAdapterException(final String message)
    {
        super(message);
    }

    public XmlAdapterException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}

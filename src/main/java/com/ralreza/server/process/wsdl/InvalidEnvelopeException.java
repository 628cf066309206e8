/*
 * A SOAPException subtype for a message that fails as a SOAP envelope, so callers can catch it
 * apart from other SOAP errors.
 */
package com.ralreza.server.process.wsdl;

/**
 * Thrown when a message is not a valid SOAP envelope.
 */
public class InvalidEnvelopeException extends javax.xml.soap.SOAPException
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public InvalidEnvelopeException()
    {
        super();
    }

    public InvalidEnvelopeException(final String message)
    {
        super(message);
    }
}

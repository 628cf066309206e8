/*
 * A LicenseException subtype for a failed signature check, so callers can tell it apart from other
 * licence failures or catch all of them together.
 */
package com.ralreza.license;

/**
 * Thrown when the signature of the license file does not verify.
 */
public class InvalidSignatureException extends LicenseException
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public InvalidSignatureException(String message)
    {
        super(message);
    }

    public InvalidSignatureException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

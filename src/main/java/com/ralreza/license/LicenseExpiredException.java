/*
 * A LicenseException subtype for an expired licence or one that does not cover this version; it
 * carries a message and an optional cause.
 */
package com.ralreza.license;

/**
 * Thrown when the license has expired or does not cover this version.
 */
public class LicenseExpiredException extends LicenseException
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public LicenseExpiredException(String message)
    {
        super(message);
    }

    public LicenseExpiredException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

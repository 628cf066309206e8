/*
 * A LicenseException subtype for when no licence file is held; it carries a message and an
 * optional cause.
 */
package com.ralreza.license;

/**
 * Thrown when no license file is held.
 */
public class LicenseNotFoundException extends LicenseException
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public LicenseNotFoundException(String message)
    {
        super(message);
    }

    public LicenseNotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

/*
 * A LicenseException subtype for a license issued for another platform; its two constructors pass
 * the message and optional cause straight to the superclass.
 */
package com.ralreza.license;

/**
 * Thrown when the license is for another platform.
 */
public class WrongPlatformException extends LicenseException
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public WrongPlatformException(String message)
    {
        super(message);
    }

    public WrongPlatformException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

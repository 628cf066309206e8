/*
 * Root checked exception of the licence package; the more specific licence failures extend it, so
 * catching it covers all of them.
 */
package com.ralreza.license;

/**
 * Thrown when the license is missing, cannot be read or does not allow what was asked.
 */
public class LicenseException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public LicenseException()
    {
        super();
    }
    public LicenseException(String message)
    {
        super(message);
    }

    public LicenseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

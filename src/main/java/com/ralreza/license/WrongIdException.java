/*
 * A LicenseException subtype for a system id that does not match this machine. Its constructors
 * forward to the superclass, and the no-argument form supplies no message of its own.
 */
package com.ralreza.license;

/**
 * Thrown when the system id of the license does not match this machine.
 */
public class WrongIdException extends LicenseException
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public WrongIdException()
    {
        super();
    }
    public WrongIdException(String message)
    {
        super(message);
    }

    public WrongIdException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

/*
 * A LicenseException subtype raised when the cores or memory of the machine exceed the license;
 * both constructors only pass their arguments to the superclass.
 */
package com.ralreza.license;

/**
 * Thrown when the machine has more cores or memory than the license allows.
 */
public class WrongCoresException extends LicenseException
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public WrongCoresException(String message)
    {
        super(message);
    }

    public WrongCoresException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

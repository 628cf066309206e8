/*
 * A checked exception raised, for example, on a fingerprint mismatch, a missing version file or an
 * install off an appliance; it carries a message, a cause or both.
 */
package com.ralreza.server.management;

/**
 * Thrown when a software upgrade cannot be found, checked or installed.
 */
public class SoftwareUpgradeException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public SoftwareUpgradeException(String message)
    {
        super(message);
    }

    public SoftwareUpgradeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SoftwareUpgradeException(Throwable cause)
    {
        super(cause);
    }
}

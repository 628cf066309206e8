/*
 * Wraps the imported License as the EventObject source, which EventObject rejects with
 * IllegalArgumentException when null; getLicense casts the source back.
 */
package com.ralreza.license;

import java.util.EventObject;

/**
 * Sent when a license has been imported; the source is the license now held.
 */
public class LicenseImportEvent extends EventObject
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public LicenseImportEvent(License license)
    {
        super(license);
    }

    public License getLicense()
    {
        return (License)getSource();
    }
}

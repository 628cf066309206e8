/*
 * A single-method listener, so a lambda can receive the import notification.
 */
package com.ralreza.license;

/**
 * Told when a license has been imported.
 */
@FunctionalInterface
public interface LicenseEvent
{
    void onLicenseImported(LicenseImportEvent event);
}

/*
 * Answers licence questions from the licence manager instance that LicenseManagerFactory returns,
 * reading the licence afresh on every call.
 */
package com.ralreza.server.management;

import com.ralreza.license.License;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.license.LicenseType;

/**
 * Facts about the installed licence that the management functions need.
 */
public final class LicenseInfo
{
    private LicenseInfo()
    {
    }

    /**
     * Tells whether the server runs unrestricted, that is under a development licence: packages of
     * any version may then be imported.
     *
     * @return true if the installed licence is a development licence.
     */
    public static boolean isUnrestricted()
    {
        License license = LicenseManagerFactory.getLicenseManagerInstance().getLicense();
        // No installed licence counts as restricted; only a licence of type DEVEL lifts the
        // restriction.
        return license != null && license.getLicenseType() == LicenseType.DEVEL;
    }
}

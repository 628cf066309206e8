package com.ralreza.server.management;

import com.ralreza.util.Version;

/**
 * Decides whether the running server may be upgraded to a version.
 */
public interface UpgradeValidator
{
    /**
     * @param upgradeVersion
     *            the version to upgrade to.
     * @throws SoftwareUpgradeException
     *             if the upgrade is not allowed.
     */
    void checkUpgrade(Version upgradeVersion) throws SoftwareUpgradeException;
}

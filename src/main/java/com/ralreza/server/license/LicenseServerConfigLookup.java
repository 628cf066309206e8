/*
 * Adapts the LicenseConfigManager singleton to the generic ManagedObjectStore interface. Each call
 * looks the singleton up afresh and forwards to its matching licence-server-config method, so this
 * class keeps no state of its own.
 */
package com.ralreza.server.license;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * ManagedObjectStore of the licence server configurations, kept by {@link LicenseConfigManager}.
 */
public final class LicenseServerConfigLookup implements ManagedObjectStore<LicenseServerConfig>
{
    @Override
    public final LicenseServerConfig get(String name)
    {
        // Returns whatever the manager gives for the name; save relies on that being null for a
        // name the manager does not know.
        return LicenseConfigManager.getInstance().getLicenseServerConfig(name);
    }

    @Override
    public final void save(LicenseServerConfig config) throws ManagerException
    {
        LicenseConfigManager manager = LicenseConfigManager.getInstance();
        // Keyed by reference name: an unknown name is added, a known one modified.
        if (manager.getLicenseServerConfig(config.getReferenceName()) == null)
        {
            manager.addLicenseServerConfig(config);
        }
        else
        {
            manager.modifyLicenseServerConfig(config);
        }
    }

    @Override
    public final void remove(String name) throws ManagerException, DependencyException
    {
        // ManagerException and DependencyException from the manager pass straight through to the
        // caller.
        LicenseConfigManager.getInstance().removeLicenseServerConfig(name);
    }

    @Override
    public final String[] getNames()
    {
        // The names and configs come from the manager as they are, with no filtering or copying
        // here.
        return LicenseConfigManager.getInstance().getLicenseServerConfigNames();
    }

    @Override
    public final LicenseServerConfig[] getAll()
    {
        return LicenseConfigManager.getInstance().getLicenseServerConfigs();
    }
}

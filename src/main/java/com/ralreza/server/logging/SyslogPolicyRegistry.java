/*
 * Adapts the DestinationManager singleton to the ManagedObjectStore interface for syslog policies.
 * Each operation fetches the singleton and delegates one call to it. save acts as an upsert keyed
 * by the policy's reference name.
 */
package com.ralreza.server.logging;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.logging.syslog.SyslogPolicy;

/**
 * Store for SyslogPolicy objects backed by the DestinationManager.
 *
 */
public class SyslogPolicyRegistry implements ManagedObjectStore<SyslogPolicy> {

    @Override
    public final SyslogPolicy get(String key) {
        return DestinationManager.getInstance().getSyslogPolicy(key);
    }

    @Override
    public final void save(SyslogPolicy syslogPolicy) throws ManagerException {
        DestinationManager manager = DestinationManager.getInstance();
        // A lookup by reference name picks the branch: add when no policy has that name yet,
        // modify when one exists.
        if (manager.getSyslogPolicy(syslogPolicy.getReferenceName()) == null) {
            manager.addSyslogPolicy(syslogPolicy);
        } else {
            manager.modifySyslogPolicy(syslogPolicy);
        }
    }

    @Override
    public final void remove(String syslogPolicyName) throws ManagerException, DependencyException {
        DestinationManager.getInstance().removeSyslogPolicy(syslogPolicyName);
    }

    @Override
    public final String[] getNames() {
        return DestinationManager.getInstance().getSyslogPolicyNames();
    }

    @Override
    public final SyslogPolicy[] getAll() {
        return DestinationManager.getInstance().getSyslogPolicies();
    }
}

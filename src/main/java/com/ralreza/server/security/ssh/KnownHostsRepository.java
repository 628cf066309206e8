/*
 * Forwards ManagedObjectStore calls for KnownHosts to the known-hosts category of the
 * SshKeyManager singleton, fetching the manager anew in each method. The first getInstance call
 * builds the manager, which sets the maverick MAC property and the JCE providers.
 */
package com.ralreza.server.security.ssh;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Exposes the {@link KnownHosts} objects held by {@link SshKeyManager}
 * as a {@link ManagedObjectStore}.
 */
public class KnownHostsRepository implements ManagedObjectStore<KnownHosts> {

    public KnownHostsRepository() {
    }

    @Override
    public final KnownHosts get(String referenceName) {
        return SshKeyManager.getInstance().getKnownHosts(referenceName);
    }

    @Override
    public final void save(KnownHosts knownHosts) throws ManagerException {
        final SshKeyManager manager = SshKeyManager.getInstance();
        // An absent reference name goes to add and an existing one goes to modify.
        if (manager.getKnownHosts(knownHosts.getReferenceName()) == null) {
            manager.addKnownHosts(knownHosts);
        } else {
            manager.modifyKnownHosts(knownHosts);
        }
    }

    @Override
    public final void remove(String referenceName) throws ManagerException, DependencyException {
        // Per the manager's contract, this throws DependencyException while the entry is still in
        // use.
        SshKeyManager.getInstance().removeKnownHosts(referenceName);
    }

    @Override
    public final String[] getNames() {
        return SshKeyManager.getInstance().getKnownHostsNames();
    }

    @Override
    public final KnownHosts[] getAll() {
        return SshKeyManager.getInstance().getKnownHostsPolicies();
    }
}

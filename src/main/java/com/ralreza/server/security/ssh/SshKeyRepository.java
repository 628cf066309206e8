/*
 * Maps ManagedObjectStore calls for SshKey onto the ssh-keys category of the SshKeyManager
 * singleton, and keeps no state here. generateKey stores both a private key and its "_pub" public
 * counterpart in this same category, so both are reached through this repository.
 */
package com.ralreza.server.security.ssh;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Exposes the {@link SshKey} objects held by {@link SshKeyManager}
 * as a {@link ManagedObjectStore}.
 */
public class SshKeyRepository implements ManagedObjectStore<SshKey> {

    public SshKeyRepository() {
    }

    @Override
    public final SshKey get(String referenceName) {
        return SshKeyManager.getInstance().getSshKey(referenceName);
    }

    @Override
    public final void save(SshKey sshKey) throws ManagerException {
        final SshKeyManager manager = SshKeyManager.getInstance();
        // Choosing add or modify by looking up the reference name lets callers save new and
        // existing keys through the same call.
        if (manager.getSshKey(sshKey.getReferenceName()) == null) {
            manager.addSshKey(sshKey);
        } else {
            manager.modifySshKey(sshKey);
        }
    }

    @Override
    public final void remove(String referenceName) throws ManagerException, DependencyException {
        SshKeyManager.getInstance().removeSshKey(referenceName);
    }

    @Override
    public final String[] getNames() {
        return SshKeyManager.getInstance().getSshKeyNames();
    }

    @Override
    public final SshKey[] getAll() {
        return SshKeyManager.getInstance().getSshKeys();
    }
}

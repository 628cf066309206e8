/*
 * Adapts the SshKeyManager singleton's auth-ssh-keys category to the ManagedObjectStore interface.
 * Each method fetches the manager through getInstance and forwards one call, so the repository
 * holds no state of its own. save turns the store's single write into an upsert by first checking
 * for an existing entry under the object's reference name.
 */
package com.ralreza.server.security.ssh;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Exposes the {@link AuthorizedSshKeys} objects held by {@link SshKeyManager}
 * as a {@link ManagedObjectStore}.
 */
public class AuthorizedSshKeysRepository implements ManagedObjectStore<AuthorizedSshKeys> {

    /**
     * SshKeyManager.getDependencies builds a new instance with this constructor each time it is
     * called.
     */
    public AuthorizedSshKeysRepository() {
    }

    @Override
    public final AuthorizedSshKeys get(String referenceName) {
        return SshKeyManager.getInstance().getAuthorizedSshKeys(referenceName);
    }

    @Override
    public final void save(AuthorizedSshKeys authorizedSshKeys) throws ManagerException {
        final SshKeyManager manager = SshKeyManager.getInstance();
        // A null lookup means no entry exists under that reference name, so the object is added;
        // otherwise modify replaces the stored entry.
        if (manager.getAuthorizedSshKeys(authorizedSshKeys.getReferenceName()) == null) {
            manager.addAuthorizedSshKeys(authorizedSshKeys);
        } else {
            manager.modifyAuthorizedSshKeys(authorizedSshKeys);
        }
    }

    @Override
    public final void remove(String referenceName) throws ManagerException, DependencyException {
        SshKeyManager.getInstance().removeAuthorizedSshKeys(referenceName);
    }

    @Override
    public final String[] getNames() {
        return SshKeyManager.getInstance().getAuthorizedSshKeysNames();
    }

    @Override
    public final AuthorizedSshKeys[] getAll() {
        return SshKeyManager.getInstance().getAuthorizedSshKeysPolicies();
    }
}

/*
 * Adapts IdpConfig objects to the generic ManagedObjectStore interface by handing every call to
 * the IdpManager singleton, which holds the configs itself; this class keeps no state and fetches
 * the manager anew on each call.
 */
package com.ralreza.server.idp;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class IdpConfigStore implements ManagedObjectStore<IdpConfig> {

    @Override
    public final IdpConfig get(String referenceName) {
        return IdpManager.getInstance().getIdpConfig(referenceName);
    }

    @Override
    public final void save(IdpConfig object) throws ManagerException {
        IdpManager manager = IdpManager.getInstance();

        // Save is an insert-or-update keyed on the reference name: when the lookup finds nothing
        // the config is added, otherwise the stored entry is modified.
        if (manager.getIdpConfig(object.getReferenceName()) == null) {
            manager.addIdpConfig(object);
        } else {
            manager.modifyIdpConfig(object);
        }
    }

    @Override
    public final void remove(String referenceName) throws ManagerException, DependencyException {
        IdpManager.getInstance().removeIdpConfig(referenceName);
    }

    @Override
    public final String[] getNames() {
        return IdpManager.getInstance().getConfigNames();
    }

    @Override
    public final IdpConfig[] getAll() {
        return IdpManager.getInstance().getIdpConfigs();
    }
}

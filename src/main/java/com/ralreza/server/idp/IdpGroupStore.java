/*
 * Exposes IdpGroup objects through the ManagedObjectStore interface by passing each operation
 * straight to the IdpManager singleton; no state is held between calls.
 */
package com.ralreza.server.idp;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class IdpGroupStore implements ManagedObjectStore<IdpGroup> {

    @Override
    public final IdpGroup get(String referenceName) {
        return IdpManager.getInstance().getIdpGroup(referenceName);
    }

    @Override
    public final void save(IdpGroup object) throws ManagerException {
        IdpManager manager = IdpManager.getInstance();

        // A group with an unknown reference name is added and a known one is modified, so save
        // works for both new and edited groups.
        if (manager.getIdpGroup(object.getReferenceName()) == null) {
            manager.addIdpGroup(object);
        } else {
            manager.modifyIdpGroup(object);
        }
    }

    @Override
    public final void remove(String referenceName) throws ManagerException, DependencyException {
        IdpManager.getInstance().removeIdpGroup(referenceName);
    }

    @Override
    public final String[] getNames() {
        return IdpManager.getInstance().getGroupNames();
    }

    @Override
    public final IdpGroup[] getAll() {
        return IdpManager.getInstance().getIdpGroups();
    }


}

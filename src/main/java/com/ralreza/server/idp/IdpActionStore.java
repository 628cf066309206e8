package com.ralreza.server.idp;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Reads and writes IdpAction objects to be persisted to disk.
 *
 */
public class IdpActionStore implements ManagedObjectStore<IdpAction> {

    /**
     * Get a IdpAction object from the internal store.
     *
     * @param referenceName The IdpAction object's reference name.
     * @return The IdpAction object.
     */
    @Override
    public final IdpAction get(String referenceName) {

        // Every operation here delegates to the IdpManager singleton; this store keeps no state of
        // its own.
        IdpManager idpManager = IdpManager.getInstance();
        return idpManager.getIdpAction(referenceName);
    }


    /**
     * Save a IdpAction object to the internal store.
     *
     * @param action The IdpAction object to save.
     * @throws ManagerException When the underlying storage fails
     */
    @Override
    public final void save(IdpAction action)
            throws ManagerException {

        IdpManager idpManager = IdpManager.getInstance();

        // The existence check makes save an upsert keyed by reference name. A new name is added,
        // and an existing one is modified in place.
        IdpAction oldAction = idpManager.getIdpAction(action.getReferenceName());
        if (oldAction == null) {
            // doesn't exist yet, add as new object
            idpManager.addIdpAction(action);
        } else {
            idpManager.modifyIdpAction(action);
        }
    }


    /**
     * Delete a IdpAction object from the internal store.
     *
     * @param referenceName The IdpAction object's reference name.
     * @throws ManagerException    when the underlying storage fails
     * @throws DependencyException when the object's deletion is refused because of given dependencies
     */
    @Override
    public final void remove(String referenceName)
            throws ManagerException, DependencyException {

        IdpManager idpManager = IdpManager.getInstance();
        // Refusal because of dependencies comes from the manager as a DependencyException and is
        // passed to the caller unchanged.
        idpManager.removeIdpAction(referenceName);
    }


    /**
     * Get a list of all of the IdpAction object names of the internal store.
     *
     * @return An array of all of the IdpAction object names.
     */
    @Override
    public final String[] getNames() {

        IdpManager idpManager = IdpManager.getInstance();
        // Names and objects come from separate manager calls, so the two arrays are not taken as
        // one snapshot.
        return idpManager.getActionNames();
    }


    /**
     * Get a list of all of the IdpAction objects of the internal store.
     *
     * @return An array of all of the IdpAction objects.
     */
    @Override
    public final IdpAction[] getAll() {

        IdpManager idpManager = IdpManager.getInstance();
        return idpManager.getIdpActions();
    }
}

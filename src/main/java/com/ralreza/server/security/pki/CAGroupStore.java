package com.ralreza.server.security.pki;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Adapter class used to allow external objects to manager core objects (resources) exposed by this module
 * (i.e. CAGroups). It provides a layer of protection to avoid external code accessing internal
 * resources directly hence bypassing the access-control checks.
 */
public class CAGroupStore implements ManagedObjectStore< CAGroup > {

// --------------------- Interface ManagedObjectStore ---------------------

    /**
     * Fetches a CAGroup registered in this storage/manager of resources given its name.
     *
     * @param caGroupReferenceName the reference name of CAGroup will be retrieved.
     * @return the CAGroup if it was found, {@code null} in other case.
     */
    @Override
    final public CAGroup get( final String caGroupReferenceName ) {
        // Returns null when no group has that name.
        return PKIManager.getInstance().getCAGroup( caGroupReferenceName );
    }

    /**
     * Stores a CAGroup to be accessible through this storage/manager.
     *
     * @param referenceObject CAGroup that will be added to this storage/manager.
     * @throws com.ralreza.server.ManagerException if referenced CAGroup couldn't be added.
     */
    @Override
    final public void save( final CAGroup referenceObject ) throws ManagerException {
        // The manager is looked up on every call rather than held by the store.
        final PKIManager pkiManager = PKIManager.getInstance();

        // Special case for modifying Default CA Group
        if( "DEFAULT".equals( referenceObject.getReferenceName() ) ) {
            // Saving "DEFAULT" is silently ignored: it is never added or modified through this
            // store.
            return;
        }

        // The reference name decides between add and modify, so a save with an existing name
        // overwrites that group.
        if( pkiManager.getCAGroup( referenceObject.getReferenceName() ) == null ) {
            pkiManager.addCAGroup( referenceObject );
        } else {
            pkiManager.modifyCAGroup( referenceObject );
        }
    }

    /**
     * Removes an CAGroup from this storage/manager given its name.
     *
     * @param caGroupReferenceName string representing the reference name of the CAGroup to be removed.
     * @throws com.ralreza.server.ManagerException
     *                             if an unexpected error occurs while obtaining or removing the CAGroup object.
     * @throws DependencyException if the CAGroup is being referenced by other objects.
     */
    @Override
    final public void remove( final String caGroupReferenceName ) throws ManagerException, DependencyException {
        final PKIManager pkiManager = PKIManager.getInstance();
        // Dependency checks and DependencyException come from removeCAGroup.
        pkiManager.removeCAGroup( caGroupReferenceName );
    }

    /**
     * Returns a list indicating the names of CAGroups registered in this storage/manager.
     *
     * @return a string array with zero or more elements, each represents the reference name of a registered CAGroup.
     */
    @Override
    final public String[] getNames() {
        final PKIManager pkiManager = PKIManager.getInstance();
        return pkiManager.getCAGroupNames();
    }

    /**
     * Provides all CAGroups registered in this storage/manager.
     *
     * @return an array of CAGroups registered. It may return an empty array.
     */
    @Override
    final public CAGroup[] getAll() {
        final PKIManager pkiManager = PKIManager.getInstance();
        return pkiManager.getCAGroups();
    }
}

/*
 * Store holding exactly one LocalLoginPolicy. Reads and saves synchronize on this helper. A save
 * swaps in the given object, but only if its reference name is unchanged. So there is always a
 * policy, and always under the same name.
 */
package com.ralreza.server.security.access;

import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * Holds the one login policy of the local user list for the local login module.
 */
public class LocalLoginHelper implements ManagedObjectStore<LocalLoginPolicy> {

    /**
     * Starts with a default policy, so get and getNames work before any save.
     */
    private LocalLoginPolicy policy = new LocalLoginPolicy();

    @Override
    public synchronized LocalLoginPolicy get(final String name) {
        return policy.getReferenceName().equals(name) ? policy : null;
    }

    /**
     * Replaces the settings of the local login policy.
     */
    @Override
    public synchronized void save(final LocalLoginPolicy object) throws ManagerException {
        // Only a policy with the current reference name is accepted; any other name is rejected
        // with a localized message.
        if (!policy.getReferenceName().equals(object.getReferenceName())) {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("ABSMGR_USER_CANNOT_ADD_SYSTEM_DEFAULT", object.getReferenceName()));
        }
        // The given object itself replaces the held one; no copy is made.
        policy = object;
    }

    /**
     * The local login policy cannot be removed.
     */
    @Override
    public void remove(final String name) throws ManagerException {
        // Always throws; it reads no state, so it needs no lock.
        throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("ABSMGR_USER_CANNOT_REMOVE_DEFAULT_OBJECT", name));
    }

    @Override
    public synchronized String[] getNames() {
        return new String[] {policy.getReferenceName()};
    }

    @Override
    public synchronized LocalLoginPolicy[] getAll() {
        return new LocalLoginPolicy[] {policy};
    }
}

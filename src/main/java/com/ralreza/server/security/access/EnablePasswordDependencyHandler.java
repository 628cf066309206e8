/*
 * Store that reads the enable password from the AccessManager singleton on every call, so it
 * always shows the current value. Saving goes back through AccessManager.
 */
package com.ralreza.server.security.access;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Gives access to the enable password kept by the {@link AccessManager}. There is only one; it
 * cannot be removed.
 */
public class EnablePasswordDependencyHandler implements ManagedObjectStore<EnablePassword> {

    @Override
    public final EnablePassword get(String name) {
        final EnablePassword enablePassword = AccessManager.getInstance().getEnablePassword();
        // Returns the password only when the name matches its reference name; otherwise, or when
        // none is set, returns null.
        return enablePassword != null && enablePassword.getReferenceName().equals(name) ? enablePassword : null;
    }

    @Override
    public final void save(EnablePassword enablePassword) throws ManagerException {
        // AccessManager takes the new password; this handler keeps no copy.
        AccessManager.getInstance().modifyEnablePassword(enablePassword);
    }

    @Override
    public final void remove(String name) throws ManagerException, DependencyException {
        // Always throws, whatever the name.
        throw new ManagerException("The enable password cannot be removed");
    }

    @Override
    public final String[] getNames() {
        final EnablePassword enablePassword = AccessManager.getInstance().getEnablePassword();
        // Empty when no enable password is set; otherwise its single name.
        return enablePassword == null ? new String[0] : new String[] {enablePassword.getReferenceName()};
    }

    @Override
    public final EnablePassword[] getAll() {
        final EnablePassword enablePassword = AccessManager.getInstance().getEnablePassword();
        return enablePassword == null ? new EnablePassword[0] : new EnablePassword[] {enablePassword};
    }
}

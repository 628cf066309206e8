/*
 * Login policy with a fixed name, NAME, set by its constructor. Its one setting is the
 * haltOnUserFound flag, which both getters return.
 */
package com.ralreza.server.security.access;

import com.ralreza.auth.login.LoginPolicy;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ProcessState;

/**
 * The login policy of the local user list: users defined on this system log in against it before
 * any external login policy is tried.
 */
public class LocalLoginPolicy extends AbstractManagedObject implements LoginPolicy {

    /** The reference name of the local login policy. */
    public static final String NAME = "LocalUsers";

    private boolean haltOnUserFound;

    public LocalLoginPolicy() {
        try {
            setReferenceName(NAME);
            setDisplayName(NAME);
        } catch (ValidationException ignored) {
        }
    }

    /**
     * @return whether a failed local login stops the search through the other login policies
     */
    public boolean isHaltOnUserFound() {
        return haltOnUserFound;
    }

    public void setHaltOnUserFound(final boolean haltOnUserFound) {
        this.haltOnUserFound = haltOnUserFound;
    }

    /**
     * Ignores the process state and returns the same flag as the getter without arguments.
     */
    @Override
    public boolean isHaltOnUserFound(final ProcessState processState) {
        return haltOnUserFound;
    }
}

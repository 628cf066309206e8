/*
 * Holds the reference names of the SSH keys allowed to log in with public key authentication, as a
 * managed object that can be cloned along with its own list.
 */
package com.ralreza.server.security.ssh;

import com.ralreza.annotation.DependsOn;
import com.ralreza.server.AbstractManagedObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of SSH public keys (by reference name) that may log in with public key
 * authentication.
 */
public class AuthorizedSshKeys extends AbstractManagedObject {

    private List<String> _authorizedKeys = new ArrayList<>();

    /**
     * @return the reference names of the authorized keys; never {@code null}
     */
    @DependsOn(type = SshKey.class)
    public List<String> getAuthorizedKeys() {
        return _authorizedKeys;
    }

    public void setAuthorizedKeys(final List<String> authorizedKeys) {
        // A null list is stored as an empty one, so the getter never returns null.
        _authorizedKeys = authorizedKeys == null ? new ArrayList<>() : authorizedKeys;
    }

    @Override
    public AuthorizedSshKeys clone() {
        final AuthorizedSshKeys copy = (AuthorizedSshKeys) super.clone();
        // The copy gets its own list, so adding or removing names on it leaves the original
        // unchanged.
        copy._authorizedKeys = new ArrayList<>(_authorizedKeys);
        return copy;
    }
}

/*
 * Keeps an ordered list of KnownHost entries as a managed object; the setter and clone keep that
 * list non-null.
 */
package com.ralreza.server.security.ssh;

import com.ralreza.server.AbstractManagedObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of known hosts, each with the SSH key its server key is checked against.
 */
public class KnownHosts extends AbstractManagedObject {

    private List<KnownHost> _knownHosts = new ArrayList<>();

    /**
     * @return the known hosts; never {@code null}
     */
    public List<KnownHost> getKnownHosts() {
        return _knownHosts;
    }

    public void setKnownHosts(final List<KnownHost> knownHosts) {
        _knownHosts = knownHosts == null ? new ArrayList<>() : knownHosts;
    }

    @Override
    public KnownHosts clone() {
        final KnownHosts copy = (KnownHosts) super.clone();
        // Only the list is copied: both objects share the same KnownHost entries, so setHost on an
        // entry shows in both.
        copy._knownHosts = new ArrayList<>(_knownHosts);
        return copy;
    }
}

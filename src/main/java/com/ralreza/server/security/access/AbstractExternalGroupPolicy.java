package com.ralreza.server.security.access;

import com.ralreza.license.Feature;

/**
 * A group that comes from an external identity source (LDAP, Kerberos, ...). Such groups are
 * hidden from the lists of local groups, and each is tied to the licensed feature of its source.
 */
public abstract class AbstractExternalGroupPolicy extends GroupPolicy {

    /**
     * Returns the licensed feature the group's source needs.
     */
    public abstract Feature getLicensableFeature();
}

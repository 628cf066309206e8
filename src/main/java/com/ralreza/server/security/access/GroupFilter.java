package com.ralreza.server.security.access;

/**
 * Picks group policies, e.g. the groups an external user belongs to.
 */
public interface GroupFilter {

    /**
     * Tells whether the group is picked.
     */
    boolean accept(GroupPolicy policy);
}

/*
 * Gathers what is needed to serve one API. isEnabled decides whether it is served,
 * getListenerPolicy and getVirtualDirectory where, and getLicensableFeature and
 * getConnectionInterface what it is licensed and counted under. getDomainPolicy governs sign-in
 * when isAdmin is true. Only the enabled state has a setter in this interface; everything else
 * comes from the implementing class.
 */
package com.ralreza.server.management;

import com.ralreza.license.Feature;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.gateway.VirtualDirectory;
import com.ralreza.server.security.access.ConnectionInterface;

/**
 * The settings of an API the server offers on one of its listeners (the REST API, the portal API):
 * whether it is on, the listener, the virtual directory it is served under, the licence feature it
 * needs and, for an administrative API, the domain policy that governs access.
 * {@link ApiPolicyManager} keeps these policies.
 */
public interface ApiPolicy extends ManagedObject
{
    boolean isEnabled();

    void setEnabled(boolean enabled);

    /**
     * @return the name of the listener policy the API is served on.
     */
    String getListenerPolicy();

    /**
     * @return the virtual directory the API is served under.
     */
    VirtualDirectory getVirtualDirectory();

    /**
     * @return the id of the node that stands for the API in the namespace.
     */
    Integer getDummyNodeId();

    /**
     * @return the licence feature the API needs.
     */
    Feature getLicensableFeature();

    /**
     * @return the interface its sessions are counted under.
     */
    ConnectionInterface getConnectionInterface();

    /**
     * @return true if administrators sign in to the API, under the domain policy.
     */
    boolean isAdmin();

    /**
     * @return the domain policy that governs administrative access.
     */
    String getDomainPolicy();
}

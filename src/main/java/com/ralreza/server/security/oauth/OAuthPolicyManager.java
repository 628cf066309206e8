package com.ralreza.server.security.oauth;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.process.webservice.WebServiceManager;

/**
 * Adapts the WebServiceManager singleton to ManagedObjectStore. It holds no state of its own, and
 * every call is delegated.
 */
public class OAuthPolicyManager implements ManagedObjectStore<OAuthPolicy> {
    /**
     * Retrieves the OAuth Policy with the specified name (key).
     * @param name policy name.
     * @return OAuth Policy with the specified name (key).
     */
    @Override
    public final OAuthPolicy get(String name) {
        return WebServiceManager.getInstance().getOAuthPolicy(name);
    }

    /**
     * Adds the policy, or modifies it if a policy with the same reference name exists.
     *
     * @param policy {@link OAuthPolicy}
     * @throws ManagerException If an error occurs while saving the OAuthPolicy
     */
    @Override
    public final void save(OAuthPolicy policy) throws ManagerException {
        final WebServiceManager wsMgr = WebServiceManager.getInstance();
        // Whether to add or modify is decided by looking up the policy's reference name, so a
        // changed reference name is added as a new policy.
        if (wsMgr.getOAuthPolicy(policy.getReferenceName()) == null) {
            wsMgr.addOAuthPolicy(policy);
        } else {
            wsMgr.modifyOAuthPolicy(policy);
        }
    }

    /**
     * Removes an OAuthPolicy.
     *
     * @param name {@link String} Key of the policy to remove
     * @throws ManagerException If the policy cannot be removed
     * @throws DependencyException If the policy cannot be removed because of a dependency
     */
    @Override
    public final void remove(String name) throws ManagerException, DependencyException {
        // Exceptions from WebServiceManager, including dependency failures, pass through
        // unchanged.
        WebServiceManager.getInstance().removeOAuthPolicy(name);
    }

    /**
     * Returns the names of the OAuthPolicy instances in this manager.
     *
     * @return array of OAuthPolicy names
     */
    @Override
    public final String[] getNames() {
        return WebServiceManager.getInstance().getOAuthPolicyNames();
    }

    /**
     * Returns an array of OAuthPolicy handled by this manager.
     *
     * @return array of OAuthPolicy.
     */
    @Override
    public final OAuthPolicy[] getAll() {
        return WebServiceManager.getInstance().getOAuthPolicies();
    }
}

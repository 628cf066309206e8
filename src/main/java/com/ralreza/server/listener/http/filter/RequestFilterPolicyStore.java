package com.ralreza.server.listener.http.filter;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * <h3>Abstract</h3>
 * <p>
 * {@code RequestFilterPolicyStore} implements a data store for RequestFilterPolicy objects.
 * </p>
 * <h3>Details</h3>
 * <p>
 * The data store used for <i>Request Filtering</i> is the manager itself.
 * </p>
 */
public class RequestFilterPolicyStore implements ManagedObjectStore<RequestFilterPolicy> {
    /**
     * Retrieve a policy by reference name.
     * @param referenceName The reference name of the policy.
     * @return The matching policy or null if no matching policy was found.
     */
    @Override
    public final RequestFilterPolicy get(String referenceName) {
        // The store holds no state. Every call goes to the RequestManager singleton.
        RequestManager manager = RequestManager.getInstance();
        return manager.getRequestFilterPolicy(referenceName);
    }

    /**
     * Persist a policy in the store, adding it if new and modifying it otherwise.
     * 
     * @param policy The policy to save to the data store.
     * @throws ManagerException If the policy fails validation.
     */
    @Override
    public final void save(RequestFilterPolicy policy) throws ManagerException {
        RequestManager manager = RequestManager.getInstance();

        try {
            // Saving adds or replaces by reference name. A policy whose name is unknown is added
            // rather than modified.
            if (manager.getRequestFilterPolicy(policy.getReferenceName())  == null) {
                manager.addRequestFilterPolicy(policy);
            }
            else {
                manager.modifyRequestFilterPolicy(policy);
            }
        }
        catch (ValidationException e) {
            // Validation failures from either call reach the caller as ManagerException.
            throw new ManagerException(e.getMessage(), e);
        }
    }

    /**
     * Delete a policy by its reference name.
     * @param referenceName The name of the policy to delete.
     * @throws ManagerException Thrown if an error occurs while removing the policy.
     * @throws DependencyException Thrown if there are policies that depend on the specified policy.
     */
    @Override
    public final void remove(String referenceName) 
    throws ManagerException, DependencyException {
        RequestManager manager = RequestManager.getInstance();
        // DependencyException from the manager passes through unchanged.
        manager.removeRequestFilterPolicy(referenceName);
    }

    /**
     * Returns the names of all policies in the store.
     * @return The names of all policies in the store.
     */
    @Override
    public final String[] getNames() {
        RequestManager manager = RequestManager.getInstance();
        return manager.getPolicyNames();
    }

    /**
     * Returns a list of all <code>RequestFilterPolicy</code> objects defined in the store.
     * @return The list of <code>RequestFilterPolicy</code>.
     */
    @Override
    public final RequestFilterPolicy[] getAll() {
        RequestManager manager = RequestManager.getInstance();
        return manager.getRequestFilterPolicies();
    }
}

/*
 * Adapts the OpenApiManager singleton to the ManagedObjectStore interface. Every call is passed
 * straight through without caching, so each read reflects the manager's current state.
 */
package com.ralreza.server.openapi;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Store for OpenAPI policies that hands every call to the OpenApiManager singleton.
 */
public final class OpenApiPolicyAdapter implements ManagedObjectStore<OpenApiPolicy> {

	@Override
	public OpenApiPolicy get(String name) {
		return OpenApiManager.getInstance().getOpenApiPolicy(name);
	}

	@Override
	public void save(OpenApiPolicy policy) throws ManagerException {
		OpenApiManager mngr = OpenApiManager.getInstance();
		// Existence of the reference name decides between add and modify, so one save call both
		// creates a new policy and updates a stored one.
		if (mngr.getOpenApiPolicy(policy.getReferenceName()) == null) {
			mngr.addOpenApiPolicy(policy);
		} else {
			mngr.modifyOpenApiPolicy(policy);
		}
	}

	@Override
	public void remove(String name) throws ManagerException, DependencyException {
		OpenApiManager.getInstance().removeOpenApiPolicy(name);
	}

	@Override
	public String[] getNames() {
		return OpenApiManager.getInstance().getOpenApiPolicyNames();
	}

	@Override
	public OpenApiPolicy[] getAll() {
		return OpenApiManager.getInstance().getOpenApiPolicies();
	}
}

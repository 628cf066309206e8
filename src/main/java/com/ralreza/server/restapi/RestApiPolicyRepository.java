/*
 * Adapts the RestApiManager singleton to the ManagedObjectStore contract for REST API policies. It
 * delegates every call to the current manager instance and keeps no state. save is an upsert: a
 * null lookup by reference name means add, otherwise modify, and no further step follows either
 * branch.
 */
package com.ralreza.server.restapi;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class RestApiPolicyRepository implements ManagedObjectStore<RestApiPolicy> {
	
	@Override
	public final RestApiPolicy get(String referenceName) {
		return RestApiManager.getInstance().getRestApiPolicy(referenceName);
	}

	@Override
	public final void save(RestApiPolicy restApiPolicy) throws ManagerException {
		RestApiManager restApiManager = RestApiManager.getInstance();
		if (restApiManager.getRestApiPolicy(restApiPolicy.getReferenceName()) == null) {
			restApiManager.addRestApiPolicy(restApiPolicy);
		} else {
			restApiManager.modifyRestApiPolicy(restApiPolicy);
		}
	}

	@Override
	public final void remove(String policyName) throws ManagerException, DependencyException {
		RestApiManager.getInstance().removeRestApiPolicy(policyName);
	}

	@Override
	public final String[] getNames() {
		// Names come from getPolicyNames, while getAll uses getRestApiPolicies.
		return RestApiManager.getInstance().getPolicyNames();
	}

	@Override
	public final RestApiPolicy[] getAll() {
		return RestApiManager.getInstance().getRestApiPolicies();
	}
}

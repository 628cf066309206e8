/*
 * Exposes STS policies as a managed object store by passing every call to the WebServiceManager
 * singleton, so it keeps no state of its own. Saving is an upsert: the manager is first asked for
 * a policy under the entity's reference name, and the answer decides between add and modify.
 */
package com.ralreza.server.process.webservice.sts;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.process.webservice.WebServiceManager;

public class StsPolicyStore implements ManagedObjectStore<StsPolicy> {
	@Override
	public final StsPolicy get(String referenceName) {
		return WebServiceManager.getInstance().getStsPolicy(referenceName);
	}

	@Override
	public final void save(StsPolicy entity) throws ManagerException {
		WebServiceManager manager = WebServiceManager.getInstance();
		// The reference name is the key, so saving a policy whose name already exists replaces
		// that policy rather than adding a second one.
		if (manager.getStsPolicy(entity.getReferenceName()) == null) manager.addStsPolicy(entity);
		else manager.modifyStsPolicy(entity);
	}

	@Override
	public final void remove(String referenceName) throws ManagerException, DependencyException {
		WebServiceManager.getInstance().removeStsPolicy(referenceName);
	}

	@Override
	public final String[] getNames() {
		return WebServiceManager.getInstance().getStsPolicyNames();
	}

	@Override
	public final StsPolicy[] getAll() {
		return WebServiceManager.getInstance().getStsPolicies();
	}
}

/*
 * Exposes STS XML policies as a managed object store by passing every call to the
 * WebServiceManager singleton, keeping no state of its own. Saving is an upsert: a lookup by the
 * entity's reference name picks add when nothing is found and modify otherwise.
 */
package com.ralreza.server.process.webservice.sts;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.process.webservice.WebServiceManager;

public class StsXmlPolicyStore implements ManagedObjectStore<StsXmlPolicy> {
	@Override
	public final StsXmlPolicy get(String referenceName) {
		return WebServiceManager.getInstance().getStsXmlPolicy(referenceName);
	}

	@Override
	public final void save(StsXmlPolicy entity) throws ManagerException {
		WebServiceManager manager = WebServiceManager.getInstance();
		// The reference name is the key, so saving under an existing name replaces that policy
		// instead of adding a duplicate.
		if (manager.getStsXmlPolicy(entity.getReferenceName()) == null) manager.addStsXmlPolicy(entity);
		else manager.modifyStsXmlPolicy(entity);
	}

	@Override
	public final void remove(String referenceName) throws ManagerException, DependencyException {
		WebServiceManager.getInstance().removeStsXmlPolicy(referenceName);
	}

	@Override
	public final String[] getNames() {
		return WebServiceManager.getInstance().getStsXmlPolicyNames();
	}

	@Override
	public final StsXmlPolicy[] getAll() {
		return WebServiceManager.getInstance().getStsXmlPolicies();
	}
}

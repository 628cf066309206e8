/*
 * Exposes the manager's operation directory through ManagedObjectStore, resolving the manager
 * singleton on each call. save inserts when no operation with that reference name is stored,
 * assigning it a fresh namespace node id, and otherwise modifies the stored one.
 */
package com.ralreza.server.openapi;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.process.NamespaceManager;

public final class OpenApiOperationStore implements ManagedObjectStore<Operation> {

	@Override
	public Operation get(String name) {
		OpenApiManager mngr = OpenApiManager.getInstance();
		return mngr.getOperation(name);
	}

	@Override
	public void save(Operation operation) throws ManagerException {
		OpenApiManager mngr = OpenApiManager.getInstance();
		if (mngr.getOperation(operation.getReferenceName()) == null) {
			// Ids come from the same counter as namespace nodes, and operationsById in the manager
			// is keyed by this id.
			operation.setId(NamespaceManager.getInstance().nextNodeId());
			mngr.addOperation(operation);
		} else {
			mngr.modifyOperation(operation);
		}
	}

	@Override
	public void remove(String name) throws ManagerException, DependencyException {
		OpenApiManager mngr = OpenApiManager.getInstance();
		mngr.removeOperation(name);
	}

	@Override
	public String[] getNames() {
		OpenApiManager mngr = OpenApiManager.getInstance();
		return mngr.getOperationNames();
	}

	@Override
	public Operation[] getAll() {
		OpenApiManager mngr = OpenApiManager.getInstance();
		return mngr.getOperations();
	}

}

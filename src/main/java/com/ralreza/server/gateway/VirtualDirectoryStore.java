/*
 * Adapts virtual directories to the generic managed-object store interface, passing reads, name
 * lists, listings and removal to the GatewayManager singleton. Saving is split by type:
 * file-system virtual directory nodes go to NodeStore, and every other virtual directory is added
 * to or modified in GatewayManager.
 */
package com.ralreza.server.gateway;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.process.NodeStore;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;

public class VirtualDirectoryStore implements ManagedObjectStore<VirtualDirectory> {

	@Override
	public final VirtualDirectory get(String referenceName) {
		return GatewayManager.getInstance().getVirtualDirectory(referenceName);
	}

	@Override
	public final void save(VirtualDirectory virtualDirectory) throws ManagerException {
		// The class is compared exactly, not with instanceof, so a subclass of
		// FSVirtualDirectoryNode takes the GatewayManager path.
		if (FSVirtualDirectoryNode.class == virtualDirectory.getClass())
			new NodeStore().save((FSVirtualDirectoryNode) virtualDirectory);
		else {
			GatewayManager gatewayManager = GatewayManager.getInstance();
			// An unknown reference name means a new directory is added; a known one is replaced
			// through modify.
			if (gatewayManager.getVirtualDirectory(virtualDirectory.getReferenceName()) == null)
				gatewayManager.addVirtualDirectory(virtualDirectory);
			else
				gatewayManager.modifyVirtualDirectory(virtualDirectory);
		}
	}

	@Override
	public final void remove(String referenceName) throws ManagerException, DependencyException {
		GatewayManager.getInstance().removeVirtualDirectory(referenceName);
	}

	@Override
	public final String[] getNames() {
		return GatewayManager.getInstance().getVirtualDirectoryNames();
	}

	@Override
	public final VirtualDirectory[] getAll() {
		return GatewayManager.getInstance().getVirtualDirectories();
	}
}

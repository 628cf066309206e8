/*
 * Adapts managed machine policies to the generic managed-object store interface, passing every
 * operation to the GdmManager singleton; saving links the SSL policy first, then adds or modifies
 * by reference name.
 */
package com.ralreza.server.gdm;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;

public final class ManagedMachinePolicyStore implements ManagedObjectStore<ManagedMachinePolicy> {

	@Override
	public final ManagedMachinePolicy get(String referenceName) {
		return GdmManager.getInstance().getManagedMachinePolicy(referenceName);
	}

	@Override
	public final void save(ManagedMachinePolicy managedObject) throws ManagerException {
		final ManagedMachinePolicy policy;

		policy = managedObject;
		final GdmManager GDMManager = GdmManager.getInstance();
		// Done before the add-or-modify branch so both paths store the policy after linking.
		GDMManager.linkSslPolicy(policy);
		// No existing policy under this reference name means add; otherwise modify replaces it.
		if (GDMManager.getManagedMachinePolicy(policy.getReferenceName()) == null)
			GDMManager.addManagedMachinePolicy(policy);
		else
			GDMManager.modifyManagedMachinePolicy(policy);
	}

	@Override
	public final void remove(String referenceName) throws ManagerException, DependencyException {
		GdmManager.getInstance().removeManagedMachinePolicy(referenceName);
	}

	@Override
	public final String[] getNames() {
		return GdmManager.getInstance().getManagedMachinePolicyNames();
	}

	@Override
	public final ManagedMachinePolicy[] getAll() {
		return GdmManager.getInstance().getManagedMachinePolicies();
	}
}

/*
 * Adapts the BackupManager singleton to the generic ManagedObjectStore contract for backup
 * policies. Every operation fetches the current manager instance and delegates to it, so this
 * class keeps no state of its own. Saving is an upsert that picks add or modify by reference name,
 * then refreshes the manager's configuration.
 */
package com.ralreza.server.repository;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class BackupPolicyRepository implements ManagedObjectStore<BackupPolicy> {

	@Override
	public final BackupPolicy get(String referenceName) {
		return BackupManager.getInstance().getBackupPolicy(referenceName);
	}

	@Override
	public final void save(BackupPolicy backupPolicy) throws ManagerException {
		BackupManager backupManager = BackupManager.getInstance();
		// Existence is decided by reference name alone: a null lookup means the policy is new and
		// is added.
		if (backupManager.getBackupPolicy(backupPolicy.getReferenceName()) == null) {
			backupManager.addBackupPolicy(backupPolicy);
		} else {
			backupManager.modifyBackupPolicy(backupPolicy);
		}
		// Runs after both the add and the modify branch, so any save is followed by a
		// configuration refresh.
		backupManager.refreshConfiguration();
	}

	@Override
	public final void remove(String policyName) throws ManagerException, DependencyException {
		BackupManager.getInstance().removeBackupPolicy(policyName);
	}

	@Override
	public final String[] getNames() {
		return BackupManager.getInstance().getBackupPolicyNames();
	}

	@Override
	public final BackupPolicy[] getAll() {
		return BackupManager.getInstance().getBackupPolicies();
	}
}

/*
 * Exposes the single live logging configuration held by LoggingManager as a managed object store.
 * get and getAll return that configuration whatever the namespace path, save applies the given
 * object through LoggingManager, and the store reports one fixed name.
 */
package com.ralreza.server.logging;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class LoggingConfigStore implements ManagedObjectStore<LoggingConfiguration> {

	@Override
	public LoggingConfiguration get(String namespacePath) {
		return LoggingManager.getInstance().getLoggingConfiguration();
	}

	@Override
	public void save(LoggingConfiguration object) throws ManagerException {
		LoggingManager.getInstance().applyConfiguration(object);
	}

	/**
	 * The configuration always exists, so remove is a no-op.
	 */
	@Override
	public void remove(String namespacePath) throws ManagerException, DependencyException {
		// Nothing to delete
	}

	@Override
	public String[] getNames() {
		// One fixed name, matching the single element that getAll returns.
		return new String[]{"logging-config"};
	}

	@Override
	public LoggingConfiguration[] getAll() {
		LoggingConfiguration config = LoggingManager.getInstance().getLoggingConfiguration();
		return new LoggingConfiguration[]{config};
	}

}

/*
 * Adapts the single document settings object kept by TaskListManager to the generic managed object
 * store. Reads and saves go straight to the manager, and removal always fails. The name and object
 * lists hold either that one object or nothing when the manager has none.
 */
package com.ralreza.server.process.task;

import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Store for the one document settings object, backed by the TaskListManager singleton.
 */
public class DocumentSettingsStore implements ManagedObjectStore<DocumentSettings>
{
	private static final String NAME = "DocumentSettings";

	@Override
	public final DocumentSettings get(final String referenceName)
	{
		DocumentSettings settings = TaskListManager.getInstance().getDocumentSettings();
		// Only an exact match on the reference name returns the settings; any other name,
		// including null, gives null.
		return settings != null && settings.getReferenceName().equals(referenceName) ? settings : null;
	}

	@Override
	public final void save(final DocumentSettings object) throws ManagerException
	{
		TaskListManager.getInstance().modifyDocumentSettings(object);
	}

	/**
	 * The settings always exist, so they cannot be removed.
	 *
	 * @throws ManagerException always
	 */
	@Override
	public final void remove(final String referenceName) throws ManagerException
	{
		throw new ManagerException("The document settings cannot be removed: " + referenceName);
	}

	@Override
	public final String[] getNames()
	{
		// The listed name is the constant "DocumentSettings", not read from the object itself.
		return TaskListManager.getInstance().getDocumentSettings() == null ? new String[0] : new String[] {NAME};
	}

	@Override
	public final DocumentSettings[] getAll()
	{
		DocumentSettings settings = TaskListManager.getInstance().getDocumentSettings();
		return settings == null ? new DocumentSettings[0] : new DocumentSettings[] {settings};
	}
}

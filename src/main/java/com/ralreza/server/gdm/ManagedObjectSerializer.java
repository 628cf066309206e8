/*
 * Converts a managed object to preferences XML bytes and back through one scratch preferences node
 * named serializer under this class's node. openSerializerRepository deletes and recreates that
 * node, and both serialize and deserialize remove it in a finally block; they are synchronized
 * because they share it. When a policy has selected editables, the exported XML is also passed
 * through MachinePolicyExporter.
 */
package com.ralreza.server.gdm;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.management.ConfigurationManagerException;
import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.server.repository.PreferencesWrapperException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;

public final class ManagedObjectSerializer {

	private static final String SERIALIZER_NAME = "serializer";

	private ManagedObjectSerializer() {
	}

	public static final synchronized byte[] serialize(ManagedObject object, ManagedMachinePolicy policy) throws BackingStoreException, IOException, ConfigurationManagerException {
		final byte[] bytes;

		// Starts from a freshly recreated node, so the export holds only the object put below.
		final PreferencesWrapper repos = openSerializerRepository();
		try {
			repos.putObject(object.getReferenceName(), object);
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
					BufferedOutputStream bos = new BufferedOutputStream(baos)) {
				repos.exportSubtree(bos);
				bytes = baos.toByteArray();
			}
		} finally {
			// Removes the scratch node even if putObject or the export throws.
			if (repos != null)
				repos.removeNode();
		}

		int selectedEditableCount = 0;
		if (policy != null)
			selectedEditableCount = policy.getSelectedEditables().length;
		// A null policy or one with zero selected editables returns the raw export unchanged.
		if (selectedEditableCount > 0) {
			try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
					BufferedInputStream bis = new BufferedInputStream(bais);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					BufferedOutputStream bos = new BufferedOutputStream(baos)) {
				MachinePolicyExporter.transformExport(bis, bos, policy, false);
				return baos.toByteArray();
			}
		}

		return bytes;
	}

	public static final synchronized ManagedObject deserialize(byte[] bytes) throws IOException, BackingStoreException, InvalidPreferencesFormatException, PreferencesWrapperException {
		final ManagedObject deserializedObject;

		// Stays null and is returned when the imported data leaves no child under the scratch
		// node.
		deserializedObject = null;
		final PreferencesWrapper repos = openSerializerRepository();
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			PreferencesWrapper.importPreferences(bais);
			final String[] names = repos.getChildNames();
			// Only the first child is loaded; serialize writes one object per call.
			if (names.length > 0)
				return repos.loadManagedObject(names[0]);
		} finally {
			if (repos != null)
				repos.removeNode();
		}

		return deserializedObject;
	}

	public static PreferencesWrapper openSerializerRepository() throws BackingStoreException {
		PreferencesWrapper rootNode;
		PreferencesWrapper repos;

		rootNode = new PreferencesWrapper(ManagedObjectSerializer.class);
		// Drops any node left by an earlier call before creating a fresh one.
		rootNode.childNode(SERIALIZER_NAME).removeNode();
		repos = rootNode.childNode(SERIALIZER_NAME);
		repos.flushCache();
		return repos;
	}

	/**
	 * Logs a failure of the GDM serializer or configuration database, with its cause, to the
	 * system log.
	 *
	 * @param key the message key
	 * @param e the failure
	 */
	public static void logError(String key, Exception e) {
		// Logged at severe level, passing the exception along with the key.
		LoggingManager.getInstance().getSystemLogger().severe(key, e);
	}
}

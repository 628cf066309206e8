package com.ralreza.server.gdm;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagerException;
import com.ralreza.util.ClassKeyedMap;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ManagedObjectRegistry {

	private static ManagedObjectRegistry instance;

	/**
	 * The singleton is created lazily. The method is synchronized so that concurrent first calls
	 * create only one instance.
	 */
	public static final synchronized ManagedObjectRegistry getInstance() {
		if (instance == null) {
			instance = new ManagedObjectRegistry();
		}
		return instance;
	}

	private final TypeKeyedStores stores = new TypeKeyedStores();

	private ManagedObjectRegistry() {
	}

	/**
	 * Register a ManagedObjectStore for a given class. 
	 * 
	 * @param type This is the class for which the ManagedObjectStore is being registered.
	 * @param managedObjectStore The ManagedObjectStore.  If null, nothing is registered.
	 * @param <T>
	 * @param <M>
	 */
	public <T extends ManagedObject, M extends T> void register(final Class<M> type, final ManagedObjectStore<T> managedObjectStore) {
		synchronized (stores) {
			// A null store is ignored, so passing null never clears an existing registration.
			if (managedObjectStore != null) {
				stores.put(type, managedObjectStore);
			}
		}
	}

	/**
	 * Convenience method for getting a ManagedObjectStore given a ManagedObjectDescriptor
	 *  
	 * @param descriptor
	 * @return A ManagedObjectStore that can be used for the class type of descriptor.
	 */
	public <M extends ManagedObject, T extends M> ManagedObjectStore<M> getStore(final ManagedObjectDescriptor<T> descriptor) {
		return getStore(descriptor.getManagedObjectClass());
	}

	/**
	 * Get a ManagedObjectStore for a give managed object class.
	 * @param managedObjectClass
	 * @return A ManagedObjectStore for the given managed object class.
	 */
	public <M extends ManagedObject, T extends M> ManagedObjectStore<M> getStore(final Class<T> managedObjectClass) {
		synchronized (stores) {
			// Returns whatever the class-keyed lookup yields. resolveDisplayName treats a null
			// result as no registered store.
			return stores.get(managedObjectClass);
		}
	}

	/**
	 * Get the managed object for each descriptor in the set. 
	 * 
	 * @param descriptorSet
	 * @return A set containing an entry for each descriptor in the set.
	 * @throws ManagerException
	 */
	public final Set<ManagedObject> getObjects(final Set<ManagedObjectDescriptor<?>> descriptorSet) throws ManagerException {
		// LinkedHashSet keeps descriptor order and collapses equal results, so the set can hold
		// fewer entries than there are descriptors. A null returned by a store is kept as a null
		// entry.
		final Set<ManagedObject> result = new LinkedHashSet<>();
		for (ManagedObjectDescriptor<?> descriptor : descriptorSet) {
			result.add(getObject(descriptor));
		}

		return result;
	}

	/**
	 * Get a managed object given a ManagedObjectDescriptor. 
	 * 
	 * @param managedObjectDescriptor The descriptor of the object to get.
	 * @return A ManagedObject which has a class type of the descriptor containing the given referenceName.
	 * @throws ManagerException 
	 */
	@SuppressWarnings("unchecked")
	public ManagedObject getObject(final ManagedObjectDescriptor<?> managedObjectDescriptor) throws ManagerException {
		// The wildcard descriptor is cast unchecked so that the generic getStore overload can be
		// called.
		final ManagedObjectStore<ManagedObject> store = getStore((ManagedObjectDescriptor<ManagedObject>) managedObjectDescriptor);
		return store.get(managedObjectDescriptor.getManagedObjectReferenceName());
	}

	private static final class TypeKeyedStores {
		private final ClassKeyedMap<ManagedObject, ManagedObjectStore<?>> map = new ClassKeyedMap<>();

		@SuppressWarnings("unchecked")
		public final <M extends ManagedObject, T extends M> ManagedObjectStore<M> get(final Class<T> type) {
			return (ManagedObjectStore<M>) map.lookup(type);
		}

		public final <M extends ManagedObject, T extends M> void put(final Class<T> type, final ManagedObjectStore<M> key) {
			map.put(type, key);
		}
	}

	/**
	 * Resolves the reference name of a descriptor to a display name.
	 * Returns the reference name if no store is registered, the object does not exist or the lookup fails.
	 */
	public final String resolveDisplayName(final ManagedObjectDescriptor<?> managedObjectDescriptor) {
		final ManagedObjectStore<?> store = getStore(managedObjectDescriptor.getManagedObjectClass());
		final String fallback = managedObjectDescriptor.getManagedObjectReferenceName();

		if (store == null)
			return fallback;

		try {
			// The reference name serves both as the lookup key and as the fallback result.
			final ManagedObject mo = store.get(fallback);
			if (mo != null)
				return ManagedObjectUtil.getNameOrReference(mo);
		} catch (ManagerException e) {
			// Store lookup failed; return reference name as fallback
		}

		return fallback;
	}

	/**
	 * Finds a class by name, returns null if the class does not exist.
	 * @param className The name of the class to find
	 * @return the class or null
	 */
	public final Class<? extends ManagedObject> findClass(String className) {
		final Class<?> classFound;
		try {
			// Any failure to load yields null. The cast is unchecked, so a loaded class is
			// returned even if it does not extend ManagedObject.
			classFound = Class.forName(className);
			return (Class<? extends ManagedObject>) classFound;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Resolves the class and internalName to a display name.
	 * @param classFound the class of the managed object
	 * @param internalName the reference name of the managed object
	 * @return the resolved display name, or an empty string if internalName is blank
	 */
	public final String toReferenceName(Class<? extends ManagedObject> classFound, String internalName) {
		final ManagedObjectDescriptor<?> descriptor;

		// Blank names return "" without a store lookup. Otherwise the result is the display name
		// from resolveDisplayName, not the reference name.
		if (StringUtils.isBlank(internalName))
			return "";
		else {
			descriptor = ManagedObjectDescriptor.create(classFound, internalName);
			return resolveDisplayName(descriptor);
		}
	}
}

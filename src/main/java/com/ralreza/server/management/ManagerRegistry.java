/*
 * Process-wide registry mapping managed object classes to ManagerAdapter instances. The first
 * getManager call scans the classpath once for class files named like *Manager.class or
 * *SshAdminServer.class that carry ManagedBy. It registers one adapter for each type such a class
 * names. Both the scan and every lookup run while holding the store's lock, so a lookup never sees
 * a partly filled store.
 */
package com.ralreza.server.management;

import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.util.AnnotationUtils;
import com.ralreza.util.ClassKeyedMap;
import com.ralreza.util.ClassScanner;
import com.ralreza.util.ClasspathRoot;
import com.ralreza.util.ResultHandler;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A registry of managers. Each manager class is mapped to the {@link ManagedObject} types named in its
 * {@link ManagedBy} annotation.
 * <p>
 * Reflection is used to find and index the manager classes.
 * </p>
 */
public final class ManagerRegistry
{
	/**
	 * Matches class-file names ending in SshAdminServer.class; MANAGER_OR_SSH_FILTER below also
	 * accepts names ending in Manager.class.
	 */
	public static final Predicate<String> MANAGER_FILTER = s -> s.endsWith("SshAdminServer.class");

	public static final Predicate<String> MANAGER_OR_SSH_FILTER = ((Predicate<String>) s -> s.endsWith("Manager.class")).or(MANAGER_FILTER);

	/**
	 * Accepts classes assignable to ManagerBase.
	 */
	public static final Predicate<Class<?>> ASSIGNABLE_FILTER = ManagerBase.class::isAssignableFrom;

	private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

	private static ManagerRegistry instance;

	private final ManagedObjectStore store = new ManagedObjectStore();

	private boolean initialized = false;

	/**
	 * Lazily created under the class lock, so concurrent first calls share one registry.
	 */
	public static final synchronized ManagerRegistry getInstance()
	{
		if (instance == null)
		{
			instance = new ManagerRegistry();
		}
		return instance;
	}

	private ManagerRegistry()
	{}

	private final synchronized void initialize()
	{
		if (!initialized)
		{
			ClassScanner.scan(new ManagerAdapterLoader(), MANAGER_OR_SSH_FILTER, AnnotationUtils.hasAnnotation(ManagedBy.class));
			// The flag is set only after scan returns, so if scan throws, the next getManager call
			// scans again.
			initialized = true;
		}
	}

	public <M extends ManagedObject, T extends M> ManagerAdapter<M> getManager(final ManagedObjectDescriptor<T> descriptor)
	{
		return getManager(descriptor.getManagedObjectClass());
	}

	public <M extends ManagedObject, T extends M> ManagerAdapter<M> getManager(final Class<T> clz)
	{
		synchronized (store)
		{
			// initialize also locks the registry itself, so the lock order here is store, then
			// registry.
			initialize();
			return store.get(clz);
		}
	}

	public final Set<ManagedObject> getManagers(final Set<ManagedObjectDescriptor<?>> descriptors)
	{
		final Set<ManagedObject> instances = new LinkedHashSet<>();
		for (final ManagedObjectDescriptor<?> descriptor : descriptors)
		{
			// Each descriptor's object is fetched by reference name through its type's adapter;
			// the LinkedHashSet keeps descriptor order and drops objects equal to one already
			// added.
			instances.add(getManager(descriptor).getManagedObject(descriptor.getManagedObjectReferenceName()));
		}
		return instances;
	}

	/**
	 * A store that maps each {@link ManagedObject} type to its {@link ManagerAdapter}.
	 */
	private static final class ManagedObjectStore
	{
		private final ClassKeyedMap<ManagedObject, ManagerAdapter<?>> entries = new ClassKeyedMap<>();

		@SuppressWarnings("unchecked")
		public final <P extends ManagedObject, T extends P> ManagerAdapter<P> get(final Class<T> clz)
		{
			return (ManagerAdapter<P>) entries.lookup(clz);
		}

		public final <P extends ManagedObject, T extends P> void put(final Class<T> clz, final ManagerAdapter<P> manager)
		{
			entries.put(clz, manager);
		}

		public final <T extends ManagedObject> void remove(final Class<T> clz)
		{
			entries.remove(clz);
		}
	}

	/**
	 * Inner utility to load a type into this manager registry.
	 */
	private class ManagerAdapterLoader implements ResultHandler<Object>
	{
		@Override
		@SuppressWarnings({"unchecked", "rawtypes"})
		public void handle(final ClasspathRoot loader, final Class<?> subject)
		{
			final ManagedBy annotation = subject.getAnnotation(ManagedBy.class);
			final Class<?>[] types = annotation.value();
			for (final Class type : types)
			{
				// A manager naming several types yields one adapter per type, each stored under
				// that type.
				this.register(subject, type);
			}
		}

		private final <T extends ManagedObject> void register(final Class<?> manager, final Class<T> type)
		{
			final ManagerAdapter<T> adapter = new ManagerAdapter<>(manager, type);
			store.put(type, adapter);
		}

		@Override
		public void handleException(final Exception e, final ClasspathRoot loader, final String subject)
		{
			// A class that fails to load is logged only when finer logging is on; nothing is
			// rethrown from here.
			if (LOG.isFinerEnabled())
			{
				LOG.finer("MANAGER_ADAPTER_ERROR_LOADING", e.getMessage(), e);
			}
		}
	}
}

package com.ralreza.server;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.util.ArrayUtils;
import com.ralreza.util.ClassScanner;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Dependency manager */
@ManagedOperation(enabled=false)
public final class DependencyManager extends ManagerBase
{
    /** The singleton instance */
    private static DependencyManager instance;

    /** Weak dependents keyed by dependency class and reference name. */
    private final Map<Class<?>, Map<String, Set<ManagedObjectDescriptor<?>>>> weakDependents = new HashMap<>();

    /** Strong dependents keyed by dependency class and reference name. */
    private final Map<Class<?>, Map<String, Set<ManagedObjectDescriptor<?>>>> strongDependents = new HashMap<>();

    /** The managed object event listeners keyed by the managed object dependency types. */
    private final Map<Class<?>, Set<ManagedObjectEventListener>> listeners = new HashMap<>();

    /** A flag to indicate that a notification is in progress */
    private boolean notifying;

    /** Private constructor for singleton */
    private DependencyManager()
    {
        super("PSC_DEPENDENCY_MANAGER_NAME", 2);
        ConfigurationManager.getInstance().addStartListener(this);
    }

    /** Get the instance */
    @ManagedOperation
    public static final synchronized DependencyManager getInstance()
    {
        // Both methods are static synchronized, so they share the class lock and concurrent first
        // calls still build one instance.
        if (instance == null)
        {
            instance = new DependencyManager();
        }
        return instance;
    }

    /** Register the dependencies of a managed object */
    public final synchronized void registerDependencies(final ManagedObject managedObject)
    {
        // Unregistering recomputes the declared dependencies and removes matching entries. The
        // object must declare the same dependencies then as at registration, or earlier entries
        // stay in the maps.
        updateDependencies(true, managedObject);
    }

    /** Unregister the dependencies of a managed object */
    public final synchronized void unregisterDependencies(final ManagedObject managedObject)
    {
        updateDependencies(false, managedObject);
    }

    /** Get a formatted list of all objects dependent on the specified managed object */
    public final synchronized String describeDependents(final ManagedObject managedObject) {
        return StringUtils.join(ManagedObjectUtil.describeDescriptors(getDependents(managedObject)));
    }

    /** Check if the managed object has any dependents */
    public final synchronized boolean hasDependents(final ManagedObject managedObject) {
        return !getDependents(managedObject).isEmpty();
    }

    /** Throw an exception if the given managed object has any dependents */
    public final synchronized void checkNoDependents(final ManagedObject managedObject)
        throws DependencyException
    {
        // getDependents builds a new set on each call, so this snapshot is what the exception
        // carries.
        final Set<ManagedObjectDescriptor<?>> deps = getDependents(managedObject);
        if (!deps.isEmpty())
        {
            final String[] depKeysStr = ManagedObjectUtil.describeDescriptors(deps);
            final String[] errorParams = new String []{
                 ManagedObjectUtil.describeWithName(managedObject),
                 StringUtils.join(depKeysStr)};
            // Uses the same bundle key and parameter shape as
            // DependencyException.getDependencyMessage, so both messages read alike.
            final String msg = ResourceBundleWrapper.LOGGING.getString("DEPM_EXIST_DEPENDENCY", errorParams);
            throw new DependencyException(msg, managedObject, deps);
        }
    }

    /**
     * Get the set of managed objects that have a weak or strong dependency on this resource.
     */
    public final synchronized Set<ManagedObjectDescriptor<?>> getDependents(final ManagedObject object)
    {
        // Insertion order puts weak dependents before strong ones. A descriptor found in both maps
        // appears once.
        final Set<ManagedObjectDescriptor<?>> dependents = new LinkedHashSet<>();
        final ManagedObjectDescriptor<?> descriptor = ManagedObjectDescriptor.create(object);

        dependents.addAll(collectDependents(weakDependents, descriptor));
        dependents.addAll(collectDependents(strongDependents, descriptor));
        return dependents;
    }

    /** Register or unregister an object's dependencies */
    private final synchronized void updateDependencies(final boolean registerDependencies,
        final ManagedObject managedObject)
    {
        final Set<ManagedObjectDescriptor<?>> weakDependencies =
            ManagedObjectUtil.getDependenciesOf(EnumSet.of(DependencyType.WEAK), managedObject);
        final Set<ManagedObjectDescriptor<?>> strongDependencies =
            ManagedObjectUtil.getDependenciesOf(EnumSet.of(DependencyType.STRONG), managedObject);

        for (final ManagedObjectDescriptor<?> md : weakDependencies)
        {
            // A target declared both weak and strong is recorded only as strong. The weak entry is
            // skipped with a warning, so one dependent never sits in both maps for the same
            // target.
            if (strongDependencies.contains(md))
            {
                if (auditLogger.isWarningEnabled())
                {
                    auditLogger.warning("WARNING: " + managedObject.toString() + " has both weak and strong dependencies on " + md.toString());
                }
            }
            else
            {
                updateDependencyMap(weakDependents, md, registerDependencies, managedObject);
            }
        }

        // Strong dependencies are always recorded, including those also declared weak.
        for (final ManagedObjectDescriptor<?> md : strongDependencies)
        {
            updateDependencyMap(strongDependents, md, registerDependencies, managedObject);
        }
    }

    /**
     * Add an event listener for internal dependency management events.
     */
    public final synchronized void addListener(final ManagedObjectEventListener listener,
        final Class<? extends ManagedObject> managedObjectClass)
    {
        // Listeners are keyed by the exact class passed here. Dispatch looks up each dependent's
        // own class, so a listener registered for a supertype is not reached.
        Set<ManagedObjectEventListener> managedObjectListeners = listeners.get(managedObjectClass);
        if (managedObjectListeners == null)
        {
            managedObjectListeners = new LinkedHashSet<>();
            listeners.put(managedObjectClass, managedObjectListeners);
        }
        managedObjectListeners.add(listener);
    }

    /**
     * Dispatch an object event with this system.
     */
    public final synchronized void fireEvent(final ManagedObject managedObject,
        final ManagedObjectEventType eventType)
    {
        // Rejects null before the flag or the log is touched.
        if (managedObject == null) throw new NullPointerException();

        // The monitor is reentrant, so synchronized alone would not stop a listener from calling
        // fireEvent on the same thread. This flag does.
        if (notifying)
        {
            throw new ConcurrentModificationException(
                ResourceBundleWrapper.LOGGING.getString("DEPM_CONCURRENT_NOTIFY"));
        }

        if (auditLogger.isInfoEnabled())
        {
            auditLogger.info("DEPM_NOTIFY_LISTENERS",
                new String[]{eventType.getName(), ManagedObjectUtil.describeWithName(managedObject)});
        }

        try
        {
            notifying = true;
            dispatchEvent(new ManagedObjectDescriptor<?>[] {ManagedObjectDescriptor.create(managedObject)}, eventType);
        }
        finally
        {
            try
            {
                if (auditLogger.isInfoEnabled())
                {
                    auditLogger.info("DEPM_NOTIFY_LISTENERS_COMPLETE",
                        new String[]{eventType.getName(), ManagedObjectUtil.describeWithName(managedObject)});
                }

            }
            finally
            {
                // The nested finally clears the flag even if the completion log throws. Otherwise
                // every later fireEvent would fail with ConcurrentModificationException.
                notifying = false;
            }
        }
    }

    /**
     * Dispatch an object event with this system.
     */
    private final synchronized void dispatchEvent(final ManagedObjectDescriptor<?>[] sourceChain, final ManagedObjectEventType eventType)
    {
        // Get the last object in the descriptor chain
        final ManagedObjectDescriptor<?> sourceDescriptor = sourceChain[sourceChain.length - 1];

        // Get the set of dependents
        final Set<ManagedObjectDescriptor<?>> dependents = collectDependents(strongDependents, sourceDescriptor);

        // Extract the objects classes from the set of dependents
        final Set<Class<?>> classes = new LinkedHashSet<>();
        // Only strong dependents take part in dispatch. Weak ones are reported by getDependents
        // but never receive events. A source with no strong dependents notifies no listener.
        for (final ManagedObjectDescriptor<?> descriptor : dependents)
        {
            classes.add(descriptor.getManagedObjectClass());
        }

        // Get all listeners interested in events for those objects
        final Set<ManagedObjectEventListener> listeners = new LinkedHashSet<>();
        for (final Class<?> objectClass : classes)
        {
            final Set<ManagedObjectEventListener> objectListeners = this.listeners.get(objectClass);
            if (objectListeners != null)
            {
                listeners.addAll(objectListeners);
            }
        }
        final ManagedObjectDescriptor<?>[] dependentsArray = dependents.toArray(new ManagedObjectDescriptor<?>[0]);

        final ManagedObjectEvent event = new ManagedObjectEvent(sourceChain, dependentsArray, eventType);

        if (auditLogger.isInfoEnabled())
        {
            auditLogger.info("DEPM_NOTIFY_LISTENERS_INTERNAL",
                new String[]{event.getEventType().getName(), event.getSourceChainString(), Integer.toString(listeners.size())});
        }

        // Notify those listeners
        for (final ManagedObjectEventListener listener : listeners)
        {
            // A failing listener is logged and the remaining listeners still run. The cascade
            // below still proceeds.
            try
            {
                listener.onObjectEvent(event);
            }
            catch (Exception e)
            {
                // The log names the source at this level, not the listener that failed.
                auditLogger.error("DEPM_NOTIFY_ERROR",
                    new String[]{sourceDescriptor.getDisplayString()}, e);
            }
        }

        // For each of those objects, recursively cascade to its dependents
        for (final ManagedObjectDescriptor<?> dependent : dependents)
        {
            // The chain holds every descriptor from the original source down to here. Skipping any
            // already in it stops cycles: with A→B→A, chain [A,B] skips A. Only ancestors are
            // checked, so in a diamond A→B→D, A→C→D, D is dispatched twice with different chains.
            if (dependent != null && !Arrays.asList(sourceChain).contains(dependent))
            {
                final ManagedObjectDescriptor<?>[] newSourceChain =
                    (ManagedObjectDescriptor<?>[]) ArrayUtils.concat(sourceChain, new ManagedObjectDescriptor<?>[] {dependent});
                // Deeper levels always use CASCADE. Listeners see the original event type only at
                // the first level.
                dispatchEvent(newSourceChain, ManagedObjectEventType.CASCADE);
            }
        }
    }

    /** Modify the dependency database by the specified managed object */
    private static final void updateDependencyMap(
        final Map<Class<?>, Map<String, Set<ManagedObjectDescriptor<?>>>> dependencyMap,
        final ManagedObjectDescriptor<? extends ManagedObject> md,
        final boolean registerDependency, final ManagedObject managedObject)
    {
        // Get the map of dependents for this object
        final Map<String, Set<ManagedObjectDescriptor<?>>> objectDependencies =
            dependencyMap.computeIfAbsent(md.getManagedObjectClass(), __ -> new HashMap<>());

        // Get the set of dependents for the object specified in md
        final Set<ManagedObjectDescriptor<?>> dependencies =
            objectDependencies.computeIfAbsent(md.getManagedObjectReferenceName(), __ -> new LinkedHashSet<>());

        // Removal relies on create returning an equal descriptor for the same dependent and target
        // pair.
        final ManagedObjectDescriptor<?> descriptor = ManagedObjectDescriptor.create(managedObject, md);
        if (registerDependency)
        {
            dependencies.add(descriptor);
        }
        else
        {
            // Unregistering still creates empty inner maps and sets through computeIfAbsent.
            // Lookups treat them like absent entries.
            dependencies.remove(descriptor);
        }
    }

    /** Collect the dependents of a managed object */
    private static final <T extends ManagedObject> Set<ManagedObjectDescriptor<?>> collectDependents(
        final Map<Class<?>, Map<String, Set<ManagedObjectDescriptor<?>>>> dependencyMap,
        final ManagedObjectDescriptor<T> object)
    {
        final Class<?> objClass = object.getManagedObjectClass();
        final String objRef = object.getManagedObjectReferenceName();

        final Set<ManagedObjectDescriptor<?>> dependents = new LinkedHashSet<>();
        // Entries registered under any supertype of the object's class also match. The reference
        // name must still match exactly.
        for (final Class<?> superClass : ClassScanner.allSupertypes(objClass))
        {
            final Map<String, Set<ManagedObjectDescriptor<?>>> objectDependents = dependencyMap.get(superClass);
            if (objectDependents != null)
            {
                final Set<ManagedObjectDescriptor<?>> descriptors = objectDependents.get(objRef);
                if (descriptors != null)
                {
                    dependents.addAll(descriptors);
                }
            }
        }
        return dependents;
    }

    /**
     * This component has no directories.
     */
    @Override
    protected final String[] getDirectoryNames() {
        return new String[0];
    }

    /**
     * This component has no dependencies.
     */
    @Override
    public final Set<ConfigurationParameter<?>> getDependencies() {
        return new LinkedHashSet<>();
    }

    /**
     * No-op; this service has no config.
     * @param directoryPath The path.
     */
    @Override
    protected final synchronized void onDirectoryLoading(final String directoryPath) {}

    /**
     * No-op; this service has no config.
     * @param directoryPath The path.
     * @param objects The objects.
     */
    @Override
    protected final synchronized void onObjectsLoaded(final String directoryPath, final ManagedObject[] objects) {}

    /**
     * Called when a configuration is imported. Clears the dependency maps at the start of an import.
     * @param event The import event.
     */
    @Override
    public synchronized void configurationImported(final ImportEvent event) {
        switch(event.getImportStage()) {
        case START:
            // Only the dependency maps are cleared; registered listeners are kept. Only RELOAD
            // reaches the base class handling.
            weakDependents.clear();
            strongDependents.clear();
            break;
        case RELOAD:
            super.configurationImported(event);
            break;
        default:break;
        }
    }

    /**
     * Called during a manager reset.
     */
    @Override
    protected final synchronized void onReset() {}
}

package com.ralreza.server;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.server.repository.PreferencesWrapperException;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.server.security.access.SessionContext;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.CaseInsensitiveMap;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.Stage;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;

public abstract class ManagerBase implements ManagedObjectService {
	
	private static final Set<Class<? extends ManagedObject>> managedTypes = new HashSet<Class<? extends ManagedObject>>();
	/**
	 * This is read once from a system property when the class loads.
	 */
	private static final boolean memoryTrackingEnabled = Boolean.getBoolean("com.ralreza.memory.tracker.enabled");
	
	protected static final TypedLogger systemLog = LoggingManager.getInstance().getSystemLogger();
	protected static final TypedLogger auditLogger = LoggingManager.getInstance().getAuditLogger();
	
	/**
	 * Thirty seconds, or 30000 ms, is the floor used by getTimeout.
	 */
	protected static final long defaultTimeoutMillis = TimeUnit.SECONDS.toMillis(30);
	
	private final String name;
	private final long minimumTimeoutMillis;
	private final Map<String, Map<String, ManagedObject>> directories = new HashMap<>();
	private final Map<String, CaseInsensitiveMap<String>> aliasIndexes = new HashMap<>();
	/**
	 * This set is shared by all managers and kept in natural order. Labels are added by add and
	 * modify and are removed only by clearLabels, never when an object goes. getAllLabels hands
	 * out this live set.
	 */
	private static final Set<String> allLabels = new TreeSet<String>(NaturalOrderComparator.NATURAL);
	
	/**
	 * Set by {@link #advance()} once loading has finished.
	 */
	private boolean loaded;
	
	/**
	 * The execution order of this manager.
	 */
	private final int order;
	
	/**
	 * Indicates that this manager is currently loading configuration items.
	 */
	private boolean loading;
	
	/**
	 * Guards the loaded flag.
	 */
	private final Object lock = new Object();
	
	/**
	 * Constructs a new instance which will create a name based on the first argument.
	 * 
	 * @param nameKey The key used to lookup the manager name.
	 * @param orderIndex The index of this manager within the configuration lifecycle.
	 */
	protected ManagerBase(String nameKey, int orderIndex) {
		this(nameKey, orderIndex, defaultTimeoutMillis);
	}
	
	/**
	 * Constructs a new instance which will create a name based on the first argument.
	 * 
	 * @param nameKey The key used to lookup the manager name.
	 * @param orderIndex The index of this manager within the configuration lifecycle.
	 * @param timeoutMillis The minimum timeout time (in milliseconds) for waiting for this manager 
	 * to finish its duties when started in thread groups.
	 */
	protected ManagerBase(String nameKey, int orderIndex, long timeoutMillis) {
		// nameKey is a key in the logging resource bundle, not the display name itself.
		name = ResourceBundleWrapper.LOGGING.getString(nameKey);
		minimumTimeoutMillis = timeoutMillis;
		order = orderIndex;
		
		ConfigurationManager.getInstance().addReloadListener(this);
		
		// getDependencies runs inside this constructor, before the subclass's own field
		// initializers. Each parameter registers this manager as a listener under the parameter's
		// key.
		Set<ConfigurationParameter<?>> set = getDependencies();
		if (!set.isEmpty()) {
			final DependencyManager instance = DependencyManager.getInstance();
			set.forEach(p -> {
				instance.addListener(this, p.getKey());
				ManagedObjectSupport.registerObject(p);
			});
		}
	}
	
	protected final <T extends ManagedObject> T createNamedCopy(String directory, String copyName) throws ManagerException {
		ManagedObject mo = getObject(directory, copyName);
		if (mo == null) {
			throw new ManagerException(ResourceBundleWrapper.LOGGING.getString(
					"ABSMGR_MOD_FAILED_OBJECT_NOT_EXISTS", copyName));
		}
		// The copy's display and reference names become a unique name generated from the source's
		// display name. The copy is returned without being added to any directory.
		copyName = ManagedObjectSupport.generateUniqueName(mo.getClass(), mo.getDisplayName(), true);
		ManagedObject cloned = mo.clone();
		try {
			cloned.setDisplayName(copyName);
			cloned.setReferenceName(copyName);
			@SuppressWarnings("unchecked")
			T result = (T)cloned;
			return result;
		}
		catch (ValidationException x) {
			throw new ManagerException(x.getMessage());
		}
	}
	
	/**
	 * Clears the internal loaded flag if it is set.
	 */
	@Override
	public void execute() throws Exception {
		// Clearing the flag makes isFinished report false until advance runs again.
		synchronized (lock) {
			if (isFinished()) {
				setLoaded(false);
			}
		}
	}
	
	/**
	 * Stops the manager: it reports unfinished until advance runs again.
	 */
	public void stop() throws Exception {
		setLoaded(false);
	}

	/**
	 * Set the loaded flag.
	 */
	protected void setLoaded(boolean flag) {
		synchronized (lock) {
			loaded = flag;
		}
	}

	/**
	 * Returns <tt>true</tt> if the internal loaded flag has been set.
	 */
	@Override
	public boolean isFinished() {
		synchronized (lock) {
			return loaded;
		}
	}
	
	/**
	 * Loads all directories of this manager and sets the loaded flag.
	 */
	@Override
	public synchronized Stage advance() throws Exception {
		// While this flag is set, add, modify, lookup and remove change behaviour. System defaults
		// may be added, permission checks and validateChange are skipped, every object is visible
		// and removal is refused. The finally block clears it even when loading throws.
		loading = true;
		try {
			try {
				loadAllDirectories();
			}
			catch (Throwable x) {
				// A load failure is only logged, and the manager is still marked loaded below.
				systemLog.error("ABSMGR_FAILED_TO_LOAD", x);
			}
			if (!isFinished()) {
				setLoaded(true);
			}
		}
		finally {
			loading = false;
		}
		return this;
	}
	
	/**
	 * Returns the execution order of this manager.
	 */
	@Override
	public final int getState() {
		return order;
	}
	
	@Override
	public final String getLabel() {
		return name;
	}

	/**
	 * Returns the timeout in milliseconds, allowing one second per managed object.
	 */
	@Override
	public long getTimeout() {
		return getTimeout(TimeUnit.SECONDS);
	}
	
	/**
	 * Returns the timeout by taking the time unit value and the number of
	 * objects known to be managed, to come up with a reasonable timeout for
	 * loading.
	 * 
	 * @param unit Time unit of the estimated timeout such as milliseconds, seconds, etc.
	 */
	protected long getTimeout(TimeUnit unit) {
		// The result is always in milliseconds: one unit per stored object, never below the
		// minimum. With seconds, 45 objects give 45000 ms, while 10 objects give 10000, which is
		// raised to the default 30000.
		long timeout = countObjects() * unit.toMillis(1);
		return Math.max(minimumTimeoutMillis, timeout);
	}
	
	/**
	 * Returns an array of sub-directories managed by this policy manager.
	 */
	protected abstract String[] getDirectoryNames();
	
	/**
	 * Returns an array of sub-directories NOT managed by this policy manager.
	 * 
	 * Only implement this for managers which are used for things not managed
	 * as objects (such as configuration parameters).
	 */
	protected String[] getReservedNames() {
		return new String[0];
	}

	/**
	 * Called when a directory is about to be loaded which can happen more than once.
	 * It is up to the implementor to synchronize and clear any fields used for
	 * proper loading.
	 */
	protected abstract void onDirectoryLoading(String string);
	
	/**
	 * Called <b>after</b> the objects of a directory have been loaded into this
	 * manager.  It can be used to perform initialization steps needed
	 * to meet interdependencies between objects.
	 * <p>
	 * This method <tt>must</tt> be implemented by subclasses.
	 */
	protected abstract void onObjectsLoaded(String directory, ManagedObject[] objects);
	
	/**
	 * Called to indicate that all configuration items are about to be reloaded.
	 * Implementations are responsible for synchronizing and clearing any internal caches or data
	 * structures needed for proper reinitialization.
	 * <p>
	 * This method is NOT called during object-level operations such as add, remove or modify.
	 */
	protected abstract void onReset();
	
	/**
	 * Returns any changes to parameter configuration items that should trigger a
	 * re-initialization, or reconciliation, of the objects managed by this instance
	 * as a result of a change in the value of such parameter.
	 */
	public abstract Set<ConfigurationParameter<?>> getDependencies();

	/**
	 * Adds a new object to a subdirectory managed by this instance, <b>unless</b>
	 * the object being added is set as a system default, when the {@link #loading} flag is not set.
	 * 
	 * @param directory The subdirectory where to add the object.
	 * @param object The object to add.
	 * @throws ManagerException if <tt>loading</tt> is not set and <tt>object</tt> is a
	 * system default.
	 */
	protected final synchronized <T extends ManagedObject> void addObject(String directory, T object) 
	throws ManagerException {
		if (object == null) 
			throw new NullPointerException();
		// referenceName keeps the name from before applyRename, so it can be restored if the
		// conflict check fails.
		final String referenceName = object.getReferenceName();
		if (StringUtils.isEmpty(referenceName)) {
			throw new IllegalArgumentException("Reference name cannot be blank");
		}
		if (!loading && object.isSystemDefault()) {
			throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("ABSMGR_USER_CANNOT_ADD_SYSTEM_DEFAULT"));
		}
		
		// Check permission meta-data
		ManagedObjectSupport.checkAddPermission(object, loading);
		
		// This may fail leaving the object with its original name
		Map<String, ManagedObject> map = validateAndGetDirectory(directory, object, referenceName);
		ManagedObject clone;

		synchronized (map) {
			
			// Resolve potential name conflicts
			try {
				checkNameConflict(directory, object, false);
			}
			catch (ManagerException x) {
				// Put it back to the way it was
				try {
					object.setReferenceName(referenceName);
				}
				catch (ValidationException e) {
				}
				throw x;
			}
			
			ManagedObjectSupport.ensureAccessRecords(object);
			
			/*
			 * Default to the current admin domain when adding.
			 */
			if (!isProtected(object) && 
					!object.isSystemPolicy()) {
				String adminDomain = AccessSessionUtil.getCurrentDomainName();
				// When loading, a stored admin domain is kept and only an empty one is filled from
				// the session. A user add always takes the session's current domain. Protected
				// objects and system policies keep whatever domain they carry.
				if (loading) {
					if (StringUtils.isEmpty(object.getAdminDomain())) {
						object.setAdminDomain(adminDomain);
					}
				}
				else {
					object.setAdminDomain(adminDomain);
				}
			}
			// Keep a clone
			clone = object.clone();
			map.put(clone.getReferenceName(), clone);

			
			persistObject(clone, directory);
			addToIndex(directory, clone);
			
			// While loading, reloadDirectory registers dependencies after all objects exist, so
			// they are not registered here.
			if (!loading) {
				DependencyManager.getInstance().registerDependencies(clone);
			}
			
			registerLabels(clone);
		}
		
		synchronized(directories) {
			directories.put(directory, map);
		}
		// Hidden objects are audited at FINER and all others at INFO.
		if (isHiddenObject(clone)) {
			logAddition(clone, Level.FINER);
		}
		else {
			logAddition(clone, Level.INFO);
		}
	}

	/**
	 * Applies a pending rename to the object and returns the directory map.
	 * 
	 * @param directory The directory lookup key
	 * @return The directory map.
	 * 
	 * @throws ManagerException if the rename conflicts with an existing object.
	 */
	private <T extends ManagedObject> Map<String, ManagedObject> validateAndGetDirectory(
			String directory, T object, final String referenceName) throws ManagerException {
		applyRename(directory, object, referenceName);
		final Map<String, ManagedObject> map;
		
		synchronized(directories) {
			map = directories.get(directory);

			if (map == null)
				throw new IllegalStateException(
						ResourceBundleWrapper.LOGGING.getString("ABSMGR_DIR_NOT_LOADED", directory));
		}
		return map;
	}

	/**
	 * Returns <b>true</b> if name changes of objects in the directory should
	 * cascade to their dependents.
	 * <p>
	 * By default this follows the flag set for the current thread by
	 * {@link #setCascadeEnabled(boolean)} and is <b>true</b> if none was set.
	 * 
	 * @param directory The target directory
	 * @return <b>true</b> if dependents should be renamed along with
	 * their owners.
	 */
	protected boolean isCascadeEnabled(String directory) {
		// An unset flag counts as enabled. The flag stays on the thread until it is set again, and
		// the directory argument is not used here.
		Boolean flag = cascadeFlag.get();
		return flag == null || flag;
	}
	
	private final static ThreadLocal<Boolean> cascadeFlag = new ThreadLocal<Boolean>();
	
	/**
	 * Enables or disables cascading of changes to the current thread. 
	 */
	public final static void setCascadeEnabled(boolean enable) {
		cascadeFlag.set(enable);
	}
	
	/**
	 * Registers the object's labels with the collection of known labels.
	 * 
	 * @param object The object with labels to register.
	 */
	private <T extends ManagedObject> void registerLabels(T object) {
		List<String> labels = object.getLabels();
		if (labels != null) {
			allLabels.addAll(labels);
		}
	}
	
	/**
	 * Modifies the existing instance by replacing its parameters with the
	 * argument instance.
	 * <p>
	 * If the display name of the argument does not match, the reference name,
	 * then that is considered a name change and otherwise, ignored so the
	 * existing name remains.
	 * <p>
	 * If a name change is detected and {@link #isCascadeEnabled(String)} returns
	 * <b>true</b>, the intended name change will be cascaded to dependents.
	 * 
	 * @param directory The subdirectory where to modify the objects.
	 * @param object The object to modify.
	 * 
	 * @throws ManagerException
	 */
	protected final synchronized <T extends ManagedObject> void modifyObject(String directory, T object) 
	throws ManagerException {
		doModifyObject(directory, object, true);
	}
	
	/**
	 * Modifies the existing instance by replacing its parameters with the
	 * argument instance, <b>without</b> firing events.  This is useful for
	 * making relatively invisible changes to objects such as updating
	 * time stamps or adding fields which do not affect the object's function.
	 * 
	 * @param directory The subdirectory where to modify the objects.
	 * @param object The object to modify.
	 * 
	 * @throws ManagerException
	 */
	protected final synchronized <T extends ManagedObject> void modifyObjectQuietly(String directory, T object) 
	throws ManagerException {
		doModifyObject(directory, object, false);
	}

	/**
	 * @param directory The subdirectory where to modify the objects.
	 * @param object The object to modify.
	 * @param notify If <b>true</b> fire a modify event
	 * @throws ManagerException
	 */
	private synchronized <T extends ManagedObject> void doModifyObject(String directory, T object, boolean notify) 
	throws ManagerException {
		if (object == null) {
			auditLogger.warning("ABSMGR_MOD_FAILED_NULL_OBJECT");
			throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("ABSMGR_MOD_FAILED_NULL_OBJECT"));
		}
		final String referenceName = object.getReferenceName();
		if (StringUtils.isEmpty(referenceName)) {
			throw new IllegalArgumentException("Reference name cannot be blank");
		}
		final Map<String, ManagedObject> map;
		synchronized(directories) {
			map = directories.get(directory);
		}
		if (map == null)
			throw new IllegalStateException(
					ResourceBundleWrapper.LOGGING.getString("ABSMGR_DIR_NOT_LOADED", directory));

		DependencyManager instance = DependencyManager.getInstance();
		ManagedObject obj;
		
		synchronized (map) {
			// The lookup applies the session visibility rule, so an object the caller may not see
			// is reported as not existing.
			obj = lookupObject(map, referenceName, true, directory);
		}

		if (obj == null) {
			final String name = ManagedObjectUtil.describeWithName(object);
			throw new ManagerException(ResourceBundleWrapper.LOGGING.getString(
					"ABSMGR_MOD_FAILED_OBJECT_NOT_EXISTS", name));
		}
		
		checkModifyPermission(obj);			

		// From here on, object carries the new reference name if it was renamed, while
		// referenceName still holds the old one.
		final boolean renamed = applyRename(directory, object, referenceName);
		
		checkNameConflict(directory, object, true);
		
		if (!loading)
			validateChange(object, obj);
		
		if (!loading) {
			instance.unregisterDependencies(obj);
		}

		// The index entry is removed using the stored copy, whose name is the one that was
		// indexed. After a rename, object no longer carries that name.
		removeFromIndex(directory, obj);

		/*
		 * Set the new access record.
		 */
		ManagedObjectUtil.addAccessRecord(object, "");

		// The directory keeps its own clone rather than the caller's instance.
		ManagedObject clone = object.clone();
		
		synchronized (map) {
			map.remove(obj.getReferenceName());
		}
		
		// The old stored node is deleted only when the stored name and the new name differ. For an
		// unchanged name, persistObject below replaces the node in place.
		if (!referenceName.equals(clone.getReferenceName()) ||
				!referenceName.equals(obj.getReferenceName())) {
			try {
				deleteStoredObject(obj, directory);
			}
			catch (BackingStoreException e) {
				throw new ManagerException(e.getMessage(), e);
			}
		}

		synchronized (map) {
			map.put(clone.getReferenceName(), clone);
		}

		/*
		 * This will persist the updated Preferences node.
		 */
		persistObject(clone, directory);

		addToIndex(directory, clone);
		
		/*
		 * Dependencies are not registered while loading.
		 */
		if (!loading) {
			if (renamed) {
				instance.unregisterDependencies(obj);
			}
			instance.registerDependencies(clone);
		}
		
		/*
		 * Cascade the rename to dependents.
		 */
		if (renamed) {
			ManagedObjectSupport.updateDependents(obj, clone);
		}

		if (isHiddenObject(clone)) {
			logModification(obj, clone, Level.FINER);
		}
		else {
			logModification(obj, clone, Level.INFO);
		}
		
		registerLabels(clone);
		
		/*
		 * Push the event AFTER we've changed it.  This makes it so 
		 * post-phase listeners can act on the object.
		 */
		if (!loading && notify) {
			instance.fireEvent(clone, ManagedObjectEventType.MODIFY);
		}
	}
		
	/**
	 * Checks the object is non-system default and rename cascading is enabled for
	 * the target directory, and applies the new name from the display name to the
	 * reference name.
	 * 
	 * @param directory
	 * the directory to modify
	 * @param mo
	 * The new object
	 * @param referenceName
	 * the existing reference name
	 * 
	 * @return <b>true</b> if a name change occurred.
	 * @throws ManagerException
	 */
	private boolean applyRename(String directory, ManagedObject mo, String referenceName) throws ManagerException {
		// During loading, for system defaults, or with cascading off, the display name is not
		// applied and the reference name stays.
		if (loading || mo.isSystemDefault() || !isCascadeEnabled(directory)) {
			return false;
		}
		String displayName = mo.getDisplayName();
		if (!referenceName.equals(displayName)) {
			try {
				// A blank display name is not a rename; it is filled from the reference name
				// instead.
				if (StringUtils.isEmpty(displayName)) {
					mo.setDisplayName(referenceName);
					return false;
				}
				mo.setReferenceName(displayName);
				// The conflict test here is by exact reference name. The old reference name is
				// restored before throwing, so the caller's object keeps its original name.
				if (containsReference(directory, displayName)) {
					String nameOrRef = ManagedObjectUtil.getNameOrReference(mo);
					mo.setReferenceName(referenceName);
					throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("ABSMGR_NAME_CONFLICT", nameOrRef));
				}
				return true;
			}
			catch (ValidationException x) {
				throw new ManagerException(ResourceBundleWrapper.LOGGING.getString(
						"ABSMGR_NAME_MISMATCH", new String[] { referenceName, displayName }));
			}
		}
		return false;
	}

	/**
	 * Check the changes made to <tt>object</tt> when compared to it's current form (<tt>source</tt>)
	 * and throws an exception if any unallowed changes were made.
	 * 
	 * @param other The new object
	 * @param source The existing object.
	 * 
	 * @throws ManagerException if an unallowed change was made.
	 */
	public <T extends ManagedObject> void validateChange(T other, final ManagedObject source) throws ManagerException {
		/*
		 * First verify that system defaults are at least marked correctly.
		 */
		boolean sourceDefault = source.isSystemDefault();
		boolean otherDefault = other.isSystemDefault();
		
		// The default and hidden flags may not be changed in either direction by a modify.
		if (sourceDefault && !otherDefault) {
			throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("ABSMGR_USER_CANNOT_UNSET_DEFAULT"));
		}
		if (!sourceDefault && otherDefault) {
			throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("ABSMGR_USER_CANNOT_SET_DEFAULT"));
		}
		
		/*
		 * ... the same for hidden status.
		 */
		boolean sourceHidden = source.isHidden();
		boolean otherHidden = other.isHidden();
		
		if (sourceHidden && !otherHidden) {
			throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("ABSMGR_USER_CANNOT_UNSET_HIDDEN"));
		}
		if (!sourceHidden && otherHidden) {
			throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("ABSMGR_USER_CANNOT_SET_HIDDEN"));
		}
		
		/*
		 * If the source is a system default we need to make sure the changes 
		 * don't affect default policy.
		 */
		if (sourceDefault) {
			String namea = ManagedObjectUtil.getNameOrReference(source);
			String nameb = ManagedObjectUtil.getNameOrReference(other);
			if (!DeepObjects.deepEquals(nameb, namea)) {
				throw new ManagerException(ResourceBundleWrapper.LOGGING.getString(
						"ABSMGR_USER_CANNOT_CHANGE_SYSTEM_DEF_NAME", 
						new String[] { namea, nameb, ManagedObjectUtil.describeWithName(source) }));
			}
	
			String descA = source.getDescription();
			String descB = other.getDescription();

			// When both descriptions are empty per isEmpty, the comparison is skipped.
			if (!StringUtils.isEmpty(descB) || 
					!StringUtils.isEmpty(descA)) {
				if (!DeepObjects.deepEquals(descB, descA)) {
					throw new ManagerException(ResourceBundleWrapper.LOGGING.getString(
							"ABSMGR_USER_CANNOT_CHANGE_SYSTEM_DEF_DESC"));
				}
			}
		}
		/*
		 * Now verify that the admin domain was not changed.
		 */
		String domainNameB = other.getAdminDomain();
		String domainNameA = source.getAdminDomain();
		// The admin domain is fixed except for protected objects and system policies, the same
		// objects addObject leaves without an assigned domain.
		if (!isProtected(source) && !source.isSystemPolicy()) {
			if (!DeepObjects.deepEquals(domainNameA, domainNameB)) {
				throw new ManagerException(ResourceBundleWrapper.LOGGING.getString(
						"ABSMGR_USER_CANNOT_CHANGE_ADMIN_DOMAIN", 
						new String[] { domainNameA, domainNameB, ManagedObjectUtil.describeWithName(source) }));
			}
		}
	}

	/**
	 * Removes an object from the directory (folder).
	 * 
	 * @param directory The subdirectory to use
	 * @param referenceNameOrLabel The object's name or label.
	 * 
	 * @throws ManagerException
	 */
	protected final synchronized void removeObject(String directory, String referenceNameOrLabel) 
	throws ManagerException, DependencyException {
		final Map<String, ManagedObject> map;
		
		synchronized(directories) {
			map = directories.get(directory);
		}
		
		if (map == null)
			throw new IllegalStateException(
					ResourceBundleWrapper.LOGGING.getString("ABSMGR_DIR_NOT_LOADED", directory));
		
		if (StringUtils.isEmpty(referenceNameOrLabel)) {
			throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("ABSMGR_OBJECT_IS_NULL"));
		}
		
		SessionContext session = AccessManager.getInstance().getCurrentSession();
		DependencyManager instance = DependencyManager.getInstance();

		synchronized (map) {
			
			/*
			 * Find the object by its name.
			 */
			ManagedObject object = lookupObject(map, referenceNameOrLabel, true, directory);
			// Because this throws whenever loading is set, the later !loading test is always true,
			// so a system default is never removed here. It is refused only after the permission
			// and dependency checks have run.
			if ( loading ) {
				throw new IllegalStateException("Manager loading -- Cannot remove " + object);
			}
			
			// A name that resolves to nothing, or to an object the session cannot see, is a silent
			// no-op.
			if (object != null) {
				if (!isProtected(object)) {
					if (object.isSystemDefault()) {
						/* 
						 * Removing a system default requires delete access in the
						 * current domain.
						 */
						if (!hasAccess(2)) {
							AccessUser acuser = session.getUser();
							final String dispName = ManagedObjectUtil.describeWithName(object);
							throw new ManagerException(ResourceBundleWrapper.LOGGING.getString(
									"ABSMGR_REMOVE_FAILED_NO_PERMISSION", new Object[] { acuser.getUsername(), dispName }));
						}
					}
					else {
						checkPermission(object, (byte) 2, "ABSMGR_REMOVE_FAILED_NO_PERMISSION");
					}
				}
	
				/*
				 * Make sure there are no dependents before removing.
				 */
				instance.checkNoDependents(object);

				if (!loading && object.isSystemDefault()) { 
					throw new ManagerException(ResourceBundleWrapper.LOGGING.getString(
							"ABSMGR_USER_CANNOT_REMOVE_DEFAULT_OBJECT"));
				}
	
				// The store is deleted before the in-memory entry, so a store failure leaves the
				// map, index and dependencies as they were.
				try {
					deleteStoredObject(object, directory);
				}
				catch (BackingStoreException e) {
					throw new ManagerException(e.getMessage(), e);
				}
				map.remove(object.getReferenceName());
			}
			
			if (object != null) {
				// Unregister with DependencyManager
				instance.unregisterDependencies(object);
				removeFromIndex(directory, object);
				if (isHiddenObject(object)) {
					logDeletion(object, Level.FINER);
				}
				else {
					logDeletion(object, Level.INFO);
				}
			}
		}
	}
	
	/**
	 * Returns a named list of objects.
	 * 
	 * @param directory The subdirectory to use.
	 * @param includeHidden If <b>true</b> hidden objects are returned with all
	 * others.
	 * @return An array of names.
	 */
	protected final String[] listNames(String directory, boolean includeHidden) {
		final Map<String, ManagedObject> map;
		
		synchronized(directories) {
			map = directories.get(directory);
		}
		
		if (map == null)
			return new String[0];
		
		List<String> list = new ArrayList<>();
		
		synchronized(map) {
			for (String name : map.keySet()) {
				ManagedObject object = map.get(name);
				// This is the lookupObject visibility rule without the loading case. Hidden
				// objects are listed only when includeHidden is set.
				if ((object.isSystemDefault() || (object.isSystemPolicy()&&hasAccess(1)) ||
						isProtected(object) || AccessSessionUtil.hasAdminPermission(object, 1)) && 
						(!object.isHidden() || includeHidden)) {
					list.add(name);
				}
			}
		}
		
		return (String[])list.toArray(new String[0]);
	}
	
	/**
	 * Returns a list of objects.
	 * 
	 * @param directory The subdirectory to use.
	 * @param includeHidden If <b>true</b> hidden objects are returned with all
	 * others.  Otherwise, they are ignored.
	 * @param objects A zero-length array used to determine the return type.
	 * 
	 * @return An array of objects.
	 */
	protected final <T extends ManagedObject> T[] listObjects(String directory, boolean includeHidden, T[] objects) {
		final Map<String, ManagedObject> map;
		
		synchronized(directories) {
			map = directories.get(directory);
		}
		
		// Unlike listNames, which returns an empty array, this throws for a directory that is not
		// loaded. Each returned object is a clone that passed the visibility rule.
		if (map == null)
			throw new IllegalStateException(
					ResourceBundleWrapper.LOGGING.getString("ABSMGR_MANAGER_ACCESSED_PREMATURELY", getLabel()));
		
		List<T> list = new ArrayList<>();
		String[] names = listNames(directory, includeHidden);
		
		for (String name : names) {
			T obj = getObject(directory, name);
			if (obj != null) {
				list.add(obj);
			}
		}
		
		return list.toArray(objects);
	}
	
	/**
	 * Returns copies of all objects in the directory without access checks.
	 * 
	 * @param directory The subdirectory to use
	 * @param objects
	 * A zero-length array used to determine the return type.
	 *
	 * @return An array of objects.
	 */
	protected final <T extends ManagedObject> T[] listAllObjects(String directory, T[] objects) {
		final Map<String, ManagedObject> map;
		
		synchronized(directories) {
			map = directories.get(directory);
		}
		
		if (map == null)
			return Arrays.copyOf(objects, 0);
		
		List<T> list = new ArrayList<>();
		
		synchronized(map) {
			for (ManagedObject mo : map.values()) {
				if (mo != null)
					list.add(((T)mo.clone()));
			}
		}
		
		return list.toArray(objects);
	}
	
	/**
	 * Returns a copy of a named object.
	 * 
	 * @param directory The subdirectory to use.
	 * @param referenceNameOrLabel The object's name or label.
	 * 
	 * @return An object or <b>null</b>
	 */
	protected final <T extends ManagedObject> T getObject(String directory, String referenceNameOrLabel) {
		return findObject(directory, referenceNameOrLabel, true);
	}
	
	/**
	 * Returns a named object.
	 * 
	 * @param directory The subdirectory to use.
	 * @param referenceNameOrLabel The object's name or label.
	 * @param clone If <tt>true</tt> the returned object is a copy.
	 * 
	 * @return An object or <b>null</b>
	 */
	protected final <T extends ManagedObject> T findObject(String directory, String referenceNameOrLabel, boolean clone) {
		// With clone false the caller gets the stored instance itself, and changes to it are
		// neither persisted nor reindexed.
		final Map<String, ManagedObject> map;
		
		synchronized(directories) {
			map = directories.get(directory);
		}
		
		return (T) lookupObject(map, referenceNameOrLabel, clone, directory);
	}

	/**
	 * Returns the object from the specified map with the given name if the
	 * current session may see it, or returns <b>null</b>.
	 * 
	 * @param map The directory map, may be <b>null</b>.
	 * @param label The object's name or label.
	 * @param clone If <tt>true</tt> the returned object is a copy.  This should 
	 * always be <tt>true</tt> except when used internally for additional performance.  
	 * @param directory The directory of the map.
	 * 
	 * @return An object or <b>null</b>.
	 */
	private <T extends ManagedObject> T lookupObject(final Map<String, T> map, 
			String label, boolean clone, String directory) {
		T mo = null;
		
		if (map == null)
			return null;
		
		synchronized (map) {
			mo = map.get(label);
		}
		
		// Support a alias lookup if enabled
		if (mo == null && isCaseInsensitive(directory)) {
			final String reference = resolveAlias(directory, label);
			// An alias hit is used only when the stored reference name differs from the requested
			// label by case alone. For example, "Alpha" finds the object stored as "alpha". A
			// display name whose letters differ from its reference name is not resolved here.
			if (reference != null && reference.equalsIgnoreCase(label)) {
				synchronized (map) {
					mo = map.get(reference);
				}
			}
		}
		
		// This visibility rule is shared with listNames. System defaults are always visible,
		// everything is visible while loading, and otherwise an object needs system-policy status
		// with domain action 1, protection, or admin permission 1. An object the session may not
		// see comes back as null, exactly like a missing one.
		if (mo != null) {
			if (mo.isSystemDefault() || loading ||
					(mo.isSystemPolicy() && hasAccess(1)) || 
					isProtected(mo) || AccessSessionUtil.hasAdminPermission(mo, 1)) {
				if (clone) {
					mo = (T)mo.clone();
				}
			}
			else {
				mo = null;
			}
		}
		
		return mo;
	}

	/**
	 * Returns a copy of the object with the given reference name without access checks.
	 * 
	 * @param directory The lookup directory
	 * @param label The object's reference name
	 * @return A copy of the appropriate object or <b>null</b>.
	 */
	protected final <T extends ManagedObject> T getObjectCopy(String directory, String label) {
		final Map<String, ManagedObject> map;
		synchronized (directories) {
			map = directories.get(directory);
		}
		
		if (map == null)
			return null;
		
		ManagedObject mo;
		
		synchronized (map) {
			// This is an exact reference-name lookup only, with no alias resolution and no
			// visibility check.
			mo = (T)map.get(label);
		}
		
		if (mo != null) {
			return (T)mo.clone();
		}
		return null;
	}
		
	/**
	 * Runs through all subdirectories and loads them.
	 */
	private void loadAllDirectories() {
		String[] dirs = getDirectoryNames();
		for (String dir : dirs) {
			reloadDirectory(dir);
		}
	}
	
	/**
	 * Removes all content from the named directory and reloads objects
	 * from the persistent store.
	 */
	private synchronized void reloadDirectory(String directory) {
		// The order matters. The old map is dropped and its dependencies unregistered before the
		// subclass hook runs. Objects are indexed before onObjectsLoaded so alias lookups work
		// inside it. Dependencies are registered last, once every object of the directory exists.
		Map<String, ManagedObject> map;
		
		// The directory leaves the table before it is cleared, so a concurrent lookup sees it as
		// absent rather than half emptied.
		synchronized(directories) {
			map = directories.get(directory);
			if (map != null) {
				directories.remove(directory);
			}
		}

		DependencyManager instance = DependencyManager.getInstance();
		
		if (map != null) {
			synchronized (map) {
				for (ManagedObject mo : map.values()) {
					instance.unregisterDependencies(mo);
				}
				map.clear();
			}
		}
		
		clearIndex(directory);
		
		onDirectoryLoading(directory);
		
		// A LinkedHashMap keeps the store's listing order, which is the order onObjectsLoaded and
		// dependency registration see.
		map = new LinkedHashMap<String, ManagedObject>();
		loadObjectsInto(map, directory);
		
		synchronized (directories) {
			directories.put(directory, map);
		}
		
		ManagedObject[] objects = map.values().toArray(new ManagedObject[0]);

		for (ManagedObject mo : objects) {
			
			/*
			 * Upgrade legacy instances.
			 */
			mo.upgrade();
			
			/*
			 * Register access records.
			 */
			registerAccess(mo);
		}
		
		reindexDirectory(directory);
		
		onObjectsLoaded(directory, objects);
		
		for (ManagedObject mo : objects) {
			/*
			 * Save objects modified while loading so that the changes
			 * will be loaded next time around
			 */
			if (mo.isMarkedToBeSaved()) {
				mo.setMarkedToBeSaved(false);
				persistObject(mo, directory);
				map.put(mo.getReferenceName(), mo);
			}
		}

		// upgrade and onObjectsLoaded may change names, so the alias index is rebuilt from scratch
		// rather than patched.
		clearIndex(directory);
		reindexDirectory(directory);

		for (ManagedObject mo : objects) {
			/*
			 * Registration happens only after all objects are loaded
			 */
			instance.registerDependencies(mo);
		}
	}


	/**
	 * This counts child nodes in the persistent store, not loaded objects, so it works before the
	 * first load. A directory whose children cannot be read counts as zero.
	 */
	public final int countObjects() {
		int count = 0;
		String[] dirs = getDirectoryNames();
		for (String dir : dirs) {
			PreferencesWrapper node = getRepository(dir);
			try {
				String[] names = node.getChildNames();
				if (names != null) {
					count += names.length;
				}
			}
			catch (BackingStoreException e) {
			}
		}
		return count;
	}
	
	/**
	 * Populates the argument map with objects already within a persistent
	 * store.
	 * 
	 * @param map The map of objects to load.
	 */
	protected final void loadObjectsInto(Map <String, ManagedObject> map, String directory) {
		PreferencesWrapper node = getRepository(directory);
		try {
			String[] names = node.getChildNames();
			ManagedObject[] policies = new ManagedObject[names.length];
			
			for (int i = 0; i < policies.length; i++) {
				try {
					// An unreadable object is logged and skipped while the rest still load.
					// Objects sharing a reference name overwrite each other, and the later one
					// wins.
					policies[i] = node.loadManagedObject(names[i]);
				}
				catch (PreferencesWrapperException x) {
					systemLog.severe("ABSMGR_LOAD_OBJECT_FAILED", names[i]);
				}
				if (policies[i] != null) {
					map.put(policies[i].getReferenceName(), policies[i]);
				}
			}
		}
		catch (BackingStoreException e) {
			// If the child names cannot be read, the map stays as it was passed in.
			systemLog.severe("ABSMGR_LOAD_OBJECTS_FAILED", e);
		}
	}

	/**
	 * Replaces the stored node of the object with its current state.
	 */
	private <T extends ManagedObject> void persistObject(T object, String directory) {
		// An existing node is removed first so the stored node holds only the current state. A
		// failure to find or remove it is ignored, and the object is written anyway.
		PreferencesWrapper node = getRepository(directory);
		try {
			String referenceName = object.getReferenceName();
			PreferencesWrapper nested = node.childNodeIfExists(referenceName);
			if (nested != null) {
				if (StringUtils.isEmpty(referenceName)) {
					throw new IllegalArgumentException("Reference name cannot be blank");	
				}
				nested.removeNode();
			}
		}
		catch (BackingStoreException e) {
		}
		
		object.setMarkedToBeSaved(false);
		node.putManagedObject(object);		
	}
	
	private <T extends ManagedObject> void deleteStoredObject(T obj, 
			String directory) throws BackingStoreException {
		final PreferencesWrapper node = getRepository(directory);
		final String referenceName = obj.getReferenceName();
		if (StringUtils.isEmpty(referenceName)) {
			throw new IllegalArgumentException("Reference name cannot be blank");
		}
		node.childNode(referenceName).removeNode();		
	}
	
	/**
	 * Returns <b>true</b> if names in the given directory can only be differentiated 
	 * by case. Names which are case-insensitive will conflict but the original name will remain.
	 * 
	 * @param directory The target directory
	 * @return False if names are case-sensitive, otherwise <b>true</b>.
	 */
	protected boolean isCaseInsensitive(String directory) {
		return true;
	}
	
	/**
	 * Returns <b>true</b> if the argument object is protected or is located 
	 * within a special area within the policy tree. This method should be 
	 * overridden in implementations which need to enforce such special cases.
	 * 
	 * By default, no object is ever protected.
	 * 
	 * @param obj The object to check
	 * @return <b>true</b> if the object is protected.
	 */
	protected boolean isProtected(ManagedObject obj) {
		return false;
	}
	
	/**
	 * Checks the <tt>object</tt> to see if it should be displayed or not.
	 * Hidden objects are logged at FINER, all others at INFO.
	 * 
	 * @param object
	 *            The object to check
	 */
	protected boolean isHiddenObject(ManagedObject object) {
		return object.isHidden();
	}
	
	/**
	 * Names are compared through the case-insensitive alias index, so adding "ALPHA" conflicts
	 * with an existing "Alpha". For a modify, the hit is ignored when no object holds the new
	 * reference name, or when that object's name equals this one ignoring case, meaning it is
	 * overwriting itself. Case-sensitive directories skip the check entirely.
	 */
	private <T extends ManagedObject> void checkNameConflict(String directory, T object, boolean excludeExisting) throws ManagerException {
		/*
		 * Check for name conflicts before storing. A conflict of the naming of
		 * an object has been detected if the alias already exists and the
		 * two actual names are different.
		 */
		if (!isCaseInsensitive(directory))
			return;

		Map<String, ManagedObject> map;

		synchronized (directories) {
			map = directories.get(directory);
		}

		boolean conflict = containsDisplayName(directory, object);
		String name = ManagedObjectUtil.getNameOrReference(object);

		if (conflict && excludeExisting) {
			ManagedObject existing;

			synchronized (map) {
				/*
				 * Get the existing object with the same reference name. NOTE
				 * that if this occurs during modification, the naming has
				 * already been applied which is why we need to use the
				 * canonical name.
				 */
				existing = map.get(object.getReferenceName());
			}

			if (existing == null) {

				/*
				 * No existing object has this reference name, so no conflict
				 * is reported.
				 */
				conflict = false;
			}
			else if (name.equalsIgnoreCase(ManagedObjectUtil
					.getNameOrReference(existing))) {
				/*
				 * In this case we are overwriting ourself so no problem exists
				 */
				conflict = false;
			}
		}

		if (conflict) {
			throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("ABSMGR_NAME_CONFLICT", name));
		}
	}
	
	/**
	 * Returns <b>true</b> if a lookup on the object's name (as opposed to
	 * reference name) will return a non-null result.
	 * 
	 * @param directory
	 *            The target directory
	 * @param object
	 *            The object to check
	 * @return <b>true</b> if a lookup on the name will be found.
	 */
	protected final <T extends ManagedObject> boolean containsDisplayName(String directory, T object) {
		return resolveAlias(directory, ManagedObjectUtil.getNameOrReference(object)) != null;
	}
	
	/**
	 * This maps a display name, or the reference name when there is none, to the reference name,
	 * ignoring case. It returns null for a null name or a directory with no index yet.
	 */
	protected final String resolveAlias(String directory, String name) {
		if (name == null)
			return null;
		CaseInsensitiveMap<String> map;
		
		synchronized (aliasIndexes) {
			map = aliasIndexes.get(directory);
		}
		
		if (map == null)
			return null;

		synchronized (map) {
			return map.get(name);
		}
	}

	/**
	 * Returns <b>true</b> if this directory contains an object whose reference
	 * name is the same as the value.
	 * 
	 * @param directory
	 *            The target directory
	 * @param referenceName
	 *            The reference name
	 * @return <b>true</b> if the name is contained within the directory.
	 */
	private boolean containsReference(String directory, String referenceName) {
		if (referenceName == null)
			return false;
		
		Map<String, ManagedObject> map;
		
		synchronized (directories) {
			map = directories.get(directory);
		}
		
		if (map == null)
			return false;
		
		synchronized (map) {
			return map.containsKey(referenceName);
		}
	}
	
	/**
	 * Returns the repository node indicated by the argument relative to the
	 * policy manager persistent store node.
	 * 
	 * @param directory The argument may be passed as <b>null</b>.
	 * @return A non-<b>null</b> result.
	 */
	protected final synchronized PreferencesWrapper getRepository(String directory) {
		// A new wrapper is built on every call from getClass(), the concrete subclass. A null
		// directory gives the root node used by applyPolicies.
		PreferencesWrapper repository = new PreferencesWrapper(getClass());
		if (directory != null)
			repository = repository.childNode(directory);
		return repository;
	}
	
	private <T extends ManagedObject> void addToIndex(final String directory, final T object) {
		updateIndex(directory, object, true);
	}
	
	private <T extends ManagedObject> void removeFromIndex(final String directory, final T object) {
		updateIndex(directory, object, false);
	}
	
	/**
	 * Entries are keyed by getNameOrReference and map to the reference name. Removal must
	 * therefore be called with the object as it was indexed. An object with a null name is not
	 * indexed, and a directory's index is created on its first add.
	 */
	private <T extends ManagedObject> void updateIndex(final String directory, final T object, boolean add) {
		final String name = ManagedObjectUtil.getNameOrReference(object);
		if (name == null)
			return;

		CaseInsensitiveMap<String> map;		
		synchronized (aliasIndexes) {
			map = aliasIndexes.get(directory);
			if (map == null) {
				map = new CaseInsensitiveMap<String>();
				aliasIndexes.put(directory, map);
			}
		}

		synchronized (map) {
			if (add) {
				map.put(name, object.getReferenceName());
			}
			else {
				map.remove(name);
			}
		}
	}

	private void clearIndex(String directory) {
		synchronized(aliasIndexes) {
			aliasIndexes.remove(directory);
		}
	}
	
	private void clearAllIndexes() {
		synchronized(aliasIndexes) {
			aliasIndexes.clear();
		}
	}
	
	private void reindexDirectory(String directory) {
		Map<String, ManagedObject> map;

		synchronized (directories) {
			map = directories.get(directory);
		}

		if (map == null)
			throw new IllegalStateException(
					ResourceBundleWrapper.LOGGING.getString("ABSMGR_DIR_NOT_LOADED", new String[] { directory }));

		synchronized (map) {
			for (ManagedObject mo : map.values()) {
				addToIndex(directory, mo);
			}
		}
	}

	@Override
	public void onObjectEvent(ManagedObjectEvent event) {
		/*
		 * No action by default.
		 */
	}
	
	@Override
	public synchronized void configurationImported(ImportEvent event) {		
		if (systemLog.isInfoEnabled()) {
			systemLog.info("ABSMGR_RELOAD", new String[] { name });
		}
		try {
			if (systemLog.isFineEnabled()) {
				systemLog.fine("ABSMGR_CLEAR", new String[] { name });
			}

			// onReset runs before directories and indexes are dropped, and advance then reloads
			// everything. Any failure is logged and not passed to the caller.
			onReset();

			synchronized (directories) {
				directories.clear();
				clearAllIndexes();
			}

			if (systemLog.isFineEnabled()) {
				systemLog.fine("ABSMGR_REINIT", new String[] { name });
			}

			XmlServer server = null;
			long free = 0L;
			
			// Free memory is measured after a GC before and after the reload, and the difference
			// is recorded in kilobytes under this manager's name. Nothing is recorded when the
			// server is not initialized.
			if (memoryTrackingEnabled) {
				try {
					server = XmlServer.getInstance();
					free = server.gcAndGetFreeMemory();
				}
				catch (ServerNotInitializedException x) {						
				}
			}

			advance();
			
			if (server != null) {
				long newFree = server.gcAndGetFreeMemory();
				server.recordMemoryUsage(name, BinaryDataUnit.BYTES.toKilobytes(free-newFree));
			}
			
			if (auditLogger.isInfoEnabled()) {
				logAllObjects();
			}
			if (systemLog.isFineEnabled()) {
				systemLog.fine("ABSMGR_INIT", new String[] { name });
			}
		}
		catch (Exception x) {
			systemLog.warning("ABSMGR_LOAD_FAILED", new String[] { name }, x);
		}
	}

	private void logAllObjects() {
		for (String directory : getDirectoryNames()) {
			Map<String, ManagedObject> map;
			synchronized (directories) {
				map = directories.get(directory);
			}
			if (map != null) {
				synchronized (map) {
					for (ManagedObject object : map.values()) {
						logAddition(object, Level.INFO);
					}
				}
			}
		}
	}
	
	/**
	 * Access is granted when there is no session, when the session came in through the serial CLI,
	 * or when the session holds the action in the current domain policy.
	 */
	private boolean hasAccess(int action) {
		SessionContext session = AccessManager.getInstance().getCurrentSession();
		return session == null || 
			session.getConnectionInterface() == ConnectionInterface.CLI_SERIAL ||
			session.hasPermissionInDomain(action, AccessSessionUtil.getCurrentDomainPolicy());
	}
	
	protected void logAddition(final ManagedObject object, final Level level) {
		if (auditLogger.isLoggable(level)) {
			auditLogger.log(level, "ABSMGR_ADD_OBJECT", new String[] {
					ManagedObjectUtil.describeWithName(object),
					ManagedObjectUtil.getParameterSummary(object) });
		}
	}

	protected void logModification(final ManagedObject before, final ManagedObject after, final Level level) {
		if (auditLogger.isLoggable(level)) {
			auditLogger.log(level, "ABSMGR_MODIFY_OBJECT", new String[] {
					ManagedObjectUtil.describeWithName(after),
					ManagedObjectUtil.compareParameterMaps(before, after) });
		}
	}

	protected void logDeletion(final ManagedObject object, final Level level) {
		if (auditLogger.isLoggable(level)) {
			auditLogger.log(level, "ABSMGR_DELETE_OBJECT", new String[] {
					ManagedObjectUtil.describeWithName(object) });
		}
	}
	
	/**
	 * Loads all persisted objects under the root node into the argument collection.
	 */
	protected final void applyPolicies(Object collection) {
		applyPoliciesTo(collection, null);
	}
	
	/**
	 * Loads all persisted objects under a specific node into the argument collection.
	 */
	protected final void applyPoliciesTo(Object collection, String directory) {
		PreferencesWrapper node = getRepository(directory);
		try {
			String[] names = node.getChildNames();
			ManagedObject[] policies = new ManagedObject[names.length];
			
			/*
			 * Build local name lists so that nodes of standard and reserved
			 * directories are skipped.
			 */
			ArrayList<String> directories = new ArrayList<String> (Arrays.asList(getDirectoryNames()));
			ArrayList<String> reservedNames = new ArrayList<String> (Arrays.asList(getReservedNames()));
			
			for (int i = 0; i < policies.length; i++) {
				// Child nodes named as managed or reserved directories are containers, not
				// objects, and are skipped.
				if (!directories.contains(names[i]) && !reservedNames.contains(names[i])) {
					try {
						policies[i] = node.loadManagedObject(names[i]);
					}
					catch (PreferencesWrapperException x) {
						systemLog.error("ABSMGR_LOAD_POLICY_FAILED", names[i], x);
					}
					ManagedObjectSupport.addToCollection(collection, policies[i]);
				}
			}							
		}
		catch (BackingStoreException e) {
			systemLog.severe("ABSMGR_LOAD_POLICIES_FAILED", e);
		}
	}
	
	/**
	 * Replace the contents of a given repository with the argument list
	 * contents. The argument list must be of <tt>ManagedObject</tt> elements.
	 * 
	 * @param newContents
	 *            the list of items to replace the existing contents.
	 * @param directory
	 *            The relative name of the persistent storage container.
	 */
	protected final void replaceAll(Collection<? extends ManagedObject> newContents, String directory) {
		// The whole node is removed first, so stored objects missing from newContents do not
		// survive. Only the store changes; loaded directories are untouched.
		clearDirectory(directory);
		getRepository(directory).putManagedObjects(
				(ManagedObject[]) newContents.toArray(new ManagedObject[0]));
	}
	
	/**
	 * Simply forwards to the persistence layer.
	 */
	protected final void storeObject(ManagedObject object, String directory) {
		// This writes the store only; the in-memory directory and alias index are not updated.
		getRepository(directory).putManagedObject(object);
	}
	
	/**
	 * Simply forwards to the persistence layer.
	 */
	protected final void deleteObject(ManagedObject object, String directory) throws BackingStoreException {
		// This deletes from the store only; the in-memory directory and alias index keep the
		// object.
		getRepository(directory).childNode(object.getReferenceName()).removeNode();
	}

	/**
	 * Deletes all object from the specified repository.
	 * 
	 * @param directory
	 *            The relative name of the persistent storage container.
	 */
	protected final synchronized void clearDirectory(String directory) {
		try {
			getRepository(directory).removeNode();
		}
		catch (BackingStoreException e) {
		}
	}
	
	/**
	 * Registers and applies the admin domain of the managed object.
	 * 
	 * @param object The object to register.
	 */
	protected final void registerAccess(ManagedObject object) {
		ManagedObjectSupport.assignAdminDomain(object, 
				object.getAdminDomain(), isProtected(object));
	}

	/**
	 * Checks if an administrator has permission to change an object
	 * 
	 * @param object
	 *            The object to check
	 * 
	 * @throws ManagerException
	 */
	private void checkModifyPermission(ManagedObject object)
			throws ManagerException {
		// Checks are skipped while loading and for protected objects. System policies and defaults
		// need action 2 in the current domain, and other objects need permission 2 on the object.
		if (!loading && !isProtected(object)) {
			if (object.isSystemPolicy() || object.isSystemDefault()) {
				if (!hasAccess(2)) {
					AccessSessionUtil.throwAccessDenied(object, "ABSMGR_MODIFY_FAILED_NO_PERMISSION");
				}
			}
			else {
				checkPermission(object, (byte) 2, "ABSMGR_MODIFY_FAILED_NO_PERMISSION");
			}
		}
	}

	/**
	 * Checks if the current user has a permission on a target object relative
	 * to the current session
	 * 
	 * @param object
	 *            The object to check
	 * 
	 * @param permission
	 *            The permission mask
	 * 
	 * @param reason
	 *            The localized error string
	 * 
	 * @throws ManagerException
	 */
	protected final void checkPermission(ManagedObject object, byte permission, 
			String reason) throws ManagerException {
		if (!AccessSessionUtil.hasAdminPermission(object, permission)) {
			AccessSessionUtil.throwAccessDenied(object, reason);
		}
	}
	
	/**
	 * @return The set of all registered labels
	 */
	public static final Set<String> getAllLabels() {
		return allLabels;
	}
	
	/**
	 * Clears all registered labels.
	 */
	public static final void clearLabels() {
		allLabels.clear();
	}

}

package com.ralreza.auth.tivoli;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.auth.login.LoginModuleRegistry;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.GroupFilter;
import com.ralreza.server.security.access.GroupPolicy;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A manager for Tivoli policies.
 */
@ManagedOperation(enabled = false)
@ManagedBy(TivoliPolicy.class)
public final class TivoliManager extends ManagerBase {

    /**
     * The singleton instance of this class.
     */
    private static TivoliManager instance;

    /**
     * Key of the only directory this manager keeps; onObjectsLoaded reacts only to loads of this
     * key.
     */
    private static final String POLICIES_KEY = "tivoli-policies";
    private static final TivoliPolicy[] NO_POLICIES = new TivoliPolicy[0];

    /**
     * getDirectoryNames hands out a clone, so callers cannot change this shared array.
     */
    private static final String[] POLICY_KEYS = {POLICIES_KEY};

    /**
     * Prefix for the names of the groups created for Tivoli policies.
     */
    public static final String GROUP_PREFIX = "Tivoli-";

    /**
     * The module used to enable / disable the login component used to process Tivoli authentications.
     */
    private static final TivoliLoginModule loginListener = new TivoliLoginModule();

    private final TivoliHttpClient policyCache = new TivoliHttpClient();

    /**
     * Returns the instance of this class.
     *
     * @return the instance of this class.
     */
    @ManagedOperation
    public static synchronized TivoliManager getInstance() {
        // The check runs inside a static synchronized method, so concurrent callers all receive
        // the same single instance.
        if (instance == null) {
            instance = new TivoliManager();
        }
        return instance;
    }

    /**
     * Private constructor so this class cannot be instantiated from outside.
     */
    private TivoliManager() {
        super("PSC_TIVOLI_MANAGER_NAME", 3);
    }

    @Override
    public final synchronized void onReset() {
        // intentionally empty
    }

    @Override
    public final void onDirectoryLoading(String key) {
        // intentionally empty
    }

    @Override
    public final void onObjectsLoaded(final String key, final ManagedObject[] objects) {
        // Loaded policies can include enabled ones, so the login module is registered or
        // unregistered as soon as they are available.
        if (POLICIES_KEY.equals(key)) {
            updateLoginState();
        }
    }

    @Override
    public final Set<ConfigurationParameter<?>> getDependencies() {
        Set<ConfigurationParameter<?>> dependencies = new LinkedHashSet<>();
        // A LinkedHashSet keeps dependencies in the order they are added.
        dependencies.add(new ConfigurationParameter<>(TivoliPolicy.class, new TivoliPolicyStore()));
        return dependencies;
    }

    @Override
    public final String[] getDirectoryNames() {
        return POLICY_KEYS.clone();
    }

    /**
     * Returns the {@link TivoliPolicy} with the specified reference name.
     *
     * @param referenceName The reference name of the {@link TivoliPolicy} to return.
     *
     * @return The {@link TivoliPolicy} with the specified reference name.
     */
    @ManagedOperation
    public final synchronized TivoliPolicy getTivoliPolicy(String referenceName) {
        return (TivoliPolicy) getObject(POLICIES_KEY, referenceName);
    }

    /**
     * Adds the given {@link TivoliPolicy} to the manager.
     *
     * @param p The {@link TivoliPolicy} to add.
     *
     * @throws ManagerException Thrown if unable to add a {@link TivoliPolicy}.
     */
    @ManagedOperation
    public final synchronized void addTivoliPolicy(TivoliPolicy p) throws ManagerException {
        addObject(POLICIES_KEY, p);

        // Add the Group, prefixed with the Tivoli key, and matching the display name
        TivoliGroup group = new TivoliGroup();
        try {
            AccessManager am = AccessManager.getInstance();

            // For a policy named "corp" the group name is "Tivoli-corp", which generateNameFrom
            // then turns into the key used as both reference and display name.
            String groupName = GROUP_PREFIX + p.getReferenceName();
            String groupKey = ManagedObjectSupport.generateNameFrom(TivoliGroup.class, groupName);
            group.setReferenceName(groupKey);
            group.setDisplayName(groupKey);

            // Link the group to its Tivoli policy
            group.setTivoliReferenceName(p.getReferenceName());
            am.addGroupPolicy(group);
        } catch (ValidationException e) {
            // Wrapped so callers only deal with ManagerException; the message and cause are kept.
            throw new ManagerException(e.getMessage(), e);
        }

        // Runs only when the group was added; a ValidationException leaves the login state
        // unchanged.
        updateLoginState();
    }

    /**
     * Modifies the given {@link TivoliPolicy}.
     *
     * @param p The {@link TivoliPolicy} with the changes.
     *
     * @throws ManagerException Thrown unable to modify the {@link TivoliPolicy}.
     */
    @ManagedOperation
    public final synchronized void modifyTivoliPolicy(TivoliPolicy p) throws ManagerException {
        String originalReferenceName = p.getReferenceName();
        // Dependencies are done differently here
        modifyObjectQuietly(POLICIES_KEY, p);

        // A failing login update still fires MODIFY, but the exception then skips the group rename
        // below.
        try {
            // Complete the update
            updateLoginState();
        } finally {
            // Fire the modify event even if the update failed
            DependencyManager.getInstance().fireEvent(p, ManagedObjectEventType.MODIFY);
        }
        // perform the group rename operation - only if nothing failed previously
        final String referenceName = p.getReferenceName();
        if (!referenceName.equals(originalReferenceName)) {
            // The groups still carry the old name; they are linked to the new one first.
            AccessManager accessManager = AccessManager.getInstance();
            for (GroupPolicy group : accessManager.getGroupPolicies(new ExternalNameFilter(originalReferenceName))) {
                ((TivoliGroup) group).setTivoliReferenceName(referenceName);
                accessManager.modifyGroupPolicy(group);
            }
        }
        AccessSessionUtil.renameGroup(originalReferenceName, referenceName, new ExternalNameFilter(referenceName), GROUP_PREFIX);
    }

    /**
     * Removes the {@link TivoliPolicy} with the specified reference name.
     *
     * @param name The name of the {@link TivoliPolicy} to remove.
     *
     * @throws ManagerException    Thrown if unable to remove the {@link TivoliPolicy}.
     * @throws DependencyException Thrown if unable to remove the {@link TivoliPolicy} due to an object depending on the
     *                             {@link TivoliPolicy}.
     */
    @ManagedOperation
    public final synchronized void removeTivoliPolicy(String name) throws ManagerException, DependencyException {
        // An unknown name removes nothing, but the login state is still recomputed.
        final TivoliPolicy policy = getTivoliPolicy(name);
        if (policy != null) {
            // Remove the groups linked to this policy
            AccessManager manager = AccessManager.getInstance();
            // Every TivoliGroup linked to this name is removed, not just the first, before the
            // policy itself goes.
            for (final GroupPolicy group : manager.getGroupPolicies(new ExternalNameFilter(name))) {
                manager.removeGroupPolicy(group.getReferenceName());
            }
            removeObject(POLICIES_KEY, name);
        }

        updateLoginState();
    }

    /**
     * Returns all {@link TivoliPolicy TivoliPolicies}.
     *
     * @return All {@link TivoliPolicy TivoliPolicies}.
     */
    @ManagedOperation
    public final synchronized TivoliPolicy[] getTivoliPolicies() {
        // NO_POLICIES only supplies the array type, so no new empty array is built per call.
        return listObjects(POLICIES_KEY, false, NO_POLICIES);
    }

    /**
     * Returns all {@link TivoliPolicy} names.
     *
     * @return All {@link TivoliPolicy} names.
     */
    public final synchronized String[] getPolicyNames() {
        return listNames(POLICIES_KEY, false);
    }

    /**
     * An access manager group filter to identify Tivoli managed group polices
     */
    private static final class ExternalNameFilter implements GroupFilter {

        /**
         * The name of the Tivoli this filter follows
         */
        private final String referenceName;

        /**
         * Constructs a filter for the specific Tivoli name
         *
         * @param referenceName name of the Tivoli this filter follows
         */
        public ExternalNameFilter(final String referenceName) {
            this.referenceName = referenceName;
        }

        @Override
        public boolean accept(final GroupPolicy group) {
            // The type check comes first, so groups of other kinds never reach
            // getExternalReferenceName. Names must match exactly.
            return group instanceof TivoliGroup
                && group.getExternalReferenceName().equals(this.referenceName);
        }
    }

    /**
     * Returns the group for a Tivoli reference name
     *
     * @param referenceName the policy reference name
     *
     * @return the tivoli group or null if one doesn't exist
     *
     * @throws IllegalArgumentException if multiple tivoli groups map to the same tivoli entry
     */
    @ManagedOperation
    public TivoliGroup getTivoliGroup(final String referenceName) {
        // Zero matches gives null, one gives the group, and more than one throws
        // IllegalArgumentException.
        final GroupPolicy[] policies = AccessManager
            .getInstance()
            .getGroupPolicies(new ExternalNameFilter(referenceName));
        if (policies.length == 0) {
            return null;
        }
        if (policies.length == 1) {
            return (TivoliGroup) policies[0];
        }
        throw new IllegalArgumentException("More than one group found");
    }

    public TivoliHttpClient getPolicyCache() {
        return policyCache;
    }

    /**
     * Called after every add, modify and remove and after policies load. Tivoli login is
     * registered only when FIPS mode is off, the license has Feature.TIVOLI, and at least one
     * policy is enabled; in every other case it is unregistered.
     */
    private void updateLoginState() {
        final LoginModuleRegistry registry = LoginModuleRegistry.getInstance();
        final TivoliPolicy[] policies = getTivoliPolicies();
        boolean enableTivoli = false;
        final LicenseManager manager = LicenseManagerFactory.getLicenseManagerInstance();
        final boolean fipsMode = FipsManager.getInstance().isFipsMode();
        // In FIPS mode or without the license feature, the policies are never inspected and the
        // login stays off.
        if (!fipsMode && manager.supportsFeature(Feature.TIVOLI)) {
            for (TivoliPolicy policy : policies) {
                if (policy.isEnabled()) {
                    enableTivoli = true;
                    // One enabled policy is enough to turn the login on.
                    break;
                }
            }
        }
        // The Tivoli login is active only while at least one enabled policy exists
        if (enableTivoli) {
            registry.register("forum", loginListener);
        } else {
            registry.unregister("forum", loginListener);
        }
    }
}

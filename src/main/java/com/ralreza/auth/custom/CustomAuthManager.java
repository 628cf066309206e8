package com.ralreza.auth.custom;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.auth.login.LoginListener;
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
import java.util.Objects;
import java.util.Set;

/**
 * No objects of this class may be created outside of this class. Use the
 * getInstance() method to retrieve this singleton.
 */
@ManagedOperation(enabled = false)
@ManagedBy(value = CustomAuthPolicy.class)
public final class CustomAuthManager extends ManagerBase
{

    /**
     * Key for the stored policy directory. It is also returned by getDirectoryNames and compared
     * in onObjectsLoaded, so all uses must keep the same value.
     */
    private static final String POLICY_TYPE = "custumauth-policies";
    public static final String GROUP_NAME_PREFIX = "CustomAuth-";
    /**
     * One shared instance is used for both register and unregister, so unregistering refers to the
     * same provider object that was registered.
     */
    private static final LoginListener<CustomAuthPolicy> policyProvider = new CustomAuthLoginModule();
    private static CustomAuthManager instance;

    /**
     * This constructor is called only when the static getInstance() is called.
     */
    private CustomAuthManager()
    {
        super("PSC_CUSTOM_AUTH_MANAGER_NAME", 3);
    }

    /**
     * Get a list of all Custom Auth Policies.
     *
     * @return CustomAuthPolicy[] - the array of all Custom Auth Policies
     */
    @ManagedOperation
    public CustomAuthPolicy[] getCustomAuthPolicies()
    {
        // The empty array only fixes the element type of the result.
        return listObjects(CustomAuthManager.POLICY_TYPE, false, new CustomAuthPolicy[0]);
    }

    public String[] getCustomAuthPolicyNames()
    {
        return listNames(CustomAuthManager.POLICY_TYPE, false);
    }

    /**
     * Add a new CustomAuthPolicy with the settings provided.
     *
     * @param policy - the CustomAuthPolicy to be added
     *
     * @throws ManagerException if a problem occurs.
     */
    @ManagedOperation
    public void addCustomAuthPolicy(CustomAuthPolicy policy) throws ManagerException
    {
        // The policy is stored before its group is created, so a failing add leaves no orphan
        // group. The registration update runs last so that getCustomAuthPolicies already includes
        // the new policy.
        addObject(CustomAuthManager.POLICY_TYPE, policy);
        createGroupPolicy(policy);
        updateLoginModuleRegistration();
    }

    /**
     * Create and persist a group policy for the specified CustomAuth configuration.
     *
     * @param policy The CustomAuth configuration for which to create a group policy.
     * @throws ManagerException If an error occurs while persisting the new group policy.
     */
    private void createGroupPolicy(final CustomAuthPolicy policy) throws ManagerException {
        final CustomAuthGroup group = new CustomAuthGroup();
        final AccessManager accessManager = AccessManager.getInstance();
        // The group name is derived from the policy name, e.g. a policy "corp" gives
        // "CustomAuth-corp". The stored names come from generateNameFrom rather than from this
        // value directly.
        final String desiredName = GROUP_NAME_PREFIX + policy.getReferenceName();

        try {
            String actualName = ManagedObjectSupport.generateNameFrom(CustomAuthGroup.class, desiredName);

            group.setReferenceName(actualName);
            group.setDisplayName(actualName);
            group.setCustomAuthReferenceName(policy.getReferenceName());
        } catch (final ValidationException e) {
            // Ignored; the group is still added.
        }

        // Reached whether or not naming succeeded.
        accessManager.addGroupPolicy(group);
    }

    /**
     * Modifies a CustomAuthPolicy with the settings provided.
     *
     * @param policy - the CustomAuthPolicy to be modified
     * @throws ManagerException if a problem occurs.
     */
    @ManagedOperation
    public void modifyCustomAuthPolicy(CustomAuthPolicy policy) throws ManagerException {
        // Grab the old reference name from the policy we're changing so that we can look for
        // and update the associated group policy if it changes as a result of saving.
        String oldReferenceName = policy.getReferenceName();

        // Update the configuration.
        modifyObjectQuietly(CustomAuthManager.POLICY_TYPE, policy);

        // Evict the old policy and make sure the login module registration is correct.
        try {
            // If eviction or registration throws, the exception propagates after the event fires
            // and the group rename below is skipped.
            CustomAuthLoginModule.evictPolicy(policy);
            updateLoginModuleRegistration();
        } finally {
            // The change must be made known regardless of any subsequent errors.
            DependencyManager.getInstance().fireEvent(policy, ManagedObjectEventType.MODIFY);
        }

        // If the reference name changed we have to rename the associated group policy.
        String newReferenceName = policy.getReferenceName();
        if (!newReferenceName.equals(oldReferenceName)) {
            // The groups still carry the old name; they are linked to the new one first.
            AccessManager accessManager = AccessManager.getInstance();
            for (GroupPolicy group : accessManager.getGroupPolicies(new ReferenceNameMatcher(oldReferenceName))) {
                ((CustomAuthGroup) group).setCustomAuthReferenceName(newReferenceName);
                accessManager.modifyGroupPolicy(group);
            }
        }
        // The matcher uses the new name, so a group is selected by the reference name the policy
        // has after saving.
        AccessSessionUtil.renameGroup(oldReferenceName, newReferenceName, new ReferenceNameMatcher(newReferenceName), GROUP_NAME_PREFIX);
    }

    /**
     * Get the CustomAuthPolicy with the reference name provided.
     *
     * @param referenceName - the reference name of the CustomAuthPolicy to be retrieved
     *
     * @return CustomAuthPolicy - the CustomAuthPolicy with the reference name provided
     */
    @ManagedOperation
    public CustomAuthPolicy getCustomAuthPolicy(String referenceName)
    {
        return (CustomAuthPolicy)getObject(CustomAuthManager.POLICY_TYPE,
                referenceName);
    }

    /**
     * Remove the CustomAuthPolicy with the reference name provided.
     *
     * @param referenceName - the reference name of the CustomAuthPolicy
     *            to be removed
     *
     * @throws ManagerException if a problem occurs
     * @throws DependencyException if the policy is still required by the product
     *             (dependencies exist in the dependency chain)
     */
    @ManagedOperation
    public void removeCustomAuthPolicy(String referenceName) throws ManagerException,
            DependencyException {
        // An unknown name skips removal, but the registration is still recomputed.
        CustomAuthPolicy policy = getCustomAuthPolicy(referenceName);
        if (policy != null) {
            AccessManager accessManager = AccessManager.getInstance();
            // All groups tied to the policy are removed before the policy itself.
            GroupPolicy[] groups = accessManager.getGroupPolicies(new ReferenceNameMatcher(referenceName));
            for (GroupPolicy group : groups) {
                accessManager.removeGroupPolicy(group.getReferenceName());
            }
            removeObject(CustomAuthManager.POLICY_TYPE, referenceName);
            // Evicted only after the stored object is gone.
            CustomAuthLoginModule.evictPolicy(policy);
        }
        updateLoginModuleRegistration();
    }

    /**
     * Get the associated CustomAuth group for the given CustomAuth reference name.  The returned
     * group may be <code>null</code>, if there is no group for the CustomAuth config.
     *
     * @param cappReferenceName The reference name of the CustomAuth config to look up the group.
     * @return The CustomAuth group or <code>null</code>.
     */
    @ManagedOperation
    public CustomAuthGroup getCustomAuthGroup(final String cappReferenceName) {
        // Zero matches give null. More than one match is an error, not a choice.
        GroupPolicy[] groups = AccessManager.getInstance().getGroupPolicies(new ReferenceNameMatcher(cappReferenceName));
        if (groups.length == 0) {
            return null;
        } else if (groups.length == 1) {
          // The cast holds because ReferenceNameMatcher accepts only CustomAuthGroup instances.
          return (CustomAuthGroup) groups[0];
        } else {
            throw new IllegalArgumentException("More than one group found");
        }
    }

    /**
     * Get the single instance of the CustomAuthManager that exists for this
     * JVM.
     *
     * @return the single instance of the CustomAuthManager that exists for this
     *         JVM.
     */
    @ManagedOperation
    public static synchronized CustomAuthManager getInstance()
    {
        // Lazy creation under the class lock gives one instance per class loader.
        if (CustomAuthManager.instance == null)
        {
            CustomAuthManager.instance = new CustomAuthManager();
        }
        return CustomAuthManager.instance;
    }

    /**
     * Get the names of the directories used by the CustomAuthManager.
     *
     * @return the names of the directories used by the CustomAuthManager.
     */
    @Override
    protected String[] getDirectoryNames()
    {
        return new String[] { CustomAuthManager.POLICY_TYPE };
    }

    /**
     * Get the dependencies for the CustomAuth configurations.
     *
     * @return The dependencies for the CustomAuth configurations.
     */
    @Override
    public final Set<ConfigurationParameter<?>> getDependencies()
    {
        // A LinkedHashSet keeps the dependencies in insertion order.
        Set<ConfigurationParameter<?>> dependencies = new LinkedHashSet<ConfigurationParameter<?>>();
        dependencies.add(new ConfigurationParameter<CustomAuthPolicy>(CustomAuthPolicy.class, new CustomAuthPolicyStore()));
        return dependencies;
    }

    /**
     * GroupFilter implementation to limit the returned results to those with the specified
     * reference name.
     */
    private static final class ReferenceNameMatcher implements GroupFilter
    {
        private final String referenceName;

        /**
         * Create a new ReferenceNameMatcher.
         *
         * @param referenceName The reference name to be matched.
         */
        public ReferenceNameMatcher(final String referenceName)
        {
            this.referenceName = referenceName;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean accept(final GroupPolicy policy)
        {
            // The instanceof check guards the cast. The name comparison is exact and
            // case-sensitive.
            return policy instanceof CustomAuthGroup && ((CustomAuthGroup) policy).getCustomAuthReferenceName().equals(this.referenceName);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDirectoryLoading(final String id)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onObjectsLoaded(final String id, final ManagedObject[] objects)
    {
        // Objects.equals tolerates a null id. Only the policy directory triggers a registration
        // update.
        if (Objects.equals(id, CustomAuthManager.POLICY_TYPE))
        {
            updateLoginModuleRegistration();
        }
    }

    @Override
    protected synchronized void onReset()
    {
        CustomAuthLoginModule.registerCaches();
    }

    private void updateLoginModuleRegistration()
    {
        final LoginModuleRegistry registry = LoginModuleRegistry.getInstance();

        // Check to see that we are licensed for this module.
        final CustomAuthPolicy[] policies = getCustomAuthPolicies();
        // The module is registered only outside FIPS mode, with the CUSTOM_AUTH feature licensed,
        // and with at least one enabled policy. With no policies, or none enabled, it is
        // unregistered.
        LicenseManager licenseManager = LicenseManagerFactory.getLicenseManagerInstance(); 
        boolean enableModule = false;
        boolean isFipsMode = FipsManager.getInstance().isFipsMode();
        if (!isFipsMode && licenseManager.supportsFeature(Feature.CUSTOM_AUTH)) {
            for (CustomAuthPolicy policy : policies) {
                if (policy.isEnabled()) {
                    enableModule = true;
                    break;
                }
            }
        }
        // Recomputed from scratch on every call, so disabling the last enabled policy or losing
        // the licence removes the module on the next update.
        if (enableModule) {
          // Register and unregister must use the same "forum" key.
          registry.register("forum", policyProvider);
        } else {
          registry.unregister("forum", policyProvider);
        }
    }

}

/*
 * Keeps REST authentication policies, including the Sentry subtype, in one managed store
 * directory, and keeps the access manager's group policies and the login module registry in step
 * with that store. Adding a policy creates a matching RestAuthGroup that points back to the
 * policy's reference name. Renaming or removing a policy finds those groups through
 * ReferenceNameFilter, then relinks or removes them. After each add, modify or remove, and once
 * the store finishes loading, updateLoginRegistration decides again whether the shared login
 * listener should be registered. All callers share one lazily created instance from getInstance.
 */
package com.ralreza.auth.rest;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.auth.login.LoginListener;
import com.ralreza.auth.login.LoginModuleRegistry;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.GroupFilter;
import com.ralreza.server.security.access.GroupPolicy;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

@ManagedOperation(enabled = false)
@ManagedBy(value = {RestAuthPolicy.class, SentryAuthPolicy.class})
public final class RestAuthManager extends ManagerBase
{
    // Name of the only directory this manager returns from getDirectoryNames; onObjectsLoaded
    // compares against it before acting.
    private static final String POLICIES_STORE_TYPE = "restauth-policies";
    /**
     * Prefix used for RestAuth group names
     */
    public static final String RESTAUTH_PREFIX = "RestAuth-";
    public static final String SENTRY_AUTH_PREFIX = "SentryAuth-";

    // One listener instance is shared by every manager call, so register and unregister in
    // updateLoginRegistration always pass the same object.
    private static final LoginListener<RestAuthPolicy> policyListener = new RestAuthLoginModule();

    private static RestAuthManager instance;

    private RestAuthManager()
    {
        super("PSC_REST_AUTH_MANAGER_NAME", 3);
    }

    @ManagedOperation
    public SentryAuthPolicy[] getSentryAuthPolicies()
    {
        // Sentry policies share the store with plain REST policies, so they are picked out by
        // runtime type; with no Sentry policies the result is an empty array, not null.
        RestAuthPolicy[] allPolicies = getRestAuthPolicies();
        List<SentryAuthPolicy> policies = new ArrayList<>();
        for (RestAuthPolicy policy : allPolicies)
        {
            if (policy instanceof SentryAuthPolicy)
            {
                policies.add((SentryAuthPolicy) policy);
            }
        }
        return policies.toArray(new SentryAuthPolicy[0]);
    }

    @ManagedOperation
    public RestAuthPolicy[] getRestAuthPolicies()
    {
        return listObjects(POLICIES_STORE_TYPE, false, new RestAuthPolicy[0]);
    }

    public String[] getRestAuthPolicyNames()
    {
        return listNames(POLICIES_STORE_TYPE, false);
    }

    @ManagedOperation
    public void addRestAuthPolicy(RestAuthPolicy policy) throws ManagerException
    {
        // The policy is stored before its group is made and before registration is recomputed,
        // because updateLoginRegistration reads the policy list back from the store.
        addObject(POLICIES_STORE_TYPE, policy);
        addAccessGroup(policy);
        updateLoginRegistration();
    }

    private void addAccessGroup(RestAuthPolicy policy) throws ManagerException
    {
        RestAuthGroup group = new RestAuthGroup();
        AccessManager accessManager = AccessManager.getInstance();

        String restAuthReferenceName = policy.getReferenceName();
        // For example, a SentryAuthPolicy named "api" gives the base name "SentryAuth-api", which
        // generateNameFrom then turns into the group's reference name.
        String groupReferenceName = buildGroupReferenceName(policy, restAuthReferenceName);
        try
        {
            String refName = ManagedObjectSupport.generateNameFrom(RestAuthGroup.class, groupReferenceName);
            group.setReferenceName(refName);
            group.setDisplayName(refName);
            // The group keeps the policy's own reference name, without the prefix;
            // ReferenceNameFilter matches groups on this value.
            group.setRestAuthReferenceName(restAuthReferenceName);
        }
        catch (ValidationException e)
        {
            // the group is still added, without the generated names
        }

        accessManager.addGroupPolicy(group);
    }

    private String buildGroupReferenceName(RestAuthPolicy policy, String restAuthReferenceName)
    {
        String policyPrefix = getPolicyPrefix(policy);
        return policyPrefix + restAuthReferenceName;
    }

    private String getPolicyPrefix(RestAuthPolicy policy)
    {
        String policyPrefix;
        if (policy instanceof SentryAuthPolicy)
        {
            policyPrefix = SENTRY_AUTH_PREFIX;
        }
        else
        {
            policyPrefix = RESTAUTH_PREFIX;
        }
        return policyPrefix;
    }

    @ManagedOperation
    public void modifyRestAuthPolicy(RestAuthPolicy policy) throws ManagerException
    {
        // The name is read before the store call; the group relinking below runs only when the
        // reference name differs after modifyObjectQuietly returns.
        String oldReferenceName = policy.getReferenceName();
        modifyObjectQuietly(POLICIES_STORE_TYPE, policy);
        try
        {
            // Cached login data for the policy is dropped before registration is recomputed, so
            // later logins read the modified policy.
            RestAuthLoginModule.removeCaches(policy);
            updateLoginRegistration();
        }
        finally
        {
            // Notify dependents of the modification
            DependencyManager.getInstance().fireEvent(policy, ManagedObjectEventType.MODIFY);
        }

        // Rename any groups which used the old name
        String newReferenceName = policy.getReferenceName();
        String policyPrefix = getPolicyPrefix(policy);

        if (!newReferenceName.equals(oldReferenceName)) {
            // The groups still carry the old name; they are linked to the new one first.
            AccessManager accessManager = AccessManager.getInstance();
            for (GroupPolicy group : accessManager.getGroupPolicies(new ReferenceNameFilter(oldReferenceName))) {
                ((RestAuthGroup) group).setRestAuthReferenceName(newReferenceName);
                accessManager.modifyGroupPolicy(group);
            }
        }
        // This runs whether or not the name changed; the filter selects groups now linked to the
        // new name.
        AccessSessionUtil.renameGroup(oldReferenceName, newReferenceName,
                new ReferenceNameFilter(newReferenceName), policyPrefix);
    }

    @ManagedOperation
    public RestAuthPolicy getRestAuthPolicy(String name)
    {
        return (RestAuthPolicy) getObject(POLICIES_STORE_TYPE, name);
    }

    @ManagedOperation
    public void removeRestAuthPolicy(String name) throws ManagerException,
            DependencyException
    {
        RestAuthPolicy restPolicy = getRestAuthPolicy(name);
        if (restPolicy != null)
        {
            AccessManager accessManager = AccessManager.getInstance();

            // Remove any access groups which depend on this policy
            GroupFilter filter = new ReferenceNameFilter(name);
            // Groups are removed before the policy, so no group is left pointing at a policy that
            // no longer exists.
            GroupPolicy[] groupPolicies = accessManager.getGroupPolicies(filter);
            for (GroupPolicy groupPolicy : groupPolicies)
            {
                accessManager.removeGroupPolicy(groupPolicy.getReferenceName());
            }

            removeObject(POLICIES_STORE_TYPE, name);
            RestAuthLoginModule.removeCaches(restPolicy);
        }
        // Registration is recomputed even when no policy had that name.
        updateLoginRegistration();
    }

    @ManagedOperation
    public RestAuthGroup getRestAuthGroup(String refName)
    {
        AccessManager accessManager = AccessManager.getInstance();
        GroupFilter filter = new ReferenceNameFilter(refName);
        // Groups are matched on the policy reference name they point to, not on their own name. No
        // match returns null, one match is returned, and more than one throws.
        GroupPolicy[] policies = accessManager.getGroupPolicies(filter);
        if (policies.length == 0)
        {
            return null;
        }
        if (policies.length == 1)
        {
            return (RestAuthGroup) policies[0];
        }
        throw new IllegalArgumentException("More than one group found");
    }

    @ManagedOperation
    public static synchronized RestAuthManager getInstance()
    {
        if (instance == null)
        {
            instance = new RestAuthManager();
        }
        return instance;
    }

    @Override
    protected String[] getDirectoryNames()
    {
        return new String[]{
                POLICIES_STORE_TYPE};
    }

    private static final class ReferenceNameFilter implements GroupFilter
    {
        private final String referenceName;

        public ReferenceNameFilter(String name)
        {
            this.referenceName = name;
        }

        @Override
        public boolean accept(GroupPolicy policy)
        {
            // Groups of any other type are never accepted, so these lookups only see groups
            // created by addAccessGroup.
            return policy instanceof RestAuthGroup && ((RestAuthGroup) policy).getRestAuthReferenceName()
                    .equals(referenceName);
        }
    }

    @Override
    protected void onDirectoryLoading(String dirName)
    {
    }

    @Override
    protected void onObjectsLoaded(String dirName, ManagedObject[] objects)
    {
        if (Objects.equals(dirName, POLICIES_STORE_TYPE))
        {
            // Registration is computed from getRestAuthPolicies, not from the loaded array, before
            // the Sentry upgrade runs.
            updateLoginRegistration();
            upgradeToSentryPolicies(objects);
        }
    }

    private void upgradeToSentryPolicies(ManagedObject[] objects)
    {
        for (int i = 0; i < objects.length; i++)
        {
            ManagedObject object = objects[i];
            if (object instanceof RestAuthPolicy)
            {
                RestAuthPolicy oldPolicy = (RestAuthPolicy) object;
                // Only policies flagged as Sentry that were loaded as the base type are converted;
                // policies already of the Sentry type are left as they are.
                if (oldPolicy.isSentryAuth() && !(oldPolicy instanceof SentryAuthPolicy))
                {
                    SentryAuthPolicy sentryPolicy = new SentryAuthPolicy(oldPolicy);
                    sentryPolicy.setMarkedToBeSaved(true);
                    // The array slot is replaced in place, so the caller's array holds the
                    // converted, marked-to-save policy.
                    objects[i] = sentryPolicy;
                }
            }
        }
    }

    @Override
    protected synchronized void onReset()
    {
        RestAuthLoginModule.registerCaches();
    }

    private void updateLoginRegistration()
    {
        LoginModuleRegistry registry = LoginModuleRegistry.getInstance();
        boolean enable = false;

        RestAuthPolicy[] policies = getRestAuthPolicies();
        LicenseManager lm = LicenseManagerFactory.getLicenseManagerInstance();
        // The listener stays unregistered in FIPS mode or without the REST_AUTH license feature,
        // whatever the policies say.
        if (!FipsManager.getInstance().isFipsMode() && lm.supportsFeature(Feature.REST_AUTH))
        {
            for (RestAuthPolicy policy : policies)
            {
                // One enabled policy is enough to register the listener; with no policies, or none
                // enabled, it is unregistered.
                if (policy.isEnabled())
                {
                    enable = true;
                    break;
                }
            }
        }

        if (enable)
        {
            registry.register("forum", policyListener);
        }
        else
        {
            registry.unregister("forum", policyListener);
        }
    }

    @Override
    public final Set<ConfigurationParameter<?>> getDependencies()
    {
        Set<ConfigurationParameter<?>> dependencies = new LinkedHashSet<>();
        // The LinkedHashSet keeps insertion order, so the REST policy dependency always comes
        // before the Sentry one.
        dependencies.add(new ConfigurationParameter<>(RestAuthPolicy.class, new RestAuthPolicyProvider()));
        dependencies.add(new ConfigurationParameter<>(SentryAuthPolicy.class, new SentryAuthPolicyProvider()));
        return dependencies;
    }

}

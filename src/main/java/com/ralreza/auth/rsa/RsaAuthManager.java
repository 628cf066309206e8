/*
 * Manages RSA authentication policies stored in the "rsa-policies" directory, tying each one to an
 * access group and to a lazily created authentication session factory. Adding a policy validates
 * any server configuration, stores the policy, creates a group whose name comes from the "RSA-"
 * prefix, and re-evaluates the login registration. Removing a policy deletes its groups, shuts
 * down its factory, deletes the stored policy and removes its configuration directory. Factories
 * are cached by policy reference name and are shut down when a policy is modified or removed, or
 * when the manager is reset. The "forum" login registration stays registered only while at least
 * one stored policy is enabled.
 */
package com.ralreza.auth.rsa;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.auth.login.LoginListener;
import com.ralreza.auth.login.LoginModuleRegistry;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.rsa.authagent.authapi.AuthAgentException;
import com.rsa.authagent.authapi.AuthSessionFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

@ManagedOperation(enabled = false)
@ManagedBy(value = RsaPolicy.class)
public final class RsaAuthManager extends ManagerBase {
    /**
     * The name of the directory that contains the RSA policy configuration.
     */
    private static final String policyTypeName = "rsa-policies";

    /**
     * The prefix used on RSA group names.
     */
    public static final String groupNamePrefix = "RSA-";

    /**
     * The policy types managed by this class.
     */
    private static final String[] policyTypes = {policyTypeName};
    /**
     * The login registration used by all RSA accounts.
     */
    private static final LoginListener<RsaPolicy> loginRegistration;

    /**
     * Lazily created shared instance returned by getInstance; the constructor is public, so any
     * other instance has its own factory map.
     */
    private static RsaAuthManager sharedInstance = null;
    /**
     * Session factories keyed by policy reference name. Every access synchronizes on this map
     * rather than on the manager.
     */
    private final Map<String, AuthSessionFactory> sessionFactories = new HashMap<String, AuthSessionFactory>();

    @ManagedOperation
    public static synchronized RsaAuthManager getInstance() {
        // getInstance is synchronized, so concurrent first calls still create only one instance.
        if (sharedInstance == null) {
            sharedInstance = new RsaAuthManager();
        }
        return sharedInstance;
    }

    public RsaAuthManager() {
        super("PSC_RSA_AUTH_MANAGER", 3);
    }

    @Override
    public final String[] getDirectoryNames() {
        // Returns a clone so callers cannot change the shared static array.
        return policyTypes.clone();
    }

    @Override
    public final Set<ConfigurationParameter<?>> getDependencies() {
        final Set<ConfigurationParameter<?>> deps = new LinkedHashSet<ConfigurationParameter<?>>();
        deps.add(new ConfigurationParameter<RsaPolicy>(RsaPolicy.class, new RsaPolicyStore()));
        return deps;
    }

    @Override
    public final synchronized void onReset() {
        // Shutdown failures are logged and skipped, so the remaining factories are still shut
        // down. The map is then cleared and the whole RSA configuration directory is deleted, so a
        // later getSessionFactory writes fresh files.
        synchronized (sessionFactories) {
            for (final AuthSessionFactory factory : sessionFactories.values()) {
                try {
                    factory.shutdown();
                } catch (Exception e) {
                    systemLog.error("RSA_API_SHUTDOWN_FAILED", e);
                }
            }
            sessionFactories.clear();
            FileUtils2.deleteRecursively(RsaPolicyHelper.getRsaConfigDir());
        }
    }

    @Override
    public final void onDirectoryLoading(final String directory) {
        // nothing to do
    }

    @Override
    public final void onObjectsLoaded(final String directoryName, final ManagedObject[] objects) {
        // Only loading the policy directory changes the login registration; other directories are
        // ignored.
        if (policyTypeName.equals(directoryName)) {
            refreshLoginRegistration();
        }
    }

    @ManagedOperation
    public final RsaPolicy getRsaPolicy(final String referenceName) {
        return (RsaPolicy) getObject(policyTypeName, referenceName);
    }

    @ManagedOperation
    public final void addRsaPolicy(final RsaPolicy policy) throws ManagerException {
        // Validation runs before the store, so a policy whose server configuration fails the
        // status check is never added.
        validateConfiguration(policy);
        addObject(policyTypeName, policy);

        // The group is built after the policy is stored. For policy "corp", "RSA-corp" is passed
        // to generateNameFrom, and the result is used as both the reference and display name. A
        // ValidationException is rethrown as a ManagerException with the same message.
        final RsaGroup group = new RsaGroup();
        try {
            final AccessManager accessManager = AccessManager.getInstance();
            final String policyName = policy.getReferenceName();
            final String rsaGroupName = groupNamePrefix + policyName;
            final String generatedName = ManagedObjectSupport.generateNameFrom(RsaPolicy.class, rsaGroupName);
            group.setReferenceName(generatedName);
            group.setDisplayName(generatedName);
            group.setRsaPolicyName(policyName);
            accessManager.addGroupPolicy(group);
            refreshLoginRegistration();
        } catch (ValidationException e) {
            final String message = e.getMessage();
            throw new ManagerException(message, e);
        }
    }

    @ManagedOperation
    public final void modifyRsaPolicy(RsaPolicy policy) throws ManagerException {
        validateConfiguration(policy);
        // Captured before the store call and compared with the name read afterwards; groups are
        // relinked only when the two differ.
        String oldPolicyName = policy.getReferenceName();
        modifyObjectQuietly(policyTypeName, policy);
        try {
            // Dropping the cached factory forces the next getSessionFactory to prepare
            // configuration files from the modified policy.
            closeSessionFactory(policy);
            refreshLoginRegistration();
        } finally {
            // Runs in finally, so the MODIFY event fires even if closing the factory or refreshing
            // the registration throws.
            final DependencyManager dependencyManager = DependencyManager.getInstance();
            dependencyManager.fireEvent(policy, ManagedObjectEventType.MODIFY);
        }
        // rename the associated group
        String newPolicyName = policy.getReferenceName();
        if (!newPolicyName.equals(oldPolicyName)) {
            // The groups still carry the old name; they are linked to the new one first.
            AccessManager accessManager = AccessManager.getInstance();
            // Groups still linked to the old policy name are pointed at the new one and saved one
            // by one.
            for (GroupPolicy group : accessManager.getGroupPolicies(new RsaGroupFilter(oldPolicyName))) {
                ((RsaGroup) group).setRsaPolicyName(newPolicyName);
                accessManager.modifyGroupPolicy(group);
            }
        }
        // Called on every modify, including when the old and new names are equal.
        AccessSessionUtil.renameGroup(oldPolicyName, newPolicyName, new RsaGroupFilter(newPolicyName),
                groupNamePrefix);
    }

    /**
     * Helper method to allow updates of the policy without the side effects of a modify operation.
     *
     * @param policy
     *         the policy to update.
     *
     * @throws ManagerException
     *         If the update cannot be done.
     */
    protected final void updateRsaPolicy(final RsaPolicy policy) throws ManagerException {
        // Stores the policy without closing its factory, refreshing the login registration or
        // firing a MODIFY event.
        modifyObjectQuietly(policyTypeName, policy);
    }

    /**
     * Validates the contents of an RSA configuration.
     *
     * @param policy
     *         the policy to validate.
     *
     * @throws ManagerException
     *         if the configuration contains errors.
     */
    private void validateConfiguration(final RsaPolicy policy) throws ManagerException {
        final byte[] serverConfig = policy.getServerConfiguration();
        // A null or empty server configuration skips the status check, so such policies are
        // accepted as they are.
        if ((serverConfig != null) && (serverConfig.length > 0)) {
            try {
                // The status result is discarded; the call serves only as a check, and any
                // RsaException becomes a ManagerException with a localized message.
                RsaPolicyHelper.getServerStatus(policy);
            } catch (RsaException e) {
                throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("RSA_POLICY_INVALID_CONFIG"), e);
            }
        }
    }

    @ManagedOperation
    public final void removeRsaPolicy(final String policyName) throws ManagerException, DependencyException {
        final RsaPolicy policy = getRsaPolicy(policyName);
        // An unknown policy name is a silent no-op.
        if (policy != null) {
            // Groups and the factory are removed before the policy object is deleted.
            removePolicyDependencies(policyName);
            removeObject(policyTypeName, policyName);
            refreshLoginRegistration();
            try {
                // The parent directory of the file returned by prepareConfigFiles is deleted
                // recursively. An IOException becomes a ManagerException.
                FileUtils2.deleteRecursively(RsaPolicyHelper.prepareConfigFiles(policy).getParentFile());
            } catch (IOException e) {
                throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("RSA_POLICY_FAILED_TO_DELETE", e));
            }
        }
    }

    private void removePolicyDependencies(final String policyName) throws ManagerException, DependencyException {
        // The only caller, removeRsaPolicy, has already checked that this policy exists, so it is
        // non-null here.
        final RsaPolicy policy = getRsaPolicy(policyName);

        // remove any associated group.
        final AccessManager accessManager = AccessManager.getInstance();
        final GroupPolicy[] groups = accessManager.getGroupPolicies(new RsaGroupFilter(policyName));
        for (final GroupPolicy group : groups) {
            accessManager.removeGroupPolicy(group.getReferenceName());
        }
        closeSessionFactory(policy);
    }

    @ManagedOperation
    public RsaGroup getRsaGroup(final String policyName) {
        final AccessManager accessManager = AccessManager.getInstance();
        final GroupPolicy[] groups = accessManager.getGroupPolicies(new RsaGroupFilter(policyName));
        // No matching group returns null, exactly one returns that group, and more than one is
        // rejected.
        if (groups.length == 0) {
            return null;
        } else if (groups.length == 1) {
            return (RsaGroup) groups[0];
        } else {
            throw new IllegalArgumentException("More than one group found");
        }
    }

    /**
     * Obtains an authentication session factory for the specified policy.
     *
     * @param policy
     *         the policy for which to obtain a session factory.
     *
     * @return the authentication session factory.
     *
     * @throws IOException
     *         if the RSA configuration files cannot be written to disk.
     * @throws AuthAgentException
     *         if the RSA authentication API cannot be initialized.
     */
    protected AuthSessionFactory getSessionFactory(final RsaPolicy policy) throws IOException, AuthAgentException {
        final String policyName = policy.getReferenceName();
        final AuthSessionFactory factory;
        // The lookup and the creation share one lock, so concurrent callers for the same policy
        // get the same factory. If preparing the files or creating the factory throws, nothing is
        // cached.
        synchronized (sessionFactories) {
            if (sessionFactories.containsKey(policyName)) {
                factory = sessionFactories.get(policyName);
            } else {
                // prepare the configuration files.
                final File configFile = RsaPolicyHelper.prepareConfigFiles(policy);
                final File configParent = configFile.getParentFile();
                // The factory is created from the absolute path of the directory holding the
                // prepared configuration file.
                factory = AuthSessionFactory.getInstance(configParent.getAbsolutePath());
                sessionFactories.put(policyName, factory);
            }
        }
        return factory;
    }

    /**
     * Close the specified session factory.
     *
     * @param policy
     *         the policy for which the session factory should be closed.
     */
    protected void closeSessionFactory(final RsaPolicy policy) {
        final String policyName = policy.getReferenceName();
        final AuthSessionFactory factory;
        synchronized (sessionFactories) {
            // Removed under the lock but shut down outside it, so a slow shutdown does not block
            // other factory lookups.
            factory = sessionFactories.remove(policyName);
        }

        // A policy with no cached factory needs nothing shut down.
        if (factory != null) {
            try {
                factory.shutdown();
            } catch (AuthAgentException e) {
                // A shutdown failure is logged, not rethrown, so modify and remove still complete.
                systemLog.error("RSA_API_SHUTDOWN_FAILED", e);
            }
        }
    }

    @ManagedOperation
    public final RsaPolicy[] getRsaPolicies() {
        return listObjects(policyTypeName, false, new RsaPolicy[0]);
    }

    public final String[] getRsaPolicyNames() {
        return listNames(policyTypeName, false);
    }

    private void refreshLoginRegistration() {
        final LoginModuleRegistry registry = LoginModuleRegistry.getInstance();
        boolean haveActive = false;
        // Stops at the first enabled policy. Example: with A disabled and B enabled, the result is
        // register. With no policies, or only disabled ones, the result is unregister.
        for (RsaPolicy policy : getRsaPolicies()) {
            if (policy.isEnabled()) {
                haveActive = true;
                break;
            }
        }
        if (haveActive) {
            // Register or unregister is called on every refresh, always with the same shared
            // listener.
            registry.register("forum", loginRegistration);
        } else {
            registry.unregister("forum", loginRegistration);
        }
    }

    static {
        // One listener instance is shared, so register and unregister refer to the same object.
        loginRegistration = new RsaLoginRegistration();
    }
}

/*
 * Keeps LDAP policies as managed objects in a single "ldap-policies" directory and ties each one
 * to an LdapGroup in AccessManager through the group's LDAP policy name. Adding a policy creates
 * its group, renaming a policy relinks its groups, and removing a policy deletes its groups first.
 * After each change to the policy set, updateLoginPolicy registers the shared login listener under
 * "forum" while at least one stored policy is enabled, and unregisters it otherwise. Most public
 * operations synchronize on the single instance, and LdapUtils connection pools are released when
 * a policy changes or is removed, and all are shut down on reset.
 */
package com.ralreza.auth.ldap;

import com.ralreza.annotation.ManagedOperation;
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
import com.ralreza.server.security.access.GroupFilter;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.auth.login.LoginListener;
import com.ralreza.auth.login.LoginModuleRegistry;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.DirContext;

@ManagedOperation(enabled = false)
@ManagedBy(LdapPolicy.class)
public final class LdapManager extends ManagerBase {

    /**
     * Prepended to a policy's reference name to build the internal group name, and also passed to
     * AccessSessionUtil.renameGroup.
     */
    public static final String GROUP_NAME_PREFIX = "LDAP-";

    private static final LdapPolicy[] EMPTY_POLICIES = new LdapPolicy[0];
    private static final String POLICY_TYPE = "ldap-policies";
    /**
     * Handed out only as a clone, so callers cannot alter the shared array.
     */
    private static final String[] POLICY_TYPES = new String[]{POLICY_TYPE};
    /**
     * A single listener object is shared, so register and unregister always act on the same
     * instance.
     */
    private static final LoginListener<LdapPolicy> loginListener = new LdapLoginModule();

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static LdapManager instance;

    @ManagedOperation
    public static synchronized LdapManager getInstance() {
        if (instance == null) {
            instance = new LdapManager();
        }
        return instance;
    }

    private LdapManager() {
        super("PSC_LDAP_MANAGER_NAME", 3);
    }

    @Override
    public final String[] getDirectoryNames() {
        return POLICY_TYPES.clone();
    }

    @Override
    public final Set<ConfigurationParameter<?>> getDependencies() {
        Set<ConfigurationParameter<?>> parameterSet = new LinkedHashSet<ConfigurationParameter<?>>();
        parameterSet.add(new ConfigurationParameter<LdapPolicy>(LdapPolicy.class, new LdapPolicyAdapter()));
        return parameterSet;
    }

    @Override
    public final synchronized void onReset() {
        LdapUtils.shutdownAll();
    }

    @Override
    public final void onDirectoryLoading(final String directoryType) {
    }

    @Override
    public final void onObjectsLoaded(final String directoryType, final ManagedObject[] objects) {
        // Only the policy directory matters: once it loads, the login registration is brought in
        // line with the enabled flags of the loaded policies.
        if (POLICY_TYPE.equals(directoryType)) {
            updateLoginPolicy();
        }
    }

    @ManagedOperation
    public final synchronized LdapPolicy getLdapPolicy(final String policyName) {
        return (LdapPolicy) getObject(POLICY_TYPE, policyName);
    }

    @ManagedOperation
    public final synchronized void addLdapPolicy(final LdapPolicy policy) throws ManagerException {
        // The policy is stored before its group is built, so a ValidationException from group
        // creation surfaces as a ManagerException with the policy already stored and the login
        // registration left as it was.
        addObject(POLICY_TYPE, policy);
        LdapGroup group = new LdapGroup();
        try {
            AccessManager accessManager = AccessManager.getInstance();
            // For a policy named "corp", the internal name is "LDAP-corp", and generateNameFrom
            // derives the group name from that.
            String internalGroupName = GROUP_NAME_PREFIX + policy.getReferenceName();
            String groupName = ManagedObjectSupport.generateNameFrom(LdapGroup.class, internalGroupName);

            group.setReferenceName(groupName);
            group.setDisplayName(groupName);
            // This back-link is what LdapGroupNameFilter matches on when groups are later renamed,
            // removed or looked up.
            group.setLdapPolicyName(policy.getReferenceName());
            accessManager.addGroupPolicy(group);
        } catch (ValidationException e) {
            throw new ManagerException(e.getMessage(), e);
        }
        updateLoginPolicy();
    }

    @ManagedOperation
    public final synchronized void modifyLdapPolicy(final LdapPolicy modifiedPolicy) throws ManagerException {
        // Captured before storing, so it can be compared with the name the object carries
        // afterward.
        String oldName = modifiedPolicy.getReferenceName();
        modifyObjectQuietly(POLICY_TYPE, modifiedPolicy);
        try {
            LdapUtils.releaseConnectionPool(modifiedPolicy);
            updateLoginPolicy();
        }finally {
            // In a finally block, so the MODIFY event is fired even if the pool release or the
            // registration update throws.
            DependencyManager.getInstance().fireEvent(modifiedPolicy, ManagedObjectEventType.MODIFY);
        }
        String newName = modifiedPolicy.getReferenceName();
        // Groups found under the old name are relinked one by one; if the name is unchanged, this
        // step is skipped.
        if (!newName.equals(oldName)) {
            // The groups still carry the old name; they are linked to the new one first.
            AccessManager accessManager = AccessManager.getInstance();
            for (GroupPolicy group : accessManager.getGroupPolicies(new LdapGroupNameFilter(oldName))) {
                ((LdapGroup) group).setLdapPolicyName(newName);
                accessManager.modifyGroupPolicy(group);
            }
        }
        // Runs whether or not the name changed, and uses a filter on the new name because the
        // groups have already been relinked.
        AccessSessionUtil.renameGroup(oldName, newName, new LdapGroupNameFilter(newName), GROUP_NAME_PREFIX);
    }

    @ManagedOperation
    public final synchronized void removeLdapPolicy(final String policyToRemoveName) throws ManagerException, DependencyException {
        // An unknown name skips all removal work, but the login registration is still refreshed.
        final LdapPolicy policyToRemove = getLdapPolicy(policyToRemoveName);

        if (policyToRemove != null) {
            // Groups go first; they are found through the policy's name, which is still stored at
            // this point.
            removeGroupPolicies(policyToRemove);
            removeObject(POLICY_TYPE, policyToRemoveName);
            LdapUtils.releaseConnectionPool(policyToRemove);
        }
        updateLoginPolicy();
    }

    private synchronized void removeGroupPolicies(final LdapPolicy policyToRemove) throws ManagerException, DependencyException {
        final AccessManager accessManager = AccessManager.getInstance();
        final GroupPolicy[] policies = accessManager.getGroupPolicies(new LdapGroupNameFilter(policyToRemove.getReferenceName()));
        for (GroupPolicy policy : policies) {
            accessManager.removeGroupPolicy(policy.getReferenceName());
        }
    }

    @ManagedOperation
    public final synchronized LdapPolicy[] getLdapPolicies() {
        return listObjects(POLICY_TYPE, false, EMPTY_POLICIES);
    }

    public final synchronized String[] getLdapPolicyNames() {
        return listNames(POLICY_TYPE, false);
    }

    /**
     * Sets the flag and then routes through modifyLdapPolicy, so the pool release, the MODIFY
     * event and the login registration update all follow.
     */
    public void enableLdapPolicy(LdapPolicy policy) throws ManagerException {
        policy.setEnabled(true);
        modifyLdapPolicy(policy);
    }

    public void disableLdapPolicy(LdapPolicy policy) throws ManagerException {
        policy.setEnabled(false);
        modifyLdapPolicy(policy);
    }

    private static final class LdapGroupNameFilter implements GroupFilter {

        private final String policyName;

        public LdapGroupNameFilter(final String policyName) {
            this.policyName = policyName;
        }

        @Override
        public boolean accept(GroupPolicy groupPolicy) {
            // The instanceof test keeps the cast safe; group policies of other types are never
            // accepted.
            return ((groupPolicy instanceof LdapGroup) && (((LdapGroup) groupPolicy).getLdapPolicyName().equals(this.policyName)));
        }
    }

    @ManagedOperation
    public LdapGroup getLdapGroup(String name) {
        // The argument is a policy name, and the result is the group linked to that policy.
        final GroupPolicy[] cannedPolicies = AccessManager.getInstance().getGroupPolicies(new LdapGroupNameFilter(name));
        if (cannedPolicies.length == 0) {
            return null;
        } else if (cannedPolicies.length == 1) {
            return (LdapGroup) cannedPolicies[0];
        } else {
            // Each policy is expected to own at most one group, so finding two or more is treated
            // as an error.
            throw new IllegalArgumentException("More than one group found!!!");
        }
    }

    public static void testConnection(final LdapPolicy policy) throws NamingException {
        // The pool is released before the flag is forced to true, and the original flag is
        // restored in the finally block whatever the outcome.
        LdapUtils.releaseConnectionPool(policy);
        boolean oldStatus = policy.isEnabled();
        policy.setEnabled(true);
        LdapContextPool loginPool = LdapUtils.getConnectionPool(policy);
        DirContext ctx = null;
        try {
            ctx = loginPool.getContext();
            if (ctx == null) {
                // A null context is reported in the same way as an unreachable server.
                throw new ServiceUnavailableException();
            }
        } finally {
            if (ctx != null) {
                loginPool.releaseContext(ctx);
            }
            policy.setEnabled(oldStatus);
        }
    }

    private void updateLoginPolicy() {
        LoginModuleRegistry loginRegistry = LoginModuleRegistry.getInstance();
        LdapPolicy[] ldapPolicies = getLdapPolicies();
        boolean hasEnabledPolicies = false;
        // Stops at the first enabled policy; for three policies where only the second is enabled,
        // the listener is registered.
        for (LdapPolicy policy : ldapPolicies) {
            if (policy.isEnabled()) {
                hasEnabledPolicies = true;
                break;
            }
        }
        if (hasEnabledPolicies) {
            loginRegistry.register("forum", loginListener);
        } else {
            loginRegistry.unregister("forum", loginListener);
        }
    }

}

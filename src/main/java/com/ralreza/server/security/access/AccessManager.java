/*
 * Keeps users, groups, ACLs, domains, roles and the single enable password in a persisted store
 * through the ManagerBase object methods, and also tracks login sessions. Public add, modify and
 * remove calls first pass menu-access and permission checks against the calling thread's current
 * session, then write to the store. For users they also update the email and DN-alias lookup maps.
 * Login authenticates a credential, checks that the connection interface allows the user and opens
 * a SessionContext whose id becomes the thread's current session. Configuration imports, clock
 * changes and expiry checks revisit open sessions and log out those that no longer qualify.
 */
package com.ralreza.server.security.access;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.auth.Credential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.login.LoginManager;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.TimerEventManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.events.TimeChangeEvent;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.management.ImportInfo;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.Stage;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.menus.Menu;
import com.ralreza.web.menus.MenuId;
import com.ralreza.web.menus.MenuManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * The AccessManager manages users, groups, ACLs, domains, roles and login sessions.
 */
@ManagedOperation(enabled = false)
@ManagedBy({
    // Lists the six policy classes this manager handles; getDependencies registers a handler or
    // store for the same six classes.
    EnablePassword.class,
    AclPolicy.class,
    DomainPolicy.class,
    RolePolicy.class,
    GroupPolicy.class,
    UserPolicy.class
})
public final class AccessManager extends ManagerBase {

    // Appended to the session user's name to form a separate throttle key for enable-password
    // attempts, so "alice" is throttled as "alice<CLI-Enable-User>" and kept apart from her normal
    // login failures.
    private static final String CLI_ENABLE_USER_SUFFIX = "<CLI-Enable-User>";
    // Reference name of the domain that ensureDefaultDomainPolicy creates on load. New users and
    // groups are placed in it, and serial and super users fall back to it.
    public static final String DEFAULT_DOMAIN = "Default";
    public static final String DEFAULT_ADMIN_DOMAIN = "Default";
    public static final String SNMP_MONITOR_GROUP = "SNMPMonitor";
    // Wait applied by scheduleLogout before a deferred session removal runs on its timer thread.
    private static final long LOGOUT_DELAY_MILLIS = 5000L;
    // Shared generator for generateLocalSessionId; one static instance serves all threads.
    private static final SecureRandom sessionIdRandom = new SecureRandom();

    // Each thread carries the id of the session it is acting for. getCurrentSession, and so every
    // permission check here, resolves through this value, so results depend on which thread calls.
    private static final ThreadLocal<String> currentSessionId = new ThreadLocal<String>();
    // Sorted set, so ensureSystemGroupPolicies creates missing system groups in name order.
    // isSystemGroupName answers from it.
    private static final Set<String> systemGroupNames = new TreeSet<String>();
    static {
        systemGroupNames.add(SNMP_MONITOR_GROUP);

        // Registered once when the class loads. Each time-change event calls getInstance, which
        // creates the singleton if it does not exist yet, and passes the event's date and validity
        // flag to handleTimeChange.
        TimerEventManager.getInstance().addListener((TimeChangeEvent event) -> {
            Date date = (Date) event.getSource();
            getInstance().handleTimeChange(date, event.isPreviousDateValid());
        });
    }


    /**
     * Constant used for the name of the <code>EnablePassword</code> type used
     * in the persisted repository.
     */
    public static final String ENABLE_PASSWORDS_TYPE = "EnablePasswords";

    /**
     * Constant used for the name of the <code>DomainPolicy</code> type used
     * in the persisted repository.
     */
    private static final String DOMAIN_POLICIES_TYPE = "DomainPolicies";

    /**
     * Constant used for the name of the <code>AclPolicy</code> type used
     * in the persisted repository.
     */
    private static final String ACL_POLICIES_TYPE = "AclPolicies";

    /**
     * Constant used for the name of the <code>GroupPolicy</code> type used
     * in the persisted repository.
     */
    private static final String GROUP_POLICIES_TYPE = "GroupPolicies";

    /**
     * Constant used for the name of the <code>UserPolicy</code> type used
     * in the persisted repository.
     */
    private static final String USER_POLICIES_TYPE = "UserPolicies";

    /**
     * Constant used for the name of the <code>RolePolicy</code> type used
     * in the persisted repository.
     */
    private static final String ROLE_POLICIES_TYPE = "RolePolicies";

    /**
     * Constant used for the name of the <code>LocalLoginConfig</code> type used
     * in the persisted repository.
     */
    private static final String LOCAL_LOGIN_CONFIGS_TYPE = "LocalLoginConfigs";

    // Returned by getDirectoryNames. onObjectsLoaded is later called with one of these names and
    // reacts per type.
    private static final String[] managedTypeNames = {
            ENABLE_PASSWORDS_TYPE,
            USER_POLICIES_TYPE,
            GROUP_POLICIES_TYPE,
            ACL_POLICIES_TYPE,
            DOMAIN_POLICIES_TYPE,
            ROLE_POLICIES_TYPE,
            LOCAL_LOGIN_CONFIGS_TYPE
    };

    // Read once at class load. Boolean.getBoolean is true only when the system property equals
    // "true", ignoring case, and then revalidateSessions logs out every non-serial session after
    // any import.
    private static final boolean disallowLoginOnImport = Boolean.getBoolean("com.ralreza.server.security.access.disallowLoginOnImport");
    // Maps a canonical DN alias to the reference name of the user that owns it. It is filled by
    // onObjectsLoaded and indexUserPolicy, emptied by onReset, and read by findUserByDnAlias and
    // the uniqueness check.
    private final Map<String, String> userNamesByDnAlias = new HashMap<String, String>();
    // Maps an exact, case-sensitive email address to a user reference name. It is kept in step
    // with the user store the same way as the DN-alias map.
    private final Map<String, String> userNamesByEmail = new HashMap<String, String>();
    // Lazily created singleton, guarded by the class lock in getInstance.
    private static AccessManager instance;
    // Holds every open SessionContext. Lookups by id, expiry checks and cache clearing all go
    // through it.
    private final SessionManager sessions;

    // Private, so instances come only from getInstance. Registering as a finish listener is what
    // makes configurationImported receive import stages.
    private AccessManager() {
        super("PSC_ACCESS_MANAGER_NAME", 2);
        ConfigurationManager.getInstance().addFinishListener(this);
        this.sessions = new SessionManager();
    }

    // Synchronized on the class, so two first callers cannot build two managers.
    @ManagedOperation
    public static synchronized AccessManager getInstance() {
        if (instance == null) {
            instance = new AccessManager();
        }
        return instance;
    }

    // Runs after group policies load. A missing system group is created as a system-default
    // SnmpGroupPolicy, and an existing one not yet flagged system-default is flagged and saved.
    private void ensureSystemGroupPolicies() {
        for (String groupName : systemGroupNames) {
            try {
                GroupPolicy policy = getGroupPolicy(groupName);
                if (policy == null) {
                    policy = new SnmpGroupPolicy();
                    policy.setReferenceName(groupName);
                    policy.setDisplayName(groupName);
                    policy.setSystemDefault(true);
                    addGroupPolicy(policy);
                } else {
                    if (!policy.isSystemDefault()) {
                        policy.setSystemDefault(true);
                        modifyGroupPolicy(policy);
                    }
                }
            } catch (Exception e) {
                // Failures are caught per group, so one failing group only logs a warning and the
                // others are still handled.
                systemLog.warning("ACCMGR_SYSTEM_GROUP_CREATE_FAILED", new String[]{groupName}, e);
            }
        }
    }

    // Runs after domain policies load and creates the Default domain if it is absent. Unlike the
    // system groups, a failure here is rethrown unchecked rather than logged.
    private void ensureDefaultDomainPolicy() {
        DomainPolicy domain = getDomainPolicy(DEFAULT_DOMAIN);
        try {
            if (domain == null) {
                domain = new DomainPolicy();
                domain.setReferenceName(DEFAULT_DOMAIN);
                domain.setDisplayName(DEFAULT_DOMAIN);
                domain.setSystemDefault(true);
                addDomainPolicy(domain);
            }
        } catch (Exception e) {
            throw new RuntimeException("Error creating default domain", e);
        }
    }

    // Only names in systemGroupNames count, and that set holds only the SNMP monitor group.
    public boolean isSystemGroupName(String groupName) {
        return systemGroupNames.contains(groupName);
    }

/////////////////////////////////////////////////////////////////
// Public management operations.
/////////////////////////////////////////////////////////////////

    /**
     * Get a specified UserPolicy.
     */
    @ManagedOperation
    public synchronized UserPolicy getUserPolicy(String referenceName) {
        // Callers in this class treat a null result as "no such user".
        return (UserPolicy) getObject(USER_POLICIES_TYPE, referenceName);
    }

    /**
     * Add a new UserPolicy.
     * @throws ManagerException
     */
    @ManagedOperation
    public synchronized void addUserPolicy(UserPolicy userPolicy) throws ManagerException {
        // Menu access is checked first. The admin domain is then forced to Default before
        // checkPermission, so the permission is judged against that domain. Uniqueness is checked
        // before the store write, and the user is indexed only after addObject returns, so a
        // failed add leaves the lookup maps unchanged.
        checkMenuAccess(MenuManager.getInstance().getMenu(MenuId.USERS));
        userPolicy.setAdminDomain(AccessManager.DEFAULT_DOMAIN);
        checkPermission(userPolicy, (byte) 0x02, "ABSMGR_ADD_FAILED_NO_PERMISSION");
        validateUserPolicyUnique(userPolicy);
        addObject(USER_POLICIES_TYPE, userPolicy);
        indexUserPolicy(userPolicy);
    }

    // Rejects a DN alias or email already mapped to a different user name. A mapping to the same
    // name passes, so a user may be modified without changing these fields. For example, if the
    // map holds the DN for "bob", adding "carol" with that DN throws, while modifying "bob" does
    // not.
    private synchronized void validateUserPolicyUnique(UserPolicy user) throws ManagerException {
        String dnAlias = user.getDnAlias();
        String username = user.getReferenceName();
        if (!StringUtils.isEmpty(dnAlias)) {
            // Both the stored keys and this probe are canonical forms, so two spellings of the
            // same DN collide.
            String canonicalForm = CertificateUtils.canonicalDnFromString(dnAlias);
            if (userNamesByDnAlias.containsKey(canonicalForm) && !userNamesByDnAlias.get(canonicalForm).equals(username)) {
                throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("ACCMGR_DN_ALREADY_EXISTS", new Object[]{canonicalForm, userNamesByDnAlias.get(canonicalForm)}));
            }
        }
        String email = user.getEmail();
        if (!StringUtils.isEmpty(email) &&
            userNamesByEmail.containsKey(email) && !userNamesByEmail.get(email).equals(username)) {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("ACCMGR_EMAIL_ALREADY_EXISTS", new Object[]{email, userNamesByEmail.get(email)}));
        }
    }

    /**
     * Replace an existing UserPolicy.
     * @throws ManagerException
     */
    @ManagedOperation
    public synchronized void modifyUserPolicy(UserPolicy userPolicy) throws ManagerException {
        // A user who is only completing a forced change of their own password skips the menu and
        // permission checks. Every other modification needs both.
        if (!isPendingPasswordChange(userPolicy)) {
            checkMenuAccess(MenuManager.getInstance().getMenu(MenuId.USERS));
            checkPermission(userPolicy, (byte) 0x02, "ABSMGR_MODIFY_FAILED_NO_PERMISSION");
        }

        // Uniqueness is checked before the last-super-user guard. getSuperUserPolicies counts all
        // users, not just visible ones: if exactly one super user exists and this call would clear
        // its flag, the call throws.
        validateUserPolicyUnique(userPolicy);
        final UserPolicy oldUserPolicy = getUserPolicy(userPolicy.getReferenceName());
        if (oldUserPolicy.isSuperUser() && !userPolicy.isSuperUser() && getSuperUserPolicies().length == 1) {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("ACCMGR_CANNOT_DISABLE_PRIVILEGED_ACCESS", userPolicy.getReferenceName()));
        }

        // The MODIFY event is fired in the finally block, so dependants are notified even when
        // reindexing or the session refresh throws.
        modifyObjectQuietly(USER_POLICIES_TYPE, userPolicy);
        try {
            // The old keys are removed before the new ones are added, so a changed email or DN
            // alias frees the old value for other users.
            unindexUserPolicy(oldUserPolicy);
            indexUserPolicy(userPolicy);
            refreshCurrentSessionPolicy(userPolicy);
        } finally {
            DependencyManager.getInstance().fireEvent(userPolicy, ManagedObjectEventType.MODIFY);
        }
    }

    // Clones the submitted policy and copies the session user's current password into the clone,
    // so the equality test ignores the password field. The result is true only when the session
    // user must change their password and the submission differs from them in nothing but the
    // password. A ValidationException while copying yields false.
    private boolean isPendingPasswordChange(UserPolicy userPolicy) {
        SessionContext context = getCurrentSession();
        if (context != null) {
            AccessUser user = context.getUser();
            if (user instanceof UserPolicy) {
                UserPolicy sessionUser = (UserPolicy) user;
                UserPolicy userPolicyClone = userPolicy.clone();
                try {
                    userPolicyClone.setPassword(sessionUser.getPassword());
                } catch (ValidationException ee) {
                    return false;
                }
                return sessionUser.needsPasswordChange() && userPolicyClone.equals(sessionUser);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    // Swaps in a clone of the saved policy only when the current session belongs to that same
    // user, so that session sees its new settings at once.
    private void refreshCurrentSessionPolicy(UserPolicy userPolicy) {
        SessionContext session = getCurrentSession();
        if (session != null && session.getUser().getUsername().equals(userPolicy.getUsername())) {
            session.setUser(userPolicy.clone());
        }
    }

    /**
     * Remove a UserPolicy.
     * @throws ManagerException
     */
    @ManagedOperation
    public synchronized void removeUserPolicy(String referenceName) throws ManagerException, DependencyException {
        // Order matters here. The caller cannot remove the user it is logged in as; permission is
        // checked next; the last super user is refused. The user is then taken out of every group
        // before the store entry and the index entries are removed.
        checkMenuAccess(MenuManager.getInstance().getMenu(MenuId.USERS));

        final SessionContext session = getCurrentSession();
        if (session != null && referenceName.equals(session.getUser().getUsername())) {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("ACCMGR_CANNOT_REMOVE_CURRENTLY_LOGIN", referenceName));
        }

        UserPolicy userPolicy = getUserPolicy(referenceName);
        checkPermission(userPolicy, (byte) 0x02, "ABSMGR_REMOVE_FAILED_NO_PERMISSION");
        // Taken before the user is removed. A super user is refused only when exactly one super
        // user exists in total.
        UserPolicy[] superUsers = getSuperUserPolicies();

        if (userPolicy != null && userPolicy.isSuperUser() && (superUsers.length == 1)) {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("ACCMGR_LAST_ADMIN_USER"));
        }

        if (userPolicy != null) {
            // Each group is changed through modifyGroupPolicy, so the same menu and permission
            // checks apply. A ValidationException from removing the user only logs, and the loop
            // goes on to the next group.
            String[] groupNames = getGroupNamesForUser(userPolicy);
            for (String groupName : groupNames) {
                try {
                    GroupPolicy groupPolicy = getGroupPolicy(groupName);
                    groupPolicy.removeUser(referenceName);
                    modifyGroupPolicy(groupPolicy);
                } catch (ValidationException ex) {
                    systemLog.error(ex.getMessage(), ex);
                }
            }
        }

        removeObject(USER_POLICIES_TYPE, referenceName);
        if (userPolicy != null) {
            unindexUserPolicy(userPolicy);
        }
    }

    // Removes keys without checking which user they map to, so it must receive the same policy
    // state that was indexed earlier.
    private void unindexUserPolicy(UserPolicy user) {
        String canonicalForm = CertificateUtils.canonicalDnFromString(user.getDnAlias());
        if (!StringUtils.isEmpty(canonicalForm)) {
            userNamesByDnAlias.remove(canonicalForm);
        }
        if (!StringUtils.isEmpty(user.getEmail())) {
            userNamesByEmail.remove(user.getEmail());
        }
    }

    // put overwrites, so the most recently indexed user wins any key. Uniqueness is left to
    // validateUserPolicyUnique.
    private void indexUserPolicy(UserPolicy user) {
        String canonicalForm = CertificateUtils.canonicalDnFromString(user.getDnAlias());
        if (!StringUtils.isEmpty(canonicalForm)) {
            userNamesByDnAlias.put(canonicalForm, user.getReferenceName());
        }
        if (!StringUtils.isEmpty(user.getEmail())) {
            userNamesByEmail.put(user.getEmail(), user.getReferenceName());
        }
    }

    /**
     * Get all user policies.
     */
    @ManagedOperation
    public synchronized UserPolicy[] getUserPolicies() {
        // Result depends on the caller's session; see getAccessibleUserPolicies.
        return getAccessibleUserPolicies(false);
    }

    // The full list is returned when there is no session, when includAll is set, when the user is
    // a super user, when the caller is on the serial CLI, or when the governing role grants the
    // USERS menu (phcrAccessAvailable). Otherwise the caller sees only their own policy if the
    // session user is a UserPolicy, else an empty array.
    private synchronized UserPolicy[] getAccessibleUserPolicies(boolean includAll) {
        SessionContext context = getCurrentSession();
        AccessUser user = context == null ? null : context.getUser();
        boolean phcrAccessAvailable = false;
        if (context != null) {
            DomainPolicy domainPolicy = getDomainPolicy(context.getDomainName());
            if (user.isRestrictMenus() || (domainPolicy != null && domainPolicy.isRestrictMenus())) {
                // A user with restricted menus uses their own role policy. Only otherwise does a
                // restricted domain's role policy decide.
                String policyName = user.isRestrictMenus() ? user.getRolePolicyReferenceName() : domainPolicy.getRolePolicyReferenceName();
                RolePolicy rolePolicy = getRolePolicy(policyName);
                phcrAccessAvailable = rolePolicy.hasAccess(MenuManager.getInstance().getMenu(MenuId.USERS));
            }
        }
        if (user == null || includAll || user.isSuperUser() || phcrAccessAvailable ||
                context.getConnectionInterface() == ConnectionInterface.CLI_SERIAL) {
            return listObjects(USER_POLICIES_TYPE, false, new UserPolicy[0]);
        } else {
            if (user instanceof UserPolicy) {
                return new UserPolicy[]{(UserPolicy) user};
            } else {
                return new UserPolicy[0];
            }
        }
    }

    // Built from getUserPolicies, so a restricted caller gets at most their own name back.
    public String[] getNonAdminUserNames() {
        UserPolicy[] users = getUserPolicies();
        ArrayList<String> nonAdminUser = new ArrayList<String>();
        for (UserPolicy user : users) {
            if (!isAdminOfAnyDomain(user)) {
                nonAdminUser.add(user.getReferenceName());
            }
        }
        return nonAdminUser.toArray(new String[0]);
    }

    /**
     * Get the names of all user policies.
     */
    public synchronized String[] getUserPolicyNames() {
        return listNames(USER_POLICIES_TYPE, false);
    }

    /**
     * @return the UserPolicies which are valid for remote authentication.
     */
    public synchronized UserPolicy[] getRemoteAuthUserPolicies() {
        // Passes true so the list covers all users whatever the caller's session, then drops those
        // not valid for remote authentication and those who administer any domain.
        UserPolicy[] userPolicy = getAccessibleUserPolicies(true);
        ArrayList<UserPolicy> validUsers = new ArrayList<UserPolicy>();
        for (UserPolicy user : userPolicy) {
            if (user.isValidForRemoteAuth() && !isAdminOfAnyDomain(user)) {//we dont provide remote auth user for the user who is admin in any one of the domain.
                validUsers.add(user);
            }
        }
        return validUsers.toArray(new UserPolicy[0]);
    }

    /**
     * @return the admin user list.
     */
    public synchronized UserPolicy[] getSuperUserPolicies() {
        // Passes true so the count used by the last-admin guards covers all users, not just the
        // ones the caller may see.
        UserPolicy[] userPolicy = getAccessibleUserPolicies(true);
        ArrayList<UserPolicy> validUsers = new ArrayList<UserPolicy>();
        for (UserPolicy user : userPolicy) {
            if (user.isSuperUser()) {
                validUsers.add(user);
            }
        }
        return validUsers.toArray(new UserPolicy[0]);
    }

    /**
     * Find user by email address.
     *
     * @param email case-sensitive email address.
     * @return AccessUser or null if no matching user is found.
     */
    public synchronized AccessUser findUserByEmail(String email) {
        // Exact, case-sensitive lookup in the email index. The index hit is then resolved against
        // the store, so a stale key whose user is gone yields null.
        UserPolicy user = null;
        String userName = userNamesByEmail.get(email);
        if (userName != null) {
            user = getUserPolicy(userName);
        }
        return user;
    }

    /**
     * @param dnAlias DN alias; it is canonicalized before the lookup.
     * @return AccessUser or null if no matching user is found.
     */
    public synchronized AccessUser findUserByDnAlias(String dnAlias) {
        UserPolicy user = null;
        // The argument is canonicalized exactly as the stored keys were, so any spelling of the
        // same DN finds the user.
        String userName = userNamesByDnAlias.get(CertificateUtils.canonicalDnFromString(dnAlias));
        if (userName != null) {
            user = getUserPolicy(userName);
        }
        return user;
    }

    /**
     * Get a specified GroupPolicy.
     */
    @ManagedOperation
    public synchronized GroupPolicy getGroupPolicy(String referenceName) {
        return (GroupPolicy) getObject(GROUP_POLICIES_TYPE, referenceName);
    }

    /**
     * Add a new GroupPolicy.
     * @throws ManagerException
     */
    @ManagedOperation
    public synchronized void addGroupPolicy(GroupPolicy group) throws ManagerException {
        // As with users, the admin domain is forced to Default before checkPermission judges the
        // group.
        checkMenuAccess(MenuManager.getInstance().getMenu(MenuId.GROUPS));
        group.setAdminDomain(AccessManager.DEFAULT_DOMAIN);
        checkPermission(group, (byte) 0x02, "ABSMGR_ADD_FAILED_NO_PERMISSION");
        addObject(GROUP_POLICIES_TYPE, group);
    }

    /**
     * Replace an existing GroupPolicy.
     * @throws ManagerException
     */
    @ManagedOperation
    public synchronized void modifyGroupPolicy(GroupPolicy group) throws ManagerException {
        // Also called by removeUserPolicy, so removing a user needs GROUPS menu access as well.
        checkMenuAccess(MenuManager.getInstance().getMenu(MenuId.GROUPS));
        checkPermission(group, (byte) 0x02, "ABSMGR_MODIFY_FAILED_NO_PERMISSION");
        modifyObject(GROUP_POLICIES_TYPE, group);
    }

    /**
     * Remove a GroupPolicy.
     * @throws ManagerException
     */
    @ManagedOperation
    public synchronized void removeGroupPolicy(String referenceName) throws ManagerException, DependencyException {
        // Menu access and permission are checked before any ACL is touched. A missing group skips
        // the ACL cleanup but still reaches removeObject.
        checkMenuAccess(MenuManager.getInstance().getMenu(MenuId.GROUPS));
        GroupPolicy groupPolicy = getGroupPolicy(referenceName);

        checkPermission(groupPolicy, (byte) 0x02, "ABSMGR_REMOVE_FAILED_NO_PERMISSION");

        // Must remove this group name from each AclPolicy it occurs in.
        if (groupPolicy != null) {
            // Only ACLs that give this group nonzero permissions are visited. Each is saved
            // through modifyAclPolicy, so ACLS menu access is needed too.
            AclPolicy[] acls = getAclPoliciesForGroup(groupPolicy);
            for (AclPolicy acl : acls) {
                try {
                    acl.removeGroup(referenceName);
                    modifyAclPolicy(acl);
                } catch (ValidationException e) {
                    // ignored
                }
            }
        }
        removeObject(GROUP_POLICIES_TYPE, referenceName);
    }

    /**
     * Get all GroupPolicies.
     */
    @ManagedOperation
    public synchronized GroupPolicy[] getGroupPolicies() {
        // Unlike users, groups are not filtered by the caller's session.
        return listObjects(GROUP_POLICIES_TYPE, false, new GroupPolicy[0]);
    }

    /**
     * Get the names of all GroupPolicies.
     */
    public synchronized String[] getGroupPolicyNames() {
        return listNames(GROUP_POLICIES_TYPE, false);
    }

    @ManagedOperation
    public synchronized GroupPolicy[] getGroupPolicies(GroupFilter filter) {
        // Applies the filter to the full group list and keeps the store's order.
        GroupPolicy[] groupPolicies = getGroupPolicies();
        List<GroupPolicy> filtered = new ArrayList<GroupPolicy>();
        for (GroupPolicy policy : groupPolicies) {
            if (filter.accept(policy)) {
                filtered.add(policy);
            }
        }
        return filtered.toArray(new GroupPolicy[0]);
    }

    /**
     * Get a specified AclPolicy.
     */
    @ManagedOperation
    public synchronized AclPolicy getAclPolicy(String referenceName) {
        return (AclPolicy) getObject(ACL_POLICIES_TYPE, referenceName);
    }

    /**
     * Add a new AclPolicy.
     * @throws ManagerException
     */
    @ManagedOperation
    public synchronized void addAclPolicy(AclPolicy acl) throws ManagerException {
        // ACL, domain and role changes are gated only by checkMenuAccess, with no checkPermission
        // call as users and groups have.
        checkMenuAccess(MenuManager.getInstance().getMenu(MenuId.ACLS));
        addObject(ACL_POLICIES_TYPE, acl);
    }

    /**
     * Replace an existing AclPolicy.
     * @throws ManagerException
     */
    @ManagedOperation
    public synchronized void modifyAclPolicy(AclPolicy acl) throws ManagerException {
        checkMenuAccess(MenuManager.getInstance().getMenu(MenuId.ACLS));
        modifyObject(ACL_POLICIES_TYPE, acl);
    }

    /**
     * Remove a AclPolicy.
     * @throws ManagerException
     */
    @ManagedOperation
    public synchronized void removeAclPolicy(String referenceName) throws ManagerException, DependencyException {
        checkMenuAccess(MenuManager.getInstance().getMenu(MenuId.ACLS));
        removeObject(ACL_POLICIES_TYPE, referenceName);
    }

    /**
     * Get all AclPolicies.
     */
    @ManagedOperation
    public synchronized AclPolicy[] getAclPolicies() {
        return listObjects(ACL_POLICIES_TYPE, false, new AclPolicy[0]);
    }

    /**
     * Get the names of all AclPolicies.
     */
    public synchronized String[] getAclPolicyNames() {
        return listNames(ACL_POLICIES_TYPE, false);
    }

    /**
     * Get a specified DomainPolicy.
     */
    @ManagedOperation
    public synchronized DomainPolicy getDomainPolicy(String referenceName) {
        return (DomainPolicy) getObject(DOMAIN_POLICIES_TYPE, referenceName);
    }

    /**
     * Add a new DomainPolicy.
     * @throws ManagerException
     */
    @ManagedOperation
    public synchronized void addDomainPolicy(DomainPolicy domain) throws ManagerException {
        checkMenuAccess(MenuManager.getInstance().getMenu(MenuId.DOMAINS));
        addObject(DOMAIN_POLICIES_TYPE, domain);
    }

    /**
     * Replace an existing DomainPolicy.
     * @throws ManagerException
     */
    @ManagedOperation
    public synchronized void modifyDomainPolicy(DomainPolicy domain) throws ManagerException {
        checkMenuAccess(MenuManager.getInstance().getMenu(MenuId.DOMAINS));
        modifyObject(DOMAIN_POLICIES_TYPE, domain);
    }

    /**
     * Remove a DomainPolicy.
     * @throws ManagerException
     */
    @ManagedOperation
    public synchronized void removeDomainPolicy(String referenceName) throws ManagerException, DependencyException {
        checkMenuAccess(MenuManager.getInstance().getMenu(MenuId.DOMAINS));
        // Refuses to remove the domain the current session is working in.
        DomainPolicy activeDomain = AccessSessionUtil.getCurrentDomainPolicy();
        if (referenceName.equals(activeDomain.getReferenceName())) {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("ACCMGR_ACTIVE_DOMAIN_CANNOT_BE_REMOVED", referenceName));
        }
        removeObject(DOMAIN_POLICIES_TYPE, referenceName);
    }

    /**
     * Get all DomainPolicies.
     */
    @ManagedOperation
    public synchronized DomainPolicy[] getDomainPolicies() {
        return listObjects(DOMAIN_POLICIES_TYPE, false, new DomainPolicy[0]);
    }

    /**
     * Get the names of all DomainPolicies.
     */
    public synchronized String[] getDomainPolicyNames() {
        return listNames(DOMAIN_POLICIES_TYPE, false);
    }

    /**
     * Get a specified RolePolicy.
     */
    @ManagedOperation
    public synchronized RolePolicy getRolePolicy(String referenceName) {
        return (RolePolicy) getObject(ROLE_POLICIES_TYPE, referenceName);
    }

    /**
     * Add a new RolePolicy.
     * @throws ManagerException
     */
    @ManagedOperation
    public synchronized void addRolePolicy(RolePolicy role) throws ManagerException {
        checkMenuAccess(MenuManager.getInstance().getMenu(MenuId.ROLES));
        addObject(ROLE_POLICIES_TYPE, role);
    }

    /**
     * Replace an existing RolePolicy.
     * @throws ManagerException
     */
    @ManagedOperation
    public synchronized void modifyRolePolicy(RolePolicy role) throws ManagerException {
        checkMenuAccess(MenuManager.getInstance().getMenu(MenuId.ROLES));
        modifyObject(ROLE_POLICIES_TYPE, role);
    }

    /**
     * Remove a RolePolicy.
     * @throws ManagerException
     */
    @ManagedOperation
    public synchronized void removeRolePolicy(String referenceName) throws ManagerException, DependencyException {
        checkMenuAccess(MenuManager.getInstance().getMenu(MenuId.ROLES));
        removeObject(ROLE_POLICIES_TYPE, referenceName);
    }

    /**
     * Get all RolePolicies.
     */
    @ManagedOperation
    public synchronized RolePolicy[] getRolePolicies() {
        return listObjects(ROLE_POLICIES_TYPE, false, new RolePolicy[0]);
    }

    /**
     * Get the names of all RolePolicies.
     */
    public synchronized String[] getRolePolicyNames() {
        return listNames(ROLE_POLICIES_TYPE, false);
    }

    /**
     * Indicates if the specified user is allowed to access the ACL with the specified name.
     */
    public boolean checkAclAccess(AccessUser user, String aclPolicyName, String operation, String cshmDn, String ismpDn, ProcessState state) throws ValidationException {
        // An unknown ACL name and a null user both throw. For a null user, the login failure saved
        // in the process state supplies the message and cause.
        AclPolicy acl = getAclPolicy(aclPolicyName);
        if (acl == null) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("ACCMGR_ACL_POLICY_DOES_NOT_EXIST", aclPolicyName));
        }

        if (user == null) {
            LoginException exception = state.getLoginException();
            if (exception == null) {
                throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("ACCMGR_USER_POLICY_DOES_NOT_EXIST"));
            }

            // If the saved login failure has no cause, it is used as its own cause, so the
            // ValidationException always carries the original exception.
            Throwable cause = exception.getCause();
            if (cause == null) {
                cause = exception;
            }

            throw new ValidationException(exception.getMessage(), cause);
        }

        // Super users are refused outright rather than checked.
        if (user.isSuperUser()) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("ACCMGR_ADMIN_USERS_ARE_RESTRICTED", user.getUsername()));
        }
        // Both the runtime ACL permission and the operation authorization must pass. On failure, a
        // user with a credential whose ACL is not this one gets one more try, re-authenticated
        // against this ACL.
        boolean result = user.checkRuntimePermission(acl) && user.isAuthorized(operation, cshmDn, ismpDn, state);
        if (!result && user.getCredential() != null) {
            Credential credential = user.getCredential().copy();
            if (!aclPolicyName.equals(credential.getAclPolicy())) {
                result = checkAclAccessWithLogin(aclPolicyName, operation, cshmDn, ismpDn, state, credential);
            }
        }
        return result;
    }

    // Sets the ACL on the given credential and re-authenticates. Login, constraint and low-memory
    // exceptions are swallowed and give false. A user that then passes checkAclAccess is stored in
    // the process state.
    public boolean checkAclAccessWithLogin(String aclPolicyName, String operation, String cshmDn, String ismpDn, ProcessState state, Credential credential) throws ValidationException {
        LoginManager loginManager = LoginManager.getInstance();
        credential.setAclPolicy(aclPolicyName);
        AccessUser user = null;
        boolean result;
        try {
            user = loginManager.reauthenticate(credential, state);
        } catch (LoginException ignore) {
        } catch (ConstraintException ignore) {
        } catch (LowMemoryException ignore) {
        }

        if (user != null) {
            result = checkAclAccess(user, aclPolicyName, operation, cshmDn, ismpDn, state);
            if (result) {
                state.setAccessUser(user);
            }
        } else {
            result = false;
        }
        return result;
    }

    // With no stored enable password the call fails at once. Otherwise a throttle check runs
    // before the digest comparison, and afterwards success re-checks the throttle while failure
    // records a failure against the suffixed name. A throttle LoginException turns into a failed
    // result.
    public synchronized boolean verifyEnablePassword(String password) {
        EnablePassword enablePassword = getEnablePassword();
        if (enablePassword == null) {
            auditLogger.warning("ACCMGR_ENABLE_PASS");
            return false;
        }

        boolean loggedIn = false;
        LoginManager loginManager = LoginManager.getInstance();
        SessionContext session = getCurrentSession();
        try {
            AccessUser user = session.getUser();
            String loginName = (user == null ? "" : user.getUsername()) + CLI_ENABLE_USER_SUFFIX;

            // Serial console sessions skip throttling entirely.
            boolean skipThrottle = session.getConnectionInterface() == ConnectionInterface.CLI_SERIAL;
            if (!skipThrottle) {
                loginManager.checkLoginThrottle(loginName);
            }

            try {
                // The stored value is compared with sha1Digest of the input, so it must be held in
                // that digest form.
                loggedIn = AccessSessionUtil.sha1Digest(password).equals(enablePassword.getPassword());
            } finally {
                if (!skipThrottle) {
                    if (loggedIn) {
                        loginManager.checkLoginThrottle(loginName);
                    } else {
                        loginManager.recordLoginFailure(loginName);
                    }
                }
            }
        } catch (LoginException ex) {
            // login throttling error.
            loggedIn = false;
            auditLogger.error("ACCMGR_ENABLE_THROTTLE_FAILURE", ex.getMessage(), ex);
        }

        String userName = session.getUser().getUsername();
        if (loggedIn) {
            auditLogger.info("ACCMGR_ENABLE_LOGIN", userName);
            // Setting the current id to itself goes through switchSession, which refreshes the
            // session's last access time.
            setCurrentSessionId(getCurrentSessionId());
        } else {
            auditLogger.warning("ACCMGR_ENABLE_LOGIN_FAILED", userName);
        }
        return loggedIn;
    }

    // Used at load time to store a default enable password; it is not a managed operation.
    protected synchronized void addEnablePassword(EnablePassword enable) throws ManagerException {
        addObject(ENABLE_PASSWORDS_TYPE, enable);
    }

    /**
     * Replace an existing EnablePassword.
     * @throws ManagerException
     */
    @ManagedOperation
    public synchronized void modifyEnablePassword(EnablePassword enable) throws ManagerException {
        modifyObject(ENABLE_PASSWORDS_TYPE, enable);
    }

    @ManagedOperation
    public synchronized EnablePassword getEnablePassword() {
        // The enable password is a single object stored under the fixed name "EnablePassword".
        return (EnablePassword) getObject(ENABLE_PASSWORDS_TYPE, "EnablePassword");
    }

    public void login(Credential credential, String sessionName, ConnectionInterface connIf, String userName, int instance) throws LoginException {
        login(credential, sessionName, connIf, userName, instance, null);
    }

    public void login(Credential credential, String sessionName, ConnectionInterface anInterface, String username, int instanceNumber, ProcessState state) throws LoginException {
        // Passing true means failed logins are audited and a successful one opens a session.
        boolean failOrLockOut = true;
        performLogin(credential, sessionName, anInterface, username, instanceNumber, failOrLockOut, state);
    }

    private void performLogin(Credential credential, String sessionName, ConnectionInterface anInterface, String username, int instanceNumber, boolean failOrLockOut, ProcessState state) throws LoginException {
        AccessUser user;
        // Credentials are authenticated unless the connection is the serial CLI outside FIPS mode.
        if (FipsManager.getInstance().isFipsMode() || anInterface != ConnectionInterface.CLI_SERIAL) {
            user = authenticate(credential, state);
            // A null user while the process state holds a pending second-step marker ends the call
            // quietly, with no session and no error.
            if (user == null && state != null && state.getStateValue(ProcessStateKey.RSA_SECURE_ID_SESSION) != null) {
                return; // RSA SecurID authentication is pending
            }
        } else {
            // The serial console outside FIPS mode gets a synthetic super user named after the
            // credential's DN alias and set to the Default domain. It is never stored.
            UserPolicy serialUser = new UserPolicy();
            try {
                String dnAlias = ((LoginCredentials) credential).getDnAlias();
                serialUser.setReferenceName(dnAlias);
                serialUser.setDisplayName(dnAlias);
                serialUser.setSuperUser(true);
                serialUser.setActiveDomainName(DEFAULT_DOMAIN);
            } catch (ValidationException e) {
                throw new IllegalArgumentException("The username for the serial user is not valid");
            }
            user = serialUser;
        }
        // Name used in audit messages. After a failed login it falls back to the credential's DN
        // alias, and it stays empty for other credential types.
        String effectiveUsername = "";
        if (user == null) {
            if (credential instanceof LoginCredentials) {
                effectiveUsername = credential.getDnAlias();
            }
        } else {
            effectiveUsername = user.getUsername();
        }

        validateLogin(user, effectiveUsername, anInterface, sessionName, username, instanceNumber, failOrLockOut);
    }

    // One flag controls two things: whether a bad credential is audited, and whether a session is
    // created on success. revalidateSessions passes false to re-check a user without opening a new
    // session. A disallowed interface is always audited.
    public void validateLogin(AccessUser user, String username, ConnectionInterface anInterface, String sessionName, String userName, int instanceNumber, boolean auditFailure) throws LoginException {
        Object[] logArgs = new Object[]{username, ResourceBundleWrapper.LOGGING.getString(anInterface.getMessageKey()), userName};
        if (user == null) {
            if (auditFailure) {
                auditLogger.severe("ACCMGR_LOGIN_FAILED_INVALID_CREDS", logArgs);
            }
            throw new FailedLoginException(ResourceBundleWrapper.LOGGING.getString("ACCMGR_LOGIN_FAILED_INVALID_CREDS", logArgs));
        }

        if (!isLoginAllowed(anInterface, user)) {
            auditLogger.severe("ACCMGR_LOGIN_FAILED_NOT_ALLOWED", logArgs);
            throw new NotAllowedException(ResourceBundleWrapper.LOGGING.getString("ACCMGR_LOGIN_FAILED_NOT_ALLOWED", logArgs));
        }

        if (auditFailure) {
            createSession(user, sessionName, anInterface, userName, instanceNumber);
        }
    }

    // A caller-supplied sessionName is used as the id. Otherwise a local random id is generated
    // when the default key store is protected and its hardware is not ready, and a SessionManager
    // token is used in all other cases.
    public void createSession(AccessUser user, String sessionName, ConnectionInterface anInterface, String userName, int instanceNumber) {
        String sessionId = sessionName;
        if (sessionId == null) {
            if (SecurityWorldManager.isDefaultKeyStoreProtected() && !SecurityWorldManager.isHardwareReady()) {
                sessionId = generateLocalSessionId();
            } else {
                sessionId = SessionManager.generateToken();
            }
        }

        SessionContext context;
        synchronized (this) {
            // A reused id first logs out the old session, so ids stay unique. The add and the
            // thread binding happen under the same lock.
            if (sessions.hasSession(sessionId)) {
                logout(sessionId);
            }
            context = new SessionContext(user, sessionId, anInterface, userName, instanceNumber);
            sessions.addSession(context);
            setCurrentSessionId(sessionId);
        }

        // Audit logging happens outside the lock.
        Object[] logArgs = new Object[]{user.getUsername(), ResourceBundleWrapper.LOGGING.getString(anInterface.getMessageKey()), userName, context.getFullSequenceKey()};
        auditLogger.info("ACCMGR_LOGIN_SUCCEEDED", logArgs);

    }

    private static String generateLocalSessionId() {
        // 32 random bytes encoded as URL-safe Base64 without padding give a 43-character id, since
        // 32 × 4 / 3 rounded up is 43.
        byte[] bytes = new byte[32];
        sessionIdRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public boolean logout(String sessionName) {
        return logoutSession(sessionName, false);
    }

    // Returns false for an unknown session. When delayed is requested for the thread's own current
    // session, removal is deferred. The audit entry is then skipped here, because the timer's
    // later logout call logs it.
    public boolean logoutSession(String sessionName, boolean delayed) {
        boolean result;
        String previousSessionId = null;
        boolean logoutImmediately = false;
        SessionContext sessionContext;
        synchronized (this) {
            sessionContext = sessions.getSession(sessionName);
            if (sessionContext == null) {
                result = false;
            } else {
                previousSessionId = getCurrentSessionId();
                // Example: revalidateSessions calls with delayed true for a session that is not
                // the thread's current one, so this is false and the session is removed at once.
                logoutImmediately = Objects.equals(sessionName, previousSessionId) && delayed;
                scheduleLogout(sessionName, logoutImmediately);
                result = true;
            }
        }

        if (result) {
            // The logout audit entry is written only when the audit logger has fine logging
            // enabled.
            if (auditLogger.isFineEnabled() && !logoutImmediately) {
                logLogoutEvent(sessionName, delayed, sessionContext, previousSessionId);
            }
        }
        return result;

    }

    // When delayed, a new daemon Timer runs the logout after LOGOUT_DELAY_MILLIS on its own
    // thread. That call takes the immediate path. Otherwise the session is removed now.
    private void scheduleLogout(String sessionName, boolean delayed) {
        final String sessionId = sessionName;
        if (delayed) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        AccessManager accessManager = getInstance();
                        // The timer thread has its own thread-local value, so it binds the session
                        // before logging out and clears it afterwards in the finally block.
                        setCurrentSessionId(sessionId);
                        accessManager.logout(sessionId);
                    } finally {
                        setCurrentSessionId(null);
                    }
                }
            };
            new Timer("Import session logout timer", true).schedule(task, LOGOUT_DELAY_MILLIS);
        } else {
            sessions.removeSession(sessionId);
        }
    }

    // For a delayed logout the thread switches to the logged-out session while auditing and then
    // restores the previous id. If the logged-out session was the thread's current one, the
    // binding is cleared.
    private void logLogoutEvent(String sessionName, boolean delayed, SessionContext sessionContext, String previousSessionId) {
        try {
            if (delayed) {
                setCurrentSessionId(sessionContext.getSessionName());
            }
            // The first audit argument is 1 if the session was still active at logout and 0 if it
            // had expired.
            boolean logout = SessionManager.isActive(sessionContext);
            auditLogger.info("ACCMGR_LOGOUT_SUCCEEDED", new Object[]{logout ? 1 : 0, sessionContext.getUser().getUsername(),
                    ResourceBundleWrapper.LOGGING.getString(sessionContext.getConnectionInterface().getMessageKey()),
                    sessionContext.getUserName(), sessionContext.getFullSequenceKey()});
        } finally {
            if (delayed) {
                setCurrentSessionId(previousSessionId);
            }
        }
        if (Objects.equals(sessionName, previousSessionId)) {
            setCurrentSessionId(null);
        }
    }

    // Returns the singleton as the next stage after the base advance.
    @Override
    public Stage advance() throws Exception {
        super.advance();
        return instance;
    }

    @Override
    public void configurationImported(ImportEvent event) {
        // RELOAD goes to the base class. FINISH revalidates sessions and restores the thread's
        // current session afterwards, since revalidation may switch or clear it.
        switch (event.getImportStage()) {
            case RELOAD:
                super.configurationImported(event);
                break;
            case FINISH: {
                ImportInfo info = event.getImportInfo();
                String previousSessionId = getCurrentSessionId();
                try {
                    revalidateSessions(info.getImportStatus());
                } finally {
                    setCurrentSessionId(previousSessionId);
                }
                break;
            }
            default:
                break;
        }
    }

    // Serial CLI sessions are never logged out here. Other sessions are all logged out when
    // imports disallow login or the import status is false. Otherwise each session is logged in
    // again from its stored credential, and kept with a refreshed domain only if that succeeds and
    // the interface still allows the user.
    private void revalidateSessions(boolean importExport) {
        systemLog.info("ACCMGR_REVALIDATING_SESSIONS");

        for (SessionContext context : sessions.getSessions()) {
            boolean logout = false;
            AccessUser user = context.getUser();
            String loginLogMessage = ResourceBundleWrapper.LOGGING.getString(context.getConnectionInterface().getMessageKey());
            Object[] logArgs = new Object[]{user.getUsername(), loginLogMessage, context.getUserName(), context.getFullSequenceKey()};
            AccessUser updatedUser = null;
            if (disallowLoginOnImport || !importExport) {
                if (!(context.getConnectionInterface() == ConnectionInterface.CLI_SERIAL)) {
                    logout = true;
                }
            } else {

                if (context.getConnectionInterface() != ConnectionInterface.CLI_SERIAL) {
                    // Passing false to performLogin audits nothing and opens no session. The
                    // refreshed user is read back from the credential, and a LoginException leaves
                    // it null.
                    if (user.getCredential() != null) {
                        try {
                            Credential credential = user.getCredential();
                            boolean failOrLockout = false;
                            performLogin(credential, context.getSessionName(), context.getConnectionInterface(), context.getUserName(), context.getInstanceNumber(), failOrLockout, new ProcessState());
                            updatedUser = credential.getUser();
                        } catch (LoginException ignore) {
                        }
                    }

                    if (updatedUser == null) {
                        systemLog.warning("ACCMGR_USER_DOES_NOT_EXIST_LOGOUT", logArgs);
                        logout = true;
                    } else if (!isLoginAllowed(context.getConnectionInterface(), user)) {
                        systemLog.warning("ACCMGR_USER_DOES_NOT_HAVE_ACCESS", logArgs);
                        logout = true;
                    } else {
                        context.setDomainName(user.getActiveDomainName());
                    }
                }
            }

            if (logout) {
                if (context.getConnectionInterface() != ConnectionInterface.CLI_SERIAL) {
                    // Requested as delayed, but it takes effect only for the thread's current
                    // session; see logoutSession.
                    logoutSession(context.getSessionName(), true);
                }
            }
        }
        // Cached session data may rest on the configuration that was just replaced, so every cache
        // is cleared.
        sessions.clearAllCaches();
    }

    public SessionManager getSessions() {
        return sessions;
    }

    public boolean hasSession(String sessionId) {
        return sessions.hasSession(sessionId);
    }

    public boolean isSessionValid(String sessionId) {
        return isSessionValidAt(sessionId, System.currentTimeMillis());
    }

    // Takes a reference time so handleTimeChange can test validity against the clock before the
    // change. An expired session is logged out as a side effect. An active one must still pass the
    // interface check, and unless it is on the serial CLI its user must still be registered.
    private boolean isSessionValidAt(String sessionId, long systemTime) {
        SessionContext sessionContext = sessions.getSession(sessionId);
        AccessUser user = sessionContext != null ? sessionContext.getUser() : null;

        if (sessions.hasSession(sessionId)) {
            if (SessionManager.isActive(sessionContext, systemTime)) {
                return isLoginAllowed(sessionContext.getConnectionInterface(), sessionContext.getUser())
                        && (sessionContext.getConnectionInterface() == ConnectionInterface.CLI_SERIAL || isRegisteredUser(user));
            }
            logout(sessionId);
        }

        return false;
    }

    @Override
    public void execute() throws Exception {
        // The session timer is stopped before the base execute runs.
        sessions.stopTimer();
        super.execute();
    }

    public void setCurrentSessionId(String sessionId) {
        switchSession(sessionId, false);
    }

    // With nick set the thread switches session without refreshing its last access time. Either
    // way the thread-local is set, even when no such session exists.
    public void switchSession(String sessionId, boolean nick) {
        SessionContext session = sessions.getSession(sessionId);
        if (session != null && !nick) {
            session.setLastAccessTime(System.currentTimeMillis());
        }
        currentSessionId.set(sessionId);
    }

    public String getCurrentSessionId() {
        return currentSessionId.get();
    }

    public SessionContext getCurrentSession() {
        return sessions.getSession(getCurrentSessionId());
    }

    // Changes the user's active domain as a side effect. The credential's domain (or Default) is
    // tried first. A super user then gets Default. Last, the first domain in store order where the
    // permission holds is chosen.
    public boolean hasAdminPermission(AccessUser user, int permissionMask) {
        if (user == null) {
            return false;
        }
        DomainPolicy policy = getDomainPolicyFor(user);
        if (policy != null && user.checkAdminPermission(permissionMask, policy)) {
            user.setActiveDomainName(policy.getReferenceName());
            return true;
        }

        if (user.isSuperUser()) {
            user.setActiveDomainName(DEFAULT_DOMAIN);
            return true;
        }
        boolean checkAdmin = false;
        DomainPolicy[] domainPolicies = getDomainPolicies();
        for (DomainPolicy domainPolicy : domainPolicies) {
            if (user.checkAdminPermission(permissionMask, domainPolicy)) {
                checkAdmin = true;
                user.setActiveDomainName(domainPolicy.getReferenceName());
                break;
            }
        }
        return checkAdmin;
    }

    // Falls back to the Default domain when there is no credential or the credential has no
    // domain.
    private DomainPolicy getDomainPolicyFor(AccessUser user) {
        Credential credential = user.getCredential();
        DomainPolicy domainPolicy = null;
        if (credential != null) {
            domainPolicy = credential.getDomainPolicy();
        }
        return domainPolicy != null ? domainPolicy : getDomainPolicy(DEFAULT_DOMAIN);
    }

    /*
    *
    * Check if the domain policy mapped to user policy has
    * admin permission
    * */
    private boolean isLoginAllowed(ConnectionInterface anInterface, AccessUser user) {

        // The listed network interfaces need admin permission with mask 1. The serial CLI is
        // always allowed. Any other interface throws, so a new interface constant must be added
        // here.
        boolean result;
        switch (anInterface) {
            case WEB_ADMIN:
            case GDM:
            case WSDL_API:
            case REST_API:
            case PORTAL_API:
            case CLI_SSH:
                result = hasAdminPermission(user, 1);
                break;
            case CLI_SERIAL:
                result = true;
                break;
            default:
                throw new IllegalArgumentException("Invalid connection interface: " + anInterface);
        }
        return result;

    }

    // With no session, or with a super user, the menu is allowed. A null menu for an ordinary user
    // is denied.
    public boolean hasMenuPermission(Menu menu, int permissionMask) {
        SessionContext session = getCurrentSession();
        AccessUser user = session == null ? null : session.getUser();
        boolean allow = false;
        if (user == null) {
            allow = true;
        } else if (user.isSuperUser()) {
            allow = true;
        } else if (menu != null) {
            allow = session.hasPermission(permissionMask, getDomainPolicy(session.getDomainName()), menu);
        }
        return allow;
    }

    @ManagedOperation
    public boolean isCurrentUserSuperUser() {
        SessionContext context = getCurrentSession();
        AccessUser user = context == null ? null : context.getUser();
        // A thread with no session counts as super user.
        return user == null || user.isSuperUser();
    }

    /**
     * Returns true if there is no current session, the current user is an admin user,
     * or the current session has management permission for its current domain.
     */
    public boolean canManageCurrentSession() {
        SessionContext context = getCurrentSession();
        // Passes when there is no session, the user is a super user, or the session holds
        // permission 2 on its current domain.
        return context == null || isCurrentUserSuperUser() || context.hasPermissionForCurrentDomain(2);
    }

    // Needs a current session. A super user gets every domain name; other users get the domains
    // where checkAdminPermission with mask 1 holds.
    public String[] getAdminDomainNames() {
        SessionContext context = getCurrentSession();
        List<String> domains = new ArrayList<>();
        DomainPolicy[] domainPolicies = getDomainPolicies();
        AccessUser aUser = context.getUser();
        for (DomainPolicy domainPolicy : domainPolicies) {
            if (aUser.isSuperUser() || aUser.checkAdminPermission(1, domainPolicy)) {
                domains.add(domainPolicy.getReferenceName());
            }
        }
        return domains.toArray(new String[0]);
    }

    // Same rule as getAdminDomainNames but with the caller's mask. The result is a set, so its
    // order is not kept.
    public Set<String> getAdminDomainNamesFor(int permissionMask) {
        SessionContext context = getCurrentSession();
        Set<String> domains = new HashSet<>();
        DomainPolicy[] domainPolicies = getDomainPolicies();
        AccessUser aUser = context.getUser();
        for (DomainPolicy domainPolicy : domainPolicies) {
            if (aUser.isSuperUser() || aUser.checkAdminPermission(permissionMask, domainPolicy)) {
                domains.add(domainPolicy.getReferenceName());
            }
        }
        return domains;
    }

    public static AccessUser authenticate(Credential credential) {
        return authenticate(credential, (ProcessState) null);
    }

    // A null state is replaced with a fresh ProcessState, and a LoginException turns into null.
    // Other exceptions reach the caller.
    public static AccessUser authenticate(Credential credential, ProcessState aState) {
        LoginManager loginManager = LoginManager.getInstance();
        ProcessState theState = aState;
        if (theState == null) {
            theState = new ProcessState();
        }
        AccessUser user = null;
        try {
            user = loginManager.authenticate(credential, theState);
        } catch (LoginException e) {
            // a failed login yields null
        }

        return user;
    }

    // Users that are not UserPolicy objects always count as registered. A UserPolicy must still
    // exist in the store, so a session of a deleted user becomes invalid.
    private boolean isRegisteredUser(AccessUser user) {
        boolean isRegistered = true;
        if (user instanceof UserPolicy) {
            isRegistered = getUserPolicy(user.getUsername()) != null;
        }
        return isRegistered;
    }

    @Override
    protected String[] getDirectoryNames() {
        return managedTypeNames;
    }

    @Override
    public final Set<ConfigurationParameter<?>> getDependencies() {
        // LinkedHashSet keeps registration order: enable password, ACLs, domains, roles, groups,
        // users.
        Set<ConfigurationParameter<?>> parms = new LinkedHashSet<ConfigurationParameter<?>>();

        parms.add(new ConfigurationParameter<EnablePassword>(EnablePassword.class, new EnablePasswordDependencyHandler()));
        parms.add(new ConfigurationParameter<AclPolicy>(AclPolicy.class, new AclPolicyStore()));
        parms.add(new ConfigurationParameter<DomainPolicy>(DomainPolicy.class, new DomainPolicyStore()));
        parms.add(new ConfigurationParameter<RolePolicy>(RolePolicy.class, new RolePolicyStore()));
        parms.add(new ConfigurationParameter<GroupPolicy>(GroupPolicy.class, new GroupPolicyStore()));
        parms.add(new ConfigurationParameter<UserPolicy>(UserPolicy.class, new UserPolicyStore()));

        return parms;
    }

    @Override
    protected void onDirectoryLoading(String directoryName) {
    }

    // Called per loaded type. It seeds an enable password when none is stored, rebuilds the user
    // lookup maps, makes sure the system groups and the Default domain exist, and moves role menu
    // access onto the separate import and export menus.
    @Override
    protected void onObjectsLoaded(String type, ManagedObject[] objects) {
        if (ENABLE_PASSWORDS_TYPE.equals(type)) {
            if (objects.length == 0) {
                // Only added when the enable-password store loaded empty. A failed add is logged,
                // not thrown.
                EnablePassword defaultPassword = new EnablePassword("********");
                try {
                    addEnablePassword(defaultPassword);
                } catch (ManagerException e) {
                    systemLog.error(e.getMessage(), e);
                }
            }
        } else if (type.equals(USER_POLICIES_TYPE)) {
            // Rebuilds both indexes from the stored users. Later duplicates overwrite earlier
            // ones.
            for (ManagedObject object : objects) {
                String dnAlias = ((UserPolicy) object).getDnAlias();
                String email = ((UserPolicy) object).getEmail();
                if (!StringUtils.isEmpty(dnAlias)) {
                    userNamesByDnAlias.put(CertificateUtils.canonicalDnFromString(dnAlias), object.getReferenceName());
                }
                if (!StringUtils.isEmpty(email)) {
                    userNamesByEmail.put(email, object.getReferenceName());
                }
            }
        } else if (type.equals(GROUP_POLICIES_TYPE)) {
            ensureSystemGroupPolicies();
        } else if (type.equals(DOMAIN_POLICIES_TYPE)) {
            ensureDefaultDomainPolicy();
        } else if (type.equals(ROLE_POLICIES_TYPE)) {
            migrateRoleMenuAccess(objects);
        }
    }

    // For each role with access under the combined import/export filter, copies that permission
    // onto the separate IMPORT and EXPORT menus, clears the filter entry and marks the role to be
    // saved.
    private void migrateRoleMenuAccess(ManagedObject[] objects) {
        MenuManager menuManager = MenuManager.getInstance();
        ImportExportMenu menuExcludeFilter = new ImportExportMenu();
        Menu importMenu = menuManager.getMenu(MenuId.IMPORT);
        Menu exportMenu = menuManager.getMenu(MenuId.EXPORT);

        for (ManagedObject managedObject : objects) {
            if (managedObject instanceof RolePolicy) {
                RolePolicy rolePolicy = (RolePolicy) managedObject;
                if (rolePolicy.hasAccess(menuExcludeFilter)) {
                    RolePermission rolePermission = rolePolicy.getMenuAccess(menuExcludeFilter);
                    // Each menu gets its own clone, so the two menus do not share one permission
                    // object.
                    rolePolicy.setAccess(importMenu, rolePermission.clone());
                    rolePolicy.setAccess(exportMenu, rolePermission.clone());
                    rolePolicy.clearMenuAccess(menuExcludeFilter);
                    rolePolicy.setMarkedToBeSaved(true);
                }
            }
        }
    }

    @Override
    protected final boolean isProtected(ManagedObject object) {
        // Every object of this manager is reported as protected.
        return true;
    }

    @Override
    protected final boolean isHiddenObject(ManagedObject object) {
        // External group policies are reported as hidden; other objects are not.
        return object instanceof AbstractExternalGroupPolicy;
    }

    @Override
    protected synchronized void onReset() {
        // Both user indexes are emptied so they match a cleared store. The stored enable-password
        // preference node is then removed, and any failure there is ignored.
        userNamesByDnAlias.clear();
        userNamesByEmail.clear();
        PreferencesWrapper property = new PreferencesWrapper(this.getClass());
        try {
            if (property.nodeExists("EnablePassword")) {
                property.childNode("EnablePassword").removeNode();
            }
        } catch (Exception ignore) {
        }
    }

    // With no session or no session user this returns without checking. A null menu falls back to
    // the session's current menu. The local named sessionName actually holds the session's domain
    // name.
    public void checkMenuAccess(Menu menu) throws ManagerException {
        SessionContext context = getCurrentSession();
        if (context != null) {
            AccessUser user = context.getUser();
            String sessionName = context.getDomainName();
            ConnectionInterface connIf = context.getConnectionInterface();
            Menu theMenu = menu;
            if (theMenu == null) {
                theMenu = context.getMenu();
            }
            if (user != null) {
                checkMenuAccessFor(user, sessionName, connIf, theMenu);
            }
        }
    }

    // A role granting the menu passes at once. Otherwise a user limited by either their own or
    // their domain's restriction is refused unless they are a super user or on the serial CLI.
    // Users with no restriction always pass.
    private final void checkMenuAccessFor(AccessUser user, String sessionName, ConnectionInterface connIf, Menu menu) throws ManagerException {
        if (menu != null) {
            DomainPolicy policy = getDomainPolicy(sessionName);
            if (user.isRestrictMenus() || (policy != null && policy.isRestrictMenus())) {
                String policyName = user.isRestrictMenus() ? user.getRolePolicyReferenceName() : policy.getRolePolicyReferenceName();
                RolePolicy rolePolicy = getRolePolicy(policyName);
                if (rolePolicy.hasAccess(menu)) {
                    return;
                }
            }
        }
        DomainPolicy domainPolicy = getDomainPolicy(sessionName);
        if ((user.isRestrictMenus() || (domainPolicy != null && domainPolicy.isRestrictMenus()))
                && !(user.isSuperUser() || connIf == ConnectionInterface.CLI_SERIAL)) {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("ACCMGR_NO_PERMISSION", new String[]{user.getUsername()}));
        }
    }

    // When the previous date is valid, only sessions still valid at that old time get their last
    // access reset to now; sessions already expired then are logged out by isSessionValidAt. When
    // it is not valid, every session is reset, so a clock jump alone never expires a session.
    private void handleTimeChange(Date date, boolean dateModified) {
        long referenceTime = System.currentTimeMillis();
        for (SessionContext context : sessions.getSessions()) {
            if (dateModified) {
                boolean sessionValidBeforeChanging = isSessionValidAt(context.getSessionName(), date.getTime());
                if (sessionValidBeforeChanging) {
                    context.setLastAccessTime(referenceTime);
                }
            } else {
                context.setLastAccessTime(referenceTime);
            }
        }
        sessions.clearAllCaches();
    }

    // Scans every group and keeps the names of those that report the user as a member.
    public synchronized String[] getGroupNamesForUser(UserPolicy userPolicy) {
        ArrayList<String> groupNames = new ArrayList<String>();
        GroupPolicy[] gps = getGroupPolicies();
        for (GroupPolicy group : gps) {
            if (group.isUserMember(userPolicy)) {
                groupNames.add(group.getReferenceName());
            }
        }
        return groupNames.toArray(new String[0]);
    }

    public synchronized AclPolicy[] getAclPoliciesForGroup(GroupPolicy groupPolicy) {
        AclPolicy[] acls = getAclPolicies();
        ArrayList<AclPolicy> aclsForGroup = new ArrayList<AclPolicy>();
        for (AclPolicy acl : acls) {
            // A group counts as used by an ACL only when its permission bits there are nonzero.
            if (acl.getPermissions(groupPolicy.getReferenceName()).getPermissions() != 0) {
                aclsForGroup.add(acl);
            }
        }
        return aclsForGroup.toArray(new AclPolicy[0]);
    }

    public List<SessionContext> getActiveSessions() {
        return getSessionsAfterCleanup();
    }

    // The session snapshot is taken under the lock, and expired sessions are logged out outside
    // it. SSH and serial CLI sessions are always kept, whatever their activity.
    protected List<SessionContext> getSessionsAfterCleanup() {
        Collection<SessionContext> contexts;
        synchronized (this) {
            contexts = sessions.getSessions();
        }
        List<SessionContext> activeSessions = new ArrayList<SessionContext>();
        List<SessionContext> expiredSessions = new ArrayList<SessionContext>();
        for (SessionContext context : contexts) {
            if (SessionManager.isActive(context) || context.getConnectionInterface() == ConnectionInterface.CLI_SSH || context.getConnectionInterface() == ConnectionInterface.CLI_SERIAL) {
                activeSessions.add(context);
            } else {
                expiredSessions.add(context);
            }
        }
        if (!expiredSessions.isEmpty()) {
            for (SessionContext context : expiredSessions) {
                logout(context.getSessionName());
            }
        }
        return activeSessions;
    }

    // True for super users, or when permission mask 3 holds in any domain.
    public boolean isAdminOfAnyDomain(UserPolicy user) {
        if (user.isSuperUser()) {
            return true;
        }

        DomainPolicy[] domainPolicies = getDomainPolicies();
        for (DomainPolicy current : domainPolicies) {
            if (user.checkAdminPermission(3, current)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected boolean isCascadeEnabled(String type) {
        // Cascading follows the base rule, except that it is always off for the enable password.
        return super.isCascadeEnabled(type) && !ENABLE_PASSWORDS_TYPE.equals(type);
    }
}// end of AccessManager class

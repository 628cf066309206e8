package com.ralreza.server.listener;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gateway.VirtualDirectory;
import com.ralreza.server.listener.http.HttpRemoteListener;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.util.Stage;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Manager for IP and host ACL policies.
 *
 */
@ManagedOperation(enabled = false)
@ManagedBy(value = {IpAclPolicy.class,
        HostAclPolicy.class})
public final class AclManager extends ManagerBase {

    /*
     * private constants:
     */
    
    /** IP ACL policy name */
    private static final String IP_ACL_POLICY_NAME = "IpAclPolicy";

    /** HOST ACL policy name: abbreviated */
    private static final String HOST_ACL_POLICY_NAME = "HostAcls";

    /** Unrestricted policy name */
    public static final String UNRESTRICTED_POLICY_NAME = "Unrestricted";

    /** All possible policy names: IP and HOST */
    private static final String[] ALL_POLICY_NAMES = new String[] {
        IP_ACL_POLICY_NAME,
        HOST_ACL_POLICY_NAME };

    /*
     * static fields:
     */
    
    /** Singleton instance */
    private static AclManager INSTANCE;

    /*
     * private constructor:
     */
    
    /**
     * Hidden constructor to ensure singleton safety.
     */
    private AclManager() {    
        super("PSC_ACL_MANAGER_NAME", 4);
    }

    /*
     * public methods:
     */

    /*
     * Singleton accessor.
     * 
     * @return The one and only manager instance.
     */
    @ManagedOperation
    public static final synchronized AclManager getInstance() {
        // Lazy creation is guarded by the class lock, so only one instance is ever built.
        if(INSTANCE == null) {
            INSTANCE = new AclManager();
        }
        return INSTANCE;
    }

    /**
     * Test the IP address against the listener's source IP restrictions as 
     * well as any path-based restrictions.
     * 
     * @param ipAddr              Client IP address
     * @param listenerIpPolicyName The listener policy's IP ACL policy name
     * @param directory     The directory being matched
     * @return {@code true} if the IP was allowed by all of the policy and 
     * directory rules or {@code false} otherwise  
     */
    public static final boolean isIpAllowed(final String ipAddr,
            final String listenerIpPolicyName, final VirtualDirectory directory) {
        // The listener's policy is checked first. The directory's policy is consulted only if the
        // listener allowed the address, so both must allow it. The logged policy name is the one
        // that made the final decision.
        final AclManager manager = AclManager.getInstance();
        String ipPolicyName = listenerIpPolicyName;
        boolean ipAllowed = manager.matchesIpAcl(listenerIpPolicyName, ipAddr);
        
        if (ipAllowed && (directory != null)) {
            // Only do the directory match if the listener match passed
            ipPolicyName = directory.getIpAclPolicyName();
            ipAllowed = manager.matchesIpAcl(ipPolicyName, ipAddr);
        }

        // Logging happens only on denial and only when the error log is enabled.
        if (RequestProcessor.errorLog.isInfoEnabled() && !ipAllowed) {
            RequestProcessor.errorLog.info(
                    "ACL_MANAGER_IP_DENIED",  //$NON-NLS-1$
                    new Object[] { ipAddr, ipPolicyName });
        }
        return ipAllowed;
    }

    /**
     * Test the host name against the listener's hostname restrictions.
     * 
     * @param hostName         Host name
     * @param listenerIpPolicyName The listener policy's host ACL policy name
     * @param directory   The directory being matched
     * @return {@code true} if the host was allowed by all of the policy and 
     * directory rules or {@code false} otherwise  
     */
    public static final boolean isHostAllowed(final String hostName,
            final String listenerIpPolicyName, final VirtualDirectory directory) {
        final AclManager manager = AclManager.getInstance();
        boolean hostAllowed = manager.matchesHostAcl(listenerIpPolicyName, hostName);
                
        // Same two-step rule as the IP check. A denial names the listener policy, or the directory
        // policy if the listener passed.
        String hostPolicyName = listenerIpPolicyName;
        if (hostAllowed && (directory != null)) {
            // Only do the directory match if the listener match passed
            hostPolicyName = directory.getHostAclPolicyName();
            hostAllowed = manager.matchesHostAcl(hostPolicyName, hostName);
        }

        if (RequestProcessor.errorLog.isInfoEnabled() && !hostAllowed) {
            RequestProcessor.errorLog.info(
                    "ACL_MANAGER_HOST_DENIED", //$NON-NLS-1$
                    new Object[] { hostName, hostPolicyName });
        }
        return hostAllowed;
    }

    /*
     * IP ACL policy methods:
     */
    
    /**
     * Creates a Policy with the default settings.
     *
     * @return an IP ACL Policy with the default settings
     */
    @ManagedOperation
    @Nonnull
    public final synchronized IpAclPolicy createIpAclPolicy() {
        // Naming failures are reported, not thrown. In that case the policy is returned without
        // reference or display names.
        IpAclPolicy policy = new IpAclPolicy();

        try {
            String name = ManagedObjectSupport.generateName(IpAclPolicy.class);
            policy.setReferenceName(name);
            policy.setDisplayName(name);
        }
        catch (ManagerException e) {
            ErrorReporter.error(
                    "PO_ERROR_GETTING_DEFAULT_NAME", e);
        }
        catch (ValidationException e) {
            ErrorReporter.error(
                    "PO_ERROR_GETTING_DEFAULT_DEC", e);
        }

        return policy;
    }

    /**
     * Modify an existing IP ACL policy.
     * 
     * @param policy
     *            The object to register.
     * @throws ManagerException if modify fails
     */
    @ManagedOperation
    public final synchronized void modifyIpAclPolicy(final IpAclPolicy policy)
            throws ManagerException {
        modifyObject(IP_ACL_POLICY_NAME, policy);
    }
    
    /**
     * Removes an IP ACL Policy from the manager.
     * 
     * @param referenceName
     *            Reference name handle used by the IP ACL Policy.
     * @throws ManagerException
     *             if manager fails
     * @throws DependencyException
     *             if dependent objects exist
     */
    @ManagedOperation
    public final synchronized void removeIpAclPolicy(
            final String referenceName) throws ManagerException, DependencyException {
        removeObject(IP_ACL_POLICY_NAME, referenceName);
    }

    /**
     * Adds an IP ACL Policy to the manager.
     * 
     * @param policy
     *            IP ACL policy
     * @throws ManagerException if manager fails
     */
    @ManagedOperation
    public final synchronized void addIpAclPolicy(final IpAclPolicy policy)
            throws ManagerException {
        addObject(IP_ACL_POLICY_NAME, policy);
    }

    /**
     * Return an existing IP ACL Policy by reference name.
     * 
     * @param referenceName
     *            uniquely identifies the object to retrieve.
     * @return the IP ACL Policy with the matching reference name, or null
     *         if not found.
     */
    @ManagedOperation
    public final IpAclPolicy getIpAclPolicy(final String referenceName) {
        return (IpAclPolicy) getObject(IP_ACL_POLICY_NAME, referenceName);
    }
    
    /**
     * Returns a list of the IP ACL Policy objects.
     * 
     * @return an array of IP ACL Policy objects.
     */
    @ManagedOperation
    public IpAclPolicy[] getIpAclPolicies() {
        return listObjects(IP_ACL_POLICY_NAME, false,
                new IpAclPolicy[] {});
    }    

    /**
     * Returns a list of names of all available IP ACL policies.
     * 
     * @return Array containing the names of IP ACL policies available in this node.
     */
    public String[] getIpAclPolicyNames() {
        return listNames(IP_ACL_POLICY_NAME, false);
    }    
    
    /**
     * Find IP ACL with the given name and check whether the client is allowed
     * access.
     * @param aclName       ACL Name
     * @param clientAddress IP address of client
     * @return true if client is allowed
     */
    public final boolean matchesIpAcl(final String aclName,
            final String clientAddress) {
        // IP ACLs fail closed. An empty name, an unknown policy, or ranges that fail validation
        // all leave acl null, and the address is denied. Host ACLs behave the other way.
        IpAcl acl = null;

        // Look up the parent's object
        if (!StringUtils.isEmpty((CharSequence) aclName)) {
            IpAclPolicy myAclPolicy = getIpAclPolicy(aclName);
            if (myAclPolicy != null) {
                try {
                    acl = IpAcl.ofArray(myAclPolicy.getIpRanges(),
                            myAclPolicy.getIpRangeMeansDeny());
                } catch (ValidationException e) {
                    acl = null;
                }
            }
        }

        // Deny when no ACL could be loaded
        return (acl != null) && acl.matches(clientAddress);
    }

    /*
     * HOST ACL policy methods:
     */
    
    /**
     * Creates a Policy with the default settings.
     *
     * @return a Host ACL Policy with the default settings
     */
    @ManagedOperation
    public final synchronized HostAclPolicy createHostAclPolicy() {
        HostAclPolicy policy = new HostAclPolicy();

        try {
            String name = ManagedObjectSupport.generateName(
                    HostAclPolicy.class);
            policy.setReferenceName(name);
            policy.setDisplayName(name);
        } catch (ManagerException | ValidationException e) {
            ErrorReporter.errorWithArg(
                    "ACL_MANAGER_UNABLE_TO_NAME_HOST_POLICY", //$NON-NLS-1$
                    policy.getDisplayType(), e);
        }

        return policy;
    }

    /**
     * Adds a Host ACL Policy to the manager.
     * 
     * @param policy
     *            Host ACL policy
     * @throws ManagerException if the manager fails
     */
    @ManagedOperation
    public final synchronized void addHostAclPolicy(final HostAclPolicy policy)
            throws ManagerException {
        addObject(HOST_ACL_POLICY_NAME, policy);
    }

    /**
     * Modify an existing Host ACL policy.
     * 
     * @param policy
     *            The object to register.
     * @throws ManagerException if manager fails to modify
     */
    @ManagedOperation
    public final synchronized void modifyHostAclPolicy(
            final HostAclPolicy policy)
    throws ManagerException {
        modifyObject(HOST_ACL_POLICY_NAME, policy);
    }

    /**
     * Removes a Host ACL Policy from the manager.
     * 
     * @param referenceName
     *            Reference name handle used by the Host ACL Policy.
     * @throws ManagerException if manager fails to remove
     * @throws DependencyException if an object is depends on this object
     */
    @ManagedOperation
    public final synchronized void removeHostAclPolicy(
            final String referenceName)
    throws ManagerException, DependencyException {
        removeObject(HOST_ACL_POLICY_NAME, referenceName);
    }

    /**
     * Return an existing Host ACL Policy by reference name.
     * 
     * @param referenceName
     *            uniquely identifies the object to retrieve.
     * @return the Host ACL Policy with the matching reference name, or null
     *         if not found.
     */
    @ManagedOperation
    public final synchronized HostAclPolicy getHostAclPolicy(
            final String referenceName) {
        return (HostAclPolicy) getObject(HOST_ACL_POLICY_NAME, referenceName);
    }
    
    /**
     * Returns Host ACL policy.
     * @return Array containing the Host ACL policies available in this node.
     */
    @ManagedOperation
    public HostAclPolicy[] getHostAclPolicies() {
        return listObjects(
                HOST_ACL_POLICY_NAME, false, new HostAclPolicy[] {});
    }

    /**
     * Returns a list of names of all available Host ACL policies.
     * 
     * @return Array containing the names of Host ACL policies available in this node.
     */
    @ManagedOperation
    public String[] getHostAclPolicyNames() {
        return listNames(HOST_ACL_POLICY_NAME, false);
    }    
    
    /**
     * Find Host ACL with the given name and check whether the client is allowed
     * access.
     * @param aclName       ACL Name
     * @param hostname host name to check
     * @return true if client is allowed access
     */
    public final boolean matchesHostAcl(final String aclName,
            final String hostname) {
        // Host ACLs fail open. An empty name or an unknown policy allows every host.
        if (StringUtils.isEmpty((CharSequence) aclName)) { 
            // This implements the "allow all" ACL rules)
            return true;
        }

        HostAclPolicy hostAclPolicy = getHostAclPolicy(aclName);
        if (hostAclPolicy == null) {
            // This also implements the "allow all" ACL rules)
            return true;
        }

        // Strip the port from the host header
        String hostName = HttpRemoteListener.stripPort(hostname);

        Set hosts = hostAclPolicy.getHosts();
        // In DENY mode, listed hosts are refused and all others pass. In any other mode, only
        // listed hosts pass. Matching is exact Set membership, so case and spelling must be
        // identical.
        switch (hostAclPolicy.getMode()) {
        case DENY:
            return !hosts.contains(hostName);
        default:
            return hosts.contains(hostName);
        }
    }

    /*
     * ManagerBase methods:
     */
    
    /** {@inheritDoc} */
    @Override
    public final synchronized Stage advance() throws Exception {
        super.advance();
        // The singleton itself is returned as the next stage.
        return INSTANCE;
    }

    /**
     * Returns the names of the managed directories.
     * @return Array containing the IP and host ACL directory names
     */
    @Override
    protected final String[] getDirectoryNames() {
        // A copy is returned so callers cannot change the shared constant array.
        return ALL_POLICY_NAMES.clone();
    }

    /** {@inheritDoc} */
    @Override
    protected final synchronized void onDirectoryLoading(final String directoryName) {
        // nothing to do
    }

    /** {@inheritDoc} */
    @Override
    protected final synchronized void onObjectsLoaded(
            final String directoryName,
            final ManagedObject[] objects) {
        // Once the IP ACL directory has loaded, an "Unrestricted" policy is guaranteed to exist.
        // If it is missing, one is created, flagged as the system default, and registered.
        // Failures are reported, not thrown, so loading continues.
        if (IP_ACL_POLICY_NAME.equals(directoryName)) {
            IpAclPolicy uPolicy = getIpAclPolicy(UNRESTRICTED_POLICY_NAME);
            if (uPolicy == null) {
                uPolicy = createIpAclPolicy();
                uPolicy.setSystemDefault(true);
                try {
                    uPolicy.setReferenceName(UNRESTRICTED_POLICY_NAME);
                    uPolicy.setDisplayName(UNRESTRICTED_POLICY_NAME);
                    addIpAclPolicy(uPolicy);
                } catch (Exception e) {
                    ErrorReporter.errorWithArgs(
                            "IPACL_COULD_NOT_ADD_DEFAULT_POLICY",  //$NON-NLS-1$ 
                            new String[] { ManagedObjectUtil.describe(uPolicy) },
                            e);
                }

            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected final synchronized void onReset() {
        // nothing to do
    }

    /** {@inheritDoc} */
    @Override
    public final Set<ConfigurationParameter<?>> getDependencies() {
        // The linked set keeps the IP ACL dependency ahead of the host ACL one.
        Set<ConfigurationParameter<?>> result = new LinkedHashSet<>();
        result.add(new ConfigurationParameter<>(
                IpAclPolicy.class, new IpAclPolicyManager()));
        result.add(new ConfigurationParameter<>(
                HostAclPolicy.class, new HostAclPolicyStore()));
        return result;
    }
}

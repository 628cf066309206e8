package com.ralreza.auth.soap;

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
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.GroupFilter;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.util.Stage;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Manager for SOAP authentication policies, which are persistent configuration objects.
 */
@ManagedOperation(enabled=false)
@ManagedBy(value=SoapAuthPolicy.class)
public final class SoapAuthManager extends ManagerBase
{
  /**
   * Directory under which policies are stored. It is used for listing, lookup, add, modify and
   * remove, and it is the only directory this manager loads.
   */
  private static final String POLICY_TYPE = "soapauth-policies";

    //--------------------------------------------------------------------------
   // Operations
  //--------------------------------------------------------------------------

 /**
  * The WS-Trust Group prefix for any group associated to an WS-Trust Policy.
  */
  public static final String WS_TRUST_PREFIX = "WS-Trust-";

  /**
   * Gets the list of SOAP authentication policies.
   *
   * @return The list of SOAP authentication policies.
   */
  public List<SoapAuthPolicy> getSoapAuthPolicyList()
  {
    // Arrays.asList returns a fixed-size list backed by the array, so add and remove on it throw
    // UnsupportedOperationException.
    return Arrays.asList(listObjects(POLICY_TYPE, false, new SoapAuthPolicy[0]));
  }

  /**
   * Gets the SOAP authentication policies.
   * @return The SOAP authentication policies.
   */
  @ManagedOperation
  public SoapAuthPolicy[] getSoapAuthPolicies() {
    return listObjects(POLICY_TYPE, false, new SoapAuthPolicy[0]);
  }

  /**
   * Get the SOAP authentication policy names.
   * @return the names.
   */
  public String[] getSoapAuthPolicyNames() {
    return listNames(POLICY_TYPE, false);
  }

  /**
   * Adds a new SOAP authentication policy object and its WS-Trust group.
   * @param policy The SOAP authentication policy to save.
   * @throws ManagerException If the policy or its group cannot be added.
   */
  @ManagedOperation
  public void addSoapAuthPolicy(SoapAuthPolicy policy) throws ManagerException {
    addObject(POLICY_TYPE, policy);
    SoapAuthGroup group = new SoapAuthGroup();
    final AccessManager accessMgr = AccessManager.getInstance();
    // Group name is the prefix plus the display name, e.g. display name "Partners" gives
    // "WS-Trust-Partners" before generateNameFrom derives the reference name.
    final String groupName = WS_TRUST_PREFIX + policy.getDisplayName();
    try {
      String refName = ManagedObjectSupport.generateNameFrom(SoapAuthGroup.class, groupName);
      group.setReferenceName(refName);
      group.setDisplayName(refName);
      // Links the group to the policy by reference name, which is the value SoapAuthGroupFilter
      // matches on for rename, removal and lookup.
      group.setSoapAuthPolicyName(policy.getReferenceName());
    } catch (ValidationException ignore) {
      // A validation failure from name generation is rethrown as ManagerException, so callers
      // handle one exception type.
      throw new ManagerException(ignore.getMessage(), ignore);
    }
    accessMgr.addGroupPolicy(group);
    // Re-evaluated after every add, so the login listener is registered as soon as an enabled
    // policy exists.
    updateLoginState();
  }

  /**
   * Modifies an existing SOAP authentication policy.
   * @param policy The SOAP authentication policy to modify.
   * @throws ManagerException If the policy cannot be modified.
   */
  @ManagedOperation
  public void modifySoapAuthPolicy(SoapAuthPolicy policy) throws ManagerException {
    // Read before the store call so the group rename below can use the name as it was before and
    // after modification.
    final String oldRefName = policy.getReferenceName();
    modifyObjectQuietly(POLICY_TYPE, policy);
    try {
      // The finally block fires the MODIFY event even if eviction or the login-state update
      // throws.
      SoapAuthenticator.evictPolicy(policy);
      updateLoginState();
    } finally {
      final DependencyManager mgr = DependencyManager.getInstance();
      mgr.fireEvent(policy, ManagedObjectEventType.MODIFY);
    }

    final String newRefName = policy.getReferenceName();
    if (!newRefName.equals(oldRefName)) {
      // The groups still carry the old name; they are linked to the new one first.
      AccessManager accessManager = AccessManager.getInstance();
      for (GroupPolicy group : accessManager.getGroupPolicies(new SoapAuthGroupFilter(oldRefName))) {
        ((SoapAuthGroup) group).setSoapAuthPolicyName(newRefName);
        accessManager.modifyGroupPolicy(group);
      }
    }
    AccessSessionUtil.renameGroup(oldRefName, newRefName, new SoapAuthGroupFilter(newRefName), WS_TRUST_PREFIX);
  }

  /**
   * Gets a SOAP authentication policy by lookup.
   * @param refName The reference name of the policy to find.
   * @return The SOAP authentication policy if one is found; otherwise, {@code null}.
   */
  @ManagedOperation
  public SoapAuthPolicy getSoapAuthPolicy(String refName) {
    return (SoapAuthPolicy) getObject(POLICY_TYPE, refName);
  }

  /**
   * Removes a SOAP authentication policy and its groups from the list of policies.
   * @param referenceName The name of the policy to remove.
   */
  @ManagedOperation
  public void removeSoapAuthPolicy(String referenceName)
          throws ManagerException, DependencyException {
    SoapAuthPolicy policy = getSoapAuthPolicy(referenceName);
    if (policy != null) {
      AccessManager am = AccessManager.getInstance();
      SoapAuthGroupFilter ssoFilter = new SoapAuthGroupFilter(referenceName);
      // Every group matching this policy is removed, not just one, and this happens before the
      // policy itself is removed.
      GroupPolicy[] groups = am.getGroupPolicies(ssoFilter);
      for (GroupPolicy group : groups) {
        am.removeGroupPolicy(group.getReferenceName());
      }
      removeObject(POLICY_TYPE, policy.getReferenceName());
      // Drops the authenticator's state for the deleted policy.
      SoapAuthenticator.evictPolicy(policy);
    }
    // Runs even when no policy had that name, so listener registration is re-checked on every
    // call.
    updateLoginState();
  }

  /**
   * Gets the one and only referenced {@code SoapAuthGroup} for the
   * specified <em>name</em> argument.
   * @param name The parameter to filter the associated function group on.
   * @return The referenced {@code SoapAuthGroup} for the specified <em>name</em> argument;
   * otherwise, {@code null} if the group is not found.
   */
  @ManagedOperation
  public SoapAuthGroup getSoapAuthGroup(String name) {
    AccessManager am = AccessManager.getInstance();
    SoapAuthGroupFilter ssoFilter = new SoapAuthGroupFilter(name);
    GroupPolicy[] groups = am.getGroupPolicies(ssoFilter);
    // Zero matches gives null. More than one match is treated as an invalid state and throws
    // rather than picking one.
    if (groups.length == 0) {
      return null;
    } else if (groups.length == 1) {
      return (SoapAuthGroup) groups[0];
    } else {
      throw new IllegalArgumentException("More than one group found");
    }
  }

  /**
   * {@inheritDoc}
   */
  public void execute() throws Exception {
    super.execute();
  }

  /** {@inheritDoc}  */
  public Stage advance() {
    // Exceptions from the base stage are swallowed, so advance always returns this manager.
    try {
      super.advance();
    } catch (Exception ignore) {
      // don't throw exceptions
    }
    return this;
  }

  /**
   * Singleton pattern.
   */
  private SoapAuthManager() {
    // Private, so instances come only from getInstance.
    super("PSC_SOAP_AUTH_MANAGER_NAME", 3);
  }

  /**
   * Gets a singleton instance of the Policy manager.
   * @return The singleton.
   */
  @ManagedOperation
  public static synchronized SoapAuthManager getInstance() {
    // Lazy creation under the class lock, so concurrent first calls still get a single instance.
    if (instance == null) {
      instance = new SoapAuthManager();
    }
    return instance;
  }

  /** {@inheritDoc} */
  protected String[] getDirectoryNames() {
    return new String[] {POLICY_TYPE};
  }

  /** {@inheritDoc} */
  public final Set<ConfigurationParameter<?>> getDependencies() {
    Set<ConfigurationParameter<?>> deps = new LinkedHashSet<ConfigurationParameter<?>>();
    // Registers the adapter through which the dependency framework reads and writes SOAP policies.
    deps.add(new ConfigurationParameter(SoapAuthPolicy.class, new SoapAuthPolicyAdapter()));
    return deps;
  }

  /** {@inheritDoc} */
  protected void onDirectoryLoading(String directoryName) {
    // no-op
  }

  /** {@inheritDoc} */
  protected void onObjectsLoaded(String subdir, ManagedObject[] objs) {
    // Only the policy directory affects login state; loads of other directories are ignored.
    if (Objects.equals(subdir, POLICY_TYPE)) {
      updateLoginState();
    }
  }

  /** {@inheritDoc} */
  protected synchronized void onReset() {
    SoapAuthenticator.registerCaches();
  }

  /**
   * Convenience filter.
   */
  private static final class SoapAuthGroupFilter implements GroupFilter {

    private final String policyName;

    public SoapAuthGroupFilter(String policyName) {
      this.policyName = policyName;
    }

    /** {@inheritDoc} */
    public boolean accept(GroupPolicy group) {
      // Only SoapAuthGroup instances can match; other group types fail the instanceof test before
      // the cast.
      return group instanceof SoapAuthGroup &&
              ((SoapAuthGroup) group).getSoapAuthPolicyName().equals(policyName);
    }
  }

  /**
   * Registers the login listener if FIPS mode is off, the license supports SOAP
   * authentication and at least one policy is enabled; otherwise unregisters it.
   */
  private void updateLoginState() {
    LoginModuleRegistry registry = LoginModuleRegistry.getInstance();
    Collection<SoapAuthPolicy> activePolicies = getSoapAuthPolicyList();
    final LicenseManager licenser = LicenseManagerFactory.getLicenseManagerInstance();
    boolean stateChanged = false;
    // FIPS mode or a license without SOAP_AUTH keeps the listener unregistered, even when enabled
    // policies exist.
    if (!FipsManager.getInstance().isFipsMode() && licenser.supportsFeature(Feature.SOAP_AUTH)) {
      // One enabled policy is enough, so the loop stops at the first one.
      for (SoapAuthPolicy soapAuthPolicy : activePolicies) {
        if (soapAuthPolicy.isEnabled()) {
          stateChanged = true;
          break;
        }
      }
    }
    if (stateChanged) {
      // Register or unregister is called on every update, whether or not registration actually
      // changes.
      registry.register("forum", policyListener);
    } else {
      registry.unregister("forum", policyListener);
    }
  }


    //--------------------------------------------------------------------------
   // Local Fields
  //--------------------------------------------------------------------------

  /**
   * The singleton instance.
   */
  private static SoapAuthManager instance;

  /**
   * The Policy listener.
   */
  private static final LoginListener<SoapAuthPolicy> policyListener = new SoapAuthenticator();
}

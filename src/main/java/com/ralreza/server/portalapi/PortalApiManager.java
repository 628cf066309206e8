/*
 * Singleton manager for portal API policies, built on ApiPolicyManager. It supplies the directory,
 * context and default policy names plus the message keys the base class needs. The base class
 * decides when to call startProcess and stopProcess, which start and stop the engine singleton.
 * The managed add, modify, remove and lookup operations delegate to the base policy store.
 * PortalApiPolicyProvider calls back into them when it is declared here as the store dependency.
 */
package com.ralreza.server.portalapi;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.management.ApiPolicyManager;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.process.ProcessException;

import java.util.LinkedHashSet;
import java.util.Set;

@ManagedOperation(enabled = false)
@ManagedBy(value = PortalApiPolicy.class)
public final class PortalApiManager extends ApiPolicyManager<PortalApiPolicy> {
   /**
    * Has the same value as POLICY_NAME, so the engine's lookup by this name finds the default
    * policy.
    */
   public static final String POLICY_TYPE_NAME = "PortalApiPolicy";
   public static final String ENGINE_NAME = "portalApiEngine";
   private static final String POLICY_NAME = "PortalApiPolicy";
   /**
    * A shared zero-length array returned from newPolicyArray, so no array is allocated per call.
    */
   private static final PortalApiPolicy[] EMPTY_POLICIES = new PortalApiPolicy[] {};
   private static PortalApiManager instance = null;

   private PortalApiManager() {
      super(PortalApiPolicy.class, "PSC_PORTAL_API_MANAGER_NAME", 3);
   }

   @ManagedOperation
   public static synchronized PortalApiManager getInstance() {
      if (instance == null) {
         instance = new PortalApiManager();
      }

      return instance;
   }

   @Override
   protected String getDirectoryName() {
      return POLICY_TYPE_NAME;
   }

   @Override
   protected String getContextName() {
      return ENGINE_NAME;
   }

   @Override
   protected String getDefaultPolicyName() {
      return POLICY_NAME;
   }

   @Override
   protected PortalApiPolicy[] newPolicyArray() {
      return EMPTY_POLICIES;
   }

   @Override
   protected String getAddErrorKey() {
      return "PORTAL_API_MGR_COULD_NOT_ADD_DEFAULT_POLICY";
   }

   @Override
   protected String getListenerErrorKey() {
      return "PORTAL_API_MGR_FAILED_TO_START_LISTENER";
   }

   @Override
   protected String getConflictMessageKey() {
      return "PORTAL_API_MGR_VIRTUAL_DIRECTORY_EXISTS";
   }

   @Override
   protected void startProcess() throws ProcessException {
      // Repeated calls are harmless, because the engine builds its container only when none
      // exists.
      PortalApiEngine.getEngine().start();
   }

   @Override
   protected void stopProcess() {
      PortalApiEngine.getEngine().stop();
   }

   @Override
   public Set<ConfigurationParameter<?>> getDependencies() {
      Set<ConfigurationParameter<?>> params = new LinkedHashSet<ConfigurationParameter<?>>();

      params.add(new ConfigurationParameter<PortalApiPolicy>(PortalApiPolicy.class, new PortalApiPolicyProvider()));

      return params;
   }

   @ManagedOperation
   public void addPortalApiPolicy(PortalApiPolicy policy) throws ManagerException {
      addPolicy(policy);
   }

   @ManagedOperation
   public void modifyPortalApiPolicy(PortalApiPolicy policy) throws ManagerException {
      modifyPolicy(policy);
   }

   @ManagedOperation
   public void removePortalApiPolicy(String policyName) throws ManagerException, DependencyException {
      removePolicy(policyName);
   }

   @ManagedOperation
   public PortalApiPolicy getPortalApiPolicy(String policyName) {
      return findPolicy(policyName);
   }

   @ManagedOperation
   public PortalApiPolicy[] getPortalApiPolicies() {
      return getAllPolicies();
   }

   /**
    * The portal's configuration: the policy the portal engine runs with, or an unsaved default
    * policy (which names no database) when there is none.
    */
   public PortalApiPolicy getConfiguration() {
      PortalApiPolicy policy = findPolicy(POLICY_NAME);
      // A fresh default is built on each call when none is found, so changes made to it are not
      // stored.
      return policy != null ? policy : new PortalApiPolicy();
   }

   public String[] getPortalApiPolicyNames() {
      return getAllPolicyNames();
   }

}

/*
 * Manages the SNMP policy objects and the lifetime of the SNMP agent. The lazily created singleton
 * ensures the local policy exists once policies load, and in FIPS mode it forces SHA/AES on that
 * policy. If the policy is enabled, it then starts the agent with the policy's location, contact,
 * SNMPMonitor users and trap targets. Policy modifications, dependent-object events and network
 * changes stop and restart the agent or its listener. A boot counter is cached in a field,
 * persisted under the "systemInfo" preference node, and preserved across configuration imports.
 */
package com.ralreza.server.snmp;

import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagedObjectEvent;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagerException;
import com.ralreza.server.events.NetworkChangeEvent;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.SystemUtil;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.snmp4j.log.LogFactory;

/**
 * The snmp manager handles all CRUD operations on SNMP Policy objects.  It is also responsible for starting and
 * stopping the SNMP service.
 */
@com.ralreza.annotation.ManagedOperation(enabled=false)
@ManagedBy(value =SNMPPolicy.class)
public final class SNMPManager extends com.ralreza.server.ManagerBase 
{

   static {
      // Runs once when the class loads, so SNMP4J logging goes through SnmpLogFactory before any
      // agent is created.
      LogFactory.setLogFactory(new SnmpLogFactory());
   }
   
   
   private static final String POLICY_NODE_NAME = "SNMPPolicy";
   private static final String[] POLICY_NODE_NAMES = new String[]
                                                                {POLICY_NODE_NAME};
   
   /**
    * Typed zero-length array passed to listObjects when listing policies.
    */
   private static final SNMPPolicy[] EMPTY_POLICIES = new SNMPPolicy[0];
   
   public static final String LOCAL_POLICY_NAME = "localSNMPPolicy";
   
   /**
    * -1 means the counter has not yet been read from preferences, and getBootCounter loads it on
    * first use.
    */
   private int bootCounter = -1;
   
   private SNMPManager()
   {
      // Registered only once, because the constructor runs only from getInstance.
      super("PSC_SNMP_MANAGER_NAME", 3);
      
      // restart the listener when the management address changes
      NetworkInterfacePolicy.addNetworkChangeListener((NetworkChangeEvent event) ->
      {
         Object source = event.getSource();
         NetworkInterfacePolicy iPolicy = NetworkInterfacePolicy.getNetworkInterfacePolicy();
         SnmpAgent agent = SnmpAgent.getInstance();
         // The agent name is refreshed on every network change, even when the listener is not
         // restarted.
         agent.setName(SystemUtil.getSystemName());
         // The listener is restarted only when the management listener address changed and an
         // interface policy exists, and it reuses the local policy's port.
         if (NetworkInterfacePolicy.hasIpForMgmtListenersChanged((NetworkInterfacePolicy) source))
         {
            if (iPolicy != null)
            {
               SNMPPolicy snmpPolicy = getSNMPPolicy(LOCAL_POLICY_NAME);
               try
               {
                  agent.startListener(iPolicy.getIpForMgmtListeners(), snmpPolicy.getListenerPort());
               }
               catch (IOException ioe)
               {
               }
            }
         }
      });
   }
   
   public synchronized void onReset2()
   {}

   private void startAgent() throws IOException
   {
      SnmpAgent agent = SnmpAgent.getInstance();
      // Does nothing if the agent is already running, so callers that need new settings applied
      // call stopAgent first.
      if (!agent.isStarted())
      {
         systemLog.info("SNMP_START_AGENT");

         // Initialization comes before the name, location, contact, users and traps are applied to
         // the agent.
         agent.initialize();
         
         SNMPPolicy snmpPolicy = getSNMPPolicy(LOCAL_POLICY_NAME);

         agent.setLocation(snmpPolicy.getLocation());
         agent.setContact(snmpPolicy.getContact());
         
         agent.setName(SystemUtil.getSystemName());

         registerUsers();
         

         // Trap targets are added only when the destination list passes checkDestinations, and the
         // cold start trap is sent on every start either way.
         if (snmpPolicy.isTrapConfigured())
         {
            agent.addTrapTargets(snmpPolicy.getTrapDestinations());
         }
         agent.sendColdStartTrap();
         
         systemLog.info("SNMP_STARTED_AGENT");
      }
   }
   
   private void stopAgent()
   {
      SnmpAgent agent = SnmpAgent.getInstance();
      // Only the listener is stopped, and only if the agent reports it is started.
      if (agent.isStarted()) {
         systemLog.info("SNMP_SHUTDOWN_AGENT");
         agent.stopListener();
      }
   }
   
   private void registerUsers()
   {
      final AccessManager accessMgr = AccessManager.getInstance();
      final GroupPolicy snmpMonitorGroup = accessMgr.getGroupPolicy("SNMPMonitor");
      final UserPolicy[] allUsers = accessMgr.getUserPolicies();
      final SnmpAgent agent = SnmpAgent.getInstance();
      for (UserPolicy policy : allUsers)
      {
         String username = policy.getReferenceName();
         // A user is added only if it is valid for login and belongs to the SNMPMonitor group, and
         // the normalized password is passed rather than the raw one.
         if (policy.isValidForLogin() && snmpMonitorGroup.userIsMember(username))
         {
            agent.addUser(username, policy.getNormalizedPassword());
         }
      }
   }
   
   
   /**
    * @return the shared instance of the SnmpManager.
    */
   @com.ralreza.annotation.ManagedOperation
   public static synchronized SNMPManager getInstance()
   {
      // Synchronized lazy creation guarantees a single instance, and with it a single
      // network-change listener.
      if (sharedInstance == null)
      {
         sharedInstance = new SNMPManager();
      }
      
      return sharedInstance;
   }
   
   private static SNMPManager sharedInstance;
   
   @com.ralreza.annotation.ManagedOperation
   public SNMPPolicy getSNMPPolicy()
   {
      return getSNMPPolicy(LOCAL_POLICY_NAME);
   }
   
   @com.ralreza.annotation.ManagedOperation
   public final SNMPPolicy getSNMPPolicy(String policyName)
   {
      return(SNMPPolicy) getObject(POLICY_NODE_NAME, policyName);
   }
   
   /**
    * @param policy the policy instance to add.
    * @throws ManagerException 
    */
   @com.ralreza.annotation.ManagedOperation
   public final void addSNMPPolicy(SNMPPolicy policy)
      throws ManagerException
   {
      addObject(POLICY_NODE_NAME, policy);
   }

   /**
    * @return all SNMP policies.
    */
   @com.ralreza.annotation.ManagedOperation
   public final SNMPPolicy[] getSNMPPolicies()
   {
      return listObjects(POLICY_NODE_NAME, false, EMPTY_POLICIES);
   }

   public final String[] getPolicyNames()
   {
      return listNames(POLICY_NODE_NAME, false);
   }
   
  /**
    * @param newPolicy the policy instance.
    * @throws ManagerException
    */
   @com.ralreza.annotation.ManagedOperation
   public final void modifySNMPPolicy(SNMPPolicy newPolicy)
      throws ManagerException
   {
      // The old policy is read before the quiet save so its auth and encryption types can be
      // compared afterwards.
      SNMPPolicy oldPolicy = getSNMPPolicy(newPolicy.getReferenceName());
      modifyObjectQuietly(POLICY_NODE_NAME, newPolicy);
      
      try
      {
         // Users are re-registered only if the auth type or encryption type changed.
         if (!newPolicy.getAuthType().equals(oldPolicy.getAuthType())
               || !newPolicy.getEncType().equals(oldPolicy.getEncType()))
         {
            registerUsers();
         }
         if (newPolicy.isEnabled())
         {
            try
            {
               // Stopping first makes startAgent's isStarted guard pass, so the new settings are
               // applied on restart.
               stopAgent();
               startAgent();
            }
            catch(IOException ex)
            {
               // A restart IOException is rethrown as a ManagerException that keeps the message
               // and cause.
               throw new ManagerException(ex.getMessage(), ex);
            }
         }
         else
         {
            stopAgent();
         }
      }
      finally
      {
         // Placed in finally so the MODIFY event fires even when restarting the agent throws.
         DependencyManager.getInstance().fireEvent(newPolicy, ManagedObjectEventType.MODIFY);
      }
   }

   @Override
   protected String[] getDirectoryNames()
   {
       // A copy is returned so callers cannot alter the shared array.
       return POLICY_NODE_NAMES.clone();
   }

   @Override
   public final Set<ConfigurationParameter<?>> getDependencies()
   {
      Set<ConfigurationParameter<?>> dependencies =
            new LinkedHashSet<ConfigurationParameter<?>>();

      // The only dependency, which ties SNMPPolicy to SnmpPolicyManager; LinkedHashSet keeps
      // insertion order.
      dependencies.add(new ConfigurationParameter<SNMPPolicy>(SNMPPolicy.class, new SnmpPolicyManager()));
      return dependencies;
   }

   @Override
   protected void onDirectoryLoading(String dirName)
   {}
   
   @Override
   protected void onObjectsLoaded(String dirName, ManagedObject[] objects)
   {
      // When the policy node loads without a local policy, a disabled default named
      // localSNMPPolicy is created, and an add failure is only logged.
      if (dirName != null && POLICY_NODE_NAME.equals(dirName))
      {
         SNMPPolicy snmpPolicy = getSNMPPolicy(LOCAL_POLICY_NAME);
         if (snmpPolicy == null)
         {
            snmpPolicy = new SNMPPolicy();
            try
            {
               snmpPolicy.setReferenceName(LOCAL_POLICY_NAME);
               snmpPolicy.setDisplayName(LOCAL_POLICY_NAME);
               snmpPolicy.setEnabled(false);
               addSNMPPolicy(snmpPolicy);
            }
            catch(Exception ex)
            {
               systemLog.warning("SNMP_POLICY_ERROR", ex);
            }
         }
      }
      
      // Runs for every loaded directory, not only the policy node.
      SNMPPolicy snmpPolicy = getSNMPPolicy(LOCAL_POLICY_NAME);
      // In FIPS mode the in-memory local policy is forced to SHA authentication and AES
      // encryption, each change logged separately.
      if (FipsManager.getInstance().isFipsMode())
      {
         if (!snmpPolicy.getAuthType().equals(SNMPPolicy.AUTH_SHA))
         {
            snmpPolicy.setAuthType(SNMPPolicy.AUTH_SHA);
            systemLog.info("SNMP_SET_AUTH_TYPE_FIPS");
         }
         if (!snmpPolicy.getEncType().equals(SNMPPolicy.ENC_AES))
         {   
            snmpPolicy.setEncType(SNMPPolicy.ENC_AES);
            systemLog.info("SNMP_SET_ENC_TYPE_FIPS");
         }
      }
      // The agent starts automatically only when the local policy is enabled.
      if (snmpPolicy.isEnabled())
      {
         try
         {
            startAgent();
         }
         catch(IOException ex)
         {}
      }
   }

   @Override
   protected synchronized void onReset()
   {}
   
   @Override
   public synchronized void configurationImported(ImportEvent event)
   {
      // Fills the bootCounter field from preferences if it is still -1, so it holds the pre-import
      // value.
      getBootCounter();
      super.configurationImported(event);
      // Writes the counter, read before the import, back after the import.
      setBootCounter(bootCounter);
   }
   
   @Override
   public synchronized void execute() throws Exception
   {
      // The agent is stopped before the base execute runs.
      stopAgent();
      super.execute();
   }

   @Override
   public void onObjectEvent(ManagedObjectEvent event)
   {
      // Events are ignored until isFinished reports true.
      if (!isFinished())
      {
         return;
      }

      for (ManagedObjectDescriptor mod : event.getDependents())
      {
         Class<?> clazz = mod.getManagedObjectClass();
         // The agent is restarted once for each dependent whose class is SNMPPolicy or a subclass.
         if (SNMPPolicy.class.isAssignableFrom(clazz))
         {
            stopAgent();
            try
            {
               startAgent();
            }
            catch(IOException ex)
            {}
         }
      }
   }

   public synchronized int getBootCounter()
   {
      if (bootCounter  == -1)
      {
         // A missing stored value reads as 0.
         bootCounter = new PreferencesWrapper(this).childNode("systemInfo").getInt("bootCounter", 0);
      }
      return bootCounter;
   }
   
   private synchronized void setBootCounter(int newCounter)
   {
      // Writes the preference first, then the cached field.
      new PreferencesWrapper(this).childNode("systemInfo").putInt("bootCounter", newCounter);
      bootCounter = newCounter;
   }

   /**
    * This increments and saves the system boot counter.
    */
   synchronized void incrementBootCounter()
   {
      int newCounter = getBootCounter();
      // The comparison uses the value before the increment: a stored 0 gives 0 <= 0, so the
      // counter is set to 1, while a stored 5 fails the test and is saved as 6.
      if (newCounter++ <= 0)
      {
         newCounter = 1;
      }
      setBootCounter(newCounter);
   }
   

}

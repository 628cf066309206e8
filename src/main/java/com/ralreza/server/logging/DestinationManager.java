package com.ralreza.server.logging;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagedObjectEvent;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.TimerEventManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.events.NetworkChangeEvent;
import com.ralreza.server.events.TimeChangeEvent;
import com.ralreza.server.events.TimeChangeListener;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.logging.syslog.SyslogHandler;
import com.ralreza.server.logging.syslog.SyslogPolicy;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.Stage;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class manages the external logging destinations that the servers should write their activity to.
 * Currently supported destinations are:<br>
 * <ul>
 *     <li>
 *         syslog (backed by <code>SyslogPolicy</code>)
 *     </li>
 * </ul>
 */
@ManagedOperation(enabled = false)
@ManagedBy(value = SyslogPolicy.class)
public final class DestinationManager extends ManagerBase implements TimeChangeListener {

  /**
   * The directory under which instances of SyslogPolicy are stored.
   */
  private static final String      SYSLOG_NODE_KEY     = "SYSLOG_NODE";
  private static final String[]    SYSLOG_NODE_KEYS    = new String[] { SYSLOG_NODE_KEY };
  private static final SyslogPolicy[] EMPTY_POLICIES = new SyslogPolicy[] {};

  /**
   * The single instance of this class.
   */
  private static DestinationManager  instance;

  /**
   * Keyed by policy reference name, and holds an entry only for enabled policies that have a
   * running handler.
   */
  private final Map<String, SyslogHandler> handlers = new HashMap<>();


  /**
   * The default name to use when autogenerating descriptive names for managed object instances.
   */
  private static final String       DEFAULT_REFERENCE_NAME      = "syslog";

  // the constructor.
  private DestinationManager() {
    super("PSC_DESTINATION_MANAGER_NAME", 3);
    /*
     * We must register with the NetworkInterfacePolicy so that we will hear about significant network changes that we
     * will need to respond to by restarting the syslog handlers.
     */
    NetworkInterfacePolicy.addNetworkChangeListener((NetworkChangeEvent event) -> {
      DestinationManager manager = getInstance();
      // Network changes are ignored until the manager has finished its stages, since before that
      // the handlers are started by the normal load path.
      if (!manager.isFinished()) {
        return;
      }
      if (NetworkInterfacePolicy.hasIpForMgmtListenersChanged((NetworkInterfacePolicy) event.getSource())) {
        try {
          // execute closes every handler before the base manager runs again, and advance then
          // restarts handlers for the reloaded policies; failures here are logged only at debug
          // level.
          manager.execute();
          manager.advance();
        } catch (Exception e) {
         systemLog.debug(e.getMessage(), e);
        }
      }
    });

    // We also want the manager to handle timer changes.
    TimerEventManager.getInstance().addListener(this);
  }

  /**
   * Returns the DestinationManager singleton.
   * 
   * @return The DestinationManager singleton.
   */
  @ManagedOperation
  public final static synchronized DestinationManager getInstance() {
    // The singleton is created lazily under the class lock, so the network and timer listeners are
    // registered only once.
    if (instance == null) {
      instance = new DestinationManager();
    }
    return instance;
  }

  /**
   * Advances the manager to its next stage.
   * 
   * @throws Exception
   *           if the advance operation fails.
   */
  @Override
  public final synchronized Stage advance() throws Exception {
    super.advance();
    return instance;
  }

  /**
   * Stops all active syslog handlers, then executes the base manager.
   */
  @Override
  public final synchronized void execute() {
    // This stops all active syslog handlers.
    onReset();
    try {
      super.execute();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @ManagedOperation
  public final synchronized void addSyslogPolicy(SyslogPolicy policy) throws ManagerException {
    validatePolicy(policy);
    // Add the policy to the registry.
    addObject(SYSLOG_NODE_KEY, policy);

    // Start a handler if the policy is enabled.
    startPolicy(policy);
  }

  @ManagedOperation
  public final synchronized void modifySyslogPolicy(SyslogPolicy policy) throws ManagerException {
    validatePolicy(policy);

    // Stop the active handler, store the policy in the registry and restart it.
    updateSyslogPolicy(policy);
  }

  private void updateSyslogPolicy(SyslogPolicy policy) throws ManagerException {
    // The stored version is looked up by reference name, so its running handler is closed even
    // when the caller passes a different object.
    SyslogPolicy activeSyslogPolicy = getSyslogPolicy(policy.getReferenceName());
    // If current version of activeSyslogPolicy is available in the directory,
    // let's first stop the policy.
    if (activeSyslogPolicy != null) {
      stopPolicy(activeSyslogPolicy);
    }
    modifyObjectQuietly(SYSLOG_NODE_KEY, policy);
    try {
      // The MODIFY event is fired in a finally block, so dependents hear about the stored change
      // even if starting the new handler throws.
      startPolicy(policy);
    } finally {
      // Fire an event to let others know that we have a changed SyslogPolicy.
      DependencyManager.getInstance().fireEvent(policy, ManagedObjectEventType.MODIFY);
    }
  }

  /**
   * Unlike disabling, enabling goes through validation, so a policy whose host does not resolve
   * can be disabled but not enabled. The flag is set on the caller's object before validation
   * runs.
   */
  public void enableSyslogPolicy(SyslogPolicy policy) throws ManagerException {
    policy.setEnabled(true);
    modifySyslogPolicy(policy);
  }

  public final synchronized void disableSyslogPolicy(SyslogPolicy policy) throws ManagerException {
    policy.setEnabled(false);
    updateSyslogPolicy(policy);
  }

  @ManagedOperation
  public final synchronized void removeSyslogPolicy(String referenceName) throws ManagerException, DependencyException {
    SyslogPolicy currentActiveSyslogPolicy = getSyslogPolicy(referenceName);
    if (currentActiveSyslogPolicy != null) {
      // An unknown reference name is a no-op. The entry leaves the registry first, and then the
      // handler from the stored copy is closed.
      removeObject(SYSLOG_NODE_KEY, referenceName);
      stopPolicy(currentActiveSyslogPolicy);
    }
  }

  @ManagedOperation
  public SyslogPolicy getSyslogPolicy(String name) {
    return (SyslogPolicy) getObject(SYSLOG_NODE_KEY, name);
  }

  /**
   * Returns an array of the SyslogPolicy objects known to the server. The array will be empty if there are none.
   * 
   * @return An array of SyslogPolicy objects known to the server.
   */
  @ManagedOperation
  public synchronized SyslogPolicy[] getSyslogPolicies() {
    return listObjects(SYSLOG_NODE_KEY, false, EMPTY_POLICIES);
  }

  public synchronized String[] getSyslogPolicyNames() {
    return listNames(SYSLOG_NODE_KEY, false);
  }

  /**
   * The host name must resolve through DNS, which may block. Each category that is sent (audit,
   * system, access) needs at least one level enabled, or the policy is rejected.
   */
  private final synchronized void validatePolicy(SyslogPolicy policy) throws ManagerException {
    String hostName = policy.getHostName();
    try {
      InetAddress.getByName(hostName);
    } catch (UnknownHostException e) {
      throw new ManagerException(
          ResourceBundleWrapper.LOGGING.getString("SYSL_HANDLER_UNKNOWN_HOST", hostName), e);
    }

    // Validate the enablement configuration.
    if (policy.isSendAudit() && !policy.isAuditSevere() && !policy.isAuditWarning() && !policy.isAuditInfo()
        && !policy.isAuditDebug()) {
    	
      throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("SYSHAN_NO_LEVEL"));

    }
    if (policy.isSendSystem() && !policy.isSystemSevere() && !policy.isSystemWarning() && !policy.isSystemInfo()
        && !policy.isSystemDebug()) {
      throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("SYSHAN_NO_LEVEL"));
    }
    if (policy.isSendAccess() && !policy.isAccessSevere() && !policy.isAccessWarning() && !policy.isAccessInfo()
        && !policy.isAccessDebug()) {
      throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("SYSHAN_NO_LEVEL"));
    }

    systemLog.debug("Validation was successful");
  }

  /**
   * This method starts a syslog handler for the given policy if the policy is enabled.
   * 
   * @param policy
   *          The policy to start a handler for.
   */
  private final synchronized void startPolicy(SyslogPolicy policy) {
    // Disabled policies get no handler, so the handlers map covers only enabled ones.
    if (!policy.getEnabled()) {
      return;
    }

    SyslogHandler newActiveHandler = new SyslogHandler(policy);
    newActiveHandler.start();
    // Any handler already stored under this name would be replaced without being closed, so every
    // caller stops the old handler first.
    handlers.put(policy.getReferenceName(), newActiveHandler);
  }

  private final synchronized void stopPolicy(SyslogPolicy policy) {
    String referenceName = policy.getReferenceName();

    SyslogHandler activeHandler = handlers.get(referenceName);
    if (activeHandler != null) {
      // The handler is marked inactive before it is closed.
      activeHandler.setEnabled(false);
      activeHandler.close();
      
      handlers.remove(referenceName);
    }
  }

  private final synchronized void startSyslogPolicies(ManagedObject[] policies) {

    for (ManagedObject policy : policies) {
      startPolicy((SyslogPolicy) policy);
    }
  }

  private final synchronized void stopAllPolicies() {
    for (SyslogPolicy policy : getSyslogPolicies()) {
      stopPolicy(policy);
    }
  }

  // Overrides

  /**
   * Returns an array containing a single string; that being "SYSLOG_NODE".
   * 
   * @see com.ralreza.server.ManagerBase#getDirectoryNames()
   */
  @Override
  protected final String[] getDirectoryNames() {
    // A copy is returned so callers cannot alter the shared array.
    return (String[]) SYSLOG_NODE_KEYS.clone();
  }

  /**
   * This method does nothing.
   * 
   * @see com.ralreza.server.ManagerBase#onDirectoryLoading(java.lang.String)
   */
  @Override
  protected final synchronized void onDirectoryLoading(String directory) { 
  }

  @Override
  protected final synchronized void onObjectsLoaded(String directoryName, ManagedObject[] objects) {

    // We only care about the SyslogPolicy objects.
    if (SYSLOG_NODE_KEY.equals(directoryName)) {
      // Flag all loaded SyslogPolicy objects as updated and marked to be saved.
      markUpdated(objects);

      // Handlers start only after the whole directory has loaded; disabled policies are skipped.
      startSyslogPolicies(objects);
    }
  }

  private void markUpdated(ManagedObject[] objects) {
    for (ManagedObject object : objects) {
      SyslogPolicy syslogPolicy = (SyslogPolicy) object;
      if (!syslogPolicy.isUpdated()) {
        syslogPolicy.setUpdated(true);
        syslogPolicy.setMarkedToBeSaved(true);
      }

    }
  }

  /**
   * This method closes all active syslog handlers.
   * 
   * @see com.ralreza.server.ManagerBase#onReset()
   */
  @Override
  protected final synchronized void onReset() {
    stopAllPolicies();
  }

  /**
   * Returns the SyslogPolicy class paired with a SyslogPolicyRegistry as a ConfigurationParameter.
   * 
   * @return The SyslogPolicy class paired with a SyslogPolicyRegistry as a ConfigurationParameter.
   */
  @Override
  public final Set<ConfigurationParameter<?>> getDependencies() {
    Set<ConfigurationParameter<?>> deps = new LinkedHashSet<ConfigurationParameter<?>>();
    // LinkedHashSet keeps the dependencies in insertion order.
    deps.add(new ConfigurationParameter<>(SyslogPolicy.class, new SyslogPolicyRegistry()));
    return deps;
  }

  @ManagedOperation
  public final synchronized SyslogPolicy createSyslogPolicy() {
    SyslogPolicy policy = new SyslogPolicy();
    try {
      // If name generation fails, the policy is still returned, without a reference or display
      // name.
      String name = ManagedObjectSupport.generateNameFrom(SyslogPolicy.class, DEFAULT_REFERENCE_NAME);
      policy.setReferenceName(name);
      policy.setDisplayName(name);
      policy.setUpdated(true);
    } catch (ValidationException e) {
      e.printStackTrace();
    } catch (ManagerException e) {
      e.printStackTrace();
    }
    return policy;
  }

  /**
   * This method is called when a time change occurs.
   * 
   * @param event
   *          The event that has occurred.
   */
  @Override
  public final synchronized void onTimeChange(TimeChangeEvent event) {
    // Only enabled policies have handlers, so only they see the time change.
    for (SyslogHandler handler : handlers.values()) {
      handler.resetClient(); 
    }
  }
  
  @Override
  public void onObjectEvent(ManagedObjectEvent event) {
    // Events that arrive before the manager has finished its stages are dropped.
    if (!isFinished()) return;

    for (ManagedObjectDescriptor descriptor : event.getDependents()) {
      Class clazz = descriptor.getManagedObjectClass();

      // isAssignableFrom also matches subclasses of SyslogPolicy.
      if (SyslogPolicy.class.isAssignableFrom(clazz)) {
        SyslogPolicy policy = getSyslogPolicy(descriptor.getManagedObjectReferenceName());
        try {
          if (policy != null) {
            // The handler is restarted so it picks up the changed dependency. A failure is logged
            // for that policy, and the loop goes on to the rest.
            stopPolicy(policy);
            startPolicy(policy);
          }
        } catch (Exception e) {
         systemLog.error("SYSHAN_INIT_FAILED", ManagedObjectUtil.getNameOrReference(policy), e);
        }
      }
    }
  }
}

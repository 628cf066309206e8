/*
 * Runs the remote JMX endpoint. It keeps one named JmxRemotePolicy in its managed-object
 * directory, registers the server's data MBeans on the platform MBean server, and serves them
 * through an RMI registry and a JMX connector built from that policy. Startup happens in
 * onObjectsLoaded, which creates the local policy if it is absent, registers the beans and starts
 * the connector. Later changes go through restart, which unregisters the beans, stops the
 * connector, re-registers the beans and starts again. The old registry must be released before a
 * new one can bind the same port. A management address change causes only a connector stop and
 * start.
 */
package com.ralreza.server.jmxremote;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.jmx.ApplianceData;
import com.ralreza.server.jmx.ApplianceDataMBean;
import com.ralreza.server.jmx.GeneralData;
import com.ralreza.server.jmx.GeneralDataMBean;
import com.ralreza.server.jmx.StatisticsData;
import com.ralreza.server.jmx.StatisticsDataMBean;
import com.ralreza.server.jmx.WsMonitoring;
import com.ralreza.server.jmx.WsMonitoringMBean;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.monitoring.AbstractNodeStats;
import com.ralreza.server.monitoring.FSOperationMonitor;
import com.ralreza.server.monitoring.MonitoredPort;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.server.security.protocol.SslPolicyServerSocketFactory;
import com.ralreza.util.JmxUtils;
import com.ralreza.util.SocketUtil;
import com.ralreza.util.Stage;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;

/** Manages list of JMS remote. */
@ManagedOperation(enabled = false)
@ManagedBy(value = JmxRemotePolicy.class)
public final class JmxRemoteManager extends ManagerBase {

  /** Type name of JMS remote policy. */
  private static final String POLICY_TYPE_NAME = "AbstractJmsRemotePolicy";

  /**
   * Only one directory type is managed; getDirectoryNames hands out copies of this array.
   */
  private static final String[] POLICY_TYPE_NAMES = {POLICY_TYPE_NAME};

  /**
   * Typed empty array passed to listObjects for the element type of the result of
   * getJmxRemotePolicies.
   */
  private static final JmxRemotePolicy[] EMPTY_POLICIES = new JmxRemotePolicy[0];

  /** Name for reference name and display name of JMS remote policy site local copy. */
  public static final String LOCAL_REMOTE_NAME = "localJmsRemote";

  /**
   * Ports below this need root on Unix-like hosts; modifyJmxRemotePolicy enforces it on hosts that
   * are neither an appliance nor Windows.
   */
  private static final int PRIVILEGED_PORT_LIMIT = 1024;

  /**
   * Lazily created singleton, guarded by the synchronized getInstance.
   */
  private static JmxRemoteManager instance;

  /**
   * Set by registerMBeans and startConnector. stopConnector sets registry back to null, while
   * connectorServer keeps its last value after being stopped.
   */
  private JMXConnectorServer connectorServer;
  private MBeanServer mBeanServer;
  private Registry registry;

  private JmxRemoteManager() {
    super("PSC_JMXREMOTE_MANAGER_NAME", 3);
    // On a management IP change the registry and connector are recreated on the new address, while
    // MBean registrations stay as they are. Nothing happens while no network policy is present.
    NetworkInterfacePolicy.addNetworkChangeListener(
        event -> {
          NetworkInterfacePolicy nip = (NetworkInterfacePolicy) event.getSource();
          if (NetworkInterfacePolicy.hasIpForMgmtListenersChanged(nip)) {
            if (NetworkInterfacePolicy.getNetworkInterfacePolicy() != null) {
              JmxRemoteManager.this.stopConnector();
              JmxRemoteManager.this.startConnector();
            }
          }
        });
  }

  /**
   * The beans are unregistered from the current server and the connector is stopped before
   * re-registering and starting. This order lets the new registry take the port the old one
   * released.
   */
  private void restart() {
    refreshMBeans();
    stopConnector();
    registerMBeans();
    startConnector();
  }

  private JmxRemotePolicy getLocalPolicy() {
    return getJmxRemotePolicy(LOCAL_REMOTE_NAME);
  }

  public void registerWsMonitor(AbstractNodeStats stats) {
    updateWsMonitor(true, stats);
  }

  public void unregisterWsMonitor(AbstractNodeStats stats) {
    updateWsMonitor(false, stats);
  }

  /**
   * A WsMonitoring wrapper is built on both paths, but on removal only the ObjectName derived from
   * the stats matters. Nothing is done while the local policy is disabled. Failures are logged
   * rather than thrown, so one bad monitor does not stop the loops in registerMBeans and
   * refreshMBeans.
   */
  private void updateWsMonitor(boolean register, AbstractNodeStats stats) {
    if (getLocalPolicy().isEnabled()) {
      try {
        WsMonitoringMBean wsm = new WsMonitoring(stats);
        ObjectName mon = createWsObjectName(stats);

        if (register) {
          JmxUtils.registerMBean(mBeanServer, wsm, WsMonitoringMBean.class, mon);
        } else {
          JmxUtils.unregisterMBean(mBeanServer, mon);
        }
      } catch (Exception x) {
        systemLog.warning("JMXREMOTE_FAILED_TO_GET_WS", x);
      }
    }
  }

  /**
   * Example: stats with project P and virtual host V give <productName>:type=WS
   * Monitoring,policy=P,virtualDirectory=V. An FSOperationMonitor instead adds service, port and
   * operation keys from its server, virtual host and node names.
   */
  private final ObjectName createWsObjectName(AbstractNodeStats stats)
      throws MalformedObjectNameException {
    StringBuilder sb = new StringBuilder();

    sb.append(JmxUtils.productName).append(":");
    sb.append("type=WS Monitoring");
    sb.append(",policy=").append(stats.getProjectName());
    if (stats instanceof FSOperationMonitor) {
      sb.append(",service=").append(stats.getServerName());
      sb.append(",port=").append(stats.getVhostName());
      sb.append(",operation=").append(((FSOperationMonitor) stats).getNodeName());
    } else {
      sb.append(",virtualDirectory=").append(stats.getVhostName());
    }
    return new ObjectName(sb.toString());
  }

  /** Register beans. */
  private void registerMBeans() {
    // The JVM returns the same platform server instance on every call.
    mBeanServer = ManagementFactory.getPlatformMBeanServer();

    // remove the platform logging and HotSpot diagnostic MBeans
    try {
      // Unregistering these platform beans keeps them away from remote clients of this connector.
      // A failure here only prints a stack trace, and registration goes on.
      ObjectName on = new ObjectName("java.util.logging:type=Logging");
      if (mBeanServer.isRegistered(on)) {
        mBeanServer.unregisterMBean(on);
      }
      on = new ObjectName("com.sun.management:type=HotSpotDiagnostic");
      if (mBeanServer.isRegistered(on)) {
        mBeanServer.unregisterMBean(on);
      }
    } catch (Exception x) {
      x.printStackTrace();
    }

    JmxUtils.registerMBeanWithDefaultName(mBeanServer, new GeneralData(), GeneralDataMBean.class);
    JmxUtils.registerMBeanWithDefaultName(
        mBeanServer, new StatisticsData(), StatisticsDataMBean.class);

    // DO NOT FORGET TO MODIFY refreshMBeans TOO !!!!!!!

    // web service monitors, if any
    MonitoringManager mm = MonitoringManager.getInstance();
    try {
      // Each node of every monitored port gets its own WS monitoring bean.
      for (MonitoredPort p : mm.getStats()) {
        for (AbstractNodeStats s : p.getNodeStats()) {
          registerWsMonitor(s);
        }
      }
    } catch (Exception x) {
      systemLog.warning("JMXREMOTE_FAILED_TO_GET_WS", x);
    }

    // ApplianceData is registered only on an appliance, matching the guard in refreshMBeans.
    if (SystemUtil.isAppliance()) {
      JmxUtils.registerMBeanWithDefaultName(
          mBeanServer, new ApplianceData(), ApplianceDataMBean.class);
    }
  }

  /**
   * Reverses registerMBeans bean by bean; the platform beans removed there are not restored.
   */
  private void refreshMBeans() {
    JmxUtils.unregisterMBeanByObject(mBeanServer, new GeneralData());
    JmxUtils.unregisterMBeanByObject(mBeanServer, new StatisticsData());

    // web service monitors, if any
    MonitoringManager mm = MonitoringManager.getInstance();
    try {
      for (MonitoredPort p : mm.getStats()) {
        for (AbstractNodeStats s : p.getNodeStats()) {
          unregisterWsMonitor(s);
        }
      }
    } catch (Exception x) {
      systemLog.warning("JMXREMOTE_FAILED_TO_GET_WS", x);
    }

    if (SystemUtil.isAppliance()) {
      JmxUtils.unregisterMBeanByObject(mBeanServer, new ApplianceData());
    }
  }

  private void startConnector() {
    try {
      JmxRemotePolicy p = getLocalPolicy();
      if (p.isEnabled()) {
        // The registry binds the policy's primary port. The service URL carries the management
        // address, the primary and secondary ports, and the configured suffix.
        registry = LocateRegistry.createRegistry(p.getPort());
        String urlStr =
            JmxUtils.buildJmxUrlWithPrefix(
                JmxUtils.getManagementIp(),
                Integer.toString(p.getPort()),
                Integer.toString(p.getSecondaryPort()),
                p.getUrlSuffix());
        JMXServiceURL u = new JMXServiceURL(urlStr);
        Map<String, Object> env = new HashMap<String, Object>();

        // With SSL on, clients get the standard SSL RMI socket factory, while the server side uses
        // the SSL termination policy named in this policy.
        if (p.isUseSsl()) {
          SecurityPolicyManager spm = SecurityPolicyManager.getInstance();
          SslTerminationPolicy stp = spm.getSslTerminationPolicy(p.getSslPolicy());

          env.put("jmx.remote.rmi.client.socket.factory", new SslRMIClientSocketFactory());
          env.put("jmx.remote.rmi.server.socket.factory", new SslPolicyServerSocketFactory(stp));
        }

        if (p.isUseBasicAuth()) {
          env.put("jmx.remote.authenticator", new JmxBasicAuthenticator());
        }

        // Any failure from registry creation onward is logged and swallowed. A registry created
        // before the failure stays exported until the next stopConnector.
        connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(u, env, mBeanServer);

        connectorServer.start();
      }
    } catch (Exception x) {
      systemLog.error("JMXREMOTE_LISTEN_FAIL", x);
    }
  }

  private void stopConnector() {
    try {
      // Only an active connector is stopped, so this can run twice or before any start. The
      // registry is force-unexported, which drops calls still in progress, and then nulled so the
      // next start can create a fresh one on the same port.
      if (connectorServer != null && connectorServer.isActive()) {
        connectorServer.stop();
      }
      if (registry != null) {
        UnicastRemoteObject.unexportObject(registry, true);
        registry = null;
      }
    } catch (Exception x) {
      systemLog.error("JMXREMOTE_STOP_FAIL", x);
    }
  }

  /**
   * Get instance of {@link JmxRemoteManager}.
   *
   * @return instance
   */
  @ManagedOperation
  public static synchronized JmxRemoteManager getInstance() {
    if (instance == null) {
      instance = new JmxRemoteManager();
    }
    return instance;
  }

  /** {@inheritDoc} */
  @Override
  public Stage advance() throws Exception {
    // Returns the singleton as the stage that follows the base class's advance.
    super.advance();
    return instance;
  }

  @ManagedOperation
  public JmxRemotePolicy getJmxRemotePolicy() {
    return getLocalPolicy();
  }

  @ManagedOperation
  public final JmxRemotePolicy getJmxRemotePolicy(final String name) {
    return (JmxRemotePolicy) getObject(POLICY_TYPE_NAME, name);
  }

  @ManagedOperation
  public final void addJmxRemotePolicy(final JmxRemotePolicy policy) throws ManagerException {
    addObject(POLICY_TYPE_NAME, policy);
  }

  @ManagedOperation
  public final JmxRemotePolicy[] getJmxRemotePolicies() {
    return listObjects(POLICY_TYPE_NAME, false, EMPTY_POLICIES);
  }

  public final String[] getJmxRemotePolicyNames() {
    return listNames(POLICY_TYPE_NAME, false);
  }

  @ManagedOperation
  public final void modifyJmxRemotePolicy(final JmxRemotePolicy policy) throws ManagerException {
    JmxRemotePolicy oldPolicy = this.getJmxRemotePolicy(LOCAL_REMOTE_NAME);
    // validate port
    if (!SystemUtil.isApplianceOrWindows() && policy.getPort() < PRIVILEGED_PORT_LIMIT) {
      throw new ManagerException(
          ResourceBundleWrapper.LOGGING.getString("JMXREMOTE_PORT_NO_ROOT"));
    }
    // A changed primary port is rejected only when both the primary and the secondary port are
    // reported in use on the management address; an unchanged port skips the probe.
    if (policy.getPort() != oldPolicy.getPort()
        && SocketUtil.isPortInUse(JmxUtils.getManagementIp(), policy.getPort())
        && SocketUtil.isPortInUse(JmxUtils.getManagementIp(), policy.getSecondaryPort())) {
      throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("JMXREMOTE_BIND"));
    }
    // The policy is stored before any restart. The restart runs only when the new value differs
    // from the old and a network policy exists. The MODIFY event fires in the finally block even
    // if the restart throws.
    modifyObjectQuietly(POLICY_TYPE_NAME, policy);

    try {
      if (!policy.equals(oldPolicy)) {
        if (NetworkInterfacePolicy.getNetworkInterfacePolicy() != null) {
          restart();
        }
      }
    } finally {
      DependencyManager.getInstance().fireEvent(policy, ManagedObjectEventType.MODIFY);
    }
  }

  /** {@inheritDoc} */
  @Override
  protected String[] getDirectoryNames() {
    // Returns a copy so callers cannot alter the shared type list.
    return POLICY_TYPE_NAMES.clone();
  }

  @Override
  public final Set<ConfigurationParameter<?>> getDependencies() {
    Set<ConfigurationParameter<?>> lst = new LinkedHashSet<ConfigurationParameter<?>>();
    // Declares the policy type together with the store that loads and saves it.
    lst.add(new ConfigurationParameter<JmxRemotePolicy>(JmxRemotePolicy.class, new JmxRemotePolicyStore()));
    return lst;
  }

  /** {@inheritDoc} */
  @Override
  protected void onDirectoryLoading(String type) {
    // nothing to do especially
  }

  /** {@inheritDoc} */
  @Override
  protected void onObjectsLoaded(String type, ManagedObject[] objects) {
    if (POLICY_TYPE_NAME.equals(type)) {
      // The local policy is created with default settings the first time the directory loads
      // without it.
      if (this.getJmxRemotePolicy(LOCAL_REMOTE_NAME) == null) {
        JmxRemotePolicy policy = new JmxRemotePolicy();
        try {
          policy.setReferenceName(LOCAL_REMOTE_NAME);
          policy.setDisplayName(LOCAL_REMOTE_NAME);

          this.addJmxRemotePolicy(policy);

        } catch (Exception x) {
          systemLog.error("JMXREMOTE_LOAD_FAIL", x);
        }
      }
    }
    // Beans and connector start after every load callback, whatever the type; the directory names
    // list only one type.
    registerMBeans();
    startConnector();
  }

  /** {@inheritDoc} */
  @Override
  protected synchronized void onReset() {
    // nothing to do
  }

  @Override
  public synchronized void execute() throws Exception {
    // Beans are unregistered and the connector is stopped before the base execute runs.
    refreshMBeans();
    stopConnector();
    super.execute();
  }
}

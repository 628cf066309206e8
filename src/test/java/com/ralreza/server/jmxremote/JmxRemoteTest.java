/*
 * Boots the gateway once for the class, enables the JMX remote policy with basic authentication on
 * two freshly picked ports, and checks over a real JMX connection that a gateway user can read
 * MBeans, that traffic through a proxied directory shows up in its monitoring MBean, and that an
 * unknown user is refused. start must run before any test because url() reads the policy field
 * that start sets. stop turns the policy back off but leaves the added user in place.
 */
package com.ralreza.server.jmxremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralreza.server.XmlServer;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.JmxUtils;

/**
 * A JMX client (the JDK's) connects to the RMI port of the local JMX remote policy and reads the
 * server's MBeans.
 */
public class JmxRemoteTest {

  /**
   * JUnit creates the folder before start and deletes it after stop; start uses it as the base
   * directory only when none is set yet.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  /**
   * Holds the enabled policy for the whole class; url() reads its ports and suffix, so it must be
   * set before any test runs.
   */
  private static JmxRemotePolicy policy;

  @BeforeClass
  public static void start() throws Exception {
    if (XmlServer.getBaseDirectory().isEmpty()) {
      XmlServer.setBaseDirectory(folder.newFolder("gw").getAbsolutePath());
    }
    // Starts the providers at most once per JVM, so other test classes that call it share the same
    // gateway.
    GatewayTestServer.start();
    // the connector listens on the management address: point it at the loopback address
    NetworkInterfacePolicy.getNetworkInterfacePolicy().setDeviceIpWan("127.0.0.1");
    AccessManager access = AccessManager.getInstance();
    JmxRemoteManager manager = JmxRemoteManager.getInstance();
    // basic auth lets in the server's users
    UserPolicy user = new UserPolicy();
    // This reference name and password are the credentials the tests send; unknownUserIsRefused
    // relies on there being no user named nobody.
    user.setReferenceName("jmxwatch");
    user.setPassword("jmx-pass-123");
    user.setEnabled(true);
    access.addUserPolicy(user);
    // Settings are made on the clone and handed to the manager in one modifyJmxRemotePolicy call.
    policy = manager.getJmxRemotePolicy().clone();
    // Two separate free ports, both passed to buildJmxUrl by url(); each port is free when it is
    // picked but is not reserved.
    policy.setPort(freePort());
    policy.setSecondaryPort(freePort());
    policy.setUseBasicAuth(true);
    policy.setEnabled(true);
    manager.modifyJmxRemotePolicy(policy);
  }

  @AfterClass
  public static void stop() throws Exception {
    JmxRemoteManager manager = JmxRemoteManager.getInstance();
    // Disables the connector through the same modify call that start uses, on a clone of whatever
    // policy the manager holds now.
    JmxRemotePolicy off = manager.getJmxRemotePolicy().clone();
    off.setEnabled(false);
    manager.modifyJmxRemotePolicy(off);
  }

  private static int freePort() throws Exception {
    // Port 0 makes the OS pick an unused port; the socket is closed on return so that the policy
    // can bind that port.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  private static JMXServiceURL url() throws Exception {
    // Builds the service URL from the same two ports and suffix the connector was enabled with, so
    // client and server agree.
    return new JMXServiceURL(JmxUtils.buildJmxUrl(Integer.toString(policy.getPort()),
        Integer.toString(policy.getSecondaryPort()), policy.getUrlSuffix()));
  }

  @Test
  public void serverUserReadsGeneralDataAndStatistics() throws Exception {
    // JMXConnector.CREDENTIALS takes a two-element String array of user name and password, here
    // matching the user added in start.
    Map<String, Object> env = Collections.singletonMap(JMXConnector.CREDENTIALS, new String[] { "jmxwatch", "jmx-pass-123" });
    try (JMXConnector connector = JMXConnectorFactory.connect(url(), env)) {
      MBeanServerConnection connection = connector.getMBeanServerConnection();
      // An exact name with a null query matches zero or one MBean, hence the check for a size of
      // one.
      Set<ObjectName> names = connection.queryNames(new ObjectName(JmxUtils.productName + ":name=GeneralData"), null);
      assertEquals(1, names.size());
      ObjectName general = names.iterator().next();
      Map<String, Object> values = new HashMap<>();
      // Every attribute of GeneralData is read into a map keyed by attribute name, so the lookup
      // below uses the name 'Product version' as it stands.
      for (MBeanAttributeInfo attribute : connection.getMBeanInfo(general).getAttributes()) {
        values.put(attribute.getName(), connection.getAttribute(general, attribute.getName()));
      }
      // With no com.ralreza.version system property, the expected version is 1.0.0.
      assertEquals(System.getProperty("com.ralreza.version", "1.0.0"), values.get("Product version"));
      // Only checks that the first attribute StatisticsData lists can be read and is not null; the
      // MBean must expose at least one attribute.
      assertNotNull(connection.getAttribute(new ObjectName(JmxUtils.productName + ":name=StatisticsData"),
          connection.getMBeanInfo(new ObjectName(JmxUtils.productName + ":name=StatisticsData")).getAttributes()[0].getName()));
    }
  }

  @Test
  public void webServiceMonitorOfAProxiedDirectoryCountsRequests() throws Exception {
    // The backend echoes whatever it receives; it is stopped in the finally block even when the
    // connection or an assertion fails.
    com.sun.net.httpserver.HttpServer backend = GatewayTestServer.backend(GatewayTestServer.newLog());
    Map<String, Object> env = Collections.singletonMap(JMXConnector.CREDENTIALS, new String[] { "jmxwatch", "jmx-pass-123" });
    try (JMXConnector connector = JMXConnectorFactory.connect(url(), env)) {
      // proxy fills in this listener's name, address and port, and the request URL then reads the
      // port back from it.
      HttpListenerPolicy listener = new HttpListenerPolicy();
      listener.setEnabled(true);
      // Creates jxRemote, jxListener and the jxProject directory at /jx; jxProject is the policy
      // name that the monitor query below matches.
      GatewayTestServer.proxy("jx", listener, backend);
      // Two POSTs, each read to the end so the exchange completes; the monitor is then expected to
      // count exactly two requests.
      for (int i = 0; i < 2; i++) {
        HttpURLConnection con = GatewayTestServer.post("http://127.0.0.1:" + listener.getListenerPort() + "/jx", "<j/>");
        assertEquals(200, con.getResponseCode());
        GatewayTestServer.readAll(con.getInputStream());
      }
      MBeanServerConnection connection = connector.getMBeanServerConnection();
      Set<ObjectName> names = connection.queryNames(new ObjectName(JmxUtils.productName + ":type=WS Monitoring,policy=jxProject,*"), null);
      assertEquals(1, names.size());
      ObjectName monitor = names.iterator().next();
      // The count may lag behind the responses, so the attribute is polled every 50 ms for up to 5
      // seconds before the final check.
      long deadline = System.currentTimeMillis() + 5000;
      while ((Integer) connection.getAttribute(monitor, "Requests") < 2 && System.currentTimeMillis() < deadline) {
        Thread.sleep(50);
      }
      // The boxed 2 equals the attribute only if the attribute is an Integer, the same type the
      // loop casts to.
      assertEquals(2, connection.getAttribute(monitor, "Requests"));
    } finally {
      backend.stop(0);
    }
  }

  @Test
  public void unknownUserIsRefused() throws Exception {
    Map<String, Object> env = Collections.singletonMap(JMXConnector.CREDENTIALS, new String[] { "nobody", "nothing" });
    // connect must throw SecurityException for these credentials; reaching the body means the
    // login was accepted, and the test fails.
    try (JMXConnector connector = JMXConnectorFactory.connect(url(), env)) {
      fail("connected as an unknown user");
    } catch (SecurityException expected) {
      // refused
    }
  }
}

/*
 * Drives the admin pages for the SNMP agent, JMX remote access, the REST and portal APIs and
 * pattern-match filters through a WebAdminTestShell. Each saved setting is then checked twice: in
 * its manager, and by a real client making an SNMP GET, a JMX MBean read, an authenticated REST
 * call or a masked log line. Most tests first post a value the page must refuse and confirm the
 * stored policy did not change, then post a valid form. The shell is shared by all tests, so
 * settings saved by one stay in place for the next.
 */
package com.ralreza.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.WebAdminTestShell;
import com.ralreza.server.filter.FilterManager;
import com.ralreza.server.filter.RegexFilterPolicy;
import com.ralreza.server.jmxremote.JmxRemoteManager;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.logging.LogType;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.portalapi.PortalApiManager;
import com.ralreza.server.restapi.ManagementApiVersion;
import com.ralreza.server.restapi.RestApiManager;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.snmp.SNMPManager;
import com.ralreza.util.JmxUtils;

import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SNMP agent, JMX remote, REST and portal API and pattern match pages behind the licence check,
 * through the mappings of the shipped struts-config.xml.
 */
public class AgentApiPagesIT {

  /**
   * Created once in start, shared by every test, and stopped in stop.
   */
  private static WebAdminTestShell shell;

  @BeforeClass
  public static void start() throws Exception {
    shell = new WebAdminTestShell("agentapi");
    // what -logToFile=true does at the start
    LoggingManager.getInstance().reopenLogs(shell.baseDir.getAbsolutePath());
    // the agents listen on the management address: point it at the loopback address
    NetworkInterfacePolicy.getNetworkInterfacePolicy().setDeviceIpWan("127.0.0.1");
  }

  @AfterClass
  public static void stop() throws Exception {
    shell.stop();
  }

  private static int freeUdpPort() throws Exception {
    // Binding to port 0 lets the system pick a free UDP port on the loopback address; the socket
    // closes when the try block ends, releasing the port for the agent to bind.
    try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      return probe.getLocalPort();
    }
  }

  @Test
  public void snmpCommunitySavedOnThePageAnswersAGet() throws Exception {
    String page = shell.get("/showSnmp.do");
    assertTrue(page, page.contains("saveSnmp.do"));
    int port = freeUdpPort();
    // listenerPort comes last with no value, so each post appends its own port: first 99999, then
    // the free port.
    String form = "enabled=true&communityString=gw45&contact=ops45@example.test&v1Enabled=true&v2cEnabled=true"
        + "&maxTransferSize=1400&authType=SHA&encType=AES&trapDestinations=&listenerPort=";

    // The current port is kept so the assertion after the refused post can show the refusal left
    // it unchanged.
    int before = SNMPManager.getInstance().getSNMPPolicy().getListenerPort();
    // 99999 is above the highest port, 65535, so the page shows its invalid-port message instead
    // of saving.
    page = shell.post("/saveSnmp.do", form + "99999");
    assertTrue(page, page.contains("Snmp invalid port: 99999"));
    assertEquals(before, SNMPManager.getInstance().getSNMPPolicy().getListenerPort());

    page = shell.post("/saveSnmp.do", form + port);
    assertTrue(page, page.contains("The SNMP settings were saved."));
    assertEquals("gw45", SNMPManager.getInstance().getSNMPPolicy().getCommunityString());

    // Binding to port 0 on the loopback address gives the client an ephemeral local port to send
    // from and receive on.
    Snmp client = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")));
    try {
      client.listen();
      // The community string gw45 must match the one just saved, and the version is v2c, which the
      // form enabled.
      CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + port), new OctetString("gw45"));
      target.setVersion(SnmpConstants.version2c);
      target.setTimeout(2000);
      target.setRetries(1);
      PDU pdu = new PDU();
      // This is the standard MIB-II sysContact.0 object, so the answer should be the contact value
      // posted in the form.
      pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.1.4.0")));
      pdu.setType(PDU.GET);
      // send waits for an answer up to the 2000 ms timeout with one retry; if none comes,
      // getResponse is null, which the next assertion reports.
      PDU answer = client.send(pdu, target).getResponse();
      assertNotNull("no answer from the agent", answer);
      assertEquals("ops45@example.test", answer.get(0).getVariable().toString());
    } finally {
      client.close();
    }
  }

  @Test
  public void jmxRemoteEnabledOnThePageLetsAClientReadAnMBean() throws Exception {
    assertTrue(shell.get("/showJmxRemote.do").contains("saveJmxRemote.do"));
    int port = WebAdminTestShell.freePort();
    int secondary = WebAdminTestShell.freePort();

    // Port 70000 is outside 1–65535, so the page refuses it and the JMX remote policy stays
    // disabled.
    String page = shell.post("/saveJmxRemote.do", "enabled=true&useBasicAuth=true&urlSuffix=/fsjmx&port=70000&secondaryPort=" + secondary);
    assertTrue(page, page.contains("Jmxremote port: 70000"));
    assertFalse(JmxRemoteManager.getInstance().getJmxRemotePolicy().isEnabled());

    page = shell.post("/saveJmxRemote.do", "enabled=true&useBasicAuth=true&urlSuffix=/fsjmx&port=" + port + "&secondaryPort=" + secondary);
    assertTrue(page, page.contains("The JMX remote settings were saved."));

    // The URL is built from the same port, secondary port and suffix posted on the page, so a
    // successful connect shows all three were stored as sent.
    JMXServiceURL url = new JMXServiceURL(JmxUtils.buildJmxUrl(Integer.toString(port), Integer.toString(secondary), "/fsjmx"));
    try (JMXConnector connector = JMXConnectorFactory.connect(url,
        Collections.singletonMap(JMXConnector.CREDENTIALS, new String[] { "admin", WebAdminTestShell.PASSWORD }))) {
      ObjectName general = new ObjectName(JmxUtils.productName + ":name=GeneralData");
      // The expected value falls back to 1.0.0 when the system property is unset.
      assertEquals(System.getProperty("com.ralreza.version", "1.0.0"),
          connector.getMBeanServerConnection().getAttribute(general, "Product version"));
    }
  }

  @Test
  public void restApiEnabledOnThePageAnswersWithBasicAuthAndThePortalApiIsSavedWithItsListener() throws Exception {
    HttpListenerPolicy listener = new HttpListenerPolicy();
    listener.setReferenceName("api45");
    listener.setDisplayName("api45");
    listener.setListenerIp("127.0.0.1");
    listener.setListenerPort(WebAdminTestShell.freePort());
    listener.setEnabled(true);
    // The listener is registered before the page is shown, because the assertion below expects its
    // name api45 among the page's choices.
    CommunicationManager.getInstance().addHttpListenerPolicy(listener);
    String page = shell.get("/showRestApi.do");
    assertTrue(page, page.contains("saveRestApi.do") && page.contains("api45"));

    // Enabling the REST API on listener api45 is what makes that listener answer the management
    // API path used next.
    page = shell.post("/saveRestApi.do", "enabled=true&listenerPolicy=api45&domainPolicy=Default");
    assertTrue(page, page.contains("The API settings were saved."));
    assertTrue(RestApiManager.getInstance().getDefaultPolicy().isEnabled());

    // The path joins the V_1_0 prefix, the httpListenerPolicies collection and the listener's own
    // name, so the call reads back the policy created above.
    HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + listener.getListenerPort()
        + ManagementApiVersion.V_1_0.getPath() + "/policies/httpListenerPolicies/api45").openConnection();
    con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
        .encodeToString(("admin:" + WebAdminTestShell.PASSWORD).getBytes(StandardCharsets.UTF_8)));
    assertEquals(200, con.getResponseCode());
    // The JSON body carries the listener's port, which confirms the answer describes api45.
    assertTrue(WebAdminTestShell.read(con).contains("\"port\":" + listener.getListenerPort()));

    assertTrue(shell.get("/showPortalApi.do").contains("savePortalApi.do"));
    // The portal API is saved on the same listener, and the database policy name db45 is stored as
    // given.
    page = shell.post("/savePortalApi.do", "listenerPolicy=api45&domainPolicy=Default&databasePolicyName=db45");
    assertTrue(page, page.contains("The API settings were saved."));
    assertEquals("api45", PortalApiManager.getInstance().getDefaultPolicy().getListenerPolicy());
    assertEquals("db45", PortalApiManager.getInstance().getDefaultPolicy().getDatabasePolicyName());
  }

  @Test
  public void patternPolicyMadeOnItsPageIsOfferedAndAppliedInTheLoggingSettings() throws Exception {
    assertTrue(shell.get("/newFilterPolicy.do").contains("saveFilterPolicy.do"));
    // The mode is the second entry of getModeStrings, URL-encoded for the form body; regex comes
    // last so each post appends a different expression.
    String form = "newPolicy=true&name=mask45&deny=true&mode="
        + URLEncoder.encode(RegexFilterPolicy.getModeStrings()[1], "UTF-8") + "&replacement=secret-XXXX&regex=";

    // The unbalanced parenthesis makes the expression invalid, so the page shows the error and no
    // policy named mask45 is stored.
    String page = shell.post("/saveFilterPolicy.do", form + URLEncoder.encode("secret-([0-9]+", "UTF-8"));
    assertTrue(page, page.contains("Regexfilter policy invalid regex: secret-([0-9]+"));
    assertEquals(null, FilterManager.getInstance().getRegexFilterPolicy("mask45"));

    shell.post("/saveFilterPolicy.do", form + URLEncoder.encode("secret-[0-9]+", "UTF-8"));
    // The replacement is looked up by the expression it belongs to, so a wrong key would give no
    // match here.
    assertEquals("secret-XXXX", FilterManager.getInstance().getRegexFilterPolicy("mask45").getRegexReplacement("secret-[0-9]+"));
    assertTrue(shell.get("/showFilterPolicyList.do").contains("showFilterPolicy.do?name=mask45"));
    assertTrue(shell.get("/showFilterPolicy.do?name=mask45").contains("secret-XXXX"));

    page = shell.get("/showLogConfig.do");
    assertTrue(page, page.contains("mask45"));
    page = shell.post("/saveLogConfig.do", "keyPair=&auditLogLifespan=30&auditLogLevel=INFO&systemLogLifespan=30"
        + "&systemLogLevel=INFO&accessLogLifespan=30&accessLogLevel=INFO&aiLogLifespan=30&globalLogLevel=INFO"
        + "&compressionMode=2&downloadFormat=1&logFileSize=20&displayMaxLength=600&httpCodes="
        + "&obfuscateLogs=true&obfuscatePatternMatch=mask45");
    assertTrue(page, page.contains("The logging settings were saved."));

    // The argument secret-4512 matches secret-[0-9]+, so the line read back from the system log
    // must show secret-XXXX and never the digits.
    LoggingManager.getInstance().getSystemLogger().warning("XS_ERROR_READING_LOG_LEVEL", "secret-4512");
    page = shell.get("/showLog.do?fileName=" + LoggingManager.getCurrentLogFileName(LogType.SYSTEM) + "&local=true&search=secret-");
    assertTrue(page, page.contains("secret-XXXX"));
    assertFalse(page, page.contains("secret-4512"));

    // edited: the stored policy's expressions are replaced by the page's rows
    shell.post("/saveFilterPolicy.do", "oldName=mask45&deny=true&mode=" + URLEncoder.encode(RegexFilterPolicy.getModeStrings()[1], "UTF-8")
        + "&regex=token-[a-z]%2B&replacement=token-ZZ&regex=&replacement=");
    // The empty second regex row is dropped, so the ordered array holds only the first row's
    // expression; %2B in the post decodes to the + in token-[a-z]+.
    RegexFilterPolicy edited = FilterManager.getInstance().getRegexFilterPolicy("mask45");
    assertEquals(java.util.Arrays.asList("token-[a-z]+"), java.util.Arrays.asList(edited.getOrderedRegexArray()));
    assertEquals("token-ZZ", edited.getRegexReplacement("token-[a-z]+"));
  }
}

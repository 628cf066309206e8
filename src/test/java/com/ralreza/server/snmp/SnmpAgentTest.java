/*
 * Sets up a base directory, the licence manager, an SNMPv3 user in the SNMPMonitor group, and the
 * SNMP policy. The policy points the agent at a loopback port, sets a community, and sends traps
 * to a receiver the test opens. The shared snmp4j client sends v1 and v2c gets through get and
 * puts every PDU that reaches its trap port into traps. getV3 builds a separate v3 engine for each
 * call. The tests check community gets, v3 authentication with privacy, the wrong-password report,
 * silence for an unknown community, delivery of the link-down trap, and NetworkInterface's text
 * parser. stop disables the policy and closes the client.
 */
package com.ralreza.server.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.ScopedPDU;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.XmlServer;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.server.security.access.UserPolicy;

/**
 * The SNMP agent of the local SNMP policy answers gets from a manager (snmp4j in the test) with
 * the policy's community on a loopback port, and sends its traps to the receiver the test opens.
 */
public class SnmpAgentTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  /**
   * These are the instance OIDs, with the trailing .0, of sysDescr and sysContact in the system
   * group.
   */
  private static final OID SYS_DESCR = new OID("1.3.6.1.2.1.1.1.0");
  private static final OID SYS_CONTACT = new OID("1.3.6.1.2.1.1.4.0");

  private static int agentPort;
  private static Snmp client;
  /**
   * The command responder fills this queue on the client's thread. It is static, so PDUs from
   * every test build up and the trap test skips any it does not want.
   */
  private static final BlockingQueue<PDU> traps = new LinkedBlockingQueue<>();

  @BeforeClass
  public static void start() throws Exception {
    // A base directory is set only when none exists yet, so an earlier test in the same JVM keeps
    // its own directory.
    if (XmlServer.getBaseDirectory().isEmpty()) {
      XmlServer.setBaseDirectory(folder.newFolder("gw").getAbsolutePath());
    }
    LicenseManagerFactory.getLicenseManagerInstance();

    // Both ports come from probe sockets that are closed before freePort returns, so the agent and
    // the receiver can bind them.
    agentPort = freePort();
    int trapPort = freePort();
    // The first mapping sends gets from an ephemeral port. The second, added below, listens on
    // trapPort for the agent's traps.
    client = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")));
    client.addTransportMapping(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + trapPort)));
    // Every incoming PDU is queued, not only traps, which is why trapOid is used to pick the one
    // wanted.
    client.addCommandResponder((CommandResponderEvent e) -> traps.add(e.getPDU()));
    client.listen();

    // the agent listens on the management address: point it at the loopback address
    NetworkInterfacePolicy.getNetworkInterfacePolicy().setDeviceIpWan("127.0.0.1");
    // level 2 of the start: the users the agent registers come from the AccessManager
    AccessManager access = AccessManager.getInstance();
    // The guard keeps a manager that is already finished from being advanced again.
    if (!access.isFinished()) {
      access.advance();
    }
    // an SNMPv3 user: a server user in the SNMPMonitor group
    UserPolicy user = new UserPolicy();
    user.setReferenceName("snmpwatch");
    user.setPassword("watch-pass-123");
    user.setEnabled(true);
    access.addUserPolicy(user);
    // The group is changed and written back through modifyGroupPolicy, so the new member is
    // stored.
    GroupPolicy monitors = access.getGroupPolicy("SNMPMonitor");
    monitors.addUser("snmpwatch");
    access.modifyGroupPolicy(monitors);

    SNMPManager manager = SNMPManager.getInstance();
    if (!manager.isFinished()) {
      manager.advance();
    }
    // The policy is cloned, edited and applied in one modifySNMPPolicy call.
    SNMPPolicy policy = manager.getSNMPPolicy().clone();
    policy.setSnmpV3Secure(true);
    policy.setListenerPort(agentPort);
    policy.setCommunityString("gw-community");
    policy.setContact("ops@example.test");
    // The destination uses host:port form and names the port the client is listening on.
    policy.setTrapDestinations("127.0.0.1:" + trapPort);
    policy.setEnabled(true);
    manager.modifySNMPPolicy(policy);
  }

  private static int freePort() throws Exception {
    // Binding to port 0 on the loopback address makes the OS choose a free port.
    try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      return probe.getLocalPort();
    }
  }

  @AfterClass
  public static void stop() throws Exception {
    SNMPManager manager = SNMPManager.getInstance();
    // The policy is disabled through the same clone-and-modify path that start used to enable it.
    SNMPPolicy policy = manager.getSNMPPolicy().clone();
    policy.setEnabled(false);
    manager.modifySNMPPolicy(policy);
    client.close();
  }

  private static PDU get(String community, int version, OID oid) throws Exception {
    CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + agentPort), new OctetString(community));
    target.setVersion(version);
    // With a 1500 ms timeout and no retries, an unanswered get returns after about 1.5 seconds
    // with a null response.
    target.setTimeout(1500);
    target.setRetries(0);
    PDU pdu = new PDU();
    pdu.add(new VariableBinding(oid));
    pdu.setType(PDU.GET);
    ResponseEvent response = client.send(pdu, target);
    // getResponse is null on a timeout, which wrongCommunityGetsNoAnswer relies on.
    return response.getResponse();
  }

  @Test
  public void v2cGetWithTheCommunityReadsTheSystemGroup() throws Exception {
    PDU response = get("gw-community", SnmpConstants.version2c, SYS_CONTACT);
    assertNotNull("no answer", response);
    assertEquals(PDU.noError, response.getErrorStatus());
    assertEquals("ops@example.test", response.get(0).getVariable().toString());

    // A v1 get with the same community must also be answered.
    PDU descr = get("gw-community", SnmpConstants.version1, SYS_DESCR);
    assertNotNull("no v1 answer", descr);
    // The variable's text is used as the message, so a failure shows the actual description.
    assertTrue(descr.get(0).getVariable().toString(), descr.get(0).getVariable().toString().endsWith("Agent"));
  }

  private static PDU getV3(String password) throws Exception {
    // a manager engine of its own: its default engine ID would equal the agent's on this host
    USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID(new OctetString("test-manager"))), 0);
    OctetString name = new OctetString("snmpwatch");
    // The same password gives both the SHA authentication key and the AES128 privacy key. It is
    // the one set on the server user in start.
    usm.addUser(name, new UsmUser(name, AuthSHA.ID, new OctetString(password), PrivAES128.ID, new OctetString(password)));
    MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
    dispatcher.addMessageProcessingModel(new MPv3(usm));
    Snmp v3 = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")));
    try {
      v3.listen();
      UserTarget target = new UserTarget();
      target.setAddress(new UdpAddress("127.0.0.1/" + agentPort));
      target.setVersion(SnmpConstants.version3);
      // AUTH_PRIV needs both keys, so this checks authentication and encryption together.
      target.setSecurityLevel(SecurityLevel.AUTH_PRIV);
      target.setSecurityName(name);
      target.setTimeout(1500);
      target.setRetries(0);
      ScopedPDU pdu = new ScopedPDU();
      pdu.setType(PDU.GET);
      pdu.add(new VariableBinding(SYS_CONTACT));
      return v3.send(pdu, target).getResponse();
    } finally {
      // Each call closes its own engine, so no transport stays open between the two v3 tests.
      v3.close();
    }
  }

  @Test
  public void v3UserWithAuthAndPrivacyReadsTheSystemGroup() throws Exception {
    PDU response = getV3("watch-pass-123");
    assertNotNull("no answer", response);
    // The type must be RESPONSE rather than REPORT, which shows the agent accepted the user's
    // keys.
    assertEquals(PDU.RESPONSE, response.getType());
    assertEquals("ops@example.test", response.get(0).getVariable().toString());
  }

  @Test
  public void v3WrongPasswordIsRefused() throws Exception {
    PDU response = getV3("wrong-pass-999");
    assertNotNull("no report", response);
    // usmStatsWrongDigests
    assertEquals(PDU.REPORT, response.getType());
    // The first binding must name the counter that the report refers to.
    assertEquals(new OID("1.3.6.1.6.3.15.1.1.5.0"), response.get(0).getOid());
  }

  @Test
  public void wrongCommunityGetsNoAnswer() throws Exception {
    // A null response means the request timed out: the agent sends nothing back for an unknown
    // community.
    assertNull(get("public", SnmpConstants.version2c, SYS_CONTACT));
  }

  /**
   * The method returns the value bound to snmpTrapOID, or null when the PDU has no such binding.
   */
  private static Object trapOid(PDU trap) {
    for (Object o : trap.getVariableBindings()) {
      VariableBinding vb = (VariableBinding) o;
      if (SnmpConstants.snmpTrapOID.equals(vb.getOid())) {
        return vb.getVariable();
      }
    }
    return null;
  }

  @Test
  public void linkDownTrapReachesTheReceiver() throws Exception {
    SnmpAgent.getInstance().sendLinkDownTrap();

    // One 5-second deadline covers all polls. Math.max keeps each wait at least 1 ms, and once the
    // time is up, poll returns null and assertNotNull fails.
    long deadline = System.currentTimeMillis() + 5000;
    PDU trap;
    do {
      trap = traps.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
      assertNotNull("no link-down trap", trap);
    } while (!SnmpAgent.linkDownTrapOid.equals(trapOid(trap)));
    assertEquals(PDU.TRAP, trap.getType());
  }

  @Test
  public void interfaceTableReadsDownStateIpv6AddressAndMtu() {
    // The input mixes two output formats: a "Link encap" block, then a blank line, then a "flags="
    // block, and both must be parsed.
    List<NetworkInterface> ifaces = NetworkInterface.parseInterfaces(
        "eth1      Link encap:Ethernet  HWaddr 00:11:22:33:44:55\n"
        + "          inet6 addr: fe80::211:22ff:fe33:4455/64 Scope:Link\n"
        + "          BROADCAST MULTICAST  MTU:1500  Metric:1\n"
        + "\n"
        + "eth2: flags=4163<UP,BROADCAST,RUNNING,MULTICAST>  mtu 9000\n"
        + "        inet 192.0.2.7  netmask 255.255.255.0  broadcast 192.0.2.255\n");
    assertEquals(2, ifaces.size());
    NetworkInterface down = ifaces.get(0);
    // The first block's flag line lacks UP, so the interface reads as down.
    assertFalse(down.isUp());
    assertEquals("fe80::211:22ff:fe33:4455", down.getAddresses().get(0).getAddress());
    // The prefix length is kept as the string after the slash.
    assertEquals("64", down.getAddresses().get(0).getPrefixLength());
    // The MTU is taken from the lowercase "mtu 9000" in the flags line.
    assertEquals(9000, ifaces.get(1).getMtu());
  }
}

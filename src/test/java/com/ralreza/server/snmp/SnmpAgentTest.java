package com.ralreza.server.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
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
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.XmlServer;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.security.access.AccessManager;

/**
 * The SNMP agent of the local SNMP policy answers gets from a manager (snmp4j in the test) with
 * the policy's community on a loopback port, and sends its traps to the receiver the test opens.
 */
public class SnmpAgentTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static final OID SYS_DESCR = new OID("1.3.6.1.2.1.1.1.0");
  private static final OID SYS_CONTACT = new OID("1.3.6.1.2.1.1.4.0");

  private static int agentPort;
  private static Snmp client;
  private static final BlockingQueue<PDU> traps = new LinkedBlockingQueue<>();

  @BeforeClass
  public static void start() throws Exception {
    if (XmlServer.getBaseDirectory().isEmpty()) {
      XmlServer.setBaseDirectory(folder.newFolder("gw").getAbsolutePath());
    }
    LicenseManagerFactory.getLicenseManagerInstance();

    agentPort = freePort();
    int trapPort = freePort();
    client = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")));
    client.addTransportMapping(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + trapPort)));
    client.addCommandResponder((CommandResponderEvent e) -> traps.add(e.getPDU()));
    client.listen();

    // the agent listens on the management address: point it at the loopback address
    NetworkInterfacePolicy.getNetworkInterfacePolicy().setDeviceIpWan("127.0.0.1");
    // level 2 of the start: the users the agent registers come from the AccessManager
    AccessManager access = AccessManager.getInstance();
    if (!access.isFinished()) {
      access.advance();
    }
    SNMPManager manager = SNMPManager.getInstance();
    if (!manager.isFinished()) {
      manager.advance();
    }
    SNMPPolicy policy = manager.getSNMPPolicy().clone();
    policy.setListenerPort(agentPort);
    policy.setCommunityString("gw-community");
    policy.setContact("ops@example.test");
    policy.setTrapDestinations("127.0.0.1:" + trapPort);
    policy.setEnabled(true);
    manager.modifySNMPPolicy(policy);
  }

  private static int freePort() throws Exception {
    try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      return probe.getLocalPort();
    }
  }

  @AfterClass
  public static void stop() throws Exception {
    SNMPManager manager = SNMPManager.getInstance();
    SNMPPolicy policy = manager.getSNMPPolicy().clone();
    policy.setEnabled(false);
    manager.modifySNMPPolicy(policy);
    client.close();
  }

  private static PDU get(String community, int version, OID oid) throws Exception {
    CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + agentPort), new OctetString(community));
    target.setVersion(version);
    target.setTimeout(1500);
    target.setRetries(0);
    PDU pdu = new PDU();
    pdu.add(new VariableBinding(oid));
    pdu.setType(PDU.GET);
    ResponseEvent response = client.send(pdu, target);
    return response.getResponse();
  }

  @Test
  public void v2cGetWithTheCommunityReadsTheSystemGroup() throws Exception {
    PDU response = get("gw-community", SnmpConstants.version2c, SYS_CONTACT);
    assertNotNull("no answer", response);
    assertEquals(PDU.noError, response.getErrorStatus());
    assertEquals("ops@example.test", response.get(0).getVariable().toString());

    PDU descr = get("gw-community", SnmpConstants.version1, SYS_DESCR);
    assertNotNull("no v1 answer", descr);
    assertTrue(descr.get(0).getVariable().toString(), descr.get(0).getVariable().toString().endsWith("Agent"));
  }

  @Test
  public void wrongCommunityGetsNoAnswer() throws Exception {
    assertNull(get("public", SnmpConstants.version2c, SYS_CONTACT));
  }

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

    long deadline = System.currentTimeMillis() + 5000;
    PDU trap;
    do {
      trap = traps.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
      assertNotNull("no link-down trap", trap);
    } while (!SnmpAgent.linkDownTrapOid.equals(trapOid(trap)));
    assertEquals(PDU.TRAP, trap.getType());
  }
}

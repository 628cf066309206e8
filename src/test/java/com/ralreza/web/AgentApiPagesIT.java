package com.ralreza.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.WebAdminTestShell;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.snmp.SNMPManager;

import java.net.DatagramSocket;
import java.net.InetAddress;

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

  private static WebAdminTestShell shell;

  @BeforeClass
  public static void start() throws Exception {
    shell = new WebAdminTestShell("agentapi");
    // the agents listen on the management address: point it at the loopback address
    NetworkInterfacePolicy.getNetworkInterfacePolicy().setDeviceIpWan("127.0.0.1");
  }

  @AfterClass
  public static void stop() throws Exception {
    shell.post("/saveSnmp.do", "listenerPort=161&communityString=public&maxTransferSize=1400");
    shell.stop();
  }

  private static int freeUdpPort() throws Exception {
    try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      return probe.getLocalPort();
    }
  }

  @Test
  public void snmpCommunitySavedOnThePageAnswersAGet() throws Exception {
    String page = shell.get("/showSnmp.do");
    assertTrue(page, page.contains("saveSnmp.do"));
    int port = freeUdpPort();
    String form = "enabled=true&communityString=gw45&contact=ops45@example.test&v1Enabled=true&v2cEnabled=true"
        + "&maxTransferSize=1400&authType=SHA&encType=AES&trapDestinations=&listenerPort=";

    page = shell.post("/saveSnmp.do", form + "99999");
    assertTrue(page, page.contains("Snmp invalid port: 99999"));
    assertFalse(SNMPManager.getInstance().getSNMPPolicy().isEnabled() && "gw45".equals(SNMPManager.getInstance().getSNMPPolicy().getCommunityString()));

    page = shell.post("/saveSnmp.do", form + port);
    assertTrue(page, page.contains("The SNMP settings were saved."));
    assertEquals("gw45", SNMPManager.getInstance().getSNMPPolicy().getCommunityString());

    Snmp client = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")));
    try {
      client.listen();
      CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + port), new OctetString("gw45"));
      target.setVersion(SnmpConstants.version2c);
      target.setTimeout(2000);
      target.setRetries(1);
      PDU pdu = new PDU();
      pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.1.4.0")));
      pdu.setType(PDU.GET);
      PDU answer = client.send(pdu, target).getResponse();
      assertNotNull("no answer from the agent", answer);
      assertEquals("ops45@example.test", answer.get(0).getVariable().toString());
    } finally {
      client.close();
    }
  }
}

package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** ebMS: the sending task wraps a payload in an ebXML message, the receiving task reads it back out. */
public class EbmsTasksTest {

  @BeforeClass
  public static void start() throws Exception {
    GatewayTestServer.start();
  }

  static Ebms side(boolean sender, String local, String remote) {
    Ebms ebms = new Ebms();
    ebms.setSender(sender);
    ebms.setLocalId(local);
    ebms.setRemoteId(remote);
    ebms.setCpaId("cpa-1");
    ebms.setService("urn:orders");
    ebms.setAction("Submit");
    return ebms;
  }

  @Test
  public void payloadTravelsInAnEbxmlMessage() throws Exception {
    ProcessState sending = new ProcessState();
    sending.setContentType("text/xml");
    DataFunnel funnel = TaskLists.run(TaskLists.add(side(true, "mshA", "mshB")), "<order>1</order>".getBytes(StandardCharsets.UTF_8), sending);
    String wire = new String(funnel.getBytes(), StandardCharsets.UTF_8);
    assertTrue(sending.getContentType().startsWith("multipart/related"));
    assertTrue(wire.contains("<eb:CPAId>cpa-1</eb:CPAId>") && wire.contains("<eb:Reference xlink:href=\"cid:payload\""));
    ProcessState receiving = new ProcessState();
    receiving.setContentType(sending.getContentType());
    // the message as it reaches the other side: the SOAP part with the payload part attached
    DataFunnel received = TaskLists.run(TaskLists.add(side(false, "mshB", "mshA")), funnel, receiving);
    assertEquals("<order>1</order>", new String(received.getBytes(), StandardCharsets.UTF_8));
  }
}

/*
 * Checks the WS-Addressing task in two modes through a stored task list. In ADD mode it puts a
 * header holding the action and a generated message id in front of the body. In ROUTE mode, with
 * addressing required, it rejects an envelope that has no action. TaskLists.start runs first,
 * because task lists are added and run through it.
 */
package com.ralreza.server.process.task;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.process.ProcessException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The WS-Addressing task adds the action header, and refuses a message without one when it is required. */
public class AddressingTasksTest {
  /**
   * The envelope has no Header element, so the ADD case must create one and the ROUTE case finds
   * no action.
   */
  private static final String SOAP = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
      + "<s:Body><order/></s:Body></s:Envelope>";

  @BeforeClass
  public static void start() throws Exception {
    TaskLists.start();
  }

  @Test
  public void actionIsAddedOrRequired() throws Exception {
    WSAddressing add = new WSAddressing();
    add.setMode(WSAddressing.WsaMode.ADD);
    add.setAction("urn:orders:place");
    String soap = TaskLists.run(TaskLists.add(add), SOAP, "text/xml");
    // The message id is generated per run, so only its urn:uuid: prefix is checked, plus the
    // original body after the new header.
    assertTrue(soap, soap.contains("<s:Header xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"><wsa:Action>urn:orders:place</wsa:Action>"
        + "<wsa:MessageID>urn:uuid:") && soap.contains("</s:Header><s:Body><order/></s:Body>"));

    WSAddressing route = new WSAddressing();
    route.setMode(WSAddressing.WsaMode.ROUTE);
    route.setRequireWSAddressing(true);
    try {
      TaskLists.run(TaskLists.add(route), SOAP, "text/xml");
      fail();
    } catch (ProcessException e) {
      // Only the word Action is checked, so the rest of the error text can change without failing
      // the test.
      assertTrue(e.getMessage(), e.getMessage().contains("Action"));
    }
  }
}

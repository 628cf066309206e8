/*
 * Checks two deciding tasks: an identify task lets the rest of its task list run only when an
 * XPath matches, and an IP ACL task admits or refuses a client by its host. start registers the IP
 * policy "office" once for the class, and the ACL task looks it up by that name, so the policy
 * must exist before any list runs. Each test builds a list with TaskLists.add, runs it with
 * TaskLists.run, and compares either the output text or the ProcessException message.
 */
package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.AclManager;
import com.ralreza.server.listener.IpAclPolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/** Tasks that decide: the identify task picks the documents a list runs on, the IP ACL task admits clients. */
public class DecisionTasksTest {
  @BeforeClass
  public static void start() throws Exception {
    TaskLists.start();
    AclManager.getInstance().advance();
    IpAclPolicy office = new IpAclPolicy();
    office.setReferenceName("office");
    office.setDisplayName("office");
    office.setIpRanges(new String[] { "127.0.0.0/8" });
    AclManager.getInstance().addIpAclPolicy(office);
  }

  @Test
  public void identifiedDocumentRunsTheListAndAnotherDoesNot() throws Exception {
    Identify identify = new Identify();
    // The XPath matches only an order root whose type attribute is rush; the add task that follows
    // appends an empty priority element under /order.
    identify.setXPaths(new XPath[] { new XPath("/order[@type='rush']", Collections.<String, String>emptyMap()) });
    NodeElement priority = new NodeElement();
    priority.setXpath(new XPath("/order", Collections.<String, String>emptyMap()));
    priority.setName("priority");
    priority.setNodeType(NodeType.ELEMENT);
    AddXmlNode add = new AddXmlNode();
    add.setElements(Arrays.asList(priority));
    String list = TaskLists.add(identify, add);
    // Any XML declaration on the rewritten document is stripped before comparing, so only the
    // element content is checked.
    assertEquals("<order type=\"rush\"><priority/></order>", TaskLists.run(list, "<order type=\"rush\"/>", "text/xml").replaceAll("<\\?xml[^>]*\\?>", "").trim());
    // For type post the identify task does not match, so the add task is skipped and the input
    // comes back exactly as sent.
    assertEquals("<order type=\"post\"/>", TaskLists.run(list, "<order type=\"post\"/>", "text/xml"));
  }

  @Test
  public void ipAclAdmitsTheOfficeAndRefusesOthers() throws Exception {
    IpACL acl = new IpACL();
    acl.setIpAclPolicy("office");
    String list = TaskLists.add(acl);
    ProcessState state = new ProcessState();
    state.setClientHost("127.0.0.1");
    // The client host comes from the ProcessState, not from the bytes; an admitted message passes
    // through unchanged.
    assertEquals("<order/>", new String(TaskLists.run(list, "<order/>".getBytes(StandardCharsets.UTF_8), state).getBytes(), StandardCharsets.UTF_8));
    state.setClientHost("192.0.2.7");
    try {
      TaskLists.run(list, "<order/>".getBytes(StandardCharsets.UTF_8), state);
      fail();
    } catch (ProcessException e) {
      // The expected text is built from the same bundle key with the refused host, so the test
      // follows the bundle wording.
      assertEquals(ResourceBundleWrapper.LOGGING.getString("TASK_IP_ACL_INVALID", "192.0.2.7"), e.getMessage());
    }
  }
}

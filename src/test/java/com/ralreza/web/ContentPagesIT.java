package com.ralreza.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.WebAdminTestShell;
import com.ralreza.server.process.LicensedProjects;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.NodeType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The content policy pages (XML/JSON/REST/HTML, WSDL, STS, OAuth) behind the licence check: the
 * server runs unlicensed, so projects are made after NamespaceManager's check and then driven on
 * their pages through the shipped struts-config mappings.
 */
public class ContentPagesIT {

  private static WebAdminTestShell shell;

  @BeforeClass
  public static void start() throws Exception {
    shell = new WebAdminTestShell("content");
  }

  @AfterClass
  public static void stop() throws Exception {
    shell.stop();
  }

  @Test
  public void xmlPolicyIsListedSavedAndDeletedOnItsPages() throws Exception {
    NamespaceManager nsm = NamespaceManager.getInstance();
    // the create page proposes a name; creating it unlicensed is refused by the manager's check
    assertTrue(shell.get("/newXmlPolicy.do").contains("name=\"policyName\""));
    assertTrue(shell.post("/createXmlPolicy.do", "policyName=orders&nodeType=6").contains("XML projects are not licensed"));
    assertNull(nsm.findProjectNode("orders", NodeType.FS_PROJECT_NODE));

    Integer id = nsm.getProjectOf(LicensedProjects.createProject("orders", NodeType.FS_PROJECT_NODE)).getId();
    assertTrue(shell.get("/showXmlPolicyList.do").contains(">orders</a>"));
    assertFalse(shell.get("/showJsonPolicyList.do").contains(">orders</a>"));

    String page = shell.post("/saveXmlPolicySettings.do", "xmlPolicyID=" + id
        + "&nodeType=6&policyName=orders2&description=The+orders&sessionCookies=true&sessionCookieName=S&sessionTimeout=30&sessionIdleTimeout=60");
    assertTrue(page, page.contains("The idle timeout must not exceed the session timeout"));
    assertNull(nsm.findProjectNode("orders2", NodeType.FS_PROJECT_NODE));
    shell.post("/saveXmlPolicySettings.do", "xmlPolicyID=" + id + "&nodeType=6&policyName=orders2&description=The+orders");
    FSProjectNode saved = nsm.findProjectNode("orders2", NodeType.FS_PROJECT_NODE);
    assertEquals("The orders", saved.getDescription());
    assertTrue(shell.get("/showXmlPolicy.do?xmlPolicyID=" + id + "&nodeType=6").contains("orders2"));

    shell.post("/deleteXmlPolicy.do", "selected=" + id + "&nodeType=6");
    assertNull(nsm.findProjectNode("orders2", NodeType.FS_PROJECT_NODE));
  }
}

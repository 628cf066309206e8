/*
 * Integration tests that drive the admin web pages over HTTP through one shared WebAdminTestShell
 * and check each outcome twice: in the returned page text and in the NamespaceManager singleton,
 * which the pages change in the same process. The server runs unlicensed, so a test first shows a
 * page refusing to create a project. It then makes the project directly through LicensedProjects
 * or LicensedLibraries and uses the pages to list, save, add ports to, upgrade and delete it.
 * Every test uses project names of its own in the shared namespace. The multipart helper at the
 * end posts WSDL files the way a browser upload would.
 */
package com.ralreza.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.WebAdminTestShell;
import com.ralreza.server.process.LicensedLibraries;
import com.ralreza.server.process.LicensedProjects;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.server.process.wsdl.WsdlInfo;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The content policy pages (XML/JSON/REST/HTML, WSDL, STS, OAuth) behind the licence check: the
 * server runs unlicensed, so projects are made after NamespaceManager's check and then driven on
 * their pages through the shipped struts-config mappings.
 */
public class ContentPagesIT {

  /**
   * Started once before any test and stopped after all of them, so every test talks to the same
   * server and the same namespace.
   */
  private static WebAdminTestShell shell;

  @BeforeClass
  public static void start() throws Exception {
    shell = new WebAdminTestShell("content");
  }

  @AfterClass
  public static void stop() throws Exception {
    // Projects the tests leave behind are not removed here; only the server is stopped.
    shell.stop();
  }

  @Test
  public void xmlPolicyIsListedSavedAndDeletedOnItsPages() throws Exception {
    // The same singleton the pages work on, so findProjectNode shows at once what a page stored or
    // refused.
    NamespaceManager nsm = NamespaceManager.getInstance();
    // the create page proposes a name; creating it unlicensed is refused by the manager's check
    assertTrue(shell.get("/newXmlPolicy.do").contains("name=\"policyName\""));
    // The post returns the reply page as text, and the refusal appears on it. The next line shows
    // that nothing was stored.
    assertTrue(shell.post("/createXmlPolicy.do", "policyName=orders&nodeType=6").contains("XML projects are not licensed"));
    assertNull(nsm.findProjectNode("orders", NodeType.FS_PROJECT_NODE));

    // createProject returns the project's first port, not the project. getProjectOf gives the
    // project whose id the policy pages take as xmlPolicyID.
    FSVirtualDirectoryNode firstPort = LicensedProjects.createProject("orders", NodeType.FS_PROJECT_NODE);
    Integer id = nsm.getProjectOf(firstPort).getId();
    assertTrue(shell.get("/showXmlPolicyList.do").contains(">orders</a>"));
    // The JSON list leaves the XML project out, so each list page shows only its own type.
    assertFalse(shell.get("/showJsonPolicyList.do").contains(">orders</a>"));

    // sessionIdleTimeout 60 is more than sessionTimeout 30, so the save is refused. The rename to
    // orders2 in the same form is not applied either, as the next assert shows.
    String page = shell.post("/saveXmlPolicySettings.do", "xmlPolicyID=" + id
        + "&nodeType=6&policyName=orders2&description=The+orders&sessionCookies=true&sessionCookieName=S&sessionTimeout=30&sessionIdleTimeout=60");
    assertTrue(page, page.contains("The idle timeout must not exceed the session timeout"));
    assertNull(nsm.findProjectNode("orders2", NodeType.FS_PROJECT_NODE));
    // With no session fields sent, the save passes, and both the new name and the description are
    // stored.
    shell.post("/saveXmlPolicySettings.do", "xmlPolicyID=" + id + "&nodeType=6&policyName=orders2&description=The+orders");
    FSProjectNode saved = nsm.findProjectNode("orders2", NodeType.FS_PROJECT_NODE);
    assertEquals("The orders", saved.getDescription());
    assertTrue(shell.get("/showXmlPolicy.do?xmlPolicyID=" + id + "&nodeType=6").contains("orders2"));
    // The request side names the task list ordersIn. The response side is NONE with an empty
    // process name.
    shell.post("/saveXmlTaskLists.do", "xmlPolicyID=" + id + "&requestProcessType=TASK_LIST&requestProcess=ordersIn&responseProcessType=NONE&responseProcess=");
    assertEquals("ordersIn", nsm.findProjectNode("orders2", NodeType.FS_PROJECT_NODE).getRequestProcessName());

    // a second port: its name must differ from the first one's
    shell.post("/newXmlPolicyPort.do", "xmlPolicyID=" + id + "&nodeType=6");
    // Picks the port that is not the first one. If there were several others, the last one listed
    // would win.
    Integer portId = null;
    for (PortInfo port : nsm.getWsdlArray(id)) {
      if (!port.getNodeId().equals(firstPort.getId())) {
        portId = port.getNodeId();
      }
    }
    // nodeType goes in the query string and the form fields go in the body.
    String port = "/saveXmlPort.do?nodeType=6";
    String fields = "id=" + portId + "&requestProcessType=NONE&responseProcessType=NONE&virtualPath=/orders&portName=";
    // Only spaces in the first port's display name are encoded, as '+'. Reusing that name on the
    // second port gets the duplicate-name message.
    assertTrue(shell.post(port, fields + firstPort.getDisplayName().replace(' ', '+')).contains("This name is already in use."));
    // The refused save neither adds nor drops a port.
    assertEquals(2, nsm.getWsdlArray(id).length);

    shell.post("/deleteXmlPolicy.do", "selected=" + id + "&nodeType=6");
    assertNull(nsm.findProjectNode("orders2", NodeType.FS_PROJECT_NODE));
    // the task lists of a policy that is gone: reported on the page
    page = shell.post("/saveXmlTaskLists.do", "xmlPolicyID=" + id + "&requestProcessType=TASK_LIST&requestProcess=ordersIn&responseProcessType=NONE&responseProcess=");
    assertTrue(page, page.contains("does not exist."));
  }

  @Test
  public void anXmlPortIsSavedAsItsPageRenders() throws Exception {
    FSVirtualDirectoryNode port = LicensedProjects.createProject("rendered", NodeType.FS_PROJECT_NODE);
    // Port 0 lets the system pick a free port. Every path answers 200 with the XML body <answer/>,
    // so the test can see when a request went through the saved port.
    com.sun.net.httpserver.HttpServer backend = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    backend.createContext("/", exchange -> {
      byte[] body = "<answer/>".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "text/xml");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    backend.start();
    com.ralreza.server.listener.CommunicationManager cm = com.ralreza.server.listener.CommunicationManager.getInstance();
    // The remote policy points at the backend's real port, read back from its bound address.
    cm.createRemotePolicy("renderedRemote", "http:/", "127.0.0.1", Integer.toString(backend.getAddress().getPort()));
    com.ralreza.server.listener.http.HttpListenerPolicy listener = new com.ralreza.server.listener.http.HttpListenerPolicy();
    listener.setReferenceName("renderedListener");
    listener.setDisplayName("renderedListener");
    listener.setListenerIp("127.0.0.1");
    // The listener gets a free port of its own and is enabled, so it can take the request sent at
    // the end.
    listener.setListenerPort(WebAdminTestShell.freePort());
    listener.setEnabled(true);
    cm.addHttpListenerPolicy(listener);
    String page = shell.get("/showXmlPort.do?id=" + port.getId() + "&nodeType=6");
    // The port page offers both new policies by name before the form is built from it.
    assertTrue(page, page.contains("renderedRemote") && page.contains("renderedListener"));
    // as a user does: listener and remote chosen, path and description typed, the rest as rendered
    StringBuilder form = new StringBuilder("description=Saved+as+rendered&listenerPolicy=renderedListener&remotePolicy=renderedRemote"
        + "&virtualPath=/rendered&enabled=true");
    // Three alternatives, told apart by which group matched: text or hidden inputs (name in group
    // 1, value in group 2), checked checkboxes (name in group 3), and selects (name in group 4,
    // options in group 5). Unchecked checkboxes match nothing and so are not sent, as with a
    // browser.
    Matcher field = Pattern.compile("<input type=\"(?:text|hidden)\" name=\"(\\w+)\" value=\"([^\"]*)\""
        + "|<input type=\"checkbox\" name=\"(\\w+)\" value=\"true\" checked|<select name=\"(\\w+)\">(.*?)</select>").matcher(page);
    while (field.find()) {
      String name = field.group(1) != null ? field.group(1) : field.group(3) != null ? field.group(3) : field.group(4);
      // Only a select leaves value null here, and its value is then chosen from its options.
      String value = field.group(1) != null ? field.group(2) : field.group(3) != null ? "true" : null;
      if (value == null) {
        Matcher option = Pattern.compile("<option (?:value=\"([^\"]*)\")? ?(selected)?>([^<]*)<").matcher(field.group(5));
        while (option.find()) {
          // The first option is taken at first, and a later option marked selected replaces it.
          // For example, options a, b selected, c give a, then b, and c keeps b. An option with no
          // value attribute supplies its text instead.
          value = value == null || option.group(2) != null ? (option.group(1) != null ? option.group(1) : option.group(3)) : value;
        }
      }
      // The typed values come first in the body, and rendered fields of the same names follow
      // them.
      form.append('&').append(name).append('=').append(java.net.URLEncoder.encode(value, "UTF-8"));
    }
    String saved = shell.post("/saveXmlPort.do", form.toString());
    // Either marker on the reply means the save was refused, so the page text is shown as the
    // failure message.
    assertFalse(saved, saved.contains("inputErrorMessage") || saved.contains("errorsPresent"));
    FSVirtualDirectoryNode stored = (FSVirtualDirectoryNode) NamespaceManager.getInstance().getNodeById(port.getId());
    assertEquals("Saved as rendered", stored.getDescription());
    // Posts to the listener at the saved path. The reply must be the backend's body unchanged,
    // which shows the port was saved with the chosen listener and remote.
    HttpURLConnection c = (HttpURLConnection) new java.net.URL("http://127.0.0.1:" + listener.getListenerPort() + "/rendered").openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "text/xml");
    try (OutputStream out = c.getOutputStream()) {
      out.write("<order/>".getBytes(StandardCharsets.UTF_8));
    }
    assertEquals("<answer/>", WebAdminTestShell.read(c));
    // Stops the backend with no delay. This is reached only when every assert above passed.
    backend.stop(0);
  }

  @Test
  public void stsAndOAuthPoliciesAreListedAndTheirLoggingSavedOnTheirPages() throws Exception {
    NamespaceManager nsm = NamespaceManager.getInstance();
    // Each pair holds the page-name prefix and the node type, so one loop covers both kinds. For
    // example, "Sts" gives /showStsPolicyList.do and the project issuerSts.
    for (Object[] type : new Object[][] {{"Sts", NodeType.FS_STS_PROJECT_NODE}, {"OAuth", NodeType.OAUTH_PROJECT_NODE}}) {
      String name = "issuer" + type[0];
      Integer id = nsm.getProjectOf(LicensedProjects.createProject(name, (NodeType) type[1])).getId();
      assertTrue(shell.get("/show" + type[0] + "PolicyList.do").contains(">" + name + "</a>"));

      // an HTTP code that is no code is refused on the page; the level is stored
      String page = shell.post("/save" + type[0] + "Logging.do", "policyID=" + id + "&overrideLogSettings=true&logLevel=FINE&httpCodes=404,abc");
      assertTrue(page, page.contains("inputErrorMessage"));
      // Despite the error on the page, the override flag and the FINE level are stored, as these
      // asserts require.
      FSProjectNode stored = (FSProjectNode) nsm.getNodeById(id);
      assertTrue(stored.isOverrideLogSettings());
      assertEquals("FINE", stored.getPolicyLogConfig().getPolicyLogLevel());
    }
  }

  @Test
  public void stsAndOAuthPortsAreAddedAndSavedOnTheirPages() throws Exception {
    NamespaceManager nsm = NamespaceManager.getInstance();
    // The third element is the name the port page uses for the policy id, and it is spelled
    // differently for the two kinds.
    for (Object[] type : new Object[][] {{"Sts", NodeType.FS_STS_PROJECT_NODE, "stsPolicyID"}, {"OAuth", NodeType.OAUTH_PROJECT_NODE, "oauthPolicyId"}}) {
      FSVirtualDirectoryNode first = LicensedProjects.createProject("ported" + type[0], (NodeType) type[1]);
      Integer id = nsm.getProjectOf(first).getId();
      String page = shell.post("/new" + type[0] + "PolicyPort.do", type[2] + "=" + id);
      // Adding a port returns its edit form, which has a portName field.
      assertTrue(page, page.contains("name=\"portName\""));
      Integer portId = null;
      // As in the XML test, the new port is the one whose id differs from the first port's.
      for (PortInfo port : nsm.getWsdlArray(id)) {
        if (!port.getNodeId().equals(first.getId())) {
          portId = port.getNodeId();
        }
      }
      // the second port may not take the first one's name; a free name is stored
      String fields = "id=" + portId + "&virtualPath=/ported" + type[0] + "&portName=";
      assertTrue(shell.post("/save" + type[0] + "Port.do", fields + first.getDisplayName().replace(' ', '+')).contains("This name is already in use."));
      shell.post("/save" + type[0] + "Port.do", fields + "second");
      // The free name is stored on the new port node itself.
      assertEquals("second", nsm.getNodeById(portId).getDisplayName());
    }
  }

  /**
   * An rpc-style SOAP WSDL with one service, one port and two operations that share the same
   * request and response messages. The import tests count on these names: OrdersService,
   * OrdersPort, OrdersSoap, Orders and urn:orders.
   */
  static final String WSDL = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
      + " xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:tns='urn:orders' targetNamespace='urn:orders' name='Orders'>"
      + "<message name='OrderRequest'><part name='id' type='xsd:string'/></message>"
      + "<message name='OrderResponse'><part name='status' type='xsd:string'/></message>"
      + "<portType name='Orders'>"
      + "<operation name='getOrder'><input message='tns:OrderRequest'/><output message='tns:OrderResponse'/></operation>"
      + "<operation name='cancelOrder'><input message='tns:OrderRequest'/><output message='tns:OrderResponse'/></operation>"
      + "</portType>"
      + "<binding name='OrdersSoap' type='tns:Orders'><soap:binding style='rpc' transport='http://schemas.xmlsoap.org/soap/http'/>"
      + "<operation name='getOrder'><soap:operation soapAction='getOrder'/><input><soap:body use='literal' namespace='urn:orders'/></input>"
      + "<output><soap:body use='literal' namespace='urn:orders'/></output></operation>"
      + "<operation name='cancelOrder'><soap:operation soapAction='cancelOrder'/><input><soap:body use='literal' namespace='urn:orders'/></input>"
      + "<output><soap:body use='literal' namespace='urn:orders'/></output></operation>"
      + "</binding>"
      + "<service name='OrdersService'><port name='OrdersPort' binding='tns:OrdersSoap'><soap:address location='http://backend.example.com/orders'/></port></service>"
      + "</definitions>";

  @Test
  public void wsdlFileImportedOnThePageGivesItsOperations() throws Exception {
    NamespaceManager nsm = NamespaceManager.getInstance();
    shell.get("/newWsdlPolicy.do");
    // a new policy from the file: unlicensed, the project the import makes is refused
    String page = upload("/importWsdlPolicy.do", "policyName=ordersWsdl&wsdlSource=file", "orders.wsdl", WSDL);
    // The expected message comes from the same LOGGING bundle the server uses, formatted with the
    // policy name, so the assert does not depend on its wording.
    assertTrue(page, page.contains(ResourceBundleWrapper.LOGGING.getString("WI_CREATE_PROJECT_FAILED", new Object[] {"ordersWsdl"})));
    assertNull(nsm.findProjectNode("ordersWsdl", NodeType.FS_WSDL_PROJECT_NODE));

    // behind the check: the project and its service folder as the import makes them, then the file through the page
    Integer id = nsm.getProjectOf(LicensedProjects.createProject("ordersWsdl", NodeType.FS_WSDL_PROJECT_NODE)).getId();
    // createNode is called directly here, not through a page, so the admin's session is made
    // current first. Its id is the cookie text after the '='.
    AccessManager.getInstance().switchSession(shell.adminCookie.substring(shell.adminCookie.indexOf('=') + 1), false);
    nsm.createNode(ResourceBundleWrapper.LOGGING.getString("WI_SERVICE_FOLDER_NAME"), NodeType.FS_FOLDER_NODE, id);
    // The upgrade page is opened first, as a user would, before the file is posted with
    // upgrade=true and the policy id.
    shell.get("/upgradeWsdlPolicy.do?wsdlPolicyID=" + id + "&policyName=ordersWsdl");
    page = upload("/importWsdlPolicy.do", "policyName=ordersWsdl&wsdlSource=file&upgrade=true&wsdlPolicyID=" + id, "orders.wsdl", WSDL);
    // The reply after the upgrade lists both operations read from the file.
    assertTrue(page, page.contains("class=\"operation\">getOrder</span>") && page.contains("class=\"operation\">cancelOrder</span>"));
    // A TreeSet sorts the port/operation pairs, so the string compare does not depend on the order
    // the manager returns them in.
    Set<String> stored = new TreeSet<>();
    for (PortInfo port : nsm.getWsdlArray(id)) {
      for (FSOperationNode operation : nsm.getOperations(port.getNodeId())) {
        stored.add(port.getPortName() + "/" + operation.getDisplayName());
      }
    }
    assertEquals("[OrdersPort/cancelOrder, OrdersPort/getOrder]", stored.toString());
    assertTrue(shell.get("/showWsdlPolicyList.do").contains("getOrder"));
    // All four process types are NONE, so only the description and the body-validation flag
    // change.
    shell.post("/saveWsdlPolicy.do", "wsdlPolicyID=" + id + "&policyName=ordersWsdl&description=Orders+service&validateBody=true"
        + "&requestProcessType=NONE&responseProcessType=NONE&postRequestProcessType=NONE&postResponseProcessType=NONE");
    FSWsdlProjectNode saved = (FSWsdlProjectNode) nsm.getNodeById(id);
    assertEquals("Orders service", saved.getDescription());
    assertTrue(saved.isBodyValidation());

    // its port on the port page: a bad alternate port is refused, a new virtual path is stored
    Integer portId = null;
    // Finds the port by the name it got from the WSDL, since its node id is not known beforehand.
    for (PortInfo info : nsm.getWsdlArray(id)) {
      if ("OrdersPort".equals(info.getPortName())) {
        portId = info.getNodeId();
      }
    }
    assertTrue(shell.get("/showWsdlPolicy.do?wsdlPolicyID=" + id).contains("showWsdlPort.do?id=" + portId));
    assertTrue(shell.get("/showWsdlPort.do?id=" + portId).contains("OrdersPort"));
    String port = "id=" + portId + "&wsdlPolicyID=" + id + "&useListenerAuth=true&virtualPath=/ordersSoap";
    // abc is not a port number, so the save is refused, and the next line shows the virtual path
    // was not changed either.
    page = shell.post("/saveWsdlPort.do", port + "&altPort=abc");
    assertTrue(page, page.contains("Invalid alternate port: abc"));
    assertFalse("/ordersSoap".equals(((FSVirtualDirectoryNode) nsm.getNodeById(portId)).getPath()));
    // A valid save returns the policy page, which lists the operations again.
    assertTrue(shell.post("/saveWsdlPort.do", port).contains("class=\"operation\">getOrder</span>"));
    assertEquals("/ordersSoap", ((FSVirtualDirectoryNode) nsm.getNodeById(portId)).getPath());

    // one of its operations on the operation page: the access control list chosen there is stored
    Integer operationId = nsm.getOperations(portId).get(0).getId();
    // The operation page names its service and port as "OrdersService / OrdersPort".
    assertTrue(shell.get("/showWsdlOperation.do?operationID=" + operationId).contains("OrdersService / OrdersPort"));
    shell.post("/saveWsdlOperation.do", "operationID=" + operationId + "&acl=ordersAcl");
    assertEquals("ordersAcl", ((FSOperationNode) nsm.getNodeById(operationId)).getAclPolicyName());

    // a WSDL library made on its page: unlicensed, the manager refuses it with the check's message
    shell.get("/newWsdlAggregate.do");
    page = shell.post("/saveWsdlAggregate.do", "newPolicy=true&aggregateDisplayName=ordersLibrary&description=d");
    // Without a licence the library is refused with the check's message and never reaches the
    // list.
    assertTrue(page, page.contains("WSDL projects are not licensed"));
    assertFalse(shell.get("/showWsdlAggregateList.do").contains("ordersLibrary"));
  }

  @Test
  public void wsdlLibraryTakesAWsdlFileOnItsPagesAndGivesItBack() throws Exception {
    NamespaceManager nsm = NamespaceManager.getInstance();
    Integer id = LicensedLibraries.createLibrary("billingLibrary").getId();
    assertTrue(shell.get("/showWsdlAggregateList.do").contains(">billingLibrary</a>"));
    assertTrue(shell.get("/newWsdlAggregateWsdl.do?id=" + id).contains("name=\"wsdlName\""));

    // a WSDL without a name is refused on the page; a named one is stored in the library
    String page = upload("/importWsdlAggregateWsdl.do", "id=" + id + "&wsdlName=&wsdlSource=file", "orders.wsdl", WSDL);
    // An empty wsdlName is refused with the bundle's empty-name message.
    assertTrue(page, page.contains(ResourceBundleWrapper.LOGGING.getString("WI_EMPTY_POLICY_NAME")));
    page = upload("/importWsdlAggregateWsdl.do", "id=" + id + "&wsdlName=ordersApi&wsdlDescription=Orders&wsdlSource=file", "orders.wsdl", WSDL);
    // After a good import the reply carries the stored WSDL's name in a link.
    assertTrue(page, page.contains("wsdlName=ordersApi"));
    WsdlInfo[] stored = nsm.getAggregateWsdls(id);
    assertEquals(1, stored.length);
    assertEquals("ordersApi", stored[0].getName());
    assertTrue(shell.get("/showWsdlAggregateWsdlDetails.do?aggregateId=" + id + "&wsdlName=ordersApi").contains("orders.wsdl"));
    // documentIndex 0 is the first document stored for the WSDL, and its text shows the
    // operations.
    assertTrue(shell.get("/showWsdlAggregateWsdlDocument.do?aggregateId=" + id + "&wsdlName=ordersApi&documentIndex=0").contains("cancelOrder"));

    // a WSDL policy from the library: its operations are offered, choosing none is refused, a chosen one leads
    // to the new policy's names; unlicensed, the manager refuses the project
    shell.get("/newWsdlPolicy.do");
    page = shell.post("/importWsdlPolicy.do", "policyName=fromLibrary&wsdlSource=aggregate&wsdlAggregateId=" + id);
    // Captures the numeric value of the choice labelled getOrder. That value is what the next
    // steps send as the selected operation.
    Matcher operation = Pattern.compile("value=\"(\\d+)\" */> getOrder").matcher(page);
    assertTrue(page, operation.find());
    String chosen = "policyName=fromLibrary&wsdlAggregateId=" + id;
    // Posting with no selectedOperations is refused on the page.
    assertTrue(shell.post("/aggregateWsdlPolicy.do", chosen).contains("Nothing is selected."));
    page = shell.post("/aggregateWsdlPolicy.do", chosen + "&selectedOperations=" + operation.group(1));
    // The next step is prefilled from the WSDL with the service name and the target namespace.
    assertTrue(page, page.contains("name=\"service\" value=\"OrdersService\"") && page.contains("value=\"urn:orders\""));
    // The last step sends every name from the WSDL. The project it would make is refused, since
    // the server is unlicensed.
    page = shell.post("/aggregate2WsdlPolicy.do", chosen + "&opList=" + operation.group(1)
        + "&wsdlNamespace=urn:orders&service=OrdersService&port=OrdersPort&binding=OrdersSoap&portType=Orders");
    assertTrue(page, page.contains(ResourceBundleWrapper.LOGGING.getString("WI_CREATE_PROJECT_FAILED", new Object[] {"fromLibrary"})));
    assertNull(nsm.findProjectNode("fromLibrary", NodeType.FS_WSDL_PROJECT_NODE));

    // the library's WSDL upgraded from another file keeps its name
    assertTrue(shell.get("/upgradeWsdlAggregateWsdl.do?id=" + id + "&wsdlName=ordersApi").contains("name=\"upgrade\" value=\"true\""));
    upload("/importWsdlAggregateWsdl.do", "id=" + id + "&wsdlName=ordersApi&upgrade=true&wsdlSource=file", "orders2.wsdl", WSDL);
    // Still one WSDL, now from orders2.wsdl, so the upgrade replaced the document under the same
    // name.
    assertEquals(1, nsm.getAggregateWsdls(id).length);
    assertTrue(shell.get("/showWsdlAggregateWsdlDetails.do?aggregateId=" + id + "&wsdlName=ordersApi").contains("orders2.wsdl"));

    shell.post("/saveWsdlAggregate.do", "id=" + id + "&aggregateDisplayName=billingLibrary&description=Billing+services");
    assertEquals("Billing services", nsm.getNodeById(id).getDescription());
    // Removing the only selected WSDL leaves the library empty.
    shell.post("/removeWsdlAggregateWsdls.do", "id=" + id + "&selected=ordersApi");
    assertEquals(0, nsm.getAggregateWsdls(id).length);
  }

  /**
   * Builds a multipart/form-data body by hand: one part per form field and then the file part
   * named "file". The fields string is split on '&' and then on the first '=' only, so a value may
   * itself hold '='. "wsdlName=" gives the name wsdlName with an empty value. Values are sent as
   * given, with no URL decoding.
   */
  private static String upload(String path, String fields, String fileName, String content) throws Exception {
    // The time in nanoseconds makes the boundary differ from one upload to the next, and it must
    // not occur inside the field or file text.
    String boundary = "----content" + System.nanoTime();
    StringBuilder body = new StringBuilder();
    for (String field : fields.split("&")) {
      String[] kv = field.split("=", 2);
      body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(kv[0]).append("\"\r\n\r\n").append(kv[1]).append("\r\n");
    }
    // The file part ends with the closing boundary, which carries a trailing "--".
    body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(fileName)
        .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").append(content).append("\r\n--").append(boundary).append("--\r\n");
    // The connection comes back from the shell with the admin cookie. The method, the output flag
    // and the content type are set here, before getOutputStream connects, because they cannot be
    // changed after that.
    HttpURLConnection c = shell.get(path, shell.adminCookie);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    try (OutputStream out = c.getOutputStream()) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    // Returns the reply page as text, as shell.post does for the plain forms.
    return WebAdminTestShell.read(c);
  }
}

/*
 * Integration tests drive the web admin pages of one server started by WebAdminTestShell, posting
 * forms the way the browser would and then checking both the rendered page and what the managers
 * and nodes store. All tests share that server, the HTTP listener named flowListener and the
 * OpenAPI schema files written in start, so each test makes its own projects, task lists and
 * policies under names no other test uses. Projects are built directly through LicensedProjects
 * and NamespaceManager and only then opened on their pages. importedPolicy gives a bare WSDL
 * project the sample WSDL through the import pages, upload posts multipart forms for file fields,
 * and soap sends envelopes through the listener.
 */
package com.ralreza.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.WebAdminTestShell;
import com.ralreza.server.filter.FilterManager;
import com.ralreza.server.filter.RegexFilterPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.process.LicensedProjects;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.node.NodeTypes;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.server.process.task.ConvertValueHeaderFilter;
import com.ralreza.server.process.task.ConvertXmlNode;
import com.ralreza.server.process.task.Match;
import com.ralreza.server.process.task.MatchHeaderFilter;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.process.wsdl.WsdlInfo;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.wsi.BaseWsiAnalyzer;
import com.ralreza.server.wsi.WsiValidator;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The WSDL policy's message, schema tightening, task lists, WS-I, IDP rule and UDDI pages, the
 * network policy step of the new STS/OAuth/WSDL policy flows and the task editor sub-pages behind
 * the licence check: the server runs unlicensed, so projects are made after NamespaceManager's check
 * and then driven on their pages through the shipped struts-config mappings.
 */
public class WsdlFlowPagesIT {

  /**
   * Set once in start and stopped in stop; its base directory, admin cookie and get/post helpers
   * are used by every test and helper.
   */
  private static WebAdminTestShell shell;

  @BeforeClass
  public static void start() throws Exception {
    shell = new WebAdminTestShell("wsdlflow");
    HttpListenerPolicy listener = new HttpListenerPolicy();
    listener.setReferenceName("flowListener");
    listener.setDisplayName("flowListener");
    listener.setListenerIp("127.0.0.1");
    // The port is not kept in a field; the validation test reads it back from CommunicationManager
    // under the name flowListener.
    listener.setListenerPort(WebAdminTestShell.freePort());
    listener.setEnabled(true);
    CommunicationManager.getInstance().addHttpListenerPolicy(listener);
    // the OpenAPI schema the OpenAPI file of a policy is checked against (here only its top-level members)
    String openApi = "{\"type\":\"object\",\"required\":[\"openapi\",\"info\",\"paths\"]}";
    // Both the 3.0 and 2.0 schema files get the same content, so a document missing openapi, info
    // or paths fails the check whichever version is chosen, as the {"info":{}} upload in the
    // OpenAPI test does.
    FileUtils.writeStringToFile(new File(shell.baseDir, "config/schemas/openapi/openapi30.json"), openApi, StandardCharsets.UTF_8);
    FileUtils.writeStringToFile(new File(shell.baseDir, "config/schemas/openapi/openapi20.json"), openApi, StandardCharsets.UTF_8);
  }

  @AfterClass
  public static void stop() throws Exception {
    shell.stop();
  }

  /**
   * One target namespace, urn:stock, with two elements: getQuote holding a single symbol string,
   * required because minOccurs defaults to 1, and getQuoteResponse holding a decimal price. The
   * symbol element is the one whose maxLength facet the tightening page offers and whose removal
   * the validation test expects to be refused.
   */
  static final String SCHEMA = "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:stock' elementFormDefault='qualified'>"
      + "<xsd:element name='getQuote'><xsd:complexType><xsd:sequence><xsd:element name='symbol' type='xsd:string'/></xsd:sequence></xsd:complexType></xsd:element>"
      + "<xsd:element name='getQuoteResponse'><xsd:complexType><xsd:sequence><xsd:element name='price' type='xsd:decimal'/></xsd:sequence></xsd:complexType></xsd:element>"
      + "</xsd:schema>";

  static final String WSDL = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
      + " xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:tns='urn:stock' targetNamespace='urn:stock' name='Stock'>"
      + "<types>" + SCHEMA.replace(" xmlns:xsd='http://www.w3.org/2001/XMLSchema'", "") + "</types>"
      + "<message name='QuoteRequest'><part name='body' element='tns:getQuote'/></message>"
      + "<message name='QuoteResponse'><part name='body' element='tns:getQuoteResponse'/></message>"
      + "<portType name='Stock'><operation name='getQuote'><input message='tns:QuoteRequest'/><output message='tns:QuoteResponse'/></operation></portType>"
      + "<binding name='StockSoap' type='tns:Stock'><soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>"
      + "<operation name='getQuote'><soap:operation soapAction='getQuote'/><input><soap:body use='literal'/></input>"
      + "<output><soap:body use='literal'/></output></operation></binding>"
      + "<service name='StockService'><port name='StockPort' binding='tns:StockSoap'><soap:address location='http://127.0.0.1/stock'/></port></service>"
      + "</definitions>";

  /** A WSDL policy with the file imported through its pages, as ContentPagesIT makes one. */
  private static Integer importedPolicy(String name) throws Exception {
    NamespaceManager nsm = NamespaceManager.getInstance();
    // createProject returns a virtual directory of the new project (as the step test shows), so
    // getProjectOf is needed to reach the project and its id.
    Integer id = nsm.getProjectOf(LicensedProjects.createProject(name, NodeType.FS_WSDL_PROJECT_NODE)).getId();
    // Binds the manager calls that follow to the admin's web session, taking the cookie's value
    // after its first '=' as the session id.
    AccessManager.getInstance().switchSession(shell.adminCookie.substring(shell.adminCookie.indexOf('=') + 1), false);
    // The service folder gets its localized name and sits directly under the project.
    nsm.createNode(ResourceBundleWrapper.LOGGING.getString("WI_SERVICE_FOLDER_NAME"), NodeType.FS_FOLDER_NODE, id);
    // the import's own create (refused unlicensed) stores the policy's WSDL bundle, which the upgrade used
    // here reads first: the project gets a bundle with no WSDL yet, as the manager writes for a new library
    FSWsdlProjectNode project = (FSWsdlProjectNode) NamespaceManager.getNodeCopy(id, false);
    // An empty WsdlInfo array gives a bundle that lists no WSDL; it is stored compressed on the
    // node copy, which only takes effect once persisted on the next line.
    NodeTypes.setCompressedBuffer(project, WsdlInfo.toXml(new WsdlInfo[0]));
    nsm.persistNode(project);
    // The upgrade page is opened first, as the browser does, with the same id and name that the
    // import then posts.
    shell.get("/upgradeWsdlPolicy.do?wsdlPolicyID=" + id + "&policyName=" + name);
    // wsdlSource=file makes the import read the WSDL from the multipart field named file, so
    // upload is used instead of a URL-encoded post.
    upload("/importWsdlPolicy.do", "policyName=" + name + "&wsdlSource=file&upgrade=true&wsdlPolicyID=" + id, "file", "stock.wsdl", WSDL);
    return id;
  }

  @Test
  public void wsdlMessageSchemaTighteningTaskListsWsiAndIdpRulesAreSavedOnTheirPages() throws Exception {
    NamespaceManager nsm = NamespaceManager.getInstance();
    Integer id = importedPolicy("stockWsdl");
    FSOperationNode operation = null;
    // Only the StockPort port is used, and its first operation is taken; if no port carried that
    // name, operation would stay null and the child lookup below would fail.
    for (PortInfo port : nsm.getWsdlArray(id)) {
      if ("StockPort".equals(port.getPortName())) {
        operation = nsm.getOperations(port.getNodeId()).get(0);
      }
    }
    List<Node> messages = new LinkedList<>();
    nsm.collectNodesOfType(NodeType.FS_MESSAGE_NODE, nsm.getChildNodes(operation), messages);
    FSMessageNode input = null;
    for (Node m : messages) {
      // Type 0 is taken as the input message; if several matched, the last one in collection order
      // would win.
      if (((FSMessageNode) m).getMessageType() == 0) {
        input = (FSMessageNode) m;
      }
    }
    Integer messageId = input.getId();
    String page = shell.get("/showWsdlOperation.do?operationID=" + operation.getId());
    // The operation page must link to the message page before the message's own form is exercised.
    assertTrue(page, page.contains("showWsdlMessage.do?messageID=" + messageId));

    // the message page: its own validation and its task list group are stored on the message node
    page = shell.get("/showWsdlMessage.do?messageID=" + messageId);
    assertTrue(page, page.contains("getQuote") && page.contains("input"));
    // Body validation is switched on and the message is handed to a task list group named quotes,
    // so both values can be read back from the message node.
    page = shell.post("/saveWsdlMessage.do", "messageID=" + messageId + "&wsdlPolicyID=" + id
        + "&validateBody=true&processType=TASK_LIST_GROUP&process=quotes");
    assertTrue(page, page.contains("The WSDL message was saved."));
    FSMessageNode saved = (FSMessageNode) nsm.getNodeById(messageId);
    assertTrue(saved.isBodyValidation());
    assertEquals("quotes", saved.getProcessName());
    // Creating a task list from the message answers with a task list form that carries a
    // sourceReferenceName field.
    assertTrue(shell.post("/createWsdlMessageTaskList.do", "messageID=" + messageId).contains("sourceReferenceName"));

    // schema tightening: a length that is no length is refused with its message, a good one is stored
    page = shell.get("/showWsdlSchemaTightening.do?messageID=" + messageId);
    // Takes the first maxLength facet field the page renders, for example
    // facetedElements[0].facet(maxLength); its brackets and parentheses are URL-encoded before it
    // is used as a form name.
    Matcher symbol = Pattern.compile("name=\"(facetedElements\\[\\d+\\]\\.facet\\(maxLength\\))\"").matcher(page);
    assertTrue(page, symbol.find());
    String field = URLEncoder.encode(symbol.group(1), "UTF-8");
    page = shell.post("/saveWsdlSchemaTightening.do", "messageID=" + messageId + "&" + field + "=abc");
    // The refusal must show its message text and no ??? marker, which appears when a message key
    // cannot be resolved.
    assertTrue(page, page.contains("Not a length (a whole number of 0 or more): abc") && !page.contains("???"));
    shell.post("/saveWsdlSchemaTightening.do", "messageID=" + messageId + "&" + field + "=12");
    // Reads the stored bundle back, takes its first WsdlInfo and its first schema copy, where the
    // accepted length of 12 must appear as an xsd:maxLength facet.
    WsdlInfo stored = WsdlInfo.parse(NodeTypes.getPlainBuffer((FSWsdlProjectNode) nsm.getNodeById(id)))[0];
    String tightened = new String(stored.getSchemaCopies().values().iterator().next().getBytes(), StandardCharsets.UTF_8);
    assertTrue(tightened, tightened.contains("<xsd:maxLength value=\"12\"/>"));

    // the task lists page: a request task list set on the policy is listed there and removed from it
    shell.post("/saveTaskList.do", "referenceName=quoteIn&displayName=quoteIn&enabled=true");
    shell.post("/saveWsdlPolicy.do", "wsdlPolicyID=" + id + "&policyName=stockWsdl&processRequests=true&requestProcessType=TASK_LIST"
        + "&requestProcess=quoteIn&responseProcessType=NONE&postRequestProcessType=NONE&postResponseProcessType=NONE");
    assertTrue(shell.get("/showWsdlPolicy.do?wsdlPolicyID=" + id).contains("showWsdlTaskLists.do?wsdlPolicyID=" + id));
    page = shell.get("/showWsdlTaskLists.do?wsdlPolicyID=" + id);
    // Each row's checkbox value is the policy id joined to the slot name, for example
    // 42-processRequest for policy 42.
    assertTrue(page, page.contains("value=\"" + id + "-processRequest\"") && page.contains(">quoteIn</a>"));
    // A disassociate post with no selected value is refused with its message, and the request task
    // list stays set, as the next line checks.
    assertTrue(shell.post("/disassociateWsdlTaskLists.do", "wsdlPolicyID=" + id).contains("Nothing is selected."));
    assertTrue(((FSWsdlProjectNode) nsm.getNodeById(id)).isProcessRequest());
    shell.post("/disassociateWsdlTaskLists.do", "wsdlPolicyID=" + id + "&selected=" + id + "-processRequest");
    assertFalse(((FSWsdlProjectNode) nsm.getNodeById(id)).isProcessRequest());

    // WS-I message checks: the one left unchecked is disabled on the policy
    List<String> assertions = BaseWsiAnalyzer.getMessageAssertionIds();
    page = shell.get("/showWsiDisable.do?wsdlPolicyID=" + id);
    // At first no check is disabled, so the first assertion's box renders ticked.
    assertTrue(page, page.contains("value=\"" + assertions.get(0) + "\" checked"));
    StringBuilder keep = new StringBuilder("wsdlPolicyID=" + id);
    // Every id but the first is posted as selected; an id left out of the post is stored as
    // disabled, so only the first ends up disabled.
    for (String a : assertions.subList(1, assertions.size())) {
      keep.append("&selected=").append(a);
    }
    assertTrue(shell.post("/saveWsiDisable.do", keep.toString()).contains("The WS-I checks were saved."));
    FSWsdlProjectNode policy = (FSWsdlProjectNode) nsm.getNodeById(id);
    assertTrue(policy.disabledWsiSet().contains(assertions.get(0)));
    assertFalse(policy.disabledWsiSet().contains(assertions.get(1)));

    // WS-I WSDL checks: the one left unchecked is disabled for every WSDL
    assertTrue(shell.get("/showWsdlPolicyList.do").contains("showWsiDisableWsdl.do"));
    // These checks apply to all WSDLs and are read back from WsiValidator, not from the policy;
    // posting only BP2012 as selected disables BP2010 and leaves BP2012 enabled.
    assertTrue(shell.get("/showWsiDisableWsdl.do").contains("value=\"BP2010\" checked"));
    shell.post("/saveWsiDisableWsdl.do", "selected=BP2012");
    assertTrue(WsiValidator.getDisabledAssertions().contains("BP2010"));
    assertFalse(WsiValidator.getDisabledAssertions().contains("BP2012"));

    // the IDP rule of the policy
    assertTrue(shell.get("/showWsdlIdpRules.do?wsdlPolicyID=" + id).contains("name=\"idpGroup\""));
    // The IDP rule page saves with the general policy-saved message and stores the group name on
    // the policy node.
    assertTrue(shell.post("/saveWsdlIdpRules.do", "wsdlPolicyID=" + id + "&idpGroup=stockRules").contains("The WSDL policy was saved."));
    assertEquals("stockRules", ((FSWsdlProjectNode) nsm.getNodeById(id)).getIdpGroup());

    // the network policy step of the policy's ports: a bad path is refused, the listener and path are stored
    assertTrue(shell.get("/showWsdlPolicy.do?wsdlPolicyID=" + id).contains("saveWsdlPolicySetServerPolicy.do?wsdlPolicyID=" + id));
    // A GET on the save URL renders the step form, which must offer the virtualDirectoryPath
    // field.
    assertTrue(shell.get("/saveWsdlPolicySetServerPolicy.do?wsdlPolicyID=" + id).contains("name=\"virtualDirectoryPath\""));
    // The port's node is the operation's parent, and its id is what the step's portNodeID field
    // takes.
    Integer stockPort = nsm.getParent(operation).getId();
    // Common part of both posts: this policy and port, and the existing flowListener instead of a
    // new listener.
    String step = "wsdlPolicyID=" + id + "&portNodeID=" + stockPort + "&newListenerPolicy=false&existingListenerPolicyName=flowListener";
    page = shell.post("/saveWsdlPolicySetServerPolicy.do", step + "&virtualDirectoryPath=/bad%20path");
    // A path with a space is refused with the ND_INVALID_PATH message filled in with the decoded
    // path, "/bad path".
    assertTrue(page, page.contains(ResourceBundleWrapper.LOGGING.getString("ND_INVALID_PATH", "/bad path")));
    // the port's address goes to an existing remote policy that matches it
    HttpRemotePolicy remote = new HttpRemotePolicy();
    remote.setReferenceName("stockRemote");
    remote.setDisplayName("stockRemote");
    remote.setRemoteServerIp("127.0.0.1");
    remote.setRemoteServerPort(80);
    CommunicationManager.getInstance().addHttpRemotePolicy(remote);
    // The step is opened again before the second post, as the browser would after the refusal.
    shell.get("/saveWsdlPolicySetServerPolicy.do?wsdlPolicyID=" + id);
    // The two remote choice fields carry an address key in their names; they are URL-encoded since
    // the names hold parentheses, a colon and slashes.
    page = shell.post("/saveWsdlPolicySetServerPolicy.do", step + "&virtualDirectoryPath=/stock&sendToRemote=true"
        + "&" + URLEncoder.encode("createNewRemotePolicy(http://127001/stock)", "UTF-8") + "=false"
        + "&" + URLEncoder.encode("existingRemotePolicyName(http://127001/stock)", "UTF-8") + "=stockRemote");
    // No input error on the page; the next lines then check that the port node holds the path and
    // listener, and its first remote spec holds stockRemote.
    assertFalse(page, page.contains("inputErrorMessage"));
    FSVirtualDirectoryNode configured = (FSVirtualDirectoryNode) nsm.getNodeById(stockPort);
    assertEquals("/stock", configured.getPath());
    assertEquals("flowListener", configured.getListenerPolicyName());
    assertEquals("stockRemote", nsm.getRemoteSpecs(stockPort)[0].getRemotePolicyName());
    String list = shell.get("/showWsdlPolicyList.do");
    // The policy list shows the port's address after an arrow entity, the one the remote policy
    // was matched to.
    assertTrue(list, list.contains("&rarr; http://127.0.0.1/stock"));

    // UDDI: the page offers the policy's services; a registry that is not there is reported
    page = shell.get("/initUddiPublish.do?wsdlPolicyID=" + id);
    assertTrue(page, page.contains("{urn:stock}StockService"));
    // A fresh free port on localhost has no registry listening on it, so the publish must fail and
    // report it.
    page = shell.post("/submitUddiPublish.do", "wsdlPolicyID=" + id + "&businessName=Stock&uddiPublishUri=http://127.0.0.1:"
        + WebAdminTestShell.freePort() + "/uddi");
    assertTrue(page, page.contains("The publish failed: "));
  }

  /**
   * A request through an imported WSDL policy with the message page's default validation (envelope, headers and body,
   * against the shipped SOAP envelope schema and the WSDL's schema) reaches the backend; one that breaks the schema is
   * refused.
   */
  @Test
  public void importedPolicyValidatesRequestsWithTheMessagePagesDefaults() throws Exception {
    NamespaceManager nsm = NamespaceManager.getInstance();
    // The backend handler runs on the HttpServer's threads while the test reads the list, so a
    // thread-safe list collects the bodies.
    List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();
    // Port 0 lets the system pick a free port, read back later through getAddress when the remote
    // policy is set up.
    com.sun.net.httpserver.HttpServer backend = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    // Records each request body and answers 200 with a getQuoteResponse envelope carrying a
    // decimal price, which fits the WSDL's response element.
    backend.createContext("/", exchange -> {
      received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      byte[] answer = ("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body><q:getQuoteResponse xmlns:q='urn:stock'>"
          + "<q:price>1.5</q:price></q:getQuoteResponse></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "text/xml");
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    backend.start();
    try {
      // A policy name of its own, so this test's nodes don't mix with the first test's stockWsdl
      // policy.
      Integer id = importedPolicy("quoteWsdl");
      FSOperationNode operation = null;
      for (PortInfo port : nsm.getWsdlArray(id)) {
        if ("StockPort".equals(port.getPortName())) {
          operation = nsm.getOperations(port.getNodeId()).get(0);
        }
      }
      List<Node> messages = new LinkedList<>();
      nsm.collectNodesOfType(NodeType.FS_MESSAGE_NODE, nsm.getChildNodes(operation), messages);
      for (Node m : messages) {
        // each message page posted as rendered, but for its own validation instead of the policy's: its ticked boxes
        String page = shell.get("/showWsdlMessage.do?messageID=" + m.getId());
        StringBuilder form = new StringBuilder("messageID=" + m.getId() + "&wsdlPolicyID=" + id + "&processType=NONE&process=");
        // Collects every checkbox rendered ticked; usePolicySettings is left out so each message
        // uses its own validation instead of the policy's.
        Matcher ticked = Pattern.compile("name=\"(\\w+)\" value=\"true\" checked").matcher(page);
        while (ticked.find()) {
          form.append("usePolicySettings".equals(ticked.group(1)) ? "" : "&" + ticked.group(1) + "=true");
        }
        // The ticked boxes must end in this order with envelope, headers and body validation,
        // which shows that these three are the page's defaults.
        assertTrue(form.toString(), form.toString().endsWith("&validateEnvelope=true&validateHeaders=true&validateBody=true"));
        shell.post("/saveWsdlMessage.do", form.toString());
      }
      HttpRemotePolicy remote = new HttpRemotePolicy();
      remote.setReferenceName("quoteRemote");
      remote.setDisplayName("quoteRemote");
      remote.setRemoteServerIp("127.0.0.1");
      // The remote policy points at the backend's chosen port and is enabled, so validated
      // requests are forwarded there.
      remote.setRemoteServerPort(backend.getAddress().getPort());
      remote.setEnabled(true);
      CommunicationManager.getInstance().addHttpRemotePolicy(remote);
      Integer port = nsm.getParent(operation).getId();
      shell.get("/saveWsdlPolicySetServerPolicy.do?wsdlPolicyID=" + id);
      // The path /quote set here is the one soap() posts to.
      String page = shell.post("/saveWsdlPolicySetServerPolicy.do", "wsdlPolicyID=" + id + "&portNodeID=" + port
          + "&newListenerPolicy=false&existingListenerPolicyName=flowListener&virtualDirectoryPath=/quote&sendToRemote=true"
          + "&" + URLEncoder.encode("createNewRemotePolicy(http://127001/stock)", "UTF-8") + "=false"
          + "&" + URLEncoder.encode("existingRemotePolicyName(http://127001/stock)", "UTF-8") + "=quoteRemote");
      assertFalse(page, page.contains("inputErrorMessage"));

      int listenerPort = CommunicationManager.getInstance().getHttpListenerPolicy("flowListener").getListenerPort();
      String valid = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body><q:getQuote xmlns:q='urn:stock'>"
          + "<q:symbol>ACME</q:symbol></q:getQuote></s:Body></s:Envelope>";
      // The valid envelope reaches the backend once and comes back with 200; the forwarded body
      // still contains the symbol element.
      assertEquals(200, soap(listenerPort, valid));
      assertEquals(1, received.size());
      assertTrue(received.get(0), received.get(0).contains("<q:symbol>ACME</q:symbol>"));
      // the request's element is missing its required symbol
      assertEquals(500, soap(listenerPort, valid.replace("<q:symbol>ACME</q:symbol>", "")));
      // an element after the Body, which the envelope schema lets pass
      assertEquals(500, soap(listenerPort, valid.replace("</s:Body>", "</s:Body><t:trailer xmlns:t='urn:t'/>")));
      // Neither refused request reached the backend, so it still holds only the first body.
      assertEquals(1, received.size());
    } finally {
      // The backend is stopped in finally, so a failing assertion doesn't leave its port bound for
      // later tests.
      backend.stop(0);
    }
  }

  /**
   * A policy upgraded from a WSDL library with operations of two of its WSDLs: the namespace step offers the WSDLs'
   * target namespaces, and Finish combines both WSDLs into the policy's one WSDL with its operations.
   */
  @Test
  public void policyFromTwoWsdlsOfALibraryCombinesThem() throws Exception {
    NamespaceManager nsm = NamespaceManager.getInstance();
    // The library is created directly, as projects are, and its id is what the import pages take
    // as id and wsdlAggregateId.
    Integer library = com.ralreza.server.process.LicensedLibraries.createLibrary("lampLibrary").getId();
    // Replacements in order: urn:stock becomes urn:lamps, then each Stock becomes Lamp and each
    // Quote becomes Lamp (so getQuote becomes getLamp and StockService becomes LampService), and
    // the address path /stock becomes /lamps; lowercase stock elsewhere is untouched.
    String lamps = WSDL.replace("urn:stock", "urn:lamps").replace("Stock", "Lamp").replace("Quote", "Lamp").replace("/stock", "/lamps");
    upload("/importWsdlAggregateWsdl.do", "id=" + library + "&wsdlName=lampsApi&wsdlSource=file", "file", "lamps.wsdl", lamps);
    // Both WSDLs go into the one library under their own names, lampsApi and stockApi.
    upload("/importWsdlAggregateWsdl.do", "id=" + library + "&wsdlName=stockApi&wsdlSource=file", "file", "stock.wsdl", WSDL);
    Integer id = importedPolicy("combinedWsdl");

    // Posting the import with source aggregate renders the library's operations as checkboxes.
    String page = shell.post("/importWsdlPolicy.do", "policyName=combinedWsdl&wsdlSource=aggregate&wsdlAggregateId=" + library
        + "&upgrade=true&wsdlPolicyID=" + id);
    StringBuilder chosen = new StringBuilder("policyName=combinedWsdl&labels=&upgrade=true&wsdlPolicyID=" + id + "&wsdlAggregateId=" + library);
    // Each checkbox's name and numeric value is posted back, so every offered operation of both
    // WSDLs is chosen.
    Matcher operation = Pattern.compile("type=\"checkbox\" name=\"(\\w+)\" value=\"(\\d+)\"").matcher(page);
    while (operation.find()) {
      chosen.append('&').append(operation.group(1)).append('=').append(operation.group(2));
    }
    page = shell.post("/aggregateWsdlPolicy.do", chosen.toString());
    // The namespace step lists both WSDLs' target namespaces as options.
    assertTrue(page, page.contains("<option value=\"urn:lamps\"/>") && page.contains("<option value=\"urn:stock\"/>"));
    StringBuilder settings = new StringBuilder();
    // Re-posts the step as rendered: each hidden or text input, with or without a datalist, is
    // sent with its value URL-encoded and joined by &.
    Matcher field = Pattern.compile("<input type=\"(?:hidden|text)\" name=\"(\\w+)\"(?: list=\"\\w+\")? value=\"([^\"]*)\"").matcher(page);
    while (field.find()) {
      settings.append(settings.length() == 0 ? "" : "&").append(field.group(1)).append('=').append(URLEncoder.encode(field.group(2), "UTF-8"));
    }
    page = shell.post("/aggregate2WsdlPolicy.do", settings.toString());
    assertFalse(page, page.contains("inputErrorMessage") || page.contains("Exception"));
    // The first stored WsdlInfo's first file is the combined WSDL, which must hold the operations
    // of both sources.
    String combined = new String(WsdlInfo.parse(NodeTypes.getPlainBuffer((FSWsdlProjectNode) nsm.getNodeById(id)))[0]
        .getFiles().values().iterator().next().getBytes(), StandardCharsets.UTF_8);
    assertTrue(combined, combined.contains("getLamp") && combined.contains("getQuote"));
  }

  private static int soap(int port, String envelope) throws Exception {
    // Posts to the /quote path set on the port, through the listener on the given port.
    HttpURLConnection c = (HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + "/quote").openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
    // The quoted SOAPAction matches the operation's soapAction in the WSDL.
    c.setRequestProperty("SOAPAction", "\"getQuote\"");
    c.getOutputStream().write(envelope.getBytes(StandardCharsets.UTF_8));
    // getResponseCode returns the status of an error response instead of throwing, so a refusal
    // comes back as 500.
    return c.getResponseCode();
  }

  @Test
  public void newStsOAuthAndWsdlPoliciesSetTheListenerAndPathOfTheirPortsOnTheStep() throws Exception {
    NamespaceManager nsm = NamespaceManager.getInstance();
    // unlicensed, the create page's manager refuses the STS policy before the step
    assertTrue(shell.post("/createStsPolicy.do", "policyName=refusedSts").contains("inputErrorMessage"));
    // Each row holds the type prefix, the id parameter that type's pages take, and the URL that
    // opens its step; only Sts also sends portNodeID when opening it.
    for (String[] type : new String[][] {{"Sts", "stsPolicyID", "/newStsPolicySetServerPolicy.do"}, {"OAuth", "oauthPolicyId", "/saveOAuthPolicySetServerPolicy.do"}}) {
      NodeType nodeType = "Sts".equals(type[0]) ? NodeType.FS_STS_PROJECT_NODE : NodeType.OAUTH_PROJECT_NODE;
      // The project is created directly, since the create page refuses it; the returned node is
      // the port whose listener and path the step sets.
      FSVirtualDirectoryNode port = LicensedProjects.createProject("step" + type[0], nodeType);
      Integer id = nsm.getProjectOf(port).getId();
      String page = shell.post(type[2], type[1] + "=" + id + ("Sts".equals(type[0]) ? "&portNodeID=" + port.getId() : ""));
      // Takes the first option value on the step page as the listener name; any registered
      // listener will do.
      Matcher listener = Pattern.compile("<option value=\"([^\"]+)\"").matcher(page);
      assertTrue(page, page.contains("name=\"virtualDirectoryPath\"") && listener.find());
      String fields = type[1] + "=" + id + "&portNodeID=" + port.getId() + "&newListenerPolicy=false&existingListenerPolicyName=" + listener.group(1);
      // The save URL is built from the prefix, for example /saveStsPolicySetServerPolicy.do or
      // /saveOAuthPolicySetServerPolicy.do.
      page = shell.post("/save" + type[0] + "PolicySetServerPolicy.do", fields + "&virtualDirectoryPath=/bad%20path");
      assertTrue(page, page.contains(ResourceBundleWrapper.LOGGING.getString("ND_INVALID_PATH", "/bad path")));
      // A path without spaces is accepted, and both it and the chosen listener are read back from
      // the port node.
      shell.post("/save" + type[0] + "PolicySetServerPolicy.do", fields + "&virtualDirectoryPath=/step" + type[0]);
      FSVirtualDirectoryNode saved = (FSVirtualDirectoryNode) nsm.getNodeById(port.getId());
      assertEquals("/step" + type[0], saved.getPath());
      assertEquals(listener.group(1), saved.getListenerPolicyName());
    }
  }

  @Test
  public void matchTaskHeaderFilterAndXmlPolicyOpenApiFileAreSavedOnTheirPages() throws Exception {
    TaskListManager tlm = TaskListManager.getInstance();
    // The regex filter policy digits must exist before the header filter names it in policyName.
    RegexFilterPolicy digits = new RegexFilterPolicy();
    digits.setReferenceName("digits");
    digits.setDisplayName("digits");
    FilterManager.getInstance().addRegexFilterPolicy(digits);
    shell.post("/saveTaskList.do", "referenceName=Matches&displayName=Matches&enabled=true");
    // Adds a Match task at index 0 of the new Matches list; its generated reference name is read
    // back on the next line.
    shell.post("/saveTaskMatch.do?referenceName=Matches", "taskListReferenceName=Matches&new=true&index=0&taskDisplayName=ByHeader&onError=0");
    String match = tlm.getTaskList("Matches").getTaskReferenceNames()[0];
    String task = "taskListReferenceName=Matches&taskReferenceName=" + match;
    // The page writes the link with & escaped as &amp;, so the expected text is escaped the same
    // way.
    assertTrue(shell.get("/showTaskMatch.do?" + task).contains("newTaskMatchFilter.do?" + task.replace("&", "&amp;")));

    // a header filter without the header's name is refused; with it, it is added to the task
    assertTrue(shell.get("/newTaskMatchFilter.do?" + task).contains("name=\"headerName\""));
    // The fields end with an empty headerName, so the first post is refused and the second one
    // appends X-Order to the same string.
    String fields = task + "&newFilter=true&filterType=HEADER&policyName=digits&required=true&headerName=";
    String page = shell.post("/saveTaskMatchFilter.do", fields);
    assertTrue(page, page.contains("Required."));
    // The refused post must add no header filter to the task.
    assertEquals(0, ((Match) tlm.getTask(match)).getHeaderFilters().size());
    shell.post("/saveTaskMatchFilter.do", fields + "X-Order");
    MatchHeaderFilter filter = (MatchHeaderFilter) ((Match) tlm.getTask(match)).getHeaderFilters().get(0);
    assertEquals("X-Order", filter.getHeaderName());
    assertEquals("digits", filter.getPolicyName());

    // the XML policy's OpenAPI file: none is refused, a valid one is stored on the policy
    NamespaceManager nsm = NamespaceManager.getInstance();
    // A plain XML project whose XML policy page links to the document list page holding the
    // OpenAPI file field.
    Integer id = nsm.getProjectOf(LicensedProjects.createProject("ordersApi", NodeType.FS_PROJECT_NODE)).getId();
    assertTrue(shell.get("/showXmlPolicy.do?xmlPolicyID=" + id + "&nodeType=6").contains("showXmlDocumentList.do?xmlPolicyID=" + id));
    assertTrue(shell.get("/showXmlDocumentList.do?xmlPolicyID=" + id).contains("name=\"openApiFile\""));
    // An empty file part, with no file name and no content, is refused as Required.
    page = upload("/saveXmlDocumentList.do", "xmlPolicyID=" + id, "openApiFile", "", "");
    assertTrue(page, page.contains("Required."));
    // This JSON lacks openapi and paths, so it fails the schema written in start and nothing is
    // stored, as the next line checks.
    page = upload("/saveXmlDocumentList.do", "xmlPolicyID=" + id, "openApiFile", "orders.json", "{\"info\":{}}");
    assertTrue(page, page.contains("The file is not an OpenAPI document."));
    assertNull(((FSProjectNode) nsm.getNodeById(id)).getOpenApiFileName());
    String api = "{\"openapi\":\"3.0.0\",\"info\":{\"title\":\"Orders\",\"version\":\"1\"},\"paths\":{}}";
    // The valid document is sent with portalEnabled, and both the file name and the portal flag
    // are read back from the node.
    page = upload("/saveXmlDocumentList.do", "xmlPolicyID=" + id + "&portalEnabled=true", "openApiFile", "orders.json", api);
    assertTrue(page, page.contains("orders.json"));
    FSProjectNode stored = (FSProjectNode) nsm.getNodeById(id);
    assertEquals("orders.json", stored.getOpenApiFileName());
    assertTrue(stored.isPortalEnabled());
  }

  @Test
  public void convertXmlNodeTaskTakesAValueFilterOnItsSubPage() throws Exception {
    TaskListManager tlm = TaskListManager.getInstance();
    shell.post("/saveTaskList.do", "referenceName=Converts&displayName=Converts&enabled=true");
    // Adds a ConvertXmlNode task with the UPPERCASE operation at index 0 of the new Converts list.
    shell.post("/saveTaskConvertXmlNode.do?referenceName=Converts", "taskListReferenceName=Converts&new=true&index=0&taskDisplayName=Conv&onError=0&operation=UPPERCASE");
    String convert = tlm.getTaskList("Converts").getTaskReferenceNames()[0];
    // Unlike the match test, the sub-pages here also take the task's index.
    String task = "taskListReferenceName=Converts&taskReferenceName=" + convert + "&index=0";

    // the task editor's new button posts its task to the sub-page; a header without its name is refused, with
    // it the value filter is added to the task, and the editor's link to it shows it
    assertTrue(shell.post("/newConvertValueFilter.do", task).contains("name=\"headerName\""));
    // Ends with an empty headerName, so the first post is refused and the second appends X-Card.
    String fields = task + "&newFilter=true&filterType=HEADER&enabled=true&headerName=";
    String page = shell.post("/saveConvertValueFilter.do", fields);
    assertTrue(page, page.contains("Required."));
    assertEquals(0, ((ConvertXmlNode) tlm.getTask(convert)).getHeaderFilters().size());
    shell.post("/saveConvertValueFilter.do", fields + "X-Card");
    ConvertValueHeaderFilter filter = ((ConvertXmlNode) tlm.getTask(convert)).getHeaderFilters().get(0);
    assertEquals("X-Card", filter.getHeaderName());
    assertTrue(filter.isEnabled());
    // The filter's own page, opened by index 0, shows the stored header name as a field value.
    assertTrue(shell.get("/showConvertValueFilter.do?filterIndex=0&taskReferenceName=" + convert + "&index=0").contains("value=\"X-Card\""));
    // The task editor lists the filter with its link and name and keeps the button for a new one.
    String editor = shell.get("/showTaskConvertXmlNode.do?" + task);
    assertTrue(editor, editor.contains("showConvertValueFilter.do?filterIndex=0") && editor.contains("X-Card")
        && editor.contains("newConvertValueFilter.do"));
  }

  @Test
  public void openApiFileWhosePathCannotBeReadLeavesTheDirectoriesPaths() throws Exception {
    NamespaceManager nsm = NamespaceManager.getInstance();
    Integer id = nsm.getProjectOf(LicensedProjects.createProject("pathsApi", NodeType.FS_PROJECT_NODE)).getId();
    // The single server URL /v1 is what the directory's paths are read from.
    String api = "{\"openapi\":\"3.0.0\",\"info\":{\"title\":\"Paths\",\"version\":\"1\"},\"servers\":[{\"url\":\"/v1\"}],\"paths\":{}}";
    upload("/saveXmlDocumentList.do", "xmlPolicyID=" + id, "openApiFile", "paths.json", api);
    // The project's first virtual directory takes /v1 both as its remote path and as its own path.
    FSVirtualDirectoryNode dir = nsm.getVirtualDirectories(id).get(0);
    assertEquals("/v1", dir.getRemotePath());
    assertEquals("/v1", dir.getPath());

    // it passes the schema check but its consumes is no list, so no path can be read from it
    String unreadable = "{\"openapi\":\"3.0.0\",\"info\":{},\"servers\":[{\"url\":\"/v2\"}],\"paths\":{},\"consumes\":\"json\"}";
    // Its server URL would be /v2, but since no path can be read from it the directory must keep
    // /v1, and the page shows no saved message.
    String page = upload("/saveXmlDocumentList.do", "xmlPolicyID=" + id, "openApiFile", "paths2.json", unreadable);
    dir = nsm.getVirtualDirectories(id).get(0);
    assertEquals("/v1", dir.getRemotePath());
    assertEquals("/v1", dir.getPath());
    assertFalse(page, page.contains("saved."));
  }

  /**
   * Sends a multipart POST: one text part per field, then one file part. Fields are split on & and
   * at the first =, and values go out as written, with no URL decoding. A field without = makes
   * kv[1] throw, as does an empty fields string, so every caller passes name=value pairs.
   */
  private static String upload(String path, String fields, String fileField, String fileName, String content) throws Exception {
    // The boundary is built from nanoTime so each call gets a different one.
    String boundary = "----wsdlflow" + System.nanoTime();
    StringBuilder body = new StringBuilder();
    for (String field : fields.split("&")) {
      String[] kv = field.split("=", 2);
      body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(kv[0]).append("\"\r\n\r\n").append(kv[1]).append("\r\n");
    }
    body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"").append(fileName)
        .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").append(content).append("\r\n--").append(boundary).append("--\r\n");
    // The connection carries the admin cookie and must not be connected yet, since the request
    // method and body are set on it after this call.
    HttpURLConnection c = shell.get(path, shell.adminCookie);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    // The stream is closed before the response is read.
    try (OutputStream out = c.getOutputStream()) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    return WebAdminTestShell.read(c);
  }
}

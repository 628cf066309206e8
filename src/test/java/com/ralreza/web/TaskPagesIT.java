/*
 * Drives the web admin's task list, task list group and task editor pages through a shared
 * WebAdminTestShell and checks what each post stored in the TaskListManager. Several tests then
 * run a saved list, either through the run action on its sample document or by sending XML to an
 * HTTP listener whose directory runs the list or group and forwards to a local backend. The
 * backend records each request in seen so a test can read what reached it; it and its remote
 * policy are created by the first call to directory, reused later and stopped in stop. Form
 * helpers rebuild what a browser would post from the rendered HTML, so edits are made on top of
 * the page's own fields.
 */
package com.ralreza.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.WebAdminTestShell;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.process.LicensedProjects;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.task.Archive;
import com.ralreza.server.process.task.ArchiveElement;
import com.ralreza.server.process.task.Document;
import com.ralreza.server.process.task.ExecuteJavaScript;
import com.ralreza.server.process.task.Identify;
import com.ralreza.server.process.task.IdentifyHeaderCondition;
import com.ralreza.server.process.task.Json;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.ProtocolHeaderMapper;
import com.ralreza.server.process.task.ProtocolHeaderMapperEntry;
import com.ralreza.server.process.task.PseudoTaskListGroup;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListGroup;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.process.task.ValidateTOTP;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.ConnectionInterface;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tapestry5.test.PageTester;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The task list, task-list group and task editor pages behind the licence check: what is posted on a
 * page reaches the TaskListManager, and a task saved on its page runs in its list on a document.
 */
public class TaskPagesIT {

  private static WebAdminTestShell shell;
  /**
   * Holds the TaskListManager singleton; start also adds order.json, the sample document most
   * lists here use.
   */
  private static TaskListManager tlm;

  @BeforeClass
  public static void start() throws Exception {
    shell = new WebAdminTestShell("taskpages");
    tlm = TaskListManager.getInstance();
    Document doc = new Document();
    doc.setReferenceName("order.json");
    doc.setDisplayName("order.json");
    // The JSON sample has id 42 and item pen, which the run of the JSON task checks as XML
    // elements.
    doc.setDocument("{\"id\":\"42\",\"item\":\"pen\"}".getBytes(StandardCharsets.UTF_8));
    tlm.addDocument(doc);
  }

  @AfterClass
  public static void stop() throws Exception {
    shell.stop();
    // backend is only created when a test calls directory, so it may still be null here.
    if (backend != null) {
      backend.stop(0);
    }
  }

  /**
   * URL-encodes as UTF-8, so brackets and parentheses in field names such as setting(jsonToXml)
   * are sent escaped.
   */
  private static String enc(String s) throws Exception {
    return URLEncoder.encode(s, "UTF-8");
  }

  /**
   * Saves an enabled task list whose reference and display names are both name and whose sample is
   * doc; the + in the description is the form encoding of a space, giving "name list".
   */
  private static String saveList(String name, String doc) throws Exception {
    return shell.post("/saveTaskList.do", "referenceName=" + name + "&displayName=" + name + "&sampleDocument=" + doc
        + "&enabled=true&description=" + name + "+list");
  }

  @Test
  public void taskSavedOnItsPageRunsInItsListOnTheSampleDocument() throws Exception {
    // The new-list page echoes the posted display name into its form.
    assertTrue(shell.post("/newTaskList.do", "displayName=Orders").contains("name=\"displayName\" value=\"Orders\""));
    saveList("Orders", "order.json");
    saveList("Invoices", "order.json");
    TaskList orders = tlm.getTaskList("Orders");
    assertEquals("order.json", orders.getSampleDocument());
    String lists = shell.get("/showTaskLists.do");
    assertTrue(lists.contains("Orders") && lists.contains("Invoices"));

    // The JSON task page names its fields setting(...), which are encoded before posting.
    String page = shell.get("/newTaskJson.do?taskListReferenceName=Orders");
    assertTrue(page, page.contains("setting(jsonToXml)"));
    shell.post("/saveTaskJson.do?referenceName=Orders", "taskListReferenceName=Orders&new=true&index=0"
        + "&taskDisplayName=ToXml&onError=0&" + enc("setting(jsonToXml)") + "=true&" + enc("setting(useXmlRootElement)")
        + "=true&" + enc("setting(xmlRootElementName)") + "=order");
    // Task reference names are generated, so the single reference is read from the list.
    String[] refs = tlm.getTaskList("Orders").getTaskReferenceNames();
    assertEquals(1, refs.length);
    Json json = (Json) tlm.getTask(refs[0]);
    assertTrue(json.isJsonToXml());
    assertEquals("order", json.getXmlRootElementName());
    assertTrue(shell.get("/showTaskList.do?referenceName=Orders").contains("ToXml"));

    // The credentials check answers with a page linking to the run action; the same post is made
    // before each run in this class.
    String checked = shell.post("/taskListCredentials.do", "referenceName=Orders&nextAction=check&samplePolicy=-2");
    assertTrue(checked, checked.contains("runTaskList.do?referenceName=Orders"));
    // With the root element named order, the JSON fields come out as <id>42</id> and
    // <item>pen</item> under <order>.
    String out = shell.get("/runTaskList.do?referenceName=Orders");
    assertTrue(out, out.contains("<order>") && out.contains("<id>42</id>") && out.contains("<item>pen</item>"));

    // Disabling keeps the task; deleting removes it from the list and from the manager.
    shell.post("/disableTasks.do", "referenceName=Orders&selected=" + enc(refs[0]));
    assertFalse(tlm.getTask(refs[0]).isEnabled());
    shell.post("/deleteTasks.do", "referenceName=Orders&selected=" + enc(refs[0]));
    assertEquals(0, tlm.getTaskList("Orders").getTaskReferenceNames().length);
    assertNull(tlm.getTask(refs[0]));
  }

  @Test
  public void stylesheetUploadedOnTheTransformPageTransformsTheSampleDocument() throws Exception {
    Document doc = new Document();
    doc.setReferenceName("books.xml");
    doc.setDisplayName("books.xml");
    // Two book elements must come out as two t elements, in document order.
    doc.setDocument("<books><book>Emma</book><book>Ulysses</book></books>".getBytes(StandardCharsets.UTF_8));
    tlm.addDocument(doc);
    saveList("Books", "books.xml");
    // The transform page offers a file upload, so the stylesheet is sent as multipart.
    assertTrue(shell.get("/newTaskTransform.do?taskListReferenceName=Books").contains("type=\"file\" name=\"file\""));
    String xsl = "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">"
        + "<xsl:template match=\"/\"><titles><xsl:for-each select=\"books/book\"><t><xsl:value-of select=\".\"/></t>"
        + "</xsl:for-each></titles></xsl:template></xsl:stylesheet>";
    multipart("/saveTaskTransform.do?referenceName=Books", "taskListReferenceName=Books&new=true&index=0&taskDisplayName=Titles"
        + "&onError=0&source=file", "file", "titles.xsl", xsl);
    assertEquals(1, tlm.getTaskList("Books").getTaskReferenceNames().length);
    // The credentials check is posted before the run, as in the first test.
    shell.post("/taskListCredentials.do", "referenceName=Books&nextAction=check&samplePolicy=-2");
    String out = shell.get("/runTaskList.do?referenceName=Books");
    assertTrue(out, out.contains("<titles><t>Emma</t><t>Ulysses</t></titles>"));
  }

  @Test
  public void scriptUploadedOnTheJavaScriptPageIsStoredWithItsMapping() throws Exception {
    saveList("Scripts", "order.json");
    assertTrue(shell.get("/newTaskExecuteJS.do?taskListReferenceName=Scripts").contains("name=\"script\""));
    multipart("/saveTaskExecuteJS.do?referenceName=Scripts", "taskListReferenceName=Scripts&new=true&index=0"
        + "&taskDisplayName=Upper&onError=0&nonJsonOutputMapping=FULL_DOCUMENT&jsonHandling=NONE"
        + "&jsonOutputMapping=MULTI_ATTRIBUTES", "script", "upper.js", "'done';");
    String ref = tlm.getTaskList("Scripts").getTaskReferenceNames()[0];
    ExecuteJavaScript js = (ExecuteJavaScript) tlm.getTask(ref);
    assertEquals("upper.js", js.getFileName());
    assertEquals(ExecuteJavaScript.OutputMappingOption.FULL_DOCUMENT, js.getNonJsonOutputMapping());
    // viewScript returns the raw script, so the whole response equals the uploaded text.
    assertEquals("'done';", shell.get("/viewScript.do?taskListReferenceName=Scripts&index=0"));
  }

  @Test
  public void archiveElementIsRemovedOnTheArchivePage() throws Exception {
    Document doc = new Document();
    doc.setReferenceName("invoice.xml");
    doc.setDisplayName("invoice.xml");
    doc.setDocument("<invoice><id>7</id><total>12</total></invoice>".getBytes(StandardCharsets.UTF_8));
    tlm.addDocument(doc);
    saveList("Archives", "invoice.xml");
    String page = shell.get("/newTaskArchive.do?taskListReferenceName=Archives");
    // The archive page lists the sample's elements, so total from invoice.xml must appear.
    assertTrue(page, page.contains("name=\"archiveDocument\"") && page.contains("total"));
    // Indexed fields xpath[n], dataType[n], comment[n] and namespaces[n] are sent with the
    // brackets percent-encoded as %5B and %5D; two rows give two archive elements.
    shell.post("/saveTaskArchive.do?referenceName=Archives", "taskListReferenceName=Archives&new=true&index=0"
        + "&taskDisplayName=Keep&onError=0&archiveDocument=true&databasePolicy=dbpool"
        + "&xpath%5B0%5D=/invoice/id&dataType%5B0%5D=Integer&comment%5B0%5D=id&namespaces%5B0%5D="
        + "&xpath%5B1%5D=/invoice/total&dataType%5B1%5D=Float&comment%5B1%5D=sum&namespaces%5B1%5D=");
    String ref = tlm.getTaskList("Archives").getTaskReferenceNames()[0];
    assertEquals(2, ((Archive) tlm.getTask(ref)).getArchiveElements().size());
    // Archive.LINK_URL is a format taking the list name and the task's index, and opens the stored
    // task's page.
    page = shell.get(String.format(Archive.LINK_URL, "Archives", 0));
    assertTrue(page, page.contains("value=\"/invoice/total\"") && page.contains("removeArchiveElement.do"));

    // Resends both rows as the page holds them, naming the existing task by its encoded reference.
    String rows = "taskListReferenceName=Archives&taskReferenceName=" + enc(ref) + "&index=0&taskDisplayName=Keep"
        + "&xpath%5B0%5D=/invoice/id&dataType%5B0%5D=Integer&comment%5B0%5D=id&namespaces%5B0%5D="
        + "&xpath%5B1%5D=/invoice/total&dataType%5B1%5D=Float&comment%5B1%5D=sum&namespaces%5B1%5D=";
    // Without selectedExpressions nothing is removed and the page says so.
    assertTrue(shell.post("/removeArchiveElement.do", rows).contains("Nothing is selected."));
    assertEquals(2, ((Archive) tlm.getTask(ref)).getArchiveElements().size());
    // selectedExpressions=0 removes the first row; the remaining element keeps its xpath, type,
    // description and the archive-document flag.
    page = shell.post("/removeArchiveElement.do", rows + "&selectedExpressions=0");
    assertFalse(page, page.contains("value=\"/invoice/id\""));
    Archive stored = (Archive) tlm.getTask(ref);
    assertEquals(1, stored.getArchiveElements().size());
    ArchiveElement left = stored.getArchiveElements().get(0);
    assertEquals("/invoice/total", left.getXPath().getXPath());
    assertEquals("Float", left.getArchiveType());
    assertEquals("sum", left.getDescription());
    assertTrue(stored.isArchiveDocument());
  }

  /** POSTs the fields and one file as multipart/form-data */
  private static String multipart(String path, String fields, String fileField, String fileName, String content)
      throws Exception {
    // Turns each name=value pair into a form-data part without decoding, then adds one file part
    // typed application/octet-stream and the closing boundary. Values therefore go as written and
    // must not contain &, and a pair without = makes kv[1] throw; the fixed boundary must not
    // occur in any field or in the content.
    String boundary = "----taskpages";
    StringBuilder body = new StringBuilder();
    for (String pair : fields.split("&")) {
      String[] kv = pair.split("=", 2);
      body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(kv[0])
          .append("\"\r\n\r\n").append(kv[1]).append("\r\n");
    }
    body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField)
        .append("\"; filename=\"").append(fileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n")
        .append(content).append("\r\n--").append(boundary).append("--\r\n");
    // The connection carries the admin cookie; method, output and content type are set before the
    // body is written.
    HttpURLConnection c = shell.get(path, shell.adminCookie);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    try (OutputStream o = c.getOutputStream()) {
      o.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    // WebAdminTestShell.read returns the response text for the caller to check.
    return WebAdminTestShell.read(c);
  }

  @Test
  public void totpTaskIsEditedOnItsTapestryPage() throws Exception {
    saveList("Codes", "order.json");
    // The TOTP task is created directly in the manager and appended to the list, then edited on
    // its Tapestry page.
    ValidateTOTP totp = new ValidateTOTP();
    totp.setDisplayName("otp");
    totp.setReferenceName("Codes-otp");
    totp.setTaskListReferenceName("Codes");
    tlm.addTask(totp);
    TaskList codes = tlm.getTaskList("Codes");
    codes.addTaskReferenceName("Codes-otp");
    tlm.modifyTaskList(codes);

    PageTester tester = new PageTester("com.ralreza.web.tapestry", "app", "src/main/base/webapp");
    try {
      AccessManager access = AccessManager.getInstance();
      // A web admin session for the admin user, with an id made unique by nanoTime, is opened
      // before the page is rendered.
      access.createSession(access.getUserPolicy("admin"), "taskpages-" + System.nanoTime(), ConnectionInterface.WEB_ADMIN,
          "admin", 0);
      // The page path carries the list and task reference names.
      org.apache.tapestry5.dom.Document page = tester.renderPage("task/validateTOTP/Codes/Codes-otp");
      Map<String, String> values = new HashMap<>();
      values.put("displayName", "otp");
      values.put("secretAttribute", "secret");
      values.put("codeAttribute", "code");
      values.put("digits", "8");
      values.put("timeStepSeconds", "60");
      values.put("window", "2");
      // Submits the apply form with these values; the stored task is read back from the manager
      // after the tester is shut down.
      String saved = tester.clickSubmit(page.getElementById("apply"), values).toString();
      assertTrue(saved, saved.contains("The configuration was saved."));
    } finally {
      tester.shutdown();
    }
    ValidateTOTP stored = (ValidateTOTP) tlm.getTask("Codes-otp");
    assertEquals("secret", stored.getSecretAttribute());
    assertEquals(8, stored.getDigits());
    assertEquals(60, stored.getTimeStepSeconds());
  }

  @Test
  public void taskListGroupIsCreatedAndItsListsReordered() throws Exception {
    saveList("First", "order.json");
    saveList("Second", "order.json");
    // The group is created from its display name alone and then addressed by Inbound as its
    // reference name.
    shell.post("/createTaskListGroup.do", "displayName=Inbound");
    assertTrue(shell.get("/showTaskListGroups.do").contains("Inbound"));
    // The order of the group's lists comes from the JSON tree posted as taskListTreeJSON, built by
    // tree.
    shell.post("/applyTaskListGroup.do", "referenceName=Inbound&displayName=Inbound&taskListTreeJSON=" + enc(tree("First", "Second")));
    assertArrayEquals(new String[] { "First", "Second" }, order(tlm.getTaskListGroup("Inbound")));
    // Reversing the tree reorders the group, processAll=true is stored as well, and the response
    // links to the lists.
    String page = shell.post("/applyTaskListGroup.do", "referenceName=Inbound&displayName=Inbound&processAll=true&taskListTreeJSON="
        + enc(tree("Second", "First")));
    assertTrue(page, page.contains("showTaskList.do?referenceName=Second"));
    TaskListGroup group = tlm.getTaskListGroup("Inbound");
    assertArrayEquals(new String[] { "Second", "First" }, order(group));
    assertTrue(group.isProcessAll());
  }

  @Test
  public void aNewTaskListGroupIsProposedUnderItsTypeName() throws Exception {
    // Reads the display name that the new-group page proposes in its form.
    java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"displayName\" value=\"([^\"]*)\"")
        .matcher(shell.get("/newTaskListGroup.do"));
    assertTrue(name.find());
    assertTrue(name.group(1), name.group(1).startsWith("Task_list_group"));
    // Posting the proposed name creates a group that can be fetched by that name.
    shell.post("/createTaskListGroup.do", "displayName=" + URLEncoder.encode(name.group(1), "UTF-8"));
    assertEquals(name.group(1), tlm.getTaskListGroup(name.group(1)).getDisplayName());
  }

  @Test
  public void emptyNamesShowTheValidationMessage() throws Exception {
    // An empty display name is refused and no list named Nameless is stored.
    String list = shell.post("/saveTaskList.do", "referenceName=Nameless&displayName=&sampleDocument=order.json");
    assertTrue(list, list.contains("Required."));
    assertNull(tlm.getTaskList("Nameless"));
    saveList("Named", "order.json");
    // An empty task name is refused and adds no task to the list.
    String task = shell.post("/saveTaskJson.do?referenceName=Named", "taskListReferenceName=Named&new=true&index=0&taskDisplayName=");
    assertTrue(task, task.contains("Required."));
    assertEquals(0, tlm.getTaskList("Named").getTaskReferenceNames().length);
    assertTrue(shell.post("/createTaskListGroup.do", "displayName=").contains("Required."));
  }

  /**
   * Builds what the group page posts: an object whose group field is a string holding an escaped
   * JSON array, with a header giving the list count, then one enabled entry per list with ids from
   * 1 and parent 0. Example: tree("A") gives
   * {"group":"[{\"taskListGroupSize\":\"1\"},{\"referenceName\":\"A\",\"isEnabled\":\"true\",\"id\":\"1\",\"parentId\":\"0\"}]"}.
   */
  private static String tree(String... lists) {
    StringBuilder group = new StringBuilder("[{\\\"taskListGroupSize\\\":\\\"" + lists.length + "\\\"}");
    for (int i = 0; i < lists.length; i++) {
      group.append(",{\\\"referenceName\\\":\\\"").append(lists[i]).append("\\\",\\\"isEnabled\\\":\\\"true\\\",\\\"id\\\":\\\"")
          .append(i + 1).append("\\\",\\\"parentId\\\":\\\"0\\\"}");
    }
    return "{\"group\":\"" + group + "]\"}";
  }

  /**
   * Lists a group's task list reference names in the order of its pseudo groups, for comparison
   * with an expected array.
   */
  private static String[] order(TaskListGroup group) {
    PseudoTaskListGroup[] pseudo = group.getPseudoTaskListGroup();
    String[] names = new String[pseudo.length];
    for (int i = 0; i < pseudo.length; i++) {
      names[i] = pseudo[i].getTaskListReferenceName();
    }
    return names;
  }

  /**
   * Started by the first call to directory and shared by all later calls; null until then.
   */
  private static com.sun.net.httpserver.HttpServer backend;
  /**
   * Each backend request as its headers and body; copy-on-write because the server's handler
   * threads add to it while the test thread reads and clears it.
   */
  private static final List<Map.Entry<com.sun.net.httpserver.Headers, String>> seen = new java.util.concurrent.CopyOnWriteArrayList<>();

  /**
   * A listener and a project whose directory /name runs the task list or group and forwards to a backend (started once,
   * behind the remote "pagesBackend") that records each request and answers "9.50" on /price, "<answer/>" elsewhere.
   */
  private static String directory(String name, String process, ProcessType type) throws Exception {
    CommunicationManager cm = CommunicationManager.getInstance();
    // The backend and the pagesBackend remote are created only once, and later calls reuse them.
    if (backend == null) {
      backend = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
      backend.createContext("/", exchange -> {
        // Records the headers and body before answering.
        seen.add(Map.entry(exchange.getRequestHeaders(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        // /price answers 9.50 and any other path <answer/>, both as text/xml with an exact content
        // length.
        byte[] body = (exchange.getRequestURI().getPath().equals("/price") ? "9.50" : "<answer/>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      });
      backend.start();
      // The remote points at the backend's ephemeral port.
      cm.createRemotePolicy("pagesBackend", "http:/", "127.0.0.1", Integer.toString(backend.getAddress().getPort()));
    }
    HttpListenerPolicy listener = new HttpListenerPolicy();
    listener.setReferenceName(name + "Listener");
    listener.setDisplayName(name + "Listener");
    listener.setListenerIp("127.0.0.1");
    // Each directory gets its own listener on a free port, so several directories can coexist in
    // one run.
    listener.setListenerPort(WebAdminTestShell.freePort());
    listener.setEnabled(true);
    cm.addHttpListenerPolicy(listener);
    // The project is named after name and served at /name; its requests run process of the given
    // type before being forwarded to pagesBackend.
    FSVirtualDirectoryNode vd = LicensedProjects.createProject(name, NodeType.FS_PROJECT_NODE);
    vd.setListenerPolicyName(listener.getReferenceName());
    vd.setRemotePolicyName("pagesBackend");
    vd.setPath("/" + name);
    vd.setRequestProcessName(process);
    vd.setRequestProcessType(type);
    vd.setEnabled(true);
    NamespaceManager.getInstance().persistNode(vd);
    // The returned URL points at the listener's port and the directory's path.
    return "http://127.0.0.1:" + listener.getListenerPort() + "/" + name;
  }

  /** POSTs an XML document to the listener's directory. */
  private static HttpURLConnection send(String url, String xml, String header, String value) throws Exception {
    // Posts xml as text/xml with an optional extra header; getResponseCode is called so the
    // exchange completes before return, and callers read the code again from the returned
    // connection.
    HttpURLConnection c = (HttpURLConnection) new java.net.URL(url).openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "text/xml");
    if (header != null) {
      c.setRequestProperty(header, value);
    }
    try (OutputStream out = c.getOutputStream()) {
      out.write(xml.getBytes(StandardCharsets.UTF_8));
    }
    c.getResponseCode();
    return c;
  }

  /** What a browser posts from the page's first form as rendered: text and hidden fields, checked boxes, selected (else first) options. */
  private static Map<String, String> rendered(String page) {
    // Parses only the first form. Each input of type text or hidden, or whose attributes contain
    // checked, is kept by name; each select takes the value of its last option marked selected,
    // else its first option, using the option's value or else its text. A later field with the
    // same name overwrites an earlier one, an input without a type attribute counts only if
    // checked, and a select with no options maps to null.
    Map<String, String> fields = new LinkedHashMap<>();
    Matcher m = Pattern.compile("<input ([^>]*)>|<select ([^>]*)>(.*?)</select>", Pattern.DOTALL)
        .matcher(page.substring(page.indexOf("<form"), page.indexOf("</form>")));
    while (m.find()) {
      if (m.group(1) != null) {
        String type = attribute(m.group(1), "type");
        if (type.matches("text|hidden") || m.group(1).contains("checked")) {
          fields.put(attribute(m.group(1), "name"), attribute(m.group(1), "value"));
        }
      } else {
        String value = null;
        Matcher o = Pattern.compile("<option([^>]*)>([^<]*)").matcher(m.group(3));
        while (o.find()) {
          // Example: options a, b marked selected and c give a, then b, then keep b.
          value = value == null || o.group(1).contains("selected") ? (o.group(1).contains("value=") ? attribute(o.group(1), "value") : text(o.group(2))) : value;
        }
        fields.put(attribute(m.group(2), "name"), value);
      }
    }
    return fields;
  }

  /**
   * Returns the decoded value of the named attribute, or on when it is absent, which is what a
   * browser sends for a checked box without a value.
   */
  private static String attribute(String tag, String name) {
    Matcher a = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag);
    return a.find() ? text(a.group(1)) : "on";
  }

  /**
   * Decodes the few entities the pages use; &amp; is replaced last, so an escaped &amp;lt; becomes
   * &lt; and not <.
   */
  private static String text(String html) {
    return html.replace("&#034;", "\"").replace("&#039;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
  }

  /**
   * URL-encodes each field and joins them with &, then appends the extra pairs in more as given;
   * with no extra pairs the body ends with a trailing &.
   */
  private static String post(String path, Map<String, String> fields, String... more) throws Exception {
    StringBuilder body = new StringBuilder();
    for (Map.Entry<String, String> f : fields.entrySet()) {
      body.append(enc(f.getKey())).append('=').append(enc(f.getValue())).append('&');
    }
    return shell.post(path, body + String.join("&", more));
  }

  /** The editor's "new entry" button (which applies the task first), then the entry page's save. */
  private static String addEntry(Map<String, String> editor, String sourceType, String sourceName, String targetType,
      String targetName) throws Exception {
    // The new-entry action receives the whole editor form, so the task is applied and the entry
    // page returned; its fields are overwritten with the source and target and saved, which
    // returns the editor page for the next entry.
    String page = post("/newHeaderMapperEntry.do", editor);
    Map<String, String> entry = rendered(page);
    assertTrue(page, entry.containsKey("sourceType") && entry.containsKey("targetName"));
    entry.put("sourceType", sourceType);
    entry.put("sourceName", sourceName);
    entry.put("targetType", targetType);
    entry.put("targetName", targetName);
    return post("/saveHeaderMapperEntry.do", entry);
  }

  @Test
  public void headerMapperEntriesMadeOnItsPagesMapTheRequestThatReachesTheBackend() throws Exception {
    saveList("Mapped", "order.json");
    // The editor's own rendered fields are the starting point, with only the display name set.
    Map<String, String> task = rendered(shell.get("/newTaskHeaderMapper.do?taskListReferenceName=Mapped&new=true"));
    task.put("taskDisplayName", "Headers");
    String page = addEntry(task, "HEADER", "X-Order", "REQUEST_HEADER", "X-Copied");
    // The second entry starts from the editor page that the first save returned, so both entries
    // belong to one task.
    page = addEntry(rendered(page), "CONSTANT", "gold", "REQUEST_HEADER", "X-Tier");
    // Entries are listed in the order they were added.
    assertTrue(page, page.indexOf("X-Copied") > 0 && page.indexOf("X-Copied") < page.indexOf("X-Tier"));
    String ref = tlm.getTaskList("Mapped").getTaskReferenceNames()[0];

    // Moving entry 1 up swaps the two, so X-Tier comes first.
    page = post("/moveHeaderMapperEntry.do?headerIndex=1&direction=up", rendered(page));
    assertTrue(page, page.indexOf("X-Tier") < page.indexOf("X-Copied"));
    List<ProtocolHeaderMapperEntry> entries = ((ProtocolHeaderMapper) tlm.getTask(ref)).getEntries();
    assertEquals("X-Tier", entries.get(0).getTargetName());
    // selectedHeaders=0 now targets X-Tier, the first entry after the move.
    post("/disableHeaderMapperEntries.do", rendered(page), "selectedHeaders=0");
    assertFalse(((ProtocolHeaderMapper) tlm.getTask(ref)).getEntries().get(0).isEnabled());
    post("/enableHeaderMapperEntries.do", rendered(page), "selectedHeaders=0");
    assertTrue(((ProtocolHeaderMapper) tlm.getTask(ref)).getEntries().get(0).isEnabled());
    // A delete with no selection changes nothing and shows the message.
    assertTrue(post("/deleteHeaderMapperEntries.do", rendered(page)).contains("Nothing is selected."));
    // Deleting X-Tier leaves only the header-to-header entry.
    page = post("/deleteHeaderMapperEntries.do", rendered(page), "selectedHeaders=0");
    assertFalse(page, page.contains("X-Tier"));
    entries = ((ProtocolHeaderMapper) tlm.getTask(ref)).getEntries();
    assertEquals(1, entries.size());
    assertEquals(IdentifyHeaderCondition.ValueType.HEADER, entries.get(0).getSourceType());

    // The list is served through a directory: X-Order 42 must reach the backend as X-Copied 42,
    // with no X-Tier since that entry was deleted.
    String url = directory("mapped", "Mapped", ProcessType.TASK_LIST);
    seen.clear();
    assertEquals(200, send(url, "<order/>", "X-Order", "42").getResponseCode());
    assertEquals("42", seen.get(0).getKey().getFirst("X-Copied"));
    assertNull(seen.get(0).getKey().getFirst("X-Tier"));
  }

  @Test
  public void identifyConditionChosenOnItsPageLetsAMatchingOrderThroughItsGroupAndRefusesAnother() throws Exception {
    Document doc = new Document();
    doc.setReferenceName("pens.xml");
    doc.setDisplayName("pens.xml");
    doc.setDocument("<order><id>42</id><item>pen</item></order>".getBytes(StandardCharsets.UTF_8));
    tlm.addDocument(doc);
    saveList("Pens", "pens.xml");
    String page = shell.get("/newTaskIdentify.do?taskListReferenceName=Pens&new=true");
    // The identify page lists the sample's nodes as selectedNodes boxes; the number of the item
    // node is captured.
    Matcher item = Pattern.compile("name=\"selectedNodes\" value=\"(\\d+)\"/> item<").matcher(page);
    assertTrue(page, item.find());
    Map<String, String> task = rendered(page);
    task.put("taskDisplayName", "PenOrder");
    // Applying with the item node selected returns the condition page, whose first comparator
    // defaults to exists.
    Map<String, String> condition = rendered(post("/applyTaskIdentify.do", task, "selectedNodes=" + item.group(1)));
    assertEquals("exists", condition.get("comparator[0]"));
    // The condition becomes equal to pen, so the stored XPath is the page's xpath[0] followed by =
    // "pen".
    condition.put("comparator[0]", "=");
    condition.put("value[0]", "pen");
    post("/saveTaskIdentify.do?referenceName=Pens", condition);
    Identify identify = (Identify) tlm.getTask(tlm.getTaskList("Pens").getTaskReferenceNames()[0]);
    assertEquals(1, identify.getXPaths().length);
    assertEquals(condition.get("xpath[0]") + " = \"pen\"", identify.getXPaths()[0].getXPath());

    // A group holding only Pens is served, so the identify task decides whether a request is
    // forwarded.
    shell.post("/createTaskListGroup.do", "displayName=PenGroup");
    shell.post("/applyTaskListGroup.do", "referenceName=PenGroup&displayName=PenGroup&taskListTreeJSON=" + enc(tree("Pens")));
    String url = directory("pens", "PenGroup", ProcessType.TASK_LIST_GROUP);
    seen.clear();
    // An order for pen matches and reaches the backend; an order for ink gets a code of 400 or
    // more and the backend count stays 1.
    assertEquals(200, send(url, "<order><id>7</id><item>pen</item></order>", null, null).getResponseCode());
    assertEquals(1, seen.size());
    int refused = send(url, "<order><id>8</id><item>ink</item></order>", null, null).getResponseCode();
    assertTrue(String.valueOf(refused), refused >= 400);
    assertEquals(1, seen.size());
  }

  @Test
  public void identifyHeaderFilterAddedAndEditedOnItsPageLetsItsCarrierThroughAndRefusesAnother() throws Exception {
    saveList("Carriers", "order.json");
    Map<String, String> task = rendered(shell.get("/newTaskIdentify.do?taskListReferenceName=Carriers&new=true"));
    task.put("taskDisplayName", "Carrier");
    // The empty identify task is saved first so it has a reference, needed to open its page and
    // add a filter.
    post("/saveTaskIdentify.do?referenceName=Carriers", task);
    String ref = tlm.getTaskList("Carriers").getTaskReferenceNames()[0];
    String page = shell.get("/showTaskIdentify.do?taskListReferenceName=Carriers&taskReferenceName=" + ref);

    // the Identify page's New link opens the filter page; a missing name or a comparator not offered is refused
    Map<String, String> filter = rendered(shell.get("/" + link(page, "newTaskIdentifyFilter")));
    // The new filter page defaults the comparator to EQUAL.
    assertEquals("EQUAL", filter.get("comparator"));
    filter.put("filterType", "REQUEST_HEADER");
    filter.put("valueType", "CONSTANT");
    filter.put("value", "MSC");
    // Without headerName the save is refused as required.
    page = post("/saveTaskIdentifyFilter.do", filter);
    assertTrue(page, page.contains("Required."));
    filter.put("headerName", "X-Carrier");
    // LIKE is not offered, so it is refused and no header condition is stored.
    filter.put("comparator", "LIKE");
    page = post("/saveTaskIdentifyFilter.do", filter);
    assertTrue(page, page.contains("Invalid choice: LIKE"));
    assertTrue(((Identify) tlm.getTask(ref)).getHeaderConditions().isEmpty());
    filter.put("comparator", "EQUAL");
    page = post("/saveTaskIdentifyFilter.do", filter);
    assertTrue(page, page.contains("X-Carrier") && page.contains("MSC"));

    // its row's link opens it again, and the value is changed there
    filter = rendered(shell.get("/" + link(page, "showTaskIdentifyFilter")));
    assertEquals("X-Carrier", filter.get("headerName"));
    assertEquals("REQUEST_HEADER", filter.get("filterType"));
    // Editing replaces the value in place: still one condition, EQUAL and enabled.
    filter.put("value", "Maersk");
    post("/saveTaskIdentifyFilter.do", filter);
    List<IdentifyHeaderCondition> conditions = ((Identify) tlm.getTask(ref)).getHeaderConditions();
    assertEquals(1, conditions.size());
    assertEquals(IdentifyHeaderCondition.Comparator.EQUAL, conditions.get(0).getComparator());
    assertEquals("Maersk", conditions.get(0).getValue());
    assertTrue(conditions.get(0).isEnabled());

    // Only the edited value passes; the earlier value is refused and never reaches the backend.
    String url = directory("carriers", "Carriers", ProcessType.TASK_LIST);
    seen.clear();
    assertEquals(200, send(url, "<order/>", "X-Carrier", "Maersk").getResponseCode());
    assertEquals(1, seen.size());
    int refused = send(url, "<order/>", "X-Carrier", "MSC").getResponseCode();
    assertTrue(String.valueOf(refused), refused >= 400);
    assertEquals(1, seen.size());
  }

  /** The address of the page's first link to the given action. */
  private static String link(String page, String action) {
    // Returns the first href value starting with action.do?, with entities decoded; action is a
    // regex fragment and a missing link fails the test.
    Matcher m = Pattern.compile("href=\"(" + action + "\\.do\\?[^\"]*)\"").matcher(page);
    assertTrue(page, m.find());
    return text(m.group(1));
  }

  @Test
  public void enrichPageOpensWithRemotesPresentAndItsTaskEnrichesTheRequest() throws Exception {
    // The directory is created before the list exists, so the pagesBackend remote is registered
    // before the enrich page is opened, which must offer it.
    String url = directory("enriched", "Enriched", ProcessType.TASK_LIST);
    saveList("Enriched", "order.json");
    String page = shell.get("/newTaskEnrichMessage.do?taskListReferenceName=Enriched&new=true");
    assertTrue(page, page.contains("pagesBackend"));
    Map<String, String> task = rendered(page);
    task.put("taskDisplayName", "Price");
    task.put("remotePolicy", "pagesBackend");
    task.put("remotePath", "/price");
    // what the page's task list chooser sets: the list that takes the price from the answer
    task.put("responseProcessType", "TASK_LIST");
    // The response list PriceAnswer maps the whole answer document into the price attribute.
    task.put("responseProcess", list("PriceAnswer", mapper(IdentifyHeaderCondition.ValueType.DOCUMENT, "",
        IdentifyHeaderCondition.ValueType.ATTRIBUTE, "price")));
    post("/saveTaskEnrichMessage.do?referenceName=Enriched", task);
    TaskList enriched = tlm.getTaskList("Enriched");
    assertEquals(1, enriched.getTaskReferenceNames().length);
    // A second mapper added after the enrich task makes the document from a template filled from
    // price, so <order/> is forwarded as <order><price>9.50</price></order>, 9.50 being the
    // backend's /price answer.
    ProtocolHeaderMapper template = mapper(IdentifyHeaderCondition.ValueType.TEMPLATE, "<order><price>{price}</price></order>",
        IdentifyHeaderCondition.ValueType.DOCUMENT, "");
    tlm.addTask(template);
    enriched.addTaskReferenceName(template.getReferenceName());
    tlm.modifyTaskList(enriched);

    seen.clear();
    assertEquals(200, send(url, "<order/>", null, null).getResponseCode());
    // The last request recorded is read, after the call to /price that the enrich task makes.
    assertEquals("<order><price>9.50</price></order>", seen.get(seen.size() - 1).getValue());
  }

  /**
   * Builds an enabled one-entry mapper whose unique reference name from the manager also serves as
   * display name; it is not added to the manager here.
   */
  private static ProtocolHeaderMapper mapper(IdentifyHeaderCondition.ValueType sourceType, String source,
      IdentifyHeaderCondition.ValueType targetType, String target) throws Exception {
    ProtocolHeaderMapperEntry entry = new ProtocolHeaderMapperEntry();
    entry.setSourceType(sourceType);
    entry.setSourceName(source);
    entry.setTargetType(targetType);
    entry.setTargetName(target);
    ProtocolHeaderMapper mapper = new ProtocolHeaderMapper();
    mapper.setEntries(new java.util.ArrayList<>(List.of(entry)));
    mapper.setReferenceName(tlm.uniqueTaskName("pagesMapper"));
    mapper.setDisplayName(mapper.getReferenceName());
    mapper.setEnabled(true);
    return mapper;
  }

  /**
   * Adds the mapper task and a new list holding it, and returns the list's reference name for the
   * form.
   */
  private static String list(String name, ProtocolHeaderMapper mapper) throws Exception {
    tlm.addTask(mapper);
    TaskList list = tlm.createTaskList(name);
    list.addTaskReferenceName(mapper.getReferenceName());
    tlm.addTaskList(list);
    return list.getReferenceName();
  }

  /**
   * The fields of the page's first form in the order a browser posts them, joined as "name=value&...": text and
   * hidden fields, checked boxes, selected (else first) options, and of the radios named onError the one with the
   * value chosen.
   */
  private static String submitted(String page, String onError) {
    // Walks the first form like rendered, but keeps order and duplicates in a list, leaves values
    // unencoded, and of the radios named onError keeps only the one whose value equals onError.
    List<String> fields = new java.util.ArrayList<>();
    Matcher m = Pattern.compile("<input ([^>]*)>|<select ([^>]*)>(.*?)</select>", Pattern.DOTALL)
        .matcher(page.substring(page.indexOf("<form"), page.indexOf("</form>")));
    while (m.find()) {
      if (m.group(1) != null) {
        String type = attribute(m.group(1), "type");
        String name = attribute(m.group(1), "name");
        // Example: radios onError 0 and 1 with onError "1" add onError=1 whichever the page marks
        // checked.
        if (type.equals("radio") && name.equals("onError") ? attribute(m.group(1), "value").equals(onError)
            : type.matches("text|hidden") || m.group(1).contains("checked")) {
          fields.add(name + "=" + attribute(m.group(1), "value"));
        }
      } else {
        String value = null;
        Matcher o = Pattern.compile("<option([^>]*)>([^<]*)").matcher(m.group(3));
        while (o.find()) {
          value = value == null || o.group(1).contains("selected") ? (o.group(1).contains("value=") ? attribute(o.group(1), "value") : text(o.group(2))) : value;
        }
        fields.add(attribute(m.group(2), "name") + "=" + value);
      }
    }
    return String.join("&", fields);
  }

  @Test
  public void errorHandlingChosenOnTheJavaScriptPageIsStored() throws Exception {
    saveList("Continues", "order.json");
    String form = submitted(shell.get("/newTaskExecuteJS.do?taskListReferenceName=Continues"), "1");
    // The rendered taskDisplayName is removed wherever it stands and a new one appended; the
    // fields go as multipart parts, which is why they stay unencoded.
    multipart("/saveTaskExecuteJS.do?referenceName=Continues", form.replaceAll("(^|&)taskDisplayName=[^&]*", "") + "&taskDisplayName=GoesOn",
        "script", "on.js", "'on';");
    String ref = tlm.getTaskList("Continues").getTaskReferenceNames()[0];
    // The onError value 1 chosen on the page must be stored on the task.
    assertEquals(1, tlm.getTask(ref).getOnError());
  }

  @Test
  public void errorHandlingChosenOnTheForLoopPageIsStored() throws Exception {
    saveList("Items", "order.json");
    saveList("Loops", "order.json");
    String form = submitted(shell.get("/newTaskForLoop.do?taskListReferenceName=Loops"), "1");
    // The fields this test sets are stripped from the rendered form before its own values are
    // appended, so each is sent once and the loop points at the Items list.
    shell.post("/saveTaskForLoop.do?referenceName=Loops", form.replaceAll("(^|&)(taskDisplayName|itemAttribute|itemsAttribute|process|processType)=[^&]*", "")
        + "&taskDisplayName=Each&itemAttribute=item&itemsAttribute=items&process=Items&processType=TASK_LIST");
    String[] refs = tlm.getTaskList("Loops").getTaskReferenceNames();
    assertEquals(1, refs.length);
    assertEquals(1, tlm.getTask(refs[0]).getOnError());
  }
}

/*
 * Integration tests that drive the web admin through a shared shell: they create task lists and
 * tasks by posting each form as the rendered page would submit it, with chosen values typed in.
 * They then send XML through an HTTP listener directory to a recording backend and check what
 * arrives. The shell, the backend and its `seen` log are static and shared by all tests. `route`
 * must run before `newTask`, because `newTask` follows the "new task" link on the list's page. The
 * PGP test also makes a key and policies, then signs a request directly and, where gpg exists,
 * verifies the signature.
 */
package com.ralreza.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.WebAdminTestShell;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.task.Pgp;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.security.PgpPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.pgp.PgpManager;
import com.ralreza.server.security.pgp.PgpSigner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tasks made on the generic task settings page (and the PGP policy page) behind the licence check, posted as the pages
 * render them, in a task list on an HTTP listener's directory, with a request of ours sent through it to a backend.
 */
public class TaskSettingsPagesIT {

  private static WebAdminTestShell shell;
  private static com.sun.net.httpserver.HttpServer backend;
  /**
   * The backend appends each request it receives here; `send` clears it first and reads entry 0,
   * so each send expects at least one request to reach the backend.
   */
  private static final List<GatewayTestServer.Seen> seen = GatewayTestServer.newLog();

  @BeforeClass
  public static void start() throws Exception {
    shell = new WebAdminTestShell("tasksettings");
    backend = GatewayTestServer.backend(seen);
  }

  @AfterClass
  public static void stop() throws Exception {
    // A delay of 0 stops the backend at once, without waiting for open exchanges; it is stopped
    // before the shell.
    backend.stop(0);
    shell.stop();
  }

  /** The fields of the page's first form as a browser posts them, with the given values typed in */
  static Map<String, String> asRendered(String page, Map<String, String> typed) {
    Map<String, String> fields = new LinkedHashMap<>();
    // Only the text before the first `</form>` is scanned, and a page without one throws here.
    // Groups 2/3 match text and hidden inputs, 4/5 checked checkboxes and radios (unchecked ones
    // are left out, as a browser does), 6/7 textareas and 8/9 selects; attributes must appear in
    // exactly this order.
    Matcher field = Pattern.compile("<input type=\"(text|hidden)\" name=\"([^\"]+)\" value=\"([^\"]*)\""
        + "|<input type=\"(?:checkbox|radio)\" name=\"([^\"]+)\" value=\"([^\"]*)\" checked"
        + "|<textarea name=\"([^\"]+)\"[^>]*>([^<]*)</textarea>|<select name=\"([^\"]+)\">(.*?)</select>", Pattern.DOTALL)
        .matcher(page.substring(0, page.indexOf("</form>")));
    while (field.find()) {
      if (field.group(2) != null) {
        fields.put(field.group(2), field.group(3));
      } else if (field.group(4) != null) {
        fields.put(field.group(4), field.group(5));
      } else if (field.group(6) != null) {
        fields.put(field.group(6), field.group(7));
      } else {
        String value = "";
        // The value is the first option's value unless a later option is marked selected, in which
        // case the last selected option wins. An option's `value` attribute is used, else its
        // text: for `<option>A</option><option selected="selected">B</option>` the result is "B".
        Matcher option = Pattern.compile("<option(?: value=\"([^\"]*)\")?\\s*(selected[^>]*)?>([^<]*)<").matcher(field.group(9));
        for (boolean first = true; option.find(); first = false) {
          if (first || option.group(2) != null) {
            value = option.group(1) != null ? option.group(1) : option.group(3);
          }
        }
        fields.put(field.group(8), value);
      }
    }
    // `&amp;` is decoded last so that "&amp;lt;" becomes "&lt;" rather than "<".
    fields.replaceAll((k, v) -> v.replace("&lt;", "<").replace("&gt;", ">").replace("&#039;", "'").replace("&#034;", "\"")
        .replace("&amp;", "&"));
    // Typed values replace rendered ones in place (a `LinkedHashMap` keeps a key's position), and
    // new names are appended at the end.
    fields.putAll(typed);
    return fields;
  }

  private static String urlEncoded(Map<String, String> fields) throws Exception {
    StringBuilder body = new StringBuilder();
    for (Map.Entry<String, String> e : fields.entrySet()) {
      // The pairs are form-urlencoded in UTF-8, with "&" only between them.
      body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
          .append(URLEncoder.encode(e.getValue(), "UTF-8"));
    }
    return body.toString();
  }

  /** The link of the task list's page to the given page (its "new task" link, or a task's row) */
  private static String link(String list, String page) throws Exception {
    String listPage = shell.get("/showTaskList.do?referenceName=" + list);
    // `page` goes into the regex unescaped and the first matching link wins; the result gets one
    // leading slash and has `&amp;` decoded so it can be requested again.
    Matcher link = Pattern.compile("<a href=\"/?(" + page + "\\.do\\?[^\"]*)\">").matcher(listPage);
    assertTrue(listPage, link.find());
    return "/" + link.group(1).replace("&amp;", "&");
  }

  /** A task made on its page: the page opened from its task list's "new task" link, saved as rendered */
  private static void newTask(String list, String editor, String name, String... settings) throws Exception {
    Map<String, String> typed = new LinkedHashMap<>();
    typed.put("taskDisplayName", name);
    // `settings` alternates name and value, so an odd count throws; each name is posted as
    // `setting(name)`.
    for (int i = 0; i < settings.length; i += 2) {
      typed.put("setting(" + settings[i] + ")", settings[i + 1]);
    }
    save(list, editor, shell.get(link(list, "newTask" + editor)), typed);
  }

  /** A task's page posted as rendered (multipart), with the given values typed in */
  private static void save(String list, String editor, String page, Map<String, String> typed) throws Exception {
    Map<String, String> fields = asRendered(page, typed);
    StringBuilder body = new StringBuilder();
    // Each field becomes one part under the fixed boundary "form"; the closing delimiter is
    // appended when the body is written.
    for (Map.Entry<String, String> e : fields.entrySet()) {
      body.append("--form\r\nContent-Disposition: form-data; name=\"").append(e.getKey()).append("\"\r\n\r\n").append(e.getValue())
          .append("\r\n");
    }
    HttpURLConnection c = shell.get("/saveTask" + editor + ".do?referenceName=" + list, shell.adminCookie);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=form");
    try (OutputStream o = c.getOutputStream()) {
      o.write(body.append("--form--\r\n").toString().getBytes(StandardCharsets.UTF_8));
    }
    // The body is read first so that a failing assertion shows it; a save counts as done only when
    // the status is 200 and the page has no error markers.
    String saved = WebAdminTestShell.read(c);
    assertEquals(saved, 200, c.getResponseCode());
    assertFalse(saved, saved.contains("errorsPresent") || saved.contains("inputErrorMessage"));
  }

  /** A task list made on its page, run on the requests of a new listener's directory */
  private static void route(String list) throws Exception {
    // The list is created through its own form before the listener directory names it as the
    // TASK_LIST process to run.
    shell.post("/saveTaskList.do", "referenceName=" + list + "&displayName=" + list + "&enabled=true&description=");
    HttpListenerPolicy listener = new HttpListenerPolicy();
    listener.setEnabled(true);
    FSVirtualDirectoryNode vd = GatewayTestServer.proxy(list, listener, backend);
    vd.setRequestProcessName(list);
    vd.setRequestProcessType(ProcessType.TASK_LIST);
    // The directory is persisted after its process is set, so requests to it run this list.
    NamespaceManager.getInstance().persistNode(vd);
  }

  private static GatewayTestServer.Seen send(String list, String xml) throws Exception {
    // The listener is found by the list's name plus "Listener".
    int port = com.ralreza.server.listener.CommunicationManager.getInstance().getHttpListenerPolicy(list + "Listener").getListenerPort();
    // The log is cleared so that entry 0 is this request's copy at the backend.
    seen.clear();
    HttpURLConnection c = GatewayTestServer.post("http://127.0.0.1:" + port + "/" + list, xml);
    assertEquals(WebAdminTestShell.read(c), 200, c.getResponseCode());
    return seen.get(0);
  }

  @Test
  public void mappingTasksMadeOnTheirPagesChangeTheRequest() throws Exception {
    route("Ports");
    // Four tasks in one list, in this order; the last assertion checks their combined effect on
    // one order.
    newTask("Ports", "Map", "ToCode", "mapXmlElements", "code=/order/port", "targetType", "ATTRIBUTE");
    newTask("Ports", "MappingTable", "ToCity", "keyAttributeName", "code", "valueAttributeName", "city",
        "lookupTable", "NLRTM=Rotterdam\r\nDEHAM=Hamburg\r\n");
    newTask("Ports", "MapToDoc", "City", "mapToDocElements", "city=/order/city", "valueType", "ATTRIBUTE");
    newTask("Ports", "RemoveXmlNode", "NoSecret", "XPaths", "/order/secret\r\n/order/note");
    assertEquals(4, TaskListManager.getInstance().getTaskList("Ports").getTaskReferenceNames().length);
    // each list setting is shown again one entry a line
    String page = shell.get(String.format(com.ralreza.server.process.task.MappingTable.LINK_URL, "Ports", 1));
    assertTrue(page, page.contains("NLRTM=Rotterdam\nDEHAM=Hamburg</textarea>"));

    // DEHAM is looked up in the table as Hamburg and written into `<city>`, while `<secret>` and
    // `<note>` are removed.
    String out = send("Ports", "<order><port>DEHAM</port><city/><secret>s</secret><note>n</note></order>").body;
    assertTrue(out, out.endsWith("<order><port>DEHAM</port><city>Hamburg</city></order>"));
  }

  @Test
  public void tasksMadeFromTheListPageRunInTheOrderMade() throws Exception {
    route("Copies");
    newTask("Copies", "Map", "PortToCode", "mapXmlElements", "code=/order/port", "targetType", "ATTRIBUTE");
    newTask("Copies", "MapToDoc", "CodeToCopy", "mapToDocElements", "code=/order/copy", "valueType", "ATTRIBUTE");
    newTask("Copies", "RemoveXmlNode", "NoPort", "XPaths", "/order/port");
    // The rows must show numbers 1 to 3 with indexes 0 to 2 in creation order; DOTALL lets `.*`
    // cross the lines between rows.
    String rows = "<td>1</td>\\s*<td><a href=\"/showTaskMap\\.do[^\"]*index=0\">PortToCode</a>.*"
        + "<td>2</td>\\s*<td><a href=\"/showTaskMapToDoc\\.do[^\"]*index=1\">CodeToCopy</a>.*"
        + "<td>3</td>\\s*<td><a href=\"/showTaskRemoveXmlNode\\.do[^\"]*index=2\">NoPort</a>";
    String page = shell.get("/showTaskList.do?referenceName=Copies");
    assertTrue(page, Pattern.compile(rows, Pattern.DOTALL).matcher(page).find());
    String out = send("Copies", "<order><port>DEHAM</port><copy/></order>").body;
    // The port's text reaches `<copy>` before `<port>` is removed, which holds only if the tasks
    // run in the order they were made.
    assertTrue(out, out.endsWith("<order><copy>DEHAM</copy></order>"));

    // the middle task opened from its row and saved stays in its place
    save("Copies", "MapToDoc", shell.get(link("Copies", "showTaskMapToDoc")), new LinkedHashMap<>());
    page = shell.get("/showTaskList.do?referenceName=Copies");
    assertTrue(page, Pattern.compile(rows, Pattern.DOTALL).matcher(page).find());
    assertEquals(3, TaskListManager.getInstance().getTaskList("Copies").getTaskReferenceNames().length);
  }

  @Test
  public void pgpTaskMadeOnItsPageSignsTheRequestAsItsPolicySays() throws Exception {
    shell.post("/generatePgpKey.do", "keyName=signer&userName=Alice+Tester&email=alice%40example.com"
        + "&algorithm=RSA&size=2048&neverExpires=true&passphrase=secret1&confirmPassphrase=secret1");
    // The key is awaited for up to 60 seconds in 200 ms steps; if it never appears, the loop ends
    // and the policy assertions below fail.
    long deadline = System.currentTimeMillis() + 60000;
    while (!Arrays.asList(PgpManager.getInstance().getKeyAliases()).contains("signer") && System.currentTimeMillis() < deadline) {
      Thread.sleep(200);
    }
    Map<String, String> typed = new LinkedHashMap<>();
    typed.put("name", "signing");
    typed.put("type", "sign");
    typed.put("signKeyPair", "signer");
    typed.put("signAsciiArmor", "true");
    String page = shell.get("/newPgpPolicy.do");
    // The blank policy page is reused for the second policy, and `typed` still holds the signing
    // entries, so only the changed keys differ.
    String saved = shell.post("/createPgpPolicy.do", urlEncoded(asRendered(page, typed)));
    assertFalse(saved, saved.contains("errorsPresent"));
    assertEquals("signer", SecurityPolicyManager.getInstance().getPgpPolicy("signing").getFirstKeyAlias());
    // the encoding is chosen from the encodings the policy reads, and shown again as stored
    typed.put("name", "encrypting");
    typed.put("type", "encrypt");
    typed.put("encryptCertOrKeyPairArray", "signer");
    // Choosing the RFC 1991 encoding is stored as the compatible-format flag, and the page then
    // shows that option selected by its text.
    typed.put("encodingType", PgpPolicy.RFC1991_ENCODE_STR);
    shell.post("/createPgpPolicy.do", urlEncoded(asRendered(page, typed)));
    assertTrue(SecurityPolicyManager.getInstance().getPgpPolicy("encrypting").getGenerateCompatibleFormat());
    page = shell.get("/showPgpPolicy.do?name=encrypting");
    assertTrue(page, page.contains("<option selected=\"selected\">RFC 1991 (PGP 2.6 compatible)</option>"));

    route("Signed");
    newTask("Signed", "Pgp", "Sign", "pgpPolicy", "signing");
    // unlicensed, the task's feature check stops the request: nothing passes unsigned
    int port = com.ralreza.server.listener.CommunicationManager.getInstance().getHttpListenerPolicy("SignedListener").getListenerPort();
    seen.clear();
    // Unlicensed, the request fails with 500 and the backend sees nothing.
    assertEquals(500, GatewayTestServer.post("http://127.0.0.1:" + port + "/Signed", "<order>1</order>").getResponseCode());
    assertTrue(seen.isEmpty());
    // behind the check, the stored task's policy signs the request as the task hands it on
    Pgp task = (Pgp) TaskListManager.getInstance().getTask(TaskListManager.getInstance().getTaskList("Signed").getTaskReferenceNames()[0]);
    PgpPolicy policy = SecurityPolicyManager.getInstance().getPgpPolicy(task.getPgpPolicy());
    assertEquals(PgpPolicy.TYPE_SIGN, policy.getPolicyType());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PgpSigner.sign(new ByteArrayInputStream("<order>1</order>".getBytes(StandardCharsets.UTF_8)), out, policy, false, "Signed",
        new ProcessState());
    String signed = out.toString("UTF-8");
    // With ASCII armor set on the policy, the output starts with the armor header.
    assertTrue(signed, signed.startsWith("-----BEGIN PGP MESSAGE-----"));

    // Verification runs only where `/usr/bin/gpg` is executable; a temporary home keeps the keys
    // out of any other keyring.
    if (new File("/usr/bin/gpg").canExecute()) {
      File home = Files.createTempDirectory("gpg").toFile();
      File key = new File(home, "signer.asc");
      try (FileOutputStream keys = new FileOutputStream(key)) {
        PgpManager.getInstance().exportKeyRings(keys, PgpManager.PUBLIC_KEY_PART);
      }
      File message = new File(home, "order.asc");
      Files.write(message.toPath(), signed.getBytes(StandardCharsets.UTF_8));
      // The exported public keys are imported, then the signed message must verify, each with exit
      // code 0.
      assertEquals(0, gpg(home, "--import", key.getPath()));
      assertEquals(0, gpg(home, "--verify", message.getPath()));
    }
  }

  private static int gpg(File home, String... args) throws Exception {
    // `--batch` stops gpg from prompting; `inheritIO` sends its output to the test log, and
    // `waitFor` returns its exit code.
    List<String> command = new java.util.ArrayList<>(Arrays.asList("gpg", "--batch", "--homedir", home.getPath()));
    command.addAll(Arrays.asList(args));
    return new ProcessBuilder(command).inheritIO().start().waitFor();
  }
}

/*
 * Runs the central-management pages against a real second server on loopback. Setup exports this
 * server's configuration with its ports switched to two fresh ones, then puts its own ports back.
 * It writes the export to a file and starts the server jar on a copied base directory that imports
 * it, then waits until the managed side has logged the import and is listening. The tests then
 * save, test, edit, export and publish through the web admin and GdmManager, and check the managed
 * server's log for completion messages. All tests share the static shell, process, log and ports,
 * and several of them save the "managed" machine if it is absent.
 */
package com.ralreza.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.gdm.AgentGroup;
import com.ralreza.server.gdm.GdmManager;
import com.ralreza.server.gdm.ManagedMachinePolicy;
import com.ralreza.server.listener.AclManager;
import com.ralreza.server.listener.IpAclPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Central management between two servers on loopback: this one (in-process, its web admin behind the
 * licence check) manages a second one started from the jar with its own base directory, which takes
 * this server's configuration (and so its admin user) with -loadFsx. The full sync hands the managed
 * server this server's ports, which it cannot take on this host, so the test that runs it sorts last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GdmPagesIT {

  /**
   * Shared by every test and stopped last in stop(); its adminCookie and root are used for raw
   * connections and for files on disk.
   */
  private static WebAdminTestShell shell;
  /**
   * Null if setup fails before launch, which is why stop() checks it.
   */
  private static Process managed;
  /**
   * Receives the managed process's combined stdout and stderr; tests read it whole and count
   * completion messages in it.
   */
  private static File managedLog;
  /**
   * Picked before launch and handed over twice: inside the exported policy and on the command
   * line.
   */
  private static int managedPort;
  private static int managedGdmPort;

  @BeforeClass
  public static void start() throws Exception {
    shell = new WebAdminTestShell("gdm");
    managedPort = WebAdminTestShell.freePort();
    managedGdmPort = WebAdminTestShell.freePort();
    // Both servers share one host here: the exported system policy names the managed server's ports.
    SystemPolicy sp = SystemManager.getInstance().getSystemPolicy();
    // The original ports are kept so they can be restored once the export has been read.
    int port = sp.getWebAdminPort();
    int gdmPort = sp.getGdmPort();
    sp.setWebAdminPort(managedPort);
    sp.setGdmPort(managedGdmPort);
    // Must be stored before the export so that the fsx carries the managed server's ports rather
    // than this server's.
    SystemManager.getInstance().modifySystemPolicy(sp);
    HttpURLConnection export = shell.post("/exportConfiguration.do", shell.adminCookie,
        "useFile=true&exportPassword=Exp0rt-Pass&confirmExportPassword=Exp0rt-Pass");
    ByteArrayOutputStream fsx = new ByteArrayOutputStream();
    export.getInputStream().transferTo(fsx);
    sp = SystemManager.getInstance().getSystemPolicy();
    sp.setWebAdminPort(port);
    sp.setGdmPort(gdmPort);
    SystemManager.getInstance().modifySystemPolicy(sp);
    // Waits until both managed ports are free and this server's own gdm port answers again, so the
    // listeners have settled back before the second server binds; the loop has no deadline of its
    // own.
    while (answers(managedPort) || answers(managedGdmPort) || !answers(gdmPort)) {
      Thread.sleep(200);
    }
    // The export is written under shell.root because -loadFsx takes a file path.
    File fsxFile = new File(shell.root, "managed.fsx");
    Files.write(fsxFile.toPath(), fsx.toByteArray());

    File base = new File(shell.root, "managed");
    // Each run gives the managed server a fresh copy of target/base, so it never writes into the
    // shared directory.
    FileUtils.copyDirectory(new File("target/base"), base);
    managedLog = new File(shell.root, "managed.log");
    // Uses the running JVM's java binary; the server.jar system property overrides the jar path,
    // and all output goes to managedLog.
    managed = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
        System.getProperty("server.jar", "target/xmlserver-1.0-SNAPSHOT.jar"), base.getAbsolutePath(), "-logToConsole=true",
        "-port=" + managedPort, "-gdmPort=" + managedGdmPort, "-loadFsx=" + fsxFile, "-fsxPassword=Exp0rt-Pass")
        .redirectErrorStream(true).redirectOutput(managedLog).start();
    // Bounds the readiness loop below to three minutes.
    long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
    // the import of the fsx ends with a restart of the managed server's admin listeners on its ports
    String imported = ResourceBundleWrapper.LOGGING.getString("CFGMGR_IMPORT_COMPLETE");
    // up counts consecutive one-second checks in which the log holds the import-complete message
    // and the gdm port answers, and any miss resets it to 0; five checks in a row end the loop,
    // e.g. passes at checks 1 and 2 and a miss at 3 put it back to 0. The sleep sits in the update
    // clause, so the first check runs at once.
    for (int up = 0; up < 5 && System.currentTimeMillis() < deadline; Thread.sleep(1000)) {
      up = log().contains(imported) && answers(managedGdmPort) ? up + 1 : 0;
    }
    // Reached also when the deadline ran out; the whole log is then the failure message.
    assertTrue(log(), answers(managedGdmPort));

    // the managed machine's certificate is its own self-signed one: a policy that does not check it
    SslInitiationPolicy ssl = SecurityPolicyManager.getInstance().createSslInitiationPolicy();
    // This reference name is what machineForm sends as sslInitiationPolicy.
    ssl.setReferenceName("gdm_agents");
    ssl.setDisplayName("gdm_agents");
    ssl.setAuthenticateBackend(false);
    ssl.setIgnoreHostnameVerification(true);
    SecurityPolicyManager.getInstance().addSslInitiationPolicy(ssl);
  }

  @AfterClass
  public static void stop() throws Exception {
    if (managed != null) {
      // destroy() is followed by a bounded wait so the process has exited before the shell and its
      // directories are stopped.
      managed.destroy();
      managed.waitFor(1, TimeUnit.MINUTES);
    }
    shell.stop();
  }

  /**
   * Any exception on connect, refused or otherwise, counts as not answering.
   */
  private static boolean answers(int port) {
    try (Socket s = new Socket("127.0.0.1", port)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Rereads the whole file on each call, so counts from two calls can be compared.
   */
  private static String log() throws Exception {
    return FileUtils.readFileToString(managedLog, StandardCharsets.UTF_8);
  }

  /**
   * Name and password are inserted without URL encoding; gdmUser is admin because the managed
   * server imported this server's users with the fsx.
   */
  private static String machineForm(String name, String password) {
    return "displayName=" + name + "&host=127.0.0.1&webAdminPort=" + managedPort + "&gdmPort=" + managedGdmPort
        + "&gdmUser=admin&gdmPassword=" + password + "&sslInitiationPolicy=gdm_agents";
  }

  @Test
  public void theManagedMachineIsSavedTestedAndGetsTheConfigurationAndAPackage() throws Exception {
    assertTrue(shell.get("/newManagedMachine.do").contains("saveManagedMachine.do"));
    // Saved with the real admin password; the lookup below finds it under its display name
    // "managed".
    shell.post("/saveManagedMachine.do", "newMachine=true&" + machineForm("managed", WebAdminTestShell.PASSWORD));
    ManagedMachinePolicy policy = GdmManager.getInstance().getManagedMachinePolicy("managed");
    assertEquals(managedGdmPort, policy.getGdmPort());
    assertTrue(shell.get("/showManagedMachineList.do").contains("referenceName=managed"));

    // Sends HIDDEN_PASSWORD in place of the password and still expects an answer, so the test
    // relies on the stored password being used for that value.
    String tested = shell.post("/testManagedMachine.do", "referenceName=managed&" + machineForm("managed", "HIDDEN_PASSWORD"));
    assertTrue(tested, tested.contains("The managed machine answered."));

    // the full sync: the whole configuration, imported on the managed side
    GdmManager.getInstance().pushConfiguration(policy);
    // Read from the same LOGGING bundle the managed server logs from, so the text matches without
    // hard-coding it.
    String done = ResourceBundleWrapper.LOGGING.getString("GD_SRV_TRANS_COMPLETE");
    // Checked once right after pushConfiguration returns, with no polling.
    assertTrue(log(), log().contains(done));

    // a partial package with one policy, unpacked on the managed side
    IpAclPolicy acl = AclManager.getInstance().createIpAclPolicy();
    acl.setReferenceName("pushed");
    acl.setDisplayName("pushed");
    acl.setIpRanges(new String[] {"10.7.0.0/16"});
    // split with limit -1 keeps trailing empty pieces, so the length is occurrences plus one; e.g.
    // "a DONE b DONE" gives 3. Pattern.quote keeps regex characters in the message literal.
    int before = log().split(java.util.regex.Pattern.quote(done), -1).length;
    GdmManager.getInstance().postPackage(GdmManager.getInstance().packageObjects(new ManagedObject[] {acl}, policy), policy);
    // One more piece means exactly one more completion message, i.e. the package was unpacked
    // once.
    assertEquals(before + 1, log().split(java.util.regex.Pattern.quote(done), -1).length);
  }

  @Test
  public void aManagedMachineOpensFromItsLinkAndIsEditedThere() throws Exception {
    GdmManager gdm = GdmManager.getInstance();
    // This test sorts before the one that saves the machine, so it saves it itself when absent.
    if (gdm.getManagedMachinePolicy("managed") == null) {
      shell.post("/saveManagedMachine.do", "newMachine=true&" + machineForm("managed", WebAdminTestShell.PASSWORD));
    }
    // The stored link must open an edit form: referenceName filled in and no newMachine field.
    String page = shell.get(gdm.getManagedMachinePolicy("managed").getLink());
    assertTrue(page, page.contains("name=\"referenceName\" value=\"managed\"") && !page.contains("name=\"newMachine\""));
    // Counted so the loop below is shown to update the machine rather than add one.
    int machines = gdm.getManagedMachinePolicies().length;
    // Saves true, then false, reading each back, so both values round-trip and the machine ends
    // with agents included.
    for (boolean exclude : new boolean[] {true, false}) {
      shell.post("/saveManagedMachine.do", "referenceName=managed&excludeAgents=" + exclude + "&" + machineForm("managed", "HIDDEN_PASSWORD"));
      assertEquals(exclude, gdm.getManagedMachinePolicy("managed").isExcludeAgents());
    }
    assertEquals(machines, gdm.getManagedMachinePolicies().length);
  }

  @Test
  public void anExportStartedFromTheOverviewReturnsThere() throws Exception {
    // The descriptor travels as the POLICYDATA of the overview's JSON selection.
    String descriptor = ManagedObjectDescriptor.create(GlobalVariablesPolicy.class, "GlobalVariables").toSerializedString();
    String page = shell.post("/gdmExportPolicies.do", "t%3Aformdata=x&selected=" + URLEncoder.encode(
        "{\"TOPMENU\":\"\",\"MENU\":\"\",\"SUBMENU\":\"\",\"POLICYDATA\":\"" + descriptor + "\"}", StandardCharsets.UTF_8));
    // The returned page carries a needOverviewRedirect token, which is passed back to
    // gdmExport.do.
    java.util.regex.Matcher back = java.util.regex.Pattern.compile("name=\"needOverviewRedirect\" value=\"(\\w+)\"").matcher(page);
    assertTrue(page, back.find());
    // A raw connection with the admin cookie, so the 302 and its Location can be read instead of
    // being followed.
    HttpURLConnection export = shell.post("/gdmExport.do", shell.adminCookie, SELECTED
        + "&useDatabase=true&name=vars&password=Gdm-Exp0rt-Pass&confirmPassword=Gdm-Exp0rt-Pass&needOverviewRedirect=" + back.group(1));
    assertEquals(302, export.getResponseCode());
    // A redirect to the overview path ending in /true shows that the export returns to where it
    // started.
    assertTrue(export.getHeaderField("Location"), export.getHeaderField("Location").endsWith("/webadmin/system/configuration/overview/true"));
  }

  @Test
  public void aWrongPasswordIsRefusedAndANameIsRequired() throws Exception {
    // A new machine with a wrong password is refused with the bundle's GD_NOT_AUTHENTICATED text.
    String refused = shell.post("/testManagedMachine.do", "newMachine=true&" + machineForm("other", "Wrong-Pass1"));
    assertTrue(refused, refused.contains(ResourceBundleWrapper.LOGGING.getString("GD_NOT_AUTHENTICATED")));
    // An empty display name is refused with MOU_ERROR_BLANK_NAME before any connection matters.
    String unnamed = shell.post("/saveManagedMachine.do", "newMachine=true&" + machineForm("", "x"));
    assertTrue(unnamed, unnamed.contains(ResourceBundleWrapper.LOGGING.getString("MOU_ERROR_BLANK_NAME")));
  }

  /**
   * Built once at class load and sent as the selected field of every global-variables page.
   */
  private static final String SELECTED = "selected=" + URLEncoder.encode(
      ManagedObjectDescriptor.create(GlobalVariablesPolicy.class, "GlobalVariables").toSerializedString(), StandardCharsets.UTF_8);

  /**
   * Sets gdmVar on a clone of the current policy and stores it through the manager.
   */
  private static void setVariable(String value) throws Exception {
    GlobalVariablesPolicy gv = SystemManager.getInstance().getGlobalVariablesPolicy().clone();
    gv.addVariable("gdmVar", value);
    SystemManager.getInstance().modifyGlobalVariablesPolicy(gv);
  }

  /**
   * Pieces minus one, e.g. two occurrences split into 3 pieces, giving 2.
   */
  private static int count(String text) throws Exception {
    return log().split(java.util.regex.Pattern.quote(text), -1).length - 1;
  }

  @Test
  public void theGlobalVariablesAreExportedImportedAndPublishedFromThePages() throws Exception {
    // "exported" goes into the fsg; it is changed before import, so reading "exported" afterwards
    // proves the import applied it.
    setVariable("exported");
    assertTrue(shell.post("/gdmExportGlobalVariables.do", SELECTED).contains("gdmExport.do"));
    HttpURLConnection export = shell.post("/gdmExport.do", shell.adminCookie,
        SELECTED + "&useFile=true&password=Gdm-Exp0rt-Pass&confirmPassword=Gdm-Exp0rt-Pass");
    assertEquals(200, export.getResponseCode());
    String file = export.getHeaderField("Content-Disposition");
    // The download name must carry the .fsg extension once, not twice.
    assertTrue(file, file.contains(".fsg") && !file.contains(".fsg.fsg"));
    byte[] fsg = export.getInputStream().readAllBytes();

    setVariable("changed");
    // nanoTime keeps the boundary text unlikely to appear inside the file bytes.
    String boundary = "----gdm" + System.nanoTime();
    // The connection from shell.get with the admin cookie is switched to a multipart POST before
    // its body is written.
    HttpURLConnection c = shell.get("/importGdm.do", shell.adminCookie);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    try (OutputStream out = c.getOutputStream()) {
      String fields = "";
      // Text fields go first and the file part last; each part ends with CRLF, and the closing
      // boundary adds "--".
      for (String[] f : new String[][] {{"gdmSource", "file"}, {"gdmImportPassword", "Gdm-Exp0rt-Pass"}}) {
        fields += "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n";
      }
      out.write((fields + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"gdmFile\"; filename=\"vars.fsg\"\r\n"
          + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
      out.write(fsg);
      out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
    assertTrue(WebAdminTestShell.read(c).contains("importLogs.do"));
    StringBuilder imported = new StringBuilder();
    // At most 120 polls at 500 ms, about a minute, appending every page and stopping once done= or
    // error= appears.
    for (int i = 0; i < 120 && imported.indexOf("done=") < 0 && imported.indexOf("error=") < 0; i++) {
      Thread.sleep(500);
      imported.append(shell.get("/importLogs.do"));
    }
    // Success means the accumulated text ends with done=, so an error= at the end fails here.
    assertTrue(imported.toString(), imported.toString().endsWith("done="));
    assertEquals("exported", SystemManager.getInstance().getGlobalVariablesPolicy().getVariables().get("gdmVar"));

    // Saved if absent, so publishing has an agent to reach.
    if (GdmManager.getInstance().getManagedMachinePolicy("managed") == null) {
      shell.post("/saveManagedMachine.do", "newMachine=true&" + machineForm("managed", WebAdminTestShell.PASSWORD));
    }
    AgentGroup group = new AgentGroup();
    group.setReferenceName("agents");
    group.setDisplayName("agents");
    // The group's only agent is the managed machine, so one completion message is expected.
    group.setAgents(new String[] {"managed"});
    GdmManager.getInstance().addAgentGroup(group);
    String done = ResourceBundleWrapper.LOGGING.getString("GD_SRV_TRANS_COMPLETE");
    int before = count(done);
    // The publish page must list the new group as an option.
    assertTrue(shell.post("/gdmPublishGlobalVariables.do", SELECTED).contains("value=\"agents\""));
    String result = shell.post("/gdmPublish.do", SELECTED + "&agentGroup=agents");
    // Polls the result page up to 60 times at 500 ms while it still says Publishing....
    for (int i = 0; i < 60 && result.contains("Publishing..."); i++) {
      Thread.sleep(500);
      result = shell.get("/gdmPublishResult.do");
    }
    assertTrue(result, result.contains("The policies were published."));
    // Exactly one new completion message on the managed side.
    assertEquals(before + 1, count(done));
  }

  @Test
  public void anUnconfirmedPasswordAndAnEmptyAgentGroupAreRefused() throws Exception {
    // A confirmation that differs from the password is refused before any export.
    String unconfirmed = shell.post("/gdmExport.do", SELECTED + "&useFile=true&password=Gdm-Exp0rt-Pass&confirmPassword=other");
    assertTrue(unconfirmed, unconfirmed.contains("The passwords do not match."));
    // the overview sends its checked items as one JSON selection
    String descriptor = ManagedObjectDescriptor.create(GlobalVariablesPolicy.class, "GlobalVariables").toSerializedString();
    // Unlike the overview export test, no t:formdata field is sent, and the page still shows the
    // export form with the item.
    String overview = shell.post("/gdmExportPolicies.do", "selected=" + URLEncoder.encode(
        "{\"TOPMENU\":\"\",\"MENU\":\"\",\"SUBMENU\":\"\",\"POLICYDATA\":\"" + descriptor + "\"}", StandardCharsets.UTF_8));
    assertTrue(overview, overview.contains("gdmExport.do") && overview.contains("GlobalVariables"));
    AgentGroup empty = new AgentGroup();
    empty.setReferenceName("nobody");
    empty.setDisplayName("nobody");
    // An agent group with no agents; publishing to it must be refused.
    empty.setAgents(new String[0]);
    GdmManager.getInstance().addAgentGroup(empty);
    String refused = shell.post("/gdmPublish.do", SELECTED + "&agentGroup=nobody");
    assertTrue(refused, refused.contains("The agent group has no agents."));
  }
}

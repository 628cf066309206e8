/*
 * Integration test of the admin pages for users, sessions, domains, groups, ACLs, IP ACLs,
 * preferences and roles. startServer copies target/base, runs the server on a background thread,
 * waits until it reaches level 4, then serves a copy of the webadmin application through an
 * HttpAdapter on a free local port with SessionStep in the session filter's place. It creates the
 * first user and stores its login cookie, which every test then sends with its GET and POST
 * requests. Each test checks both the returned HTML and the state of the AccessManager, AclManager
 * or UserPreferencesManager singletons. All tests share the one server, so policies one test
 * creates stay visible to the others, whatever order they run in.
 */
package com.ralreza.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.listener.AclManager;
import com.ralreza.server.listener.IpAclPolicy;
import com.ralreza.server.listener.http.HttpAdapter;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.server.security.access.RolePolicy;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.web.uiobjects.UiIpAclPolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mortbay.http.SocketListener;

/**
 * Admin users, sessions and IP ACL pages behind the licence check: the server runs in-process at
 * level 4 and the web admin application is served with the session filter's steps after its
 * licence check only (the session of the request becomes the access manager's current session).
 */
public class AdminAccessPagesIT {

  /**
   * Used both for creating the first user and for logging in as admin.
   */
  private static final String PASSWORD = "Adm1n-Passw0rd!";
  private static File root;
  private static HttpAdapter shell;
  private static String base;
  /**
   * The "name=value" part of the admin's Set-Cookie header, sent as the Cookie header of each
   * admin request.
   */
  private static String adminCookie;

  /** What SessionFilter does once the licence, first user and login checks have passed. */
  public static class SessionStep implements Filter {
    public void init(FilterConfig config) {
    }

    public void destroy() {
    }

    /**
     * getSession(false) never creates a session, so a request without one, or with one the access
     * manager no longer accepts, runs with no current session id.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
      AccessManager accessManager = AccessManager.getInstance();
      HttpSession session = ((HttpServletRequest) request).getSession(false);
      if (session != null && accessManager.isSessionValid(session.getId())) {
        accessManager.switchSession(session.getId(), false);
      } else {
        // Clears the id so that a session set by an earlier request on the same thread is not
        // reused.
        accessManager.setCurrentSessionId(null);
      }
      chain.doFilter(request, response);
    }
  }

  @BeforeClass
  public static void startServer() throws Exception {
    root = Files.createTempDirectory("access").toFile();
    File baseDir = new File(root, "base");
    FileUtils.copyDirectory(new File("target/base"), baseDir);
    int adminPort = freePort();
    int gdmPort = freePort();
    // The server runs on a daemon thread so it cannot keep the JVM alive after the tests end.
    Thread server = new Thread(() -> XmlServer.main(new String[] { baseDir.getAbsolutePath(), "-port=" + adminPort,
        "-gdmPort=" + gdmPort }), "server");
    server.setDaemon(true);
    server.start();
    // Polls every 500 ms for up to three minutes, and the assertion after the loop fails the class
    // if level 4 was never reached.
    long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
    while (!isAtLevel4() && System.currentTimeMillis() < deadline) {
      Thread.sleep(500);
    }
    assertTrue("level 4 reached", isAtLevel4());

    File app = new File(root, "shell");
    FileUtils.copyDirectory(new File(baseDir, "webadmin"), app);
    File webXml = new File(app, "WEB-INF/web.xml");
    String xml = FileUtils.readFileToString(webXml, StandardCharsets.UTF_8);
    // A plain text replace, so every occurrence of the filter's class name in web.xml is swapped
    // for SessionStep.
    xml = xml.replace("com.ralreza.server.listener.http.SessionFilter", SessionStep.class.getName());
    FileUtils.writeStringToFile(webXml, xml, StandardCharsets.UTF_8);
    int port = freePort();
    shell = new HttpAdapter.Builder().setHost("127.0.0.1").setPort(port).setName("access").setMinThreads(1)
        .setMaxThreads(5).setMaxIdleTimeMs(30000).setListener(new SocketListener()).build();
    shell.addWebApplication("/", app.getAbsolutePath(), true);
    shell.startListening();
    base = "http://127.0.0.1:" + port;

    // A successful first-user creation answers with a 302 redirect, and it must succeed before
    // logIn can authenticate the admin.
    assertEquals(302, post("/createFirstUser.do", null, "user=admin&password=" + PASSWORD + "&confirmPassword=" + PASSWORD)
        .getResponseCode());
    adminCookie = logIn("admin", PASSWORD);
  }

  @AfterClass
  public static void stop() throws Exception {
    if (shell != null) {
      shell.stopListening();
    }
  }

  @Test
  public void aUserCreatedOnTheListPageIsEditedListedLogsInAndIsDeleted() throws Exception {
    AccessManager am = AccessManager.getInstance();
    assertEquals(302, post("/createUser.do", adminCookie, "name=alice&password=Al1ce-Passw0rd&confirmPassword=Al1ce-Passw0rd")
        .getResponseCode());
    assertNotNull(am.getUserPolicy("alice"));
    String list = read(get("/showUserList.do", adminCookie));
    assertTrue(list, list.contains("showUser.do?name=alice"));

    String page = read(get("/showUser.do?name=alice", adminCookie));
    assertTrue(page, page.contains("action=\"saveUser.do?name=alice\""));
    String aliases = read(get("/listDnAliases.do?name=alice", adminCookie));
    assertTrue(aliases, aliases.contains("<h1>Choose a DN alias</h1>"));
    // %40 is the encoded "@", and the absence of "inputErrorMessage" shows the form was accepted.
    String saved = read(post("/saveUser.do?name=alice", adminCookie, "dnEncoded=&dnAlias=&superUser=true&email=alice%40example.org"));
    assertFalse(saved, saved.contains("inputErrorMessage"));
    assertTrue(am.getUserPolicy("alice").isSuperUser());
    assertEquals("alice@example.org", am.getUserPolicy("alice").getEmail());

    String aliceCookie = logIn("alice", "Al1ce-Passw0rd");
    // The session id is the cookie value after the first '=', e.g. "X=abc" gives "abc".
    String aliceSession = aliceCookie.substring(aliceCookie.indexOf('=') + 1);
    assertTrue(am.isSessionValid(aliceSession));

    // the sessions page lists her session; logging it out there ends it
    String sessions = read(get("/showLoggedUsers.do", adminCookie));
    assertTrue(sessions, sessions.contains("value=\"" + aliceSession + "\""));
    // Posting the session id as "selected" to the logout action ends that session, which the next
    // assertion checks through the access manager.
    assertEquals(302, post("/logoutLoggedUsers.do", adminCookie, "selected=" + aliceSession).getResponseCode());
    assertFalse(am.isSessionValid(aliceSession));

    assertEquals(302, post("/deleteUser.do", adminCookie, "selected=alice").getResponseCode());
    assertNull(am.getUserPolicy("alice"));
  }

  @Test
  public void userAndSessionPagesShowTheirValidationMessages() throws Exception {
    // The confirmation differs from the password, so no user bob may be created.
    String mismatch = read(post("/createUser.do", adminCookie, "name=bob&password=Bob-Passw0rd1&confirmPassword=other"));
    assertTrue(mismatch, mismatch.contains("The passwords differ."));
    assertNull(AccessManager.getInstance().getUserPolicy("bob"));
    String empty = read(post("/createUser.do", adminCookie, "name=&password="));
    assertTrue(empty, empty.contains("Required."));

    String nothing = read(post("/deleteUser.do", adminCookie, ""));
    assertTrue(nothing, nothing.contains("Nothing is selected."));
    String noSession = read(post("/logoutLoggedUsers.do", adminCookie, ""));
    assertTrue(noSession, noSession.contains("Nothing is selected."));

    // Deleting admin is expected to fail: the user stays and the response still links to admin's
    // page.
    String lastAdmin = read(post("/deleteUser.do", adminCookie, "selected=admin"));
    assertNotNull(AccessManager.getInstance().getUserPolicy("admin"));
    assertTrue(lastAdmin, lastAdmin.contains("showUser.do?name=admin"));
  }

  @Test
  public void anIpAclPolicyIsCreatedListedEditedAndItsRangesMatch() throws Exception {
    String form = read(get("/newIpAclPolicy.do", adminCookie));
    assertTrue(form, form.contains("createIpAclPolicy.do"));
    // %2F encodes "/" and %0D%0A a CRLF, so the text area holds two ranges, one CIDR block and one
    // dash range.
    assertEquals(302, post("/createIpAclPolicy.do", adminCookie,
        "newPolicy=true&name=lan&ipRangeMeansDeny=false&ipRanges=10.0.0.0%2F8%0D%0A192.168.1.1-192.168.1.9").getResponseCode());
    AclManager acl = AclManager.getInstance();
    IpAclPolicy lan = acl.getIpAclPolicy("lan");
    assertEquals(Arrays.asList("10.0.0.0/8", "192.168.1.1-192.168.1.9"), Arrays.asList(lan.getIpRanges()));
    assertTrue(acl.matchesIpAcl("lan", "10.2.3.4"));
    assertFalse(acl.matchesIpAcl("lan", "172.16.0.1"));
    String list = read(get("/showIpAclList.do", adminCookie));
    assertTrue(list, list.contains("showIpAcl.do?name=lan"));

    String shown = read(get("/showIpAcl.do?name=lan", adminCookie));
    assertTrue(shown, shown.contains("10.0.0.0/8"));
    assertEquals(302, post("/saveIpAclPolicy.do", adminCookie, "name=lan&ipRangeMeansDeny=true&ipRanges=10.0.0.0%2F8")
        .getResponseCode());
    assertTrue(acl.getIpAclPolicy("lan").getIpRangeMeansDeny());
    assertFalse(acl.matchesIpAcl("lan", "10.2.3.4"));

    // 300 is outside the 0 to 255 range of an octet, so the policy is not created and the page
    // echoes the bad input.
    String bad = read(post("/createIpAclPolicy.do", adminCookie, "newPolicy=true&name=bad&ipRanges=300.1.1.1"));
    assertNull(acl.getIpAclPolicy("bad"));
    assertTrue(bad, bad.contains("300.1.1.1"));
  }

  @Test
  public void domainsGroupsAndAclsAreChangedOnTheirPages() throws Exception {
    AccessManager am = AccessManager.getInstance();
    // The group, user and ACL are added straight through the access manager, so the pages below
    // only edit existing objects.
    GroupPolicy ops = new GroupPolicy();
    ops.setReferenceName("ops");
    ops.setDisplayName("ops");
    am.addGroupPolicy(ops);
    UserPolicy carol = new UserPolicy();
    carol.setReferenceName("carol");
    carol.setDisplayName("carol");
    carol.setPassword("Car0l-Passw0rd");
    am.addUserPolicy(carol);
    AclPolicy orders = new AclPolicy();
    orders.setReferenceName("orders");
    orders.setDisplayName("orders");
    am.addAclPolicy(orders);

    // The CRLF between the names creates two domains from one post.
    read(post("/createDomain.do", adminCookie, "newDomains=sales%0D%0Alab"));
    assertNotNull(am.getDomainPolicy("sales"));
    assertNotNull(am.getDomainPolicy("lab"));
    String domain = read(get("/showDomain.do?name=sales", adminCookie));
    // Permission checkboxes carry the group name with an "r-" or "w-" prefix, so posting "w-ops"
    // grants ops write access.
    assertTrue(domain, domain.contains("value=\"w-ops\""));
    read(post("/saveDomain.do", adminCookie, "name=sales&readWriteAccess=r-ops&readWriteAccess=w-ops"));
    assertTrue(am.getDomainPolicy("sales").getGroupsPermissions().get("ops").isWriteAccess());
    assertEquals(302, post("/deleteDomain.do", adminCookie, "selected=lab").getResponseCode());
    assertNull(am.getDomainPolicy("lab"));

    assertTrue(read(get("/showGroupList.do", adminCookie)).contains("showGroup.do?fullName=ops"));
    String group = read(post("/addGroupUsers.do?fullName=ops", adminCookie, "selectedRemaining=carol"));
    assertTrue(Arrays.asList(am.getGroupPolicy("ops").getUserAliases()).contains("carol"));
    assertTrue(group, group.contains("name=\"selectedInGroup\" value=\"carol\""));
    read(post("/removeGroupUsers.do?fullName=ops", adminCookie, "selectedInGroup=carol"));
    assertFalse(Arrays.asList(am.getGroupPolicy("ops").getUserAliases()).contains("carol"));

    assertTrue(read(get("/showAclList.do", adminCookie)).contains("showAcl.do?name=orders"));
    read(post("/saveAcl.do", adminCookie, "name=orders&execAccess=ops"));
    assertTrue(am.getAclPolicy("orders").getGroupsPermissions().get("ops").isExecAccess());
  }

  @Test
  public void aGroupNameWithAPercentSignLinksToItsGroupOnTheUserPage() throws Exception {
    GroupPolicy sale = new GroupPolicy();
    // The name needs form encoding in links: "%" becomes "%25" and the space "+", giving
    // "50%25+off".
    sale.setReferenceName("50% off");
    sale.setDisplayName("50% off");
    AccessManager.getInstance().addGroupPolicy(sale);
    String page = read(get("/showUser.do?name=admin", adminCookie));
    assertTrue(page, page.contains("<a href=\"showGroup.do?fullName=50%25+off\">50% off</a>"));
    String group = read(get("/showGroup.do?fullName=50%25+off", adminCookie));
    assertTrue(group, group.contains("name=\"fullName\" value=\"50% off\"") && group.contains("action=\"addGroupUsers.do?fullName=50%25+off\""));
    assertTrue(read(get("/showGroupList.do", adminCookie)).contains("<a href=\"showGroup.do?fullName=50%25+off\">"));
    // Removed only when every assertion before it passes.
    AccessManager.getInstance().removeGroupPolicy("50% off");
  }

  @Test
  public void domainAndGroupPagesShowTheirValidationMessages() throws Exception {
    String blank = read(post("/createDomain.do", adminCookie, "newDomains="));
    assertTrue(blank, blank.contains("Required."));
    // Takes the first group name, so at least one group policy must exist when this test runs.
    String none = read(post("/addGroupUsers.do?fullName=" + AccessManager.getInstance().getGroupPolicyNames()[0], adminCookie, ""));
    assertTrue(none, none.contains("Select a user to add."));
  }

  @Test
  public void savedPreferencesAreStoredAndTheBannerTakesTheColour() throws Exception {
    assertTrue(read(get("/showPreferences.do", adminCookie)).contains("savePreferences.do"));
    // %23 encodes "#", and the percentage 30 is stored as the ratio 0.3.
    String saved = read(post("/savePreferences.do", adminCookie,
        "colorChoice=true&colorCode=%23336699&maxRequestUri=4096&maxThreadRatio=30&memoryAllocationMode=AUTO&defaultEncoding=UTF-8"));
    assertTrue(saved, saved.contains("The preferences were saved."));
    UserPreferences prefs = UserPreferencesManager.getInstance().getUserPreferences("UserPreferences");
    assertEquals(0.3, prefs.getMaxThreadsPerPolicyRatio(), 1e-9);
    assertEquals(4096, prefs.getMaxRequestUriLength());
    assertTrue(read(get("/showTop.do", adminCookie)).contains("background-color:#336699"));

    // Empty colour, a ratio of 0 outside 1 to 100 and an unknown agent each produce their own
    // message.
    String bad = read(post("/savePreferences.do", adminCookie, "colorChoice=true&colorCode=&maxRequestUri=4096&maxThreadRatio=0&defaultAgent=nosuch"));
    assertTrue(bad, bad.contains("Enter a percentage from 1 to 100."));
    assertTrue(bad, bad.contains("Choose a colour."));
    assertTrue(bad, bad.contains("nosuch does not exist."));
    // The ratio stays 0.3, so a failing save changes no stored preference.
    assertEquals(0.3, UserPreferencesManager.getInstance().getUserPreferences("UserPreferences").getMaxThreadsPerPolicyRatio(), 1e-9);
  }

  @Test
  public void aSavedThreadRatioIsShownAsSaved() throws Exception {
    // 29 catches a conversion back to a percentage that truncates, since in double arithmetic 0.29
    // * 100 gives 28.999999999999996.
    String saved = read(post("/savePreferences.do", adminCookie,
        "maxRequestUri=4096&maxThreadRatio=29&memoryAllocationMode=AUTO&defaultEncoding=UTF-8"));
    assertTrue(saved, saved.contains("name=\"maxThreadRatio\" value=\"29\""));
  }

  @Test
  public void theRolePageListsTheRolesAndTheMenusARoleCanGive() throws Exception {
    RolePolicy auditors = new RolePolicy();
    auditors.setReferenceName("auditors");
    auditors.setDisplayName("auditors");
    AccessManager.getInstance().addRolePolicy(auditors);
    String page = read(get("/showRolePolicyList.do", adminCookie));
    assertTrue(page, page.contains("auditors"));
    assertTrue(page, page.contains("<h3>Access</h3>"));
    // The role page is expected to link to the user list among the menus a role can give.
    assertTrue(page, page.contains("href=\"/showUserList.do\""));
  }

  private static String logIn(String user, String password) throws Exception {
    // A correct login answers with a 302 redirect that sets the session cookie.
    HttpURLConnection right = post("/authenticateUser.do", null, "user=" + user + "&password=" + password);
    assertEquals(302, right.getResponseCode());
    String cookie = right.getHeaderField("Set-Cookie");
    // Keeps the text before the first ';', dropping cookie attributes such as the path.
    return cookie.substring(0, cookie.indexOf(';'));
  }

  private static boolean isAtLevel4() {
    try {
      // getInstance may throw while the server is still starting, and any exception counts as not
      // yet at level 4.
      return XmlServer.getInstance().getLevel() == 4;
    } catch (Exception e) {
      return false;
    }
  }

  private static HttpURLConnection get(String path, String cookie) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
    // Redirects are not followed, so tests can assert the 302 itself.
    c.setInstanceFollowRedirects(false);
    if (cookie != null) {
      c.setRequestProperty("Cookie", cookie);
    }
    return c;
  }

  private static HttpURLConnection post(String path, String cookie, String body) throws Exception {
    // Reuses get for the URL and cookie, then turns it into a form POST, and the request is sent
    // once the body stream closes.
    HttpURLConnection c = get(path, cookie);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = c.getOutputStream()) {
      out.write(body.getBytes(StandardCharsets.UTF_8));
    }
    return c;
  }

  private static String read(HttpURLConnection c) throws Exception {
    // getInputStream throws for 4xx and 5xx responses, so error pages are read from the error
    // stream instead.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toString(StandardCharsets.UTF_8);
  }

  private static int freePort() throws Exception {
    // Port 0 makes the system pick a free port, and the socket is closed before the port is
    // returned for reuse.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @Test
  public void aNullAmongTheIpAclPoliciesIsLeftOutOfTheirViews() throws Exception {
    assertEquals(302, post("/createIpAclPolicy.do", adminCookie,
        "newPolicy=true&name=office&ipRangeMeansDeny=false&ipRanges=10.1.0.0%2F16").getResponseCode());
    // The null entry is dropped, so only the "office" view is returned.
    UiIpAclPolicy[] views = UiManagedObjectFactory.createUiManagedObjects(
        new IpAclPolicy[] { null, AclManager.getInstance().getIpAclPolicy("office") }, null, null, new UiIpAclPolicy[0]);
    assertEquals(1, views.length);
    assertEquals("office", views[0].getDisplayName());
  }
}

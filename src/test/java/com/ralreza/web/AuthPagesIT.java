/*
 * Drives the admin web pages for authentication back ends, intrusion detection, WAF, request
 * filters, data sources and partner modules. Each result is checked against the manager singletons
 * that hold the saved policies. Most tests post URL-encoded forms through the shared
 * WebAdminTestShell and search the returned HTML for a message. Others render Tapestry pages
 * through a PageTester, which tester() builds once and gives a new admin session on each call. The
 * managers' state lasts for the whole class, so the tests use different policy names. stop() shuts
 * down the tester if one was made, then the shell, then the in-memory LDAP directory.
 */
package com.ralreza.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.kerberos.KerberosManager;
import com.ralreza.auth.ldap.LdapManager;
import com.ralreza.auth.ldap.LdapPolicy;
import com.ralreza.auth.login.LoginManager;
import com.ralreza.auth.login.LoginModuleRegistry;
import com.ralreza.auth.okta.OktaPolicyManager;
import com.ralreza.auth.rest.RestAuthManager;
import com.ralreza.auth.rsa.RsaPolicyStore;
import com.ralreza.auth.soap.SoapAuthManager;
import com.ralreza.auth.sun.SunAuthLoginModule;
import com.ralreza.auth.sun.SunAuthManager;
import com.ralreza.auth.sun.SunAuthPolicy;
import com.ralreza.auth.tivoli.TivoliManager;
import com.ralreza.server.WebAdminTestShell;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.idp.IdpRule;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.listener.http.filter.RequestFilter;
import com.ralreza.server.listener.http.filter.RequestFilterPolicy;
import com.ralreza.server.listener.http.filter.RequestManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.partner.ClamAVModule;
import com.ralreza.server.partner.ClamPolicy;
import com.ralreza.server.partner.CoreSvPolicy;
import com.ralreza.server.partner.CoreSvService;
import com.ralreza.server.partner.PartnerManager;
import com.ralreza.server.partner.PartnerServiceContract;
import com.ralreza.server.partner.SpectrumProxyModule;
import com.ralreza.server.partner.SpectrumProxyPolicy;
import com.ralreza.server.partner.icap.IcapPartner;
import com.ralreza.server.partner.icap.IcapPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.server.security.access.RuntimeSession;
import com.ralreza.server.security.access.SessionManager;
import com.ralreza.server.waf.WafManager;
import com.ralreza.server.waf.WafPolicy;
import com.ralreza.server.waf.WafRule;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.keytab.Keytab;
import org.apache.kerby.kerberos.kerb.keytab.KeytabEntry;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.PrincipalName;
import org.apache.tapestry5.dom.Document;
import org.apache.tapestry5.dom.Element;
import org.apache.tapestry5.func.Predicate;
import org.apache.tapestry5.test.PageTester;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Authentication back ends, intrusion detection and data source pages behind the licence check: what a
 * page posts reaches the manager, a test button reaches the back end (an in-memory LDAP directory, the
 * PostgreSQL that .ci/run starts: PGPORT, user and password postgres).
 */
public class AuthPagesIT {

  private static WebAdminTestShell shell;
  private static InMemoryDirectoryServer ldap;
  /**
   * This is created lazily by tester() and stays null if no test renders a page, which is why
   * stop() checks it.
   */
  private static PageTester tester;

  @BeforeClass
  public static void start() throws Exception {
    // The base DN, the extra bind credentials and a loopback listener on port 0 match what
    // ldapForm posts; the real port is read back with getListenPort().
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.addAdditionalBindCredentials("cn=Directory Manager", "manager");
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    ldap = new InMemoryDirectoryServer(config);
    // The root entry is added so the context the form names exists in the directory.
    ldap.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
    ldap.startListening();
    shell = new WebAdminTestShell("authpages");
  }

  @AfterClass
  public static void stop() throws Exception {
    if (tester != null) {
      tester.shutdown();
    }
    shell.stop();
    ldap.shutDown(true);
  }

  /**
   * The principal and context are URL-encoded and decode to "cn=Directory Manager" and
   * "dc=example,dc=com"; the password is appended as given, so callers pass values that need no
   * encoding.
   */
  private static String ldapForm(String password) {
    return "displayName=corpDir&host=127.0.0.1&port=" + ldap.getListenPort()
        + "&principal=cn%3DDirectory+Manager&password=" + password + "&context=dc%3Dexample%2Cdc%3Dcom&enabled=true";
  }

  @Test
  public void ldapPolicyIsSavedAndItsTestReachesTheDirectory() throws Exception {
    assertTrue(shell.get("/newLdapPolicy.do").contains("name=\"newForm\" value=\"true\""));
    String saved = shell.post("/saveLdapPolicy.do", "newForm=true&" + ldapForm("manager"));
    assertTrue(saved, saved.contains("The LDAP policy was saved."));
    LdapPolicy policy = LdapManager.getInstance().getLdapPolicy("corpDir");
    assertEquals(ldap.getListenPort(), policy.getPort());
    assertEquals("dc=example,dc=com", policy.getContext());
    assertTrue(shell.get("/showLdapList.do").contains("showLdapPolicy.do?policyName=corpDir"));

    // With an empty password field the test still succeeds and with a wrong one it fails, so the
    // page is expected to fall back to the saved password when the field is blank.
    String ok = shell.post("/testLdapPolicy.do", "policyName=corpDir&" + ldapForm(""));
    assertTrue(ok, ok.contains("The connection to the directory succeeded."));
    String refused = shell.post("/testLdapPolicy.do", "policyName=corpDir&" + ldapForm("wrong"));
    assertTrue(refused, refused.contains("The connection to the directory failed"));
    // A failed connection test must not overwrite the stored password.
    assertEquals("manager", LdapManager.getInstance().getLdapPolicy("corpDir").getPassword());

    shell.post("/deleteLdapPolicies.do", "selected=corpDir");
    assertNull(LdapManager.getInstance().getLdapPolicy("corpDir"));
  }

  @Test
  public void ldapPageShowsTheMistakesItRefuses() throws Exception {
    // Port 70000 is above 65535, and the name is changed to badDir so the check can confirm that
    // nothing was stored under it.
    String badPort = shell.post("/saveLdapPolicy.do", "newForm=true&" + ldapForm("manager").replace("corpDir", "badDir")
        .replace("port=" + ldap.getListenPort(), "port=70000"));
    assertTrue(badPort, badPort.contains("The form has errors."));
    assertNull(LdapManager.getInstance().getLdapPolicy("badDir"));
    // Replacing corpDir with an empty string leaves displayName empty, which the page reports as
    // required.
    String noName = shell.post("/saveLdapPolicy.do", "newForm=true&" + ldapForm("manager").replace("corpDir", ""));
    assertTrue(noName, noName.contains("Required."));
  }

  @Test
  public void tivoliPolicyIsSavedAndABadPortRefused() throws Exception {
    // The form ends in "port=" so each post appends its own port value: 99999 is refused and 8443
    // is saved.
    String policy = "newForm=true&policyName=webseal&host=127.0.0.1&resourceName=%2Fpkmslogin&secureHttp=true&port=";
    String badPort = shell.post("/saveTivoliPolicy.do", policy + "99999");
    assertTrue(badPort, badPort.contains("Invalid port:"));
    shell.post("/saveTivoliPolicy.do", policy + "8443");
    assertEquals(8443, TivoliManager.getInstance().getTivoliPolicy("webseal").getPort());
    assertTrue(shell.get("/showTivoliList.do").contains("showTivoliPolicy.do?policyName=webseal"));
  }

  @Test
  public void restAuthPolicyIsSavedAndItsTestReachesTheRemoteServer() throws Exception {
    String form = "displayName=authService&remotePolicyName=authRemote&userNameParameter=user&passwordParameter=password"
        + "&requestProcessType=NONE&responseProcessType=NONE&cacheTimeout=5&remotePath=";
    // The socket listens on loopback but never calls accept(); the system still completes
    // connections into its backlog of 5, so the connection test succeeds while the socket is open.
    try (ServerSocket service = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      HttpRemotePolicy remote = new HttpRemotePolicy();
      remote.setReferenceName("authRemote");
      remote.setDisplayName("authRemote");
      remote.setRemoteServerIp("127.0.0.1");
      remote.setRemoteServerPort(service.getLocalPort());
      remote.setEnabled(true);
      CommunicationManager.getInstance().addHttpRemotePolicy(remote);
      // An empty remotePath is refused; the next post appends %2Flogin, which gives "/login".
      String noPath = shell.post("/saveRestAuthPolicy.do", "newForm=true&" + form);
      assertTrue(noPath, noPath.contains("Required."));
      shell.post("/saveRestAuthPolicy.do", "newForm=true&" + form + "%2Flogin");
      assertEquals("authRemote", RestAuthManager.getInstance().getRestAuthPolicy("authService").getRemotePolicyName());
      String ok = shell.post("/testRestAuthPolicy.do", "referenceName=authService&" + form + "%2Flogin");
      assertTrue(ok, ok.contains("The remote server accepts connections."));
    }
    // The socket is closed by now, so the same port refuses connections and the page reports that.
    String refused = shell.post("/testRestAuthPolicy.do", "referenceName=authService&" + form + "%2Flogin");
    assertTrue(refused, refused.contains("The remote server does not accept connections."));
  }

  /** Tapestry's page tester in an admin session of the access manager (the request past the session filter). */
  private static PageTester tester() {
    if (tester == null) {
      tester = new PageTester("com.ralreza.web.tapestry", "app", "src/main/base/webapp");
    }
    AccessManager access = AccessManager.getInstance();
    // Every call opens a new admin session whose id gets a nanoTime suffix, so session ids from
    // repeated calls differ.
    access.createSession(access.getUserPolicy("admin"), "pages-" + System.nanoTime(), ConnectionInterface.WEB_ADMIN, "admin", 0);
    return tester;
  }

  @Test
  public void icapPolicyIsSavedAndItsTestReachesOutToTheServer() throws Exception {
    Document page = tester().renderPage("icap/IcapPolicy");
    Map<String, String> values = new HashMap<>();
    values.put("enabled", "on");
    values.put("host", "127.0.0.1");
    // Nothing listens on the free port, so the test button reports that the server did not answer.
    values.put("port", String.valueOf(WebAdminTestShell.freePort()));
    values.put("serviceUrl", "avscan");
    values.put("action", "BLOCK");
    Document tested = tester.clickSubmit(page.getElementById("test"), values);
    assertTrue(tested.toString(), tested.toString().contains("The ICAP server did not answer."));
    // Save is clicked on the page the test returned, with the same values, and the stored policy
    // is then read back under the IcapPartner key.
    Document saved = tester.clickSubmit(tested.getElementById("save"), values);
    assertTrue(saved.toString(), saved.toString().contains("The ICAP settings were saved."));
    IcapPolicy policy = (IcapPolicy) PartnerManager.getInstance().getPartnerPolicy(IcapPartner.getKeyName());
    assertEquals("avscan", policy.getServiceUrl());
    assertEquals(values.get("port"), String.valueOf(policy.getPort()));
  }

  @Test
  public void rsaPolicyNeedsItsServerFileOktaPolicyIsSavedAndTheCachesRender() throws Exception {
    Document list = tester().renderPage("rsa/RsaPolicies");
    // Submitting the list's "new" button with no values opens the empty create form.
    Document page = tester.clickSubmit(list.getElementById("new"), new HashMap<String, String>());
    Map<String, String> values = new HashMap<>();
    values.put("name", "securid");
    values.put("enabled", "on");
    // With only a name and the enabled box, the required server file is missing, so the create is
    // refused and nothing is stored under securid.
    Document refused = tester.clickSubmit(page.getElementById("create"), values);
    assertTrue(refused.toString(), refused.toString().contains("This field is required."));
    assertNull(new RsaPolicyStore().get("securid"));

    Document okta = tester().renderPage("auth/okta/OktaPolicy");
    Map<String, String> tenant = new HashMap<>();
    tenant.put("issuer", "https://example.okta.com/oauth2/default");
    tenant.put("clientId", "gateway");
    tenant.put("clientSecret", "s3cret");
    // The submitted tenant fields are stored under the fixed policy name WebAdminOktaPolicy, which
    // the next line reads back.
    tester.clickSubmit(okta.getElementById("create"), tenant);
    assertEquals("gateway", OktaPolicyManager.getInstance().getOktaPolicy("WebAdminOktaPolicy").getClientId());
    // Each cache page must render and contain the word "cache".
    for (String cache : new String[] { "Cache", "caches/WSTrustCaches", "caches/CookieCaches" }) {
      String shown = tester().renderPage(cache).toString();
      assertTrue(shown, shown.contains("cache"));
    }
  }

  @Test
  public void idpRuleIsSaved() throws Exception {
    String page = shell.get("/newIdpRule.do");
    assertTrue(page, page.contains("name=\"criterion\""));
    // The rule refers to the first IDP schedule and the first action the manager already holds, so
    // the form names existing objects.
    String rule = "newIdpRule=true&displayName=fivePerMinute&criterion=" + IdpCriterion.MAX_DOCUMENT_COUNT.getId()
        + "&period=60&multiplier=1&enforceByIp=true&idpSchedule=" + IdpManager.getInstance().getIdpSchedules()[0].getReferenceName()
        + "&idpAction="
        + IdpManager.getInstance().getIdpActions()[0].getReferenceName() + "&value=";
    // "many" is not a whole number, so the rule is refused and not stored.
    String bad = shell.post("/saveIdpRule.do", rule + "many");
    assertTrue(bad, bad.contains("Enter a whole number."));
    assertNull(IdpManager.getInstance().getIdpRule("fivePerMinute"));

    shell.post("/saveIdpRule.do", rule + "5");
    IdpRule saved = IdpManager.getInstance().getIdpRule("fivePerMinute");
    assertEquals(5, saved.getValue());
    assertTrue(saved.isEnforceByIp());
    assertTrue(shell.get("/showIdpRuleList.do").contains("showIdpRule.do?referenceId=fivePerMinute"));

    shell.post("/createIdpGroup.do", "displayName=xmlRules&idpGroupType=3");
    String group = "referenceId=xmlRules&displayName=xmlRules&selectedRequestIdpRules=fivePerMinute";
    // A save that lists only the new rule is expected to be refused.
    String refused = shell.post("/saveIdpGroup.do", group);
    assertTrue(refused, refused.contains("The form has errors."));
    String[] rules = IdpManager.getInstance().getIdpGroup("xmlRules").getRequestIdpRules();
    // String.join repeats the parameter name for each current rule; for example, rules a and b
    // give "...&selectedRequestIdpRules=a&selectedRequestIdpRules=b", so the group keeps them and
    // gains one.
    shell.post("/saveIdpGroup.do", group + "&selectedRequestIdpRules=" + String.join("&selectedRequestIdpRules=", rules));
    assertEquals(rules.length + 1, IdpManager.getInstance().getIdpGroup("xmlRules").getRequestIdpRules().length);
  }

  @Test
  public void wafValueTypeAndRuleAreSaved() throws Exception {
    // %5B0-9 decodes to "[0-9", a bracket that is never closed, so the regex compile error reaches
    // the page; %5B0-9%5D%2B is "[0-9]+".
    String bad = shell.post("/saveWafValueType.do", "new=true&name=digits&category=Numbers&expression=%5B0-9");
    assertTrue(bad, bad.contains("Unclosed character class"));
    shell.post("/saveWafValueType.do", "new=true&name=digits&category=Numbers&expression=%5B0-9%5D%2B");
    assertEquals("[0-9]+", WafManager.getInstance().getWafValueType("digits").getExpression());
    assertTrue(shell.get("/showWafValueTypeList.do").contains("showWafValueType.do?referenceName=digits"));

    WafPolicy policy = WafManager.getInstance().createWafPolicy();
    policy.setReferenceName("shop");
    policy.setDisplayName("shop");
    WafManager.getInstance().addWafPolicy(policy);
    shell.post("/saveWafRule.do", "referenceName=shop&newRule=true&ruleType=PARAMETER&path=%2Forders&parameter=id&valueType=digits&enabled=true");
    WafRule rule = WafManager.getInstance().getWafPolicy("shop").getRules().get(0);
    assertEquals("id", rule.getParameter());
    assertEquals("digits", rule.getValueTypeName());

    // After the delete, the value type can no longer be found by its name.
    shell.post("/deleteWafValueTypes.do", "selected=digits");
    assertNull(WafManager.getInstance().getWafValueType("digits"));
  }

  @Test
  public void applyingANewWafRuleTwiceKeepsOneRule() throws Exception {
    WafPolicy policy = WafManager.getInstance().createWafPolicy();
    policy.setReferenceName("api");
    policy.setDisplayName("api");
    WafManager.getInstance().addWafPolicy(policy);
    shell.post("/saveWafValueType.do", "new=true&name=word&category=Text&expression=%5Cw%2B");
    String page = shell.get("/newWafRule.do?referenceName=api");
    // The scraped value is the first non-empty option of the valueType select, so the rule refers
    // to an existing value type.
    Matcher valueType = Pattern.compile("name=\"valueType\"><option value=\"\"></option><option value=\"([^\"]+)\"").matcher(page);
    assertTrue(page, valueType.find());
    String rule = "referenceName=api&ruleType=PARAMETER&path=%2Fitems&parameter=id&enabled=true&valueType=" + URLEncoder.encode(valueType.group(1), "UTF-8");
    // Each pass reads index and newRule from the page the previous post returned, so the second
    // apply sends what the page showed after the first; one rule is expected in the end.
    for (int i = 0; i < 2; i++) {
      Matcher index = Pattern.compile("name=\"index\" value=\"(\\d+)\"").matcher(page);
      Matcher newRule = Pattern.compile("name=\"newRule\" value=\"(\\w+)\"").matcher(page);
      assertTrue(page, index.find() && newRule.find());
      page = shell.post("/applyWafRule.do", rule + "&index=" + index.group(1) + "&newRule=" + newRule.group(1));
    }
    assertEquals(1, WafManager.getInstance().getWafPolicy("api").getRules().size());
  }

  @Test
  public void requestFilterPolicyIsSavedWithANewFilter() throws Exception {
    shell.post("/saveRequestFilterPolicy.do", "newPolicy=true&displayName=jsonOnly");
    RequestFilterPolicy policy = RequestManager.getInstance().getRequestFilterPolicy("jsonOnly");
    // The filter count before the save locates the new filter, which is expected at the end, at
    // index filters.
    int filters = policy.getRequestFilters().length;
    // An empty filterName is refused as required.
    String noName = shell.post("/saveRequestFilter.do", "name=jsonOnly&newFilter=true&filterName=&format=0&automatic=true");
    assertTrue(noName, noName.contains("Required."));
    shell.post("/saveRequestFilter.do", "name=jsonOnly&newFilter=true&filterName=posts&format=0&automatic=true&selectedMethods=POST");
    RequestFilter[] saved = RequestManager.getInstance().getRequestFilterPolicy("jsonOnly").getRequestFilters();
    assertEquals(filters + 1, saved.length);
    assertEquals("posts", saved[filters].getName());
    assertTrue(saved[filters].getExpression(), saved[filters].getExpression().contains("POST"));
  }

  @Test
  public void aDefaultRequestFilterPolicyShowsItsFiltersAfterTheyAreRestored() throws Exception {
    // installDefaultPolicies makes sure Default_JSON exists; the expected link is HTML-escaped,
    // hence &amp; between its parameters.
    RequestManager.getInstance().installDefaultPolicies();
    String filter = "showRequestFilter.do?name=Default_JSON&amp;index=0";
    String page = shell.post("/deleteRequestFilters.do", "name=Default_JSON&selected=0");
    assertEquals(0, RequestManager.getInstance().getRequestFilterPolicy("Default_JSON").getRequestFilters().length);
    assertFalse(page, page.contains(filter));

    page = shell.post("/restoreRequestFilters.do", "name=Default_JSON");
    assertEquals(1, RequestManager.getInstance().getRequestFilterPolicy("Default_JSON").getRequestFilters().length);
    assertTrue(page, page.contains(filter));
  }

  @Test
  public void dataSourceIsSavedAndTestedAgainstPostgreSql() throws Exception {
    // The port comes from the PGPORT environment variable or defaults to 5432; the form ends in
    // "password=" so each post appends its own password.
    String form = "type=6&server=127.0.0.1&port=" + System.getenv().getOrDefault("PGPORT", "5432")
        + "&database=postgres&user=postgres&maxConnections=2&password=";
    assertTrue(shell.get("/newDataSource.do").contains("name=\"new\" value=\"true\""));
    String saved = shell.post("/applyDataSource.do", "new=true&displayName=orders&" + form + "postgres");
    assertTrue(saved, saved.contains("The data source was saved."));
    DatabasePolicy policy = DatabaseManager.getInstance().getDatabasePolicy("orders");
    assertEquals("postgres", policy.getDatabaseName());
    assertTrue(shell.get("/showDataSourcesList.do").contains("showDataSource.do?referenceName=orders"));
    // The monitor page must list the saved data source in a table cell.
    String stats = tester().renderPage("monitors/DataSources").toString();
    assertTrue(stats, stats.contains("<td>orders</td>"));

    String ok = shell.post("/testDataSource.do", "referenceName=orders&displayName=orders&" + form + "HIDDEN_PASSWORD");
    assertTrue(ok, ok.contains("The connection succeeded."));
    // A wrong password makes the connection test fail.
    String refused = shell.post("/testDataSource.do", "referenceName=orders&displayName=orders&" + form + "wrong");
    assertTrue(refused, refused.contains("The connection failed"));

    // "port=x" puts an x in front of the port value, such as x5432, which is not a number, so the
    // save is refused and "other" is not stored.
    String badPort = shell.post("/saveDataSource.do", "new=true&displayName=other&" + form.replace("port=", "port=x") + "postgres");
    assertTrue(badPort, badPort.contains("Invalid port:"));
    assertNull(DatabaseManager.getInstance().getDatabasePolicy("other"));
  }

  @Test
  public void cookieCacheListsASessionAndExpiresIt() throws Exception {
    SessionManager sessions = AccessManager.getInstance().getSessions();
    RuntimeSession session = new RuntimeSession(AccessManager.getInstance().getUserPolicy("admin"), "tok-" + System.nanoTime(),
        "10.1.2.3", 0, System.currentTimeMillis() + 600000, 0);
    session.setPolicyType(RuntimeSession.PolicyType.XML_POLICY);
    session.setDisplayName("orders");
    session.setCookieDomain("SESSION");
    session.setCookiePath("/orders");
    sessions.storeSession(session, 600, ProcessState.DEFAULT);
    // The page path carries the display name, the policy type and false, the same values the later
    // listCookieSessions call uses.
    Document page = tester().renderPage("caches/CookieCache/orders/XML_POLICY/false");
    assertTrue(page.toString(), page.toString().contains("10.1.2.3"));
    Document expired = tester.clickLink(page.getRootElement().getElement(new Predicate<Element>() {
      public boolean accept(Element e) {
        // String.valueOf turns a missing href into "null", so elements without an href never
        // match.
        return String.valueOf(e.getAttribute("href")).contains("expirecookie");
      }
    }));
    // After the expire link, the /orders path of the listing holds no session keys.
    assertTrue(sessions.listCookieSessions(RuntimeSession.PolicyType.XML_POLICY, "orders", false, "", 100).get("/orders").keys().isEmpty());
    assertTrue(expired.toString(), !expired.toString().contains("10.1.2.3"));
  }

  /** Posts the form fields and one file as multipart/form-data, as the admin. */
  private static String multipart(String path, String fields, String fileField, String fileName, byte[] file) throws Exception {
    HttpURLConnection c = shell.get(path, shell.adminCookie);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
    try (OutputStream out = c.getOutputStream()) {
      // An empty fields string sends no fields, because splitting "" would give one empty field;
      // each field must contain '=', and its value is sent as given.
      for (String field : fields.isEmpty() ? new String[0] : fields.split("&")) {
        String[] kv = field.split("=", 2);
        out.write(("--xyz\r\nContent-Disposition: form-data; name=\"" + kv[0] + "\"\r\n\r\n" + kv[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
      }
      out.write(("--xyz\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName + "\"\r\n\r\n")
          .getBytes(StandardCharsets.UTF_8));
      out.write(file);
      // The closing boundary is the declared boundary followed by two dashes.
      out.write("\r\n--xyz--\r\n".getBytes(StandardCharsets.US_ASCII));
    }
    return WebAdminTestShell.read(c);
  }

  @Test
  public void kerberosPolicyIsSavedWithItsKeytab() throws Exception {
    Keytab keytab = new Keytab();
    // A keytab with one entry and a random AES128 key gives the upload valid keytab bytes.
    keytab.addEntry(new KeytabEntry(new PrincipalName("HTTP/gateway.example.com@EXAMPLE.COM"), KerberosTime.now(), 1,
        EncryptionHandler.random2Key(EncryptionType.AES128_CTS_HMAC_SHA1_96)));
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    keytab.store(file);
    String form = "newKerberosPolicy=true&name=gatewayKrb&service=HTTP&host=gateway.example.com&realm=EXAMPLE.COM&enabled=true";
    // An empty file name with no bytes makes the page report that no file is selected.
    String noFile = multipart("/saveKerberosPolicy.do", form, "file", "", new byte[0]);
    assertTrue(noFile, noFile.contains("No file is selected."));
    String saved = multipart("/saveKerberosPolicy.do", form, "file", "gateway.keytab", file.toByteArray());
    assertTrue(saved, saved.contains("The Kerberos policy was saved."));
    assertEquals("gateway.example.com", KerberosManager.getInstance().getKerberosPolicy("gatewayKrb").getHost());
    assertTrue(shell.get("/showKerberosPolicyList.do").contains("gatewayKrb"));
  }

  @Test
  public void soapAuthPolicyIsSavedAndABadCacheTimeoutRefused() throws Exception {
    HttpRemotePolicy remote = new HttpRemotePolicy();
    remote.setReferenceName("stsRemote");
    remote.setDisplayName("stsRemote");
    remote.setRemoteServerIp("127.0.0.1");
    remote.setRemoteServerPort(8443);
    CommunicationManager.getInstance().addHttpRemotePolicy(remote);
    String form = "newForm=true&displayName=wsTrust&remotePolicyName=stsRemote&remotePath=%2Fsts&appliesTo=urn%3Agateway"
        + "&tokenType=urn%3Asaml2&cookieName=STS&requestProcessType=NONE&responseProcessType=NONE&cacheTimeout=";
    // A cache timeout of 500 is refused, and nothing is stored under wsTrust.
    String bad = shell.post("/saveSoapAuthPolicy.do", form + "500");
    assertTrue(bad, bad.contains("The form has errors."));
    assertNull(SoapAuthManager.getInstance().getSoapAuthPolicy("wsTrust"));
    // A timeout of 30 is accepted, and the save answers with a 302 redirect.
    assertEquals(302, shell.post("/saveSoapAuthPolicy.do", shell.adminCookie, form + "30").getResponseCode());
    assertEquals("urn:gateway", SoapAuthManager.getInstance().getSoapAuthPolicy("wsTrust").getAppliesTo());
    assertTrue(shell.get("/showSoapAuthList.do").contains("wsTrust"));
  }

  /** The fields of a page's form as a browser posts them: text, hidden and password values, checked boxes, chosen options. */
  private static Map<String, String> rendered(String page) {
    Map<String, String> fields = new java.util.LinkedHashMap<>();
    java.util.regex.Matcher field = java.util.regex.Pattern.compile("<input type=\"(?:text|hidden|password)\" name=\"(\\w+)\" value=\"([^\"]*)\""
        + "|<input type=\"checkbox\" name=\"(\\w+)\" value=\"true\" checked|<select name=\"(\\w+)\">(.*?)</select>").matcher(page);
    while (field.find()) {
      if (field.group(1) != null) {
        fields.put(field.group(1), field.group(2));
      } else if (field.group(3) != null) {
        fields.put(field.group(3), "true");
      } else {
        // By default '.' does not match line breaks, so a select must sit on one line for group 5
        // to hold its options.
        java.util.regex.Matcher option = java.util.regex.Pattern.compile("<option value=\"([^\"]*)\" ?(selected)?>").matcher(field.group(5));
        while (option.find()) {
          // The first option is kept as the default, and a later option marked selected replaces
          // it; for options a and b with b selected, the field ends as b.
          if (!fields.containsKey(field.group(4)) || option.group(2) != null) {
            fields.put(field.group(4), option.group(1));
          }
        }
      }
    }
    return fields;
  }

  private static String encode(Map<String, String> fields) throws Exception {
    StringBuilder body = new StringBuilder();
    for (Map.Entry<String, String> e : fields.entrySet()) {
      // Values are URL-encoded and keys are used as they are, joined by '&' with none before the
      // first.
      body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(java.net.URLEncoder.encode(e.getValue(), "UTF-8"));
    }
    return body.toString();
  }

  @Test
  public void sunAuthPolicySavedAsRenderedEndsInThePagesMessageAndALoginThroughItIsRefused() throws Exception {
    HttpRemotePolicy remote = new HttpRemotePolicy();
    remote.setReferenceName("openAm");
    remote.setDisplayName("openAm");
    remote.setRemoteServerIp("127.0.0.1");
    // Nothing listens on the free port, so the save and the test both end in the naming service
    // message.
    remote.setRemoteServerPort(WebAdminTestShell.freePort());
    CommunicationManager.getInstance().addHttpRemotePolicy(remote);
    Map<String, String> fields = rendered(shell.get("/showSunAuth.do"));
    fields.put("remotePolicyName", "openAm");
    fields.put("username", "amadmin");
    fields.put("password", "secret");
    fields.put("adminResource", "http://gateway/admin");
    String saved = shell.post("/saveSunAuth.do", encode(fields));
    // The absence of "out of range" shows that the values rendered by the page pass validation
    // when posted back unchanged.
    assertTrue(saved, saved.contains("Naming Service is not available") && !saved.contains("out of range"));
    SunAuthPolicy policy = SunAuthManager.getInstance().getOrCreateDefaultPolicy();
    assertEquals("openAm", policy.getRemotePolicyName());
    assertEquals(30, policy.getCacheTimeout());

    // Posting the fields rendered from the saved page must keep the stored password and raise no
    // required-field error.
    String tested = shell.post("/testSunAuth.do", encode(rendered(saved)));
    assertTrue(tested, tested.contains("Naming Service is not available") && !tested.contains("Required."));
    assertEquals("secret", SunAuthManager.getInstance().getOrCreateDefaultPolicy().getAmPassword());

    SunAuthLoginModule module = new SunAuthLoginModule();
    LoginModuleRegistry.getInstance().register("forum", module);
    try {
      // A login through the module under "forum" is expected to return null; the finally block
      // unregisters it so later tests do not see it.
      assertNull(LoginManager.getInstance().login(new LoginCredentials("forum", "alice", "pw", "127.0.0.1", "/"), new ProcessState()));
    } finally {
      LoginModuleRegistry.getInstance().unregister("forum", module);
    }
  }

  /** A partner module made and loaded as PartnerManager.loadModule does after its licence check. */
  private static void loadModule(String key, PartnerServiceContract<?> module) throws Exception {
    // Reflection puts the module into PartnerManager's private static map modulesByKey, and only
    // then is its policy loaded.
    Field modules = PartnerManager.class.getDeclaredField("modulesByKey");
    modules.setAccessible(true);
    ((Map<String, PartnerServiceContract<?>>) modules.get(null)).put(key, module);
    module.loadPolicy();
  }

  /** clamd (Debian clamav-daemon) on a signature database of the EICAR test string; the scan needs /work/patches/auth-1.patch (INSTREAM). */
  @Test
  public void clamSettingsAreSavedAndTheTestScanReachesClamd() throws Exception {
    // The test is skipped rather than failed when no clamd binary can be run.
    Assume.assumeTrue("clamav-daemon is not installed", new File("/usr/sbin/clamd").canExecute());
    byte[] eicar = ("X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*").getBytes(StandardCharsets.US_ASCII);
    Path dir = Files.createTempDirectory("av"); // the module deletes clam* files of the temporary directory when it restarts
    Files.createDirectories(dir.resolve("db"));
    // The MD5 digest is printed as 32 hex digits with leading zeros; the signature line holds the
    // digest, the size in bytes and the name that a scan reports.
    String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(eicar)));
    Files.write(dir.resolve("db/test.hdb"), (md5 + ":" + eicar.length + ":Eicar-Test-Signature\n").getBytes(StandardCharsets.US_ASCII));
    int port = WebAdminTestShell.freePort();
    // clamd listens on loopback at the free port and runs in the foreground, so destroy() in the
    // finally block stops it.
    Files.write(dir.resolve("clamd.conf"), ("TCPSocket " + port + "\nTCPAddr 127.0.0.1\nForeground yes\nDatabaseDirectory " + dir.resolve("db")
        + "\nTemporaryDirectory " + dir + "\nLogFile " + dir.resolve("clamd.log") + "\n").getBytes(StandardCharsets.US_ASCII));
    Process clamd = new ProcessBuilder("/usr/sbin/clamd", "-c", dir.resolve("clamd.conf").toString()).redirectErrorStream(true)
        .redirectOutput(dir.resolve("out.log").toFile()).start();
    try {
      loadModule(ClamAVModule.getKeyName(), new ClamAVModule());
      String form = "enabled=true&clamAction=BLOCK&maxScanSize=25&maxRecursion=16&socket=";
      // A socket port of 99999 is refused before clamd is needed.
      String bad = shell.post("/updateClam.do", form + "99999");
      assertTrue(bad, bad.contains("Invalid port:"));
      // Waits up to 300 times 100 ms, thirty seconds, for clamd to accept a connection; if it
      // never does, the loop just ends and the later checks fail.
      for (int i = 0; i < 300; i++) {
        try (Socket s = new Socket("127.0.0.1", port)) {
          break;
        } catch (java.io.IOException e) {
          Thread.sleep(100);
        }
      }
      String saved = shell.post("/updateClam.do", form + port);
      assertTrue(saved, saved.contains("The virus scanning settings were saved."));
      assertEquals(port, ((ClamPolicy) PartnerManager.getInstance().getPartnerPolicy(ClamAVModule.getKeyName())).getSocket());
      assertTrue(((ClamAVModule) PartnerManager.getInstance().getModule(ClamAVModule.getKeyName())).isRunning());

      // The test bytes are posted alone, and the reply must name the signature written to
      // test.hdb.
      String scanned = multipart("/testClam.do", "", "testFile", "eicar.com", eicar);
      assertTrue(scanned, scanned.contains("Eicar-Test-Signature"));
    } finally {
      clamd.destroy();
    }
  }

  @Test
  public void coreSvAndSpectrumProxySettingsAreSaved() throws Exception {
    String form = "enabled=true&path=%2Fcoreman&componentID=gw1&host=127.0.0.1&port=";
    // "x" as the port is refused as not a whole number.
    String bad = shell.post("/saveCoreSv.do", form + "x");
    assertTrue(bad, bad.contains("Enter a whole number."));
    int port = WebAdminTestShell.freePort();
    shell.post("/saveCoreSv.do", form + port);
    CoreSvPolicy coreSv = (CoreSvPolicy) PartnerManager.getInstance().getPartnerPolicy(CoreSvService.getKeyName());
    assertEquals("http://127.0.0.1:" + port + "/coreman", coreSv.getCoresvUrl());
    String refused = shell.post("/testCoreSv.do", form + port);
    // Nothing listens on that port, and the test page is still expected to report what CoreSV
    // answered.
    assertTrue(refused, refused.contains("CoreSV answered:"));

    loadModule(SpectrumProxyModule.getKeyName(), new SpectrumProxyModule());
    assertTrue(shell.get("/showSpectrumProxy.do").contains("name=\"host[0]\""));
    // Two destinations with the same host and port are refused; the next post differs only in the
    // second port and in enabled=true.
    String twice = shell.post("/updateSpectrumProxy.do", "host[0]=127.0.0.1&port[0]=8080&host[1]=127.0.0.1&port[1]=8080");
    assertTrue(twice, twice.contains("This destination is listed twice."));
    String saved = shell.post("/updateSpectrumProxy.do", "enabled=true&host[0]=127.0.0.1&port[0]=8080&host[1]=127.0.0.1&port[1]=8081");
    assertTrue(saved, saved.contains("The Spectrum proxy settings were saved."));
    SpectrumProxyPolicy spectrum = (SpectrumProxyPolicy) PartnerManager.getInstance().getPartnerPolicy(SpectrumProxyModule.getKeyName());
    assertEquals(8081, spectrum.getDestinationList().get(1).getPort());
  }
}

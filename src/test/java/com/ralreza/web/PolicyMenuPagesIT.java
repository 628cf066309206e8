/*
 * Integration tests that post forms to the web admin's .do pages through the shared
 * WebAdminTestShell, then read the IDP, XACML, communication, custom-auth and partner manager
 * singletons to check what was stored or refused. Tapestry pages are rendered with a PageTester,
 * which tester() builds lazily and pairs with a fresh admin session on each call. The shell is
 * started once in start() and stopped in stop() after the tester, so all tests share one server
 * and one set of managers. Each test therefore uses its own policy names.
 */
package com.ralreza.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralreza.auth.custom.CustomAuthManager;
import com.ralreza.auth.custom.CustomAuthPolicy;
import com.ralreza.server.AdminAccessPagesIT;
import com.ralreza.server.WebAdminTestShell;
import com.ralreza.server.idp.IdpAction;
import com.ralreza.server.idp.IdpConfig;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.idp.IdpSchedule;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.http.HttpAdapter;
import com.ralreza.server.listener.http.RedirectPolicy;
import com.ralreza.server.partner.PartnerManager;
import com.ralreza.server.partner.PartnerServiceContract;
import com.ralreza.server.partner.cnipa.CnipaPartner;
import com.ralreza.server.security.xacml.XacmlManager;
import com.ralreza.server.process.task.TaskListGroup;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.server.security.xacml.XacmlPolicy;
import com.ralreza.web.menus.MenuEnum;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.tapestry5.dom.Document;
import org.apache.tapestry5.test.PageTester;

import org.junit.AfterClass;
import org.mortbay.http.SocketListener;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pages behind the IDP action, schedule and configuration links and the access and partner
 * menus, behind the licence check: what a page posts reaches the manager or store, and a mistake
 * the page or the manager checks is refused with its message.
 */
public class PolicyMenuPagesIT {

  private static WebAdminTestShell shell;
  /**
   * Null until the first test calls tester(), which is why stop() checks it before shutting it
   * down.
   */
  private static PageTester tester;

  @BeforeClass
  public static void start() throws Exception {
    // One shell for the whole class: the policies saved by one test stay in the managers for the
    // others.
    shell = new WebAdminTestShell("policymenupages");
  }

  @AfterClass
  public static void stop() throws Exception {
    if (tester != null) {
      tester.shutdown();
    }
    // Stopped last, after the Tapestry tester, whatever order the tests ran in.
    shell.stop();
  }

  /**
   * Repeats "&name=value" seven times, once per day index 0 to 6, as the schedule page reads
   * per-day fields; times("endHour", "17") yields "&endHour=17" seven times, which getEndHour(3)
   * later returns as 17. The leading '&' lets the result be appended straight onto another query.
   */
  private static String times(String name, String value) {
    StringBuilder b = new StringBuilder();
    for (int day = 0; day < 7; day++) {
      b.append('&').append(name).append('=').append(value);
    }
    return b.toString();
  }

  @Test
  public void idpActionScheduleAndConfigAreSaved() throws Exception {
    // The new form carries the hidden newForm=true field, so the posts below repeat it to create a
    // policy rather than edit one.
    assertTrue(shell.get("/newIdpAction.do").contains("name=\"newForm\" value=\"true\""));
    // The string ends at "throttlePercent=" so each post below completes it with a different
    // value.
    String action = "newForm=true&displayName=throttleHalf&abort=true&logging=true&loggingWait=30&alertWait=0&snmpTrapWait=0"
        + "&processType=TASK_LIST_GROUP&accessRestriction=THROTTLE&accessRestrictionPeriod=600&throttlePercent=";
    // "half" fails the page's number conversion, yet the page is rendered again with its option
    // lists (the admin option), not left half-built.
    String notNumber = shell.post("/saveIdpAction.do", action + "half");
    assertTrue(notNumber, notNumber.contains("Enter a whole number."));
    assertTrue(notNumber, notNumber.contains("<option value=\"admin\""));
    // 150 passes conversion but is refused by the IDP manager, whose message is shown; neither
    // refused post stores the action.
    String outOfRange = shell.post("/saveIdpAction.do", action + "150");
    assertTrue(outOfRange, outOfRange.contains("Idpm invalid throttle percent: 150"));
    assertNull(IdpManager.getInstance().getIdpAction("throttleHalf"));
    String saved = shell.post("/saveIdpAction.do", action + "50");
    assertTrue(saved, saved.contains("The intrusion detection action was saved."));
    IdpAction stored = IdpManager.getInstance().getIdpAction("throttleHalf");
    assertEquals(IdpAction.Restriction.THROTTLE, stored.getAccessRestrictionEnum());
    assertEquals(50, stored.getThrottlePercent());
    assertEquals(30, stored.getLoggingWait());
    assertTrue(shell.get("/showIdpActionList.do").contains("showIdpAction.do?referenceId=throttleHalf"));
    // An edit names the action by referenceId, sends no newForm and leaves out abort, so the
    // unchecked box saves abort as false.
    String edit = "referenceId=throttleHalf&displayName=throttleHalf&loggingWait=0&alertWait=0&snmpTrapWait=0"
        + "&processType=TASK_LIST_GROUP&accessRestriction=BLOCK&accessRestrictionPeriod=60&throttlePercent=50";
    shell.post("/saveIdpAction.do", edit);
    stored = IdpManager.getInstance().getIdpAction("throttleHalf");
    assertEquals(IdpAction.Restriction.BLOCK, stored.getAccessRestrictionEnum());
    assertFalse(stored.isAbort());
    assertTrue(shell.get("/showIdpAction.do?referenceId=throttleHalf").contains("value=\"BLOCK\" selected"));

    // Days 1 to 5 are sent and day 0 is not, which isDayEnabled(0) and isDayEnabled(5) check
    // below.
    String schedule = "newForm=true&displayName=weekdays&days=1&days=2&days=3&days=4&days=5"
        + times("startHour", "8") + times("startMinute", "0") + times("endHour", "17") + times("endMinute", "30")
        + "&useDateRange=true&startDate=2027-01-01&endDate=";
    // An end date before the start date is refused and nothing is stored under "weekdays".
    String backwards = shell.post("/saveIdpSchedule.do", schedule + "2026-12-01");
    assertTrue(backwards, backwards.contains("Idpschedule date range error"));
    assertNull(IdpManager.getInstance().getIdpSchedule("weekdays"));
    shell.post("/saveIdpSchedule.do", schedule + "2027-12-31");
    IdpSchedule weekdays = IdpManager.getInstance().getIdpSchedule("weekdays");
    assertFalse(weekdays.isDayEnabled(0));
    assertTrue(weekdays.isDayEnabled(5));
    assertEquals(17, weekdays.getEndHour(3));
    assertTrue(weekdays.isUseDateRange());
    String shown = shell.get("/showIdpSchedule.do?referenceId=weekdays");
    assertTrue(shown, shown.contains("value=\"2027-01-01\""));
    assertTrue(shell.get("/showIdpScheduleList.do").contains("showIdpSchedule.do?referenceId=weekdays"));

    assertTrue(shell.get("/showIdpConfig.do").contains("name=\"operationMode\""));
    // AGENT mode with an empty remote policy name is refused by the manager.
    String agent = shell.post("/saveIdpConfig.do", "operationMode=AGENT&remotePolicyName=");
    assertTrue(agent, agent.contains("Idpm remote policy required"));
    shell.post("/saveIdpConfig.do", "operationMode=STANDALONE&quotaIncludesLocalErrors=true");
    IdpConfig config = IdpManager.getInstance().getIdpConfig();
    assertEquals(IdpConfig.OperationMode.STANDALONE, config.getOperationMode());
    assertTrue(config.isQuotaIncludesLocalErrors());
  }

  @Test
  public void xacmlRedirectAndCustomAuthPoliciesAreListedAndSaved() throws Exception {
    // cacheTimeout is posted as 60 and read back as 60000, so the page stores it multiplied by
    // 1000.
    String xacml = "newForm=true&displayName=corpPdp&version=OPENSSO&remotePath=%2Fpdp&samlIssuer=gateway&cacheTimeout=60&remotePolicyName=";
    String noRemote = shell.post("/saveXacmlPolicy.do", xacml);
    assertTrue(noRemote, noRemote.contains("Required."));
    assertNull(XacmlManager.getInstance().getXacmlPolicy("corpPdp"));
    shell.post("/saveXacmlPolicy.do", xacml + "pdpRemote");
    XacmlPolicy pdp = XacmlManager.getInstance().getXacmlPolicy("corpPdp");
    assertEquals(XacmlPolicy.XacmlVersion.OPENSSO, pdp.getVersion());
    assertEquals(60000, pdp.getCacheTimeout());
    assertTrue(shell.get("/showXacmlPolicyList.do").contains("showXacmlPolicy.do?referenceId=corpPdp"));

    // The query ends at "displayName=": empty it is refused as Required, then completed with
    // "toLogin"; redirectNoCredentials is never posted, so it saves as false.
    String redirect = "newForm=true&redirectOnAuthFails=true&onAuthFailsUri=%2Flogin&useHostOnAuthFails=true"
        + "&processTypeOnNoCredentials=TASK_LIST&processTypeOnAuthFails=TASK_LIST_GROUP&processTypeOnAuthSuccess=TASK_LIST_GROUP"
        + "&processTypeOnError=TASK_LIST_GROUP&displayName=";
    String unnamed = shell.post("/saveRedirectPolicy.do", redirect);
    assertTrue(unnamed, unnamed.contains("Required."));
    shell.post("/saveRedirectPolicy.do", redirect + "toLogin");
    RedirectPolicy toLogin = CommunicationManager.getInstance().getRedirectPolicy("toLogin");
    assertTrue(toLogin.isRedirectOnAuthFails());
    assertEquals("/login", toLogin.getOnAuthFailsUri());
    assertFalse(toLogin.isRedirectNoCredentials());
    assertTrue(shell.get("/showRedirectPolicyList.do").contains("showRedirectPolicy.do?referenceId=toLogin"));

    String custom = "newForm=true&displayName=portalSso&enabled=true&requestProcessType=TASK_LIST&cookieName=SSO"
        + "&userNameParameter=user&passwordParameter=pass&cacheTimeout=";
    // A negative cache timeout is refused; 10 is stored as 600000, i.e. multiplied by 60000.
    String negative = shell.post("/saveCustomAuthPolicy.do", custom + "-5");
    assertTrue(negative, negative.contains("Custom auth invalid cache timeout"));
    assertNull(CustomAuthManager.getInstance().getCustomAuthPolicy("portalSso"));
    String saved = shell.post("/saveCustomAuthPolicy.do", custom + "10");
    assertTrue(saved, saved.contains("The custom authentication policy was saved."));
    CustomAuthPolicy sso = CustomAuthManager.getInstance().getCustomAuthPolicy("portalSso");
    assertEquals("SSO", sso.getCookieName());
    assertEquals(600000, sso.getCacheTimeout());
    assertTrue(shell.get("/showCustomAuthList.do").contains("showCustomAuthPolicy.do?referenceId=portalSso"));
  }

  @SuppressWarnings("unchecked")
  @Test
  public void cnipaPartnerIsSwitchedAndTheStsXmlMenuListsStsPolicies() throws Exception {
    // Before the module is put into the partner manager, the CNIPA page reports the policy
    // missing.
    String notLoaded = shell.get("/showCnipa.do");
    assertTrue(notLoaded, notLoaded.contains("The policy CNIPA does not exist."));
    // the partner manager loads the module only when the licence has the feature: enter behind it
    Field modules = PartnerManager.class.getDeclaredField("modulesByKey");
    // modulesByKey is a private static field, hence setAccessible and get(null).
    modules.setAccessible(true);
    CnipaPartner cnipa = new CnipaPartner();
    ((Map<String, PartnerServiceContract<?>>) modules.get(null)).put(CnipaPartner.getKeyName(), cnipa);
    // The policy is loaded before the page is shown, so the page renders it enabled.
    cnipa.loadPolicy();
    assertTrue(shell.get("/showCnipa.do").contains("name=\"enabled\" value=\"true\" checked"));
    // An empty post leaves the enabled box unchecked, which disables both the stored policy and
    // the module object.
    shell.post("/updateCnipa.do", "");
    assertFalse(PartnerManager.getInstance().getPartnerPolicy(CnipaPartner.getKeyName()).isEnabled());
    assertFalse(cnipa.isEnabled());

    String sts = shell.get(MenuEnum.STS_XML_POLICIES.getUrlPath());
    assertTrue(sts, sts.contains("<h1>STS policies</h1>"));
  }

  /** Tapestry's page tester in an admin session of the access manager (the request past the session filter). */
  private static PageTester tester() {
    // Built once and reused; stop() shuts it down.
    if (tester == null) {
      tester = new PageTester("com.ralreza.web.tapestry", "app", "src/main/base/webapp");
    }
    AccessManager access = AccessManager.getInstance();
    // Each call registers another admin session under a distinct id from System.nanoTime(), so
    // every render runs as an admin.
    access.createSession(access.getUserPolicy("admin"), "pages-" + System.nanoTime(), ConnectionInterface.WEB_ADMIN, "admin", 0);
    return tester;
  }

  @Test
  public void utilitiesRunAndTheMenusReachTheirTapestryPages() throws Exception {
    Document page = tester().renderPage("system/settings/Utilities");
    assertTrue(page.toString(), page.getElementById("utility") != null && page.getElementById("pingHost") != null);
    Map<String, String> values = new HashMap<>();
    values.put("utility", "DNS_LOOKUP");
    // A host name with a space and '!' is refused by the page's validation before any lookup runs.
    values.put("pingHost", "bad host!");
    String refused = tester.submitForm(page.getElementById("run"), values).toString();
    assertTrue(refused, refused.contains("Enter a valid host name."));
    values.put("pingHost", "localhost");
    String looked = tester.submitForm(page.getElementById("run"), values).toString();
    assertTrue(looked, looked.contains("<pre>127.0.0.1</pre>"));

    // the names page reads the servlet request, which the page tester lacks: serve the Tapestry
    // application past the session filter's licence step, as the shell serves the Struts one
    File app = new File(shell.root, "tapestry");
    // The base webapp is copied into the shell's root, so rewriting its web.xml leaves the source
    // tree untouched.
    FileUtils.copyDirectory(new File(shell.baseDir, "webapp"), app);
    File webXml = new File(app, "WEB-INF/web.xml");
    // The session filter's class name is swapped for AdminAccessPagesIT.SessionStep in the copied
    // web.xml.
    FileUtils.writeStringToFile(webXml, FileUtils.readFileToString(webXml, StandardCharsets.UTF_8)
        .replace("com.ralreza.server.listener.http.SessionFilter", AdminAccessPagesIT.SessionStep.class.getName()), StandardCharsets.UTF_8);
    int port = WebAdminTestShell.freePort();
    HttpAdapter tapestry = new HttpAdapter.Builder().setHost("127.0.0.1").setPort(port).setName("tapestry").setMinThreads(1)
        .setMaxThreads(5).setMaxIdleTimeMs(30000).setListener(new SocketListener()).build();
    // Mounted at /webadmin, the prefix the request URL below uses.
    tapestry.addWebApplication("/webadmin", app.getAbsolutePath(), true);
    tapestry.startListening();
    // The finally block stops the listener even when an assertion fails.
    try {
      TaskListManager manager = TaskListManager.getInstance();
      manager.addTaskList(manager.createTaskList("firstList"));
      manager.addTaskList(manager.createTaskList("secondList"));
      TaskListGroup group = manager.createTaskListGroup("twoLists", new String[] { "firstList", "secondList" }, false);
      manager.addTaskListGroup(group);
      HttpURLConnection names = (HttpURLConnection) new URL("http://127.0.0.1:" + port
          + "/webadmin/taskLists/taskListReferenceNames?referenceName=" + group.getReferenceName()).openConnection();
      String xml = WebAdminTestShell.read(names);
      assertTrue(names.getContentType(), names.getContentType().startsWith("text/xml"));
      // Each lookahead checks one attribute of the same row tag, so the match holds whatever order
      // the attributes are written in: id 1, empty parent, name firstList.
      assertTrue(xml, Pattern.compile("<row(?=[^>]* id=\"1\")(?=[^>]* parent=\"\")(?=[^>]* name=\"firstList\")").matcher(xml).find());
      assertTrue(xml, Pattern.compile("<row(?=[^>]* id=\"2\")(?=[^>]* name=\"secondList\")").matcher(xml).find());
    } finally {
      tapestry.stopListening();
    }

    for (MenuEnum menu : new MenuEnum[] { MenuEnum.OKTA_AUTH, MenuEnum.LICENSE, MenuEnum.ICAP }) {
      // Strips the "/webadmin/" prefix from the menu's URL to get the Tapestry page name;
      // "/webadmin/a/B" renders "a/B". Each pass opens another admin session through tester().
      String shown = tester().renderPage(menu.getUrlPath().substring("/webadmin/".length())).toString();
      assertTrue(shown, shown.contains("<h1>") && !shown.contains("Application Exception"));
    }
  }
}

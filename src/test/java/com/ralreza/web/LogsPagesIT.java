/*
 * Drives the web admin's logging, syslog, monitoring, reporting, performance-test and analytics
 * pages over HTTP through one WebAdminTestShell started for the class, then checks each effect on
 * the server's singleton managers such as LoggingManager, DestinationManager, MonitoringManager
 * and ReportingManager. Pages built with Tapestry are rendered in-process by a PageTester that
 * each such test creates and shuts down itself. All tests share the shell and the singletons'
 * state, so several tests set the monitoring switch themselves before relying on it instead of
 * depending on what another test left.
 */
package com.ralreza.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.WebAdminTestShell;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.logging.DestinationManager;
import com.ralreza.server.logging.LoggingConfiguration;
import com.ralreza.server.logging.LogType;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.process.task.Document;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.gateway.CachePolicy;
import com.ralreza.server.gateway.GatewayManager;
import com.ralreza.server.gateway.ResponseCache;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.reporting.Grouping;
import com.ralreza.server.reporting.ReportingManager;
import com.ralreza.server.reporting.ReportingPolicy;
import com.ralreza.server.reporting.ScheduleType;
import com.ralreza.server.testing.PerformanceManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logging settings and monitoring configuration pages behind the licence check, through the
 * mappings of the shipped struts-config.xml.
 */
public class LogsPagesIT {

  /**
   * Shared by every test: created once in start and stopped in stop, so settings and policies
   * saved by one test stay visible to the others.
   */
  private static WebAdminTestShell shell;

  /**
   * Runs once before any test and passes the shell's base directory to reopenLogs; the viewer and
   * download tests later read the system log by its current file name.
   */
  @BeforeClass
  public static void start() throws Exception {
    shell = new WebAdminTestShell("logs");
    // what -logToFile=true does at the start
    LoggingManager.getInstance().reopenLogs(shell.baseDir.getAbsolutePath());

  }

  @AfterClass
  public static void stop() throws Exception {
    shell.stop();
  }

  /**
   * Builds the URL-encoded body of the logging settings form with every field fixed except the log
   * file size and the display length. The size is in the form's unit, which the first save test
   * reads back as megabytes: 20 gives 20 × 1024 × 1024 bytes.
   */
  private static String logSettings(String size, String length) {
    return "keyPair=&auditLogLifespan=30&auditLogLevel=INFO&systemLogLifespan=20&systemLogLevel=WARNING"
        + "&accessLogLifespan=30&accessLogLevel=INFO&aiLogLifespan=30&globalLogLevel=INFO&compressionMode=2"
        + "&downloadFormat=1&logFileSize=" + size + "&displayMaxLength=" + length + "&httpCodes=";
  }

  @Test
  public void loggingSettingsAreShownAndSaved() throws Exception {
    // The show page must carry the save action before the form is posted to it.
    String page = shell.get("/showLogConfig.do");
    assertTrue(page, page.contains("saveLogConfig.do"));

    // Posts size 20 and display length 700; the checks below read the stored configuration back
    // from LoggingManager rather than from the page.
    page = shell.post("/saveLogConfig.do", logSettings("20", "700"));

    assertTrue(page, page.contains("The logging settings were saved."));
    LoggingConfiguration config = LoggingManager.getInstance().getLoggingConfiguration();
    assertEquals(700, config.getDisplayMessageLength());
    assertEquals(20, config.getSystemMaxTime());
    assertEquals("WARNING", config.getSystemLogLevel());
    // The form's compressionMode=2 is expected to be stored as ZIP.
    assertEquals(LoggingConfiguration.CompressionType.ZIP, config.getCompressionType());
    // 20 in the form becomes 20 × 1024 × 1024 = 20971520 bytes.
    assertEquals(20L * 1024 * 1024, config.getLogFileSize());
  }

  @Test
  public void loggingSettingsOutOfRangeShowTheMessageAndKeepTheStoredValue() throws Exception {
    // The stored size is read first, whatever an earlier test saved, so the rejected post can be
    // shown to leave it untouched.
    long before = LoggingManager.getInstance().getLoggingConfiguration().getLogFileSize();

    // A size of 1 is posted; the save message must be absent, and the check only looks for both 10
    // and 1024 anywhere in the page.
    String page = shell.post("/saveLogConfig.do", logSettings("1", "600"));

    assertFalse(page, page.contains("The logging settings were saved."));
    assertTrue(page, page.contains("10") && page.contains("1024"));
    assertEquals(before, LoggingManager.getInstance().getLoggingConfiguration().getLogFileSize());
  }

  @Test
  public void monitoringConfigurationIsSavedAndARequiredRemoteIsChecked() throws Exception {
    assertTrue(shell.get("/showMonitoringConfig.do").contains("saveMonitoringConfig.do"));

    // Turning on statistics for a central console with an empty remote must be refused, so the
    // save message is absent.
    String page = shell.post("/saveMonitoringConfig.do", "enabled=true&sendStatsToCentralConsole=true&remote=");
    assertFalse(page, page.contains("The monitoring configuration was saved."));

    // Posts only enabled=false and then enabled=true, each read back from MonitoringManager, so
    // the test leaves monitoring enabled.
    page = shell.post("/saveMonitoringConfig.do", "enabled=false");
    assertTrue(page, page.contains("The monitoring configuration was saved."));
    assertFalse(MonitoringManager.getInstance().getConfig().isEnabled());
    page = shell.post("/saveMonitoringConfig.do", "enabled=true");
    assertTrue(page, page.contains("The monitoring configuration was saved."));
    assertTrue(MonitoringManager.getInstance().getConfig().isEnabled());
  }

  @Test
  public void syslogDestinationIsCreatedReceivesAuditEventsAndIsDeleted() throws Exception {
    // A UDP socket on an ephemeral loopback port acts as the syslog receiver; the ten-second
    // timeout makes receive throw instead of blocking forever if no audit message arrives.
    try (DatagramSocket receiver = new DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"))) {
      receiver.setSoTimeout(10000);
      assertTrue(shell.get("/newSyslogDestination.do").contains("createSyslogDestination.do"));
      // The form ends with port= so each post can append a different port.
      String form = "newSyslog=true&policyName=sl1&udpDestination=127.0.0.1&protocol=UDP&syslogVersion=RFC5424"
          + "&facilityCode=USER&sendAudit=true&auditSevere=true&auditWarning=true&auditInfo=true&port=";

      // 99999 lies above the UDP port range of 0 to 65535, so the page must report an invalid port
      // and no policy named sl1 may exist afterward.
      String page = shell.post("/createSyslogDestination.do", form + "99999");
      assertTrue(page, page.contains("Invalid port"));
      assertEquals(null, DestinationManager.getInstance().getSyslogPolicy("sl1"));

      // The receiver's own port is posted; the stored policy keeps it as a string, hence the
      // Integer.toString comparison.
      shell.post("/createSyslogDestination.do", form + receiver.getLocalPort());
      assertEquals(Integer.toString(receiver.getLocalPort()), DestinationManager.getInstance().getSyslogPolicy("sl1").getPort());
      assertTrue(shell.get("/showSyslogList.do").contains("sl1"));
      // the save of the monitoring configuration is audited
      shell.post("/saveMonitoringConfig.do", "enabled=true");
      // Waits for one datagram of up to 8192 bytes; receive blocks until the audit event arrives
      // or the timeout throws.
      DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
      receiver.receive(packet);
      // Only checks that the message opens with '<', the start of a syslog priority field.
      assertTrue(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).startsWith("<"));

      // The policy is deleted through the selected field and must be gone from DestinationManager.
      shell.post("/deleteSyslog.do", "selected=sl1");
      assertEquals(null, DestinationManager.getInstance().getSyslogPolicy("sl1"));
    }
  }

  @Test
  public void syslogListShowsThePoliciesAsTheyAreAfterADisableAndADelete() throws Exception {
    // Port 5514 is fixed here because no datagram is awaited; only the list rendering is checked.
    shell.post("/createSyslogDestination.do", "newSyslog=true&policyName=sl2&udpDestination=127.0.0.1&protocol=UDP"
        + "&syslogVersion=RFC5424&facilityCode=USER&sendAudit=true&auditSevere=true&port=5514");
    // The row text from the policy's link to the opening of the next cell: that cell shows x while
    // the policy is enabled and is empty once it is disabled.
    String row = "oldPolicyName=sl2\">sl2</a></td>\n    <td>";
    assertTrue(shell.get("/showSyslogList.do").contains(row + "x</td>"));

    // The disable response renders the list itself, so the same page is checked for the empty
    // cell.
    String page = shell.post("/disableSyslog.do", "selected=sl2");
    assertFalse(DestinationManager.getInstance().getSyslogPolicy("sl2").getEnabled());
    assertTrue(page, page.contains(row + "</td>"));

    // After the delete the returned list must have no link to sl2 at all.
    page = shell.post("/deleteSyslog.do", "selected=sl2");
    assertEquals(null, DestinationManager.getInstance().getSyslogPolicy("sl2"));
    assertFalse(page, page.contains("oldPolicyName=sl2"));
  }

  @Test
  public void systemLogIsViewedFilteredDownloadedAndReset() throws Exception {
    LoggingManager manager = LoggingManager.getInstance();
    // Two warnings with distinct markers go to the system log so the search can be shown to keep
    // one and drop the other.
    manager.getSystemLogger().warning("XS_ERROR_READING_LOG_LEVEL", "viewer-3391");
    manager.getSystemLogger().warning("XS_ERROR_READING_LOG_LEVEL", "other-3392");
    // The current system log file becomes the viewer's fileName parameter.
    String log = "fileName=" + LoggingManager.getCurrentLogFileName(LogType.SYSTEM);

    String page = shell.get("/showLog.do?" + log + "&local=true&search=viewer-3391");
    assertTrue(page, page.contains("viewer-3391"));
    assertFalse(page, page.contains("other-3392"));
    // Without a file name the viewer answers with its invalid-request message.
    assertTrue(shell.get("/showLog.do").contains("Invalid request."));
    // The download link taken from the filtered page still returns the whole file, so the other
    // marker is in it.
    assertTrue(shell.get(href(page, "downloadLog.do")).contains("other-3392"));

    // the reset form as the page renders it, with no monitoring data source
    String form = page.substring(page.indexOf("action=\"resetLog.do"));
    // Keeps the text from the reset form's action up to its closing tag, so only that form's
    // fields are collected.
    form = form.substring(0, form.indexOf("</form>"));
    StringBuilder fields = new StringBuilder();
    // Collects each pair written as a name attribute directly followed by a value attribute, in
    // page order, and joins them into a request body with a trailing &; fields written in another
    // attribute order are not matched.
    java.util.regex.Matcher field = java.util.regex.Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(form);
    while (field.find()) {
      fields.append(field.group(1)).append('=').append(field.group(2)).append('&');
    }
    // The post goes to the action address as the form renders it, read by href.
    page = shell.post(href(form, "resetLog.do"), fields.toString());

    // The reset result must render the log heading with no "Cannot invoke" message, and the marker
    // written earlier must be gone.
    assertTrue(page, page.contains("<h1>Log ") && !page.contains("Cannot invoke"));
    assertFalse(page, page.contains("viewer-3391"));
  }

  /**
   * Returns the first double-quoted value that begins with start, as a root-relative path with
   * &amp; unescaped: href="downloadLog.do?fileName=a&amp;x=1" gives
   * /downloadLog.do?fileName=a&x=1. If start is absent, indexOf gives -1, at becomes 0, and the
   * result runs from the page start to its first quote.
   */
  private static String href(String page, String start) {
    int at = page.indexOf("\"" + start) + 1;
    return "/" + page.substring(at, page.indexOf('"', at)).replace("&amp;", "&");
  }

  @Test
  public void menuLabelsAreReadableAndInternalLogsAndHelpOpen() throws Exception {
    // Logs a marker that the Internal logs page must show.
    LoggingManager.getInstance().getSystemLogger().warning("XS_ERROR_READING_LOG_LEVEL", "menu-4471");
    String menu = shell.get("/menu.jsp");
    assertTrue(menu, menu.contains(">Getting started</a>") && !menu.contains("???"));

    // Fetches the page behind each menu link that opens in the main frame and is labelled Internal
    // logs or Help, with &amp; unescaped; if a label is missing, pages.get returns null and the
    // check below fails.
    java.util.regex.Matcher item = java.util.regex.Pattern.compile("href=\"([^\"]*)\" target=\"main\">(Internal logs|Help)<").matcher(menu);
    java.util.Map<String, String> pages = new java.util.HashMap<>();
    while (item.find()) {
      pages.put(item.group(2), shell.get(item.group(1).replace("&amp;", "&")));
    }
    assertTrue(pages.toString(), pages.get("Internal logs").contains("menu-4471"));
    assertTrue(pages.toString(), pages.get("Help").contains("<h1>Help</h1>"));
  }

  @Test
  public void monitoringPagesShowTheTrafficOfAPolicy() throws Exception {
    // Monitoring is switched on first, since the shared state may have it off.
    shell.post("/saveMonitoringConfig.do", "enabled=true");
    // The backend records requests in a fresh log and is stopped in finally even if a request
    // fails.
    com.sun.net.httpserver.HttpServer backend = GatewayTestServer.backend(GatewayTestServer.newLog());
    try {
      HttpListenerPolicy listener = new HttpListenerPolicy();
      listener.setEnabled(true);
      // Sets up a proxy named pm from the listener to the backend; the listener's port is only
      // read after this call.
      GatewayTestServer.proxy("pm", listener, backend);
      // Two requests are sent and each response is read fully; the monitor pages below must count
      // 2.
      for (int i = 0; i < 2; i++) {
        HttpURLConnection con = GatewayTestServer.post("http://127.0.0.1:" + listener.getListenerPort() + "/pm", "<p/>");
        assertEquals(200, con.getResponseCode());
        GatewayTestServer.readAll(con.getInputStream());
      }
    } finally {
      backend.stop(0);
    }
    String page = "";
    // The policy monitor may not list the project at once, so it is polled every 200 ms for up to
    // 10 seconds until the pmProject row appears.
    long deadline = System.currentTimeMillis() + 10000;
    while (!page.contains("pmProject") && System.currentTimeMillis() < deadline) {
      Thread.sleep(200);
      page = shell.get("/showPolicyMonitor.do?field=3");
    }
    // Whitespace is stripped so the project cell followed by a count cell of 2 matches whatever
    // the layout.
    assertTrue(page, page.replaceAll("\\s+", "").contains("pmProject</td><td>2</td>"));
    assertTrue(shell.get("/showOperationMonitoring.do").contains("showOperationMonitoring.do"));
    page = shell.get("/showPerfMonitor.do");
    assertTrue(page, page.contains("Last hour"));
    // the proxied directory's web service monitor
    page = shell.get("/showWsdlReporting.do").replaceAll("\\s+", "");
    // The web service monitor must show the two POSTs.
    assertTrue(page, page.contains("<td>POST</td><td>2</td>"));
  }

  @Test
  public void performanceTestIsSavedAndTriedAgainstARemotePolicy() throws Exception {
    // Each request the backend receives is recorded in seen, so the test can check what the trial
    // run sent.
    List<GatewayTestServer.Seen> seen = GatewayTestServer.newLog();
    com.sun.net.httpserver.HttpServer backend = GatewayTestServer.backend(seen);
    try {
      GatewayTestServer.proxy("pu", new HttpListenerPolicy(), backend);
      Document document = new Document();
      document.setReferenceName("load.xml");
      document.setDisplayName("load.xml");
      document.setDocument("<load/>".getBytes(StandardCharsets.UTF_8));
      // The test document is registered so the form's document=load.xml can be found.
      TaskListManager.getInstance().addDocument(document);
      assertTrue(shell.get("/newPerfUtility.do").contains("savePerfUtility.do"));
      String form = "displayName=pt1&remotePolicy=puRemote&remotePath=/load&testMode=ITERATIONS&iterations=2&duration=10"
          + "&document=load.xml&virtualClients=";

      // Zero virtual clients must be refused with the out-of-range message.
      String page = shell.post("/savePerfUtility.do", "newTest=true&" + form + "0");
      assertTrue(page, page.contains("The number of virtual clients is out of range."));

      // With one client the test is saved and keeps the remote policy name as posted.
      shell.post("/savePerfUtility.do", "newTest=true&" + form + "1");
      assertEquals("puRemote", PerformanceManager.getInstance().getPerformancePolicy("pt1").getRemotePolicy());

      // A trial run must send exactly one request whose body is the stored document, and the page
      // must contain the backend's backend: answer.
      page = shell.post("/testPerfUtility.do", "referenceName=pt1&newTest=false&" + form + "1");
      assertEquals(page, 1, seen.size());
      assertEquals("<load/>", seen.get(0).body);
      assertTrue(page, page.contains("backend:"));
    } finally {
      backend.stop(0);
    }
  }

  @Test
  public void googleAnalyticsPolicyIsCreatedAndItsTrackingIdChecked() throws Exception {
    String page = shell.get("/newGAPolicy.do");
    assertTrue(page, page.contains("saveGAPolicy.do"));
    // The form ends with trackingID= so each post appends an ID.
    String form = "referenceName=ga1&displayName=ga1&ipOverrideRadioGroup=clientIP&clientRadioGroup=clientCookie"
        + "&pathRadioGroup=documentURL&selectedSentryConfigurable=USER_AGENT_OVERRIDE&trackingID=";

    // UA-bad lacks the UA-digits-digits shape, so the format message is shown.
    page = shell.post("/applyGAPolicy.do", form + "UA-bad");
    assertTrue(page, page.contains("The tracking ID must look like UA-12345-1."));

    page = shell.post("/applyGAPolicy.do", form + "UA-12345-1");
    assertTrue(page, page.contains("The Google Analytics policy was saved."));
    // The stored policy is found by display name among all policies, with the last match kept; its
    // reference name is then read from it to build the show link, and if none matched, stored
    // stays null and the next line throws.
    com.ralreza.server.monitoring.ga.GAPolicy stored = null;
    for (com.ralreza.server.monitoring.ga.GAPolicy p : MonitoringManager.getInstance().getGAPolicies()) {
      if ("ga1".equals(p.getDisplayName())) {
        stored = p;
      }
    }
    assertEquals("UA-12345-1", stored.getTrackingID());
    assertTrue(shell.get("/showGAPolicy.do?referenceName=" + stored.getReferenceName()).contains("UA-12345-1"));
    page = shell.get("/showGAPolicyList.do");
    assertTrue(page, page.contains("showGAPolicy.do?referenceName=" + stored.getReferenceName()));
  }

  @Test
  public void googleAnalyticsPolicyThatNoLongerExistsShowsAnEmptyForm() throws Exception {
    // A reference name with no stored policy still renders the editing form rather than an error.
    String page = shell.get("/showGAPolicy.do?referenceName=gaGone");
    assertTrue(page, page.contains("saveGAPolicy.do"));
  }

  @Test
  public void dataSourceMonitorPagesRender() throws Exception {
    // Renders Tapestry pages in-process from the app module in com.ralreza.web.tapestry with the
    // webapp directory as context; the tester is shut down in finally.
    org.apache.tapestry5.test.PageTester tester = new org.apache.tapestry5.test.PageTester("com.ralreza.web.tapestry", "app",
        "src/main/base/webapp");
    try {
      String page = tester.renderPage("monitors/Policies").toString();
      assertTrue(page, page.contains("Data source statistics by policy") && page.contains("tableZone"));
      page = tester.renderPage("monitors/SqlQueries").toString();
      assertTrue(page, page.contains("Slowest SQL statements"));
      // the health page lists the listeners; its CPU graph link answers with the graph's XML data
      org.apache.tapestry5.dom.Document health = tester.renderPage("monitors/Health");
      assertTrue(health.toString(), health.toString().contains("Database queue usage"));
      // The link is found by its exact href, so the page must render it with that path.
      String xml = tester.clickLinkAndReturnResponse(health.getRootElement().getElementByAttributeValue("href", "/monitors/health.cpugraph/1m")).getOutput();
      assertTrue(xml, xml.contains("<dataset type=\"line\" id=\"cpu\">"));
    } finally {
      tester.shutdown();
    }
  }

  @Test
  public void wsdlReportCriteriaAndScheduleAreSaved() throws Exception {
    assertTrue(shell.get("/showWsdlReportCriteria.do").contains("saveWsdlReportCriteria.do"));
    // The form ends with policyName= so a name can be appended.
    String form = "reportTypeId=1&timePeriodId=0&viewId=0&seriesId=1&filterSourceIP=true&sourceIP=127.0.0.1&policyName=";

    // An empty policy name is refused and no reporting policy may exist; the count assumes no
    // other test in the class stores one.
    String page = shell.post("/saveWsdlReportCriteria.do", form);
    assertTrue(page, page.contains("Required."));
    assertEquals(0, ReportingManager.getInstance().getReportingPolicies().length);

    page = shell.post("/saveWsdlReportCriteria.do", form + "hits");
    // The first stored policy is taken as the one just saved, relying on the empty count checked
    // above.
    ReportingPolicy stored = ReportingManager.getInstance().getReportingPolicies()[0];
    assertEquals("hits", stored.getDisplayName());
    assertEquals("127.0.0.1", stored.getReportingInfo().getSourceIP());
    // filterSourceIP=true is expected to add IP grouping to the stored criteria.
    assertTrue(stored.getReportingInfo().containsGrouping(Grouping.IP));
    // the report is charted from the stored criteria: without a reporting data source it says why
    assertTrue(page, page.contains("Reporting is disabled."));

    // The time is 02:15 with amPm=1; the weekly save below stores start hour 14, so amPm=1 selects
    // the afternoon: 2 + 12 = 14.
    String schedule = "policyID=" + stored.getReferenceName() + "&format=CSV&otherEmails=ops@example.test&time=02:15&amPm=1";
    // Day 31 of a monthly schedule is refused with the 1 to 28 message and the stored schedule
    // stays disabled.
    page = shell.post("/saveWsdlReportSchedule.do", schedule + "&frequency=monthly&dayOfMonth=31");
    assertTrue(page, page.contains("Enter a day from 1 to 28."));
    assertFalse(ReportingManager.getInstance().getReportingPolicy(stored.getReferenceName()).getReportingSchedule().isEnabled());

    shell.post("/saveWsdlReportSchedule.do", schedule + "&frequency=weekly&dayOfWeek=3");
    ReportingPolicy scheduled = ReportingManager.getInstance().getReportingPolicy(stored.getReferenceName());
    assertEquals(ScheduleType.WEEKLY, scheduled.getReportingSchedule().getScheduleTypeEnum());
    assertEquals(14, scheduled.getReportingSchedule().getStartHour());
    // One address in otherEmails becomes a one-element list.
    assertEquals(java.util.Collections.singletonList("ops@example.test"), scheduled.getEmailList());
    page = shell.get("/showWsdlReportSchedule.do?policyID=" + stored.getReferenceName());
    // The schedule page shows the hour back in 12-hour form without a leading zero: 2:15.
    assertTrue(page, page.contains("value=\"2:15\""));
  }

  @Test
  public void cacheMeterShowsTheCachePoliciesAndTheirEntries() throws Exception {
    // A cache policy with a ten-minute timeout that matches any content type is added through
    // GatewayManager and read back, so the stored instance is used for the cache calls.
    CachePolicy policy = new CachePolicy();
    policy.setReferenceName("meterCache");
    policy.setDisplayName("meterCache");
    policy.setEnabled(true);
    policy.setCacheTimeout(10);
    policy.setTimeUnit(java.util.concurrent.TimeUnit.MINUTES);
    policy.setContentTypes(java.util.Collections.singleton("*/*"));
    GatewayManager.getInstance().addCachePolicy(policy);
    // A GET for /meter/item answered 200 as text/plain describes the response to cache.
    ProcessState state = new ProcessState();
    state.setHttpMethod("GET");
    state.setRequestUri("/meter/item");
    state.setStatusCode(200);
    state.setContentType("text/plain");
    CachePolicy stored = GatewayManager.getInstance().getCachePolicy("meterCache");
    ResponseCache.getInstance().storeResponse(state, new DataFunnel("cached".getBytes(StandardCharsets.UTF_8), null), stored);
    // the next request for it is a hit
    assertTrue(ResponseCache.getInstance().isCached(state, stored));

    org.apache.tapestry5.test.PageTester tester = new org.apache.tapestry5.test.PageTester("com.ralreza.web.tapestry", "app",
        "src/main/base/webapp");
    try {
      String page = tester.renderPage("monitors/CacheMeter").toString();
      // The meter's policy chooser must preselect meterCache.
      assertTrue(page, page.contains("<option selected=\"selected\" value=\"meterCache\">meterCache</option>"));
      // the page's script asks for fresh statistics, then the grid asks for its first page
      tester.clickLinkAndReturnResponse(link(page, ":buttonrefresh", ""));
      // Requests page 0 with ten rows; the JSON must report one record and the cached URI.
      String rows = tester.clickLinkAndReturnResponse(link(page, ":requestdatatable", "?pagenum=0&pagesize=10")).getOutput();
      assertTrue(rows, rows.contains("\"totalrecords\":1") && rows.contains("/meter/item"));
      // the entry expires in the policy's 10 minutes
      assertTrue(rows, rows.contains(" (9m "));
      // a refresh on a later page than the entries fill
      rows = tester.clickLinkAndReturnResponse(link(page, ":requestdatatable", "?pagenum=1&pagesize=10")).getOutput();
      // Page 1 lies beyond the single entry, yet the total must still be 1.
      assertTrue(rows, rows.contains("\"totalrecords\":1"));
    } finally {
      tester.shutdown();
    }
  }

  private static org.apache.tapestry5.dom.Element link(String page, String event, String query) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*" + event + ")\"").matcher(page);
    assertTrue(page, m.find());
    return new org.apache.tapestry5.dom.Document().newRootElement("a").attribute("href", m.group(1).replaceFirst("^http://localhost", "") + query);
  }

  @Test
  public void generalInfoShowsTheMonitoringStateAndTheFeaturesOfTheLicence() throws Exception {
    // Monitoring is turned off so the summary links the Disabled state to the config page; the
    // test turns it back on at its end.
    shell.post("/saveMonitoringConfig.do", "enabled=false");
    String page = shell.get("/showGeneralInfo.do");
    assertTrue(page, page.contains("<a href=\"showMonitoringConfig.do\">Disabled</a>"));
    // unlicensed, every marketable feature is offered as an upgrade
    assertTrue(page, page.contains("<li>Maximum connections:  (FIPS)</li>") && page.contains("<li>Archiving (FIPS)</li>"));
    shell.post("/saveMonitoringConfig.do", "enabled=true");
  }

  @Test
  public void eventLogsAreListedAndDownloadedAndTheTransactionViewerRenders() throws Exception {
    // Writes one event log file into the EventLogs directory with a policy and a resource that the
    // list must show.
    java.nio.file.Files.write(new java.io.File(com.ralreza.server.listener.EventLogs.logDir, "eventLog-pages.json").toPath(),
        "{\"contentPolicy\":\"evPolicy\",\"protectedResource\":\"/ev/path\"}".getBytes(StandardCharsets.UTF_8));
    org.apache.tapestry5.test.PageTester tester = new org.apache.tapestry5.test.PageTester("com.ralreza.web.tapestry", "app",
        "src/main/base/webapp");
    try {
      org.apache.tapestry5.dom.Document events = tester.renderPage("log/Events");
      assertTrue(events.toString(), events.toString().contains("evPolicy") && events.toString().contains("/ev/path"));
      // The download link is matched by downloadeventlog/ and whatever follows; the response body
      // is the raw JSON.
      String download = tester.clickLinkAndReturnResponse(link(events.toString(), "downloadeventlog/[^\"]*", "")).getOutput();
      assertTrue(download, download.contains("\"protectedResource\":\"/ev/path\""));
      // The viewer page takes the log file name and a transaction id in its path.
      String viewer = tester.renderPage("log/Viewer/" + LoggingManager.getCurrentLogFileName(LogType.SYSTEM) + "/X00000001").toString();
      assertTrue(viewer, viewer.contains("Transaction X00000001"));
    } finally {
      tester.shutdown();
    }
  }

  @Test
  public void aSearchOnTheListedEventsStartsOnTheFirstPage() throws Exception {
    // A word made unique by nanoTime keeps the search from matching files from earlier runs.
    String word = "evsearch-" + System.nanoTime();
    List<java.io.File> files = new java.util.ArrayList<>();
    // Eleven files make the list long enough to need a next page; only the first holds the word.
    for (int i = 0; i < 11; i++) {
      files.add(java.io.File.createTempFile("eventLog-search", ".json", com.ralreza.server.listener.EventLogs.logDir));
      java.nio.file.Files.write(files.get(i).toPath(), ("{\"contentPolicy\":\"" + (i == 0 ? word : "evOther") + "\"}")
          .getBytes(StandardCharsets.UTF_8));
    }
    org.apache.tapestry5.test.PageTester tester = new org.apache.tapestry5.test.PageTester("com.ralreza.web.tapestry", "app",
        "src/main/base/webapp");
    try {
      String page = tester.renderPage("log/Events").toString();
      // Moves to the next page first, so the search is submitted from a page other than the first.
      org.apache.tapestry5.dom.Document second = tester.clickLink(link(page, "nextpage", ""));
      java.util.Map<String, String> values = new java.util.HashMap<>();
      values.put("searchText", word);

      String found = tester.clickSubmit(second.getElementById("search"), values).toString();

      // Submitting from the second page must still list the matching file.
      assertTrue(found, found.contains(word + " "));
    } finally {
      tester.shutdown();
      // The temporary files are deleted after the tester stops, whether or not the test passed.
      files.forEach(java.io.File::delete);
    }
  }
}

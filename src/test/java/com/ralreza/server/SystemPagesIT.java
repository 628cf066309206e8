/*
 * Drives the system pages of an in-process server through WebAdminTestShell: system and network
 * settings, a failing network change, reboot and failover, configuration export and import round
 * trips, and software upgrade checks. Each test posts forms as a browser would and checks both the
 * returned page and the managers' stored state. Import and upgrade run in the background, so
 * importAndPoll and upgrade send multipart bodies and then poll a log page until it ends. All
 * tests share one shell, and the policies, users and ACLs they change stay changed unless a test
 * restores them itself.
 */
package com.ralreza.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralreza.server.failover.FailoverManager;
import com.ralreza.server.listener.AclManager;
import com.ralreza.server.events.NetworkChangeException;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * System settings, control, failover and configuration export/import pages behind the licence check.
 */
public class SystemPagesIT {

  private static WebAdminTestShell shell;

  @BeforeClass
  public static void start() throws Exception {
    shell = new WebAdminTestShell("system");
  }

  @AfterClass
  public static void stop() throws Exception {
    shell.stop();
  }

  private static String systemForm(SystemPolicy sp, String smtpPort, String webAdminPort) {
    return "webAdminPort=" + webAdminPort + "&gdmPort=" + sp.getGdmPort() + "&clockSkew=" + sp.getClockSkew()
        + "&sessionTimeout=45&sslTerminationPolicy=" + sp.getSslTerminationPolicy() + "&webAdminIpAclPolicy=Unrestricted&smtpServer=127.0.0.1&smtpPort=" + smtpPort
        + "&fromEmail=gw%40example.com&alertsEmail=ops%40example.com&loginBanner=Authorised+use+only";
  }

  @Test
  public void systemSettingsAreSavedATestMailIsSentAndABadPortIsRefused() throws Exception {
    String page = shell.get("/showSystem.do");
    assertTrue(page, page.contains("saveSystem.do"));
    // GreenMail listens on a free loopback port and is stopped in finally, so a failed assertion
    // does not leave it running.
    GreenMail mail = new GreenMail(new ServerSetup(WebAdminTestShell.freePort(), "127.0.0.1", "smtp"));
    mail.start();
    try {
      SystemPolicy sp = SystemManager.getInstance().getSystemPolicy();
      String smtpPort = Integer.toString(mail.getSmtp().getPort());
      // The current web admin port is sent back unchanged, so saving does not move the listener.
      String saved = shell.post("/saveSystem.do", systemForm(sp, smtpPort, Integer.toString(sp.getWebAdminPort())));
      assertTrue(saved, saved.contains("The system settings were saved."));
      assertEquals(45, SystemManager.getInstance().getSystemPolicy().getSessionTimeout());
      assertEquals("Authorised use only", SystemManager.getInstance().getSystemPolicy().getLoginBanner());

      // The test mail uses the same form and, as asserted, goes to alertsEmail.
      String sent = shell.post("/sendTestEmail.do", systemForm(sp, smtpPort, Integer.toString(sp.getWebAdminPort())));
      assertTrue(sent, sent.contains("The test message was sent."));
      // Waits up to 10 s for one message.
      assertTrue(mail.waitForIncomingEmail(10000, 1));
      assertEquals("Test message", mail.getReceivedMessages()[0].getSubject());
      assertEquals("ops@example.com", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
    } finally {
      mail.stop();
    }
    int port = SystemManager.getInstance().getSystemPolicy().getWebAdminPort();
    // "port" as the web admin port must be refused: the form is shown again and the stored port
    // stays as it was.
    String refused = shell.post("/saveSystem.do", systemForm(SystemManager.getInstance().getSystemPolicy(), "25", "port"));
    assertTrue(refused, refused.contains("saveSystem.do") && !refused.contains("The system settings were saved."));
    assertEquals(port, SystemManager.getInstance().getSystemPolicy().getWebAdminPort());
  }

  @Test
  public void networkSettingsAreSavedAndABadDnsAddressIsRefused() throws Exception {
    assertTrue(shell.get("/showNetwork.do").contains("saveNetwork.do"));
    NetworkInterfacePolicy p = NetworkInterfacePolicy.getNetworkInterfacePolicy();
    // networkForm ends with "primaryDns=", so each post appends the DNS address to test.
    String form = networkForm(p, p.getMgmtInterface());
    String saved = shell.post("/saveNetwork.do", form + "10.0.0.53");
    assertTrue(saved, saved.contains("The network settings were saved."));
    assertEquals("10.0.0.53", NetworkInterfacePolicy.getNetworkInterfacePolicy().getPrimaryDNS());
    // 300 is outside an address octet's range, so the page shows an input error and saves nothing.
    String refused = shell.post("/saveNetwork.do", form + "300.1.1.1");
    assertTrue(refused, !refused.contains("The network settings were saved.") && refused.contains("inputErrorMessage"));
    // The replace works only because networkForm writes "&topologyMode=" followed by the current
    // value; with 3 the page must warn that inline mode is deprecated.
    String inline = shell.post("/saveNetwork.do", form.replace("&topologyMode=" + p.getTopologyMode(), "&topologyMode=3") + "10.0.0.53");
    assertTrue(inline, inline.contains("The inline topology mode is deprecated."));
  }

  private static String networkForm(NetworkInterfacePolicy p, int mgmtInterface) throws Exception {
    // The interface name is looked up by index and URL-encoded, the other LAN and management
    // values come from the current policy, and the WAN address is fixed.
    return "mgmtInterface=" + URLEncoder.encode(NetworkInterfacePolicy.INTERFACE_LIST.get(mgmtInterface), "UTF-8")
        + "&topologyMode=" + p.getTopologyMode() + "&systemName=" + p.getSystemName() + "&defaultGatewayInterface="
        + p.getDefaultGatewayInterface() + "&deviceIpAddressLan=" + p.getDeviceIpLan() + "&deviceNetmaskLan="
        + p.getDeviceNetMaskLan() + "&mgtIpAddress=" + p.getMgmtIpAddress() + "&mgtNetmask=" + p.getMgmtNetMask() + "&rpFilter=" + p.getRpFilter().name()
        + "&deviceIpAddressWan=10.0.0.10&deviceNetmaskWan=255.255.255.0&defaultGateway=&secondaryDns=&primaryDns=";
  }

  @Test
  public void aNetworkChangeThatFailsAfterTheRedirectIsLoggedAsAWarning() throws Exception {
    NetworkInterfacePolicy p = NetworkInterfacePolicy.getNetworkInterfacePolicy();
    int before = p.getMgmtInterface();
    // getAndSet(false) makes the listener throw on the first change only; after that it stays
    // registered and does nothing.
    AtomicBoolean refuse = new AtomicBoolean(true);
    NetworkInterfacePolicy.addNetworkChangeListener(e -> {
      if (refuse.getAndSet(false)) throw new NetworkChangeException("interface refused");
    });
    // Released by any audit record at WARNING or above whose message holds the listener's text.
    CountDownLatch warned = new CountDownLatch(1);
    Handler handler = new Handler() {
      public void publish(LogRecord r) {
        if (r.getLevel().intValue() >= Level.WARNING.intValue() && r.getMessage().contains("interface refused")) warned.countDown();
      }
      public void flush() {}
      public void close() {}
    };
    LoggingManager.getInstance().getAuditLogger().addHandler(handler);
    try {
      // Picks MGMT when the current interface is WAN and WAN otherwise, so the save is a real
      // change; the page announces the move, and the listener's failure is then awaited in the
      // audit log for up to 10 s.
      String page = shell.post("/saveNetwork.do", networkForm(p, before == NetworkInterfacePolicy.WAN ? NetworkInterfacePolicy.MGMT : NetworkInterfacePolicy.WAN) + "10.0.0.53");
      assertTrue(page, page.contains("The web admin moves to"));
      assertTrue(warned.await(10, TimeUnit.SECONDS));
    } finally {
      LoggingManager.getInstance().getAuditLogger().removeHandler(handler);
      // The original interface is put back directly through the policy, whether or not the
      // assertions passed.
      NetworkInterfacePolicy now = NetworkInterfacePolicy.getNetworkInterfacePolicy();
      now.setMgmtInterface(before);
      NetworkInterfacePolicy.setNetworkInterfacePolicy(now);
    }
  }

  @Test
  public void rebootIsRefusedOffAnApplianceAndTheFailoverModeIsStored() throws Exception {
    assertTrue(shell.get("/showControl.do").contains("reboot.do"));
    // Off an appliance the reboot page refuses with this message.
    assertTrue(shell.post("/reboot.do", "").contains("Reboot is only available on an appliance."));
    assertTrue(shell.get("/showFailover.do").contains("saveFailover.do"));
    // The stored mode must read back as the number posted.
    shell.post("/saveFailover.do", "mode=10");
    assertEquals(10, FailoverManager.getInstance().getFailoverPolicy().getMode());
  }

  @Test
  public void anExportedConfigurationImportedThroughThePagesGivesThePolicyBack() throws Exception {
    // %2F encodes the slash of the range.
    shell.post("/createIpAclPolicy.do", "newPolicy=true&name=exported&ipRangeMeansDeny=false&ipRanges=10.9.0.0%2F16");
    assertNotNull(AclManager.getInstance().getIpAclPolicy("exported"));
    assertTrue(shell.get("/showExport.do").contains("exportConfiguration.do"));
    HttpURLConnection export = shell.post("/exportConfiguration.do", shell.adminCookie,
        "useFile=true&exportPassword=Exp0rt-Pass&confirmExportPassword=Exp0rt-Pass");
    assertEquals(200, export.getResponseCode());
    ByteArrayOutputStream fsx = new ByteArrayOutputStream();
    export.getInputStream().transferTo(fsx);
    // Removed after the export, so only a successful import can bring it back.
    AclManager.getInstance().removeIpAclPolicy("exported");
    assertNull(AclManager.getInstance().getIpAclPolicy("exported"));

    assertTrue(shell.get("/showImport.do").contains("importConfiguration.do"));
    // A wrong password must end with CFGMGR_WRONG_PASSWORD and leave the policy absent.
    String wrong = importAndPoll(fsx.toByteArray(), "Wrong-Pass");
    assertTrue(wrong, wrong.contains("error=" + ResourceBundleWrapper.LOGGING.getString("CFGMGR_WRONG_PASSWORD")));
    assertNull(AclManager.getInstance().getIpAclPolicy("exported"));

    String log = importAndPoll(fsx.toByteArray(), "Exp0rt-Pass");
    assertTrue(log, log.endsWith("done="));
    assertEquals("10.9.0.0/16", AclManager.getInstance().getIpAclPolicy("exported").getIpRanges()[0]);
  }

  @Test
  public void aDeletedAdminUserComesBackFromTheExportAndLogsInWithHerPassword() throws Exception {
    // A raw post, so the 302 that follows a created user can be checked.
    assertEquals(302, shell.post("/createUser.do", shell.adminCookie, "name=carol&password=Car0l-Passw0rd&confirmPassword=Car0l-Passw0rd")
        .getResponseCode());
    shell.get("/showUser.do?name=carol");
    // Makes carol a super user, so she is an admin user when exported.
    shell.post("/saveUser.do?name=carol", "dnEncoded=&dnAlias=&superUser=true");
    // Logging in before the export proves the password works before the round trip.
    shell.logIn("carol", "Car0l-Passw0rd");
    HttpURLConnection export = shell.post("/exportConfiguration.do", shell.adminCookie,
        "useFile=true&exportPassword=Exp0rt-Pass&confirmExportPassword=Exp0rt-Pass");
    ByteArrayOutputStream fsx = new ByteArrayOutputStream();
    export.getInputStream().transferTo(fsx);
    // Deleted through the page; the lookup below confirms she is gone.
    assertEquals(302, shell.post("/deleteUser.do", shell.adminCookie, "selected=carol").getResponseCode());
    assertNull(com.ralreza.server.security.access.AccessManager.getInstance().getUserPolicy("carol"));

    String log = importAndPoll(fsx.toByteArray(), "Exp0rt-Pass");
    assertTrue(log, log.endsWith("done="));
    assertTrue(shell.get("/showUserList.do").contains("showUser.do?name=carol"));
    // Logging in again after the import shows her password came back with the user.
    shell.logIn("carol", "Car0l-Passw0rd");
  }

  /** Posts the fsx to the import page as a browser does, then polls the import log until it ends. */
  private static String importAndPoll(byte[] fsx, String password) throws Exception {
    // nanoTime keeps the boundary text unlikely to appear inside the fsx bytes.
    String boundary = "----system" + System.nanoTime();
    HttpURLConnection c = shell.get("/importConfiguration.do", shell.adminCookie);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    try (OutputStream out = c.getOutputStream()) {
      String fields = "";
      // Text fields go first and the file part last, each ending with CRLF.
      for (String[] f : new String[][] {{"fsxSource", "file"}, {"importPassword", password}, {"validateSessions", "true"}}) {
        fields += "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n";
      }
      out.write((fields + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"importFile\"; filename=\"config.fsx\"\r\n"
          + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
      out.write(fsx);
      out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
    assertTrue(WebAdminTestShell.read(c).contains("importLogs.do"));
    StringBuilder log = new StringBuilder();
    // At most 120 polls at 500 ms, about a minute; callers check whether the result ends with
    // done= or contains error=.
    for (int i = 0; i < 120 && log.indexOf("done=") < 0 && log.indexOf("error=") < 0; i++) {
      Thread.sleep(500);
      log.append(shell.get("/importLogs.do"));
    }
    return log.toString();
  }

  /** A software image: a zip whose version.txt names the version. */
  private static byte[] image(String version) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // A single entry, version.txt; as the upgrade test shows, Version 10.8 with Release 3 is
    // reported as 10.8.3.
    try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
      zip.putNextEntry(new java.util.zip.ZipEntry("version.txt"));
      zip.write(("Name: Gateway\nVersion: " + version + "\nRelease: 3\nModel: 556X\n").getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }

  /** Uploads the image and fingerprint on the upgrade page, then polls the upgrade log until it fails. */
  private static String upgrade(byte[] image, String fingerprint) throws Exception {
    assertTrue(shell.get("/showUpgrade.do").contains("upgradeSoftware.do"));
    String boundary = "----upgrade" + System.nanoTime();
    HttpURLConnection c = shell.get("/upgradeSoftware.do", shell.adminCookie);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    try (OutputStream out = c.getOutputStream()) {
      // The image part comes first and the fingerprint second, as a file named after the image
      // with .fsf.
      out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"imageFile\"; filename=\"image.bin\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
      out.write(image);
      out.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"fingerprintFile\"; filename=\"image.bin.fsf\"\r\n\r\n"
          + fingerprint + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
    assertTrue(WebAdminTestShell.read(c).contains("upgradeLogs.do"));
    StringBuilder log = new StringBuilder();
    // Up to 60 polls at 500 ms; a 500 response ends the upgrade log and returns what was read, and
    // a log that never ends fails with its text.
    for (int i = 0; i < 60; i++) {
      HttpURLConnection poll = shell.get("/upgradeLogs.do", shell.adminCookie);
      if (poll.getResponseCode() == 500) {
        return log.toString();
      }
      log.append(WebAdminTestShell.read(poll));
      Thread.sleep(500);
    }
    throw new AssertionError(log);
  }

  @Test
  public void anUpgradeImageIsCheckedAgainstItsFingerprintAndVersionAndNotInstalledOffAnAppliance() throws Exception {
    byte[] image = image("10.8");
    // 2 + 62 hex characters give the length of a SHA-256 digest in hex; a fingerprint of that
    // shape that does not match the image must be reported as a mismatch.
    String wrong = upgrade(image, "00" + com.ralreza.util.HexCodec.toHex(new byte[31]));
    assertTrue(wrong, wrong.contains(ResourceBundleWrapper.LOGGING.getString("UPGRADE_FINGERPRINT_MISMATCH")));

    String sha256 = com.ralreza.util.HexCodec.toHex(java.security.MessageDigest.getInstance("SHA-256").digest(image));
    // The fingerprint is accepted in "digest  filename" line form; the image is then read as
    // version 10.8.3 and not installed off an appliance.
    String right = upgrade(image, sha256 + "  image.bin\n");
    assertTrue(right, right.contains(ResourceBundleWrapper.LOGGING.getString("UPGRADE_IMAGE_VERSION", "10.8.3")));
    assertTrue(right, right.contains(ResourceBundleWrapper.LOGGING.getString("UPGRADE_NOT_APPLIANCE")));

    byte[] old = image("9.0");
    // An older image with a matching fingerprint must be refused with the downgrade message.
    String refused = upgrade(old, com.ralreza.util.HexCodec.toHex(java.security.MessageDigest.getInstance("SHA-256").digest(old)));
    assertTrue(refused, refused.contains(ResourceBundleWrapper.LOGGING.getString("UPGRADE_UTILS_DOWNGRADE_NOT_ALLOWED", "9.8.6")));
  }
}

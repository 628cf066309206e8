package com.ralreza.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.listener.AclManager;
import com.ralreza.server.listener.IpAclPolicy;
import com.ralreza.server.listener.http.HttpAdapter;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mortbay.http.SocketListener;

/**
 * The web admin's own IP ACL (system policy) is the session filter's first check, before the
 * licence: the unchanged web application is served on a non-loopback address of this machine
 * (loopback clients are always let in).
 */
public class WebAdminIpAclIT {

  /**
   * Copy of the build's base directory in a fresh temp directory; the web application is served
   * from it.
   */
  private static File base;

  @BeforeClass
  public static void startServer() throws Exception {
    base = new File(Files.createTempDirectory("ipacl").toFile(), "base");
    FileUtils.copyDirectory(new File("target/base"), base);
    int adminPort = freePort();
    int gdmPort = freePort();
    // The server's main runs on a daemon thread so it does not keep the JVM alive after the tests.
    // Setup polls every 500 ms, for up to three minutes, until the server reports level 4.
    Thread server = new Thread(() -> XmlServer.main(new String[] { base.getAbsolutePath(), "-port=" + adminPort,
        "-gdmPort=" + gdmPort }), "server");
    server.setDaemon(true);
    server.start();
    long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
    while (!isAtLevel4() && System.currentTimeMillis() < deadline) {
      Thread.sleep(500);
    }
    assertTrue("level 4 reached", isAtLevel4());
  }

  @Test
  public void sessionFilterRefusesAddressesOutsideTheWebAdminIpAcl() throws Exception {
    String address = null;
    // Keeps the last non-loopback IPv4 address found. If there is none the test is skipped, not
    // failed.
    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (InetAddress a : Collections.list(ni.getInetAddresses())) {
        if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
          address = a.getHostAddress();
        }
      }
    }
    Assume.assumeNotNull(address);
    AclManager acl = AclManager.getInstance();
    IpAclPolicy admins = acl.createIpAclPolicy();
    admins.setReferenceName("admins");
    admins.setDisplayName("admins");
    admins.setIpRanges(new String[] { "10.0.0.0/8" });
    acl.addIpAclPolicy(admins);
    SystemPolicy system = SystemManager.getInstance().getSystemPolicy();
    system.setWebAdminIpAclPolicy("admins");
    SystemManager.getInstance().modifySystemPolicy(system);

    int port = freePort();
    // A separate listener bound to the chosen address and port, with a pool of 1 to 5 threads and
    // a 30-second idle time.
    HttpAdapter filtered = new HttpAdapter.Builder().setHost(address).setPort(port).setName("filtered").setMinThreads(1)
        .setMaxThreads(5).setMaxIdleTimeMs(30000).setListener(new SocketListener()).build();
    filtered.addWebApplication("/", new File(base, "webadmin").getAbsolutePath(), true);
    filtered.startListening();
    try {
      URL url = new URL("http://" + address + ":" + port + "/login.do");
      HttpURLConnection refused = (HttpURLConnection) url.openConnection();
      // Redirects are not followed, so a 302 or an error page can be seen directly.
      refused.setInstanceFollowRedirects(false);
      String page = read(refused);
      assertTrue(page, page.contains(ResourceBundleWrapper.LOGGING.getString("SESSFILT_AUTHORIZATION_ERROR")));

      // Adding the address itself lets the next request past the ACL. Redirected to the licence
      // page shows the filter moved on to its next check.
      admins.setIpRanges(new String[] { "10.0.0.0/8", address });
      acl.modifyIpAclPolicy(admins);
      HttpURLConnection passed = (HttpURLConnection) url.openConnection();
      passed.setInstanceFollowRedirects(false);
      assertEquals(302, passed.getResponseCode());
      assertTrue(passed.getHeaderField("Location"), passed.getHeaderField("Location").contains("/webadmin/license/"));
    } finally {
      // Always stops the listener and clears the web admin ACL name, even when an assertion fails.
      filtered.stopListening();
      system.setWebAdminIpAclPolicy("");
      SystemManager.getInstance().modifySystemPolicy(system);
    }
  }

  /**
   * getInstance may throw before the server is up; any exception counts as not at level 4.
   */
  private static boolean isAtLevel4() {
    try {
      return XmlServer.getInstance().getLevel() == 4;
    } catch (Exception e) {
      return false;
    }
  }

  private static String read(HttpURLConnection c) throws Exception {
    // Reads the error stream for a status of 400 or more, since getInputStream throws for those.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toString(StandardCharsets.UTF_8);
  }

  /**
   * Binds port 0 so the system picks a free port, then closes the socket and returns the port
   * number.
   */
  private static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }
}

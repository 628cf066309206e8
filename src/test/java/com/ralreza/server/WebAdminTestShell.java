/*
 * Starts the server in-process on a daemon thread in a copied base directory and waits for level
 * 4. It then serves a copy of its web admin through a second HttpAdapter, whose web.xml names the
 * test session step instead of the session filter. The constructor must finish before any request:
 * it creates the first user and keeps the admin's session cookie, which get and post then send
 * without following redirects.
 */
package com.ralreza.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.listener.http.HttpAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.mortbay.http.SocketListener;

/**
 * Test helper for the Struts web admin pages behind the licence check: starts the server in-process to
 * level 4 and serves a copy of the web admin with {@link AdminAccessPagesIT.SessionStep} in place of the
 * session filter, then creates the first user and logs in. Pages are reached with get/post and a cookie.
 */
public class WebAdminTestShell {

  public static final String PASSWORD = "Adm1n-Passw0rd!";

  public final File root;
  public final File baseDir;
  public final String base;
  /**
   * Only the name=value part of the admin's Set-Cookie header, which get and post send as the
   * Cookie header.
   */
  public final String adminCookie;
  private final HttpAdapter shell;

  public WebAdminTestShell(String name) throws Exception {
    root = Files.createTempDirectory(name).toFile();
    baseDir = new File(root, "base");
    FileUtils.copyDirectory(new File("target/base"), baseDir);
    int adminPort = freePort();
    int gdmPort = freePort();
    Thread server = new Thread(() -> XmlServer.main(new String[] { baseDir.getAbsolutePath(), "-port=" + adminPort,
        "-gdmPort=" + gdmPort }), "server");
    // A daemon thread, so a server that never stops does not keep the test JVM alive.
    server.setDaemon(true);
    server.start();
    // Polls every 500 ms for up to three minutes; the assertion after the loop checks once more,
    // so a timeout fails the test instead of letting it go on.
    long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
    while (!isAtLevel4() && System.currentTimeMillis() < deadline) {
      Thread.sleep(500);
    }
    assertTrue("level 4 reached", isAtLevel4());

    File app = new File(root, "shell");
    FileUtils.copyDirectory(new File(baseDir, "webadmin"), app);
    File webXml = new File(app, "WEB-INF/web.xml");
    String xml = FileUtils.readFileToString(webXml, StandardCharsets.UTF_8);
    xml = xml.replace("com.ralreza.server.listener.http.SessionFilter", AdminAccessPagesIT.SessionStep.class.getName());
    FileUtils.writeStringToFile(webXml, xml, StandardCharsets.UTF_8);
    int port = freePort();
    shell = new HttpAdapter.Builder().setHost("127.0.0.1").setPort(port).setName(name).setMinThreads(1)
        .setMaxThreads(5).setMaxIdleTimeMs(30000).setListener(new SocketListener()).build();
    shell.addWebApplication("/", app.getAbsolutePath(), true);
    shell.startListening();
    base = "http://127.0.0.1:" + port;

    // The first user is created without a cookie; redirects are not followed, so the 302 that the
    // action answers is what gets checked.
    assertEquals(302, post("/createFirstUser.do", null, "user=admin&password=" + PASSWORD + "&confirmPassword=" + PASSWORD)
        .getResponseCode());
    adminCookie = logIn("admin", PASSWORD);
  }

  public void stop() throws Exception {
    shell.stopListening();
  }

  public String logIn(String user, String password) throws Exception {
    HttpURLConnection right = post("/authenticateUser.do", null, "user=" + user + "&password=" + password);
    assertEquals(302, right.getResponseCode());
    // For a header such as "id=abc; Path=/" this keeps "id=abc".
    String cookie = right.getHeaderField("Set-Cookie");
    return cookie.substring(0, cookie.indexOf(';'));
  }

  /** GET as the admin. */
  public String get(String path) throws Exception {
    return read(get(path, adminCookie));
  }

  /** POST a form as the admin. */
  public String post(String path, String body) throws Exception {
    return read(post(path, adminCookie, body));
  }

  public HttpURLConnection get(String path, String cookie) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
    c.setInstanceFollowRedirects(false);
    if (cookie != null) {
      c.setRequestProperty("Cookie", cookie);
    }
    return c;
  }

  public HttpURLConnection post(String path, String cookie, String body) throws Exception {
    // Reuses the GET setup for URL, cookie and no redirects, then turns it into a form POST; body
    // must not be null.
    HttpURLConnection c = get(path, cookie);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = c.getOutputStream()) {
      out.write(body.getBytes(StandardCharsets.UTF_8));
    }
    return c;
  }

  public static String read(HttpURLConnection c) throws Exception {
    // Error statuses (400 and up) have their body on the error stream, which can be null, and then
    // the result is an empty string; a 302 is read from the input stream.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (in != null) {
      in.transferTo(out);
    }
    return out.toString(StandardCharsets.UTF_8);
  }

  public static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  private static boolean isAtLevel4() {
    try {
      return XmlServer.getInstance().getLevel() == 4;
    } catch (Exception e) {
      return false;
    }
  }
}

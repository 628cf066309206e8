package com.ralreza.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.listener.http.HttpAdapter;
import com.ralreza.server.security.access.AccessManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mortbay.http.SocketListener;

/**
 * Starts the server in-process (from the packaged jar, whose manifest names the providers) on a copy
 * of the base directory the build lays out, up to level 4. The web admin answers over HTTPS and,
 * unlicensed, sends every page to the licence page. The shell's pages are then tried behind the
 * licence check: the same web application is served without its session filter.
 */
public class WebAdminShellIT {

  private static File root;
  private static int adminPort;
  private static int shellPort;
  private static HttpAdapter shell;

  @BeforeClass
  public static void startServer() throws Exception {
    root = Files.createTempDirectory("shell").toFile();
    File base = new File(root, "base");
    FileUtils.copyDirectory(new File("target/base"), base);
    adminPort = freePort();
    int gdmPort = freePort();
    Thread server = new Thread(() -> XmlServer.main(new String[] { base.getAbsolutePath(), "-port=" + adminPort,
        "-gdmPort=" + gdmPort }), "server");
    server.setDaemon(true);
    server.start();
    long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
    while (!isAtLevel4() && System.currentTimeMillis() < deadline) {
      Thread.sleep(500);
    }
    assertTrue("level 4 reached", isAtLevel4());
    // The port option is applied once level 4 is reached: the listener then moves to it.
    while (!accepts(adminPort) && System.currentTimeMillis() < deadline) {
      Thread.sleep(500);
    }
    trustAll();

    // The web admin application without its session filter: the requests enter past the licence step.
    File app = new File(root, "shell");
    FileUtils.copyDirectory(new File(base, "webadmin"), app);
    File webXml = new File(app, "WEB-INF/web.xml");
    String xml = FileUtils.readFileToString(webXml, StandardCharsets.UTF_8);
    xml = xml.replaceAll("(?s)<filter>.*?</filter>\\s*<filter-mapping>.*?</filter-mapping>", "");
    FileUtils.writeStringToFile(webXml, xml, StandardCharsets.UTF_8);
    shellPort = freePort();
    shell = new HttpAdapter.Builder().setHost("127.0.0.1").setPort(shellPort).setName("shell").setMinThreads(1)
        .setMaxThreads(5).setMaxIdleTimeMs(30000).setListener(new SocketListener()).build();
    shell.addWebApplication("/", app.getAbsolutePath(), true);
    shell.startListening();
  }

  @AfterClass
  public static void stop() throws Exception {
    if (shell != null) {
      shell.stopListening();
    }
  }

  @Test
  public void unlicensedEveryPageGoesToTheLicencePage() throws Exception {
    HttpURLConnection c = open("https://127.0.0.1:" + adminPort + "/login.do");
    assertEquals(302, c.getResponseCode());
    assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").endsWith("/webadmin/license/license.notFound"));
  }

  @Test
  public void firstUserThenLogInWithWrongAndRightPassword() throws Exception {
    String base = "http://127.0.0.1:" + shellPort;
    HttpURLConnection login = open(base + "/login.do");
    assertEquals(200, login.getResponseCode());
    assertTrue(read(login).contains("action=\"authenticateUser.do\""));

    HttpURLConnection create = post(base + "/createFirstUser.do", "user=admin&password=Adm1n-Passw0rd!&confirmPassword=Adm1n-Passw0rd!");
    assertEquals(302, create.getResponseCode());
    assertNotNull(AccessManager.getInstance().getUserPolicy("admin"));

    String mismatch = read(post(base + "/createFirstUser.do", "user=other&password=a&confirmPassword=b"));
    assertTrue(mismatch, mismatch.contains("The passwords differ."));

    HttpURLConnection wrong = post(base + "/authenticateUser.do", "user=admin&password=wrong");
    assertEquals(200, wrong.getResponseCode());
    assertTrue(read(wrong).contains("Login failed"));

    HttpURLConnection right = post(base + "/authenticateUser.do", "user=admin&password=Adm1n-Passw0rd!");
    assertEquals(302, right.getResponseCode());
    assertTrue(right.getHeaderField("Location"), right.getHeaderField("Location").contains("/index.jsp"));
    String cookie = right.getHeaderField("Set-Cookie");
    String sessionId = cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
    assertTrue(AccessManager.getInstance().isSessionValid(sessionId));
  }

  private static boolean isAtLevel4() {
    try {
      return XmlServer.getInstance().getLevel() == 4;
    } catch (Exception e) {
      return false;
    }
  }

  private static boolean accepts(int port) {
    try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private static HttpURLConnection open(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setInstanceFollowRedirects(false);
    return c;
  }

  private static HttpURLConnection post(String url, String body) throws Exception {
    HttpURLConnection c = open(url);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = c.getOutputStream()) {
      out.write(body.getBytes(StandardCharsets.UTF_8));
    }
    return c;
  }

  private static String read(HttpURLConnection c) throws Exception {
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toString(StandardCharsets.UTF_8);
  }

  private static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** The default key pair is self-signed. */
  private static void trustAll() throws Exception {
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(null, new TrustManager[] { new X509TrustManager() {
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      public void checkServerTrusted(X509Certificate[] chain, String authType) {
      }

      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    } }, null);
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
  }
}

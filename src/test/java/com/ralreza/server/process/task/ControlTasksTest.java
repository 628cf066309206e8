/*
 * Tests control tasks, each built in code, stored as a task list and run through TaskLists: a for
 * loop, abort, QR code, TOTP check, logout and cache purge. The logout and purge tests go through
 * the gateway test server. They register users, directories and policies, start a backend, send
 * HTTP requests to a listener and stop the backend in finally. The get helper copies the HTTP
 * receiver's lookup, fetch and store steps. The code helper computes HOTP values to feed the TOTP
 * task.
 */
package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralreza.server.gateway.CachePolicy;
import com.ralreza.server.gateway.GatewayManager;
import com.ralreza.server.gateway.ResponseCache;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.server.security.access.Permissions;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base32;
import org.junit.BeforeClass;
import org.junit.Test;

/** For-loop, abort, QR code, TOTP and logout tasks. */
public class ControlTasksTest {

  @BeforeClass
  public static void start() throws Exception {
    GatewayTestServer.start();
  }

  /**
   * Runs the list on the document's UTF-8 bytes and decodes the result the same way.
   */
  private static String run(String list, String document, ProcessState state) throws Exception {
    return new String(TaskLists.run(list, document.getBytes(StandardCharsets.UTF_8), state).getBytes(), StandardCharsets.UTF_8);
  }

  @Test
  public void loopRunsItsListOncePerItem() throws Exception {
    NodeElement line = new NodeElement();
    line.setXpath(new XPath("/order", Collections.<String, String>emptyMap()));
    line.setName("line");
    line.setNodeType(NodeType.ELEMENT);
    AddXmlNode add = new AddXmlNode();
    add.setElements(Arrays.asList(line));
    MapToDocElement item = new MapToDocElement();
    item.setHeader("item");
    // last() selects the line appended in the current pass, so each item fills its own line
    // instead of overwriting the first.
    item.setXPath(new XPath("/order/line[last()]", Collections.<String, String>emptyMap()));
    MapToDoc map = new MapToDoc();
    map.setValueType(IdentifyHeaderCondition.ValueType.ATTRIBUTE);
    map.setMapToDocElements(Arrays.asList(item));

    ForLoop loop = new ForLoop();
    loop.setItemsAttribute("items");
    loop.setItemAttribute("item");
    // Each pass runs add and then map: a new empty line, then the current item attribute written
    // into it.
    loop.setProcess(TaskLists.add(add, map));
    loop.setProcessType(ProcessType.TASK_LIST);
    ProcessState state = new ProcessState();
    state.setContentType("text/xml");
    // Two items give two passes, so pen,ink yields two lines in that order.
    state.setAttribute("items", "pen,ink");
    String xml = run(TaskLists.add(loop), "<order/>", state);
    // Any XML declaration is stripped before comparing the element content.
    assertEquals("<order><line>pen</line><line>ink</line></order>", xml.replaceAll("<\\?xml[^>]*\\?>", "").trim());
  }

  @Test
  public void abortEndsTheRunWithItsMessage() throws Exception {
    Abort abort = new Abort();
    abort.setMessage("closed");
    try {
      TaskLists.run(TaskLists.add(abort), "<order/>");
      fail();
    } catch (ProcessException e) {
      assertEquals("closed", e.getMessage());
    }
  }

  @Test
  public void qrCodeOfAnAttributeBecomesThePng() throws Exception {
    GenerateQRCode qr = new GenerateQRCode();
    qr.setAttributeName("url");
    qr.setSize(120);
    ProcessState state = new ProcessState();
    state.setAttribute("url", "https://127.0.0.1/pay/7");
    // The document is empty: the task encodes the url attribute, and the resulting bytes must read
    // back as an image of the set size.
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(TaskLists.run(TaskLists.add(qr), new byte[0], state).getBytes()));
    assertEquals(120, image.getWidth());
  }

  @Test
  public void totpCodeOfTheCurrentStepPassesAndAnotherFails() throws Exception {
    ValidateTOTP totp = new ValidateTOTP();
    totp.setSecretAttribute("secret");
    totp.setCodeAttribute("code");
    String list = TaskLists.add(totp);
    String secret = "JBFHX9CSUMMI2IFV";
    ProcessState state = new ProcessState();
    state.setAttribute("secret", secret);
    // The counter is the 30-second step of the current time, so this is the code for the step now
    // running.
    state.setAttribute("code", code(new Base32().decode(secret), System.currentTimeMillis() / 30000L));
    assertEquals("<login/>", run(list, "<login/>", state));

    // Ten steps, or five minutes, ahead of now; the test expects this code to be rejected.
    state.setAttribute("code", code(new Base32().decode(secret), System.currentTimeMillis() / 30000L + 10));
    try {
      run(list, "<login/>", state);
      fail();
    } catch (ProcessException e) {
      assertEquals(ResourceBundleWrapper.LOGGING.getString("TASK_VALIDATE_TOTP_FAILED"), e.getMessage());
    }
  }

  /**
   * A user logs in through the gateway with BASIC and gets the project's session cookie, which lets her in on its own;
   * a request to the directory whose task list logs out ends that session, and the cookie no longer lets her in.
   */
  @Test
  public void logoutEndsTheGatewaySessionOfTheCookie() throws Exception {
    AccessManager am = AccessManager.getInstance();
    UserPolicy user = new UserPolicy();
    user.setReferenceName("marta");
    user.setPassword("marta-pass-1");
    user.setEnabled(true);
    am.addUserPolicy(user);
    GroupPolicy group = new GroupPolicy();
    group.setReferenceName("clerks");
    group.setDisplayName("clerks");
    group.addUser("marta");
    am.addGroupPolicy(group);
    AclPolicy acl = new AclPolicy();
    acl.setPolicyName("clerksAcl");
    acl.addGroup("clerks", new Permissions(Permissions.EXEC));
    am.addAclPolicy(acl);
    HttpServer backend = GatewayTestServer.backend(GatewayTestServer.newLog());
    try {
      HttpListenerPolicy listener = new HttpListenerPolicy();
      listener.setEnabled(true);
      FSVirtualDirectoryNode desk = GatewayTestServer.proxy("desk", listener, backend);
      NamespaceManager nm = NamespaceManager.getInstance();
      // Session cookies are turned on and persisted for the project named deskProject; the logout
      // directory is then created in that same project.
      FSProjectNode project = nm.getAllProjectNodes().stream().filter(p -> p.getDisplayName().equals("deskProject")).findFirst().get();
      project.setSessionCookies(true);
      nm.persistNode(project);
      FSVirtualDirectoryNode out = nm.createVirtualDirectory(project, "out");
      out.setPath("/out");
      out.setRequestProcessName(TaskLists.add(new Logout()));
      out.setRequestProcessType(ProcessType.TASK_LIST);
      // Both directories get the same listener, backend, authentication and ACL, so a cookie
      // issued at desk is also checked at out.
      for (FSVirtualDirectoryNode vd : new FSVirtualDirectoryNode[] {desk, out}) {
        vd.setListenerPolicyName(listener.getReferenceName());
        vd.setRemotePolicyName(desk.getRemotePolicyName());
        vd.setRemotePath("/echo");
        vd.setUseListenerAuth(false);
        vd.setUseBasicAuth(true);
        vd.setUseCookieAuth(true);
        vd.setRequireAuth(true);
        vd.setAclPolicyName("clerksAcl");
        vd.setEnabled(true);
        nm.persistNode(vd);
      }
      String base = "http://127.0.0.1:" + listener.getListenerPort();
      HttpURLConnection login = post(base + "/desk", "Basic " + Base64.getEncoder().encodeToString("marta:marta-pass-1".getBytes("UTF-8")), null);
      assertEquals(200, login.getResponseCode());
      // Only the name=value part before the first semicolon is sent back, as a browser would send
      // it.
      String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
      // No Authorization header here, so the cookie alone must let the user in.
      assertEquals(200, post(base + "/desk", null, cookie).getResponseCode());
      assertEquals(200, post(base + "/out", null, cookie).getResponseCode());
      // After the logout request, the same cookie is refused with 401.
      assertEquals(401, post(base + "/desk", null, cookie).getResponseCode());
    } finally {
      // Stops the backend without a grace period, even when an assertion failed.
      backend.stop(0);
    }
  }

  /**
   * The body is written to the connection here; the caller reads the status through
   * getResponseCode.
   */
  private static HttpURLConnection post(String url, String authorization, String cookie) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "application/xml");
    if (authorization != null) {
      con.setRequestProperty("Authorization", authorization);
    }
    if (cookie != null) {
      con.setRequestProperty("Cookie", cookie);
    }
    con.getOutputStream().write("<order>57</order>".getBytes("UTF-8"));
    return con;
  }

  /**
   * Two entries of a cache policy, stored and served as the HTTP receiver does past its CACHE licence check; a request to
   * the directory whose task list purges one by its key and the other by a key prefix sends the next GET of each to the
   * backend again.
   */
  @Test
  public void cachePurgeSendsTheNextRequestToTheBackend() throws Exception {
    // the cache keeps its files in java.io.tmpdir/caching/<policy> across runs: a policy of this run's own
    String name = "purgedCache" + System.currentTimeMillis();
    CachePolicy policy = new CachePolicy();
    policy.setReferenceName(name);
    policy.setDisplayName(name);
    policy.setEnabled(true);
    // Ten minutes is long enough that no entry expires while the test runs.
    policy.setCacheTimeout(10);
    policy.setTimeUnit(TimeUnit.MINUTES);
    policy.setContentTypes(Collections.singleton("*/*"));
    GatewayManager.getInstance().addCachePolicy(policy);
    // From here on, the test uses the instance held by the manager, not the one it built.
    policy = GatewayManager.getInstance().getCachePolicy(name);
    List<GatewayTestServer.Seen> seen = GatewayTestServer.newLog();
    HttpServer backend = GatewayTestServer.backend(seen);
    try {
      // Each URI is requested twice: the first GET goes to the backend and is stored, the second
      // is served from the cache, so the backend sees 2 requests.
      for (String uri : new String[] {"/cached/item", "/cached/lines/1", "/cached/item", "/cached/lines/1"}) {
        get(policy, backend, uri);
      }
      assertEquals(2, seen.size());
      Cache exact = new Cache();
      exact.setCachePolicy(name);
      // The exact key removes only /cached/item.
      exact.setKey("/cached/item");
      Cache prefix = new Cache();
      prefix.setCachePolicy(name);
      prefix.setKey("/cached/lines/");
      // STARTS_WITH removes every key beginning with /cached/lines/, which covers /cached/lines/1.
      prefix.setPurgeMode(Cache.PurgeMode.STARTS_WITH);
      HttpListenerPolicy listener = new HttpListenerPolicy();
      listener.setEnabled(true);
      FSVirtualDirectoryNode vd = GatewayTestServer.proxy("purge", listener, backend);
      vd.setRequestProcessName(TaskLists.add(exact, prefix));
      vd.setRequestProcessType(ProcessType.TASK_LIST);
      NamespaceManager.getInstance().persistNode(vd);
      assertEquals(200, GatewayTestServer.post("http://127.0.0.1:" + listener.getListenerPort() + "/purge", "<purge/>").getResponseCode());
      // The log is cleared so that only requests made after the purge are counted.
      seen.clear();
      get(policy, backend, "/cached/item");
      get(policy, backend, "/cached/lines/1");
      // Both GETs reached the backend again, so both entries were removed by the purge.
      assertEquals(2, seen.size());
    } finally {
      backend.stop(0);
    }
  }

  /** One GET as the HTTP receiver handles it: served from the cache when it holds the entry, else fetched and stored. */
  private static void get(CachePolicy policy, HttpServer backend, String uri) throws Exception {
    ResponseCache cache = ResponseCache.getInstance();
    ProcessState state = new ProcessState();
    state.setHttpMethod("GET");
    state.setRequestUri(uri);
    DataFunnel funnel = new DataFunnel(DataFunnel.EMPTY_BYTES, null);
    // The response is served from the cache only when both checks hold; otherwise it is fetched
    // from the backend.
    if (cache.isCached(state, policy) && cache.passesLookupRules(state, policy)) {
      cache.serveFromCache(state, funnel, policy);
      return;
    }
    HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.getAddress().getPort() + uri).openConnection();
    state.setStatusCode(con.getResponseCode());
    state.setContentType(con.getContentType());
    funnel.setBytes(GatewayTestServer.readAll(con.getInputStream()));
    if (ResponseCache.isCachedResponseStale(state, policy, null)) {
      cache.storeResponse(state, funnel, policy);
    }
    // Runs on every fetch, whether or not the response was stored.
    cache.releasePendingFill(state);
  }

  /** The RFC 4226 value of a counter, six digits. */
  private static String code(byte[] key, long counter) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(key, "HmacSHA1"));
    // ByteBuffer is big-endian by default, so the counter is hashed as the 8-byte big-endian
    // value.
    byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
    // The low 4 bits of the last byte give an offset from 0 to 15, so the 4 bytes read always fit
    // inside the 20-byte SHA-1 hash.
    int offset = hash[hash.length - 1] & 0x0F;
    // The sign bit is masked to leave a 31-bit value, then reduced modulo 1000000 and padded to
    // six digits; for example, 1234 becomes 001234.
    return String.format("%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF) % 1000000);
  }
}

/*
 * Checks the WS-Security tasks end to end on a started gateway test server. In the first two
 * tests, a WSSecurity task adds a username token to a SOAP envelope and an Identity task set to
 * the WS-Security mechanism authenticates it. In the proxy tests, WSSecureConversation or
 * signature-confirmation tasks pass a message through a loopback backend. Class setup starts the
 * server and stores the user the token names, so every test relies on it having run first. The run
 * helper calls a task directly on an in-memory funnel, while the proxy tests send real HTTP
 * through a client and a service listener, chained by pointing the client's remote policy at the
 * service's port.
 */
package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.security.CertificateSource;
import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SignaturePolicy;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.List;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WS-Security: the WSSecurity task adds a header with a timestamp and a username token (digest password, nonce,
 * created) to a SOAP message; the WS-Security identity task authenticates it against the stored user, and the same
 * message a second time is refused as a replay.
 */
public class WsSecurityTasksTest {
  /**
   * One-element SOAP 1.1 envelope shared by all tests; the order body with value 1 is what the
   * backends rewrite and what the assertions look for.
   */
  static final String SOAP = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><order>1</order></s:Body></s:Envelope>";

  @BeforeClass
  public static void start() throws Exception {
    // Started before the access manager is used, so the user added below goes into the running
    // server's manager.
    GatewayTestServer.start();
    UserPolicy user = new UserPolicy();
    user.setReferenceName("wssuser");
    user.setDisplayName("wssuser");
    // The first test passes only if the digest WSSecurity builds for this user, given nothing but
    // the user name, matches this stored password.
    user.setPassword("wss-pass-1");
    user.setEnabled(true);
    AccessManager.getInstance().addUserPolicy(user);
  }

  /**
   * Runs a task through its public execute on a fresh text/xml state and returns the funnel's
   * bytes after the task, decoded as UTF-8. The state is dropped, so a caller that needs it
   * afterwards builds its own.
   */
  static String run(AbstractTask task, String xml) throws Exception {
    DataFunnel funnel = new DataFunnel(xml.getBytes(StandardCharsets.UTF_8), null);
    ProcessState state = new ProcessState();
    state.setContentType("text/xml");
    task.execute(funnel, state);
    return new String(funnel.getBytes(), StandardCharsets.UTF_8);
  }

  /**
   * Builds a new Identity on every call, set for the username token with user mapping and a
   * required password. The replay is still caught across two such instances, so the record of seen
   * tokens is not kept in the Identity instance.
   */
  static Identity wssIdentity() {
    Identity identity = new Identity();
    identity.setIdMechanism(Identity.WS_SECURITY);
    identity.setWssTokenType("username");
    identity.setMapUser(true);
    identity.setPasswordRequired(true);
    return identity;
  }

  @Test
  public void usernameTokenAuthenticatesOnceAndReplayIsRefused() throws Exception {
    WSSecurity wss = new WSSecurity();
    wss.setUser("wssuser");
    // Secures the shared envelope; the assertions only look for the username element and the start
    // of the timestamp, not their exact layout.
    String secured = run(wss, SOAP);
    assertTrue(secured.contains("<wsse:Username>wssuser</wsse:Username>"));
    assertTrue(secured.contains("<wsu:Timestamp"));
    ProcessState state = new ProcessState();
    state.setContentType("text/xml");
    // Calls execute directly instead of going through run, because the state is needed afterwards
    // to read the access user.
    wssIdentity().execute(new DataFunnel(secured.getBytes(StandardCharsets.UTF_8), null), state);
    assertEquals("wssuser", state.getAccessUser().getUsername());
    try {
      // The same secured text, with its nonce and created time, is sent a second time and must
      // fail with the replay message instead of authenticating again.
      run(wssIdentity(), secured);
      fail("a replayed message was accepted");
    } catch (ProcessException e) {
      // endsWith allows any prefix the task puts before the localized WP_REPLAY text.
      assertTrue(e.getMessage(), e.getMessage().endsWith(ResourceBundleWrapper.LOGGING.getString("WP_REPLAY")));
    }
  }

  @Test
  public void wrongPasswordDigestIsRefused() throws Exception {
    WSSecurity wss = new WSSecurity();
    wss.setUser("wssuser");
    // The 2004 version selects the namespace URI that the next assertion finds in the password's
    // Type attribute.
    wss.setWssVersion("2004");
    String secured = run(wss, SOAP);
    assertTrue(secured.contains("oasis-200401-wss-username-token-profile-1.0#PasswordDigest"));
    try {
      // The regex replaces whatever text lies between the PasswordDigest attribute's closing quote
      // and the next tag with a fixed base64 value, leaving nonce and created untouched, so only
      // the digest comparison can fail.
      run(wssIdentity(), secured.replaceAll("PasswordDigest\">[^<]*<", "PasswordDigest\">AAAAAAAAAAAAAAAAAAAAAAAAAAA=<"));
      fail("a wrong password digest was accepted");
    } catch (ProcessException e) {
      // The expected text is WP_AUTHENTICATION_FAILED formatted with the user name as its
      // argument.
      assertTrue(e.getMessage(), e.getMessage().endsWith(ResourceBundleWrapper.LOGGING.getString("WP_AUTHENTICATION_FAILED", "wssuser")));
    }
  }

  /**
   * WS-SecureConversation round trip: the client side asks the service side for a security context token with a signed and
   * encrypted WS-Trust request (RST/SCT), which the service answers itself; then the client secures our message with the
   * token, the service checks and removes that security, the backend gets the plain message and its answer comes back to
   * the client secured by the service and checked by the client. A message not secured with the token is refused.
   */
  @Test
  public void conversationClientRequestsItsTokenFromTheService() throws Exception {
    // Stores one self-signed pair as wsscKey and its certificate as wsscCert; both sides use them,
    // so each side decrypts and signs with the key the other encrypts to and verifies against.
    XmlSecurityTasksTest.keyPair("wssc");
    SecurityPolicyManager spm = SecurityPolicyManager.getInstance();
    SignaturePolicy sign = spm.createSignaturePolicy();
    sign.setReferenceName("wsscSign");
    sign.setDisplayName("wsscSign");
    sign.setKeyPairAlias("wsscKey");
    // the conversation signs with RSA-SHA1 and HMAC-SHA1 only
    sign.setAlgorithm(SecurityPolicyManager.KEY_RSA);
    sign.setDigestAlgorithm(SecurityPolicyManager.DIGEST_SHA1);
    spm.addSignaturePolicy(sign);
    EncryptionPolicy encrypt = spm.createEncryptionPolicy();
    encrypt.setReferenceName("wsscEncrypt");
    encrypt.setDisplayName("wsscEncrypt");
    encrypt.setPeerCertificate("wsscCert");
    spm.addEncryptionPolicy(encrypt);
    VerificationPolicy verify = spm.createVerificationPolicy();
    verify.setReferenceName("wsscVerify");
    verify.setDisplayName("wsscVerify");
    verify.setCertificateSource(CertificateSource.PRESTORED);
    verify.setCertificateAlias("wsscCert");
    // Allowing any signature and digest algorithm lets the verifier accept whatever algorithms the
    // conversation uses, instead of one fixed pair.
    verify.setAllowAnyAlgorithm(true);
    verify.setAllowAnyDigestAlgorithm(true);
    spm.addVerificationPolicy(verify);
    DecryptionPolicy decrypt = spm.createDecryptionPolicy();
    decrypt.setReferenceName("wsscDecrypt");
    decrypt.setDisplayName("wsscDecrypt");
    decrypt.setKeyPairAlias("wsscKey");
    decrypt.setAllowAnyAlgorithm(true);
    decrypt.setAllowAnyKeyWrappingAlgorithm(true);
    spm.addDecryptionPolicy(decrypt);
    // Records every body the backend receives; copy-on-write because the handler runs on the HTTP
    // server's threads while the test thread reads the list.
    List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
    // Port 0 binds a free loopback port; GatewayTestServer.proxy points the proxies at it.
    HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    backend.createContext("/", exchange -> {
      String body = new String(GatewayTestServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
      seen.add(body);
      // Returns the request with order renamed to answer, so the test can tell the backend's
      // answer from the request and see the value 1 survive both directions.
      byte[] answer = body.replace("<order>", "<answer>").replace("</order>", "</answer>").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
      // The exact length can be sent because the answer is fully built before the headers go out.
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    backend.start();
    try {
      HttpListenerPolicy service = new HttpListenerPolicy();
      // The service side is made first so that the client's remote policy can be pointed at its
      // listener port below.
      conversationSide("wsscService", service, backend, false);
      HttpListenerPolicy client = new HttpListenerPolicy();
      // The client side is the sender: it asks the service for the conversation token and secures
      // its outgoing requests with it.
      FSVirtualDirectoryNode vd = conversationSide("wsscClient", client, backend, true);
      // Redirects the client proxy from the backend to the service's path; persistNode stores the
      // change so routing uses it.
      vd.setRemotePath("/wsscService");
      NamespaceManager.getInstance().persistNode(vd);
      CommunicationManager cm = CommunicationManager.getInstance();
      // The remote policy fetched under the client proxy's name plus Remote is retargeted at the
      // service listener's port, so client traffic goes to the service.
      HttpRemotePolicy toService = cm.getHttpRemotePolicy("wsscClientRemote");
      toService.setRemoteServerPort(service.getListenerPort());
      cm.modifyHttpRemotePolicy(toService);

      HttpURLConnection con = GatewayTestServer.post("http://127.0.0.1:" + client.getListenerPort() + "/wsscClient", SOAP);
      // Codes of 400 and above are read from the error stream, so a failure body shows up in the
      // assertion message instead of an IOException from getInputStream.
      String answer = new String(GatewayTestServer.readAll(con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()), StandardCharsets.UTF_8);
      assertEquals(answer, 200, con.getResponseCode());
      // Exactly one backend call: the token request is answered by the service side itself and
      // never reaches the backend.
      assertEquals(1, seen.size());
      // The backend sees the plain order with no Security header, so the service side removed what
      // the client side added.
      assertTrue(seen.get(0), seen.get(0).contains("<order>1</order>") && !seen.get(0).contains("Security"));
      assertTrue(answer, answer.contains("<answer>1</answer>") && !answer.contains("Security"));

      // a message not secured by the client side does not pass the service side
      assertEquals(500, GatewayTestServer.post("http://127.0.0.1:" + service.getListenerPort() + "/wsscService", SOAP).getResponseCode());
      // Still one call, so the refused message never reached the backend.
      assertEquals(1, seen.size());
    } finally {
      // Stops the backend even when an assertion fails, freeing its port.
      backend.stop(0);
    }
  }

  /**
   * Signature confirmation through two proxies: the service side confirms in the backend's answer the (here no) signatures
   * of the request, the client side checks that confirmation and passes the answer on.
   */
  @Test
  public void receiveConfirmationAcceptsWhatSendConfirmationMakes() throws Exception {
    HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    backend.createContext("/", exchange -> {
      GatewayTestServer.readAll(exchange.getRequestBody());
      // Ignores the request and always answers the shared envelope with order renamed to answer in
      // both tags.
      byte[] answer = SOAP.replace("order", "answer").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    backend.start();
    try {
      HttpListenerPolicy service = new HttpListenerPolicy();
      service.setEnabled(true);
      FSVirtualDirectoryNode serviceDir = GatewayTestServer.proxy("confService", service, backend);
      // The service proxy runs SendConfirmation on the backend's answer; TaskLists.add wraps the
      // task in a list and returns that list's name.
      serviceDir.setResponseProcessName(TaskLists.add(new SendConfirmation()));
      serviceDir.setResponseProcessType(ProcessType.TASK_LIST);
      NamespaceManager.getInstance().persistNode(serviceDir);
      HttpListenerPolicy client = new HttpListenerPolicy();
      client.setEnabled(true);
      FSVirtualDirectoryNode clientDir = GatewayTestServer.proxy("confClient", client, backend);
      clientDir.setRemotePath("/confService");
      // The client proxy runs ReceiveConfirmation on the answer coming back from the service
      // proxy.
      clientDir.setResponseProcessName(TaskLists.add(new ReceiveConfirmation()));
      clientDir.setResponseProcessType(ProcessType.TASK_LIST);
      NamespaceManager.getInstance().persistNode(clientDir);
      CommunicationManager cm = CommunicationManager.getInstance();
      HttpRemotePolicy toService = cm.getHttpRemotePolicy("confClientRemote");
      toService.setRemoteServerPort(service.getListenerPort());
      cm.modifyHttpRemotePolicy(toService);

      HttpURLConnection con = GatewayTestServer.post("http://127.0.0.1:" + client.getListenerPort() + "/confClient", SOAP);
      String answer = new String(GatewayTestServer.readAll(con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()), StandardCharsets.UTF_8);
      assertEquals(answer, 200, con.getResponseCode());
      // The caller gets the backend's answer with no SignatureConfirmation element left in it.
      assertTrue(answer, answer.contains("<answer>1</answer>") && !answer.contains("SignatureConfirmation"));
    } finally {
      backend.stop(0);
    }
  }

  /** A proxy whose requests and responses run one conversation task, signing, encrypting, verifying and decrypting. */
  private static FSVirtualDirectoryNode conversationSide(String name, HttpListenerPolicy listener, HttpServer backend, boolean sender) throws Exception {
    // One WSSecureConversation task with all four operations on serves as both the request and the
    // response list; sender chooses whether it is the side that requests the token or the side
    // that issues it.
    WSSecureConversation wssc = new WSSecureConversation();
    wssc.setSender(sender);
    wssc.setSign(true);
    wssc.setSignPolicy("wsscSign");
    wssc.setEncrypt(true);
    wssc.setEncryptPolicy("wsscEncrypt");
    wssc.setVerify(true);
    wssc.setVerifyPolicy("wsscVerify");
    wssc.setDecrypt(true);
    wssc.setDecryptPolicy("wsscDecrypt");
    // The same list name is set for requests and responses below, so one task instance handles
    // both directions.
    String list = TaskLists.add(wssc);
    listener.setEnabled(true);
    FSVirtualDirectoryNode vd = GatewayTestServer.proxy(name, listener, backend);
    vd.setRequestProcessName(list);
    vd.setRequestProcessType(ProcessType.TASK_LIST);
    vd.setResponseProcessName(list);
    vd.setResponseProcessType(ProcessType.TASK_LIST);
    // Persisted here; a caller that changes the node again must persist it again, as the client
    // side does after setting its remote path.
    NamespaceManager.getInstance().persistNode(vd);
    return vd;
  }
}

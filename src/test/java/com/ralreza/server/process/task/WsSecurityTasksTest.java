package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SignaturePolicy;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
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
  static final String SOAP = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><order>1</order></s:Body></s:Envelope>";

  @BeforeClass
  public static void start() throws Exception {
    GatewayTestServer.start();
    UserPolicy user = new UserPolicy();
    user.setReferenceName("wssuser");
    user.setDisplayName("wssuser");
    user.setPassword("wss-pass-1");
    user.setEnabled(true);
    AccessManager.getInstance().addUserPolicy(user);
  }

  static String run(AbstractTask task, String xml) throws Exception {
    DataFunnel funnel = new DataFunnel(xml.getBytes(StandardCharsets.UTF_8), null);
    ProcessState state = new ProcessState();
    state.setContentType("text/xml");
    task.execute(funnel, state);
    return new String(funnel.getBytes(), StandardCharsets.UTF_8);
  }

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
    String secured = run(wss, SOAP);
    assertTrue(secured.contains("<wsse:Username>wssuser</wsse:Username>"));
    assertTrue(secured.contains("<wsu:Timestamp"));
    ProcessState state = new ProcessState();
    state.setContentType("text/xml");
    wssIdentity().execute(new DataFunnel(secured.getBytes(StandardCharsets.UTF_8), null), state);
    assertEquals("wssuser", state.getAccessUser().getUsername());
    try {
      run(wssIdentity(), secured);
      fail("a replayed message was accepted");
    } catch (ProcessException e) {
      assertTrue(e.getMessage(), e.getMessage().endsWith(ResourceBundleWrapper.LOGGING.getString("WP_REPLAY")));
    }
  }

  @Test
  public void wrongPasswordDigestIsRefused() throws Exception {
    WSSecurity wss = new WSSecurity();
    wss.setUser("wssuser");
    wss.setWssVersion("2004");
    String secured = run(wss, SOAP);
    assertTrue(secured.contains("oasis-200401-wss-username-token-profile-1.0#PasswordDigest"));
    try {
      run(wssIdentity(), secured.replaceAll("PasswordDigest\">[^<]*<", "PasswordDigest\">AAAAAAAAAAAAAAAAAAAAAAAAAAA=<"));
      fail("a wrong password digest was accepted");
    } catch (ProcessException e) {
      assertTrue(e.getMessage(), e.getMessage().endsWith(ResourceBundleWrapper.LOGGING.getString("WP_AUTHENTICATION_FAILED", "wssuser")));
    }
  }

  /**
   * WS-SecureConversation, client side: before our message goes on, the conversation task asks the remote for a security
   * context token with a signed and encrypted WS-Trust request (RST/SCT); a remote that is no token service gets no
   * message of ours, and the request is refused.
   */
  @Test
  public void conversationClientRequestsItsTokenFromTheRemote() throws Exception {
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
    WSSecureConversation wssc = new WSSecureConversation();
    wssc.setSender(true);
    wssc.setSign(true);
    wssc.setSignPolicy("wsscSign");
    wssc.setEncrypt(true);
    wssc.setEncryptPolicy("wsscEncrypt");
    String list = TaskLists.add(wssc);
    List<GatewayTestServer.Seen> seen = GatewayTestServer.newLog();
    HttpServer remote = GatewayTestServer.backend(seen);
    try {
      HttpListenerPolicy client = new HttpListenerPolicy();
      client.setEnabled(true);
      FSVirtualDirectoryNode vd = GatewayTestServer.proxy("wsscClient", client, remote);
      vd.setRequestProcessName(list);
      vd.setRequestProcessType(ProcessType.TASK_LIST);
      NamespaceManager.getInstance().persistNode(vd);

      HttpURLConnection con = (HttpURLConnection) new java.net.URL("http://127.0.0.1:" + client.getListenerPort() + "/wsscClient").openConnection();
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      con.getOutputStream().write(SOAP.getBytes(StandardCharsets.UTF_8));
      assertEquals(400, con.getResponseCode());
      assertEquals(1, seen.size());
      GatewayTestServer.Seen rst = seen.get(0);
      assertEquals("/echo", rst.uri);
      assertEquals("\"http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/SCT\"", rst.headers.getFirst("SOAPAction"));
      assertTrue(rst.body, rst.body.contains("<wsse:Security") && rst.body.contains("<xenc:EncryptedKey") && rst.body.contains("<ds:Signature")
          && !rst.body.contains("<order>1</order>"));
    } finally {
      remote.stop(0);
    }
  }
}

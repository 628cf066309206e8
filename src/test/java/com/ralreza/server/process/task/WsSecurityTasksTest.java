package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.GatewayTestServer;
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
}

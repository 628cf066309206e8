/*
 * Drives the STS directly. start registers the sts key pair with a signing policy and a
 * verification policy. sts builds a service that issues only SAML 2.0 tokens for WS-Trust 1.3
 * Issue requests. issue calls the service's process method by reflection, which skips execute
 * together with its licence check and request task lists. The issued response is then handed to
 * SamlTasksTest.samlIdentity, so the issuer and audience set here must equal the ones that helper
 * checks.
 */
package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.auth.ExternalUser;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.webservice.sts.StsPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.CertificateSource;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * STS behind its licence check (execute checks the STS feature, runs its request task lists, then hands the message
 * to process): a WS-Trust 1.3 Issue request of an identified user gets a signed SAML 2.0 assertion, which the SAML
 * identity task then validates.
 */
public class StsTasksTest {
  /**
   * A SOAP 1.1 envelope carrying a WS-Trust 1.3 RequestSecurityToken that asks for a SAML 2.0
   * token to be issued, matching the only token and request types that sts accepts.
   */
  static final String RST = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
      + "<wst:RequestSecurityToken xmlns:wst=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">"
      + "<wst:TokenType>http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0</wst:TokenType>"
      + "<wst:RequestType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue</wst:RequestType>"
      + "</wst:RequestSecurityToken></s:Body></s:Envelope>";

  @BeforeClass
  public static void start() throws Exception {
    GatewayTestServer.start();
    XmlSecurityTasksTest.keyPair("sts");
    SecurityPolicyManager spm = SecurityPolicyManager.getInstance();
    SignaturePolicy sign = spm.createSignaturePolicy();
    sign.setReferenceName("stsSign");
    sign.setDisplayName("stsSign");
    sign.setKeyPairAlias("stsKey");
    sign.setAlgorithm(SecurityPolicyManager.SIG_RSA_SHA256);
    sign.setDigestAlgorithm(SecurityPolicyManager.DIGEST_SHA256);
    spm.addSignaturePolicy(sign);
    VerificationPolicy verify = spm.createVerificationPolicy();
    verify.setReferenceName("stsVerify");
    verify.setDisplayName("stsVerify");
    verify.setCertificateSource(CertificateSource.PRESTORED);
    verify.setCertificateAlias("stsCert");
    verify.setDigestAlgorithm(SecurityPolicyManager.DIGEST_SHA256);
    spm.addVerificationPolicy(verify);
  }

  /**
   * Invokes process with a fresh StsRequestState and unwraps InvocationTargetException, so callers
   * catch the ProcessException the method threw; the answer is whatever process left in the
   * funnel.
   */
  static String issue(Sts sts, ProcessState state, String request) throws Throwable {
    DataFunnel funnel = new DataFunnel(request.getBytes(StandardCharsets.UTF_8), null);
    Method process = Sts.class.getDeclaredMethod("process", DataFunnel.class, ProcessState.class, StsRequestState.class);
    process.setAccessible(true);
    try {
      process.invoke(sts, funnel, state, new StsRequestState());
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
    return new String(funnel.getBytes(), StandardCharsets.UTF_8);
  }

  static Sts sts() throws Exception {
    Sts sts = new Sts();
    StsPolicy.SamlTokenConfig saml = new StsPolicy.SamlTokenConfig();
    saml.setSamlVersion("2.0");
    saml.setIssuer("gw-idp");
    saml.setAudience("gw-sp");
    // Authentication is on, so the STS demands an identified user, as the anonymous case shows.
    saml.setAuthentication(true);
    sts.setSaml20TokenConfig(saml);
    sts.setTokenTypeSet(Collections.singleton(StsPolicy.TokenType.SAML20));
    sts.setRequestTypeSet(Collections.singleton(StsPolicy.RequestType.ISSUE_1_3));
    // Signs with stsSign, whose certificate stsVerify holds; that pairing lets the relying side
    // accept the assertion.
    sts.setSignaturePolicy("stsSign");
    return sts;
  }

  @Test
  public void issueRequestGetsASignedAssertionAndAnonymousIsRefused() throws Throwable {
    ProcessState state = new ProcessState();
    state.setContentType("text/xml");
    // The identified user whose name the assertion must carry.
    state.setAccessUser(new ExternalUser("stsuser"));
    String answer = issue(sts(), state, RST);
    assertTrue(answer, answer.matches("(?s).*<wst:RequestedSecurityToken><saml:Assertion .*</saml:Assertion></wst:RequestedSecurityToken>.*"));
    ProcessState relying = new ProcessState();
    relying.setContentType("text/xml");
    // A separate state plays the relying party, so identity comes only from the assertion in the
    // answer.
    SamlTasksTest.samlIdentity("stsVerify").execute(new DataFunnel(answer.getBytes(StandardCharsets.UTF_8), null), relying);
    assertEquals("stsuser", relying.getAccessUser().getUsername());
    try {
      // A new ProcessState has no access user, so the request is refused before a token is made.
      issue(sts(), new ProcessState(), RST);
      fail("an anonymous request got a token");
    } catch (ProcessException e) {
      assertTrue(e.getMessage(), e.getMessage().endsWith(ResourceBundleWrapper.LOGGING.getString("FSP_NO_AUTHENTICATED_USER")));
    }
  }
}

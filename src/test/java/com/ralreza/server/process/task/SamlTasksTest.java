/*
 * Checks the round trip of a signed SAML assertion. start registers key pairs, a signing policy,
 * two verification policies and an enabled user in the gateway's singleton managers, and must run
 * before either helper. issueSignedAssertion runs a one-task list whose SAML task writes an
 * assertion for samluser into the document, and samlIdentity builds the identity task that reads
 * it back. The issuer gw-idp, audience gw-sp and format email must agree between the two helpers,
 * or validation fails for reasons other than the signature. StsTasksTest reuses samlIdentity to
 * validate assertions issued by the STS.
 */
package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.security.CertificateSource;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SAML: the SAML task issues a signed assertion for a stored user into the message; the SAML identity task validates
 * it (issuer, signature with a verification policy, audience) and identifies the user.
 */
public class SamlTasksTest {

  @BeforeClass
  public static void start() throws Exception {
    GatewayTestServer.start();
    XmlSecurityTasksTest.keyPair("saml");
    XmlSecurityTasksTest.keyPair("samlOther");
    SecurityPolicyManager spm = SecurityPolicyManager.getInstance();
    // Signs with the key pair registered under the alias samlKey, so the keyPair call for saml has
    // to run first.
    SignaturePolicy sign = spm.createSignaturePolicy();
    sign.setReferenceName("samlSign");
    sign.setDisplayName("samlSign");
    sign.setKeyPairAlias("samlKey");
    sign.setAlgorithm(SecurityPolicyManager.SIG_RSA_SHA256);
    sign.setDigestAlgorithm(SecurityPolicyManager.DIGEST_SHA256);
    spm.addSignaturePolicy(sign);
    // One verification policy per key pair: samlVerify checks against the signer's certificate,
    // and samlOtherVerify checks against the certificate of a key that never signs, which the
    // refusal case relies on.
    for (String name : new String[] {"saml", "samlOther"}) {
      VerificationPolicy verify = spm.createVerificationPolicy();
      verify.setReferenceName(name + "Verify");
      verify.setDisplayName(name + "Verify");
      verify.setCertificateSource(CertificateSource.PRESTORED);
      verify.setCertificateAlias(name + "Cert");
      verify.setDigestAlgorithm(SecurityPolicyManager.DIGEST_SHA256);
      spm.addVerificationPolicy(verify);
    }
    // The SAML task names samluser, so this user has to be stored and enabled before any assertion
    // is issued.
    UserPolicy user = new UserPolicy();
    user.setReferenceName("samluser");
    user.setDisplayName("samluser");
    user.setPassword("saml-pass-1");
    user.setEnabled(true);
    AccessManager.getInstance().addUserPolicy(user);
  }

  /** Runs a task list whose SAML task issues an assertion for samluser, signed with samlSign, on the document. */
  static String issueSignedAssertion(String document) throws Exception {
    Saml saml = new Saml();
    saml.setFormat("email");
    saml.setTokenConfiguration("static");
    saml.setUser("samluser");
    saml.setIssuer("gw-idp");
    saml.setAudience("gw-sp");
    saml.setSign(true);
    saml.setSigPolicy("samlSign");
    // Certificates travel with the signature, yet the refusal case shows that verification still
    // goes by the policy's prestored certificate.
    saml.setIncludeCerts(true);
    return TaskLists.run(TaskLists.add(saml), document, "text/xml");
  }

  /**
   * Builds the identity task with checks that match issueSignedAssertion; a null
   * verificationPolicy leaves a required signature with no policy to verify it.
   */
  static Identity samlIdentity(String verificationPolicy) {
    Identity identity = new Identity();
    identity.setIdMechanism(Identity.SAML);
    identity.setSamlFormat("email");
    identity.setSamlCheckIssuerByName(true);
    identity.setSamlIssuers("gw-idp");
    identity.setSamlCheckAudience(true);
    identity.setSamlAudience("gw-sp");
    identity.setSignatureRequired(true);
    identity.setVerificationPolicy(verificationPolicy);
    return identity;
  }

  @Test
  public void signedAssertionIdentifiesTheUserAndOtherSignerIsRefused() throws Exception {
    String issued = issueSignedAssertion("<order>1</order>");
    // Accepts the issuer either as a saml:Issuer element or as an Issuer attribute, the two forms
    // that SAML versions use.
    assertTrue(issued, issued.contains("<saml:Issuer>") || issued.contains("Issuer=\"gw-idp\""));
    assertTrue(issued.contains("<saml:Audience>gw-sp</saml:Audience>"));
    ProcessState state = new ProcessState();
    state.setContentType("text/xml");
    samlIdentity("samlVerify").execute(new DataFunnel(issued.getBytes(StandardCharsets.UTF_8), null), state);
    assertEquals("samluser", state.getAccessUser().getUsername());
    try {
      // A fresh ProcessState is used, so the user identified just before cannot carry over into
      // this run.
      samlIdentity("samlOtherVerify").execute(new DataFunnel(issued.getBytes(StandardCharsets.UTF_8), null), new ProcessState());
      fail("an assertion signed by another key was accepted");
    } catch (ProcessException e) {
      // Compared by suffix because the message carries text before the bundle's wording.
      assertTrue(e.getMessage(), e.getMessage().endsWith(ResourceBundleWrapper.LOGGING.getString("SE_SIGNATURE_IS_INVALID")));
    }
  }

  @Test
  public void requiredSignatureWithoutVerificationPolicyIsRefused() throws Exception {
    String issued = issueSignedAssertion("<order>2</order>");
    ProcessState state = new ProcessState();
    try {
      samlIdentity(null).execute(new DataFunnel(issued.getBytes(StandardCharsets.UTF_8), null), state);
      fail("a signature that no policy verifies was accepted");
    } catch (ProcessException e) {
      // With no policy, the task reports the Signature element as not found rather than the
      // signature as invalid, and the state must be left without a user.
      assertTrue(e.getMessage(), e.getMessage().endsWith(ResourceBundleWrapper.LOGGING.getString("SA_ELEMENT_NOT_FOUND", "Signature")));
    }
    assertEquals(null, state.getAccessUser());
  }
}

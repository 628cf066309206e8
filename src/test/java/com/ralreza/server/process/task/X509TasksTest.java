/*
 * Tests the ValidateX509 task against a small PKI built at class setup. An RSA CA certificate is
 * imported as trusted, a CRL signed by it listing serial 66 is served over loopback HTTP, and an
 * OCSP responder reports serial 67 as revoked and every other serial as good. Two CA groups share
 * the CA certificate: one checks the CRL policy and the other is forced to the local responder.
 * Each test runs the task through a task list against one group. Revocation is decided by serial
 * alone, so the serial passed to issue chooses each case, and both servers are stopped after all
 * tests.
 */
package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.security.crl.CRLManager;
import com.ralreza.server.security.crl.CRLPolicy;
import com.ralreza.server.security.pki.CAGroup;
import com.ralreza.server.security.pki.FSTrusted;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.resources.ResourceBundleWrapper;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * X.509: the validate task checks the certificate in a message against a CA group; with the group's CRL policy
 * (a CRL downloaded over HTTP on loopback) or its OCSP responder (started here) a revoked certificate is refused.
 */
public class X509TasksTest {
  /**
   * One day in milliseconds; certificates, the CRL and OCSP answers all get windows reaching a day
   * either side of now, so they are current while the tests run.
   */
  static final long DAY = 86400000L;
  static KeyPair caKeys;
  static X509Certificate ca;
  static HttpServer crlServer;

  /**
   * Issues a certificate signed with the CA private key, so caKeys must be set before any call.
   * For a CA the issuer is its own subject, making it self-signed; otherwise the issuer is
   * CN=x509-ca, the CA's subject, so a path can be built to it. keys supplies only the public key
   * the certificate holds.
   */
  static X509Certificate issue(String cn, long serial, KeyPair keys, boolean isCa) throws Exception {
    X500Name subject = new X500Name("CN=" + cn);
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(isCa ? subject : new X500Name("CN=x509-ca"),
        BigInteger.valueOf(serial), new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + DAY), subject, keys.getPublic());
    // Both extensions are critical: a CA may sign certificates and CRLs, while an end certificate
    // only gets digitalSignature.
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
    builder.addExtension(Extension.keyUsage, true, new KeyUsage(isCa ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature));
    return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
  }

  /**
   * Wraps the Base64 DER certificate in a ds:X509Certificate element inside order, which the
   * task's XPath selects.
   */
  static String message(X509Certificate cert) throws Exception {
    return "<order><ds:X509Certificate xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">" + Base64.getEncoder().encodeToString(cert.getEncoded())
        + "</ds:X509Certificate></order>";
  }

  @BeforeClass
  public static void start() throws Exception {
    GatewayTestServer.start();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    caKeys = generator.generateKeyPair();
    // caKeys was assigned just before because issue signs with it, here signing the CA certificate
    // itself.
    ca = issue("x509-ca", 1, caKeys, true);
    PKIManager pki = PKIManager.getInstance();
    // Imported under x509CaCert, the name both CA groups list as their trusted certificate.
    for (FSTrusted trusted : pki.getCrlManager().importCertificates("x509CaCert", ca.getEncoded())) {
      pki.addFSTrusted(trusted);
    }
    // The CRL issuer must equal the CA subject for it to match that CA's certificates; with
    // thisUpdate a day ago and nextUpdate a day ahead, it counts as current.
    X509v2CRLBuilder crl = new X509v2CRLBuilder(new X500Name("CN=x509-ca"), new Date(System.currentTimeMillis() - DAY));
    crl.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
    // Serial 66 is the only one revoked here; the test issues x509-revoked with that serial.
    crl.addCRLEntry(BigInteger.valueOf(66), new Date(System.currentTimeMillis() - DAY), CRLReason.keyCompromise);
    // Encoded once, so every download returns the same bytes.
    byte[] crlBytes = new JcaX509CRLConverter().getCRL(crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()))).getEncoded();
    crlServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    crlServer.createContext("/ca.crl", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "application/pkix-crl");
      exchange.sendResponseHeaders(200, crlBytes.length);
      exchange.getResponseBody().write(crlBytes);
      exchange.close();
    });
    crlServer.start();
    // A URL-type policy, reached by the x509Group CA group through its reference name.
    CRLPolicy policy = new CRLPolicy("x509Crl", CRLPolicy.TYPE_URL);
    policy.setDisplayName("x509Crl");
    policy.setUrl("http://127.0.0.1:" + crlServer.getAddress().getPort() + "/ca.crl");
    CRLManager.getInstance().addCRLPolicy(policy);
    CAGroup group = new CAGroup();
    group.setReferenceName("x509Group");
    group.setDisplayName("x509Group");
    group.setFSTrustedX509CertificateReferenceNames(new String[] {"x509CaCert"});
    group.setCRLPolicyReferenceNames(new String[] {"x509Crl"});
    pki.addCAGroup(group);

    // Port 0 again; the bound port goes into the OCSP group's URI.
    ocspServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    ocspServer.createContext("/ocsp", exchange -> {
      try {
        // Parses the DER request, answers every CertificateID in it, then signs with the CA key
        // and attaches the CA certificate, so the responder is the CA itself.
        OCSPReq request = new OCSPReq(exchange.getRequestBody().readAllBytes());
        BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(caKeys.getPublic(),
            new JcaDigestCalculatorProviderBuilder().build().get(RespID.HASH_SHA1));
        for (Req one : request.getRequestList()) {
          CertificateID id = one.getCertID();
          // Serial 67 is reported revoked a day ago for keyCompromise and every other serial as
          // good; each answer is valid from now until a day ahead.
          builder.addResponse(id, id.getSerialNumber().intValue() == 67 ? new RevokedStatus(new Date(System.currentTimeMillis() - DAY),
              CRLReason.keyCompromise) : CertificateStatus.GOOD, new Date(), new Date(System.currentTimeMillis() + DAY));
        }
        byte[] answer = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(new JcaContentSignerBuilder("SHA256withRSA")
            .build(caKeys.getPrivate()), new X509CertificateHolder[] {new X509CertificateHolder(ca.getEncoded())}, new Date())).getEncoded();
        exchange.getResponseHeaders().add("Content-Type", "application/ocsp-response");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
      } catch (Exception e) {
        // Any parse or signing failure answers 500 with no body.
        exchange.sendResponseHeaders(500, -1);
      }
      exchange.close();
    });
    ocspServer.start();
    CAGroup ocspGroup = new CAGroup();
    ocspGroup.setReferenceName("x509OcspGroup");
    ocspGroup.setDisplayName("x509OcspGroup");
    ocspGroup.setFSTrustedX509CertificateReferenceNames(new String[] {"x509CaCert"});
    // OCSP is on, with override and an explicit URI; the issued certificates carry no responder
    // address of their own.
    ocspGroup.setOcspEnabled(true);
    ocspGroup.setOcspOverride(true);
    ocspGroup.setOcspUri("http://127.0.0.1:" + ocspServer.getAddress().getPort() + "/ocsp");
    pki.addCAGroup(ocspGroup);
  }

  /**
   * Assigned in start and stopped in stop, together with crlServer.
   */
  static HttpServer ocspServer;

  @Test
  public void ocspResponderAnswersGoodAndRevoked() throws Exception {
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    ValidateX509 validate = task();
    validate.setCAGroupAlias("x509OcspGroup");
    String list = TaskLists.add(validate);
    // Serial 68 is not 67, so the responder answers good and the run completes without throwing.
    TaskLists.run(list, message(issue("x509-ocsp-good", 68, keys, false)), "text/xml");
    try {
      TaskLists.run(list, message(issue("x509-ocsp-revoked", 67, keys, false)), "text/xml");
      fail("a certificate the responder revoked passed");
    } catch (ProcessException e) {
      // The expected text is OCSP_REVOCATION_REASON formatted with the keyCompromise reason the
      // responder sent.
      assertTrue(e.getMessage(), e.getMessage().endsWith(ResourceBundleWrapper.LOGGING.getString("OCSP_REVOCATION_REASON", CRLReason.keyCompromise)));
    }
  }

  @AfterClass
  public static void stop() {
    // Stops both loopback servers at once, with no grace delay.
    crlServer.stop(0);
    ocspServer.stop(0);
  }

  /**
   * The default task checks against x509Group, the CRL group; the OCSP test switches the alias
   * afterwards. The XPath binds ds to the signature namespace that message uses.
   */
  static ValidateX509 task() {
    ValidateX509 validate = new ValidateX509();
    validate.setCAGroupAlias("x509Group");
    validate.setX509Elements(Collections.singletonList(new XPath("//ds:X509Certificate", Collections.singletonMap("ds", "http://www.w3.org/2000/09/xmldsig#"))));
    return validate;
  }

  @Test
  public void issuedCertificatePassesAndRevokedOrForeignIsRefused() throws Exception {
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    // Serial 65 is on neither revocation source.
    X509Certificate good = issue("x509-good", 65, keys, false);
    String list = TaskLists.add(task());
    ProcessState state = new ProcessState();
    state.setContentType("text/xml");
    // Run with its own state so the attributes the task sets can be read afterwards; a non-empty
    // SHA-1 thumbprint is expected among them.
    TaskLists.run(list, new DataFunnel(message(good).getBytes(StandardCharsets.UTF_8), null), state);
    assertTrue(state.getAttributeAsString("THUMBPRINT_SHA1").length() > 0);
    try {
      TaskLists.run(list, message(issue("x509-revoked", 66, keys, false)), "text/xml");
      fail("a revoked certificate passed");
    } catch (ProcessException e) {
      // The CRL lists serial 66, so path validation fails; the message must name the subject and
      // hold TR_INVALID_CERT_PATH formatted with an empty argument.
      assertTrue(e.getMessage(), e.getMessage().contains("CN=x509-revoked") && e.getMessage().contains(ResourceBundleWrapper.LOGGING.getString("TR_INVALID_CERT_PATH", "")));
    }
    KeyPair otherCa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X500Name foreign = new X500Name("CN=x509-foreign");
    // Self-signed with a fresh key, serial 10 and no extensions; no trusted certificate leads to
    // it, so no path can be built at all.
    X509Certificate selfSigned = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(foreign, BigInteger.TEN,
        new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + DAY), foreign, otherCa.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(otherCa.getPrivate())));
    try {
      TaskLists.run(list, message(selfSigned), "text/xml");
      fail("a certificate of another issuer passed");
    } catch (ProcessException e) {
      // This case fails before any revocation check, with the TR_NO_CERT_PATH text at the end of
      // the message.
      assertTrue(e.getMessage(), e.getMessage().endsWith(ResourceBundleWrapper.LOGGING.getString("TR_NO_CERT_PATH")));
    }
  }
}

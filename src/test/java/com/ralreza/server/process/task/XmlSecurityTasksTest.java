package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;
import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.pki.FSTrusted;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XML security tasks behind their licence check (AbstractSecurityTask.execute checks XML_SECURITY, then
 * runs secureExecute): the policies and key pairs are stored in their managers on a started server.
 */
public class XmlSecurityTasksTest {
  /** Makes a self-signed key pair, stores it in the PKI manager as "<name>Key" and its certificate as "<name>Cert". */
  static X509Certificate keyPair(String name) throws Exception {
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X500Name subject = new X500Name("CN=" + name);
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.TEN,
        new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), subject, keys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    KeyStore p12 = KeyStore.getInstance("PKCS12");
    p12.load(null, null);
    p12.setKeyEntry("k", keys.getPrivate(), "pw".toCharArray(), new Certificate[] {cert});
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    p12.store(bytes, "pw".toCharArray());
    PKIManager pki = PKIManager.getInstance();
    for (FSTrusted trusted : pki.getCrlManager().importPkcs12(name + "Key", bytes.toByteArray(), "pw".toCharArray(), "pw".toCharArray())) {
      pki.addFSTrusted(trusted);
    }
    for (FSTrusted trusted : pki.getCrlManager().importCertificates(name + "Cert", cert.getEncoded())) {
      pki.addFSTrusted(trusted);
    }
    return cert;
  }

  @BeforeClass
  public static void start() throws Exception {
    GatewayTestServer.start();
    keyPair("xs");
    keyPair("other");
    SecurityPolicyManager spm = SecurityPolicyManager.getInstance();
    SignaturePolicy sign = spm.createSignaturePolicy();
    sign.setReferenceName("xsSign");
    sign.setDisplayName("xsSign");
    sign.setKeyPairAlias("xsKey");
    sign.setAlgorithm(SecurityPolicyManager.SIG_RSA_SHA256);
    sign.setDigestAlgorithm(SecurityPolicyManager.DIGEST_SHA256);
    spm.addSignaturePolicy(sign);
    VerificationPolicy verify = spm.createVerificationPolicy();
    verify.setReferenceName("xsVerify");
    verify.setDisplayName("xsVerify");
    verify.setCertificateSource(com.ralreza.server.security.CertificateSource.PRESTORED);
    verify.setCertificateAlias("xsCert");
    verify.setDigestAlgorithm(SecurityPolicyManager.DIGEST_SHA256);
    spm.addVerificationPolicy(verify);
    EncryptionPolicy encrypt = spm.createEncryptionPolicy();
    encrypt.setReferenceName("xsEncrypt");
    encrypt.setDisplayName("xsEncrypt");
    encrypt.setPeerCertificate("xsCert");
    spm.addEncryptionPolicy(encrypt);
    DecryptionPolicy decrypt = spm.createDecryptionPolicy();
    decrypt.setReferenceName("xsDecrypt");
    decrypt.setDisplayName("xsDecrypt");
    decrypt.setKeyPairAlias("xsKey");
    spm.addDecryptionPolicy(decrypt);
    decrypt = spm.createDecryptionPolicy();
    decrypt.setReferenceName("otherDecrypt");
    decrypt.setDisplayName("otherDecrypt");
    decrypt.setKeyPairAlias("otherKey");
    spm.addDecryptionPolicy(decrypt);
  }

  static String run(AbstractSecurityTask task, String xml) throws Exception {
    DataFunnel funnel = new DataFunnel(xml.getBytes(StandardCharsets.UTF_8), null);
    ProcessState state = new ProcessState();
    state.setContentType("text/xml");
    task.secureExecute(funnel, state);
    return new String(funnel.getBytes(), StandardCharsets.UTF_8);
  }

  @Test
  public void signedDocumentVerifiesAndTamperedFails() throws Exception {
    Signature sign = new Signature();
    sign.setPolicy("xsSign");
    sign.setXPaths(new XPath[] {new XPath("/", java.util.Collections.<String, String>emptyMap())});
    String signed = run(sign, "<order><item>pen</item></order>");
    assertTrue(signed.contains("SignatureValue"));
    Verification verify = new Verification();
    verify.setPolicy("xsVerify");
    verify.setXPaths(new XPath[] {new XPath("//ds:Signature", java.util.Collections.singletonMap("ds", "http://www.w3.org/2000/09/xmldsig#"))});
    verify.setRemoveSignature(true);
    assertEquals("<order><item>pen</item></order>", run(verify, signed).replaceAll("<\\?xml[^>]*\\?>\\s*", ""));
    try {
      run(verify, signed.replace("pen", "gun"));
      fail("a tampered document verified");
    } catch (com.ralreza.server.security.SecurityException e) {
      assertEquals(ResourceBundleWrapper.LOGGING.getString("SE_DIGEST_DOES_NOT_MATCH", "1"), e.getMessage());
    }
  }

  @Test
  public void encryptedElementDecrypts() throws Exception {
    Encryption encrypt = new Encryption();
    encrypt.setPolicy("xsEncrypt");
    encrypt.setXPaths(new XPath[] {new XPath("/order/item", java.util.Collections.<String, String>emptyMap())});
    String encrypted = run(encrypt, "<order><item>pen</item></order>");
    assertFalse(encrypted.contains("pen"));
    assertTrue(encrypted.contains("<order><xenc:EncryptedData Type=\"http://www.w3.org/2001/04/xmlenc#Element\""));
    Decryption decrypt = new Decryption();
    decrypt.setPolicy("xsDecrypt");
    decrypt.setXPaths(new XPath[] {new XPath("//xenc:EncryptedData", java.util.Collections.singletonMap("xenc", "http://www.w3.org/2001/04/xmlenc#"))});
    assertEquals("<order><item>pen</item></order>", run(decrypt, encrypted).replaceAll("<\\?xml[^>]*\\?>\\s*", ""));
    decrypt.setPolicy("otherDecrypt");
    try {
      run(decrypt, encrypted);
      fail("decrypted with the wrong key");
    } catch (com.ralreza.server.security.SecurityException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Unwrapping failed"));
    }
  }

  /** The whole document encrypted as a stream with an AES-GCM policy keeps its tag and decrypts with the matching policy. */
  @Test
  public void documentEncryptedWithAGcmPolicyDecrypts() throws Exception {
    SecurityPolicyManager spm = SecurityPolicyManager.getInstance();
    EncryptionPolicy encryption = spm.createEncryptionPolicy();
    encryption.setReferenceName("gcmEncrypt");
    encryption.setDisplayName("gcmEncrypt");
    encryption.setAlgorithm("AES-128-GCM");
    encryption.setKeyWrappingAlgorithm("AES-128");
    encryption.setSymmetricKey("AAAAAAAAAAAAAAAAAAAAAA==");
    spm.addEncryptionPolicy(encryption);
    DecryptionPolicy decryption = spm.createDecryptionPolicy();
    decryption.setReferenceName("gcmDecrypt");
    decryption.setDisplayName("gcmDecrypt");
    decryption.setAlgorithm("AES-128-GCM");
    decryption.setKeyWrappingAlgorithm("AES-128");
    decryption.setSymmetricKey("AAAAAAAAAAAAAAAAAAAAAA==");
    decryption.setAllowAnyAlgorithm(false);
    decryption.setAllowAnyKeyWrappingAlgorithm(false);
    spm.addDecryptionPolicy(decryption);
    ConvertXmlNode encrypt = documentConversion(ConvertXmlNode.Operation.ENCRYPT);
    encrypt.setEncryptionPolicy("gcmEncrypt");
    ConvertXmlNode decrypt = documentConversion(ConvertXmlNode.Operation.DECRYPT);
    decrypt.setDecryptionPolicy("gcmDecrypt");
    byte[] encrypted = TaskLists.run(TaskLists.add(encrypt), "<order>pen</order>".getBytes(StandardCharsets.UTF_8), new ProcessState()).getBytes();
    byte[] decrypted = TaskLists.run(TaskLists.add(decrypt), encrypted, new ProcessState()).getBytes();
    assertEquals("<order>pen</order>", new String(decrypted, StandardCharsets.UTF_8));
  }

  private static ConvertXmlNode documentConversion(ConvertXmlNode.Operation operation) {
    ConvertValueHeaderFilter document = new ConvertValueHeaderFilter(ValueType.DOCUMENT, "");
    document.setEnabled(true);
    ConvertXmlNode convert = new ConvertXmlNode();
    convert.setOperation(operation);
    convert.setHeaderFilters(new ArrayList<>(Arrays.asList(document)));
    return convert;
  }
}

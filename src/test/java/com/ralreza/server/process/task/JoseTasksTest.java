package com.ralreza.server.process.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.jwe.CxfJweCipher;
import com.ralreza.server.security.jwe.JweOutputFormat;
import com.ralreza.server.security.pki.FSTrusted;
import com.ralreza.server.security.pki.PKIManager;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.BeforeClass;
import org.junit.Test;

/** JWE: the encryption task encrypts the message for the certificate of an encryption policy; the cipher decrypts it with the key pair. */
public class JoseTasksTest {

  @BeforeClass
  public static void start() throws Exception {
    GatewayTestServer.start();
    XmlSecurityTasksTest.keyPair("jwe");
    XmlSecurityTasksTest.keyPair("jweOther");
    SecurityPolicyManager spm = SecurityPolicyManager.getInstance();
    EncryptionPolicy encrypt = spm.createEncryptionPolicy();
    encrypt.setReferenceName("jweEncrypt");
    encrypt.setDisplayName("jweEncrypt");
    encrypt.setPeerCertificate("jweCert");
    spm.addEncryptionPolicy(encrypt);
  }

  @Test
  public void compactJweDecryptsWithTheKeyPairOnly() throws Exception {
    JweEncryptionTask jwe = new JweEncryptionTask();
    jwe.setEncryptionPolicy("jweEncrypt");
    jwe.setAlgorithm("RSA-OAEP-256");
    jwe.setEncryptionAlgorithm("A256GCM");
    jwe.setKeyId("k1");
    jwe.setOutputFormat(JweOutputFormat.COMPACT);
    String token = TaskLists.run(TaskLists.add(jwe), "{\"order\":1}");
    assertEquals(5, token.split("\\.", -1).length);
    assertEquals("{\"order\":1}", JweEncryptionTask.JWE_SERVICE.decrypt(jwe, PKIManager.getInstance().getPrivateKey("jweKey"), token));
    try {
      JweEncryptionTask.JWE_SERVICE.decrypt(jwe, PKIManager.getInstance().getPrivateKey("jweOtherKey"), token);
      fail("decrypted with the wrong key");
    } catch (ProcessException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("key unwrap/decrypt failed"));
    }
  }

  @Test
  public void tokenOfAnotherKeyAlgorithmThanTheTasksIsNotDecrypted() throws Exception {
    JweEncryptionTask jwe = new JweEncryptionTask();
    jwe.setEncryptionPolicy("jweEncrypt");
    jwe.setAlgorithm("RSA-OAEP");
    jwe.setEncryptionAlgorithm("A256GCM");
    jwe.setOutputFormat(JweOutputFormat.COMPACT);
    String token = TaskLists.run(TaskLists.add(jwe), "{\"order\":2}");
    assertEquals("{\"order\":2}", JweEncryptionTask.JWE_SERVICE.decrypt(jwe, PKIManager.getInstance().getPrivateKey("jweKey"), token));
    jwe.setAlgorithm("RSA-OAEP-256");
    try {
      JweEncryptionTask.JWE_SERVICE.decrypt(jwe, PKIManager.getInstance().getPrivateKey("jweKey"), token);
      fail("decrypted a token whose key algorithm is not the task's");
    } catch (ProcessException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("RSA-OAEP"));
    }
  }

  @Test
  public void cxfEcdhEsCbcTokenDecryptsWithTheEcKeyPair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair keys = generator.generateKeyPair();
    X500Name subject = new X500Name("CN=jweEc");
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
        new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), subject, keys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
    for (FSTrusted trusted : PKIManager.getInstance().getCrlManager().importCertificates("jweEcCert", cert.getEncoded())) {
      PKIManager.getInstance().addFSTrusted(trusted);
    }
    SecurityPolicyManager spm = SecurityPolicyManager.getInstance();
    EncryptionPolicy encrypt = spm.createEncryptionPolicy();
    encrypt.setReferenceName("jweEcEncrypt");
    encrypt.setDisplayName("jweEcEncrypt");
    encrypt.setPeerCertificate("jweEcCert");
    spm.addEncryptionPolicy(encrypt);
    JweEncryptionTask jwe = new JweEncryptionTask(new CxfJweCipher());
    jwe.setEncryptionPolicy("jweEcEncrypt");
    jwe.setAlgorithm("ECDH-ES");
    jwe.setEncryptionAlgorithm("A128CBC-HS256");
    jwe.setOutputFormat(JweOutputFormat.COMPACT);
    String token = TaskLists.run(TaskLists.add(jwe), "{\"order\":3}");
    assertEquals("{\"order\":3}", JweEncryptionTask.JWE_SERVICE.decrypt(jwe, keys.getPrivate(), token));
  }
}

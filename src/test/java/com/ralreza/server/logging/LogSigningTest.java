/*
 * Drives the audit-log archiving path from start to finish. The test points the logging
 * configuration at a freshly imported RSA key pair, plants an audit log dated three days back and
 * runs StartupTask. It then reads the resulting archive both as raw XML and as parsed records,
 * checks the signature, rewrites one entry and expects verification to stop passing. The logging
 * configuration belongs to a process-wide singleton, so the original is kept aside and reapplied
 * in a finally block whatever the outcome.
 */
package com.ralreza.server.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.XmlServer;
import com.ralreza.server.listener.GatewayTestServer;
import com.ralreza.server.security.SecurityException;

import com.ralreza.server.security.pki.FSTrusted;
import com.ralreza.server.security.pki.PKIManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.zip.GZIPOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/**
 * Archiving an earlier day's log signs it with the key pair the logging configuration names, and the
 * archive holds the signature, stays readable and verifies until an entry is changed.
 */
public class LogSigningTest {

  @Test
  public void archivedLogIsSignedWithTheConfiguredKeyPair() throws Exception {
    GatewayTestServer.start();
    LoggingManager manager = LoggingManager.getInstance();
    // Reopens the logs under the same base directory that the log-file paths below are built from.
    manager.reopenLogs(XmlServer.getBaseDirectory());
    LoggingConfiguration before = manager.getLoggingConfiguration();
    // Working on a clone leaves `before` unchanged, so the finally block can restore exactly the
    // configuration that was in force.
    LoggingConfiguration config = before.clone();
    // importKeyPair returns its argument, so the configuration names the alias "logKey".
    config.setKeyPairAlias(importKeyPair("logKey"));
    manager.applyConfiguration(config);
    try {
      Calendar cal = Calendar.getInstance();
      // Three days before today makes the planted file an earlier day's log rather than the
      // current one.
      cal.add(Calendar.DAY_OF_YEAR, -3);
      File old = new File(LogType.AUDIT.getLoggingDir(XmlServer.getBaseDirectory()),
          LoggingManager.getLogFileName(LogType.AUDIT, cal.getTime()));
      // One record in the log's XML record layout, with a distinctive message text that both the
      // raw and the parsed checks search for.
      Files.write(old.toPath(), ("<r><d>09:00:00.000</d><s>000001</s><se>X0000000</se><l>I</l><mc>FFFFF</mc>"
          + "<m>signed entry 8812</m></r>").getBytes(StandardCharsets.UTF_8));

      // run is called directly on this thread, so archiving has finished by the time it returns.
      new StartupTask().run();

      assertFalse(old.exists());
      LogFileName archived = LoggingManager.getLogFile(LogType.AUDIT, cal.getTime());
      assertTrue(archived.getName(), archived.exists());
      // openLogStream yields readable XML here, which is why the signature element and the planted
      // message can be found by plain text search.
      String xml = new String(LogFileReader.openLogStream(archived.getFile()).readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(xml, xml.contains("SignatureValue") && xml.contains("signed entry 8812"));
      // The parsed view still yields the planted record first, so adding the signature does not
      // break record reading.
      assertEquals("signed entry 8812", LogFileReader.readRecords(archived, "").get(0).getMessage());
      assertTrue(LogSigner.verifySignature(archived.getFile()));
      // an entry changed after signing fails the verification
      try (OutputStream out = new GZIPOutputStream(new FileOutputStream(archived.getFile()))) {
        // The whole archive is rewritten as gzip with one digit of the message changed and the
        // signature left as it was.
        out.write(xml.replace("signed entry 8812", "signed entry 8813").getBytes(StandardCharsets.UTF_8));
      }
      try {
        // Tampering counts as detected either way: verifySignature returns false or throws
        // SecurityException, which is why the catch is empty.
        assertFalse(LogSigner.verifySignature(archived.getFile()));
      } catch (SecurityException expected) {
      }
    } finally {
      // Reapplied even when an assertion fails, so the test key stays out of the configuration for
      // later tests.
      manager.applyConfiguration(before);
    }
  }

  /** A self-signed RSA key pair imported into the PKI manager under the alias. */
  private static String importKeyPair(String alias) throws Exception {
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X500Name subject = new X500Name("CN=" + alias);
    // Self-signed: the subject is also the issuer and its own private key signs it. The serial is
    // fixed at ten, and the validity runs from one minute before now to one day ahead.
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.TEN,
        new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), subject, keys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    KeyStore p12 = KeyStore.getInstance("PKCS12");
    // Loading with nulls initialises an empty in-memory store, which must happen before
    // setKeyEntry.
    p12.load(null, null);
    // The entry password and the store password are both "pw", matching the two passwords passed
    // to importPkcs12.
    p12.setKeyEntry("k", keys.getPrivate(), "pw".toCharArray(), new Certificate[] {cert});
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    p12.store(bytes, "pw".toCharArray());
    PKIManager pki = PKIManager.getInstance();
    // importPkcs12 hands back FSTrusted entries, and each one is registered with the PKI manager
    // before the alias is returned.
    for (FSTrusted trusted : pki.getCrlManager().importPkcs12(alias, bytes.toByteArray(), "pw".toCharArray(), "pw".toCharArray())) {
      pki.addFSTrusted(trusted);
    }
    return alias;
  }
}

/*
 * Drives the admin web pages for keys, certificates, documents, PGP, SSH, security policies, error
 * templates, CRLs and global variables, and checks both the returned HTML and the state of the
 * server-side managers behind them. Most tests send URL-encoded form bodies over HTTP through one
 * shared test shell and one admin session cookie, both set once in start. Multi-step forms are
 * posted in order on that same session, and every test writes into the same running server, so
 * each test uses its own object names. Two tests render the Tapestry pages in-process with
 * PageTester, with UploadModule standing in for the upload decoder. One test calls the PGP
 * generation action directly with proxy request and session objects.
 */
package com.ralreza.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.RunServer;
import com.ralreza.server.SystemManager;
import com.ralreza.server.WebAdminTestShell;
import com.ralreza.server.listener.error.ErrorManager;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.crl.CRLManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.server.security.pgp.PgpManager;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.security.ssh.SshKey;
import com.ralreza.server.security.ssh.SshKeyManager;
import com.ralreza.server.security.ssh.SshKeyType;
import com.ralreza.web.actions.PgpKeyGenerationAction;
import com.ralreza.web.forms.PgpKeyGenerationForm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.apache.tapestry5.dom.Document;
import org.apache.tapestry5.dom.Element;
import org.apache.tapestry5.func.Predicate;
import org.apache.tapestry5.ioc.MappedConfiguration;
import org.apache.tapestry5.test.PageTester;
import org.apache.tapestry5.upload.services.MultipartDecoder;
import org.apache.tapestry5.upload.services.UploadedFile;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The key, document and PGP pages behind the licence check, through the shipped struts-config.xml. */
public class KeysPagesIT {

  /**
   * One server for the whole class, started in start and stopped in stop; every HTTP helper below
   * goes through it.
   */
  private static WebAdminTestShell shell;
  /**
   * Session cookie from the admin login, sent with every request, so all tests and all steps of
   * each multi-step form share one admin session.
   */
  private static String cookie;

  @BeforeClass
  public static void start() throws Exception {
    // The server starts here once, before the first test.
    shell = new WebAdminTestShell("keys");
    // The start's own rebind of the admin listeners stops the shared session manager: wait for it, then log in anew.
    while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("System Manager Reset Thread"))) {
      // The loop has no deadline: it returns only when no live thread carries that name.
      Thread.sleep(200);
    }
    // The login happens only after the wait, so the cookie belongs to the session manager that is
    // running once the reset is over.
    cookie = shell.logIn("admin", WebAdminTestShell.PASSWORD);
  }

  private static String get(String path) throws Exception {
    // Only the body text comes back and the status is not checked, so tests that need the status
    // code call shell.get or shell.post themselves.
    return WebAdminTestShell.read(shell.get(path, cookie));
  }

  private static String post(String path, String body) throws Exception {
    // The body is sent exactly as given, so callers must URL-encode values, as the tests do with
    // URLEncoder or %xx escapes.
    return WebAdminTestShell.read(shell.post(path, cookie, body));
  }

  @AfterClass
  public static void stop() throws Exception {
    shell.stop();
  }

  @Test
  public void generatedKeyPairIsStoredListedAndExportsItsCertificateAsPem() throws Exception {
    // A 302 redirect is the success answer; a rejected form would come back as a rendered page
    // instead, as the validation test shows.
    assertEquals(302, shell.post("/generateKeyPair.do", cookie, "name=genkey&algorithm=RSA&keySize=2048").getResponseCode());
    FSTrustedKeyPair key = PKIManager.getInstance().getFSTrustedKeyPair("genkey");
    assertNotNull(key);
    assertHas(get("/showKeyList.do"), "genkey");
    // The key must still be listed when a page parameter of 9 is passed.
    assertHas(get("/showKeyList.do?page=9"), "genkey");
    String csrPage = get("/showCSR.do?name=genkey");
    assertTrue(csrPage, csrPage.contains("generateCSR.do"));
    // Struts renders a message key that has no resource as ???key???, so the absence of ??? shows
    // every label on the page resolved.
    assertFalse(csrPage, csrPage.contains("???"));
    // Self-sign path of the CSR form: the unused subject fields are sent empty so the form binds
    // empty strings rather than missing parameters.
    String signed = post("/generateCSR.do", "name=genkey&enrollmentMethod=generate-cert"
        + "&certificateGenerationMethod=self-sign&subjectDnCommonName=genkey.example&certificateValidityDays=365"
        + "&certificateName=genkey_cert&keyUsageServerAuth=true&subjectDn=&subjectDnOrganizations=&subjectDnOrganizationalUnits="
        + "&subjectDnLocality=&subjectDnStateOrProvince=&subjectDnCountry=&emailAddress=&domainNames=&labels=&csr=");
    assertTrue(signed, signed.contains("CN=genkey.example"));
    String page = get("/showKey.do?name=genkey");
    assertTrue(page, page.contains("CN=genkey.example"));

    // index=0 selects the first certificate of the chain and fieldName=pem asks for it as PEM
    // text.
    String pem = get("/exportKey.do?name=genkey&index=0&fieldName=pem");
    assertTrue(pem, pem.startsWith("-----BEGIN CERTIFICATE-----"));
    // The PEM is parsed back with the JDK X.509 factory; US-ASCII is enough because PEM is Base64
    // text between ASCII armour lines.
    Certificate exported = CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    // Certificate.equals compares encoded forms, so this proves the export is byte for byte the
    // stored leaf certificate.
    assertEquals(PKIManager.getInstance().getFSTrustedKeyPair("genkey").getCertificateChain()[0], exported);
  }

  @Test
  public void keyGenerationShowsValidationMessages() throws Exception {
    // An empty name and a non-numeric custom key size each raise their own message, so one post
    // checks both.
    String page = post("/generateKeyPair.do", "name=&algorithm=RSA&keySize=custom&keySizeCustom=big");
    assertTrue(page, page.contains("Required."));
    assertTrue(page, page.contains("Enter a valid key size."));
  }

  @Test
  public void pkcs12FileImportsAndIsDeleted() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    KeyPair pair = g.generateKeyPair();
    X509Certificate cert = selfSigned(pair, "CN=p12 test", BigInteger.TEN);
    KeyStore p12 = KeyStore.getInstance("PKCS12");
    // A KeyStore must be loaded before use; loading with nulls gives an empty PKCS12 store to fill
    // in memory.
    p12.load(null, null);
    // The entry password and the store password are both "secret", matching the passphrase and
    // integrity password posted below.
    p12.setKeyEntry("p12key", pair.getPrivate(), "secret".toCharArray(), new Certificate[] { cert });
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    p12.store(bytes, "secret".toCharArray());

    // The import type is chosen in its own request first, on the same session as the import that
    // follows.
    post("/importKeyType.do", "type=PKCS12");
    // Fields go as name/value pairs; the PKCS12 bytes travel as the file part built by multipart.
    HttpURLConnection c = multipart("/importKey.do", bytes.toByteArray(), "type", "PKCS12", "method", "file", "name",
        "p12key", "privateKeyPassphrase", "secret", "fileIntegrityPassword", "secret");
    // The body is read first only to serve as the failure message, so a wrong status shows the
    // page the server returned.
    assertEquals(WebAdminTestShell.read(c), 302, c.getResponseCode());
    // The stored reference name is not assumed; the key is found among the active pairs by
    // matching certificate and private key, and get throws if none matches.
    FSTrustedKeyPair imported = Arrays.stream(PKIManager.getInstance().getActiveFSTrustedKeyPairs())
        .filter(k -> cert.equals(k.getCertificateChain()[0]) && pair.getPrivate().equals(k.getPrivateKey())).findFirst().get();
    assertHas(get("/showKeyList.do"), imported.getReferenceName());

    // Deletion addresses the key by its serialized descriptor, URL-encoded into the selected
    // field.
    post("/deleteKeys.do", "selected=" + URLEncoder.encode(ManagedObjectDescriptor.create(imported).toSerializedString(), "UTF-8"));
    assertEquals(null, PKIManager.getInstance().getFSTrusted(imported.getReferenceName()));
  }

  @Test
  public void pastedPkcs8KeyEncryptedWithAes128AndHmacSha256Imports() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    KeyPair pair = g.generateKeyPair();
    X509Certificate cert = selfSigned(pair, "CN=pkcs8 test", BigInteger.ONE);
    // the layout of "openssl pkcs8 -topk8 -v2 aes-128-cbc -v2prf hmacWithSHA256", encrypted by BC as openssl would
    StringWriter key = new StringWriter();
    try (JcaPEMWriter w = new JcaPEMWriter(key)) {
      // The Bouncy Castle provider is handed to the encryptor builder directly, so it need not be
      // registered globally; the password matches privateKeyPassphrase below.
      w.writeObject(new JcaPKCS8Generator(pair.getPrivate(), new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_128_CBC)
          .setProvider(new BouncyCastleProvider()).setPRF(PKCS8Generator.PRF_HMACSHA256).setPassword("secret".toCharArray()).build()));
    }
    // The certificate is written as its own PEM, since the text import takes key and certificate
    // in separate fields.
    StringWriter certPem = new StringWriter();
    try (JcaPEMWriter w = new JcaPEMWriter(certPem)) {
      w.writeObject(cert);
    }

    post("/importKeyType.do", "type=PKCS1_OR_PKCS8");
    // shell.post is used directly so the redirect status can be checked.
    HttpURLConnection c = shell.post("/importKey.do", cookie, "type=PKCS1_OR_PKCS8&method=text&name=pkcs8key&privateKeyPassphrase=secret"
        + "&privateKeyText=" + URLEncoder.encode(key.toString(), "UTF-8")
        + "&publicCertificateText=" + URLEncoder.encode(certPem.toString(), "UTF-8"));
    assertEquals(WebAdminTestShell.read(c), 302, c.getResponseCode());
    // Equality with the generated key shows the server decrypted the AES-128 PKCS8 envelope with
    // the given passphrase.
    assertEquals(pair.getPrivate(), PKIManager.getInstance().getFSTrustedKeyPair("pkcs8key").getPrivateKey());
  }

  @Test
  public void pastedDocumentIsStoredListedAndEdited() throws Exception {
    get("/newDocument.do");
    // The document wizard runs in order on one session: choose paste as source type, give the
    // pasted text, then name and create it.
    post("/saveDocumentType.do", "sourceType=paste");
    post("/saveDocumentSource.do", "paste=%3Corder%3E1%3C%2Forder%3E");
    HttpURLConnection created = shell.post("/createDocument.do", cookie, "name=order.xml&labels=");
    assertEquals(WebAdminTestShell.read(created), 302, created.getResponseCode());
    // The stored bytes must be exactly the UTF-8 of the decoded paste, with no added declaration
    // or whitespace.
    assertArrayEquals("<order>1</order>".getBytes(StandardCharsets.UTF_8),
        TaskListManager.getInstance().getDocument("order.xml").getDocument());
    assertHas(get("/showDocumentList.do"), "order.xml");
    // The document page shows the content HTML-escaped, hence the entity form.
    assertHas(get("/showDocument.do?name=order.xml"), "&lt;order&gt;1&lt;/order&gt;");
    // Saving under the same name replaces the content, so the stored bytes change from 1 to 2.
    post("/saveDocument.do", "name=order.xml&newName=order.xml&encoding=UTF-8&labels=&paste=%3Corder%3E2%3C%2Forder%3E");
    assertArrayEquals("<order>2</order>".getBytes(StandardCharsets.UTF_8),
        TaskListManager.getInstance().getDocument("order.xml").getDocument());
  }

  @Test
  public void generatedPgpKeyPairIsInThePgpKeyStoreAndSignsInAPolicy() throws Exception {
    String page = post("/generatePgpKey.do", "keyName=pgpkey&userName=Alice+Tester&email=alice%40example.com"
        + "&algorithm=RSA&size=1024&neverExpires=true&passphrase=secret1&confirmPassphrase=secret1");
    // Generation runs in the background, so the answer is a wait or refresh page rather than the
    // key.
    assertTrue(page, page.contains("pgpKeyGenerationWait") || page.contains("refresh"));
    // Polls every 200 ms for up to 60 seconds; on timeout the loop just ends and the next
    // assertion fails.
    long deadline = System.currentTimeMillis() + 60000;
    while (!Arrays.asList(PgpManager.getInstance().getKeyAliases()).contains("pgpkey") && System.currentTimeMillis() < deadline) {
      Thread.sleep(200);
    }
    // getIsKeyPair returns 1 for an entry that holds a private key as well as the public one.
    assertEquals(1, PgpManager.getInstance().getPgpKeyPolicyMap("pgpkey").getIsKeyPair());

    // Only a four-character prefix of the space-free fingerprint is looked for on the key page.
    assertHas(get("/showPgpKey.do?name=pgpkey"), PgpManager.getInstance().getPgpKeyPolicyMap("pgpkey").getFingerprintWithoutSpaces().substring(0, 4));
    assertHas(get("/newPgpPolicy.do"), "pgpkey");
    // A sign policy referring to the new key pair by its alias; the manager must then report that
    // alias as its first key.
    post("/createPgpPolicy.do", "name=pgpsign&type=sign&signKeyPair=pgpkey&fileExt=.pgp&encodingType=&comment=");
    assertEquals("pgpkey", SecurityPolicyManager.getInstance().getPgpPolicy("pgpsign").getFirstKeyAlias());
    assertHas(get("/showPgpList.do"), "pgpsign");

    // Empty key name and a mismatched confirmation; only the required-field message is checked.
    page = post("/generatePgpKey.do", "keyName=&userName=Alice+Tester&email=alice%40example.com"
        + "&algorithm=RSA&size=1024&neverExpires=true&passphrase=secret1&confirmPassphrase=other");
    assertTrue(page, page.contains("Required."));
  }

  @Test
  public void pgpKeyGenerationReleasesTheServerLockWhenTheSessionIsGoneBeforeItEnds() throws Exception {
    // Stands in for a session that was invalidated while the key was generated: storing the done
    // flag throws IllegalStateException, as the servlet API does for invalidated sessions, and
    // every other call returns null.
    HttpSession gone = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpSession.class },
        (p, m, a) -> {
          if (m.getName().equals("setAttribute") && "pgpKeyGeneration_done".equals(a[0])) {
            throw new IllegalStateException("session invalidated");
          }
          return null;
        });
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getSession") ? gone : null);
    PgpKeyGenerationForm form = new PgpKeyGenerationForm();
    form.setKeyName("gonekey");
    form.setUserName("Bob Tester");
    form.setEmail("bob@example.com");
    form.setAlgorithm("RSA");
    form.setSize(1024);
    form.setNeverExpires(true);
    form.setPassphrase("secret1");
    ActionMapping mapping = new ActionMapping();
    mapping.addForwardConfig(new ActionForward("success", "/showPgpKeyList.do", false));
    // The response argument is null and the returned forward is ignored; only the background work
    // started here matters.
    new PgpKeyGenerationAction().execute(mapping, form, request, null);
    // Waits up to 60 seconds on each live thread whose name ends with the generator suffix.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().endsWith(" OpenPGP Key Generator")) {
        t.join(60000);
      }
    }
    // The write lock is granted only when no other thread holds the read or write side, so success
    // within 10 seconds shows the worker let go of rwLock even though storing the done flag
    // failed.
    assertTrue(RunServer.rwLock.writeLock().tryLock(10, TimeUnit.SECONDS));
    // Released at once so later tests are not blocked by this thread's hold.
    RunServer.rwLock.writeLock().unlock();
  }

  @Test
  public void signerGroupIsCreatedAndListed() throws Exception {
    String page = get("/newSignerGroup.do");
    assertHas(page, "createSignerGroup.do");
    assertFalse(page, page.contains("???"));
    // An empty name is rejected with the required-field message before the real create.
    assertHas(post("/createSignerGroup.do", "newSignerGroup=true&name=&includeDefaultRootCAs=true"), "Required.");
    post("/createSignerGroup.do", "newSignerGroup=true&name=partners&includeDefaultRootCAs=true");
    // With includeDefaultRootCAs the new group must hold at least one certificate reference.
    assertTrue(PKIManager.getInstance().getCAGroup("partners").getFSTrustedX509CertificateReferenceNames().length > 0);
    assertHas(get("/showSignerGroupList.do"), "partners");
  }

  @Test
  public void sslInitiationPolicyIsCreated() throws Exception {
    assertHas(get("/newSslPolicy.do?sslPolicyType=initiation"), "createSslInitiationPolicy.do");
    String body = "sslPolicyType=initiation&newPolicy=true&displayName=backend&enabledCipherSuites=TLS_AES_128_GCM_SHA256";
    // The body lacks enabledProtocols, so this post must fail validation; the next one appends a
    // protocol to the same body.
    assertHas(post("/createSslInitiationPolicy.do", body), "Choose at least one protocol.");
    post("/createSslInitiationPolicy.do", body + "&enabledProtocols=TLSv1.3");
    // Exactly the one posted protocol must be stored, no defaults added.
    assertEquals(Arrays.asList("TLSv1.3"),
        Arrays.asList(SecurityPolicyManager.getInstance().getSslInitiationPolicy("backend").getEnabledProtocols()));
    assertHas(get("/showSslList.do"), "backend");
    // The termination form is only checked to render with its own create action.
    assertHas(get("/newSslPolicy.do?sslPolicyType=termination"), "createSslTerminationPolicy.do");
  }

  @Test
  public void xmlSecurityPoliciesAreCreated() throws Exception {
    assertHas(get("/newXmlEncryptionPolicy.do"), "createXmlEncryptionPolicy.do");
    // A symmetric encryption policy whose content and key-wrap algorithms are both AES-128.
    post("/createXmlEncryptionPolicy.do", "newPolicy=true&name=encAes&algorithm=AES-128&keyWrapAlgorithm=AES-128&encryptionMode=symmetric");
    assertEquals("AES-128", SecurityPolicyManager.getInstance().getEncryptionPolicy("encAes").getAlgorithm());
    assertHas(get("/showXmlEncryptionList.do"), "encAes");
    assertHas(get("/newXmlDecryptionPolicy.do"), "createXmlDecryptionPolicy.do");

    assertHas(get("/newXmlSignaturePolicy.do"), "createXmlSignaturePolicy.do");
    // HMAC signing takes a pasted symmetric key and no key pair; createVerification also makes the
    // matching verification policy, listed below.
    String signature = "newPolicy=true&signatureAlgorithm=HMAC-SHA256&digestAlgorithm=SHA-256&keyPair=&createVerification=true"
        + "&symmetricKey=MDEyMzQ1Njc4OWFiY2RlZjAxMjM0NTY3ODlhYmNkZWY%3D";
    // The shared body ends in no name, so appending an empty name gives the form-level error.
    assertHas(post("/createXmlSignaturePolicy.do", signature + "&name="), "The form has errors.");
    post("/createXmlSignaturePolicy.do", signature + "&name=hmacSig");
    assertEquals("HMAC-SHA256", SecurityPolicyManager.getInstance().getSignaturePolicy("hmacSig").getAlgorithm());
    assertHas(get("/showXmlSignatureList.do"), "hmacSig");
    // The verification list shows the policy created alongside the signature policy.
    assertHas(get("/showXmlVerificationList.do"), "hmacSig");
    // a key pair removed after the page was shown is reported on the form
    assertHas(post("/createXmlSignaturePolicy.do", "newPolicy=true&name=rsaSig&signatureAlgorithm=RSA-SHA256&digestAlgorithm=SHA-256"
        + "&keyPair=removedKey"), "The signature algorithm does not fit the key pair.");
  }

  @Test
  public void errorTemplateIsCreated() throws Exception {
    assertHas(get("/newErrorTemplate.do"), "createErrorTemplate.do");
    // The body ends with an empty contentType, so the first post is rejected and the second, body
    // + "text%2Fplain", yields contentType=text%2Fplain.
    String body = "oldName=&name=teapot&httpErrorCode=418&defaultFormat=short+and+stout&soapFaultDetailFormat=&soapHeaderFaultDetailFormat="
        + "&processType=NONE&process=&contentType=";
    assertHas(post("/createErrorTemplate.do", body), "Required.");
    post("/createErrorTemplate.do", body + "text%2Fplain");
    // The posted status code 418 is stored as the template's error code.
    assertEquals(418, ErrorManager.getInstance().getTemplate("teapot").getErrorCode());
    assertHas(get("/showErrorTemplateList.do"), "teapot");
  }

  @Test
  public void sshPublicKeyImportsAndKnownHostsAreCreated() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    // PublicKeyEntry renders the key as one OpenSSH line, "ssh-rsa" followed by Base64, as a
    // pasted public key would look.
    String openSsh = PublicKeyEntry.toString(g.generateKeyPair().getPublic());
    post("/importKeyType.do", "type=SSH_PUBLIC_KEY");
    post("/importKey.do", "type=SSH_PUBLIC_KEY&method=text&name=sftphost&sshPublicKeyText=" + URLEncoder.encode(openSsh, "UTF-8"));
    // The stored bytes are trimmed before comparison with the posted line.
    assertEquals(openSsh, new String(SshKeyManager.getInstance().getSshKey("sftphost").getEncodedKey(), StandardCharsets.UTF_8).trim());
    assertHas(get("/showAuthSshKeysList.do"), "sftphost");
    // The key page shows the 2048-bit size of the imported key.
    assertHas(get("/showAuthSshKeys.do?name=sftphost"), "2048");

    String page = get("/newKnownHosts.do");
    // Starts at the sftphost row, so the first list[ that follows is the host field of that row;
    // indexOf returning -1 here makes substring throw.
    String row = page.substring(page.indexOf("<td>sftphost</td>"));
    // The field name is cut from the page, for example list[3].host: from "list[" to the "]" found
    // by indexOf("].host"), plus the six characters of "].host".
    String host = "new=true&name=hosts&selected=sftphost&" + row.substring(row.indexOf("list["), row.indexOf("].host") + 6) + "=";
    // The host value is left empty first to get the required-field message, then appended.
    assertHas(post("/createKnownHosts.do", host), "Required.");
    post("/createKnownHosts.do", host + "sftp.example.com");
    // The first known-hosts entry must carry the posted host name.
    assertEquals("sftp.example.com", SshKeyManager.getInstance().getKnownHosts("hosts").getKnownHosts().get(0).getHost());
    assertHas(get("/showKnownHosts.do"), "hosts");
  }

  @Test
  public void sshKeyPairGeneratedBehindTheSftpCheckIsStoredAndShown() throws Exception {
    // the generation page shows its form only with SFTP licensed: enter at the manager call its submit makes
    SshKeyManager.getInstance().generateKey(SshKeyType.SSH2_RSA, 2048, "genssh", Arrays.asList("partner"), "secret1", false);
    SshKey pair = SshKeyManager.getInstance().getSshKey("genssh");
    assertTrue(pair.isPrivate());
    // Generation also stores a public-only entry named with a _pub suffix, carrying the same
    // fingerprint as the pair.
    assertEquals(pair.getPublicKey().getFingerprint(), SshKeyManager.getInstance().getSshKey("genssh_pub").getPublicKey().getFingerprint());
    assertHas(get("/showAuthSshKeys.do?name=genssh"), "2048");
    // The public entry exports in OpenSSH text form, starting with its key type.
    assertHas(get("/exportSshKey.do?name=genssh_pub"), "ssh-rsa ");
  }

  @Test
  public void globalVariableIsAddedEditedDeletedAndImportedOnTheTapestryPages() throws Exception {
    // Renders the Tapestry application in-process from the webapp folder, with UploadModule added
    // so uploads can be fed in.
    PageTester tester = new PageTester("com.ralreza.web.tapestry", "app", "src/main/base/webapp", UploadModule.class);
    try {
      AccessManager access = AccessManager.getInstance();
      // No HTTP login happens here, so an admin web session is registered directly with the access
      // manager; the nanoTime suffix keeps each test's session id distinct.
      access.createSession(access.getUserPolicy("admin"), "keys-" + System.nanoTime(), ConnectionInterface.WEB_ADMIN, "admin", 0);
      Map<String, String> values = new HashMap<>();
      values.put("name", "backendHost");
      values.put("variableType", "VARIABLE");
      values.put("value", "127.0.0.1");
      tester.submitForm(tester.renderPage("resources/NewVariable").getElementById("newVariableForm"), values);
      assertEquals("127.0.0.1", SystemManager.getInstance().getGlobalVariablesPolicy().getVariables().get("backendHost"));
      // The list shows each variable in its %name% reference form.
      assertHas(tester.renderPage("resources/GlobalVariables").toString(), "%backendHost%");
      // The SSH key generation page shows the not-licensed notice in this setup.
      assertHas(tester.renderPage("keys/ssh/SshKeyGeneration").toString(), "SFTP is not licensed");
      // The export button leads to a page holding the export form.
      Document exportPage = tester.clickSubmit(tester.renderPage("resources/GlobalVariables").getElementById("export"), new HashMap<>());
      values.clear();
      values.put("exportType", "properties");
      // The raw response output is taken, since the properties file is not an HTML page.
      String exported = tester.submitFormAndReturnResponse(exportPage.getElementById("exportVariablesForm"), values).getOutput();
      assertHas(exported, "backendHost");

      // the list links each variable to its edit page, which stores a new value
      values.clear();
      values.put("name", "backendHost");
      values.put("value", "10.0.0.1");
      // The values still hold name and the new value; variableType was cleared and is not sent.
      tester.clickSubmit(editPage(tester, "backendHost").getElementById("save"), values);
      assertEquals("10.0.0.1", SystemManager.getInstance().getGlobalVariablesPolicy().getVariables().get("backendHost"));

      // Follows the delete link whose href ends in deletevariable/0; the assertion shows it
      // removed backendHost.
      tester.clickLink(link(tester.renderPage("resources/GlobalVariables"), "deletevariable/0"));
      assertEquals(null, SystemManager.getInstance().getGlobalVariablesPolicy().getVariables().get("backendHost"));

      // the exported file imports the variable again
      UploadModule.file = exported.getBytes(StandardCharsets.UTF_8);
      tester.submitForm(tester.renderPage("resources/ImportVariables").getElementById("importVariablesForm"), new HashMap<>());
      assertEquals("127.0.0.1", SystemManager.getInstance().getGlobalVariablesPolicy().getVariables().get("backendHost"));

      // validation last: the page tester keeps the request attribute by which a failed form skips page activation
      values.put("name", "back%end");
      // A name containing % is rejected by the edit form.
      assertHas(tester.clickSubmit(editPage(tester, "backendHost").getElementById("save"), values).toString(), "must not contain");
      values.put("name", "");
      values.put("variableType", "VARIABLE");
      assertHas(tester.submitForm(tester.renderPage("resources/NewVariable").getElementById("newVariableForm"), values).toString(),
          "Required.");
    } finally {
      // Shut down in finally so the in-process registry is released even when an assertion fails.
      tester.shutdown();
    }
  }

  @Test
  public void anImportedVariablesFileLeadsToTheVariablesList() throws Exception {
    PageTester tester = new PageTester("com.ralreza.web.tapestry", "app", "src/main/base/webapp", UploadModule.class);
    try {
      AccessManager access = AccessManager.getInstance();
      access.createSession(access.getUserPolicy("admin"), "keys-" + System.nanoTime(), ConnectionInterface.WEB_ADMIN, "admin", 0);
      // One properties line holding a single variable.
      UploadModule.file = "importedHost=10.0.0.2\n".getBytes(StandardCharsets.UTF_8);
      // A successful import leads to the list page, which shows the imported variable.
      assertHas(tester.submitForm(tester.renderPage("resources/ImportVariables").getElementById("importVariablesForm"),
          new HashMap<>()).toString(), "%importedHost%");
    } finally {
      tester.shutdown();
    }
  }

  @Test
  public void crlPolicyIsCreatedThroughItsSteps() throws Exception {
    // The CRL policy is built in three steps, name, cache and source, and each step's answer must
    // carry the next step's action.
    assertHas(get("/newCrl.do"), "saveCrlName.do");
    // An empty name stops the first step with the form-level error.
    assertHas(post("/saveCrlName.do", "newPolicy=true&name=&type=url"), "The form has errors.");
    assertHas(post("/saveCrlName.do", "newPolicy=true&name=partnerCrl&type=url"), "saveCrlCache.do");
    assertHas(post("/saveCrlCache.do", "newPolicy=true&useExpiration=true&cacheTimeout=1&multiplier=3600&staleLimit=&futureLimit="), "saveCrlSource.do");
    post("/saveCrlSource.do", "newPolicy=true&url=http%3A%2F%2F127.0.0.1%3A9%2Fca.crl");
    // The source step stores the decoded URL under the policy name from the first step.
    assertEquals("http://127.0.0.1:9/ca.crl", CRLManager.getInstance().getCRLPolicy("partnerCrl").getUrl());
    assertHas(get("/showCrlList.do"), "partnerCrl");
  }

  @Test
  public void crlPolicyRenamedToATakenNameKeepsItsOldName() throws Exception {
    // Creates two complete policies through all three steps so that the second name is taken.
    for (String name : new String[] {"firstCrl", "secondCrl"}) {
      get("/newCrl.do");
      post("/saveCrlName.do", "newPolicy=true&name=" + name + "&type=url");
      post("/saveCrlCache.do", "newPolicy=true&useExpiration=true&cacheTimeout=1&multiplier=3600&staleLimit=&futureLimit=");
      post("/saveCrlSource.do", "newPolicy=true&url=http%3A%2F%2F127.0.0.1%3A9%2F" + name + ".crl");
    }
    get("/showCrlName.do?oldName=firstCrl");
    // Renames firstCrl to the taken name secondCrl, then completes the later steps still keyed by
    // oldName=firstCrl.
    post("/saveCrlName.do", "newPolicy=false&oldName=firstCrl&name=secondCrl");
    post("/saveCrlCache.do", "newPolicy=false&oldName=firstCrl&useExpiration=true&cacheTimeout=1&multiplier=3600&staleLimit=&futureLimit=");
    post("/saveCrlSource.do", "newPolicy=false&oldName=firstCrl&url=http%3A%2F%2F127.0.0.1%3A9%2FfirstCrl.crl");
    // Both policies keep their own URLs, so the rename was refused and the source step wrote to
    // firstCrl under its old name.
    assertEquals("http://127.0.0.1:9/firstCrl.crl", CRLManager.getInstance().getCRLPolicy("firstCrl").getUrl());
    assertEquals("http://127.0.0.1:9/secondCrl.crl", CRLManager.getInstance().getCRLPolicy("secondCrl").getUrl());
  }

  /** A certificate of the key pair, signed by itself, valid from a minute ago for a day. */
  private static X509Certificate selfSigned(KeyPair pair, String name, BigInteger serial) throws Exception {
    X500Name dn = new X500Name(name);
    // Issuer and subject are the same name; validity runs from 60000 ms before now to 86400000 ms
    // (24 hours) after, and SHA256withRSA means callers must pass an RSA pair, as every caller
    // here does.
    return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn,
        serial, new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), dn,
        pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
  }

  /** Follows the variable's link on the list page to its edit page. */
  private static Document editPage(PageTester tester, String name) {
    // The edit link's href ends in /name, which the delete link ending deletevariable/0 never
    // matches.
    return tester.clickLink(link(tester.renderPage("resources/GlobalVariables"), "/" + name));
  }

  private static Element link(Document page, String hrefEnd) {
    // getElement returns the first element in document order that the predicate accepts.
    return page.getRootElement().getElement(new Predicate<Element>() {
      @Override
      public boolean accept(Element element) {
        // String.valueOf turns a missing href into "null", so elements without one are skipped
        // instead of throwing.
        return String.valueOf(element.getAttribute("href")).endsWith(hrefEnd);
      }
    });
  }

  /** Hands the upload field the file a browser would post (the page tester sends no multipart request). */
  public static class UploadModule {
    /**
     * Static so the module, which Tapestry calls without an instance, can reach it; tests set it
     * before submitting an import form.
     */
    static byte[] file;

    /**
     * Replaces the MultipartDecoder service: getFileUpload returns an UploadedFile proxy over the
     * current file bytes, and every other decoder call returns null. getSize must return a boxed
     * long, hence the cast; an Integer would fail for the long return type.
     */
    public static void contributeServiceOverride(MappedConfiguration<Class, Object> overrides) {
      overrides.add(MultipartDecoder.class, Proxy.newProxyInstance(UploadModule.class.getClassLoader(),
          new Class<?>[] { MultipartDecoder.class }, (p, m, a) -> !m.getName().equals("getFileUpload") ? null
              : Proxy.newProxyInstance(UploadModule.class.getClassLoader(), new Class<?>[] { UploadedFile.class },
                  (f, n, b) -> n.getName().equals("getStream") ? new ByteArrayInputStream(file)
                      : n.getName().equals("getFileName") ? "globalVariables.properties" : n.getName().equals("getSize") ? (long) file.length : null)));
    }
  }

  private static void assertHas(String page, String text) {
    // The whole page is the failure message, so a missing text shows what the server rendered.
    assertTrue(page, page.contains(text));
  }

  private static HttpURLConnection multipart(String path, byte[] file, String... fields) throws Exception {
    // The nanoTime suffix makes a boundary unlikely to occur inside the file bytes.
    String boundary = "----keys" + System.nanoTime();
    // The shell opens the connection with the cookie; it is then turned into a multipart POST
    // before any body is written.
    HttpURLConnection c = shell.get(path, cookie);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    StringBuilder b = new StringBuilder();
    // Fields are read as name/value pairs, so an odd count would throw
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < fields.length; i += 2) {
      b.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
          .append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
    }
    // The file part goes last, under the field name the import form reads its key and certificate
    // file from.
    b.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"privateKeyAndPublicCertFile\"; "
        + "filename=\"key.p12\"\r\nContent-Type: application/octet-stream\r\n\r\n");
    try (OutputStream out = c.getOutputStream()) {
      out.write(b.toString().getBytes(StandardCharsets.UTF_8));
      out.write(file);
      // The closing boundary carries the trailing "--" that ends the multipart body.
      out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
    // The response is not read here; callers check its status and body.
    return c;
  }
}

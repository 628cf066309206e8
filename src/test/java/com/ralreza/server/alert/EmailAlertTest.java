/*
 * Points the system policy at an in-process GreenMail server on loopback, with plain SMTP and
 * SMTPS on OS-chosen ports and one mail login. It then sends alerts both through the dispatcher
 * and directly. All tests share the static mail server and the one system policy. Each test that
 * changes the policy for its case puts the values back in finally before the next test runs.
 */
package com.ralreza.server.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import javax.mail.AuthenticationFailedException;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.XmlServer;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;

/**
 * Email alerts go out through the SMTP server of the system policy (here GreenMail on the
 * loopback address, with a login).
 */
public class EmailAlertTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static GreenMail smtp;

  @BeforeClass
  public static void start() throws Exception {
    // the JDK's TLS set up in this JVM before the server configures its providers: its client then offers
    // x25519 first, whose key pairs SunEC makes
    SSLContext.getDefault().createSSLEngine();
    // Set only when empty, since another test in the same JVM may already have set the base
    // directory.
    if (XmlServer.getBaseDirectory().isEmpty()) {
      XmlServer.setBaseDirectory(folder.newFolder("gw").getAbsolutePath());
    }
    LicenseManagerFactory.getLicenseManagerInstance();
    // Port 0 lets each listener take a free port; the actual ports are read back through getSmtp
    // and getSmtps.
    smtp = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
        new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS) });
    smtp.start();
    // Mailbox address, login and password; the policy below uses the same login and password, so
    // sending has to authenticate.
    smtp.setUser("gateway@example.test", "alerts", "s3cret");

    SystemManager manager = SystemManager.getInstance();
    // advance is called only while the manager is not finished, so the setup also works when it
    // already is.
    if (!manager.isFinished()) {
      manager.advance();
    }
    SystemPolicy policy = manager.getSystemPolicy();
    policy.setSmtpServer("127.0.0.1");
    policy.setSmtpPort(smtp.getSmtp().getPort());
    policy.setSmtpUser("alerts");
    policy.setSmtpPassword("s3cret");
    policy.setEmailFrom("gateway@example.test");
    manager.modifySystemPolicy(policy);
  }

  @AfterClass
  public static void stop() {
    smtp.stop();
  }

  @Test
  public void dispatchedAlertArrivesAsMail() throws Exception {
    AlertDispatcher.getInstance().send(
        new EmailAlert("admin@example.test", "Certificate expires soon", "gw-cert expires in 3 days",
            Collections.emptyList()));

    // Waits up to 10 seconds for one message, as the dispatcher's send does not have to have
    // delivered the mail when it returns.
    assertTrue(smtp.waitForIncomingEmail(10000, 1));
    // Messages are looked up by recipient.
    MimeMessage mail = smtp.getReceivedMessagesForDomain("admin@example.test")[0];
    assertEquals("Certificate expires soon", mail.getSubject());
    assertEquals("gateway@example.test", mail.getFrom()[0].toString());
    assertEquals("admin@example.test", mail.getAllRecipients()[0].toString());
    assertTrue(GreenMailUtil.getBody(mail).contains("gw-cert expires in 3 days"));
  }

  @Test
  public void alertOverSmtpsArrives() throws Exception {
    // an SSL initiation policy that does not check the server's certificate (GreenMail's test key)
    SecurityPolicyManager security = SecurityPolicyManager.getInstance();
    if (!security.isFinished()) {
      security.advance();
    }
    SslInitiationPolicy tls = new SslInitiationPolicy();
    tls.setReferenceName("mail-tls");
    tls.setDisplayName("mail-tls");
    tls.setAuthenticateBackend(false);
    security.addSslInitiationPolicy(tls);
    SystemManager manager = SystemManager.getInstance();
    SystemPolicy policy = manager.getSystemPolicy();
    // Kept so the finally block can put the plain SMTP port back for the other tests.
    int plainPort = policy.getSmtpPort();
    policy.setSmtpPort(smtp.getSmtps().getPort());
    policy.setSmtpEnableSsl(true);
    // Must match the reference name given to the initiation policy above.
    policy.setSmtpSslInitiationPolicy("mail-tls");
    manager.modifySystemPolicy(policy);
    try {
      new EmailAlert("ops@example.test", "Failover state: standby", "node is standby", Collections.emptyList()).sendEmail();
    } finally {
      policy.setSmtpPort(plainPort);
      policy.setSmtpEnableSsl(false);
      manager.modifySystemPolicy(policy);
    }
    MimeMessage[] mails = smtp.getReceivedMessagesForDomain("ops@example.test");
    assertEquals(1, mails.length);
    assertEquals("Failover state: standby", mails[0].getSubject());
  }

  @Test
  public void wrongPasswordIsRefusedByTheServer() throws Exception {
    SystemManager manager = SystemManager.getInstance();
    SystemPolicy policy = manager.getSystemPolicy();
    policy.setSmtpPassword("wrong");
    manager.modifySystemPolicy(policy);
    try {
      // Only AuthenticationFailedException counts as passing; a normal send reaches fail, and any
      // other exception fails the test.
      new EmailAlert("admin@example.test", "x", "y", Collections.emptyList()).sendEmail();
      fail("sent with a wrong password");
    } catch (AuthenticationFailedException expected) {
      // refused
    } finally {
      // Restored even on failure, so the other tests can still log in.
      policy.setSmtpPassword("s3cret");
      manager.modifySystemPolicy(policy);
    }
  }
}

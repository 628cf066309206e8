/*
 * Tests a syslog destination end to end. Each test opens a receiver socket on an ephemeral
 * loopback port and registers an enabled syslog policy aimed at that port through the
 * DestinationManager singleton. It then logs through the system logger and reads what arrives. The
 * add helper stores the policy's reference name in the shared added field, so the @After method
 * removes the destination even when an assertion fails; the TLS test sets added itself, and the
 * thread test clears it after removing the policy. Class setup gives the server a base directory,
 * loads the licence manager and advances the destination manager before any test runs.
 */
package com.ralreza.server.logging.syslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.XmlServer;
import com.ralreza.server.logging.DestinationManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;

/**
 * A syslog destination added through the DestinationManager sends the server's log events to a
 * receiver on the loopback address in the chosen format.
 */
public class SyslogDestinationTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  /**
   * Reference name of the syslog policy the running test added, or null; remove reads it after
   * each test.
   */
  private String added;

  @BeforeClass
  public static void base() throws Exception {
    // A base directory already set in this JVM is kept; a temporary one is supplied only when the
    // current value is empty.
    if (XmlServer.getBaseDirectory().isEmpty()) {
      XmlServer.setBaseDirectory(folder.newFolder("gw").getAbsolutePath());
    }
    // as the server's start does before its providers
    LicenseManagerFactory.getLicenseManagerInstance();
    DestinationManager manager = DestinationManager.getInstance();
    // The manager is advanced only while it reports it is not finished, so running this setup
    // again in the same JVM does not advance it a second time.
    if (!manager.isFinished()) {
      manager.advance();
    }
  }

  @After
  public void remove() throws Exception {
    // Tests that removed their policy themselves set added to null, so no policy is removed twice.
    if (added != null) {
      DestinationManager.getInstance().removeSyslogPolicy(added);
    }
  }

  private SyslogPolicy add(SyslogPolicy.Protocol protocol, SyslogClient.SyslogVersion version, int port)
      throws Exception {
    DestinationManager manager = DestinationManager.getInstance();
    SyslogPolicy policy = manager.createSyslogPolicy();
    policy.setHostName("127.0.0.1");
    policy.setPort(Integer.toString(port));
    policy.setProtocol(protocol);
    policy.setSyslogVersion(version);
    policy.setEnabled(true);
    manager.addSyslogPolicy(policy);
    added = policy.getReferenceName();
    return policy;
  }

  /**
   * Waits up to 5000 ms per receive for a datagram with the marker.
   */
  private static String receive(DatagramSocket socket, String text) throws Exception {
    return receive(socket, text, 5000);
  }

  /**
   * All datagrams are read into one 8192-byte buffer, and the first whose UTF-8 text contains the
   * marker is returned; others, such as earlier records of the same logger, are skipped. The
   * timeout applies to each receive, so SocketTimeoutException ends the wait only after
   * timeoutMillis pass with no datagram at all.
   */
  private static String receive(DatagramSocket socket, String text, int timeoutMillis) throws Exception {
    byte[] buf = new byte[8192];
    socket.setSoTimeout(timeoutMillis);
    while (true) {
      // A new packet each time resets its length to the whole buffer, and getLength then limits
      // the text to the bytes of this datagram.
      DatagramPacket packet = new DatagramPacket(buf, buf.length);
      socket.receive(packet);
      String msg = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
      if (msg.contains(text)) {
        return msg;
      }
    }
  }

  @Test
  public void udpRfc3164ReceivesTheWarning() throws Exception {
    // Port 0 lets the system pick a free port, which the policy then targets.
    try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      add(SyslogPolicy.Protocol.UDP, SyslogClient.SyslogVersion.RFC3164, receiver.getLocalPort());
      LoggingManager.getInstance().getSystemLogger().warning("XS_ERROR_READING_LOG_LEVEL", "udp-3164");

      String msg = receive(receiver, "udp-3164");
      // facility user (1) * 8 + severity warning (4)
      assertTrue(msg, msg.startsWith("<12>"));
      assertTrue(msg, msg.contains("Xs error reading log level: udp-3164"));
    }
  }

  @Test
  public void tcpRfc5424ReceivesTheError() throws Exception {
    // Backlog of 5 on the loopback address; the sender's connection waits there until accept below
    // takes it, which is why logging can happen before accept.
    try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      add(SyslogPolicy.Protocol.TCP, SyslogClient.SyslogVersion.RFC5424, server.getLocalPort());
      LoggingManager.getInstance().getSystemLogger().severe("XS_ERROR_READING_LOG_LEVEL", "tcp-5424");

      server.setSoTimeout(5000);
      try (Socket s = server.accept()) {
        s.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Records arrive one per line, so lines are read until the one with this test's marker. In
        // the check after it, <11> is facility user (1) * 8 + severity error (3) for a severe
        // record, and the 1 that follows is the RFC 5424 version field.
        while (!(line = in.readLine()).contains("tcp-5424")) {
          // earlier records
        }
        // RFC 5424 timestamp: the offset is Z or carries a colon, as in +01:00
        assertTrue(line, line.matches("<11>1 \\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}(Z|[+-]\\d\\d:\\d\\d) .*"));
      }
    }
  }

  @Test
  public void tlsReceivesTheError() throws Exception {
    // an SSL initiation policy that does not check the receiver's certificate (GreenMail's test key)
    SecurityPolicyManager security = SecurityPolicyManager.getInstance();
    // Advanced only when not finished, like the destination manager in the class setup, before the
    // SSL initiation policy is added to it.
    if (!security.isFinished()) {
      security.advance();
    }
    SslInitiationPolicy tls = new SslInitiationPolicy();
    tls.setReferenceName("syslog-tls");
    tls.setDisplayName("syslog-tls");
    tls.setAuthenticateBackend(false);
    // Registered before the syslog policy below names it by its reference name syslog-tls.
    security.addSslInitiationPolicy(tls);
    // A TLS server socket on an ephemeral loopback port; the policy is built like add's but with
    // SSL on, so added is set here by hand for the @After removal.
    try (ServerSocket server = new DummySSLServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      DestinationManager manager = DestinationManager.getInstance();
      SyslogPolicy policy = manager.createSyslogPolicy();
      policy.setHostName("127.0.0.1");
      policy.setPort(Integer.toString(server.getLocalPort()));
      policy.setProtocol(SyslogPolicy.Protocol.TCP);
      policy.setSslEnabled(true);
      policy.setSslInitiationPolicy("syslog-tls");
      policy.setSyslogVersion(SyslogClient.SyslogVersion.RFC5424);
      policy.setEnabled(true);
      manager.addSyslogPolicy(policy);
      added = policy.getReferenceName();
      LoggingManager.getInstance().getSystemLogger().severe("XS_ERROR_READING_LOG_LEVEL", "tls-5424");

      server.setSoTimeout(5000);
      try (Socket s = server.accept()) {
        s.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while (!(line = in.readLine()).contains("tls-5424")) {
          // earlier records
        }
        // Over TLS only the priority and version are checked; <11> is derived as in the plain TCP
        // test.
        assertTrue(line, line.startsWith("<11>1 "));
      }
    }
  }

  @Test
  public void udpCefReceivesTheWarning() throws Exception {
    try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      add(SyslogPolicy.Protocol.UDP, SyslogClient.SyslogVersion.ARCSIGHTCEF, receiver.getLocalPort());
      LoggingManager.getInstance().getSystemLogger().warning("XS_ERROR_READING_LOG_LEVEL", "udp-cef");

      String msg = receive(receiver, "udp-cef");
      // CEF:0| marks a CEF event of format version 0, which the check finds anywhere in the
      // datagram, after any syslog header.
      assertTrue(msg, msg.contains("CEF:0|"));
    }
  }

  @Test
  public void infoIsNotSentWhenOnlySevereAndWarningAreSelected() throws Exception {
    try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      // add sets no level selection, so this test relies on a policy from createSyslogPolicy
      // leaving info records out.
      add(SyslogPolicy.Protocol.UDP, SyslogClient.SyslogVersion.RFC3164, receiver.getLocalPort());
      LoggingManager.getInstance().getSystemLogger().info("XS_ERROR_READING_LOG_LEVEL", "info-skip");
      LoggingManager.getInstance().getSystemLogger().warning("XS_ERROR_READING_LOG_LEVEL", "warn-sent");

      String msg = receive(receiver, "warn-sent");
      assertTrue(msg.contains("warn-sent"));
      try {
        // Once the warning has arrived, waits 300 ms for a datagram carrying info-skip. A timeout
        // is the passing case; reaching the assertEquals means one arrived, and its two unequal
        // strings fail the test with both texts in the message.
        receive(receiver, "info-skip", 300);
        assertEquals("no info record", "info record received");
      } catch (SocketTimeoutException expected) {
        // nothing more arrived
      }
    }
  }

  @Test
  public void removingAnIdleTcpDestinationEndsItsSenderThread() throws Exception {
    // Threads alive before the policy is added, so the sender thread it starts can be told apart
    // from TcpSender threads left by earlier tests.
    Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
    try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      add(SyslogPolicy.Protocol.TCP, SyslogClient.SyslogVersion.RFC5424, server.getLocalPort());
      Thread sender = null;
      // Takes a thread named TcpSender that was not alive before; if several qualify, the last one
      // found is kept.
      for (Thread t : Thread.getAllStackTraces().keySet()) {
        if ("TcpSender".equals(t.getName()) && !before.contains(t)) {
          sender = t;
        }
      }
      assertNotNull("sender thread started", sender);
      // nothing logged: the sender waits on its empty queue
      DestinationManager.getInstance().removeSyslogPolicy(added);
      // Cleared so the @After method does not remove the same policy again.
      added = null;
      // Waits at most five seconds; isAlive then tells whether the thread ended within that time.
      sender.join(5000);
      assertFalse("sender thread still alive after the destination was removed", sender.isAlive());
    }
  }
}

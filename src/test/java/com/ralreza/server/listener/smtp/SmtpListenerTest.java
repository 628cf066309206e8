/*
 * Tests an SMTP listener in this JVM that receives mail and sends it on through an SMTP remote,
 * with GreenMail as the mail server at the far end. listener() registers, under one base name, an
 * outgoing remote, a reply remote pointing at GreenMail and the listener itself; each test then
 * binds the listener to its outgoing remote with MsgGateway.bind. Mail is sent with JavaMail, or
 * typed over a raw socket to check SMTP reply codes. One test runs a task list that replaces the
 * body with a stored document, and one points the outgoing remote at a port with nothing listening
 * so that a report goes back to the sender.
 */
package com.ralreza.server.listener.smtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralreza.server.process.MsgGateway;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.task.Document;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.ReplaceDocument;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An SMTP listener forwarding through an SMTP remote to GreenMail. */
public class SmtpListenerTest {
  /**
   * All deliveries and failure reports end up in this one server.
   */
  private static GreenMail mailServer;

  @BeforeClass
  public static void startHosts() throws Exception {
    // An SMTP-only server on loopback, on a port taken from MsgGateway.freePort.
    mailServer = new GreenMail(new ServerSetup(MsgGateway.freePort(), "127.0.0.1", "smtp"));
    mailServer.start();
    MsgGateway.start();
  }

  @AfterClass
  public static void stopHosts() {
    mailServer.stop();
  }

  /**
   * Registers the remote "name-out" to remotePort, the remote "name-reply" to GreenMail, and the
   * listener "name" whose response policy is the reply remote; returns the listener's port.
   */
  private static int listener(String name, int remotePort) throws Exception {
    SmtpRemotePolicy remote = new SmtpRemotePolicy();
    remote.setRemoteServerIp("127.0.0.1");
    remote.setRemoteServerPort(remotePort);
    MsgGateway.add(remote, name + "-out");
    SmtpRemotePolicy response = new SmtpRemotePolicy();
    response.setRemoteServerIp("127.0.0.1");
    response.setRemoteServerPort(mailServer.getSmtp().getPort());
    MsgGateway.add(response, name + "-reply");
    SmtpListenerPolicy policy = new SmtpListenerPolicy();
    policy.setListenerIp("127.0.0.1");
    int port = MsgGateway.freePort();
    policy.setListenerPort(port);
    // Reports about mail that could not be delivered are sent through this reply remote to
    // GreenMail.
    policy.setResponsePolicyName(name + "-reply");
    MsgGateway.add(policy, name);
    return port;
  }

  /**
   * Sends one unauthenticated message to the listener on loopback, with an XML body as text/xml.
   */
  private static void send(int port, String to, String subject) throws Exception {
    Properties props = new Properties();
    props.put("mail.smtp.host", "127.0.0.1");
    props.put("mail.smtp.port", Integer.toString(port));
    MimeMessage m = new MimeMessage(Session.getInstance(props));
    m.setFrom("alice@example.org");
    m.setRecipients(Message.RecipientType.TO, to);
    m.setSubject(subject);
    m.setContent("<order id=\"7\"/>", "text/xml");
    Transport.send(m);
  }

  @Test
  public void mailSentToTheListenerRunsTheTaskListAndIsDeliveredByTheRemote() throws Exception {
    // The document, the task that refers to it and the list that refers to the task are each added
    // before the next one names them.
    TaskListManager tasks = TaskListManager.getInstance();
    Document confirmed = new Document();
    confirmed.setReferenceName("confirmed.xml");
    confirmed.setDisplayName("confirmed.xml");
    confirmed.setDocument("<order id=\"7\" state=\"confirmed\"/>".getBytes(StandardCharsets.UTF_8));
    tasks.addDocument(confirmed);
    ReplaceDocument replace = new ReplaceDocument();
    replace.setReferenceName("confirm-order");
    replace.setDisplayName("confirm-order");
    replace.setDocument("confirmed.xml");
    replace.setEnabled(true);
    tasks.addTask(replace);
    TaskList list = tasks.createTaskList("confirm");
    list.addTaskReferenceName("confirm-order");
    tasks.addTaskList(list);

    // Here the outgoing remote is GreenMail itself, so forwarded mail can be inspected.
    int port = listener("smtp-in", mailServer.getSmtp().getPort());
    FSVirtualDirectoryNode dir = MsgGateway.bind("smtp-in", "smtp-in-out");
    // Runs the task list on each mail's content before it is sent on.
    dir.setRequestProcessType(ProcessType.TASK_LIST);
    dir.setRequestProcessName(list.getReferenceName());
    send(port, "bob@example.org", "order 7");
    // Waits up to 5000 ms for one message to arrive.
    assertTrue(mailServer.waitForIncomingEmail(5000, 1));
    MimeMessage received = mailServer.getReceivedMessagesForDomain("bob@example.org")[0];
    assertEquals("order 7", received.getSubject());
    // The subject is kept while the body becomes the stored document's text.
    assertEquals("<order id=\"7\" state=\"confirmed\"/>", GreenMailUtil.getBody(received).trim());
  }

  @Test
  public void aRefusedDeliveryIsReportedToTheSender() throws Exception {
    // A fresh free port with nothing listening, so the outgoing delivery is refused while the
    // reply remote still reaches GreenMail.
    int port = listener("smtp-down", MsgGateway.freePort());
    MsgGateway.bind("smtp-down", "smtp-down-out");
    send(port, "carol@example.org", "order 8");
    assertTrue(mailServer.waitForIncomingEmail(5000, 1));
    MimeMessage report = mailServer.getReceivedMessagesForDomain("alice@example.org")[0];
    // The report goes to the sender with "RE: " prefixed to the original subject.
    assertEquals("RE: order 8", report.getSubject());
  }

  /** The listener's SMTP session answers a sender or recipient it cannot take with its SMTP error, and takes the mail after. */
  @Test
  public void aRefusedSenderOrRecipientGetsItsSmtpError() throws Exception {
    int port = listener("smtp-codes", mailServer.getSmtp().getPort());
    MsgGateway.bind("smtp-codes", "smtp-codes-out");
    try (Socket socket = new Socket("127.0.0.1", port)) {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
      OutputStream out = socket.getOutputStream();
      assertTrue(in.readLine().startsWith("220"));
      // RCPT before HELO is out of order and gets 503.
      assertEquals("503", say(in, out, "RCPT TO:<bob@example.org>"));
      assertEquals("250", say(in, out, "HELO client.example.org"));
      // The doubled '@' makes the address malformed, so the reply is 501; the well-formed MAIL
      // FROM that follows still gets 250.
      assertEquals("501", say(in, out, "MAIL FROM:<alice@@example.org>"));
      assertEquals("250", say(in, out, "MAIL FROM:<alice@example.org>"));
      assertEquals("501", say(in, out, "RCPT TO:<bob@@example.org>"));
      // DATA with no accepted recipient is out of order and gets 503.
      assertEquals("503", say(in, out, "DATA"));
    }
  }

  /**
   * Sends one command with CRLF and returns the three-digit code of its reply. Lines with '-' at
   * index 3 are continuation lines of a multi-line reply and are skipped; for "250-a" followed by
   * "250 b" it returns "250". A line shorter than four characters, or a closed connection, ends in
   * an exception.
   */
  private static String say(BufferedReader in, OutputStream out, String command) throws Exception {
    out.write((command + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
    String line = in.readLine();
    while (line.charAt(3) == '-') {
      line = in.readLine();
    }
    return line.substring(0, 3);
  }
}

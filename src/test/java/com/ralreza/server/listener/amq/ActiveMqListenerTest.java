/*
 * Runs an embedded, non-persistent ActiveMQ broker on a free local port and checks the gateway's
 * ActiveMQ listener and remote against it. It covers plain forwarding from one queue to another, a
 * listener whose broker is down, a synchronous request-reply, and the routing of a message that
 * cannot be forwarded to an error queue. The broker must be up before MsgGateway.start. Each test
 * creates its policies under its own names and queues, so tests never see each other's messages.
 */
package com.ralreza.server.listener.amq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.process.MsgGateway;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An ActiveMQ listener forwarding through an ActiveMQ remote, on an embedded broker. */
public class ActiveMqListenerTest {
  /**
   * Shared by all tests and stopped once, after the last one.
   */
  private static BrokerService broker;
  private static String url;

  @BeforeClass
  public static void startHosts() throws Exception {
    // The TCP URL that both the test clients and the policies connect to.
    url = "tcp://127.0.0.1:" + MsgGateway.freePort();
    broker = new BrokerService();
    // Without persistence, messages live in memory only, so queues start empty on every run.
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.addConnector(url);
    broker.start();
    MsgGateway.start();
  }

  @AfterClass
  public static void stopHosts() throws Exception {
    broker.stop();
  }

  /**
   * Sends body to queue in and waits up to 10 seconds for one message on queue out, returning its
   * text. The consumer is created after the send, which works because a queue keeps a message
   * until someone consumes it.
   */
  static String roundTrip(String in, String out, String body) throws Exception {
    Connection c = new ActiveMQConnectionFactory(url).createConnection();
    try {
      c.start();
      Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
      s.createProducer(s.createQueue(in)).send(s.createTextMessage(body));
      MessageConsumer consumer = s.createConsumer(s.createQueue(out));
      TextMessage m = (TextMessage) consumer.receive(10000);
      assertNotNull("nothing on " + out, m);
      return m.getText();
    } finally {
      // Closing the connection also closes its sessions, producers and consumers.
      c.close();
    }
  }

  @Test
  public void aMessageOnTheInputQueueComesOutOnTheOutputQueue() throws Exception {
    ActiveMqRemotePolicy remote = new ActiveMqRemotePolicy();
    remote.setServerUrl(url);
    remote.setReqDestination("orders.out");
    MsgGateway.add(remote, "amq-out");
    ActiveMqListenerPolicy listener = new ActiveMqListenerPolicy();
    listener.setServerUrl(url);
    listener.setDestination("orders.in");
    MsgGateway.add(listener, "amq-in");
    // Binding amq-in to amq-out is what makes input on orders.in leave on orders.out.
    MsgGateway.bind("amq-in", "amq-out");
    // The body must come out unchanged.
    assertEquals("<order id=\"9\"/>", roundTrip("orders.in", "orders.out", "<order id=\"9\"/>"));
  }

  @Test
  public void aListenerWhoseBrokerIsUnreachableIsLeftStoredButDisabled() throws Exception {
    ActiveMqListenerPolicy listener = new ActiveMqListenerPolicy();
    // Nothing listens on a freshly probed port, so the connection attempt fails.
    listener.setServerUrl("tcp://127.0.0.1:" + MsgGateway.freePort());
    listener.setDestination("orders.in");
    try {
      // add is expected to throw ListenerException but still keep the policy under amq-down,
      // disabled, which the catch block checks through CommunicationManager.
      MsgGateway.add(listener, "amq-down");
      fail("started without a broker");
    } catch (ListenerException expected) {
      assertFalse(CommunicationManager.getInstance().getNetworkPolicy("amq-down").isEnabled());
    }
  }

  @Test
  public void aSynchronousRequestGetsTheBackendReplyOnItsReplyQueue() throws Exception {
    ActiveMqRemotePolicy remote = new ActiveMqRemotePolicy();
    remote.setServerUrl(url);
    remote.setReqDestination("quotes.out");
    remote.setSynchronous(true);
    // The timeout is given as a string of milliseconds.
    remote.setSyncTimeout("5000");
    remote.setRepDestination("quotes.reply");
    MsgGateway.add(remote, "amq-sync-out");
    ActiveMqListenerPolicy listener = new ActiveMqListenerPolicy();
    listener.setServerUrl(url);
    listener.setDestination("quotes.in");
    listener.setSynchronous(true);
    MsgGateway.add(listener, "amq-sync-in");
    MsgGateway.bind("amq-sync-in", "amq-sync-out");

    Connection c = new ActiveMQConnectionFactory(url).createConnection();
    try {
      c.start();
      Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
      // the backend answers each request on its reply destination
      Session backend = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
      // Acts as the backend on quotes.out: each request is answered on the queue named in its
      // JMSReplyTo, with the request's message id as the correlation id.
      backend.createConsumer(backend.createQueue("quotes.out")).setMessageListener(request -> {
        try {
          // A new session is made for each reply, because the backend session is busy delivering
          // to this listener and a JMS session serves only one thread.
          Session rs = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
          TextMessage reply = rs.createTextMessage("<quote price=\"12\"/>");
          reply.setJMSCorrelationID(request.getJMSMessageID());
          rs.createProducer(request.getJMSReplyTo()).send(reply);
          rs.close();
        } catch (Exception e) {
          // onMessage cannot throw checked exceptions, so failures are wrapped.
          throw new IllegalStateException(e);
        }
      });
      TextMessage request = s.createTextMessage("<quote item=\"4\"/>");
      // The client names its own reply queue, and the test expects the backend's answer to be
      // delivered there.
      request.setJMSReplyTo(s.createQueue("client.reply"));
      s.createProducer(s.createQueue("quotes.in")).send(request);
      TextMessage reply = (TextMessage) s.createConsumer(s.createQueue("client.reply")).receive(10000);
      assertNotNull(reply);
      assertEquals("<quote price=\"12\"/>", reply.getText());
    } finally {
      c.close();
    }
  }

  @Test
  public void aMessageThatCannotBeForwardedGoesToTheErrorQueueItNames() throws Exception {
    ActiveMqRemotePolicy remote = new ActiveMqRemotePolicy();
    // Nothing listens here, so adding the remote fails and leaves it stored but disabled.
    remote.setServerUrl("tcp://127.0.0.1:" + MsgGateway.freePort());
    remote.setReqDestination("lost.out");
    try {
      MsgGateway.add(remote, "amq-lost-out");
      fail("started without a broker");
    } catch (ListenerException unreachable) {
      // stored, disabled
    }
    ActiveMqListenerPolicy listener = new ActiveMqListenerPolicy();
    listener.setServerUrl(url);
    listener.setDestination("lost.in");
    MsgGateway.add(listener, "amq-lost-in");
    // The listener on the working broker is bound to the disabled remote, so forwarding each
    // message fails.
    MsgGateway.bind("amq-lost-in", "amq-lost-out");

    Connection c = new ActiveMQConnectionFactory(url).createConnection();
    try {
      c.start();
      Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
      TextMessage request = s.createTextMessage("<order id=\"11\"/>");
      // The fs_error_to property names the queue where the failed message is expected to land.
      request.setStringProperty("fs_error_to", "lost.errors");
      s.createProducer(s.createQueue("lost.in")).send(request);
      assertNotNull(s.createConsumer(s.createQueue("lost.errors")).receive(10000));
    } finally {
      c.close();
    }
  }
}

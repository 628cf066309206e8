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
  private static BrokerService broker;
  private static String url;

  @BeforeClass
  public static void startHosts() throws Exception {
    url = "tcp://127.0.0.1:" + MsgGateway.freePort();
    broker = new BrokerService();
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
    MsgGateway.bind("amq-in", "amq-out");
    assertEquals("<order id=\"9\"/>", roundTrip("orders.in", "orders.out", "<order id=\"9\"/>"));
  }

  @Test
  public void aListenerWhoseBrokerIsUnreachableIsLeftStoredButDisabled() throws Exception {
    ActiveMqListenerPolicy listener = new ActiveMqListenerPolicy();
    listener.setServerUrl("tcp://127.0.0.1:" + MsgGateway.freePort());
    listener.setDestination("orders.in");
    try {
      MsgGateway.add(listener, "amq-down");
      fail("started without a broker");
    } catch (ListenerException expected) {
      assertFalse(CommunicationManager.getInstance().getNetworkPolicy("amq-down").isEnabled());
    }
  }
}

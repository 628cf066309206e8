/*
 * Starts an embedded ActiveMQ broker with only an AMQP 1.0 transport on a free port. A Proton
 * Messenger client then checks that messages sent to the gateway's AMQP 1.0 listener reach a
 * broker queue of the same name, first a single message and then three in order. The broker starts
 * before MsgGateway.start, and each test binds its own pair of listener and remote.
 */
package com.ralreza.server.listener.amqp10;

import static org.junit.Assert.assertEquals;

import com.ralreza.server.process.MsgGateway;

import org.apache.activemq.broker.BrokerService;
import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.messaging.AmqpValue;
import org.apache.qpid.proton.message.Message;
import org.apache.qpid.proton.messenger.Messenger;
import org.apache.qpid.proton.messenger.Status;
import org.apache.qpid.proton.messenger.Tracker;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An AMQP 1.0 listener forwarding through an AMQP 1.0 remote to an embedded ActiveMQ broker's AMQP transport. */
public class Amqp10ListenerTest {
  private static BrokerService broker;
  private static int brokerPort;

  @BeforeClass
  public static void startHosts() throws Exception {
    brokerPort = MsgGateway.freePort();
    broker = new BrokerService();
    broker.setPersistent(false);
    broker.setUseJmx(false);
    // The amqp scheme gives the broker an AMQP transport, which the remote then connects to.
    broker.addConnector("amqp://127.0.0.1:" + brokerPort);
    broker.start();
    MsgGateway.start();
  }

  @AfterClass
  public static void stopHosts() throws Exception {
    broker.stop();
  }

  @Test
  public void aMessageSentToTheListenerArrivesOnTheBrokerQueue() throws Exception {
    Amqp10RemotePolicy remote = new Amqp10RemotePolicy();
    remote.setRemoteServerIp("127.0.0.1");
    remote.setRemoteServerPort(brokerPort);
    MsgGateway.add(remote, "amqp10-out");
    Amqp10ListenerPolicy listener = new Amqp10ListenerPolicy();
    listener.setListenerIp("127.0.0.1");
    int port = MsgGateway.freePort();
    listener.setListenerPort(port);
    // ANONYMOUS lets the Messenger client connect without credentials.
    listener.setSaslMechanism(SaslMechanism.ANONYMOUS);
    MsgGateway.add(listener, "amqp10-in");
    MsgGateway.bind("amqp10-in", "amqp10-out");

    Messenger client = Messenger.Factory.create();
    // Ten seconds bounds how long blocking calls such as send and recv wait.
    client.setTimeout(10000);
    client.start();
    try {
      Message request = Proton.message();
      // The address path names the target node; the test expects the broker queue of that name,
      // shipments, to receive the message.
      request.setAddress("amqp://127.0.0.1:" + port + "/shipments");
      request.setBody(new AmqpValue("<shipment id=\"3\"/>"));
      client.put(request);
      client.send();
      // Subscribes only after sending, relying on the broker's queue to keep the message until
      // then.
      client.subscribe("amqp://127.0.0.1:" + brokerPort + "/shipments");
      // recv(1) waits, within the timeout, for one message, and incoming() then tells whether it
      // arrived.
      client.recv(1);
      assertEquals(1, client.incoming());
      assertEquals("<shipment id=\"3\"/>", ((AmqpValue) client.get().getBody()).getValue());
    } finally {
      client.stop();
    }
  }

  @Test
  public void threeMessagesOnOneConnectionArriveInOrderAndSettleAsAccepted() throws Exception {
    Amqp10RemotePolicy remote = new Amqp10RemotePolicy();
    remote.setRemoteServerIp("127.0.0.1");
    remote.setRemoteServerPort(brokerPort);
    MsgGateway.add(remote, "amqp10-out3");
    Amqp10ListenerPolicy listener = new Amqp10ListenerPolicy();
    listener.setListenerIp("127.0.0.1");
    int port = MsgGateway.freePort();
    listener.setListenerPort(port);
    listener.setSaslMechanism(SaslMechanism.ANONYMOUS);
    MsgGateway.add(listener, "amqp10-in3");
    MsgGateway.bind("amqp10-in3", "amqp10-out3");

    Messenger client = Messenger.Factory.create();
    client.setTimeout(10000);
    // A window of three keeps the status of all three outgoing deliveries, so each tracker can
    // still be checked after send.
    client.setOutgoingWindow(3);
    client.start();
    try {
      Tracker[] trackers = new Tracker[3];
      for (int i = 0; i < 3; i++) {
        Message request = Proton.message();
        request.setAddress("amqp://127.0.0.1:" + port + "/parcels");
        request.setBody(new AmqpValue("<parcel n=\"" + i + "\"/>"));
        client.put(request);
        // The tracker for the message that was just put.
        trackers[i] = client.outgoingTracker();
      }
      client.send();
      for (Tracker tracker : trackers) {
        // Every message must be settled as accepted, not merely sent.
        assertEquals(Status.ACCEPTED, client.getStatus(tracker));
      }
      client.subscribe("amqp://127.0.0.1:" + brokerPort + "/parcels");
      for (int i = 0; i < 3; i++) {
        // recv is called only when nothing is buffered, because one recv can bring in more than
        // one message; the bodies must come out in send order: 0, 1, 2.
        if (client.incoming() == 0) {
          client.recv(1);
        }
        assertEquals("<parcel n=\"" + i + "\"/>", ((AmqpValue) client.get().getBody()).getValue());
      }
    } finally {
      client.stop();
    }
  }
}

/*
 * Checks that a message published to gw.in is carried by an AMQP listener and remote to gw.out, on
 * a broker reached with the client's default settings.
 */
package com.ralreza.server.listener.amqp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.ralreza.server.process.MsgGateway;

import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An AMQP 0-9-1 listener forwarding through an AMQP remote, on the RabbitMQ broker that .ci/run
 * starts on 127.0.0.1:5672 (user guest).
 */
public class AmqpListenerTest {
  private static Connection connection;

  @BeforeClass
  public static void startHosts() throws Exception {
    ConnectionFactory factory = new ConnectionFactory();
    factory.setHost("127.0.0.1");
    // Only the host is set, so the ConnectionFactory's default port and credentials apply.
    connection = factory.newConnection();
    MsgGateway.start();
  }

  @AfterClass
  public static void stopHosts() throws Exception {
    connection.close();
  }

  @Test
  public void aMessageOnTheInputQueueComesOutOnTheOutputQueue() throws Exception {
    Channel channel = connection.createChannel();
    // Declaring is idempotent; the queues are non-durable, non-exclusive and not auto-deleted, so
    // they outlive the channel.
    channel.queueDeclare("gw.in", false, false, false, null);
    channel.queueDeclare("gw.out", false, false, false, null);
    // Empties gw.out so that a message left over from an earlier run cannot satisfy the check.
    channel.queuePurge("gw.out");
    AmqpRemotePolicy remote = new AmqpRemotePolicy();
    remote.setHost("127.0.0.1");
    remote.setQueueName("gw.out");
    MsgGateway.add(remote, "amqp-out");
    AmqpListenerPolicy listener = new AmqpListenerPolicy();
    listener.setHost("127.0.0.1");
    listener.setQueueName("gw.in");
    MsgGateway.add(listener, "amqp-in");
    MsgGateway.bind("amqp-in", "amqp-out");

    // The default exchange, named by the empty string, routes by queue name.
    channel.basicPublish("", "gw.in", null, "<parcel id=\"5\"/>".getBytes(StandardCharsets.UTF_8));
    GetResponse out = null;
    // Polls up to 100 times at 100 ms intervals, about 10 seconds in all; basicGet with auto-ack
    // removes the message it returns.
    for (int i = 0; i < 100 && out == null; i++) {
      Thread.sleep(100);
      out = channel.basicGet("gw.out", true);
    }
    assertNotNull(out);
    assertEquals("<parcel id=\"5\"/>", new String(out.getBody(), StandardCharsets.UTF_8));
  }
}

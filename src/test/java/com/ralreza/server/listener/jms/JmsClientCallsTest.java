package com.ralreza.server.listener.jms;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.mq.MqListenerPolicy;
import com.ralreza.server.listener.mq.MqLocalListener;
import com.ralreza.server.listener.sunmq.SunMqListenerPeer;
import com.ralreza.server.listener.sunmq.SunMqListenerPolicy;
import com.ralreza.server.process.MsgGateway;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IBM MQ and Open MQ have no broker here: their listeners, started behind their feature checks, are
 * followed to the client library's connection to the configured host and port, which a plain
 * socket takes and closes.
 */
public class JmsClientCallsTest {

  @BeforeClass
  public static void startServer() throws Exception {
    MsgGateway.start();
  }

  /** Runs the start and returns whether the client connected to the port before it failed. */
  private static boolean connects(ServerSocket server, StartCall start) throws Throwable {
    CompletableFuture<Boolean> accepted = CompletableFuture.supplyAsync(() -> {
      try (Socket s = server.accept()) {
        return true;
      } catch (Exception e) {
        return false;
      }
    });
    try {
      start.run();
      fail("started without a broker");
    } catch (ListenerException expected) {
      // nothing answers on the port
    }
    return accepted.get(30, TimeUnit.SECONDS);
  }

  private interface StartCall {
    void run() throws Throwable;
  }

  /** The first line after the feature check of the peer's startListener. */
  private static void startBehindLicenceCheck(Class<?> peerClass, Object peer) throws Throwable {
    MethodHandles.privateLookupIn(peerClass, MethodHandles.lookup())
        .findSpecial(JmsProxyListener.class, "startListener", MethodType.methodType(void.class), peerClass)
        .invoke(peer);
  }

  @Test
  public void ibmMqListenerConnectsToTheQueueManagerAddress() throws Throwable {
    try (ServerSocket server = new ServerSocket(0)) {
      MqListenerPolicy policy = new MqListenerPolicy();
      policy.setReferenceName("mq-in");
      policy.setHost("127.0.0.1");
      policy.setPort(server.getLocalPort());
      policy.setQM("QM1");
      policy.setChannel("DEV.APP.SVRCONN");
      policy.setDestination("DEV.QUEUE.1");
      assertTrue(connects(server, () -> startBehindLicenceCheck(MqLocalListener.class, new MqLocalListener(policy))));
    }
  }

  @Test
  public void openMqListenerConnectsToTheBrokerAddress() throws Throwable {
    try (ServerSocket server = new ServerSocket(0)) {
      SunMqListenerPolicy policy = new SunMqListenerPolicy();
      policy.setReferenceName("openmq-in");
      policy.setHost("127.0.0.1");
      policy.setPort(server.getLocalPort());
      policy.setDestination("orders");
      assertTrue(connects(server, () -> startBehindLicenceCheck(SunMqListenerPeer.class, new SunMqListenerPeer(policy))));
    }
  }
}

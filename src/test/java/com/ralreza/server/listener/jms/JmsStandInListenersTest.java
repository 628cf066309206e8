package com.ralreza.server.listener.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.jboss.JbossListenerPolicy;
import com.ralreza.server.listener.jboss.JbossRemotePolicy;
import com.ralreza.server.listener.tibems.TibemsListener;
import com.ralreza.server.listener.tibems.TibemsListenerPolicy;
import com.ralreza.server.listener.tibems.TibemsRemotePolicy;
import com.ralreza.server.listener.weblogic.WebLogicListenerPolicy;
import com.ralreza.server.listener.weblogic.WebLogicRemotePolicy;
import com.ralreza.server.process.MsgGateway;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.server.security.access.Permissions;
import com.ralreza.server.security.access.UserPolicy;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The TIBCO EMS, JBoss and WebLogic listeners and remotes through their stand-ins, on an embedded ActiveMQ broker. */
public class JmsStandInListenersTest {
  private static BrokerService broker;
  private static int port;

  @BeforeClass
  public static void startHosts() throws Exception {
    port = MsgGateway.freePort();
    broker = new BrokerService();
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.addConnector("tcp://127.0.0.1:" + port);
    broker.start();
    MsgGateway.start();
  }

  @AfterClass
  public static void stopHosts() throws Exception {
    broker.stop();
  }

  private static String roundTrip(String in, String out, String body) throws Exception {
    return roundTrip(in, out, body, null, null);
  }

  /** Sends the body, with the user name and password properties unless null, and reads what arrives on out. */
  private static String roundTrip(String in, String out, String body, String user, String password) throws Exception {
    Connection c = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + port).createConnection();
    try {
      c.start();
      Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
      Message message = s.createTextMessage(body);
      if (user != null) {
        message.setStringProperty(JmsMessageTypeFormatter.USER_NAME_PROPERTY, user);
        message.setStringProperty(JmsMessageTypeFormatter.PASSWORD_PROPERTY, password);
      }
      s.createProducer(s.createQueue(in)).send(message);
      TextMessage m = (TextMessage) s.createConsumer(s.createQueue(out)).receive(10000);
      assertNotNull("nothing on " + out, m);
      return m.getText();
    } finally {
      c.close();
    }
  }

  @Test
  public void tibcoEmsListenerStartedBehindItsLicenceCheckForwardsToTheEmsRemote() throws Throwable {
    TibemsRemotePolicy remote = new TibemsRemotePolicy();
    remote.setServerUrl("tcp://127.0.0.1:" + port);
    remote.setReqDestination("ems.out");
    MsgGateway.add(remote, "ems-out");
    TibemsListenerPolicy policy = new TibemsListenerPolicy();
    policy.setServerUrl("tcp://127.0.0.1:" + port);
    policy.setDestination("ems.in");
    try {
      MsgGateway.add(policy, "ems-in");
      fail("started without a licence");
    } catch (ListenerException unlicensed) {
      // TIBCO_EMS is a licensed feature
    }
    ContextDefinition context = new ContextDefinition(MsgGateway.bind("ems-in", "ems-out"));
    TibemsListener listener = new TibemsListener(policy);
    // the first line after the TIBCO_EMS feature check of TibemsListener.startListener
    MethodHandles.privateLookupIn(TibemsListener.class, MethodHandles.lookup())
        .findSpecial(JmsProxyListener.class, "startListener", MethodType.methodType(void.class), TibemsListener.class)
        .invoke(listener);
    try {
      listener.setHandler(context);
      assertEquals("<ems/>", roundTrip("ems.in", "ems.out", "<ems/>"));
    } finally {
      listener.stopListener();
    }
  }

  @Test
  public void jbossListenerForwardsToTheJbossRemote() throws Exception {
    JbossRemotePolicy remote = new JbossRemotePolicy();
    remote.setHost("127.0.0.1");
    remote.setPort(port);
    remote.setReqDestination("queue/jboss.out");
    MsgGateway.add(remote, "jboss-out");
    JbossListenerPolicy listener = new JbossListenerPolicy();
    listener.setHost("127.0.0.1");
    listener.setPort(port);
    listener.setDestination("queue/jboss.in");
    MsgGateway.add(listener, "jboss-in");
    MsgGateway.bind("jboss-in", "jboss-out");
    assertEquals("<jboss/>", roundTrip("jboss.in", "jboss.out", "<jboss/>"));
  }

  /** A listener that authenticates messages logs in the user named in the message, then checks its ACL. */
  @Test
  public void messageOfAnAclUserPassesPasswordAuthentication() throws Exception {
    UserPolicy user = new UserPolicy();
    user.setReferenceName("jmsclerk");
    user.setPassword("jmsclerk-pass-1");
    user.setEnabled(true);
    AccessManager.getInstance().addUserPolicy(user);
    GroupPolicy group = new GroupPolicy();
    group.setReferenceName("jmsclerks");
    group.setDisplayName("jmsclerks");
    group.addUser("jmsclerk");
    AccessManager.getInstance().addGroupPolicy(group);
    AclPolicy acl = new AclPolicy();
    acl.setPolicyName("jmsAcl");
    acl.addGroup("jmsclerks", new Permissions(Permissions.EXEC));
    AccessManager.getInstance().addAclPolicy(acl);
    JbossRemotePolicy remote = new JbossRemotePolicy();
    remote.setHost("127.0.0.1");
    remote.setPort(port);
    remote.setReqDestination("queue/auth.out");
    MsgGateway.add(remote, "auth-out");
    JbossListenerPolicy listener = new JbossListenerPolicy();
    listener.setHost("127.0.0.1");
    listener.setPort(port);
    listener.setDestination("queue/auth.in");
    listener.setPasswordAuth(true);
    listener.setAclPolicyName("jmsAcl");
    MsgGateway.add(listener, "auth-in");
    MsgGateway.bind("auth-in", "auth-out");
    assertEquals("<auth/>", roundTrip("auth.in", "auth.out", "<auth/>", "jmsclerk", "jmsclerk-pass-1"));
  }

  @Test
  public void webLogicListenerForwardsToTheWebLogicRemote() throws Exception {
    WebLogicRemotePolicy remote = new WebLogicRemotePolicy();
    remote.setHost("127.0.0.1");
    remote.setPort(port);
    remote.setReqTopic(false);
    remote.setReqDestination("wl.out");
    MsgGateway.add(remote, "wl-out");
    WebLogicListenerPolicy listener = new WebLogicListenerPolicy();
    listener.setHost("127.0.0.1");
    listener.setPort(port);
    listener.setTopic(false);
    listener.setDestination("wl.in");
    MsgGateway.add(listener, "wl-in");
    MsgGateway.bind("wl-in", "wl-out");
    assertEquals("<wl/>", roundTrip("wl.in", "wl.out", "<wl/>"));
  }
}

package com.ralreza.server.listener.weblogic;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.listener.jms.JmsProxyException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.SslUtils;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.util.DefaultUrlStreamHandlerFactory;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.URL;
import java.security.KeyManagementException;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.net.ssl.SSLContext;

import com.ralreza.server.security.crypto.provider.SslContextHolder;

/**
 * An adapter class that makes it convenient for writing WebLogic-specific client code. Will be useful for
 * listeners that need to talk directly to WebLLogic.
 */
public final class WebLogicAdapter {

    /**
     * These are 10000 ms and 120000 ms, passed to the WebLogic JNDI properties as decimal strings.
     */
    public static final long CONNECT_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10);
    public static final long RESPONSE_READ_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(2);

    public static final String INITIAL_CONTEXT_FACTORY = "weblogic.jndi.WLInitialContextFactory";

    public static final String QUEUE_CONNECTION_FACTORY_NAME = "javax.jms.QueueConnectionFactory";
    public static final String TOPIC_CONNECTION_FACTORY_NAME = "javax.jms.TopicConnectionFactory";

    public static enum Protocol {HTTP, HTTPS, T3, T3S, IIOP, IIOPS}

    static {
        // The URL stream handler factory can be set only once per JVM, so this runs once, at class
        // load.
        try {
            URL.setURLStreamHandlerFactory(new DefaultUrlStreamHandlerFactory());
        } catch (Exception | Error e) {
            // Registration failures are reported but otherwise ignored
            e.printStackTrace();
        }
    }

    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    /**
     * The TLS context is held per thread. It is read with getSslContext and removed with
     * clearSslContext, which the listeners call when they stop.
     */
    private static final ThreadLocal<SSLContext> sslContextHolder = new ThreadLocal<>();

    /**
     * No-op constructor
     */
    private WebLogicAdapter() {

    }

    /**
     * Creates an InitialContext for looking up stuff from Weblogic
     *
     * @param providerUrl   URL used to find the server
     * @param userName      username used to find the server if authentication is required
     * @param password      password used to find the server if authentication is required
     * @param sslInitPolicy not null when SSL is being used
     * @return the created context.
     */
    public static final Context createContext(String providerUrl, String userName, String password, SslInitiationPolicy sslInitPolicy) throws NamingException {
        Hashtable<String, String> props = new Hashtable<>();
        props.put(Context.INITIAL_CONTEXT_FACTORY, WebLogicAdapter.INITIAL_CONTEXT_FACTORY);
        props.put(Context.PROVIDER_URL, providerUrl);
        props.put("weblogic.jndi.connectTimeout", Long.toString(CONNECT_TIMEOUT_MILLIS));
        props.put("weblogic.jndi.responseReadTimeout", Long.toString(RESPONSE_READ_TIMEOUT_MILLIS));

        // Credentials are added only when a user name is present, so a password without a user
        // name is dropped. The password is passed through resolvePassword here as well.
        if (!StringUtils.isEmpty(userName)) {
            props.put(Context.SECURITY_PRINCIPAL, userName);

            if (!StringUtils.isEmpty(password)) {
                props.put(Context.SECURITY_CREDENTIALS, GlobalVariables.resolvePassword(password));
            }
        }

        // The TLS context is created and stored for this thread while the SSL policy's holder is
        // open. The holder closes at the end of the block, before the InitialContext is built.
        // With null managers, init uses the JSSE default key and trust managers. A
        // KeyManagementException is printed, and context creation still goes ahead.
        if (sslInitPolicy != null) {
            try (SslContextHolder contextHolder = new SslContextHolder(sslInitPolicy, null)) {
                SSLContext sslContext = SslUtils.newTlsContext();
                sslContext.init(null, null, null);
                sslContextHolder.set(sslContext);
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
        }

        // The protocol handler property is cleared whether or not the InitialContext could be
        // created.
        try {
            return new InitialContext(props);
        }finally {
            // Reset the protocol handler packages after the context is created
            System.setProperty("java.protocol.handler.pkgs", "");
        }
    }

    public static final String buildUrl(Protocol protocol, String addresses) {
        return new StringBuilder(protocol.name().toLowerCase()).append("://").append(GlobalVariables.resolveVariables(addresses)).toString();
    }

    /**
     * Sends text message to queue found with the given name using the context.
     *
     * @param context      JNDI context for finding the queue.
     * @param queueName    Name of the queue to lookup.
     * @param text         the text to be put in the message.
     * @return the message that was sent.
     */
    public static final TextMessage sendTextToQueue(Context context, String queueName, String text) throws NamingException, JMSException {
        return sendTextToQueueWithFactory(context, queueName, text, QUEUE_CONNECTION_FACTORY_NAME);
    }

    /**
     * A new connection is opened and closed on every call. Closing the connection also closes its
     * session and sender. A close failure is logged at finer level and never replaces the send
     * result or its exception.
     */
    public static final TextMessage sendTextToQueueWithFactory(Context context, String queueName, String text, String factoryName) throws NamingException, JMSException {
        QueueConnectionFactory cf = (QueueConnectionFactory) context.lookup(factoryName);
        QueueConnection conn = null;
        try {
            conn = cf.createQueueConnection();

            boolean transacted = false;
            QueueSession session = conn.createQueueSession(transacted, Session.AUTO_ACKNOWLEDGE);

            Queue queue = (Queue) context.lookup(queueName);

            TextMessage message = session.createTextMessage();
            message.setText(text);

            QueueSender sender = session.createSender(queue);
            sender.send(message);

            return message;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (JMSException e) {
                    LOGGER.finer("Failed to close connection to the queue: '" + queueName + "'", e);
                }
            }
        }
    }

    /**
     * Receives a message from the queue, blocking until one arrives.
     *
     * @param initialContext for finding the queue.
     * @param queueName      Name of the queue to lookup.
     * @param messageSelector   JMS message selector that the message has to match
     * @return the message that was received.
     */
    public static final Message receiveFromQueue(Context initialContext, String queueName, String messageSelector) throws NamingException, JMSException {
        // The connection must be started before receive() can deliver anything. receive() has no
        // timeout, so this call blocks until a matching message arrives or the connection is
        // closed.
        QueueConnectionFactory cf = (QueueConnectionFactory) initialContext.lookup(QUEUE_CONNECTION_FACTORY_NAME);
        QueueConnection conn = null;
        try {
            conn = cf.createQueueConnection();
            boolean transacted = false;
            QueueSession session = conn.createQueueSession(transacted, Session.AUTO_ACKNOWLEDGE);

            Queue queue = (Queue) initialContext.lookup(queueName);

            QueueReceiver receiver = session.createReceiver(queue, messageSelector);
            conn.start();
            return receiver.receive();
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (JMSException e) {
                    LOGGER.finer("Failed to close connection to the queue: '" + queueName + "'", e);
                }
            }
        }
    }

    /**
     * Publishes text message to topic found with the given name using the initialContext.
     *
     * @param initialContext JNDI initialContext to be used for finding the topic.
     * @param topicName      Name of the topic to be looked up using the initialContext.
     * @param text           Text to be sent to the topic after finding it.
     */
    public static final void publishToTopic(Context initialContext, String topicName, String text) throws NamingException, JMSException {
        // Publishing does not need a started connection. The connection is still closed in the
        // finally block.
        TopicConnectionFactory cf = (TopicConnectionFactory) initialContext.lookup(TOPIC_CONNECTION_FACTORY_NAME);
        TopicConnection conn = null;
        try {
            conn = cf.createTopicConnection();

            boolean transacted = false;
            TopicSession session = conn.createTopicSession(transacted, Session.AUTO_ACKNOWLEDGE);

            TextMessage message = session.createTextMessage();
            message.setText(text);

            Topic topic = (Topic) initialContext.lookup(topicName);

            session.createPublisher(topic).publish(message);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (JMSException e) {
                    LOGGER.finer("Failed to close connection to topic: '" + topicName + "'", e);
                }
            }
        }
    }

    public static final String getConnectionFactoryName(boolean topicConnection) {
        return topicConnection ? TOPIC_CONNECTION_FACTORY_NAME : QUEUE_CONNECTION_FACTORY_NAME;
    }

    /**
     * Without a password, the connection is made with no credentials, even if a user name is
     * given. A JMSException is logged and wrapped.
     */
    static Connection createConnection(ConnectionFactory connectionFactory, String userName, String password) throws JmsProxyException {
        try {
            if (StringUtils.isEmpty(password)) {
                return connectionFactory.createConnection();
            } else {
                return connectionFactory.createConnection(userName, password);
            }
        } catch (JMSException e) {
            LOGGER.warning("WEBLOGIC_PROXY_FAILED_TO_CONNECT", e);
            throw new JmsProxyException(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_PROXY_FAILED_TO_CONNECT"), e);
        }
    }

    public static final SSLContext getSslContext() {
        return sslContextHolder.get();
    }

    public static final void clearSslContext() {
        // remove() drops this thread's entry rather than leaving a null value in it.
        sslContextHolder.remove();
    }
}

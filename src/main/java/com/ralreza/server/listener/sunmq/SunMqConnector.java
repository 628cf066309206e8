/*
 * Opens a Sun MQ JMS connection on a daemon helper thread and waits a bounded time for it, so a
 * broker that never answers cannot block the caller forever. createConnection starts a
 * ConnectionThread, joins it for the timeout, then reads what the thread left behind. If a
 * connection is there it is returned, a recorded JMSException is rethrown, and otherwise a timeout
 * JMSException naming the broker host is thrown.
 */
package com.ralreza.server.listener.sunmq;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.ProtectedString;
import com.sun.messaging.ConnectionFactory;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates a Sun MQ connection on a separate thread so that a hanging connection
 * attempt times out.
 *
 */

public class SunMqConnector {

    /**
     * Wait in milliseconds, passed to Thread.join by both Sun MQ callers in this package.
     */
    public static final int DEFAULT_TIMEOUT = 5000;
    protected static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    private final ConnectionFactory connectionFactory;

    public SunMqConnector(final ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public Connection createConnection(final String userName, final String password, final int timeout) throws JMSException {

        // Create, run and join the connection thread.
        final ConnectionThread connectionThread = new ConnectionThread(connectionFactory, userName, password);
        connectionThread.start();
        try {
            // Waits at most timeout milliseconds, and join(0) would wait until the thread ends; an
            // interrupt ends the wait early and is swallowed, so the outcome is judged on whatever
            // the thread has produced at that moment.
            connectionThread.join(timeout);
        } catch (final InterruptedException ignore) {
            // Ignored.
        }

        // Did we succeed?
        if (!connectionThread.isConnected()) {

            // Something bad happened.
            if (connectionThread.hasFailure()) {
                // The factory's own JMSException is rethrown unchanged rather than being reported
                // as a timeout.
                throw connectionThread.getFailure();
            }

            // Fell through thread join, let's time out.
            final String hostName = connectionFactory.getProperty("imqBrokerHostName");
            throw new JMSException(LOGGING.getString("SUNMQ_TIMEOUT", hostName));
        }

        // Everything succeeded.
        return connectionThread.getConnection();
    }

    private static class ConnectionThread extends Thread {

        private final ConnectionFactory connectionFactory;
        private final String userName;
        private final ProtectedString credentials;

        private Connection connection;
        private boolean abandoned;
        private JMSException failure;

        public ConnectionThread(final ConnectionFactory connectionFactory, final String userName, final String password) {
            super("Sun MQ Connection Thread");
            // Daemon, so a connection attempt that never returns does not keep the JVM alive.
            setDaemon(true);

            this.connectionFactory = connectionFactory;
            this.userName = userName;
            this.credentials = GlobalVariables.getCredential(password);

            connection = null; //thread not yet started
            abandoned = false;
            failure = null;
        }

        @Override
        public void run() {
            try {
                final String pw = credentials.getValue();
                // An empty user name or an empty password means connecting without credentials;
                // both must be present for them to be used.
                if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(pw)) {
                    connection = connectionFactory.createConnection();
                } else {
                    connection = connectionFactory.createConnection(userName, pw);
                }
                // Set by isConnected when the caller gave up waiting, so a connection that arrives
                // after the timeout is closed instead of being left open.
                if (abandoned) {
                    connection.close();
                }
            } catch (final JMSException e) {
                failure = e;
            }
        }

        public boolean isConnected() {
            final boolean connected = connection != null;
            // Checking before the connection exists marks the thread abandoned, which run then
            // uses to close a late connection.
            abandoned = !connected;
            return connected;
        }

        public Connection getConnection() {
            return connection;
        }

        public boolean hasFailure() {
            return failure != null;
        }

        public JMSException getFailure() {
            return failure;
        }
    }
}

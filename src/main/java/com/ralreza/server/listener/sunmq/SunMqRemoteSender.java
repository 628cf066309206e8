/*
 * Builds Sun MQ connections for sending requests, configured from a remote policy the same way as
 * the listener peer but keyed on the request topic flag. Each createConnection call makes a new
 * factory and connects through SunMqConnector with the default timeout.
 */
package com.ralreza.server.listener.sunmq;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.listener.jms.JmsProxyException;
import com.ralreza.server.listener.jms.JmsRemoteListener;
import com.sun.messaging.ConnectionFactory;
import com.sun.messaging.QueueConnectionFactory;
import com.sun.messaging.TopicConnectionFactory;

import javax.jms.Connection;
import javax.jms.JMSException;

/**
 * Sends requests to a Sun MQ broker.
 *
 */

public class SunMqRemoteSender extends JmsRemoteListener {
    /**
     * Connection handler class used for TLS connections.
     */
    private static final String CONNECTION_HANDLER_CLASS = "com.ralreza.server.listener.sunmq.F";

    /**
     * @param policy sunmq remote jms policy.
     */
    public SunMqRemoteSender(final SunMqRemotePolicy policy) {
        super(policy);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Connection createConnection()
            throws JMSException, JmsProxyException {
        final SunMqRemotePolicy policy = (SunMqRemotePolicy) getNetworkPolicy();

        try {

            final ConnectionFactory factory = policy.isReqTopic()
                    ? new TopicConnectionFactory()
                    : new QueueConnectionFactory();

            factory.setProperty("imqBrokerHostName", policy.getNormalizedHost());

            final int port = policy.getPort();
            // Direct ports go into the service port property and other ports into the host port
            // property; the number is the same either way.
            factory.setProperty(policy.isDirectPort()
                                ? "imqBrokerServicePort"
                                : "imqBrokerHostPort", Integer.toString(port));
            factory.setProperty("imqSetJMSXAppID", LicenseManagerFactory.getLicenseManagerInstance().getProductName());

            // With SSL on, the TLS connection type, the connection handler and the SSL provider
            // class from the policy are set together.
            if (policy.isUseSSL()) {
                factory.setProperty("imqConnectionType", "TLS");
                factory.setProperty("imqConnectionHandler", CONNECTION_HANDLER_CLASS);
                factory.setProperty("imqSSLProviderClassname", policy.getSSLPolicy());
            }

            final SunMqConnector connector = new SunMqConnector(factory);
            // Credentials may hold global variable references, which are resolved on every
            // connect, so the values current at that moment are used.
            final String userName = GlobalVariables.resolveVariables(policy.getReqUserName());
            final String password = GlobalVariables.resolvePassword(policy.getReqPassword());
            return connector.createConnection(userName, password, SunMqConnector.DEFAULT_TIMEOUT);

        } catch (final JMSException jmse) {
            // JMSException keeps its type; anything else is wrapped in SunMqException.
            throw jmse;
        } catch (final Exception e) {
            throw new SunMqException(e);
        }
    }

}

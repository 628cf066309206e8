/*
 * Runs a JMS proxy listener against a Sun MQ broker. createConnection builds a new topic or queue
 * connection factory from the policy on each call, sets broker host, port, application ID and
 * optional TLS properties, and hands it to SunMqConnector to connect within the default timeout.
 * startListener refuses to start without the Sun MQ license feature or in FIPS mode, and
 * stopListener logs failures before passing them on.
 */
package com.ralreza.server.listener.sunmq;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.jms.JmsProxyListener;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.sun.messaging.ConnectionFactory;
import com.sun.messaging.QueueConnectionFactory;
import com.sun.messaging.TopicConnectionFactory;

import javax.jms.Connection;
import javax.jms.JMSException;

/**
 * <p/>
 * This is the Sun MQ Proxy implementation.
 *
 */

public class SunMqListenerPeer extends JmsProxyListener {
    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    private static final String CONNECTION_HANDLER_CLASS = "com.ralreza.server.listener.sunmq.F";

    /**
     * Creates a new listener peer for <code>policy</code>.
     *
     * @param policy gets policy
     */
    public SunMqListenerPeer(final SunMqListenerPolicy policy) {
        super(policy);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Connection createConnection() throws JMSException, SunMqException {
        try {
            final SunMqListenerPolicy policy = (SunMqListenerPolicy) getNetworkPolicy();

            // The factory type follows the policy's topic flag, so one peer serves either a topic
            // or a queue.
            final ConnectionFactory factory = policy.isTopic()
                                              ? new TopicConnectionFactory()
                                              : new QueueConnectionFactory();

            factory.setProperty("imqBrokerHostName", policy.getNormalizedHost());

            final int port = policy.getPort();
            // A direct port is set as the broker service port; otherwise the same number goes into
            // the host port property.
            if (policy.isDirectPort()) {
                factory.setProperty("imqBrokerServicePort", Integer.toString(port));
            } else {
                factory.setProperty("imqBrokerHostPort", Integer.toString(port));
            }

            factory.setProperty("imqSetJMSXAppID", LicenseManagerFactory.getLicenseManagerInstance().getProductName());

            if (policy.isUseSSL()) {
                factory.setProperty("imqConnectionType", "TLS");
                factory.setProperty("imqConnectionHandler", CONNECTION_HANDLER_CLASS);
                factory.setProperty("imqSSLProviderClassname", policy.getSSLPolicy());
            }

            final SunMqConnector connector = new SunMqConnector(factory);
            // User name and password are passed as stored in the policy, whereas the remote sender
            // resolves global variables in them first.
            return connector.createConnection(policy.getUserName(), policy.getPassword(), SunMqConnector.DEFAULT_TIMEOUT);
        } catch (final JMSException jmse) {
            // JMSException passes through unchanged; any other exception from building the factory
            // or connecting is wrapped in SunMqException, so callers see only the declared types.
            throw jmse;
        } catch (final Exception e) {
            throw new SunMqException(e);
        }
    }

    /**
     * Starts this proxy.
     *
     * @throws ListenerException when this proxy does not start.
     */
    @Override
    public void startListener() throws ListenerException {
        // The license check runs before the FIPS check, so an unlicensed server reports the
        // license message even in FIPS mode.
        if (!LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.SUN_MQ)) {
            throw new SunMqException(LOGGING.getString("SUNMQ_FEATURE_NOT_LICENSED"));
        }
        if (FipsManager.getInstance().isFipsMode()) {
            throw new SunMqException(LOGGING.getString("SUNMQ_FIPS_RESTRICTED"));
        }
        super.startListener();
    }

    /**
     * Stops this proxy.
     *
     * @throws ListenerException when this proxy does not stop.
     */
    @Override
    public void stopListener() throws ListenerException {
        try {
            super.stopListener();
        } catch (final ListenerException e) {
            // Logged here so a failed stop is recorded even if the caller drops the exception.
            LOGGER.severe("SUNMQ_PROXY_STOP", e);
            throw e;
        }
    }
}

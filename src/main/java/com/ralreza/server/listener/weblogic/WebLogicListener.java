/*
 * Connects the proxy listener to a WebLogic server over T3 or T3S. On the first connection in a
 * thread it builds a JNDI context through WebLogicAdapter, looks up the configured connection
 * factory, and caches both in thread-locals owned by this instance. Later calls in the same thread
 * reuse that factory and only open a new connection. stopConnection clears the adapter's
 * thread-local SSL context, and the first-delivery check uses a redelivery limit read from the
 * message.
 */
package com.ralreza.server.listener.weblogic;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.listener.jms.JmsProxyListener;
import com.ralreza.server.listener.jms.JmsProxyException;
import com.ralreza.server.listener.weblogic.WebLogicAdapter.Protocol;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.naming.Context;

/**
 * A JMS listener proxy implementation specific to WebLogic.
 */
public class WebLogicListener extends JmsProxyListener {
    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();
    /**
     * When this int property on a message is positive, getRedeliveryLimit uses it in place of the
     * default limit of 1.
     */
    public static final String REDELIVERY_LIMIT_PROPERTY = "JMS_BEA_RedeliveryLimit";
    /**
     * These belong to each instance, so the cached context and factory are per thread and per
     * instance of this class.
     */
    private final ThreadLocal<Context> contextHolder = new ThreadLocal<>();
    private final ThreadLocal<ConnectionFactory> connectionFactoryHolder = new ThreadLocal<>();

    public WebLogicListener(WebLogicListenerPolicy policy) {
        super(policy);
    }

    @Override
    protected Connection createConnection() throws JmsProxyException {
        WebLogicListenerPolicy policy = (WebLogicListenerPolicy) getNetworkPolicy();
        // Credentials are resolved on every call, even with a cached factory, because each new
        // connection needs them, not just the JNDI context.
        String username = GlobalVariables.resolveVariables(policy.getUserName());
        String password = GlobalVariables.resolvePassword(policy.getPassword());
        // A null factory means this thread has not yet built a context and factory; in that case
        // both are built here.
        ConnectionFactory connectionFactory = connectionFactoryHolder.get();
        if (connectionFactory == null) {
            Protocol protocol = policy.isUseSSL() ? Protocol.T3S : Protocol.T3;
            String url = WebLogicAdapter.buildUrl(protocol, GlobalVariables.resolveVariables(policy.getAddresses()));
            Context initialContext;
            try {
                SslInitiationPolicy sslInitiationPolicy = null;
                if (policy.isUseSSL()) {
                    // The SSL policy is looked up only when SSL is enabled; a null policy tells
                    // createContext to skip its SSL setup.
                    sslInitiationPolicy = SecurityPolicyManager.getInstance().getSslInitiationPolicy(policy.getSSLPolicy());
                }
                initialContext = WebLogicAdapter.createContext(url, username, password, sslInitiationPolicy);
                // The context is cached before the factory lookup, so if the lookup fails the
                // context stays visible to getJndiContext while the factory stays null, and the
                // next call rebuilds both.
                contextHolder.set(initialContext);
            } catch (Exception e) {
                // Any failure while creating the context is logged with the URL and rethrown as
                // JmsProxyException.
                LOGGER.warning("WEBLOGIC_PROXY_RECEIVER_FAILED_TO_CREATE_CONTEXT", url, e);
                throw new JmsProxyException(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_PROXY_RECEIVER_FAILED_TO_CREATE_CONTEXT", url), e);
            }

            String factoryName = GlobalVariables.resolveVariables(policy.getConnectionFactory());
            try {
                // A bound object that is not a ConnectionFactory fails the cast, and that failure
                // is reported through the same factory-not-found path.
                connectionFactory = (ConnectionFactory) initialContext.lookup(factoryName);
                connectionFactoryHolder.set(connectionFactory);
            } catch (Exception e) {
                LOGGER.warning("WEBLOGIC_PROXY_RECEIVER_FAILED_TO_FIND_FACTORY", factoryName, e);
                throw new JmsProxyException(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_PROXY_RECEIVER_FAILED_TO_FIND_FACTORY", factoryName), e);
            }
        }

        // The adapter opens an anonymous connection when the password is empty and converts a
        // JMSException into a JmsProxyException.
        return WebLogicAdapter.createConnection(connectionFactory, username, password);
    }

    @Override
    protected Context getJndiContext() {
        // Returns null on a thread where no context has been created yet.
        return contextHolder.get();
    }

    @Override
    public void stopConnection() {
        try {
            super.stopConnection();
        } finally {
            // Runs even when the base class throws, so this thread's adapter SSL context is always
            // dropped.
            WebLogicAdapter.clearSslContext();
        }
    }

    @Override
    protected boolean isFirstDelivery(Message message) {
        return super.isRedeliveryWithinLimit(message, getRedeliveryLimit(message));
    }

    private int getRedeliveryLimit(Message message) {
        // Defaults to 1 when the property is absent, not positive, or unreadable; for example, a
        // value of 0 or -3 gives 1, and a value of 5 gives 5.
        int limit = 1;
        try {
            if (message.propertyExists(REDELIVERY_LIMIT_PROPERTY)) {
                int value = message.getIntProperty(REDELIVERY_LIMIT_PROPERTY);
                if (value > 0) {
                    limit = value;
                }
            }
        }
        catch (JMSException e) {
            // Use the default of 1
        }

        return limit;
    }
}

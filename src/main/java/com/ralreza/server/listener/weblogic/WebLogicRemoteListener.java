/*
 * Sends requests to destinations on a remote WebLogic server and waits for replies, connecting
 * over T3 or T3S. The first createConnection in a thread calls connect, which builds a JNDI
 * context and resolves the request destination, the optional reply destination and the request
 * connection factory. The context and factory are cached per thread, while the destinations sit in
 * plain fields shared by every thread using this instance. onStop closes the context and resets
 * all of this state, and isTransientFailure treats non-SSL I/O failures as transient.
 */
package com.ralreza.server.listener.weblogic;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.jms.JmsMessageTypeFormatter;
import com.ralreza.server.listener.jms.JmsRemoteListener;
import com.ralreza.server.listener.jms.JmsProxyException;
import com.ralreza.server.listener.weblogic.WebLogicAdapter.Protocol;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.net.ssl.SSLException;

/**
 * A listener that will initiate a message from the server, send it to a backend message queue/topic and wait
 * for some response message (from the backend) before completing the request.
 * <p/>
 * The name "Remote" refer to the fact that the message queue is remote, i.e. it is hosted in Weblogic application server
 * in a different machine.
 *
 */
public class WebLogicRemoteListener extends JmsRemoteListener {

    /**
     * Null until connect succeeds in this thread, and again after onStop resets it;
     * createConnection uses it as the signal to reconnect.
     */
    private final ThreadLocal<ConnectionFactory> connectionFactoryHolder = new ThreadLocal<>();
    private final ThreadLocal<Context> contextHolder = new ThreadLocal<>();
    /**
     * Set by connect, so a connect on any thread overwrites the value that all threads read.
     */
    private Destination requestDestination;
    private Destination replyDestination;

    public WebLogicRemoteListener(WebLogicRemotePolicy policy) {
        super(policy);
    }

    @Override
    protected Connection createConnection() throws JmsProxyException {
        WebLogicRemotePolicy policy = (WebLogicRemotePolicy) getNetworkPolicy();
        // Both values are used for the JNDI context and again for every JMS connection.
        String username = GlobalVariables.resolveVariables(policy.getReqUserName());
        String password = GlobalVariables.resolvePassword(policy.getReqPassword());

        if (connectionFactoryHolder.get() == null) {
            this.connect(policy, username, password);
        }

        // connect either stores a factory or throws, so reaching this line means the thread has a
        // cached factory.
        return WebLogicAdapter.createConnection(connectionFactoryHolder.get(), username, password);
    }

    private void connect(WebLogicRemotePolicy policy, String username, String password) throws JmsProxyException {
        Protocol protocol = policy.isUseSSL() ? Protocol.T3S : Protocol.T3;
        // The raw addresses are passed here because buildUrl resolves variables itself.
        String url = WebLogicAdapter.buildUrl(protocol, policy.getAddresses());
        Context context = null;
        try {
            SslInitiationPolicy sslPolicy = null;
            if (policy.isUseSSL()) {
                sslPolicy = SecurityPolicyManager.getInstance().getSslInitiationPolicy(policy.getSSLPolicy());
            }
            context = WebLogicAdapter.createContext(url, username, password, sslPolicy);
            // The context is cached first, so getInitialContext sees it while the destination and
            // factory lookups run.
            contextHolder.set(context);
            this.requestDestination = JmsMessageTypeFormatter.lookupDestination(
                    GlobalVariables.resolveVariables(policy.getReqDestination()),
                    policy.isReqTopic(), context, null);

            String repDestination = GlobalVariables.resolveVariables(policy.getRepDestination());
            // The reply destination is looked up only when a non-empty name is configured;
            // otherwise the field is left unchanged.
            if (!StringUtils.isEmpty(repDestination)) {
                this.replyDestination = JmsMessageTypeFormatter.lookupDestination(repDestination,
                        policy.isRepTopic(), context, null);
            }
            // The factory is cached last, so it appears only after the context and destinations
            // have been resolved; any earlier failure leaves it null and the next createConnection
            // calls connect again.
            connectionFactoryHolder.set(lookupConnectionFactory(context, GlobalVariables.resolveVariables(policy.getReqConnectionFactory())));
        } catch (NamingException | JMSException | JmsProxyException e) {
            // The context is closed on failure, and any error from the close is ignored so that
            // the original cause is the one reported.
            try {
                if (context != null) {
                    context.close();
                }
            } catch (Throwable t) {
                // Ignore
            }

            // A JmsProxyException from lookupConnectionFactory also lands here, so a missing
            // factory is logged first by name and then again with the URL.
            logger.warning("WEBLOGIC_PROXY_RECEIVER_FAILED_TO_CREATE_CONTEXT", url, e);
            throw new JmsProxyException(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_PROXY_RECEIVER_FAILED_TO_CREATE_CONTEXT", url), e);
        }
    }

    /**
     * Any lookup failure, including a cast failure for an object that is not a factory, is logged
     * with the factory name and wrapped.
     */
    private ConnectionFactory lookupConnectionFactory(Context initialContext, String factoryName) throws JmsProxyException {
        try {
            return (ConnectionFactory) initialContext.lookup(factoryName);
        } catch (Exception e) {
            logger.warning("WEBLOGIC_PROXY_RECEIVER_FAILED_TO_FIND_FACTORY", factoryName, e);
            throw new JmsProxyException(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_PROXY_RECEIVER_FAILED_TO_FIND_FACTORY", factoryName), e);
        }
    }

    @Override
    protected Destination createRequestDestination(Session session, ProcessState state) {
        // Returns the destination that connect resolved; the session and state are not used.
        return this.requestDestination;
    }

    @Override
    protected Destination createReplyDestination(Session session, ProcessState state) {
        return this.replyDestination;
    }

    @Override
    protected void onStop() {
        // Acts only when the calling thread holds a cached context; on other threads nothing is
        // reset.
        Context initialContext = contextHolder.get();
        if (initialContext != null) {
            try {
                initialContext.close();
            } catch (NamingException e) {
                logger.warning("JMS_PROXY_STOP", e);
            } finally {
                // Runs even if closing fails, clearing the SSL context, both destinations and both
                // thread caches so the next createConnection on this thread calls connect again.
                WebLogicAdapter.clearSslContext();
                this.requestDestination = null;
                this.replyDestination = null;
                contextHolder.set(null);
                connectionFactoryHolder.set(null);
            }
        }
    }

    @Override
    public Context getInitialContext() {
        // Null when no context is cached for the calling thread.
        return contextHolder.get();
    }

    @Override
    protected boolean isTransientFailure(Exception e) {
        // Walks the cause chain and tests each element. A JMSException caused by a
        // ConnectException returns true, while an SSLHandshakeException is skipped because it is
        // an SSLException, and the walk goes on to its cause.
        Throwable tx = e;
        while (tx.getCause() != null) {
            if (tx instanceof IOException && !(tx instanceof SSLException)) {
                return true;
            }

            tx = tx.getCause();
        }

        // The last element of the chain has no cause, so the loop never tests it; it gets the same
        // test here.
        return (tx instanceof IOException && !(tx instanceof SSLException));
    }
}

package com.ralreza.server.listener.solace;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.jms.JmsMessageTypeFormatter;
import com.ralreza.server.listener.jms.JmsProxyException;
import com.ralreza.server.listener.jms.JmsRemoteListener;
import com.ralreza.util.StringUtils;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jms.SolDestination;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Sends JMS messages and receives replies to requests.
 *
 */
public class SolaceRemoteSender extends JmsRemoteListener {

    private javax.naming.Context jndiContext;
    private Destination destination;
    private Destination replyDestination;
    private ConnectionFactory connectionFactory;

    /**
     * @param policy solace remote policy.
     */
    public SolaceRemoteSender(final SolaceRemotePolicy policy) {
        super(policy);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Connection createConnection() throws JMSException, JmsProxyException {
        //
        // Create the JNDI context and connection factory on first use.
        //
        if (connectionFactory == null) {

            // Addresses, user name, VPN and factory name go through variable resolution, and the
            // password through password resolution, before the context is built.
            final SolaceRemotePolicy rp = (SolaceRemotePolicy) getNetworkPolicy();

            jndiContext
                = SolaceAdapter.createContext(
                    rp.isUseSSL(),
                    GlobalVariables.resolveVariables(rp.getAddresses()),
                    GlobalVariables.resolveVariables(rp.getReqUserName()),
                    GlobalVariables.resolvePassword(rp.getReqPassword()),
                    GlobalVariables.resolveVariables(rp.getMessageVPN()),
                    rp
                );
            final String factory = GlobalVariables.resolveVariables(rp.getReqConnectionFactory());

            // The factory is created only once and reused until onStop clears it.
            connectionFactory = SolaceAdapter.createConnectionFactory(jndiContext, factory);
        }

        return connectionFactory.createConnection();
    }

    /**
     * Gets a JMS request destination used in sending the message. If the configured
     * destination is dynamic, the destination name is read from the message attribute
     * named by the configured destination.
     *
     * @param session the JMS session.
     * @param state   the process state of the current message.
     * @return the resolved JMS destination.
     * @throws JMSException -on error when resolving the destination.
     * @see javax.jms.Destination
     */
    @Override
    protected Destination createRequestDestination(final Session session, final ProcessState state) throws JMSException {
        // A cached destination is returned as is, so the policy is read only while the cache is
        // empty.
        if (destination == null) {
            final SolaceRemotePolicy rp = (SolaceRemotePolicy) getNetworkPolicy();

            final String dest = GlobalVariables.resolveVariables(rp.getReqDestination());
            final boolean reqTopic = rp.isReqTopic();

            //  Only throw exception if using Dynamic Destination Mode
            if (rp.getReqDestinationType().isDynamic()) {

                // For example, with destination "replyQ" the name comes from the message's
                // "replyQ" attribute.
                final String destinationName = state.getAttributeAsString(dest);

                // A missing or empty attribute fails the send instead of sending to an unnamed
                // destination.
                if (StringUtils.isEmpty(destinationName)) {
                    throw new JMSException(LOGGING.getString("SOLACE_PROXY_SENDER_NO_DYNAMIC_DESTINATION", dest));
                }
                final JCSMPFactory f = JCSMPFactory.onlyInstance();
                // The dynamic destination is returned without caching, so each message resolves
                // its own destination.
                return SolDestination.createDestination(reqTopic
                                                            ? f.createTopic(destinationName)
                                                            : f.createQueue(destinationName));
            } else {
                // A static destination is looked up once through the JNDI context and cached for
                // later messages.
                destination = JmsMessageTypeFormatter.createDestination(dest, reqTopic, jndiContext, session);
            }
        }
        return destination;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    protected Destination createReplyDestination(final Session session, final ProcessState state) throws JMSException {
        // The reply destination is created by the superclass once and reused until onStop.
        if (replyDestination == null) {
            replyDestination = super.createReplyDestination(session, state);
        }
        return replyDestination;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        // Cached destinations are cleared so the next start resolves them again.
        destination = null;
        replyDestination = null;

        if (jndiContext != null) {
            try {
                // A failed close is ignored because the listener is stopping anyway.
                jndiContext.close();
            } catch (NamingException ne) {
                // Ignore
            } finally {
                // Clearing both fields in finally makes the next createConnection rebuild the
                // context and factory even when close failed.
                jndiContext = null;
                connectionFactory = null;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public javax.naming.Context getInitialContext() {
        return jndiContext;
    }

}

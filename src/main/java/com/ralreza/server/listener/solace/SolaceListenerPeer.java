package com.ralreza.server.listener.solace;

import com.ralreza.server.listener.jms.JmsProxyException;
import com.ralreza.server.listener.jms.JmsProxyListener;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.Context;

/**
 * JMS listener peer for a Solace listener policy.
 */
public class SolaceListenerPeer extends JmsProxyListener {

    private Context jndiContext;
    private ConnectionFactory connectionFactory;

    /**
     * Creates a new listener peer for <code>policy</code>.
     *
     * @param policy the policy
     */
    public SolaceListenerPeer(final SolaceListenerPolicy policy) {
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

            // The context and factory are built only once per peer, from the policy this peer was
            // created with, and are reused by every later connection.
            final SolaceListenerPolicy sp = (SolaceListenerPolicy) getNetworkPolicy();

            // The context is kept in a field because getJndiContext returns it, and it stays null
            // until the first connection is created.
            jndiContext = SolaceAdapter.createContext(sp.isUseSSL(), sp.getAddresses(), sp.getUserName(), sp.getPassword(), sp.getMessageVPN(), sp);
            final String factory = sp.getConnectionFactory();
            connectionFactory = SolaceAdapter.createConnectionFactory(jndiContext, factory);
        }

        // Each call returns a new connection from the shared factory.
        return connectionFactory.createConnection();
    }

    /**
     *{@inheritDoc}
     */
    @Override
    protected Context getJndiContext() {
        return jndiContext;
    }
}

/*
 * Opens the request-side JMS connection to a TIBCO EMS server for the remote listener, building
 * the factory through TibemsListener.createConnectionFactory so TLS settings come from the same
 * SSL policy path. Unlike TibemsListener, it always passes credentials, and it reports that
 * retries are supported.
 */
package com.ralreza.server.listener.tibems;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.listener.jms.JmsRemoteListener;
import com.ralreza.server.listener.jms.JmsProxyException;
import com.tibco.tibjms.TibjmsConnectionFactory;

import javax.jms.Connection;
import javax.jms.JMSException;

public class TibemsRemoteListener extends JmsRemoteListener {
    public TibemsRemoteListener(TibemsRemotePolicy policy) {
        super(policy);
    }

    @Override
    protected Connection createConnection() throws JMSException, JmsProxyException {
        final TibemsRemotePolicy policy = (TibemsRemotePolicy) getNetworkPolicy();
        try {
            TibjmsConnectionFactory connectionFactory = TibemsListener.createConnectionFactory(policy.isUseSSL(), policy.getSSLPolicy(), policy.getServerUrl());
            return connectionFactory.createConnection(
                    GlobalVariables.resolveVariables(policy.getReqUserName()),
                    GlobalVariables.resolvePassword(policy.getReqPassword()));
        } catch (JMSException e) {
            // A JMSException is rethrown as is; any other failure, such as an SSL property error
            // from the factory builder, is wrapped in TibemsException.
            throw e;
        } catch (Exception e) {
            throw new TibemsException(e);
        }
    }

    @Override
    protected boolean supportsRetry() {
        return true;
    }
}

package com.ralreza.server.listener.tibems;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.jms.JmsProxyListener;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.tibco.tibjms.TibjmsConnectionFactory;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.commons.lang3.StringUtils;

/**
 * A JMS listener proxy implementation specific to Tibco EMS
 */
public class TibemsListener extends JmsProxyListener {
    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    public TibemsListener(TibemsListenerPolicy policy) {
        super(policy);
    }

    /**
     * Creates a connection factory for the configured server URL and returns a connection from that factory.
     * @return the connection
     * @throws JMSException if the connection could not be created
     * @throws TibemsException if any other error is encountered while creating the factory or connection
     */
    @Override
    protected Connection createConnection() throws JMSException, TibemsException {
        // A JMSException passes through unchanged. Any other failure is wrapped in a
        // TibemsException.
        try {
            TibemsListenerPolicy policy = (TibemsListenerPolicy) getNetworkPolicy();

            TibjmsConnectionFactory connectionFactory = createConnectionFactory(policy.isUseSSL(), policy.getSSLPolicy(), policy.getServerUrl());
            final String userName = policy.getUserName();
            final String password = policy.getPassword();
            // If either the user name or the password is empty, the connection is made without
            // credentials, so a user name is never sent on its own.
            if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password)) {
                return connectionFactory.createConnection();
            }
            return connectionFactory.createConnection(userName, GlobalVariables.resolvePassword(password));
        } catch (JMSException e) {
            throw e;
        } catch (Exception e) {
            throw new TibemsException(e);
        }
    }

    /**
     * Shared with TibemsRemoteListener. Variables in the URL are resolved first. With TLS, the
     * named SSL initiation policy supplies the SSL properties, and the second constructor argument
     * is passed as null.
     */
    static TibjmsConnectionFactory createConnectionFactory(boolean isTls, String sslPolicyName, String url) throws TibemsException {
        url = GlobalVariables.resolveVariables(url);
        TibjmsConnectionFactory cf;
        if (isTls) {
            Hashtable<String, Object> sslProps = TibemsSslProperties.createSslProperties(SecurityPolicyManager.getInstance().getSslInitiationPolicy(sslPolicyName));
            cf = new TibjmsConnectionFactory(url, null, sslProps);
        } else {
            cf = new TibjmsConnectionFactory(url);
        }
        return cf;
    }


    /**
     * Starts the listener by starting the connection to the remote backend.
     * @throws ListenerException if the connection to the remote backend could not be created
     */
    @Override
    public void startListener() throws ListenerException {
        // The license check runs before the FIPS check. An unlicensed install reports the license
        // error even in FIPS mode, and neither case reaches the base start.
        if (!LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.TIBCO_EMS)) {
            throw new TibemsException(ResourceBundleWrapper.LOGGING.getString("TEMS_FEATURE_NOT_LICENSED"));
        }else if (FipsManager.getInstance().isFipsMode()) {
            throw new TibemsException(ResourceBundleWrapper.LOGGING.getString("TEMS_FIPS_RESTRICTED"));
        }
        super.startListener();
    }

    /**
     * Stops the listener by tearing down the connection to the remote backend.
     * @throws ListenerException if the connection to the remote backend experiences errors during teardown
     */
    @Override
    public void stopListener() throws ListenerException {
        try {
            // Stop failures are logged here and then rethrown as the same exception.
            super.stopListener();
        } catch (ListenerException e) {
            LOGGER.severe("TEMS_PROXY_STOP", e);
            throw e;
        }
    }

    @Override
    protected boolean shouldCopyProperties() {
        return true;
    }

}

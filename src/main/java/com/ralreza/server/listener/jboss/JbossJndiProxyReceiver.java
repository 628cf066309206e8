/*
 * A JMS proxy listener for JBoss that opens its connections through a JNDI context. The context is
 * built lazily from the listener policy's host and port and kept for reuse, while the credentials
 * are resolved from the policy on every connection.
 */
package com.ralreza.server.listener.jboss;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.listener.jms.JmsProxyException;
import com.ralreza.server.listener.jms.JmsProxyListener;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

import javax.jms.Connection;
import javax.naming.Context;

public class JbossJndiProxyReceiver
    extends JmsProxyListener
{
    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
    /**
     * Null until the first createConnection builds it; getJndiContext returns it as it stands,
     * null included.
     */
    private Context context;

    public JbossJndiProxyReceiver(JbossListenerPolicy ls)
    {
        super(ls);
    }

    /**
     * Create a basic connection to the server.
     *
     * @throws JmsProxyException
     */
    @Override
    protected final Connection createConnection()
        throws JmsProxyException
    {
        final JbossListenerPolicy policy = (JbossListenerPolicy) getNetworkPolicy();

        // Built only once; if creation fails the field stays null, so the next call tries again.
        if (context == null) {
            String url = "jnp://"+policy.getNormalizedHost()+":"+policy.getPort();

            try {
                context = JbossConnectionUtils.createInitialContext(url);
            } catch (Exception ex) {
                LOG.warning("JBOSS_PROXY_RECEIVER_FAILED_TO_CREATE_CONTEXT", url, ex);
                throw new JmsProxyException(ResourceBundleWrapper.LOGGING.getString("JBOSS_PROXY_RECEIVER_FAILED_TO_CREATE_CONTEXT", url), ex);
            }
        }

        // The user name goes through variable resolution and the password through resolvePassword
        // before they are passed on.
        return JbossConnectionUtils.createConnection(context,
                policy.isUseSSL(), policy.getSSLPolicy(),
                GlobalVariables.resolveVariables(policy.getUserName()),
                GlobalVariables.resolvePassword(policy.getPassword()));
    }

    @Override
    protected Context getJndiContext()
    {
        return context;
    }

}

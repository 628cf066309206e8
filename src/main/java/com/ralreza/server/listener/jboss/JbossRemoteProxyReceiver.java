/*
 * A remote JMS listener for JBoss that opens its connections through a JNDI context built on first
 * use from the policy's host and port and then kept. Each connection uses the policy's request
 * user name and password, resolved anew every time.
 */
package com.ralreza.server.listener.jboss;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.listener.jms.JmsProxyException;
import com.ralreza.server.listener.jms.JmsRemoteListener;
import com.ralreza.util.resources.ResourceBundleWrapper;

import javax.jms.Connection;
import javax.naming.Context;

public class JbossRemoteProxyReceiver extends JmsRemoteListener
{
    /**
     * Null until the first createConnection builds it; getInitialContext returns it as it stands,
     * null included.
     */
    private Context context;

    public JbossRemoteProxyReceiver(JbossRemotePolicy ls)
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
        final JbossRemotePolicy policy = (JbossRemotePolicy) getNetworkPolicy();

        // Built only once; a failed attempt leaves it null, so the next call retries.
        if (context == null) {
            String url = "jnp://"+policy.getNormalizedHost()+":"+policy.getPort();

            try {
                context = JbossConnectionUtils.createInitialContext(url);
            } catch (Exception ex) {
                logger.warning("JBOSS_PROXY_RECEIVER_FAILED_TO_CREATE_CONTEXT", ex);
                throw new JmsProxyException(ResourceBundleWrapper.LOGGING.getString("JBOSS_PROXY_RECEIVER_FAILED_TO_CREATE_CONTEXT", url), ex);
            }
        }

        // The request-side credentials are passed through variable and password resolution before
        // use.
        return JbossConnectionUtils.createConnection(context,
                policy.isUseSSL(), policy.getSSLPolicy(),
                GlobalVariables.resolveVariables(policy.getReqUserName()),
                GlobalVariables.resolvePassword(policy.getReqPassword()));
    }

    @Override
    protected Context getInitialContext()
    {
        return context;
    }
}

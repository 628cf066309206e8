/*
 * Static helpers for reaching a JBoss JMS server. createInitialContext builds a JNDI
 * InitialContext for a jnp provider URL with fixed connect and read timeouts. createConnection
 * looks up a plain or secure connection factory in such a context and opens a JMS Connection, with
 * or without credentials. The receivers in this package build the context with the first method
 * once and pass it to the second.
 */
package com.ralreza.server.listener.jboss;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.listener.jms.JmsProxyException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.SslUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jboss.jms.client.JBossConnectionFactory;
import org.jboss.jms.client.delegate.ClientConnectionFactoryDelegate;

public final class JbossConnectionUtils
{

    /**
     * Maximum duration (in seconds) to wait for a connection before throwing an exception
     */
    public static final int CONNECT_TIMEOUT_SECONDS = 10;

    /**
     * Maximum duration (in seconds) to wait for a read after the socket has been successfully
     * connected. This value is always longer than {@link #CONNECT_TIMEOUT_SECONDS}
     */
    public static final long SO_TIMEOUT_SECONDS = TimeUnit.MINUTES.toSeconds(10);

    protected static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
    public final static String INITIAL_CONTEXT_FACTORY = "org.jnp.interfaces.NamingContextFactory";

    public final static String URL_PKG_PREFIXES = "org.jboss.naming:org.jnp.interfaces";

    /**
     * Creates a JNDI initial context for the given provider URL.
     * @param url
     * @return
     * @throws NamingException
     */
    public final static InitialContext createInitialContext(final String url)
            throws NamingException
    {
        final Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, INITIAL_CONTEXT_FACTORY );
        // Variables in the URL are resolved before it becomes the provider URL.
        String jndiURL = GlobalVariables.resolveVariables(url);
        env.put(Context.PROVIDER_URL, jndiURL);
        env.put("java.naming.factory.url.pkgs", URL_PKG_PREFIXES);
        // The jnp timeouts are given in milliseconds, so 10 seconds becomes "10000" here and the
        // 10-minute read timeout on the next line becomes "600000".
        env.put("jnp.timeout", Long.toString(TimeUnit.SECONDS.toMillis(CONNECT_TIMEOUT_SECONDS)));
        env.put("jnp.sotimeout", Long.toString(TimeUnit.SECONDS.toMillis(SO_TIMEOUT_SECONDS)));

        return new InitialContext(env);
    }

    private JbossConnectionUtils()
    {
    }

    static Connection createConnection(Context ctx, boolean isSSL, String sslPolicy, String userName, String passwd)
            throws JmsProxyException
    {
        try {
            // The JNDI name depends only on isSSL: "/SecureConnectionFactory" when true,
            // "/ConnectionFactory" otherwise.
            ConnectionFactory factory = (ConnectionFactory) ctx.lookup(isSSL ? "/SecureConnectionFactory" : "/ConnectionFactory");

            if (isSSL) {
                // for this to work, the factory must be instanceof JBossConnectionFactory
                JBossConnectionFactory jBossConnectionFactory = (JBossConnectionFactory) factory;

                ClientConnectionFactoryDelegate delegate =
                        (ClientConnectionFactoryDelegate) jBossConnectionFactory.getDelegate();
                // The socket factory for sslPolicy is installed on the factory's client delegate
                // before any connection is created, so the new connection is opened through it.
                delegate.setSocketFactory(SslUtils.getClientSocketFactory(sslPolicy));
            }

            // If either the user name or the password is empty, both are ignored and an
            // unauthenticated connection is requested.
            if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(passwd)) {
                return factory.createConnection();
            }
            return factory.createConnection(userName, passwd);
        } catch (final Exception ex) {
            LOG.warning("JBOSS_PROXY_RECEIVED_FAILED_TO_FIND_FACTORY", ex);
            throw new JmsProxyException(ResourceBundleWrapper.LOGGING.getString("JBOSS_PROXY_RECEIVED_FAILED_TO_FIND_FACTORY"), ex);
        }
    }

}

/*
 * Static helpers for reaching a Solace router over JNDI. createContext builds an InitialContext
 * from the router addresses and the login. createConnectionFactory then looks up a JMS
 * ConnectionFactory in that context, so it needs a context made by createContext. Both methods
 * turn naming failures into JmsProxyException and put the failing addresses or factory name in
 * front of the message. The class cannot be instantiated.
 */
package com.ralreza.server.listener.solace;

import com.ralreza.server.listener.jms.JmsConnectionPolicy;
import com.ralreza.server.listener.jms.JmsProxyException;
import com.solacesystems.jms.SupportedProperty;

import java.util.Hashtable;

import javax.jms.ConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Connects the Solace listener and remote to a message router through the Solace JNDI provider.
 */
public final class SolaceAdapter
{
    /**
     * The transports of a Solace message router: SMF, and SMF over TLS.
     */
    public enum Protocol
    {
        SMF,
        SMFS
    }

    private static final String CONTEXT_FACTORY = "com.solacesystems.jndi.SolJNDIInitialContextFactory";

    private SolaceAdapter()
    {
    }

    /**
     * Opens a JNDI context on the router.
     * @param useSSL whether TLS is used
     * @param addresses the router addresses, "host:port" entries separated by commas
     * @param userName the client user name
     * @param password the client password
     * @param messageVPN the message VPN to join
     * @param policy the policy the context is made for
     * @return the context
     * @throws JmsProxyException if the context cannot be made
     */
    public static Context createContext(boolean useSSL, String addresses, String userName, String password,
                                        String messageVPN, JmsConnectionPolicy policy) throws JmsProxyException
    {
        String scheme = (useSSL ? Protocol.SMFS : Protocol.SMF).name().toLowerCase() + "://";
        StringBuilder url = new StringBuilder();
        for (String address : addresses.split(","))
        {
            if (url.length() > 0)
            {
                url.append(',');
            }
            url.append(scheme).append(address.trim());
        }
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY);
        env.put(Context.PROVIDER_URL, url.toString());
        env.put(Context.SECURITY_PRINCIPAL, userName);
        // Hashtable rejects null values, so a null password is left out rather than put. userName
        // and messageVPN get no such check and must not be null.
        if (password != null)
        {
            env.put(Context.SECURITY_CREDENTIALS, password);
        }
        env.put(SupportedProperty.SOLACE_JMS_VPN, messageVPN);
        try
        {
            return new InitialContext(env);
        }
        catch (NamingException e)
        {
            // The message names the policy's addresses, not the URL built above.
            throw new JmsProxyException(policy.getAddresses() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Looks up a connection factory in the router's JNDI store.
     * @param context the context made by createContext
     * @param factoryName the JNDI name of the factory
     * @return the factory
     * @throws JmsProxyException if it cannot be found
     */
    public static ConnectionFactory createConnectionFactory(Context context, String factoryName)
        throws JmsProxyException
    {
        try
        {
            // A bound object that is not a ConnectionFactory raises ClassCastException, which is
            // reported the same way as a failed lookup.
            return (ConnectionFactory) context.lookup(factoryName);
        }
        catch (NamingException | ClassCastException e)
        {
            throw new JmsProxyException(factoryName + ": " + e.getMessage(), e);
        }
    }
}

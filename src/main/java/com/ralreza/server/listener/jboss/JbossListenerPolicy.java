/*
 * Listener policy that fills in what its JMS base class leaves open: the "jnp" protocol string,
 * Protocol.JBOSS, its own default name prefix and port 1099 for a new policy. Each call to getPeer
 * builds a new JbossJndiProxyReceiver on a new clone. The clone override narrows the base class's
 * copy to this type, so the receiver is handed a JbossListenerPolicy.
 */
package com.ralreza.server.listener.jboss;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.jms.AbstractJmsListenerPolicy;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Listener policy that receives messages from a JBoss Messaging destination found through the
 * server's JNDI naming service (jnp://host:port).
 */
@ObjectType(displayKey = "JBOSS_LISTENER_POLICY_TYPE")
@XmlRootElement(name = "jbossListenerPolicy")
@XmlType(name = "")
public class JbossListenerPolicy extends AbstractJmsListenerPolicy
{
    public static final String DEFAULT_NAME_PREFIX = "JbossListenerPolicy";

    /**
     * The port of a new policy.
     */
    public static final int DEFAULT_PORT = 1099;


    public JbossListenerPolicy()
    {
        super();
        try
        {
            // setPort declares the checked ValidationException, so the constructor has to catch it
            // even for this constant.
            setPort(DEFAULT_PORT);
        }
        catch (ValidationException e)
        {
            // the default port is valid
        }
    }


    @Override
    public String getListenerProtocolString()
    {
        return "jnp";
    }

    @Override
    public Protocol getNetworkProtocol()
    {
        return Protocol.JBOSS;
    }

    @Override
    public String getDefaultNamePrefix()
    {
        return DEFAULT_NAME_PREFIX;
    }

    @Override
    public ListenerPeer getPeer()
    {
        // The peer runs on a copy, so later edits of this policy do not reach it.
        return new JbossJndiProxyReceiver(clone());
    }

    @Override
    public JbossListenerPolicy clone()
    {
        // The covariant return type lets getPeer pass the copy on without a cast at the call site.
        return (JbossListenerPolicy) super.clone();
    }
}

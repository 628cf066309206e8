/*
 * Remote policy that fills in what its JMS base class leaves open: the "jnp" protocol string,
 * Protocol.JBOSS, its own default name prefix and port 1099 for a new policy. Each call to getPeer
 * builds a new JbossRemoteProxyReceiver on a new clone. The clone override narrows the base
 * class's copy to this type, so the peer is handed a JbossRemotePolicy.
 */
package com.ralreza.server.listener.jboss;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.jms.AbstractJmsRemotePolicy;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Remote policy that sends messages to a JBoss Messaging destination found through the
 * server's JNDI naming service (jnp://host:port).
 */
@ObjectType(displayKey = "JBOSS_REMOTE_TYPE")
@XmlRootElement(name = "jbossRemotePolicy")
@XmlType(name = "")
public class JbossRemotePolicy extends AbstractJmsRemotePolicy
{
    public static final String DEFAULT_NAME_PREFIX = "JbossRemotePolicy";

    /**
     * The port of a new policy.
     */
    public static final int DEFAULT_PORT = 1099;


    public JbossRemotePolicy()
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
    public String getRemoteProtocolString()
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
        return new JbossRemoteProxyReceiver(clone());
    }

    @Override
    public JbossRemotePolicy clone()
    {
        // The covariant return type lets getPeer pass the copy on without a cast at the call site.
        return (JbossRemotePolicy) super.clone();
    }
}

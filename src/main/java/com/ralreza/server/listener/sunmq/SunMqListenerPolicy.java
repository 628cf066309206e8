/*
 * Configures receiving from an Open MQ broker on top of the JMS listener base class, adding only
 * whether the port is the broker's service port. The constructor sets port 7676 and swallows the
 * checked ValidationException. getPeer gives SunMqListenerPeer a clone.
 */
package com.ralreza.server.listener.sunmq;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.jms.AbstractJmsListenerPolicy;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Listener policy that receives messages from an Open MQ broker queue or topic.
 */
@ObjectType(displayKey = "SUN_MQ_LISTENER_POLICY_TYPE")
@XmlRootElement(name = "sunMqListenerPolicy")
@XmlType(name = "")
public class SunMqListenerPolicy extends AbstractJmsListenerPolicy
{
    public static final String DEFAULT_NAME_PREFIX = "SunMqListenerPolicy";

    /**
     * The port of a new policy.
     */
    public static final int DEFAULT_PORT = 7676;

    /**
     * Whether the port is the broker's service port (direct) rather than its port mapper.
     */
    private boolean _directPort;

    public SunMqListenerPolicy()
    {
        super();
        try
        {
            setPort(DEFAULT_PORT);
        }
        catch (ValidationException e)
        {
            // the default port is valid
        }
    }

    /**
     * False by default, so a new policy treats its port as the port mapper's.
     */
    @ApiModelProperty
    @XmlElement
    public boolean isDirectPort()
    {
        return _directPort;
    }

    public void setDirectPort(boolean directPort)
    {
        _directPort = directPort;
    }

    @Override
    public String getListenerProtocolString()
    {
        // The protocol string is "sunjmq".
        return "sunjmq";
    }

    @Override
    public Protocol getNetworkProtocol()
    {
        return Protocol.SUN_MQ;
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
        return new SunMqListenerPeer(clone());
    }

    @Override
    public SunMqListenerPolicy clone()
    {
        return (SunMqListenerPolicy) super.clone();
    }
}

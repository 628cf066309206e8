/*
 * Describes an outbound JMS remote for an Open MQ broker. It inherits the connection and
 * destination settings of AbstractJmsRemotePolicy, adds whether the port is a direct service port,
 * and reports the protocol string "sunjmq". getPeer builds a SunMqRemoteSender from a clone, so
 * the sender works from the settings as they stood at that call.
 */
package com.ralreza.server.listener.sunmq;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.jms.AbstractJmsRemotePolicy;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Remote policy that sends messages to an Open MQ broker queue or topic.
 */
@ObjectType(displayKey = "SUN_MQ_REMOTE_TYPE")
@XmlRootElement(name = "sunMqRemotePolicy")
@XmlType(name = "")
public class SunMqRemotePolicy extends AbstractJmsRemotePolicy
{
    public static final String DEFAULT_NAME_PREFIX = "SunMqRemotePolicy";

    /**
     * The port of a new policy.
     */
    public static final int DEFAULT_PORT = 7676;

    /**
     * Whether the port is the broker's service port (direct) rather than its port mapper.
     */
    private boolean _directPort;

    public SunMqRemotePolicy()
    {
        super();
        // setPort declares ValidationException, so the call has to be caught even though
        // DEFAULT_PORT is a constant; a failure would be swallowed without logging.
        try
        {
            setPort(DEFAULT_PORT);
        }
        catch (ValidationException e)
        {
            // the default port is valid
        }
    }

    @ApiModelProperty
    @XmlElement
    public boolean isDirectPort()
    {
        return _directPort;
    }

    public void setDirectPort(boolean directPort)
    {
        // No check is made: both values are accepted, and the field stays false until set.
        _directPort = directPort;
    }

    @Override
    public String getRemoteProtocolString()
    {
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
        return new SunMqRemoteSender(clone());
    }

    @Override
    public SunMqRemotePolicy clone()
    {
        // Narrows the inherited clone to this type so getPeer can hand it to SunMqRemoteSender;
        // the copy is only as deep as the superclass clone makes it.
        return (SunMqRemotePolicy) super.clone();
    }
}

/*
 * JMS listener policy for an ActiveMQ broker. It keeps a broker URL, which ActiveMqUtils validates
 * on every set, and reports that URL as its address list. It identifies itself with the "amq"
 * protocol string and Protocol.ACTIVE_MQ. The communication manager runs it through getPeer, which
 * wraps a clone of the policy in an ActiveMqListenerConnector. A new policy starts with port
 * 61616.
 */
package com.ralreza.server.listener.amq;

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
 * Listener policy that receives messages from an ActiveMQ broker queue or topic.
 */
@ObjectType(displayKey = "ACTIVE_MQ_LISTENER_POLICY_TYPE")
@XmlRootElement(name = "activeMqListenerPolicy")
@XmlType(name = "")
public class ActiveMqListenerPolicy extends AbstractJmsListenerPolicy
{
    public static final String DEFAULT_NAME_PREFIX = "ActiveMqListenerPolicy";

    /**
     * The port of a new policy.
     */
    public static final int DEFAULT_PORT = 61616;

    /**
     * The URL of the broker, e.g. "tcp://host:61616" or a failover URL.
     */
    private String _serverUrl = ActiveMqUtils.DEFAULT_BROKER_URL;

    public ActiveMqListenerPolicy()
    {
        super();
        try
        {
            // setPort is declared to throw ValidationException, so even this constant needs a
            // catch.
            setPort(DEFAULT_PORT);
        }
        catch (ValidationException e)
        {
            // the default port is valid
        }
    }

    @ApiModelProperty
    @XmlElement
    public String getServerUrl()
    {
        return _serverUrl;
    }

    public void setServerUrl(String serverUrl) throws ValidationException
    {
        // Validation runs before the assignment, so a rejected URL leaves the previous URL in
        // place.
        ActiveMqUtils.validateServerUrl(serverUrl);
        _serverUrl = serverUrl;
    }

    /**
     * The broker addresses are those of the server URL, e.g. "tcp://h1:61616,tcp://h2:61616".
     */
    @Override
    public String getAddresses()
    {
        // The URL is returned unchanged, so a failover URL with several brokers reaches callers as
        // a single string.
        return _serverUrl;
    }

    @Override
    public String getListenerProtocolString()
    {
        return "amq";
    }

    @Override
    public Protocol getNetworkProtocol()
    {
        return Protocol.ACTIVE_MQ;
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
        return new ActiveMqListenerConnector(clone());
    }

    @Override
    public ActiveMqListenerPolicy clone()
    {
        // Narrows the return type so getPeer and other callers get an ActiveMqRemotePolicy-free,
        // typed ActiveMqListenerPolicy copy without a cast.
        return (ActiveMqListenerPolicy) super.clone();
    }
}

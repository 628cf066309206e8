/*
 * Configures sending to a Solace router through the JMS remote base class. It adds the router
 * addresses, the message VPN and the JNDI name of the connection factory, which the base class
 * reads through getConnectionFactory. getPeer gives SolaceRemoteSender a clone, and
 * getServerPolicyInfo reports the addresses as the endpoint's domain.
 */
package com.ralreza.server.listener.solace;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.jms.AbstractJmsRemotePolicy;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Remote policy that sends messages to a Solace message router, reached through the router's
 * JNDI store with a message VPN and a connection factory name.
 */
@ObjectType(displayKey = "SOLACE_REMOTE_TYPE")
@XmlRootElement(name = "solaceRemotePolicy")
@XmlType(name = "")
public class SolaceRemotePolicy extends AbstractJmsRemotePolicy
{
    public static final String DEFAULT_NAME_PREFIX = "SolaceRemotePolicy";

    /**
     * The router addresses, "host[:port]" entries separated by commas.
     */
    private String _addresses;

    /**
     * The message VPN joined on the router.
     */
    private String _messageVPN = "vpn";

    /**
     * The JNDI name of the connection factory of the requests.
     */
    private String _reqConnectionFactory = "cf/default";

    /**
     * Null until set; unlike the VPN and the factory name, the addresses have no default.
     */
    @ApiModelProperty
    @XmlElement
    @Override
    public String getAddresses()
    {
        return _addresses;
    }

    public final void setAddresses(final String addresses)
    {
        _addresses = addresses;
    }

    @ApiModelProperty
    @XmlElement
    public String getMessageVPN()
    {
        return _messageVPN;
    }

    public void setMessageVPN(final String messageVPN)
    {
        _messageVPN = messageVPN;
    }

    /**
     * Serialized under the element name "connectionFactory", not under the property name.
     */
    @ApiModelProperty
    @XmlElement(name = "connectionFactory")
    public String getReqConnectionFactory()
    {
        return _reqConnectionFactory;
    }

    public void setReqConnectionFactory(final String reqConnectionFactory)
    {
        _reqConnectionFactory = reqConnectionFactory;
    }

    /**
     * The connection factory seen through JmsConnectionPolicy is the request factory.
     */
    @Override
    public String getConnectionFactory()
    {
        return getReqConnectionFactory();
    }

    @Override
    public String getRemoteProtocolString()
    {
        // Returns "SMF" in upper case, taken from the enum name, even when TLS is used.
        return SolaceAdapter.Protocol.SMF.name();
    }

    @Override
    public Protocol getNetworkProtocol()
    {
        return Protocol.SOLACE;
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
        return new SolaceRemoteSender(clone());
    }

    @Override
    public ListenerEndpoint getServerPolicyInfo()
    {
        final ListenerEndpoint result = super.getServerPolicyInfo();
        // The domain is the whole addresses string, which can be null or a comma-separated list of
        // several routers.
        result.setDomain(getAddresses());
        return result;
    }

    @Override
    public SolaceRemotePolicy clone()
    {
        return (SolaceRemotePolicy) super.clone();
    }
}

/*
 * Describes an outbound JMS remote for a TIBCO EMS server, mirroring the listener policy of the
 * same package. It adds a server URL to the inherited JMS settings and reports it through
 * getAddresses as the broker list. The port set in the constructor and the port inside the default
 * URL match at 7222, but they are stored apart and change independently. getPeer runs a
 * TibemsRemoteListener on a clone.
 */
package com.ralreza.server.listener.tibems;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.jms.AbstractJmsRemotePolicy;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Remote policy that sends messages to a TIBCO EMS server queue or topic.
 */
@ObjectType(displayKey = "TIBEMS_REMOTE_TYPE")
@XmlRootElement(name = "tibemsRemotePolicy")
@XmlType(name = "")
public class TibemsRemotePolicy extends AbstractJmsRemotePolicy
{
    public static final String DEFAULT_NAME_PREFIX = "TibemsRemotePolicy";

    /**
     * The port of a new policy.
     */
    public static final int DEFAULT_PORT = 7222;

    /**
     * The URL of the EMS server, e.g. "tcp://host:7222" or "ssl://host:7243".
     */
    private String _serverUrl = "tcp://localhost:7222";

    public TibemsRemotePolicy()
    {
        super();
        try
        {
            // setPort declares ValidationException, so the constant default must still be caught;
            // a failure would be ignored.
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
        // Only a value that passes the check is stored; a rejected one leaves the old URL and is
        // quoted in the JMS_UTIL_HOST message.
        if (StringUtils.isEmpty(serverUrl))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_HOST", new Object[] {serverUrl}));
        }
        _serverUrl = serverUrl;
    }

    /**
     * The broker addresses are those of the server URL, e.g. "tcp://h1:61616,tcp://h2:61616".
     */
    @Override
    public String getAddresses()
    {
        // Returns the stored URL as is, so the address list is exactly the text given to
        // setServerUrl.
        return _serverUrl;
    }

    @Override
    public String getRemoteProtocolString()
    {
        return "tibems";
    }

    @Override
    public Protocol getNetworkProtocol()
    {
        return Protocol.TIBEMS;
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
        return new TibemsRemoteListener(clone());
    }

    @Override
    public TibemsRemotePolicy clone()
    {
        // Narrows the inherited clone for TibemsRemoteListener; the copy is as deep as the
        // superclass clone makes it.
        return (TibemsRemotePolicy) super.clone();
    }
}

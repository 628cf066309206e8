/*
 * Holds the settings of an AMQP 1.0 listener as a bean whose annotated getters JAXB and Swagger
 * expose. doValidate layers the TLS check on top of the inherited TCP listener rules. getPeer
 * hands a cloned copy to the proxy receiver that does the listening. Defaults give a plain
 * connection on the AMQP port, PLAIN SASL, the "Unrestricted" ACL and every message body type.
 */
package com.ralreza.server.listener.amqp10;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractTcpListenerPolicy;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.jms.JmsMessageType;
import com.ralreza.server.listener.jms.JmsMessageTypeFormatter;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Listener policy that accepts AMQP 1.0 connections: the address and port, TLS, the SASL
 * mechanism clients authenticate with, the IP ACL, the idle timeout offered and the message
 * bodies accepted.
 */
@ObjectType(displayKey = "AMQP10_LISTENER_POLICY_TYPE")
@XmlRootElement(name = "amqp10ListenerPolicy")
@XmlType(name = "")
public class Amqp10ListenerPolicy extends AbstractTcpListenerPolicy
{
    public static final String DEFAULT_NAME_PREFIX = "Amqp10ListenerPolicy";

    /**
     * Picks the AMQPS scheme in getListenerProtocolString, and makes validation check
     * _listenerSslPolicyName.
     */
    private boolean _listenerSslEnabled;
    /**
     * Read only by validation, and only meaningful while TLS is enabled.
     */
    private String _listenerSslPolicyName = "";
    private SaslMechanism _saslMechanism = SaslMechanism.PLAIN;

    /**
     * The IP ACL policy clients must pass.
     */
    private String _ipAclPolicy = "Unrestricted";

    /**
     * Whether the idle timeout of the policy replaces that of the engine.
     */
    private boolean _overrideIdleTimeout;

    /**
     * The key of the entry that holds the body of a map message.
     */
    private String _requestMapKey = "";

    /**
     * The mask of the message bodies accepted.
     */
    private int _allowedMessageTypes = JmsMessageType.ALL.getId();

    /**
     * Whether the frames of the connections are logged.
     */
    private boolean _verboseLogging;

    public Amqp10ListenerPolicy()
    {
        super();
        try
        {
            // The inherited setter declares ValidationException, so even the constant port must be
            // set inside a try.
            setListenerPort(Amqp10Constants.AMQP_PORT);
        }
        catch (ValidationException e)
        {
            // the default port is valid
        }
    }

    @ApiModelProperty
    @XmlElement
    public boolean isListenerSslEnabled()
    {
        return _listenerSslEnabled;
    }

    public void setListenerSslEnabled(boolean listenerSslEnabled)
    {
        _listenerSslEnabled = listenerSslEnabled;
    }

    @ApiModelProperty
    @XmlElement
    public String getListenerSslPolicyName()
    {
        return _listenerSslPolicyName;
    }

    public void setListenerSslPolicyName(String listenerSslPolicyName)
    {
        _listenerSslPolicyName = listenerSslPolicyName;
    }

    @ApiModelProperty
    @XmlElement
    public SaslMechanism getSaslMechanism()
    {
        return _saslMechanism;
    }

    public void setSaslMechanism(SaslMechanism saslMechanism)
    {
        // A null from JAXB or the API falls back to PLAIN, so the field is never null.
        _saslMechanism = (saslMechanism == null) ? SaslMechanism.PLAIN : saslMechanism;
    }

    @ApiModelProperty
    @XmlElement
    public String getIpAclPolicy()
    {
        return _ipAclPolicy;
    }

    public void setIpAclPolicy(String ipAclPolicy)
    {
        _ipAclPolicy = ipAclPolicy;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isOverrideIdleTimeout()
    {
        return _overrideIdleTimeout;
    }

    public void setOverrideIdleTimeout(boolean overrideIdleTimeout)
    {
        _overrideIdleTimeout = overrideIdleTimeout;
    }

    @ApiModelProperty
    @XmlElement
    public String getRequestMapKey()
    {
        return _requestMapKey;
    }

    public void setRequestMapKey(String requestMapKey)
    {
        _requestMapKey = requestMapKey;
    }

    @ApiModelProperty
    @XmlElement
    public int getAllowedMessageTypes()
    {
        return _allowedMessageTypes;
    }

    public void setAllowedMessageTypes(int allowedMessageTypes)
    {
        // Stored as given; no bits are checked against JmsMessageType here.
        _allowedMessageTypes = allowedMessageTypes;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isVerboseLogging()
    {
        return _verboseLogging;
    }

    public void setVerboseLogging(boolean verboseLogging)
    {
        _verboseLogging = verboseLogging;
    }

    /**
     * Adds to the TCP checks: TLS needs an SSL termination policy.
     */
    @Override
    public void doValidate(String errorHeader) throws MultiFieldValidationException
    {
        // The inherited TCP checks run first; if they throw, the TLS check is never reached.
        super.doValidate(errorHeader);
        JmsMessageTypeFormatter.validateSsl(_listenerSslEnabled, _listenerSslPolicyName);
    }

    @Override
    public String getListenerProtocolString()
    {
        // The scheme depends on the TLS flag alone, not on whether an SSL policy is named.
        return _listenerSslEnabled ? Amqp10Constants.AMQPS_SCHEME : Amqp10Constants.AMQP_SCHEME;
    }

    @Override
    public boolean canPairWithRemote(String nameOfRemote)
    {
        // Any remote policy may be paired, whatever its name.
        return true;
    }

    @Override
    public Protocol getNetworkProtocol()
    {
        return Protocol.AMQP10;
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
        return new Amqp10ProxyReceiver(clone());
    }

    @Override
    public Amqp10ListenerPolicy clone()
    {
        // Narrows the inherited clone to this type. This class's own fields are primitives,
        // strings and an enum, so the copy and the original share nothing mutable from this class.
        return (Amqp10ListenerPolicy) super.clone();
    }
}

/*
 * Holds the settings for sending messages to an AMQP 1.0 peer, with each getter annotated for the
 * XML and Swagger forms and each setter storing or normalizing one value. Setters turn null enums
 * into fixed defaults and negative timeouts into zero, so the getters never return a null enum or
 * a negative timeout. doValidate runs the inherited checks and then the TLS check. getPeer hands a
 * clone to a new Amqp10RemoteListener, and the clone method narrows the type so that call needs no
 * cast.
 */
package com.ralreza.server.listener.amqp10;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractTcpRemotePolicy;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.jms.JmsMessageType;
import com.ralreza.server.listener.jms.JmsMessageTypeFormatter;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Remote policy that sends messages to an AMQP 1.0 peer: TLS, the SASL mechanism and where its
 * credentials come from, the idle and transfer timeouts and the reply bodies accepted.
 */
@ObjectType(displayKey = "AMQP10_REMOTE_TYPE")
@XmlRootElement(name = "amqp10RemotePolicy")
@XmlType(name = "")
public class Amqp10RemotePolicy extends AbstractTcpRemotePolicy
{
    /**
     * Returned by getDefaultNamePrefix.
     */
    public static final String DEFAULT_NAME_PREFIX = "Amqp10RemotePolicy";

    /**
     * Picks the scheme in getRemoteProtocolString, and doValidate checks it together with
     * _sslInitiationPolicy.
     */
    private boolean _remoteServerSslEnabled;
    private String _sslInitiationPolicy = "";
    /**
     * A new policy starts at PLAIN, but setSaslMechanism(null) stores NONE, not this default.
     */
    private SaslMechanism _saslMechanism = SaslMechanism.PLAIN;

    /**
     * Where the credentials of the SASL login come from: a user policy (STATIC), the user of the
     * request (DYNAMIC) or the request's basic credentials (PROPAGATE).
     */
    private CredentialSource _credentialSource = CredentialSource.STATIC;

    /**
     * The user policy whose credentials a STATIC login uses.
     */
    private String _userPolicy = "";

    /**
     * The two flags and the two millisecond values are set separately, so a timeout value is kept
     * even while its flag is false.
     */
    private boolean _useIdleTimeout;
    private int _idleTimeoutMillis;
    private boolean _useTransferTimeout;
    private int _transferTimeoutMillis;

    /**
     * The key of the entry that holds the body of a map reply.
     */
    private String _responseMapKey = "";

    /**
     * The mask of the reply bodies accepted.
     */
    private int _allowedMessageTypes = JmsMessageType.ALL.getId();

    /**
     * Whether the frames of the connections are logged.
     */
    private boolean _verboseLogging;

    /**
     * The port is set through the validating setter, whose ValidationException must be caught even
     * though nothing is done with it.
     */
    public Amqp10RemotePolicy()
    {
        super();
        try
        {
            setRemoteServerPort(Amqp10Constants.AMQP_PORT);
        }
        catch (ValidationException e)
        {
            // the default port is valid
        }
    }

    @ApiModelProperty
    @XmlElement
    public boolean isRemoteServerSslEnabled()
    {
        return _remoteServerSslEnabled;
    }

    public void setRemoteServerSslEnabled(boolean remoteServerSslEnabled)
    {
        _remoteServerSslEnabled = remoteServerSslEnabled;
    }

    @ApiModelProperty
    @XmlElement
    public String getSslInitiationPolicy()
    {
        return _sslInitiationPolicy;
    }

    public void setSslInitiationPolicy(String sslInitiationPolicy)
    {
        _sslInitiationPolicy = sslInitiationPolicy;
    }

    @ApiModelProperty
    @XmlElement
    public SaslMechanism getSaslMechanism()
    {
        return _saslMechanism;
    }

    public void setSaslMechanism(SaslMechanism saslMechanism)
    {
        // Null maps to NONE, so the getter never returns null.
        _saslMechanism = (saslMechanism == null) ? SaslMechanism.NONE : saslMechanism;
    }

    @ApiModelProperty
    @XmlElement
    public CredentialSource getCredentialSource()
    {
        return _credentialSource;
    }

    public void setCredentialSource(CredentialSource credentialSource)
    {
        // Null maps back to STATIC, the field's starting value.
        _credentialSource = (credentialSource == null) ? CredentialSource.STATIC : credentialSource;
    }

    @ApiModelProperty
    @XmlElement
    public String getUserPolicy()
    {
        return _userPolicy;
    }

    public void setUserPolicy(String userPolicy)
    {
        _userPolicy = userPolicy;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isUseIdleTimeout()
    {
        return _useIdleTimeout;
    }

    public void setUseIdleTimeout(boolean useIdleTimeout)
    {
        _useIdleTimeout = useIdleTimeout;
    }

    @ApiModelProperty
    @XmlElement
    public int getIdleTimeoutMillis()
    {
        return _idleTimeoutMillis;
    }

    public void setIdleTimeoutMillis(int idleTimeoutMillis)
    {
        // Negative values are clamped, e.g. -1000 is stored as 0; 0 and positive values are kept.
        _idleTimeoutMillis = Math.max(0, idleTimeoutMillis);
    }

    @ApiModelProperty
    @XmlElement
    public boolean isUseTransferTimeout()
    {
        return _useTransferTimeout;
    }

    public void setUseTransferTimeout(boolean useTransferTimeout)
    {
        _useTransferTimeout = useTransferTimeout;
    }

    @ApiModelProperty
    @XmlElement
    public int getTransferTimeoutMillis()
    {
        return _transferTimeoutMillis;
    }

    public void setTransferTimeoutMillis(int transferTimeoutMillis)
    {
        // Same clamping as the idle timeout, e.g. -1 becomes 0.
        _transferTimeoutMillis = Math.max(0, transferTimeoutMillis);
    }

    @ApiModelProperty
    @XmlElement
    public String getResponseMapKey()
    {
        return _responseMapKey;
    }

    public void setResponseMapKey(String responseMapKey)
    {
        _responseMapKey = responseMapKey;
    }

    @ApiModelProperty
    @XmlElement
    public int getAllowedMessageTypes()
    {
        return _allowedMessageTypes;
    }

    public void setAllowedMessageTypes(int allowedMessageTypes)
    {
        // The mask is stored as given, with no check of its bits.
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
     * TLS needs an SSL initiation policy.
     */
    @Override
    public void doValidate(String errorHeader) throws MultiFieldValidationException
    {
        // The inherited checks run first, then the TLS flag is checked together with the
        // initiation policy string.
        super.doValidate(errorHeader);
        JmsMessageTypeFormatter.validateSsl(_remoteServerSslEnabled, _sslInitiationPolicy);
    }

    @Override
    public String getRemoteProtocolString()
    {
        // Only the TLS flag decides the scheme: true gives the secure AMQP scheme, false the plain
        // one.
        return _remoteServerSslEnabled ? Amqp10Constants.AMQPS_SCHEME : Amqp10Constants.AMQP_SCHEME;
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
        return new Amqp10RemoteListener(clone());
    }

    @Override
    public Amqp10RemotePolicy clone()
    {
        // Narrows the inherited clone to this type, which is what getPeer passes to the listener.
        return (Amqp10RemotePolicy) super.clone();
    }
}

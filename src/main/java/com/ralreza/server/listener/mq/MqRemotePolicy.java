/*
 * Holds the settings for sending to an IBM MQ queue manager on top of the JMS remote settings of
 * AbstractJmsRemotePolicy: the channel, the queue manager, the CipherSpec, the message form and
 * the destination kind. Setters trim names and validate them through MqUtils before storing them.
 * The XML and Swagger annotations expose the getters as the policy's serialized form. getPeer
 * hands a clone to a new MqRemoteListener, which is how a configured policy becomes a running
 * sender.
 */
package com.ralreza.server.listener.mq;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.jms.AbstractJmsRemotePolicy;
import com.ralreza.util.StringUtils;
import com.wordnik.swagger.annotations.ApiModelProperty;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Remote policy that sends messages to a queue of an IBM MQ queue manager, through a server
 * connection channel.
 */
@ObjectType(displayKey = "MQ_REMOTE_TYPE")
@XmlRootElement(name = "mqRemotePolicy")
@XmlType(name = "")
public class MqRemotePolicy extends AbstractJmsRemotePolicy
{
    public static final String DEFAULT_NAME_PREFIX = "MqRemotePolicy";

    /**
     * The port of a new policy, the MQ listener's default.
     */
    public static final int DEFAULT_PORT = 1414;

    /**
     * The server connection channel of the request.
     */
    private String _reqChannel = "SYSTEM.DEF.SVRCONN";

    /**
     * The queue manager of the request; empty for the default queue manager.
     */
    private String _reqQM = "";

    /**
     * The CipherSpec of the channel when SSL is used.
     */
    private MqCipherSpec _reqSslCipherSpec = MqUtils.DEFAULT_CIPHER_SPEC;

    /**
     * Whether requests are sent as JMS messages (with an RFH2 header) rather than plain MQ ones.
     */
    private boolean _reqUseJmsMessage = true;

    /**
     * Whether the request destination is a queue (true) rather than a topic.
     */
    private boolean _reqUseAsQueue = true;

    /**
     * A new policy starts with the MQ channel, queue manager and CipherSpec defaults from its
     * fields, and with port 1414 set through the inherited setPort.
     */
    public MqRemotePolicy()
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

    @ApiModelProperty
    @XmlElement
    public String getReqChannel()
    {
        return _reqChannel;
    }

    public void setReqChannel(String reqChannel) throws ValidationException
    {
        // Trimming comes first, so surrounding spaces are dropped before validation and storage. A
        // null argument fails here with a NullPointerException rather than a ValidationException.
        String channel = reqChannel.trim();
        if (MqUtils.isInvalidChannelName(channel))
        {
            throw new ValidationException(LOGGING.getString("MQLP_INVALID_CHANNEL"));
        }
        _reqChannel = channel;
    }

    @ApiModelProperty
    @XmlElement
    public String getReqQM()
    {
        return _reqQM;
    }

    public void setReqQM(String reqQM) throws ValidationException
    {
        String qm = reqQM.trim();
        // An empty name skips validation and is stored as empty, which selects the default queue
        // manager. This includes a name of only spaces: "  " trims to "" and is accepted.
        if (!StringUtils.isEmpty(qm) && MqUtils.isInvalidQueueManagerName(qm))
        {
            throw new ValidationException(LOGGING.getString("MQLP_QM"));
        }
        _reqQM = qm;
    }

    @ApiModelProperty
    @XmlElement
    public String getReqSSLCipherSpec()
    {
        // Serialized as the enum constant name, such as ECDHE_RSA_AES_128_GCM_SHA256, not as the
        // JSSE suite. getMqReqSslCipherSpec gives the constant itself to callers that need the
        // suite.
        return _reqSslCipherSpec.name();
    }

    /**
     * An unknown name sets the default CipherSpec.
     */
    public void setReqSSLCipherSpec(String reqSslCipherSpec)
    {
        try
        {
            // valueOf needs the exact constant name, so a name in a different case, or a JSSE
            // suite name, falls back to the default. Null is caught too, so a bad value never
            // escapes as an exception from this setter.
            _reqSslCipherSpec = MqCipherSpec.valueOf(reqSslCipherSpec);
        }
        catch (IllegalArgumentException | NullPointerException e)
        {
            _reqSslCipherSpec = MqUtils.DEFAULT_CIPHER_SPEC;
        }
    }

    public MqCipherSpec getMqReqSslCipherSpec()
    {
        return _reqSslCipherSpec;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isReqUseJmsMessage()
    {
        return _reqUseJmsMessage;
    }

    public void setReqUseJmsMessage(boolean reqUseJmsMessage)
    {
        _reqUseJmsMessage = reqUseJmsMessage;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isReqUseAsQueue()
    {
        return _reqUseAsQueue;
    }

    public void setReqUseAsQueue(boolean reqUseAsQueue)
    {
        _reqUseAsQueue = reqUseAsQueue;
    }

    @Override
    public String getRemoteProtocolString()
    {
        return MqListenerPolicy.PROTOCOL_MQ;
    }

    @Override
    public Protocol getNetworkProtocol()
    {
        return Protocol.MQ;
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
        return new MqRemoteListener(clone());
    }

    /**
     * Narrows the inherited clone to this type. Whatever copy super.clone makes is what the
     * listener built in getPeer receives.
     */
    @Override
    public MqRemotePolicy clone()
    {
        return (MqRemotePolicy) super.clone();
    }
}

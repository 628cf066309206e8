/*
 * Holds the settings of a listener that takes messages from an MQ queue manager, adding channel,
 * queue manager, cipher spec and message-format settings to the JMS listener settings it inherits.
 * Because the access type is NONE, XML and Swagger see only the getters marked as elements.
 * Setters trim and check names and throw ValidationException on bad input. getPeer builds a local
 * listener from a clone rather than from this object, and getDisplayParameterMap flattens the
 * settings into localized label and value pairs.
 */
package com.ralreza.server.listener.mq;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.jms.AbstractJmsListenerPolicy;
import com.ralreza.server.listener.jms.JmsMessageTypeFormatter;
import com.ralreza.server.listener.jms.JmsMessageType;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.util.StringUtils;
import com.ralreza.util.validation.constraints.EnumValue;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.Map;

import javax.jms.DeliveryMode;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="mqListenerPolicy")
@PolicyAccess(resourceName="mqListenerPolicies")
@TaskLink(url = MqListenerPolicy.LINK_URL)
@ObjectType(displayKey = "MQLP_TYPE")
@XmlType(name = "")
@XmlAccessorType(XmlAccessType.NONE)
public class MqListenerPolicy
extends AbstractJmsListenerPolicy
{
	public static final String LINK_URL = "/webadmin/mq/mqListenerWizard/%s";
	public static final String DEFAULT_NAME_PREFIX = "MqListenerPolicy";
	public static final String PROTOCOL_MQ = "ibmmq";
	
	private String _channel;
	private String _qm;
	/**
	 * Assigned only enum constants, so getSSLCipherSpec can call name() on it without a null check
	 * once the default is non-null.
	 */
	private MqCipherSpec _sslCipherSpec;
	private boolean _useJmsMessage;

	public MqListenerPolicy()
	{
		super();
		// setPort declares a checked ValidationException; it is caught here so the no-argument
		// constructor that XML binding needs throws nothing.
		try
		{
			//Default port for MQ, 1414
			setPort(1414);
		}
		catch (ValidationException ex)
		{
			//Ignored
		}
		this._channel = "SYSTEM.DEF.SVRCONN";
		// An empty queue manager name is allowed, because setQM skips validation for empty input.
		this._qm = "";
		this._sslCipherSpec = MqUtils.DEFAULT_CIPHER_SPEC;
		this._useJmsMessage = true;
	}

	@ApiModelProperty
	@XmlElement
	public String getChannel()
	{
		return _channel;
	}

	public void setChannel(String channel) throws ValidationException
	{
		// Trimming comes before the check, so surrounding spaces are neither rejected nor stored;
		// a null channel fails here with a NullPointerException.
		channel = channel.trim();
		if(MqUtils.isInvalidChannelName(channel))
			throw new ValidationException(LOGGING.getString("MQLP_INVALID_CHANNEL"));
		_channel = channel;
	}

	@ApiModelProperty
	@XmlElement
	public String getQM()
	{
		return _qm;
	}

	public void setQM(String qm) throws ValidationException
	{
		qm = qm.trim();
		// Empty input, including whitespace-only input after the trim, bypasses the name check and
		// is stored as an empty string.
		if(!StringUtils.isEmpty(qm) && MqUtils.isInvalidQueueManagerName(qm))
			throw new ValidationException(LOGGING.getString("MQLP_QM"));
		_qm = qm;
	}
	
	@ApiModelProperty
	@XmlElement
	public boolean isUseJmsMessage()
	{
		return _useJmsMessage;
	}

	/**
	 * @param jmsMessage the jmsMessage to set
	 */
	public void setUseJmsMessage(boolean jmsMessage)
	{
		// The flag is stored before the type is forced; switching back to true leaves the type at
		// TEXT until it is set again.
		this._useJmsMessage = jmsMessage;
		
		// Without JMS messages the message type is always text
		if(!_useJmsMessage)
			setMessageType(JmsMessageType.TEXT.getId());
	}

	@EnumValue(value=MqCipherSpec.class)
	@ApiModelProperty
	@XmlElement
	public String getSSLCipherSpec()
	{
		// Returns the constant's identifier, which setSSLCipherSpec parses back with valueOf, so
		// the value round-trips through XML.
		return _sslCipherSpec.name();
	}

	public void setSSLCipherSpec(String sslCipherSpec)
	{
		try
		{
			// valueOf throws for an unknown name and for null, and the broad catch handles both
			// cases.
			this._sslCipherSpec = MqCipherSpec.valueOf(sslCipherSpec);
		}
		catch(Exception ex)
		{
			//Map the misspelled legacy cipher spec name to the correct one
			if("TLS_RSA_WITH_AES_256_CBC_SHA5".equals(sslCipherSpec))	
			{
				setMarkedToBeSaved(true);	//flag for saving so the corrected value is stored
				this._sslCipherSpec = MqCipherSpec.TLS_RSA_WITH_AES_256_CBC_SHA;
			}
			else
			{
				// Any other unknown or null name, for example "FOO", quietly becomes the default
				// spec and is not marked for saving.
				this._sslCipherSpec = MqUtils.DEFAULT_CIPHER_SPEC;
			}
		}
	}

	/**
	 * @return the mqSslCipherSpec
	 */
	public MqCipherSpec getMqSslCipherSpec()
	{
		return _sslCipherSpec;
	}
	
	/**
	 * Overridden only to attach the element and Swagger annotations, since the XML access type
	 * NONE serializes annotated members alone.
	 */
	@Override
	@ApiModelProperty
	@XmlElement
	public int getPort()
	{
		return super.getPort();
	}

	@Override
	public String getListenerProtocolString()
	{
		return PROTOCOL_MQ;
	}

	@Override
	public String getDefaultNamePrefix()
	{
		return DEFAULT_NAME_PREFIX;
	}

	@Override
	public boolean equals(Object other)
	{
		// instanceof is false for null, so equals(null) returns false.
		if(!(other instanceof MqListenerPolicy))
			return false;
		
		MqListenerPolicy that = (MqListenerPolicy) other;
		
		// Channel, queue manager and the synchronous flag are compared here; every other setting
		// is left to super.equals.
		return that.getChannel().equals(this.getChannel())
			&& that.getQM().equals(this.getQM())
			&& that.isSynchronous() == this.isSynchronous()
			&& super.equals(other);
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the reference name alone, independent of the fields compared in equals.
		return getReferenceName().hashCode();
	}

	@Override
	public ListenerPeer getPeer()
	{
		return new MqLocalListener(this.clone());
	}

	@Override
	public Map<String, String> getDisplayParameterMap()
	{
		Map<String, String> displayParameters = super.getDisplayParameterMap();

		displayParameters.put(LOGGING.getString("MQLP_SERVER"), getHost());
		displayParameters.put(LOGGING.getString("MQLP_PORT"), Integer.toString(getPort()));
		displayParameters.put(LOGGING.getString("MQLP_CHANNEL"), getChannel());
		displayParameters.put(LOGGING.getString("MQLP_QUEUE_MANAGER"), getQM());
		displayParameters.put(LOGGING.getString("MQLP_QUEUE"), getDestination());
		// Choice index 0 selects the JMS label and index 1 the other label.
		displayParameters.put(LOGGING.getString("MQLP_MQ_MESSAGE_FORMAT"), LOGGING.getString("MQLP_MQ_MESSAGE_FORMAT_CHOICE", isUseJmsMessage() ? 0 : 1));
		// Blank when JMS messages are off, since the type is then forced to TEXT and offers no
		// choice.
		displayParameters.put(LOGGING.getString("MQLP_MESSAGE_TYPE"), !isUseJmsMessage() ? "" : LOGGING.getString("MQLP_MESSAGE_TYPE_CHOICE", getMessageType()));
		displayParameters.put(LOGGING.getString("MQLP_ALLOWED_MESSAGE_TYPES"), JmsMessageTypeFormatter.formatMessageTypes(getAllowedMessageTypes()));
		displayParameters.put(LOGGING.getString("MQLP_FIELD"), getField() == null ? "" : getField());
		displayParameters.put(LOGGING.getString("MQLP_USER_ID"), getUserName());
		// A fixed mask is shown instead of the stored password.
		displayParameters.put(LOGGING.getString("MQLP_PASSWORD"), "********");
		displayParameters.put(LOGGING.getString("MQLP_REQUIRES_SSL"), LogUtils.onOffText(isUseSSL()));
		displayParameters.put(LOGGING.getString("MQLP_SSL_INITIATION_POLICY"), getSSLPolicy() == null ? "" : getSSLPolicy());
		// The cipher spec is shown only while SSL is on.
		displayParameters.put(LOGGING.getString("MQLP_SSL_CIPHER_SPEC"), isUseSSL() && getSSLCipherSpec() != null ? getSSLCipherSpec() : "");
		displayParameters.put(LOGGING.getString("MQLP_SYNCHRONOUS_POLICY"), LogUtils.onOffText(isSynchronous()));
		// The reply-to option applies only to asynchronous listeners, so it is listed only when
		// isSynchronous is false.
		if(!isSynchronous())
		{
			displayParameters.put(LOGGING.getString("MQLP_IGNORE_REPLY_TO")
				, LogUtils.yesNo(isIgnoreJmsReplyTo()));
		}
		// Choice index: 0 = persistent, 1 = non-persistent, 2 = same as request
		int replyDeliveryModeVal = 0;
		if(isUseRequestDeliveryMode())
		{
			replyDeliveryModeVal = 2;
		}
		else
		{
			// For example, a non-request reply mode equal to DeliveryMode.PERSISTENT yields index
			// 0, and any other value yields 1.
			replyDeliveryModeVal = getReplyDeliveryMode() == DeliveryMode.PERSISTENT ? 0 : 1;
		}
		displayParameters.put(LOGGING.getString("MQLP_REPLY_DELIVERY_MODE")
			, LOGGING.getString("MQLP_REPLY_DELIVERY_MODE_OPTION", replyDeliveryModeVal));

		displayParameters.put(LOGGING.getString("MQLP_AUTHENTICATE_MESSAGE"), LogUtils.onOffText(isPasswordAuth()));
		String aclPolicyName = getAclPolicyName();
		displayParameters.put(LOGGING.getString("MQLP_ACCESS_CONTROL"), StringUtils.isEmpty(aclPolicyName) ? "" : getAclPolicyName());
		displayParameters.put(LOGGING.getString("MQLP_ERROR_HANDLING"), getErrorTemplateName());

		return displayParameters;
	}

	@Override
	public Protocol getNetworkProtocol()
	{
		return Protocol.MQ;
	}

	@Override
	public MqListenerPolicy clone()
	{
		// Narrows the return type so callers such as getPeer need no cast.
		return (MqListenerPolicy) super.clone();
	}

	public void setHostName(String hostName)
	{
		try
		{
			setHost(hostName);
		}
		catch (ValidationException e)
		{
			// Validation failures are printed and not rethrown, so the caller receives no signal
			// that the host was rejected.
			e.printStackTrace();
		}
	}

}

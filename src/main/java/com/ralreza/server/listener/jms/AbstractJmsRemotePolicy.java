package com.ralreza.server.listener.jms;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.Required;
import com.ralreza.util.validation.constraints.Timespan;
import com.ralreza.util.xml.bind.PasswordAdapter;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Configuration for an outbound JMS connection. Text fields start as empty strings, never null. A
 * validating setter stores the trimmed value only when it passes, so a rejected value leaves the
 * field as it was.
 */
@ObjectType(displayKey = "JMS_REMOTE_POLICY_TYPE")
@XmlTransient
public abstract class AbstractJmsRemotePolicy extends AbstractRemotePolicy implements JmsConnectionPolicy
{
      /** The host to send the initial connection to. */
      private String _host = "";

      private String _repDestination = "";

      private String _repField = "";

      private String _reqDestination = "";

      private String _reqField = "";

      /** User Name and Password specific for the request connection. */
      private String _reqPassword = "";

      private String _reqUserName = "";

      /** The ssl policy. */
      private String _sslPolicy = "";

      private boolean _processResponse;
      private boolean _repTopic;
      private boolean _reqTopic;
      /** Whether this is a synchronous interaction. */
      private boolean _synchronous;

      /**
       * If true, we will use a temporary queue for the reply. False is default.
       */
      private boolean _repQueueTemp;

      private int _jmsPriority;

      private boolean _propagateJmsPriority;

      /**
       * If true, the JMSReplyTo of the inbound message is propagated.
       */
      private boolean _propagateReplyTo;

      /**
       * If true, the Time To Live set in the JMS message is propagated.
       */
      private boolean _propagateTtl;

      /**
       * If true, we will set the jms priority field to the jmsPriority field.
       */
      private boolean _setJmsPriority;

      /**
       * If true, we will set the Time To Live (TTL) field.
       */
      private boolean _setTimeToLive;

      /**
       * If true, we will use ssl.
       */
      private boolean _useSSL;

      /** The port. */
      private int _port;

      /**
       * The bitmask of valid message types the listener synchronous reply sender should accept.
       */
      private int _repAllowedMessageTypes;

      /**
       * The initial value of the delivery mode field on outbound JMS messages: 1 - Non-Persistent, 2 - Persistent.
       */
      private int _reqDeliveryMode;

      /** one of TextMessage and MapMessage. */
      private int _reqMessageType;

      private String _syncTimeoutMillis;

      /**
       * Time to live in seconds.
       */
      private long _timeToLiveSeconds;

      /**
       * Initialize an AbstractJmsRemotePolicy.
       */
      public AbstractJmsRemotePolicy()
      {
            super();
            _synchronous = false;
            // -1 sets every bit of the allowed-types mask, so by default a reply of any message
            // type is accepted.
            _repAllowedMessageTypes = -1;
            _reqDeliveryMode = 1; // default non-persistent
            _reqMessageType = JmsMessageType.TEXT.getId(); // TextMessage is the default
            // The timeout is kept as text so it can hold a global variable reference, which is
            // resolved when a request is sent.
            _syncTimeoutMillis = "5000";
      }


      @Override
      @ApiModelProperty
      @XmlElement
      public boolean isProcessResponse()
      {
            return _processResponse;
      }

      /**
       * Set processResponse.
       *
       * @param processResponse  boolean
       */
      public void setProcessResponse(final boolean processResponse)
      {
            this._processResponse = processResponse;
      }


      /**
       * Retrieve the request destination.
       *
       * @return _reqDestination
       */
      @ApiModelProperty
      @XmlElement
      @Required
      public String getReqDestination()
      {
            return _reqDestination;
      }

      /**
       * Set the request destination.
       *
       * @param aReqDestination  String
       *
       * @throws ValidationException
       */
      public void setReqDestination(final String aReqDestination) throws ValidationException
      {
            // Null is passed through untrimmed, so the destination check decides on null itself.
            String dest = aReqDestination;
            if (dest != null)
            {
                  dest = dest.trim();
            }

            if (!JmsMessageTypeFormatter.isValidDestination(dest))
            {
                  throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_DEST"));
            }
            _reqDestination = dest;
            return;
      }

      /**
       * This value is not range-checked; JmsSyncSender hands it to the producer as the delivery
       * mode on every send.
       */
      public void setReqDeliveryMode(final int aReqDeliveryMode)
      {
            _reqDeliveryMode = aReqDeliveryMode;
      }

      @ApiModelProperty
      @XmlElement
      public int getReqDeliveryMode()
      {
            return _reqDeliveryMode;
      }

      @ApiModelProperty
      @XmlElement
      public int getReqMessageType()
      {
            return _reqMessageType;
      }

      public void setReqMessageType(final int aReqMessageType)
      {
            _reqMessageType = aReqMessageType;
      }

      @ApiModelProperty
      @XmlElement
      public String getReqField()
      {
            return _reqField;
      }

      /**
       * Set the request field path.
       *
       * @param aReqField  String
       *
       * @throws ValidationException
       */
      public void setReqField(final String aReqField) throws ValidationException
      {
            String xpath = aReqField.trim();

            // The field path is checked only for Map requests, so set the request message type
            // before the request field. Otherwise the check runs against the old type.
            if ((JmsMessageType.MAP.getId() == getReqMessageType()) && JmsMessageTypeFormatter.isInvalidFieldPath(xpath))
            {
                  throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_FIELD"));
            }

            _reqField = xpath;
            return;
      }

      @ApiModelProperty
      @XmlElement
      public String getReqUserName()
      {
            return _reqUserName;
      }

      /**
       * Set the user name.
       *
       * @param aReqUserName  the request user name
       *
       * @throws ValidationException if it fails to set the property
       */
      public void setReqUserName(final String aReqUserName) throws ValidationException
      {
            // A null user name throws NullPointerException here, before validation.
            String username = aReqUserName.trim();
            if (JmsMessageTypeFormatter.isInvalidUserName(username))
            {
                  throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_USER"));
            }
            _reqUserName = username;
            return;
      }

      @XmlJavaTypeAdapter(PasswordAdapter.class)
      @ApiModelProperty
      @XmlElement
      public String getReqPassword()
      {
            return _reqPassword;
      }

      /**
       * Set the password.
       *
       * @param aReqPassword  String
       */
      public void setReqPassword(final String aReqPassword)
      {
            _reqPassword = aReqPassword;
            return;
      }

      @ApiModelProperty
      @XmlElement
      public boolean isSynchronous()
      {
            return _synchronous;
      }

      public void setSynchronous(final boolean aSync)
      {
            this._synchronous = aSync;
            return;
      }

      @ApiModelProperty
      @XmlElement(name = "syncTimeoutMillis")
      @Timespan(value = TimeUnit.MILLISECONDS, displayTimeUnit = TimeUnit.MILLISECONDS)
      public String getSyncTimeout()
      {
            return _syncTimeoutMillis;
      }

      /**
       * Set the Synchronous Timeout in milliseconds.
       *
       * @param aSyncTimeout  String
       *
       * @throws ValidationException
       */
      public void setSyncTimeout(final String aSyncTimeout) throws ValidationException
      {
            // Only the resolved value is range-checked; the raw text, which may be a variable
            // reference, is what gets stored.
            final String timeout = GlobalVariables.resolveVariables(aSyncTimeout);
            try
            {
                  final long syncTimeout = Long.parseLong(timeout);
                  // Accepted range is 1 to MAX_SYNC_TIMEOUT_MILLIS inclusive; "5000" passes and
                  // "0" is rejected.
                  if ((syncTimeout < 1) || (syncTimeout > JmsMessageTypeFormatter.MAX_SYNC_TIMEOUT_MILLIS))
                  {
                        final Object[] params =
                        {Long.toString(1), Long.toString(JmsMessageTypeFormatter.MAX_SYNC_TIMEOUT_MILLIS)};
                        throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_TIMEOUT", params));
                  }
                  this._syncTimeoutMillis = aSyncTimeout;
            }
            catch (NumberFormatException e1)
            {
                  // A reference to a global variable that does not exist gets its own message, and
                  // any other unparseable text is reported as not a number.
                  if(GlobalVariables.isVariableReference(aSyncTimeout) && !GlobalVariables.hasVariable(aSyncTimeout))
                        throw new ValidationException(ResourceBundleWrapper.LOGGING.getString(
                               "COMMON_ERROR_GLOBAL_VARIABLE_NOT_EXIST", aSyncTimeout));
                  throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_TIMEOUT_NOT_NUMBER"));
            }

            return;
      }

      /**
       * Set the reply message type.
       *
       * @param aValue  int
       *
       * @deprecated Use {@link #setRepAllowedMessageTypes(int)}
       */
      @Deprecated
      public void setRepMessageType(final int aValue)
      {
            // Turns a single type id into a mask with only that bit set; id 2 gives 4. Java uses
            // only the low five bits of an int shift count, so 33 gives the same mask as 1.
            setRepAllowedMessageTypes(1 << aValue);
            // The policy is flagged for saving after the conversion.
            setMarkedToBeSaved(true);
            return;
      }

      @ApiModelProperty
      @XmlElement
      public int getRepAllowedMessageTypes()
      {
            return _repAllowedMessageTypes;
      }

      public void setRepAllowedMessageTypes(final int aRepAllowedMessageTypes)
      {
            this._repAllowedMessageTypes = aRepAllowedMessageTypes;
            return;
      }

      /**
       * Set the reply field path.
       *
       * @param aReplyXPath  String
       *
       * @throws ValidationException
       */
      public void setRepField(final String aReplyXPath) throws ValidationException
      {
            final String xpath = aReplyXPath.trim();

            // The reply field path is checked only when the reply is synchronous and Map replies
            // are allowed. Set the allowed types and the synchronous flag before this field.
            if ((JmsMessageTypeFormatter.isMessageTypeAllowed(
                  getRepAllowedMessageTypes(), JmsMessageType.MAP.getId())) && isSynchronous()
                  && JmsMessageTypeFormatter.isInvalidFieldPath(xpath))
            {
                  throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_FIELD"));
            }

            _repField = xpath;
            return;
      }

      public String getRepField()
      {
            return _repField;
      }

      @ApiModelProperty
      @XmlElement
      public boolean isRepQueueTemp()
      {
            return _repQueueTemp;
      }

      public void setRepQueueTemp(final boolean aRepQueueTemp)
      {
            _repQueueTemp = aRepQueueTemp;
            return;
      }

      @ApiModelProperty
      @XmlElement
      public boolean isReqTopic()
      {
            return _reqTopic;
      }

      public void setReqTopic(final boolean aReqTopic)
      {
            _reqTopic = aReqTopic;
            return;
      }

      @ApiModelProperty
      @XmlElement
      public boolean isRepTopic()
      {
            return _repTopic;
      }

      public void setRepTopic(final boolean aRepTopic)
      {
            _repTopic = aRepTopic;
            return;
      }

      @ApiModelProperty
      @XmlElement
      public String getRepDestination()
      {
            return _repDestination;
      }


      /**
       * Set the reply destination.
       *
       * @param aRepDestination  String
       *
       * @throws ValidationException
       */
      public void setRepDestination(final String aRepDestination) throws ValidationException
      {
            String dest = aRepDestination.trim();

            // The reply destination is checked only for a synchronous exchange without a temporary
            // reply queue; otherwise any trimmed value, including empty, is stored. Set both flags
            // first.
            if (!isRepQueueTemp() && isSynchronous() && !JmsMessageTypeFormatter.isValidDestination(dest))
            {
                  throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_DEST"));
            }

            _repDestination = dest;
            return;
      }

      public boolean isPropagateReplyTo()
      {
            return _propagateReplyTo;
      }

      public void setPropagateReplyTo(final boolean aPropagateReplyTo)
      {
            _propagateReplyTo = aPropagateReplyTo;
            return;
      }

      @ApiModelProperty
      @XmlElement
      public boolean isPropagateTtl()
      {
            return _propagateTtl;
      }

      public void setPropagateTtl(final boolean aPropagateTtl)
      {
            _propagateTtl = aPropagateTtl;
            return;
      }

      /**
       * Retrieve the host name.
       *
       * @return the host
       */
      @ApiModelProperty
      @XmlElement
      public String getHost()
      {
            return _host;
      }

      /**
       * Resolves global variable references, whereas getHost returns the text as configured.
       */
      public String getNormalizedHost()
      {
            return GlobalVariables.resolveVariables(_host);
      }

      /**
       * Set the host name.
       *
       * @param aHostName  String
       *
       * @throws ValidationException
       */
      public void setHost(final String aHostName) throws ValidationException
      {
            // A null host name throws NullPointerException here, before validation.
            final String host = aHostName.trim();
            if (!AddressValidator.isHostOrAddress(host))
            {
                  throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_HOST", new Object[]
                  {host}));
            }

            _host = host;
            return;
      }

      /**
       * Retrieve the port.
       *
       * @return int
       */
      @ApiModelProperty
      @XmlElement
      public int getPort()
      {
            return _port;
      }

      /**
       * Set the port.
       *
       * @param aPort  int
       *
       * @throws ValidationException
       */
      public void setPort(final int aPort) throws ValidationException
      {
            if (!AddressValidator.isValidPort(aPort))
            {
                  throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_PORT", new Object[]
                  {aPort}));
            }

            _port = aPort;
            return;
      }

      /**
       * Indicate whether or not SSL is to be used.
       *
       * @return the useSSL
       */
      @ApiModelProperty
      @XmlElement
      public boolean isUseSSL()
      {
            return _useSSL;
      }

      /**
       * Set whether or not SSL is supported.
       *
       * @param aUseSsl  boolean
       */
      public void setUseSSL(final boolean aUseSsl)
      {
            this._useSSL = aUseSsl;
            return;
      }

      /**
       * Retrieve the SSL policy.
       *
       * @return the sslPolicy
       */
      @ApiModelProperty
      @XmlElement(name = "sslPolicy")
      @DependsOn(type = SslInitiationPolicy.class, dependencyType = DependencyType.STRONG, methodName = "isUseSSL")
      public String getSSLPolicy()
      {
            return _sslPolicy;
      }

      /**
       * Set the SSL policy.
       *
       * @param aSslPolicy  String
       */
      public void setSSLPolicy(final String aSslPolicy)
      {
            this._sslPolicy = aSslPolicy;
            return;
      }

      /**
       * Set whether or not we will set the time to live field.
       * @param aSetTimeToLive | true if we shall set the time to live, otherwise false.
       */
      public void setSetTimeToLive(final boolean aSetTimeToLive)
      {
        this._setTimeToLive = aSetTimeToLive;
      }

      /**
       * Indicate whether or not we will set the time to live field.
       * @return true if we shall set the time to live, otherwise false.
       */
      public boolean isSetTimeToLive()
      {
            return _setTimeToLive;
      }

      /**
       * Retrieve the jms message time to live in seconds.
       * @return the jms message time to live.
       */
      @ApiModelProperty
      @XmlElement(name = "timeToLiveSeconds")
      @Timespan(value = TimeUnit.SECONDS, displayTimeUnit = TimeUnit.SECONDS)
      public long getTimeToLive()
      {
            return _timeToLiveSeconds;
      }
      /**
       * Set the time to live in seconds.
       * @param timeToLive
       */
      public void setTimeToLive(final long timeToLive)
      {
            // Negative values throw IllegalArgumentException rather than ValidationException; zero
            // is accepted.
            if(timeToLive < 0)
            {
                  throw new IllegalArgumentException("timeToLive must >= 0");
            }
            _timeToLiveSeconds = timeToLive;
      }


      /**
       * Set the host name.
       *
       * @param aHostName  String
       */
      public void setReqHostName(final String aHostName)
      {
            // A rejected host leaves the current host unchanged, and the failure is only printed,
            // not passed to the caller.
            try
            {
                  setHost(aHostName);
            }
            catch (ValidationException e)
            {
                  e.printStackTrace();
            }
      }

      /**
       * Answer whether we shall set the jms priority.
       * @return true if we shall set the priority, otherwise false
       */
      public final boolean isSetJmsPriority()
      {
            return _setJmsPriority;
      }

      /**
       * Set whether to set the jms priority transport header or not.
       * @param aSetJmsPriority  | true if we shall set the jms priority header, otherwise false.
       */
      public final void setSetJmsPriority(final boolean aSetJmsPriority)
      {
            this._setJmsPriority = aSetJmsPriority;
      }

      /**
       * Retrieve the jms message priority.
       * @return the jms message priority.
       */
      @ApiModelProperty
      @XmlElement
      public final int getJmsPriority()
      {
            return _jmsPriority;
      }

      /**
       * Set the jms message priority.
       * @param aJmsPriority  | the jms message priority.
       */
      public final void setJmsPriority(final int aJmsPriority)
      {
            this._jmsPriority = aJmsPriority;
      }

      /**
       * Answer whether we will propagate jms priority from transport headers.
       * @return true if we will propagate jms priority from transport headers, otherwise false.
       */
      public boolean isPropagateJmsPriority()
      {
            return _propagateJmsPriority;
      }

      /**
       * Set whether we will propagate jms priority from transport headers.
       * @param aPropagateJmsPriority  | true if we will propagate jms priority, otherwise false.
       */
      public void setPropagateJmsPriority(final boolean aPropagateJmsPriority)
      {
            this._propagateJmsPriority = aPropagateJmsPriority;
      }


      /** {@inheritDoc} */
      @Override
      public ListenerEndpoint getServerPolicyInfo()
      {
            // The endpoint gets the host as configured, so variable references are not resolved
            // here.
            final ListenerEndpoint info = super.getServerPolicyInfo();
            info.setRemoteHost(getHost());
            info.setRemotePort(getPort());
            info.setPathSuffix(getReqDestination());
            return info;
      }

      /**
       * Answer the addresses in "host:port" format.
       *
       * @return The addresses for the policy
       */
      @Override
      public String getAddresses()
      {
            // The raw host and port are joined; host "h1" with port 7222 gives "h1:7222".
            return getHost() + ":" + getPort();
      }

      @Override
      public String getConnectionFactory()
      {
            // This policy names no connection factory.
            return "";
      }

      /**
       * Gets the preferred destination type.
       *
       * @return  the preferred destination type
       */
      public RequestDestinationType getReqDestinationType()
      {
            // Always STATIC for this policy.
            return RequestDestinationType.STATIC;
      }


      /**
       * Only the SSL combination is checked here; the other fields are checked by their setters as
       * they are set.
       */
      @Override
      public void doValidate(String aValidationGroup) throws MultiFieldValidationException
      {
            /* Validate the SSL settings. */
            JmsMessageTypeFormatter.validateSsl(isUseSSL(), getSSLPolicy());
      }
}

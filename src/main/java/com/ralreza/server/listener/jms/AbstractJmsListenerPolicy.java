/*
 * Holds the settings of a JMS listener (host, port, destination, credentials, SSL, message type,
 * sessions, reply delivery mode), and several setters validate input and throw ValidationException
 * with a localized message. Validation in setField depends on the message type already set, so
 * callers should set the message type first. equals and hashCode compare these settings, while the
 * liveness checks combine socket tracking on the normalized host and port with the state of the
 * peer that CommunicationManager has registered under this policy's reference name. Endpoint info
 * and the address string are built from host, port and destination.
 */
package com.ralreza.server.listener.jms;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.restapi.jaxrs.model.annotation.SecretData;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.util.SocketUtil;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.AddressValidator;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

@ObjectType(displayKey = "JMS_LISTENER_POLICY_TYPE")
@XmlTransient
public abstract class AbstractJmsListenerPolicy extends AbstractListenerPolicy implements JmsConnectionPolicy
{
    /**
     * Defaults to TEXT; setField only checks the field name when this holds the MAP id at the time
     * of the call.
     */
    private int _messageType = JmsMessageType.TEXT.getId();
    private int _allowedMessageTypes = -1;
    private int _port;
    /**
     * String settings default to empty rather than null because equals calls equals on the other
     * policy's getters.
     */
    private String _host = "";
    private String _field = "";
    private String _userName = ""; 
    private String _password = "";
    private String _destination = ""; 
    private String _sslPolicy = "";
    private boolean _useSSL;
    private boolean _isSynchronous;
    private boolean _isPasswordAuth; //false
    private boolean _isTopic; //false
    private int _deliveryMode;
    private boolean _useRequestDeliveryMode;
    /**
     * Kept within 1 to MAX_NUMBER_OF_SESSIONS by setNumberOfSessions.
     */
    private int _numberOfSessions = 1;
    /**
     * Fixed at one with no setter; it feeds hashCode but is not compared in equals.
     */
    private final int _numberOfConnections = 1;
    private boolean _ignoreJmsReplyTo;  

    public static final int MAX_NUMBER_OF_SESSIONS = 128;

    /**
     * Reply delivery mode starts at 2, the JMS DeliveryMode.PERSISTENT value.
     */
    protected AbstractJmsListenerPolicy()
    {
        // persistent delivery
        _deliveryMode = 2;
    }

    @ApiModelProperty
    @XmlElement
    public String getHost()
    {
        return _host;
    }

    public String getNormalizedHost()
    {
        // Only isSocketUp uses the normalized form, while equals, getAddresses and
        // getServerPolicyInfo use the raw host.
        return GlobalVariables.normalizeHost(_host); 
    }

    public void setHost(String theHost) throws ValidationException
    {
        // An invalid host throws before assignment, so the previous host is kept.
        if (!AddressValidator.isValidHost(theHost))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_HOST", new Object[] {theHost}));
        }
        _host = theHost;
    }

    public int getMessageType()
    {
        return _messageType;
    }

    public void setMessageType(int type)
    {
        _messageType = type;
    }

    public void setAllowedMessageTypes(int types)
    {
        _allowedMessageTypes = types;
    }

    public int getAllowedMessageTypes()
    {
        return _allowedMessageTypes;
    }
    @ApiModelProperty
    @XmlElement 
    public String getField()
    {
        return _field;
    }

    public void setField(String fieldName) throws ValidationException
    {
        String fixedName = fieldName;
        // A null name skips trimming and is passed on as null to the MAP check and the field.
        if (fixedName != null)
        {
            fixedName = fixedName.trim(); 
        }
        // For any type other than MAP, any name is accepted, so a later switch to MAP does not
        // re-check a stored field.
        if (JmsMessageType.MAP.getId() == getMessageType() && JmsMessageTypeFormatter.isInvalidField(fixedName))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_FIELD"));
        }
        _field = fixedName;
    }

    @ApiModelProperty
    @XmlElement 
    public String getUserName()
    {
        return _userName;
    }

    public void setUserName(String userName) throws ValidationException
    {
        // There is no null guard here, so the name must be non-null; the trimmed value is both
        // validated and stored.
        String fixedName = userName.trim(); 
        if (JmsMessageTypeFormatter.isInvalidUserName(fixedName))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_USER"));
        }
        _userName = fixedName;
    }

    @SecretData
    @ApiModelProperty
    @XmlElement 
    public String getPassword()
    {
        return _password;
    }

    public void setPassword(String password)
    {
        _password = password; 
    }

    @ApiModelProperty
    @XmlElement(name = "useSsl")
    public boolean isUseSSL()
    {
        return _useSSL;
    }

    public void setUseSSL(boolean useSSL)
    {
        _useSSL = useSSL;
    }

    @DependsOn(type = SslInitiationPolicy.class, methodName = "isUseSSL", dependencyType = DependencyType.STRONG)
    @ApiModelProperty
    @XmlElement(name = "sslPolicy")
    public String getSSLPolicy()
    {
        return _sslPolicy;
    }

    public void setSSLPolicy(String sslPolicy)
    {
        _sslPolicy = sslPolicy;
    }

    @ApiModelProperty
    @XmlElement(name = "isSynchronous")
    public boolean isSynchronous()
    {
        return _isSynchronous;
    }

    public void setSynchronous(boolean sync)
    {
        _isSynchronous = sync;
    }

    @ApiModelProperty
    @XmlElement(name = "isPasswordAuth")
    public boolean isPasswordAuth()
    {
        return _isPasswordAuth;
    }
    public void setPasswordAuth(boolean passwordAuth)
    {
        _isPasswordAuth = passwordAuth;
    }

    @ApiModelProperty
    @XmlElement(name = "isTopic")
    public boolean isTopic()
    {
        return _isTopic;
    }

    public void setTopic(boolean isTopic)
    {
        _isTopic = isTopic;
    }

    @ApiModelProperty
    @XmlElement
    public String getDestination()
    {
        return _destination;
    }

    public void setDestination(String name) throws ValidationException
    {
        // The name must be non-null; validation runs on the trimmed value.
        String fixedName = name.trim(); 
        if (!JmsMessageTypeFormatter.isValidDestination(fixedName))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_DEST", new Object[0]));
        }
        _destination = fixedName.trim(); 
    }

    public int getPort()
    {
        return _port;
    }

    public void setPort(int portNumber) throws ValidationException
    {
        // A rejected port keeps the previous value, which is 0 until a valid port is set.
        if (!AddressValidator.isValidPort(portNumber))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_PORT",
                new Object[] {Integer.toString(portNumber)}));
        }
        _port = portNumber;
    }

    /**
     * No range check is made, so any int is stored and later returned by getReplyDeliveryMode.
     */
    public void setReplyDeliveryMode(int theMode)
    {
        _deliveryMode = theMode;
    }

    @ApiModelProperty
    @XmlElement(name = "responseDeliveryMode")
    public int getReplyDeliveryMode()
    {
        return _deliveryMode;
    }

    public boolean isUseRequestDeliveryMode()
    {
        return _useRequestDeliveryMode;
    }

    public void setUseRequestDeliveryMode(boolean useRequestDeliveryMode)
    {
        _useRequestDeliveryMode = useRequestDeliveryMode;
    }

    /**
     * {@inheritDoc}
     */
    @ApiModelProperty
    @XmlElement
    public final int getNumberOfSessions()
    {
        return _numberOfSessions;
    }

    /**
     * {@inheritDoc}
     */
    public final void setNumberOfSessions(int numberOfSessions) throws ValidationException
    {
        // Bounds are inclusive: 1 and 128 are accepted, while 0 or 129 fall through to the
        // exception and the field is unchanged.
        if (numberOfSessions >= 1 && numberOfSessions <= MAX_NUMBER_OF_SESSIONS)
        {
            _numberOfSessions = numberOfSessions;
            return;
        }
        // The rejected count is passed as the message argument.
        throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("JMS_UTIL_SESSION", numberOfSessions));
    }

    /**
     * {@inheritDoc}
     */
    public int getNumberOfConnections()
    {
        // Always a single connection
        return _numberOfConnections;
    }

    @ApiModelProperty
    @XmlElement
    public final boolean isIgnoreJmsReplyTo()
    {
        return _ignoreJmsReplyTo;
    }

    public final void setIgnoreJmsReplyTo(boolean ignoreJmsReplyTo)
    {
        _ignoreJmsReplyTo = ignoreJmsReplyTo;
    }

    @Override
    public boolean canPairWithRemote(String protocol)
    {
        // JMS listeners can pair with any remote
        return true;
    }

    @Override
    public boolean isAclSupported()
    {
        return true;
    }

    /**
     * Validates the SSL settings of this policy.
     */
    @Override
    public void doValidate(String groupName) throws MultiFieldValidationException
    {
        // Only the SSL flag and SSL policy name are checked, using their values at validation
        // time, so the order in which they were set does not matter.
        JmsMessageTypeFormatter.validateSsl(isUseSSL(), getSSLPolicy());
    }

    @Override
    public boolean equals(Object pc)
    {
        // The instanceof test returns false for null, and it lets two different subclasses compare
        // equal when all their settings match.
        if (!(pc instanceof AbstractJmsListenerPolicy))
        {
            return false;
        }
        AbstractJmsListenerPolicy listenPolicy = (AbstractJmsListenerPolicy)pc;
        // Compares the reference name and every setting except the fixed connection count; only
        // the host goes through deepEquals, so the other string getters of the compared policy
        // must not return null.
        return listenPolicy.getReferenceName().equals(getReferenceName())
               && listenPolicy.getPort() == getPort()
               && DeepObjects.deepEquals(listenPolicy.getHost(), getHost())
               && listenPolicy.isTopic() == isTopic()
               && listenPolicy.getDestination().equals(getDestination())
               && listenPolicy.getMessageType() == getMessageType()
               && listenPolicy.getAllowedMessageTypes() == getAllowedMessageTypes()
               && listenPolicy.getField().equals(getField())
               && listenPolicy.getUserName().equals(getUserName())
               && listenPolicy.getPassword().equals(getPassword())
               && listenPolicy.isUseSSL() == isUseSSL() 
               && listenPolicy.getSSLPolicy().equals(getSSLPolicy())
               && listenPolicy.isSynchronous() == isSynchronous() 
               && listenPolicy.isPasswordAuth() == isPasswordAuth()
               && listenPolicy.isUseRequestDeliveryMode() == isUseRequestDeliveryMode() 
               && listenPolicy.getReplyDeliveryMode() == getReplyDeliveryMode()
               && listenPolicy._numberOfSessions == _numberOfSessions
               && listenPolicy.isIgnoreJmsReplyTo() == isIgnoreJmsReplyTo();
    }

    @Override
    public int hashCode()
    {
        // Combines the superclass hash with every field, including the fixed connection count.
        return Objects.hash(
                        super.hashCode(), 
                        _messageType, 
                        _allowedMessageTypes, 
                        _port, 
                        _host, 
                        _field, 
                        _userName,
                        _password, 
                        _destination, 
                        _sslPolicy, 
                        _useSSL, 
                        _isSynchronous, 
                        _isPasswordAuth,
                        _isTopic, 
                        _deliveryMode, 
                        _useRequestDeliveryMode, 
                        _numberOfSessions, 
                        _numberOfConnections, 
                        _ignoreJmsReplyTo); 
    } 

    /**
     * @return returns whether the socket associated with this policy is open.
     */
    @Override
    protected boolean isSocketUp()
    {
        // Both parts must hold: an open tracked socket with no registered active peer still yields
        // false.
        return SocketUtil.isOpenTracked(getNormalizedHost(), getPort()) && isPeerUp();
    }

    /**
     * @return false if no peer is found; for a JMS proxy listener its connection state; true otherwise
     */
    protected boolean isPeerUp()
    {        
        // The peer is looked up by this policy's reference name, so a renamed policy finds no
        // peer.
        ListenerPeer peer = CommunicationManager.getInstance().getActiveHandler(getReferenceName());
        if (peer == null)
        {
            // no peer to check
            return false;
        }
        // A proxy listener reports its own connection state; any other peer type is treated as up
        // once found.
        if (peer instanceof JmsProxyListener)
        {
            return ((JmsProxyListener)peer).isConnected();
        }
        return true;
    }

    /**
     * @return true if the specified address in the form of a url is reachable; false if the socket for the url endpoint could not be opened.
     */
    protected boolean isSocketUp(String connectUrl)
    {
        boolean socketTracked = false;
        try
        {
            // A malformed URL is caught below and yields false; a URL without an explicit port
            // gives -1 from getPort, which is passed on as is.
            URI uri = new URI(connectUrl);
            socketTracked = SocketUtil.isOpenTracked(uri.getHost(), uri.getPort());
        }
        catch (URISyntaxException use)
        {
            socketTracked = false;
        }
        return socketTracked;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ListenerEndpoint getServerPolicyInfo()
    {
        // Starts from the superclass endpoint and overwrites host, port and path suffix, with the
        // destination used as the path suffix.
        ListenerEndpoint listEnd = super.getServerPolicyInfo();
        listEnd.setHost(getHost());
        listEnd.setPort(getPort());
        listEnd.setPathSuffix(getDestination()); 
        return listEnd;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getAddresses()
    {
        // For example, host "broker" with port 7676 gives "broker:7676", using the raw,
        // unnormalized host.
        return getHost() + ":" + getPort();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getConnectionFactory()
    {
        // No connection factory name is configured at this level, so an empty string is returned;
        // the method is not final, so subclasses can override it.
        return "";
    }
}

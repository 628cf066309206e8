package com.ralreza.server.listener.amqp;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * AMQP Remote policy. Configures {@link AmqpRemoteListener}.
 */
@TaskLink(url = AmqpRemotePolicy.LINK_URL)
@ObjectType(displayKey = "AMQPRP_TYPE")
@XmlRootElement(name = "amqpRemotePolicy")
@XmlType(name ="" )
@PolicyAccess(resourceName = "amqpRemotePolicies")
public class AmqpRemotePolicy extends AbstractRemotePolicy
        implements AmqpListenerConfig
{
    /** Parent policy name prefix. */
    public static final String DEFAULT_NAME_PREFIX = "AmqpRemotePolicy";

    /** Link to AMQP remote configuration page. */
    public static final String LINK_URL = "/webadmin/amqp/amqpRemoteWizard/%s";
    private boolean          _processResponse     = false;   // if synchronous, analyze response before issuing to client
    /**
     * Defaults: 5672 is the standard AMQP port, and guest/guest with the "/" virtual host are the
     * usual broker defaults. The queue name and routing key start out null.
     */
    private String           _host                = "";
    private int              _port                = 5672;
    private boolean          _authenticate        = false;
    private String           _username            = "guest";
    private String           _password            = "guest";
    private String           _virtualHost         = "/";
    private String           _queueName;
    private boolean          _queuePersistence    = false;
    private boolean          _synchronous         = false;
    private boolean          _useSsl              = false;
    private String           _sslInitiationPolicy ;
    private ExchangeType     _exchangeType        = ExchangeType.DEFAULT;
    private String           _exchangeName        = "";
    private String           _routingKey;
    private boolean          _matchAll            = false;
    private boolean          _durable             = false;
    private Map<String, String>
                             _matchingHeaders     = new LinkedHashMap<String, String>();
    /**
     * The broker address list. Host and port reach it only through the deprecated setters.
     */
    private String _addresses                     = "";

    /**
     * Returns the AMQP queue name.
     *
     * @return  AMQP queue name
     */
    @Override
    public final String getQueueName()
    {
        return _queueName;
    }

    /**
     * Sets the AMQP queue name.
     *
     * @param  queueName  AMQP queue name to set
     */
    public final void setQueueName(String queueName)
    {
        _queueName = queueName;
    }

    /**
     * Get the IP address of the host for the remote broker.
     * @return String representing the IP address of remote broker.
     */
    @Override
    public final String getHost()
    {
        return _host;
    }

    /**
     * Set the host name or IP address of the remote broker.
     * If no addresses are configured yet and the port is valid, the host and
     * port also become the address list.
     * @param host The new host name or IP address.
     */
    @Deprecated
    public final void setHost(String host) throws ValidationException
    {
        // Seeds the address list from the host and the current port, but only while the list is
        // empty, and marks the result as derived. Example: host "mq1" with port 5672 gives
        // "mq1:5672". In that branch the host is stored without the isHostOrAddress check;
        // otherwise an invalid host is ignored.
        if (!StringUtils.isEmpty(host) && AddressValidator.isValidPort(_port)
               && StringUtils.isEmpty(_addresses)) {
            _addresses = host+":"+_port;
            _host = host;
            setMarkedToBeSaved( true);
        } else if (AddressValidator.isHostOrAddress(host)) {
            _host = host;
        }
    }

    /**
     * Returns the IP port of the remote broker.
     * @return An integer for valid IP port.
     */
    @Override
    public int getPort()
    {
        return _port;
    }

    /**
     * Set the IP port for the remote broker.
     * @param newPort - The new IP port.
     */
    @Deprecated
    public void setPort(int newPort) throws ValidationException
    {
        // Rewrites the list from the host and the new port when the list is empty or was derived
        // by these setters (marked to be saved). Example: setHost("mq1") then setPort(5673) gives
        // "mq1:5673". A non-empty list from setAddresses is left alone, and invalid ports are
        // ignored.
        if( AddressValidator.isValidPort( newPort) && !StringUtils.isEmpty(_host)
            && (StringUtils.isEmpty(_addresses) ||
                 (!StringUtils.isEmpty(_addresses)
                && isMarkedToBeSaved()) ) )  {
            _addresses = _host+":"+newPort;
            setMarkedToBeSaved( true);
        } else if( AddressValidator.isValidPort( newPort) ) {
            _port = newPort;
        }
    }

    /**
     * Get the IP addresses of remote brokers.
     * @return String representing the IP addresses of remote brokers.
     */
    @Override
    public String getAddresses()
    {
        return _addresses;
    }

    /**
     * Set the IP addresses of remote brokers.
     * @param addresses String representing the IP addresses of remote brokers.
     */
    public void setAddresses( String addresses)
    {
        _addresses = addresses;
        // Clearing the mark tells the deprecated setters this list was set directly, so they do
        // not replace it while it is non-empty.
        setMarkedToBeSaved( false);
    }

    /**
     * Sets whether response from remote broker should be processed
     * before returning success.
     * @param processResponse true to process the response
     */
    public final void setProcessResponse(boolean processResponse)
    {
        _processResponse = processResponse;
    }

    /**
     * Determines whether the request is processed synchronously
     * @return true if synchronous, false otherwise
     */
    @Override
    public final boolean isSynchronous()
    {
        return _synchronous;
    }

    /**
     * Sets whether the request is processed synchronously
     * @param synchronous true if synchronous, false otherwise
     */
    public final void setSynchronous(boolean synchronous)
    {
        _synchronous = synchronous;
    }

    /**
     * Returns true if username/password specified with {@link #getUsername()}
     * and {@link #getPassword()} should be used to authenticate with the
     * remote broker.
     * @return  true if user/pass used, false otherwise
     */
    @Override
    public final boolean isAuthenticate()
    {
        return _authenticate;
    }

    /**
     * Set whether the proxy should authenticate with the remote broker.
     *
     * @param authenticate If true, authenticate with host/user/password.
     */
    public final void setAuthenticate(boolean authenticate)
    {
        _authenticate = authenticate;
    }

    /**
     * Returns the remote AMQP broker username. Only used when
     * {@link #isAuthenticate()} returns {@code true}.
     * @return  AMQP broker username
     */
    @Override
    public final String getUsername()
    {
        return _username;
    }

    /**
     * Sets the remote AMQP broker username.
     *
     * @param  username  AMQP broker username to set
     */
    public final void setUsername(String username)
    {
        _username = username;
    }

    /**
     * Returns the remote AMQP broker password.
     *
     * @return  AMQP broker password
     */
    @Override
    public final String getPassword()
    {
        return _password;
    }

    /**
     * Sets the remote AMQP broker password.
     *
     * @param  password  AMQP broker password to set
     */
    public final void setPassword(String password)
    {
        _password = password;
    }

    /**
     * Returns the AMQP virtual host.
     *
     * @return  virtual host
     */
    @Override
    public final String getVirtualHost()
    {
        return _virtualHost;
    }

    /**
     * Sets the AMQP virtual host.
     *
     * @param  virtualHost  virtual host to set
     */
    public final void setVirtualHost(String virtualHost)
    {
        _virtualHost = virtualHost;
    }

    /**
     * Returns true if the proxy should use SSL to connect to the remote broker.
     * If false, no encryption will be used.
     * @return  true if SSL used, false otherwise
     */
    @Override
    public final boolean isUseSsl()
    {
        return _useSsl;
    }

    /**
     * Set whether the proxy should use SSL when connecting to the
     * remote broker.
     *
     * @param useSsl If true, SSL connection will be used.
     */
    public final void setUseSsl(boolean useSsl)
    {
        _useSsl = useSsl;
    }

    /**
     * Returns the name of SSL initiation policy describing how the proxy should
     * initiate an SSL connection with the remote broker.
     *
     * @return  name of SSL initiation policy
     */
    @Override
    @DependsOn(type = SslInitiationPolicy.class,
            methodName = "isUseSsl",
            dependencyType = DependencyType.STRONG)
    public final String getSslInitiationPolicy()
    {
        return _sslInitiationPolicy;
    }

    /**
     * Sets the name of SSL initiation policy describing how the proxy should
     * initiate an SSL connection with the remote broker.
     *
     * @param  sslInitiationPolicy  name of SSL initiation policy
     */
    public final void setSslInitiationPolicy(String sslInitiationPolicy)
    {
        _sslInitiationPolicy = sslInitiationPolicy;
    }

    /**
     * Returns the queue persistence setting.
     * @return  true if queue is configured to be persisted on the remote broker,
     *          false otherwise
     */
    @Override
    public final boolean isQueuePersistence()
    {
        return _queuePersistence;
    }

    /**
     * Sets the queue persistence setting.
     *
     * If true, the queue will get persisted on the remote broker.
     * If false, it WILL NOT.
     * @param  queuePersistence  queue persistence setting to set
     */
    public final void setQueuePersistence(boolean queuePersistence)
    {
        _queuePersistence = queuePersistence;
    }

    /**
     * Returns the exchange type.
     * @return exchangeType as enumerated type
     */
    @Override
    public final ExchangeType getExchangeType()
    {
        return _exchangeType;
    }

    /**
     * Sets exchange type.
     */
    public final void setExchangeType(ExchangeType type)
    {
        _exchangeType = type;
    }

    /**
     * Returns the exchange name.
     *
     * @return  exchange name
     */
    @Override
    public final String getExchangeName()
    {
        return _exchangeName;
    }

    /**
     * Sets the exchange name.
     *
     * @param  name  exchange name to set
     */
    public final void setExchangeName(String name)
    {
        _exchangeName = name;
    }

    /**
     * Returns the routing key for Topic or Direct or routing key pattern
     * for Headers exchanges.
     * @return routing key as string
     */
    @Override
    public final String getRoutingKey()
    {
        return _routingKey;
    }

    /**
     * Sets the routing key for Topic or Direct or routing key pattern
     * for Headers exchanges.
     * @param routingKey routing key as string
     */
    public final void setRoutingKey(String routingKey)
    {
        _routingKey = routingKey;
    }

    /**
     * Returns a boolean indicating whether only all Headers exchange message
     * headers must match when using x-match=all, or whether any header match is
     * sufficient when x-match=any
     */
    @Override
    public final boolean isMatchAll()
    {
        return _matchAll;
    }

    /**
     * Sets a boolean indicating whether only all Headers exchange message
     * headers must match when using x-match=all, or whether any header match to
     * be sufficient when x-match=any
     */
    public final void setMatchAll(boolean matchAll)
    {
        _matchAll = matchAll;
    }

    /**
     * Returns a boolean indicating whether queue, exchange and binding are
     * declared as durable or not.
     */
    @Override
    public boolean isDurable()
    {
        return _durable;
    }

    /**
     * Sets a boolean setting queue, exchange and binding durability.
     */
    public void setDurable(boolean durable)
    {
        _durable = durable;
    }

    /**
     * Returns the headers matched as a map of name/value pairs to match with
     * incoming message headers when exchange type is HEADERS. Empty returned if
     * no headers.
     * @return headers to match
     */
    @Override
    public final Map<String, String> getMatchingHeaders()
    {
        // Returns the live map. clone gives each copy its own map.
        return _matchingHeaders;
    }

    /**
     * Sets the headers as a map of name/value pairs to match with incoming
     * message headers. Applies only when exchange type is HEADERS.
     */
    public final void setMatchingHeaders(Map<String, String> map)
    {
        _matchingHeaders = map;
    }

    /* --- Managed Object subclass implementations ---
     */

    @Override
    public String getRemoteProtocolString()
    {
        return "amqp";
    }

    @Override
    public boolean isProcessResponse()
    {
        return _processResponse;
    }

    @Override
    public String getDefaultNamePrefix()
    {
        return DEFAULT_NAME_PREFIX;
    }
    @Override
    public void doValidate(String name)
            throws MultiFieldValidationException
    {
        // Only the SSL settings are validated here.
        AmqpUtils.validateSsl(this);
    }

    @Override
    public ListenerPeer getPeer()
    {
        // Each peer gets its own clone of this policy.
        return new AmqpRemoteListener(clone());
    }

    @Override
    public AmqpRemotePolicy clone()
    {
        AmqpRemotePolicy policy = (AmqpRemotePolicy)super.clone();
        // Replaces the map with a copy so the clone and this policy never share one headers map.
        policy.setMatchingHeaders(
                new LinkedHashMap<String, String>(_matchingHeaders));
        return policy;
    }
    @Override
    public Protocol getNetworkProtocol()
    {
        return Protocol.AMQP;
    }
    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        Map<String, String> parameterMap = super.getDisplayParameterMap();
        AmqpUtils.putConfigDetails(parameterMap, this);
        ResourceBundleWrapper loggingBundle = ResourceBundleWrapper.LOGGING;
        // The process-response setting is listed only when synchronous, since it applies only to
        // synchronous requests.
        if (isSynchronous()) {
            String processResponseLabel =
                    loggingBundle.getString("AMQP_PROCESS_RESPONSE");
            parameterMap.put(processResponseLabel, LogUtils.yesNo(isProcessResponse()));
        }
        return parameterMap;
    }


    @Override
    public ListenerEndpoint getServerPolicyInfo()
    {
        ListenerEndpoint endpoint = super.getServerPolicyInfo();
        // The endpoint's domain is the whole address list, not the deprecated host.
        endpoint.setDomain(getAddresses());
        return endpoint;
    }
}

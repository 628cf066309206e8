package com.ralreza.server.listener.amqp;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.SocketUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.rabbitmq.client.Address;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * AMQP listener policy. Configures {@link AmqpListener}.
 */
@TaskLink(url = AmqpListenerPolicy.LINK_URL)
@ObjectType(displayKey = "AMQPLP_TYPE")
@XmlRootElement(name = "amqpListenerPolicy")
@XmlType(name ="" )
@PolicyAccess(resourceName = "amqpListenerPolicies")
public class AmqpListenerPolicy
        extends AbstractListenerPolicy implements AmqpListenerConfig
{
    private static final String DEFAULT_NAME_PREFIX = "AmqpListenerPolicy";

    /** Link to AMQP listener configuration page. */
    public static final String LINK_URL = "/webadmin/amqp/amqpListenerWizard/%s";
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
    private boolean          _replyPersistence    = false;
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
     * This is the list the listener connects to and the one isSocketUp probes. Host and port reach
     * it only through the deprecated setters.
     */
    private String           _addresses           = "";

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
    public final int getPort()
    {
        return _port;
    }

    /**
     * Set the IP port for the remote broker.
     * @param newPort - The new IP port.
     */
    @Deprecated
    public final void setPort(int newPort)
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
    public final String getAddresses()
    {
        return _addresses;
    }

    /**
     * Set the IP addresses of remote brokers.
     * @param addresses String representing the IP addresses of remote brokers.
     */
    public final void setAddresses( String addresses)
    {
        _addresses = addresses;
        // Clearing the mark tells the deprecated setters this list was set directly, so they do
        // not replace it while it is non-empty.
        setMarkedToBeSaved( false);
    }

    /**
     * Returns the queue name for this listener reads from.
     *
     * @return  AMQP queue name
     */
    @Override
    public final String getQueueName()
    {
        // Read by the listener only when the exchange type is not fanout, headers, direct or
        // topic. The bound types use the queue name their declaration returns.
        return _queueName;
    }

    /**
     * Sets the queue name for this listener reads from.
     *
     * @param  queueName  AMQP queue name to set
     */
    public final void setQueueName(String queueName)
    {
        _queueName = queueName;
    }

    /**
     * Determines whether the request is processed synchronously
     * @return true if a reply is sent to the reply-to queue of the request,
     *         false if the response is discarded
     */
    @Override
    public final boolean isSynchronous()
    {
        // When true, the listener requires a reply-to on every request and publishes the response
        // there.
        return _synchronous;
    }

    /**
     * Sets whether the request is processed synchronously
     * @param synchronous
     *        if true, a reply is sent to the reply-to queue of the request
     *        if false, the response is discarded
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
        // Applies only to the directly declared queue; bound queues use isDurable instead.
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
     * Returns the reply persistence setting.
     * @return true if replies are persisted on the remote broker
     */
    public final boolean isReplyPersistence()
    {
        // Used when building reply properties, so it matters only when isSynchronous is true.
        return _replyPersistence;
    }

    /**
     * Sets the reply persistence setting. Ignored if {@link #isSynchronous()}
     * is false.
     *
     * If true, reply will be persisted on the remote broker.
     * If false, it WILL NOT.
     * @param replyPersistence
     */
    public final void setReplyPersistence(boolean replyPersistence)
    {
        _replyPersistence = replyPersistence;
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
     * Returns the name of the exchange this listener receives messages from.
     *
     * @return  exchange name
     */
    @Override
    public final String getExchangeName()
    {
        return _exchangeName;
    }

    /**
     * Sets the name of the exchange this listener receives messages from.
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
        // Applied when declaring the bound queue for fanout, headers, direct and topic exchanges.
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
    public String getListenerProtocolString()
    {
        return "amqp";
    }

    @Override
    public boolean canPairWithRemote(String remoteProtocolMnemonic)
    {
        // Any remote protocol can be paired.
        return true;
    }

    @Override
    public String getDefaultNamePrefix()
    {
        return DEFAULT_NAME_PREFIX;
    }

    @Override
    public ListenerPeer getPeer()
    {
        // Each peer gets its own clone of this policy.
        return new AmqpListener(clone());
    }

    @Override
    public AmqpListenerPolicy clone()
    {
        AmqpListenerPolicy policy = (AmqpListenerPolicy)super.clone();
        // Replaces the map with a copy so the clone and this policy never share one headers map.
        policy.setMatchingHeaders(
                new LinkedHashMap<String, String>(_matchingHeaders));
        return policy;
    }

    /**
     * Tells if any configured remote AMQP broker address is open.
     *
     * @return  true if at least one address is up
     */
    @Override
    protected final boolean isSocketUp()
    {
        // Returns true at the first address with an open socket. Returns false if none is open or
        // none parses.
        for (Address address: AmqpUtils.parseAddresses(getAddresses())) {
            if (SocketUtil.isOpenTracked(
                    address.getHost(), address.getPort())) {
                return true;
            }
        }
        return false;
    }
    @Override
    @XmlTransient
    public String getAclPolicyName()
    {
        return super.getAclPolicyName();
    }

    @Override
    public void doValidate(String name)
            throws MultiFieldValidationException
    {
        // Only the SSL settings are validated here.
        AmqpUtils.validateSsl(this);
    }
    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        Map<String, String> parameterMap = super.getDisplayParameterMap();
        AmqpUtils.putConfigDetails(parameterMap, this);
        // Reply persistence is listed only when synchronous, the only mode that sends replies.
        if (isSynchronous()) {
            ResourceBundleWrapper loggingBundle = ResourceBundleWrapper.LOGGING;
            String replyPersistenceLabel =
                    loggingBundle.getString("AMQP_REPLY_PERSISTENCE");
            parameterMap.put(replyPersistenceLabel, LogUtils.enabledText(isReplyPersistence()));
        }

        String errorHandlingLabel = ResourceBundleWrapper.LOGGING.
                getString("AMQP_ERROR_HANDLING");
        parameterMap.put(errorHandlingLabel, getErrorTemplateName());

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

    @Override
    public Protocol getNetworkProtocol()
    {
        return Protocol.AMQP;
    }
}

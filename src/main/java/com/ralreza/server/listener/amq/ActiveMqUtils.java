package com.ralreza.server.listener.amq;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.security.SslUtils;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.net.ssl.SSLSocketFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.transport.Transport;
import org.apache.activemq.transport.TransportFactory;
import org.apache.activemq.transport.tcp.SslTransport;
import org.apache.activemq.util.URISupport;
import org.apache.activemq.wireformat.WireFormat;
import org.apache.qpid.jms.JmsConnectionFactory;
import org.fusesource.stomp.jms.StompJmsConnectionFactory;

public final class ActiveMqUtils
{
	public static final String INACTIVITY_MONITOR_PARAM="useInactivityMonitor";

	public static final String SSL_INIT_POLICY_PARAM = "sslInitPolicy";

	/**
	 * Runs when the class loads, so these scheme names are mapped to the policy-aware factories
	 * before createConnection or createSslTransport can run. The mapping holds for the whole JVM.
	 */
	static
	{
        // register a transport factory that supports custom SSL Initiation Policies for secured connectivity
        TransportFactory.registerTransportFactory("ssl", new ActiveMqSslTransportFactory());
        TransportFactory.registerTransportFactory("nio+ssl", new NioSslTransportFactory());
        
        ActiveMqHttpsTransportFactory https = new ActiveMqHttpsTransportFactory();
        TransportFactory.registerTransportFactory("https",https);

        AmqpSslTransportFactory amqpsp = new AmqpSslTransportFactory();
        TransportFactory.registerTransportFactory("amqp+ssl",amqpsp);
	}

	public static final String DEFAULT_BROKER_URL = "tcp://192.168.0.1:61616";


	private ActiveMqUtils()
	{
		// not to instantiate me
	}

	/**
	 * Null, empty or unparsable URLs throw ValidationException naming the URL as given. Variables
	 * are resolved first, so only the expanded form must be valid URI syntax.
	 */
	public static void validateServerUrl(final String serverUrl) throws ValidationException
	{
		boolean err = true;
		if (! StringUtils.isEmpty(serverUrl))
		{
			try
			{
				final String expandedUrl = GlobalVariables.resolveVariables(serverUrl);
				new URI(expandedUrl);
				err = false;
			}
			catch (final URISyntaxException e)
			{
			}
		}

		if (err)
		{
			final String message = ResourceBundleWrapper.LOGGING.getString("AMQ_INVALID_SERVER_URL", new Object[]{serverUrl});
			throw new ValidationException(message);
		}
	}

	public static String extractBrokerAddress(String serverUrl)
	{
		if ( ! StringUtils.isEmpty(serverUrl))
		{
			final ListenerEndpoint ep = new ListenerEndpoint();
			ActiveMqUtils.parseBrokerUrl(serverUrl, ep);
			// domain name is set to the broker address
			serverUrl = ep.getDomain();
		}
		return serverUrl;
	}

    /**
     *  Creates the ssl transport
     *
     * @param  location URL specifies transport details
     * @param  wf wire format to be used
     *
     * @return the ssl transport
     *
     * @throws  UnknownHostException if host is unknown on the network
     * @throws  IOException if there is a socket communication problem
     */
    @SuppressWarnings("PMD.AvoidFinalLocalVariable")
    public static final Transport createSslTransport(final URI location, final WireFormat wf) throws IOException
    {
        final SSLSocketFactory sslFactory = SslUtils.getClientSocketFactory(ActiveMqUtils.getSslPolicyName(location));

        // No local bind address, and no client authentication is required.
        return new SslTransport(wf, sslFactory, location, null, false);
    }

    /**
     *  Utility to extract ssl policy name from the URI
     *
     * @param  location URI to extract policy name from
     * @return policy name extracted from the URI
     * @throws IOException if the query of the URI cannot be parsed
     */
    @SuppressWarnings("PMD.GuardLogStatement")
    public static String getSslPolicyName(final URI location) throws IOException
    {
        try
        {
            final String queryStr = location.getQuery();
            String sslPolicyName = null;
            // Null when the URL has no query or the query has no sslInitPolicy; a badly encoded
            // query surfaces as IOException.
            if (queryStr != null)
            {
                final Map param = URISupport.parseQuery(queryStr);
                sslPolicyName = (String) param.get(ActiveMqUtils.SSL_INIT_POLICY_PARAM);
            }
            return sslPolicyName;
		}
        catch (final URISyntaxException e)
        {
			throw new IOException(e.getMessage(), e);
		}
    }

	/**
     * Appends the query param.
     * Its assumed that that parameter passed neither start nor contains ? and & at end.
     * This code chooses right separator (& or ?) based on the rules of broker url encoding
     *
     * @param brokerUrl the url to add the request param to
     * @param param the param to apply
     * @param value the value of the param
     * @return the updated broker url.
     */
    public static final String appendQueryParam(final String brokerUrl, final String param, final String value)
    {
    	String result;
    	// Matches the name anywhere in the URL, not only as a query key, so any URL containing
    	// that text is returned unchanged.
    	if ( brokerUrl.contains(param) )
    	{
    		// The url already has the param.. probably the user set it in the URL
    		// leave it alone
    		result = brokerUrl;
    	}
    	else
    	{
			final StringBuilder brokerUrlBuilder = new StringBuilder(brokerUrl);

			// Find '?' in the broker URL. If it is found '&' is used as separator, else '?'
			final int lastIdx = brokerUrlBuilder.indexOf("?");

			if (lastIdx >= 0)
			{
				brokerUrlBuilder.append("&");
			}
			else
			{
				brokerUrlBuilder.append("?");
			}
			
			brokerUrlBuilder.append(param).append("=").append(value);
			result = brokerUrlBuilder.toString();
    	}
		return result;
    }

    /**
     * This method adds the policy parameter to the provided url
	 *
	 * @param url the url
	 * @param sslPolicyName ssl policy name
	 * @return ssl policy adjusted URL
	 */
    public static final String appendSslPolicy(final String url, final String sslPolicyName)
    {
    	return ActiveMqUtils.appendQueryParam(url, SSL_INIT_POLICY_PARAM, sslPolicyName);
    }

	/**
	 * Creates a JMS connection to the broker.
	 *
	 * @param userName  the user name
	 * @param password  the password string
	 * @param serverUrl the server URL of the JMS provider
	 * @param useSsl    true if SSL policy needs to be applied
	 * @param sslPolicy the ssl policy to be applied
	 * @return JMS connection
	 * @throws JMSException if the JMS provide fails to create the connection due to some internal error
	 */
	@SuppressWarnings("PMD.AvoidFinalLocalVariable")
	public static final Connection createConnection(final String userName, final String password, final String serverUrl, final boolean useSsl, final String sslPolicy) throws JMSException
	{
		String brokerUrl = GlobalVariables.resolveVariables(serverUrl);

		if (useSsl)
		{ // adjust the broker URL to consider the SSL policy
			brokerUrl = ActiveMqUtils.appendSslPolicy(brokerUrl, sslPolicy);
		}          
		//Setting the default socket timeout as 2 minutes(120 * 1000 = 1,20,000)
		brokerUrl = ActiveMqUtils.appendQueryParam(brokerUrl,"soTimeout","120000");

		// This is a substring test, so "https" URLs match, as does any URL with "http" elsewhere
		// in it. An explicit useInactivityMonitor in the URL is kept.
		if ((brokerUrl.contains("http") || brokerUrl.contains("amqp+ssl")) && !brokerUrl.contains(ActiveMqUtils.INACTIVITY_MONITOR_PARAM))
		{ // disable InactivityMonitor for http(s) and amqp+ssl
			brokerUrl = ActiveMqUtils.appendQueryParam(brokerUrl,ActiveMqUtils.INACTIVITY_MONITOR_PARAM,"false"); 
		}

		final String resolvedPassword = GlobalVariables.resolvePassword(password);
		final ConnectionFactory connectionFactory = createConnectionFactory(userName,resolvedPassword,brokerUrl);
		
		final Connection connection;
		// Credentials are passed here only when both user name and password are non-empty.
		// Otherwise the no-argument form is used, leaving any credentials to the factory.
		if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password))
		{
			connection = connectionFactory.createConnection();
		}
		else
		{
			connection = connectionFactory.createConnection(userName,resolvedPassword);
		}
		
		return connection;
	}
	
	private static ConnectionFactory createConnectionFactory(final String userName,final String password,final String brokerUrl)
	{
		final ConnectionFactory connectionFactory;
		// The scheme is the text before the first ':'. A URL without ':' makes substring throw
		// StringIndexOutOfBoundsException. Only exactly "amqp" and "stomp" get their own clients;
		// ssl, https, amqp+ssl, failover and every other scheme use ActiveMQConnectionFactory.
		final String protocol = brokerUrl.substring(0, brokerUrl.indexOf(":"));
		
		switch (protocol)
		{
		case "amqp" :
			if (StringUtils.isEmpty(userName))
			{
				connectionFactory = new JmsConnectionFactory(brokerUrl);
			}
			else
			{
				connectionFactory = new JmsConnectionFactory(userName, password, brokerUrl);
			}
			break;
		case "stomp" :
			final StompJmsConnectionFactory factory = new StompJmsConnectionFactory();
			factory.setBrokerURI(brokerUrl.replace("stomp", "tcp"));
			if (!StringUtils.isEmpty(userName))
			{
				factory.setUsername(userName);
				factory.setPassword(password);
			}
			connectionFactory = factory;
			break;
		default :
			if (StringUtils.isEmpty(userName))
			{
				connectionFactory = new ActiveMQConnectionFactory(brokerUrl);
			}
			else
			{
				connectionFactory = new ActiveMQConnectionFactory(userName, password, brokerUrl);
			}
		}
		return connectionFactory;
	}
	
	/**
	 * Sets the JMS specific properties of the listener.
	 *
	 * @param aUrl the request URL
	 * @param anEp the listener endpoint to update
	 */
	public static void parseBrokerUrl(final String aUrl, final ListenerEndpoint anEp)
	{
		if (!StringUtils.isEmpty(aUrl))
		{
			// set the domain specification from the url
			final String REGEX = "[a-z+]+://+";
			if (aUrl.startsWith("failover"))
			{
				final String s2 = aUrl.replaceAll("failover:\\(", "");
				final String s3 = s2.replaceAll("\\).*", "");
				final String s4 = s3.replaceAll(REGEX, "");
				anEp.setDomain(s4);
			}
			else
			{
				final String s2 = aUrl.replaceAll(REGEX, "");
				final String s3 = s2.replaceAll("\\?.*", "");
				anEp.setHost(AddressValidator.getHost(s3));
				final int def = -1;
				anEp.setPort(AddressValidator.getPort(s3, def));
				anEp.setDomain(s3);
			}
		}
	}
}

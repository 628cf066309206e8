package com.ralreza.server.listener;

import com.ralreza.server.GlobalVariables;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Describes a named listener endpoint with local, alternate and remote addresses. Ordering and
 * hashing use the name only.
 */
public class ListenerEndpoint implements Comparable<ListenerEndpoint>
{
	private String name;
	private String host;
	private int port;
	private String alternateHost;
	private String remoteHost;
	private int remotePort;
	private String contextPath;
	private boolean enabled;
	private boolean strictHost;
	private boolean secure;
	private String protocol;
	private String domain;
	private String pathSuffix;
	
	/**
	 * Constructs an endpoint with default values.
	 */
	public ListenerEndpoint()
	{
		// Ports default to 0, the endpoint is disabled, and the path suffix stays null.
		super();
		name = "";
		host = "";
		alternateHost = "";
		remoteHost = "";
		contextPath = "";
		strictHost = true;
		secure = false;
		protocol = "";
		domain = "";
	}
	
	/**
	 * Constructs an endpoint with the given property values.
	 * 
	 * @param name the endpoint name
	 * @param host host name or address
	 * @param port listen port
	 * @param alternateHost alternate host
	 * @param remoteHost remote host name or address
	 * @param remotePort remote port
	 * @param contextPath context path
	 * @param enabled endpoint status
	 * @param strictHost host name matching
	 * @param secure secure flag
	 * @param protocol protocol name
	 */
	public ListenerEndpoint(String name, String host, int port, String alternateHost, String remoteHost,
		int remotePort, String contextPath, boolean enabled, boolean strictHost, boolean secure, String protocol)
	{
		// The domain and the path suffix are left null, so the URLs use the host and port forms.
		super();
		this.name = name;
		this.host = host;
		this.port = port;
		this.alternateHost = alternateHost;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.contextPath = contextPath;
		this.enabled = enabled;
		this.strictHost = strictHost;
		this.secure = secure;
		this.protocol = protocol;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getHost()
	{
		return host;
	}
	
	/**
	 * Returns the host name as resolved by global variables.
	 * 
	 * @return the host name or address as resolved by global variables.  
	 */
	public String getResolvedHost()
	{
		return GlobalVariables.resolveVariables(host);
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getPort()
	{
		return port;
	}

	public void setAlternateHost(String alternateHost)
	{
		this.alternateHost = alternateHost;
	}

	public String getAlternateHost()
	{
		return alternateHost;
	}

	public void setRemoteHost(String remoteHost)
	{
		this.remoteHost = remoteHost;
	}

	public String getRemoteHost()
	{
		return remoteHost;
	}
	
	/**
	 * Returns the remote host name as resolved by global variables.
	 * 
	 * @return the remote host name or address as resolved by global variables.  
	 */
	public String getResolvedRemoteHost()
	{
		return GlobalVariables.resolveVariables(remoteHost);
	}

	public void setRemotePort(int remotePort)
	{
		this.remotePort = remotePort;
	}

	public int getRemotePort()
	{
		return remotePort;
	}

	public void setContextPath(String contextPath)
	{
		this.contextPath = contextPath;
	}

	public String getContextPath()
	{
		return contextPath;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
	
	public final boolean isStrictHost()
	{
		return strictHost;
	}

	public final void setStrictHost(boolean strictHost)
	{
		this.strictHost = strictHost;
	}

	public final boolean isSecure()
	{
		return secure;
	}

	public final void setSecure(boolean secure)
	{
		this.secure = secure;
	}

	public final String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	@Override
	public int compareTo(@Nonnull ListenerEndpoint other)
	{
		return name.compareTo(other.name);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof ListenerEndpoint)
		{
			ListenerEndpoint other = (ListenerEndpoint) obj;
			// The path suffix is not compared. Equal endpoints always have equal names, which
			// keeps the name-only hash consistent.
			return StringUtils.equalsNullSafe(other.name, name) &&
				StringUtils.equalsNullSafe(other.host, host) &&
				other.port == port &&
				StringUtils.equalsNullSafe(other.alternateHost, alternateHost) &&
				StringUtils.equalsNullSafe(other.remoteHost, remoteHost) &&
				other.remotePort == remotePort &&
				StringUtils.equalsNullSafe(other.contextPath, contextPath) &&
				StringUtils.equalsNullSafe(other.domain, domain) &&
				other.enabled == enabled &&
				other.strictHost == strictHost &&
				other.secure == secure &&
				StringUtils.equalsNullSafe(other.protocol, protocol);
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Only use name
		return DeepObjects.hashObject(name);
	}

	/**
	 * Builds the URL of this endpoint with an empty path.
	 * 
	 * @return the URL of this endpoint
	 */
	public String getUrl()
	{
		return toUrl("");
	}
	
	/**
	 * Builds the URL of this endpoint.  Without a domain the protocol is the URL scheme, the host (resolved if
	 * it is the any address) and port form the authority and the given value is the URL file.  With a domain the
	 * domain form is returned.
	 * 
	 * @param scheme the URL file
	 * @return the endpoint URL
	 */
	public String toUrl(String scheme)
	{
		final String formattedHost = getProtocol();
		if (StringUtils.isEmpty(domain))
		{
			String resolvedHost = getHost();
			// An any-address bind is replaced by a local host name, so the URL can be used to
			// reach the endpoint.
			if (AddressValidator.isAnyAddress(resolvedHost))
			{
				resolvedHost = AddressValidator.resolveLocalAddress(resolvedHost);
			}
			return buildUrl(formattedHost, resolvedHost, getPort(), scheme);
		}
		// With a domain set, the host, port and given path are all ignored.
		return formatUrl(formattedHost);
	}

	/**
	 * Forms the URL from the given scheme, the domain and the path suffix.
	 * 
	 * @param resolvedHost the scheme of the URL
	 * @return the resolved URL
	 */
	private String formatUrl(String resolvedHost)
	{
		final String suffix;
		if (StringUtils.isEmpty(pathSuffix))
		{
			suffix = "";
		}
		else
		{
			suffix = "/" + pathSuffix;
		}
		return resolvedHost.toLowerCase() + "://" + domain + suffix;
	}
	
	/**
	 * Generates the URL corresponding to the remote host and port, using the protocol as the URL scheme.
	 * 
	 * @param scheme the URL file
	 * @return the remote URL
	 */
	public String toRemoteUrl(String scheme)
	{
		// The protocol is the scheme: remote policies set no context path (FtpPolicy sets it to its protocol).
		if (StringUtils.isEmpty(domain))
		{
			return buildUrl(getProtocol(), getRemoteHost(), getRemotePort(), scheme);
		}
		return formatUrl(getProtocol());
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getDomain()
	{
		return domain;
	}

	/**
	 * Returns the remote URL with an empty path.
	 * 
	 * @return the remote URL
	 */
	public String getRemoteUrl()
	{
		return toRemoteUrl("");
	}
	
	/**
	 * Constructs a URL given the scheme, host, port and context.  The port is adjusted for the scheme before use.  If
	 * the URL can not be built, a URL string is formed from the scheme, host and a positive port.
	 * 
	 * @param scheme the URL scheme
	 * @param host the URL host
	 * @param port the URL port
	 * @param context the URL context
	 * @return the URL string
	 */
	public static String buildUrl(String scheme, String host, int port, String context)
	{
		String url;
		try
		{
			// The port is adjusted for the scheme before the URL is built.
			final int correctedPort = AddressValidator.getNonDefaultPort(scheme, port);
			// An unknown protocol makes the URL constructor throw, which leads to the hand-built
			// form.
			url = new URL(scheme, host, correctedPort, context).toString();
		}
		catch (MalformedURLException e1)
		{
			// Invalid URL, construct one by hand
			StringBuilder builder = new StringBuilder();
			// The hand-built form uses the unadjusted port, leaves it out when it is zero or
			// negative, and omits the context.
			builder.append(scheme.toLowerCase());
			builder.append("://");
			builder.append(host);
			if (port > 0)
			{
				builder.append(":");
				builder.append(port);
			}
			url = builder.toString();
		}
		return url;
	}
	
	/**
	 * Sets the local or remote host and port values as determined by the contents of the given URI string.  The
	 * remote values are set when the alternate host is empty, otherwise the local values are set.
	 * 
	 * @param uri the host or URI to set the values from
	 */
	public void setFromUri(String uri)
	{
		if (!StringUtils.isEmpty(uri))
		{
			try
			{
				// We have a URI value
				final URI checkUri = new URI(uri);
				// A value without a scheme, such as "host", parses as a path. That yields a null
				// host and a port of -1, which are stored as they are. A URI without a port also
				// yields -1.
				final String uriHost = checkUri.getHost();
				final int uriPort = checkUri.getPort();
				if (StringUtils.isEmpty(alternateHost))
				{
					setRemoteHost(uriHost);
					setRemotePort(uriPort);
				}
				else
				{
					setHost(uriHost);
					setPort(uriPort);
				}
			}
			catch (URISyntaxException e)
			{
				// Not a valid URI, use the value itself as the host
				if (StringUtils.isEmpty(alternateHost))
				{
					setRemoteHost(uri);
				}
				else
				{
					setHost(uri);
				}
			}
		}
	}

	public String getPathSuffix()
	{
		return pathSuffix;
	}

	public void setPathSuffix(String pathSuffix)
	{
		this.pathSuffix = pathSuffix;
	}
}

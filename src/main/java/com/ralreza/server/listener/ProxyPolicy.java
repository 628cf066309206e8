/*
 * Holds the settings of an HTTP proxy as a managed object: host, port and optional basic
 * credentials. It opens URL connections through that proxy. getProxy builds a java.net.Proxy
 * lazily and caches it, and setHostname and setPort clear the cache so the next call rebuilds it.
 * openUrlConnection routes through that proxy and adds a Proxy-Authorization header only when
 * authentication is on and both user and password are non-empty.
 */
package com.ralreza.server.listener;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

@TaskLink( url = ProxyPolicy.LINK_URL )
@ListLink( url = ProxyPolicy.LIST_LINK_URL )
@ObjectType( displayKey = "PROXY_POLICY_TYPE" )
public class ProxyPolicy extends AbstractManagedObject
{
  public static final String LINK_URL = "/webadmin/gateway/ProxyPolicyScreen/%s";
  public static final String LIST_LINK_URL = "/webadmin/gateway/ProxyPolicies";
  private static final int DEFAULT_PORT = 8080;

  private String _hostname;
  /**
   * User and password start as empty strings, so an auth-enabled policy with no credentials set
   * sends no authorization header.
   */
  private int _port = DEFAULT_PORT;
  private String _user = "";
  private String _password = "";
  private boolean _useProxyAuth;
  /**
   * Cached proxy built from hostname and port only; the credential setters leave it untouched
   * because they do not affect it.
   */
  private Proxy _proxy;

  
  public final String getHostname()
  {
    return _hostname;
  }

  public final void setHostname(String hostname)
  {
    _proxy = null;
    _hostname = hostname;
  }

  public final int getPort()
  {
    return _port;
  }

  public final void setPort(int port)
  {
    _proxy = null;
    _port = port;
  }

  public final String getUser()
  {
    return _user;
  }

  public final void setUser(String user)
  {
    _user = user;
  }

  public final String getPassword()
  {
    return _password;
  }

  public final void setPassword(String password)
  {
    _password = password;
  }

  public final boolean isUseProxyAuth()
  {
    return _useProxyAuth;
  }

  public final void setUseProxyAuth(boolean useProxyAuth)
  {
    _useProxyAuth = useProxyAuth;
  }


  @Override
  @XmlTransient
  public final String getReferenceName()
  {
    return super.getReferenceName();
  }


  @Override
  @XmlTransient
  public String getDisplayName()
  {
    return super.getDisplayName();
  }

  @Override
  public final Map<String, String> getDisplayParameterMap()
  {
    Map<String, String> displayParameterMap = super.getDisplayParameterMap();

    displayParameterMap.put( ResourceBundleWrapper.LOGGING.getString("PROXY_POL_HOSTNAME"), getHostname() );
    displayParameterMap.put( ResourceBundleWrapper.LOGGING.getString("PROXY_POL_PORT"), Integer.toString( getPort() ) );

    displayParameterMap.put( ResourceBundleWrapper.LOGGING.getString("PROXY_POL_USE_PROX_AUTH"), LogUtils.yesNo( isUseProxyAuth() ) );
    displayParameterMap.put( ResourceBundleWrapper.LOGGING.getString("PROXY_POL_USER"), getUser() );

    // The stored password never enters the display map: it shows as a fixed mask when auth is on
    // and as empty otherwise, even if a password is stored.
    String password = ( isUseProxyAuth() ) ? "********" : "";
    displayParameterMap.put( ResourceBundleWrapper.LOGGING.getString("PROXY_POL_PASSWORD"), password );

    return displayParameterMap;
  }

  public final Proxy getProxy()
  {
    if( _proxy == null )
    {
      // Create socket address from hostname and port
      String hostname = getHostname();
      int port = getPort();
      // InetSocketAddress tries to resolve the hostname here; an unresolvable name yields an
      // unresolved address, while a null hostname or a port outside 0 to 65535 throws
      // IllegalArgumentException.
      InetSocketAddress networkAddress = 
          new InetSocketAddress(hostname, port);

      _proxy = 
        new Proxy( Proxy.Type.HTTP, networkAddress);
    }
    return _proxy;
  }

  public final URLConnection openUrlConnection(URL url) throws IOException
  {
    URLConnection connection = url.openConnection( getProxy() );

    if( isUseProxyAuth() )
    {
      String username = getUser();
      String password = getPassword();
      if ( !StringUtils.isEmpty( username ) && !StringUtils.isEmpty( password ) )
      {
        // The emptiness check above tests the stored value; only that value is passed through
        // GlobalVariables.resolvePassword before it is encoded into the header.
        password = GlobalVariables.resolvePassword( password );
        String basicAuth = HttpUtil.buildBasicAuth(username, password);
        connection.addRequestProperty("Proxy-Authorization", basicAuth);
      }
    }
    return connection;
  }

  @Override
  public ProxyPolicy clone()
  {
    return (ProxyPolicy)super.clone();
  }
}

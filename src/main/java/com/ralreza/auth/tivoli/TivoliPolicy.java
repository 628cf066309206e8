package com.ralreza.auth.tivoli;

import com.ralreza.annotation.ObjectType;
import com.ralreza.auth.login.AbstractExternalLoginPolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import java.util.Map;

/**
 * A Tivoli WebSEAL policy: the WebSEAL host and port that authenticate users, whether it is reached over HTTPS and with which SSL initiation policy, the protected resource that is asked for, and the session cookie name.
 */
@ObjectType(displayKey = "TIVOLI_POLICY_TYPE")
public class TivoliPolicy
        extends AbstractExternalLoginPolicy {

  private boolean enabled = true;
  private String host = "";
  private int port = 443;
  private boolean secureHttp = true;
  private String sslPolicy = "";
  private String resourceName = "/";
  private String cookieName = "PD-H-SESSION-ID";

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public boolean isSecureHttp() {
    return secureHttp;
  }

  public void setSecureHttp(boolean secureHttp) {
    this.secureHttp = secureHttp;
  }

  public String getSslPolicy() {
    return sslPolicy;
  }

  public void setSslPolicy(String sslPolicy) {
    this.sslPolicy = sslPolicy;
  }

  public String getResourceName() {
    return resourceName;
  }

  public void setResourceName(String resourceName) {
    this.resourceName = resourceName;
  }

  public String getCookieName() {
    return cookieName;
  }

  public void setCookieName(String cookieName) {
    this.cookieName = cookieName;
  }

  @Override
  public Map<String, String> getDisplayParameterMap() {
    Map<String, String> result = super.getDisplayParameterMap();
    result.put(ResourceBundleWrapper.LOGGING.getString("TIVOLI_ENABLED"), LogUtils.yesNo(isEnabled()));
    result.put(ResourceBundleWrapper.LOGGING.getString("TIVOLI_HOST"), getHost());
    result.put(ResourceBundleWrapper.LOGGING.getString("TIVOLI_PORT"), String.valueOf(getPort()));
    result.put(ResourceBundleWrapper.LOGGING.getString("TIVOLI_SECURE_HTTP"), LogUtils.yesNo(isSecureHttp()));
    result.put(ResourceBundleWrapper.LOGGING.getString("TIVOLI_SSL_POLICY"), getSslPolicy());
    result.put(ResourceBundleWrapper.LOGGING.getString("TIVOLI_RESOURCE_NAME"), getResourceName());
    result.put(ResourceBundleWrapper.LOGGING.getString("TIVOLI_COOKIE_NAME"), getCookieName());
    return result;
  }

  @Override
  public TivoliPolicy clone() {
    return (TivoliPolicy) super.clone();
  }
}

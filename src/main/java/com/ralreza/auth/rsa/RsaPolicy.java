/*
 * Holds the settings of an RSA SecurID policy: three agent files as raw byte arrays, the agent
 * host string and two flags, each with a plain getter and setter. getDisplayParameterMap shows the
 * files only as yes or no for their presence, never their contents.
 */
package com.ralreza.auth.rsa;

import com.ralreza.annotation.ObjectType;
import com.ralreza.auth.login.AbstractExternalLoginPolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import java.util.Map;

/**
 * An RSA SecurID policy: the agent's server configuration (sdconf.rec), node secret and options files, the address the agent reports, and whether the agent writes debug output.
 */
@ObjectType(displayKey = "RSA_POLICY_TYPE")
public class RsaPolicy
        extends AbstractExternalLoginPolicy {

  /**
   * New policies start enabled; RsaLoginRegistration returns false for a disabled one.
   */
  private boolean enabled = true;
  /**
   * The three byte arrays are null until set. The accessors store and return the array reference
   * itself, so changing an array that was passed in or handed out changes the policy.
   */
  private byte[] serverConfiguration;
  private byte[] nodeSecret;
  private byte[] sdopts;
  /**
   * Empty by default and shown unchanged in the display map.
   */
  private String rsaAgentHost = "";
  /**
   * Off by default.
   */
  private boolean debugEnabled;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public byte[] getServerConfiguration() {
    return serverConfiguration;
  }

  public void setServerConfiguration(byte[] serverConfiguration) {
    this.serverConfiguration = serverConfiguration;
  }

  public byte[] getNodeSecret() {
    return nodeSecret;
  }

  public void setNodeSecret(byte[] nodeSecret) {
    this.nodeSecret = nodeSecret;
  }

  public byte[] getSdopts() {
    return sdopts;
  }

  public void setSdopts(byte[] sdopts) {
    this.sdopts = sdopts;
  }

  public String getRsaAgentHost() {
    return rsaAgentHost;
  }

  public void setRsaAgentHost(String rsaAgentHost) {
    this.rsaAgentHost = rsaAgentHost;
  }

  public boolean isDebugEnabled() {
    return debugEnabled;
  }

  public void setDebugEnabled(boolean debugEnabled) {
    this.debugEnabled = debugEnabled;
  }

  @Override
  public Map<String, String> getDisplayParameterMap() {
    Map<String, String> result = super.getDisplayParameterMap();
    result.put(ResourceBundleWrapper.LOGGING.getString("RSA_POLICY_ENABLED"), LogUtils.yesNo(isEnabled()));
    // A file counts as present only when its array is non-null and non-empty; for example, a
    // zero-length array shows as no.
    result.put(ResourceBundleWrapper.LOGGING.getString("RSA_POLICY_SERVER_CONFIGURATION"), LogUtils.yesNo(serverConfiguration != null && serverConfiguration.length > 0));
    result.put(ResourceBundleWrapper.LOGGING.getString("RSA_POLICY_NODE_SECRET"), LogUtils.yesNo(nodeSecret != null && nodeSecret.length > 0));
    result.put(ResourceBundleWrapper.LOGGING.getString("RSA_POLICY_SDOPTS"), LogUtils.yesNo(sdopts != null && sdopts.length > 0));
    result.put(ResourceBundleWrapper.LOGGING.getString("RSA_POLICY_RSA_AGENT_HOST"), getRsaAgentHost());
    result.put(ResourceBundleWrapper.LOGGING.getString("RSA_POLICY_DEBUG_ENABLED"), LogUtils.yesNo(isDebugEnabled()));
    return result;
  }

  @Override
  public RsaPolicy clone() {
    // Narrows the return type for callers.
    return (RsaPolicy) super.clone();
  }
}

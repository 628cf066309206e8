/*
 * Managed configuration object that selects the IDP operation mode and names the policies each
 * mode needs. The DependsOn annotations link the policy names to the listener and remote policy
 * types. Only the settings that matter for the current mode are added to the display map.
 */
package com.ralreza.server.idp;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

/**
 * How intrusion detection counts are shared between gateways: counted locally (standalone), asked
 * of an enforcer through a remote policy (agent), or answered for agents on a listener
 * (enforcer).
 */
@ObjectType(displayKey = "IDPCONFIG_TYPE")
public final class IdpConfig extends AbstractManagedObject {
  public enum OperationMode {
    STANDALONE,
    AGENT,
    ENFORCER
  }

  /**
   * Defaults to standalone. Both policy names start null and are read only in the modes that use
   * them.
   */
  private OperationMode _operationMode = OperationMode.STANDALONE;
  private String _listenerPolicyName;
  private String _remotePolicyName;
  private boolean _ignoreFailures;
  private boolean _quotaIncludesLocalErrors;

  public OperationMode getOperationMode() {
    return _operationMode;
  }

  public void setOperationMode(OperationMode operationMode) {
    _operationMode = operationMode;
  }

  /**
   * @return the listener that answers agents in enforcer mode
   */
  @DependsOn(type = AbstractListenerPolicy.class)
  public String getListenerPolicyName() {
    return _listenerPolicyName;
  }

  public void setListenerPolicyName(String listenerPolicyName) {
    _listenerPolicyName = listenerPolicyName;
  }

  /**
   * @return the remote policy that reaches the enforcer in agent mode
   */
  @DependsOn(type = AbstractRemotePolicy.class)
  public String getRemotePolicyName() {
    return _remotePolicyName;
  }

  public void setRemotePolicyName(String remotePolicyName) {
    _remotePolicyName = remotePolicyName;
  }

  /**
   * @return true when a failure to reach the enforcer is only logged
   */
  public boolean isIgnoreFailures() {
    return _ignoreFailures;
  }

  public void setIgnoreFailures(boolean ignoreFailures) {
    _ignoreFailures = ignoreFailures;
  }

  /**
   * @return true when requests that failed on this gateway count towards rate quotas
   */
  public boolean isQuotaIncludesLocalErrors() {
    return _quotaIncludesLocalErrors;
  }

  public void setQuotaIncludesLocalErrors(boolean quotaIncludesLocalErrors) {
    _quotaIncludesLocalErrors = quotaIncludesLocalErrors;
  }

  @Override
  public Map<String, String> getDisplayParameterMap() {
    // Starts from the base class's entries and adds the IDP settings under localized keys.
    Map<String, String> map = super.getDisplayParameterMap();
    map.put(ResourceBundleWrapper.LOGGING.getString("IDPCONFIG_KEY_OPERATION_MODE"), _operationMode.name());
    // Agent mode shows the remote policy and the ignore-failures flag, enforcer mode shows the
    // listener policy, and standalone adds neither.
    if (_operationMode == OperationMode.AGENT) {
      map.put(ResourceBundleWrapper.LOGGING.getString("IDPCONFIG_KEY_REMOTE_POLICY"), _remotePolicyName);
      map.put(ResourceBundleWrapper.LOGGING.getString("IDPCONFIG_KEY_IGNORE_FAILURES"), LogUtils.yesNo(_ignoreFailures));
    } else if (_operationMode == OperationMode.ENFORCER) {
      map.put(ResourceBundleWrapper.LOGGING.getString("IDPCONFIG_KEY_LISTENER_POLICY"), _listenerPolicyName);
    }
    // Shown in every mode, rendered as yes or no by LogUtils.yesNo.
    map.put(ResourceBundleWrapper.LOGGING.getString("IDPCONFIG_KEY_QUOTA_INCLUDES_LOCAL_ERRORS"), LogUtils.yesNo(_quotaIncludesLocalErrors));
    return map;
  }
}

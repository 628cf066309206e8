/*
 * Holds the settings of one Oracle Access Manager policy as bean properties with defaults and
 * lists them with labels for display. It nests the security modes, whose SSL flag says whether an
 * SSL initiation policy and password file are needed. The three files are kept as byte arrays, and
 * the display map shows only whether each is present.
 */
package com.ralreza.auth.oam;

import com.ralreza.annotation.ObjectType;
import com.ralreza.auth.login.AbstractExternalLoginPolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import java.util.Map;
import oracle.security.am.asdk.AccessClient;

/**
 * An Oracle Access Manager policy: the access client configuration, wallet and password files, the agent's compatibility and security modes, the SSL initiation policy, and the admin resource users are authorized for.
 */
@ObjectType(displayKey = "OAM_POLICY_TYPE")
public class OAMPolicy
        extends AbstractExternalLoginPolicy {

  /**
   * Enabled by default; the diagnostics and super-user flags default to false.
   */
  private boolean enabled = true;
  private boolean enableDiagnostics;
  /**
   * The three files stay null until set; the getters return the held array itself, not a copy.
   */
  private byte[] configFile;
  private byte[] secretKey;
  private byte[] passwordFile;
  /**
   * Defaults to the OAM_11G compatibility mode of the AccessClient library.
   */
  private AccessClient.CompatibilityMode agentMode = AccessClient.CompatibilityMode.OAM_11G;
  /**
   * OPEN by default, a mode that needs no SSL initiation policy, which matches the empty default
   * below.
   */
  private SecurityMode securityMode = SecurityMode.OPEN;
  private String sslInitiationPolicy = "";
  private String adminResource = "";
  private boolean superUserPolicy;
  /**
   * These two fields and their accessors override those of AbstractExternalLoginPolicy, so the
   * base class's display helper, which calls the getters, reads these fields.
   */
  private boolean restrictMenus;
  private String rolePolicyReferenceName = "";

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnableDiagnostics() {
    return enableDiagnostics;
  }

  public void setEnableDiagnostics(boolean enableDiagnostics) {
    this.enableDiagnostics = enableDiagnostics;
  }

  public byte[] getConfigFile() {
    return configFile;
  }

  public void setConfigFile(byte[] configFile) {
    this.configFile = configFile;
  }

  public byte[] getSecretKey() {
    return secretKey;
  }

  public void setSecretKey(byte[] secretKey) {
    this.secretKey = secretKey;
  }

  public byte[] getPasswordFile() {
    return passwordFile;
  }

  public void setPasswordFile(byte[] passwordFile) {
    this.passwordFile = passwordFile;
  }

  public AccessClient.CompatibilityMode getAgentMode() {
    return agentMode;
  }

  public void setAgentMode(AccessClient.CompatibilityMode agentMode) {
    this.agentMode = agentMode;
  }

  public SecurityMode getSecurityMode() {
    return securityMode;
  }

  public void setSecurityMode(SecurityMode securityMode) {
    this.securityMode = securityMode;
  }

  public String getSslInitiationPolicy() {
    return sslInitiationPolicy;
  }

  public void setSslInitiationPolicy(String sslInitiationPolicy) {
    this.sslInitiationPolicy = sslInitiationPolicy;
  }

  public String getAdminResource() {
    return adminResource;
  }

  public void setAdminResource(String adminResource) {
    this.adminResource = adminResource;
  }

  public boolean isSuperUserPolicy() {
    return superUserPolicy;
  }

  public void setSuperUserPolicy(boolean superUserPolicy) {
    this.superUserPolicy = superUserPolicy;
  }

  public boolean isRestrictMenus() {
    return restrictMenus;
  }

  public void setRestrictMenus(boolean restrictMenus) {
    this.restrictMenus = restrictMenus;
  }

  public String getRolePolicyReferenceName() {
    return rolePolicyReferenceName;
  }

  public void setRolePolicyReferenceName(String rolePolicyReferenceName) {
    this.rolePolicyReferenceName = rolePolicyReferenceName;
  }

  @Override
  public Map<String, String> getDisplayParameterMap() {
    // Starts from the inherited display map and appends the labelled entries in a fixed order.
    Map<String, String> result = super.getDisplayParameterMap();
    result.put(ResourceBundleWrapper.LOGGING.getString("OAM_POLICY_ENABLED"), LogUtils.yesNo(isEnabled()));
    result.put(ResourceBundleWrapper.LOGGING.getString("OAM_POLICY_ENABLE_DIAGNOSTICS"), LogUtils.yesNo(isEnableDiagnostics()));
    // Shows yes only for a non-null, non-empty array, so file contents never enter the display
    // map; an empty array shows no, just like null.
    result.put(ResourceBundleWrapper.LOGGING.getString("OAM_POLICY_CONFIG_FILE"), LogUtils.yesNo(configFile != null && configFile.length > 0));
    result.put(ResourceBundleWrapper.LOGGING.getString("OAM_POLICY_SECRET_KEY"), LogUtils.yesNo(secretKey != null && secretKey.length > 0));
    result.put(ResourceBundleWrapper.LOGGING.getString("OAM_POLICY_PASSWORD_FILE"), LogUtils.yesNo(passwordFile != null && passwordFile.length > 0));
    // String.valueOf prints "null" for an unset mode instead of throwing.
    result.put(ResourceBundleWrapper.LOGGING.getString("OAM_POLICY_AGENT_MODE"), String.valueOf(getAgentMode()));
    result.put(ResourceBundleWrapper.LOGGING.getString("OAM_POLICY_SECURITY_MODE"), String.valueOf(getSecurityMode()));
    // Empty strings are shown as they are, so an unset value appears blank.
    result.put(ResourceBundleWrapper.LOGGING.getString("OAM_POLICY_SSL_INITIATION_POLICY"), getSslInitiationPolicy());
    result.put(ResourceBundleWrapper.LOGGING.getString("OAM_POLICY_ADMIN_RESOURCE"), getAdminResource());
    result.put(ResourceBundleWrapper.LOGGING.getString("OAM_POLICY_SUPER_USER_POLICY"), LogUtils.yesNo(isSuperUserPolicy()));
    result.put(ResourceBundleWrapper.LOGGING.getString("OAM_POLICY_RESTRICT_MENUS"), LogUtils.yesNo(isRestrictMenus()));
    result.put(ResourceBundleWrapper.LOGGING.getString("OAM_POLICY_ROLE_POLICY_REFERENCE_NAME"), getRolePolicyReferenceName());
    return result;
  }

  @Override
  public OAMPolicy clone() {
    return (OAMPolicy) super.clone();
  }
  /**
   * The transport security modes of the access client.
   */
  public enum SecurityMode {
    /** Clear text. */
    OPEN(false),
    /** SSL with a shared certificate authority. */
    SIMPLE(true),
    /** SSL with the agent's own certificate. */
    CERT(true);

    /**
     * Set for each constant: false for OPEN, true for SIMPLE and CERT.
     */
    private final boolean sslRequired;

    SecurityMode(boolean sslRequired) {
      this.sslRequired = sslRequired;
    }

    /**
     * Tells whether the mode needs a password file and an SSL initiation policy.
     *
     * @return true for the SSL modes
     */
    public boolean needsSslInitiationPolicy() {
      return sslRequired;
    }
  }
}

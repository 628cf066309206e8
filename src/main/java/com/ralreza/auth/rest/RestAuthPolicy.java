/*
 * Holds the settings of a REST auth policy as plain fields with getters and setters. These cover
 * how the REST service is reached and called, the processes run on the request and response, the
 * parameter names for the credential's values, the rights given to authenticated users and the
 * cache lifetime. The copy constructor copies every field one by one, and SentryAuthPolicy builds
 * on it. getDisplayParameterMap adds one labelled entry per setting to the superclass map.
 */
package com.ralreza.auth.rest;

import com.ralreza.annotation.ObjectType;
import com.ralreza.auth.login.AbstractExternalLoginPolicy;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.util.resources.ResourceBundleWrapper;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A REST auth policy: the remote policy and path of the REST service that authenticates a credential, the request and response processes around the call, the request parameters that carry the credential's values, and how long authenticated users are cached.
 */
@ObjectType(displayKey = "REST_AUTH_POLICY_TYPE")
public class RestAuthPolicy
        extends AbstractExternalLoginPolicy {

  /**
   * New policies are enabled unless set otherwise.
   */
  private boolean enabled = true;
  /**
   * SentryAuthPolicy sets this to true in both of its constructors; it is false for a plain new
   * policy.
   */
  private boolean sentryAuth;
  /**
   * In milliseconds: 30 minutes gives 30 × 60 × 1000 = 1,800,000.
   */
  private long cacheTimeout = TimeUnit.MINUTES.toMillis(30);
  /**
   * Empty by default; the setters store any value without checks.
   */
  private String remotePolicyName = "";
  private String remotePath = "";
  /**
   * usePost and useBasicAuth are both off for a new policy.
   */
  private boolean usePost;
  private boolean useBasicAuth;
  /**
   * An empty string is the default; propagateHostHeader is a separate flag that is also off by
   * default.
   */
  private String hostHeader = "";
  private boolean propagateHostHeader;
  private String requestProcessName = "";
  /**
   * Both process types default to TASK_LIST_GROUP, whether or not a process name is set.
   */
  private ProcessType requestProcessType = ProcessType.TASK_LIST_GROUP;
  private String responseProcessName = "";
  private ProcessType responseProcessType = ProcessType.TASK_LIST_GROUP;
  /**
   * The policy's own cookie name, separate from cookieNameParameter and cookieValueParameter
   * below, which name the parameters for a cookie's name and value.
   */
  private String cookieName = "";
  /**
   * Default parameter names, each changeable on its own; for example, a fresh policy uses username
   * and password as the names for the user name and password.
   */
  private String userNameParameter = "username";
  private String passwordParameter = "password";
  private String cookieNameParameter = "cookieName";
  private String cookieValueParameter = "cookieValue";
  private String emailParameter = "email";
  private String sha1Parameter = "sha1";
  /**
   * The certificate, its SHA-1 and its DN each have their own configurable parameter name.
   */
  private String certParameter = "certificate";
  private String dnParameter = "dn";
  /**
   * superUser, restrictMenus and rolePolicyReferenceName describe the rights of authenticated
   * users; all are off or empty by default.
   */
  private boolean superUser;
  private boolean restrictMenus;
  private String rolePolicyReferenceName = "";

  /**
   * Creates a copy of the given policy under the same names.
   *
   * @param other the policy to copy
   */
  public RestAuthPolicy(RestAuthPolicy other) {
    // Names go through the validating setters, so an invalid name in the source surfaces as
    // ValidationException.
    try {
      setReferenceName(other.getReferenceName());
      setDisplayName(other.getDisplayName());
    } catch (ValidationException ex) {
      // Wrapped as IllegalArgumentException so the constructor declares no checked exception; the
      // message and cause are kept.
      throw new IllegalArgumentException(ex.getMessage(), ex);
    }
    setDescription(other.getDescription());
    // Every field is copied by plain assignment. A field added to the class must also be added
    // here, or the copy, and so SentryAuthPolicy(other), keeps that field's default.
    enabled = other.enabled;
    sentryAuth = other.sentryAuth;
    cacheTimeout = other.cacheTimeout;
    remotePolicyName = other.remotePolicyName;
    remotePath = other.remotePath;
    usePost = other.usePost;
    useBasicAuth = other.useBasicAuth;
    hostHeader = other.hostHeader;
    propagateHostHeader = other.propagateHostHeader;
    requestProcessName = other.requestProcessName;
    requestProcessType = other.requestProcessType;
    responseProcessName = other.responseProcessName;
    responseProcessType = other.responseProcessType;
    cookieName = other.cookieName;
    userNameParameter = other.userNameParameter;
    passwordParameter = other.passwordParameter;
    cookieNameParameter = other.cookieNameParameter;
    cookieValueParameter = other.cookieValueParameter;
    emailParameter = other.emailParameter;
    sha1Parameter = other.sha1Parameter;
    certParameter = other.certParameter;
    dnParameter = other.dnParameter;
    superUser = other.superUser;
    restrictMenus = other.restrictMenus;
    rolePolicyReferenceName = other.rolePolicyReferenceName;
  }

/**
   * Creates a policy with the default settings.
   */
  public RestAuthPolicy() {
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isSentryAuth() {
    return sentryAuth;
  }

  public void setSentryAuth(boolean sentryAuth) {
    this.sentryAuth = sentryAuth;
  }

  public long getCacheTimeout() {
    return cacheTimeout;
  }

  public void setCacheTimeout(long cacheTimeout) {
    // No range check: zero or a negative value is stored as given.
    this.cacheTimeout = cacheTimeout;
  }

  public String getRemotePolicyName() {
    return remotePolicyName;
  }

  public void setRemotePolicyName(String remotePolicyName) {
    this.remotePolicyName = remotePolicyName;
  }

  public String getRemotePath() {
    return remotePath;
  }

  public void setRemotePath(String remotePath) {
    this.remotePath = remotePath;
  }

  public boolean isUsePost() {
    return usePost;
  }

  public void setUsePost(boolean usePost) {
    this.usePost = usePost;
  }

  public boolean isUseBasicAuth() {
    return useBasicAuth;
  }

  public void setUseBasicAuth(boolean useBasicAuth) {
    this.useBasicAuth = useBasicAuth;
  }

  public String getHostHeader() {
    return hostHeader;
  }

  public void setHostHeader(String hostHeader) {
    this.hostHeader = hostHeader;
  }

  public boolean isPropagateHostHeader() {
    return propagateHostHeader;
  }

  public void setPropagateHostHeader(boolean propagateHostHeader) {
    this.propagateHostHeader = propagateHostHeader;
  }

  public String getRequestProcessName() {
    return requestProcessName;
  }

  public void setRequestProcessName(String requestProcessName) {
    this.requestProcessName = requestProcessName;
  }

  public ProcessType getRequestProcessType() {
    return requestProcessType;
  }

  public void setRequestProcessType(ProcessType requestProcessType) {
    this.requestProcessType = requestProcessType;
  }

  public String getResponseProcessName() {
    return responseProcessName;
  }

  public void setResponseProcessName(String responseProcessName) {
    this.responseProcessName = responseProcessName;
  }

  public ProcessType getResponseProcessType() {
    return responseProcessType;
  }

  public void setResponseProcessType(ProcessType responseProcessType) {
    this.responseProcessType = responseProcessType;
  }

  public String getCookieName() {
    return cookieName;
  }

  public void setCookieName(String cookieName) {
    this.cookieName = cookieName;
  }

  public String getUserNameParameter() {
    return userNameParameter;
  }

  public void setUserNameParameter(String userNameParameter) {
    this.userNameParameter = userNameParameter;
  }

  public String getPasswordParameter() {
    return passwordParameter;
  }

  public void setPasswordParameter(String passwordParameter) {
    this.passwordParameter = passwordParameter;
  }

  public String getCookieNameParameter() {
    return cookieNameParameter;
  }

  public void setCookieNameParameter(String cookieNameParameter) {
    this.cookieNameParameter = cookieNameParameter;
  }

  public String getCookieValueParameter() {
    return cookieValueParameter;
  }

  public void setCookieValueParameter(String cookieValueParameter) {
    this.cookieValueParameter = cookieValueParameter;
  }

  public String getEmailParameter() {
    return emailParameter;
  }

  public void setEmailParameter(String emailParameter) {
    this.emailParameter = emailParameter;
  }

  public String getSha1Parameter() {
    return sha1Parameter;
  }

  public void setSha1Parameter(String sha1Parameter) {
    this.sha1Parameter = sha1Parameter;
  }

  public String getCertParameter() {
    return certParameter;
  }

  public void setCertParameter(String certParameter) {
    this.certParameter = certParameter;
  }

  public String getDnParameter() {
    return dnParameter;
  }

  public void setDnParameter(String dnParameter) {
    this.dnParameter = dnParameter;
  }

  public boolean isSuperUser() {
    return superUser;
  }

  public void setSuperUser(boolean superUser) {
    this.superUser = superUser;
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
    // Starts from the superclass entries and adds one per setting, keyed by its label from the
    // resource bundle. Booleans appear through LogUtils.yesNo and the timeout as raw milliseconds,
    // for example 1800000 for the default.
    Map<String, String> result = super.getDisplayParameterMap();
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_ENABLED"), LogUtils.yesNo(isEnabled()));
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_SENTRY_AUTH"), LogUtils.yesNo(isSentryAuth()));
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_CACHE_TIMEOUT"), String.valueOf(getCacheTimeout()));
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_REMOTE_POLICY_NAME"), getRemotePolicyName());
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_REMOTE_PATH"), getRemotePath());
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_USE_POST"), LogUtils.yesNo(isUsePost()));
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_USE_BASIC_AUTH"), LogUtils.yesNo(isUseBasicAuth()));
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_HOST_HEADER"), getHostHeader());
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_PROPAGATE_HOST_HEADER"), LogUtils.yesNo(isPropagateHostHeader()));
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_REQUEST_PROCESS_NAME"), getRequestProcessName());
    // String.valueOf turns a null type into the text "null" instead of throwing.
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_REQUEST_PROCESS_TYPE"), String.valueOf(getRequestProcessType()));
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_RESPONSE_PROCESS_NAME"), getResponseProcessName());
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_RESPONSE_PROCESS_TYPE"), String.valueOf(getResponseProcessType()));
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_COOKIE_NAME"), getCookieName());
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_USER_NAME_PARAMETER"), getUserNameParameter());
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_PASSWORD_PARAMETER"), getPasswordParameter());
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_COOKIE_NAME_PARAMETER"), getCookieNameParameter());
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_COOKIE_VALUE_PARAMETER"), getCookieValueParameter());
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_EMAIL_PARAMETER"), getEmailParameter());
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_SHA1_PARAMETER"), getSha1Parameter());
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_CERT_PARAMETER"), getCertParameter());
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_DN_PARAMETER"), getDnParameter());
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_SUPER_USER"), LogUtils.yesNo(isSuperUser()));
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_RESTRICT_MENUS"), LogUtils.yesNo(isRestrictMenus()));
    result.put(ResourceBundleWrapper.LOGGING.getString("REST_AUTH_ROLE_POLICY_REFERENCE_NAME"), getRolePolicyReferenceName());
    return result;
  }

  @Override
  public RestAuthPolicy clone() {
    // Narrows the return type; SentryAuthPolicy overrides it again to return its own type.
    return (RestAuthPolicy) super.clone();
  }
}

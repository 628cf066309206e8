/*
 * Configuration of a custom auth policy. It names the request process (by name and type) that
 * authenticates a credential and the request parameter names under which each kind of credential
 * value is handed to that process. It also holds the cookie that carries the session and how long
 * authenticated users stay cached. The setters store values as given, except the cache timeout,
 * which rejects negatives. getDisplayParameterMap adds this policy's settings to the superclass's
 * display map for the management layer.
 */
package com.ralreza.auth.custom;

import com.ralreza.annotation.ObjectType;
import com.ralreza.auth.login.AbstractExternalLoginPolicy;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A custom auth policy: the request process that authenticates a credential, the request
 * parameters the credential's values are passed in, and how long authenticated users are cached.
 */
@ObjectType(displayKey = "CUSTOM_AUTH_POLICY_TYPE")
public class CustomAuthPolicy
        extends AbstractExternalLoginPolicy {

  /** The default time a user stays in the cache, in milliseconds. */
  public static final long DEFAULT_CACHE_TIMEOUT = TimeUnit.MINUTES.toMillis(30);

  /**
   * Policies start out enabled.
   */
  private boolean enabled = true;
  /**
   * Defaults to 30 minutes, which is 1,800,000 ms.
   */
  private long cacheTimeout = DEFAULT_CACHE_TIMEOUT;
  /**
   * Empty by default; CookieCredential.getCookieName reports the first cookie of a request, which
   * can be matched against this name.
   */
  private String cookieName = "";
  private String requestProcessName = "";
  /**
   * Null until set; the process name alone does not say whether it names a task list or a group.
   */
  private ProcessType requestProcessType;
  /**
   * Default parameter names for each credential value. Each can be renamed to match what the
   * request process expects.
   */
  private String userNameParameter = "username";
  private String passwordParameter = "password";
  private String cookieNameParameter = "cookieName";
  private String cookieValueParameter = "cookieValue";
  private String emailParameter = "email";
  private String sha1Parameter = "sha1";
  private String certParameter = "certificate";
  private String dnParameter = "dn";

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Returns how long an authenticated user is cached, in milliseconds; zero turns the cache off.
   *
   * @return the cache timeout
   */
  public long getCacheTimeout() {
    return cacheTimeout;
  }

  public void setCacheTimeout(long cacheTimeout)
          throws ValidationException {
    // Zero passes, and only negatives are rejected, so the stored value is never below zero.
    if (cacheTimeout < 0) {
      // The message carries the rejected value, for example -5.
      throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CUSTOM_AUTH_INVALID_CACHE_TIMEOUT", cacheTimeout));
    }
    this.cacheTimeout = cacheTimeout;
  }

  /**
   * Returns the name of the cookie that carries the user's session.
   *
   * @return the cookie name
   */
  public String getCookieName() {
    return cookieName;
  }

  public void setCookieName(String cookieName) {
    this.cookieName = cookieName;
  }

  /**
   * Returns the name of the task list (or group) that authenticates the credential.
   *
   * @return the process name
   */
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

  @Override
  public Map<String, String> getDisplayParameterMap() {
    // Starts from the superclass's map, so the common settings come first and these entries are
    // added to them.
    Map<String, String> result = super.getDisplayParameterMap();
    result.put(ResourceBundleWrapper.LOGGING.getString("CUSTOM_AUTH_ENABLED"), LogUtils.yesNo(enabled));
    result.put(ResourceBundleWrapper.LOGGING.getString("CUSTOM_AUTH_REQUEST_PROCESS"), requestProcessName);
    result.put(ResourceBundleWrapper.LOGGING.getString("CUSTOM_AUTH_COOKIE_NAME"), cookieName);
    result.put(ResourceBundleWrapper.LOGGING.getString("CUSTOM_AUTH_CACHE_TIMEOUT"),
               Long.toString(TimeUnit.MILLISECONDS.toMinutes(cacheTimeout)));
    result.put(ResourceBundleWrapper.LOGGING.getString("CUSTOM_AUTH_USERNAME_PARAMETER"), userNameParameter);
    result.put(ResourceBundleWrapper.LOGGING.getString("CUSTOM_AUTH_PASSWORD_PARAMETER"), passwordParameter);
    result.put(ResourceBundleWrapper.LOGGING.getString("CUSTOM_AUTH_COOKIE_NAME_PARAMETER"), cookieNameParameter);
    result.put(ResourceBundleWrapper.LOGGING.getString("CUSTOM_AUTH_COOKIE_VALUE_PARAMETER"), cookieValueParameter);
    result.put(ResourceBundleWrapper.LOGGING.getString("CUSTOM_AUTH_EMAIL_PARAMETER"), emailParameter);
    result.put(ResourceBundleWrapper.LOGGING.getString("CUSTOM_AUTH_SHA1_PARAMETER"), sha1Parameter);
    result.put(ResourceBundleWrapper.LOGGING.getString("CUSTOM_AUTH_CERT_PARAMETER"), certParameter);
    result.put(ResourceBundleWrapper.LOGGING.getString("CUSTOM_AUTH_DN_PARAMETER"), dnParameter);
    return result;
  }

  @Override
  public CustomAuthPolicy clone() {
    // Narrows the superclass clone to this type, so callers need no cast. The fields are strings,
    // primitives and an enum-like type, and they are copied by reference.
    return (CustomAuthPolicy) super.clone();
  }
}

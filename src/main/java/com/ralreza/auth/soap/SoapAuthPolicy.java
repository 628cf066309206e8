/*
 * Configuration bean for a SOAP (WS-Trust) login policy built on AbstractExternalLoginPolicy:
 * every setting is a private field with a plain getter and setter that store values without
 * checks. Settings come in pairs, a switch turning a feature on and a companion string naming the
 * policy or values it uses, such as checkIssuer with issuers, which getIssuersArray splits into a
 * list. getDisplayParameterMap adds every setting under a localized label to the base class's map,
 * and clone narrows the inherited copy to this type. String settings default to empty, not null.
 */
package com.ralreza.auth.soap;

import com.ralreza.annotation.ObjectType;
import com.ralreza.auth.login.AbstractExternalLoginPolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.util.resources.ResourceBundleWrapper;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A SOAP (WS-Trust) auth policy: the remote policy and path of the security token service, the token requested and how it is signed, encrypted and checked, the request and response processes around the call, and how long authenticated users are cached.
 */
@ObjectType(displayKey = "SOAP_AUTH_POLICY_TYPE")
public class SoapAuthPolicy
        extends AbstractExternalLoginPolicy {

  /**
   * A new policy starts enabled; every other switch starts false.
   */
  private boolean enabled = true;
  /**
   * The remote policy and path through which the security token service is reached; both start
   * empty.
   */
  private String remotePolicyName = "";
  private String remotePath = "";
  /**
   * The requested token type and the appliesTo value sent with the request; both are empty until
   * configured.
   */
  private String tokenType = "";
  private String appliesTo = "";
  /**
   * Signing switch, paired with the name of the signature policy it uses; the two are stored
   * independently, so a name may be set while the switch is off.
   */
  private boolean sign;
  private String signaturePolicyName = "";
  /**
   * Issuer check switch; issuers holds the accepted issuers as one string separated by commas or
   * white space, parsed on each getIssuersArray call.
   */
  private boolean checkIssuer;
  private String issuers = "";
  /**
   * Audience check switch and the expected audience value paired with it.
   */
  private boolean checkAudience;
  private String audience = "";
  /**
   * Whether a signature is required, paired with the name of the verification policy.
   */
  private boolean signatureRequired;
  private String verificationPolicyName = "";
  /**
   * Whether encryption is required, paired with the name of the decryption policy.
   */
  private boolean encryptionRequired;
  private String decryptionPolicyName = "";
  /**
   * Name and type of the processes run around the call, one for the request and one for the
   * response; both types default to TASK_LIST_GROUP while the names start empty.
   */
  private String requestProcessName = "";
  private ProcessType requestProcessType = ProcessType.TASK_LIST_GROUP;
  private String responseProcessName = "";
  private ProcessType responseProcessType = ProcessType.TASK_LIST_GROUP;
  /**
   * Thirty minutes in milliseconds, 30 × 60 × 1000 = 1,800,000; this is how long authenticated
   * users are cached.
   */
  private long cacheTimeout = TimeUnit.MINUTES.toMillis(30);
  /**
   * Cookie name and the two switches for forwarding cookies to the server and to the client; both
   * switches start off.
   */
  private String cookieName = "";
  private boolean sendCookiesToServer;
  private boolean sendCookiesToClient;
  /**
   * Plain switches stored as given; like the other flags they default to false and appear as yes
   * or no in the display map.
   */
  private boolean forum6Compatible;
  private boolean propagateHostHeader;
  private boolean superUserPolicy;
  private boolean restrictMenus;
  /**
   * Reference name of a role policy, empty while none is set.
   */
  private String rolePolicyReferenceName = "";

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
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

  public String getTokenType() {
    return tokenType;
  }

  public void setTokenType(String tokenType) {
    this.tokenType = tokenType;
  }

  public String getAppliesTo() {
    return appliesTo;
  }

  public void setAppliesTo(String appliesTo) {
    this.appliesTo = appliesTo;
  }

  public boolean isSign() {
    return sign;
  }

  public void setSign(boolean sign) {
    this.sign = sign;
  }

  public String getSignaturePolicyName() {
    return signaturePolicyName;
  }

  public void setSignaturePolicyName(String signaturePolicyName) {
    this.signaturePolicyName = signaturePolicyName;
  }

  public boolean isCheckIssuer() {
    return checkIssuer;
  }

  public void setCheckIssuer(boolean checkIssuer) {
    this.checkIssuer = checkIssuer;
  }

  public String getIssuers() {
    return issuers;
  }

  /**
   * Stored unparsed; getIssuersArray splits it each time it is called.
   */
  public void setIssuers(String issuers) {
    this.issuers = issuers;
  }

  public boolean isCheckAudience() {
    return checkAudience;
  }

  public void setCheckAudience(boolean checkAudience) {
    this.checkAudience = checkAudience;
  }

  public String getAudience() {
    return audience;
  }

  public void setAudience(String audience) {
    this.audience = audience;
  }

  public boolean isSignatureRequired() {
    return signatureRequired;
  }

  public void setSignatureRequired(boolean signatureRequired) {
    this.signatureRequired = signatureRequired;
  }

  public String getVerificationPolicyName() {
    return verificationPolicyName;
  }

  public void setVerificationPolicyName(String verificationPolicyName) {
    this.verificationPolicyName = verificationPolicyName;
  }

  public boolean isEncryptionRequired() {
    return encryptionRequired;
  }

  public void setEncryptionRequired(boolean encryptionRequired) {
    this.encryptionRequired = encryptionRequired;
  }

  public String getDecryptionPolicyName() {
    return decryptionPolicyName;
  }

  public void setDecryptionPolicyName(String decryptionPolicyName) {
    this.decryptionPolicyName = decryptionPolicyName;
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

  public long getCacheTimeout() {
    return cacheTimeout;
  }

  /**
   * No range check is made: zero or a negative value is stored as given.
   */
  public void setCacheTimeout(long cacheTimeout) {
    this.cacheTimeout = cacheTimeout;
  }

  public String getCookieName() {
    return cookieName;
  }

  public void setCookieName(String cookieName) {
    this.cookieName = cookieName;
  }

  public boolean isSendCookiesToServer() {
    return sendCookiesToServer;
  }

  public void setSendCookiesToServer(boolean sendCookiesToServer) {
    this.sendCookiesToServer = sendCookiesToServer;
  }

  public boolean isSendCookiesToClient() {
    return sendCookiesToClient;
  }

  public void setSendCookiesToClient(boolean sendCookiesToClient) {
    this.sendCookiesToClient = sendCookiesToClient;
  }

  public boolean isForum6Compatible() {
    return forum6Compatible;
  }

  public void setForum6Compatible(boolean forum6Compatible) {
    this.forum6Compatible = forum6Compatible;
  }

  public boolean isPropagateHostHeader() {
    return propagateHostHeader;
  }

  public void setPropagateHostHeader(boolean propagateHostHeader) {
    this.propagateHostHeader = propagateHostHeader;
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
    // Starts from the base class's map and adds to it, so the result holds both the inherited
    // entries and the ones below.
    Map<String, String> result = super.getDisplayParameterMap();
    // Flags are rendered with LogUtils.yesNo, process types with String.valueOf so a null type
    // shows as "null", and strings as stored.
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_ENABLED"), LogUtils.yesNo(isEnabled()));
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_REMOTE_POLICY_NAME"), getRemotePolicyName());
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_REMOTE_PATH"), getRemotePath());
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_TOKEN_TYPE"), getTokenType());
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_APPLIES_TO"), getAppliesTo());
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_SIGN"), LogUtils.yesNo(isSign()));
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_SIGNATURE_POLICY_NAME"), getSignaturePolicyName());
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_CHECK_ISSUER"), LogUtils.yesNo(isCheckIssuer()));
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_ISSUERS"), getIssuers());
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_CHECK_AUDIENCE"), LogUtils.yesNo(isCheckAudience()));
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_AUDIENCE"), getAudience());
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_SIGNATURE_REQUIRED"), LogUtils.yesNo(isSignatureRequired()));
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_VERIFICATION_POLICY_NAME"), getVerificationPolicyName());
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_ENCRYPTION_REQUIRED"), LogUtils.yesNo(isEncryptionRequired()));
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_DECRYPTION_POLICY_NAME"), getDecryptionPolicyName());
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_REQUEST_PROCESS_NAME"), getRequestProcessName());
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_REQUEST_PROCESS_TYPE"), String.valueOf(getRequestProcessType()));
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_RESPONSE_PROCESS_NAME"), getResponseProcessName());
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_RESPONSE_PROCESS_TYPE"), String.valueOf(getResponseProcessType()));
    // The timeout is shown as the raw millisecond count, for example 1800000 for the default.
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_CACHE_TIMEOUT"), String.valueOf(getCacheTimeout()));
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_COOKIE_NAME"), getCookieName());
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_SEND_COOKIES_TO_SERVER"), LogUtils.yesNo(isSendCookiesToServer()));
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_SEND_COOKIES_TO_CLIENT"), LogUtils.yesNo(isSendCookiesToClient()));
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_FORUM6_COMPATIBLE"), LogUtils.yesNo(isForum6Compatible()));
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_PROPAGATE_HOST_HEADER"), LogUtils.yesNo(isPropagateHostHeader()));
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_SUPER_USER_POLICY"), LogUtils.yesNo(isSuperUserPolicy()));
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_RESTRICT_MENUS"), LogUtils.yesNo(isRestrictMenus()));
    result.put(ResourceBundleWrapper.LOGGING.getString("SOAP_AUTH_ROLE_POLICY_REFERENCE_NAME"), getRolePolicyReferenceName());
    return result;
  }

  @Override
  public SoapAuthPolicy clone() {
    // Narrows the return type so callers get a SoapAuthPolicy without casting.
    return (SoapAuthPolicy) super.clone();
  }
  /**
   * Returns the accepted issuers, given as a list separated by commas or white space.
   *
   * @return the issuers, without empty entries
   */
  public String[] getIssuersArray() {
    List<String> result = new ArrayList<>();
    // Guards against a null passed to setIssuers; null yields an empty array.
    if (issuers != null) {
      // The pattern splits on runs of commas and white space: "a, b  c" gives a, b and c. A
      // leading separator, as in ", a", makes split return an empty first element, which the check
      // below drops; trailing empty elements are already removed by split.
      for (String issuer : issuers.split("[,\\s]+")) {
        if (!issuer.isEmpty()) {
          result.add(issuer);
        }
      }
    }
    // An empty or all-separator string ends as a zero-length array, never null.
    return result.toArray(new String[0]);
  }
}

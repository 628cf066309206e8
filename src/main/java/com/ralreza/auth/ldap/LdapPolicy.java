package com.ralreza.auth.ldap;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.auth.login.AbstractExternalLoginPolicy;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.restapi.jaxrs.model.annotation.SecretData;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.EnumValue;
import com.ralreza.util.validation.constraints.NullOrNotBlank;
import com.wordnik.swagger.annotations.ApiModelProperty;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@TaskLink(url = "/showLdapPolicy.do?policyName=%s")
@ListLink(url = "/showLdapList.do")
@ObjectType(displayKey = "LDAP_POLICY_TYPE")
@XmlRootElement(name = "ldapPolicy")
@XmlType(name = "")
@PolicyAccess(resourceName = "ldapPolicies")
public class LdapPolicy extends AbstractExternalLoginPolicy
{
  /** The URL for a LDAP policy link */
  public static final String LINK_URL = "/showLdapPolicy.do?policyName=%s";
  /** The URL for a list of LDAP policies link */
  public static final String LIST_LINK_URL = "/showLdapList.do";

  private boolean _haltOnUserFound;

  public enum AuthenticationTypes
  {
    /** NONE     = "none"; */
    NONE("none"),
    /** SIMPLE   = "simple"; */
    SIMPLE("simple"),
    /** SASL     = "sasl"; */
    SASL("sasl");

    private final String lowercaseName;

    private AuthenticationTypes(String lowercaseName)
    {
      this.lowercaseName = lowercaseName;
    }

    public String getLowercaseName()
    {
      return lowercaseName;
    }
  }

  /** The default LDAP port */
  public static final int DEFAULT_LDAP_PORT                   = 389;
  /** The default LDAP cache timeout milliseconds. */
  public static final long DEFAULT_CACHE_TIMEOUT_MILLIS       = TimeUnit.MINUTES.toMillis(30);
  /** The default LDAP read timeout. */
  public static final int DEFAULT_READ_TIMEOUT                = 2;

  private String _context;            // root DN in which to search for users
  private String _host;               // host address for ldap
  private String _password;           // admin password authentication
  private String _principal;          // admin user authentication
  private boolean _useSsl;            // protocol specifier
  /**
   * Empty means no specific policy, and the display then shows the system policy label.
   */
  private String _sslInitiationPolicy = "";
  private int _port;                  // port for ldap server

  private String _userId;             // attribute id of login user
  private String _passwordId;         // attribute id of password attribute
  private String _emailId;            // attribute id of email address
  private String _certificateId;      // attribute id of certificate attribute
  private String _groupId;            // attribute id of group attribute (typically memebers)
  private AuthenticationTypes _authMechanismType;
                                      // mechanism for authentication
  private ContextType _contextTypeEnum;
  private String _dnId;               // attribute id for dn
  private String _filterId;           // attribute id of filter field
  private String _filterValue;        // value to filter
  private String _filter;             // filter defining legal users
  private boolean _isEnabled;         // status of this policy
  private boolean _isAdmin;           // status of admin privileges for this policy

  private long _cacheTimeoutMillis = DEFAULT_CACHE_TIMEOUT_MILLIS;
  private int _readTimeout         = DEFAULT_READ_TIMEOUT;

  private SearchScope _searchScope;   // Directory scope for search
  private boolean _enhancedGroupSearch; // Use an enhanced search to reduce number of group queries

  private Referral _referralProcessing;
  private List<String> _attributeIds; // Attributes (e.g. FullName) the server should return with user entry

  {
    _userId           = "uid";
    _passwordId       = "userPassword";
    _groupId          = "uniquemember";
    _emailId          = "mail";
    _certificateId    = "userCertificate";
    _port             = DEFAULT_LDAP_PORT;
    _authMechanismType = AuthenticationTypes.SIMPLE;
    _contextTypeEnum   = ContextType.USER;
    _dnId             = "";
    _filterId         = "";
    _filterValue      = "";
    _filter           = "";
    _isEnabled        = true;
    _isAdmin          = false;
    _searchScope      = SearchScope.SUBTREE_SCOPE;
    _enhancedGroupSearch = false;
    _referralProcessing = Referral.FOLLOW;
    // The list starts empty rather than null, so join and clone receive a list unless null is set
    // explicitly.
    setAttributeIds(new ArrayList<>(0));
  }

  /**
   * The <strong>isEnhancedGroupSearch</strong> attribute specifies whether
   * or not to use an enhanced search when retrieving groups for the user.
   * @return true if this is a enhanced group search.
   */
  public boolean isEnhancedGroupSearch()
  {
    return _enhancedGroupSearch;
  }

  /**
   * The <strong>setEnhancedGroupSearch</strong> attribute specifies whether
   * or not to use an enhanced search when retrieving groups for the user.
   *
   * @param enabled
   *          true if this is a enhanced group search.
   */
  public void setEnhancedGroupSearch(boolean enabled)
  {
    _enhancedGroupSearch = enabled;
  }

  /**
   * @return the integer type value for this object.
   */
  public int getType()
  {
    return 0;
  }

  /**
   * The <b>getContext</b> method returns context in which LDAP should search for users
   * @return The context of the search.
   */
  @NullOrNotBlank
  @ApiModelProperty
  @XmlElement
  public String getContext()
  {
    return _context;
  }

  @Deprecated
  public void setPolicyName(String name)
  {
    try {
      setReferenceName(name);
      setDisplayName(name);
    } catch (ValidationException e) {
      // The checked ValidationException is rethrown unchecked because this method declares no
      // exceptions. The save flag is only set when both names were accepted.
      throw new IllegalArgumentException(e.getMessage());
    }
    setMarkedToBeSaved(true);
  }


  /**
   * The <b>setContext</b> method sets context in which LDAP should search for users
   * @param context String context in which to search.
   */
  public void setContext(String context) throws ValidationException
  {
    // The empty check has to come first. An empty string parses as a valid LdapName, so the parse
    // alone would not reject it.
    if(StringUtils.isEmpty(context)) throw getException("LDAP_POLICY_ROOT_DN_CANNOT_BE_EMPTY");

    try {
      // The DN syntax check runs on the resolved value, but the unresolved string is stored. This
      // keeps variable expressions in place for later resolution. The field is only assigned when
      // parsing succeeds.
      new LdapName(GlobalVariables.resolveVariables(context));
      _context = context;
    } catch (InvalidNameException e) {
      throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_INVALID_ROOT_DN"));
    }
  }

  /**
   * The <b>getHost</b> method returns host address for LDAP server
   * @return The String host address for the LDAP server
   */

  @ApiModelProperty
  @XmlElement
  public String getHost()
  {
    return _host;
  }

  /**
   * Returns the normalized host address, which is the host property value with any
   * embedded variable expressions resolved.
   *
   * @return the normalized host address
   * @see GlobalVariables#resolveVariables(String)
   */
  public String getNormalizedHost() {
    // The host is resolved again on every call, so changes to the variables take effect without
    // resetting the host.
    return GlobalVariables.resolveVariables(_host);
  }

  /**
   * The <b>setHost</b> method sets the host address for the LDAP server
   * @param host String host name
   */
  public void setHost(String host) throws ValidationException
  {
    if(StringUtils.isEmpty(host)) throw getException("LDAP_POLICY_HOST_CANNOT_BE_EMPTY");
    // The empty check runs first so that a missing host gets its own message, not the invalid-host
    // one.
    if(!AddressValidator.isHostOrAddress(host)) throw getException("LDAP_POLICY_INVALID_HOST");

    _host = host;
  }

  /**
   * The <b>getPassword</b> method returns the LDAP password of the administor authenticator
   * @return The String admin password for the LDAP authenticator
   */
  @ApiModelProperty
  @XmlElement
  @SecretData
  public String getPassword()
  {
    return _password;
  }

  /**
   * The <b>setPassword</b> method sets the LDAP password of the administor authenticator
   * @param password String LDAP admin password
   */
  public void setPassword(String password)
  {
    _password = password;
  }

  /**
   * The <b>getPrincipal</b> method returns principal in LDAP path formatted string
   * i.e. cn=somebody,ou=somewhere,o=someplace
   * @return The user/group authenticator
   */
  @ApiModelProperty
  @XmlElement
  public String getPrincipal()
  {
    return _principal;
  }

  /**
   * The <b>setPrincipal</b> method sets principal LDAP path notation string
   * i.e. cn=somebody,ou=somewhere,o=someplace
   * @param principal String principal
   */
  public void setPrincipal(String principal) throws ValidationException
  {
    try
    {
      // As with setContext, the resolved value is validated but the raw value is kept. Unlike the
      // root DN, there is no emptiness check here, and LdapName accepts an empty DN.
      new LdapName(GlobalVariables.resolveVariables(principal));
      _principal = principal;
    }
    catch (InvalidNameException e)
    {
      throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_INVALID_USER", principal));
    }
  }

  /**
   * The <b>isUseSSL</b> method determines if the protocol uses SSL
   * @return true if the ssl protocol is being used
   */
  @ApiModelProperty
  @XmlElement
  public boolean isUseSsl()
  {
    return _useSsl;
  }

  /**
   * The <b>setUseSsl</b> method sets the protocol level
   * @param useSsl The boolean protocol value
   */
  public void setUseSsl(boolean useSsl)
  {
    _useSsl = useSsl;
  }

  @DependsOn(type=SslInitiationPolicy.class, methodName="isUseSsl", dependencyType=DependencyType.STRONG)
  @ApiModelProperty
  @XmlElement
  public String getSslInitiationPolicy()
  {
    return _sslInitiationPolicy;
  }

  public void setSslInitiationPolicy(String sslInitiationPolicy)
  {
    _sslInitiationPolicy = sslInitiationPolicy;
  }

  /**
   * The <b>getPort</b> method returns the port number for the LDAP server
   * @return The int port number
   */
  @ApiModelProperty
  @XmlElement
  public int getPort()
  {
    return _port;
  }

  /**
   * The <b>setPort</b> method sets the port number for the LDAP server
   * @param port int port
   */
  public void setPort(int port) throws ValidationException
  {
    if(!AddressValidator.isValidPort(port)) throw getException("LDAP_POLICY_INVALID_PORT");

    _port = port;
  }

  /**
   * The <b>getUserId</b> method gets the username attribute for the LDAP server
   * (Default uid)
   * @return The String user attribute
   */
  @ApiModelProperty
  @XmlElement
  public String getUserId()
  {
    return _userId;
  }

  /**
   * The <b>setUserId</b> method sets the username attribute for the LDAP server
   * (Default uid)
   * @param userId String user alias
   */
  public void setUserId(String userId) throws ValidationException
  {
    // The username attribute is required. validateAttribute alone would let an empty value
    // through.
    if(StringUtils.isEmpty(userId)) throw getException("LDAP_POLICY_USERNAME_ATTRIBUTE_CANNOT_BE_EMPTY");
    validateAttribute(userId);

    _userId = userId;
  }

  /**
   * The <b>getPasswordId</b> method returns password attribute for the LDAP server
   * (Default userPassword)
   * @return The String user password attribute
   */
  @ApiModelProperty
  @XmlElement
  public String getPasswordId()
  {
    return _passwordId;
  }

  /**
   * The <b>setPasswordId</b> method sets the password attribute for the LDAP server
   * @param passwordId String password alias
   */
  public void setPasswordId(String passwordId) throws ValidationException
  {
    validateAttribute(passwordId);
    _passwordId = passwordId;
  }

  /**
   * The <b>setAuthMechanism</b> method sets the authentication mechanism for binding to the server
   * @param mechanism Mechanism identifier
   * @deprecated This method has been deprecated. Use the setAuthMechanismType method instead!
   */
  @Deprecated
  public void setAuthMechanism(String mechanism) throws ValidationException
  {
    // The policy is marked for saving even when the value falls back to SIMPLE.
    setMarkedToBeSaved(true);

    try
    {
      // Matching is case-insensitive, so "simple" maps to SIMPLE. A null mechanism throws
      // NullPointerException, and an unknown name throws IllegalArgumentException. Both are caught
      // below and fall back to SIMPLE, so this method never rejects input.
      setAuthMechanismType(AuthenticationTypes.valueOf(mechanism.toUpperCase()));

    }
    catch(IllegalArgumentException|NullPointerException e)
    {
      // unknown or missing mechanism falls back to SIMPLE
      setAuthMechanismType(AuthenticationTypes.SIMPLE);
    }
  }

  /**
   * The <b>getAuthMechanismType</b> method gets the authentication mechanism for binding to the server
   * @return AuthenticationTypes enum based on configuration.
   */
  @ApiParam(defaultValue = "SIMPLE")
  @EnumValue(AuthenticationTypes.class)
  @ApiModelProperty
  @XmlElement(name = "authenticationType")
  public AuthenticationTypes getAuthMechanismType()
  {
    return _authMechanismType;
  }

  /**
   * The <b>setAuthMechanismType</b> method sets the authentication mechanism for binding to the server
   * @param types The AuthenticationType enumeration
   */
  public void setAuthMechanismType(AuthenticationTypes  types) throws ValidationException
  {
    // Null is rejected here because getDisplayParameterMap calls getLowercaseName on this field
    // without a null check.
    if(types == null) throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_UNSUPPORTED_AUTH"));
    _authMechanismType = types;
  }

  @ApiModelProperty
  @XmlElement(name = "contextType")
  public final ContextType getContextTypeEnum()
  {
    return _contextTypeEnum;
  }

  public final void setContextTypeEnum(ContextType type)
  {
    _contextTypeEnum = type;
  }

  /**
   * The <b>setContextType</b> method sets the search for group or user profile
   * @param contextType int type of lookup integer value
   * @deprecated This method has been deprecated.  Use the setContextTypeEnum method instead!
   */
  @Deprecated
  public void setContextType(int contextType)
  {
    // Only ids 0 and 1 are accepted. Any other value throws before the context type or the save
    // flag is changed.
    if (contextType == 0 || contextType == 1) {
      _contextTypeEnum = ContextType.getById(contextType);
      setMarkedToBeSaved(true);
    } else {
      throw new IllegalArgumentException("Illegal context type: " + contextType);
    }
  }

  /**
   * The <b>setGroupId</b> method sets the group identifier attribute
   * @param groupId String group id attribute
   */
  public void setGroupId(String groupId) throws ValidationException
  {
    // The group attribute is required for the same reason as the username attribute.
    if(StringUtils.isEmpty(groupId)) throw getException("LDAP_POLICY_GROUP_ATTRIBUTE_CANNOT_BE_EMPTY");
    validateAttribute(groupId);
    _groupId = groupId;
  }

  /**
   * The <b>getGroupId</b> method gets the group identifier attribute
   * @return String group id attribute
   */
  @ApiModelProperty
  @XmlElement
  public String getGroupId()
  {
    return _groupId;
  }

  /**
   * The <b>getProviderUrl</b> method returns the url of LDAP server context
   * @return The String LDAP server context in contact with host
   */
  public String getProviderUrl()
  {
    return getProviderUrl(_context);
  }

  /**
   * Returns the LDAP server url with the URL-encoded context appended.
   * @param context String context in which to search.
   */
  public String getProviderUrl(String context)
  {
    // getLdapUrl concatenates the raw host, so variable resolution for the host happens here on
    // the whole base URL.
    String retval = GlobalVariables.resolveVariables(getLdapUrl());
    try
    {
      // The context is resolved before encoding, so variable expressions are expanded and then
      // escaped. If the charset lookup fails, the catch below returns the base URL with no context
      // path at all.
      String encodedContext = URLEncoder.encode(GlobalVariables.resolveVariables(context), "UTF8");
      // URLEncoder uses form encoding, which turns spaces into '+'. In a URL path '+' is a literal
      // plus, so it is changed to %20. For example, "ou=Staff List,o=local" becomes
      // "ou%3DStaff%20List%2Co%3Dlocal".
      retval = retval + "/" + encodedContext.replaceAll("\\+", "%20");
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }

    return retval;
  }

  /**
   * The <b>setEmailId</b> method sets the email id field
   * @param emailId The emailId to set.
   */
  public void setEmailId(String emailId) throws ValidationException
  {
    validateAttribute(emailId);

    _emailId = emailId;
  }

  /**
   * The <b>getEmailId</b> method gets the email id field
   * @return Returns the emailId.
   */
  @ApiModelProperty
  @XmlElement
  public String getEmailId()
  {
    return _emailId;
  }

  /**
   * The <b>setCertificateId</b> method sets the certificate id field
   * @param certificateId The CertificateId to set.
   */
  public void setCertificateId(String certificateId) throws ValidationException
  {
    validateAttribute(certificateId);

    _certificateId = certificateId;
  }

  /**
   * The <b>getCertificateId</b> method gets the certificate id field
   * @return Returns the certificateId.
   */
  @ApiModelProperty
  @XmlElement
  public String getCertificateId()
  {
    return _certificateId;
  }

  /**
   * The <b>setDnId</b> method sets the dnId.
   * @param dnId The dnId to set.
   */
  public void setDnId(String dnId) throws ValidationException
  {
    validateAttribute(dnId);

    _dnId = dnId;
  }

  /**
   * The <b>getDnId</b> method gets the dnId.
   * @return Returns the dnId.
   */
  @ApiModelProperty
  @XmlElement
  public String getDnId()
  {
    return _dnId;
  }

  /**
   * The <b>setFilterId</b> method sets the filterId.
   * @param filterId The filterId to set.
   */
  public void setFilterId(String filterId) throws ValidationException
  {
    validateAttribute(filterId);

    _filterId = filterId;
  }

  /**
   * The <b>getFilterId</b> method gets the filterId.
   * @return Returns the filterId.
   */
  @ApiModelProperty
  @XmlElement
  public String getFilterId()
  {
    return _filterId;
  }

  /**
   * The <b>setFilterValue</b> method sets the filterValue.
   * @param filterValue The filterValue to set.
   */
  public void setFilterValue(String filterValue)
  {
    this._filterValue = filterValue;
  }

  /**
   * The <b>getFilterValue</b> method gets the filterValue.
   * @return Returns the filterValue.
   */
  @ApiModelProperty
  @XmlElement
  public String getFilterValue() {
    return _filterValue;
  }

  /**
   * The <b>getLdapUrl</b> method returns the base necessary to construct a connection
   * @return Returns the url of the ldap server.
   */
  public String getLdapUrl()
  {
    // The host is not resolved here, so the result may still contain variable expressions.
    return "ldap://" + _host + ":" + _port;
  }

  @ApiModelProperty
  @XmlElement
  public final boolean isEnabled()
  {
    return _isEnabled;
  }

  public final void setEnabled(boolean enabled) {
    _isEnabled = enabled;
  }

  public final boolean isAdmin() {
    return _isAdmin;
  }

  public final void setAdmin(boolean admin) {
    _isAdmin = admin;
  }

  @ApiModelProperty
  @XmlElement
  public final long getCacheTimeout()
  {
    return _cacheTimeoutMillis;
  }

  public final void setCacheTimeout(long timeoutMillis)
  {
    // Zero is allowed and disables caching, since isCacheEnabled requires a value greater than
    // zero. Negative values throw without changing the stored value.
    if (timeoutMillis < 0) {
      throw new IllegalArgumentException();
    } else {
      _cacheTimeoutMillis = timeoutMillis;
    }
  }

  public final String getFilter()
  {
    return _filter;
  }

  public final void setFilter(String filter)
  {
    this._filter = filter;
  }

  //////////////////////////////////////////////////////////
  // Support
  //////////////////////////////////////////////////////////

  private ValidationException getException(String key)
  {
    return new ValidationException(ResourceBundleWrapper.LOGGING.getString(key));
  }

  /**
   * Checks that a non-empty attribute name is a legal LDAP attribute id.
   */
  private static void validateAttribute(String attribute) throws ValidationException
  {
    // Null or empty attribute names pass this check, so optional attribute ids can be cleared. A
    // non-empty name must start with a letter: "mail" passes and "1mail" fails.
    if (!StringUtils.isEmpty(attribute) &&
       !attribute.matches("\\p{Alpha}[\\p{Alpha}\\p{Digit}-;]*"))
    {
      throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_INVALID_ATTRIBUTE", attribute));
    }
  }

  /**
   * @return the readTimeout
   */
  @ApiModelProperty
  @XmlElement(name = "readTimeoutMinutes")
  public int getReadTimeout() {
    return _readTimeout;
  }

  /**
   * @param timeoutMinutes the timeout in minutes
   */
  public void setReadTimeout(int timeoutMinutes) {
    // The value is in minutes, as the XML element name readTimeoutMinutes says. Zero is accepted,
    // and negative values throw without changing the field.
    if (timeoutMinutes < 0) {
      throw new IllegalArgumentException();
    } else {
      _readTimeout = timeoutMinutes;
    }
  }

  /**
   * @return the searchScope
   */
  @ApiModelProperty
  @XmlElement
  public SearchScope getSearchScope() {
    return _searchScope;
  }

  /**
   * @param searchScope the searchScope to set
   */
  public void setSearchScope(SearchScope searchScope) {
    // Null is not rejected here, but getDisplayParameterMap calls getScope() on this value.
    _searchScope = searchScope;
  }

  /**
   * @return the referral
   */
  @ApiModelProperty
  @XmlElement
  public final Referral getReferralProcessing() {
    return _referralProcessing;
  }

  /**
   * @param referral the referral to set
   */
  public final void setReferralProcessing(Referral referral) {
    // Null is not rejected here, but getDisplayParameterMap calls name() on this value.
    _referralProcessing = referral;
  }

  /**
   * @return the attributesIds
   */
  public List<String> getAttributeIds() {
    return _attributeIds;
  }

  /**
   * @param attributesIds the attributesIds to set
   */
  public void setAttributeIds(List<String> attributesIds) {
    this._attributeIds = attributesIds;
  }

  public void setHaltOnUserFound(boolean haltOnUserFound)
  {
    _haltOnUserFound = haltOnUserFound;
  }

  public boolean isHaltOnUserFound()
  {
    return _haltOnUserFound;
  }

  @Override
  public Map<String, String> getDisplayParameterMap()
  {
    Map displayParameterMap = super.getDisplayParameterMap();

    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_ENABLE_PRIVILEGED_ACCESS"),
        LogUtils.yesNo(isAdmin()));

    // Entries put later replace earlier ones with the same key. Keys are localized labels, so two
    // labels that resolve to the same text keep only the last value.
    displayParameterMap.putAll(getExternalLoginPolicyDisplayParameterMap());
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_HOST"), this._host);
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_PORT"), Integer.toString(this._port));
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_USE_SSL_TO_CONNECT"),
                            ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_USE_SSL_TO_CONNECT_CHOICE", (_useSsl ? 0 : 1)));
    final String sslInitiationPolicy;
    // An empty initiation policy name is shown as the system policy label.
    if (StringUtils.isEmpty(_sslInitiationPolicy)) {
      sslInitiationPolicy = ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_SYSTEM_POLICY");
    } else {
      sslInitiationPolicy = _sslInitiationPolicy;
    }
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_SSL_INITIATION_POLICY"), sslInitiationPolicy);

    final String authenticationType = _authMechanismType.getLowercaseName();
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_AUTHENTICATION_TYPE"), authenticationType);
    // An unset principal is shown as an empty string. Host and root DN are put as they are, even
    // when null.
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_USER"), _principal == null ? "" : _principal);
    // The password is always shown masked. The stored value never reaches this map.
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_PASSWORD"), "********");

    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_CACHE_TIMEOUT"),
                            Long.toString(TimeUnit.MILLISECONDS.toMinutes(_cacheTimeoutMillis)));
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_READ_TIMEOUT"),
                            Integer.toString(getReadTimeout()));
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_ROOT_DN"), _context);
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_CONTEXT"), getContextTypeString());

    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_OPTIMIZED_GROUP_SEARCH"),
                            LogUtils.enabledText(isEnhancedGroupSearch()));

    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_HALT_ON_USER_FOUND"),
                            LogUtils.enabledText(isHaltOnUserFound()));

    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_SEARCH_SCOPE"),
                            ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_SEARCH_SCOPE_OPTIONS", getSearchScope().getScope()));

    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_REFERRAL_PROCESSING"),
                            ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_REFERRAL_CHOICE_" + getReferralProcessing().name()));

    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_USERNAME_ATTRIBUTE"), _userId);
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_GROUP_ATTRIBUTE"), _groupId);
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_PASSWORD_ATTRIBUTE"), _passwordId);
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_EMAIL_ATTRIBUTE"), _emailId);
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_CERTIFICATE_ATTRIBUTE"), _certificateId);
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_DN_ATTRIBUTE"), _dnId);
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_FILTER_ATTRIBUTE"), _filterId);
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_FILTER_VALUE"), _filterValue);
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_FILTER"), getFilter());
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_ATTRIBUTE_IDS"), StringUtils.join(getAttributeIds()));
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_ENABLED"), LogUtils.yesNo(isEnabled()));

    return displayParameterMap;
  }

  @Override
  public LdapPolicy clone() {
    LdapPolicy theClone = (LdapPolicy) super.clone();
    // The attribute list is copied so the clone and the original do not share one mutable list.
    // The other fields are strings, enums or primitives, which need no copying.
    theClone.setAttributeIds(new ArrayList<>(getAttributeIds()));
    return theClone;
  }


  @ApiModelProperty
  @XmlElement(name = "contextType")
  public String getContextTypeString()
  {
    return ResourceBundleWrapper.LOGGING.getString("LDAP_POLICY_CONTEXT_CHOICE", _contextTypeEnum.getId());
  }

  public boolean isCacheEnabled()
  {
    // With the default of 1,800,000 ms this returns true. With 0 it returns false.
    return _cacheTimeoutMillis > 0;
  }

  @Override
  public boolean isHaltOnUserFound(ProcessState processState)
  {
    // Halt only when configured to and an LDAP error was recorded in the process state
    return isHaltOnUserFound() && processState.hasAttribute("ldap.error");
  }
}

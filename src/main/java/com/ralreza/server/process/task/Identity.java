/*
 * Identifies who sent the current request, using the mechanism named by _idMechanism, and then
 * enforces an ACL policy for that user. The mechanisms are client certificate, cookies,
 * WS-Security, SAML assertion, SAML browser SSO, OAuth, an XML attribute, a signature certificate
 * or REST. execute picks a path by that string, and each path either leaves an AccessUser on the
 * ProcessState or aborts with an unauthorized error. The certificate, cookie, XML and signature
 * paths also fire IDP user rules and call checkAcl themselves. Non-SSO mechanisms then pass
 * through the redirect policy. The many bean properties feed both the processing paths and the
 * display map, and the is/use predicates near the end decide which dependent settings apply.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.auth.ExternalUser;
import com.ralreza.auth.CertificateCredential;
import com.ralreza.auth.CookieCredential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.UsernameCredential;
import com.ralreza.auth.login.LoginManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.HttpAuthHelper;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.webservice.sts.WsTrustSupport;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.ParametersException;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.server.security.oauth.OAuthFlow;
import com.ralreza.server.security.oauth.OAuthProvider;
import com.ralreza.server.security.oauth.OAuthTokenUtils;
import com.ralreza.server.security.rest.RestIdentityProcessor;
import com.ralreza.server.security.saml.SamlAssertionProcessor;
import com.ralreza.server.security.saml.SamlSettings;
import com.ralreza.server.security.replay.WssProcessor;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * Identifies a user by the configured identity mechanism and checks the
 * user's access against an ACL policy.
 * <p>
 * Task type: TL_TYPE
 * </p>
 */
@TaskLink(url = "/showTaskIdentity.do?taskListReferenceName=%s&index=%s")
@ObjectType(displayKey = "TL_TYPE")
public final class Identity extends AbstractTask
{
	public static final String LINK_URL = "/showTaskIdentity.do?taskListReferenceName=%s&index=%s";

	// user identity mechanisms
	public static final String PROTOCOL = "protocol";   	    // uses Secure Sockets certificate
    public static final String COOKIE = "cookie";               // uses HTTP cookies
	public static final String WS_SECURITY = "ws-security"; 	// uses WS-Security
	public static final String SAML = "saml"; 					// uses SAML
    public static final String SAML_SSO = "samlSso";            // uses SAML-based Web Browser SSO
    public static final String OAUTH = "oauth";                 // uses OAuth token
    public static final String OAUTH_SSO = "oauthSso";          // uses OAuth-based web browser SSO
	public static final String XML = "xml"; 					// retrieves identity from XML
	public static final String DSIG = "dsig"; 					// retrieves identity from signature
    public static final String REST = "rest";                   // uses REST-style identity processing

	// tokens types
	public static final String EMAIL = "email";					// username format is RFC 822 email
	public static final String X509 = "x509";					// username format is certificate DN
	public static final String UNSPECIFIED = "unspecified";		// username format is unspecified SAML name identifier
	public static final String PERSISTENT = "persistent";		// username format is unique identifier that persists across sessions from same issuer
	public static final String TRANSIENT = "transient";		// username format is unique identifier that has temporary use during single session from same issuer
	public static final String ATTRIBUTE = "attribute";			// username format is SAML attribute
	/**
	 * Default for _passwordName when the no-argument constructor is used.
	 */
	public static final String DEFAULT_PASSWORD_NAME = "Password";
	/**
	 * Request parameter name that the constructor assigns to _samlSsoRedirectParameter.
	 */
	public static final String DEFAULT_REDIRECT_PARAMETER = "target";
    // subject options for AuthnRequest
    private static final int DEFAULT_REQUEST_SUBJECT = 5;

	public static final int MAX_CACHE_TIMEOUT = 120;

	/**
	 * When true, credentials go through LoginManager.login with the ACL policy attached; when
	 * false, an ExternalUser is built directly from the certificate or username and is not checked
	 * against a user store.
	 */
	private boolean _mapUser;
	/**
	 * ACL policy name; an empty value makes isAuthorized grant access without consulting
	 * AccessManager.
	 */
	private String _policyName;
	/**
	 * Holds one of the mechanism constants; execute, getDisplayParameterMap and the is* predicates
	 * all branch on it.
	 */
	private String _idMechanism;
	/**
	 * Used only with ws-security; the display code calls equals on it, so it must be non-null
	 * whenever that mechanism is selected.
	 */
	private String _wssTokenType;
	private boolean _samlCheckIssuerByName;
	/**
	 * Raw issuer list as configured, kept for display; setSamlIssuers keeps it and the tokenized
	 * _samlIssuers in step.
	 */
	private String _strSamlIssuers;
	/**
	 * Tokenized form of _strSamlIssuers that createSamlParameters hands to SamlSettings; clone
	 * copies this array so copies do not share it.
	 */
	private String[] _samlIssuers;
	private boolean _samlCheckAudience;
	private String _samlAudience;
	private String _samlFormat;
	private String _samlSubjName;
	/**
	 * In the display, value type 1 hides the subject name row; other values show it.
	 */
	private int _samlSubjValueType;
	private String _samlAttrName;
	private String _samlAttrNamespace;
    private int _samlAttrValueType;
    // SAML SSO initialization parameters
	private boolean _samlSsoServiceInitiated = true;
    private String _samlSsoRemoteUrl;   	    // Identity Provider server's binding URL
    /**
     * Blank means "use the incoming request URL", both as the AuthnRequest return URL and as the
     * host and port that checkRedirect compares against.
     */
    private String _samlSsoLocalUrl    = "";   	// Service Provider server's return URL (callback)
    private String _samlSsoRedirectParameter;   // target URL for Identity Provider to return to (parameter name)
    private String _samlSsoRequestIssuer;       // name of the application that makes the SAML AuthnRequest
	// Verification
	private String _verificationPolicy;

	private boolean _isPasswordRequired;
	private boolean _isNonceRequired;
	private boolean _isTimestampRequired;
	private boolean _isFutureTimestampAllowed;
	private boolean _isSignatureRequired; // SAML Response signature requirement
	private String _adviceVerificationPolicy;
	private boolean _isAdviceSignatureRequired;

    private boolean _isEncryptionRequired; // if decryption is needed
	private String _decryptionPolicy;

	private boolean _isRemoveToken;

    private boolean _isSign; // if signature to be added
	private String _signaturePolicy;
	private boolean _isIncludeCerts;

    // SAML SSO settings

    private boolean _forceAuth;

    /**
     * Only when true does the display list the requested subject value type and name.
     */
    private boolean _requestSubject;
    private int _reqSubjValueType = DEFAULT_REQUEST_SUBJECT;
    private String _reqSubjName;

	private String _passwordName; // for XML attribute authentication
	// OAuth settings
	private OAuthProvider _oauthProvider = OAuthFlow.defaultProvider;
	private String _oauthScope;
	private String _oauthTokenRemotePolicyName;
	private String _oauthTokenRemotePath;
	private String _oauthClientId;
	private String _oauthClientSecret;
	private String _oauthValidateClientId;
	private String _oauthValidateClientSecret;
	private boolean _oauthBasicAuth;
	private boolean _oauthSslAuth;
	private String _oauthServiceRemotePolicyName;
	private String _oauthServiceRemotePath;

	// OAuth task list groups
	private String _requestTaskListGroupName;
	private String _responseTaskListGroupName;

	// Salesforce specific settings
	private String _salesforceInstance;
	/**
	 * Stored in milliseconds but displayed in whole minutes, truncated; for example 90000 ms shows
	 * as 1.
	 */
	private long _cacheTimeoutMillis;

	// OpenID Connect specific settings
	private String _openIdKeyStoreRemotePolicyName;
	private String _openIdKeyStoreRemotePath;

	private boolean _limitSamlValidity;
	private boolean _limitWssValidity;
	/**
	 * Both limits default to WSSecurity.DEFAULT_TTL_MILLIS; the display shows them only when the
	 * matching limit flag is on, but createSamlParameters always passes the SAML value.
	 */
	private long _maxSamlValidityMillis = WSSecurity.DEFAULT_TTL_MILLIS;
	private long _maxWssValidityMillis = WSSecurity.DEFAULT_TTL_MILLIS;
	/**
	 * Defaults to true, unlike the other validity flags, which start false.
	 */
	private boolean _allowEarlyValidity = true;
	private boolean _validateSubjectConfirmationData;
	private boolean _oauthUserInfoEnabled;
	private boolean _jwtAccessTokens;

	/**
	 * Delegates to the full constructor with defaults: map users, empty ACL policy (so any user is
	 * authorized), client-certificate mechanism, username WSS tokens, email SAML format, password
	 * and signature required, token removal on.
	 */
	public Identity()
	{
		this(true, "", PROTOCOL, "username", true, "http://www.vendor.example/sentry", EMAIL, "User",
			1,
                "http://www.vendor.example/sentry", "User", 1,
                DEFAULT_PASSWORD_NAME, "", true, true, true);
	}

	/**
	 * Besides storing its arguments, it fixes defaults that have no parameter: nonce and timestamp
	 * not required, future timestamps allowed, encryption not required, OAuth user info enabled,
	 * plus the SSO request issuer and redirect parameter.
	 */
	public Identity(boolean mapUser, String policyName, String idMechanism,
		String wssTokenType, boolean samlCheckIssuerByName, String samlIssuers,
		String samlFormat, String samlSubjName, int samlSubjValueType,
        String samlAttrNamespace, String samlAttrName, int samlAttrValueType,
        String passwordName, String verificationPolicy, boolean isPasswordRequired,
		boolean isSignatureRequired, boolean isRemoveToken)
	{
		_mapUser = mapUser;
		_policyName = policyName;
		_idMechanism = idMechanism;
		_wssTokenType = wssTokenType;
		_samlCheckIssuerByName = samlCheckIssuerByName;
		_samlFormat = samlFormat;
		_samlSubjName = samlSubjName;
		_samlSubjValueType = samlSubjValueType;
		_samlAttrNamespace = samlAttrNamespace;
		_samlAttrName = samlAttrName;
        // Goes through the setter, which here only assigns the field.
        setSamlAttributeValueType(samlAttrValueType);
        _passwordName = passwordName;
		_verificationPolicy = verificationPolicy;
		_isPasswordRequired = isPasswordRequired;
		_isNonceRequired = false;
		_isTimestampRequired = false;
		_isFutureTimestampAllowed = true;
		_isSignatureRequired = isSignatureRequired;
		_isEncryptionRequired = false;
		_isRemoveToken = isRemoveToken;
		_oauthUserInfoEnabled = true;
		// setSamlIssuers ignores null, so passing null leaves both issuer fields null and
		// getSamlIssuersArray returns null.
		setSamlIssuers(samlIssuers);
		setSamlSsoRequestIssuer("http://www.vendor.example/sentry");
		setSamlSsoRedirectParameter(DEFAULT_REDIRECT_PARAMETER);
	}


	public boolean isMapUser()
	{
		return _mapUser;
	}

	public void setMapUser(boolean mapUser)
	{
		_mapUser = mapUser;
	}

	@DependsOn(type = AclPolicy.class)
	public String getAclPolicy()
	{
		return _policyName;
	}

	public void setAclPolicy(String policyName)
	{
		_policyName = policyName;
	}

	public String getIdMechanism()
	{
		return _idMechanism;
	}

	public void setIdMechanism(String idMechanism)
	{
		_idMechanism = idMechanism;
	}

	public String getWssTokenType()
	{
		return _wssTokenType;
	}

	public void setWssTokenType(String wssTokenType)
	{
		_wssTokenType = wssTokenType;
	}

	public boolean isSamlCheckIssuerByName()
	{
		return _samlCheckIssuerByName;
	}

	public void setSamlCheckIssuerByName(boolean samlCheckIssuerByName)
	{
		_samlCheckIssuerByName = samlCheckIssuerByName;
	}

	public String[] getSamlIssuersArray()
	{
		return _samlIssuers;
	}

	/**
	 * Splits the list on whitespace and commas and drops empty tokens, so "a, b\tc" gives
	 * {"a","b","c"}; a null argument leaves both the previous string and array in place.
	 */
	public void setSamlIssuers(String samlIssuers)
	{
		if (samlIssuers != null)
		{
			_strSamlIssuers = samlIssuers;
			final List list = new ArrayList();
            final StringTokenizer st = new StringTokenizer(samlIssuers, " \t\n\r\f,");
			while (st.hasMoreTokens())
                list.add(st.nextToken());
			// A raw List is used, so the cast is needed to get a String[] back.
			_samlIssuers = (String[])list.toArray(new String[0]);
		}
	}

	public String getSamlIssuers()
	{
		return _strSamlIssuers;
	}

	public boolean isSamlCheckAudience()
	{
		return _samlCheckAudience;
	}

	public void setSamlCheckAudience(boolean samlCheckAudience)
	{
		_samlCheckAudience = samlCheckAudience;
	}

	public String getSamlAudience()
	{
		return _samlAudience;
	}

	/**
	 * Null is ignored, so once an audience is set it can only be replaced, never cleared back to
	 * null.
	 */
	public void setSamlAudience(String samlAudience)
	{
		if (samlAudience != null)
			_samlAudience = samlAudience;
	}

	public String getSamlFormat()
	{
		return _samlFormat;
	}

	public void setSamlFormat(String samlFormat)
	{
		_samlFormat = samlFormat;
	}

	public String getSamlSubjectName()
	{
		return _samlSubjName;
	}

	public void setSamlSubjectName(String samlSubjectName)
	{
		_samlSubjName = samlSubjectName;
	}

	public int getSamlSubjectValueType()
	{
		return _samlSubjValueType;
	}

	public void setSamlSubjectValueType(int samlSubjectValueType)
	{
		_samlSubjValueType = samlSubjectValueType;
	}

	public String getSamlAttributeNamespace()
	{
		return _samlAttrNamespace;
	}

	public void setSamlAttributeNamespace(String samlAttributeNamespace)
	{
		_samlAttrNamespace = samlAttributeNamespace;
	}

	public String getSamlAttributeName()
	{
		return _samlAttrName;
	}

	public void setSamlAttributeName(String samlAttributeName)
	{
		_samlAttrName = samlAttributeName;
	}

	public int getSamlAttributeValueType()
	{
		return _samlAttrValueType;
	}

	public void setSamlAttributeValueType(int samlAttributeValueType)
	{
		_samlAttrValueType = samlAttributeValueType;
	}

	public boolean isSamlSsoServiceInitiated()
	{
		return _samlSsoServiceInitiated;
	}

	public void setSamlSsoServiceInitiated(boolean samlSsoServiceInitiated)
	{
		_samlSsoServiceInitiated = samlSsoServiceInitiated;
	}

	public String getSamlSsoRemoteUrl()
	{
		return _samlSsoRemoteUrl;
	}

	public void setSamlSsoRemoteUrl(String samlSsoRemoteUrl)
	{
		_samlSsoRemoteUrl = samlSsoRemoteUrl;
	}

	public String getSamlSsoLocalUrl()
	{
		return _samlSsoLocalUrl;
	}

	public void setSamlSsoLocalUrl(String samlSsoLocalUrl)
	{
		_samlSsoLocalUrl = samlSsoLocalUrl;
	}

	public String getSamlSsoRedirectParameter()
	{
		return _samlSsoRedirectParameter;
	}

	public void setSamlSsoRedirectParameter(String samlSsoRedirectParameter)
	{
		_samlSsoRedirectParameter = samlSsoRedirectParameter;
	}

	public String getSamlSsoRequestIssuer()
	{
		return _samlSsoRequestIssuer;
	}

	public void setSamlSsoRequestIssuer(String samlSsoRequestIssuer)
	{
		_samlSsoRequestIssuer = samlSsoRequestIssuer;
	}

	/**
	 * isVerify, defined below in this class, is true for WS-Security with X.509 tokens or for any
	 * SAML mechanism with signatures required.
	 */
	@DependsOn(type = VerificationPolicy.class, methodName = "isVerify")
	public String getVerificationPolicy()
	{
		return _verificationPolicy;
	}

	public void setVerificationPolicy(String verificationPolicy)
	{
		_verificationPolicy = verificationPolicy;
	}

	public boolean isPasswordRequired()
	{
		return _isPasswordRequired;
	}

	public void setPasswordRequired(boolean passwordRequired)
	{
		_isPasswordRequired = passwordRequired;
	}

	public boolean isNonceRequired()
	{
		return _isNonceRequired;
	}

	public void setNonceRequired(boolean nonceRequired)
	{
		_isNonceRequired = nonceRequired;
	}

	public boolean isTimestampRequired()
	{
		return _isTimestampRequired;
	}

	public void setTimestampRequired(boolean timestampRequired)
	{
		_isTimestampRequired = timestampRequired;
	}

	public boolean isFutureTimestampAllowed()
	{
		return _isFutureTimestampAllowed;
	}

	public void setFutureTimestampAllowed(boolean futureTimestampAllowed)
	{
		_isFutureTimestampAllowed = futureTimestampAllowed;
	}

	public boolean isSignatureRequired()
	{
		return _isSignatureRequired;
	}

	public void setSignatureRequired(boolean signatureRequired)
	{
		_isSignatureRequired = signatureRequired;
	}

	public boolean isAdviceSignatureRequired()
	{
		return _isAdviceSignatureRequired;
	}

	public void setAdviceSignatureRequired(boolean adviceSignatureRequired)
	{
		_isAdviceSignatureRequired = adviceSignatureRequired;
	}

	@DependsOn(type = VerificationPolicy.class, methodName = "isAdviceVerificationRequired")
	public String getAdviceVerificationPolicy()
	{
		return _adviceVerificationPolicy;
	}

	public void setAdviceVerificationPolicy(String adviceVerificationPolicy)
	{
		_adviceVerificationPolicy = adviceVerificationPolicy;
	}

	public boolean isEncryptionRequired()
	{
		return _isEncryptionRequired;
	}

	public void setEncryptionRequired(boolean encryptionRequired)
	{
		_isEncryptionRequired = encryptionRequired;
	}

	@DependsOn(type = DecryptionPolicy.class, methodName = "isDecrypt")
	public String getDecryptionPolicy()
	{
		return _decryptionPolicy;
	}

	public void setDecryptionPolicy(String decryptionPolicy)
	{
		_decryptionPolicy = decryptionPolicy;
	}

	public boolean isRemoveToken()
	{
		return _isRemoveToken;
	}

	public void setRemoveToken(boolean removeToken)
	{
		_isRemoveToken = removeToken;
	}

	public boolean isSign()
	{
		return _isSign;
	}

	public void setSign(boolean sign)
	{
		_isSign = sign;
	}

	@DependsOn(type = SignaturePolicy.class, methodName = "isSsoSign")
	public String getSignaturePolicy()
	{
		return _signaturePolicy;
	}

	public void setSignaturePolicy(String signaturePolicy)
	{
		_signaturePolicy = signaturePolicy;
	}

	public boolean isIncludeCerts()
	{
		return _isIncludeCerts;
	}

	public void setIncludeCerts(boolean includeCerts)
	{
		_isIncludeCerts = includeCerts;
	}

	public boolean isForceAuth()
	{
		return _forceAuth;
	}

	public void setForceAuth(boolean forceAuth)
	{
		_forceAuth = forceAuth;
	}

	public boolean isRequestSubject()
	{
		return _requestSubject;
	}

	public void setRequestSubject(boolean requestSubject)
	{
		_requestSubject = requestSubject;
	}

	public String getRequestSubjectName()
	{
		return _reqSubjName;
	}

	public void setRequestSubjectName(String requestSubjectName)
	{
		_reqSubjName = requestSubjectName;
	}

	public int getRequestSubjectValueType()
	{
		return _reqSubjValueType;
	}

	public void setRequestSubjectValueType(int requestSubjectValueType)
	{
		_reqSubjValueType = requestSubjectValueType;
	}

	public String getPasswordName()
	{
		return _passwordName;
	}

	public void setPasswordName(String passwordName)
	{
		_passwordName = passwordName;
	}

	public OAuthProvider getOAuthProvider()
	{
		return _oauthProvider;
	}

	public void setOAuthProvider(OAuthProvider provider)
	{
		_oauthProvider = provider;
	}

	public String getOAuthScope()
	{
		return _oauthScope;
	}

	public void setOAuthScope(String oauthScope)
	{
		_oauthScope = oauthScope;
	}

	@DependsOn(type = AbstractNetworkPolicy.class, methodName = "isUseTokenRemotePolicy")
	public String getOAuthTokenRemotePolicyName()
	{
		return _oauthTokenRemotePolicyName;
	}

	public void setOAuthTokenRemotePolicyName(String oauthTokenRemotePolicyName)
	{
		_oauthTokenRemotePolicyName = oauthTokenRemotePolicyName;
	}

	public String getOAuthTokenRemotePath()
	{
		return _oauthTokenRemotePath;
	}

	public void setOAuthTokenRemotePath(String oauthTokenRemotePath)
	{
		_oauthTokenRemotePath = oauthTokenRemotePath;
	}

	public String getOAuthClientId()
	{
		return _oauthClientId;
	}

	public void setOAuthClientId(String oauthClientId)
	{
		_oauthClientId = oauthClientId;
	}

	public String getOAuthClientSecret()
	{
		return _oauthClientSecret;
	}

	public void setOAuthClientSecret(String oauthClientSecret)
	{
		_oauthClientSecret = oauthClientSecret;
	}

	public String getOAuthValidateClientId()
	{
		return _oauthValidateClientId;
	}

	public void setOAuthValidateClientId(String oauthValidateClientId)
	{
		_oauthValidateClientId = oauthValidateClientId;
	}

	public String getOAuthValidateClientSecret()
	{
		return _oauthValidateClientSecret;
	}

	public void setOAuthValidateClientSecret(String oauthValidateClientSecret)
	{
		_oauthValidateClientSecret = oauthValidateClientSecret;
	}

	public boolean isOAuthBasicAuth()
	{
		return _oauthBasicAuth;
	}

	public void setOAuthBasicAuth(boolean oauthBasicAuth)
	{
		_oauthBasicAuth = oauthBasicAuth;
	}

	public boolean isOAuthSslAuth()
	{
		return _oauthSslAuth;
	}

	public void setOAuthSslAuth(boolean oauthSslAuth)
	{
		_oauthSslAuth = oauthSslAuth;
	}

	@DependsOn(type = AbstractNetworkPolicy.class, methodName = "isUseServiceRemotePolicy")
	public String getOAuthServiceRemotePolicyName()
	{
		return _oauthServiceRemotePolicyName;
	}

	public void setOAuthServiceRemotePolicyName(String oauthServiceRemotePolicyName)
	{
		_oauthServiceRemotePolicyName = oauthServiceRemotePolicyName;
	}

	public String getOAuthServiceRemotePath()
	{
		return _oauthServiceRemotePath;
	}

	public void setOAuthServiceRemotePath(String oauthServiceRemotePath)
	{
		_oauthServiceRemotePath = oauthServiceRemotePath;
	}

	@DependsOn(type = TaskListGroup.class, methodName = "isUseTaskLists")
	public String getRequestTaskListGroupName()
	{
		return _requestTaskListGroupName;
	}

	public void setRequestTaskListGroupName(String requestTaskListGroupName)
	{
		_requestTaskListGroupName = requestTaskListGroupName;
	}

	@DependsOn(type = TaskListGroup.class, methodName = "isUseTaskLists")
	public String getResponseTaskListGroupName()
	{
		return _responseTaskListGroupName;
	}

	public void setResponseTaskListGroupName(String responseTaskListGroupName)
	{
		_responseTaskListGroupName = responseTaskListGroupName;
	}

	public String getSalesforceInstance()
	{
		return _salesforceInstance;
	}

	public void setSalesforceInstance(String salesforceInstance)
	{
		_salesforceInstance = salesforceInstance;
	}

	public long getCacheTimeout()
	{
		return _cacheTimeoutMillis;
	}

	public void setCacheTimeout(long cacheTimeoutMillis)
	{
		_cacheTimeoutMillis = cacheTimeoutMillis;
	}

	@DependsOn(type= AbstractNetworkPolicy.class, methodName = "isUseKeyStoreRemotePolicy")
	public String getOpenIdKeyStoreRemotePolicyName()
	{
		return _openIdKeyStoreRemotePolicyName;
	}

	public void setOpenIdKeyStoreRemotePolicyName(String openIdKeyStoreRemotePolicyName)
	{
		_openIdKeyStoreRemotePolicyName = openIdKeyStoreRemotePolicyName;
	}

	public String getOpenIdKeyStoreRemotePath()
	{
		return _openIdKeyStoreRemotePath;
	}

	public void setOpenIdKeyStoreRemotePath(String openIdKeyStoreRemotePath)
	{
		_openIdKeyStoreRemotePath = openIdKeyStoreRemotePath;
	}

	public boolean isLimitWssValidity()
	{
		return _limitWssValidity;
	}

	public void setLimitWssValidity(boolean limitWssValidity)
	{
		_limitWssValidity = limitWssValidity;
	}

	public long getMaxWssValidityMillis()
	{
		return _maxWssValidityMillis;
	}

	public void setMaxWssValidityMillis(long maxWssValidityMillis)
	{
		_maxWssValidityMillis = maxWssValidityMillis;
	}

	public boolean isLimitSamlValidity()
	{
		return _limitSamlValidity;
	}

	public void setLimitSamlValidity(boolean limitSamlValidity)
	{
		_limitSamlValidity = limitSamlValidity;
	}

	/**
	 * Affects only the SAML limit; the WS-Security limit keeps its own setter.
	 */
	@Deprecated
	public void setLimitValidity(boolean limitValidity)
	{
		setLimitSamlValidity(limitValidity);
	}

	public long getMaxSamlValidityMillis()
	{
		return _maxSamlValidityMillis;
	}

	public void setMaxSamlValidityMillis(long maxSamlValidityMillis)
	{
		_maxSamlValidityMillis = maxSamlValidityMillis;
	}

	/**
	 * Forwards to the SAML maximum only; _maxWssValidityMillis is unaffected.
	 */
	@Deprecated
	public void setMaxValidityMillis(long maxValidityMillis)
	{
		setMaxSamlValidityMillis(maxValidityMillis);
	}

	public boolean isAllowEarlyValidity()
	{
		return _allowEarlyValidity;
	}

	public void setAllowEarlyValidity(boolean allowEarlyValidity)
	{
		_allowEarlyValidity = allowEarlyValidity;
	}

	public boolean isValidateSubjectConfirmationData()
	{
		return _validateSubjectConfirmationData;
	}

	public void setValidateSubjectConfirmationData(boolean validateSubjectConfirmationData)
	{
		_validateSubjectConfirmationData = validateSubjectConfirmationData;
	}

	public boolean isOAuthUserInfoEnabled()
	{
		return _oauthUserInfoEnabled;
	}

	public void setOAuthUserInfoEnabled(boolean oauthUserInfoEnabled)
	{
		_oauthUserInfoEnabled = oauthUserInfoEnabled;
	}

	public boolean isJwtAccessTokens()
	{
		return _jwtAccessTokens;
	}

	public void setJwtAccessTokens(boolean jwtAccessTokens)
	{
		_jwtAccessTokens = jwtAccessTokens;
	}

	/**
	 * Builds label-to-value rows for the task summary: common rows first, then one
	 * mechanism-specific section, then the error template row last. Labels come from the LOGGING
	 * bundle and boolean values go through LogUtils.yesNo.
	 */
	@Override
	public Map<String, String> getDisplayParameterMap()
	{
		String idMechanism = getIdMechanism();

		final String errorTemplateName = getErrorTemplateName();
		final Map<String, String> map = super.getDisplayParameterMap();
		// The XML mechanism is shown as "attribute", and because idMechanism is replaced before
		// the branch below, the ATTRIBUTE branch is what handles xml.
		if (XML.equals(idMechanism))
			idMechanism = ATTRIBUTE;
		// An empty error template name is shown as the bundle's "from policy" text.
		String tmplName = errorTemplateName;
		if (StringUtils.isEmpty(tmplName))
			tmplName = LOGGING.getString("TASK_FROM_POLICY");

		map.put(LOGGING.getString("TASK_IDENTITY_MAP_USER"), LogUtils.yesNo(isMapUser()));
		map.put(LOGGING.getString("TASK_IDENTITY_ACL_POLICY"), getAclPolicy());
		map.put(LOGGING.getString("TASK_IDENTITY_USER_MECHANISM"), idMechanism);

		if (WS_SECURITY.equals(idMechanism))
		{
			getWssDisplayParameters(map);
			// With a SAML token type inside WS-Security, the SAML rows are added too, and those
			// include the remove-token row.
			if (getWssTokenType().equals(SAML)) //get SAML params as well
				getSamlDisplayParameters(map);
		}
		else if (SAML.equals(idMechanism) || SAML_SSO.equals(idMechanism))
		{
			getSamlDisplayParameters(map);
		}
		else if (OAUTH.equals(idMechanism) || OAUTH_SSO.equals(idMechanism))
		{
			getOAuthDisplayParameters(map);
		}
		else if (ATTRIBUTE.equals(idMechanism))
		{
			map.put(LOGGING.getString("TASK_IDENTITY_SAML_ATTR_NAME"), getSamlAttributeName());
			// replace the field "Subject name" with "Password name"
			map.put(LOGGING.getString("TASK_IDENTITY_PASSWORD_NAME"), getPasswordName());
		}
		map.put(LOGGING.getString("TASK_ERROR_TEMPLATE"), tmplName);

		return map;
	}

	/**
	 * Adds WS-Security rows: the token type, the validity limit in whole minutes (300000 ms shows
	 * as 5), then rows that depend on the token type.
	 */
	private void getWssDisplayParameters(final Map<String, String> map)
	{
		final String tokenTypeValue = getWssTokenType();
		final boolean limit = isLimitWssValidity();

		map.put(LOGGING.getString("TASK_IDENTITY_WSS_TOKEN_TYPE"), tokenTypeValue);

		map.put(LOGGING.getString("TASK_IDENTITY_LIMIT_WSS_VALIDITY"), LogUtils.yesNo(limit));
		if (limit)
		{
			map.put(LOGGING.getString("TASK_IDENTITY_MAX_WSS_VALIDITY"),
				Long.toString(TimeUnit.MILLISECONDS.toMinutes(getMaxWssValidityMillis())));
		}
		// X.509 tokens show the verification policy, and "username" tokens show the password,
		// nonce and timestamp flags; other token types add neither.
		if (tokenTypeValue.equals(X509))
		{
			map.put(LOGGING.getString("TASK_IDENTITY_VER_POLICY"), getVerificationPolicy());
		}
		else if (tokenTypeValue.equals("username"))
		{
			map.put(LOGGING.getString("TASK_IDENTITY_PASSWORD_REQUIRED"), LogUtils.yesNo(isPasswordRequired()));
			map.put(LOGGING.getString("TASK_IDENTITY_NONCE_REQUIRED"), LogUtils.yesNo(isNonceRequired()));
			map.put(LOGGING.getString("TASK_IDENTITY_TIMESTAMP_REQUIRED"), LogUtils.yesNo(isTimestampRequired()));
			map.put(LOGGING.getString("TASK_IDENTITY_FUTURE_TIMESTAMP_ALLOWED"), LogUtils.yesNo(isFutureTimestampAllowed()));
		}
		// Skipped for SAML tokens because getSamlDisplayParameters already adds the remove-token
		// row when the mechanism is not SAML SSO, which holds under ws-security.
		if (!tokenTypeValue.equals(SAML))
		{
			map.put(LOGGING.getString("TASK_IDENTITY_REMOVE_TOKEN"), LogUtils.yesNo(isRemoveToken()));
		}
	}

	/**
	 * Adds SAML rows shared by the assertion, WS-Security SAML and SAML SSO mechanisms. The
	 * SSO-only request and signing rows are inserted in the middle.
	 */
	private void getSamlDisplayParameters(final Map<String, String> map)
	{
		final boolean isSsoMechanism = SAML_SSO.equals(getIdMechanism());
		final String samlFormatValue = getSamlFormat();
		final boolean isSignReq = isSignatureRequired();
		final boolean isAdviceSignReq = isAdviceSignatureRequired();
		final boolean isEncReq = isEncryptionRequired();
		final boolean limitSaml = isLimitSamlValidity();

		map.put(LOGGING.getString("TASK_IDENTITY_CHECK_ISSUER"), LogUtils.yesNo(isSamlCheckIssuerByName()));
		map.put(LOGGING.getString("TASK_IDENTITY_SAML_ISSUERS"), getSamlIssuers());
		map.put(LOGGING.getString("TASK_IDENTITY_CHECK_AUDIENCE"), LogUtils.yesNo(isSamlCheckAudience()));
		map.put(LOGGING.getString("TASK_IDENTITY_SAML_AUDIENCE"), getSamlAudience());

		map.put(LOGGING.getString("TASK_IDENTITY_LIMIT_SAML_VALIDITY"), LogUtils.yesNo(limitSaml));
		if (limitSaml)
		{
			map.put(LOGGING.getString("TASK_IDENTITY_MAX_SAML_VALIDITY"),
				Long.toString(TimeUnit.MILLISECONDS.toMinutes(getMaxSamlValidityMillis())));
		}
		map.put(LOGGING.getString("TASK_IDENTITY_ALLOW_EARLY_VALIDITY"), LogUtils.yesNo(isAllowEarlyValidity()));

		map.put(LOGGING.getString("TASK_IDENTITY_SAML_FORMAT"), samlFormatValue);
		// equals is called on the format, so _samlFormat must be non-null here; attribute formats
		// show the attribute settings, while unspecified and persistent show subject settings.
		if (samlFormatValue.equals(ATTRIBUTE))
		{
			map.put(LOGGING.getString("TASK_IDENTITY_SAML_ATTR_NAMESPACE"), getSamlAttributeNamespace());
			map.put(LOGGING.getString("TASK_IDENTITY_SAML_ATTR_NAME"), getSamlAttributeName());
			map.put(LOGGING.getString("TASK_IDENTITY_SAML_ATTR_VALUE"),
				LOGGING.getString("TASK_IDENTITY_SAML_ATTR_VALUE_CHOICE", getSamlAttributeValueType()));
		}
		else if (samlFormatValue.equals(UNSPECIFIED) || samlFormatValue.equals(PERSISTENT))
		{
			// The bundle key holds a choice text indexed by this value type.
			int valueType = getSamlSubjectValueType();
			map.put(LOGGING.getString("TASK_IDENTITY_SAML_SUBJ_VALUE"), LOGGING.getString("TASK_IDENTITY_SAML_SUBJ_VALUE_CHOICE", valueType));
			// Value type 1 leaves out the subject name row.
			if (valueType != 1)
				map.put(LOGGING.getString("TASK_IDENTITY_SAML_SUBJ_NAME"), getSamlSubjectName());
		}
		// Rows that describe the outgoing AuthnRequest appear only for SAML SSO.
		if (isSsoMechanism)
		{
            final boolean requestSubject = isRequestSubject();
            final boolean isSign = isSign();
			map.put(LOGGING.getString("TASK_IDENTITY_SAML_SSO_SERVICE_INITIATED"), LogUtils.yesNo(isSamlSsoServiceInitiated()));
			map.put(LOGGING.getString("TASK_IDENTITY_SAML_SSO_REMOTE_URL"), getSamlSsoRemoteUrl());
			map.put(LOGGING.getString("TASK_IDENTITY_SAML_SSO_LOCAL_URL"), getSamlSsoLocalUrl());
			map.put(LOGGING.getString("TASK_IDENTITY_SAML_SSO_REDIRECT_PARAMETER"), getSamlSsoRedirectParameter());
            map.put(LOGGING.getString("TASK_IDENTITY_SAML_SSO_REQUEST_ISSUER"), getSamlSsoRequestIssuer());
            map.put(LOGGING.getString("TASK_IDENTITY_SAML_SSO_FORCE_AUTH"), LogUtils.yesNo(isForceAuth()));
            map.put(LOGGING.getString("TASK_IDENTITY_SAML_SSO_REQUEST_SUBJECT"), LogUtils.yesNo(requestSubject));
            if (requestSubject)
            {
                map.put(LOGGING.getString("TASK_IDENTITY_SAML_SSO_REQ_SUBJ_VALUE"),
                    LOGGING.getString("TASK_IDENTITY_SAML_SSO_REQ_SUBJ_VALUE_CHOICE", getRequestSubjectValueType()));
                map.put(LOGGING.getString("TASK_IDENTITY_SAML_SSO_REQ_SUBJ_NAME"), getRequestSubjectName());
            }
            map.put(LOGGING.getString("TASK_IDENTITY_SAML_SSO_SIGN"), LogUtils.yesNo(isSign));
			if (isSign)
            {
                map.put(LOGGING.getString("TASK_IDENTITY_SAML_SSO_SIGNATURE_POLICY"), getSignaturePolicy());
                map.put(LOGGING.getString("TASK_IDENTITY_SAML_SSO_INCLUDE_CERTS"), LogUtils.yesNo(isIncludeCerts()));
            }
		}
		// Each policy name appears only when its requirement flag is on, so an unused policy is
		// not listed.
		map.put(LOGGING.getString("TASK_IDENTITY_SIGNATURE_REQUIRED"), LogUtils.yesNo(isSignReq));
		if (isSignReq)
		{
			map.put(LOGGING.getString("TASK_IDENTITY_VER_POLICY"), getVerificationPolicy());
		}
		map.put(LOGGING.getString("TASK_IDENTITY_ADVICE_SIGNATURE_REQUIRED"), LogUtils.yesNo(isAdviceSignReq));
		if (isAdviceSignReq)
		{
			map.put(LOGGING.getString("TASK_IDENTITY_ADVICE_VER_POLICY"), getAdviceVerificationPolicy());
		}
		map.put(LOGGING.getString("TASK_IDENTITY_ENCRYPTION_REQUIRED"), LogUtils.yesNo(isEncReq));
		if (isEncReq)
		{
			map.put(LOGGING.getString("TASK_IDENTITY_DEC_POLICY"), getDecryptionPolicy());
		}
		// For SSO the remove-token row is not shown.
		if (!isSsoMechanism)
		{
			map.put(LOGGING.getString("TASK_IDENTITY_REMOVE_TOKEN"), LogUtils.yesNo(isRemoveToken()));
		}
	}

	/**
	 * Adds OAuth rows, choosing them from three inputs: the provider, whether the mechanism is
	 * OAuth SSO, and jwtEnabled.
	 */
	private void getOAuthDisplayParameters(final Map<String, String> map)
	{
		final boolean isSsoMechanism = OAUTH_SSO.equals(getIdMechanism());
		final OAuthProvider provider = getOAuthProvider();
		// JWT access tokens count only for OAuthProvider.OTHER; with any other provider the flag
		// is ignored here.
		final boolean jwtEnabled = provider == OAuthProvider.OTHER && isJwtAccessTokens();

		map.put(LOGGING.getString("TASK_IDENTITY_OAUTH_PROVIDER"), provider.toString());
		// The instance row appears only for non-SSO OAuth with OAuthProvider.SALESFORCE.
		if (!isSsoMechanism && provider == OAuthProvider.SALESFORCE)
		{
			map.put(LOGGING.getString("TASK_IDENTITY_SALESFORCE_INSTANCE"), getSalesforceInstance());
		}
		if (isSsoMechanism && OAuthTokenUtils.isSamlCapable(provider))
		{
			map.put(LOGGING.getString("TASK_IDENTITY_SAML_SSO_REMOTE_URL"), getSamlSsoRemoteUrl());
		}
		// && binds tighter than ||, so this reads (SSO and SAML-capable provider) or provider
		// PING; the same grouping is used at the token remote policy check.
		if (isSsoMechanism && OAuthTokenUtils.isSamlCapable(provider) || provider == OAuthProvider.PING)
		{
			map.put(LOGGING.getString("TASK_IDENTITY_OAUTH_SCOPE"), getOAuthScope());
		}
		if (isSsoMechanism)
		{
			map.put(LOGGING.getString("TASK_IDENTITY_SAML_SSO_LOCAL_URL"), getSamlSsoLocalUrl());
			map.put(LOGGING.getString("TASK_IDENTITY_SAML_SSO_REDIRECT_PARAMETER"), getSamlSsoRedirectParameter());
		}
		if (isSsoMechanism && OAuthTokenUtils.isSamlCapable(provider) || provider == OAuthProvider.PING)
		{
			map.put(LOGGING.getString("TASK_IDENTITY_OAUTH_TOKEN_REMOTE_POLICY"), getOAuthTokenRemotePolicyName());
			map.put(LOGGING.getString("TASK_IDENTITY_OAUTH_TOKEN_REMOTE_PATH"), getOAuthTokenRemotePath());
		}
		if (provider == OAuthProvider.OTHER)
		{
			map.put(LOGGING.getString("TASK_IDENTITY_OAUTH_JWT_ACCESS_TOKENS"), LogUtils.yesNo(jwtEnabled));
		}
		if (isSsoMechanism)
		{
			map.put(LOGGING.getString("TASK_IDENTITY_OAUTH_CLIENT_ID"), getOAuthClientId());
			// The client secret is never shown; a fixed mask is put in its place.
			map.put(LOGGING.getString("TASK_IDENTITY_OAUTH_CLIENT_SECRET"), "********");
		}
		if (provider == OAuthProvider.PING)
		{
			map.put(LOGGING.getString("TASK_IDENTITY_OAUTH_VALIDATE_CLIENT_ID"), getOAuthValidateClientId());
			map.put(LOGGING.getString("TASK_IDENTITY_OAUTH_VALIDATE_CLIENT_SECRET"), "********");
		}
		if (isSsoMechanism || provider == OAuthProvider.PING)
		{
			map.put(LOGGING.getString("TASK_IDENTITY_OAUTH_BASIC_AUTH"), LogUtils.yesNo(isOAuthBasicAuth()));
			map.put(LOGGING.getString("TASK_IDENTITY_OAUTH_SSL_AUTH"), LogUtils.yesNo(isOAuthSslAuth()));
		}
		// Issuer rows appear for SSO with a SAML-capable provider, or whenever JWT access tokens
		// are on; only the JWT case adds audience rows.
		if (isSsoMechanism && OAuthTokenUtils.isSamlCapable(provider) || jwtEnabled)
		{
			map.put(LOGGING.getString("TASK_IDENTITY_CHECK_ISSUER"), LogUtils.yesNo(isSamlCheckIssuerByName()));
			map.put(LOGGING.getString("TASK_IDENTITY_SAML_ISSUERS"), getSamlIssuers());
			if (jwtEnabled)
			{
				map.put(LOGGING.getString("TASK_IDENTITY_CHECK_AUDIENCE"), LogUtils.yesNo(isSamlCheckAudience()));
				map.put(LOGGING.getString("TASK_IDENTITY_SAML_AUDIENCE"), getSamlAudience());
			}
			// Key store rows are needed whenever JWTs must be verified or
			// OAuthTokenUtils.isOpenIdRequest reports an OpenID request.
			if (jwtEnabled || OAuthTokenUtils.isOpenIdRequest(this))
			{
				map.put(LOGGING.getString("TASK_IDENTITY_OPENID_KEY_STORE_REMOTE_POLICY"), getOpenIdKeyStoreRemotePolicyName());
				map.put(LOGGING.getString("TASK_IDENTITY_OPENID_KEY_STORE_REMOTE_PATH"), getOpenIdKeyStoreRemotePath());
			}
		}
		// The user-info switch is displayed as enabled/disabled text, not yes/no, and the service
		// remote rows follow it.
		if (OAuthTokenUtils.isOtherOrPing2(provider))
		{
			final boolean isEnabled = isOAuthUserInfoEnabled();
			map.put(LOGGING.getString("TASK_IDENTITY_OAUTH_USER_INFO_ENABLED"), LogUtils.enabledText(isEnabled));
			if (isEnabled)
			{
				map.put(LOGGING.getString("TASK_IDENTITY_OAUTH_SERVICE_REMOTE_POLICY"), getOAuthServiceRemotePolicyName());
				map.put(LOGGING.getString("TASK_IDENTITY_OAUTH_SERVICE_REMOTE_PATH"), getOAuthServiceRemotePath());
			}
		}
		if (provider == OAuthProvider.OTHER)
		{
			map.put(LOGGING.getString("TASK_IDENTITY_REQUEST_TASK_LIST_GROUP"), getRequestTaskListGroupName());
			map.put(LOGGING.getString("TASK_IDENTITY_RESPONSE_TASK_LIST_GROUP"), getResponseTaskListGroupName());
		}
		// The attribute name row is shown only when user info will be fetched and no JWT or OpenID
		// SSO path supplies the identity instead.
		if (OAuthTokenUtils.isSamlCapable(provider) && isOAuthUserInfoEnabled() &&
			!jwtEnabled && !(isSsoMechanism && OAuthTokenUtils.isOpenIdRequest(this)))
		{
			map.put(LOGGING.getString("TASK_IDENTITY_SAML_ATTR_NAME"), getSamlAttributeName());
		}
		// Cache timeout appears only for non-SSO with user info enabled, in whole minutes.
		if (!isSsoMechanism && isOAuthUserInfoEnabled())
			map.put(LOGGING.getString("TASK_IDENTITY_CACHE_TIMEOUT"),
				Long.toString(TimeUnit.MILLISECONDS.toMinutes(getCacheTimeout())));
	}

	public boolean isSsoSign()
	{
		return SAML_SSO.equals(getIdMechanism()) && isSign();
	}

	public boolean isOAuth()
	{
		final String idMechanism = getIdMechanism();
		return OAUTH.equals(idMechanism) || OAUTH_SSO.equals(idMechanism);
	}

	/**
	 * Advice verification applies only to a SAML mechanism with advice signatures required.
	 */
	public boolean isAdviceVerificationRequired()
	{
		return isSaml() && isAdviceSignatureRequired();
	}

	/**
	 * Decryption policy applies only to a SAML mechanism with encryption required.
	 */
	public boolean isDecrypt()
	{
		return isSaml() && isEncryptionRequired();
	}

	/**
	 * Reads as (ws-security with X.509 tokens) or (any SAML mechanism with signatures required);
	 * both cases need the verification policy.
	 */
	public boolean isVerify()
	{
		return WS_SECURITY.equals(getIdMechanism()) && X509.equals(getWssTokenType())
			|| isSaml() && isSignatureRequired();
	}

	// is any of the SAML options enabled for the Identity action?
	public boolean isSaml()
	{
		// Three cases count: SAML assertion, SAML SSO, and WS-Security carrying a SAML token.
		final String idMechanism = getIdMechanism();
		return SAML.equals(idMechanism)
			|| SAML_SSO.equals(idMechanism)
			|| WS_SECURITY.equals(idMechanism) && SAML.equals(getWssTokenType());
	}

	/**
	 * Same condition as the token remote rows in getOAuthDisplayParameters: custom OAuth SSO, or
	 * any OAuth mechanism with provider PING.
	 */
	public boolean isUseTokenRemotePolicy()
	{
		return isOAuthCustomSso() ||
			isOAuth() && getOAuthProvider() == OAuthProvider.PING;
	}

	/**
	 * A service remote policy is used only for OAuth with a provider that
	 * OAuthTokenUtils.isOtherOrPing2 accepts and with user info enabled.
	 */
	public boolean isUseServiceRemotePolicy()
	{
		return isOAuth() && OAuthTokenUtils.isOtherOrPing2(getOAuthProvider()) &&
			isOAuthUserInfoEnabled();
	}

	/**
	 * Task list groups apply only on top of the service remote policy case, and only for
	 * OAuthProvider.OTHER.
	 */
	public boolean isUseTaskLists()
	{
		return isUseServiceRemotePolicy() && getOAuthProvider() == OAuthProvider.OTHER;
	}

	/**
	 * A key store is required for OAuth when JWT access tokens are enabled, or when custom SSO
	 * makes an OpenID request; otherwise the method returns false.
	 */
	public boolean isUseKeyStoreRemotePolicy()
	{
		boolean isRequired = false;
		if (isOAuth())
		{
			if (OAuthTokenUtils.isJwtAccessTokenEnabled(this))
			{
				isRequired = true;
			}
			else if (isOAuthCustomSso() && OAuthTokenUtils.isOpenIdRequest(this))
			{
				isRequired = true;
			}
		}
		return isRequired;
	}

	public boolean isOAuthSso()
	{
		return OAUTH_SSO.equals(getIdMechanism());
	}

	/**
	 * OAuth SSO whose provider OAuthTokenUtils reports as SAML-capable.
	 */
	private boolean isOAuthCustomSso()
	{
		return isOAuthSso() && OAuthTokenUtils.isSamlCapable(getOAuthProvider());
	}

	/**
	 * Runs the path chosen by _idMechanism, then applies the redirect policy for non-SSO
	 * mechanisms. A ProcessException from the path is held until the redirect step has run and is
	 * then rethrown.
	 */
	@Override
	public void execute(final DataFunnel df, final ProcessState ps) throws ProcessException
	{
		final String idMechanism = getIdMechanism();
		final AccessUser accessUser = ps.getAccessUser();
		ProcessException exception = null;

		// SSL-required is reset before each run; the certificate, XML and signature paths set it
		// back to true once they build a credential.
		ps.setSslRequired(false);
		try
		{
			if (PROTOCOL.equals(idMechanism))
			{
				protocolIdentity(accessUser, ps);
			}
			else if (COOKIE.equals(idMechanism))
			{
				cookieIdentity(ps);
			}
			else if (WS_SECURITY.equals(idMechanism))
			{
				wssIdentity(df, ps);
			}
			else if (SAML.equals(idMechanism))
			{
				samlIdentity(df, ps);
			}
			else if (SAML_SSO.equals(idMechanism))
			{
				samlSsoIdentity(df, ps);
			}
			else if (OAUTH.equals(idMechanism))
			{
				OAuthFlow.authenticateToken(this, ps);
			}
			else if (OAUTH_SSO.equals(idMechanism))
			{
				OAuthFlow.handleCallback(this, ps);
			}
			else if (XML.equals(idMechanism))
			{
				xmlIdentity(df, ps);
			}
			else if (DSIG.equals(idMechanism))
			{
				dsigIdentity(ps);
			}
			else if (REST.equals(idMechanism))
			{
				RestIdentityProcessor.identify(this, df, ps);
			}
			else
			{
				final String[] strings = {idMechanism};
				SYSTEM_LOG.warning("FSP_UNKNOWN_UIM", strings);
				throw new ProcessException(LOGGING.getString("FSP_UNKNOWN_UIM", strings));
			}
		}
		catch (ProcessException ex)
		{
			// Only ProcessException is held here; any other exception leaves execute at once,
			// without the redirect step.
			exception = ex;
		}
		// SSO mechanisms are not passed to the redirect policy here
		if (!SAML_SSO.equals(idMechanism) && !OAUTH_SSO.equals(idMechanism))
		{
			// SSO mechanisms are left out. modifyStatus is true only when a user is set and the
			// path did not throw; if redirect throws, that exception replaces the held one.
			redirect(ps.getAccessUser() != null && exception == null, df, ps);
		}
		// Rethrows the path's failure after the redirect policy has had its chance to act.
		if (exception != null)
			throw exception;
	}

	/**
	 * Uses the TLS client certificate from the process state. A user already on the state is kept
	 * without logging in again; the method then only marks SSL required and checks the ACL.
	 */
	private void protocolIdentity(AccessUser accessUser, final ProcessState ps) throws ProcessException
	{
		final boolean mapUser = isMapUser();
		final LoginManager lm = LoginManager.getInstance();
		Exception lastEx = null;
		// With no user and no certificate, nothing is attempted and control falls to the failure
		// branch with lastEx null.
		if (accessUser == null)
		{
			final X509Certificate cert = ps.getCertificate();
			if (cert != null)
			{
				final CertificateCredential cc = new CertificateCredential("forum", cert,
					ps.getClientHost(), ps.getRequestPath());
				ps.setSslRequired(true);
				if (mapUser)
				{
					cc.setAclPolicy(getAclPolicy());
					try
					{
						// Login failures are kept in lastEx rather than thrown, so the failure
						// branch can report the login error's message.
						accessUser = lm.login(cc, ps);
					}
					catch (LoginException | ConstraintException | LowMemoryException ex)
					{
						lastEx = ex;
					}
				}
				else
				{
					accessUser = new ExternalUser(cert);
					accessUser.setAuthCredential(cc);
				}
				// Keep-alive and IDP user rules are applied only after a user was established.
				if (accessUser != null)
				{
					ps.setAccessUser(accessUser);
					ps.setKeepAlive(true);
					fireUserIdpRules(ps);
				}
			}
		}
		else
		{
			ps.setSslRequired(true);
		}
		// failedAuthentication always throws, so checkAcl below runs only with a non-null user.
		if (accessUser == null)
		{
			// The authentication-error IDP event is recorded before the request is aborted.
			fireAuthenticationIdp(ps, lastEx);
			failedAuthentication(LOGGING.getString("FSP_USER_NOT_IDENTIFIED"), lastEx);
		}
		checkAcl(accessUser, this, ps);
	}

	/**
	 * Builds a cookie credential from every request cookie. Unlike the certificate paths, it
	 * always logs in through LoginManager, whatever _mapUser says.
	 */
	private void cookieIdentity(final ProcessState ps) throws ProcessException
	{
		final HttpServletRequest request = ps.getRequest();
		AccessUser accessUser = null;
		final LoginManager lm = LoginManager.getInstance();
		Exception lastEx = null;

		// With no servlet request, or no cookies, no login is tried and the request is rejected as
		// unidentified.
		if (request != null)
		{
			final Cookie[] cookies = request.getCookies();
			if (cookies != null && cookies.length > 0)
			{
				final CookieCredential cc = new CookieCredential("forum", cookies,
					ps.getClientHost(), ps.getRequestPath());
				cc.setAclPolicy(getAclPolicy());

				try
				{
					accessUser = lm.login(cc, ps);
				}
				catch (LoginException | ConstraintException | LowMemoryException ex)
				{
					lastEx = ex;
				}
				if (accessUser != null)
				{
					ps.setAccessUser(accessUser);
					ps.setMultipart(true);
					fireUserIdpRules(ps);
				}
			}
		}
		if (accessUser == null)
		{
			fireAuthenticationIdp(ps, lastEx);
			failedAuthentication(LOGGING.getString("FSP_USER_NOT_IDENTIFIED"), lastEx);
		}
		checkAcl(accessUser, this, ps);
	}

	private void wssIdentity(final DataFunnel df, final ProcessState ps) throws ProcessException
	{
		try
		{
			WssProcessor requestLoader = WssProcessor.getInstance();
			// WssProcessor receives this task as its settings and returns the user; this path
			// calls no checkAcl itself.
			ps.setAccessUser(requestLoader.authenticate(this, ps, df));
			fireUserIdpRules(ps);
		}
		catch (final SecurityProcessingException sp)
		{
			// Security failures become an abort carrying security-failure error info, while
			// parameter problems are wrapped directly.
			final ErrorInfo ei = ErrorInfo.securityFailure(sp);
			throw new ProcessException(new AbortException(ei, sp));
		}
		catch (final ParametersException pe)
		{
			throw new ProcessException(pe);
		}
	}

	/**
	 * Processes the SAML assertion in the current data funnel. parseSamlResponse also calls it,
	 * after loading the decoded response into the funnel.
	 */
	private void samlIdentity(final DataFunnel df, final ProcessState ps) throws ProcessException
	{
		try
		{
			final SamlSettings samlSettings = createSamlParameters(df, ps);
			final AccessUser accessUser = SamlAssertionProcessor.getInstance().processAssertion(samlSettings);
			ps.setAccessUser(accessUser);
			fireUserIdpRules(ps);
		}
		catch (SecurityProcessingException ex)
		{
			throw new ProcessException(ex);
		}
	}


	/**
	 * Copies this task's SAML settings into a SamlSettings for SamlAssertionProcessor; the data
	 * funnel and process state travel with them.
	 */
	SamlSettings createSamlParameters(final DataFunnel df, final ProcessState ps) throws SecurityProcessingException
	    {
		final SamlSettings settings = new SamlSettings(
			isMapUser(), getAclPolicy(),
			isSamlCheckIssuerByName(), getSamlIssuersArray(),
			isSignatureRequired(), getVerificationPolicy(),
			getFormat(), getSamlSubjectName(), getSamlSubjectValueType(),
			getSamlAttributeNamespace(), getSamlAttributeName(), getSamlAttributeValueType(), isRemoveToken(),
			df, ps);
		// The audience is passed as the organization only when the audience check is enabled;
		// otherwise it is left unset.
		if (isSamlCheckAudience())
		{
			settings.setOrganization(getSamlAudience());
		}
		settings.setSignResponse(isAdviceSignatureRequired());
		settings.setAdviceVerificationPolicy(getAdviceVerificationPolicy());
		settings.setValidateTimes(isEncryptionRequired());
		settings.setDecryptionPolicy(getDecryptionPolicy());
		settings.setAutoRefresh(isLimitSamlValidity());
		settings.setCacheTtl(getMaxSamlValidityMillis());
		settings.setCompressed(isAllowEarlyValidity());
		settings.setStrictMode(isValidateSubjectConfirmationData());
		settings.setBinding(getSamlSsoLocalUrl());
		return settings;
	}

	/**
	 * Maps the SAML format name to an integer: email 0, x509 1, attribute 2, persistent 4,
	 * transient 5, and any other name, including unspecified, 3. A switch on a null String throws
	 * NullPointerException, so the format must be set.
	 */
	private int getFormat()
	{
		final int format;
		switch (getSamlFormat())
		{
			case EMAIL:
				format = 0;
				break;
			case X509:
				format = 1;
				break;
			case ATTRIBUTE:
				format = 2;
				break;
			case PERSISTENT:
				format = 4;
				break;
			case TRANSIENT:
				format = 5;
				break;
			default:
				format = 3;
				break;
		}
		return format;
	}

	// identity based on SAML-based Web Browser SSO

	private void samlSsoIdentity(final DataFunnel df, final ProcessState ps)
		throws ProcessException
	{
		try
		{
			// A missing or non-String parameter comes back as "", which counts as empty here.
			String samlResponse = getStringParameterValue("SAMLResponse", ps);
			// An AuthnRequest is sent only for service-initiated SSO with no response; if service
			// initiation is off, the value is parsed even when it is empty.
			if (StringUtils.isEmpty(samlResponse) && isSamlSsoServiceInitiated())
			{
				// check whether to send SAMLRequest to the Identity provider
				sendSamlRequest(df, ps);
			}
			else
			{
				parseSamlResponse(samlResponse, df, ps);
			}
		}
		catch (SecurityProcessingException | DataFunnelExportException ex)
		{
			throw new ProcessException(ex);
		}
	}

	/**
	 * Reads the username from the message attribute named by _samlAttrName. With no password name
	 * configured it trusts the username alone; otherwise it also reads the password attribute and
	 * authenticates with both.
	 */
	private void xmlIdentity(final DataFunnel df, final ProcessState ps) throws ProcessException
	{
		final boolean mapUser = isMapUser();
		AccessUser accessUser = null;
		Exception lastEx = null;

		final String samlAttrName = getSamlAttributeName();
		final String passwordName = getPasswordName();
		// Identify.getValue with ATTRIBUTE type reads the named attribute from the data funnel.
		final String usernameValue = Identify.getValue(IdentifyHeaderCondition.ValueType.ATTRIBUTE, samlAttrName, df, ps);
		if (!StringUtils.isBlank(usernameValue))
		{
			// A blank password name means username-only identification: with mapping the user is
			// looked up by login, without it an ExternalUser with a null password is built.
			if (StringUtils.isBlank(passwordName))
			{
				final UsernameCredential uc = new UsernameCredential("forum", usernameValue);
				ps.setSslRequired(true);
				if (mapUser)
				{
					uc.setAclPolicy(getAclPolicy());
					try
					{
						accessUser = LoginManager.getInstance().login(uc, ps);
					}
					catch (LoginException | ConstraintException | LowMemoryException ex)
					{
						lastEx = ex;
					}
				}
				else
				{
					accessUser = new ExternalUser(usernameValue, null);
					accessUser.setAuthCredential(uc);
				}
			}
			else
			{
				// A blank password value leaves accessUser null, so the request is rejected with
				// the authentication-failed message for that username.
				String passwordValue = Identify.getValue(IdentifyHeaderCondition.ValueType.ATTRIBUTE, passwordName, df, ps);
				if (!StringUtils.isBlank(passwordValue))
				{
					try
					{
						accessUser = basicAuth(usernameValue, passwordValue, ps);
					}
					catch (LoginException | ConstraintException | LowMemoryException ex)
					{
						lastEx = ex;
					}
				}
			}
		}
		if (accessUser != null)
		{
			ps.setAccessUser(accessUser);
			fireUserIdpRules(ps);
		}
		else
		{
			// The IDP authentication event is recorded only when a password was configured and
			// users are mapped.
			if (!StringUtils.isBlank(passwordName) && mapUser)
				fireAuthenticationIdp(ps, lastEx);
			// With no username the message is FSP_NO_USERNAME, otherwise it names the user; either
			// way, a captured login exception's message takes precedence inside
			// failedAuthentication.
			if (StringUtils.isBlank(usernameValue))
				failedAuthentication(LOGGING.getString("FSP_NO_USERNAME"), lastEx);
			else
				failedAuthentication(LOGGING.getString("FSP_AUTHENTICATION_FAILED", usernameValue), lastEx);
		}
		checkAcl(accessUser, this, ps);
	}

	/**
	 * Builds a username/password credential. Mapped users are logged in through LoginManager and
	 * the state is marked authenticated on success. Unmapped users become an ExternalUser holding
	 * the password, and the authenticated flag is not set.
	 */
	private AccessUser basicAuth(final String username, String password,
		final ProcessState ps) throws LoginException, ConstraintException, LowMemoryException
	{
		final boolean mapUser = isMapUser();
		AccessUser accessUser;
		final LoginCredentials lc = new LoginCredentials("forum", username, password,
			ps.getClientHost(), ps.getRequestPath());
		ps.setSslRequired(true);
		if (mapUser)
		{
			lc.setAclPolicy(getAclPolicy());
			accessUser = LoginManager.getInstance().login(lc, ps);
			// A null login result leaves the authenticated flag untouched and is returned as null.
			if (accessUser != null)
				ps.setAuthenticated(true);
		}
		else
		{
			accessUser = new ExternalUser(username, password);
			accessUser.setAuthCredential(lc);
		}
		return accessUser;
	}

	/**
	 * Works like the certificate path but takes the certificate from ps.findCertificate(null) and
	 * always starts from no user.
	 */
	private void dsigIdentity(final ProcessState ps) throws ProcessException
	{
		AccessUser accessUser = null;
		final boolean mapUser = isMapUser();
		final LoginManager lm = LoginManager.getInstance();
		Exception lastEx = null;
		// A null certificate skips straight to the failure branch with the no-certificate message.
		final X509Certificate x509Certificate = ps.findCertificate(null);
		if (x509Certificate != null)
		{
			final CertificateCredential cc = new CertificateCredential("forum", x509Certificate,
				ps.getClientHost(), ps.getRequestPath());
			ps.setSslRequired(true);
			if (mapUser)
			{
				cc.setAclPolicy(getAclPolicy());
				try
				{
					accessUser = lm.login(cc, ps);
				}
				catch (LoginException | ConstraintException | LowMemoryException ex)
				{
					lastEx = ex;
				}
			}
			else
			{
				accessUser = new ExternalUser(x509Certificate);
				accessUser.setAuthCredential(cc);
			}
		}
		if (accessUser != null)
		{
			ps.setAccessUser(accessUser);
			ps.setForwarded(true);
			fireUserIdpRules(ps);
		}
		else
		{
			fireAuthenticationIdp(ps, lastEx);
			// The message depends on the cause: no certificate at all, or a certificate whose
			// subject DN maps to no user; in the second case a login exception's message takes
			// precedence.
			if (x509Certificate == null)
			{
				failedAuthentication(LOGGING.getString("FSP_NO_CERTIFICATE"), null);
			}
			else
			{
				final String dn = CertificateUtils.getSubjectDn(x509Certificate);
				failedAuthentication(LOGGING.getString("FSP_ACCESS_DENIED_NO_USER", dn), lastEx);
			}
		}
		checkAcl(accessUser, this, ps);
	}

	/**
	 * Processes IDP rules for the user associated with the supplied process state.
	 *
	 * @param ps process state
	 * @throws ProcessException if a processing exception occurs
	 */

	public static void fireUserIdpRules(final ProcessState ps) throws ProcessException
	{
		// Public and static so other identity paths can apply the same IDP user rules after
		// setting a user.
		final IdpManager im = IdpManager.getInstance();
		final String username = ps.getUsername();
		try
		{
			im.evaluateUser(ps);
			// The new-user criterion is recorded only when the state has a username, with an empty
			// third value.
			if (username != null)
				im.recordNamedValue(IdpCriterion.NEW_USER.getId(), username, "", ps);
		}
		catch (ConstraintException | LowMemoryException ce)
		{
			throw new ProcessException(ce);
		}
	}

	/**
	 * The redirect policy comes from the virtual directory node, or is null when there is none;
	 * any failure from HttpAuthHelper is wrapped as a ProcessException.
	 */
	private static void redirect(boolean modifyStatus, final DataFunnel df, final ProcessState ps)
		throws ProcessException
	{
		final FSVirtualDirectoryNode vdn = ps.getVirtualDirectoryNode();
		String redirectPolicyName = null;
		if (vdn != null)
			redirectPolicyName = vdn.getRedirectPolicyName();
		try
		{
			HttpAuthHelper.redirectIfNeeded(redirectPolicyName, modifyStatus, ps, df);
		}
		catch (Exception ex)
		{
			throw new ProcessException(ex);
		}
	}

	// creates a SAMLRequest message and sends it to the Identity Provider

	private void sendSamlRequest(final DataFunnel df, final ProcessState ps)
		throws ProcessException, SecurityProcessingException, DataFunnelExportException
	    {
		// The target, SAMLRequest and RelayState values are read before the funnel is overwritten
		// and are echoed into the HTML form below.
		final String target = getStringParameterValue(getSamlSsoRedirectParameter(), ps);
		final String samlRequest = getStringParameterValue("SAMLRequest", ps);
		final String relayState = getStringParameterValue("RelayState", ps);
		String returnUrl = getSamlSsoLocalUrl();
		// With no configured local URL, the return URL is the full servlet request URL, or the
		// request URI when there is no servlet request.
		if (StringUtils.isBlank(returnUrl))
		{
			final HttpServletRequest request = ps.getRequest();
			if (request != null)
				returnUrl = request.getRequestURL().toString();
			else
				returnUrl = ps.getRequestUri();
		}
		// Writes the AuthnRequest into the data funnel; the signing step below works on that
		// document, so it must come first.
		WsTrustSupport.writeAuthnRequest(df, ps, returnUrl, this);
		// The signature is enveloped into the AuthnRequest root element, using the signature
		// policy's key with key info included.
		if (isSign())
		{
			// add enveloped signature to the request
			final SamlSettings settings = new SamlSettings(df, ps);
			final Element root = df.getDocument().getDocumentElement();
			settings.setIncludeKeyInfo(true);
			settings.setPrincipalType("policy");
			settings.setPolicyName(getSignaturePolicy());
			settings.setValidateDigest(isIncludeCerts());
            settings.resolveSigningKey();
			SamlAssertionProcessor.signElement(root, settings);
		}
		// Without a request filter, the funnel keeps the (possibly signed) AuthnRequest and no
		// form, no-cache headers or session cookie are written.
		if (ps.getRequestFilter() != null)
		{
			if (SYSTEM_LOG.isDebugEnabled())
				SYSTEM_LOG.debug("TASK_IDENTITY_SAML_SSO_SENDING_REQUEST", new String(df.getBytes()));
			WsTrustSupport.writeHtmlPostForm(df, ps, getSamlSsoRemoteUrl(),
				target, samlRequest, relayState);
			WsTrustSupport.setNoCacheHeaders(ps);
			WsTrustSupport.applySessionCookie(ps);
			ps.setAsync(true);
		}
	}

	/**
	 * Returns the named parameter only when it is a String; missing or non-String values give "",
	 * never null.
	 */
	public static String getStringParameterValue(final String name,
		final ProcessState ps)
	{
		final Object param = Identify.getParameterValue(name, ps);
		String value;
		if (param instanceof String)
			value = (String)param;
		else
			value = "";
		return value;
	}

	// receives a SAMLResponse message from the Identity Provider

	private void parseSamlResponse(final String samlResponse, final DataFunnel df,
		final ProcessState ps) throws ProcessException
	{
		// The response parameter is Base64-decoded into the funnel so that samlIdentity processes
		// it like a posted assertion; any failure there stops before redirection.
		byte[] respBytes = Base64Codec.decode(samlResponse);
		df.setBytes(respBytes);
		if (SYSTEM_LOG.isDebugEnabled())
			SYSTEM_LOG.debug("TASK_IDENTITY_SAML_SSO_RECEIVED_RESPONSE", new String(respBytes));
		samlIdentity(df, ps);

		// Service-initiated SSO takes its target from RelayState, the other mode from the
		// configured redirect parameter.
		String target = getStringParameterValue(
			isSamlSsoServiceInitiated() ? "RelayState" : getSamlSsoRedirectParameter(), ps);
		// With no target, the body is emptied and the request continues as a ready GET.
		if (StringUtils.isEmpty(target))
		{
			// no redirection target
			df.setBytes(new byte[0]);
			ps.setHttpMethod("GET");
			ps.setReady(true);
		}
		else
		{
			// target URL found from the request
			if (target.startsWith(":"))
			{
				// target holds a SAMLRequest and a RelayState separated by a colon
				final int colonIndex = target.indexOf(':', 1);
				// The form is ":request:relay"; for ":abc:xyz" the search from index 1 finds the
				// colon at 4, giving SAMLRequest "abc" and RelayState "xyz". With no second colon,
				// indexOf returns -1 and no headers are added.
				if (colonIndex > 0)
				{
					String request = target.substring(1, colonIndex);
					String relay = target.substring(colonIndex + 1);
					ps.addHeaderValue("SAMLRequest", request);
					ps.addHeaderValue("RelayState", relay);
				}
			}
			else
			{
				// Any other target is treated as a URL, checked against the local URL and
				// redirected to.
				redirect(target, this, ps);
			}
		}
	}

	/**
	 * Always throws: it ends processing with a redirect abort to target. The host check runs only
	 * when a user is set and an Identity is given.
	 */
	public static void redirect(final String target, final Identity identity,
		final ProcessState ps) throws ProcessException
	{
		// With no user or no Identity, the redirect goes ahead without comparing hosts.
		if (ps.getAccessUser() != null && identity != null)
			checkRedirect(target, identity, ps);
		final ErrorInfo info = ErrorInfo.redirect(target);
		throw new ProcessException(new AbortException(info));
	}

	// check whether the target URL has the same host and port as the Service provider

	private static void checkRedirect(final String target, final Identity identity,
		final ProcessState ps) throws ProcessException
	{
		// Checks that target matches the local URL's host (case-insensitive) and port, and
		// requires session cookies on the project node; otherwise it throws.
		final FSProjectNode pn = ps.getProjectNode();
		final HttpServletRequest request = ps.getRequest();
		String localUrl = identity.getSamlSsoLocalUrl();
		URL localUrlObj = null;
		URL redirectUrl = null;
		int localPort = 0;
		int redirectPort = 0;
		// Parsing shares one try, so a malformed local URL also leaves redirectUrl null; either
		// null then fails the comparison below.
		try
		{
			if (StringUtils.isBlank(localUrl) && request != null)
			{
				localUrl = request.getRequestURL().toString();
			}
			if (!StringUtils.isBlank(localUrl))
			{
				localUrlObj = new URL(localUrl);
				localPort = localUrlObj.getPort();
				// URL.getPort returns -1 when no port is written, so the scheme default stands in;
				// a local https URL without a port and a target with explicit 443 compare equal.
				if (localPort == -1)
					localPort = localUrlObj.getDefaultPort();
			}
			redirectUrl = new URL(target);
			redirectPort = redirectUrl.getPort();
			if (redirectPort == -1)
				redirectPort = redirectUrl.getDefaultPort();
		}
		catch (MalformedURLException ignored)
		{
		}
		// A missing project node or one without session cookies rejects every redirect with the
		// cookies-required message.
		if (pn != null && pn.isSessionCookies())
		{
			// Returns only when both URLs parsed and host and port agree; any other outcome
			// reports the local URL and the target as a mismatch.
			if (!(localUrlObj == null || redirectUrl == null ||
				!localUrlObj.getHost().equalsIgnoreCase(redirectUrl.getHost()) ||
				localPort != redirectPort))
			{
				return;
			}
			else
			{
				final String[] sa = {localUrl, target};
				throw new ProcessException(LOGGING.getString("TASK_IDENTITY_SAML_SSO_TARGET_MISMATCH", sa));
			}
		}
		else
		{
			String msg = LOGGING.getString("TASK_IDENTITY_SAML_SSO_COOKIES_REQUIRED");
			throw new ProcessException(msg);
		}
	}

	/**
	 * Records an authentication-error IDP event, using the exception's message as both values, or
	 * "" when there is none; a null state does nothing.
	 */
	public static void fireAuthenticationIdp(final ProcessState ps, final Exception e)
		throws ProcessException
	{
		if (ps != null)
		{
			final IdpManager im = IdpManager.getInstance();
			String emsg = "";
			if (e != null && e.getMessage() != null)
				emsg = e.getMessage();
			try
			{
				im.recordNamedValue(IdpCriterion.EVT_AUTHENTICATION_ERROR.getId(),
					emsg, emsg, ps);
			}
			catch (LowMemoryException ex)
			{
				throw new ProcessException(ex);
			}
			catch (ConstraintException ex)
			{
				// The original login failure is chained as the cause of the constraint exception
				// before it is wrapped.
				if (e != null)
					ex.initCause(e);
				throw new ProcessException(ex);
			}
		}
	}

	/**
	 * Always throws an abort with unauthorized error info, so callers never continue past it.
	 */
	public static void failedAuthentication(final String msg, final Exception e) throws ProcessException
	{
		ErrorInfo info;
		// With an exception present, its message replaces msg; msg is used only when e is null.
		if (e == null)
			info = ErrorInfo.unauthorizedMessage(msg);
		else
			info = ErrorInfo.unauthorizedMessage(e.getMessage());

		throw new ProcessException(new AbortException(info));
	}

	/**
	 * Identifies whether or not the defined user is authorized.
	 *
	 * @param accessUser user whose authorization to test
	 * @param policyName policy name defining the access control list to check
	 * @param ps process state object
	 * @return boolean true if the user is authorized, false if not
	 * @throws ProcessException if a processing error occurs
	 */
	public static boolean isAuthorized(final AccessUser accessUser,
		final String policyName, final ProcessState ps) throws ProcessException
	{
		// Returns true for an empty policy name or when AccessManager grants access for the client
		// host, request path and HTTP method.
		final AccessManager am = AccessManager.getInstance();

		try
		{
			// Short-circuit: with no policy name, AccessManager is not consulted and no IDP event
			// is recorded.
			if (StringUtils.isEmpty(policyName) ||
				am.checkAclAccess(accessUser, policyName, ps.getClientHost(),
					ps.getRequestPath(), ps.getHttpMethod(), ps))
				return true;
			// a failed ACL rule results an IDP rule
			IdpManager.getInstance().recordNamedValue(IdpCriterion.EVT_AUTHORIZATION_ERROR.getId(), "", "", ps);
			return false;
		}
		catch (LowMemoryException | ConstraintException | ValidationException ex)
		{
			throw new ProcessException(ex);
		}
	}

	public static void checkAcl(final AccessUser accessUser, final Identity identity,
		final ProcessState ps) throws ProcessException
	{
		final String policyName = identity.getAclPolicy();
		// A denial aborts with an unauthorized message naming the user, so accessUser must be
		// non-null here.
		if (!isAuthorized(accessUser, policyName, ps))
			failedAuthentication(LOGGING.getString("FSP_ACCESS_DENIED_NO_ACCESS", accessUser.getUsername()), null);
	}


	@Override
	public String getTaskName()
	{
		return LOGGING.getString("TL_TASK_USER_IDENTITY");
	}

	@Override
	public boolean supportsStreaming()
	{
		return false;
	}

	/**
	 * equals is called on groupName, so it must be non-null; unset group fields simply do not
	 * match.
	 */
	@Override
	public boolean referencesTaskListGroup(final String groupName)
	{
		return groupName.equals(_requestTaskListGroupName) ||
			groupName.equals(_responseTaskListGroupName);
	}

	@Override
	public Identity clone()
	{
		final Identity copy = (Identity)super.clone();
		// super.clone is shallow, so the issuer array is copied to keep the clone's list separate
		// from this task's.
		if (_samlIssuers != null)
			copy._samlIssuers = _samlIssuers.clone();
		return copy;
	}
}

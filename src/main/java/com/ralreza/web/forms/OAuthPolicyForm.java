/*
 * Carries an OAuth policy edit page between the request and the page, and also serves as a list
 * form with expandable rows through BaseListForm and ExpandableForm. Fields cover client identity,
 * token lifetimes, cookie and session settings, processing steps and flags for grant types and
 * token, session and page options, plus option lists and UI objects for the page's choices. Struts
 * calls reset, which runs BaseListForm's reset and then clears every flag, before binding request
 * parameters through the setters. The nested Port bean describes one port row and is filled only
 * through its own setters.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;
import com.ralreza.web.uiobjects.UiOAuthProjectNode;
import com.ralreza.web.uiobjects.UiVerificationPolicy;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class OAuthPolicyForm extends BaseListForm implements ExpandableForm {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts false and is cleared on every reset, so the expanded view is on after a submit only
	 * when the request asks for it.
	 */
	private boolean _showExpanded;
	/**
	 * Starts as an empty array, so a fresh form never returns null here; reset leaves it alone, so
	 * it keeps the last array set, and a null passed to the setter is stored as null.
	 */
	private String[] _expandedRowIds = new String[0];

	@Override
	public boolean isShowExpanded() {
		return _showExpanded;
	}

	@Override
	public void setShowExpanded(boolean showExpanded) {
		_showExpanded = showExpanded;
	}

	@Override
	public String[] getExpandedRowIds() {
		return _expandedRowIds;
	}

	@Override
	public void setExpandedRowIds(String[] expandedRowIds) {
		// Stores the caller's array itself, so later changes to that array show through the
		// getter.
		_expandedRowIds = expandedRowIds;
	}

	/**
	 * An int, so it starts at 0 and can never be null; no range or sign check is made here, so a
	 * negative value binds as given.
	 */
	private int _accessTokenLifetimeSecs;
	private String _acl;
	private String _clientAcl;
	/**
	 * The authentication mode and the request and response process types are free Strings; this
	 * class does not limit them to a set of values.
	 */
	private String _clientAuthenticationMode;
	private String _clientId;
	private String _clientSecret;
	private String _cookieDomain;
	private String _cookiePath;
	private String _databasePolicy;
	private String _defaultEncoding;
	private String _description;
	private String _displayName;
	private String _googleAnalyticPolicy;
	private String _issuer;
	private String _keyPair;
	/**
	 * Labels are kept as one String, not a list, and are not split here.
	 */
	private String _labels;
	private String _lifetimeAttribute;
	/**
	 * An Integer rather than an int, so it can be null; a form that has not been given an id
	 * reports null, not 0.
	 */
	private Integer _oauthPolicyId;
	private String _redirectUri;
	private String _redirectUriAttribute;
	private String _refreshTimeAttribute;
	/**
	 * Same int rules as _accessTokenLifetimeSecs: it starts at 0 and has no range check.
	 */
	private int _refreshTokenLifetimeSeconds;
	private String _requestIssuer;
	private String _requestProcess;
	private String _requestProcessType;
	private String _responseProcess;
	private String _responseProcessType;
	private String _scope;
	private String _sessionCookieName;
	/**
	 * The two session timeouts are Strings, unlike the int token lifetimes, so any posted text
	 * binds and no number is parsed here.
	 */
	private String _sessionIdleTimeout;
	private String _sessionTimeout;
	private String _tokenDatabasePolicy;
	private String _verificationPolicy;
	/**
	 * The grant flags are independent booleans: nothing in this class requires at least one to be
	 * set or rules out any combination.
	 */
	private boolean _authorizationCodeGrant;
	private boolean _clientCredentialsGrant;
	private boolean _confidential;
	private boolean _implicitGrant;
	private boolean _jwtAccessTokens;
	private boolean _jwtBearerGrant;
	private boolean _keepEdits;
	/**
	 * new is a Java keyword, so neither the field nor the setter's parameter can use that name as
	 * it stands.
	 */
	private boolean _new;
	private boolean _passwordGrant;
	private boolean _persistentSessions;
	private boolean _persistentTokens;
	private boolean _refreshTokenGrant;
	private boolean _requireTls;
	private boolean _reuseRefreshToken;
	private boolean _saml2BearerGrant;
	private boolean _sessionCookies;
	/**
	 * Options for the chosen _keyPair, stored as passed; nothing here checks that _keyPair is
	 * among them.
	 */
	private List _keyPairDropdown;
	private boolean _showAdvanced;

	public int getAccessTokenLifetimeSecs() {
		return _accessTokenLifetimeSecs;
	}

	public void setAccessTokenLifetimeSecs(int accessTokenLifetimeSecs) {
		_accessTokenLifetimeSecs = accessTokenLifetimeSecs;
	}

	public String getAcl() {
		return _acl;
	}

	public void setAcl(String acl) {
		_acl = acl;
	}

	public String getClientAcl() {
		return _clientAcl;
	}

	public void setClientAcl(String clientAcl) {
		_clientAcl = clientAcl;
	}

	public String getClientAuthenticationMode() {
		return _clientAuthenticationMode;
	}

	public void setClientAuthenticationMode(String clientAuthenticationMode) {
		_clientAuthenticationMode = clientAuthenticationMode;
	}

	public String getClientId() {
		return _clientId;
	}

	public void setClientId(String clientId) {
		_clientId = clientId;
	}

	public String getClientSecret() {
		return _clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		_clientSecret = clientSecret;
	}

	public String getCookieDomain() {
		return _cookieDomain;
	}

	public void setCookieDomain(String cookieDomain) {
		_cookieDomain = cookieDomain;
	}

	public String getCookiePath() {
		return _cookiePath;
	}

	public void setCookiePath(String cookiePath) {
		_cookiePath = cookiePath;
	}

	public String getDatabasePolicy() {
		return _databasePolicy;
	}

	public void setDatabasePolicy(String databasePolicy) {
		_databasePolicy = databasePolicy;
	}

	public String getDefaultEncoding() {
		return _defaultEncoding;
	}

	public void setDefaultEncoding(String defaultEncoding) {
		_defaultEncoding = defaultEncoding;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	public String getGoogleAnalyticPolicy() {
		return _googleAnalyticPolicy;
	}

	public void setGoogleAnalyticPolicy(String googleAnalyticPolicy) {
		_googleAnalyticPolicy = googleAnalyticPolicy;
	}

	public String getIssuer() {
		return _issuer;
	}

	public void setIssuer(String issuer) {
		_issuer = issuer;
	}

	public String getKeyPair() {
		return _keyPair;
	}

	public void setKeyPair(String keyPair) {
		_keyPair = keyPair;
	}

	public String getLabels() {
		return _labels;
	}

	public void setLabels(String labels) {
		_labels = labels;
	}

	public String getLifetimeAttribute() {
		return _lifetimeAttribute;
	}

	public void setLifetimeAttribute(String lifetimeAttribute) {
		_lifetimeAttribute = lifetimeAttribute;
	}

	public Integer getOauthPolicyId() {
		return _oauthPolicyId;
	}

	public void setOauthPolicyId(Integer oauthPolicyId) {
		_oauthPolicyId = oauthPolicyId;
	}

	public String getRedirectUri() {
		return _redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		_redirectUri = redirectUri;
	}

	public String getRedirectUriAttribute() {
		return _redirectUriAttribute;
	}

	public void setRedirectUriAttribute(String redirectUriAttribute) {
		_redirectUriAttribute = redirectUriAttribute;
	}

	public String getRefreshTimeAttribute() {
		return _refreshTimeAttribute;
	}

	public void setRefreshTimeAttribute(String refreshTimeAttribute) {
		_refreshTimeAttribute = refreshTimeAttribute;
	}

	public int getRefreshTokenLifetimeSeconds() {
		return _refreshTokenLifetimeSeconds;
	}

	public void setRefreshTokenLifetimeSeconds(int refreshTokenLifetimeSeconds) {
		_refreshTokenLifetimeSeconds = refreshTokenLifetimeSeconds;
	}

	public String getRequestIssuer() {
		return _requestIssuer;
	}

	public void setRequestIssuer(String requestIssuer) {
		_requestIssuer = requestIssuer;
	}

	public String getRequestProcess() {
		return _requestProcess;
	}

	public void setRequestProcess(String requestProcess) {
		_requestProcess = requestProcess;
	}

	public String getRequestProcessType() {
		return _requestProcessType;
	}

	public void setRequestProcessType(String requestProcessType) {
		_requestProcessType = requestProcessType;
	}

	public String getResponseProcess() {
		return _responseProcess;
	}

	public void setResponseProcess(String responseProcess) {
		_responseProcess = responseProcess;
	}

	public String getResponseProcessType() {
		return _responseProcessType;
	}

	public void setResponseProcessType(String responseProcessType) {
		_responseProcessType = responseProcessType;
	}

	public String getScope() {
		return _scope;
	}

	public void setScope(String scope) {
		_scope = scope;
	}

	public String getSessionCookieName() {
		return _sessionCookieName;
	}

	public void setSessionCookieName(String sessionCookieName) {
		_sessionCookieName = sessionCookieName;
	}

	public String getSessionIdleTimeout() {
		return _sessionIdleTimeout;
	}

	public void setSessionIdleTimeout(String sessionIdleTimeout) {
		_sessionIdleTimeout = sessionIdleTimeout;
	}

	public String getSessionTimeout() {
		return _sessionTimeout;
	}

	public void setSessionTimeout(String sessionTimeout) {
		_sessionTimeout = sessionTimeout;
	}

	public String getTokenDatabasePolicy() {
		return _tokenDatabasePolicy;
	}

	public void setTokenDatabasePolicy(String tokenDatabasePolicy) {
		_tokenDatabasePolicy = tokenDatabasePolicy;
	}

	public String getVerificationPolicy() {
		return _verificationPolicy;
	}

	public void setVerificationPolicy(String verificationPolicy) {
		_verificationPolicy = verificationPolicy;
	}

	public boolean isAuthorizationCodeGrant() {
		return _authorizationCodeGrant;
	}

	public void setAuthorizationCodeGrant(boolean authorizationCodeGrant) {
		_authorizationCodeGrant = authorizationCodeGrant;
	}

	public boolean isClientCredentialsGrant() {
		return _clientCredentialsGrant;
	}

	public void setClientCredentialsGrant(boolean clientCredentialsGrant) {
		_clientCredentialsGrant = clientCredentialsGrant;
	}

	public boolean isConfidential() {
		return _confidential;
	}

	public void setConfidential(boolean confidential) {
		_confidential = confidential;
	}

	public boolean isImplicitGrant() {
		return _implicitGrant;
	}

	public void setImplicitGrant(boolean implicitGrant) {
		_implicitGrant = implicitGrant;
	}

	public boolean isJwtAccessTokens() {
		return _jwtAccessTokens;
	}

	public void setJwtAccessTokens(boolean jwtAccessTokens) {
		_jwtAccessTokens = jwtAccessTokens;
	}

	public boolean isJwtBearerGrant() {
		return _jwtBearerGrant;
	}

	public void setJwtBearerGrant(boolean jwtBearerGrant) {
		_jwtBearerGrant = jwtBearerGrant;
	}

	public boolean isKeepEdits() {
		return _keepEdits;
	}

	public void setKeepEdits(boolean keepEdits) {
		_keepEdits = keepEdits;
	}

	public boolean isNew() {
		return _new;
	}

	public void setNew(boolean newValue) {
		_new = newValue;
	}

	public boolean isPasswordGrant() {
		return _passwordGrant;
	}

	public void setPasswordGrant(boolean passwordGrant) {
		_passwordGrant = passwordGrant;
	}

	public boolean isPersistentSessions() {
		return _persistentSessions;
	}

	public void setPersistentSessions(boolean persistentSessions) {
		_persistentSessions = persistentSessions;
	}

	public boolean isPersistentTokens() {
		return _persistentTokens;
	}

	public void setPersistentTokens(boolean persistentTokens) {
		_persistentTokens = persistentTokens;
	}

	public boolean isRefreshTokenGrant() {
		return _refreshTokenGrant;
	}

	public void setRefreshTokenGrant(boolean refreshTokenGrant) {
		_refreshTokenGrant = refreshTokenGrant;
	}

	public boolean isRequireTls() {
		return _requireTls;
	}

	public void setRequireTls(boolean requireTls) {
		_requireTls = requireTls;
	}

	public boolean isReuseRefreshToken() {
		return _reuseRefreshToken;
	}

	public void setReuseRefreshToken(boolean reuseRefreshToken) {
		_reuseRefreshToken = reuseRefreshToken;
	}

	public boolean isSaml2BearerGrant() {
		return _saml2BearerGrant;
	}

	public void setSaml2BearerGrant(boolean saml2BearerGrant) {
		_saml2BearerGrant = saml2BearerGrant;
	}

	public boolean isSessionCookies() {
		return _sessionCookies;
	}

	public void setSessionCookies(boolean sessionCookies) {
		_sessionCookies = sessionCookies;
	}

	public List getKeyPairDropdown() {
		return _keyPairDropdown;
	}

	public void setKeyPairDropdown(List keyPairDropdown) {
		_keyPairDropdown = keyPairDropdown;
	}

	public boolean isShowAdvanced() {
		return _showAdvanced;
	}

	public void setShowAdvanced(boolean showAdvanced) {
		_showAdvanced = showAdvanced;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Runs the reset inherited from BaseListForm before clearing this class's own flags; the
		// constants assigned below do not depend on anything it does.
		super.reset(mapping, request);
		// _showExpanded is cleared here, while _expandedRowIds keeps its value.
		_showExpanded = false;
		_authorizationCodeGrant = false;
		_clientCredentialsGrant = false;
		_confidential = false;
		_implicitGrant = false;
		_jwtAccessTokens = false;
		_jwtBearerGrant = false;
		// _keepEdits and _new are cleared like the checkbox flags, so each reads true after
		// binding only when the request carries it.
		_keepEdits = false;
		_new = false;
		_passwordGrant = false;
		_persistentSessions = false;
		_persistentTokens = false;
		_refreshTokenGrant = false;
		_requireTls = false;
		_reuseRefreshToken = false;
		_saml2BearerGrant = false;
		_sessionCookies = false;
		// Strings, the Integer, the ints, the lists and the UI objects are untouched, so any field
		// a request omits keeps its earlier value.
		_showAdvanced = false;
	}

	/**
	 * One port row with no constructor, so every field starts as null or false until its setter is
	 * called; the outer form's reset never reaches these fields.
	 */
	public static class Port {
		/**
		 * The id is an Integer, so a row with no id reports null rather than 0.
		 */
		private Integer _id;
		private String _virtualHost;

		public Integer getId() {
			return _id;
		}

		public void setId(Integer id) {
			_id = id;
		}

		public String getVirtualHost() {
			return _virtualHost;
		}

		public void setVirtualHost(String virtualHost) {
			_virtualHost = virtualHost;
		}

		private String _description;

		public String getDescription() {
			return _description;
		}

		public void setDescription(String description) {
			_description = description;
		}

		private boolean _enabled;

		public boolean isEnabled() {
			return _enabled;
		}

		public void setEnabled(boolean enabled) {
			_enabled = enabled;
		}

		/**
		 * Independent of _enabled: nothing here keeps the two flags consistent, so both can be
		 * true, or both false, at once.
		 */
		private boolean _enabledNotActive;

		public boolean isEnabledNotActive() {
			return _enabledNotActive;
		}

		public void setEnabledNotActive(boolean enabledNotActive) {
			_enabledNotActive = enabledNotActive;
		}

		private String _portName;

		public String getPortName() {
			return _portName;
		}

		public void setPortName(String portName) {
			_portName = portName;
		}

		private String _virtualURI;

		public String getVirtualURI() {
			return _virtualURI;
		}

		public void setVirtualURI(String virtualURI) {
			_virtualURI = virtualURI;
		}
	}

	/**
	 * Each Pair holds two Strings, while the chosen _googleAnalyticPolicy is a single String;
	 * nothing here checks it against the pairs.
	 */
	private List<Pair<String,String>> _googleAnalyticPoliciesDropdown;

	public List<Pair<String,String>> getGoogleAnalyticPoliciesDropdown() {
		return _googleAnalyticPoliciesDropdown;
	}

	public void setGoogleAnalyticPoliciesDropdown(List<Pair<String,String>> googleAnalyticPoliciesDropdown) {
		_googleAnalyticPoliciesDropdown = googleAnalyticPoliciesDropdown;
	}

	/**
	 * Held by reference as set; the form does not build or change this node.
	 */
	private UiOAuthProjectNode _uiOauthProjectNode;

	public UiOAuthProjectNode getUiOauthProjectNode() {
		return _uiOauthProjectNode;
	}

	public void setUiOauthProjectNode(UiOAuthProjectNode uiOauthProjectNode) {
		_uiOauthProjectNode = uiOauthProjectNode;
	}

	/**
	 * The UiVerificationPolicy objects offered for choice, kept beside the chosen
	 * _verificationPolicy String; the two are not linked here.
	 */
	private List<UiVerificationPolicy> _verificationPolicies;

	public List<UiVerificationPolicy> getVerificationPolicies() {
		return _verificationPolicies;
	}

	public void setVerificationPolicies(List<UiVerificationPolicy> verificationPolicies) {
		_verificationPolicies = verificationPolicies;
	}

	/**
	 * The option list is kept apart from _acl and _clientAcl; neither value is checked against it
	 * here.
	 */
	private List<String> _aclDropdown;

	public List<String> getAclDropdown() {
		return _aclDropdown;
	}

	public void setAclDropdown(List<String> aclDropdown) {
		_aclDropdown = aclDropdown;
	}
}

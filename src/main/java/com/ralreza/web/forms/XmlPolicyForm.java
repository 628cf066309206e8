/*
 * A Struts action form holds the editable settings of one XML policy and, through BaseListForm, a
 * list of Port rows. Struts calls reset before it fills the setters from the request, then calls
 * validate. Only the database, cache and encoding dropdowns are built inside the form, each time
 * their getters run. The WAF and analytics dropdowns are plain fields that the caller must set.
 * Validation checks that ports are selected for bulk port actions, and that a policy name is
 * present when caching or analytics is switched on.
 */
package com.ralreza.web.forms;

import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.gateway.GatewayManager;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Action form for an XML policy and its list of ports
 */
public class XmlPolicyForm extends BaseListForm<XmlPolicyForm.Port> {
	/**
	 * Fixed value so that serialized instances of this Serializable form stay compatible while the
	 * class shape is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed so that it can stay null until a caller sets it.
	 */
	private Integer _xmlPolicyID;
	/** Node type for single node management */
	private String _nodeType;
	/** Policy name */
	private String _policyName;
	/** Policy description */
	private String _description;
	/** Bottom XML source */
	private String _bottomSource;
	/** Flag to include added documents */
	private boolean _hasDocuments;

	/** Flag to protect virtual URI explicitly */
	private boolean _protectVirtualResource;
	/** Flag to protect root URI */
	private boolean _protectRootResource;

	/** Flag to enable creating session cookie */
	private boolean _sessionCookies;
	/** Name of cookie to hold session information */
	private String _sessionCookieName;
	/** Path where session information will be available */
	private String _cookiePath;
	/** Domain name where session information will be available */
	private String _cookieDomain;
	/** Flag to enable SSL */
	private boolean _secureCookie;
	/** Flag to enable HTTP only */
	private boolean _httpOnlyCookie;
	/** Session timeout value */
	private String _sessionTimeoutMinutes;
	/** Session idle timeout value */
	private String _sessionIdleTimeoutMinutes;

	/** Flag to enable persistent sessions */
	private boolean _persistentSessions;

	/** Name of database policy */
	private String _databasePolicy;

	/** Flag to exclude from global XML security */
	private boolean _excluded;

	/** Name of WAF policy */
	private String _wafPolicy;
	/** List of WAF policies to display on page */
	private List<Pair<String, String>> _wafPolicyDropdown;

	/** Default request encoding */
	private String _defaultEncoding;

	/** Labels associated with this policy */
	private String _labels;

	/** Flag to enable/disable client caching */
	private boolean _cacheEnabled;
	/**
	 * Required by validate only while _cacheEnabled is true; otherwise its value is not checked.
	 */
	private String _cachePolicyName;
	/** Flag to expose traffic metadata of application */
	private boolean _metadata;
	
	/**
	 * Cleared in reset. When true, validate requires _googleAnalyticPolicy to be non-empty.
	 */
	private boolean _googleAnalyticsEnabled;
	/**
	 * Not computed by the form; it stays null until setGoogleAnalyticPoliciesDropdown is called.
	 */
	private List<Pair<String, String>> _googleAnalyticPoliciesDropdown;
	private String _googleAnalyticPolicy;

	public Integer getXmlPolicyID() {
		return _xmlPolicyID;
	}
	public void setXmlPolicyID(Integer xmlPolicyID) {
		this._xmlPolicyID = xmlPolicyID;
	}

	public void setGoogleAnalyticsEnabled(boolean enabled) {
		_googleAnalyticsEnabled = enabled;
	}	
	public boolean isGoogleAnalyticsEnabled() {
		return _googleAnalyticsEnabled;
	}
	public void setGoogleAnalyticPolicy(String googleAnalyticPolicy) {
		this._googleAnalyticPolicy = googleAnalyticPolicy;
	}
	public String getGoogleAnalyticPolicy() {
		return _googleAnalyticPolicy;
	}	
	/**
	 * Declared final, so subclasses cannot override how this list is read.
	 */
	public final List<Pair<String, String>> getGoogleAnalyticPoliciesDropdown() {
		return _googleAnalyticPoliciesDropdown;
	}
	public void setGoogleAnalyticPoliciesDropdown(
			List<Pair<String, String>> googleAnalyticPoliciesDropdown) {
		this._googleAnalyticPoliciesDropdown = googleAnalyticPoliciesDropdown;
	}
	
	public String getPolicyName() {
		return _policyName;
	}
	public void setPolicyName(String policyName) {
		this._policyName = policyName;
	}
	public String getDescription() {
		return _description;
	}
	public void setDescription(String description) {
		this._description = description;
	}
	public String getBottomSource() {
		return _bottomSource;
	}
	public void setBottomSource(String bottomSource) {
		this._bottomSource = bottomSource;
	}
	/**
	 * Uses a get prefix, so the bean property name is hasDocuments. The reset method below does
	 * not clear this flag, so it keeps its prior value when the request omits it.
	 */
	public boolean getHasDocuments() {
		return _hasDocuments;
	}
	public void setHasDocuments(boolean hasDocuments) {
		this._hasDocuments = hasDocuments;
	}

	public void setProtectVirtualResource(boolean protectAll) {
		this._protectVirtualResource = protectAll;
	}
	public boolean isProtectVirtualResource() {
		return _protectVirtualResource;
	}
	public void setProtectRootResource(boolean protectRoot) {
		this._protectRootResource = protectRoot;
	}
	public boolean isProtectRootResource() {
		return _protectRootResource;
	}

	public void setSessionCookies(boolean sessionCookies) {
		this._sessionCookies = sessionCookies;
	}
	public boolean isSessionCookies() {
		return _sessionCookies;
	}
	public String getSessionCookieName() {
		return _sessionCookieName;
	}
	public void setSessionCookieName(String sessionCookieName) {
		this._sessionCookieName = sessionCookieName;
	}
	public String getCookiePath() {
		return _cookiePath;
	}
	public void setCookiePath(String cookiePath) {
		this._cookiePath = cookiePath;
	}
	public String getCookieDomain() {
		return _cookieDomain;
	}
	public void setCookieDomain(String cookieDomain) {
		this._cookieDomain = cookieDomain;
	}
	public boolean isSecureCookie() {
		return _secureCookie;
	}
	public void setSecureCookie(boolean secureCookie) {
		this._secureCookie = secureCookie;
	}
	public boolean isHttpOnlyCookie() {
		return _httpOnlyCookie;
	}
	public void setHttpOnlyCookie(boolean httpOnlyCookie) {
		this._httpOnlyCookie = httpOnlyCookie;
	}
	/**
	 * The property name is sessionTimeout, not the field name. Input is stored through
	 * StringUtils.trimToNull, so the getter returns the normalized value rather than the raw text.
	 */
	public void setSessionTimeout(String sessionTimeout) {
		this._sessionTimeoutMinutes = StringUtils.trimToNull(sessionTimeout);
	}
	public String getSessionTimeout() {
		return _sessionTimeoutMinutes;
	}

	/**
	 * Stored through StringUtils.trimToNull in the same way as setSessionTimeout.
	 */
	public void setSessionIdleTimeout(String sessionIdleTimeout) {
		this._sessionIdleTimeoutMinutes = StringUtils.trimToNull(sessionIdleTimeout);
	}
	public String getSessionIdleTimeout() {
		return _sessionIdleTimeoutMinutes;
	}

	public void setPersistentSessions(boolean persistentSessions) {
		this._persistentSessions = persistentSessions;
	}
	public boolean isPersistentSessions() {
		return _persistentSessions;
	}

	public String getDatabasePolicy() {
		return _databasePolicy;
	}
	public void setDatabasePolicy(String databasePolicy) {
		this._databasePolicy = databasePolicy;
	}

	/**
	 * Asks DatabaseManager on every call and keeps nothing, so each render lists the policies
	 * known at that moment.
	 */
	public List<Pair<String, String>> getDatabasePolicyDropdown() {
		return WebUtils.getDropdown(DatabaseManager.getInstance().getDatabasePolicies());
	}

	/**
	 * Returns the full list of cache policies
	 * 
	 * @return the list of cache policies
	 */
	public List<Pair<String, String>> getCachePolicyDropdown() {
		// Like the database dropdown, this is rebuilt from GatewayManager on each call instead of
		// being held in a field.
		return WebUtils.getDropdown(GatewayManager.getInstance().getCachePolicies());
	}	
	
	public String getWafPolicy() {
		return _wafPolicy;
	}
	public void setWafPolicy(String wafPolicy) {
		this._wafPolicy = wafPolicy;
	}

	/**
	 * Unlike the database and cache dropdowns, this returns a stored field, which is null until
	 * setWafPolicyDropdown has been called.
	 */
	public List<Pair<String, String>> getWafPolicyDropdown() {
		return this._wafPolicyDropdown;
	}
	public void setWafPolicyDropdown(List<Pair<String, String>> wafPolicyDropdown) {
		this._wafPolicyDropdown = wafPolicyDropdown;
	}

	public String getDefaultEncoding() {
		return _defaultEncoding;
	}
	public void setDefaultEncoding(String defaultEncoding) {
		this._defaultEncoding = defaultEncoding;
	}
	/**
	 * Builds a new list on each call, with one pair per entry of SUPPORTED_CHARSETS in array
	 * order.
	 */
	public List<Pair<String, String>> getEncodingDropdown() {
		String[] encodings = StringUtils.SUPPORTED_CHARSETS;
		// Sized to the charset count, since exactly one pair is added per entry.
		List<Pair<String, String>> dropdown = new ArrayList<Pair<String,String>>(encodings.length);
		for (String encoding : encodings) {
			// The first element keeps the charset as listed and the second is lower-cased with the
			// default locale, so "UTF-8" becomes ("UTF-8", "utf-8").
			dropdown.add(new Pair<String, String>(encoding, encoding.toLowerCase()));
		}
		return dropdown;
	}

	public void setNodeType(String nodeType) {
		this._nodeType = nodeType;
	}
	public String getNodeType() {
		return _nodeType;
	}

	public String getLabels() {
		return _labels;
	}
	public void setLabels(String labels) {
		this._labels = labels;
	}

	public boolean isCacheEnabled() {
		return _cacheEnabled;
	}
	public void setCacheEnabled(boolean cacheEnabled) {
		this._cacheEnabled = cacheEnabled;
	}
	public String getCachePolicyName() {
		return _cachePolicyName;
	}
	public void setCachePolicyName(String cachePolicyName) {
		this._cachePolicyName = cachePolicyName;
	}
	public boolean isExcluded() {
		return _excluded;
	}
	public void setExcluded(boolean excluded) {
		this._excluded = excluded;
	}

	/**
	 * Validates state of policy form
	 * 
	 * @param mapping
	 *            the Struts mapping for this action
	 * @param request
	 *            the servlet request of the invocation
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		// Starts from the errors object held for the request instead of a fresh ActionErrors, so
		// these checks add to that object.
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		// The mapping parameter names the dispatched action. Only the three bulk port actions need
		// at least one port selected.
		String action = mapping.getParameter();
		if ("enablePorts".equals(action) || "disablePorts".equals(action) || "deletePorts".equals(action)) {
			validateSelected(errors);
		}
		// The cast picks the CharSequence overload of isEmpty. The error is keyed to the
		// cachePolicyName field so the page can show it beside that input.
		if (_cacheEnabled && StringUtils.isEmpty((CharSequence) _cachePolicyName)) {
			errors.add("cachePolicyName", new ActionMessage("common.error.required"));
		}
		// Mirrors the cache check: enabling analytics without choosing a policy adds a
		// required-field error under googleAnalyticPolicy.
		if (_googleAnalyticsEnabled && StringUtils.isEmpty((CharSequence) _googleAnalyticPolicy)) {
			errors.add("googleAnalyticPolicy", new ActionMessage("common.error.required"));
		}		
		// Returned even when empty. Struts carries on with the action when the returned errors
		// hold no messages.
		return errors;
	}

	/**
	 * Resets state of policy form
	 * 
	 * @param mapping
	 *            the Struts mapping for this action
	 * @param request
	 *            the servlet request of the invocation
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Runs the parent reset first so that the list state it manages is reset along with the
		// fields below.
		super.reset(mapping, request);
		// Of the text fields, only the bottom source is cleared; the name, description, cookie and
		// timeout values keep their previous contents.
		this._bottomSource = null;
		this._excluded = false;

		// Browsers send nothing for an unchecked checkbox, so every checkbox-backed flag is set
		// false here. A box the user unticks then stays false instead of keeping an earlier true.
		this._protectVirtualResource = false;
		this._protectRootResource = false;

		this._sessionCookies = false;
		this._persistentSessions = false;
		this._secureCookie = false;
		this._httpOnlyCookie = false;

		// Clearing these two flags also switches off the matching required-policy checks in
		// validate, unless the request sets them again.
		this._cacheEnabled = false;
		this._googleAnalyticsEnabled = false;
		this._metadata = false;
	}
	/**
	 * Cleared to false in reset like the other checkbox flags.
	 */
	public boolean isMetadata() {
		return _metadata;
	}
	public void setMetadata(boolean metadata) {
		this._metadata = metadata;
	}

	/**
	 * Port form object
	 */
	public static class Port {
		/**
		 * Holds the port's identifier. It is boxed, so it can be null.
		 */
		private Integer _id; /* primary */
		private String _portName;
		private String _description;
		private String _virtualHost;
		private String _virtualURI;
		private String _physicalURI;
		private String _hostHeader;
		private boolean _enabled;
		private boolean _enabledNotActive;

		public Integer getId() {
			return _id;
		}
		public void setId(Integer id) {
			this._id = id;
		}
		public String getPortName() {
			return _portName;
		}
		public void setPortName(String portName) {
			this._portName = portName;
		}
		public String getDescription() {
			return _description;
		}
		public void setDescription(String description) {
			this._description = description;
		}
		public String getVirtualURI() {
			return _virtualURI;
		}
		public void setVirtualURI(String virtualURI) {
			this._virtualURI = virtualURI;
		}
		/**
		 * The pattern matches one or more CR or LF characters, so a CRLF or a run of blank lines
		 * acts as a single separator. For example, "/a\r\n\r\n/b" gives "/a" and "/b".
		 */
		public List<String> getVirtualURIList() {
			return StringUtils.splitToList(_virtualURI, "[\n\r]+");
		}
		/**
		 * Splits the physical URIs with the same line-break pattern as getVirtualURIList.
		 */
		public List<String> getPhysicalURIList() {
			return StringUtils.splitToList(_physicalURI, "[\n\r]+");
		}
		public String getVirtualHost() {
			return _virtualHost;
		}
		public void setVirtualHost(String virtualHost) {
			this._virtualHost = virtualHost;
		}
		public String getPhysicalURI() {
			return _physicalURI;
		}
		public void setPhysicalURI(String physicalURI) {
			this._physicalURI = physicalURI;
		}
		public boolean isEnabled() {
			return _enabled;
		}
		public void setEnabled(boolean enabled) {
			this._enabled = enabled;
		}
		public boolean isEnabledNotActive() {
			return _enabledNotActive;
		}
		public void setEnabledNotActive(boolean enabledNotActive) {
			this._enabledNotActive = enabledNotActive;
		}
		public String getHostHeader() {
			return _hostHeader;
		}
		public void setHostHeader(String hostHeader) {
			_hostHeader = hostHeader;
		}
	}
}

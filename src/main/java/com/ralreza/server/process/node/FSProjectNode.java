/*
 * Holds the settings of one policy node: session cookie and timeout options, the names of the
 * linked database, identity provider group, WAF, cache and analytics policies, the request and
 * response processes, and an OpenAPI document with its file name. Most members are plain field
 * accessors, but the log settings are kept in a separate PolicyLogConfig object that several
 * getters and setters read and write through, so that object must exist before those calls.
 * getDisplayParameterMap builds a labelled, human-readable summary. It resolves referenced policy
 * names to display names through their managers and blanks out values that do not apply. equals
 * and clone handle the fields that need more than a reference comparison or a shallow copy.
 */
package com.ralreza.server.process.node;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.filter.RegexFilterPolicy;
import com.ralreza.server.gateway.CachePolicy;
import com.ralreza.server.gateway.GatewayManager;
import com.ralreza.server.gateway.ProcessingPolicy;
import com.ralreza.server.idp.IdpGroup;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.logging.LogLevelEnum;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.monitoring.ga.GAPolicy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.task.ProcessDisplay;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.waf.WafManager;
import com.ralreza.server.waf.WafPolicy;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.EnumValue;
import com.ralreza.util.validation.constraints.Required;
import com.ralreza.util.xml.bind.DisplayNameAdapter;
import com.ralreza.util.xml.bind.LogLevelAdapter;
import com.wordnik.swagger.annotations.ApiModelProperty;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * FSProjectNode is a BaseNode that represents a Project
 * containing its top level parameters
 */
@TaskLink(url = FSProjectNode.LINK_URL)
@ListLink(url = FSProjectNode.LIST_LINK_URL)
@ObjectType(displayKey = "FSPR_TYPE")
@TaskIcon(file = "xmlPolicy.png")
@XmlRootElement(name = "xmlPolicy")
@XmlType(name = "")
@PolicyAccess(resourceName = "xmlPolicies")
@XmlAccessorType(XmlAccessType.NONE)
public class FSProjectNode extends BaseNode implements ProcessingPolicy {
    /**
     * The two %s placeholders line up, in order, with the two values returned by getLinkParams,
     * the node id and then the node type id.
     */
    public static final String LINK_URL = "/showXmlPolicy.do?xmlPolicyID=%s&nodeType=%s";
    /**
     * The single %s matches the node type id returned by getListParam.
     */
    public static final String LIST_LINK_URL = "/showXmlPolicyList.do?nodeType=%s";

    //default session timeout is 2 hours, default idle timeout is 1 hour
    public static final int DEFAULT_SESSION_TIMEOUT_MINUTES = (int)TimeUnit.HOURS.toMinutes(2);
    /**
     * 60 minutes. The constructor uses it as the starting idle timeout, next to the 120-minute
     * session timeout.
     */
    private static final int DEFAULT_SESSION_IDLE_TIMEOUT_MINUTES = (int)TimeUnit.HOURS.toMinutes(1);
    /**
     * The inclusive lower bound that validateSessionTimeout enforces for both the session timeout
     * and the idle timeout.
     */
    public static final int SESSION_MIN_TIMEOUT_MINUTES = 1;
    /**
     * The inclusive upper bound, 365 days or 525600 minutes, applied to both timeouts.
     */
    public static final int SESSION_MAX_TIMEOUT_MINUTES = (int)TimeUnit.DAYS.toMinutes(365);
    private boolean _protectVirtualResource;
    private boolean _protectRootResource;
    private boolean _sessionCookies;
    private String _cookieName;
    private String _cookiePath;
    private String _cookieDomain;
    private boolean _secureCookie;
    private boolean _httpOnlyCookie;
    /**
     * Always between 1 and 525600 once set through setSessionTimeout, and 120 after construction.
     */
    private int _sessionTimeoutMinutes;
    /**
     * Has the same range as the session timeout. Nothing here requires it to be shorter than the
     * session timeout.
     */
    private int _sessionIdleTimeoutMinutes;
    private boolean _persistentSessions;
    private String _databasePolicy;
    private String _idpGroupReferenceName;
    private boolean _newTaskUpgraded;
    private String _gAPolicyReferenceName;
    private boolean _gAEnabled;
    private String _requestProcessName;
    private String _responseProcessName;
    /**
     * The field initializers run before the constructor body, so both process types start as
     * TASK_LIST_GROUP even though the constructor never sets them.
     */
    private ProcessType _requestProcessType = ProcessType.TASK_LIST_GROUP;
    private ProcessType _responseProcessType = ProcessType.TASK_LIST_GROUP;
    private boolean _newTaskListGroupUpgraded;
    private boolean _overrideLogSettings;
    /**
     * The delegating log accessors further down dereference this without a null check, so it has
     * to stay non-null for them to work.
     */
    private PolicyLogConfig _policyLogConfig;
    private String _wafPolicyName;
    private String _defaultCharacterEncoding;
    private String _cachePolicyName;
    private boolean _cacheEnabled;
    private boolean _excluded;
    private String _openApiFileName;
    private byte[] _openApi;
    private byte[] _origApi;
    private boolean _portalEnabled;
    private boolean _subscriptionEnabled;

    /**
     * No-arg constructor
     */
    public FSProjectNode() {
        // Delegates to the named constructor with an empty name, so the defaults below apply here
        // as well.
        this("");
    }

    /**
     * Create an FSProjectNode
     */
    public FSProjectNode(String name) {
        this(name, NodeType.FS_PROJECT_NODE);
    }

    public FSProjectNode(String name, NodeType nodeType) {
        super(name, nodeType);
        try {
            // setLabels declares a checked ValidationException. It is rethrown as
            // IllegalArgumentException with the same message, which lets the constructor stay free
            // of checked exceptions.
            setLabels(Collections.<String>emptyList());
        } catch (ValidationException vex) {
            throw new IllegalArgumentException(vex.getMessage());
        }
        setProtectVirtualResource(false);
        setProtectRootResource(false);
        setSessionCookies(false);
        // The cookie path and domain are not set, so they stay null. The HTTP-only flag stays
        // false.
        setSessionCookieName("FSSESSION");
        setSecureCookie(true);
        // These go through the validating setters, so the defaults themselves must lie in the 1 to
        // 525600 range.
        setSessionTimeout(DEFAULT_SESSION_TIMEOUT_MINUTES);
        setSessionIdleTimeout(DEFAULT_SESSION_IDLE_TIMEOUT_MINUTES);
        setPersistentSessions(true);

        // Created before any delegating log accessor can be called on the new node.
        _policyLogConfig = new PolicyLogConfig();

        setDefaultCharacterEncoding("ISO-8859-1");
        setGAEnabled(false);
    }



    public void setProtectVirtualResource(boolean protect) {
        _protectVirtualResource = protect;
    }

    public boolean isProtectVirtualResource() {
        return _protectVirtualResource;
    }

    public void setProtectRootResource(boolean protect) {
        _protectRootResource = protect;
    }

    public boolean isProtectRootResource() {
        return _protectRootResource;
    }

    public void setSessionCookies(boolean enabled) {
        _sessionCookies = enabled;
    }

    public boolean isSessionCookies() {
        return _sessionCookies;
    }

    public String getSessionCookieName() {
        return _cookieName;
    }

    public void setSessionCookieName(String name) {
        _cookieName = name;
    }

    public String getCookiePath() {
        return _cookiePath;
    }

    public void setCookiePath(String path) {
        _cookiePath = path;
    }

    public String getCookieDomain() {
        return _cookieDomain;
    }

    public void setCookieDomain(String domain) {
        _cookieDomain = domain;
    }

    public boolean isSecureCookie() {
        return _secureCookie;
    }

    public void setSecureCookie(boolean secure) {
        _secureCookie = secure;
    }

    public boolean isHttpOnlyCookie() {
        return _httpOnlyCookie;
    }

    public void setHttpOnlyCookie(boolean httpOnly) {
        _httpOnlyCookie = httpOnly;
    }

    /**
     * Validates before assigning, so an out-of-range value throws and leaves the previous timeout
     * in place.
     */
    public void setSessionTimeout(int minutes) {
        validateSessionTimeout(minutes);
        _sessionTimeoutMinutes = minutes;
    }

    private void validateSessionTimeout(int minutes) {
        // Both bounds are inclusive. For example, 0 and 525601 throw, while 1 and 525600 are
        // accepted.
        if (minutes < SESSION_MIN_TIMEOUT_MINUTES || minutes > SESSION_MAX_TIMEOUT_MINUTES) {
            // The bounds are passed as strings "1" and "525600" to fill the parameters of the
            // localized error message.
            Object[] p = new Object[]{
                Integer.toString(SESSION_MIN_TIMEOUT_MINUTES),
                Integer.toString(SESSION_MAX_TIMEOUT_MINUTES)
            };
            throw new IllegalArgumentException(
                ResourceBundleWrapper.LOGGING.getString("FSPR_SESSION_VALIDATION_ERROR", p)
            );
        }
    }

    public int getSessionTimeout() {
        return _sessionTimeoutMinutes;
    }

    /**
     * Uses the same range check as the session timeout, with no comparison between the two values.
     */
    public void setSessionIdleTimeout(int minutes) {
        validateSessionTimeout(minutes);
        _sessionIdleTimeoutMinutes = minutes;
    }

    public int getSessionIdleTimeout() {
        return _sessionIdleTimeoutMinutes;
    }

    public void setPersistentSessions(boolean persistent) {
        _persistentSessions = persistent;
    }

    public boolean isPersistentSessions() {
        return _persistentSessions;
    }

    public void setDatabasePolicy(String name) {
        _databasePolicy = name;
    }

    /**
     * Names isPersistentSessionCookies, which is true only when both session cookies and
     * persistent sessions are on. addDatabasePolicyName uses the same condition to decide when to
     * show this policy.
     */
    @DependsOn(type = DatabasePolicy.class, methodName = "isPersistentSessionCookies")
    public String getDatabasePolicy() {
        return _databasePolicy;
    }

    public void setIdpGroup(String s) {
        _idpGroupReferenceName = s;
    }

    @ApiModelProperty
    @XmlElement
    @XmlJavaTypeAdapter(DisplayNameAdapter.class)
    @DependsOn(type = IdpGroup.class)
    public String getIdpGroup() {
        return _idpGroupReferenceName;
    }

    public final boolean isNewTaskUpgraded() {
        return _newTaskUpgraded;
    }

    public final void setNewTaskUpgraded(boolean upgrade) {
        _newTaskUpgraded = upgrade;
    }

    @Deprecated
    public final void setTaskListGroup(String name) {
        // A null name is ignored completely, so the process names, process types and save mark all
        // stay unchanged.
        if (name != null) {
            setRequestProcessName(name);
            // Sets the name and the TASK_LIST_GROUP type for both the request and the response
            // side, so the two directions end up identical.
            setRequestProcessType(ProcessType.TASK_LIST_GROUP);

            setResponseProcessName(name);
            setResponseProcessType(ProcessType.TASK_LIST_GROUP);

            // Marks the node for saving because it has been converted to the request and response
            // process fields.
            setMarkedToBeSaved(true);
        }
    }

    public final boolean isNewTaskListGroupUpgraded() {
        return _newTaskListGroupUpgraded;
    }

    public final void setNewTaskListGroupUpgraded(boolean upgraded) {
        _newTaskListGroupUpgraded = upgraded;
    }

    @Deprecated
    public final void setRequestTaskListGroup(String name) {
        // Unlike setTaskListGroup, this passes null through and leaves the request process type as
        // it was.
        setRequestProcessName(name);
        setMarkedToBeSaved(true);
    }

    @Deprecated
    public final void setResponseTaskListGroup(String name) {
        // Like the request variant, it accepts null and does not touch the response process type.
        setResponseProcessName(name);
        setMarkedToBeSaved(true);
    }

    public final boolean isOverrideLogSettings() {
        return _overrideLogSettings;
    }

    public final void setOverrideLogSettings(boolean enabled) {
        _overrideLogSettings = enabled;
    }

    /**
     * The log config is tied to isOverrideLogSettings, the flag that setPolicyLogEnabled keeps in
     * step with the config's own enabled flag.
     */
    @DependsOn(isEnforced = true, methodName = "isOverrideLogSettings")
    public final PolicyLogConfig getPolicyLogConfig() {
        return _policyLogConfig;
    }

    public final void setPolicyLogConfig(PolicyLogConfig config) {
        _policyLogConfig = config;
    }

    @DependsOn(type = WafPolicy.class)
    public final String getWafPolicyName() {
        return _wafPolicyName;
    }

    public final void setWafPolicyName(String wafPolicyName) {
        _wafPolicyName = wafPolicyName;
    }

    public void setGAPolicyReferenceName(String name) {
        _gAPolicyReferenceName = name;
    }

    /**
     * Shares its gating flag with getDisplayParameterMap, which looks up this policy only when
     * isGAEnabled is true.
     */
    @DependsOn(type = GAPolicy.class, methodName = "isGAEnabled")
    public String getGAPolicyReferenceName() {
        return _gAPolicyReferenceName;
    }

    public void setGAEnabled(boolean enabled) {
        _gAEnabled = enabled;
    }

    public boolean isGAEnabled() {
        return _gAEnabled;
    }

    public final String getDefaultCharacterEncoding() {
        return _defaultCharacterEncoding;
    }

    public final void setDefaultCharacterEncoding(String encoding) {
        _defaultCharacterEncoding = encoding;
    }

    @ApiModelProperty
    @XmlElement(name = "requestProcess")
    @DependsOn(accessor = "getRequestProcessTypeClass")
    public String getRequestProcessName() {
        return _requestProcessName;
    }

    public final void setRequestProcessName(String name) {
        _requestProcessName = name;
    }

    @ApiModelProperty
    @XmlElement(name = "responseProcess")
    @DependsOn(accessor = "getResponseProcessTypeClass")
    public String getResponseProcessName() {
        return _responseProcessName;
    }

    public final void setResponseProcessName(String name) {
        _responseProcessName = name;
    }

    @ApiParam(defaultValue = "TASK_LIST_GROUP")
    @ApiModelProperty
    @XmlElement
    @EnumValue(value = ProcessType.class, legalValues = {
        "TASK_LIST", "TASK_LIST_GROUP"})
    public ProcessType getRequestProcessType() {
        return _requestProcessType;
    }

    public Class<? extends ManagedObject> getRequestProcessTypeClass() {
        // Throws NullPointerException if the request process type was set to null.
        return _requestProcessType.getProcessTypeClass();
    }

    public final void setRequestProcessType(ProcessType type) {
        _requestProcessType = type;
    }

    @ApiParam(defaultValue = "TASK_LIST_GROUP")
    @ApiModelProperty
    @XmlElement
    @EnumValue(value = ProcessType.class, legalValues = {
        "TASK_LIST", "TASK_LIST_GROUP"})
    public ProcessType getResponseProcessType() {
        return _responseProcessType;
    }

    public Class<? extends ManagedObject> getResponseProcessTypeClass() {
        // Throws NullPointerException if the response process type was set to null.
        return _responseProcessType.getProcessTypeClass();
    }

    public final void setResponseProcessType(ProcessType type) {
        _responseProcessType = type;
    }

    /**
     * Tied to isCacheFeatureEnabled, which needs both the cache licence feature and the local
     * cache flag.
     */
    @DependsOn(type = CachePolicy.class, methodName = "isCacheFeatureEnabled")
    public String getCachePolicyName() {
        return _cachePolicyName;
    }

    public void setCachePolicyName(String name) {
        _cachePolicyName = name;
    }

    public boolean isCacheEnabled() {
        return _cacheEnabled;
    }

    public void setCacheEnabled(boolean enabled) {
        _cacheEnabled = enabled;
    }

    public boolean isExcluded() {
        return _excluded;
    }

    public void setExcluded(boolean excluded) {
        _excluded = excluded;
    }

    public String getOpenApiFileName() {
        return _openApiFileName;
    }

    public void setOpenApiFileName(String name) {
        _openApiFileName = name;
    }

    public byte[] getOpenApi() {
        return _openApi;
    }

    public void setOpenApi(byte[] openApi) {
        _openApi = openApi;
    }

    public byte[] getOrigApi() {
        return _origApi;
    }

    public void setOrigApi(byte[] origApi) {
        _origApi = origApi;
    }

    public boolean isPortalEnabled() {
        return _portalEnabled;
    }

    public void setPortalEnabled(boolean enable) {
        _portalEnabled = enable;
    }

    public boolean isSubscriptionEnabled() {
        return _subscriptionEnabled;
    }

    public void setSubscriptionEnabled(boolean enable) {
        _subscriptionEnabled = enable;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires base-class equality first. Only then is the argument cast and compared field by
        // field.
        boolean result = super.equals(obj) && obj instanceof FSProjectNode;
        if (result) {
            FSProjectNode impl = (FSProjectNode)obj;
            // The database policy name, the log config, the analytics, override, exclusion and
            // upgrade flags are not compared, so two nodes that differ only in these are equal.
            // The byte arrays for the API documents are included.
            result = DeepObjects.areEqual(impl._protectVirtualResource, this._protectVirtualResource)
                && DeepObjects.areEqual(impl._protectRootResource, this._protectRootResource)
                && DeepObjects.areEqual(impl._sessionCookies, this._sessionCookies)
                && DeepObjects.deepEquals(impl._cookiePath, this._cookiePath)
                && DeepObjects.deepEquals(impl._cookieName, this._cookieName)
                && DeepObjects.deepEquals(impl._cookieDomain, this._cookieDomain)
                && DeepObjects.areEqual(impl._secureCookie, this._secureCookie)
                && DeepObjects.areEqual(impl._httpOnlyCookie, this._httpOnlyCookie)
                && DeepObjects.areEqual(impl._sessionTimeoutMinutes, this._sessionTimeoutMinutes)
                && DeepObjects.areEqual(impl._sessionIdleTimeoutMinutes, this._sessionIdleTimeoutMinutes)
                && DeepObjects.areEqual(impl._persistentSessions, this._persistentSessions)
                && DeepObjects.deepEquals(impl._idpGroupReferenceName, this._idpGroupReferenceName)
                && DeepObjects.deepEquals(impl._requestProcessName, this._requestProcessName)
                && DeepObjects.deepEquals(impl._requestProcessType, this._requestProcessType)
                && DeepObjects.deepEquals(impl._responseProcessName, this._responseProcessName)
                && DeepObjects.deepEquals(impl._responseProcessType, this._responseProcessType)
                && DeepObjects.deepEquals(impl._wafPolicyName, this._wafPolicyName)
                && DeepObjects.deepEquals(impl._defaultCharacterEncoding, this._defaultCharacterEncoding)
                && DeepObjects.deepEquals(impl._cachePolicyName, this._cachePolicyName)
                && DeepObjects.areEqual(impl._cacheEnabled, this._cacheEnabled)
                && DeepObjects.deepEquals(impl._gAPolicyReferenceName, this._gAPolicyReferenceName)
                && DeepObjects.deepEquals(impl._openApiFileName, this._openApiFileName)
                && DeepObjects.areEqual(impl._openApi, this._openApi)
                && DeepObjects.areEqual(impl._origApi, this._origApi)
                && DeepObjects.areEqual(impl._portalEnabled, this._portalEnabled)
                && DeepObjects.areEqual(impl._subscriptionEnabled, this._subscriptionEnabled);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The hash comes from the base class alone. Any two nodes equal here are also equal under
        // super.equals, so the hash contract holds as long as the base class keeps it.
        return super.hashCode();
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        // Starts from the base class entries and adds this class's labelled values, keyed by
        // localized label.
        Map<String, String> retval = super.getDisplayParameterMap();

        // When the runtime object is an FSAggregateWsdlNode, only the base class entries are
        // returned and none of the settings below appear.
        if (this instanceof FSAggregateWsdlNode) {
            return retval;
        }

        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_VIRTUAL_RESOURCE"), LogUtils.yesNo(_protectVirtualResource));
        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_ROOT_RESOURCE"), LogUtils.yesNo(_protectRootResource));
        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_ENABLE_SESSION_COOKIES"), LogUtils.yesNo(_sessionCookies));
        // When session cookies are off, the cookie name and the session values that follow are
        // shown as empty strings rather than their stored values.
        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_COOKIE_NAME"), _sessionCookies ? getSessionCookieName() : "");

        String cookiePath = getCookiePath();
        // The path is shown only if session cookies are on and the path is non-empty. Otherwise it
        // shows as blank, which also covers a null path.
        if (!_sessionCookies || StringUtils.isEmpty(cookiePath)) {
            cookiePath = "";
        }
        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_COOKIE_PATH"), cookiePath);

        String cookieDomain = getCookieDomain();
        if (!_sessionCookies || StringUtils.isEmpty(cookieDomain)) {
            cookieDomain = "";
        }
        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_COOKIE_DOMAIN"), cookieDomain);

        // With session cookies on and the defaults, these show "120" and "60".
        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_SESSION_TIMEOUT"), _sessionCookies ? Integer.toString(_sessionTimeoutMinutes) : "");
        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_SESSION_IDLE_TIMEOUT"), _sessionCookies ? Integer.toString(_sessionIdleTimeoutMinutes) : "");
        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_ENABLE_PERSISTENT_SESSIONS"), _sessionCookies ? LogUtils.yesNo(_persistentSessions) : "");

        // Shows the data source only when both session cookies and persistent sessions are on.
        addDatabasePolicyName(retval, getDatabasePolicy());

        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_SECURE_COOKIE"), LogUtils.yesNo(isSecureCookie()));
        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_HTTP_ONLY_COOKIE"), LogUtils.yesNo(isHttpOnlyCookie()));

        addWafPolicyName(retval, getWafPolicyName());

        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_DEFAULT_ENCODING"), getDefaultCharacterEncoding());

        // Without the cache licence feature, neither the cache flag nor the cache policy is added
        // to the map.
        if (LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.CACHE)) {
            boolean enabled = isCacheEnabled();
            // Passing an empty name when caching is off makes addCachePolicyName show a blank
            // instead of a stale policy.
            String cachePolicyName = enabled ? getCachePolicyName() : "";

            retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_CACHE_ENABLED"), LogUtils.enabledText(enabled));
            addCachePolicyName(retval, cachePolicyName);
        }

        addIdpGroupName(retval, getIdpGroup());

        ProcessDisplay.addProcessEntry(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_REQUEST_PROCESSING"),
            getRequestProcessName(), getRequestProcessType(), retval);
        ProcessDisplay.addProcessEntry(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_RESPONSE_PROCESSING"),
            getResponseProcessName(), getResponseProcessType(), retval);
        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_ENABLE_POLICY_LOG_SETTINGS"), LogUtils.yesNo(isOverrideLogSettings()));

        PolicyLogConfig log = getPolicyLogConfig();
        // Level.parse throws on a null or unrecognised value, so the stored policy log level must
        // be a level name or number it accepts.
        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_POLICY_LOG_LEVEL"), LogUtils.levelLabel(Level.parse(log.getPolicyLogLevel())));
        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_LOG_LEVEL_OVERRIDE"), LogUtils.yesNo(log.isLogMessageCodes()));
        // The boolean is turned into 1 or 0 and passed as a parameter to a single localized
        // message that chooses its text from that number.
        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_CODES_ACTION"),
            ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_CODES_OPTION", log.isFilterCodes() ? 1 : 0));
        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_ERROR_CODES"), StringUtils.join(log.getErrorCodes().toArray()));
        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_PATTERN_MATCH_POLICY"), log.getPatternMatch());
        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_EVENT_LOG_ENABLED"), LogUtils.yesNo(log.isEventLogEnabled()));
        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_EXCLUDE_HTTP_CODE"), LogUtils.yesNo(isFilterEvents()));
        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_HTTP_CODES"), StringUtils.join(getHttpCodes()));
        retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_OBFUSCATE_LOGS"), LogUtils.enabledText(log.isObfuscateLogs())
            + " (" + StringUtils.nullToEmpty(log.getObfuscatePatternMatch()) + ")");

        if (isGAEnabled()) {
            GAPolicy gap = MonitoringManager.getInstance().getGAPolicy(_gAPolicyReferenceName);
            // Falls back to the raw reference name when the monitoring manager has no policy by
            // that name. For example, "siteStats" is shown as-is.
            retval.put(ResourceBundleWrapper.LOGGING.getString("GAP_DISPLAY_NAME"), gap == null
                ? _gAPolicyReferenceName : gap.getDisplayName());
        } else {
            // The key is always added, blank when analytics are off, so the set of labels stays
            // the same either way.
            retval.put(ResourceBundleWrapper.LOGGING.getString("GAP_DISPLAY_NAME"), "");
        }

        // The OpenAPI file name and the portal and subscription flags are added only for node
        // types that NamespaceManager treats as project types.
        if (NamespaceManager.isProjectType(getType())) {
            retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_OPENAPI_FILENAME"), getOpenApiFileName());
            retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_ENABLE_PORTAL"), LogUtils.enabledText(isPortalEnabled()));
            retval.put(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_ENABLE_SUBSCRIPTION"), LogUtils.enabledText(isSubscriptionEnabled()));
        }

        return retval;
    }

    @Override
    public FSProjectNode clone() {
        // Whatever the base clone copies, the lines below give the copy its own PolicyLogConfig
        // clone and its own byte arrays. Changing the log settings or API bytes of one node then
        // does not change the other.
        FSProjectNode n = (FSProjectNode)super.clone();
        if (_policyLogConfig != null) {
            n._policyLogConfig = _policyLogConfig.clone();
        }
        if (_openApi != null) {
            n._openApi = _openApi.clone();
        }
        if (_origApi != null) {
            n._origApi = _origApi.clone();
        }

        return n;
    }

    public boolean isCacheFeatureEnabled() {
        // The licence check comes first, so the local cache flag only counts when the cache
        // feature is licensed.
        return LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.CACHE)
            && isCacheEnabled();
    }

    public boolean isPersistentSessionCookies() {
        // True only if both flags are set. Persistent sessions alone give false.
        return isSessionCookies() && isPersistentSessions();
    }

    private static void addWafPolicyName(Map<String, String> retval, String name) {
        String text = ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_WAF_POLICY");
        // An empty or null name shows as blank. An unknown name is shown in brackets, for example
        // "[blockList]". A known policy shows its display name.
        if (StringUtils.isEmpty(name)) {
            retval.put(text, "");
        } else {
            WafManager m = WafManager.getInstance();
            ManagedObject mo = m.getWafPolicy(name);
            if (mo == null) {
                retval.put(text, "[" + name + "]");
            } else {
                retval.put(text, mo.getDisplayName());
            }
        }
    }

    private static void addIdpGroupName(Map<String, String> retval, String name) {
        String text = ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_IDP_GROUP");
        // Follows the same three cases as addWafPolicyName: blank, bracketed unknown name, or
        // display name.
        if (StringUtils.isEmpty(name)) {
            retval.put(text, "");
        } else {
            IdpManager m = IdpManager.getInstance();
            ManagedObject mo = m.getIdpGroup(name);
            if (mo == null) {
                retval.put(text, "[" + name + "]");
            } else {
                retval.put(text, mo.getDisplayName());
            }
        }
    }

    private void addDatabasePolicyName(Map<String, String> retval, String name) {
        String text = ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_DATA_SOURCE");

        // Any of three conditions blanks the entry: session cookies off, persistent sessions off,
        // or no policy name. Only when none holds is the database manager consulted.
        if (!isSessionCookies() || !isPersistentSessions() || StringUtils.isEmpty(name)) {
            retval.put(text, "");
        } else {
            DatabaseManager m = DatabaseManager.getInstance();
            DatabasePolicy mo = m.getDatabasePolicy(name);
            if (mo == null) {
                retval.put(text, "[" + name + "]");
            } else {
                retval.put(text, mo.getDisplayName());
            }
        }
    }

    private void addCachePolicyName(Map<String, String> retval, String name) {
        String text = ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_CACHE_POLICY");

        // Works like the other name helpers, but builds the value in the name variable and puts it
        // into the map once at the end.
        if (StringUtils.isEmpty(name)) {
            name = "";
        } else {
            GatewayManager m = GatewayManager.getInstance();
            ManagedObject mo = m.getCachePolicy(name);
            if (mo == null) {
                name = "[" + name + "]";
            } else {
                name = mo.getDisplayName();
            }
        }
        retval.put(text, name);
    }

    /**
     * Get parameters used for a Link object
     */
    @Override
    public String[] getLinkParams() {
        // Throws NullPointerException if the node has no id yet. For example, id 42 and type id 7
        // give {"42", "7"}.
        return new String[]{
                    Integer.toString(getId().intValue()),
                    Integer.toString(getType().getId())
        };
    }

    @Override
    public String getListParam() {
        return Integer.toString(getType().getId());
    }

    @DependsOn(type = RegexFilterPolicy.class)
    @ApiModelProperty
    @XmlElement
    public String getPatternMatch() {
        // This and the other delegating accessors below read and write the shared PolicyLogConfig
        // directly, so they reflect whatever config object is currently set.
        return _policyLogConfig.getPatternMatch();
    }

    public void setPatternMatch(String regex) {
        _policyLogConfig.setPatternMatch(regex);
    }

    @ApiModelProperty
    @XmlElement
    public final List<String> getErrorCodes() {
        return _policyLogConfig.getErrorCodes();
    }

    public final void setErrorCodes(List<String> errorCodes) throws ValidationException {
        // A null list is ignored and the current error codes are kept. Otherwise a single blank
        // entry is first turned into an empty list.
        if (errorCodes != null) {
            List<String> c = validateEmptyErrorCodes(errorCodes);
            _policyLogConfig.setErrorCodes(c);
        }
    }

    public static List<String> validateEmptyErrorCodes(List<String> c) {
        // Only a list of exactly one empty or null entry is replaced. [""] becomes [], while ["",
        // ""] and ["500"] are returned as the same list. A null list throws NullPointerException.
        if (c.size() == 1 && StringUtils.isEmpty(c.get(0))) {
            c = new ArrayList<>();
        }
        return c;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isFilterCodes() {
        return _policyLogConfig.isFilterCodes();
    }

    public void setFilterCodes(boolean filterCodes) {
        _policyLogConfig.setFilterCodes(filterCodes);
    }

    @ApiModelProperty
    @XmlElement
    public final boolean isLogLevelOverrideEnabled() {
        // Exposes the config's log message codes flag, which the display map labels as the log
        // level override.
        return _policyLogConfig.isLogMessageCodes();
    }

    public final void setLogLevelOverrideEnabled(boolean enable) {
        _policyLogConfig.setLogMessageCodes(enable);
    }

    @ApiModelProperty
    @XmlElement(name = "policyLogConfigurationEnabled")
    public boolean isPolicyLogEnabled() {
        return _policyLogConfig.isEnabled();
    }

    public void setPolicyLogEnabled(boolean enable) {
        // Sets both the config's enabled flag and the override flag, so the two agree after this
        // call. setOverrideLogSettings alone does not touch the config.
        _policyLogConfig.setEnabled(enable);
        setOverrideLogSettings(enable);
    }

    @ApiModelProperty
    @XmlElement
    @EnumValue(value = LogLevelEnum.class, displayMethodName = "getLevel")
    @Required(isRequiredMethod = "isPolicyLogEnabled")
    @XmlJavaTypeAdapter(LogLevelAdapter.class)
    public String getPolicyLogLevel() {
        return _policyLogConfig.getPolicyLogLevel();
    }

    public void setPolicyLogLevel(String level) {
        _policyLogConfig.setPolicyLogLevel(level);
    }

    public boolean isEventLogEnabled() {
        return _policyLogConfig.isEventLogEnabled();
    }

    public void setEventLogEnabled(boolean enabled) {
        _policyLogConfig.setEventLogEnabled(enabled);
    }

    public boolean isFilterEvents() {
        return _policyLogConfig.isFilterEvents();
    }

    public void setFilterEvents(boolean filterEvents) {
        _policyLogConfig.setFilterEvents(filterEvents);
    }

    public List<String> getHttpCodes() {
        return _policyLogConfig.getHttpCodes();
    }

    public void setHttpCodes(List<String> httpCodes) throws ValidationException {
        // A null list is ignored and the current HTTP codes are kept. Unlike setErrorCodes, a
        // single blank entry is stored as it is.
        if (httpCodes != null) {
            _policyLogConfig.setHttpCodes(httpCodes);
        }
    }
}

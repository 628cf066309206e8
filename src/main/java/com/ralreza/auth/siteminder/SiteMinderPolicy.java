/*
 * Holds one external login policy's settings: the agent's name, secret and version, a server host
 * with authentication, authorization and accounting ports, admin resource and URL, numeric
 * response identifiers, an accept filter, response text mappings and a cache timeout. The
 * constructor fills defaults, and setters that enforce a rule throw ValidationException with a
 * localized message, except setAgentVersion and setCacheTimeout, which throw
 * IllegalArgumentException. setAcceptFilter keeps the filter text and its compiled Pattern in
 * step. getDisplayParameterMap turns this state into localized label/value pairs, picking which
 * connection fields to show from the global-config flag and the agent version. clone gives the
 * copy its own arrays.
 */
package com.ralreza.auth.siteminder;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.auth.login.AbstractExternalLoginPolicy;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.http.PooledStreamCopier;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

@TaskLink(url = SiteMinderPolicy.LINK_URL)
@ListLink(url = SiteMinderPolicy.LIST_LINK_URL)
@ObjectType(displayKey = "SITEMINDER_POLICY_TYPE")
public class SiteMinderPolicy extends AbstractExternalLoginPolicy
{
    /**
     * Format string whose %s takes a policy name; the class-level TaskLink annotation refers to
     * it.
     */
    public static final String LINK_URL = "/showSiteMinderPolicy.do?policyName=%s";

    public static final String LIST_LINK_URL = "/showSiteMinderList.do";

    /**
     * The OPTION_FOR_* numbers are choice arguments passed to localized messages in
     * getDisplayParameterMap, while the matching VERSION_* doubles are the only values
     * setAgentVersion accepts.
     */
    public static final int OPTION_FOR_4_X = 1;

    public static final double VERSION_4_X = 4.0;

    public static final int OPTION_FOR_5_5 = 2;

    public static final double VERSION_5_5 = 5.5;
    
    public static final int OPTION_FOR_6_0 = 3;

    public static final double VERSION_6_0 = 6.0;
    
    private static final int DEFAULT_ACCOUNTING_PORT = 44441;

    public static final int DEFAULT_AUTHENTICATION_PORT = 44442;

    private static final int DEFAULT_AUTHORIZATION_PORT = 44443;

    private static final String DEFAULT_ADMIN_RESOURCE = "/forum";

    private static final String DEFAULT_ADMIN_URL = "/siteminder";

    /**
     * Upper bound only for setAttributeIdentifier, which accepts 0 to 255 inclusive; the header,
     * cookie, reject and accept identifier setters store any int.
     */
    private static final int MAX_IDENTIFIER = 255;

    private static final int DEFAULT_ATTRIBUTE_IDENTIFIER = 224;

    private static final int DEFAULT_HEADER_IDENTIFIER = 224;

    private static final int DEFAULT_COOKIE_IDENTIFIER = 231;

    private static final int DEFAULT_REJECT_IDENTIFIER = 228;

    private static final int DEFAULT_ACCEPT_IDENTIFIER = 230;

    /**
     * Default regex that setAcceptFilter compiles in the constructor; it matches any text
     * containing "will expire".
     */
    private static final String DEFAULT_ACCEPT_FILTER = ".*will expire.*"; //$NON-NLS-1$

    /**
     * Zero means caching is off, because isCacheEnabled requires a timeout strictly above zero.
     */
    public static final long DEFAULT_CACHE_TIMEOUT_MILLIS = 0;
    
    private long _cacheTimeoutMillis = DEFAULT_CACHE_TIMEOUT_MILLIS;
    
    private String _agentName;

    private String _adminResource;

    private String _adminUrl;

    private boolean _isAdminPolicy;

    private double _agentVersion;

    private String _smHostFileName;

    private byte[] _smHostConfig;

    private String _host;

    private String _agentSecret;

    private int _authenticationPort;

    private int _authorizationPort;

    private int _accountingPort = DEFAULT_ACCOUNTING_PORT;

    private boolean _enable;

    private boolean _isUseClientIp;

    private int _attributeIdentifier;

    private int _headerIdentifier;

    private int _cookieIdentifier;

    private int _rejectIdentifier;

    private int _acceptIdentifier;

    private String _acceptFilter;

    /**
     * Compiled form of _acceptFilter, kept in step by setAcceptFilter; it is null when the filter
     * is blank.
     */
    private Pattern _acceptPattern;

    /**
     * Starts as an empty array and the setter ignores null, so through this class it never becomes
     * null.
     */
    private TextMapping[] _responseTextMappings;
    
    private boolean _isUseGlobalConfig;

    private boolean _isEnableHeaderVariables;

    private boolean _isEnableCookieVariables;

    private boolean _jdkVersion;
    
    public SiteMinderPolicy()
    {
        // The accounting port gets its default in its field initializer, so the constructor only
        // sets the other two ports.
        _authenticationPort = DEFAULT_AUTHENTICATION_PORT;
        _authorizationPort = DEFAULT_AUTHORIZATION_PORT;
        _adminResource = DEFAULT_ADMIN_RESOURCE;
        _adminUrl = DEFAULT_ADMIN_URL;
        _agentVersion = VERSION_4_X;
        _isAdminPolicy = false;
        _enable = true;
        _host = ""; //$NON-NLS-1$
        _agentName = ""; //$NON-NLS-1$
        _agentSecret = ""; //$NON-NLS-1$
        _smHostFileName = ""; //$NON-NLS-1$
        _isUseClientIp = false;
        _attributeIdentifier = DEFAULT_ATTRIBUTE_IDENTIFIER;
        _headerIdentifier = DEFAULT_HEADER_IDENTIFIER;
        _cookieIdentifier = DEFAULT_COOKIE_IDENTIFIER;
        _rejectIdentifier = DEFAULT_REJECT_IDENTIFIER;
        _acceptIdentifier = DEFAULT_ACCEPT_IDENTIFIER;
        try
        {
            // Goes through the setter so that both _acceptFilter and _acceptPattern are set; the
            // default pattern compiles, so the empty catch only satisfies the checked exception
            // the setter declares.
            setAcceptFilter(DEFAULT_ACCEPT_FILTER);
        }
        catch (ValidationException e)
        {
        }
        _responseTextMappings = new TextMapping[0];
        _isUseGlobalConfig = false;
        _isEnableHeaderVariables = false;
        _isEnableCookieVariables = false;
    }

    public final String getAgentName()
    {
        return _agentName;
    }

    @Deprecated
    public void setPolicyName(String policyName) throws ValidationException
    {
        // Uses the same value as both reference name and display name, then flags the policy for
        // saving.
        setReferenceName(policyName);
        setDisplayName(policyName);
        setMarkedToBeSaved(true);
    }

    public final void setAgentName(String agentName) throws ValidationException
    {
        _agentName = agentName;
    }

    public final String getAdminResource()
    {
        return _adminResource;
    }

    public final void setAdminResource(String adminResource) throws ValidationException
    {
        // Rejects the value before assigning, so on failure the previous admin resource is kept.
        if (StringUtils.isEmpty(adminResource))
        {
            String msg = ResourceBundleWrapper.LOGGING
                    .getString("SITEMINDER_POLICY_ADMIN_RESOURCE_CANNOT_BE_EMPTY"); //$NON-NLS-1$
            throw new ValidationException(msg);
        }
        _adminResource = adminResource;
    }

    public final String getAdminUrl()
    {
        return _adminUrl;
    }

    public final void setAdminUrl(String adminUrl) throws ValidationException
    {
        // As with the admin resource, a rejected value leaves the previous URL in place.
        if (StringUtils.isEmpty(adminUrl))
        {
            String msg = ResourceBundleWrapper.LOGGING
                    .getString("SITEMINDER_POLICY_ADMIN_URL_CANNOT_BE_EMPTY"); //$NON-NLS-1$
            throw new ValidationException(msg);
        }
        _adminUrl = adminUrl;
    }

    public final boolean isAdminPolicy()
    {
        return _isAdminPolicy;
    }

    public final void setAdminPolicy(boolean isAdminPolicy)
    {
        _isAdminPolicy = isAdminPolicy;
    }

    public final double getAgentVersion()
    {
        return _agentVersion;
    }

    public final void setAgentVersion(double agentVersion)
    {
        // Compares doubles exactly against the three constants, so for example 5.0 or 5.50001
        // throws, while 5.5 is stored.
        if (VERSION_4_X != agentVersion && VERSION_5_5 != agentVersion && VERSION_6_0 != agentVersion)
        {
            throw new IllegalArgumentException("agentVersion not supported: " + agentVersion); //$NON-NLS-1$
        }
        _agentVersion = agentVersion;
    }

    public final byte[] getSmHostConfig()
    {
        return _smHostConfig;
    }

    public final void setSmHostConfig(byte[] smHostConfig)
    {
        _smHostConfig = smHostConfig;
    }

    public final String getHost()
    {
        return _host;
    }

    public final void setHost(String host) throws ValidationException
    {
        // A value that StringUtils.isEmpty reports as empty is stored without an address check,
        // so the host can be left unset.
        if (!StringUtils.isEmpty(host))
        {
            // On failure the exception is thrown before the assignment, so the previous host is
            // kept.
            if (!AddressValidator.isHostOrAddress(host))
            {
                throw new ValidationException(ResourceBundleWrapper.LOGGING
                        .getString("SITEMINDER_POLICY_INVALID_HOST")); //$NON-NLS-1$
            }
        }
        _host = host;
    }

    public final String getAgentSecret()
    {
        return _agentSecret;
    }

    public final void setAgentSecret(String agentSecret)
    {
        _agentSecret = agentSecret;
    }

    public final int getAuthorizationPort()
    {
        return _authorizationPort;
    }

    public final void setAuthorizationPort(int port) throws ValidationException
    {
        // Validation happens first, so a rejected port leaves the earlier port unchanged; the
        // accounting and authentication setters follow the same order.
        if (!AddressValidator.isValidPort(port))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING
                    .getString("SITEMINDER_POLICY_INVALID_PORT")); //$NON-NLS-1$
        }
        _authorizationPort = port;
    }

    public final int getAccountingPort()
    {
        return _accountingPort;
    }

    public final void setAccountingPort(int port) throws ValidationException
    {
        if (!AddressValidator.isValidPort(port))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING
                    .getString("SITEMINDER_POLICY_INVALID_PORT")); //$NON-NLS-1$
        }
        _accountingPort = port;
    }

    public final String getSmHostFileName()
    {
        return _smHostFileName;
    }

    public final void setSmHostFileName(String smHostFileName)
    {
        _smHostFileName = smHostFileName;
    }

    public final int getAuthenticationPort()
    {
        return _authenticationPort;
    }

    public final void setAuthenticationPort(int port) throws ValidationException
    {
        if (!AddressValidator.isValidPort(port))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING
                    .getString("SITEMINDER_POLICY_INVALID_PORT")); //$NON-NLS-1$
        }
        _authenticationPort = port;
    }

    public final boolean isEnable()
    {
        return _enable;
    }

    public final void setEnable(boolean b)
    {
        _enable = b;
    }

    public final boolean isUseClientIp()
    {
        return _isUseClientIp;
    }

    public final void setUseClientIp(boolean isUseClientIp)
    {
        _isUseClientIp = isUseClientIp;
    }

    public final int getAttributeIdentifier()
    {
        return _attributeIdentifier;
    }

    public final void setAttributeIdentifier(int attributeIdentifier) throws ValidationException
    {
        // Range check is inclusive at both ends: 0 and 255 pass, -1 and 256 throw with the bad
        // value in the message.
        if ((attributeIdentifier < 0) || (attributeIdentifier > MAX_IDENTIFIER))
        {
            String msg = ResourceBundleWrapper.LOGGING.getString(
                "SITEMINDER_POLICY_INVALID_IDENTIFIER", Integer.valueOf(attributeIdentifier)); //$NON-NLS-1$
            throw new ValidationException(msg);
        }
        _attributeIdentifier = attributeIdentifier;
    }

    public final int getHeaderIdentifier()
    {
        return _headerIdentifier;
    }

    public final void setHeaderIdentifier(int headerIdentifier)
    {
        _headerIdentifier = headerIdentifier;
    }

    public final int getCookieIdentifier()
    {
        return _cookieIdentifier;
    }

    public final void setCookieIdentifier(int cookieIdentifier)
    {
        _cookieIdentifier = cookieIdentifier;
    }

    public final int getRejectIdentifier()
    {
        return _rejectIdentifier;
    }

    public final void setRejectIdentifier(int rejectIdentifier)
    {
        _rejectIdentifier = rejectIdentifier;
    }

    public final int getAcceptIdentifier()
    {
        return _acceptIdentifier;
    }

    public final void setAcceptIdentifier(int acceptIdentifier)
    {
        _acceptIdentifier = acceptIdentifier;
    }

    public final String getAcceptFilter()
    {
        return _acceptFilter;
    }

    public final void setAcceptFilter(String acceptFilter) throws ValidationException
    {
        // A null argument changes nothing: both the filter text and the compiled pattern keep
        // their earlier values.
        if (acceptFilter != null)
        {
            // A blank filter clears the pattern but is still stored as the filter text below, so
            // getAcceptFilter returns the blank string while getAcceptPattern returns null.
            if (StringUtils.isBlank(acceptFilter))
            {
                _acceptPattern = null;
            }
            else
            {
                try
                {
                    // Compiling before the assignment on 423 means an invalid regex such as "("
                    // throws and leaves both the old text and the old pattern intact.
                    _acceptPattern = Pattern.compile(acceptFilter);
                }
                catch (PatternSyntaxException e)
                {
                    String msg = ResourceBundleWrapper.LOGGING
                            .getString("SITEMINDER_POLICY_INVALID_ACCEPT_FILTER"); //$NON-NLS-1$
                    throw new ValidationException(msg, e);
                }
            }
            _acceptFilter = acceptFilter;
        }
    }

    public final Pattern getAcceptPattern()
    {
        return _acceptPattern;
    }

    public final TextMapping[] getResponseTextMappings()
    {
        return _responseTextMappings;
    }

    public final void setResponseTextMappings(TextMapping[] responseTextMappings)
    {
        // Null is ignored rather than stored, which keeps the field non-null for callers such as
        // getResponseTextMappingArg.
        if (responseTextMappings != null)
        {
            _responseTextMappings = responseTextMappings;
        }
    }

    /**
     * Builds one localized entry per mapping from its zero-based index, filter and replacement,
     * joined without separators beyond what the message supplies; an empty array yields the empty
     * string.
     */
    private final String getResponseTextMappingArg()
    {
        StringBuilder arg = new StringBuilder();
        if (_responseTextMappings != null)
        {
            for (int ii = 0; ii < _responseTextMappings.length; ++ii)
            {
                TextMapping val = _responseTextMappings[ii];
                arg.append(ResourceBundleWrapper.LOGGING.getString(
                    "SITEMINDER_POLICY_TEXT_MAPPING", new Object[] {Integer.valueOf(ii), val.getFilter(), //$NON-NLS-1$
                    val.getReplace()}));
            }
        }
        return arg.toString();
    }

    public final boolean isUseGlobalConfig()
    {
        return _isUseGlobalConfig;
    }

    public final void setUseGlobalConfig(boolean isUseGlobalConfig)
    {
        _isUseGlobalConfig = isUseGlobalConfig;
    }

    public final boolean isEnableHeaderVariables()
    {
        return _isEnableHeaderVariables;
    }

    public final void setEnableHeaderVariables(boolean isEnableHeaderVariables)
    {
        _isEnableHeaderVariables = isEnableHeaderVariables;
    }

    public final boolean isEnableCookieVariables()
    {
        return _isEnableCookieVariables;
    }

    public final void setEnableCookieVariables(boolean isEnableCookieVariables)
    {
        _isEnableCookieVariables = isEnableCookieVariables;
    }

    public final void setJdkVersion(boolean jdkVersion)
    {
        _jdkVersion = jdkVersion;
    }

    public final boolean isJdkVersion()
    {
        return _jdkVersion;
    }
    
    public final boolean isCacheEnabled()
    {
        // Any positive timeout turns caching on; the setter forbids negatives, so zero is the only
        // off value.
        return _cacheTimeoutMillis > 0;
    }

    public final long getCacheTimeout()
    {
        return _cacheTimeoutMillis;
    }

    public final void setCacheTimeout(long cacheTimeoutMillis)
    {
        // Negative timeouts are refused with an unchecked exception carrying no message, unlike
        // the ValidationException used by the other validating setters.
        if (cacheTimeoutMillis < 0)
        {
            throw new IllegalArgumentException();
        }
        _cacheTimeoutMillis = cacheTimeoutMillis;
    }
    
    public final boolean isUserCacheEnabled()
    {
        // Follows the same cache timeout, so user caching has no separate switch.
        return isCacheEnabled();
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        // Keys are localized labels rather than field names, so a later put with the same label
        // replaces an earlier value; the external login parameters merged on 538 are added after
        // the agent and admin entries.
        Map<String, String> displayParameterMap = super.getDisplayParameterMap();
        displayParameterMap.put(ResourceBundleWrapper.LOGGING
                .getString("SITEMINDER_POLICY_AGENT_NAME"), getAgentName()); //$NON-NLS-1$
        displayParameterMap.put(ResourceBundleWrapper.LOGGING
                .getString("SITEMINDER_POLICY_ADMINISTRATOR_RESOURCE"), getAdminResource()); //$NON-NLS-1$
        // Message choice 1 stands for an admin policy and 2 for a regular one; the enabled flag on
        // 584 uses the same 1/2 scheme.
        displayParameterMap.put(ResourceBundleWrapper.LOGGING
                .getString("SITEMINDER_POLICY_ADMINISTRATOR_POLICY"), ResourceBundleWrapper.LOGGING //$NON-NLS-1$
                .getString("SITEMINDER_POLICY_ADMINISTRATOR_POLICY_CHOICE", //$NON-NLS-1$
                        Integer.valueOf(isAdminPolicy() ? 1 : 2)));
        displayParameterMap.putAll(getExternalLoginPolicyDisplayParameterMap());
        // Shown in whole minutes with truncation: 90000 ms gives "1", and anything under 60000 ms,
        // including the disabled value 0, gives "0".
        String cacheTimeoutArg = Long.toString(TimeUnit.MILLISECONDS.toMinutes(getCacheTimeout()));
        displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("SITEMINDER_POLICY_CACHE_TIMEOUT"), cacheTimeoutArg); //$NON-NLS-1$
        // With global configuration on, the agent version, saved host file, server connection
        // fields and admin URL are left out of the map.
        if (!isUseGlobalConfig())
        {
            double agentVersion = getAgentVersion();
            Integer agentVersionArg;
            // Any version other than 4.0 or 5.5 maps to the 6.0 option; setAgentVersion admits
            // only these three values, so the fallback covers exactly 6.0.
            if (agentVersion == VERSION_4_X)
            {
                agentVersionArg = Integer.valueOf(OPTION_FOR_4_X);
            }
            else if (agentVersion == VERSION_5_5)
            {
                agentVersionArg = Integer.valueOf(OPTION_FOR_5_5);
            }
            else
            {
                agentVersionArg = Integer.valueOf(OPTION_FOR_6_0);
            }
            displayParameterMap.put(ResourceBundleWrapper.LOGGING
                    .getString("SITEMINDER_POLICY_AGENT_VERSION"), ResourceBundleWrapper.LOGGING //$NON-NLS-1$
                    .getString("SITEMINDER_POLICY_AGENT_VERSION_CHOICE", agentVersionArg)); //$NON-NLS-1$
            displayParameterMap.put(ResourceBundleWrapper.LOGGING
                    .getString("SITEMINDER_POLICY_SAVED_SMHOST"), getSmHostFileName()); //$NON-NLS-1$
            // Host, secret and the three ports are listed only for version 4.0; for 5.5 and 6.0
            // only the saved host file name identifies the connection.
            if (agentVersion == VERSION_4_X)
            {
                displayParameterMap.put(ResourceBundleWrapper.LOGGING
                        .getString("SITEMINDER_POLICY_SERVER"), getHost()); //$NON-NLS-1$
                // A fixed mask stands in for the secret so the display map never carries
                // _agentSecret.
                displayParameterMap.put(ResourceBundleWrapper.LOGGING
                        .getString("SITEMINDER_POLICY_AGENT_SECRET"), "********"); //$NON-NLS-1$
                displayParameterMap.put(ResourceBundleWrapper.LOGGING
                        .getString("SITEMINDER_POLICY_AUTHENTICATION_PORT"), Integer.toString(getAuthenticationPort())); //$NON-NLS-1$
                displayParameterMap.put(ResourceBundleWrapper.LOGGING
                        .getString("SITEMINDER_POLICY_AUTHORIZATION_PORT"), Integer.toString(getAuthorizationPort())); //$NON-NLS-1$
                displayParameterMap.put(ResourceBundleWrapper.LOGGING
                        .getString("SITEMINDER_POLICY_ACCOUNTING_PORT"), Integer.toString(getAccountingPort())); //$NON-NLS-1$
            }
            displayParameterMap.put(ResourceBundleWrapper.LOGGING
                    .getString("SITEMINDER_POLICY_ADMINISTRATOR_URL"), getAdminUrl()); //$NON-NLS-1$
        }
        // Only the attribute identifier is listed; the header, cookie, reject and accept
        // identifiers do not appear in the display map.
        displayParameterMap.put(ResourceBundleWrapper.LOGGING
                .getString("SITEMINDER_POLICY_RESPONSE_VARIABLE_ID"), Integer.toString(getAttributeIdentifier())); //$NON-NLS-1$
        displayParameterMap.put(ResourceBundleWrapper.LOGGING
                .getString("SITEMINDER_POLICY_ONACCEPT_TEXT_FILTER"), getAcceptFilter()); //$NON-NLS-1$
        displayParameterMap.put(ResourceBundleWrapper.LOGGING
                .getString("SITEMINDER_POLICY_RESPONSE_TEST_MAPPING"), getResponseTextMappingArg()); //$NON-NLS-1$
        displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("SITEMINDER_POLICY_ENABLED"), ResourceBundleWrapper.LOGGING //$NON-NLS-1$
                .getString("SITEMINDER_POLICY_ENABLED_CHOICE", Integer.valueOf(isEnable() ? 1 : 2))); //$NON-NLS-1$
        return displayParameterMap;
    }

    /** {@inheritDoc} */
    @Override
    public SiteMinderPolicy clone()
    {
        // super.clone copies fields shallowly, so the arrays are replaced below to keep the copy
        // from sharing them with this policy.
        SiteMinderPolicy siteMinderPolicy = (SiteMinderPolicy)super.clone();
        siteMinderPolicy._smHostConfig = PooledStreamCopier.cloneBytes(_smHostConfig);
        if (_responseTextMappings != null)
        {
            // Array clone is shallow: the copy gets its own array, but the TextMapping elements
            // are the same objects as in this policy.
            siteMinderPolicy._responseTextMappings = _responseTextMappings.clone();
        }
        return siteMinderPolicy;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSystemPolicy()
    {
        // A policy counts as a system policy only when its reference name is exactly "shared",
        // case-sensitive; calling equals on the literal makes a null name return false instead of
        // throwing.
        return "shared".equals(getReferenceName()); //$NON-NLS-1$
    }
}

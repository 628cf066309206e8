/*
 * A managed WAF policy object made of an ordered list of rules, a referer flag, and settings for
 * signing and rewriting the application's session cookie. Setters store values as given, except
 * setRules, which turns null into an empty list so the rules can always be sized and walked.
 * getDisplayParameterMap adds localized summary lines and shows cookie details only when tracking
 * is on. clone gives the copy its own rule objects.
 */
package com.ralreza.server.waf;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A web application firewall policy: the rules the requests must pass, the referer check, and
 * the protection of the session cookie of the application (secure and HttpOnly flags, path,
 * domain and timeout overrides, and a signature cookie bound to the client).
 */
@ObjectType(displayKey = "WAF_POLICY")
@TaskLink(url = WafPolicy.LINK_URL)
@ListLink(url = WafPolicy.LIST_LINK_URL)
public class WafPolicy extends AbstractManagedObject
{
    /**
     * The %s placeholder takes the policy's reference name; both URL constants are used by the
     * link annotations on the class.
     */
    public static final String LINK_URL = "/showWafPolicy.do?referenceName=%s";
    public static final String LIST_LINK_URL = "/showWafPolicyList.do";

    /** Minutes a signed cookie lives when the timeout is overridden and none is set. */
    private static final long DEFAULT_COOKIE_TIMEOUT = 30;

    /**
     * Never null, because setRules replaces null with an empty list; getDisplayParameterMap and
     * clone rely on this.
     */
    private List<WafRule> _rules = new ArrayList<WafRule>();
    private boolean _restrictReferer;
    private boolean _trackCookie;
    /**
     * By default the standard Java servlet session cookie is the one tracked.
     */
    private String _cookieName = "JSESSIONID";
    private boolean _cookieSecure;
    private boolean _cookieHttpOnly;
    private boolean _cookieOverridePath;
    /**
     * Path, domain and timeout appear in the display map only when their override flag is set.
     */
    private String _cookiePath;
    private boolean _cookieOverrideDomain;
    private String _cookieDomain;
    private boolean _cookieOverrideTimeout;
    /**
     * Starts at the 30-minute default, and its setter stores values unchanged, so zero or negative
     * values are kept.
     */
    private long _cookieTimeout = DEFAULT_COOKIE_TIMEOUT;
    /**
     * Null until set; no key is generated here.
     */
    private String _cookieSigningKey;

    /**
     * Returns the rules, in the order they are checked. The list is the policy's own.
     *
     * @return the rules
     */
    public List<WafRule> getRules()
    {
        return _rules;
    }

    public void setRules(List<WafRule> rules)
    {
        // A non-null list is kept, not copied, so later changes the caller makes to it show in the
        // policy.
        _rules = (rules == null) ? new ArrayList<WafRule>() : rules;
    }

    /**
     * Tells whether requests whose Referer names another host are denied.
     *
     * @return true to check the referer
     */
    public boolean isRestrictReferer()
    {
        return _restrictReferer;
    }

    public void setRestrictReferer(boolean restrictReferer)
    {
        _restrictReferer = restrictReferer;
    }

    /**
     * Tells whether the session cookie is signed in responses and its signature checked in
     * requests.
     *
     * @return true to track the cookie
     */
    public boolean isTrackCookie()
    {
        return _trackCookie;
    }

    public void setTrackCookie(boolean trackCookie)
    {
        _trackCookie = trackCookie;
    }

    public String getCookieName()
    {
        return _cookieName;
    }

    public void setCookieName(String cookieName)
    {
        // No check is made here, so null or empty names are stored as given.
        _cookieName = cookieName;
    }

    public boolean isCookieSecure()
    {
        return _cookieSecure;
    }

    public void setCookieSecure(boolean cookieSecure)
    {
        _cookieSecure = cookieSecure;
    }

    public boolean isCookieHttpOnly()
    {
        return _cookieHttpOnly;
    }

    public void setCookieHttpOnly(boolean cookieHttpOnly)
    {
        _cookieHttpOnly = cookieHttpOnly;
    }

    public boolean isCookieOverridePath()
    {
        return _cookieOverridePath;
    }

    public void setCookieOverridePath(boolean cookieOverridePath)
    {
        _cookieOverridePath = cookieOverridePath;
    }

    public String getCookiePath()
    {
        return _cookiePath;
    }

    public void setCookiePath(String cookiePath)
    {
        _cookiePath = cookiePath;
    }

    public boolean isCookieOverrideDomain()
    {
        return _cookieOverrideDomain;
    }

    public void setCookieOverrideDomain(boolean cookieOverrideDomain)
    {
        _cookieOverrideDomain = cookieOverrideDomain;
    }

    public String getCookieDomain()
    {
        return _cookieDomain;
    }

    public void setCookieDomain(String cookieDomain)
    {
        _cookieDomain = cookieDomain;
    }

    public boolean isCookieOverrideTimeout()
    {
        return _cookieOverrideTimeout;
    }

    public void setCookieOverrideTimeout(boolean cookieOverrideTimeout)
    {
        _cookieOverrideTimeout = cookieOverrideTimeout;
    }

    /**
     * Returns how long a signed cookie lives when the timeout is overridden.
     *
     * @return the timeout in minutes
     */
    public long getCookieTimeout()
    {
        return _cookieTimeout;
    }

    public void setCookieTimeout(long cookieTimeout)
    {
        _cookieTimeout = cookieTimeout;
    }

    /**
     * Returns the secret the cookie signatures are computed with.
     *
     * @return the base64 HMAC key
     */
    public String getCookieSigningKey()
    {
        return _cookieSigningKey;
    }

    public void setCookieSigningKey(String cookieSigningKey)
    {
        _cookieSigningKey = cookieSigningKey;
    }

    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        // Entries go into the map that comes from the superclass, labeled with texts from the
        // LOGGING bundle.
        Map<String, String> m = super.getDisplayParameterMap();
        m.put(ResourceBundleWrapper.LOGGING.getString("WAF_POLICY_RULES"), String.valueOf(_rules.size()));
        m.put(ResourceBundleWrapper.LOGGING.getString("WAF_POLICY_RESTRICT_REFERER"), LogUtils.yesNo(_restrictReferer));
        m.put(ResourceBundleWrapper.LOGGING.getString("WAF_POLICY_TRACK_COOKIE"), LogUtils.yesNo(_trackCookie));
        // Cookie settings are listed only while tracking is on.
        if (_trackCookie)
        {
            m.put(ResourceBundleWrapper.LOGGING.getString("WAF_POLICY_COOKIE_NAME"), _cookieName);
            m.put(ResourceBundleWrapper.LOGGING.getString("WAF_POLICY_COOKIE_SECURE"), LogUtils.yesNo(_cookieSecure));
            m.put(ResourceBundleWrapper.LOGGING.getString("WAF_POLICY_COOKIE_HTTP_ONLY"), LogUtils.yesNo(_cookieHttpOnly));
            // Without the override, the yes/no text for false is shown in place of the stored
            // path, so a leftover path does not read as in effect; domain and timeout follow the
            // same rule.
            m.put(ResourceBundleWrapper.LOGGING.getString("WAF_POLICY_COOKIE_PATH"), _cookieOverridePath ? _cookiePath : LogUtils.yesNo(false));
            m.put(ResourceBundleWrapper.LOGGING.getString("WAF_POLICY_COOKIE_DOMAIN"), _cookieOverrideDomain ? _cookieDomain : LogUtils.yesNo(false));
            // The timeout is shown as its number of minutes.
            m.put(ResourceBundleWrapper.LOGGING.getString("WAF_POLICY_COOKIE_TIMEOUT"), _cookieOverrideTimeout ? String.valueOf(_cookieTimeout) : LogUtils.yesNo(false));
        }
        return m;
    }

    /**
     * Returns a copy with its own copies of the rules.
     */
    @Override
    public WafPolicy clone()
    {
        WafPolicy policy = (WafPolicy)super.clone();
        // A fresh list of cloned rules replaces whatever super.clone left, so edits to either
        // policy's rules or rule objects stay apart.
        policy._rules = new ArrayList<WafRule>(_rules.size());
        for (WafRule rule : _rules)
        {
            policy._rules.add(rule.clone());
        }
        return policy;
    }
}

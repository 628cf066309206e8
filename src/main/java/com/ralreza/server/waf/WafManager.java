/*
 * Manages WAF policies and the value types their rules refer to, and enforces a policy on live
 * traffic. Objects are stored through the ManagerBase directory methods. Loading value types also
 * merges in defaults from a text template, and a modified flag keeps user edits from being
 * replaced. Per request, applyWafPolicy checks the Referer, runs each enabled rule whose path fits
 * the normalized URI, and verifies the tracked cookie against its HMAC signature cookie. Per
 * response, applyResponseCookies turns Set-Cookie headers into the state's cookie list, enforces
 * Secure and HttpOnly, and adds the signature cookie that the next request is checked against.
 */
package com.ralreza.server.waf;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.DependencyException;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.XmlServer;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.mortbay.http.HttpFields;
import org.mortbay.http.HttpOnlyCookie;

/**
 * This singleton provides access to WAF policies.
 */
@ManagedOperation(enabled = false)
@ManagedBy(value = { WafPolicy.class, WafValueType.class })
public final class WafManager extends ManagerBase
{
    // Directory name under which policies are stored and looked up in ManagerBase; it is also the
    // first entry getDirectoryNames reports.
    private static final String policyTypeName = "WafPolicy";
    private static final String valueTypeName = "ValueType";
    // Both directory names, in the order getDirectoryNames reports them; the array stays private
    // and is only handed out as a copy.
    private static final String[] typeNames = {policyTypeName, valueTypeName};
    // Zero-length arrays passed to listObjects when listing policies and value types.
    private static final WafPolicy[] emptyPolicies = new WafPolicy[0];
    private static final WafValueType[] emptyValueTypes = new WafValueType[0];
    // Name of the default value type template, which loadDefaultValueTypes resolves under the
    // config folder of the server base directory.
    private static final String defaultTemplateFile = "default_waf.txt";
    // Appended to a tracked cookie's name to form its signature cookie, so "SESSION" gets
    // "SESSION_sig"; request cookies whose lowercased names end with it are left out of the
    // rebuilt Cookie header.
    private static final String signatureSuffix = "_sig";
    
    // Created lazily by getInstance under the class lock, then shared by all callers.
    private static WafManager instance;
    
    /**
     * Creates an instance.
     */
    private WafManager()
    {
        super("PSC_WAF_MANAGER_NAME", 4);
    }
    
    /**
     * Returns the singleton instance.
     */
    @ManagedOperation
    public static synchronized WafManager getInstance()
    {
        // Synchronizing on the class makes the null check and the assignment atomic, so concurrent
        // first calls still create only one manager.
        if (instance == null)
        {
            instance = new WafManager();
        }
        return instance;
    }
    
    /**
     * Creates a WAF policy (not yet part of configuration).
     */
    @ManagedOperation
    public WafPolicy createWafPolicy()
    {
        // Each new policy gets its own freshly generated signing key, so signature cookies made
        // under one policy do not verify under another.
        WafPolicy policy = new WafPolicy();
        String signingKey = generateCookieSigningKey();
        try
        {
            // If name generation fails, the exception is swallowed and the policy is returned with
            // no reference or display name set.
            String name = ManagedObjectSupport.generateName(WafPolicy.class);
            policy.setReferenceName(name);
            policy.setDisplayName(name);
        }
        catch (Exception ignore)
        {
        }
        policy.setCookieSigningKey(signingKey);
        return policy;
    }
    
    /**
     * Generates a secret key for signing cookies.
     * 
     * @return A base64-encoded key.
     */
    private static String generateCookieSigningKey()
    {
        String key = null;
        try
        {
            // The key is generated for HmacSHA1, the same algorithm computeCookieSignature uses
            // after Base64-decoding it.
            KeyGenerator keygen = KeyGenerator.getInstance("HmacSHA1");
            key = Base64Codec.encodeToString(keygen.generateKey().getEncoded());
        }
        catch (NoSuchAlgorithmException e)
        {
        }
        // Stays null when the JVM offers no HmacSHA1 key generator.
        return key;
    }
    
    /**
     * Registers a new WAF policy.
     */
    @ManagedOperation
    public final void addWafPolicy(WafPolicy policy) throws ManagerException
    {
        addObject(policyTypeName, policy);
    }
    
    /**
     * Updates an existing policy.
     */
    @ManagedOperation
    public final void modifyWafPolicy(WafPolicy policy) throws ManagerException
    {
        modifyObject(policyTypeName, policy);
    }
    
    /**
     * Deletes a policy.
     */
    @ManagedOperation
    public final void removeWafPolicy(String name) throws ManagerException,
            DependencyException
    {
        removeObject(policyTypeName, name);
    }
    
    /**
     * Returns the named policy.
     */
    @ManagedOperation
    public final WafPolicy getWafPolicy(String name)
    {
        return (WafPolicy)getObject(policyTypeName, name);
    }
    
    /**
     * Returns the configured policies.
     */
    @ManagedOperation
    public final WafPolicy[] getWafPolicies()
    {
        return listObjects(policyTypeName, false, emptyPolicies);
    }
    
    /**
     * Returns the configured policy names.
     */
    public final String[] getWafPolicyNames()
    {
        return listNames(policyTypeName, false);
    }
    
    /**
     * Creates a WAF value type (not yet part of configuration).
     */
    public WafValueType createWafValueType()
    {
        WafValueType valueType = new WafValueType();
        try
        {
            // Uses the same naming approach as createWafPolicy; a failure leaves the names unset
            // instead of propagating.
            String name = ManagedObjectSupport.generateName(WafValueType.class);
            valueType.setReferenceName(name);
            valueType.setDisplayName(name);
        }
        catch (Exception ignore)
        {
        }
        return valueType;
    }
    
    /**
     * Adds a new WAF value type.
     */
    @ManagedOperation
    public final void addWafValueType(WafValueType valueType)
            throws ManagerException
    {
        addObject(valueTypeName, valueType);
    }
    
    /**
     * Updates a WAF value type.
     */
    @ManagedOperation
    public final void modifyWafValueType(WafValueType valueType)
            throws ManagerException
    {
        // The stored copy is looked up by reference name to decide whether this save counts as a
        // user edit.
        WafValueType existing = getWafValueType(valueType.getReferenceName());
        if (existing != null)
        {
            // Once an existing value type is flagged modified it stays flagged; otherwise any
            // difference from the stored copy sets the flag. loadDefaultValueTypes leaves flagged
            // entries alone unless it is called with overwrite set. A brand-new name has no stored
            // copy, so it keeps whatever flag the caller set.
            if (existing.isModified() || !existing.equals(valueType))
            {
                valueType.setModified(true);
            }
        }
        saveValueType(valueType);
    }
    
    /**
     * Updates a WAF value type without touching its "modified" flag.
     */
    private final void saveValueType(WafValueType valueType)
            throws ManagerException
    {
        // Unlike modifyWafValueType, this never computes the modified flag, so the default loader
        // can write a value type with the flag cleared.
        modifyObject(valueTypeName, valueType);
    }
    
    /**
     * Removes a WAF value type.
     */
    @ManagedOperation
    public final void removeWafValueType(String name) throws ManagerException,
            DependencyException
    {
        removeObject(valueTypeName, name);
    }
    
    /**
     * Returns the named WAF value type.
     */
    @ManagedOperation
    public final WafValueType getWafValueType(String name)
    {
        return (WafValueType)getObject(valueTypeName, name);
    }
    
    /**
     * Returns the configured WAF value types.
     */
    @ManagedOperation
    public final WafValueType[] getWafValueTypes()
    {
        return listObjects(valueTypeName, false, emptyValueTypes);
    }
    
    /**
     * Returns the names of the configured WAF value types.
     */
    public final String[] getWafValueTypeNames()
    {
        return listNames(valueTypeName, false);
    }
    
    /**
     * Returns the configured WAF value type categories.
     */
    public final List<String> getWafValueTypeCategories()
    {
        WafValueType[] valueTypes = getWafValueTypes();
        // A TreeSet removes duplicates and sorts, so the categories "XSS", "SQL", "XSS" come back
        // as ["SQL", "XSS"].
        Set<String> categories = new TreeSet<String>();
        for (WafValueType valueType : valueTypes)
        {
            categories.add(valueType.getCategory());
        }
        return new ArrayList<String>(categories);
    }
    
    /**
     * Returns the managed type names.
     */
    @Override
    protected final String[] getDirectoryNames()
    {
        // Returning a clone keeps callers from altering the shared static array.
        return typeNames.clone();
    }
    
    /**
     * Called by {@link ManagerBase} the first time an object type is loaded.
     */
    @Override
    protected final void onDirectoryLoading(String typeName)
    {
    }
    
    /**
     * Called by {@link ManagerBase} when an object type is loaded or reloaded;
     * loading the value types also loads the default value types.
     */
    @Override
    protected final void onObjectsLoaded(String typeName,
            ManagedObject[] objects)
    {
        // Only a load of the value type directory triggers the default template merge; policy
        // loads do nothing here.
        if (typeName != null && !policyTypeName.equals(typeName)
                && valueTypeName.equals(typeName))
        {
            auditLogger.info("WAF_VALUE_TYPE_DEFAULT_LOAD");
            // Passing false keeps value types that are flagged as modified, so reloading the
            // directory does not undo user edits.
            loadDefaultValueTypes(false);
        }
    }
    
    /**
     * Clears any cache and shared state.
     */
    @Override
    protected final synchronized void onReset()
    {
    }
    
    /**
     * Returns the managed type dependencies.
     */
    @Override
    public final Set<ConfigurationParameter<?>> getDependencies()
    {
        // LinkedHashSet keeps insertion order, so the policy parameter is reported before the
        // value type parameter.
        Set<ConfigurationParameter<?>> set =
            new LinkedHashSet<ConfigurationParameter<?>>();
        set.add(new ConfigurationParameter<WafPolicy>(WafPolicy.class,
                new WafPolicyAccessor()));
        set.add(new ConfigurationParameter<WafValueType>(
                WafValueType.class, new WafValueTypeAccessor()));
        return set;
    }
    
    /**
     * Applies the named WAF policy to the given listener state.
     */
    public void applyWafPolicy(String policyName, ProcessState state)
            throws AbortException, ConstraintException
    {
        // Rules are taken in the order the policy returns them, and any check can end processing
        // by throwing.
        WafPolicy policy = getWafPolicy(policyName);
        List<WafRule> rules = policy.getRules();
        String path = state.getRequestUri();
        if (policy.isRestrictReferer())
        {
            // The Referer check runs before any rule and before the path is normalized.
            checkReferer(state);
        }
        try
        {
            // Normalizing resolves "." and ".." segments, so rule paths are compared against the
            // resolved path; for example "/public/../admin/x" becomes "/admin/x". A URI that fails
            // to parse keeps the raw path.
            URI uri = new URI(path);
            path = uri.normalize().toString();
        }
        catch (URISyntaxException ignore)
        {
        }
        for (WafRule rule : rules)
        {
            // Disabled rules and rules whose path does not fit are skipped entirely, so a required
            // value is enforced only on matching paths.
            if (rule.isEnabled() && pathMatches(rule.getPath(), path))
            {
                WafRule.RuleType ruleType = rule.getRuleType();
                // Name rules check every parameter or header name against the value type; all
                // other rule types check one extracted value.
                if (ruleType == WafRule.RuleType.PARAMETER_NAME)
                {
                    checkParameterNames(rule, state);
                }
                else if (ruleType == WafRule.RuleType.HEADER_NAME)
                {
                    checkHeaderNames(rule, state);
                }
                else
                {
                    checkRule(rule, state);
                }
            }
        }
        // Cookie validation runs after the rules, so a rule violation that throws is raised before
        // any cookie problem is looked at.
        if (policy.isTrackCookie())
        {
            checkRequestCookies(policy, state);
        }
    }
    
    /**
     * Performs WAF response processing.
     * 
     * @param policyName Name of the WAF policy to apply.
     * @param state Current state of the listener.
     * @throws AbortException An error condition was detected.
     */
    public void applyResponseCookies(String policyName, ProcessState state)
            throws AbortException
    {
        WafPolicy policy = getWafPolicy(policyName);
        // Any of the three cookie options requires the response cookies to be rewritten; with all
        // three off, the response cookies are left as they are.
        if (policy.isTrackCookie() || policy.isCookieSecure() ||
                policy.isCookieHttpOnly())
        {
            signResponseCookies(policy, state);
        }
    }
    
    /**
     * Determines whether the given path matches the rule path.
     * 
     * @param rulePath The path configured in the WAF rule.
     * @param path The path in the request.
     */
    private static boolean pathMatches(String rulePath, String path)
    {
        // An empty rule path matches every request path.
        boolean matches = true;
        if (!StringUtils.isEmpty(rulePath))
        {
            if (path.startsWith(rulePath))
            {
                int rulePathLength = rulePath.length();
                // A prefix match counts only on a segment boundary. Rule "/app" matches "/app" and
                // "/app/x" but not "/apple". Rule "/app/" matches "/app/x" but not "/app" itself,
                // because the prefix test fails first. The comparison is case-sensitive.
                if (path.length() > rulePathLength &&
                        !rulePath.endsWith("/") &&
                        path.charAt(rulePathLength) != '/')
                {
                    matches = false;
                }
            }
            else
            {
                matches = false;
            }
        }
        return matches;
    }
    
    /**
     * Removes any invalid cookies from the request.
     * 
     * @param policy Current WAF policy.
     * @param state Current state of the server.
     * @throws AbortException An error occured.
     * @throws ConstraintException A bad cookie was detected.
     */
    private void checkRequestCookies(WafPolicy policy, ProcessState state)
            throws AbortException, ConstraintException
    {
        // Both the servlet cookies and the mutable header map are needed; without either one, the
        // request passes through untouched.
        HttpServletRequest request = state.getRequest();
        MultiMap requestHeaders = state.getRequestHeaders();
        Cookie[] cookies = request == null ? null : request.getCookies();
        if (cookies != null && requestHeaders != null)
        {
            // The tracked name and all cookie names are lowercased, so name matching ignores case.
            String trackedCookieName = policy.getCookieName().toLowerCase();
            // Maps lowercased names to cookies so the tracked cookie's signature cookie can be
            // found; when names repeat, the last cookie wins.
            Map<String, Cookie> cookieMap = new HashMap<String, Cookie>();
            String clientHost = state.getClientHost();
            String signingKey = policy.getCookieSigningKey();
            boolean overrideTimeout = policy.isCookieOverrideTimeout();
            long now = System.currentTimeMillis();
            // Collects the cookies that survive, to be written back as the new Cookie header.
            HttpFields fields = new HttpFields();
            for (Cookie cookie : cookies)
            {
                cookieMap.put(cookie.getName().toLowerCase(), cookie);
            }
            // The original Cookie header is dropped first and rebuilt only from the survivors, so
            // rejected, expired and signature cookies do not appear in the new header.
            requestHeaders.remove("Cookie");
            for (Cookie cookie : cookies)
            {
                String cookieName = cookie.getName().toLowerCase();
                // Every cookie whose name ends in the signature suffix is left out, not only the
                // tracked cookie's signature.
                if (cookieName.endsWith(signatureSuffix))
                {
                    continue;
                }
                if (!cookieName.equals(trackedCookieName))
                {
                    fields.addSetCookie(cookie);
                }
                else
                {
                    Cookie signature =
                        cookieMap.get(cookieName + signatureSuffix);
                    String computedSignature = null;
                    String expireAt = null;
                    boolean badCookie = false;
                    boolean expiredCookie = false;
                    if (signature != null)
                    {
                        String sig = signature.getValue();
                        if (sig != null)
                        {
                            // The signature cookie holds "signature:expireAt"; a value that does
                            // not split into exactly two parts counts as unsigned and is treated
                            // as bad below.
                            String[] parts = sig.split(":");
                            if (parts.length == 2)
                            {
                                computedSignature = parts[0];
                                expireAt = parts[1];
                            }
                        }
                    }
                    if (computedSignature != null && expireAt != null)
                    {
                        // The expected signature is recomputed from the policy key, the cookie
                        // value, the client host and the stated expiry. A cookie sent from another
                        // client host, or with an edited value or expiry, therefore fails to
                        // match.
                        String expected = computeCookieSignature(signingKey,
                                cookie.getValue(), clientHost, expireAt);
                        if (!computedSignature.equals(expected))
                        {
                            badCookie = true;
                        }
                        else if (overrideTimeout)
                        {
                            try
                            {
                                // The expiry is checked only when the policy overrides the
                                // timeout; otherwise signCookie wrote "0" and it is never
                                // compared. Example: expireAt "5000" with now at 6000 marks the
                                // cookie expired.
                                expiredCookie = now > Long.parseLong(expireAt);
                            }
                            catch (NumberFormatException e)
                            {
                                badCookie = true;
                            }
                        }
                    }
                    else
                    {
                        badCookie = true;
                    }
                    // A bad cookie is reported to the IDP manager; if that throws, the client is
                    // told to drop the cookie before the exception is rethrown.
                    if (badCookie)
                    {
                        String message = ResourceBundleWrapper.LOGGING.getString(
                                "WAF_BAD_COOKIE", cookie.getName());
                        try
                        {
                            denyRequest(message, state);
                        }
                        catch (AbortException e)
                        {
                            // expireCookie sets the max age to zero and queues the cookie on the
                            // response state.
                            expireCookie(cookie, state);
                            throw e;
                        }
                        catch (ConstraintException e)
                        {
                            expireCookie(cookie, state);
                            throw e;
                        }
                    }
                    else if (expiredCookie)
                    {
                        // An expired but correctly signed cookie is only logged and left out of
                        // the rebuilt header; the request itself continues.
                        systemLog.info("WAF_EXPIRED_COOKIE", cookie.getName());
                    }
                    else
                    {
                        fields.addSetCookie(cookie);
                    }
                }
            }
            // The surviving cookies are serialized through HttpFields' Set-Cookie formatting and
            // added back as the request's Cookie header; if none survive, no Cookie header is
            // added.
            if (fields.containsKey("Set-Cookie"))
            {
                requestHeaders.add("Cookie", fields.get("Set-Cookie"));
            }
        }
    }
    
    /**
     * Expires the given cookie.
     */
    private static void expireCookie(Cookie cookie, ProcessState state)
    {
        // A max age of zero tells the browser to delete the cookie when the response carries it.
        cookie.setMaxAge(0);
        state.addCookie(cookie);
    }
    
    /**
     * Signs any response cookies.
     * 
     * @param policy Current WAF policy.
     * @param state Current state of the server.
     * @throws AbortException An error occured.
     */
    private void signResponseCookies(WafPolicy policy, ProcessState state)
            throws AbortException
    {
        // Cookies set by the backend arrive as Set-Cookie or Set-Cookie2 headers. They are parsed
        // into Cookie objects on the state and the headers are removed, so the state's cookie list
        // is what the rest of this method rewrites.
        MultiMap headers = state.getResponseHeaders();
        if (headers != null)
        {
            List<String> cookieHeaders = headers.getValues("Set-Cookie");
            cookieHeaders.addAll(headers.getValues("Set-Cookie2"));
            for (String header : cookieHeaders)
            {
                for (Cookie cookie : parseCookies(header))
                {
                    state.addCookie(cookie);
                }
            }
            headers.remove("Set-Cookie");
            headers.remove("Set-Cookie2");
        }
        List<Cookie> cookies = state.getCookies();
        if (cookies != null)
        {
            boolean makeSecure = policy.isCookieSecure();
            boolean trackCookie = policy.isTrackCookie();
            // Removals and additions are buffered and applied after the loop, because changing the
            // list while the for-each loop runs over it would break the iteration.
            List<Cookie> oldCookies = new ArrayList<Cookie>();
            List<Cookie> newCookies = new ArrayList<Cookie>();
            boolean secureConnection = false;
            String trackedCookieName = policy.getCookieName().toLowerCase();
            // The listener protocol is looked up only when Secure is enforced, and only "https"
            // counts as a secure connection.
            if (makeSecure)
            {
                String protocol =
                    state.getListenerPolicy().getListenerProtocolString();
                secureConnection = "https".equals(protocol);
            }
            for (Cookie cookie : cookies)
            {
                String cookieName = cookie.getName().toLowerCase();
                // The max age is read before any change, so a cookie sent to be deleted (max age
                // 0) is still recognized below.
                int maxAge = cookie.getMaxAge();
                // With Secure enforced, an insecure cookie is upgraded on HTTPS and dropped from
                // the response otherwise, which skips all further handling for it.
                if (makeSecure && !cookie.getSecure())
                {
                    if (secureConnection)
                    {
                        cookie.setSecure(true);
                    }
                    else
                    {
                        oldCookies.add(cookie);
                        continue;
                    }
                }
                // A plain cookie is replaced by an HttpOnly copy. From here on the cookie variable
                // points to that copy, so the path and domain overrides below land on the cookie
                // that is actually sent.
                if (policy.isCookieHttpOnly() && !(cookie instanceof HttpOnlyCookie))
                {
                    oldCookies.add(cookie);
                    cookie = toHttpOnlyCookie(cookie);
                    newCookies.add(cookie);
                }
                if (trackCookie && cookieName.equals(trackedCookieName))
                {
                    if (policy.isCookieOverridePath())
                    {
                        cookie.setPath(policy.getCookiePath());
                    }
                    if (policy.isCookieOverrideDomain())
                    {
                        cookie.setDomain(policy.getCookieDomain());
                    }
                    // A deletion (max age 0) gets no signature cookie; any other tracked cookie
                    // gets a signature cookie added next to it.
                    if (maxAge != 0)
                    {
                        Cookie signedCookie = signCookie(cookie, policy, state);
                        newCookies.add(signedCookie);
                    }
                }
            }
            // The buffered changes are applied here: dropped or replaced cookies are removed
            // first, then copies and signature cookies are appended.
            cookies.removeAll(oldCookies);
            cookies.addAll(newCookies);
        }
    }
    
    /**
     * Creates a signature cookie for the given cookie.
     * 
     * @param cookie Cookie to sign.
     * @param policy Current WAF policy.
     * @param state Current state of the server.
     * @return The signature cookie.
     * @throws AbortException An error has occured.
     */
    private static Cookie signCookie(Cookie cookie, WafPolicy policy,
            ProcessState state) throws AbortException
    {
        // The expiry is stored as epoch milliseconds in text, or as "0" when the policy does not
        // override the timeout.
        String expireAt;
        int maxAge = cookie.getMaxAge();
        if (policy.isCookieOverrideTimeout())
        {
            long timeout = policy.getCookieTimeout();
            // The policy timeout is in minutes, so a timeout of 30 becomes 1800 seconds.
            int wafMaxAge = (int)TimeUnit.MINUTES.toSeconds(timeout);
            long now = System.currentTimeMillis();
            // A shorter positive cookie max age wins: max age 600 with a 1800-second limit yields
            // 600 and expireAt of now plus 600000 ms. A session cookie (negative max age) or a
            // longer-lived one keeps its own max age but is signed for the policy limit.
            if (maxAge > 0 && maxAge < wafMaxAge)
            {
                wafMaxAge = maxAge;
                cookie.setMaxAge(wafMaxAge);
            }
            long expireAtMillis =
                now + TimeUnit.SECONDS.toMillis(wafMaxAge);
            expireAt = Long.toString(expireAtMillis);
        }
        else
        {
            expireAt = "0";
        }
        String signingKey = policy.getCookieSigningKey();
        String clientHost = state.getClientHost();
        String cookieName = cookie.getName() + signatureSuffix;
        // The signature also covers the client host and the expiry, and checkRequestCookies
        // recomputes it from the same inputs.
        String signature = computeCookieSignature(signingKey, cookie.getValue(),
                clientHost, expireAt);
        String value = signature + ":" + expireAt;
        // The signature cookie copies the signed cookie's class, path, domain, Secure flag and max
        // age, so both cookies are sent and expire together.
        return createCookieLike(cookieName, value, cookie);
    }
    
    /**
     * Restricts requests that have a referer not from the server.
     */
    private static void checkReferer(ProcessState state)
            throws ConstraintException, AbortException
    {
        // Without a header map there is nothing to check, and the request passes.
        MultiMap headers = state.getRequestHeaders();
        if (headers != null)
        {
            List<String> values = headers.getValues("Referer");
            String serverName = state.getRequest().getServerName();
            boolean nonLocal = false;
            URL url;
            try
            {
                // Every Referer value must parse as a URL whose host equals the request's server
                // name, ignoring case. A mismatch marks the request non-local, and a malformed
                // value ends the loop with the same result.
                for (String value : values)
                {
                    url = new URL(value);
                    if (!url.getHost().equalsIgnoreCase(serverName))
                    {
                        nonLocal = true;
                    }
                }
            }
            catch (MalformedURLException e)
            {
                nonLocal = true;
            }
            if (nonLocal)
            {
                String message = ResourceBundleWrapper.LOGGING.getString(
                        "WAF_NON_LOCAL_REFERER", headers.get("Referer"));
                // The message embeds the Referer value returned by headers.get.
                denyRequest(message, state);
            }
        }
    }
    
    /**
     * Checks parameter names.
     */
    private void checkParameterNames(WafRule rule,
            ProcessState state) throws AbortException, ConstraintException
    {
        HttpServletRequest request = state.getRequest();
        if (request != null)
        {
            // Here the value type is applied to each parameter name rather than its value, which
            // limits which names may appear.
            Enumeration<String> parameterNames = request.getParameterNames();
            while (parameterNames.hasMoreElements())
            {
                checkRuleValue(rule, parameterNames.nextElement(), state);
            }
        }
    }
    
    /**
     * Checks HTTP header names.
     */
    private void checkHeaderNames(WafRule rule,
            ProcessState state) throws AbortException, ConstraintException
    {
        MultiMap headers = state.getRequestHeaders();
        if (headers != null)
        {
            // Works like checkParameterNames, but over the request header names.
            for (String headerName : headers.keys())
            {
                checkRuleValue(rule, headerName, state);
            }
        }
    }
    
    /**
     * Checks a single rule against the current request.
     */
    private void checkRule(WafRule rule, ProcessState state)
            throws AbortException, ConstraintException
    {
        String value = extractRuleValue(rule, state);
        // A required rule whose value is absent is denied without consulting the value type.
        if (rule.isRequired() && value == null)
        {
            String message;
            // The message variant depends on whether the rule names a parameter or header, or
            // applies to a fixed part of the request such as the method.
            if (StringUtils.isEmpty(rule.getParameter()))
            {
                Object[] args = new Object[] {rule.getRuleType().toString()};
                message = ResourceBundleWrapper.LOGGING.getString(
                        "WAF_MISSING_PARAMETER", args);
            }
            else
            {
                Object[] args = new Object[] {rule.getRuleType().toString(),
                    rule.getParameter()};
                message = ResourceBundleWrapper.LOGGING.getString(
                        "WAF_MISSING_PARAMETER2", args);
            }
            denyRequest(message, state);
        }
        else
        {
            // A null value from an optional rule reaches checkRuleValue, which ignores it.
            checkRuleValue(rule, value, state);
        }
    }
    
    /**
     * Checks the given value.
     * 
     * @param rule Rule to enforce.
     * @param value Value to check.
     * @param state Current state of the listener.
     * @throws ConstraintException The given value violates a restriction.
     * @throws AbortException Unable to record an error.
     */
    private void checkRuleValue(WafRule rule, String value,
            ProcessState state) throws AbortException, ConstraintException
    {
        // A rule whose value type name is unknown, or a null value, passes without any check.
        WafValueType valueType = getWafValueType(rule.getValueTypeName());
        if (valueType != null && value != null)
        {
            Pattern pattern = valueType.getPattern();
            boolean deny = valueType.isDeny();
            // matches() requires the whole value to fit the pattern, not just a substring.
            boolean matches = pattern.matcher(value).matches();
            // Equal flags mean a violation: either a deny type whose pattern matches, or an allow
            // type whose pattern does not. For example, an allow type with pattern "[0-9]+"
            // rejects "12a", because matches is false and deny is false.
            if (matches == deny)
            {
                String message;
                if (StringUtils.isEmpty(rule.getParameter()))
                {
                    Object[] args = new Object[]{rule.getRuleType().toString(),
                        value};
                    message = ResourceBundleWrapper.LOGGING.getString(
                            "WAF_BAD_PARAMETER_NAME", args);
                }
                else
                {
                    Object[] args = new Object[]{rule.getRuleType().toString(),
                        rule.getParameter(), value};
                    message = ResourceBundleWrapper.LOGGING.getString(
                            "WAF_BAD_PARAMETER_VALUE", args);
                }
                denyRequest(message, state);
            }
        }
    }
    
    /**
     * Records a WAF violation with the IDP manager.
     */
    private static void denyRequest(String message, ProcessState state)
            throws ConstraintException, AbortException
    {
        // The violation is passed to the IDP manager as a WAF event with an empty name; whether a
        // ConstraintException then stops the request depends on that manager.
        IdpManager idpManager = IdpManager.getInstance();
        try
        {
            idpManager.recordNamedValue(IdpCriterion.EVT_WAF.getId(), 
                    "", message, state);
        }
        catch (LowMemoryException e)
        {
            // Low memory while recording becomes an AbortException, so callers handle a single
            // failure type.
            throw new AbortException(e);
        }
    }
    
    /**
     * Extracts from the request the parameter specified in the given rule.
     */
    private static String extractRuleValue(WafRule rule,
            ProcessState state)
    {
        String value;
        // Name-based rule types are handled by checkParameterNames and checkHeaderNames, so any
        // type not listed here yields null.
        switch (rule.getRuleType())
        {
            case PARAMETER :
            {
                value = getParameterValue(rule.getParameter(), state);
                break;
            }
            case HEADER :
            {
                value = getHeaderValue(rule.getParameter(), state);
                break;
            }
            case HTTP_METHOD:
            {
                value = state.getHttpMethod();
                break;
            }
            case REQUEST_URI:
            {
                value = state.getRequestUri();
                break;
            }
            case FILE_EXTENSION:
            {
                // Uses the raw request URI, not the normalized path that applyWafPolicy matched
                // the rules against.
                value = getFileExtension(state.getRequestUri());
                break;
            }
            case CONTENT_TYPE:
            {
                value = getHeaderValue("Content-Type", state);
                break;
            }
            case USER_AGENT:
            {
                value = getHeaderValue("User-Agent", state);
                break;
            }
            default:
                value = null;
        }
        return value;
    }
    
    /**
     * Returns the given header's value from the current request.
     */
    private static String getHeaderValue(String header, ProcessState state)
    {
        MultiMap headers = state.getRequestHeaders();
        String value = null;
        // A header absent from the map yields null, which checkRule treats as missing.
        if (headers != null && headers.contains(header))
        {
            value = headers.get(header);
        }
        return value;
    }
    
    /**
     * Returns the given request parameter from the current request.
     */
    private static String getParameterValue(String paramName,
            ProcessState state)
    {
        HttpServletRequest request = state.getRequest();
        String value = null;
        if (request != null)
        {
            String[] values = request.getParameterValues(paramName);
            if (values != null)
            {
                // A single value is returned as is, several are joined, and an empty array leaves
                // the result null.
                if (values.length == 1)
                {
                    value = values[0];
                }
                else if (values.length > 1)
                {
                    value = joinValues(values);
                }
            }
        }
        return value;
    }
    
    /**
     * Joins the given values with commas.
     */
    private static String joinValues(String[] values)
    {
        StringBuilder sb = new StringBuilder();
        // Commas go only between elements, so ["a", "b", "c"] becomes "a,b,c" and a single element
        // gets none.
        for (int i = 0; i < values.length; ++i)
        {
            sb.append(values[i]);
            if (i + 1 < values.length)
            {
                sb.append(",");
            }
        }
        return sb.toString();
    }
    
    /**
     * Extracts a file extension from the given path.
     * 
     * @param uriPath The URI path of a request.
     * @return The last file extension, or <code>null</code> for none.
     */
    private static String getFileExtension(String uriPath)
    {
        String extension = null;
        if (uriPath != null)
        {
            // Only the last path segment is searched for a dot: "/docs/report.tar.gz" gives "gz",
            // "/docs.v2/readme" gives null, and "/file." gives an empty string.
            int index = uriPath.lastIndexOf('/');
            String filename = index < 0 ? uriPath : uriPath.substring(index + 1);
            index = filename.lastIndexOf('.');
            if (index >= 0)
            {
                extension = filename.substring(index + 1);
            }
        }
        return extension;
    }
    
    /**
     * Parses a Set-Cookie or Set-Cookie2 header value into cookies.
     */
    private static List<Cookie> parseCookies(String cookieHeaders)
    {
        List<Cookie> cookies = new ArrayList<Cookie>();
        // HttpCookie.parse handles both Set-Cookie and Set-Cookie2 syntax and can return several
        // cookies for one header value.
        for (HttpCookie httpCookie : HttpCookie.parse(cookieHeaders))
        {
            Cookie cookie;
            String domain = httpCookie.getDomain();
            // HttpCookie reports -1 when no max age was given. Only non-negative values are
            // copied, so such cookies keep the servlet default and stay session cookies.
            int maxAge = (int)httpCookie.getMaxAge();
            // The HttpOnly attribute decides which servlet class is built, because this code marks
            // that flag with the HttpOnlyCookie class.
            if (isHttpOnlyCookie(httpCookie))
            {
                cookie = new HttpOnlyCookie(httpCookie.getName(), httpCookie.getValue());
            }
            else
            {
                cookie = new Cookie(httpCookie.getName(), httpCookie.getValue());
            }
            if (!StringUtils.isEmpty(domain))
            {
                cookie.setDomain(httpCookie.getDomain());
            }
            if (maxAge >= 0)
            {
                cookie.setMaxAge(maxAge);
            }
            cookie.setPath(httpCookie.getPath());
            cookie.setComment(httpCookie.getComment());
            cookie.setVersion(httpCookie.getVersion());
            cookie.setSecure(httpCookie.getSecure());
            cookies.add(cookie);
        }
        return cookies;
    }
    
    /**
     * Determines whether the given cookie has the HttpOnly flag set.
     */
    private static boolean isHttpOnlyCookie(HttpCookie httpCookie)
    {
        boolean httpOnly = false;
        try
        {
            // The method is looked up reflectively and made accessible; any failure is swallowed
            // and the cookie is treated as not HttpOnly.
            Method method = HttpCookie.class.getDeclaredMethod("isHttpOnly");
            method.setAccessible(true);
            httpOnly = (Boolean)method.invoke(httpCookie);
        }
        catch (Exception ignore)
        {
        }
        return httpOnly;
    }
    
    /**
     * Creates a new cookie of the same type (and with the same attributes)
     * as the given cookie.
     * 
     * @param name Cookie name.
     * @param value Cookie value.
     * @param prototype Another cookie.
     * @return A new cookie with the given name and value.
     */
    private static Cookie createCookieLike(String name, String value,
            Cookie prototype)
    {
        Cookie newCookie;
        // HttpOnly status is carried by the class, so the new cookie's class follows the prototype
        // while copyCookieAttributes fills in the rest.
        if (prototype instanceof HttpOnlyCookie)
        {
            newCookie = new HttpOnlyCookie(name, value);
        }
        else
        {
            newCookie = new Cookie(name, value);
        }
        copyCookieAttributes(prototype, newCookie);
        return newCookie;
    }
    
    /**
     * Converts the given cookie to {@link HttpOnlyCookie}.
     */
    private static Cookie toHttpOnlyCookie(Cookie cookie)
    {
        HttpOnlyCookie httpOnlyCookie =
            new HttpOnlyCookie(cookie.getName(), cookie.getValue());
        copyCookieAttributes(cookie, httpOnlyCookie);
        return httpOnlyCookie;
    }
    
    /**
     * Copies attributes from one cookie to another.
     * 
     * @param cookie Source cookie.
     * @param dest Cookie to modify.
     */
    private static void copyCookieAttributes(Cookie cookie, Cookie dest)
    {
        String domain = cookie.getDomain();
        // An empty domain is not copied, which leaves the destination's domain unset.
        if (!StringUtils.isEmpty(domain))
        {
            dest.setDomain(domain);
        }
        dest.setPath(cookie.getPath());
        dest.setSecure(cookie.getSecure());
        dest.setMaxAge(cookie.getMaxAge());
        dest.setComment(cookie.getComment());
        dest.setVersion(cookie.getVersion());
    }
    
    /**
     * Computes the HMAC signature for the given cookie.
     * 
     * @param key Base64-encoded signing key.
     * @param value Cookie value.
     * @param clientHost Host name of the client.
     * @param expireAt Cookie expiration.
     * @return The signature for the given token.
     * @throws AbortException An error has occured.
     */
    private static String computeCookieSignature(String key, String value,
            String clientHost, String expireAt) throws AbortException
    {
        String signature;
        try
        {
            // Any failure here, such as an undecodable key or a null argument, is turned into an
            // AbortException that carries a server fault.
            byte[] secretKeyBytes = Base64Codec.decode(key);
            SecretKeySpec secretKey =
                new SecretKeySpec(secretKeyBytes, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKey);
            // The MAC is fed the client host, then the expiry, then the value. signCookie and
            // checkRequestCookies both go through this routine, so the order always agrees.
            // getBytes uses the platform default charset.
            mac.update(clientHost.getBytes());
            mac.update(expireAt.getBytes());
            byte[] binarySignature = mac.doFinal(value.getBytes());
            signature = Base64Codec.encodeToString(binarySignature);
        }
        catch (Exception e)
        {
            ErrorInfo errorInfo = ErrorInfo.serverFault(e.getMessage());
            AbortException abort = new AbortException(errorInfo, e);
            throw abort;
        }
        return signature;
    }
    
    /**
     * Loads the default WAF value types, optionally overwriting any
     * already loaded value types.
     */
    public synchronized void loadDefaultValueTypes(boolean overwrite)
    {
        // The template path is the server base directory, then config, then default_waf.txt; if
        // the file is missing, a warning is logged and nothing changes.
        File baseDir = new File(XmlServer.getBaseDirectory());
        File configDir = new File(baseDir, "config");
        File templateFile = new File(configDir, defaultTemplateFile);
        BufferedReader reader;
        try
        {
            reader = new BufferedReader(new FileReader(templateFile));
        }
        catch (FileNotFoundException e)
        {
            systemLog.warning("WAF_VALUE_TYPE_NO_TEMPLATES");
            return;
        }
        String line;
        try
        {
            // Each record is six lines: reference name, display name, category, deny flag,
            // case-sensitivity flag and regular expression. Blank lines may come before a record,
            // but a blank or missing line inside one ends the whole load.
            while (true)
            {
                line = readNonBlankLine(reader);
                if (StringUtils.isEmpty(line))
                {
                    break;
                }
                String refName = line;
                // An existing value type is reused and updated in place; otherwise a new one is
                // built under the template's name.
                WafValueType valueType = getWafValueType(refName);
                if (valueType == null)
                {
                    valueType = new WafValueType();
                    try
                    {
                        valueType.setReferenceName(refName);
                    }
                    catch (ValidationException e)
                    {
                        systemLog.error("WAF_VALUE_TYPE_BAD_NAME", refName);
                    }
                }
                line = readTrimmedLine(reader);
                if (StringUtils.isEmpty(line))
                {
                    break;
                }
                try
                {
                    valueType.setDisplayName(line);
                }
                catch (ValidationException e)
                {
                    systemLog.error("WAF_VALUE_TYPE_BAD_NAME", line);
                }
                line = readTrimmedLine(reader);
                if (StringUtils.isEmpty(line))
                {
                    break;
                }
                valueType.setCategory(line);
                line = readTrimmedLine(reader);
                if (StringUtils.isEmpty(line))
                {
                    break;
                }
                // Only the text "true", in any case, sets the flag; any other text clears it.
                valueType.setDeny("true".equalsIgnoreCase(line));
                line = readTrimmedLine(reader);
                if (StringUtils.isEmpty(line))
                {
                    break;
                }
                boolean caseSensitive = "true".equalsIgnoreCase(line);
                valueType.setCaseSensitive(caseSensitive);
                // The pattern line is read without trimming, so leading or trailing spaces stay
                // part of the expression.
                line = reader.readLine();
                if (StringUtils.isEmpty(line))
                {
                    break;
                }
                String pattern = line;
                try
                {
                    // Compiling only validates the pattern for the log; the expression is stored
                    // either way.
                    Pattern.compile(line);
                }
                catch (PatternSyntaxException e)
                {
                    systemLog.error("WAF_VALUE_TYPE_BAD_PATTERN", pattern);
                }
                valueType.setExpression(pattern);
                // Marks the entry as coming from the template.
                valueType.setSystemDefault(true);
                try
                {
                    WafValueType existing = getWafValueType(refName);
                    // New names are added. Existing ones are rewritten only when overwrite is set
                    // or the user has not modified them, and only when they differ; the rewrite
                    // goes through saveValueType with the modified flag cleared.
                    if (existing == null)
                    {
                        addWafValueType(valueType);
                    }
                    else if (overwrite || !existing.isModified())
                    {
                        if (!existing.equals(valueType))
                        {
                            valueType.setModified(false);
                            saveValueType(valueType);
                        }
                    }
                }
                catch (ManagerException e)
                {
                    // A failure to store one value type is logged, and the loop moves on to the
                    // next record.
                    systemLog.error("WAF_VALUE_TYPE_LOAD_ERR", e);
                }
            }
        }
        catch (IOException e)
        {
        }        
    }
    
    /**
     * Reads the next non-blank line from the given reader.
     * 
     * @param reader Current file reader.
     * @return The next non-blank line.
     */
    private static String readNonBlankLine(BufferedReader reader)
            throws IOException
    {
        String line;
        // Skips blank lines and returns the first line with content, or null at the end of the
        // file.
        for (line = readTrimmedLine(reader); line != null;
            line = readTrimmedLine(reader))
        {
            if (!StringUtils.isEmpty(line))
            {
                break;
            }
        }
        return line;
    }
    
    /**
     * Reads the next line, trimming whitespace.
     * 
     * @param reader Current file reader.
     * @return A trimmed line.
     */
    private static String readTrimmedLine(BufferedReader reader)
            throws IOException
    {
        // Trims whitespace from the raw line; the loader treats an empty result as the end of its
        // data.
        return StringUtils.trimToNull(reader.readLine());
    }
}

package com.ralreza.auth.soap;

import com.ralreza.auth.AuthUser;
import com.ralreza.auth.ExternalUser;
import com.ralreza.auth.CertificateCredential;
import com.ralreza.auth.CookieCredential;
import com.ralreza.auth.Credential;
import com.ralreza.auth.DnCredential;
import com.ralreza.auth.EmailCredential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.Sha1Credential;
import com.ralreza.auth.UsernameCredential;
import com.ralreza.auth.login.AbstractLoginModule;
import com.ralreza.auth.login.LoginCacheUtil;
import com.ralreza.server.ValidationException;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.http.HttpProcessor;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DebugProcessContext;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.Saml;
import com.ralreza.server.process.task.WSSecurity;
import com.ralreza.server.process.task.XPath;
import com.ralreza.server.process.webservice.sts.StsPolicy;
import com.ralreza.server.process.webservice.sts.WsTrustSupport;
import com.ralreza.server.process.wsdl.SoapMessage;
import com.ralreza.server.security.SecurityChecker;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.XmlSignaturePolicy;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.saml.SamlAssertionProcessor;
import com.ralreza.server.security.saml.SamlSettings;
import com.ralreza.server.security.replay.WsSecurityHeader;
import com.ralreza.util.TimedCache;
import com.ralreza.util.CookieUtils;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.HttpCookie;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.soap.SOAPException;

import org.mortbay.http.HttpOnlyCookie;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Authenticates the credentials against a remote service.
 */
public class SoapAuthenticator extends AbstractLoginModule<SoapAuthPolicy> {
    /**
     * Maximum number of entries in each per-policy cache.
     */
    private static final int CACHE_SIZE = 2000;
    /**
     * SAML version of the assertions this class builds. appendCookieAssertion also compares
     * against it to choose the validation settings.
     */
    private static final String SAML_VERSION = "1.1";
    /**
     * One map per credential type, keyed by policy reference name, holding that policy's cache.
     * getOrCreateCache, the eviction methods and countEntries lock the map itself before touching
     * it.
     */
    private static final Map<String, TimedCache<String, AccessUser>> basicAuthCache = new HashMap<>();
    private static final Map<String, TimedCache<String, AccessUser>> cookiesAuthCache = new HashMap<>();
    private static final Map<String, TimedCache<String, AccessUser>> emailAuthCache = new HashMap<>();
    private static final Map<String, TimedCache<String, AccessUser>> usernameAuthCache = new HashMap<>();
    private static final Map<String, TimedCache<String, AccessUser>> sha1AuthCache = new HashMap<>();
    private static final Map<String, TimedCache<String, AccessUser>> certAuthCache = new HashMap<>();
    private static final Map<String, TimedCache<String, AccessUser>> dnAuthCache = new HashMap<>();

    public SoapAuthenticator() {
        super(new SoapAuthPolicyAdapter(), "WS-Trust-");
    }

    /**
     * Authenticate the credential against the configured remote server.
     *
     * @param cred   a Credential supplied by the client.
     * @param policy the policy to use for remote authentication.
     * @param state  the current pipeline state.
     * @return true if the credential authenticates.
     */
    @Override
    public final boolean authenticate(final Credential cred, final SoapAuthPolicy policy, final ProcessState state) {
        return authenticateWithCache(cred, policy, state);
    }

    /**
     * Indicates a human-readable SOAP login module name.
     *
     * @return the name.
     */
    @Override
    public final String getName() {
        return ResourceBundleWrapper.LOGGING.getString("LOGIN_MODULE_SOAP");
    }

    /**
     * Authenticate using the cache first.  On a miss or an expired entry the
     * credential is authenticated remotely and the result is cached for the
     * policy's cache timeout.
     *
     * @param cred   a Credential supplied by the client.
     * @param policy policy for this request to use
     * @param state  the current pipeline state
     * @return true if the credential authenticates.
     */
    private boolean authenticateWithCache(final Credential cred, final SoapAuthPolicy policy, final ProcessState state) {
        boolean passed = false;
        TimedCache<String, AccessUser> cache;
        final Map<String, TimedCache<String, AccessUser>> caches = cacheFor(cred);
        // A disabled policy, or a credential type with no cache map (cacheForType returns null),
        // fails at once with no remote call.
        if (policy.isEnabled() && caches != null) {
            // The policy timeout is in milliseconds and is truncated to whole seconds. For
            // example, 90000 ms gives 90 s, but 999 ms gives 0 s, and with 0 cacheAuthentication
            // stores nothing, so every request goes to the remote server.
            int cacheTimeout = (int) TimeUnit.MILLISECONDS.toSeconds(policy.getCacheTimeout());
            String key = getCredentialValueWithState(policy.getCookieName(), cred, state);
            cache = getOrCreateCache(caches, policy);
            SoapAuthUser saUser;
            // Every read and write of a single cache locks that cache instance.
            // cacheAuthentication uses the same lock for its puts.
            synchronized (cache) {
                saUser = (SoapAuthUser) cache.get(key);
            }
            // A miss or an expired entry takes the remote path. The result is cached only when
            // authentication passed, so failures are always retried remotely.
            if (saUser == null || saUser.isExpired()) {
                passed = authenticateRemote(cred, policy, state);
                if (passed) {
                    // validateSamlReply set this SoapAuthUser on the credential when it succeeded,
                    // and authenticateRemote then filled in the credential details and the policy.
                    saUser = (SoapAuthUser) cred.getUser();
                    cacheAuthentication(cache, key, saUser, cacheTimeout, cred);
                }
            } else {
                // Found in cache.
                boolean isLogin = isRemembered(cred);
                final TypedLogger sink = LogUtils.sinkFor(isLogin);
                if (sink.isFineEnabled()) {
                    sink.fine("SOAPAUTH_FOUND_IN_CACHE", new String[]{saUser.getUsername(), policy.getDisplayName()});
                }
                // A cache hit is accepted only when checkPassword agrees with the presented
                // credential. A matching key alone does not authenticate.
                passed = checkPassword(saUser, cred);
                if (passed) {
                    cred.setUser(saUser);
                } else {
                    if (sink.isFineEnabled()) {
                        sink.fine("SOAPAUTH_CACHED_USER_FAILED_AUTH", key);
                    }
                }
            }

            // saUser is non-null whenever passed is true. Its policy was set by authenticateRemote
            // before the user was cached.
            if (passed && saUser.getPolicy().isSendCookiesToClient()) {
                sendCookieToClient(saUser.getCookie(), cred, state);
            }
        }

        return passed;
    }

    /**
     * Send the cookie to the client if possible.  We don't sent the
     * cookie back if the original credential was a cookie.
     *
     * @param cookie the Cookie sent by the remote server.
     * @param cred   the Credential received from the client.
     * @param state  the pipeline state.
     */
    public static void sendCookieToClient(final Cookie cookie, final Credential cred, final ProcessState state) {
        FSProjectNode pjNode = state.getProjectNode();
        if (cred.getType() != Credential.Type.COOKIES_AUTH && cookie != null && pjNode != null) {
            HttpProcessor.addCookie(state, pjNode, cookie, false);
        }
    }

    /**
     * Return the appropriate cache or create it if it doesn't exist.
     *
     * @param caches the collection of caches from which to choose.
     * @param policy the policy.
     * @return the cache.
     */
    private static TimedCache<String, AccessUser> getOrCreateCache(final Map<String, TimedCache<String, AccessUser>> caches, final SoapAuthPolicy policy) {
        TimedCache<String, AccessUser> cache;
        int cacheTimeout = (int) TimeUnit.MILLISECONDS.toSeconds(policy.getCacheTimeout());
        String policyRefName = policy.getReferenceName();
        // The map lock makes lazy creation atomic, so concurrent requests for one policy share a
        // single cache. The expiry is taken from the policy only when the cache is created. A
        // changed timeout takes effect once evictPolicy or evictCache removes the cache.
        synchronized (caches) {
            cache = caches.get(policyRefName);
            if (cache == null) {
                // Holds at most CACHE_SIZE entries per policy and credential type.
                cache = new ExpiringCache<>("wst", CACHE_SIZE,
                        2L);
                cache.setExpirationSeconds(cacheTimeout);
                caches.put(policyRefName, cache);
            }
        }
        return cache;
    }

    /**
     * Store the authenticated user in the cache.
     *
     * @param cache        the cache to use.
     * @param key          the key under which to place the user.
     * @param saUser       the user.
     * @param cacheTimeout the cache timeout (seconds).
     * @param cred         the credential originally sent by the client.
     */
    private static void cacheAuthentication(final TimedCache cache, final String key, final SoapAuthUser saUser, final int cacheTimeout, final Credential cred) {
        // Nothing is cached for a null user or a timeout of zero seconds or less.
        if (saUser != null && cacheTimeout > 0) {
            try {
                javax.servlet.http.Cookie cookie = saUser.getCookie();
                boolean cacheThis;
                boolean cacheCookie;
                // Decision table. A cookie credential is stored under its own key. A user with no
                // cookie is stored under the request key. A user holding a cookie from the remote
                // server is stored only under that cookie's value in the cookies cache, so a later
                // cookie credential finds it.
                if (cred.getType() == Credential.Type.COOKIES_AUTH) {
                    cacheThis = true;
                    cacheCookie = false;
                } else if (cookie == null) {
                    // No cookie, cache the assertion.
                    cacheThis = true;
                    cacheCookie = false;
                } else {
                    // We have an assertion and cookie.  Cache the cookie.
                    cacheThis = false;
                    cacheCookie = true;
                }
                if (cacheThis) {
                    // Store the user for this assertion
                    synchronized (cache) {
                        cache.putWithExpiry(key, saUser, cacheTimeout);
                    }
                }
                if (cacheCookie) {
                    // Store the user for this cookie.
                    SoapAuthPolicy policy = saUser.getPolicy();
                    // The cookie entry uses the cache of the user's own policy inside the cookies
                    // map, whatever the credential type of this request.
                    TimedCache<String, AccessUser> authUserCache = getOrCreateCache(cookiesAuthCache, policy);
                    synchronized (authUserCache) {
                        // Store for future use.
                        authUserCache.putWithExpiry(cookie.getValue(), saUser, cacheTimeout);
                    }
                }
            } catch (LowMemoryException lme) {
                // Do not cache the user.
            }
        }
    }

    /**
     * Parse the cookie header and build a single-valued cookie with the given
     * name.  If several cookies match, the last one wins.
     *
     * @param cookieString the parsed cookie, if any.
     * @param cookieName   the name of the cookie to accept.
     * @param isFSSession  true if the cookie is from an FSSESSION header.
     * @param pjNode       the current project, used for the cookie.
     * @return the cookie parsed.  null if none found.
     */
    private static javax.servlet.http.Cookie parseCookie(final String cookieString, final String cookieName,
                                                         final boolean isFSSession, final FSProjectNode pjNode) {
        Cookie cookie = null;
        if (cookieString != null) {
            // HttpCookie.parse accepts a Set-Cookie or Set-Cookie2 header value and may yield
            // several cookies. The name match ignores case, and the loop does not break, so the
            // last match in this header wins.
            List<HttpCookie> cookies = HttpCookie.parse(cookieString);
            for (HttpCookie foundCookie : cookies) {
                if (foundCookie.getName().equalsIgnoreCase(cookieName)) {
                    String domain = foundCookie.getDomain();
                    // HttpCookie reports -1 when no max age was given. In that case the cookie
                    // keeps its own default instead of getting a max age.
                    int maxAge = (int) foundCookie.getMaxAge();
                    // pjNode is dereferenced only once a matching cookie is found, so it must be
                    // non-null in that case.
                    if (pjNode.isHttpOnlyCookie()) {
                        cookie = new HttpOnlyCookie(cookieName, foundCookie.getValue());
                    } else {
                        cookie = new Cookie(cookieName, foundCookie.getValue());
                    }
                    // Path and domain are copied only for FSSESSION cookies. Set-Cookie cookies
                    // are rebuilt with name, value, comment and max age alone.
                    if (isFSSession) {
                        // The FSSESSION cookie can be scoped!
                        cookie.setPath(foundCookie.getPath());
                        // An empty domain is not copied, so the cookie falls back to its default
                        // domain.
                        if (!StringUtils.isEmpty((CharSequence) domain)) {
                            cookie.setDomain(domain);
                        }
                    }
                    cookie.setComment(foundCookie.getComment());
                    if (maxAge >= 0) {
                        cookie.setMaxAge(maxAge);
                    }
                }
            }
        }
        return cookie;
    }

    /**
     * Find the specified cookie within the Cookies.
     *
     * @param cred       the CookieCredential containing the cookies.
     * @param cookieName the name of the cookie to return as a javax Cookie.
     * @return a matching Cookie or null if not found.
     */
    public static javax.servlet.http.Cookie findCookie(final CookieCredential cred, final String cookieName) {
        return CookieUtils.findCookie(cred.getCookies(), cookieName);
    }

    /**
     * Authenticate with a remote server.  A DataFunnel is constructed from the
     * credential and is sent to the configured remote server.
     *
     * @param state  the current pipeline state
     * @param cred   a Credential supplied by the client.
     * @param policy policy for this request to use
     * @return true if the credential authenticates.
     */
    private static boolean authenticateRemote(final Credential cred, final SoapAuthPolicy policy, final ProcessState state) {
        boolean passed;
        // Whether the credential is remembered decides which logger receives the messages for this
        // attempt.
        final boolean inDebug = isRemembered(cred);
        final TypedLogger sink = LogUtils.sinkFor(inDebug);
        DataFunnel reqDf = null;
        ProcessState wstRespState = null;
        final String debugName;
        // Only basic credentials contribute a name to the log messages. All other types are logged
        // as "unknown".
        if (cred.getType() == Credential.Type.BASIC_AUTH) {
            debugName = cred.getDnAlias();
        } else {
            debugName = "unknown";
        }
        try {
            Document wstDoc = buildTokenRequest(policy);
            // Every type adds its own token to the same WS-Trust request document. A type without
            // a case leaves reqDf null and fails without contacting the server.
            switch (cred.getType()) {
                case BASIC_AUTH:
                    reqDf = basicFunnel((LoginCredentials) cred, wstDoc);
                    break;

                case COOKIES_AUTH:
                    reqDf = cookieFunnel((CookieCredential) cred, wstDoc, policy);
                    break;

                case EMAIL_AUTH:
                    reqDf = emailFunnel((EmailCredential) cred, wstDoc);
                    break;

                case USERNAME_AUTH:
                    reqDf = usernameFunnel((UsernameCredential) cred, wstDoc);
                    break;

                case SHA1_AUTH:
                    reqDf = sha1Funnel((Sha1Credential) cred, wstDoc);
                    break;

                case CERT_AUTH:
                    reqDf = certFunnel((CertificateCredential) cred, wstDoc);
                    break;

                case DN_AUTH:
                    reqDf = dnFunnel((DnCredential) cred, wstDoc);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            sink.warning("SOAPAUTH_FAILED",
                    new String[]{debugName, policy.getDisplayName()}, e);
        }
        if (reqDf == null) {
            passed = false;
        } else {
            wstRespState = sendRequest(policy, reqDf, debugName, state, sink);
            // Both a response and a valid SAML reply are required. validateSamlReply is what puts
            // the user on the credential.
            passed = (wstRespState != null) && validateSamlReply(wstRespState.getResponseBytes(), cred, policy);
        }
        if (passed) {
            // The Assertion is valid.  The user is in the Credential.
            SoapAuthUser saUser = (SoapAuthUser) cred.getUser();
            String cookieName = policy.getCookieName();
            // This could be empty.
            extractCookies(state, wstRespState, saUser, policy.getCookieName(), policy.isSendCookiesToServer());
            // The remote assertion has been validated.
            switch (cred.getType()) {
                case BASIC_AUTH:
                    if (cred instanceof LoginCredentials) {
                        LoginCredentials lc = (LoginCredentials) cred;
                        saUser.setUsername(lc.getUsername());
                        saUser.setPassword(lc.getPassword());
                    }
                    break;

                case COOKIES_AUTH:
                    if (cred instanceof CookieCredential) {
                        final CookieCredential cc = (CookieCredential) cred;
                        if (saUser.getCookie() == null) {
                            saUser.setCookie(findCookie(cc, cookieName));
                        }
                    }
                    break;

                case EMAIL_AUTH:
                    if (cred instanceof EmailCredential) {
                        final EmailCredential ec = (EmailCredential) cred;
                        try {
                            saUser.setEmail(ec.getEmail());
                        } catch (ValidationException ve) {
                            // Don't care.
                        }
                    }
                    break;

                case USERNAME_AUTH:
                    if (cred instanceof UsernameCredential) {
                        UsernameCredential usernameCred = (UsernameCredential) cred;
                        saUser.setUsername(usernameCred.getUsername());
                    }
                    break;

                case SHA1_AUTH:
                    if (cred instanceof Sha1Credential) {
                        Sha1Credential usernameCred = (Sha1Credential) cred;
                        saUser.setUsername(usernameCred.getUsername());
                    }
                    break;

                case CERT_AUTH:
                    if (cred instanceof CertificateCredential) {
                        CertificateCredential cc = (CertificateCredential) cred;
                        X509Certificate cert = cc.getCertificate();
                        // If the subject DN is rejected, the DN alias stays unset, but the
                        // certificate is still stored.
                        try {
                            saUser.setDnAlias(cert.getSubjectDN().getName());
                        } catch (ValidationException e) {
                            // Don't care.
                        }
                        saUser.setCertificate(cert);
                    }
                    break;

                default:
                    break;
            }
            // The policy is set last. authenticateWithCache and cacheAuthentication read it back
            // from the cached user.
            saUser.setPolicy(policy);
        }
        return passed;
    }

    /**
     * Extract one or more updated cookies from the response.
     *
     * @param requestState  the current pipeline state.
     * @param responseState the response from the SOAP call
     * @param authUser      the AuthUser
     * @param cookieName    the name of the cookie to grab
     * @param send2Server   true if the cookie should be sent to the service.
     */
    public static void extractCookies(final ProcessState requestState, final ProcessState responseState, final AuthUser authUser, String cookieName, boolean send2Server) {
        MultiMap respHead = responseState.getResponseHeaders();
        // FSSESSION headers take precedence. Set-Cookie headers are read only when no FSSESSION
        // header is present.
        List<String> cookieList = respHead.getValues("FSSESSION");
        FSVirtualDirectoryNode vdNode = requestState.getVirtualDirectoryNode();
        boolean isProxying = vdNode != null && vdNode.isProxyMode();
        boolean isFSSession;
        if (cookieList.isEmpty()) {
            isFSSession = false;
            cookieList = respHead.getValues("Set-Cookie");
        } else {
            isFSSession = true;
        }
        FSProjectNode pjNode = requestState.getProjectNode();
        for (final String cookieString : cookieList) {
            final javax.servlet.http.Cookie cookie = parseCookie(
                    cookieString, cookieName, isFSSession, pjNode);
            if (cookie == null) {
                continue;
            }
            authUser.setCookie(cookie);
            // In proxy mode, the raw header string is forwarded to the back-end request under both
            // header names.
            if (send2Server && isProxying) {
                // When we're proxying, the cookie must be passed on to the
                // server with the request.
                requestState.addRequestHeader("FSSESSION", cookieString);
                requestState.addRequestHeader("Set-Cookie", cookieString);
            }
            // Only the first header that yields a cookie with the wanted name is used.
            break;
        }
    }

    /**
     * Send the request to a remote server and process the response
     *
     * @param policy  the policy to use.
     * @param reqDf   the DataFunnel to send.
     * @param name    the username or DN being logged.
     * @param sink    the logger to use.
     * @param reqState the calling module's state
     * @return the response or null if there was a problem.
     */
    private static ProcessState sendRequest(final SoapAuthPolicy policy, final DataFunnel reqDf, final String name, final ProcessState reqState, final TypedLogger sink) {
        final String newUrl = "";
        final String contentType = "text/xml; charset=\"utf-8\"";
        final ProcessState mReqState = new ProcessState();
        ProcessState wstRespState = new ProcessState();
        String remoteName = policy.getRequestProcessName();
        String remotePath = policy.getRemotePath();

        try {
            // Signing alters the request funnel, so it has to happen before the request task list
            // runs and before the funnel is sent.
            if (policy.isSign()) {
                signRequest(policy, reqDf, reqState);
            }
            mReqState.setRequestAttributes(reqState.getRequestAttributes());
            mReqState.addRequestHeader("Content-Type", contentType);
            // The SOAPAction header is always sent as an empty string.
            mReqState.addRequestHeader("SOAPAction", newUrl);
            // The caller's Host header is passed on as the original URI only when it is present
            // and not empty.
            if (policy.isPropagateHostHeader()) {
                HttpServletRequest req = reqState.getRequest();
                if (req != null) {
                    String host = req.getHeader("Host");
                    if (!StringUtils.isEmpty((CharSequence) host)) {
                        mReqState.setOriginalUri(host);
                    }
                }
            }
            // The request task list runs on mReqState before its headers are read below, so any
            // headers the task list adds are sent as well.
            if (!StringUtils.isEmpty((CharSequence) remoteName)) {
                DocIdentificationManager.runTaskList(
                        remoteName, policy.getRequestProcessType(), reqDf,
                        mReqState, DebugProcessContext.SOAP_AUTH_REQUEST);
            }
            MultiMap headers = mReqState.getRequestHeaders();
            // A relative remote path gets a leading slash. For example, "sts" becomes "/sts",
            // while an empty path stays empty.
            if (!remotePath.isEmpty() && !remotePath.startsWith("/")) {
                remotePath = "/" + remotePath;
            }

            ListenerSettings params = new ListenerSettings.Builder()
                    // Send to a remote project
                    .setRemotePolicyName(policy.getRemotePolicyName())
                    .setName(remotePath)
                    .setFunnel(reqDf)
                    .setParameters(headers)
                    .setRequestState(mReqState)
                    .setResponseState(wstRespState)
                    .build();
            RequestProcessor.getInstance().processRequest(params);
            if (wstRespState.isErrorPhase()) {
                sink.warning("SOAPAUTH_FAILED",
                        new String[]{name, policy.getDisplayName()});
            }
            // The response task list runs even after an error phase, and the attributes are copied
            // back before the error is turned into a null return.
            remoteName = policy.getResponseProcessName();
            final ProcessType remoteType = policy.getResponseProcessType();
            if (!StringUtils.isEmpty((CharSequence) remoteName)) {
                DocIdentificationManager.runTaskList(
                        remoteName, remoteType, reqDf, wstRespState,
                        DebugProcessContext.SOAP_AUTH_RESPONSE);
            }
            // Request attributes produced by the remote exchange are copied into the caller's
            // state for later pipeline steps.
            reqState.setRequestAttributes(wstRespState.getRequestAttributes());
            if (wstRespState.isErrorPhase()) {
                wstRespState = null;
            }
        } catch (LowMemoryException
                | com.ralreza.server.security.SecurityException
                | SOAPException
                | ProcessException
                | AbortException
                | ConstraintException se
                ) {
            logFailure(sink, name, policy, se);
            wstRespState = null;
        } catch (PolicyNotFoundException pnfe) {
            sink.warning("SOAPAUTH_POLICY_NOT_FOUND", new String[]{name, policy.getDisplayName(), policy.getRemotePolicyName()});
        }
        return wstRespState;
    }

    /**
     * Sign a request to the remote server if directed.
     *
     * @param policy the SoapAuth
     * @param df     the body to sign.
     * @param reqState the calling module's state
     * @throws SOAPException     if the header cannot be created.
     * @throws com.ralreza.server.security.SecurityException if the signature cannot be created.
     */
    private static void signRequest(final SoapAuthPolicy policy,
                                    final DataFunnel df, final
                                            ProcessState reqState)
            throws SOAPException, com.ralreza.server.security.SecurityException {
        final SecurityPolicyManager secMgr =
                SecurityPolicyManager.getInstance();
        final SecurityChecker engine = SecurityChecker.getInstance();
        final SignaturePolicy sigPol =
                secMgr.getSignaturePolicy(policy.getSignaturePolicyName());
        String keyPairAlias = sigPol.getKeyPairAlias();
        String sigAlgorithm = sigPol.getAlgorithm();
        String digAlgorithm = sigPol.getDigestAlgorithm();
        int transformGen = 4;
        String canAlgorithm = "exclusive";
        int domSearchDepth = 3;
        boolean section = false;
        String attachId = "";
        // Only the SOAP body is signed, by a single XPath expression with its one namespace map.
        // Key alias and algorithms come from the signature policy named by the SOAP auth policy.
        SoapMessage soapMsg = new SoapMessage(df, reqState);
        XPath xpath = new XPath(soapMsg.getBody());
        final String[] exprs = new String[]{xpath.getXPath()};
        final Map nsTable = xpath.getNamespaces();
        final List nsTableList = new ArrayList(1);
        nsTableList.add(nsTable);
        final Map[] nsMaps = (Map[]) nsTableList.toArray(new Map[1]);
        boolean signingSoap = true;
        boolean isBprotocol = true;
        final boolean isWss = false;
        XmlSignaturePolicy xmlSigPol =
                new XmlSignaturePolicy(keyPairAlias, sigAlgorithm,
                        digAlgorithm, exprs, nsMaps, transformGen,
                        canAlgorithm, signingSoap, isBprotocol, isWss,
                        domSearchDepth, section,
                        attachId, df, reqState);
        engine.sign(xmlSigPol);
    }

    /**
     * Log the WS-Trust failure, including the stack trace.
     *
     * @param sink   the logger to use.
     * @param name   the user's log name.
     * @param policy the SoapAuthPolicy
     * @param e      the exception containing the stack trace.
     */
    private static void logFailure(final TypedLogger sink, final String name,
                                   final SoapAuthPolicy policy,
                                   final Exception e) {
        sink.warning("SOAPAUTH_FAILED",
                new String[]{name, policy.getDisplayName()}, e);
    }

    /**
     * Validate the SAML assertion returned by the remote server.
     *
     * @param response   is stream returned from the soap request
     * @param credential this object must be populated with the user.
     * @param policy     the policy to use.
     * @return true if the assertions PASSES verification.
     */
    private static boolean validateSamlReply(final byte[] response,
                                             Credential credential,
                                             SoapAuthPolicy policy) {
        DataFunnel df = new DataFunnel(response, null);
        boolean trusted = true;
        boolean diag = isRemembered(credential);
        final TypedLogger sink = LogUtils.sinkFor(diag);
        // A Forum6-compatible policy expects the alternate WS-Trust 1.3 namespace.
        // buildTokenRequest makes the same choice, so replies match requests.
        boolean iam = policy.isForum6Compatible();
        final String wstNs = iam
                ? WsTrustSupport.WST13_INCORRECT_NAMESPACE
                : WsTrustSupport.WST13_NAMESPACE;
        final String debugName;
        if (credential.getType() == Credential.Type.BASIC_AUTH) {
            debugName = credential.getDnAlias();
        } else {
            debugName = "unknown";
        }

        final SoapMessage soapMessage;
        Element assertion = null;
        // An empty or absent reply fails with a warning. A reply that does not parse as SOAP fails
        // with its own warning.
        if (response == null || response.length == 0) {
            trusted = false;
            sink.warning("SOAPAUTH_NO_REPLY",
                    new String[]{debugName, policy.getDisplayName()});
        } else {
            try {
                df.getDocument();
                soapMessage = new SoapMessage(df, null);
            } catch (Exception dce) {
                sink.warning("SOAPAUTH_MALFORMED_REPLY",
                        new String[]{debugName, policy.getDisplayName()},
                        dce);
                return false;
            }
            // The message is okay.  Grab the saml.
            String tokenType = policy.getTokenType();
            String tokenNamespace;
            // The SAML 2.0 token type selects the 2.0 assertion namespace. Any other value,
            // including null, selects the 1.0 namespace.
            if (StsPolicy.TokenType.SAML20.getUri().equals(tokenType)) {
                tokenNamespace = "urn:oasis:names:tc:SAML:2.0:assertion";
            } else {
                tokenNamespace = "urn:oasis:names:tc:SAML:1.0:assertion";
            }

            // Find the SAML in the message.
            Element sigResp = null;
            Element respToken = null;
            Element bodyElement = XmlUtils.firstChildElement(soapMessage.getBody());
            if (bodyElement != null) {
                String bodyNs = bodyElement.getNamespaceURI();
                String bodyName = bodyElement.getLocalName();
                // The body must hold either a response collection, of which only the first
                // response is read, or a single response. Its namespace must equal the expected
                // WS-Trust namespace. Any other shape ends with no assertion and a false result.
                if (bodyName.equals("RequestSecurityTokenResponseCollection")) {
                    sigResp = XmlUtils.firstChildNamespaced((Node) bodyElement, bodyNs, "RequestSecurityTokenResponse");
                } else if (bodyName.equals("RequestSecurityTokenResponse")) {
                    sigResp = bodyElement;
                }
                if (sigResp != null && wstNs.equals(bodyNs)) {
                    respToken = XmlUtils.firstChildNamespaced((Node) sigResp, bodyNs, "RequestedSecurityToken");
                }
                if (respToken != null) {
                    String assertionTag;
                    // When encryption is required, only an EncryptedAssertion is accepted and a
                    // plain Assertion is not looked for.
                    if (policy.isEncryptionRequired()) {
                        assertionTag = "EncryptedAssertion";
                    } else {
                        assertionTag = "Assertion";
                    }
                    assertion = XmlUtils.firstChildNamespaced((Node) respToken, tokenNamespace, assertionTag);
                }
            }
            if (assertion == null) {
                sink.info("SOAPAUTH_NO_SAML",
                        new String[]{debugName, policy.getDisplayName()});
                return false;
            }

            try {
                SamlSettings settings = new SamlSettings(-1, df, null);
                settings.setSignatureRequired(policy.isSignatureRequired());
                settings.setIssuers(policy.getIssuersArray());
                // Audience restriction is checked only when the policy asks for it. Validity times
                // are always checked.
                if (policy.isCheckAudience()) {
                    settings.setOrganization(policy.getAudience());
                }
                settings.setEncrypted(policy.isEncryptionRequired());
                settings.setPolicyName(policy.getVerificationPolicyName());
                settings.setValidateTimes(true);
                settings.setEncryptionAlgorithm(policy.getDecryptionPolicyName());

                SamlAssertionProcessor proc = SamlAssertionProcessor.getInstance();
                AccessUser saUser = proc.processAssertionElement(settings, assertion);
                String username = saUser.getUsername();
                SoapAuthUser sau = new SoapAuthUser(username, saUser.getNormalizedPassword());
                Set<String> attrNames = saUser.getAttributeNames();
                if (sink.isFineEnabled()) {
                    sink.fine("SOAPAUTH_NAMEIDENTIFIER", username);
                }
                for (final String attrName : attrNames) {
                    Object attrValue = saUser.getAttribute(attrName);
                    sau.setAttribute(attrName, attrValue);
                    if (sink.isFineEnabled()) {
                        sink.fine("SOAPAUTH_ATTR_FOUND", new Object[]{attrName, attrValue});
                    }
                }
                sau.setDnAlias(saUser.getDnAlias());
                sau.setEmail(saUser.getEmail());
                // The credential's user is replaced only after the whole assertion has been
                // processed without an exception.
                credential.setUser(sau);
            } catch (Exception e) {
                sink.warning("SOAPAUTH_INVALID_SAML",
                        new String[]{debugName, policy.getDisplayName()}, e);
                trusted = false;
            }
        }
        return trusted;
    }

    /**
     * Create a document containing a WS-Trust RequestSecurityToken element.
     *
     * @param policy the policy of the STS configuration.
     * @return a Document containing a RequestSecurityToken
     * @throws Exception if the request cannot be constructed.
     */
    private static Document buildTokenRequest(SoapAuthPolicy policy)
            throws Exception {
        DataFunnel df = new DataFunnel(null, null);
        ProcessState state = new ProcessState();
        DocumentBuilderPool builderPool = DocumentBuilderPool.getInstance();
        DocumentBuilder builder = builderPool.acquire();
        Document doc = builder.newDocument();
        final String soapNamespace = SoapMessage.soapNamespace;
        boolean iam = policy.isForum6Compatible();
        final String wstNs = iam
                ? WsTrustSupport.WST13_INCORRECT_NAMESPACE
                : WsTrustSupport.WST13_NAMESPACE;
        // The builder goes back to the pool as soon as the empty document exists. The document
        // remains usable afterwards.
        builderPool.release(builder);
        df.setDocument(doc);
        Element element = WsTrustSupport.createWstElement(doc, wstNs, "RequestSecurityToken");
        // Set the namespace in the root element of the WS-Trust request.
        WsTrustSupport.setNamespaceDeclaration(
                element, WsTrustSupport.WST12_PREFIX, wstNs);
        // The RequestSecurityToken root must be in the document before the SOAP message is built
        // around the funnel.
        doc.appendChild(element);
        SecureWsdlCall call = new SecureWsdlCall(df, state,
                true, soapNamespace, null);

        Element typeElement = WsTrustSupport.createWstElement(doc, wstNs, "TokenType");
        element.appendChild(typeElement);
        typeElement.setTextContent(policy.getTokenType()
        );
        // Add a RequestType
        Element rTypeElement = WsTrustSupport.createWstElement(doc, wstNs, "RequestType");
        // The request type is always the WS-Trust 1.3 Issue request.
        String requestType = StsPolicy.RequestType.ISSUE_1_3.getUri();
        element.appendChild(rTypeElement);
        rTypeElement.setTextContent(requestType);

        final boolean forum6Compatible = WsTrustSupport.WST13_INCORRECT_NAMESPACE.equals(wstNs);
        String appliesTo = policy.getAppliesTo();
        WsTrustSupport.appendEndpointReference(element, appliesTo, forum6Compatible);

        return doc;
    }

    /**
     * Build a DataFunnel by marshalling the username and a text password.
     *
     * @param credential the LoginCredentials
     * @param wstDoc     the enclosing document
     * @return a DataFunnel containing the authentication elements.
     * @throws ProcessException     if it cannot be constructed.
     */
    private static DataFunnel basicFunnel(final LoginCredentials credential,final Document wstDoc)
            throws ProcessException {
        final WSSecurity taskCfg = new WSSecurity();
        final ExternalUser authUser = new ExternalUser(credential.getUsername());
        // The password is sent as plain text inside the WS-Security username token.
        taskCfg.setPasswordType("text");
        authUser.setPassword(credential.getPassword());
        return executeFunnel(taskCfg, authUser, wstDoc);
    }

    /**
     * Build a DataFunnel by marshalling the username and the secret, without
     * the Nonce and the Created element.
     *
     * @param credential the Sha1Credential
     * @param wstDoc     the enclosing document
     * @return a DataFunnel containing the authentication elements.
     * @throws ProcessException     if it cannot be constructed.
     */
    private static DataFunnel sha1Funnel(final Sha1Credential credential, final Document wstDoc) throws ProcessException {
        final WSSecurity taskCfg = new WSSecurity();
        final ExternalUser authUser = new ExternalUser(credential.getUsername());
        // Nonce and Created are left out, so the token carries only the username and the secret.
        taskCfg.setUseNonce(false);
        taskCfg.setUseCreated(false);
        authUser.setSecret(credential.getSecret());
        return executeFunnel(taskCfg, authUser, wstDoc);
    }

    /**
     * Build a DataFunnel by marshalling a minimal AuthUser without a
     * password.
     *
     * @param credential the UsernameCredential
     * @param wstDoc     the enclosing document
     * @return a DataFunnel with the username token
     * @throws ProcessException if it cannot be created.
     */
    private static DataFunnel usernameFunnel(final UsernameCredential credential, final Document wstDoc) throws ProcessException {
        final WSSecurity taskCfg = new WSSecurity();
        final ExternalUser authUser = new ExternalUser(credential.getUsername());
        // Only the username is sent, with no password element.
        taskCfg.setPasswordType("none");
        return executeFunnel(taskCfg, authUser, wstDoc);
    }

    /**
     * Build a DataFunnel by marshalling a minimal AuthUser as an x509
     * token.
     *
     * @param credential the CertificateCredential
     * @param wstDoc     the enclosing document
     * @return a DataFunnel with the certificate token
     * @throws ProcessException if it cannot be created.
     */
    private static DataFunnel certFunnel(final CertificateCredential credential, final Document wstDoc) throws ProcessException {
        final WSSecurity taskCfg = new WSSecurity();
        final ExternalUser authUser = new ExternalUser(credential.getCertificate());
        // The certificate itself is sent as an X.509 token.
        taskCfg.setTokenType("x509");
        return executeFunnel(taskCfg, authUser, wstDoc);
    }

    /**
     * Build a DataFunnel by marshalling a SAML assertion carrying the
     * policy's cookie as an attribute.
     *
     * @param credential the CookieCredential
     * @param wstDoc     the enclosing document
     * @param policy     the policy naming the cookie.
     * @return a DataFunnel with the assertion, or null if the cookie is missing.
     * @throws ProcessException if it cannot be created.
     * @throws ValidationException if the email is invalid.
     */
    private static DataFunnel cookieFunnel(final CookieCredential credential,
                                           final Document wstDoc,
                                           final SoapAuthPolicy policy)
            throws ProcessException, ValidationException {
        final WSSecurity taskCfg = new WSSecurity();
        DataFunnel df;
        final ExternalUser authUser = new ExternalUser("");
        authUser.setEmail("cookies@example.com");
        taskCfg.setTokenType("saml");
        Saml saml = taskCfg.getSaml();
        javax.servlet.http.Cookie cookie =
                SoapAuthenticator.findCookie(credential,
                        policy.getCookieName());
        // A missing cookie gives a null funnel, so authenticateRemote fails without a remote call.
        if (cookie == null) {
            df = null;
        } else {
            // The cookie travels as a single unsigned SAML 1.1 attribute named after the cookie.
            // The assertion has no authentication statement and no validity times.
            String attName = cookie.getName();
            authUser.setAttribute(attName, cookie.getValue());
            saml.setSamlVersion(SAML_VERSION);
            saml.setFormat("email");
            saml.setUseFormat(false);
            saml.setAuthentication(false);
            saml.setAttribute(true);
            saml.setAttributeNames(attName);
            saml.setAttributeValueType(5);
            saml.setSign(false);
            saml.setBegins(false);
            saml.setExpires(false);

            df = executeFunnel(taskCfg, authUser, wstDoc);
        }
        return df;
    }

    /**
     * Create and append a new WS-Security assertion.
     *
     * @param cookieValue the value of the cookie.
     * @param funnel      the DataFunnel.
     * @param policy      the policy.
     * @param signElement the element to receive the key identifier reference.
     * @throws ProcessException               see WSSecurity.execute()
     * @throws ValidationException            if the cookie name is invalid
     * @throws SecurityProcessingException    if the reference cannot be created
     * @throws SOAPException                  if the assertion cannot be applied
     *                                        to the SOAP message.
     */
    private static void appendCookieAssertion(String cookieValue, DataFunnel funnel, SoapAuthPolicy policy, Element signElement) throws ProcessException, ValidationException, SecurityProcessingException, SOAPException {
        // These assertion settings match cookieFunnel, so the server sees the cookie in the same
        // form at sign-in and sign-out.
        final WSSecurity taskCfg = new WSSecurity();
        Saml saml = taskCfg.getSaml();
        String cookieName = policy.getCookieName();
        final ExternalUser authUser = new ExternalUser("");
        final ProcessState state = new ProcessState();
        SamlSettings samlSettings = new SamlSettings(funnel, null);
        authUser.setEmail("cookies@example.com");
        authUser.setAttribute(cookieName, cookieValue);
        taskCfg.setTokenType("saml");
        saml.setSamlVersion(SAML_VERSION);
        saml.setFormat("email");
        saml.setUseFormat(false);
        saml.setAuthentication(false);
        saml.setAttribute(true);
        saml.setAttributeNames(cookieName);
        saml.setAttributeValueType(5);
        saml.setSign(false);
        saml.setBegins(false);
        saml.setExpires(false);
        state.setAccessUser(authUser);
        // Create the assertion.
        taskCfg.execute(funnel, state);

        // The version string is mapped to numeric settings. "1.1" gives version 1 with profile 1,
        // and anything else gives version 2 with profile 0.
        if (SAML_VERSION.equals(saml.getSamlVersion())) {
            samlSettings.setSamlVersion(1);
            samlSettings.setProfile(1);
        } else {
            samlSettings.setSamlVersion(2);
            samlSettings.setProfile(0);
        }
        WsSecurityHeader wsh = new WsSecurityHeader(funnel, state, false, null);
        Element assertionElement = wsh.findFirstElement(samlSettings.getNamespace(), "Assertion");
        // Reference the assertion by its id from the given element.
        String encId = assertionElement.getAttributeNS(null, SamlAssertionProcessor.getIdAttributeName(samlSettings));
        String valueType = SamlAssertionProcessor.getAssertionIdProfile(samlSettings);
        String encodingType = SamlAssertionProcessor.getProfileVersionUri(samlSettings);
        // signElement receives a key identifier reference to the assertion's id, tying the
        // sign-out basis to the cookie assertion.
        wsh.addKeyIdentifierReference(signElement, encId, valueType, encodingType, true);
    }

    /**
     * Build a DataFunnel by marshalling a SAML assertion pointing to
     * the Email element.
     *
     * @param credential the EmailCredential
     * @param wstDoc     the enclosing document
     * @return a DataFunnel with the assertion
     * @throws ValidationException if the email is invalid.
     * @throws ProcessException    if it cannot be created.
     */
    private static DataFunnel emailFunnel(final EmailCredential credential,
                                          final Document wstDoc)
            throws ValidationException, ProcessException {
        final WSSecurity taskCfg = new WSSecurity();
        final ExternalUser authUser = new ExternalUser("");
        authUser.setEmail(credential.getEmail());
        taskCfg.setTokenType("saml");
        Saml saml = taskCfg.getSaml();
        saml.setSamlVersion(SAML_VERSION);
        saml.setFormat("email");
        // The email is carried as the subject of an unsigned SAML 1.1 authentication statement,
        // with no attribute statement and no validity times.
        saml.setAuthentication(true);
        saml.setAttribute(false);
        saml.setSign(false);
        saml.setBegins(false);
        saml.setExpires(false);

        return executeFunnel(taskCfg, authUser, wstDoc);
    }

    /**
     * Build a DataFunnel by marshalling a SAML assertion pointing to
     * the DN.
     *
     * @param credential the DnCredential
     * @param wstDoc     the enclosing document
     * @return a DataFunnel with the assertion
     * @throws ValidationException if the name is invalid.
     * @throws ProcessException    if it cannot be created.
     */
    private static DataFunnel dnFunnel(final DnCredential credential, final Document wstDoc)
            throws ValidationException, ProcessException {
        final WSSecurity taskCfg = new WSSecurity();
        final ExternalUser authUser = new ExternalUser("");
        String dnAlias = credential.getDnAlias();
        authUser.setDnAlias(dnAlias);
        taskCfg.setTokenType("saml");
        Saml saml = taskCfg.getSaml();
        saml.setSamlVersion(SAML_VERSION);
        // The DN is carried as an X.509 subject name in an unsigned SAML 1.1 authentication
        // statement.
        saml.setFormat("x509");
        saml.setAuthentication(true);
        saml.setAttribute(false);
        saml.setSign(false);
        saml.setBegins(false);
        saml.setExpires(false);

        return executeFunnel(taskCfg, authUser, wstDoc);
    }

    /**
     * Execute the WS-Security task to apply the AuthUser to the DataFunnel.
     *
     * @param policy   the WS-Security policy to execute.
     * @param authUser the user with the authentication data
     * @param wstDoc   the WS-Trust document.
     * @return a DataFunnel with the element.
     * @throws ProcessException on a marshalling error
     */
    private static DataFunnel executeFunnel(final WSSecurity policy, final ExternalUser authUser, final Document wstDoc)
            throws ProcessException {
        // Every token is written into the caller's WS-Trust document. A fresh state carries the
        // user to the WS-Security task, whose token is then made from the state's user.
        DataFunnel df = new DataFunnel(null, null);
        ProcessState state = new ProcessState();
        df.setDocument(wstDoc);
        state.setAccessUser(authUser);
        policy.setTokenConfiguration(Saml.DYNAMIC);
        policy.execute(df, state);

        return df;
    }

    /**
     * Signs out of the WS-Trust SSO system.  The SOAP response is ignored.
     *
     * @param saUser   the stored AuthUser.
     * @param reqState   the current pipeline state.
     */
    public static void signOut(final SoapAuthUser saUser, ProcessState reqState) {
        Credential credential = saUser.getCredential();
        SoapAuthPolicy policy = saUser.getPolicy();
        Cookie cookie = saUser.getCookie();
        boolean inDebug = isRemembered(credential);
        final TypedLogger sink = LogUtils.sinkFor(inDebug);
        // Remove this from the cache first.
        evictCredential(policy, credential);

        // A remote sign-out is sent only when the user holds a cookie from the remote server, and
        // it uses the WS-Federation namespace with the "fed" prefix.
        if (cookie != null) {
            final String debugName;
            if (credential.getType() == Credential.Type.BASIC_AUTH) {
                debugName = credential.getDnAlias();
            } else {
                debugName = "unknown";
            }
            try {
                DataFunnel reqDf;
                ProcessState wstReqState;

                reqDf = new DataFunnel(null, null);
                wstReqState = new ProcessState();
                DocumentBuilderPool builderPool = DocumentBuilderPool.getInstance();
                DocumentBuilder builder = builderPool.acquire();
                Document doc = builder.newDocument();
                final String soapNamespace = SoapMessage.soapNamespace;
                final String wstNs = "http://docs.oasis-open.org/wsfed/federation/200706";
                builderPool.release(builder);
                reqDf.setDocument(doc);
                Element spElement =
                        WsTrustSupport.createFedElement(
                                doc, wstNs, "SignOut");
                // Set the namespace in the root element of the sign-out request.
                WsTrustSupport.setNamespaceDeclaration(
                        spElement, "fed", wstNs);
                doc.appendChild(spElement);
                SecureWsdlCall soapMsg =
                        new SecureWsdlCall(
                                reqDf, wstReqState, true, soapNamespace, null);
                Element siElement = WsTrustSupport.createFedElement(
                        doc, wstNs, "SignOutBasis");
                spElement.appendChild(siElement);
                appendCookieAssertion(cookie.getValue(), reqDf, policy, siElement);
                // The response is ignored, but sendRequest still copies its attributes into
                // reqState.
                sendRequest(policy, reqDf, debugName, reqState, sink);
            } catch (Exception se) {
                sink.warning("SOAPAUTH_FAILED",
                        new String[]{debugName, policy.getDisplayName()},
                        se);
            }
        }
    }

    /**
     * Hands all seven per-type maps to LoginCacheUtil.
     */
    public static final void registerCaches() {
        LoginCacheUtil.registerCacheMaps(
                basicAuthCache, cookiesAuthCache, emailAuthCache,
                usernameAuthCache, sha1AuthCache,
                certAuthCache, dnAuthCache);
    }

    /**
     * Insures that the specified policy is flushed from the cache.
     *
     * @param policy the policy
     */
    public static final void evictPolicy(
            final SoapAuthPolicy policy) {
        String policyRef = policy.getReferenceName();
        // Each map is locked and cleared on its own, so removing the policy is not atomic across
        // the seven maps.
        synchronized (basicAuthCache) {
            basicAuthCache.remove(policyRef);
        }
        synchronized (cookiesAuthCache) {
            cookiesAuthCache.remove(policyRef);
        }
        synchronized (emailAuthCache) {
            emailAuthCache.remove(policyRef);
        }
        synchronized (usernameAuthCache) {
            usernameAuthCache.remove(policyRef);
        }
        synchronized (sha1AuthCache) {
            sha1AuthCache.remove(policyRef);
        }
        synchronized (certAuthCache) {
            certAuthCache.remove(policyRef);
        }
        synchronized (dnAuthCache) {
            dnAuthCache.remove(policyRef);
        }
    }

    /**
     * Insures that the specified policy and credential type is removed.
     *
     * @param policy    the policy
     * @param credType Type credential type of the cache to remove
     */
    public static final void evictCache(
            final SoapAuthPolicy policy, Credential.Type credType) {
        String policyRef = policy.getReferenceName();
        Map<String, TimedCache<String, AccessUser>> caches =
                cacheForType(credType);
        // Types with no cache map are ignored.
        if (caches != null) {
            synchronized (caches) {
                caches.remove(policyRef);
            }
        }
    }

    /**
     * Insures that the specified credential is removed.
     *
     * @param policy    the SoapAuth
     * @param credential the credential representing the cached item.
     */
    private static final void evictCredential(
            final SoapAuthPolicy policy, Credential credential) {
        String cookieName = policy.getCookieName();
        String id =
                getCredentialValue(cookieName, credential);
        Credential.Type credType = credential.getType();
        evictEntry(policy, credType, id);
    }

    /**
     * Insures that the specified credential is removed.
     *
     * @param policy    the SoapAuth
     * @param credType  the credential type of the cache.
     * @param id        the identifier for the cache.
     */
    public static final void evictEntry(
            final SoapAuthPolicy policy, Credential.Type credType, String id) {
        String policyRef = policy.getReferenceName();
        Map<String, TimedCache<String, AccessUser>> caches = cacheForType(credType);
        // caches may be null for a type with no cache map. Removal is left to LoginCacheUtil.
        LoginCacheUtil.removeCacheEntry(id, policyRef, caches);
    }

    /**
     * Return the matching cache based on credential type.
     * <p/>
     * A cache does not need to exist for the credential prior to calling this
     * method.
     *
     * @param credential a Credential supplied by the client.
     * @return the cache or null if it doesn't apply in this context.
     */
    private static Map<String, TimedCache<String, AccessUser>> cacheFor(Credential credential) {
        return cacheForType(credential.getType());
    }

    /**
     * Maps each credential type to its cache map. A null result means that type is never cached
     * and always goes to the remote server.
     */
    private static Map<String, TimedCache<String, AccessUser>> cacheForType(Credential.Type credType) {
        Map<String, TimedCache<String, AccessUser>> caches = null;
        switch (credType) {
            case BASIC_AUTH:
                caches = basicAuthCache;
                break;
            case COOKIES_AUTH:
                caches = cookiesAuthCache;
                break;
            case EMAIL_AUTH:
                caches = emailAuthCache;
                break;
            case USERNAME_AUTH:
                caches = usernameAuthCache;
                break;
            case SHA1_AUTH:
                caches = sha1AuthCache;
                break;
            case CERT_AUTH:
                caches = certAuthCache;
                break;
            case DN_AUTH:
                caches = dnAuthCache;
                break;
            default:
                // There is no cache for this credential.  User goes the
                // long way.
                break;
        }
        return caches;
    }

    public static TimedCache<String, AccessUser> getCache(
            final SoapAuthPolicy policy, final Credential.Type ct) {
        TimedCache<String, AccessUser> cache = null;
        Map<String, TimedCache<String, AccessUser>> caches = cacheForType(ct);
        if (caches != null) {
            // Returns null when the type has no cache map or no cache has been created for the
            // policy yet.
            cache = caches.get(policy.getReferenceName());
        }
        return cache;
    }

    /**
     * Count all of the cached credentials for the policy.
     *
     * @param policy the policy in question.
     * @return the count.
     */
    public static final int countCached(final SoapAuthPolicy policy) {
        String policyRef = policy.getReferenceName();
        int count = 0;
        count += countEntries(basicAuthCache, policyRef);
        count += countEntries(cookiesAuthCache, policyRef);
        count += countEntries(emailAuthCache, policyRef);
        count += countEntries(usernameAuthCache, policyRef);
        count += countEntries(sha1AuthCache, policyRef);
        count += countEntries(certAuthCache, policyRef);
        count += countEntries(dnAuthCache, policyRef);

        return count;
    }

    /**
     * See countCached(Policy).
     *
     * @param caches    the caches to use.
     * @param policyRef the policy reference string.
     * @return the count in these caches.
     */
    public static final int countEntries(
            final Map<String, TimedCache<String, AccessUser>> caches, final String policyRef) {
        int count = 0;
        // The map lock keeps the lookup and the size read consistent with concurrent creation or
        // eviction.
        synchronized (caches) {
            TimedCache<String, AccessUser> cache = caches.get(policyRef);
            if (cache != null) {
                count = cache.size();
            }
        }
        return count;
    }

    /**
     * Wraps the funnel's document in a SOAP message. It is used when building the token request
     * and the sign-out request.
     */
    private static final class SecureWsdlCall
            extends SoapMessage {
        /**
         * Constructs a SOAP message around the document held by a DataFunnel.
         *
         * @param params    the DataFunnel holding the document.
         * @param state     the current pipeline state.
         * @param isRpc     true for rpc binding, false for document
         * @param soapUri   the namespace of the SOAP binding
         * @param value     an optional value; may be null.
         * @throws SOAPException if the message cannot be created.
         */
        private SecureWsdlCall(final DataFunnel params, final ProcessState state, final boolean isRpc, final String soapUri, final String value) throws SOAPException {
            super(params, state, isRpc, soapUri, value);
        }
    }
}

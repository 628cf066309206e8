/*
 * Runs the server side of the OAuth 2.0 and OpenID Connect flows for an Identity. handleCallback
 * either reports an error sent back by the provider, redirects the browser to the authorization
 * endpoint, or exchanges a code for tokens. authenticateToken handles a bearer token already
 * presented by a client. Both paths end in resolveUser, which either validates a JWT locally or
 * calls the provider's user-info or validation endpoint through requestTokenInfo, then builds an
 * AccessUser. User-info results can be kept in static per-URL caches that are shared across calls
 * and guarded by synchronizing on the map and on each cache.
 */
package com.ralreza.server.security.oauth;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.portalapi.jaxrs.resource.api.Api;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.DebugProcessContext;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.task.Identity;
import com.ralreza.server.process.task.OAuthServer;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.auth.ExternalUser;
import com.ralreza.auth.UsernameCredential;
import com.ralreza.auth.login.LoginManager;
import com.ralreza.util.TimedCache;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.UrlEncoder;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.jaxrs.json.basic.JsonMapObjectReaderWriter;
import org.apache.cxf.rs.security.jose.jws.JwsException;
import org.apache.cxf.rs.security.jose.jws.JwsHeaders;
import org.apache.cxf.rs.security.jose.jws.JwsJwtCompactConsumer;
import org.apache.cxf.rs.security.jose.jwt.JwtClaims;
import org.apache.cxf.rs.security.jose.jwt.JwtToken;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles all the OAuth flows.
 */
public final class OAuthFlow {
    /**
     * Passed as the size argument to every ExpiringCache created in getOrCreateCache.
     */
    private static final int cacheSize = 2000;
    /**
     * Keyed by the user-info URL string from resolveUserInfoUrl, so IdPs that resolve to the same
     * URL share one cache. Every read and write of this map happens inside synchronized
     * (userCaches).
     */
    private static final Map<String, TimedCache<String, AccessUser>> userCaches = new HashMap<String, TimedCache<String, AccessUser>>();
    public static final OAuthProvider defaultProvider = OAuthProvider.FACEBOOK;
    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
    /**
     * Token-response keys that exchangeCode does not copy onto the logged-in user as attributes;
     * id_token is the only entry.
     */
    private static final Set<String> skippedAttributes = new HashSet<String>();

    static {
        skippedAttributes.add("id_token");
    }

    /**
     * Only static methods exist, so instances are never created.
     */
    private OAuthFlow() {
    }
    /**
     * Handles the OAuth flow.  If the request contains the "error" parameter,
     * the error is reported, redirecting to the URL specified by the
     * "error_uri" parameter (if present).  Without a "code" parameter the
     * client may be redirected to the authorization endpoint; otherwise the
     * code is exchanged for an access token.
     *
     * @param idp       the IDP
     * @param state     the process state
     * @throws ProcessException if the process fails
     */
    public static void handleCallback(Identity idp, ProcessState state) throws ProcessException {
        // The branch order matters: an error parameter takes precedence even when a code is also
        // present.
        try {
            String error = Identity.getStringParameterValue("error", state);
            String code = Identity.getStringParameterValue("code", state);
            if (!StringUtils.isEmpty(error)) {
                handleErrorParams(error, state);
            } else if (StringUtils.isEmpty(code) && state.getRequestFilter() != null) {
                // A missing code triggers the authorization redirect only when a request filter is
                // set; otherwise control goes to exchangeCode with whatever code value was read.
                redirectToAuthorize(idp, state);
            } else {
                exchangeCode(code, idp, state);
            }
        } catch (ProcessException pe) {
            // ProcessException is rethrown unchanged so that it is not wrapped twice; every other
            // checked or runtime exception is wrapped once below.
            throw pe;
        } catch (Exception e) {
            throw new ProcessException(e);
        }
    }

    /**
     * Never returns normally: it always ends by throwing a ProcessException that wraps a redirect
     * AbortException, which is how the browser is sent to the authorization endpoint.
     */
    private static void redirectToAuthorize(Identity idp, ProcessState state) throws ProcessException {
        StringBuilder urlbuf = new StringBuilder();
        HttpServletRequest request = state.getRequest();
        String state_param = idp.getSamlSsoRedirectParameter();
        String redirect_uri = idp.getSamlSsoLocalUrl();
        String auth_uri = OAuthTokenUtils.resolveAuthzUrl(idp);
        String scope = OAuthTokenUtils.resolveScope(idp);
        String stateValue = "";

        // When no local callback URL is configured, the URL of the current request is used. That
        // same value must be sent again in exchangeCode, which repeats this fallback.
        if (StringUtils.isBlank(redirect_uri)) {
            if (request != null) {
                redirect_uri = request.getRequestURL().toString();
            } else {
                redirect_uri = state.getRequestUri();
            }
        }

        urlbuf.append(auth_uri);

        if (urlbuf.indexOf("?") > 0) {
            urlbuf.append("&");
        } else {
            urlbuf.append("?");
        }

        urlbuf.append("response_type=code");
        urlbuf.append("&client_id=").append(UrlEncoder.encodeUtf8(idp.getOAuthClientId()));
        urlbuf.append("&redirect_uri=").append(UrlEncoder.encodeUtf8(redirect_uri));
        if (!StringUtils.isEmpty(scope)) {
            urlbuf.append("&scope=").append(UrlEncoder.encodeUtf8(scope));
        }
        // The value of the configured request parameter, or an empty string, is folded into the
        // state token. After the callback, exchangeCode recovers it through extractState and uses
        // it as the final redirect target.
        if (!StringUtils.isEmpty(state_param)) {
            stateValue = Identity.getStringParameterValue(state_param, state);
        }
        urlbuf.append("&state=").append(OAuthTokenUtils.generateStateToken(stateValue));
        throw new ProcessException(new AbortException(ErrorInfo.redirect(urlbuf.toString())));
    }

    /**
     * Performs the authorization-code grant against the token endpoint, then resolves the user
     * from the tokens. It either ends by redirecting to the saved state target or returns with the
     * user already set on state.
     */
    private static void exchangeCode(String code, Identity idp, ProcessState state)
    throws ProcessException, DataFunnelExportException, AbortException, PolicyNotFoundException, ConstraintException, LowMemoryException, MalformedURLException, JSONException {
        HttpServletRequest request = state.getRequest();
        OAuthProvider provider = idp.getOAuthProvider();
        AccessUser au;
        String clientId = idp.getOAuthClientId();
        String clientSecret = idp.getOAuthClientSecret();
        String state_param = OAuthTokenUtils.extractState(state);
        // The same funnel carries the form body out. After processRequest returns, it is read back
        // as the token endpoint's response body.
        DataFunnel funnel = new DataFunnel(new byte[0], null);
        // This state supplies the outgoing headers and is also passed as the response state. Its
        // content type and error phase, checked further down, therefore describe the token
        // endpoint's reply.
        ProcessState tokenRequestState = new ProcessState();
        StringBuilder content = new StringBuilder();
        String redirect_uri = idp.getSamlSsoLocalUrl();
        Map<String,String> values = new HashMap<String,String>();
        String access_token = null;
        String token_type = null;
        AbstractRemotePolicy remotePolicy;
        String remotePath;

        state.setSslRequired(true);

        // Must yield the same redirect_uri that redirectToAuthorize sent; the fallback logic is
        // identical.
        if (StringUtils.isBlank(redirect_uri)) {
            if (request != null) {
                redirect_uri = request.getRequestURL().toString();
            } else {
                redirect_uri = state.getRequestUri();
            }
        }

        // For SAML-capable providers, the remote policy and path come from the IdP configuration
        // by name. For other providers, both are derived from the provider's fixed token URL.
        if (OAuthTokenUtils.isSamlCapable(provider)) {
            remotePolicy = CommunicationManager.getInstance().getPolicyOfType(
                idp.getOAuthTokenRemotePolicyName(), AbstractRemotePolicy.class);
            remotePath = idp.getOAuthTokenRemotePath();
        } else {
            URL url = new URL(provider.getTokenUrl());
            remotePolicy = OAuthTokenUtils.getRemotePolicyForUrl(url, state);
            remotePath = url.getPath();
        }

        // Client authentication uses one of three shapes. It is either a Basic Authorization
        // header, or client_id in the body together with client_secret, or client_id alone when
        // SSL authentication is configured. For example, the body with a secret reads
        // "client_id=a&client_secret=s&redirect_uri=…&code=…&grant_type=authorization_code".
        if (idp.isOAuthBasicAuth()) {
            tokenRequestState.addRequestHeader("Authorization", HttpUtil.encodeBasicAuth(clientId, clientSecret));
        } else {
            content.append("client_id=").append(UrlEncoder.encodeUtf8(clientId)).append("&");
            if (!idp.isOAuthSslAuth()) {
                content.append("client_secret=").append(UrlEncoder.encodeUtf8(clientSecret)).append("&");
            }
        }

        content.append("redirect_uri=").append(UrlEncoder.encodeUtf8(redirect_uri));
        content.append("&code=").append(UrlEncoder.encodeUtf8(code));
        content.append("&grant_type=authorization_code");
        tokenRequestState.setContentTypeHeader("application/x-www-form-urlencoded");

        funnel.setBytes(StringUtils.getUtf8Bytes((content.toString())));
        // Sends the form to the token endpoint synchronously, and the response lands in funnel and
        // tokenRequestState.
        RequestProcessor.getInstance().processRequest(
            new ListenerSettings.Builder().
            setRemotePolicy(remotePolicy).
            setName(remotePath).
            setFunnel(funnel).
            setParameters(tokenRequestState.getRequestHeaders()).
            setRequestState(new ProcessState()).
            setResponseState(tokenRequestState).
            build());

        // Only JSON or JavaScript replies are parsed. With any other content type, values stays
        // empty and access_token is still null when it is checked below.
        if (isJsonContent(tokenRequestState.getContentType())) {
            parseJsonResponse(funnel, values);
        }

        // If the token endpoint reported an error but handleErrorResponse found no error fields to
        // fail on, access_token stays null and reaches requireOAuthParameter.
        if (tokenRequestState.isErrorPhase()) {
            handleErrorResponse(values, idp, state);
        } else {
            access_token = values.get("access_token");
            token_type = values.get("token_type");
        }

        OAuthTokenUtils.requireOAuthParameter("access_token", access_token, state);
        OAuthTokenUtils.validateTokenType(token_type, provider, state);

        // The whole token response is passed on as the "cookies" map. The OpenID path reads
        // id_token and access_token from it, and the SALESFORCE user-info lookup reads id and
        // instance_url from it.
        if (OAuthTokenUtils.isOpenIdRequest(idp)) {
            au = resolveOpenIdUser(access_token, values, idp, state);
        } else {
            au = loginWithToken(access_token, values, idp, state);
        }

        // Token-response fields become user attributes after the user has been resolved, so they
        // overwrite same-named attributes set from claims or user info. id_token is left out.
        for (String s : values.keySet()) {
            if (!skippedAttributes.contains(s)) {
                au.setAttribute(s, values.get(s));
            }
        }

        // The state value recovered from the callback is used as the post-login redirect target
        // only when it is non-empty.
        if (!StringUtils.isEmpty(state_param)) {
            Identity.redirect(state_param, idp, state);
        }
    }
    /**
     * Authenticates an access token.
     *
     * @param idp       the IDP
     * @param state     the process state
     * @throws ProcessException if the process fails
     */
    public static void authenticateToken(Identity idp, ProcessState state) throws ProcessException {
        // A token found by OAuthServer.getToken in the request takes precedence. The access_token
        // parameter is only a fallback when that returns null.
        String token = OAuthServer.getToken(state.getRequest());

        if (token == null) {
            token = Identity.getStringParameterValue("access_token", state);
        }

        // A missing or empty token gets an invalid_token bearer challenge before failOAuth is
        // called.
        if (StringUtils.isEmpty(token)) {
            OAuthTokenUtils.sendBearerChallenge("invalid_token", state);
            OAuthTokenUtils.failOAuth(state);
        }

        try {
            state.setSslRequired(true);

            // A null cookies map tells fetchUserInfo that no token response is available. For
            // SALESFORCE this means the identity URL is fetched from the instance instead.
            loginWithToken(token, (Map<String,String>)null, idp, state);
        } catch (ProcessException pe) {
            throw pe;
        } catch (Exception e) {
            throw new ProcessException(e);
        }
    }

    /**
     * Resolves the user and then commits it. setAccessUser runs before the IdP rules fire so that
     * the rules see the new user, and the ACL check comes last.
     */
    private static AccessUser loginWithToken(String token, Map<String, String> cookies, Identity idp, ProcessState state)
        throws MalformedURLException, AbortException, PolicyNotFoundException, ProcessException, ConstraintException, LowMemoryException, JSONException, DataFunnelExportException {
        AccessUser au;

        au = resolveUser(token, cookies, idp, (AccessUser)null, (String)null, state);
        state.setAccessUser(au);
        Identity.fireUserIdpRules(state);
        Identity.checkAcl(au, idp, state);

        return au;
    }

    /**
     * JWT access tokens are validated locally. Opaque tokens go to the provider, and the token
     * string itself serves as the cache key.
     */
    private static AccessUser resolveUser(final String access_token, final Map<String, String> cookies, final Identity idp, final AccessUser existingAu, final String name, final ProcessState state)
        throws MalformedURLException, AbortException, PolicyNotFoundException, ProcessException, ConstraintException, LowMemoryException, JSONException, DataFunnelExportException {
        AccessUser au;

        if (OAuthTokenUtils.isJwtAccessTokenEnabled(idp)) {
            au = resolveJwtUser(access_token, cookies, idp, existingAu, name, state);
        } else {
            au = resolveOAuthUser(access_token, access_token, cookies, idp, existingAu, name, state);
        }

        return au;
    }

    /**
     * Returns the user described by the provider's user-info or validation response, served from
     * the cache when possible. When existingAu is given, the response must name the same subject
     * as name, and its attributes are merged into existingAu. Callers in that mode rely on the
     * merge, not on the return value.
     */
    private static AccessUser resolveOAuthUser(final String access_token, final String cacheKey, final Map<String, String> cookies, final Identity idp, final AccessUser existingAu, final String name, final ProcessState state)
        throws MalformedURLException, AbortException, PolicyNotFoundException, ProcessException, ConstraintException, LowMemoryException, JSONException, DataFunnelExportException {
        OAuthProvider provider = idp.getOAuthProvider();
        String username_field;
        Map<String, String> values = new HashMap<String, String>();
        AccessUser au;
        // Login mapping through LoginManager is only done when this call creates the primary user,
        // not when it enriches an existing one.
        boolean map_user = idp.isMapUser() && existingAu == null;
        TimedCache<String, AccessUser> userInfoCache;
        int cacheTimeout = 0;
        // Caching applies only to the "oauth" id mechanism.
        boolean useCache = "oauth".equals(idp.getIdMechanism());

        au = null;
        if (useCache) {
            // The configured timeout is in milliseconds and is truncated to whole seconds. For
            // example, 90000 ms gives 90 s, but anything under 1000 ms gives 0, and then the cache
            // is neither read nor written.
            cacheTimeout = (int) TimeUnit.MILLISECONDS.toSeconds(idp.getCacheTimeout());

            if (cacheTimeout > 0) {
                String cacheName = OAuthTokenUtils.resolveUserInfoUrl(idp);

                userInfoCache = getOrCreateCache(cacheName, cacheTimeout);

                // Both the lookup and the later put lock the cache instance itself. userInfoCache
                // is non-null exactly when cacheTimeout > 0, since both are set together.
                synchronized (userInfoCache) {
                    au = userInfoCache.get(cacheKey);
                }
            } else {
                userInfoCache = null;
            }
        } else {
            userInfoCache = null;
        }

        if (au == null) {
            fetchUserInfo(access_token, cookies, values, idp, state);

            // Enrichment mode always reads the "sub" field and checks it against the expected
            // subject before a user is built from it.
            if (existingAu == null) {
                username_field = OAuthTokenUtils.resolveUserNameField(idp);
            } else {
                username_field = "sub";
                OAuthTokenUtils.validateSubjectMatch(values.get(username_field), name, provider, state);
            }

            au = createUser(values, map_user, username_field, idp, state);

            // Only freshly fetched users are stored. The entry expires after cacheTimeout seconds,
            // the same value the cache itself was given.
            if (cacheTimeout > 0) {
                synchronized (userInfoCache) {
                    userInfoCache.putWithExpiry(cacheKey, au, cacheTimeout);
                }
            }
        } else if (logger.isFineEnabled()) {
            logger.fine("OAUTH_FOUND_IN_CACHE", new String[]{au.getUsername()});
        }

        // The subject and attribute checks also run on a cached user, because the cache key does
        // not tie the entry to the expected subject.
        if (existingAu != null) {
            OAuthTokenUtils.validateSubjectMatch(au.getUsername(), name, provider, state);
            OAuthTokenUtils.validateAttributeValues(au, state);
            copyAttributes(au, existingAu);
        }

        return au;
    }

    /**
     * Validates a compact JWS access token locally and builds the user from its normalized claims.
     * Optionally it enriches that user from the user-info endpoint, then copies everything into
     * existingAu when one is given.
     */
    private static AccessUser resolveJwtUser(final String access_token, final Map<String, String> cookies, final Identity idp, final AccessUser existingAu, final String name, final ProcessState state)
    throws ProcessException, ConstraintException, LowMemoryException, MalformedURLException, AbortException, PolicyNotFoundException, JSONException, DataFunnelExportException {
        AccessUser au;
        Map values = new HashMap<String, String>();
        // As in resolveOAuthUser, login mapping happens only when no existing user is being
        // enriched.
        boolean map_user = idp.isMapUser() && existingAu == null;
        String my_name = null;

        try {
            JwsJwtCompactConsumer c = new JwsJwtCompactConsumer(access_token);
            JwtToken token = c.getJwtToken();
            JwsHeaders headers = token.getJwsHeaders();
            JwtClaims claims = token.getClaims();
            JwtType at = OAuthTokenUtils.detectTokenType(headers);
            String subject = OAuthTokenUtils.getStringClaim(at, claims, "sub", state);
            String[] issuers = OAuthTokenUtils.resolveIssuers(idp);
            String filter = OAuthTokenUtils.resolveAudience(idp);
            // A subject claim is mandatory only for the "oauthSso" id mechanism.
            boolean require_subject = "oauthSso".equals(idp.getIdMechanism());
            long tmp = OAuthTokenUtils.resolveMaxSamlValidity(idp);
            TokenValidator validator = new TokenValidator(issuers, filter, require_subject, tmp);

            if (logger.isFineEnabled()) {
                JsonMapObjectReaderWriter writer = new JsonMapObjectReaderWriter();
                String jdata = writer.toJson(headers);
                String cdata = writer.toJson(claims);

                logger.fine("JWS_CLAIMS", new Object[]{jdata, cdata});
            }

            // The jti claim identifies the token for the user-info cache. Without it, the whole
            // token string is the key, so two tokens with the same jti share one cache entry.
            my_name = OAuthTokenUtils.getStringClaim(at, claims, "jti", state);
            if (StringUtils.isEmpty(my_name)) {
                my_name = access_token;
            }
            // Headers and signature are checked before the token type and claims. Claims are
            // normalized into values only after every check has passed.
            OAuthTokenUtils.validateCriticalHeaders(at, headers, state);
            OAuthTokenUtils.verifySignature(at, c, idp, state);
            OAuthTokenUtils.validateAccessTokenType(at, headers, state);
            OAuthTokenUtils.validateClaims(at, claims, validator, state);
            OAuthTokenUtils.validateUserName(subject, existingAu, state);
            OAuthTokenUtils.normalizeClaims(at, claims.asMap(), values);
        } catch (JwsException je) {
            OAuthTokenUtils.challengeIfOAuth("invalid_token", idp, state);
            OAuthTokenUtils.fail(OAuthTokenUtils.describeJwsError(je), state);
        } catch (ProcessException pe) {
            OAuthTokenUtils.challengeIfOAuth("invalid_token", idp, state);
            throw pe;
        } catch (Exception e) {
            OAuthTokenUtils.failJwtError(e, state);
        }
        // Claims are always keyed by "sub" here, whatever user-name field the IdP configures.
        au = createUser(values, map_user, "sub", idp, state);

        // Passes the new user as existingAu, so user-info attributes are merged into it and its
        // sub claim must match the user-info subject.
        if (idp.isOAuthUserInfoEnabled()) {
            resolveOAuthUser(access_token, my_name, cookies, idp, au, (String) values.get("sub"), state);
        }

        // For the OpenID path, existingAu is the user built from the ID token. It receives every
        // attribute gathered here.
        if (existingAu != null) {
            copyAttributes(au, existingAu);
        }

        return au;
    }

    /**
     * Overwrites attributes in target that have the same names. Attributes only present on target
     * are kept.
     */
    private static void copyAttributes(AccessUser source, AccessUser target) {
        for (String k : source.getAttributeNames()) {
            target.setAttribute(k, source.getAttribute(k));
        }
    }

    /**
     * Builds the user from the ID token in the token response, optionally enriches it from the
     * access token, then commits it the same way loginWithToken does.
     */
    private static AccessUser resolveOpenIdUser(final String access_token, final Map<String, String> cookies, final Identity idp, final ProcessState state)
    throws MalformedURLException, AbortException, PolicyNotFoundException, ProcessException, ConstraintException, LowMemoryException, JSONException, DataFunnelExportException {
        // Both values come from the token-endpoint response that exchangeCode passes in, not from
        // HTTP cookies.
        String id_token = cookies.get("id_token");
        String map_access_token = cookies.get("access_token");
        String at_hash;
        String algorithm;
        Map<String, String> values = new HashMap<String, String>();
        AccessUser au;

        // An ID token is required; the access token is only needed by the at_hash check below.
        OAuthTokenUtils.requireOAuthParameter("id_token", id_token, state);

        try {
            JwsJwtCompactConsumer c = new JwsJwtCompactConsumer(id_token);
            JwtToken token = c.getJwtToken();
            JwsHeaders headers = token.getJwsHeaders();
            JwtClaims claims = token.getClaims();
            String[] issuers = OAuthTokenUtils.resolveIssuers(idp);
            String client_id = idp.getOAuthClientId();
            long tmp = OAuthTokenUtils.resolveMaxSamlValidity(idp);

            at_hash = OAuthTokenUtils.getStringClaim(JwtType.OPENID, claims, "at_hash", state);
            algorithm = headers.getAlgorithm();

            // For ID tokens, the audience must be this client's id and a subject is always
            // required.
            TokenValidator validator = new TokenValidator(issuers, client_id, true, tmp);

            if (logger.isFineEnabled()) {
                JsonMapObjectReaderWriter writer = new JsonMapObjectReaderWriter();
                String jdata = writer.toJson(headers);
                String cdata = writer.toJson(claims);

                logger.fine("OPENID_CLAIMS", new Object[]{jdata, cdata});
            }

            // at_hash binds the ID token to the access token from the same response, and it is
            // checked after the signature and claims have been validated.
            OAuthTokenUtils.validateCriticalHeaders(JwtType.OPENID, headers, state);
            OAuthTokenUtils.verifySignature(JwtType.OPENID, c, idp, state);
            OAuthTokenUtils.validateClaims(JwtType.OPENID, claims, validator, state);
            OAuthTokenUtils.validateAtHash(map_access_token, at_hash, algorithm, state);
            OAuthTokenUtils.normalizeClaims(JwtType.OPENID, claims.asMap(), values);
        } catch (ProcessException pe) {
            throw pe;
        } catch (JwsException je) {
            OAuthTokenUtils.fail(OAuthTokenUtils.describeJwsError(je), state);
        } catch (Exception e) {
            OAuthTokenUtils.failOpenIdError(e, state);
        }
        // Unlike the JWT access-token path, login mapping follows the IdP setting directly,
        // because this is always the primary user.
        au = createUser(values, idp.isMapUser(), "sub", idp, state);

        // Enrichment uses the ID token's username as the expected subject. Its attributes are
        // merged into au through the existingAu path.
        if (idp.isOAuthUserInfoEnabled() || OAuthTokenUtils.isJwtAccessTokenEnabled(idp)) {
            resolveUser(access_token, cookies, idp, au, au.getUsername(), state);
        }
        // Setting the user, firing the rules and checking the ACL happen in the same order as in
        // loginWithToken.
        state.setAccessUser(au);
        Identity.fireUserIdpRules(state);
        Identity.checkAcl(au, idp, state);

        return au;
    }

    /**
     * Chooses where to ask about the token, performs the request into values, and then enforces
     * scope requirements on the returned "scope" field.
     */
    private static void fetchUserInfo(final String access_token, final Map<String, String> cookies, final Map<String, String> values, final Identity idp, final ProcessState state)
    throws MalformedURLException, AbortException, PolicyNotFoundException, ProcessException, ConstraintException, LowMemoryException, JSONException, DataFunnelExportException {
        OAuthProvider provider = idp.getOAuthProvider();
        AbstractRemotePolicy remotePolicy;
        String remotePath;
        URL url;

        // For PING, validation goes to the token policy and path, where the validate_bearer grant
        // is posted. Other SAML-capable providers use the separate service policy and path.
        if (OAuthTokenUtils.isSamlCapable(provider)) {
            CommunicationManager cm = CommunicationManager.getInstance();
            String tmp;

            if (provider == OAuthProvider.PING) {
                tmp = idp.getOAuthTokenRemotePolicyName();
                remotePath = idp.getOAuthTokenRemotePath();
            } else {
                tmp = idp.getOAuthServiceRemotePolicyName();
                remotePath = idp.getOAuthServiceRemotePath();
            }

            remotePolicy = cm.getPolicyOfType(tmp, AbstractRemotePolicy.class);
        } else {
            String uinfo_url;

            // When a token response is available, the SALESFORCE identity URL is derived from it.
            // Otherwise, when authenticating a bare token, it is looked up from the configured
            // instance.
            if (provider == OAuthProvider.SALESFORCE) {
                if (cookies == null) {
                    uinfo_url = fetchSalesforceIdentity(access_token, idp, state);
                } else {
                    uinfo_url = salesforceIdentityUrl(cookies);
                }
            } else {
                uinfo_url = provider.getUserInfoUrl();
            }
            url = new URL(uinfo_url);
            remotePolicy = OAuthTokenUtils.getRemotePolicyForUrl(url, state);
            // The query string of the user-info URL is kept, because the remote policy receives
            // only a path.
            remotePath = buildPathWithQuery(url);
        }
        requestTokenInfo(access_token, remotePolicy, remotePath, idp, values, state);
        // Every provider is checked against the OpenAPI scope when one applies. Only PING is
        // additionally checked against the IdP's configured scope.
        checkOpenApiScope(values.get("scope"), idp, state);
        if (provider == OAuthProvider.PING) {
            verifyScope(idp.getOAuthScope(), values.get("scope"), idp, state);
        }
    }

    /**
     * Builds the AccessUser named by values[username_field] and copies every value onto it as an
     * attribute. It fails authentication when no user can be produced.
     */
    private static AccessUser createUser(final Map<String, String> values, final boolean map_user, final String username_field, final Identity idp, final ProcessState state)
        throws ConstraintException, LowMemoryException, ProcessException {
        String username = values.get(username_field);
        AccessUser au = null;
        LoginException le = null;

        // A missing username field skips user creation entirely and leads straight to the failure
        // branch with no LoginException.
        if (username != null) {
            UsernameCredential cred = new UsernameCredential("forum", username);

            // Mapping logs in through LoginManager under the IdP's ACL policy. A LoginException is
            // kept and passed to the failure handlers, not thrown.
            if (map_user) {
                LoginManager lm = LoginManager.getInstance();

                cred.setAclPolicy(idp.getAclPolicy());

                try {
                    au = lm.login(cred, state);
                } catch (LoginException e) {
                    le = e;
                }
            } else {
                // Without mapping, the user exists only for this request as an ExternalUser
                // carrying the credential.
                au = new ExternalUser(username);
                au.setAuthCredential(cred);
            }
        }

        if (au == null) {
            Identity.fireAuthenticationIdp(state, le);
            Identity.failedAuthentication(ResourceBundleWrapper.LOGGING.getString("FSP_USER_NOT_IDENTIFIED"), le);
        } else {
            // Unlike the loop in exchangeCode, every value is copied here, with no key skipped.
            for (String k : values.keySet()) {
                au.setAttribute(k, values.get(k));
            }
        }

        return au;
    }

    private static String buildPathWithQuery(URL url) {
        StringBuilder PathBuf = new StringBuilder(url.getPath());
        String query_string = url.getQuery();

        if (!StringUtils.isEmpty(query_string)) {
            PathBuf.append("?").append(query_string);
        }

        return PathBuf.toString();
    }

    /**
     * Applies only when the current project node has an OpenAPI definition. The required scope is
     * then derived from the virtual directory node.
     */
    private static void checkOpenApiScope(String current_scope, Identity idp, ProcessState state) throws ProcessException {
        FSProjectNode projectNode = state.getProjectNode();

        if (projectNode != null && projectNode.getOpenApi() != null) {
            String api_scope = Api.makeScope(state.getVirtualDirectoryNode());

            verifyScope(api_scope, current_scope, idp, state);
        }
    }

    /**
     * Space-separated scope check: every required scope must appear in the current scope. For
     * example, required "read write" against current "read" fails on "write". An empty required
     * scope never fails, and an empty current scope fails any non-empty requirement.
     */
    private static void verifyScope(String required_scope, String current_scope, Identity idp,  ProcessState state) throws ProcessException {
        boolean fail = false;

        if (!StringUtils.isEmpty(required_scope)) {
            String[] required_parts = required_scope.split(" ");
            Set<String> current_parts = new HashSet<String>();

            if (!StringUtils.isEmpty(current_scope)) {
                current_parts.addAll(Arrays.asList(current_scope.split(" ")));
            }

            for (String s : required_parts) {
                if (!current_parts.contains(s)) {
                    fail = true;
                    break;
                }
            }
        }

        if (fail) {
            OAuthTokenUtils.challengeIfOAuth("insufficient_scope", idp, state);
            OAuthTokenUtils.failOAuth(state);
        }
    }

    private static String salesforceIdentityUrl(final Map<String, String> values) {
        String id = values.get("id");
        String instance = values.get("instance_url");
        String retval = null;

        if (id != null && instance != null) {
            retval = id.replace("https://login.salesforce.com", instance);
        }

        return retval;
    }

    /**
     * Asks the configured instance for its service listing with the bearer token, and takes the
     * "identity" URL from the reply. It returns null when that field is absent.
     */
    private static String fetchSalesforceIdentity(final String access_token, final Identity idp, final ProcessState state)
    throws MalformedURLException, ProcessException, AbortException, ConstraintException, LowMemoryException, JSONException, DataFunnelExportException {
        String retval = null;
        Map<String, String> values = new HashMap<String, String>();
        String i = idp.getSalesforceInstance();
        String url = "https://<instance>.salesforce.com/services/data/v27.0".replace("<instance>", i);
        URL uinfo_url = new URL(url);

        requestTokenInfo(access_token,
                            OAuthTokenUtils.getRemotePolicyForUrl(uinfo_url, state),
                            uinfo_url.getPath(),
                            idp,
                            values,
                            state);

        url = values.get("identity");
        if (url != null) {
            retval = url.replace("login", i);
        }

        return retval;
    }

    /**
     * Sends the access token to a user-info or validation endpoint and flattens the JSON reply
     * into values. On an error reply, it reports the error and fails with an invalid_token
     * challenge. Request attributes flow from state into the request, and the response's
     * attributes are copied back into state.
     */
    static void requestTokenInfo(final String access_token,
                                 final AbstractRemotePolicy remotePolicy,
                                 final String userinfo_path,
                                 final Identity idp,
                                 final Map<String, String> values,
                                 ProcessState state) throws ProcessException, AbortException, ConstraintException, LowMemoryException, JSONException, DataFunnelExportException {
        String request_configuration;
        String response_configuration;
        StringBuilder content = new StringBuilder();
        OAuthProvider provider = idp.getOAuthProvider();
        // Every provider except PING presents the token as a Bearer header with no body. PING
        // posts it as a form.
        boolean is_oauth = provider != OAuthProvider.PING;
        DataFunnel funnel = new DataFunnel(new byte[0], null);
        ProcessState request_state = new ProcessState();
        ProcessState response_state = new ProcessState();
        String parameterized_path = userinfo_path;

        request_configuration = idp.getRequestTaskListGroupName();
        response_configuration = idp.getResponseTaskListGroupName();

        if (is_oauth) {
            request_state.addRequestHeader("Authorization", "Bearer " + access_token);
        } else {
            if (provider == OAuthProvider.PING) {
                String pc_id = idp.getOAuthValidateClientId();
                String pc_secret = idp.getOAuthValidateClientSecret();

                // PING's validating client either authenticates by SSL, which sends client_id in
                // the body, or by a Basic header built from the validate client id and secret.
                if (idp.isOAuthSslAuth()) {
                    content.append("client_id=").append(UrlEncoder.encodeUtf8(pc_id)).append("&");
                } else {
                    request_state.addRequestHeader("Authorization", HttpUtil.encodeBasicAuth(pc_id, pc_secret));
                }
                content.append("grant_type=urn:pingidentity.com:oauth2:grant_type:validate_bearer&");
                content.append("token=");
            } else {
                content.append("access_token=");
            }
            content.append(UrlEncoder.encodeUtf8(access_token));
        }
        // An empty body means a GET request, marked ready with no content. A non-empty body is
        // sent as a form.
        request_state.addRequestHeader("Accept", "application/json");
        if (content.length() == 0) {
            request_state.setHttpMethod("GET");
            request_state.setReady(true);
        } else {
            funnel.setBytes(StringUtils.getUtf8Bytes((content.toString())));
            request_state.setContentTypeHeader("application/x-www-form-urlencoded");
        }
        // Sharing the caller's request attributes lets the OTHER-provider task lists read and set
        // values that are later copied back to state.
        request_state.setRequestAttributes(state.getRequestAttributes());
        // For OTHER providers, an optional task list can adjust the request first. Any header
        // values it leaves are substituted as query parameters into the path.
        if (provider == OAuthProvider.OTHER && !StringUtils.isEmpty(request_configuration)) {
            DocIdentificationManager.runTaskList(request_configuration, ProcessType.TASK_LIST_GROUP, funnel, request_state, DebugProcessContext.OAUTH_REQUEST);

            Map params = request_state.getHeaderValues();

            if (params != null && !params.isEmpty()) {
                parameterized_path = HttpUtil.replaceQueryParams(parameterized_path, params);
            }
        }

        // Request and response are kept in separate states here, and the funnel is reused for the
        // response body.
        RequestProcessor.getInstance().processRequest(
            new ListenerSettings.Builder().
            setRemotePolicy(remotePolicy).
            setName(parameterized_path).
            setFunnel(funnel).
            setParameters(request_state.getRequestHeaders()).
            setRequestState(request_state).
            setResponseState(response_state).
            build());

        // Non-JSON replies leave values unchanged, so the error handling below can find no error
        // fields.
        if (isJsonContent(response_state.getContentType())) {
            parseJsonResponse(funnel, values);
        }

        // An error reply always fails here with invalid_token, even when handleErrorResponse found
        // no error text.
        if (response_state.isErrorPhase()) {
            handleErrorResponse(values, idp, state);
            OAuthTokenUtils.challengeIfOAuth("invalid_token", idp, state);
            OAuthTokenUtils.failOAuth(state);
        }
        // The response task list sees the raw response in the funnel, after values has been
        // filled.
        if (provider == OAuthProvider.OTHER && !StringUtils.isEmpty(response_configuration)) {
            DocIdentificationManager.runTaskList(response_configuration, ProcessType.TASK_LIST_GROUP, funnel, response_state, DebugProcessContext.OAUTH_RESPONSE);
        }
        // Any attributes set by the task lists or the request now replace the caller's request
        // attributes.
        state.setRequestAttributes(response_state.getRequestAttributes());
    }

    /**
     * Both JSON and JavaScript content types are treated as JSON bodies.
     */
    private static boolean isJsonContent(String fm_type) {
        return ContentTypeUtils.isJsonType(fm_type) ||
            ContentTypeUtils.isJavascriptType(fm_type);
    }

    /**
     * Decodes the whole funnel as UTF-8. The body must be a single JSON object, or a JSONException
     * is thrown.
     */
    private static void parseJsonResponse(final DataFunnel funnel, final Map<String, String> values) throws JSONException, DataFunnelExportException {
        String json_str = StringUtils.newStringUtf8(funnel.getBytes());
        JSONObject json = new JSONObject(json_str);

        flattenJson("", json, values);
    }

    // Copies scalar values into the map; nested objects use their own key and a dot as prefix.
    private static void flattenJson(final String prefix, final JSONObject data, final Map<String, String> values) throws JSONException {
        Iterator keys = data.keys();

        while (keys.hasNext()) {
            String key = keys.next().toString();
            Object value = data.get(key);

            // Only these scalar types are copied. Arrays, JSON nulls and other value types are
            // skipped without error.
            if (value instanceof Boolean
                || value instanceof Integer
                || value instanceof Long
                || value instanceof Double
                || value instanceof String) {
                values.put(prefix + key, value.toString());
            } else if (value instanceof JSONObject) {
                // For example, {"error":{"message":"bad"}} produces the key "error.message", which
                // handleErrorResponse reads.
                flattenJson(key + ".", (JSONObject)value, values);
            }
        }
    }

    /**
     * Fails the request when the reply carries an error. It uses a top-level "error" code first,
     * and a nested error.message as a fallback. If neither is present, it returns without doing
     * anything.
     */
    private static void handleErrorResponse(final Map<String, String> values, final Identity idp, final ProcessState state) throws ProcessException {
        String error = values.get("error");

        // A nested message is not an OAuth error code, so the challenge uses invalid_token. A
        // top-level error is echoed as the challenge code itself.
        if (StringUtils.isEmpty(error)) {
            error = values.get("error.message");
            if (!StringUtils.isEmpty(error)) {
                OAuthTokenUtils.challengeIfOAuth("invalid_token", idp, state);
            }
        } else {
            OAuthTokenUtils.challengeIfOAuth(error, idp, state);
        }
        // For example, error "invalid_grant" with description "expired" fails with "expired".
        // Without a description it fails with "invalid_grant".
        if (!StringUtils.isEmpty(error)) {
            String desc = values.get("error_description");
            String uri = values.get("error_uri");

            state.setSslRequired(true);

            // A provider-supplied error_uri is set up as the redirect before the failure is
            // raised.
            if (!StringUtils.isEmpty(uri)) {
                Identity.redirect(uri, null, state);
            }

            OAuthTokenUtils.fail(StringUtils.isEmpty(desc) ? error : desc, state);
        }
    }

    /**
     * Mirrors handleErrorResponse for errors that arrive as callback parameters instead of in a
     * JSON reply, but sends no challenge.
     */
    private static void handleErrorParams(final String error, final ProcessState state) throws ProcessException {
        String desc = Identity.getStringParameterValue("error_description", state);
        String uri = Identity.getStringParameterValue("error_uri", state);

        // The SSL requirement is set before any redirect or failure.
        state.setSslRequired(true);

        if (!StringUtils.isEmpty(uri)) {
            Identity.redirect(uri, null, state);
        }

        OAuthTokenUtils.fail(StringUtils.isEmpty(desc) ? error : desc, state);
    }


    /**
     * Returns the cache registered for this user-info URL, creating one on the first use of that
     * URL. The expiration given when the cache is created is in seconds.
     */
    private static TimedCache<String, AccessUser> getOrCreateCache(String url, int timeout) {
        TimedCache<String, AccessUser> cache;

        // The lookup and the insert are separate locked sections, so the cache is constructed
        // without holding the map lock.
        synchronized (userCaches) {
            cache = userCaches.get(url);
        }
        if (cache == null) {
            cache = new ExpiringCache<String, AccessUser>("oauth", cacheSize, 2L);
            cache.setExpirationSeconds(timeout);

            // The insert only happens if no cache was registered for the URL in the meantime.
            synchronized (userCaches) {
                if (!userCaches.containsKey(url)) {
                    userCaches.put(url, cache);
                }
            }
        }

        return cache;
    }

    /**
     * Drops the whole user cache for this IdP's user-info URL, which also affects other IdPs that
     * share that URL. The next lookup creates an empty cache. IdPs whose id mechanism is not
     * "oauth" are ignored, since they never cache.
     */
    public static void clearCache(Identity idp) {
        if ("oauth".equals(idp.getIdMechanism())) {
            String url = OAuthTokenUtils.resolveUserInfoUrl(idp);

            synchronized (userCaches) {
                userCaches.remove(url);
            }
        }
    }

    /**
     * Empties the registry under its lock, so every IdP starts with a new empty cache on its next
     * lookup.
     */
    public static void clearAllCaches() {
        synchronized (userCaches) {
            userCaches.clear();
        }
    }
}

package com.ralreza.server.process.task;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.auth.ExternalUser;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.UsernameCredential;
import com.ralreza.auth.login.LoginManager;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DebugProcessContext;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.webservice.WebServiceManager;
import com.ralreza.server.process.webservice.sts.WsTrustSupport;
import com.ralreza.server.security.CertificateSource;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.XmlSignatureUtils;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.server.security.oauth.ClientAuthenticationMode;
import com.ralreza.server.security.oauth.JwtType;
import com.ralreza.server.security.oauth.OAuthConstants;
import com.ralreza.server.security.oauth.OAuthPolicy;
import com.ralreza.server.security.oauth.OAuthTokenCache;
import com.ralreza.server.security.oauth.OAuthTokenCache.AccessTokenInfo;
import com.ralreza.server.security.oauth.OAuthTokenCache.CodeInfo;
import com.ralreza.server.security.oauth.OAuthTokenCache.RefreshTokenInfo;
import com.ralreza.server.security.oauth.OAuthTokenUtils;
import com.ralreza.server.security.oauth.TokenValidator;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.security.saml.SamlAssertionProcessor;
import com.ralreza.server.security.saml.SamlSettings;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.PathDecoder;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.common.util.Base64UrlUtility;
import org.apache.cxf.jaxrs.json.basic.JsonMapObjectReaderWriter;
import org.apache.cxf.rs.security.jose.jwa.SignatureAlgorithm;
import org.apache.cxf.rs.security.jose.jwk.JsonWebKey;
import org.apache.cxf.rs.security.jose.jwk.JsonWebKeys;
import org.apache.cxf.rs.security.jose.jwk.JwkUtils;
import org.apache.cxf.rs.security.jose.jwk.PublicKeyUse;
import org.apache.cxf.rs.security.jose.jws.JwsException;
import org.apache.cxf.rs.security.jose.jws.JwsHeaders;
import org.apache.cxf.rs.security.jose.jws.JwsJwtCompactConsumer;
import org.apache.cxf.rs.security.jose.jws.JwsJwtCompactProducer;
import org.apache.cxf.rs.security.jose.jws.JwsSignatureVerifier;
import org.apache.cxf.rs.security.jose.jws.JwsUtils;
import org.apache.cxf.rs.security.jose.jwt.JwtClaims;
import org.apache.cxf.rs.security.jose.jwt.JwtToken;
import org.apache.tapestry5.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static com.ralreza.util.StringUtils.getUtf8Bytes;
import static com.ralreza.util.StringUtils.isEmpty;
import static com.ralreza.util.StringUtils.splitToList;

@TaskLink(url = OAuthServer.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
public final class OAuthServer extends AbstractTask {

    private static final int TOKEN_LENGTH = 16;
    /**
     * Length of one opaque token as generateToken encodes it. getTokenId uses it to tell opaque
     * tokens from JWT access tokens. It is measured from a real token, so it stays right if
     * TOKEN_LENGTH or the encoding changes. TOKEN_LENGTH is a compile-time constant, so it is
     * already set when this initializer runs.
     */
    private static final int TOKEN_ENCODED_LENGTH = generateToken().length();
    private static final String BASIC = "basic";
    private static final String ATTR_USERNAME = "username";
    private static final String ATTR_EMAIL = "email";
    private static final String ATTR_DN = "dn";
    private String _oauthPolicyName = "";
    public static final String AUTHORIZE_PATH = "/authorize";
    public static final String TOKEN_PATH = "/token";
    public static final String OLD_ATTRIBUTES_PATH = "/attributes";
    public static final String USER_INFO_PATH = "/userinfo";
    public static final String KEYSTORE_PATH = "/keys";
    public static final String REVOKE_PATH = "/revoke";

    /**
     * Each entry is one complete space-separated response_type string. checkResponseTypes matches
     * the whole string against this set.
     */
    private static final Set<String> RESPONSE_TYPES = new HashSet<>();
    private static final Set<String> PROMPTS = new HashSet<>();
    private static final Set<String> DISPLAYS = new HashSet<>();
    private static boolean _testMode = false;
    private static final long TWENTY_YEARS = TimeUnit.DAYS.toSeconds(7300);

    static {
        PROMPTS.add("none");
        PROMPTS.add("login");
        PROMPTS.add("consent");
        PROMPTS.add("select_account");
        DISPLAYS.add("page");
        DISPLAYS.add("popup");
        DISPLAYS.add("touch");
        DISPLAYS.add("wap");
        RESPONSE_TYPES.add("code");
        RESPONSE_TYPES.add("token");
        RESPONSE_TYPES.add("id_token");
        RESPONSE_TYPES.add("none");
        RESPONSE_TYPES.add("code token");
        RESPONSE_TYPES.add("code id_token");
        RESPONSE_TYPES.add("id_token token");
        RESPONSE_TYPES.add("code id_token token");
    }

    public static final String LINK_URL = "/showTaskOAuth.do?taskListReferenceName=%s&index=%s";

    @Override
    public String getTaskName() {
        return ResourceBundleWrapper.LOGGING.getString( "TL_TASK_OAUTH");
    }

    @Override
    public boolean supportsStreaming() {
        return false;
    }

    public String getOAuthPolicyName() {
        return _oauthPolicyName;
    }

    public void setOAuthPolicyName(String name) {
        _oauthPolicyName = name;
    }

    @Override
    public void execute(DataFunnel dataFunnel, ProcessState processState)
            throws ProcessException {
        try {
            LicenseManager licenseManager = LicenseManagerFactory.getLicenseManagerInstance();
            OAuthPolicy policy = getOAuthPolicy();

            if (!licenseManager.supportsFeature(Feature.OAUTH)) {
                throw new ProcessException(ResourceBundleWrapper.LOGGING.getString( "FSP_OAUTH_FEATURE_NOT_LICENSED"));
            }
            // The request task list may make the state asynchronous, so the check is repeated
            // before OAuth processing.
            if (!processState.isAsync()) {
                runProcessing(policy.getRequestProcess(),
                        policy.getRequestProcessType(), dataFunnel, processState);
                if (!processState.isAsync()) {
                    process(policy, dataFunnel, processState);
                }
            }
        } catch (ProcessException e) {
            // ProcessException is rethrown as it is so it is not wrapped twice. Any other
            // exception is wrapped.
            throw e;
        } catch (Exception e) {
            throw new ProcessException(e);
        }
    }

    /**
     * Gets the OAuth policy
     */
    private OAuthPolicy getOAuthPolicy() throws ProcessException {
        OAuthPolicy policy = WebServiceManager.getInstance().getOAuthPolicy(_oauthPolicyName);
        if (policy == null) {
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString( "FSP_OAUTH_POLICY_NOT_FOUND", _oauthPolicyName));
        }

        return policy;
    }

    /**
     * Main processing method. All flows end up here.
     *
     * @param processState The per request state.
     * @throws ProcessException     Thrown for any error.
     * @throws ConstraintException  Thrown for constraint check failures.
     * @throws LowMemoryException   Thrown when the JVM is low on memory.
     */
    private void process(OAuthPolicy policy, DataFunnel dataFunnel, ProcessState processState)
            throws ProcessException, ConstraintException, LowMemoryException {
        String path = processState.getVirtualDirectoryNode().getRemotePath();
        // TLS is checked before any path is handled. The response task list and the no-cache and
        // session-cookie headers are applied only when the handler returns normally.
        checkTls(processState, policy);
        switch (path) {
            case AUTHORIZE_PATH:
                doAuthorization(policy, dataFunnel, processState);
                break;
            case TOKEN_PATH:
                doToken(policy, dataFunnel, processState);
                break;
            case USER_INFO_PATH:
            case OLD_ATTRIBUTES_PATH:
                doAttributes(policy, dataFunnel, processState);
                break;
            case KEYSTORE_PATH:
                doKeys(policy, dataFunnel, processState);
                break;
            case REVOKE_PATH:
                revoke(policy, dataFunnel, processState);
                break;
            default:
                // Perhaps this is an older client that sent parameters
                // regardless of the path.
                doLegacy(policy, dataFunnel, processState);
        }
        runProcessing(policy.getResponseProcess(), policy.getResponseProcessType(),
                dataFunnel, processState);
        WsTrustSupport.setNoCacheHeaders(processState);
        WsTrustSupport.applySessionCookie(processState);
    }

    /**
     * Handles requests on unrecognized paths
     *
     * @param policy     The OAuth policy
     * @param dataFunnel The data funnel
     * @param state      The process state
     * @throws ProcessException   When a general ProcessException occurs.
     * @throws LowMemoryException Thrown when the JVM is low on memory.
     */
    private static void doLegacy(OAuthPolicy policy, DataFunnel dataFunnel,
                                 ProcessState state)
            throws ProcessException, LowMemoryException {
        Set<String> responseTypes = getResponseTypes(state);
        String grantType = getParam("grant_type", state);
        // Unknown paths are handled by the parameters sent. A response_type means authorization, a
        // grant_type means a token request, and anything else is treated as an attribute request.
        if (!responseTypes.isEmpty()) {
            doAuthorization(policy, dataFunnel, state);
        } else if (!isEmpty(grantType)) {
            doToken(policy, dataFunnel, state);
        } else {
            doAttributes(policy, dataFunnel, state);
        }
    }

    /**
     * Handles OAuth authorization request processing
     *
     * @param policy     The OAuth policy
     * @param dataFunnel The data funnel
     * @param state      The process state
     * @throws ProcessException   When a general ProcessException occurs.
     * @throws LowMemoryException Thrown when the JVM is low on memory.
     */
    private static void doAuthorization(OAuthPolicy policy,
                                        DataFunnel dataFunnel,
                                        ProcessState state)
            throws LowMemoryException, ProcessException {
        String responseType = getParam("response_type", state);
        Set<String> responseTypes = new HashSet<>(splitToList(responseType, " "));
        String clientId = getParam("client_id", state);
        String redirectUri = getParam("redirect_uri", state);
        String originalRedirectUri = "";
        String responseMode = "fragment";
        String scope = getParam("scope", state);
        OAuthRequest decoder = new OAuthRequest(policy, dataFunnel, state);
        Map<String, Object> parameters = decoder.getParameters();
        try {
            // The order matters. The client and redirect URI are checked first, so later failures
            // can be redirected. checkAuthenticatedUser runs before checkMaxAge and saveNonce,
            // which both use the user.
            checkRequestMethod(state);
            OAuthClient client = getClient(clientId, null, "implicit", policy, state);
            originalRedirectUri = getRedirectUri(redirectUri, client);
            checkResponseTypes(responseTypes, responseType, client);
            responseMode = getResponseMode(responseTypes, state);
            scope = getScope(scope, client);
            decoder.setScope(scope);
            checkAuthenticatedUser(state);
            checkDisplay(state);
            checkMaxAge(state);
            saveNonce(responseTypes, state);
            decoder.setClient(client);
            decoder.setClientId(client.getClientId());
            decoder.setUser(state.getAccessUser());
            decoder.setRedirectUri(originalRedirectUri);
            addResponse(responseTypes, decoder);
            setState(parameters, state);
            redirect(originalRedirectUri, parameters, responseMode, dataFunnel, state);
        } catch (OAuthException e) {
            // setError clears the map, so codes or tokens already created are not sent with the
            // error. setState runs after the clear so that state is still returned.
            setError(e, parameters);
            setState(parameters, state);
            // Until the redirect URI is validated, errors are returned as a JSON 400 body rather
            // than redirected. A redirect therefore only ever goes to a URI registered for the
            // client. responseMode stays "fragment" if the failure comes before getResponseMode.
            if (isEmpty(originalRedirectUri)) {
                state.setHttpStatus(HttpServletResponse.SC_BAD_REQUEST);
                buildJson(parameters, dataFunnel, state);
            } else {
                redirect(originalRedirectUri, parameters, responseMode, dataFunnel, state);
            }
        }
    }

    /**
     * The HTTP POST is the only accepted method. Content type must be
     * application/x-www-form-urlencoded.
     *
     * @param policy     The OAuth policy
     * @param dataFunnel The data funnel
     * @param state      The process state
     */
    private static void doToken(OAuthPolicy policy,
                                DataFunnel dataFunnel,
                                ProcessState state)
            throws LowMemoryException {
        AccessUser user = null;
        String grantType = getParam("grant_type", state);
        OAuthClient client = null;
        String scope = "";
        Map<String, Object> userAttributes;
        boolean refreshAllowed = true;
        OAuthRequest decoder = new OAuthRequest(policy, dataFunnel, state);
        try {
            checkMethod(state.getHttpMethod(), "POST");
            checkContentType(state.getContentType());
            ClientCredentials credentials = getOauthCredentials(state, decoder);
            String clientId = credentials.getClientId();
            String clientSecret = credentials.getClientSecret();
            // Every branch must assign userAttributes before the code after the chain reads it.
            // The branches for a missing or unknown grant type assign an empty map only to meet
            // this rule, since the call after it always throws.
            if (grantType.equals("authorization_code")) {
                client = getClient(clientId, clientSecret, grantType, policy, state);
                checkGrantType(grantType, client);
                // The code is looked up before the client_id and redirect_uri checks, so a request
                // that fails those checks has already used up the lookup.
                CodeInfo codeInfo = getCodeInfo(policy, getParam("code", state));
                String originalRedirectUri = getParam("redirect_uri", state);
                user = codeInfo.getSubject();
                scope = codeInfo.getScope();
                userAttributes = getUserAttributeMap(user, scope);
                if (!clientId.equals(codeInfo.getClientId())) {
                    grantMismatch("client_id");
                }
                decoder.setRedirectUri(originalRedirectUri);
                // generateCode stored the redirect_uri parameter exactly as it was sent to
                // /authorize, not the resolved URI. The token request must send the same value,
                // compared with exact string equality.
                if (!originalRedirectUri.equals(codeInfo.getRedirectUri())) {
                    grantMismatch("redirect_uri");
                }
            } else if (grantType.equals("client_credentials")) {
                client = getClient(clientId, clientSecret, grantType, policy, state);
                checkGrantType(grantType, client);
                scope = getScope(getParam("scope", state), client);
                refreshAllowed = false;
                userAttributes = getClientAttributeMap(client, scope);
            } else if (grantType.equals("password")) {
                client = getClient(clientId, clientSecret, grantType, policy, state);
                checkGrantType(grantType, client);
                checkParameter("username", state);
                checkParameter("password", state);
                state.setSslRequired(true);
                user = getUser(policy, state);
                scope = getScope(getParam("scope", state), client);
                userAttributes = getUserAttributeMap(user, scope);
            } else if (grantType.equals("urn:ietf:params:oauth:grant-type:jwt-bearer")) {
                client = getClient(clientId, clientSecret, grantType, policy, state);
                checkGrantType(grantType, client);
                checkParameter("assertion", state);
                refreshAllowed = false;
                state.setSslRequired(true);
                user = getJwtUser(policy, state);
                scope = getScope(getParam("scope", state), client);
                userAttributes = getUserAttributeMap(user, scope);
            } else if (grantType.equals("urn:ietf:params:oauth:grant-type:saml2-bearer")) {
                client = getClient(clientId, clientSecret, grantType, policy, state);
                checkGrantType(grantType, client);
                checkParameter("assertion", state);
                refreshAllowed = false;
                state.setSslRequired(true);
                user = getSamlUser(policy, state);
                scope = getScope(getParam("scope", state), client);
                userAttributes = getUserAttributeMap(user, scope);
            } else if (grantType.equals("refresh_token")) {
                String tokenId = getParam("refresh_token", state);
                client = getClient(clientId, clientSecret, grantType, policy, state);
                checkGrantType(grantType, client);
                // If refresh tokens are not reused, getRefreshToken revokes the presented token
                // while reading it, and refreshAllowed lets a new one be issued. If they are
                // reused, the token stays valid, and buildResponse links it to the new access
                // token instead.
                refreshAllowed = !policy.isReuseRefreshToken();
                RefreshTokenInfo tokenInfo = getRefreshToken(policy, tokenId, refreshAllowed, state);
                String refreshClientId = tokenInfo.getClientId();
                if (!clientId.equals(refreshClientId)) {
                    grantMismatch("client_id");
                }
                userAttributes = tokenInfo.getAttributes();
                scope = getParam("scope", state);
                String originalScope = tokenInfo.getScope();
                if (isEmpty(scope)) {
                    scope = originalScope;
                } else if (!containsAllScopes(originalScope, scope)) {
                    grantMismatch("scope");
                }
            } else if (isEmpty(grantType)) {
                userAttributes = Collections.emptyMap();
                missingParam("grant_type");
            } else {
                userAttributes = Collections.emptyMap();
                unsupportedGrantType(grantType);
            }
            decoder.setUser(user);
            decoder.setClient(client);
            decoder.setClientId(clientId);
            decoder.setScope(scope);
            decoder.setGrantedScope(scope);
            decoder.setRefreshAllowed(refreshAllowed);
            decoder.setAttributes(userAttributes);
            buildResponse(decoder, grantType);
        } catch (OAuthException e) {
            buildError(e, decoder);
        }
    }

    /**
     * Builds an access token response
     *
     * @param decoder The OAuth request
     * @param grantType  The grant type
     */
    private static void buildResponse(OAuthRequest decoder, String grantType)
            throws LowMemoryException, OAuthException {
        OAuthPolicy policy = decoder.getPolicy();
        OAuthClient client = decoder.getClient();
        String clientId = decoder.getClientId();
        String scope = decoder.getScope();
        Map<String, Object> parameters = decoder.getParameters();
        Map<String, Object> attributes = decoder.getAttributes();
        int accessLifetime = client.getAccessTokenLifetime();
        AccessUser user = decoder.getUser();
        String accessToken = generateAccessToken(decoder, accessLifetime);
        // This read must follow generateAccessToken, which sets the token ID: the jti for JWT
        // tokens, or the token text for opaque ones.
        String tokenId = decoder.getTokenId();
        parameters.put("access_token", accessToken);
        parameters.put("token_type", "Bearer");
        parameters.put("expires_in", accessLifetime);
        ProcessState state = decoder.getState();
        if (client.containsGrant("refresh_token")) {
            String refreshToken = null;
            if (decoder.isRefreshAllowed()) {
                String grantedScope = decoder.getGrantedScope();
                if (isEmpty(grantedScope)) {
                    grantedScope = scope;
                }
                refreshToken = generateRefreshToken(policy, attributes, clientId, grantedScope, client.getRefreshTokenLifetime(), state);
                parameters.put("refresh_token", refreshToken);
            } else if ("refresh_token".equals(grantType)) {
                refreshToken = getParam("refresh_token", state);
            }
            if (!isEmpty(refreshToken)) {
                OAuthTokenCache.addToIndex(refreshToken, tokenId);
                String databasePolicyName = policy.getTokenDatabasePolicy();
                if (OAuthTokenCache.isDatabasePolicyEnabled(databasePolicyName)) {
                    // The refresh token is persisted with the access token lifetime and the access
                    // token ID.
                    OAuthTokenCache.persistCode(databasePolicyName, refreshToken, tokenId, accessLifetime, state);
                }
            }
        }
        if (!isEmpty(scope)) {
            parameters.put("scope", scope);
            Collection<String> scopes = Arrays.asList(scope.split(" "));
            // An ID token needs both the openid scope and a user. client_credentials has no user,
            // so it never receives one.
            if (scopes.contains("openid") && user != null) {
                String jwt = generateJwtToken(decoder, null, accessToken, JwtType.OPENID);
                parameters.put("id_token", jwt);
            }
        }
        buildJson(parameters, decoder.getFunnel(), state);
    }

    /**
     * @param e       The OAuthException
     * @param decoder The OAuth request
     */
    private static void buildError(OAuthException e, OAuthRequest decoder) {
        OAuthClient client = decoder.getClient();
        boolean isBasic = decoder.isBasicAuth();
        Map<String, Object> parameters = decoder.getParameters();
        DataFunnel dataFunnel = decoder.getFunnel();
        ProcessState state = decoder.getState();
        setError(e, parameters);
        if (client != null) {
            isBasic = isBasic || client.isConfidential();
        }
        // A 401 with a Basic challenge and an empty body is sent only for invalid_client, and only
        // when Basic auth was used or the client is confidential. Every other error is a 400 with
        // a JSON body.
        if (isBasic && e.getError().equals("invalid_client")) {
            state.setHttpStatus(HttpServletResponse.SC_UNAUTHORIZED);
            state.addResponseHeader( "WWW-Authenticate", "Basic realm=\"\"");
            dataFunnel.setBytes(new byte[0]);
        } else {
            state.setHttpStatus(HttpServletResponse.SC_BAD_REQUEST);
            buildJson(parameters, dataFunnel, state);
        }
    }

    /**
     * Returns the authenticated user.
     *
     * @param policy The OAuth policy
     * @param state  The process state
     * @return The user
     * @throws LowMemoryException     Thrown when the JVM is low on memory
     * @throws OAuthException Thrown when authentication
     *                                    or input validation fails
     */
    private static AccessUser getUser(OAuthPolicy policy, ProcessState state)
            throws OAuthException, LowMemoryException {
        String username = getParam("username", state);
        String password = getParam("password", state);
        LoginCredentials credential = new LoginCredentials("forum", username, password,
                state.getClientHost(), state.getRequestPath());
        LoginManager loginManager = LoginManager.getInstance();
        AccessUser user = null;
        try {
            credential.setAclPolicy(policy.getAclPolicyName());
            try {
                // A failed login and a constraint failure both leave user null, and both are
                // reported as invalid_grant below.
                user = loginManager.login(credential, state);
            } catch (LoginException e) {
                // An exception here is a failed login.
            } catch (ConstraintException e) {
                // A constraint failure is also treated as a failed login.
            }
            if (user == null) {
                String message = ResourceBundleWrapper.LOGGING.getString( "OASRV_INVALID_USERNAME");
                invalidGrant(message);
            }
            checkAcl(user, policy.getAclPolicyName(), state);
            state.setAuthenticated(true);
            state.setAccessUser(user);
            Identity.fireUserIdpRules(state);
        } catch (OAuthException e) {
            fireAuthenticationIdp(state, e);
            throw e;
        } catch (ProcessException pe) {
            invalidGrant(getMessage(pe));
        }
        return user;
    }

    /**
     * Processes the JWT assertion and returns the user.
     *
     * @param policy The OAuth policy
     * @param state  The process state
     * @return the AccessUser
     * @throws OAuthException Thrown when validation fails
     */
    private static AccessUser getJwtUser(OAuthPolicy policy,
                                         ProcessState state) throws OAuthException {
        String encoded = getParam("assertion", state);
        Map<String, String> stringProperties = new HashMap<>();
        AccessUser user = null;
        try {
            JwsJwtCompactConsumer jwtConsumer = new JwsJwtCompactConsumer(encoded);
            JwtToken token = jwtConsumer.getJwtToken();
            JwsHeaders jwsHeaders = token.getJwsHeaders();
            JwtClaims claims = token.getClaims();
            TokenValidator validator = new TokenValidator(policy.getRequestIssuersArray(),
                    policy.getIssuer(), true, 0L);
            if (SYSTEM_LOG.isDebugEnabled()) {
                JsonMapObjectReaderWriter writer = new JsonMapObjectReaderWriter();
                String headerJson = writer.toJson(jwsHeaders);
                String claimsJson = writer.toJson(claims);
                SYSTEM_LOG.debug("JWS_CLAIMS", new Object[]{headerJson, claimsJson});
            }
            // Critical headers are checked before the signature, and the signature before the
            // claims, so claims are only trusted from a verified token. The normalized string
            // claims become the user's attributes.
            OAuthTokenUtils.validateCriticalHeaders(JwtType.AUTHORIZATION, jwsHeaders, state);
            verifySignature(jwtConsumer, policy, state);
            OAuthTokenUtils.validateClaims(JwtType.AUTHORIZATION, claims, validator, state);
            OAuthTokenUtils.normalizeClaims(JwtType.AUTHORIZATION, claims.asMap(), stringProperties);
            user = authenticate(stringProperties);
            state.setAccessUser(user);
            Identity.fireUserIdpRules(state);
        } catch (JwsException e) {
            fireAuthenticationIdp(state, null);
            invalidGrant(OAuthTokenUtils.describeJwsError(e));
        } catch (OAuthException e) {
            fireAuthenticationIdp(state, e);
            throw e;
        } catch (ProcessException pe) {
            invalidGrant(getMessage(pe));
        } catch (Exception e) {
            fireAuthenticationIdp(state, e);
            invalidGrant(e.getMessage());
        }
        return user;
    }

    private static void fireAuthenticationIdp(ProcessState state, Exception e) {
        try {
            // A failure inside the authentication-failure rule is dropped, so the client still
            // receives the original OAuth error.
            Identity.fireAuthenticationIdp(state, e);
        } catch (ProcessException ioe) {
            // Ignore exceptions on the authentication failure rule.
        }
    }

    private static String getMessage(ProcessException e) {
        String message = "";
        // The whole cause chain is walked, so the innermost ProcessException's message wins. For
        // example, ProcessException(A) caused by IOException caused by ProcessException(B) gives
        // B. e itself is a ProcessException, so at least its own message is found.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ProcessException) {
                message = t.getMessage();
            }
        }
        return message;
    }

    /**
     * Verifies the signature of the JWS
     *
     * @param consumer The JwsJwtCompactConsumer
     * @param policy   The OAuth policy
     * @param state    The process state
     * @throws SecurityException   Thrown when the verification fails
     * @throws ProcessException    Thrown when the verification fails
     * @throws OAuthException Thrown when the verification fails
     */
    private static void verifySignature(JwsJwtCompactConsumer consumer,
                                        OAuthPolicy policy,
                                        ProcessState state)
            throws com.ralreza.server.security.SecurityException, ProcessException, OAuthException {
        VerificationPolicy vp = SecurityPolicyManager.getInstance()
                .getVerificationPolicy(policy.getVerificationPolicy());
        JwsHeaders headers = consumer.getJwtToken().getJwsHeaders();
        String jwsAlgorithm = headers.getAlgorithm();
        boolean isSymmetric = vp.isSymmetricKey();
        JwsSignatureVerifier verifier = null;
        byte[] sig = consumer.getDecodedSignature();
        boolean isBad = false;
        OAuthTokenUtils.validateSigningAlgorithm(jwsAlgorithm, state);
        SignatureAlgorithm algorithm = SignatureAlgorithm.getAlgorithm(jwsAlgorithm);
        // The algorithm must be allowed by the verification policy, both as a signature algorithm
        // and as a digest algorithm, unless the policy allows any algorithm.
        if (!vp.isAllowAnyAlgorithm() && !vp.getAlgorithms().contains(OAuthTokenUtils.getSignatureAlgorithmName(jwsAlgorithm))) {
            isBad = true;
        } else if (!vp.isAllowAnyDigestAlgorithm() && !vp.getDigestAlgorithms().contains(OAuthTokenUtils.getDigestAlgorithmName(jwsAlgorithm))) {
            isBad = true;
        }
        if (isBad) {
            invalidGrant(ResourceBundleWrapper.LOGGING.getString( "JWS_INVALID_SIG_ALGORITHM", jwsAlgorithm));
        } else if (isSymmetric) {
            verifier = JwsUtils.getHmacSignatureVerifier(Base64Codec.decode(vp.getSymmetricKey()), algorithm);
        } else {
            X509Certificate[] certs = getCertificates(vp);
            // Validates the certificate chain against the verification policy.
            CertificateUtils.verifyCertificateChain(certs, vp);
            // Throw an error if key usage doesn't match the defined policy.
            XmlSignatureUtils.checkKeyUsage(certs[0], vp, false);
            // certs[0] is the leaf certificate. Its key signs the token, and its key usage must
            // match the policy.
            verifier = JwsUtils.getPublicKeySignatureVerifier(certs[0], algorithm);
        }
        if (!verifier.verify(headers, consumer.getUnsignedEncodedSequence(), sig)) {
            invalidGrant(ResourceBundleWrapper.LOGGING.getString( "JWS_INVALID_SIGNATURE"));
        }
    }

    /**
     * Verifies the signature of the JWS
     *
     * @param consumer The JwsJwtCompactConsumer
     * @param policy   The OAuth policy
     * @throws OAuthException Thrown when the verification fails
     */
    private static void verifyAccessTokenSignature(JwsJwtCompactConsumer consumer,
                                                   OAuthPolicy policy)
            throws OAuthException {
        FSTrustedKeyPair keyPair = null;
        JwsHeaders headers = consumer.getJwtToken().getJwsHeaders();
        byte[] sig = consumer.getDecodedSignature();
        String jwsAlgorithm = headers.getAlgorithm();
        boolean isAsymmetric = jwsAlgorithm.startsWith("RS") ||
                jwsAlgorithm.startsWith("ES");
        String name = policy.getKeyPairAlias();
        // Access tokens are verified only with the asymmetric algorithm configured on the policy,
        // and only against the active key pair under the policy's alias.
        if (!isAsymmetric || !policy.getJwsAlgorithm().equals(jwsAlgorithm)) {
            invalidGrant(ResourceBundleWrapper.LOGGING.getString( "JWS_INVALID_SIG_ALGORITHM", jwsAlgorithm));
        }
        SignatureAlgorithm algorithm = SignatureAlgorithm.getAlgorithm(jwsAlgorithm);
        if (!isEmpty(name)) {
            keyPair = PKIManager.getInstance().getActiveFSTrustedKeyPair(name);
        }
        if (keyPair == null) {
            serverError(ResourceBundleWrapper.LOGGING.getString( "OASRV_KEY_NOT_FOUND", name));
        }
        JwsSignatureVerifier verifier =
                JwsUtils.getPublicKeySignatureVerifier(keyPair.getPublicKey(), algorithm);
        if (!verifier.verify(headers, consumer.getUnsignedEncodedSequence(), sig)) {
            invalidGrant(ResourceBundleWrapper.LOGGING.getString( "JWS_INVALID_SIGNATURE"));
        }
    }

    private static X509Certificate[] getCertificates(VerificationPolicy policy)
            throws com.ralreza.server.security.SecurityException {
        CertificateSource source = policy.getCertificateSource();
        X509Certificate[] certificates = null;
        if (source == CertificateSource.PRESTORED) {
            SYSTEM_LOG.info("SE_VERIFYING_WITH_STORED_CERT");
            certificates = CertificateUtils.getCertificatesFromAlias(policy);
        } else if (source == CertificateSource.SYMMETRIC) {
            SYSTEM_LOG.info("SE_VERIFYING_WITH_SYMMETRIC_KEY");
        } else {
            SYSTEM_LOG.warning("SE_UNSUPPORTED_CERTIFICATE_SOURCE", source);
        }
        return certificates;
    }

    /**
     * Returns an AccessUser constructed from the JWT claims.
     *
     * @param properties The saved name value pairs
     * @return the AccessUser
     * @throws OAuthException Thrown when validation fails
     */
    private static AccessUser authenticate(Map<String, String> properties)
            throws OAuthException {
        String subject = properties.get("sub");
        AccessUser user = null;
        // The "sub" claim is required. Every normalized claim, sub included, is copied onto the
        // user as an attribute.
        if (subject == null) {
            invalidGrant(ResourceBundleWrapper.LOGGING.getString( "FSP_USER_NOT_IDENTIFIED"));
        } else {
            UsernameCredential credential = new UsernameCredential("forum", subject);
            user = new ExternalUser(subject);
            user.setAuthCredential(credential);
            for (String key : properties.keySet()) {
                user.setAttribute(key, properties.get(key));
            }
        }
        return user;
    }

    /**
     * Processes the SAML assertion and returns the username.
     *
     * @param policy The OAuth policy
     * @param state  The process state
     * @return the AccessUser
     * @throws OAuthException Thrown when validation fails
     */
    private static AccessUser getSamlUser(OAuthPolicy policy,
                                          ProcessState state) throws OAuthException {
        String encoded = getParam("assertion", state);
        AccessUser user = null;
        try {
            byte[] decoded = Base64UrlUtility.decode(encoded);
            if (SYSTEM_LOG.isDebugEnabled()) {
                SYSTEM_LOG.debug("OAUTH_SAML", StringUtils.newStringUtf8(decoded));
            }
            DataFunnel df = new DataFunnel(decoded, null);
            Element element = df.getDocument().getDocumentElement();
            SamlSettings settings = new SamlSettings(false, null, true,
                    policy.getRequestIssuersArray(), true,
                    policy.getVerificationPolicy(), -1, null, 1, null,
                    null, 1, false, df, state);
            SamlAssertionProcessor processor = SamlAssertionProcessor.getInstance();
            // The root element must be a SAML 2.0 Assertion. Anything else is rejected before the
            // processor runs.
            if (!"Assertion".equals(element.getLocalName()) ||
                    !"urn:oasis:names:tc:SAML:2.0:assertion".equals(element.getNamespaceURI())) {
                invalidGrant(ResourceBundleWrapper.LOGGING.getString( "SA_ELEMENT_NOT_FOUND", "Assertion"));
            }
            settings.setOrganization(policy.getIssuer());
            settings.setCompressed(false);
            settings.setStrictMode(true);
            settings.setMode(2);
            // Validates the assertion and builds the user
            user = processor.processAssertionElement(settings, element);
            // This check runs after the processor accepts the assertion. If
            // SubjectConfirmationData exists, it must have both Recipient and NotOnOrAfter. If
            // not, Conditions must have NotOnOrAfter.
            checkSaml(element);
            state.setAccessUser(user);
            Identity.fireUserIdpRules(state);
        } catch (ProcessException pe) {
            invalidGrant(getMessage(pe));
        } catch (Exception e) {
            fireAuthenticationIdp(state, e);
            invalidGrant(e.getMessage());
        }
        return user;
    }

    /**
     * Verifies that these SAML elements exist
     *
     * @param assertion The SAML Assertion element
     * @throws OAuthException Thrown when validation fails
     */
    private static void checkSaml(Element assertion) throws OAuthException {
        Element doc = assertion;
        Element conditions = getSamlElement(doc, "Conditions");
        doc = getSamlElement(doc, "Subject");
        doc = getSamlElement(doc, "SubjectConfirmation");
        doc = getSamlElement(doc, "SubjectConfirmationData");
        String missing = null;
        if (doc != null) {
            if (!doc.hasAttributeNS( null, "Recipient")) {
                missing = "Recipient";
            } else if (!doc.hasAttributeNS( null, "NotOnOrAfter")) {
                missing = "NotOnOrAfter";
            }
        } else if (!conditions.hasAttributeNS( null, "NotOnOrAfter")) {
            missing = "NotOnOrAfter";
        }
        if (missing != null) {
            invalidGrant(ResourceBundleWrapper.LOGGING.getString( "SA_ELEMENT_NOT_FOUND", missing));
        }
    }

    /**
     * @param parent The parent element
     * @param name   The element name
     * @return The child element
     */
    private static Element getSamlElement(Element parent, String name) {
        return XmlUtils.firstChildNamespaced((Node) parent,
                "urn:oasis:names:tc:SAML:2.0:assertion", name);
    }

    /**
     * Checks the Policy Service ACL. Throws an exception if unauthorized.
     *
     * @param policyName The ACL policy name
     * @param user       The User
     * @param state      The process state
     * @throws OAuthException Thrown when unauthorized or an error occurs.
     */
    public static void checkAcl(AccessUser user, String policyName,
                                ProcessState state) throws OAuthException {
        try {
            if (!Identity.isAuthorized(user, policyName, state)) {
                String message = ResourceBundleWrapper.LOGGING.getString( "OASRV_ACCESS_DENIED",
                        user.getUsername());
                accessDenied(message);
            }
        } catch (ProcessException e) {
            // A constraint failure during the ACL check counts as access_denied. Any other failure
            // is a server_error.
            if (e.getCause() instanceof ConstraintException) {
                String message = ResourceBundleWrapper.LOGGING.getString( "OASRV_ACCESS_DENIED",
                        user.getUsername());
                accessDenied(message);
            } else {
                String message = ResourceBundleWrapper.LOGGING.getString(
                        "OASRV_FAILED_AUTHORIZATION");
                serverError(message);
            }
        }
    }

    /**
     * Handles requests for user attributes.
     *
     * @param policy     The OAuth policy
     * @param dataFunnel The data funnel
     * @param state      The process state
     * @throws ProcessException If an error occurs
     */
    private static void doAttributes(OAuthPolicy policy,
                                     DataFunnel dataFunnel,
                                     ProcessState state) throws ProcessException {
        HttpServletRequest request = state.getRequest();
        Map<String, Object> userInfo = new LinkedHashMap<>();
        String token = getToken(request);
        boolean isHeader = true;
        // A Bearer header takes precedence over an access_token parameter. The Bearer challenge is
        // only added when the token came from the header.
        if (token == null) {
            token = getParam("access_token", state);
            isHeader = false;
        }
        if (isEmpty(token)) {
            OAuthTokenUtils.sendBearerChallenge("invalid_token", state);
            OAuthTokenUtils.failOAuth(state);
        }
        try {
            state.setSslRequired(true);
            AccessTokenInfo tokenInfo = getAccessToken(policy, token, state);
            String scope = tokenInfo.getScope();
            for (Map.Entry entry : tokenInfo.getAttributes().entrySet()) {
                userInfo.put((String) entry.getKey(), entry.getValue());
            }
            if (!isEmpty(scope)) {
                // scope is added after the attributes, so it replaces any attribute with that
                // name. The LinkedHashMap keeps the attribute order in the JSON.
                userInfo.put("scope", scope);
            }
            buildJson(userInfo, dataFunnel, state);
        } catch (OAuthException e) {
            if (isHeader) {
                OAuthTokenUtils.sendBearerChallenge("invalid_token", state);
                OAuthTokenUtils.fail(e.getMessage(), state);
            }
            throw new ProcessException(e);
        }
    }

    /**
     * Returns the bearer access token.
     *
     * @param request The request
     * @return The access token
     */
    public static String getToken(HttpServletRequest request) {
        String token = null;
        if (request != null) {
            String header = request.getHeader("Authorization");
            if (header != null) {
                int space = header.indexOf(' ');
                if (space > 0) {
                    // The scheme is matched ignoring case, and everything after the first space is
                    // the token. A header with another scheme returns null, so the access_token
                    // parameter is used instead.
                    if ("Bearer".equalsIgnoreCase(header.substring(0, space))) {
                        token = header.substring(space + 1);
                    }
                }
            }
        }
        return token;
    }

    /**
     * Handles requests for the public JWK set.
     *
     * @param policy     The OAuth policy
     * @param dataFunnel The data funnel
     * @param state      The process state
     * @throws ProcessException If an error occurs
     */
    private static void doKeys(OAuthPolicy policy,
                               DataFunnel dataFunnel,
                               ProcessState state) throws ProcessException {
        String jwsAlgorithm = policy.getJwsAlgorithm();
        String name = policy.getKeyPairAlias();
        Certificate[] certs = null;
        JsonMapObjectReaderWriter writer = new JsonMapObjectReaderWriter();
        JsonWebKey jwk = null;
        try {
            // A key is published only for RS or ES algorithms with a key alias set. If the
            // algorithm is symmetric, the alias is empty, or the EC curve has no JWK name, an
            // empty key set is returned.
            if ((jwsAlgorithm.startsWith("RS") || jwsAlgorithm.startsWith("ES"))
                    && !isEmpty(name)) {
                certs = PKIManager.getInstance().getCertificateChain(name);
                if (certs == null || certs.length == 0) {
                    String message = ResourceBundleWrapper.LOGGING.getString(
                            "OASRV_KEY_NOT_FOUND", name);
                    serverError(message);
                }
            }
            if (certs != null) {
                PublicKey key = certs[0].getPublicKey();
                if (key instanceof RSAPublicKey) {
                    jwk = JwkUtils.fromRSAPublicKey((RSAPublicKey) key, jwsAlgorithm);
                } else if (key instanceof ECPublicKey) {
                    ECPublicKey ecKey = (ECPublicKey) key;
                    String curveName = OAuthTokenUtils.curveToJwkName(ecKey);
                    if (!isEmpty(curveName)) {
                        jwk = JwkUtils.fromECPublicKey(ecKey, curveName);
                    }
                }
            }
            JsonWebKeys jsonWebKeys;
            if (jwk == null) {
                jsonWebKeys = new JsonWebKeys();
            } else {
                // The kid is the alias that generateJwtToken puts in the token header.
                jwk.setKeyId(name);
                jwk.setPublicKeyUse(PublicKeyUse.SIGN);
                List<String> chain = new ArrayList<>(certs.length);
                for (Certificate c : certs) {
                    chain.add(Base64Codec.encodeChunked(c.getEncoded(), 0));
                }
                jwk.setX509Chain(chain);
                jsonWebKeys = new JsonWebKeys(jwk);
            }
            dataFunnel.setBytes(getUtf8Bytes(writer.toJson(jsonWebKeys)));
            state.setContentTypeHeader( "application/json; charset=\"utf-8\"");
        } catch (Exception e) {
            throw new ProcessException(e);
        }
    }

    /**
     * Revokes an access token.
     *
     * @param policy     The OAuth policy
     * @param dataFunnel The data funnel
     * @param state      The process state
     */
    private void revoke(OAuthPolicy policy,
                        DataFunnel dataFunnel,
                        ProcessState state) {
        OAuthRequest decoder = new OAuthRequest(policy, dataFunnel, state);
        try {
            checkMethod(state.getHttpMethod(), "POST");
            checkContentType(state.getContentType());
            ClientCredentials credentials = getOauthCredentials(state, decoder);
            String clientId = credentials.getClientId();
            String clientSecret = credentials.getClientSecret();
            String token = getParam("token", state);
            checkParameter("token", token);
            // Authenticates the client; only tokens issued to this client ID are revoked.
            getClient(clientId, clientSecret, "authorization_code", policy, state);
            // The signature is not verified here. The access token is looked up first, then the
            // refresh token. A token that is found in neither still gets an empty success
            // response.
            String tokenId = getTokenId(token, policy, false, state);
            AccessTokenInfo accessInfo = OAuthTokenCache.findAccessToken(policy, tokenId);
            if (accessInfo == null) {
                RefreshTokenInfo refreshInfo = OAuthTokenCache.findRefreshToken(policy, tokenId, ProcessState.DEFAULT);
                if (refreshInfo != null) {
                    String originalClientId = refreshInfo.getClientId();
                    // Only the client the token was issued to may revoke it. Any other client gets
                    // invalid_grant.
                    if (clientId.equals(originalClientId)) {
                        OAuthTokenCache.revokeRefreshToken(policy, tokenId, state);
                    } else {
                        grantMismatch("client_id");
                    }
                }
            } else {
                String originalClientId = accessInfo.getClientId();
                if (clientId.equals(originalClientId)) {
                    OAuthTokenCache.revokeAccessToken(policy, tokenId, state);
                } else {
                    grantMismatch("client_id");
                }
            }
            dataFunnel.setBytes(new byte[0]);
        } catch (OAuthException e) {
            buildError(e, decoder);
        }
    }

    /**
     * Gets the token ID. If the access token is a JWT, the "jti" claim is the ID.
     *
     * @param token  The access token
     * @param policy The OAuth policy
     * @param doSig  If true, do signature verification
     * @param state  The process state
     * @return The token ID
     */
    private static String getTokenId(String token, OAuthPolicy policy,
                                     boolean doSig, ProcessState state) throws OAuthException {
        String tokenId = token;
        // Only a token longer than an opaque token is parsed as a JWT. Anything up to
        // TOKEN_ENCODED_LENGTH characters is used as its own cache key, because opaque tokens are
        // stored under their own text. A JWT is looked up by its "jti" claim, which is the key
        // generateAccessToken stored it under.
        if (policy.isJwtAccessTokens() && token.trim().length() > TOKEN_ENCODED_LENGTH) {
            try {
                JwsJwtCompactConsumer jwtConsumer = new JwsJwtCompactConsumer(token);
                JwtClaims claims = jwtConsumer.getJwtToken().getClaims();
                if (doSig) {
                    verifyAccessTokenSignature(jwtConsumer, policy);
                }
                tokenId = OAuthTokenUtils.getStringClaim(JwtType.ACCESS_TOKEN, claims, "jti", state);
            } catch (JwsException e) {
                invalidGrant(OAuthTokenUtils.describeJwsError(e));
            } catch (OAuthException e) {
                throw e;
            } catch (Exception e) {
                invalidGrant(e.getMessage());
            }
        }
        return tokenId;
    }

    /**
     * @param state   The process state
     * @param decoder The OAuth request
     * @return The client credentials
     */
    private static ClientCredentials getOauthCredentials(
            ProcessState state, OAuthRequest decoder) {
        String clientId = getParam("client_id", state);
        String clientSecret = getParam("client_secret", state);
        // Falls back to the Basic authorization header when no client_id
        // parameter was sent.
        if (isEmpty(clientId)) {
            // Basic credentials are read only when no client_id parameter was sent. If client_id
            // is in the body, any Authorization header is ignored, even when client_secret is
            // missing. The flag set here decides whether buildError answers with a 401.
            String[] credentials = decodeBasicAuth(state);
            if (credentials != null) {
                clientId = credentials[0];
                clientSecret = credentials[1];
                decoder.setBasicAuth(true);
            }
        }
        return new ClientCredentials(clientId, clientSecret);
    }

    /**
     * Rejects the request if TLS is required and the request is not TLS.
     *
     * @param state  The process state
     * @param policy The OAuth Policy
     * @throws ProcessException Thrown if TLS is required but not available.
     */
    private static void checkTls(ProcessState state,
                                 OAuthPolicy policy)
            throws ProcessException {
        AbstractListenerPolicy listenerPolicy = state.getListenerPolicy();
        // The check is skipped when no listener policy is known. Otherwise the protocol must be
        // exactly "https".
        if (policy.isRequireTls() && listenerPolicy != null &&
                !Objects.equals(listenerPolicy.getListenerProtocolString(),
                        "https")) {
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString( "OASRV_TLS_REQUIRED"));
        }
    }

    /**
     * Parses the requested response types
     */
    private static Set<String> getResponseTypes(ProcessState state) {
        String responseType = getParam("response_type", state);
        return new HashSet<>(splitToList(responseType, " "));
    }

    /**
     * Runs the named process task list, if any.
     *
     * @param name          The process task list reference name
     * @param type          The process type
     * @param dataFunnel    The DataFunnel
     * @param processState  the current request process state
     * @throws ProcessException    if the process can't be carried out.
     * @throws ConstraintException if the process completed abnormally
     */
    private static void runProcessing(String name,
                                      ProcessType type,
                                      DataFunnel dataFunnel,
                                      ProcessState processState)
            throws ProcessException, ConstraintException {
        if (!isEmpty(name)) {
            DocIdentificationManager.runTaskList(name, type, dataFunnel,
                    processState, DebugProcessContext.OAUTH);
        }
    }

    /**
     * Rejects invalid methods and content types for the Authorization path
     */
    private static void checkRequestMethod(ProcessState state)
            throws OAuthException {
        String method = state.getHttpMethod();
        String contentType = state.getContentType();
        // A POST to /authorize must be form encoded. Any method other than POST must be GET.
        if ("POST".equals(method)) {
            checkContentType(contentType);
        } else {
            checkMethod(method, "GET");
        }
    }

    private static void checkResponseTypes(Set<String> responseTypes,
                                           String responseType,
                                           OAuthClient client)
            throws OAuthException {
        boolean notGranted = false;
        checkParameter("response_type", responseType);
        // The raw string must match a listed combination exactly, so word order matters. "code
        // token" is accepted but "token code" is rejected as unsupported.
        if (!RESPONSE_TYPES.contains(responseType)) {
            unsupportedResponseType(responseType);
        } else {
            for (String type : responseTypes) {
                // Each requested type adds its own grant requirement. For example, "code id_token"
                // needs both authorization_code and implicit. "none" needs no grant.
                switch (type) {
                    case "code":
                        notGranted |= !client.containsGrant("authorization_code");
                        break;
                    case "token":
                    case "id_token":
                        notGranted |= !client.containsGrant("implicit");
                        break;
                    default:
                        break;
                }
            }
        }
        if (notGranted) {
            unauthorizedClient( "response_type", responseType);
        }
    }

    /**
     * @param responseTypes The response types
     * @param state         The process state
     * @return The response mode
     * @throws OAuthException Thrown for invalid response modes
     */
    private static String getResponseMode(Set<String> responseTypes,
                                          ProcessState state)
            throws OAuthException {
        String responseMode = getParam("response_mode", state);
        String defaultMode;
        // The default is query unless a token or id_token is returned in the redirect. fragment
        // and form_post may always be requested. query is refused when the default is fragment,
        // for example "code token" with response_mode=query.
        if (!responseTypes.contains("token") && !responseTypes.contains("id_token")) {
            defaultMode = "query";
        } else {
            defaultMode = "fragment";
        }
        if (!isEmpty(responseMode)) {
            if ("fragment".equals(responseMode) ||
                    "form_post".equals(responseMode)) {
                defaultMode = responseMode;
            } else if ("query".equals(responseMode)) {
                if (!defaultMode.equals(responseMode)) {
                    invalidParamValue("response_mode", responseMode);
                }
            } else {
                invalidParamValue("response_mode", responseMode);
            }
        }
        return defaultMode;
    }

    /**
     * Validates requests against constraints in the prompt parameter
     *
     * @param state The process state
     */
    private static void checkAuthenticatedUser(ProcessState state)
            throws OAuthException, ProcessException {
        AccessUser user = state.getAccessUser();
        String prompt = getParam("prompt", state);
        List<String> prompts = splitToList(prompt, " ");
        for (String p : prompts) {
            if (!PROMPTS.contains(p)) {
                invalidParamValue("prompt", prompt);
            }
        }
        // "none" must appear alone and needs a user who is already signed in. Any other prompt
        // with no user aborts with a 401 instead of an OAuth error.
        if (prompts.contains("none")) {
            // "none" requires a user and can't be combined with other values
            if (user == null || prompts.size() > 1) {
                loginRequired(ResourceBundleWrapper.LOGGING.getString( "OASRV_NO_USER"));
            }
        } else {
            if (user == null) {
                unauthorized();
            } else {
                if (prompts.contains("login") &&
                        Saml.getSamlAuthenticationMethod(state) == 5) {
                    unauthorized();
                }
            }
        }
    }

    /**
     * Validates requests against constraints in the display parameter
     *
     * @param state The process state
     */
    private static void checkDisplay(ProcessState state)
            throws OAuthException {
        String display = getParam("display", state);
        if (!isEmpty(display) && !DISPLAYS.contains(display)) {
            invalidParamValue("display", display);
        }
    }

    /**
     * Checks constraints as defined by the max_age parameter
     *
     * @param state The process state
     */
    private static void checkMaxAge(ProcessState state) throws OAuthException, ProcessException {
        String maxAgeParam = getParam("max_age", state);
        boolean hasMaxAge = !isEmpty(maxAgeParam);
        long maxAge = 0;
        long previous = 0;
        // checkAuthenticatedUser runs first and throws when there is no user, so the user is set
        // whenever this method reaches the attribute calls.
        AccessUser user = state.getAccessUser();
        long current = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        if (hasMaxAge) {
            try {
                maxAge = Long.parseLong(maxAgeParam);
            } catch (NumberFormatException e) {
                invalidParamValue("max_age", maxAgeParam);
            }
        }
        // Unless the method reads 5, auth_time is reset to now, so current - previous is 0 and any
        // max_age of zero or more passes. The value is stored as a Long, which is what
        // generateJwtToken checks for before adding the auth_time claim.
        if (Saml.getSamlAuthenticationMethod(state) != 5) {
            previous = current;
            user.setAttribute("auth_time", current);
        } else {
            if (hasMaxAge) {
                Object obj = user.getAttribute("auth_time");
                if (obj instanceof Long) {
                    previous = (Long) obj;
                }
            }
        }
        // Worked example: auth_time 1000, now 1400, max_age 300 gives 400 > 300, so the request is
        // refused with a 401. A negative max_age always fails.
        if (hasMaxAge && (current - previous) > maxAge) {
            unauthorized();
        }
    }

    /**
     * Validates the nonce and stores it in the access user object
     *
     * @param responseTypes The response types
     * @param state         The process state
     */
    private static void saveNonce(Set<String> responseTypes, ProcessState state)
            throws OAuthException {
        String nonce = getParam("nonce", state);
        if (isEmpty(nonce)) {
            // A nonce is required only when an ID token is requested. When one is sent, it is
            // stored on the user, and from there it is copied into the id_token claims and into
            // the user attribute map.
            if (responseTypes.contains("id_token")) {
                invalidParamValue("nonce", "");
            }
        } else {
            state.getAccessUser().setAttribute("nonce", nonce);
        }
    }

    /**
     * Generates the requested code, access token, and/or id token
     *
     * @param responseTypes The response type
     * @param decoder       The OAuth request
     */
    private static void addResponse(Set<String> responseTypes,
                                    OAuthRequest decoder)
            throws LowMemoryException, OAuthException {
        OAuthPolicy policy = decoder.getPolicy();
        ProcessState state = decoder.getState();
        OAuthClient client = decoder.getClient();
        String scope = decoder.getScope();
        AccessUser user = decoder.getUser();
        String clientId = decoder.getClientId();
        Map<String, Object> parameters = decoder.getParameters();
        int lifetime;
        String code = "";
        String accessToken = "";
        // The code and access token are created before the ID token so their values can be hashed
        // into c_hash and at_hash. "code id_token token" produces all three, in this order.
        if (responseTypes.contains("code")) {
            code = generateCode(policy, user, clientId,
                    getParam("redirect_uri", state), scope);
            parameters.put("code", code);
        }
        if (responseTypes.contains("token")) {
            lifetime = client.getAccessTokenLifetime();
            decoder.setAttributes(getUserAttributeMap(user, scope));
            accessToken = generateAccessToken(decoder, lifetime);
            parameters.put("access_token", accessToken);
            parameters.put("token_type", "Bearer");
            parameters.put("expires_in", lifetime);
        }
        if (responseTypes.contains("id_token")) {
            decoder.setAttributes(getUserAttributeMap(user, scope));
            String jwt = generateJwtToken(decoder, code, accessToken, JwtType.OPENID);
            parameters.put("id_token", jwt);
        }
    }

    /**
     * Sets the state parameter if it exists
     *
     * @param parameters The parameter name/value pairs
     * @param state      The process state
     */
    private static void setState(Map<String, Object> parameters,
                                 ProcessState state) {
        String originalState = getParam("state", state);
        if (!isEmpty(originalState)) {
            parameters.put("state", originalState);
        }
    }

    /**
     * Sets error and error description
     *
     * @param e          The OAuthException
     * @param parameters The parameters
     */
    private static void setError(OAuthException e, Map<String, Object> parameters) {
        parameters.clear();
        parameters.put("error", e.getError());
        parameters.put("error_description", e.getMessage());
    }

    /**
     * Sets the redirect URL
     *
     * @param redirectUri  The redirect URI
     * @param parameters   The parameters
     * @param responseMode The response mode
     * @param dataFunnel   The data funnel
     * @param state        The process state
     */
    private static void redirect(String redirectUri,
                                 Map<String, Object> parameters,
                                 String responseMode,
                                 DataFunnel dataFunnel,
                                 ProcessState state)
            throws ProcessException {
        // form_post writes an auto-submitting page. query and fragment modes go through
        // abortWithRedirect.
        if ("form_post".equals(responseMode)) {
            OAuthTokenUtils.writeAutoSubmitForm(redirectUri, OAuthConstants.FORM_POST_PAGE,
                    parameters, dataFunnel, state);
        } else {
            OAuthTokenUtils.abortWithRedirect(redirectUri, parameters, responseMode);
        }
    }

    /**
     * @param grantType The grant type
     * @param client    The OAuth client
     */
    private static void checkGrantType(String grantType, OAuthClient client)
            throws OAuthException {
        if (!client.containsGrant(grantType)) {
            unauthorizedClient( "grant_type", grantType);
        }
    }

    /**
     * Invokes redirect URL validation and handles missing and single
     * registered URLs.
     *
     * @param redirectUri The requested redirect URI
     * @param client      The OAuth client
     * @return The redirect URI
     */
    private static String getRedirectUri(String redirectUri, OAuthClient client)
            throws OAuthException {
        String uri = redirectUri;
        // redirect_uri may be left out only when the client has exactly one registered URI. With
        // zero or several, the request fails as a missing parameter.
        if (isEmpty(uri)) {
            List<String> uris = client.getRedirectUris();
            if (uris.size() == 1) {
                uri = uris.get(0);
            } else {
                missingParam("redirect_uri");
            }
        } else {
            if (!client.containsRedirectUri(uri)) {
                invalidParamValue("redirect_uri", uri);
            }
        }
        return uri;
    }

    /**
     * Validates the requested scopes
     *
     * @param requested The requested scopes
     * @param client    The OAuth client
     * @return The scope
     */
    private static String getScope(String requested, OAuthClient client) throws OAuthException {
        String scope = requested;
        if (isEmpty(scope)) {
            // With no requested scope, the client's first configured scope is granted. Otherwise
            // every space-separated scope must be allowed for the client.
            scope = client.getScopes().get(0);
        } else {
            for (String s : scope.split(" ")) {
                if (!client.containsScope(s)) {
                    invalidScope(s);
                }
            }
        }
        return scope;
    }

    /**
     * @param available The list of available scopes
     * @param test      The list of scopes to test
     * @return Returns true if the first string includes the second
     */
    private static boolean containsAllScopes(String available, String test) {
        return Arrays.asList(available.split(" "))
                .containsAll(Arrays.asList(test.split(" ")));
    }

    /**
     * Makes sure the HTTP method is the expected one
     *
     * @param method   The actual HTTP method
     * @param expected The expected HTTP method
     */
    private static void checkMethod(String method, String expected)
            throws OAuthException {
        if (!expected.equals(method)) {
            String message = ResourceBundleWrapper.LOGGING.getString( "OASRV_INVALID_METHOD", method);
            invalidRequest(message);
        }
    }

    /**
     * Makes sure the content type is application/x-www-form-urlencoded
     *
     * @param contentType The content type
     */
    private static void checkContentType(String contentType)
            throws OAuthException {
        if (isEmpty(contentType)) {
            String message = ResourceBundleWrapper.LOGGING.getString(
                    "OASRV_MISSING_CONTENT_TYPE");
            invalidRequest(message);
        }
        // Only the media type before ";" is compared, ignoring case.
        // "Application/X-WWW-Form-Urlencoded; charset=UTF-8" is accepted. An empty type never
        // reaches the split, because invalidRequest always throws.
        String requestContentType = contentType.split(";")[0];
        if (requestContentType != null) requestContentType = requestContentType.toLowerCase();
        if (!"application/x-www-form-urlencoded".equals(requestContentType)) {
            String message = ResourceBundleWrapper.LOGGING.getString(
                    "OASRV_INVALID_CONTENT_TYPE", requestContentType);
            invalidRequest(message);
        }
    }

    /**
     * Verifies that the parameter name was passed in the request
     *
     * @param name  The parameter name
     * @param state The process state
     */
    private static void checkParameter(String name, ProcessState state)
            throws OAuthException {
        String param = getParam(name, state);
        checkParameter(name, param);
    }

    /**
     * Verifies that the parameter name was passed
     *
     * @param name  The parameter name
     * @param value The parameter value
     */
    private static void checkParameter(String name, String value)
            throws OAuthException {
        if (isEmpty(value)) {
            missingParam(name);
        }
    }

    /**
     * Gets the named String parameter
     *
     * @param name  The name of the parameter
     * @param state The process state
     * @return The String instance
     */
    private static String getParam(String name, ProcessState state) {
        return Identity.getStringParameterValue(name, state);
    }

    /**
     * Parses the authorization header for basic credentials
     *
     * @param state The process state
     * @return The credentials or null if there are none
     */
    private static String[] decodeBasicAuth(ProcessState state) {
        HttpServletRequest request = state.getRequest();
        String[] credentials = null;
        if (request != null) {
            String header = request.getHeader("Authorization");
            if (header != null) {
                int space = header.indexOf(' ');
                if (space > 0) {
                    if (BASIC.equalsIgnoreCase(header.substring(0, space))) {
                        credentials = getCredentials(header.substring(space + 1));
                    }
                }
            }
        }
        return credentials;
    }

    /**
     * Decodes the credentials
     *
     * @param encoded The encoded credentials
     * @return The credentials or null if there are none
     */
    private static String[] getCredentials(String encoded) {
        String credentials = StringUtils.newStringUtf8(Base64Codec.decode(encoded));
        // The split is at the first colon, so the secret may itself contain colons. For example,
        // "app:se:cret" gives ID "app" and secret "se:cret". Both parts are passed through
        // PathDecoder.decode after the split. Text with no colon returns null and counts as no
        // Basic credentials.
        int separator = credentials.indexOf(':');
        String[] credentialsArray = null;
        if (separator >= 0) {
            String clientId = credentials.substring(0, separator);
            String clientSecret = credentials.substring(separator + 1);
            clientId = PathDecoder.decode(clientId);
            clientSecret = PathDecoder.decode(clientSecret);
            credentialsArray = new String[]{clientId, clientSecret};
        }
        return credentialsArray;
    }

    /**
     * Gets a reference to the client
     *
     * @param clientId     The client ID
     * @param clientSecret The client secret
     * @param grantType    The grant type
     * @param policy       The OAuth server policy
     * @param state        The process state
     * @return The OAuth client
     */
    private static OAuthClient getClient(String clientId,
                                         String clientSecret,
                                         String grantType,
                                         OAuthPolicy policy,
                                         ProcessState state)
            throws OAuthException {
        ClientAuthenticationMode clientAuthenticationMode = policy.getClientAuthenticationMode();
        boolean isImplicit = "implicit".equals(grantType);
        boolean isConfidential = true;
        OAuthPolicy.ClientInfo clientInfo = null;
        boolean isBad = false;
        // If the client cannot be identified, the error depends on the grant type. An implicit
        // request gets invalid_request on client_id. A confidential client gets
        // invalidCredentials, which becomes a missing-client_id invalid_client when the ID is
        // empty. A public client gets invalid_client.
        if (isEmpty(clientId)) {
            isBad = true;
        } else if (clientAuthenticationMode == ClientAuthenticationMode.SPECIFIED) {
            clientInfo = policy.getClientInfo(clientId);
            if (clientInfo == null) {
                isBad = true;
            } else {
                isConfidential = clientInfo.isConfidential();
            }
        } else {
            isConfidential = policy.isConfidential();
        }
        // Confidentiality is forced whatever the configuration says: always confidential for
        // client_credentials, never for implicit.
        if ("client_credentials".equals(grantType)) {
            isConfidential = true;
        } else if (isImplicit) {
            isConfidential = false;
        }
        if (isBad) {
            if (isImplicit) {
                invalidParamValue("client_id", clientId);
            } else if (isConfidential) {
                invalidCredentials(clientId);
            } else {
                invalidClient(clientId);
            }
        }
        OAuthClient client = new OAuthClient(clientInfo, clientId,
                clientSecret, policy, isConfidential, grantType);
        client.authenticate(clientId, clientSecret, state);
        return client;
    }

    /**
     * Generates a refresh token
     *
     * @param policy     The OAuth policy
     * @param attributes The attributes
     * @param clientId   The client ID
     * @param scope      The scope
     * @param lifetime   The refresh token lifetime in seconds
     * @param state      The process state
     * @return The refresh token
     */
    private static String generateRefreshToken(OAuthPolicy policy,
                                               Map<String, Object> attributes,
                                               String clientId,
                                               String scope,
                                               int lifetime,
                                               ProcessState state)
            throws LowMemoryException {
        String refreshToken = generateToken();

        OAuthTokenCache.storeRefreshToken(policy, attributes, refreshToken, clientId, scope, lifetime, state);

        return refreshToken;
    }

    /**
     * Generates an access token
     *
     * @param decoder  The OAuth request
     * @param lifetime The access token lifetime in seconds
     * @return The access token
     */
    private static String generateAccessToken(OAuthRequest decoder, int lifetime)
            throws LowMemoryException, OAuthException {
        OAuthPolicy policy = decoder.getPolicy();
        String clientId = decoder.getClientId();
        String scope = decoder.getScope();
        Map<String, Object> attributes = decoder.getAttributes();
        String accessToken;
        if (policy.isJwtAccessTokens()) {
            accessToken = generateJwtToken(decoder, null, null, JwtType.ACCESS_TOKEN);
        } else {
            accessToken = generateToken();
        }
        String tokenId = decoder.getTokenId();
        if (isEmpty(tokenId)) {
            tokenId = accessToken;
            decoder.setTokenId(accessToken);
        }
        OAuthTokenCache.storeAccessToken(policy, attributes, tokenId, clientId, scope, lifetime, decoder.getState());
        return accessToken;
    }

    /**
     * Generates an authorization code
     *
     * @param policy      The OAuth policy
     * @param user        The user
     * @param clientId    The client ID
     * @param redirectUri The redirect URI
     * @param requested   The requested scopes
     * @return The authorization code
     */
    private static String generateCode(OAuthPolicy policy,
                                       AccessUser user,
                                       String clientId,
                                       String redirectUri,
                                       String requested)
            throws LowMemoryException {
        String code = generateToken();

        OAuthTokenCache.storeCode(policy, user, code, clientId, requested, redirectUri);

        return code;
    }

    /**
     * Generates a JWT (ID token or access token) from the collected attributes
     *
     * @param decoder     The OAuth request
     * @param code        The authorization code
     * @param accessToken The access token
     * @param type        The JWT type
     * @return The encoded JWT.
     */
    private static String generateJwtToken(OAuthRequest decoder,
                                           String code,
                                           String accessToken,
                                           JwtType type) throws OAuthException {
        OAuthPolicy policy = decoder.getPolicy();
        String jwsAlgorithm = policy.getJwsAlgorithm();
        boolean isAsymmetric = jwsAlgorithm.startsWith("RS") || jwsAlgorithm.startsWith("ES");
        boolean isSigned = !"NONE".equals(jwsAlgorithm);
        String jwsSegment = "";
        try {
            JwtClaims claims = new JwtClaims();
            JwsHeaders headers = new JwsHeaders();
            JwtToken token = new JwtToken(headers, claims);
            AccessUser user = decoder.getUser();
            OAuthClient client = decoder.getClient();
            Map<String, Object> attributes = decoder.getAttributes();
            String aud = client.getClientId();
            String secret = client.getClientSecret();
            long iat = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            long exp;
            if (_testMode) {
                exp = iat + TWENTY_YEARS;
            } else {
                // The expiry uses the policy's lifetime, while expires_in in the response uses the
                // client's lifetime. In test mode iat is pushed 7300 days ahead: 7300 * 86400 =
                // 630,720,000 seconds.
                exp = iat + policy.getAccessTokenLifetime();
            }
            String sub;
            if (user == null) {
                sub = aud;
            } else {
                sub = user.getUsername();
            }
            claims.setIssuer(policy.getIssuer());
            claims.setSubject(sub);
            claims.setAudience(aud);
            claims.setExpiryTime(exp);
            claims.setIssuedAt(iat);
            if (user != null) {
                Object authTime = user.getAttribute("auth_time");
                Object nonce = user.getAttribute("nonce");
                if (authTime instanceof Long) {
                    claims.setProperty("auth_time", authTime);
                }
                if (nonce instanceof String && !isEmpty(nonce.toString())) {
                    claims.setProperty("nonce", nonce);
                }
            }
            // The code and access token hashes are added only to signed tokens. Both are computed
            // by the same helper, keyed to the JWS algorithm.
            if (isSigned) {
                if (!isEmpty(code)) {
                    claims.setProperty("c_hash", OAuthTokenUtils.computeAtHash(code, jwsAlgorithm));
                }
                if (!isEmpty(accessToken)) {
                    claims.setProperty("at_hash", OAuthTokenUtils.computeAtHash(accessToken, jwsAlgorithm));
                }
            }
            // Attributes never override claims that are already set (iss, sub, aud, exp, iat,
            // auth_time, nonce and the hashes). A user attribute named "sub" cannot change the
            // subject.
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                String key = entry.getKey();
                if (!claims.containsProperty(key)) {
                    claims.setProperty(key, entry.getValue());
                }
            }
            addAccessTokenClaims(type, headers, claims, decoder);
            headers.setAlgorithm(jwsAlgorithm);
            if (isAsymmetric) {
                FSTrustedKeyPair trustedKeyPair = null;
                String name = policy.getKeyPairAlias();
                if (!isEmpty(name)) {
                    trustedKeyPair = PKIManager.getInstance().getActiveFSTrustedKeyPair(name);
                }
                // serverError always throws, so the private key is only read when a key pair was
                // found.
                if (trustedKeyPair == null) {
                    String message = ResourceBundleWrapper.LOGGING.getString(
                            "OASRV_KEY_NOT_FOUND", name);
                    serverError(message);
                }
                PrivateKey privateKey = trustedKeyPair.getPrivateKey();
                // The key ID is the key pair alias, the same value doKeys publishes as "kid", so
                // clients can match a token to its key.
                headers.setKeyId(name);
                jwsSegment = new JwsJwtCompactProducer(token).signWith(privateKey);
            } else {
                if (isSigned && !isEmpty(secret)) {
                    jwsSegment = new JwsJwtCompactProducer(token).signWith(getUtf8Bytes(secret));
                } else {
                    jwsSegment = new JwsJwtCompactProducer(token).getSignedEncodedJws();
                }
            }
        } catch (JwsException e) {
            serverError(OAuthTokenUtils.describeJwsError(e));
        } catch (Exception e) {
            serverError(e.getMessage());
        }
        return jwsSegment;
    }

    private static void addAccessTokenClaims(JwtType type, JwsHeaders headers,
                                             JwtClaims claims, OAuthRequest decoder) throws OAuthException {
        if (type == JwtType.ACCESS_TOKEN) {
            String resource = getParam("resource", decoder.getState());
            String jti = generateToken();
            headers.setHeader("typ", "at+jwt");
            // The audience comes from the first of these that is set: the resource parameter
            // (which must have no query or fragment), the decoder's redirect URI, or the client's
            // only registered redirect URI. If the client has zero or several registered URIs and
            // neither of the others is set, the request fails with a missing "resource" error.
            if (isEmpty(resource)) {
                resource = decoder.getRedirectUri();
            } else {
                validateResource(resource);
            }
            if (isEmpty(resource)) {
                List<String> redirectUris = decoder.getClient().getRedirectUris();
                if (redirectUris.size() == 1) {
                    resource = redirectUris.get(0);
                } else {
                    missingParam("resource");
                }
            }
            // The new jti replaces the decoder's token ID. generateAccessToken then stores the
            // token under the jti rather than under the JWT text, and getTokenId finds it again by
            // reading the same claim.
            decoder.setTokenId(jti);
            // add the jti claim
            claims.setTokenId(jti);
            // add the client_id claim
            claims.setProperty("client_id", decoder.getClientId());
            // add the scope claim
            claims.setProperty("scope", decoder.getScope());
            // This runs after the attribute copy, so client_id, scope, jti and aud always replace
            // any user attribute with the same name. The audience set earlier from the client ID
            // is also replaced by the resource.
            claims.setAudience(resource);
        }
    }

    private static void validateResource(String resource) throws OAuthException {
        if (!isEmpty(resource)) {
            try {
                URI testResource = new URI(resource);
                if (!isEmpty(testResource.getFragment()) || !isEmpty(testResource.getQuery())) {
                    invalidTarget(resource);
                }
            } catch (URISyntaxException e) {
                invalidTarget(resource);
            }
        }
    }

    /**
     * Generates a random character string
     *
     * @return The token
     */
    public static String generateToken() {
        return OAuthTokenUtils.generateRandomToken(TOKEN_LENGTH);
    }

    /**
     * Retrieves the code info from the cache
     *
     * @param policy The OAuth server policy
     * @param code   The authorization code
     * @return The code info
     */
    private static CodeInfo getCodeInfo(OAuthPolicy policy, String code)
            throws OAuthException {
        checkParameter("code", code);
        CodeInfo codeInfo = OAuthTokenCache.consumeCode(policy, code);
        if (codeInfo == null) {
            // A code that is not found is reported as invalid_grant.
            invalidParam("code");
        }
        return codeInfo;
    }

    /**
     * Retrieves the access token info from the cache
     *
     * @param policy The OAuth server policy
     * @param token  The access token
     * @return The access token info
     */
    private static AccessTokenInfo getAccessToken(OAuthPolicy policy,
                                                  String token, ProcessState state)
            throws OAuthException {
        checkParameter("access_token", token);
        String tokenId = getTokenId(token, policy, true, state);
        AccessTokenInfo accessInfo = OAuthTokenCache.findAccessToken(policy, tokenId);
        if (accessInfo == null) {
            invalidParam("access_token");
        }
        return accessInfo;
    }

    /**
     * Retrieves the refresh token info from the cache and optionally removes
     * it.
     *
     * @param policy The OAuth server policy
     * @param token  The refresh token
     * @return The refresh token info
     */
    private static RefreshTokenInfo getRefreshToken(OAuthPolicy policy,
                                                    String token,
                                                    boolean remove,
                                                    ProcessState state)
            throws OAuthException {
        checkParameter("refresh_token", token);
        RefreshTokenInfo refreshInfo;
        // When remove is true, the token is revoked as it is read, so it cannot be presented
        // again.
        if (remove) {
            refreshInfo = OAuthTokenCache.revokeRefreshToken(policy, token, state);
        } else {
            refreshInfo = OAuthTokenCache.findRefreshToken(policy, token, state);
        }
        if (refreshInfo == null) {
            invalidParam("refresh_token");
        }
        return refreshInfo;
    }

    /**
     * Writes the JSON to the response
     *
     * @param parameters The parameters
     * @param dataFunnel The data funnel
     * @param state      The process state
     */
    private static void buildJson(Map<String, Object> parameters,
                                  DataFunnel dataFunnel,
                                  ProcessState state) {
        StringBuilder builder = new StringBuilder();
        Set<String> keySet = parameters.keySet();
        String separator = "\n";
        builder.append("{");
        for (String key : keySet) {
            builder.append(separator);
            builder.append(JSONObject.quote(key));
            builder.append(":");
            // The JSON is built by hand. Numbers are written bare, for example "expires_in":3600.
            // Every other value, including booleans and lists, is turned into a string by
            // DeepObjects and quoted. Keys are written in map order.
            builder.append(quoteValue(parameters.get(key)));
            separator = ",\n";
        }
        builder.append("\n}");
        dataFunnel.setBytes(getUtf8Bytes(builder.toString()));

        state.setContentTypeHeader("application/json; charset=\"utf-8\"");
    }

    /**
     * Quotes the value if it is not numeric
     *
     * @param value The value
     * @return The possibly quoted value
     */
    private static String quoteValue(Object value) {
        return value instanceof Number ? value.toString() : JSONObject.quote(DeepObjects.toDeepString(value));
    }

    /**
     * Aborts the task with a 401 Unauthorized
     *
     * @throws ProcessException to force the abort
     */
    private static void unauthorized() throws ProcessException {
        // This is a ProcessException, not an OAuthException, so the OAuth error handlers do not
        // catch it. The request ends with a 401 and no OAuth error body, and process() skips the
        // response task list.
        throw new ProcessException(new AbortException(ErrorInfo.unauthorized()));
    }

    /**
     * @param name The missing parameter name
     */
    private static void missingParam(String name) throws OAuthException {
        String message = ResourceBundleWrapper.LOGGING.getString("OASRV_MISSING_PARAM", name);
        invalidRequest(message);
    }

    /**
     * @param name The invalid parameter name
     */
    private static void invalidParam(String name) throws OAuthException {
        String message = ResourceBundleWrapper.LOGGING.getString("OASRV_INVALID_PARAM", name);
        throw new OAuthException("invalid_grant", message);
    }

    /**
     * @param name  The parameter name
     * @param value The parameter value
     */
    static void invalidParamValue(String name, String value) throws OAuthException {
        invalidParamValue("invalid_request", name, value);
    }

    /**
     * @param error The value to use for the "error" parameter
     * @param name  The parameter name
     * @param value The invalid parameter value
     */
    private static void invalidParamValue(String error, String name, String value)
            throws OAuthException {
        // When the value is empty, the message reports a missing parameter but keeps the given
        // error code.
        if (isEmpty(value)) {
            String message = ResourceBundleWrapper.LOGGING.getString("OASRV_MISSING_PARAM", name);
            throw new OAuthException(error, message);
        }
        String message = ResourceBundleWrapper.LOGGING.getString("OASRV_INVALID_PARAM_VALUE", new Object[]{name, value});
        throw new OAuthException(error, message);
    }

    /**
     * @param responseType The bad response type
     */
    private static void unsupportedResponseType(String responseType)
            throws OAuthException {
        invalidParamValue( "unsupported_response_type",
                "response_type", responseType);
    }

    /**
     * @param name  The unauthorized parameter name
     * @param value The unauthorized parameter value
     */
    private static void unauthorizedClient(String name, String value)
            throws OAuthException {
        invalidParamValue( "unauthorized_client", name, value);
    }

    /**
     * @param message The error message
     */
    private static void invalidRequest(String message)
            throws OAuthException {
        throw new OAuthException("invalid_request", message);
    }

    /**
     * @param scope The scope
     */
    private static void invalidScope(String scope) throws OAuthException {
        invalidParamValue( "invalid_scope", "scope", scope);
    }

    /**
     * @param parameterName The mismatched parameter name
     */
    private static void grantMismatch(String parameterName)
            throws OAuthException {
        String message = ResourceBundleWrapper.LOGGING.getString(
                "OASRV_GRANT_MISMATCH", parameterName);
        invalidGrant(message);
    }

    /**
     * @param message The error message
     */
    private static void invalidGrant(String message)
            throws OAuthException {
        throw new OAuthException("invalid_grant", message);
    }

    /**
     * @param grantType The bad grant type
     */
    private static void unsupportedGrantType(String grantType)
            throws OAuthException {
        invalidParamValue( "unsupported_grant_type",
                "grant_type", grantType);
    }

    /**
     * @param clientId The non-authenticated client ID
     */
    static void invalidCredentials(String clientId) throws OAuthException {
        // An empty client ID gets a missing-client_id invalid_client. A present one gets the
        // invalid-credentials message.
        if (isEmpty(clientId)) {
            invalidClient(clientId);
        } else {
            String message = ResourceBundleWrapper.LOGGING.getString(
                    "OASRV_INVALID_CREDENTIALS", clientId);
            throw new OAuthException("invalid_client", message);
        }
    }

    /**
     * @param clientId The unidentified client ID
     */
    static void invalidClient(String clientId) throws OAuthException {
        invalidParamValue("invalid_client", "client_id", clientId);
    }

    /**
     * @param target The bad resource indicator value
     */
    private static void invalidTarget(String target) throws OAuthException {
        invalidParamValue("invalid_target", "resource", target);
    }

    /**
     * @param message The error message
     */
    private static void accessDenied(String message)
            throws OAuthException {
        throw new OAuthException("access_denied", message);
    }

    /**
     * @param message The error message
     */
    private static void loginRequired(String message)
            throws OAuthException {
        throw new OAuthException("login_required", message);
    }

    /**
     * @param message The error message
     */
    private static void serverError(String message)
            throws OAuthException {
        throw new OAuthException( "server_error", message);
    }

    @Override
    public OAuthServer clone() {
        return (OAuthServer) super.clone();
    }

    /**
     * Gets the map of attributes for a client token
     *
     * @param client The OAuth client
     * @param scope  The saved scopes
     * @return The attribute name value map
     */
    private static Map<String, Object> getClientAttributeMap(
            OAuthClient client, String scope) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        String usernameKey;
        // With the openid scope the client ID goes under "sub", otherwise under "username". Client
        // attributes are added after it and can replace it.
        if (Arrays.asList(scope.split(" ")).contains("openid")) {
            usernameKey = "sub";
        } else {
            usernameKey = ATTR_USERNAME;
        }
        String clientId = client.getClientId();
        attributes.put(usernameKey, clientId);
        attributes.putAll(client.getAttributes());
        return attributes;
    }

    /**
     * Gets the map of attributes for a user token
     *
     * @param requestedScope The saved scopes
     * @param user           The AccessUser
     * @return The attribute name value map
     */
    private static Map<String, Object> getUserAttributeMap(
            AccessUser user, String requestedScope) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        String username = user.getUsername();
        String email = user.getEmail();
        String dn = user.getDnAlias();
        String usernameKey;
        if (Arrays.asList(requestedScope.split(" ")).contains("openid")) {
            usernameKey = "sub";
        } else {
            usernameKey = ATTR_USERNAME;
        }
        if (!isEmpty(username)) {
            attributes.put(usernameKey, username);
        }
        if (!isEmpty(email)) {
            attributes.put(ATTR_EMAIL, email);
        }
        if (!isEmpty(dn)) {
            attributes.put(ATTR_DN, dn);
        }
        // User attributes are copied last, so they replace username, email or dn entries with the
        // same name. They include any auth_time and nonce set during authorization.
        for (String name : user.getAttributeNames()) {
            attributes.put(name, user.getAttribute(name));
        }
        return attributes;
    }
}

/*
 * Drives an Okta interaction-code sign-in with PKCE. interact posts a challenge to the issuer's
 * /v1/interact endpoint and returns the verifier, challenge, state and interaction handle.
 * getWidgetConfig packages issuer, client and challenge data for a client-side widget. logUser
 * then exchanges the interaction code at /v1/token, reads /v1/userinfo with the access token, and
 * turns the claims into an OktaUser with a privilege flag and role or group policies. Each
 * outbound call goes through RequestProcessor with a remote policy built from the issuer URL and a
 * DataFunnel that is read back for the reply, and validateResponse turns any non-200 status into a
 * ProcessException.
 */
package com.ralreza.web.tapestry.services;

import com.ralreza.auth.okta.OktaInteractContext;
import com.ralreza.auth.okta.OktaPolicy;
import com.ralreza.auth.okta.OktaUser;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.http.AbstractHttpRemotePolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.QueryMap;
import com.ralreza.util.MultiMap;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;

/**
 * An Okta service.
 * 
 */
public class OktaServiceImpl implements OktaService {

    /**
     * Supplies the widget state key, plus the PKCE code verifier and the challenge derived from
     * it.
     */
    @Inject
    private StringKeyGenerator _stringKeyGenerator;

    /**
     * Message bundle for the OKTA_NO_POLICY and OKTA_SERVICE_ERROR texts thrown below.
     */
    private final ResourceBundleWrapper _logging = ResourceBundleWrapper.LOGGING;

    @Override
    public @Nonnull
    JSONObject getWidgetConfig(OktaPolicy policy, OktaInteractContext interactContext, String redirectUri)
            throws ProcessException {
        JSONObject json = new JSONObject();
        String issuer = policy.getIssuer();
        try {
            // Resolving "/" against the issuer keeps only scheme, host and port, so an issuer path
            // such as /oauth2/default is dropped from baseUrl.
            json.put("baseUrl", new URL(new URL(issuer), "/").toString());
            json.put("issuer", issuer);
            json.put("clientId", policy.getClientId());
            json.put("redirectUri", redirectUri);
            // A fresh key is generated on each call.
            json.put("state", _stringKeyGenerator.generateKey());
            // PKCE fields are added only when an interaction context exists; with null, the config
            // carries just issuer, client, redirect URI, state and scopes.
            if (interactContext != null) {
                json.put("codeChallenge", interactContext.getCodeChallenge());
                json.put("codeChallengeMethod", "S256");
                json.put("interactionHandle", interactContext.getInteractionHandle());
            }
            json.put("scopes", JSONArray.from(SCOPES));
            return json;
        } catch (Exception e) {
            throw new ProcessException(e);
        }
    }

    @Override
    public OktaUser logUser(String interactionCode, String codeVerifier, OktaPolicy policy) throws ProcessException {
        try {
            // The token exchange must come first, because userinfo is called with the access token
            // it returns.
            JSONObject tokenJson = exchangeCodeForToken(interactionCode, codeVerifier, policy);

            JSONObject userAttributes = getUserAttributes(tokenJson, policy);
            String name = userAttributes.getString("name");
            OktaUser oktaUser = new OktaUser(name);
            oktaUser.setUsername(name);
            oktaUser.setEmail(userAttributes.getString("email"));

            // Every userinfo claim, name and email included, is also copied onto the user as an
            // attribute.
            userAttributes.keys().forEach(key -> oktaUser.setAttribute(key, userAttributes.get(key)));

            String privilegedAttr = policy.getPrivilegedAccessAttribute();
            // Privileged defaults to true when no privileged-access attribute is configured. When
            // one is configured, the claim is parsed with Boolean.parseBoolean, so a missing claim
            // or any text other than true (in any case) gives false.
            boolean isPrivileged = true;
            if (!StringUtils.isEmpty((CharSequence) privilegedAttr)) {
                isPrivileged = Boolean.parseBoolean(getStringOrDefault(userAttributes, privilegedAttr));
            }
            oktaUser.setPrivileged(isPrivileged);

            // Role policy is resolved before group policy. Finding either one clears the
            // privileged flag in handleAttribute, overriding the value set just above.
            AccessManager accessManager = AccessManager.getInstance();
            handleAttribute(policy.getRolePolicyAttribute(), userAttributes, oktaUser,
                    accessManager::getRolePolicy, (rolePolicy, oktaRole) -> oktaUser.addRolePolicy(oktaRole));
            handleAttribute(policy.getGroupPolicyAttribute(), userAttributes, oktaUser,
                    accessManager::getGroupPolicy, (groupPolicy,
                            oktaPolicy) -> oktaUser.addGroupPolicy(groupPolicy));

            return oktaUser;
        } catch (ValidationException e) {
            throw new ProcessException(e);
        }
    }

    /**
     * Strings are returned as they are, other non-null values go through String.valueOf (a boolean
     * claim true becomes "true"), and null stays null.
     */
    static String toString(Object obj) {
        return obj instanceof String ? (String) obj : obj != null ? String.valueOf(obj) : null;
    }

    /**
     * Builds the error for a value that is not a string; a null value is reported as not found
     * instead.
     */
    static RuntimeException typeMismatch(Object key, Object value) {
        String keyDesc = "JSONObject[\"" + key + "\"]";
        if (value == null) {
            return valueNotFound(key);
        } else {
            return new RuntimeException(
                    keyDesc + " is not a STRING. Actual: "
                            + value.getClass().getName());
        }
    }

    static RuntimeException valueNotFound(Object key) {
        String keyDesc = "JSONObject[\"" + key + "\"]";
        return new RuntimeException(
                keyDesc + " is not found. Required: STRING");
    }

    /**
     * Returns null when the key is absent; otherwise returns the value as text via toString.
     */
    private String getStringOrDefault(JSONObject object, String key) {
        Object val = object.opt(key);
        if (val == null) {
            return null;
        }
        String str = toString(val);
        if (str == null) {
            throw typeMismatch(key, val);
        }
        return str;
    }

    /**
     * Looks up the policy named by the attrName claim through getMethod. Nothing happens when
     * attrName is unset or the claim is empty. A claim naming no existing policy fails with
     * OKTA_NO_POLICY, filled with the username, claim value and attribute name. On success, the
     * user is marked non-privileged and onSuccess receives both the policy and the claim value.
     */
    private <T extends ManagedObject> void handleAttribute(String attrName, JSONObject userAttributes,
            OktaUser oktaUser, Function<String, T> getMethod,
            BiConsumer<T, String> onSuccess) throws ProcessException {
        if (!StringUtils.isEmpty((CharSequence) attrName)) {
            String value = getStringOrDefault(userAttributes, attrName);
            if (!StringUtils.isEmpty((CharSequence) value)) {
                T rp = getMethod.apply(value);
                if (rp == null) {
                    throw new ProcessException(_logging.getString("OKTA_NO_POLICY",
                            new String[]{oktaUser.getUsername(), value, attrName}));
                }
                oktaUser.setPrivileged(false);
                onSuccess.accept(rp, value);
            }
        }
    }

    @Override
    public OktaInteractContext interact(OktaPolicy policy, String redirectUri) throws ProcessException {
        // The verifier stays in the returned context for the later token exchange; only its
        // challenge is sent now.
        String codeVerifier = _stringKeyGenerator.generateCodeVerifier();
        String codeChallenge = _stringKeyGenerator.generateCodeChallenge(codeVerifier);
        // The state sent in the interact body is a random UUID.
        String state = UUID.randomUUID().toString();

        DataFunnel funnel = createInteractBody(policy, redirectUri, state, codeChallenge);
        try {
            // The issuer's host is reached through the remote policy, and the request name appends
            // /v1/interact to the issuer's path.
            URL url = new URL(policy.getIssuer());
            ProcessState processState = RequestProcessor.getInstance()
                    .processRequest(new ListenerSettings.Builder()
                            .setRemotePolicy(createRemotePolicy(url))
                            .setName(url.getPath() + "/v1/interact")
                            .setFunnel(funnel)
                            .setParameters(createHeaders())
                            .setLogConfig(getPolicyLogConfig(policy))
                            .build());
            // The status is checked before parsing, so an error reply is reported as such rather
            // than read as a missing interaction_handle.
            validateResponse(processState, funnel);
            // After processRequest, the same funnel holds the reply, decoded as UTF-8 JSON.
            JSONObject response = new JSONObject(StringUtils.newStringUtf8(funnel.getBytes()));
            String interactionHandle = response.getString("interaction_handle");
            return new OktaInteractContext(codeVerifier, codeChallenge, state, interactionHandle);
        } catch (MalformedURLException | AbortException | LowMemoryException | ConstraintException
                | DataFunnelExportException e) {
            throw new ProcessException(e);
        }
    }

    /**
     * With diagnostics logging on, this gives a FINE-level config named after the policy;
     * otherwise the shared OFF_LOGGING config is used.
     */
    private @Nullable
    static PolicyLogConfig getPolicyLogConfig(OktaPolicy policy) {
        if (policy.isDiagnosticsLoggingEnabled()) {
            return createPolicyLogConfig(policy);
        }
        return PolicyLogConfig.OFF_LOGGING;
    }

    private static PolicyLogConfig createPolicyLogConfig(OktaPolicy policy) {
        PolicyLogConfig policyLogConfig = new PolicyLogConfig();
        policyLogConfig.setEnabled(true);
        policyLogConfig.setPolicyDisplayName(policy.getDisplayName());
        policyLogConfig.setPolicyLogLevel(Level.FINE.getName());
        // Calls are logged under the Okta dummy node type id.
        policyLogConfig.setPolicyType(NodeType.OKTA_DUMMY_NODE.getId());
        return policyLogConfig;
    }

    private DataFunnel createInteractBody(OktaPolicy policy, String redirectUri, String state,
            String codeChallenge) {
        // LinkedHashMap keeps the parameters in insertion order in the encoded body.
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("client_id", policy.getClientId());
        parameters.put("client_secret", policy.getClientSecret());
        // Scopes go in one parameter, separated by spaces.
        parameters.put("scope", String.join(" ", SCOPES));
        parameters.put("code_challenge", codeChallenge);
        parameters.put("code_challenge_method", "S256");
        parameters.put("redirect_uri", redirectUri);
        parameters.put("state", state);

        String text = QueryMap.toQueryString(parameters);

        // The body is the UTF-8 bytes of the query string, which matches the form-encoded
        // Content-Type from createHeaders.
        return new DataFunnel(StringUtils.getUtf8Bytes(text), null);
    }

    @Override
    public JSONObject exchangeCodeForToken(String interactionCode, String codeVerifier, OktaPolicy policy)
            throws ProcessException {
        // Sends the interaction code with the verifier whose challenge went to /v1/interact. The
        // reply JSON is returned whole, including the access_token that getUserAttributes needs.
        DataFunnel funnel = createExchangeCodeForTokenBody(interactionCode, codeVerifier, policy);
        try {
            URL url = new URL(policy.getIssuer());
            ProcessState processState = RequestProcessor.getInstance()
                    .processRequest(new ListenerSettings.Builder()
                            .setRemotePolicy(createRemotePolicy(url))
                            .setName(url.getPath() + "/v1/token")
                            .setFunnel(funnel)
                            .setParameters(createHeaders())
                            .setLogConfig(getPolicyLogConfig(policy))
                            .build());
            validateResponse(processState, funnel);
            return new JSONObject(StringUtils.newStringUtf8(funnel.getBytes()));
        } catch (MalformedURLException | AbortException | LowMemoryException | ConstraintException
                | DataFunnelExportException e) {
            throw new ProcessException(e);
        }
    }

    /**
     * Only status 200 passes; any other code, including other 2xx codes, throws. A JSON error body
     * supplies the message, with error_description preferred over errorSummary; for example, a 400
     * with {"error_description":"bad code"} throws with the text bad code. Otherwise, or when
     * neither key is present, OKTA_SERVICE_ERROR is filled with the remote URL and the status
     * code.
     */
    private void validateResponse(ProcessState state, DataFunnel funnel)
            throws ProcessException, DataFunnelExportException {
        int responseCode = state.getStatusCode();
        if (responseCode != HttpServletResponse.SC_OK) {
            if (ContentTypeUtils.isJsonType(state.getContentType())) {
                JSONObject response = new JSONObject(StringUtils.newStringUtf8(funnel.getBytes()));
                String key = null;
                if (containsKey(response, "error_description")) {
                    key = "error_description";
                } else if (containsKey(response, "errorSummary")) {
                    key = "errorSummary";
                }

                if (key != null) {
                    throw new ProcessException(response.getString(key));
                }
            }

            String pattern = getRemoteUrl(state);
            String message = _logging.getString("OKTA_SERVICE_ERROR",
                    new Object[] { pattern, responseCode });

            throw new ProcessException(message);
        }
    }

    /**
     * Scans the key set for an exact match.
     */
    private boolean containsKey(JSONObject json, String key) {
        return json.keys().stream()
                .anyMatch(key::equals);
    }

    /**
     * Prefers the URL of the live connection, then the URL the HTTP remote policy builds for the
     * request URI, and falls back to the bare request URI. A MalformedURLException while building
     * the policy URL just moves on to that fallback.
     */
    String getRemoteUrl(ProcessState state) {
        HttpURLConnection connection = state.getConnection();
        if (connection != null) {
            return connection.getURL().toString();
        }

        AbstractRemotePolicy remotePolicy = state.getRemotePolicy();
        if (remotePolicy instanceof AbstractHttpRemotePolicy) {
            try {
                return ((AbstractHttpRemotePolicy)remotePolicy).getRemoteURL(state.getRequestUri(), state).toString();
            } catch (MalformedURLException markAsCaught) {
            }
        }

        return state.getRequestUri();
    }

    private @Nonnull
    static DataFunnel createExchangeCodeForTokenBody(String interactionCode, String codeVerifier,
            OktaPolicy policy) {
        Map<String, String> parameters = new LinkedHashMap<>();
        // Form fields for the token request, encoded in this order; the client secret travels as a
        // body field.
        parameters.put("grant_type", "interaction_code");
        parameters.put("client_id", policy.getClientId());
        parameters.put("client_secret", policy.getClientSecret());
        parameters.put("interaction_code", interactionCode);
        parameters.put("code_verifier", codeVerifier);

        String text = QueryMap.toQueryString(parameters);

        return new DataFunnel(StringUtils.getUtf8Bytes(text), null);
    }

    private @Nonnull
    static HttpRemotePolicy createRemotePolicy(URL url) {
        // A new remote policy is built for each request from the issuer URL, so no remote policy
        // object is shared between calls.
        HttpRemotePolicy remotePolicy = HttpUtil.createRemotePolicy(null,
                "oktaHttpRemotePolicy", url);
        remotePolicy.setAuthMode(AbstractHttpRemotePolicy.AuthMode.PROPAGATE);
        return remotePolicy;
    }

    private @Nonnull
    static MultiMap createHeaders() {
        // Declares the form-encoded request bodies built above and asks for JSON replies, which
        // every caller parses.
        MultiMap headers = new MultiMap();
        headers.add("Content-Type", "application/x-www-form-urlencoded");
        headers.add("Accept", "application/json");
        return headers;
    }

    @Override
    public JSONObject getUserAttributes(JSONObject tokenJson, OktaPolicy policy) throws ProcessException {
        try {
            URL issuer = new URL(policy.getIssuer());
            // Only Accept is sent, because the userinfo request carries an empty body and so needs
            // no Content-Type.
            MultiMap headers = new MultiMap();
            headers.add("Accept", "application/json");
            // The bearer token is carried on this ProcessState, which is passed to the request as
            // its response state.
            ProcessState requestState = new ProcessState();
            // Reads access_token from the token reply returned by exchangeCodeForToken.
            requestState.setAuthorization("Bearer " + tokenJson.getString("access_token"));
            // Starts with an empty request body; after the call, the funnel holds the userinfo
            // reply.
            DataFunnel dataFunnel = new DataFunnel(new byte[0], null);
            ProcessState responseState = RequestProcessor.getInstance()
                    .processRequest(new ListenerSettings.Builder()
                            .setRemotePolicy(createRemotePolicy(issuer))
                            .setName(issuer.getPath() + "/v1/userinfo")
                            .setFunnel(dataFunnel)
                            .setParameters(headers)
                            .setResponseState(requestState)
                            .setLogConfig(getPolicyLogConfig(policy))
                            .build());
            validateResponse(responseState, dataFunnel);
            return new JSONObject(StringUtils.newStringUtf8(dataFunnel.getBytes()));
        } catch (MalformedURLException | AbortException | LowMemoryException | ConstraintException
                | DataFunnelExportException e) {
            throw new ProcessException(e);
        }
    }

}

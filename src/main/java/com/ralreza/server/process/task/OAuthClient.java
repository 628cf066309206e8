/*
 * Holds the client of one OAuth request and answers the server's questions about it: redirect
 * URIs, grants, scopes, token lifetimes and extra attributes. When a ClientInfo is given, it
 * answers redirect URI, grant and scope questions and checks the secret. Without one, grants and
 * default scopes come from the policy. Redirect URIs, extra scopes, lifetimes and attributes are
 * filled in by authenticate, from a database application or from a user-store login. Without
 * ClientInfo, authenticate therefore has to run before the redirect URI, lifetime and attribute
 * getters return anything beyond their defaults.
 */
package com.ralreza.server.process.task;

import com.ralreza.auth.Credential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.UsernameCredential;
import com.ralreza.auth.login.LoginManager;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.portalapi.jaxrs.resource.apps.Application;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.server.security.oauth.ClientAuthenticationMode;
import com.ralreza.server.security.oauth.OAuthPolicy;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Container for OAuth client data. Applies data based on either client info policy, database data or a user store.
 */
final class OAuthClient {
    private final String clientId;
    private final String clientSecret;

    private final OAuthPolicy policy;
    private final OAuthPolicy.ClientInfo clientInfo;

    private final boolean confidential;

    /**
     * Not final because authenticate and applyLoginAttributes replace the whole set; insertion
     * order is kept, so getRedirectUris lists URIs in the order they were given.
     */
    private Set<String> redirectUris = new LinkedHashSet<String>();

    /**
     * Passed to the database lookup in authenticate and read by containsScope, but not returned by
     * getScopes.
     */
    private final Set<String> localScopes = new HashSet<String>();
    private final String responseType;
    /**
     * Zero means unset, which makes the getter fall back to the policy; only a positive value from
     * the user store replaces it.
     */
    private int accessTokenLifetime;
    private int refreshTokenLifetime;
    /**
     * Receives every user-store attribute except the three the policy names for redirect URI and
     * lifetimes.
     */
    private Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    OAuthClient(OAuthPolicy.ClientInfo clientInfo, String clientId, String clientSecret, OAuthPolicy policy, boolean confidential,
            String responseType) {
        this.clientInfo = clientInfo;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.policy = policy;
        this.confidential = confidential;
        this.responseType = responseType;
    }

    public boolean isConfidential() {
        return confidential;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public List<String> getRedirectUris() {
        List<String> redirectUriList;
        if (clientInfo != null) {
            // Use data from clientInfo.
            redirectUriList = clientInfo.getRedirectUris();
        } else {
            // Use data collected during authentication.
            redirectUriList = new ArrayList<String>(redirectUris);
        }
        return redirectUriList;
    }

    public boolean containsRedirectUri(String uri) {
        boolean containsRedirectUri;
        if (clientInfo != null) {
            // Use data from clientInfo.
            containsRedirectUri = clientInfo.containsRedirectUri(uri);
        } else {
            // Use data collected during authentication.
            containsRedirectUri = redirectUris.contains(uri);
        }
        return containsRedirectUri;
    }

    public boolean containsGrant(String grant) {
        boolean containsGrant;
        if (clientInfo != null) {
            // Use data from clientInfo.
            containsGrant = clientInfo.containsGrant(grant);
        } else {
            // Use data from policy.
            containsGrant = policy.containsGrant(grant);
        }
        return containsGrant;
    }

    public List<String> getScopes() {
        List<String> scopes;
        if (clientInfo != null) {
            // Use data from clientInfo.
            scopes = clientInfo.getScopes();
        } else {
            // Use data from policy.
            scopes = policy.getScopes();
        }
        return scopes;
    }

    public boolean containsScope(String scope) {
        boolean containsScope;
        if (clientInfo != null) {
            // Use data from clientInfo.
            containsScope = clientInfo.containsScope(scope);
        } else {
            // Use data from policy and database.
            containsScope = policy.containsScope(scope) || localScopes.contains(scope);
        }
        return containsScope;
    }

    public int getAccessTokenLifetime() {
        // Use data from policy, but prefer local.
        int i;
        // A positive local value wins: 3600 from the user store is returned even if the policy has
        // 7200, while 0 returns the policy value.
        if (accessTokenLifetime > 0) {
            i = accessTokenLifetime;
        } else {
            i = policy.getAccessTokenLifetime();
        }
        return i;
    }

    public int getRefreshTokenLifetime() {
        // Use data from policy, but prefer local.
        int i;
        if (refreshTokenLifetime > 0) {
            i = refreshTokenLifetime;
        } else {
            i = policy.getRefreshTokenLifetime();
        }
        return i;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * The clientId and clientSecret arguments are what gets checked here, not the fields set by
     * the constructor.
     */
    public void authenticate(String clientId, String clientSecret, ProcessState state) throws OAuthException {
        boolean valid = false;
        if (clientInfo != null) {
            // Use data from clientInfo.
            if (confidential) {
                // deepEquals compares the secrets by value; a public client with ClientInfo is
                // accepted without any secret.
                valid = DeepObjects.deepEquals(clientSecret, clientInfo.getClientSecret());
            } else {
                valid = true;
            }
        } else if (policy.getClientAuthenticationMode() == ClientAuthenticationMode.DATABASE) {
            // Use data from database.
            Application application = Application.getApplicationByCredential(confidential, clientId, clientSecret, localScopes);
            // Only a found application marks the client valid, and its space-separated redirect
            // URIs replace the set.
            if (application != null) {
                valid = true;

                redirectUris = splitSpaceDelimited(application.getOAuthRedirectUri());
            }
        } else {
            // Authenticate client against a user store.

            String clientAclPolicy = policy.getClientAclPolicy();

            Credential credential;
            if (confidential) {
                // A confidential client logs in with id and secret plus the request's host and
                // path; a public one is identified by its id alone.
                credential = new LoginCredentials("forum", clientId, clientSecret, state.getClientHost(), state.getRequestPath());
            } else {
                credential = new UsernameCredential("forum", clientId);
            }
            // The policy's client ACL policy is set on the credential, and the logged-in user is
            // then checked against it by OAuthServer.checkAcl.
            credential.setAclPolicy(clientAclPolicy);

            try {
                AccessUser user = LoginManager.getInstance().login(credential, state);
                if (user != null) {
                    // Make sure client is in the specified acl policy.
                    OAuthServer.checkAcl(user, clientAclPolicy, state);

                    valid = true;

                    applyLoginAttributes(user);
                }
            } catch (LoginException | ConstraintException | LowMemoryException e) {
                // Login failures are only logged; valid stays false, so they end in the
                // invalid-client handling below.
                AbstractManagedObject.SYSTEM_LOG.warning(e.getMessage(), e);
            }
        }
        if (!valid) {
            // An implicit response type is reported as a bad client_id parameter before
            // confidentiality is considered; otherwise confidential clients get a credentials
            // error and public ones an invalid-client error.
            if (responseType.equals("implicit")) {
                OAuthServer.invalidParamValue("client_id", clientId);
            } else if (confidential) {
                OAuthServer.invalidCredentials(clientId);
            } else {
                OAuthServer.invalidClient(clientId);
            }
        }
    }

    /**
     * Apply data from user object.
     * 
     * @param user
     */
    private void applyLoginAttributes(AccessUser user) {
        String redirectUriAttribute = policy.getRedirectUriAttribute();
        String lifetimeAttribute = policy.getLifetimeAttribute();
        String refreshTimeAttribute = policy.getRefreshTimeAttribute();

        // Copy all user attributes to OAuthClient.
        for (String name : user.getAttributeNames()) {
            Object attribute = user.getAttribute(name);
            attributes.put(name, attribute);
        }

        // Use string attributes.
        String redirectUri = getStringAttribute(attributes, redirectUriAttribute);
        String lifetime = getStringAttribute(attributes, lifetimeAttribute);
        String refreshTime = getStringAttribute(attributes, refreshTimeAttribute);

        // Remove string attributes from client attributes.
        removeAttribute(attributes, redirectUriAttribute);
        removeAttribute(attributes, lifetimeAttribute);
        removeAttribute(attributes, refreshTimeAttribute);

        if (!StringUtils.isBlank(redirectUri)) {
            redirectUris = splitSpaceDelimited(redirectUri);
        }
        // The access lifetime is used as given, so "600" becomes 600; zero, negative or unparsable
        // values are ignored and the policy value stays in force.
        if (!StringUtils.isBlank(lifetime)) {
            try {
                int parseInt = Integer.parseInt(lifetime);
                if (parseInt > 0) {
                    accessTokenLifetime = parseInt;
                }
            } catch (NumberFormatException e) {
            }
        }
        if (!StringUtils.isBlank(refreshTime)) {
            try {
                // The refresh attribute is read in hours and turned into seconds, so "24" gives
                // 86400; non-positive or unparsable values are ignored.
                int seconds = (int) TimeUnit.HOURS.toSeconds(Integer.parseInt(refreshTime));
                if (seconds > 0) {
                    refreshTokenLifetime = seconds;
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    // Blank attribute names are ignored.
    private static String getStringAttribute(Map<String, Object> map, String key) {
        String value = null;
        if (!StringUtils.isBlank(key)) {
            Object o = map.get(key);
            if (o instanceof String) {
                value = o.toString();
            }
        }
        return value;
    }

    // Blank attribute names are ignored.
    private static void removeAttribute(Map<String, Object> map, String key) {
        if (!StringUtils.isBlank(key)) {
            map.remove(key);
        }
    }

    private static Set<String> splitSpaceDelimited(String str) {
        // Splits on single spaces, keeps first-seen order and drops duplicates: "a b a" gives [a,
        // b], and two spaces in a row yield an empty entry.
        return new LinkedHashSet<String>(Arrays.asList(str.split(" ")));
    }
}

/*
 * Mutable state for one OAuth request. The policy, funnel and process state are fixed at
 * construction. Client, user, scopes, redirect URI, token id and flags are filled in by setters as
 * the request is worked through. The parameters map collects the response being built, and callers
 * add to it directly through its getter.
 */
package com.ralreza.server.process.task;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.oauth.OAuthPolicy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An OAuth request the {@link OAuthServer} task is answering: the policy, funnel and state it came
 * with, what has been established about it (client, user, scope, token) and the parameters of the
 * response being built.
 */
final class OAuthRequest
{
    private final OAuthPolicy _policy;
    private final DataFunnel _funnel;
    private final ProcessState _state;
    /**
     * The getter hands out this live map, so callers add to it directly. LinkedHashMap keeps the
     * parameters in the order they are added.
     */
    private final Map<String, Object> _parameters = new LinkedHashMap<>();
    /**
     * Starts as the immutable empty map, so reads never see null. Putting into the result of
     * getAttributes throws UnsupportedOperationException until a mutable map is set.
     */
    private Map<String, Object> _attributes = Collections.emptyMap();
    private OAuthClient _client;
    private String _clientId;
    private AccessUser _user;
    /**
     * The scope of the tokens issued now. It can be narrower than the granted scope held next to
     * it.
     */
    private String _scope;
    private String _grantedScope;
    private String _redirectUri;
    private String _tokenId;
    /**
     * Records how the client authenticated, which decides whether errors are answered with 401.
     */
    private boolean _basicAuth;
    private boolean _refreshAllowed;

    OAuthRequest(OAuthPolicy policy, DataFunnel funnel, ProcessState state)
    {
        _policy = policy;
        _funnel = funnel;
        _state = state;
    }

    OAuthPolicy getPolicy()
    {
        return _policy;
    }

    DataFunnel getFunnel()
    {
        return _funnel;
    }

    ProcessState getState()
    {
        return _state;
    }

    /**
     * @return the parameters of the response, in the order they were added
     */
    Map<String, Object> getParameters()
    {
        return _parameters;
    }

    /**
     * @return the user attributes the tokens carry
     */
    Map<String, Object> getAttributes()
    {
        return _attributes;
    }

    void setAttributes(Map<String, Object> attributes)
    {
        // A null map is replaced by the empty map, so getAttributes never returns null. A non-null
        // map is stored as given, not copied.
        _attributes = attributes == null ? Collections.<String, Object>emptyMap() : attributes;
    }

    OAuthClient getClient()
    {
        return _client;
    }

    void setClient(OAuthClient client)
    {
        _client = client;
    }

    String getClientId()
    {
        return _clientId;
    }

    void setClientId(String clientId)
    {
        _clientId = clientId;
    }

    AccessUser getUser()
    {
        return _user;
    }

    void setUser(AccessUser user)
    {
        _user = user;
    }

    /**
     * @return the scope of the tokens issued now
     */
    String getScope()
    {
        return _scope;
    }

    void setScope(String scope)
    {
        _scope = scope;
    }

    /**
     * @return the scope granted to the client, which a refresh token carries
     */
    String getGrantedScope()
    {
        return _grantedScope;
    }

    void setGrantedScope(String grantedScope)
    {
        _grantedScope = grantedScope;
    }

    String getRedirectUri()
    {
        return _redirectUri;
    }

    void setRedirectUri(String redirectUri)
    {
        _redirectUri = redirectUri;
    }

    /**
     * @return the id the access token is stored under
     */
    String getTokenId()
    {
        return _tokenId;
    }

    void setTokenId(String tokenId)
    {
        _tokenId = tokenId;
    }

    /**
     * @return true if the client authenticated with HTTP Basic, so errors are answered with 401
     */
    boolean isBasicAuth()
    {
        return _basicAuth;
    }

    void setBasicAuth(boolean basicAuth)
    {
        _basicAuth = basicAuth;
    }

    /**
     * @return true if a new refresh token is issued with the access token
     */
    boolean isRefreshAllowed()
    {
        return _refreshAllowed;
    }

    void setRefreshAllowed(boolean refreshAllowed)
    {
        _refreshAllowed = refreshAllowed;
    }
}

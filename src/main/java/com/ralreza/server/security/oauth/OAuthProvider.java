/*
 * Fixed sign-in settings for each provider, read through getters. A null value means the identity
 * task's own setting applies. FACEBOOK is the only constant with openId false and no key set URL,
 * so it alone is handled without ID tokens. Only LINKEDIN and SALESFORCE list issuers.
 */
package com.ralreza.server.security.oauth;

/**
 * The OAuth 2.0 providers an identity task can sign users in with. The public providers come with
 * their endpoints, scope and user name field; PING, PING2 and OTHER take all of them from the
 * identity task's settings, so their values here are {@code null}.
 */
public enum OAuthProvider {
    /**
     * No JWKS URL and openId false, so no ID token is expected. The scope asks only for email, and
     * the user is named by the email field.
     */
    FACEBOOK("https://www.facebook.com/dialog/oauth",
            "https://graph.facebook.com/oauth/access_token",
            "https://graph.facebook.com/me?fields=id,name,email",
            null, "email", "email", false, null),
    /**
     * Asks for the OpenID scopes and accepts tokens only from the one listed issuer.
     */
    LINKEDIN("https://www.linkedin.com/oauth/v2/authorization",
            "https://www.linkedin.com/oauth/v2/accessToken",
            "https://api.linkedin.com/v2/userinfo",
            "https://www.linkedin.com/oauth/openid/jwks",
            "openid profile email", "email", true,
            new String[] {"https://www.linkedin.com/oauth"}),
    /**
     * issuers stays null, and the endpoints are the common ones shared by many tenants.
     */
    MICROSOFT("https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
            "https://login.microsoftonline.com/common/oauth2/v2.0/token",
            "https://graph.microsoft.com/oidc/userinfo",
            "https://login.microsoftonline.com/common/discovery/v2.0/keys",
            "openid profile email", "email", true, null),
    /**
     * The user is named by preferred_username rather than email.
     */
    SALESFORCE("https://login.salesforce.com/services/oauth2/authorize",
            "https://login.salesforce.com/services/oauth2/token",
            "https://login.salesforce.com/services/oauth2/userinfo",
            "https://login.salesforce.com/id/keys",
            "openid profile email", "preferred_username", true,
            new String[] {"https://login.salesforce.com"}),
    /**
     * openId is true although every endpoint is null, so these constants work only once the
     * identity task's settings supply the endpoints.
     */
    PING(null, null, null, null, null, null, true, null),
    PING2(null, null, null, null, null, null, true, null),
    OTHER(null, null, null, null, null, null, true, null);

    private final String authzUrl;

    private final String tokenUrl;

    private final String userInfoUrl;

    private final String jwksUrl;

    private final String scope;

    private final String userNameField;

    /**
     * True for every constant except FACEBOOK.
     */
    private final boolean openId;

    /**
     * Kept private; getIssuers hands out copies so the constant's list cannot be changed.
     */
    private final String[] issuers;

    OAuthProvider(final String authzUrl, final String tokenUrl, final String userInfoUrl, final String jwksUrl,
                  final String scope, final String userNameField, final boolean openId, final String[] issuers) {
        this.authzUrl = authzUrl;
        this.tokenUrl = tokenUrl;
        this.userInfoUrl = userInfoUrl;
        this.jwksUrl = jwksUrl;
        this.scope = scope;
        this.userNameField = userNameField;
        this.openId = openId;
        this.issuers = issuers;
    }

    /**
     * Null for PING, PING2 and OTHER; the same holds for the other URL and scope getters.
     */
    public String getAuthzUrl() {
        return authzUrl;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getUserInfoUrl() {
        return userInfoUrl;
    }

    public String getJwksUrl() {
        return jwksUrl;
    }

    public String getScope() {
        return scope;
    }

    /**
     * @return the user info field that names the user
     */
    public String getUserNameField() {
        // For example "email" for FACEBOOK and "preferred_username" for SALESFORCE.
        return userNameField;
    }

    /**
     * @return whether the provider issues OpenID Connect ID tokens
     */
    public boolean supportsOpenId() {
        return openId;
    }

    /**
     * @return the issuers of the provider's tokens; {@code null} when the issuer is not checked
     */
    public String[] getIssuers() {
        // Null stays null instead of becoming an empty array.
        return issuers == null ? null : issuers.clone();
    }
}

/*
 * Each constant pairs a name for messages with the claim names a token of that kind must carry;
 * the checking itself is left to callers. ACCESS_TOKEN and BAD_ACCESS_TOKEN share a display name,
 * but the latter asks only for iss and exp.
 */
package com.ralreza.server.security.oauth;

/**
 * The kinds of JSON Web Token the OAuth server reads and writes, each with the claims it must
 * carry.
 */
public enum JwtType {
    /** An access token of the JWT profile (RFC 9068), typed "at+jwt". */
    ACCESS_TOKEN("access token", "iss", "exp", "aud", "sub", "client_id", "iat", "jti"),
    /** A JWT access token that is not typed "at+jwt". */
    BAD_ACCESS_TOKEN("access token", "iss", "exp"),
    /** A JWT-secured authorization request. */
    AUTHORIZATION("authorization request", "iss", "aud"),
    /** An OpenID Connect ID token. */
    OPENID("ID token", "iss", "sub", "aud", "exp", "iat");

    private final String displayName;

    private final String[] requiredClaims;

    JwtType(final String displayName, final String... requiredClaims) {
        this.displayName = displayName;
        // The varargs array is kept as given and never exposed directly.
        this.requiredClaims = requiredClaims;
    }

    /**
     * @return the name of the token kind in messages
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the names of the claims a token of this kind must carry
     */
    public String[] getRequiredClaims() {
        // clone gives each caller its own array, so changes to it never reach the constant.
        return requiredClaims.clone();
    }
}

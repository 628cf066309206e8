/*
 * Mutable bean for one token row, written by TokenDao.insert and rebuilt by TokenDao.find;
 * reference name, type and value together identify the token.
 */
package com.ralreza.server.security.oauth;

import java.util.Date;
import java.util.Map;

/**
 * A stored OAuth token: the policy that issued it, its type and value, the user and client it was
 * issued to, its attributes, and when it expires.
 */
public class TokenRow {

    private String referenceName;

    /**
     * Stored as its numeric id, so insert needs a non-null type.
     */
    private OAuthTokenType tokenType;

    private String tokenValue;

    private String scope;

    private String clientId;

    /**
     * Stored as JSON text; a null map is stored as NULL and read back as null, and values come
     * back in the form JSONObject.toMap produces.
     */
    private Map<String, Object> attributes;

    /**
     * Must be set before insert; TokenDao.deleteExpired removes the row once this time has passed.
     */
    private Date expiration;

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(final String referenceName) {
        this.referenceName = referenceName;
    }

    public OAuthTokenType getTokenType() {
        return tokenType;
    }

    public void setTokenType(final OAuthTokenType tokenType) {
        this.tokenType = tokenType;
    }

    public String getTokenValue() {
        return tokenValue;
    }

    public void setTokenValue(final String tokenValue) {
        this.tokenValue = tokenValue;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(final String scope) {
        this.scope = scope;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(final Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public Date getExpiration() {
        return expiration;
    }

    public void setExpiration(final Date expiration) {
        this.expiration = expiration;
    }
}

/*
 * Plain holder for one link row, filled by TokenIndexDao.find and written by TokenIndexDao.insert.
 */
package com.ralreza.server.security.oauth;

import java.util.Date;

/**
 * Links a refresh token to an access token issued with it, until the link expires.
 */
public class TokenIndexRow {

    private String refreshToken;

    private String accessToken;

    /**
     * Required on insert; TokenIndexDao.deleteExpired removes the link once this time is before
     * the time it is given.
     */
    private Date expiration;

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(final String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    public Date getExpiration() {
        return expiration;
    }

    public void setExpiration(final Date expiration) {
        this.expiration = expiration;
    }
}

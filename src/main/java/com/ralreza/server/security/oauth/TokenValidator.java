/*
 * Immutable set of JWT check settings, given once to the constructor and only read afterwards; no
 * checking is done here.
 */
package com.ralreza.server.security.oauth;

/**
 * What the claims of a JWT are checked against: the accepted issuers, the client id (audience),
 * and the maximum age of the token.
 */
public final class TokenValidator {

    private final String[] issuers;

    private final String clientId;

    private final boolean checkTokenAge;

    private final long maxTimeWindow;

    /**
     * @param issuers the accepted issuers; {@code null} accepts any
     * @param clientId the expected client id
     * @param checkTokenAge whether the age of the token is checked
     * @param maxTimeWindow the maximum age of the token, in milliseconds
     */
    public TokenValidator(final String[] issuers, final String clientId, final boolean checkTokenAge,
                          final long maxTimeWindow) {
        this.issuers = issuers;
        this.clientId = clientId;
        this.checkTokenAge = checkTokenAge;
        this.maxTimeWindow = maxTimeWindow;
    }

    /**
     * Returns the array that was passed to the constructor, so changes made to that array show
     * through here.
     */
    public String[] getIssuers() {
        return issuers;
    }

    public String getClientId() {
        return clientId;
    }

    public boolean isCheckTokenAge() {
        return checkTokenAge;
    }

    public long getMaxTimeWindow() {
        return maxTimeWindow;
    }
}

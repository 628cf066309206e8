/*
 * Checked exception for an expired key. It keeps the alias, main key id and expiration as fields,
 * so handlers can read them without parsing the localized message.
 */
package com.ralreza.server.security.pgp;

import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * Thrown when an OpenPGP key has expired.
 */
public class PgpKeyExpirationException extends PgpException {

    private static final long serialVersionUID = 1L;

    private final String alias;
    private final String keyId;
    private final String expiration;

    /**
     * @param alias the alias of the expired key
     * @param keyId the main key id of the expired key
     * @param expiration the expiration date of the main key
     */
    public PgpKeyExpirationException(String alias, String keyId, String expiration) {
        // The message is looked up under OPGP_ERR_KEY_EXPIRED at construction, with alias, key id
        // and expiration as arguments in that order.
        super(ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_KEY_EXPIRED", new Object[] {alias, keyId, expiration}));
        this.alias = alias;
        this.keyId = keyId;
        this.expiration = expiration;
    }

    public String getAlias() {
        return alias;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getExpiration() {
        return expiration;
    }
}

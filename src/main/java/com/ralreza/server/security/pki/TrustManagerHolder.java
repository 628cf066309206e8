/*
 * Base of entries written under one fixed alias. A caller calls prepare, then populate, and after
 * the store has been written and reloaded it calls verify on the reloaded store. Because every
 * subclass uses ALIAS, a store holds at most one such entry, and prepare clears any earlier one.
 */
package com.ralreza.server.security.pki;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

/**
 * An entry to be written to a key store and checked after the store was written and read back.
 */
public abstract class TrustManagerHolder {

    /** The alias the entry is written under. */
    protected static final String ALIAS = "entry";

    /**
     * Makes the store ready for the entry: removes an entry under the same alias.
     */
    public void prepare(final KeyStore keyStore) throws KeyStoreException {
        // Checking first means deleteEntry is only asked to remove an alias that is present.
        if (keyStore.containsAlias(ALIAS)) {
            keyStore.deleteEntry(ALIAS);
        }
    }

    /**
     * Writes the entry to the store.
     */
    public abstract void populate(KeyStore keyStore) throws KeyStoreException;

    /**
     * Checks that the store holds the entry as written.
     *
     * @throws KeyStoreException if the entry is missing or differs
     */
    public abstract void verify(KeyStore keyStore)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException;
}

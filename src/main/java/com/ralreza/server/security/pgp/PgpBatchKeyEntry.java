/*
 * Immutable value holding what a batch import applies to one key: the fingerprint identifies the
 * key, and name, passphrase and comment are the values it is stored with. All four are fixed by
 * the constructor and only read back.
 */
package com.ralreza.server.security.pgp;

/**
 * The settings given for one key of a batch key import, found by the fingerprint of the key.
 */
public class PgpBatchKeyEntry {

    private final String fingerprint;

    private final String name;

    private final String passphrase;

    private final String comment;

    /**
     * @param fingerprint the fingerprint of the key, without spaces
     * @param name the alias to store the key under
     * @param passphrase the passphrase of the key's private part
     * @param comment the comment of the key
     */
    public PgpBatchKeyEntry(final String fingerprint, final String name, final String passphrase,
                            final String comment) {
        this.fingerprint = fingerprint;
        this.name = name;
        this.passphrase = passphrase;
        this.comment = comment;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getName() {
        return name;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public String getComment() {
        return comment;
    }
}

/*
 * Stores one SSH key as the raw bytes of its key file, either a public key file or a private key
 * file with its passphrase. The two factory methods build an entry through newKey, check that the
 * bytes parse, and keep them only when they do. getPublicKey parses the stored bytes again on each
 * call, opening a private key with the stored passphrase, and getKeySize builds on it, turning any
 * failure into 0.
 */
package com.ralreza.server.security.ssh;

import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.publickey.InvalidPassphraseException;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.publickey.SshPublicKeyFileFactory;

import java.io.IOException;

/**
 * A stored SSH key: either a private key file (kept with its passphrase) or a public key file, in
 * the encoded form the key files are written in.
 */
public class SshKey extends AbstractManagedObject {

    /**
     * Chooses how getPublicKey reads the encoded key: true parses it as a private key file, false
     * as a public key file.
     */
    private boolean _private;

    /**
     * Passphrase of a private key file; only getPublicKey uses it, and only when _private is true.
     */
    private String _password;

    /**
     * Null when the entry holds no key, either because it was never set or because the factory
     * input did not parse.
     */
    private byte[] _encodedKey;

    private long _lastUsed;

    /**
     * Creates a public key entry from an encoded SSH public key. Input that is not an SSH public
     * key gives an entry without a key, whose {@link #getPublicKey()} is {@code null}.
     *
     * @param name  the reference and display name
     * @param encodedKey  the encoded public key file
     * @return the new entry
     */
    public static SshKey createPublicKey(final String name, final byte[] encodedKey) throws ValidationException {
        final SshKey key = newKey(name, false);
        try {
            // Only checks that the bytes parse; the parsed result is dropped and parsed again in
            // getPublicKey.
            SshPublicKeyFileFactory.parse(encodedKey);
            key.setEncodedKey(encodedKey);
        } catch (IOException e) {
            // unreadable input: the entry keeps no key
        }
        return key;
    }

    /**
     * Creates a key pair entry from an encoded SSH private key file and its passphrase. Input that
     * is not an SSH private key file gives an entry without a key.
     *
     * @param name  the reference and display name
     * @param passphrase  the passphrase of the private key file
     * @param encodedKey  the encoded private key file
     * @return the new entry
     */
    public static SshKey createKeyPair(final String name, final String passphrase, final byte[] encodedKey) throws ValidationException {
        final SshKey key = newKey(name, true);
        // The passphrase is stored before parsing, so it is kept even when the key bytes are
        // rejected.
        key.setPassword(passphrase);
        try {
            // Parsing does not open the key, so a wrong passphrase is accepted here and shows up
            // only when getPublicKey calls toKeyPair.
            SshPrivateKeyFileFactory.parse(encodedKey);
            key.setEncodedKey(encodedKey);
        } catch (IOException e) {
            // unreadable input: the entry keeps no key
        }
        return key;
    }

    private static SshKey newKey(final String name, final boolean isPrivate) throws ValidationException {
        final SshKey key = new SshKey();
        key.setReferenceName(name);
        key.setDisplayName(name);
        key.setPrivate(isPrivate);
        return key;
    }

    public boolean isPrivate() {
        return _private;
    }

    public void setPrivate(final boolean isPrivate) {
        _private = isPrivate;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(final String password) {
        _password = password;
    }

    public byte[] getEncodedKey() {
        // Returns the stored array itself, so a caller changing its bytes changes this entry.
        return _encodedKey;
    }

    public void setEncodedKey(final byte[] encodedKey) {
        _encodedKey = encodedKey;
    }

    /**
     * @return the time the key was last used, in milliseconds; 0 if never
     */
    public long getLastUsed() {
        return _lastUsed;
    }

    public void setLastUsed(final long lastUsed) {
        _lastUsed = lastUsed;
    }

    /**
     * Returns the public key: read from the public key file, or from the key pair of the private
     * key file opened with the stored passphrase.
     *
     * @return the public key; {@code null} if the entry holds no key
     * @throws IOException if the key file cannot be read
     * @throws InvalidPassphraseException if the stored passphrase does not open the private key
     */
    public SshPublicKey getPublicKey() throws IOException, InvalidPassphraseException {
        if (_encodedKey == null) {
            return null;
        }
        if (_private) {
            // The public half is taken from the key pair, so the private key must first be opened
            // with the stored passphrase.
            return SshPrivateKeyFileFactory.parse(_encodedKey).toKeyPair(_password).getPublicKey();
        }
        return SshPublicKeyFileFactory.parse(_encodedKey).toPublicKey();
    }

    /**
     * @return the key size in bits; 0 if the key cannot be read
     */
    public int getKeySize() {
        try {
            final SshPublicKey publicKey = getPublicKey();
            // An entry with no key reaches the null check and gives 0, the same as a key that
            // fails to read.
            return publicKey == null ? 0 : publicKey.getBitLength();
        } catch (IOException | InvalidPassphraseException e) {
            return 0;
        }
    }
}

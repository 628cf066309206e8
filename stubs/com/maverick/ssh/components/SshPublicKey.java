// Stand-in for the Maverick SSH library (not served): an SSH public key, encoded and fingerprinted through Apache MINA SSHD.
package com.maverick.ssh.components;

import com.maverick.ssh.SshException;

import java.security.PublicKey;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;

/**
 * An SSH public key (RSA, DSA or EC).
 */
public class SshPublicKey {

    private final PublicKey key;

    public SshPublicKey(final PublicKey key) {
        this.key = key;
    }

    /**
     * @return the SSH name of the key type, e.g. "ssh-rsa", "ssh-dss", "ecdsa-sha2-nistp256"
     */
    public String getAlgorithm() {
        return KeyUtils.getKeyType(key);
    }

    /**
     * @return the size of the key in bits
     */
    public int getBitLength() {
        return KeyUtils.getKeySize(key);
    }

    /**
     * @return the key in the SSH wire encoding (the blob of an authorized_keys line)
     */
    public byte[] getEncoded() {
        final ByteArrayBuffer buffer = new ByteArrayBuffer();
        buffer.putRawPublicKey(key);
        return buffer.getCompactData();
    }

    /**
     * @return the fingerprint of the key ("SHA256:" and the unpadded Base64 digest of the encoding)
     * @throws SshException if the fingerprint cannot be computed
     */
    public String getFingerprint() throws SshException {
        final String fingerprint = KeyUtils.getFingerPrint(key);
        if (fingerprint == null || fingerprint.isEmpty()) {
            throw new SshException("Cannot compute the fingerprint of a " + key.getAlgorithm() + " key");
        }
        return fingerprint;
    }

    /**
     * @return the JCA form of the key
     */
    public PublicKey getPublicKey() {
        return key;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof SshPublicKey && ((SshPublicKey) o).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}

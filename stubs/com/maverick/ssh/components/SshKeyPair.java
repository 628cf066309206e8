// Stand-in for the Maverick SSH library (not served): a private key with its public key.
package com.maverick.ssh.components;

import java.security.KeyPair;

/**
 * An SSH key pair.
 */
public class SshKeyPair {

    private final KeyPair keyPair;

    public SshKeyPair(final KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public SshPublicKey getPublicKey() {
        return new SshPublicKey(keyPair.getPublic());
    }

    /**
     * @return the JCA form of the pair
     */
    public KeyPair getKeyPair() {
        return keyPair;
    }
}

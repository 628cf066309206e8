// Stand-in for the SSHTools key file classes (not served): generates SSH key pairs with the JCE.
package com.sshtools.publickey;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.jce.JCEProvider;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;

/**
 * Creates new key pairs.
 */
public final class SshKeyPairGenerator {

    private SshKeyPairGenerator() {
    }

    /**
     * @param algorithm  "ssh-rsa", "ssh-dss" or "ecdsa" (a name starting with "ecdsa")
     * @param bits  the key size (for EC: 256, 384 or 521)
     * @return the new pair
     * @throws SshException for another algorithm (e.g. SSH1 "rsa1") or a size the JCE refuses
     */
    public static SshKeyPair generateKeyPair(final String algorithm, final int bits) throws SshException {
        final String jceAlgorithm;
        if ("ssh-rsa".equals(algorithm)) {
            jceAlgorithm = "RSA";
        } else if ("ssh-dss".equals(algorithm)) {
            jceAlgorithm = "DSA";
        } else if (algorithm != null && algorithm.startsWith("ecdsa")) {
            jceAlgorithm = "EC";
        } else {
            throw new SshException("Unsupported key type: " + algorithm);
        }
        try {
            final KeyPairGenerator generator = JCEProvider.getKeyPairGenerator(jceAlgorithm);
            generator.initialize(bits);
            return new SshKeyPair(generator.generateKeyPair());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SshException("Cannot generate a " + bits + "-bit " + algorithm + " key: " + e.getMessage(), e);
        }
    }
}

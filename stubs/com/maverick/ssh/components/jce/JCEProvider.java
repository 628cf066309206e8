// Stand-in for the Maverick SSH library (not served): chooses the JCE provider used for an SSH key algorithm.
package com.maverick.ssh.components.jce;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.sshd.common.util.security.SecurityUtils;

/**
 * The JCE providers chosen per algorithm ("RSA", "DSA", "EC"); an algorithm without a choice uses
 * the default provider of the JVM.
 */
public final class JCEProvider {

    /**
     * Besides keeping these per-algorithm choices, loading this class switches off MINA's own
     * BouncyCastle provider for the whole JVM. Maverick's own JCEProvider does not use MINA, so it
     * has no such side effect.
     */
    private static final Map<String, Provider> PROVIDERS = new ConcurrentHashMap<>();

    static {
        // MINA SSHD, which does the SSH work here, takes its algorithms from the JVM's providers in
        // their order, as this class does, and not from a BouncyCastle of its own choice (the
        // server keeps only the BouncyCastle algorithms it lists, without SHA-1 or SHA-256).
        SecurityUtils.setAPrioriDisabledProvider(SecurityUtils.BOUNCY_CASTLE, true);
    }

    private JCEProvider() {
    }

    /**
     * Uses the given provider for the algorithm from now on.
     */
    public static void initializeProviderForAlgorithm(final String algorithm, final Provider provider) {
        PROVIDERS.put(algorithm, provider);
    }

    /**
     * @return a key pair generator of the algorithm, from its chosen provider when there is one
     */
    public static KeyPairGenerator getKeyPairGenerator(final String algorithm) throws NoSuchAlgorithmException {
        final Provider provider = PROVIDERS.get(algorithm);
        return provider == null ? KeyPairGenerator.getInstance(algorithm)
                : KeyPairGenerator.getInstance(algorithm, provider);
    }
}

// Stand-in for the Cryptix OpenPGP library (not served): the settings of a self-signed OpenPGP key certificate.
package cryptix.openpgp;

import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;

/**
 * Collects the settings of a key certificate (a user id self-signature).
 */
public class PGPCertificateParameterBuilder {

    private final PrivateKey signingKey;
    private long lifetimeMillis;

    /**
     * @param signingKey  the key that signs the certificate
     */
    public PGPCertificateParameterBuilder(final PrivateKey signingKey) {
        this.signingKey = signingKey;
    }

    /**
     * @param lifetime  how long the key is valid after its creation, as a Date that many
     *        milliseconds after 1970; 0 for no limit
     */
    public void setExpirationDate(final Date lifetime) {
        this.lifetimeMillis = lifetime == null ? 0L : lifetime.getTime();
    }

    public AlgorithmParameterSpec build() {
        return new Parameters(signingKey, lifetimeMillis / 1000L);
    }

    /**
     * The settings of a key certificate.
     */
    public static final class Parameters implements AlgorithmParameterSpec {

        private final PrivateKey signingKey;
        private final long lifetimeSeconds;

        Parameters(final PrivateKey signingKey, final long lifetimeSeconds) {
            this.signingKey = signingKey;
            this.lifetimeSeconds = lifetimeSeconds;
        }

        public PrivateKey getSigningKey() {
            return signingKey;
        }

        /**
         * @return the validity of the key after its creation in seconds; 0 for no limit
         */
        public long getLifetimeSeconds() {
            return lifetimeSeconds;
        }
    }
}

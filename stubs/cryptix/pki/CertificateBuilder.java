// Stand-in for the Cryptix PKI classes (not served): builds a certificate binding a key to a principal.
package cryptix.pki;

import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Makes certificates.
 */
public abstract class CertificateBuilder {

    /**
     * @param type  the certificate type, e.g. "OpenPGP/Self"
     * @return the builder a security provider registers as "CertificateBuilder.type"
     */
    public static CertificateBuilder getInstance(final String type) throws NoSuchAlgorithmException {
        return Engines.create("CertificateBuilder", type, CertificateBuilder.class);
    }

    /**
     * Certifies that the subject key belongs to the subject, signed with the issuer's private key.
     *
     * @param parameters  settings of the certificate (e.g. its lifetime)
     */
    public abstract Certificate build(PublicKey subjectKey, Principal subject, PrivateKey issuerKey,
            SecureRandom random, AlgorithmParameterSpec parameters) throws CertificateException;
}

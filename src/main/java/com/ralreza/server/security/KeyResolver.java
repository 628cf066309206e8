package com.ralreza.server.security;

import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.Key;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.xml.security.algorithms.JCEMapper;

/**
 * Utility functions for resolving configured keys for use in encryption and decryption.
 */
public final class KeyResolver {

    // can't be instantiated
    private KeyResolver() {
    }

    /**
     * Resolve the encryption key of the peer from the configured type of source.
     */
    public static PublicKey resolvePublicKey(EncryptionPolicy policy, ProcessState state) throws ProcessException {
        // Certificate sources are tried in a fixed order: request attribute, identified user,
        // client signature certificate, then the configured key reference. Only the first enabled
        // source is consulted.
        PKIManager pkiMgr = PKIManager.getInstance();
        String keyRef = policy.getPeerCertificate();
        String groupName = policy.getSignerGroup();

        List<X509Certificate> certificates;
        if (policy.isUseCertificateFromAttribute()) {
            certificates = CertificateUtils.extractCertificatesFromState(policy.getCertificateAttributeName(), state);
        } else if (policy.isUseIdentifiedUserCert()) {
            AccessUser accessUser = state.getAccessUser();
            if (accessUser == null) {
                // The error is logged only if processing has not already been aborted, but the
                // exception is always thrown.
                if (!state.isAborted()) {
                    AbstractManagedObject.SYSTEM_LOG.severe("FSP_USER_NOT_IDENTIFIED");
                }
                throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("FSP_USER_NOT_IDENTIFIED"));
            }
            certificates = toCertList(accessUser.getUserCertificate());
        } else if (policy.isUseClientSigCert()) {
            X509Certificate certificate = state.findCertificate(policy.getClientVfyPolicy());
            certificates = toCertList(certificate);
        } else {
            certificates = toCertList(pkiMgr.getX509Certificate(keyRef));
        }

        // All sources end up as a possibly empty list, so a missing certificate from any source
        // ends here with EN_NO_CERT.
        if (certificates.isEmpty()) {
            if (!state.isAborted()) {
                AbstractManagedObject.SYSTEM_LOG.severe("EN_NO_CERT", keyRef);
            }
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("EN_NO_CERT", keyRef));
        }
        // The first certificate in the list supplies the peer's public key. Any further entries
        // serve only as the chain checked below.
        X509Certificate certificate = certificates.get(0);

        // verify the chain against the signer group, or validate each certificate in FIPS mode
        if (!StringUtils.isEmpty((CharSequence) groupName)) {
            try {
                CertificateUtils.verifyCertificateList(groupName, certificates);
            } catch (CertificateException | SecurityException e) {
                throw new ProcessException(e);
            }
        } else if (FipsManager.getInstance().isFipsMode()) {
            try {
                for (X509Certificate cert : certificates) {
                    PKIKeyStoreUtils.validateCertificate(cert);
                }
            } catch (CertificateException e) {
                throw new ProcessException(e);
            }
        }
        PublicKey pk = certificate.getPublicKey();
        if (pk == null) LogUtils.failProcess("EN_NO_KEY", keyRef);
        return pk;
    }

    /**
     * Returns an immutable list. A null certificate becomes an empty list, so callers test
     * isEmpty() rather than null.
     */
    private static List<X509Certificate> toCertList(X509Certificate cert) {
        return cert == null ? Collections.<X509Certificate>emptyList() : Collections.singletonList(cert);
    }

    /**
     * Convert a configured cipher name to the JCE key type for the same, by way of its XML encryption URI.
     */
    public static String toJceKeyAlgorithm(String algorithmName) {
        String algoURI = SecurityPolicyManager.getCipherUri(algorithmName);
        return JCEMapper.getJCEKeyAlgorithmFromURI(algoURI);
    }

    /**
     * Create a SecretKey object from the symmetric key data.
     */
    public static SecretKey createSecretKey(String key, String algorithmName) {
        byte[] symbytes = Base64Codec.decode(key);
        String jceName = toJceKeyAlgorithm(algorithmName);
        return new SecretKeySpec(symbytes, jceName);
    }

    /**
     * Is the algorithm a symmetric key cipher? For now assume either RSA algorithm is asymmetric and the rest are symmetric.
     */
    public static boolean isSymmetricAlgorithm(String algorithmName) {
        // The comparison is exact and case-sensitive, so any other name, including null, is
        // treated as symmetric.
        return !"RSA".equals(algorithmName) && !"RSA-OAEP".equals(algorithmName);
    }


    /**
     * Return the key for wrapping a symmetric key, based on the definition in the encryption policy.
     * The key may be a SecretKey or a PublicKey, depending on the algorithm requested.
     */
    public static Key resolveWrappingKey(EncryptionPolicy policy, ProcessState state) throws ProcessException {
        return resolveKeyForAlgorithm(policy, policy.getKeyWrappingAlgorithm(), policy.getSymmetricKey(), state);
    }

    /**
     * Return the encryption key to use with an algorithm, based on the configured location for that key.
     * RSA and RSA-OAEP keys are asymmetric, other algorithms assumed to use symmetric keys.
     */
    public static Key resolveKeyForAlgorithm(EncryptionPolicy policy, String algorithmName, String base64Key, ProcessState state) throws ProcessException {
        Key key;
        // For asymmetric algorithms base64Key is ignored, and the key comes from the peer
        // certificate instead.
        if (isSymmetricAlgorithm(algorithmName)) {
            key = createSecretKey(base64Key, algorithmName);
        } else {
            key = resolvePublicKey(policy, state);
        }
        return key;
    }
}

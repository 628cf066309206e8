// Stand-in for the Cryptix OpenPGP provider (not served): registers as "CryptixOpenPGP" and offers the OpenPGP key ring, key generation and builders, done with BouncyCastle OpenPGP.
package cryptix.openpgp.provider;

import cryptix.openpgp.PGPCertificate;
import cryptix.openpgp.PGPCertificateParameterBuilder;
import cryptix.openpgp.PGPPrincipal;
import cryptix.openpgp.PGPPrivateKey;
import cryptix.openpgp.PGPPublicKey;
import cryptix.openpgp.util.BouncyCastle;
import cryptix.pki.CertificateBuilder;
import cryptix.pki.KeyBundle;
import cryptix.pki.KeyBundleFactory;
import cryptix.pki.PrincipalBuilder;
import cryptix.pki.PrincipalException;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;

import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;

/**
 * The OpenPGP provider.
 */
public class CryptixOpenPGP extends Provider {

    private static final long serialVersionUID = 1L;

    private static final String PACKAGE = CryptixOpenPGP.class.getPackage().getName() + ".";
    private static final String SELF = CryptixOpenPGP.class.getName() + "$";

    public CryptixOpenPGP() {
        super("CryptixOpenPGP", "1.0", "OpenPGP key rings, keys and messages (BouncyCastle OpenPGP)");
        for (String ring : new String[] {"OpenPGP/KeyRing", "OpenPGP/Keyring"}) {
            put("KeyStore." + ring, PACKAGE + "PGPKeyRingKeyStore");
            put("ExtendedKeyStore." + ring, PACKAGE + "PGPKeyRing");
            put("CertStore." + ring, PACKAGE + "PGPKeyRingCertStore");
            put("ExtendedCertStore." + ring, PACKAGE + "PGPKeyRingCertStore");
        }
        put("KeyPairGenerator.OpenPGP/Signing/DSA", SELF + "SigningDSA");
        put("KeyPairGenerator.OpenPGP/Signing/RSA", SELF + "SigningRSA");
        put("KeyPairGenerator.OpenPGP/Signing/ElGamal", SELF + "SigningElGamal");
        put("KeyPairGenerator.OpenPGP/Encryption/RSA", SELF + "EncryptionRSA");
        put("KeyPairGenerator.OpenPGP/Encryption/ElGamal", SELF + "EncryptionElGamal");
        put("PrincipalBuilder.OpenPGP/UserID", SELF + "UserIdBuilder");
        put("CertificateBuilder.OpenPGP", SELF + "SelfCertificateBuilder");
        put("CertificateBuilder.OpenPGP/Self", SELF + "SelfCertificateBuilder");
        put("KeyBundleFactory.OpenPGP", SELF + "BundleFactory");
        put("KeyIDFactory.OpenPGP", PACKAGE + "PGPKeyIDFactory");
        put("EncryptedMessageBuilder.OpenPGP", PACKAGE + "EncryptedMessageGenerator");
        put("KeyBundleMessageBuilder.OpenPGP", "cryptix.openpgp.PGPArmouredMessage");
        put("LiteralMessageBuilder.OpenPGP", PACKAGE + "LiteralMessageGenerator");
        put("SignedMessageBuilder.OpenPGP", PACKAGE + "SignedMessageGenerator");
        put("CompressedMessageBuilder.OpenPGP", PACKAGE + "CompressedMessageGenerator");
        put("MessageFactory.OpenPGP", PACKAGE + "FsPgpMessageFactory");
    }

    /**
     * Generates OpenPGP key pairs ({@link PGPPublicKey} and {@link PGPPrivateKey}) created now.
     */
    abstract static class OpenPgpKeyPairGenerator extends KeyPairGeneratorSpi {

        private final String jcaAlgorithm;
        private final int pgpAlgorithm;
        private KeyPairGenerator generator;

        OpenPgpKeyPairGenerator(final String jcaAlgorithm, final int pgpAlgorithm) {
            this.jcaAlgorithm = jcaAlgorithm;
            this.pgpAlgorithm = pgpAlgorithm;
        }

        @Override
        public void initialize(final int keySize, final SecureRandom random) {
            try {
                generator = KeyPairGenerator.getInstance(jcaAlgorithm, BouncyCastle.provider());
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
            generator.initialize(keySize, random);
        }

        @Override
        public KeyPair generateKeyPair() {
            if (generator == null) {
                initialize(2048, new SecureRandom());
            }
            try {
                final PGPKeyPair pair = new JcaPGPKeyPair(pgpAlgorithm, generator.generateKeyPair(), new Date());
                return new KeyPair(PGPPublicKey.of(pair.getPublicKey()),
                        new PGPPrivateKey(pair.getPrivateKey(), pair.getPublicKey()));
            } catch (PGPException e) {
                throw new ProviderException("Cannot make an OpenPGP key: " + e.getMessage(), e);
            }
        }
    }

    /** DSA signing keys. */
    public static final class SigningDSA extends OpenPgpKeyPairGenerator {
        public SigningDSA() {
            super("DSA", PublicKeyAlgorithmTags.DSA);
        }
    }

    /** RSA signing keys. */
    public static final class SigningRSA extends OpenPgpKeyPairGenerator {
        public SigningRSA() {
            super("RSA", PublicKeyAlgorithmTags.RSA_GENERAL);
        }
    }

    /** ElGamal keys marked for signing and encryption. */
    public static final class SigningElGamal extends OpenPgpKeyPairGenerator {
        public SigningElGamal() {
            super("ElGamal", PublicKeyAlgorithmTags.ELGAMAL_GENERAL);
        }
    }

    /** RSA encryption keys. */
    public static final class EncryptionRSA extends OpenPgpKeyPairGenerator {
        public EncryptionRSA() {
            super("RSA", PublicKeyAlgorithmTags.RSA_GENERAL);
        }
    }

    /** ElGamal encryption keys. */
    public static final class EncryptionElGamal extends OpenPgpKeyPairGenerator {
        public EncryptionElGamal() {
            super("ElGamal", PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT);
        }
    }

    /**
     * Makes user ids.
     */
    public static final class UserIdBuilder extends PrincipalBuilder {
        @Override
        public Principal build(final String name) throws PrincipalException {
            if (name == null || name.trim().isEmpty()) {
                throw new PrincipalException("Empty user id");
            }
            return new PGPPrincipal(name);
        }
    }

    /**
     * Makes empty OpenPGP key bundles.
     */
    public static final class BundleFactory extends KeyBundleFactory {
        @Override
        public KeyBundle generateEmptyKeyBundle() {
            return new PGPKeyBundleImpl();
        }
    }

    /**
     * Certifies a user id for a main key with a positive self-signature (SHA-256): the key
     * certifies and signs, prefers AES-256, AES-128 and CAST5, SHA-256 and SHA-1, ZIP and ZLIB, and
     * expires after the lifetime of the parameters when one is set.
     */
    public static final class SelfCertificateBuilder extends CertificateBuilder {
        @Override
        public Certificate build(final PublicKey subjectKey, final Principal subject, final PrivateKey issuerKey,
                final SecureRandom random, final AlgorithmParameterSpec parameters) throws CertificateException {
            if (!(subjectKey instanceof PGPPublicKey) || !(issuerKey instanceof PGPPrivateKey)) {
                throw new CertificateException("OpenPGP keys expected");
            }
            final org.bouncycastle.openpgp.PGPPublicKey key = ((PGPPublicKey) subjectKey).getKey();
            try {
                final PGPSignatureGenerator generator = new PGPSignatureGenerator(
                        new JcaPGPContentSignerBuilder(key.getAlgorithm(), HashAlgorithmTags.SHA256)
                                .setProvider(BouncyCastle.provider())
                                .setSecureRandom(random == null ? new SecureRandom() : random));
                generator.init(PGPSignature.POSITIVE_CERTIFICATION, ((PGPPrivateKey) issuerKey).getKey());
                final PGPSignatureSubpacketGenerator hashed = new PGPSignatureSubpacketGenerator();
                hashed.setKeyFlags(false, KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA);
                hashed.setPreferredSymmetricAlgorithms(false, new int[] {SymmetricKeyAlgorithmTags.AES_256,
                    SymmetricKeyAlgorithmTags.AES_128, SymmetricKeyAlgorithmTags.CAST5});
                hashed.setPreferredHashAlgorithms(false, new int[] {HashAlgorithmTags.SHA256, HashAlgorithmTags.SHA1});
                hashed.setPreferredCompressionAlgorithms(false, new int[] {CompressionAlgorithmTags.ZIP,
                    CompressionAlgorithmTags.ZLIB});
                if (parameters instanceof PGPCertificateParameterBuilder.Parameters
                        && ((PGPCertificateParameterBuilder.Parameters) parameters).getLifetimeSeconds() > 0) {
                    hashed.setKeyExpirationTime(false,
                            ((PGPCertificateParameterBuilder.Parameters) parameters).getLifetimeSeconds());
                }
                generator.setHashedSubpackets(hashed.generate());
                final String userId = subject.getName();
                final PGPSignature certification = generator.generateCertification(userId, key);
                return new PGPCertificate(org.bouncycastle.openpgp.PGPPublicKey.addCertification(key, userId, certification));
            } catch (PGPException e) {
                throw new CertificateException("Cannot certify the user id: " + e.getMessage(), e);
            }
        }
    }
}

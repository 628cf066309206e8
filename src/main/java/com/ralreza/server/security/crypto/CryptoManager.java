/*
 * Sets up the process-wide JCA provider list once, from a static initializer, and then answers
 * algorithm and signing questions against it. configureProviders registers extra providers in a
 * fixed order and then visits each known provider. Some providers only gain Alg.Alias entries
 * through addAliases. Others are cut down by registerAlgorithms to an allow-list of AlgorithmEntry
 * objects, and every key not named in that list is dropped. The static fields
 * defaultRandomAlgorithm, savedHardwareRng and configurationErrors are shared by these steps: the
 * HSM step chooses the SecureRandom algorithm and saves or restores its RNG entry, and failures
 * are collected instead of thrown. advance later replays the collected errors and reconfigures the
 * HSM provider, and the report methods read the finished provider tables back for logging.
 */
package com.ralreza.server.security.crypto;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.security.crypto.provider.FsJceProvider;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.server.security.pki.CertificateGenerator;
import com.ralreza.system.HardwareDetector;
import com.ralreza.util.JavaSecurityConfig;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.Stage;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.oid.Oid;
import com.ncipher.provider.FirmwareAutodetect;
import com.ncipher.provider.km.nCipherKM;

import cryptix.jce.provider.CryptixCrypto;
import cryptix.jce.util.SecureRandomPool;
import cryptix.openpgp.provider.CryptixOpenPGP;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import sun.net.InetAddressCachePolicy;

/**
 * Singleton manager: the provider setup runs at class load, and an instance only adds lifecycle
 * hooks around it. The class-level annotation has enabled = false, while getInstance and
 * isHardwareRNG each carry their own ManagedOperation.
 */
@ManagedOperation(enabled = false)
public final class CryptoManager extends ManagerBase {
    /**
     * Number of times createNcipherProviderWithRetry calls createNcipherProvider before it
     * rethrows the last RuntimeException; with 10 attempts and a 6 second pause between them, the
     * waiting adds up to at most 54 seconds.
     */
    public static final int MAX_PROVIDER_ATTEMPTS = 10;

    /**
     * 90 000 ms budget for waitForHsmInitialization; POLL_INTERVAL_MILLIS (1 000 ms) is the pause
     * between readiness checks, so there are about 90 polls before the warning is logged.
     */
    private static final long HSM_INIT_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(90);
    private static final long POLL_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(1);

    /**
     * JCA legacy key prefix: a key "Alg.Alias.<Engine>.<alias>" maps the alias to the standard
     * name stored as its value. addAliases writes keys of this form, and getAliases and
     * registerAlgorithms recognise them.
     */
    private static final String ALIAS_PREFIX = "Alg.Alias.";
    /**
     * Keys with this prefix describe the provider itself; registerAlgorithms never removes them,
     * and getProviderAlgorithms leaves them out of the numbered list.
     */
    private static final String PROVIDER_PREFIX = "Provider.";

    // Engine prefixes (taken from engine class names in the java.security package.)
    private static final String CIPHER_PREFIX = "Cipher.";
    public static final String SIGNATURE_PREFIX = "Signature.";
    private static final String KEY_AGREEMENT_PREFIX = "KeyAgreement.";
    private static final String KEY_GENERATOR_PREFIX = "KeyGenerator.";
    private static final String KEY_PAIR_GENERATOR_PREFIX = "KeyPairGenerator.";
    private static final String SECRET_KEY_FACTORY_PREFIX = "SecretKeyFactory.";
    private static final String KEY_FACTORY_PREFIX = "KeyFactory.";
    private static final String ALGORITHM_PARAMETER_GENERATOR_PREFIX = "AlgorithmParameterGenerator.";
    private static final String ALGORITHM_PARAMETERS_PREFIX = "AlgorithmParameters.";
    private static final String MAC_PREFIX = "Mac.";
    private static final String KEY_STORE_PREFIX = "KeyStore.";
    public static final String MESSAGE_DIGEST_PREFIX = "MessageDigest.";
    private static final String SECURE_RANDOM_PREFIX = "SecureRandom.";
    private static final String CERT_STORE_PREFIX = "CertStore.";
    public static final String CERTIFICATE_FACTORY_PREFIX = "CertificateFactory.";
    private static final String OID_PREFIX = "OID.";

    // Digest names
    public static final String MD5_ALGORITHM = "MD5";
    public static final String SHA1_ALGORITHM = "SHA-1";
    public static final String SHA224_ALGORITHM = "SHA-224";
    public static final String SHA256_ALGORITHM = "SHA-256";
    public static final String SHA384_ALGORITHM = "SHA-384";
    public static final String SHA512_ALGORITHM = "SHA-512";
    /**
     * Read-only set of the five SHA digest names; MD5 is deliberately not a member, so any check
     * against this set rejects it.
     */
    public static final Set<String> HASH_ALGORITHMS;

    static {
        Set<String> hashAlgorithms = new HashSet<>();
        hashAlgorithms.add(SHA1_ALGORITHM);
        hashAlgorithms.add(SHA224_ALGORITHM);
        hashAlgorithms.add(SHA256_ALGORITHM);
        hashAlgorithms.add(SHA384_ALGORITHM);
        hashAlgorithms.add(SHA512_ALGORITHM);
        // The wrapper makes add and remove throw UnsupportedOperationException, so callers cannot
        // change the shared set.
        HASH_ALGORITHMS = Collections.unmodifiableSet(hashAlgorithms);
    }

    // SecureRandom algorithm names
    public static final String NATIVE_PRNG_BLOCKING = "NativePRNGBlocking";

    /**
     * Security property that KeyStore.getDefaultType reads; registerProviders sets it to JKS, and
     * to NCIPHER_KEYSTORE when an HSM is detected.
     */
    public static final String KEYSTORE_TYPE_PROPERTY = "keystore.type";
    public static final String RSA_ALGORITHM = "RSA";
    public static final String RSA_PSS_ALGORITHM = "RSASSA-PSS";
    public static final String DSA_ALGORITHM = "DSA";
    public static final String EC_ALGORITHM = "EC";
    public static final String ECDSA_ALGORITHM = "ECDSA";
    public static final String MD5_WITH_RSA_SIGNATURE = "MD5withRSA";
    private static final String NONE_WITH_ECDSA_SIGNATURE = "NONEwithECDSA";
    public static final String SHA1_WITH_DSA_SIGNATURE = "SHA1withDSA";
    public static final String SHA1_WITH_RSA_SIGNATURE = "SHA1withRSA";
    public static final String SHA1_WITH_ECDSA_SIGNATURE = "SHA1withECDSA";
    public static final String SHA256_WITH_RSA_SIGNATURE = "SHA256withRSA";
    public static final String SHA256_WITH_ECDSA_SIGNATURE = "SHA256withECDSA";
    public static final String SHA384_WITH_RSA_SIGNATURE = "SHA384withRSA";
    public static final String SHA384_WITH_ECDSA_SIGNATURE = "SHA384withECDSA";
    public static final String SHA512_WITH_RSA_SIGNATURE = "SHA512withRSA";
    public static final String SHA512_WITH_ECDSA_SIGNATURE = "SHA512withECDSA";
    private static final String RAW_DSA_ALGORITHM = "RawDSA";
    private static final String RAW_RSA_ALGORITHM = "RawRSA";
    public static final String DSS_ALGORITHM = "DSS";
    private static final String SHA1PRNG_ALGORITHM = "SHA1PRNG";
    private static final String RNG_ALGORITHM = "RNG"; // ncipher alias
    /**
     * Full provider key "SecureRandom.RNG", used to save the hardware RNG entry and to put it back
     * on the NCIPHER provider.
     */
    private static final String SECURE_RANDOM_RNG_KEY = SECURE_RANDOM_PREFIX + RNG_ALGORITHM;

    // KeyStore types
    public static final String X509_CERT_TYPE = "X.509";
    public static final String JKS_KEYSTORE = "JKS";
    public static final String JCEKS_KEYSTORE = "JCEKS";
    public static final String PKCS12_KEYSTORE = "PKCS12";
    /**
     * KeyStore type kept on the NCIPHER provider and made the default keystore type when an HSM is
     * detected.
     */
    public static final String NCIPHER_KEYSTORE = "nCipher.sworld";

    // Cipher algorithm names
    private static final String DES_ALGORITHM = "DES";
    private static final String DESEDE_ALGORITHM = "DESede";
    public static final String RSA_OAEP_SHA1_TRANSFORMATION = RSA_ALGORITHM + "/ECB/OAEPWithSHA1AndMGF1Padding";
    public static final String RSA_OAEP_SHA1_DASH_TRANSFORMATION = RSA_ALGORITHM + "/ECB/OAEPWithSHA-1AndMGF1Padding";
    public static final String RSA_OAEP_SHA256_TRANSFORMATION = RSA_ALGORITHM + "/ECB/OAEPWithSHA-256AndMGF1Padding";
    public static final String RSA_NO_PADDING_TRANSFORMATION = RSA_ALGORITHM + "/ECB/NOPADDING";
    private static final String AES128_ALGORITHM = "AES-128";
    private static final String AES192_ALGORITHM = "AES-192";
    private static final String AES256_ALGORITHM = "AES-256";
    private static final String DESEDE_WRAP_ALGORITHM = "DESEDEWRAP";
    private static final String AES_WRAP_ALGORITHM = "AESWRAP";
    /**
     * Extra Cipher name that configureCryptixProvider appends to the RSA names, so it becomes one
     * more alias of the RSA cipher that Cryptix implements.
     */
    public static final String RSA_PKCS1_TRANSFORMATION = "RSA/ECB/PKCS#1";
    private static final String RSAES_OAEP_SHA1_ALGORITHM = "RSAES-OAEP-SHA1";
    private static final String RSAES_OAEP_SHA256_ALGORITHM = "RSAES-OAEP-SHA256";
    private static final String SHA256_RSA_PKCS1_ALGORITHM = "SHA-256/RSA/PKCS#1";
    private static final String SHA384_RSA_PKCS1_ALGORITHM = "SHA-384/RSA/PKCS#1";
    private static final String SHA512_RSA_PKCS1_ALGORITHM = "SHA-512/RSA/PKCS#1";
    private static final String TWOFISH_ALGORITHM = "Twofish";
    private static final String CAST5_ALGORITHM = "CAST5";
    private static final String PBE_PKCS12_ALGORITHM = "PBE/PKCS12";
    public static final String CBC_MODE = "CBC";
    public static final String ECB_MODE = "ECB";
    public static final String PKCS5_PADDING = "PKCS5Padding";
    public static final String NO_PADDING = "NoPadding";

    // KeyAgreement algorithm names
    private static final String DIFFIE_HELLMAN_ALGORITHM = "DiffieHellman";
    private static final String ECDH_ALGORITHM = "ECDH";
    public static final String DH_ALGORITHM = "DH";

    // Mac algorithm names
    public static final String HMAC_MD5_ALGORITHM = "HmacMD5";
    public static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
    public static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";
    private static final String HMAC_ALGORITHM = "HMAC";

    public static final String ELGAMAL_ALGORITHM = "ElGamal";

    // Protocol algorithms
    public static final String TLS_PROTOCOL = "TLS";

    // OpenPGP engines and algorithm names.
    private static final String EXTENDED_KEY_STORE_PREFIX = "ExtendedKeyStore.";
    private static final String EXTENDED_CERT_STORE_PREFIX = "ExtendedCertStore.";
    private static final String PRINCIPAL_BUILDER_PREFIX = "PrincipalBuilder.";
    private static final String CERTIFICATE_BUILDER_PREFIX = "CertificateBuilder.";
    private static final String KEY_BUNDLE_FACTORY_PREFIX = "KeyBundleFactory.";
    private static final String KEY_ID_FACTORY_PREFIX = "KeyIDFactory.";
    private static final String ENCRYPTED_MESSAGE_BUILDER_PREFIX = "EncryptedMessageBuilder.";
    private static final String KEY_BUNDLE_MESSAGE_BUILDER_PREFIX = "KeyBundleMessageBuilder.";
    private static final String LITERAL_MESSAGE_BUILDER_PREFIX = "LiteralMessageBuilder.";
    private static final String SIGNED_MESSAGE_BUILDER_PREFIX = "SignedMessageBuilder.";
    private static final String COMPRESSED_MESSAGE_BUILDER_PREFIX = "CompressedMessageBuilder.";
    private static final String MESSAGE_FACTORY_PREFIX = "MessageFactory.";

    private static final String OPENPGP_PROVIDER = "OpenPGP";
    private static final String OPENPGP_KEYRING = "OpenPGP/KeyRing";
    private static final String OPENPGP_KEYRING_ALT = "OpenPGP/Keyring";
    private static final String OPENPGP_SIGNING_DSA = "OpenPGP/Signing/DSA";
    private static final String OPENPGP_SIGNING_RSA = "OpenPGP/Signing/RSA";
    private static final String OPENPGP_SIGNING_ELGAMAL = "OpenPGP/Signing/ElGamal";
    private static final String OPENPGP_ENCRYPTION_RSA = "OpenPGP/Encryption/RSA";
    private static final String OPENPGP_ENCRYPTION_ELGAMAL = "OpenPGP/Encryption/ElGamal";
    private static final String OPENPGP_SELF = "OpenPGP/Self";
    private static final String OPENPGP_USER_ID = "OpenPGP/UserID";

    /**
     * Software SecureRandom name; defaultRandomAlgorithm starts here and goes back to it whenever
     * the hardware RNG is turned off.
     */
    public static final String SHA1PRNG_NAME = "SHA1PRNG";
    private static final String RNG_NAME = "RNG";

    private static final String WITH_SEPARATOR = "with";
    private static final String SLASH_SEPARATOR = "/";

    /**
     * Shared zero-length result, returned by getAliases and getDirectoryNames; an empty array
     * cannot be changed, so sharing one instance is harmless.
     */
    private static final String[] EMPTY_STRINGS = new String[0];

    /**
     * Every name, OID and "OID."-prefixed OID under which RSA should be found. When a list like
     * this goes to addAliases, the last name the provider really implements becomes the target of
     * all the others.
     */
    private static final String[] RSA_ALGORITHM_NAMES = new String[] {
            RSA_ALGORITHM,
            Oid.RSA_ENCRYPTION.getOidString(),
            OID_PREFIX + Oid.RSA_ENCRYPTION.getOidString(),
            "RSAEncryption"
    };
    private static final String[] RSA_PSS_ALGORITHM_NAMES = new String[] {
            RSA_PSS_ALGORITHM,
            "RSAPSS",
            Oid.SHA1_WITH_RSASSA_PSS.getOidString(),
            OID_PREFIX + Oid.SHA1_WITH_RSASSA_PSS.getOidString()
    };
    private static final String[] ECDSA_ALGORITHM_NAMES = new String[] {
            ECDSA_ALGORITHM
    };
    private static final String[] RAW_RSA_ALGORITHM_NAMES = new String[] {
            RAW_RSA_ALGORITHM,
            "NONEwithRSA"
    };
    private static final String[] DSA_ALGORITHM_NAMES = new String[] {
            DSA_ALGORITHM,
            Oid.DSA.getOidString(),
            OID_PREFIX + Oid.DSA.getOidString(),
            Oid.DSA_2.getOidString(),
            OID_PREFIX + Oid.DSA_2.getOidString()
    };
    private static final String[] DH_ALGORITHM_NAMES = new String[] {
            DH_ALGORITHM,
            DIFFIE_HELLMAN_ALGORITHM,
            Oid.DH_KEY_AGREEMENT.getOidString(),
            OID_PREFIX + Oid.DH_KEY_AGREEMENT.getOidString()
    };
    private static final String[] EC_ALGORITHM_NAMES = new String[] {
            EC_ALGORITHM,
            Oid.EC_PUBLIC_KEY.getOidString(),
            OID_PREFIX + Oid.EC_PUBLIC_KEY.getOidString()
    };
    private static final String[] ECDH_ALGORITHM_NAMES = new String[] {
            ECDH_ALGORITHM
    };

    /**
     * Spellings of SHA-1 that buildSignatureAliases combines with each key algorithm name, and
     * that configureSunProvider adds as MessageDigest aliases.
     */
    private static final String[] SHA1_ALIASES = new String[] {
            SHA1_ALGORITHM,
            "SHA",
            "SHA1",
            Oid.SHA1.getOidString()
    };
    private static final String[] SHA224_ALIASES = new String[] { SHA224_ALGORITHM, "SHA224" };
    private static final String[] SHA256_ALIASES = new String[] { SHA256_ALGORITHM, "SHA256" };
    private static final String[] SHA384_ALIASES = new String[] { SHA384_ALGORITHM, "SHA384" };
    /**
     * SHA-512 spellings; the short forms "SHA-5" and "SHA5" also resolve to SHA-512 wherever this
     * array is used as an alias list.
     */
    private static final String[] SHA512_ALIASES = new String[] { SHA512_ALGORITHM, "SHA512", "SHA-5", "SHA5" };

    /**
     * For example, 4 SHA-1 spellings times 5 DSA names times 4 forms gives 80 generated names such
     * as "SHA1withDSA", "DSAwithSHA", "SHA-1/DSA" and "DSA/SHA1". The extras then add the OID
     * forms and "DSS", and their "SHA1withDSA" is already in the set, so it is not repeated.
     */
    private static final String[] DSA_SIGNATURE_NAMES = buildSignatureAliases(SHA1_ALIASES, DSA_ALGORITHM_NAMES, new String[] {
            SHA1_WITH_DSA_SIGNATURE,
            Oid.DSA_WITH_SHA1.getOidString(),
            OID_PREFIX + Oid.DSA_WITH_SHA1.getOidString(),
            Oid.DSA_WITH_SHA1_2.getOidString(),
            OID_PREFIX + Oid.DSA_WITH_SHA1_2.getOidString(),
            Oid.DSA_WITH_SHA.getOidString(),
            OID_PREFIX + Oid.DSA_WITH_SHA.getOidString(),
            Oid.DSA_WITH_SHA1_3.getOidString(),
            OID_PREFIX + Oid.DSA_WITH_SHA1_3.getOidString(),
            DSS_ALGORITHM
    });
    /**
     * Combines the SHA-1 spellings with the RSA names in four orders, then appends the SHA1withRSA
     * OIDs; configureNcipherProviders, configureCryptixProvider and configureBouncyCastle all use
     * this one list.
     */
    private static final String[] SHA1_RSA_SIGNATURE_NAMES = buildSignatureAliases(SHA1_ALIASES, RSA_ALGORITHM_NAMES, new String[] {
            SHA1_WITH_RSA_SIGNATURE,
            Oid.SHA1_WITH_RSA_SIGNATURE.getOidString(),
            OID_PREFIX + Oid.SHA1_WITH_RSA_SIGNATURE.getOidString(),
            Oid.SHA1_WITH_RSA_ENCRYPTION.getOidString(),
            OID_PREFIX + Oid.SHA1_WITH_RSA_ENCRYPTION.getOidString()
    });
    private static final String[] SHA1_ECDSA_SIGNATURE_NAMES = buildSignatureAliases(SHA1_ALIASES, ECDSA_ALGORITHM_NAMES, new String[] {
            ECDSA_ALGORITHM,
            Oid.ECDSA_WITH_SHA1.getOidString(),
            OID_PREFIX + Oid.ECDSA_WITH_SHA1.getOidString(),
            Oid.ECDSA.getOidString(),
            OID_PREFIX + Oid.ECDSA.getOidString()
    });
    private static final String[] SHA256_RSA_SIGNATURE_NAMES = buildSignatureAliases(SHA256_ALIASES, RSA_ALGORITHM_NAMES, new String[] {
            SHA256_WITH_RSA_SIGNATURE,
            Oid.SHA256_WITH_RSA_ENCRYPTION.getOidString(),
            OID_PREFIX + Oid.SHA256_WITH_RSA_ENCRYPTION.getOidString()
    });
    private static final String[] SHA256_ECDSA_SIGNATURE_NAMES = buildSignatureAliases(SHA256_ALIASES, ECDSA_ALGORITHM_NAMES, new String[] {
            SHA256_WITH_ECDSA_SIGNATURE,
            Oid.ECDSA_WITH_SHA256.getOidString(),
            OID_PREFIX + Oid.ECDSA_WITH_SHA256.getOidString()
    });
    private static final String[] SHA384_RSA_SIGNATURE_NAMES = buildSignatureAliases(SHA384_ALIASES, RSA_ALGORITHM_NAMES, new String[] {
            SHA384_WITH_RSA_SIGNATURE,
            Oid.SHA384_WITH_RSA_ENCRYPTION.getOidString(),
            OID_PREFIX + Oid.SHA384_WITH_RSA_ENCRYPTION.getOidString()
    });
    private static final String[] SHA384_ECDSA_SIGNATURE_NAMES = buildSignatureAliases(SHA384_ALIASES, ECDSA_ALGORITHM_NAMES, new String[] {
            SHA384_WITH_ECDSA_SIGNATURE,
            Oid.ECDSA_WITH_SHA384.getOidString(),
            OID_PREFIX + Oid.ECDSA_WITH_SHA384.getOidString()
    });
    private static final String[] SHA512_RSA_SIGNATURE_NAMES = buildSignatureAliases(SHA512_ALIASES, RSA_ALGORITHM_NAMES, new String[] {
            SHA512_WITH_RSA_SIGNATURE,
            Oid.SHA512_WITH_RSA_ENCRYPTION.getOidString(),
            OID_PREFIX + Oid.SHA512_WITH_RSA_ENCRYPTION.getOidString()
    });
    private static final String[] SHA512_ECDSA_SIGNATURE_NAMES = buildSignatureAliases(SHA512_ALIASES, ECDSA_ALGORITHM_NAMES, new String[] {
            SHA512_WITH_ECDSA_SIGNATURE,
            Oid.ECDSA_WITH_SHA512.getOidString(),
            OID_PREFIX + Oid.ECDSA_WITH_SHA512.getOidString()
    });
    /**
     * Written out by hand instead of built by buildSignatureAliases, so only these nine MD5/RSA
     * spellings are recognised.
     */
    private static final String[] MD5_RSA_SIGNATURE_NAMES = new String[] {
            MD5_WITH_RSA_SIGNATURE,
            Oid.MD5_WITH_RSA_ENCRYPTION.getOidString(),
            OID_PREFIX + Oid.MD5_WITH_RSA_ENCRYPTION.getOidString(),
            Oid.MD5_WITH_RSA_SIGNATURE.getOidString(),
            OID_PREFIX + Oid.MD5_WITH_RSA_SIGNATURE.getOidString(),
            "MD5/RSA",
            "RSA/MD5",
            "RSAwithMD5",
            "MD5WithRSAEncryption"
    };

    private static final String[] RIPEMD160_NAMES = new String[] {
            "RIPEMD160"
    };

    // Mac algorithm names
    private static final String[] HMAC_SHA1_NAMES = new String[] {
            HMAC_SHA1_ALGORITHM,
            "HMACSHA",
            "HMAC-SHA",
            "HMAC-SHA1",
            "HmacSha1"
    };

    // 3DES alias names
    private static final String[] DESEDE_NAMES = new String[] {
            DESEDE_ALGORITHM,
            "DESEDE",
            "TripleDES",
            "DES3",
            "Triple-DES",
            Oid.DES_EDE3_CBC.getOidString()
    };

    private static final String[] HMAC_MD5_NAMES = new String[] {
            HMAC_MD5_ALGORITHM,
            "HMAC-MD5"
    };

    private static final String[] HMAC_RIPEMD160_NAMES = new String[] {
            "HMAC-RIPEMD160",
            "HmacRipeMd160"
    };

    // KeyStore/Certificate algorithm names
    private static final String[] X509_NAMES = new String[] { X509_CERT_TYPE, "X509" };

    /**
     * RSA Cipher keys deleted from SunJCE by configureSunJce, only when isBroadcomPresent is true.
     */
    private static final String[] RSA_CIPHER_ALIASES_TO_REMOVE = new String[] {
            CIPHER_PREFIX + RSA_ALGORITHM,
            CIPHER_PREFIX + RSA_ALGORITHM + " SupportedKeyClasses",
            CIPHER_PREFIX + RSA_ALGORITHM + " SupportedModes",
            CIPHER_PREFIX + RSA_ALGORITHM + " SupportedPaddings",
    };

    /**
     * Keys configureSunMsCapi deletes one by one; unlike RSA_CIPHER_ALIASES_TO_REMOVE it also
     * removes the explicit "RSA/ECB/PKCS1Padding" key.
     */
    private static final String[] MSCAPI_REMOVED_ALGORITHMS = new String[] {
            CIPHER_PREFIX + RSA_ALGORITHM,
            CIPHER_PREFIX + RSA_ALGORITHM + " SupportedKeyClasses",
            CIPHER_PREFIX + RSA_ALGORITHM + " SupportedModes",
            CIPHER_PREFIX + RSA_ALGORITHM + " SupportedPaddings",
            CIPHER_PREFIX + RSA_ALGORITHM + "/ECB/PKCS1Padding" };

    /**
     * Keys that configureIbmJce deletes one by one from the IBM_JCE provider. Provider.remove
     * returns null for a key that is absent, so names missing from that provider cause no error.
     */
    private static final String[] IBM_REMOVED_ALGORITHMS = new String[] {
            ALGORITHM_PARAMETERS_PREFIX + DSA_ALGORITHM,
            ALGORITHM_PARAMETERS_PREFIX + "PBM",
            ALGORITHM_PARAMETERS_PREFIX + "Mars",
            CIPHER_PREFIX + "Mars",
            CIPHER_PREFIX + "PBEWithMD2AndDES",
            CIPHER_PREFIX + "PBEWithMD2AndRC2",
            CIPHER_PREFIX + "PBEWithMD2AndTripleDES",
            CIPHER_PREFIX + "PBDJivcZS3DzcEJ3",
            CIPHER_PREFIX + "PBEWithSHA1AndTripleDES",
            CIPHER_PREFIX + "PBEWithSHAAnd128BitRC2",
            CIPHER_PREFIX + "PBEWithSHAAnd128BitRC4",
            CIPHER_PREFIX + "PBEWithSHAAnd2KeyTripleDES",
            CIPHER_PREFIX + "PBEWithSHAAnd3KeyTripleDES",
            CIPHER_PREFIX + "PBEWithSHAAnd40BitRC4",
            CIPHER_PREFIX + "PBEWithSHAAndDES",
            CIPHER_PREFIX + "PBEWithSHAAndRC2",
            CIPHER_PREFIX + "RC4",
            CIPHER_PREFIX + RSA_ALGORITHM + " SupportedPaddings",
            CIPHER_PREFIX + RSA_ALGORITHM + "/ECB/PKCS1Padding",
            CIPHER_PREFIX + RSA_ALGORITHM + "/SSL/PKCS1Padding",
            CIPHER_PREFIX + RSA_ALGORITHM + "withNoPad",
            CIPHER_PREFIX + "Seal",
            CIPHER_PREFIX + "TripleDES/" + CBC_MODE + "/" + NO_PADDING,
            KEY_GENERATOR_PREFIX + "HmacMD2",
            KEY_GENERATOR_PREFIX + "Mars",
            KEY_GENERATOR_PREFIX + "RC4",
            KEY_GENERATOR_PREFIX + "Seal",
            KEY_STORE_PREFIX + PKCS12_KEYSTORE,
            KEY_STORE_PREFIX + PKCS12_KEYSTORE + "JarSigner",
            KEY_STORE_PREFIX + PKCS12_KEYSTORE + "S2",
            MAC_PREFIX + "HmacMD2",
            MAC_PREFIX + "PBM",
            MESSAGE_DIGEST_PREFIX + "MD4",
            MESSAGE_DIGEST_PREFIX + "MD5old",
            SECRET_KEY_FACTORY_PREFIX + "AES",
            SECRET_KEY_FACTORY_PREFIX + "Mars",
            SECRET_KEY_FACTORY_PREFIX + "PBEWithMD2AndDES",
            SECRET_KEY_FACTORY_PREFIX + "PBKNjrgBW9AcnWY0",
            SECRET_KEY_FACTORY_PREFIX + "PBEWithMD2AndTripleDES",
            SECRET_KEY_FACTORY_PREFIX + "PBDJivcZS3DzcEJ3",
            SECRET_KEY_FACTORY_PREFIX + "PBEWithSHA1AndTripleDES",
            SECRET_KEY_FACTORY_PREFIX + "PBEWithSHAAnd128BitRC2",
            SECRET_KEY_FACTORY_PREFIX + "PBEWithSHAAnd128BitRC4",
            SECRET_KEY_FACTORY_PREFIX + "PBEWithSHAAnd2KeyTripleDES",
            SECRET_KEY_FACTORY_PREFIX + "PBEWithSHAAnd3KeyTripleDES",
            SECRET_KEY_FACTORY_PREFIX + "PBEWithSHAAnd40BitRC4",
            SECRET_KEY_FACTORY_PREFIX + "PBEWithSHAAndTripleDES",
            SECRET_KEY_FACTORY_PREFIX + "PBKDF1",
            SECRET_KEY_FACTORY_PREFIX + "PBKDF2",
            SECRET_KEY_FACTORY_PREFIX + "PKCS5KEY",
            SECRET_KEY_FACTORY_PREFIX + "RC2",
            SECRET_KEY_FACTORY_PREFIX + "RC4",
            SECRET_KEY_FACTORY_PREFIX + "Seal"
    };
    /**
     * Lazily created by getInstance; the constructor is private and getInstance is its only
     * caller, so this is the one instance and advance returns it.
     */
    private static CryptoManager INSTANCE;

    /**
     * SecureRandom algorithm name used by getSecureRandom. configureNcipherProviders switches it
     * between "RNG" and SHA1PRNG, and configureProviders resets it to SHA1PRNG before that call.
     */
    private static String defaultRandomAlgorithm = SHA1PRNG_NAME;

    // Hardware RNG entry saved while the nCipher provider is configured without it.
    private static Object savedHardwareRng;
    /**
     * Failures gathered during provider setup; advance logs every entry and nothing removes them.
     * This field and the two above must stay declared before the static block below, which runs
     * configureProviders; moved after it, the list would still be null when addAliases adds to it.
     */
    private static final List<Exception> configurationErrors = new ArrayList<Exception>();

    static {
        // Allow unlimited key sizes for encrypt/decrypt.
        Security.setProperty("crypto.policy", "unlimited");
        // Runs at class load, after the unlimited crypto policy is set and before any property
        // below; it catches its own exceptions, so a provider failure does not stop class
        // initialization.
        configureProviders();
        // DNS cache time of 10 minutes, that is "600" seconds, applied JVM-wide through the
        // security property.
        Security.setProperty("networkaddress.cache.ttl", String.valueOf(TimeUnit.MINUTES.toSeconds(10)));
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        // Reduces the WebSphere MQ logging noise.
        System.setProperty("com.ibm.msg.client.commonservices.log.status", "OFF");
        System.setProperty("com.ibm.msg.client.wmq.receiveConversionCCSID", "1208");
        // Sets TCP connection timeout to 10 seconds.
        System.setProperty("com.ibm.mq.cfg.TCP.Connect_Timeout", "10");
        // Suppress MQ FFST (First Failure Support Technology) output.
        System.setProperty("com.ibm.msg.client.commonservices.ffst.suppress", "-1");
        System.setProperty("com.ibm.mq.cfg.jmqi.useMQCSPauthentication", "N");
        System.setProperty("org.mortbay.http.PathMap.separators", ",");
        if (JavaSecurityConfig.isAtLeastJava8()) {
            System.setProperty("jdk.tls.ephemeralDHKeySize", "2048");
        }

        System.setProperty("com.ibm.mq.cfg.useIBMCipherMappings", "false");

        System.setProperty("com.ibm.mq.cfg.preferTLS", "true");

        // Weblogic tuning: 300 MB message size, socket readers and thread pool size.
        System.setProperty("weblogic.MaxMessageSize", "300000000");
        System.setProperty("weblogic.ThreadPoolPercentSocketReaders", "90");
        System.setProperty("weblogic.SocketReaders", "9");
        // One value, 128 on amd64 and 16 otherwise, feeds both the thread pool size and the thread
        // count properties below.
        final String psc_thread_pool_size = SystemUtil.isAmd64() ? "128" : "16";
        System.setProperty("weblogic.ThreadPoolSize", psc_thread_pool_size);
        System.setProperty("weblogic.ThreadCount", psc_thread_pool_size);

        System.setProperty("jdk.tls.acknowledgeCloseNotify", "true");
    }

    /**
     * The name key and the number are passed to ManagerBase as they stand; construction has the
     * side effect of registering with ConfigurationManager.
     */
    private CryptoManager() {
        super("PSC_CRYPTO_MANAGER_NAME", 4);

        // From here on, ConfigurationManager holds a reference to this manager as a reload
        // listener.
        ConfigurationManager.getInstance().addReloadListener(this);
    }

    /**
     * Synchronized so two threads cannot both see INSTANCE as null and build two managers that
     * each register a reload listener.
     */
    @ManagedOperation
    public synchronized static CryptoManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CryptoManager();
        }
        return INSTANCE;
    }

    /**
     * Returns the hash names usable for signing with this key, starting from SHA-1, SHA-256,
     * SHA-384 and SHA-512 (SHA-224 is never offered). It first drops hashes the HSM firmware
     * cannot handle, then keeps only hashes for which CertificateGenerator can build a content
     * signer.
     */
    public static List<String> getSupportedSigningAlgorithms(PrivateKey caPrivateKey) {
        List<String> supportedSigningAlgorithms = new ArrayList<String>(
            Arrays.asList(SHA1_ALGORITHM, SHA256_ALGORITHM, SHA384_ALGORITHM, SHA512_ALGORITHM));
        // The firmware checks run only when the default keystore is HSM-protected; SHA-1 is never
        // checked here, so it reaches the signer test below.
        if (SecurityWorldManager.isDefaultKeyStoreProtected()) {
            if (!FirmwareAutodetect.isFullySupported(getSignatureEngineName(SHA256_ALGORITHM, caPrivateKey))) {
                supportedSigningAlgorithms.remove(SHA256_ALGORITHM);
            }
            if (!FirmwareAutodetect.isFullySupported(getSignatureEngineName(SHA384_ALGORITHM, caPrivateKey))) {
                supportedSigningAlgorithms.remove(SHA384_ALGORITHM);
            }
            if (!FirmwareAutodetect.isFullySupported(getSignatureEngineName(SHA512_ALGORITHM, caPrivateKey))) {
                supportedSigningAlgorithms.remove(SHA512_ALGORITHM);
            }
        }
        // Uses the iterator's remove so entries can be dropped while walking the list; a hash
        // whose signer comes back null or throws any exception is removed.
        for (Iterator<String> ismaIter = supportedSigningAlgorithms.iterator(); ismaIter.hasNext(); ) {
            String hash = ismaIter.next();
            try {
                if (CertificateGenerator.createContentSigner(caPrivateKey, getSignatureAlgorithm(hash, caPrivateKey)) == null) {
                    ismaIter.remove();
                }
            } catch (Exception e) {
                ismaIter.remove();
            }
        }
        return supportedSigningAlgorithms;
    }

    /**
     * For example, SHA-256 with an EC key gives "Signature.SHA256withECDSA", the provider-key form
     * that FirmwareAutodetect.isFullySupported is asked about.
     */
    private static String getSignatureEngineName(String hash, PrivateKey caPrivateKey) {
        return SIGNATURE_PREFIX + getSignatureAlgorithm(hash, caPrivateKey);
    }

    /**
     * Builds a JCA signature name from the hash and key type: "SHA-384" with an RSA key gives
     * "SHA384withRSA", and with an EC key "SHA384withECDSA"; an unknown hash such as "MD5" is kept
     * as it is, giving "MD5withRSA". A null key throws NullPointerException at getAlgorithm.
     */
    public static String getSignatureAlgorithm(String hash, PrivateKey caPrivateKey) {
        return toCompactHashName(hash) + WITH_SEPARATOR + getKeyAlgorithmSuffix(caPrivateKey);
    }

    /**
     * Keys reporting "EC" are mapped to "ECDSA", because signature names use ECDSA; any other
     * algorithm name, such as "RSA" or "DSA", is returned unchanged.
     */
    private static String getKeyAlgorithmSuffix(PrivateKey caPrivateKey) {
        String keyAlgorithm = caPrivateKey.getAlgorithm();
        if (CryptoManager.EC_ALGORITHM.equals(keyAlgorithm)) {
            keyAlgorithm = CryptoManager.ECDSA_ALGORITHM;
        }
        return keyAlgorithm;
    }

    /**
     * Strips the dash from the five SHA names (for example "SHA-256" to "SHA256"); the comparison
     * is exact and case-sensitive, so "sha-256" passes through unchanged.
     */
    private static String toCompactHashName(String hash) {
        String hashName;
        if (SHA1_ALGORITHM.equals(hash)) {
            hashName = "SHA1";
        } else if (SHA224_ALGORITHM.equals(hash)) {
            hashName = "SHA224";
        } else if (SHA256_ALGORITHM.equals(hash)) {
            hashName = "SHA256";
        } else if (SHA384_ALGORITHM.equals(hash)) {
            hashName = "SHA384";
        } else if (SHA512_ALGORITHM.equals(hash)) {
            hashName = "SHA512";
        } else {
            hashName = hash;
        }
        return hashName;
    }

    /**
     * Gets a new instance of SecureRandom for the default random algorithm.
     * If that algorithm is unavailable, the platform default SecureRandom is used.
     *
     * @return the requested secure random number generator
     */
    public static SecureRandom getSecureRandom() {
        SecureRandom result;
        try {
            // defaultRandomAlgorithm is "RNG" only while the NCIPHER provider is configured with
            // its hardware RNG; otherwise it is SHA1PRNG. A new generator is created on every
            // call.
            result = SecureRandom.getInstance(defaultRandomAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            systemLog.warning("CRYPTO_SECURERANDOM_ALG_NOT_FOUND", defaultRandomAlgorithm, e);
            result = new SecureRandom();
        }

        // Draw some bytes right away so the generator is seeded before it is handed out.
        final byte[] secretKey = new byte[8];
        // The 8 drawn bytes are thrown away; only the side effect on the generator matters.
        result.nextBytes(secretKey);

        return result;
    }

    /**
     * True only while defaultRandomAlgorithm is exactly "RNG", which only
     * configureNcipherProviders(true) sets, and only when the NCIPHER provider is registered.
     */
    @ManagedOperation
    public static boolean isHardwareRNG() {
        return RNG_ALGORITHM.equals(defaultRandomAlgorithm);
    }

    /**
     * Registers the cryptographic providers.
     */
    static void registerProviders() {
        // Add Cryptix Crypto provider.
        CryptixCrypto cryptix = new CryptixCrypto();
        // Cryptix goes to position 1 when isBroadcomPresent is true, and to the end of the list
        // otherwise. For example, with no HSM and no such hardware the final order is
        // FsJceProvider 1, the first JDK provider 2, CryptixOpenPGP 3, then the other JDK
        // providers, then Cryptix, then BouncyCastle.
        if (HardwareDetector.isBroadcomPresent()) {
            Security.insertProviderAt(cryptix, 1);
        } else {
            Security.addProvider(cryptix);
        }
        // Inserted at position 2, but FsJceProvider and, with an HSM, the NCIPHER provider are
        // inserted at 1 later, which pushes it down to 3 or 4.
        Security.insertProviderAt(new CryptixOpenPGP(), 2);
        // Set default keystore type to JKS.
        Security.setProperty(KEYSTORE_TYPE_PROPERTY, JKS_KEYSTORE);

        // Appended last, so any provider before it that implements the same algorithm is chosen
        // first for getInstance calls that name no provider.
        Security.addProvider(new BouncyCastleProvider());

        // With an HSM, the NCIPHER provider goes to position 1 and the default keystore type
        // becomes NCIPHER_KEYSTORE, replacing the JKS set above. The retry may block for up to
        // about a minute while the class loads.
        if (HardwareDetector.isHsmPresent()) {
            final Provider ncipherProvider = createNcipherProviderWithRetry();
            // Security.insertProviderAt returns -1 and adds nothing when a provider of the same
            // name is already installed, so a repeated call leaves the order as it is.
            Security.insertProviderAt(Objects.requireNonNull(ncipherProvider), 1);
            Security.setProperty(KEYSTORE_TYPE_PROPERTY, NCIPHER_KEYSTORE);
        }

        // Insert FsJceProvider at the top
        Security.insertProviderAt(FsJceProvider.INSTANCE, 1);
    }

    /**
     * Calls createNcipherProvider up to MAX_PROVIDER_ATTEMPTS times. Only RuntimeException is
     * retried; an Error thrown by the constructor propagates at once.
     */
    static Provider createNcipherProviderWithRetry() {
        for (int attemptNo = 0; attemptNo < MAX_PROVIDER_ATTEMPTS; attemptNo++) {
            try {
                return createNcipherProvider();
            } catch (RuntimeException e) {
                // On the tenth failure the exception is rethrown to registerProviders, and from
                // there to configureProviders, whose catch records it; no provider configuration
                // step after it runs.
                if (attemptNo == MAX_PROVIDER_ATTEMPTS - 1) {
                    throw e;
                } else {
                    try {
                        // 6 second pause between attempts. An interrupt ends the pause early and
                        // moves to the next attempt; the interrupt flag is cleared by the
                        // exception and is not set again.
                        Thread.sleep(TimeUnit.SECONDS.toMillis(6));
                    } catch (InterruptedException ex) {
                        // Continue loop
                    }
                }
            }
        }
        // Reached only if MAX_PROVIDER_ATTEMPTS is zero or less; Objects.requireNonNull in
        // registerProviders then throws NullPointerException.
        return null;
    }

    /**
     * Creates new nCipher provider instance.
     *
     * @return nCipher provider instance
     * @throws RuntimeException when something is wrong
     */
    @Nonnull
    static Provider createNcipherProvider() {
        // Each call builds a fresh provider object; registerProviders installs the one that
        // succeeds.
        return new nCipherKM();
    }

    /**
     * Registers the providers and restricts each one to the algorithms and aliases it should serve.
     */
    public static void configureProviders() {
        // Called once from the static initializer, and public so it can run again. Any exception
        // thrown here stops the remaining steps, is printed to stdout and logged, and is appended
        // to configurationErrors for advance to report.
        try {
            // Providers must be in the Security list before the configure steps run, because each
            // step finds its provider by name and silently skips one that is missing.
            registerProviders();

            // Start from the software RNG until the nCipher provider has been configured.
            defaultRandomAlgorithm = SHA1PRNG_NAME;

            // Order matters. Providers are registered before they are restricted. removeSunEc runs
            // before configureBouncyCastle because isEcSupported and the NONEwithECDSA choice
            // there depend on SunEC being gone; SunEC then comes back behind BouncyCastle for what
            // that lacks (the JDK's TLS client offers x25519 and needs SunEC's XDH key pairs). If no
            // nCipher provider is registered, defaultRandomAlgorithm stays SHA1PRNG.
            configureNcipherProviders(true);
            configureCryptix();
            configureCryptixOpenPgp();
            configureSunProvider();
            Provider sunEc = removeSunEc();
            configureSunJsse();
            configureSunJce();
            configureSunRsaSign();
            configureSunMsCapi();
            configureIbmJce();
            configureBouncyCastle();
            if (sunEc != null) {
                Security.addProvider(sunEc);
            }
            systemLog.debug("Finished provider modifications.");
        } catch (Exception e) {
            System.out.println("Error configuring java security providers");
            e.printStackTrace();
            systemLog.severe("CRYPTO_CONFIG_FAILED", e);
            configurationErrors.add(e);
        }
    }

    /**
     * Waits up to 90 seconds for the HSM hardware to become ready and then reconfigures the nCipher providers.
     *
     * @throws InterruptedException if interrupted.
     */
    @SuppressWarnings("BusyWait")
    public static void waitForHsmInitialization() throws InterruptedException {
        // Does nothing unless an HSM is detected and LinuxUtils.isVMware reports true. Otherwise
        // it polls SecurityWorldManager.isHardwareReady once a second until the deadline.
        if (HardwareDetector.isHsmPresent() &&
                (LinuxUtils.isVMware())) {
            final long deadline = System.currentTimeMillis() + HSM_INIT_TIMEOUT_MILLIS;
            for (;;) {
                // Readiness is checked before the deadline, so hardware that becomes ready on the
                // last poll is still configured; the hardware RNG may become the default here.
                if (SecurityWorldManager.isHardwareReady()) {
                    configureNcipherProviders(true);
                    if (systemLog.isInfoEnabled()) {
                        systemLog.info("CRYPTO_DEFAULT_ALGORITHM_RNG", new String[] {defaultRandomAlgorithm});
                    }
                    break;
                } else if (System.currentTimeMillis() > deadline) {
                    if (systemLog.isWarningEnabled()) {
                        systemLog.warning("CRYPTO_NETHSM_INIT_FAILED");
                    }
                    break;
                } else {
                    Thread.sleep(POLL_INTERVAL_MILLIS);
                }
            }
        }
    }

    /**
     * Configures the NCipher provider(s) (if present).
     *
     * @param ncipherPresent true to use and keep the hardware RNG of the nCipher provider.
     */
    private static void configureNcipherProviders(boolean ncipherPresent) {
        // Two HSM-related providers are handled. The RSAPrivateEncrypt one is cut down to the RSA
        // Cipher names and nothing else; every other key it has, apart from "Provider." keys, is
        // removed.
        final Provider rsaEncryptProvider = Security.getProvider(JceProvider.NCIPHER_RSAPRIVATEENCRYPT.getProviderName());
        if (rsaEncryptProvider != null) {

            // Restrict the RSAPrivateEncrypt provider to the RSA cipher.
            List<AlgorithmEntry> algorithmEntries = new ArrayList<AlgorithmEntry>();
            algorithmEntries.add(newAlgorithmEntry(CIPHER_PREFIX, RSA_ALGORITHM_NAMES));
            registerAlgorithms(rsaEncryptProvider, algorithmEntries);
        }

        final Provider nCipherProvider = Security.getProvider(JceProvider.NCIPHER.getProviderName());
        if (nCipherProvider != null) {

            // The random algorithm is chosen before the entries are built; with ncipherPresent
            // false it falls back to SHA1PRNG, and the RNG entry is stripped below.
            if (ncipherPresent) {
                defaultRandomAlgorithm = RNG_ALGORITHM;
            } else {
                defaultRandomAlgorithm = SHA1PRNG_NAME;
            }
            List<AlgorithmEntry> algorithmEntries = new ArrayList<AlgorithmEntry>();
            algorithmEntries.add(newAlgorithmEntry(CIPHER_PREFIX, RSA_ALGORITHM_NAMES));

            algorithmEntries.add(newAlgorithmEntry(KEY_FACTORY_PREFIX, DSA_ALGORITHM_NAMES));
            algorithmEntries.add(newAlgorithmEntry(KEY_FACTORY_PREFIX, RSA_ALGORITHM_NAMES));
            algorithmEntries.add(newAlgorithmEntry(KEY_PAIR_GENERATOR_PREFIX, DSA_ALGORITHM_NAMES));
            algorithmEntries.add(newAlgorithmEntry(KEY_PAIR_GENERATOR_PREFIX, RSA_ALGORITHM_NAMES));
            algorithmEntries.add(newAlgorithmEntry(KEY_STORE_PREFIX, new String[] {NCIPHER_KEYSTORE}));
            // The plain name "DSA" is appended so it also counts as a Signature name for this
            // provider.
            algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, appendAlgorithm(DSA_SIGNATURE_NAMES, DSA_ALGORITHM)));

            algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, SHA1_RSA_SIGNATURE_NAMES));
            // The SHA-256, SHA-384 and SHA-512 RSA signatures are kept or removed together, based
            // only on the SHA256withRSA firmware check.
            if (FirmwareAutodetect.isFullySupported(SIGNATURE_PREFIX + CryptoManager.SHA256_WITH_RSA_SIGNATURE)) {
                algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, SHA256_RSA_SIGNATURE_NAMES));
                algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, SHA384_RSA_SIGNATURE_NAMES));
                algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, SHA512_RSA_SIGNATURE_NAMES));
            }
            if (FirmwareAutodetect.isFullySupported(SIGNATURE_PREFIX + "RSAPSS")) {
                algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, RSA_PSS_ALGORITHM_NAMES));
            }

            algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, RAW_RSA_ALGORITHM_NAMES));
            // When the HSM supports EC key factories, this provider keeps the ECDSA signatures,
            // ECDH, EC key factories and generators, Ed25519, and the SupportedCurves keys.
            // isEcSupported then returns false, so BouncyCastle drops its EC entries.
            if (SecurityWorldManager.isEcKeyFactorySupported()) {
                algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, SHA1_ECDSA_SIGNATURE_NAMES));
                algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, SHA256_ECDSA_SIGNATURE_NAMES));
                algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, SHA384_ECDSA_SIGNATURE_NAMES));
                algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, SHA512_ECDSA_SIGNATURE_NAMES));
                algorithmEntries.add(newAlgorithmEntry(KEY_AGREEMENT_PREFIX, ECDH_ALGORITHM_NAMES));
                algorithmEntries.add(newAlgorithmEntry(KEY_FACTORY_PREFIX, EC_ALGORITHM_NAMES));
                algorithmEntries.add(newAlgorithmEntry(KEY_FACTORY_PREFIX, ECDSA_ALGORITHM_NAMES));
                algorithmEntries.add(newAlgorithmEntry(KEY_FACTORY_PREFIX, ECDH_ALGORITHM_NAMES));
                algorithmEntries.add(newAlgorithmEntry(KEY_PAIR_GENERATOR_PREFIX, EC_ALGORITHM_NAMES));
                algorithmEntries.add(newAlgorithmEntry(KEY_PAIR_GENERATOR_PREFIX, ECDH_ALGORITHM_NAMES));
                algorithmEntries.add(newAlgorithmEntry(KEY_PAIR_GENERATOR_PREFIX, ECDSA_ALGORITHM_NAMES));
                algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, new String[]{"Ed25519", "Ed25519ph"}));

                // One AlgorithmParameters entry per name, for example "AlgorithmParameters.ECDSA
                // SupportedCurves"; the set's iteration order does not matter because each entry
                // stands alone. Each key must already exist, or addAliases records a configuration
                // error.
                new HashSet<String>() {{
                    add(ECDSA_ALGORITHM);
                    add(ECDH_ALGORITHM);
                    add(EC_ALGORITHM);
                }
                }
                .forEach(e -> algorithmEntries.add(newAlgorithmEntry(ALGORITHM_PARAMETERS_PREFIX, new String[]{e + " SupportedCurves"})));
            }
            // The two branches work as a pair. With false, the RNG value is saved and, since
            // SecureRandom is missing from the entries, registerAlgorithms deletes it. With true,
            // the saved value is put back if it is gone, and RNG plus SHA1PRNG are kept.
            if (ncipherPresent) {
                // Put back the saved hardware RNG if it is missing.
                if (savedHardwareRng != null && nCipherProvider.get(SECURE_RANDOM_PREFIX + RNG_ALGORITHM) == null) {
                    // savedHardwareRng is non-null only after an earlier call with false saved it,
                    // so on the first call with true there is nothing to restore and the
                    // provider's own entry is used.
                    nCipherProvider.put(SECURE_RANDOM_RNG_KEY, savedHardwareRng);
                }
                // Both names are listed in one entry, so addAliases makes whichever of them the
                // provider implements last the target, and the other becomes its alias.
                algorithmEntries.add(newAlgorithmEntry(SECURE_RANDOM_PREFIX, new String[] { RNG_ALGORITHM, SHA1PRNG_NAME }));
            } else {
                // Save the hardware RNG so it can be restored later.
                savedHardwareRng = nCipherProvider.get(SECURE_RANDOM_RNG_KEY);
            }

            // Runs after the RNG entry is restored, so the SecureRandom keys are present when the
            // unmatched keys are removed.
            registerAlgorithms(nCipherProvider, algorithmEntries);

        }

        // Probes the default SecureRandom even when the NCIPHER provider is missing. Any
        // Throwable, including an Error, makes the method run again with false, which drops the
        // hardware RNG. That inner call does not probe, so there is at most one nested call.
        if (ncipherPresent) {
            try {
                // Probe the default SecureRandom; on failure configure again without the hardware RNG.
                final SecureRandom random = new SecureRandom();
                random.nextLong();
            } catch (Throwable t) {
                configureNcipherProviders(false);
            }
        }
    }

    /**
     * Configures the Cryptix provider, if registered.
     */
    static void configureCryptix() {
        // Looks up the provider by name, so a Cryptix provider that registerProviders did not
        // install is skipped without error.
        Provider cryptixProvider = Security.getProvider(JceProvider.CRYPTIX.getProviderName());
        if (cryptixProvider != null) {
            configureCryptixProvider(cryptixProvider);
        }
    }

    /**
     * Configures a specified cryptix provider.
     *
     * @param cryptixProvider The cryptix provider to be configured.
     */
    static void configureCryptixProvider(Provider cryptixProvider) {
        // Every Cipher, KeyGenerator, KeyPairGenerator, Mac, MessageDigest and Signature name not
        // listed here is removed from the given provider. Each list must contain at least one name
        // the provider implements, or addAliases records an error for it.
        List<AlgorithmEntry> algorithmEntries = new ArrayList<AlgorithmEntry>();
        algorithmEntries.add(newAlgorithmEntry(CIPHER_PREFIX, appendAlgorithm(RSA_ALGORITHM_NAMES, RSA_PKCS1_TRANSFORMATION)));
        algorithmEntries.add(newAlgorithmEntry(CIPHER_PREFIX, new String[] {RSAES_OAEP_SHA1_ALGORITHM, RSAES_OAEP_SHA256_ALGORITHM}));
        algorithmEntries.add(newAlgorithmEntry(CIPHER_PREFIX, new String[] {ELGAMAL_ALGORITHM + SLASH_SEPARATOR + "ECB/PKCS#1"}));
        algorithmEntries.add(newAlgorithmEntry(CIPHER_PREFIX, new String[] {CAST5_ALGORITHM}));
        algorithmEntries.add(newAlgorithmEntry(CIPHER_PREFIX, new String[] {TWOFISH_ALGORITHM}));
        algorithmEntries.add(newAlgorithmEntry(KEY_GENERATOR_PREFIX, new String[] {HMAC_ALGORITHM}));
        algorithmEntries.add(newAlgorithmEntry(KEY_PAIR_GENERATOR_PREFIX, new String[] { ELGAMAL_ALGORITHM }));
        algorithmEntries.add(newAlgorithmEntry(MAC_PREFIX, HMAC_RIPEMD160_NAMES));
        algorithmEntries.add(newAlgorithmEntry(MESSAGE_DIGEST_PREFIX, RIPEMD160_NAMES));
        algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, MD5_RSA_SIGNATURE_NAMES));
        algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, SHA1_RSA_SIGNATURE_NAMES));
        algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, appendAlgorithm(SHA256_RSA_SIGNATURE_NAMES, SHA256_RSA_PKCS1_ALGORITHM)));
        algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, appendAlgorithm(SHA384_RSA_SIGNATURE_NAMES, SHA384_RSA_PKCS1_ALGORITHM)));
        algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, appendAlgorithm(SHA512_RSA_SIGNATURE_NAMES, SHA512_RSA_PKCS1_ALGORITHM)));
        algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, new String[] { RAW_DSA_ALGORITHM }));
        // Must run before the OAEP mapping below: those transformation keys are not in the entry
        // list, so registerAlgorithms would delete them if they were added first.
        registerAlgorithms(cryptixProvider, algorithmEntries);

        // Map the OAEP transformation names onto the RSAES-OAEP implementations.
        Object cipherLabel = cryptixProvider.get(CIPHER_PREFIX + RSAES_OAEP_SHA1_ALGORITHM);
        // The transformation names reuse the exact value stored under the RSAES-OAEP-SHA1 and
        // RSAES-OAEP-SHA256 keys, so both spellings of the SHA-1 OAEP transformation reach the
        // same class.
        cryptixProvider.put(CIPHER_PREFIX + RSA_OAEP_SHA1_TRANSFORMATION, cipherLabel);
        cryptixProvider.put(CIPHER_PREFIX + RSA_OAEP_SHA1_DASH_TRANSFORMATION, cipherLabel);
        cipherLabel = cryptixProvider.get(CIPHER_PREFIX + RSAES_OAEP_SHA256_ALGORITHM);
        cryptixProvider.put(CIPHER_PREFIX + RSA_OAEP_SHA256_TRANSFORMATION, cipherLabel);
    }

    /**
     * Adds a series of aliases for OpenPgp.
     */
    private static void configureCryptixOpenPgp() {
        // Each name is its own single-name entry, so no aliases are created; the effect is an
        // allow-list of OpenPGP engines, with every other key of this provider removed.
        Provider openPgpProvider = Security.getProvider(JceProvider.CRYPTIX_OPENPGP.getProviderName());

        if (openPgpProvider != null) {
            List<AlgorithmEntry> algorithmEntries = new ArrayList<AlgorithmEntry>();
            // Both spellings, "KeyRing" and "Keyring", are listed separately. Each becomes its own
            // entry, and each logs a configuration error if the provider lacks it.
            algorithmEntries.add(newAlgorithmEntry(KEY_STORE_PREFIX, new String[] {OPENPGP_KEYRING}));
            algorithmEntries.add(newAlgorithmEntry(KEY_STORE_PREFIX, new String[] {OPENPGP_KEYRING_ALT}));
            algorithmEntries.add(newAlgorithmEntry(EXTENDED_KEY_STORE_PREFIX, new String[] {OPENPGP_KEYRING}));
            algorithmEntries.add(newAlgorithmEntry(EXTENDED_KEY_STORE_PREFIX, new String[] {OPENPGP_KEYRING_ALT}));
            algorithmEntries.add(newAlgorithmEntry(CERT_STORE_PREFIX, new String[] {OPENPGP_KEYRING}));
            algorithmEntries.add(newAlgorithmEntry(CERT_STORE_PREFIX, new String[] {OPENPGP_KEYRING_ALT}));
            algorithmEntries.add(newAlgorithmEntry(EXTENDED_CERT_STORE_PREFIX, new String[] {OPENPGP_KEYRING}));
            algorithmEntries.add(newAlgorithmEntry(EXTENDED_CERT_STORE_PREFIX, new String[] {OPENPGP_KEYRING_ALT}));
            algorithmEntries.add(newAlgorithmEntry(KEY_PAIR_GENERATOR_PREFIX, new String[] {OPENPGP_SIGNING_DSA}));
            algorithmEntries.add(newAlgorithmEntry(KEY_PAIR_GENERATOR_PREFIX, new String[] {OPENPGP_SIGNING_RSA}));
            algorithmEntries.add(newAlgorithmEntry(KEY_PAIR_GENERATOR_PREFIX, new String[] {OPENPGP_SIGNING_ELGAMAL}));
            algorithmEntries.add(newAlgorithmEntry(KEY_PAIR_GENERATOR_PREFIX, new String[] {OPENPGP_ENCRYPTION_RSA}));
            algorithmEntries.add(newAlgorithmEntry(KEY_PAIR_GENERATOR_PREFIX, new String[] {OPENPGP_ENCRYPTION_ELGAMAL}));
            algorithmEntries.add(newAlgorithmEntry(PRINCIPAL_BUILDER_PREFIX, new String[] {OPENPGP_USER_ID}));
            algorithmEntries.add(newAlgorithmEntry(CERTIFICATE_BUILDER_PREFIX, new String[] {OPENPGP_PROVIDER}));
            algorithmEntries.add(newAlgorithmEntry(CERTIFICATE_BUILDER_PREFIX, new String[] {OPENPGP_SELF}));
            algorithmEntries.add(newAlgorithmEntry(KEY_BUNDLE_FACTORY_PREFIX, new String[] {OPENPGP_PROVIDER}));
            algorithmEntries.add(newAlgorithmEntry(KEY_ID_FACTORY_PREFIX, new String[] {OPENPGP_PROVIDER}));
            algorithmEntries.add(newAlgorithmEntry(ENCRYPTED_MESSAGE_BUILDER_PREFIX, new String[] {OPENPGP_PROVIDER}));
            algorithmEntries.add(newAlgorithmEntry(KEY_BUNDLE_MESSAGE_BUILDER_PREFIX, new String[] {OPENPGP_PROVIDER}));
            algorithmEntries.add(newAlgorithmEntry(LITERAL_MESSAGE_BUILDER_PREFIX, new String[] {OPENPGP_PROVIDER}));
            algorithmEntries.add(newAlgorithmEntry(SIGNED_MESSAGE_BUILDER_PREFIX, new String[] {OPENPGP_PROVIDER}));
            algorithmEntries.add(newAlgorithmEntry(COMPRESSED_MESSAGE_BUILDER_PREFIX, new String[] {OPENPGP_PROVIDER}));
            algorithmEntries.add(newAlgorithmEntry(MESSAGE_FACTORY_PREFIX, new String[] {OPENPGP_PROVIDER}));
            registerAlgorithms(openPgpProvider, algorithmEntries);
        }
    }

    /**
     * Adds algorithm lookup aliases to sun provider
     */
    private static void configureSunProvider() {
        // SUN is only extended and trimmed, never restricted: addAliases adds digest aliases, and
        // every other entry stays. SHA-224 aliases are not added here.
        Provider sunProvider = Security.getProvider(JceProvider.SUN.getProviderName());
        if (sunProvider != null) {
            addAliases(sunProvider, MESSAGE_DIGEST_PREFIX, SHA1_ALIASES);
            addAliases(sunProvider, MESSAGE_DIGEST_PREFIX, SHA256_ALIASES);
            addAliases(sunProvider, MESSAGE_DIGEST_PREFIX, SHA384_ALIASES);
            addAliases(sunProvider, MESSAGE_DIGEST_PREFIX, SHA512_ALIASES);

            // With this key removed, a DSA KeyPairGenerator request that names no provider goes to
            // a later provider, such as the NCIPHER provider or BouncyCastle, whichever keeps DSA.
            sunProvider.remove(KEY_PAIR_GENERATOR_PREFIX + DSA_ALGORITHM);

            // Removes the blocking native SecureRandom from SUN, so a request for that name finds
            // no implementation in this provider.
            sunProvider.remove(SECURE_RANDOM_PREFIX + NATIVE_PRNG_BLOCKING);

        }
    }

    /**
     * Removes standard algorithms that are defined elsewhere
     */
    private static void configureSunJsse() {
        // Only two keys are removed; everything else in SunJSSE stays available.
        Provider sunJsseProvider = Security.getProvider(JceProvider.SUN_JSSE.getProviderName());
        if (sunJsseProvider != null) {
            sunJsseProvider.remove(KEY_STORE_PREFIX + "PKCS12");
            sunJsseProvider.remove(KEY_PAIR_GENERATOR_PREFIX + RSA_ALGORITHM);
        }
    }

    private static void configureSunJce() {
        // SunJCE gains 3DES and HMAC aliases but is not restricted, apart from the Diffie-Hellman
        // KeyPairGenerator and, under isBroadcomPresent, the RSA cipher keys.
        Provider sunJceProvider = Security.getProvider(JceProvider.SUN_JCE.getProviderName());
        if (sunJceProvider != null) {
            // Add 3DES-related aliases
            addAliases(sunJceProvider, CIPHER_PREFIX, DESEDE_NAMES);
            addAliases(sunJceProvider, KEY_GENERATOR_PREFIX, DESEDE_NAMES);
            // Add the MD5 aliases to the HMAC provided by sunJCE
            addAliases(sunJceProvider, MAC_PREFIX, HMAC_MD5_NAMES);

            // Add the SHA1 aliases
            addAliases(sunJceProvider, MAC_PREFIX, HMAC_SHA1_NAMES);
            // The RSA cipher and its attribute keys are removed from SunJCE only when
            // isBroadcomPresent is true, the same condition under which Cryptix is placed at
            // position 1.
            if (HardwareDetector.isBroadcomPresent()) {
                // Remove the RSA cipher from SunJCE
                for (String rsa_cipher_alias_to_remove : RSA_CIPHER_ALIASES_TO_REMOVE) {
                    sunJceProvider.remove(rsa_cipher_alias_to_remove);
                }
            }
            // The "DiffieHellman" KeyPairGenerator key is removed from SunJCE; BouncyCastle keeps
            // DH key pair generation under the DH names.
            sunJceProvider.remove(KEY_PAIR_GENERATOR_PREFIX + DIFFIE_HELLMAN_ALGORITHM);
            // Calls getServices and discards the returned set.
            sunJceProvider.getServices();
        }
    }

    /**
     * Removes the RSASSA-PSS signature from SunRsaSign when an HSM is present.
     */
    private static void configureSunRsaSign() {

        // Only with an HSM present: the RSASSA-PSS signature and its key-class attribute are
        // removed from SunRsaSign, so PSS requests go to another provider such as the NCIPHER
        // provider, which keeps PSS when its firmware supports it.
        if (HardwareDetector.isHsmPresent()) {
            Provider sunRsaProvider = Security.getProvider(JceProvider.SUN_RSA_SIGN.getProviderName());
            if (sunRsaProvider != null) {
                sunRsaProvider.remove(SIGNATURE_PREFIX + RSA_PSS_ALGORITHM);
                sunRsaProvider.remove(SIGNATURE_PREFIX + RSA_PSS_ALGORITHM + " SupportedKeyClasses");
            }
        }
    }


    /**
     * Removes unsupported algorithms
     */
    private static void configureSunMsCapi() {
        // The provider exists only on some platforms; when it is absent, the lookup returns null
        // and nothing happens.
        Provider sunMsCapiProvider = Security.getProvider(JceProvider.SUN_MSCAPI.getProviderName());
        if (sunMsCapiProvider != null) {
            for (String mscapi_removed_algorithm : MSCAPI_REMOVED_ALGORITHMS) {
                sunMsCapiProvider.remove(mscapi_removed_algorithm);
            }
        }
    }

    /**
     * Returns the removed provider object so configureProviders can append it again after
     * BouncyCastle, at the lowest priority; it returns null when SunEC is not installed.
     */
    private static Provider removeSunEc() {
        Provider sunEc = Security.getProvider(JceProvider.SUN_EC.getProviderName());
        if (sunEc != null) {
            Security.removeProvider(JceProvider.SUN_EC.getProviderName());
        }
        return sunEc;
    }

    /**
     * Restricts BouncyCastle to the listed algorithms and adds their aliases.
     */
    private static void configureBouncyCastle() {
        // The SSH stand-ins (Apache MINA SSHD) would prefer this restricted BouncyCastle; they take
        // the JDK providers instead.
        System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
        // The system property above is set even when BouncyCastle is not registered. From here on,
        // BouncyCastle keeps only the entries listed below, and every other key it has, apart from
        // "Provider." keys, is removed.
        Provider bouncyCastleProvider = Security.getProvider(JceProvider.BOUNCYCASTLE.getProviderName());
        if (bouncyCastleProvider != null) {
            final List<AlgorithmEntry> algorithmEntries = new ArrayList<AlgorithmEntry>();
            // getDesAliases puts "DES" together with all 3DES names in one entry, so every name
            // other than the last one implemented gets an alias pointing at that primary, even a
            // name that also has its own key.
            algorithmEntries.add(newAlgorithmEntry(ALGORITHM_PARAMETER_GENERATOR_PREFIX, getDesAliases()));
            algorithmEntries.add(newAlgorithmEntry(ALGORITHM_PARAMETERS_PREFIX, getDesAliases()));
            algorithmEntries.add(newAlgorithmEntry(ALGORITHM_PARAMETER_GENERATOR_PREFIX, new String[] {
                    "AES",
                    AES128_ALGORITHM,
                    Oid.AES128_CBC.getOidString(),
                    OID_PREFIX + Oid.AES128_CBC.getOidString(),
                    AES192_ALGORITHM,
                    Oid.AES192_CBC.getOidString(),
                    OID_PREFIX + Oid.AES192_CBC.getOidString(),
                    AES256_ALGORITHM,
                    Oid.AES256_CBC.getOidString(),
                    OID_PREFIX + Oid.AES256_CBC.getOidString()
            }));
            algorithmEntries.add(newAlgorithmEntry(ALGORITHM_PARAMETERS_PREFIX, new String[] {
                    "AES",
                    AES128_ALGORITHM,
                    Oid.AES128_CBC.getOidString(),
                    OID_PREFIX + Oid.AES128_CBC.getOidString(),
                    AES192_ALGORITHM,
                    Oid.AES192_CBC.getOidString(),
                    OID_PREFIX + Oid.AES192_CBC.getOidString(),
                    AES256_ALGORITHM,
                    Oid.AES256_CBC.getOidString(),
                    OID_PREFIX + Oid.AES256_CBC.getOidString()
            }));
            algorithmEntries.add(newAlgorithmEntry(ALGORITHM_PARAMETERS_PREFIX, EC_ALGORITHM_NAMES));
            algorithmEntries.add(newAlgorithmEntry(CERTIFICATE_FACTORY_PREFIX, X509_NAMES));
            algorithmEntries.add(newAlgorithmEntry(CIPHER_PREFIX, new String[] {
                    "AES",
                    AES128_ALGORITHM,
                    Oid.AES128_CBC.getOidString(),
                    OID_PREFIX + Oid.AES128_CBC.getOidString(),
                    AES192_ALGORITHM,
                    Oid.AES192_CBC.getOidString(),
                    OID_PREFIX + Oid.AES192_CBC.getOidString(),
                    AES256_ALGORITHM,
                    Oid.AES256_CBC.getOidString(),
                    OID_PREFIX + Oid.AES256_CBC.getOidString()
            }));
            algorithmEntries.add(newAlgorithmEntry(CIPHER_PREFIX, new String[] {DESEDE_WRAP_ALGORITHM}));
            algorithmEntries.add(newAlgorithmEntry(CIPHER_PREFIX, new String[] {AES_WRAP_ALGORITHM}));
            algorithmEntries.add(newAlgorithmEntry(CIPHER_PREFIX, new String[] {
                    "PBEWITHSHAAND128BITRC4", Oid.PKCS_12_OFFLINE_TRANSPORT_MODE.getOidString()
            }));
            algorithmEntries.add(newAlgorithmEntry(CIPHER_PREFIX, new String[] {
                    "PBEWITHSHAAND40BITRC4", Oid.PBE_WITH_SHA_AND_40_BIT_RC4.getOidString()
            }));
            algorithmEntries.add(newAlgorithmEntry(CIPHER_PREFIX, new String[] {
                    "PBEWITHSHAAND3-KEYTRIPLEDES-CBC", Oid.PBE_WITH_SHA_AND_3_KEY_TRIPLE_DES_CBC.getOidString()
            }));
            algorithmEntries.add(newAlgorithmEntry(CIPHER_PREFIX, new String[] {
                    "PBEWITHSHAAND2-KEYTRIPLEDES-CBC", Oid.PBE_WITH_SHA_AND_2_KEY_TRIPLE_DES_CBC.getOidString()
            }));
            algorithmEntries.add(newAlgorithmEntry(CIPHER_PREFIX, new String[] {
                    "PBEWITHSHAAND128BITRC2-CBC", Oid.PBE_WITH_SHA_AND_128_BIT_RC2_CBC.getOidString()
            }));
            algorithmEntries.add(newAlgorithmEntry(CIPHER_PREFIX, new String[] {
                    "PBEWITHSHAAND40BITRC2-CBC", Oid.PBE_WITH_SHA_AND_40_BIT_RC2_CBC.getOidString()
            }));
            algorithmEntries.add(newAlgorithmEntry(CIPHER_PREFIX, new String[] {"PBEWITHMD5ANDDES"}));

            algorithmEntries.add(newAlgorithmEntry(KEY_FACTORY_PREFIX, DSA_ALGORITHM_NAMES));
            algorithmEntries.add(newAlgorithmEntry(KEY_FACTORY_PREFIX, RSA_ALGORITHM_NAMES));
            algorithmEntries.add(newAlgorithmEntry(KEY_FACTORY_PREFIX, DH_ALGORITHM_NAMES));
            // Evaluated once while SunEC is removed; the EC KeyFactory, KeyPairGenerator,
            // Signature and ECDH entries below are kept only when it is true.
            boolean ecSupported = isEcSupported();
            if (ecSupported) {
                algorithmEntries.add(newAlgorithmEntry(KEY_FACTORY_PREFIX, EC_ALGORITHM_NAMES));
                algorithmEntries.add(newAlgorithmEntry(KEY_FACTORY_PREFIX, ECDSA_ALGORITHM_NAMES));
                algorithmEntries.add(newAlgorithmEntry(KEY_FACTORY_PREFIX, ECDH_ALGORITHM_NAMES));
            }

            algorithmEntries.add(newAlgorithmEntry(KEY_GENERATOR_PREFIX, new String[] { "AES" }));
            algorithmEntries.add(newAlgorithmEntry(KEY_GENERATOR_PREFIX, new String[] {
                    AES128_ALGORITHM, Oid.AES128_CBC.getOidString(), OID_PREFIX + Oid.AES128_CBC.getOidString()
            }));
            algorithmEntries.add(newAlgorithmEntry(KEY_GENERATOR_PREFIX, new String[] {
                    AES192_ALGORITHM, Oid.AES192_CBC.getOidString(), OID_PREFIX + Oid.AES192_CBC.getOidString()
            }));
            algorithmEntries.add(newAlgorithmEntry(KEY_GENERATOR_PREFIX, new String[] {
                    AES256_ALGORITHM, Oid.AES256_CBC.getOidString(), OID_PREFIX + Oid.AES256_CBC.getOidString()
            }));
            algorithmEntries.add(newAlgorithmEntry(KEY_GENERATOR_PREFIX, new String[] {DESEDE_WRAP_ALGORITHM}));
            algorithmEntries.add(newAlgorithmEntry(KEY_GENERATOR_PREFIX, new String[] {AES_WRAP_ALGORITHM}));
            algorithmEntries.add(newAlgorithmEntry(KEY_PAIR_GENERATOR_PREFIX, DSA_ALGORITHM_NAMES));
            algorithmEntries.add(newAlgorithmEntry(KEY_PAIR_GENERATOR_PREFIX, RSA_ALGORITHM_NAMES));
            if (ecSupported) {
                algorithmEntries.add(newAlgorithmEntry(KEY_PAIR_GENERATOR_PREFIX, EC_ALGORITHM_NAMES));
                algorithmEntries.add(newAlgorithmEntry(KEY_PAIR_GENERATOR_PREFIX, ECDH_ALGORITHM_NAMES));
                algorithmEntries.add(newAlgorithmEntry(KEY_PAIR_GENERATOR_PREFIX, ECDSA_ALGORITHM_NAMES));
            }

            algorithmEntries.add(newAlgorithmEntry(KEY_PAIR_GENERATOR_PREFIX, DH_ALGORITHM_NAMES));
            algorithmEntries.add(newAlgorithmEntry(SECRET_KEY_FACTORY_PREFIX, appendAlgorithm(DESEDE_NAMES, "AES")));
            algorithmEntries.add(newAlgorithmEntry(SECRET_KEY_FACTORY_PREFIX, new String[] {
                    "PBEWITHHMACSHA1", Oid.SHA1.getOidString()
            }));
            algorithmEntries.add(newAlgorithmEntry(SECRET_KEY_FACTORY_PREFIX, new String[] {
                    "PBEWITHSHAAND128BITRC4", Oid.PKCS_12_OFFLINE_TRANSPORT_MODE.getOidString()
            }));
            algorithmEntries.add(newAlgorithmEntry(SECRET_KEY_FACTORY_PREFIX, new String[] {
                    "PBEWITHSHAAND40BITRC4", Oid.PBE_WITH_SHA_AND_40_BIT_RC4.getOidString()
            }));
            algorithmEntries.add(newAlgorithmEntry(SECRET_KEY_FACTORY_PREFIX, new String[] {
                    "PBEWITHSHAAND3-KEYTRIPLEDES-CBC", Oid.PBE_WITH_SHA_AND_3_KEY_TRIPLE_DES_CBC.getOidString(), PBE_PKCS12_ALGORITHM
            }));
            algorithmEntries.add(newAlgorithmEntry(SECRET_KEY_FACTORY_PREFIX, new String[] {
                    "PBEWITHSHAAND2-KEYTRIPLEDES-CBC", Oid.PBE_WITH_SHA_AND_2_KEY_TRIPLE_DES_CBC.getOidString()
            }));
            algorithmEntries.add(newAlgorithmEntry(SECRET_KEY_FACTORY_PREFIX, new String[] {
                    "PBEWITHSHAAND128BITRC2-CBC", Oid.PBE_WITH_SHA_AND_128_BIT_RC2_CBC.getOidString()
            }));
            algorithmEntries.add(newAlgorithmEntry(SECRET_KEY_FACTORY_PREFIX, new String[] {
                    "PBEWITHSHAAND40BITRC2-CBC", Oid.PBE_WITH_SHA_AND_40_BIT_RC2_CBC.getOidString()
            }));
            algorithmEntries.add(newAlgorithmEntry(KEY_STORE_PREFIX, new String[] {PKCS12_KEYSTORE}));
            algorithmEntries.add(newAlgorithmEntry(MAC_PREFIX, new String[] {
                    Oid.SHA1.getOidString(), "PBEWITHHMACSHA"
            }));
            algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, appendAlgorithm(DSA_SIGNATURE_NAMES, DSA_ALGORITHM)));
            algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, SHA1_RSA_SIGNATURE_NAMES));
            // configureBouncyCastle runs only after removeSunEc, so during configureProviders this
            // check is true and NONEwithECDSA is always kept, whether or not the other EC
            // signatures are.
            if (isProviderMissing(JceProvider.SUN_EC)) {
                algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, new String[] {NONE_WITH_ECDSA_SIGNATURE}));
            }
            if (ecSupported) {
                algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, SHA1_ECDSA_SIGNATURE_NAMES));
                algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, SHA256_ECDSA_SIGNATURE_NAMES));
                algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, SHA384_ECDSA_SIGNATURE_NAMES));
                algorithmEntries.add(newAlgorithmEntry(SIGNATURE_PREFIX, SHA512_ECDSA_SIGNATURE_NAMES));
                algorithmEntries.add(newAlgorithmEntry(KEY_AGREEMENT_PREFIX, ECDH_ALGORITHM_NAMES));
            }

            algorithmEntries.add(newAlgorithmEntry(MESSAGE_DIGEST_PREFIX, SHA224_ALIASES));
            algorithmEntries.add(newAlgorithmEntry(KEY_AGREEMENT_PREFIX, DH_ALGORITHM_NAMES));
            // Adds the PBKDF2 SecretKeyFactory and AlgorithmParameters entries to the same list
            // before it is applied.
            addPbkdf2Entries(algorithmEntries);
            // Applied last, so every entry added above, including those from addPbkdf2Entries,
            // protects its keys from removal.
            registerAlgorithms(bouncyCastleProvider, algorithmEntries);
        }
    }

    /**
     * True only when SunEC is not registered and either no NCIPHER provider is registered or the
     * HSM lacks EC key factories. Because configureProviders adds SunEC back at the end, later
     * calls return false whenever SunEC is installed.
     */
    public static boolean isEcSupported() {
        if (isProviderMissing(JceProvider.SUN_EC)) {
            if (isProviderMissing(JceProvider.NCIPHER)) {
                return true;
            } else {
                return !SecurityWorldManager.isEcKeyFactorySupported();
            }
        } else {
            return false;
        }
    }

    /**
     * One entry for each engine holds both "PBKDF2" and BouncyCastle's id_PBKDF2 OID string, so
     * each name becomes an alias of the other, whichever is implemented.
     */
    private static void addPbkdf2Entries(List<AlgorithmEntry> algorithmEntries) {
        String pbkdf2 = "PBKDF2";
        String pbkdf2Name = PKCSObjectIdentifiers.id_PBKDF2.getId();

        String[] params = {pbkdf2, pbkdf2Name};

        algorithmEntries.add(newAlgorithmEntry(SECRET_KEY_FACTORY_PREFIX, params));
        algorithmEntries.add(newAlgorithmEntry(ALGORITHM_PARAMETERS_PREFIX, params));
    }

    /**
     * Lookup by the name held in JceProvider, so the answer follows the current Security list,
     * including the temporary removal of SunEC.
     */
    static boolean isProviderMissing(JceProvider jceProvider) {
        return Security.getProvider(jceProvider.getProviderName()) == null;
    }

    /**
     * Removes conflicting or unwanted algorithms from the IBMJCE implementation
     */
    private static void configureIbmJce() {
        // The IBM_JCE provider exists only on some JVMs; each name in the list is removed from it,
        // and names it does not have are ignored.
        Provider ibmProvider = Security.getProvider(JceProvider.IBM_JCE.getProviderName());
        if (ibmProvider != null) {
            for (String ibm_removed_algorithm : IBM_REMOVED_ALGORITHMS) {
                ibmProvider.remove(ibm_removed_algorithm);
            }
        }
    }

    /**
     * Outputs the report only if debug logging is enabled.
     */
    public static void logProviderDetails() {
        // The report is built only when debug is enabled, because building it walks every key of
        // every provider.
        if (systemLog.isDebugEnabled()) {
            systemLog.debug(CryptoManager.getProviderReport());
        }
    }

    /**
     * Gets the complete provider report.
     * @return the formatted report
     */
    public static String getProviderReport() {
        // Layout: the summary, a blank-line separator, then one section per provider in Security
        // order, with the sections joined by newlines.
        StringBuilder report = new StringBuilder();
        report.append(getProviderSummary());

        report.append("\n");

        // Each call takes a fresh snapshot of the provider list, so the report shows the state
        // after any reconfiguration.
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            report.append(getProviderAlgorithms(providers[i]));
            if ((i + 1) < providers.length) {
                report.append("\n");
            }
        }

        return report.toString();
    }

    public static String getProviderSummary() {
        StringBuilder report = new StringBuilder();
        report.append("Supported Providers:\n");
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            Provider p = providers[i];
            // Numbers start at 1 to match Security's 1-based positions, giving lines such as
            // "security.provider.1=<name> <version>: <info>".
            report.append("security.provider.").append(i + 1).append("=").append(p.getName()).append(" ").append(p.getVersion()).append(": ").append(p.getInfo());
            if ((i + 1) < providers.length) {
                report.append("\n");
            }
        }
        return report.toString();
    }

    /**
     * Gets a report of the cryptographic algorithms supported by a given provider, with their aliases.
     * @param p the provider to use
     * @return the report
     */
    public static String getProviderAlgorithms(Provider p) {
        // Lists the provider's keys sorted by name, numbered from 1. Alias and "Provider." keys
        // get no line of their own; aliases appear instead as an "(aka ...)" suffix on the entry
        // they point to.
        StringBuilder report = new StringBuilder();
        report.append("-------------------------------------\n");
        report.append(p.getName()).append(" supports the following algorithms:\n");
        int count = 1;
        List<String> algorithms = new ArrayList<String>();
        // Keys are copied and sorted first, so the output order is stable, unlike the provider's
        // own key order.
        for (Object o : p.keySet()) {
            algorithms.add(o.toString());
        }

        Collections.sort(algorithms);
        for (int i = 0; i < algorithms.size(); i++) {
            String key = algorithms.get(i);
            // count goes up only for listed keys, so the numbers stay consecutive even though
            // alias and "Provider." keys are skipped.
            if ((!key.startsWith(ALIAS_PREFIX)) && (!key.startsWith(PROVIDER_PREFIX))) {
                String[] aliases = getAliases(p, key);

                report.append(count++).append(". ").append(key).append("=").append(p.get(key))
                        .append((aliases.length > 0) ? " (aka " + StringUtils.join(aliases) + ")" : "");

                if ((i + 1) < algorithms.size()) {
                    report.append("\n");
                }
            }
        }
        return report.toString();
    }

    /**
     * Logs the random algorithm chosen at the time of the call. When reached from advance,
     * configureNcipherProviders(false) has just run, so this shows SHA1PRNG.
     */
    private static void logDefaultAlgorithms() {
        if (systemLog.isInfoEnabled()) {
            systemLog.info("CRYPTO_DEFAULT_ALGORITHMS");
            systemLog.info("CRYPTO_DEFAULT_ALGORITHM_RNG", new String[] {defaultRandomAlgorithm});
            systemLog.info("CRYPTO_DEFAULT_ALGORITHM_KEYSTORE", new String[] {KeyStore.getDefaultType()});
            systemLog.info("CRYPTO_DEFAULT_ALGORITHM_SYSTEM_KEYSTORE", new String[] {KeyStore.getDefaultType()});
            systemLog.info("CRYPTO_DNS_CACHE", InetAddressCachePolicy.get());
        }
    }

    /**
     * Returns the aliases associated with a given algorithm.
     */
    public static String[] getAliases(Provider provider, String algorithm) {
        // For "Signature.SHA1withRSA" the prefix is "Signature." and the name is "SHA1withRSA".
        // Every "Alg.Alias.Signature.*" key whose value matches the name, ignoring case,
        // contributes its suffix. A key with no dot returns the empty array.
        String prefix = getAliasPrefix(algorithm);
        String algorithmName = getAliasSuffix(algorithm);
        if ((prefix == null) || (algorithmName == null)) {
            return EMPTY_STRINGS;
        }

        // Scan all entries for aliases pointing at the algorithm.
        String alias = ALIAS_PREFIX + prefix;
        // Collects alias suffixes only, such as "SHA1/RSA"; they are sorted before returning so
        // reports are stable.
        List<String> aliases = new ArrayList<String>();
        for (Object o : provider.keySet()) {
            String key = o.toString();
            String value = provider.getProperty(key);
            // The value is compared only for keys that begin with the alias prefix of the same
            // engine, so an alias under another engine with the same target name is not counted.
            if (key.startsWith(alias)) {
                if (value.equalsIgnoreCase(algorithmName)) {
                    aliases.add(getAliasSuffix(key));
                }
            }
        }

        Collections.sort(aliases);
        return aliases.toArray(new String[0]);
    }

    /**
     * Returns everything up to and including the first dot, after stripping "Alg.Alias.":
     * "Alg.Alias.MessageDigest.SHA" gives "MessageDigest.". An OID name like "Signature.1.2.3"
     * still gives "Signature." because only the first dot counts.
     */
    private static String getAliasPrefix(String aliasOrAlgorithm) {
        String original;
        if (aliasOrAlgorithm.startsWith(ALIAS_PREFIX)) {
            original = aliasOrAlgorithm.substring(ALIAS_PREFIX.length());
        } else {
            original = aliasOrAlgorithm;
        }
        int index = original.indexOf(".");
        // index 0 (a leading dot) and -1 (no dot) both return null, and callers treat that as "not
        // an engine key".
        if (index > 0) {
            return original.substring(0, index + 1);
        }
        return null;
    }

    /**
     * Returns the part after the engine prefix: "Alg.Alias.MessageDigest.SHA" gives "SHA", and
     * "Signature.1.2.3" gives "1.2.3".
     */
    private static String getAliasSuffix(String aliasOrAlgorithm) {
        String original;
        if (aliasOrAlgorithm.startsWith(ALIAS_PREFIX)) {
            original = aliasOrAlgorithm.substring(ALIAS_PREFIX.length());
        } else {
            original = aliasOrAlgorithm;
        }

        // The prefix comes from the same stripped string, so when it is non-null the startsWith
        // check below succeeds.
        String prefix = getAliasPrefix(aliasOrAlgorithm);
        if (prefix == null) {
            return null;
        }
        if (original.startsWith(prefix)) {
            return original.substring(prefix.length());
        }
        return null;
    }

    /**
     * Registers the specified algorithm entries with the given security provider. Each entry has an engine prefix
     * (e.g. Signature. or MessageDigest.) and a list of names; the names are mapped to the implemented one using the
     * "Alg.Alias.Engine.Name" convention. Every other entry of the provider, except the "Provider." entries, is removed.
     *
     * @param p the provider to use when registering algorithm aliases
     * @param algorithmEntries the entries to add
     */
    private static void registerAlgorithms(Provider p, Collection<AlgorithmEntry> algorithmEntries) {
        // Alias creation comes first so that the new "Alg.Alias." keys already exist and survive
        // the removal pass below.
        for (AlgorithmEntry entry : algorithmEntries) {
            addAliases(p, entry.getName(), entry.getAliases());
        }

        // Now go thru and remove algorithms that aren't matched.
        List<String> toRemove = new ArrayList<String>();
        // Matching ignores case and requires a whole-key match, so an attribute key such as
        // "Cipher.RSA SupportedPaddings" is removed unless it is listed exactly, as the
        // SupportedCurves entries are.
        for (Object o : p.keySet()) {
            String alg = o.toString();
            // "Provider." keys are never candidates for removal.
            if (!alg.startsWith(PROVIDER_PREFIX)) {
                boolean matched = true;
                for (AlgorithmEntry entry : algorithmEntries) {
                    // matched starts true and means "remove". Finding the key under any entry sets
                    // it to false and ends the search, and the labelled break leaves the alias
                    // loop at once.
                    if (!matched) {
                        break;
                    }
                    String name = entry.getName();
                    String[] aliases = entry.getAliases();
                    algs:
                    for (String alias : aliases) {
                        String available = name + alias;
                        String registered = ALIAS_PREFIX + name + alias;
                        // Check for straight alg name or alias for it.
                        if (alg.equalsIgnoreCase(available) || alg.equalsIgnoreCase(registered)) {
                            // A key survives if it equals name+alias, for example
                            // "Signature.SHA1withRSA", or its alias form
                            // "Alg.Alias.Signature.SHA1withRSA".
                            matched = false;
                            break algs;
                        }
                    }
                }
                // Removals are collected first and applied afterwards, because removing keys while
                // iterating keySet would break the iteration.
                if (matched) {
                    toRemove.add(alg);
                }
            }
        }
        // Removing a key can take away a real implementation as well as an alias; nothing here
        // checks that an alias left behind still has a target.
        for (String alg : toRemove) {
            p.remove(alg);
        }
    }

    /**
     * Adds aliases to the implemented algorithm found among the given names.
     *
     * @param m the map acting as the provider to configure.
     * @param name the engine prefix.
     * @param aliases the aliases without prefixes.
     */
    private static void addAliases(Map<Object, Object> m, String name, String[] aliases) {
        // The primary is the implemented name that findImplementedAlgorithm returns; each other
        // listed name gets a key "Alg.Alias."+name+alias pointing at it.
        String primary = findImplementedAlgorithm(m, name, aliases);
        if (primary == null) {
            // No name in the list has an implementation: the error is printed, logged and kept in
            // configurationErrors, and the method returns without adding aliases, so configuration
            // continues. The message drops the trailing dot, reporting "Signature" rather than
            // "Signature.".
            Exception e = new IllegalArgumentException(
                    "Could not find any implemented algorithm for Engine " + name.substring(0, name.length() - 1)
                            + " among aliases: " + Arrays.asList(aliases));
            System.out.println("Error configuring java security providers");
            e.printStackTrace();
            systemLog.severe("CRYPTO_CONFIG_FAILED", e);
            configurationErrors.add(e);
            return;
        }
        // The comparison is case-sensitive, so a listed name that differs from the primary only in
        // case, such as "DESEDE" next to "DESede", still gets an alias key.
        for (String alias : aliases) {
            if (!primary.equals(alias)) {
                m.put(ALIAS_PREFIX + name + alias, primary);
            }
        }
    }

    /**
     * Scans every key for every listed name and keeps the last listed name that exists, ignoring
     * case. For SHA1_ALIASES, if both "MessageDigest.SHA" and "MessageDigest.SHA1" exist, the
     * primary is "SHA1". Returns null when none exists.
     */
    private static String findImplementedAlgorithm(Map<Object, Object> m, String name, String[] aliases) {
        String primary = null;
        // The outer loop never stops early; stopping at the first match would change which name
        // becomes primary.
        for (String alias : aliases) {
            String candidate = name + alias;
            for (Iterator<Object> i = m.keySet().iterator(); i.hasNext(); ) {
                String key = (String) i.next();
                if (key.equalsIgnoreCase(candidate)) {
                    primary = alias;
                    break;
                }
            }
        }
        return primary;
    }

    private static AlgorithmEntry newAlgorithmEntry(String name, String[] aliases) {
        return new AlgorithmEntry(name, aliases);
    }

    /**
     * Returns a new array with the extra name at the end, for example the RSA names followed by
     * "RSA/ECB/PKCS#1"; the input array is not changed.
     */
    private static String[] appendAlgorithm(String[] algorithms, String appendix) {
        return concatArrays(algorithms, new String[] {appendix});
    }

    /**
     * Gives {"DES"} followed by all DESEDE_NAMES, so DES and 3DES share one entry and end up
     * aliases of one primary.
     */
    private static String[] getDesAliases() {
        return concatArrays(new String[] {DES_ALGORITHM }, DESEDE_NAMES);
    }

    /**
     * Returns the concatenated array.
     *
     * @param a the first array
     * @param b the second array
     * @return the concatenated array
     */
    private static String[] concatArrays(String[] a, String[] b) {
        // Copies a and then b into a new array; the order matters because findImplementedAlgorithm
        // picks the last implemented name as primary.
        List<String> list = new ArrayList<String>();
        List<String> first = Arrays.asList(a);
        List<String> second = Arrays.asList(b);
        list.addAll(first);
        list.addAll(second);
        return list.toArray(new String[0]);
    }

    /**
     * For each key algorithm name and each hash spelling it adds four forms, for example
     * "SHA256withRSA", "RSAwithSHA256", "SHA256/RSA" and "RSA/SHA256". The LinkedHashSet drops
     * repeats while keeping first-insertion order, and the extras go last.
     */
    private static String[] buildSignatureAliases(String[] hashAliases, String[] algorithmAliases, String[] extraAliases) {
        Set<String> signatureAliases = new LinkedHashSet<String>();
        for (String algorithmAlias : algorithmAliases) {
            for (String hashAlias : hashAliases) {
                // Add both orders, with "with" and with "/".
                signatureAliases.add(hashAlias + WITH_SEPARATOR + algorithmAlias);
                signatureAliases.add(algorithmAlias + WITH_SEPARATOR + hashAlias);
                signatureAliases.add(hashAlias + '/' + algorithmAlias);
                signatureAliases.add(algorithmAlias + '/' + hashAlias);
            }
        }
        // Add remaining signature aliases (i.e. the ones with OIDs).
        signatureAliases.addAll(Arrays.asList(extraAliases));
        // Because the extras come last, an implemented extra name such as "SHA256withRSA" becomes
        // the primary over any generated name that is also implemented.
        return signatureAliases.toArray(new String[0]);
    }

    /**
     * An engine prefix (e.g. Signature.) together with the algorithm name and its aliases.
     */
    private final static class AlgorithmEntry {
        /**
         * The engine prefix of the entry (e.g. Signature.).
         */
        private final String name;

        /**
         * The algorithm name and its aliases, without the engine prefix.
         */
        private final String[] aliases;

        /**
         * @param name the engine prefix of the entry
         * @param aliases the algorithm name and its aliases
         */
        public AlgorithmEntry(String name, String[] aliases) {
            this.name = name;
            // The array is stored as passed and not copied; the static arrays passed in are shared
            // between entries.
            this.aliases = aliases;
        }

        public String getName() {
            return name;
        }

        public String[] getAliases() {
            return aliases;
        }
    }

    /**
     * Runs the reconfiguration in a fixed order: the hardware RNG is disabled, the collected
     * errors are logged, finishConfiguration runs, and then the RNG is re-enabled.
     */
    @Override
    public synchronized Stage advance() throws Exception {
        super.advance();

        // From here until the call with true below, the hardware RNG entry is removed and SHA1PRNG
        // is the default.
        configureNcipherProviders(false);
        if (systemLog.isDebugEnabled()) {
            systemLog.debug("Exceptions during provider config: " + configurationErrors.size());
        }
        // configurationErrors is never cleared, so each advance logs every error recorded since
        // class load.
        for (Exception e : configurationErrors) {
            systemLog.severe("CRYPTO_CONFIG_FAILED", e);
        }
        // If this throws, the call with true below is skipped and the NCIPHER provider stays
        // without its hardware RNG.
        finishConfiguration();

        // Restores the saved RNG entry and reruns the SecureRandom probe, which falls back to
        // SHA1PRNG if the hardware RNG fails.
        configureNcipherProviders(true);

        // INSTANCE is this object, since getInstance is the only caller of the private
        // constructor.
        return INSTANCE;
    }

    /**
     * Logs the provider report (at debug level) and the default algorithms, then calls
     * ConfigReloader.reload, whose CryptoManagerException propagates to the caller.
     */
    public synchronized void finishConfiguration() throws CryptoManagerException {
        logProviderDetails();
        logDefaultAlgorithms();
        ConfigReloader.reload();
    }

    /**
     * Executes the manager.
     *
     * @throws Exception if there are problems
     */
    @Override
    public void execute() throws Exception {
        // Adds nothing to the base behaviour; the work of this manager happens at class load and
        // in advance.
        super.execute();
    }

    /**
     * Imports are ignored: provider setup does not depend on imported configuration.
     */
    @Override
    public void configurationImported(ImportEvent input) {
    }

    @Override
    protected String[] getDirectoryNames() {
        // No configuration directories, so the directory callbacks below are left empty.
        return EMPTY_STRINGS;
    }

    @Override
    public Set<ConfigurationParameter<?>> getDependencies() {
        // A new empty set on each call: this manager declares no configuration parameters it
        // depends on.
        return new LinkedHashSet<ConfigurationParameter<?>>();
    }

    @Override
    protected void onDirectoryLoading(String directoryName) {
    }

    @Override
    protected void onObjectsLoaded(String directoryName, ManagedObject[] managedObjects) {
    }

    /**
     * Reset does nothing; provider changes made by configureProviders stay in effect.
     */
    @Override
    protected synchronized void onReset() {
    }



    /**
     * Exact, case-sensitive match on "RSA"; "rsa" or an OID string returns false.
     */
    public static boolean isRsaAlgorithm(String algorithm) {
        return RSA_ALGORITHM.equals(algorithm);
    }

    /**
     * Accepts exactly "EC" or "ECDSA", case-sensitive; "ECDH" returns false.
     */
    public static boolean isEcAlgorithm(String algorithm) {
        return EC_ALGORITHM.equals(algorithm) || ECDSA_ALGORITHM.equals(algorithm);
    }

    /**
     * Creates SecureRandom pool.
     *
     * @return created pool
     */
    public SecureRandomPool createSecureRandomPool() {
        // Each call creates a new pool; this manager keeps no reference to it.
        return new SecureRandomPool();
    }

}

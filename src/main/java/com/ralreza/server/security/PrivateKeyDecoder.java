/*
 * Decodes DER-encoded key material into JCA objects: a PrivateKey, a KeyPair or a loaded PKCS#12
 * KeyStore. parseKey reads the top-level ASN.1 sequence and picks a parser by its element count.
 * Two elements are an EncryptedPrivateKeyInfo, which is decrypted with PBES2/PBKDF2 or classic PBE
 * and then parsed again. Three or four mean PKCS#8, an EC key or a PKCS#12 container; six mean
 * DSA; nine or ten mean RSA. Each parser fills a KeyInfo, which parseKey turns into keys through
 * KeyFactory, and decode rewrites the keyType and encodedKey fields as it goes.
 */
package com.ralreza.server.security;

import com.ralreza.util.oid.OidInfo;
import com.ralreza.util.oid.Oid;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAMultiPrimePrivateCrtKeySpec;
import java.security.spec.RSAOtherPrimeInfo;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * PrivateKeyDecoder
 */
public class PrivateKeyDecoder
{

    /**
     * Key encoding unset.
     */
    public static final int UNSET = -1;

    /**
     * Key encoding none.
     */
    public static final int NONE = 0;

    /**
     * Key encoding key pair.
     */
    public static final int KEYPAIR = 1;

    /**
     * Key encoding public key.
     */
    public static final int PUBLIC_ONLY = 2;

    /**
     * Key encoding private key.
     */
    public static final int PRIVATE_ONLY = 3;

    /**
     * Key encoding keystore.
     */
    public static final int KEYSTORE = 4;

    /**
     * Key encoding named algorithm.
     */
    public static final int NAMED_ALGORITHM = 5;

    // Map of OIDs to algorithm strings.
    private static final Map<OidInfo,String> OID_TO_ALGORITHM = new LinkedHashMap<OidInfo,String>();


    /**
     * Maps OID descriptors to JCA algorithm or transformation names for lookupAlgorithm and
     * parseNamedInfo, both of which fall back to the dotted OID string for anything absent. The
     * three AES OIDs share one transformation because the key length is taken separately from
     * KEY_SIZES_BITS.
     */
    static
    {
        OID_TO_ALGORITHM.put(Oid.HMAC_SHA1, "HMAC-SHA1");
        OID_TO_ALGORITHM.put(Oid.DES_CBC, "DES/CBC");
        OID_TO_ALGORITHM.put(Oid.SHA1, "SHA");
        OID_TO_ALGORITHM.put(Oid.DSA, "DSA");
        OID_TO_ALGORITHM.put(Oid.DSA_WITH_SHA1, "SHA1withDSA");
        OID_TO_ALGORITHM.put(Oid.RSA_ENCRYPTION, "RSA");
        OID_TO_ALGORITHM.put(Oid.MD2_WITH_RSA_ENCRYPTION, "MD2withRSA");
        OID_TO_ALGORITHM.put(Oid.MD4_WITH_RSA_ENCRYPTION, "MD4withRSA");
        OID_TO_ALGORITHM.put(Oid.MD5_WITH_RSA_ENCRYPTION, "MD5withRSA");
        OID_TO_ALGORITHM.put(Oid.SHA1_WITH_RSA_SIGNATURE, "SHA1withRSA");
        OID_TO_ALGORITHM.put(Oid.SHA1_WITH_RSASSA_PSS, "RSASSA-PSS/SHA-1");
        OID_TO_ALGORITHM.put(Oid.SHA256_WITH_RSA_ENCRYPTION, "SHA256WithRSAEncryption");
        OID_TO_ALGORITHM.put(Oid.SHA384_WITH_RSA_ENCRYPTION, "SHA384WithRSAEncryption");
        OID_TO_ALGORITHM.put(Oid.SHA512_WITH_RSA_ENCRYPTION, "SHA512WithRSAEncryption");
        OID_TO_ALGORITHM.put(Oid.MD2, "MD2");
        OID_TO_ALGORITHM.put(Oid.MD5, "MD5");
        OID_TO_ALGORITHM.put(Oid.HMAC_WITH_SHA1, "HmacSHA1");
        OID_TO_ALGORITHM.put(Oid.RC2_CBC, "RC2");
        // Values containing a slash are full cipher transformations; baseAlgorithm cuts them at
        // the first slash to get the key algorithm, so AES/CBC/PKCS5PADDING gives AES.
        OID_TO_ALGORITHM.put(Oid.DES_EDE3_CBC, "DESede/CBC/PKCS5PADDING");
        OID_TO_ALGORITHM.put(Oid.AES128_CBC, "AES/CBC/PKCS5PADDING");
        OID_TO_ALGORITHM.put(Oid.AES192_CBC, "AES/CBC/PKCS5PADDING");
        OID_TO_ALGORITHM.put(Oid.AES256_CBC, "AES/CBC/PKCS5PADDING");
        OID_TO_ALGORITHM.put(Oid.PBE_WITH_MD2_AND_DES_CBC, "PBEWithMD2AndDES");
        OID_TO_ALGORITHM.put(Oid.PBE_WITH_MD5_AND_DES_CBC, "PBEWITHMD5ANDDES");
        OID_TO_ALGORITHM.put(Oid.PBE_WITH_MD2_AND_RC2_CBC, "pbeWithMD2AndRC2");
        OID_TO_ALGORITHM.put(Oid.PBE_WITH_MD5_AND_RC2_CBC, "PBEWITHMD5ANDRC2");
        OID_TO_ALGORITHM.put(Oid.PBE_WITH_SHA1_AND_DES_CBC, "PBEWITHSHA1ANDDES");
        OID_TO_ALGORITHM.put(Oid.PBE_WITH_SHA1_AND_RC2_CBC, "PBEWITHSHA1ANDRC2");
        OID_TO_ALGORITHM.put(Oid.PKCS_12_OFFLINE_TRANSPORT_MODE, "PBEWITHSHAAND128BITRC4");
        OID_TO_ALGORITHM.put(Oid.PBE_WITH_SHA_AND_40_BIT_RC4, "PBEWITHSHAAND40BITRC4");
        OID_TO_ALGORITHM.put(Oid.PBE_WITH_SHA_AND_3_KEY_TRIPLE_DES_CBC, "PBEWITHSHAAND3-KEYTRIPLEDES-CBC");
        OID_TO_ALGORITHM.put(Oid.PBE_WITH_SHA_AND_2_KEY_TRIPLE_DES_CBC, "PBEWITHSHAAND2-KEYTRIPLEDES-CBC");
        OID_TO_ALGORITHM.put(Oid.PBE_WITH_SHA_AND_128_BIT_RC2_CBC, "PBEWITHSHAAND128BITRC2-CBC");
        OID_TO_ALGORITHM.put(Oid.PBE_WITH_SHA_AND_40_BIT_RC2_CBC, "PBEWITHSHAAND40BITRC2-CBC");
    }

    /**
     * Base algorithm names that take the PBES2 path in parseKey. lookupAlgorithm returns the
     * dotted OID for an OID with no entry in OID_TO_ALGORITHM, so the set holds the PBES2 OID
     * string, and also the name "PBES2" that newer JDKs report for it.
     */
    private static final Set<String> SYMMETRIC_ALGORITHMS = new HashSet<String>();

    static
    {
        SYMMETRIC_ALGORITHMS.add(Oid.PKCS_5_PBE_S2.getOidString());
        // the name newer JDKs give the PBES2 OID
        SYMMETRIC_ALGORITHMS.add("PBES2");
        // DESede and AES also send an encrypted key down the PBES2 branch whenever its reported
        // algorithm name reduces to one of them after baseAlgorithm.
        SYMMETRIC_ALGORITHMS.add("DESede");
        SYMMETRIC_ALGORITHMS.add("AES");
    }

    /**
     * Derived key length in bits for each PBES2 encryption scheme that deriveSecretKey accepts; an
     * encryption OID missing here makes deriveSecretKey throw. PBKDF2 is asked for this many bits,
     * so AES256_CBC yields a 32-byte key and DES_EDE3_CBC a 24-byte key.
     */
    private static final Map<OidInfo,Integer> KEY_SIZES_BITS = new HashMap<OidInfo,Integer>();

    static
    {
        KEY_SIZES_BITS.put(Oid.DES_EDE3_CBC, 192);
        KEY_SIZES_BITS.put(Oid.AES128_CBC, 128);
        KEY_SIZES_BITS.put(Oid.AES192_CBC, 192);
        KEY_SIZES_BITS.put(Oid.AES256_CBC, 256);
    }

    /**
     * Password for an encrypted PKCS#8 key; the constructor replaces null with an empty array and
     * otherwise keeps the caller's array by reference.
     */
    private char[] password;
    /**
     * Used only by loadPkcs12 to open a PKCS#12 container, separate from the key password.
     */
    private char[] keystorePassword;
    /**
     * When null, parseKey looks up KeyFactory, Cipher, SecretKeyFactory and AlgorithmParameters
     * from the default providers; otherwise each of those lookups is bound to this provider.
     */
    private final String providerName;
    /**
     * UNSET from construction until a decode call classifies the key; parseNamedInfo writes it
     * during parsing and parseKey writes it again from the KeyInfo.
     */
    private int keyType;
    /**
     * Starts as the caller's bytes; an encrypted key replaces it with the decrypted PKCS#8 bytes,
     * which parseNamedInfo and loadPkcs12 then read.
     */
    private byte[] encodedKey;

    // Constructor
    public PrivateKeyDecoder(byte[] encoded)
    {
        // With no passwords both become empty arrays, so only data that needs no password or an
        // empty one can be decoded.
        this(encoded, null, null);
    }


    // Constructor
    public PrivateKeyDecoder(byte[] encoded, char[] password, char[] keystorePassword)
    {
        this(encoded, password, keystorePassword, null);
    }


    // Constructor
    public PrivateKeyDecoder(byte[] encoded, char[] password, char[] keystorePassword, String providerName)
    {
        // The byte array is kept by reference and not copied.
        this.encodedKey = encoded;

        if (password == null)
        {
            // Empty rather than null, so PBEKeySpec, the PBKDF2 generator and KeyStore.load always
            // receive an array.
            this.password = new char[0];
        }
        else
        {
            this.password = password;
        }

        if (keystorePassword == null)
        {
            this.keystorePassword = new char[0];
        }
        else
        {
            this.keystorePassword = keystorePassword;
        }

        this.providerName = providerName;
        keyType = UNSET;
    }


    // Decode the key
    public Object decode()
        throws IOException
    {
        // IOExceptions pass through untouched. Every other exception from parsing, key factories
        // or ciphers is wrapped in an IOException carrying its message and cause, so callers
        // handle a single exception type.
        try {
            return parseKey();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    // Gets the key type of the private key
    public int getKeyType()
    {
        // Tells the caller how to cast the result of decode: PRIVATE_ONLY means a PrivateKey,
        // KEYPAIR a KeyPair and KEYSTORE a KeyStore.
        return keyType;
    }


    // Parses the key
    @SuppressWarnings("deprecation")
	private Object parseKey()
        throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException,
               NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException,
               KeyStoreException
    {
        // encryptedKey stays null unless the two-element path decrypts something; parseNamedInfo
        // then reuses it instead of wrapping encodedKey again.
        KeyInfo keyInfo = null;
        PKCS8EncodedKeySpec encryptedKey = null;
        ASN1Primitive keyAsn1 = null;

        // Try to parse as a sequence
        try
        {
            // A parse failure is swallowed here and reported by the type check below. Malformed
            // bytes, empty input for which readObject returns null, and a non-sequence top level
            // therefore all give the same message.
            keyAsn1 = new ASN1InputStream(new ByteArrayInputStream(encodedKey)).readObject();
        }
        catch (IOException e)
        {
            // Ignore
        }

        // If the encoded key is not a sequence we cannot handle it
        if (!(keyAsn1 instanceof ASN1Sequence))
        {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("ASN_INVALID_PRIVATE_KEY_FORMAT_PASSWORD"));
        }

        ASN1Sequence keyAsn1Sequence = (ASN1Sequence)keyAsn1;
        int length = keyAsn1Sequence.size();

        // Dispatches on element count: 2 is EncryptedPrivateKeyInfo; 3 or 4 is PKCS#8, EC or
        // PKCS#12 after a further check; 6 is DSA; 9 or 10 is RSA. Any other count leaves keyInfo
        // null and ends in the format error below.
        switch (length)
        {
            case 2:    // Encrypted private key
            {
                // The JCE class parses the same bytes to supply the algorithm name and the
                // encrypted data, while the scheme parameters are still read from the ASN.1
                // sequence by hand.
                EncryptedPrivateKeyInfo encryptedKeyInfo = new EncryptedPrivateKeyInfo(encodedKey);

                ASN1Sequence cipherSequence;
                // The reported algorithm name is mapped through OID_TO_ALGORITHM, and its base
                // decides between the PBES2 and classic PBE branches.
                String algorithmTransformation = lookupAlgorithm(encryptedKeyInfo.getAlgName());
                String baseAlgorithm = baseAlgorithm(algorithmTransformation);
                Cipher cipher;

                // Element 0 is the AlgorithmIdentifier; its element 1 holds the scheme parameters
                // and must be a sequence.
                cipherSequence = getSequence(keyAsn1Sequence, 0);

                if (cipherSequence.size() < 2)
                {
                    throw new IOException(ResourceBundleWrapper.LOGGING.getString("ASN_INVALID_PRIVATE_KEY_FORMAT"));
                }

                ASN1Sequence nameSequence = getSequence(cipherSequence, 1);

            if (SYMMETRIC_ALGORITHMS.contains(baseAlgorithm))
            {
                // PBES2 parameters name a key derivation function and an encryption scheme; the
                // cast below expects the derivation function's parameters to be PBKDF2.
                PBES2Parameters parameters = PBES2Parameters.getInstance(nameSequence);

                KeyDerivationFunc derivationFunction = parameters.getKeyDerivationFunc();
                EncryptionScheme encryptionScheme = parameters.getEncryptionScheme();

                PBKDF2Params pbkdfParams = (PBKDF2Params) derivationFunction.getParameters();

                int iterationCount = pbkdfParams.getIterationCount().intValue();
                byte[] salt = pbkdfParams.getSalt();
                String encryptionAlg = encryptionScheme.getAlgorithm().getId();
                String encryptionTransformation = lookupAlgorithm(encryptionAlg);

                // Key bytes come from PBKDF2 over the password and salt with the PRF named in the
                // parameters. The key is labelled with the base of the encryption transformation,
                // for example AES for AES/CBC/PKCS5PADDING.
                SecretKey secretKey = deriveSecretKey(encryptionAlg,
                                                      baseAlgorithm(encryptionTransformation),
                                                      password,
                                                      salt,
                                                      iterationCount,
                                                      prfDigest(pbkdfParams));
                AlgorithmParameters algParams;

                // AlgorithmParameters is looked up by the encryption OID and Cipher by its mapped
                // transformation, both from the named provider when one is set.
                if (providerName == null)
                {
                    algParams = AlgorithmParameters.getInstance(encryptionAlg);
                    cipher = Cipher.getInstance(encryptionTransformation);
                }
                else
                {
                    algParams = AlgorithmParameters.getInstance(encryptionAlg, providerName);
                    cipher = Cipher.getInstance(encryptionTransformation, providerName);
                }

                // The encryption scheme's parameters, re-encoded as DER, initialise the
                // AlgorithmParameters; for the CBC schemes mapped here they carry the IV the
                // cipher needs.
                algParams.init(encryptionScheme.getParameters().toASN1Primitive().getEncoded());
                cipher.init(Cipher.DECRYPT_MODE, secretKey, algParams);
            }
            else
            {
                // Classic PBE: the key factory derives the key from the password itself, and the
                // cipher transformation is the mapped name, for example PBEWITHMD5ANDDES.
                SecretKeyFactory skf;

                if (providerName == null)
                {
                    skf = SecretKeyFactory.getInstance(baseAlgorithm);
                    cipher = Cipher.getInstance(algorithmTransformation);
                }
                else
                {
                    skf = SecretKeyFactory.getInstance(baseAlgorithm, providerName);
                    cipher = Cipher.getInstance(algorithmTransformation, providerName);
                }

                PBEKeySpec pbeKeySpec = new PBEKeySpec(password);

                // The PBE parameter sequence holds the salt at element 0 and the iteration count
                // at element 1.
                byte[] salt = getOctets(nameSequence);
                int iterationCount = getBigInteger(nameSequence, 1).intValue();

                PBEParameterSpec sks = new PBEParameterSpec(salt, iterationCount);

                cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(pbeKeySpec), sks);
            }

                // After decryption encodedKey holds the plain PKCS#8 bytes, which are parsed again
                // with the same rule as the outer bytes.
                encryptedKey = decrypt(encryptedKeyInfo, cipher);
                encodedKey = encryptedKey.getEncoded();

            keyAsn1 = null;

            try
            {
                keyAsn1 = new ASN1InputStream(new ByteArrayInputStream(encodedKey)).readObject();
            }
            catch (IOException e)
            {
                // Ignore
            }

            if (!(keyAsn1 instanceof ASN1Sequence))
            {
                throw new IOException(ResourceBundleWrapper.LOGGING.getString("ASN_INVALID_PRIVATE_KEY_FORMAT_PASSWORD"));
            }

                keyAsn1Sequence = (ASN1Sequence)keyAsn1;
                length = keyAsn1Sequence.size();

                // Only 3 or 4 elements may go on to the PKCS#8 handling below; any other count is
                // reported with the password message, because decryption gave no usable
                // PrivateKeyInfo.
                if (length != 3 && length != 4)
                {
                    throw new IOException(ResourceBundleWrapper.LOGGING.getString("ASN_INVALID_PRIVATE_KEY_FORMAT_PASSWORD"));
                }
            }
            // Fall Through
            case 3:
            // Reached directly for an unencrypted key, or by fall-through after decryption.
            case 4:
            {
                // Simple decode
                if (keyAsn1Sequence.getObjectAt(1) instanceof ASN1Sequence)
                {
                    // A sequence at element 1 is an AlgorithmIdentifier, as in PKCS#8
                    // PrivateKeyInfo or a PKCS#12 container. Anything else there, such as the
                    // octet string of an EC key, goes to parseEcKey.
                    keyInfo = parseNamedInfo(keyAsn1Sequence, encryptedKey);
                }
                else    // EC Private Key
                {
                    keyInfo = parseEcKey(keyAsn1Sequence);
                }

                break;
            }

            case 6:    // DSA Private Key
            {
                // Six elements are read as version, p, q, g, y and x.
                keyInfo = parseDsaKey(keyAsn1Sequence);
                break;
            }

            case 9:    // RSA Private Key
            case 10:   // RSA Multi-Prime Private Key
            {
                // Nine elements give a two-prime CRT key; ten add a list of further primes.
                keyInfo = parseRsaKey(keyAsn1Sequence, length);
                break;
            }
        }

        // Determine if we could decode the key
        if (keyInfo == null)
        {
            // Also reached for element counts the switch does not handle.
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("ASN_INVALID_PRIVATE_KEY_FORMAT"));
        }

        keyType = keyInfo.getKeyType();

        // A PKCS#12 container is returned as a loaded KeyStore before any KeyFactory is built,
        // since its algorithm field holds an OID string rather than a key algorithm.
        if (keyType == KEYSTORE)
        {
            return loadPkcs12();
        }

        // The algorithm is EC, RSA, DSA, a mapped JCA name or an unmapped dotted OID. PRIVATE_ONLY
        // builds only the private key from the PKCS#8 spec; KEYPAIR builds both halves from the
        // separate public and private specs.
        String algorithm = keyInfo.getAlgorithm();
        KeyFactory  keyFactory;

        if (providerName == null)
        {
            keyFactory = KeyFactory.getInstance(algorithm);
        }
        else
        {
            keyFactory = KeyFactory.getInstance(algorithm, providerName);
        }

        // Create the key object and return it
        return keyType == PRIVATE_ONLY ? keyFactory.generatePrivate(keyInfo.getPkcs8Spec()) :
               new KeyPair(keyFactory.generatePublic(keyInfo.getPublicSpec()),
                           keyFactory.generatePrivate(keyInfo.getPrivateSpec()));
    }


    // Parses a key blob that specifies the algorithm
    private KeyInfo parseNamedInfo(ASN1Sequence keyAsn1Sequence, PKCS8EncodedKeySpec encryptedKey)
        throws IOException
    {
        // Element 1 is the AlgorithmIdentifier, whose first element must be the OID.
        ASN1Sequence algorithmSequence = getSequence(keyAsn1Sequence, 1);
        String algorithm;

        if (algorithmSequence.size() < 1)
        {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("ASN_INVALID_PRIVATE_KEY_FORMAT"));
        }

        String oid = getOid(algorithmSequence);

        // An OID under the PKCS#7 arc marks a PKCS#12 container, and the trailing dot keeps the
        // arc itself from matching. The key type becomes KEYSTORE and the OID is stored as the
        // algorithm.
        if (oid.startsWith(Oid.PKCS_7.getOidString() + "."))
        {
            algorithm = oid;
            keyType = KEYSTORE;
        }
        else
        {
            OidInfo oidInfo = Oid.getOidInfo(oid);
            // Unmapped OIDs are passed on as dotted strings for KeyFactory.getInstance to resolve.
            algorithm = OID_TO_ALGORITHM.get(oidInfo);

            if (algorithm == null)
            {
                algorithm = oid;
            }

            keyType = PRIVATE_ONLY;

            // An unencrypted key is wrapped whole as PKCS#8, while a decrypted one reuses the spec
            // produced by decryption.
            if (encryptedKey == null)
            {
                encryptedKey = new PKCS8EncodedKeySpec(encodedKey);
            }
        }

        // For KEYSTORE the spec is not used later; loadPkcs12 reads encodedKey directly.
        return new KeyInfo(algorithm, keyType, encryptedKey);
    }


    // Decrypts an encrypted private key
    private PKCS8EncodedKeySpec decrypt(EncryptedPrivateKeyInfo encryptedInfo, Cipher cipher)
        throws IOException
    {
        try {
            // getKeySpec decrypts with the already initialised cipher and parses the result as
            // PKCS#8. An InvalidKeySpecException becomes the password message, and other
            // exceptions pass up to decode.
            return encryptedInfo.getKeySpec(cipher);
        } catch (InvalidKeySpecException e) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("ASN_INVALID_PRIVATE_KEY_FORMAT_PASSWORD"));
        }
    }


    // Parses an EC private key
    private KeyInfo parseEcKey(ASN1Sequence keyAsn1Sequence)
        throws IOException
    {
        // An EC private key sequence must start with version 1; any other value is rejected before
        // BouncyCastle parses it.
        if (!getBigInteger(keyAsn1Sequence, 0).equals(BigInteger.ONE))
        {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("ASN_INVALID_PRIVATE_KEY_FORMAT"));
        }
        ECPrivateKey ecPrivateKey = ECPrivateKey.getInstance(keyAsn1Sequence);
        // The curve parameters from the key go into an id-ecPublicKey AlgorithmIdentifier, shared
        // by the PKCS#8 wrapper and, when present, the public key info.
        AlgorithmIdentifier algorithmIdentifier =
            new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, ecPrivateKey.getParameters());
        PrivateKeyInfo privateKeyInfo =
            new PrivateKeyInfo(algorithmIdentifier, ecPrivateKey.toASN1Primitive());
        PKCS8EncodedKeySpec pkcs8Spec =
            new PKCS8EncodedKeySpec(privateKeyInfo.getEncoded());
        // Without the optional public key only the private key is decoded
        if (ecPrivateKey.getPublicKey() == null)
        {
            return new KeyInfo("EC", PRIVATE_ONLY, pkcs8Spec);
        }
        // The embedded public point is wrapped as an X.509 SubjectPublicKeyInfo, so the result can
        // be a full KeyPair.
        SubjectPublicKeyInfo subjectPublicKeyInfo =
            new SubjectPublicKeyInfo(algorithmIdentifier, ecPrivateKey.getPublicKey().getBytes());
        X509EncodedKeySpec x509Spec =
            new X509EncodedKeySpec(subjectPublicKeyInfo.getEncoded());
        return new KeyInfo("EC", KEYPAIR, x509Spec, pkcs8Spec);
    }


    // Parses an RSA private key
    private KeyInfo parseRsaKey(ASN1Sequence keyAsn1Sequence, int length)
        throws IOException
    {
        // Ensure that we have a valid RSA key
        if (getBigInteger(keyAsn1Sequence, 0).equals(BigInteger.ZERO) && length != 9)
        {
            // Thrown only when the version is zero and a tenth element is present. With nine
            // elements any version passes, and with ten any non-zero version passes.
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("ASN_INVALID_PRIVATE_KEY_FORMAT"));
        }

        // Extract the large integers from the sequence
        BigInteger modulus = getBigInteger(keyAsn1Sequence, 1);
        // Positions follow the PKCS#1 RSAPrivateKey layout: version, modulus, public exponent,
        // private exponent, p, q, the two prime exponents and the CRT coefficient. A non-integer
        // at any of them throws.
        BigInteger publicExponent = getBigInteger(keyAsn1Sequence, 2);
        BigInteger privateExponent = getBigInteger(keyAsn1Sequence, 3);
        BigInteger primeP = getBigInteger(keyAsn1Sequence, 4);
        BigInteger primeQ = getBigInteger(keyAsn1Sequence, 5);
        BigInteger primeExponentP = getBigInteger(keyAsn1Sequence, 6);
        BigInteger primeExponentQ = getBigInteger(keyAsn1Sequence, 7);
        BigInteger crtCoefficient = getBigInteger(keyAsn1Sequence, 8);

        RSAPublicKeySpec publicKeySpec;
        RSAPrivateKeySpec privateKeySpec;

        // The public spec needs only the modulus and public exponent; the private spec carries
        // every CRT value.
        publicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);

        // Create the key specification
        if (length == 9)
        {
            privateKeySpec = new RSAPrivateCrtKeySpec(modulus,
                                                      publicExponent,
                                                      privateExponent,
                                                      primeP,
                                                      primeQ,
                                                      primeExponentP,
                                                      primeExponentQ,
                                                      crtCoefficient);
        }
        else
        {
            RSAOtherPrimeInfo[] otherPrimeInfos;
            // Element 9 is a sequence of entries, each holding a prime, its exponent and its
            // coefficient; an empty list is rejected.
            ASN1Sequence sequence = getSequence(keyAsn1Sequence, 9);
            int otherPrimeCount = sequence.size();

            if (otherPrimeCount <= 0)
            {
                throw new IOException(ResourceBundleWrapper.LOGGING.getString("ASN_INVALID_PRIVATE_KEY_FORMAT"));
            }

            otherPrimeInfos = new RSAOtherPrimeInfo[otherPrimeCount];

            for (int i = 0; i < otherPrimeCount; i++)
            {
                ASN1Sequence otherPrimeSequence = getSequence(sequence, i);
                BigInteger prime = getBigInteger(otherPrimeSequence, 0);
                BigInteger exponent = getBigInteger(otherPrimeSequence, 1);
                BigInteger coefficient = getBigInteger(otherPrimeSequence, 2);
                otherPrimeInfos[i] = new RSAOtherPrimeInfo(prime, exponent, coefficient);
            }

            privateKeySpec = new RSAMultiPrimePrivateCrtKeySpec(modulus,
                                                                publicExponent,
                                                                privateExponent,
                                                                primeP,
                                                                primeQ,
                                                                primeExponentP,
                                                                primeExponentQ,
                                                                crtCoefficient,
                                                                otherPrimeInfos);
        }

        // Both RSA layouts yield a KEYPAIR.
        return new KeyInfo("RSA", KEYPAIR, publicKeySpec, privateKeySpec);
    }


    // Parses a DSA private key
    private KeyInfo parseDsaKey(ASN1Sequence keyAsn1Sequence)
        throws IOException
    {
        // Extract the values that make up a DSA key
        BigInteger p = getBigInteger(keyAsn1Sequence, 1);
        // Element 0, the version, is not checked. p, q and g are shared by both specs, y goes into
        // the public spec and x into the private one.
        BigInteger q = getBigInteger(keyAsn1Sequence, 2);
        BigInteger g = getBigInteger(keyAsn1Sequence, 3);
        BigInteger y = getBigInteger(keyAsn1Sequence, 4);
        BigInteger x = getBigInteger(keyAsn1Sequence, 5);

        DSAPrivateKeySpec privateKeySpec;
        DSAPublicKeySpec publicKeySpec;

        // Create the key specification
        publicKeySpec = new DSAPublicKeySpec(y, p, q, g);
        privateKeySpec = new DSAPrivateKeySpec(x, p, q, g);
        return new KeyInfo("DSA", KEYPAIR, publicKeySpec, privateKeySpec);
    }


    // Loads a PKCS12-style keystore
    private Object loadPkcs12()
        throws KeyStoreException, IOException
    {
        // The keystore type is looked up without providerName, and the data read is encodedKey,
        // either original or decrypted.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ByteArrayInputStream bis = new ByteArrayInputStream(encodedKey);

        try
        {
            // The keystore password, not the key password, opens the container. An IOException
            // from load, which covers a wrong password, becomes the password message; any other
            // failure becomes the invalid-data message.
            ks.load(bis, keystorePassword);
        }
        catch (IOException e)
        {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("ASN_INVALID_PRIVATE_KEY_FORMAT_PASSWORD"), e);
        }
        catch (Exception e)
        {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("ASN_INVALID_KEY_DATA"), e);
        }

        return ks;
    }


    // Private methods


    // Map a PKCS5 OID to an associated cipher algorithm
    private static String lookupAlgorithm(String oid)
    {
        // An OID with an entry returns its mapped name; one without an entry comes back as the
        // same dotted string.
        OidInfo oidInfo = Oid.getOidInfo(oid);
        String algorithm = OID_TO_ALGORITHM.get(oidInfo);

        if (algorithm == null)
        {
            algorithm = oid;
        }

        return algorithm;
    }


    // Gets the base name of a transformation algorithm
    private static String baseAlgorithm(String algorithm)
    {
        String baseAlgorithm;

        // Example: AES/CBC/PKCS5PADDING gives AES, and PBEWITHMD5ANDDES, having no slash, is
        // returned whole. A string that starts with a slash is also returned whole, because index
        // 0 is not above 0.
        int slashIndex = algorithm.indexOf('/');

        if (slashIndex > 0)
        {
            baseAlgorithm = algorithm.substring(0, slashIndex);
        }
        else
        {
            baseAlgorithm = algorithm;
        }

        return baseAlgorithm;
    }


    // Derives a secret key from a password with PKCS#5v2
    private static SecretKey deriveSecretKey(String oid,
                                             String keyAlgorithm,
                                             char[] password,
                                             byte[] salt,
                                             int iterations)
        throws IOException
    {
        // Uses HMAC-SHA1 as the PBKDF2 PRF.
        return deriveSecretKey(oid, keyAlgorithm, password, salt, iterations, new SHA1Digest());
    }

    // Picks the PBKDF2 PRF digest; HMAC-SHA1 unless HMAC-SHA256 is named
    private static Digest prfDigest(PBKDF2Params pbkdfParams)
    {
        // The returned digest is the hash inside the HMAC that PKCS5S2ParametersGenerator
        // iterates, so it has to match the PRF the key was encrypted with.
        AlgorithmIdentifier prf = pbkdfParams.getPrf();

        if (prf != null && PKCSObjectIdentifiers.id_hmacWithSHA256.equals(prf.getAlgorithm()))
        {
            return new SHA256Digest();
        }

        return new SHA1Digest();
    }

    // Derives a secret key from a password with PKCS#5v2 using the given PRF digest
    private static SecretKey deriveSecretKey(String oid,
                                             String keyAlgorithm,
                                             char[] password,
                                             byte[] salt,
                                             int iterations,
                                             Digest prfDigest)
        throws IOException
    {
        // Derive the key
        PBEParametersGenerator generator = new PKCS5S2ParametersGenerator(prfDigest);
        // PKCS5PasswordToBytes turns each password char into one byte, and the generator is then
        // seeded with that, the salt and the iteration count.
        generator.init(PBEParametersGenerator.PKCS5PasswordToBytes(password), salt, iterations);
        OidInfo oidInfo = Oid.getOidInfo(oid);
        // The key length comes from the encryption OID rather than the transformation, since the
        // three AES sizes share one transformation.
        Integer keySizeBits = KEY_SIZES_BITS.get(oidInfo);

        if (keySizeBits == null)
        {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("ASN_INVALID_PRIVATE_KEY_FORMAT"));
        }

        // Requests keySizeBits of output; for example, 128 bits gives a 16-byte AES key.
        KeyParameter param = (KeyParameter) generator.generateDerivedParameters(keySizeBits);

        return new SecretKeySpec(param.getKey(), keyAlgorithm);
    }

    // Gets an integer
    private BigInteger getBigInteger(ASN1Sequence sequence, int index)
        throws IOException
    {
        // A wrong type at the index is reported as a format IOException rather than a
        // ClassCastException.
        ASN1Encodable asn1Object = sequence.getObjectAt(index);

        if (!(asn1Object instanceof ASN1Integer))
        {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("ASN_INVALID_PRIVATE_KEY_FORMAT"));
        }
        ASN1Integer asn1Integer = (ASN1Integer) asn1Object;
        return asn1Integer.getValue();
    }

    // Gets an ASN1 sequence
    private ASN1Sequence getSequence(ASN1Sequence sequence, int index)
        throws IOException
    {
        // Applies the same format check to nested sequences.
        ASN1Encodable asn1Object = sequence.getObjectAt(index);

        if (!(asn1Object instanceof ASN1Sequence))
        {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("ASN_INVALID_PRIVATE_KEY_FORMAT"));
        }

        return (ASN1Sequence)asn1Object;
    }

    // Gets octets
    private byte[] getOctets(ASN1Sequence sequence)
        throws IOException
    {
        // Always reads element 0, which in a PBE parameter sequence is the salt.
        ASN1Encodable asn1Object = sequence.getObjectAt(0);

        if (!(asn1Object instanceof ASN1OctetString))
        {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("ASN_INVALID_PRIVATE_KEY_FORMAT"));
        }

        return ((ASN1OctetString)asn1Object).getOctets();
    }

    // Gets an OID
    private String getOid(ASN1Sequence sequence)
        throws IOException
    {
        // Reads element 0 and returns its dotted form, which getOidInfo, the PKCS#7 prefix test
        // and the fallback algorithm names all rely on.
        ASN1Encodable asn1Object = sequence.getObjectAt(0);

        if (!(asn1Object instanceof ASN1ObjectIdentifier))
        {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("ASN_INVALID_PRIVATE_KEY_FORMAT"));
        }

        return ((ASN1ObjectIdentifier)asn1Object).getId();
    }


    // Class KeyInfo
    private static class KeyInfo
    {
        /**
         * Set only by the three-argument constructor and read only for PRIVATE_ONLY results.
         */
        private PKCS8EncodedKeySpec pkcs8Spec;
        private String algorithm;
        private int keyType;
        /**
         * Set only by the four-argument constructor for KEYPAIR results; each constructor leaves
         * the other constructor's fields null.
         */
        private KeySpec publicSpec;
        private KeySpec privateSpec;


        // Constructor
        public KeyInfo(String algorithm, int keyType, KeySpec publicSpec, KeySpec privateSpec)
        {
            this.algorithm = algorithm;
            this.keyType = keyType;
            this.publicSpec = publicSpec;
            this.privateSpec = privateSpec;
        }


        // Constructor
        public KeyInfo(String algorithm, int keyType, PKCS8EncodedKeySpec pkcs8Spec)
        {
            this.algorithm = algorithm;
            this.keyType = keyType;
            this.pkcs8Spec = pkcs8Spec;
        }


        // Gets the algorithm
        public String getAlgorithm()
        {
            return algorithm;
        }


        // Gets the key type
        public int getKeyType()
        {
            return keyType;
        }


        // Gets the public key specification
        public KeySpec getPublicSpec()
        {
            return publicSpec;
        }


        // Gets the private key specification
        public KeySpec getPrivateSpec()
        {
            return privateSpec;
        }


        // Gets the PKCS8 key specification
        public PKCS8EncodedKeySpec getPkcs8Spec()
        {
            return pkcs8Spec;
        }
    }
}

package com.ralreza.server.security;

import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.util.Base64Codec;

import cryptix.jce.util.SecureRandomPool;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.xml.security.algorithms.JCEMapper;

/**
 * Provides secret key generation utilities.
 */
public final class KeyGenerationUtil {

    
    /**
     * One DES key is 8 bytes, so two-key and three-key 3DES keys are 16 and 24 bytes.
     */
    private static final int DES_KEY_BYTES = 8;

    
    private static final int TWO_KEY_3DES_BYTES = 2 * DES_KEY_BYTES;

    
    private static final int THREE_KEY_3DES_BYTES = 3 * DES_KEY_BYTES;

    
    private KeyGenerationUtil() {
    }


    /**
     * Generates a base64 encoded key for the specified key wrap algorithm
     *  name.
     *
     * @param keyWrapAlgorithm key wrap algorithm name
     *
     * @return base64 encoded secret key or <code>null</code> if the key
     *  length or name could not be mapped from the URI of the specified name
     */
    public static String generateKeyForAlgorithm(final String keyWrapAlgorithm) {
        final String uri = SecurityPolicyManager.getKeyWrapUri(keyWrapAlgorithm);
        return generateRandomKey(
            JCEMapper.translateURItoJCEID(uri),
            JCEMapper.getKeyLengthFromURI(uri));
    }


    /**
     * Generates a secret key for the given secret key algorithm with the given
     * key length.
     *
     * @param keyAlg secret key algorithm
     * @param keyLength key length for secret key
     *
     * @return base64 encoded secret key or null
     */
    public static String generateRandomKey(
            final String keyAlg, final int keyLength) {

        String returnValue = null;
        SecureRandomPool pool = CryptoManager.getInstance().createSecureRandomPool();
        SecureRandom random = null;
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance(keyAlg);
            random = pool.getSecureRandom();
            // An unsupported key length is not caught here, so it propagates from init instead of
            // yielding null.
            keyGen.init(keyLength, random);
            SecretKey secKey = keyGen.generateKey();
            returnValue = Base64Codec.encodeToString(secKey.getEncoded());
        } catch (NoSuchAlgorithmException e) {
            // unsupported algorithm: null is returned
        } finally {
            // The random source goes back to the pool even when generation fails.
            pool.freeSecureRandom(random);
        }
        return returnValue;
    }

    /**
     * Returns true if the decoded key does not have the given length in bits.
     */
    public static boolean hasInvalidKeyLength(final int keyLength,
                                              final String encodedKey) {
        boolean ret = false;
        byte[] key = Base64Codec.decode(encodedKey);
        // keyLength is in bits: 256 expects 32 bytes, and integer division turns 100 into 12.
        if(key.length != (keyLength / 8)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Widens a 16-byte two-key 3DES key K1|K2 to 24 bytes K1|K2|K1. Other lengths and algorithms
     * pass through unchanged.
     */
    public static String adjust3DesKey(final String publicKey, final String algoName) {
        String retval = publicKey;
        if ("3DES".equals(algoName)) {
            byte[] keyBits = Base64Codec.decode(publicKey);
            if (keyBits.length == TWO_KEY_3DES_BYTES) {
                byte[] keyBits3K = Arrays.copyOf(keyBits, THREE_KEY_3DES_BYTES);
                // copyOf zero-fills bytes 16 to 23, and this overwrites them with K1, the first 8
                // bytes.
                System.arraycopy(keyBits, 0, keyBits3K, TWO_KEY_3DES_BYTES, DES_KEY_BYTES);
                retval = Base64Codec.encodeToString(keyBits3K);
            }
        }
        return retval;
    }
}

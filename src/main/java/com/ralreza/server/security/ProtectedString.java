/*
 * Keeps a string in memory, either plainly or sealed in a SealedObject under a per-instance
 * AES-256 key. The key is derived by PBKDF2 from a random 16-character password, and getValue
 * unseals it again. toString returns a digest computed at construction by StringUtils.sha256,
 * never the value itself. The public static helpers also work without an instance: createCipher
 * builds a key and an initialised cipher from a password, salt and mode, and encrypt and decrypt
 * run such a cipher over UTF-8 text, using Base64 as the text form of the ciphertext.
 */
package com.ralreza.server.security;

import com.ralreza.util.Base64Codec;
import com.ralreza.util.PBECipherUtil;
import com.ralreza.util.PbeParams;
import com.ralreza.util.StringUtils;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * A wrapper class to protect confidential data stored in-memory.
 *
 */
public class ProtectedString {

    /**
     * The number of iterations used to produce 256-bit AES key from 16 characters password.
     */
    public static final int ITERATION_COUNT = 1000;

    /**
     * The salt length for the key derivation
     */
    public static final int SALT_LENGTH = 16;

    /**
     * The key length is 256 bits
     */
    public static final int KEY_LENGTH = 256;
    
    public static final int PASSWORD_LENGTH = 16;
    
    /**
     * Set only for encrypted instances. secretKey is kept beside it so decryptValue can open it;
     * the password that key was derived from is not kept.
     */
    private SealedObject sealedValue;
    
    private SecretKey secretKey;
    
    /**
     * Decides whether getValue reads sealedValue or plainValue. It is final, so an instance never
     * switches between the two.
     */
    private final boolean encrypted;
    
    private String plainValue;
    
    private final String maskedValue;
    
    /**
     * Values for which StringUtils.isEmpty is true are stored in plain form; every other value is
     * sealed.
     */
    public ProtectedString(String value) {
        this(value, !StringUtils.isEmpty(value));
    }
    
    /**
     * With encrypt true, a failed seal leaves sealedValue null. getValue then throws
     * NullPointerException from requireNonNull instead of returning a value.
     */
    public ProtectedString(String value, boolean encrypt) {
        this.encrypted = encrypt;
        if (encrypt) {
            this.sealedValue = seal(value);
        } else {
            this.plainValue = value;
        }
        // The digest is taken from the plain input in both modes, so equal inputs give equal
        // toString text.
        this.maskedValue = StringUtils.sha256(value);
    }
    
    private static final int MIN_PASS_CHAR = 33;

    private static final int MAX_PASS_CHAR = 126;

    public static final char[] randomChars(int n) {
        final Random random = secureRandom();

        final char[] chars = new char[n];
        // Each character comes from codes 33 to 126, the printable ASCII range without space.
        // nextInt(126 - 33 + 1) is nextInt(94), giving 0 to 93, and adding 33 gives 33 to 126. An
        // n of zero returns an empty array.
        for (int i = 0; i < n; i++) {
            final int c = random.nextInt(MAX_PASS_CHAR - MIN_PASS_CHAR + 1);
            chars[i] = (char) (MIN_PASS_CHAR + c);
        }

        return chars;
    }

    private static Random secureRandom() {
        try {
            // Prefers the platform's strong SecureRandom. It falls back to the default one when no
            // strong algorithm is available.
            return SecureRandom.getInstanceStrong();
        } catch (NoSuchAlgorithmException e) {
            return new SecureRandom();
        }
    }
    
    public String getValue() {
        return encrypted ? decryptValue() : plainValue;
    }
    
    private SealedObject seal(String value) {
        // Every call makes a fresh password and salt, so each instance gets its own key.
        final char[] password = randomChars(PASSWORD_LENGTH);
        try {
            CipherKeyPair cipherKeyPair = createCipher(password, PBECipherUtil.CipherMode.ENCRYPT, randomSalt());
            secretKey = cipherKeyPair.key;
            return new SealedObject(value,  cipherKeyPair.cipher);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Overwrites the password with spaces whether or not sealing succeeded. On failure the
            // exception is only printed and null is returned.
            Arrays.fill(password, ' ');
        }
    }
    
    /**
     * @param password the passphrase for AES 256 key derivation
     * @param mode the cipher mode
     * @param salt the salt for key derivation, also used as the IV
     * @return the cipher and the secret key created from the password with the given parameters
     */
    public static CipherKeyPair createCipher(char[] password, PBECipherUtil.CipherMode mode, byte[] salt)
            throws NoSuchAlgorithmException, InvalidParameterSpecException, InvalidKeySpecException,
            NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // The same salt bytes serve both as the PBKDF2 salt and as the CBC IV. AES needs a 16-byte
        // IV, which SALT_LENGTH gives when the salt comes from randomSalt.
        final IvParameterSpec iv = new IvParameterSpec(salt);
        final AlgorithmParameters algParameters = AlgorithmParameters.getInstance("AES");
        algParameters.init(iv);
        final PbeParams inputParams = new PbeParams.PbeParamsBuilder()
                .setAlgorithm("PBKDF2WithHmacSHA512")
                .setTransformation("AES/CBC/PKCS5Padding")
                .setMode(mode)
                .setIterations(ITERATION_COUNT)
                .setSalt(salt)
                .setKeySize(KEY_LENGTH)
                .setPassword(password)
                .setParameters(algParameters)
                .build();
        final SecretKey key = PBECipherUtil.createSecretKey (inputParams);
        final Cipher cipher = PBECipherUtil.initCipher(key, inputParams);
        return new CipherKeyPair(cipher, key);
    }
    
    /**
     * The cipher must already be initialised for encryption, for example by createCipher in
     * ENCRYPT mode. Base64 makes the ciphertext bytes storable as text.
     */
    public static final String encrypt(String value, Cipher c) throws Exception {
        byte[] buff = c.doFinal(StringUtils.getUtf8Bytes(value));
        return Base64Codec.encodeToString(buff);
    }
    
    /**
     * Reverses encrypt: it Base64-decodes the text, runs the cipher, and reads the result as
     * UTF-8. The cipher must be initialised for decryption with the same key and IV.
     */
    public static String decrypt(String value, Cipher c) throws Exception {
        byte[] cipherTextBytes = Base64Codec.decode(value);
        return StringUtils.newStringUtf8(c.doFinal(cipherTextBytes));
    }
    
    /**
     * @return the 16-byte salt for the key derivation
     */
    public static byte[] randomSalt() {
        byte[] salt = new byte[SALT_LENGTH];
        secureRandom().nextBytes(salt);
        return salt;
    }
    
    @Override
    public String toString() {
        // Returns the SHA-256 digest taken at construction, so logging or printing this object
        // never exposes the plain value.
        return maskedValue;
    }

    private String decryptValue() {
        Objects.requireNonNull(sealedValue);
        try {
            // SealedObject keeps the cipher parameters, IV included, alongside the ciphertext, so
            // only the key is needed to open it. Any failure is printed and null is returned.
            return (String) sealedValue.getObject(secretKey);
        } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | ClassNotFoundException
                e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Contains a cipher and the secret key used for de-/encryption.
     */
    public static class CipherKeyPair {

        private final Cipher cipher;

        private final SecretKey key;

        public CipherKeyPair(Cipher cipher, SecretKey key) {
            this.cipher = cipher;
            this.key = key;
        }

        public Cipher getCipher() {
            return cipher;
        }

        public Key getKey() {
            return key;
        }
    }
}

/*
 * Bundles, per file kind and format version, the algorithm names, provider choices and sizes that
 * encryption and decryption read through the getters; the enum itself performs no cryptography.
 * Each constant fixes key derivation (algorithm, provider, iterations, salt length) and the cipher
 * (transformation, provider, key size), while the IV length and parameter algorithm are shared by
 * all. Because a constant's name is stored in each file, renaming or removing a constant, or
 * changing its values, changes how existing files of that version are read.
 */
package com.ralreza.server.management;

import com.ralreza.server.security.crypto.JceProvider;

/**
 * The password-based encryption of exported configuration files (FSX) and GDM packages (FSG), by
 * format version: the key is derived from the password with PBKDF2 and a random salt, the content
 * is encrypted with AES in CBC mode under a random IV. The name of the configuration is written
 * into the file, so each version stays readable. Version 1 files are bound to the BouncyCastle
 * provider; version 2 uses the default providers.
 */
public enum CipherConfiguration
{
    /**
     * FSX and FSG constants of the same version hold identical values; they differ only in name,
     * which keeps the two file kinds apart.
     */
    FSX_V1("PBKDF2WithHmacSHA1", JceProvider.BOUNCYCASTLE, "AES/CBC/PKCS5Padding", JceProvider.BOUNCYCASTLE, 256, 10000, 16),
    FSX_V2("PBKDF2WithHmacSHA256", null, "AES/CBC/PKCS5Padding", null, 256, 100000, 32),
    FSG_V1("PBKDF2WithHmacSHA1", JceProvider.BOUNCYCASTLE, "AES/CBC/PKCS5Padding", JceProvider.BOUNCYCASTLE, 256, 10000, 16),
    FSG_V2("PBKDF2WithHmacSHA256", null, "AES/CBC/PKCS5Padding", null, 256, 100000, 32);

    /** The AES block, which is the length of the IV. */
    private static final int IV_LENGTH = 16;

    private final String keyFactoryAlgorithm;
    private final JceProvider keyFactoryProvider;
    private final String cipherAlgorithm;
    private final JceProvider cipherProvider;
    /**
     * In bits, so 256 gives a 32-byte AES key.
     */
    private final int keySize;
    /**
     * PBKDF2 iteration count; changing it for an existing constant derives a different key from
     * the same password and salt, so that constant's older files no longer decrypt.
     */
    private final int keyDerivationIterations;
    private final int saltLengthInBytes;

    CipherConfiguration(String keyFactoryAlgorithm, JceProvider keyFactoryProvider, String cipherAlgorithm, JceProvider cipherProvider,
            int keySize, int keyDerivationIterations, int saltLengthInBytes)
    {
        this.keyFactoryAlgorithm = keyFactoryAlgorithm;
        this.keyFactoryProvider = keyFactoryProvider;
        this.cipherAlgorithm = cipherAlgorithm;
        this.cipherProvider = cipherProvider;
        this.keySize = keySize;
        this.keyDerivationIterations = keyDerivationIterations;
        this.saltLengthInBytes = saltLengthInBytes;
    }

    /** @return the SecretKeyFactory algorithm that derives the key from the password. */
    public String getKeyFactoryAlgorithm()
    {
        return keyFactoryAlgorithm;
    }

    /** @return the provider of the key factory, or null for the default. */
    public JceProvider getKeyFactoryProvider()
    {
        return keyFactoryProvider;
    }

    /** @return the cipher transformation. */
    public String getCipherAlgorithm()
    {
        return cipherAlgorithm;
    }

    /** @return the provider of the cipher, or null for the default. */
    public JceProvider getCipherProvider()
    {
        return cipherProvider;
    }

    /** @return the algorithm of the cipher's parameters (the IV). */
    public String getAlgorithmParametersAlgorithm()
    {
        // Fixed for all constants, matching the AES transformation every constant uses.
        return "AES";
    }

    /** @return the key length in bits. */
    public int getKeySize()
    {
        return keySize;
    }

    public int getKeyDerivationIterations()
    {
        return keyDerivationIterations;
    }

    public int getSaltLengthInBytes()
    {
        return saltLengthInBytes;
    }

    /**
     * Independent of the constant: AES has a 16-byte block whether the key is 128, 192 or 256
     * bits.
     */
    public int getIvLengthInBytes()
    {
        return IV_LENGTH;
    }
}

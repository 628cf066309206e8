package com.ralreza.server.process.task;

import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.util.BinaryDataUnit;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Parameter object holding the cipher settings, with methods for creating and initializing the
 * {@link Cipher} and for handling its Initialization Vector.
 */
public final class CipherSettings
{
    /**
     * Cipher transformation to be used by the cypher.
     */
    private final String transformation;

    /**
     * Cypher mode.
     */
    private final int mode;

    /**
     * Cypher key
     */
    private final Key key;

    /**
     * Cypher Initialization Vector (IV).
     */
    private final byte[] iv;

    /**
     * Flag indicating whether the IV used by the cipher is kept and counted in the header size.
     */
    private final boolean persistIv;

    /**
     * {@link AlgorithmParameterSpec} used by the Cipher.
     */
    private AlgorithmParameterSpec paramSpec;

    /**
     * Length of the IV. IV block size for regular algorithms and 12 for GCM.
     */
    private int ivLength;

    /**
     * Flag indicating whether an all-zero IV is set when the cipher is created.
     */
    private boolean zeroIvOnInit;

    /**
     * Algorithm name, necessary in order to determine whether a GCM transformation is used.
     */
    private final String algorithmName;

    /**
     * Sole constructor for the CipherSettings parameter object.
     */
    public CipherSettings(final String algorithmName,
                          final String transformation,
                          final int mode,
                          final Key key,
                          final byte[] iv,
                          final boolean persistIv,
                          final boolean zeroIvOnInit)
    {
        this.algorithmName = algorithmName;
        this.transformation = transformation;
        this.mode = mode;
        this.key = key;
        // The constructor IV only feeds getIv and getHeaderSize. It is not turned into a parameter
        // spec here.
        this.iv = iv;
        this.persistIv = persistIv;
        this.zeroIvOnInit = zeroIvOnInit;
    }

    /**
     * Returns the cipher transformation.
     * @return The transformation.
     */
    public String getTransformation()
    {
        return this.transformation;
    }

    /**
     * Returns the cypher key size in bytes.
     * @return Key size in bytes.
     */
    public int getKeySizeBytes()
        throws InvalidKeyException
    {
        // The key must be a PublicKey, or the cast throws ClassCastException. A 2048-bit key gives
        // 256 bytes.
        final int bits = PKIKeyStoreUtils.getKeySize((PublicKey)key);

        return (int)BinaryDataUnit.BITS.toBytes(bits);
    }

    /**
     * Returns the IV.
     * @return The IV, can be null.
     */
    public byte[] getIv()
    {
        return iv;
    }

    /**
     * Creates a new {@link Cipher} instance using the configured transformation. Also,
     * determines the IV block size, records it as the IV length if the IV is persisted
     * and sets an all-zero IV of that size if requested.
     * @return The {@link Cipher}.
     */
    public Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        final Cipher cipher = Cipher.getInstance(transformation);
        // GCM uses a 12-byte IV. Other transformations use the cipher block size, for example 16
        // for AES, and 0 for ciphers that are not block ciphers.
        final int blockSize = ConvertXmlNode.isGcmAlgorithm(algorithmName) ? 12 : cipher.getBlockSize();

        // Determine the IV block size
        if (persistIv)
        {
            // ivLength is set only here, so getHeaderSize counts the persisted IV only after
            // createCipher has run.
            ivLength = blockSize;
        }

        // The zero IV becomes the stored parameter spec, so initCipher uses it instead of
        // generating one.
        if (zeroIvOnInit)
        {
            // If the IV must be zero-ed, create with the block size. Cannot do it when the Cipher is initialized
            setIv(new byte[blockSize]);
        }
        return cipher;
    }

    /**
     * Sets the IV to be used by the cipher. Creates and stores the {@link AlgorithmParameterSpec} which is then passed
     * to the cipher via init().
     * @param iv The IV data to used by the transformation.
     */
    public void setIv(final byte[] iv)
    {
        // This replaces any earlier spec, and every later initCipher call on this instance uses
        // this IV.
        paramSpec = createParameterSpec(iv);
    }

    /**
     * Creates an {@link AlgorithmParameterSpec} using the appropriate class depending on the algorithm (GCM vs everything else).
     * @param iv IV value.
     * @return An initialized {@link AlgorithmParameterSpec}, to be used in the {@link Cipher} init().
     */
    public AlgorithmParameterSpec createParameterSpec(final byte[] iv)
    {
        if (ConvertXmlNode.isGcmAlgorithm(algorithmName))
        {
            // The Tag length is hardcoded as 128 bits (16 bytes)
            return new GCMParameterSpec(128, iv);
        }

        return new IvParameterSpec(iv);
    }

    /**
     * Determines the size of the header: the persisted IV length plus the length of the configured IV, if any.
     * @return The size, in bytes, of all/any IVs included in the data itself depending on the cypher
     * specifications passed to the constructor.
     */
    public int getHeaderSize()
    {
        // For example, a persisted AES IV of 16 plus a 16-byte configured IV gives 32, and a
        // persisted GCM IV alone gives 12.
        int headerSize = ivLength;
        if (iv != null)
        {
            headerSize += iv.length;
        }
        return headerSize;
    }

    /**
     * Initializes a Cipher for this instance mode, using the stored IV if present or generating one and
     * keeping it if the IV is persisted.
     * @param cipher An instance of Cipher.
     * @throws InvalidKeyException If the key is not valid for the configured transformation.
     * @throws InvalidAlgorithmParameterException If the IV is not valid for the transformation.
     */
    public void initCipher(final Cipher cipher)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (paramSpec == null)
        {
            if (ConvertXmlNode.isGcmAlgorithm(algorithmName))
            {
                // Generate the GCM IV. N.B. tag length is set to 128 bits here.
                final byte[] ivData =
                    new byte[12];
                // A fresh random IV is drawn when none is stored. With persistIv it is kept, so
                // later inits on this instance reuse it.
                ConvertXmlNode.SECURE_RANDOM.nextBytes(ivData);
                final GCMParameterSpec gcmParams = new GCMParameterSpec(128, ivData);
                cipher.init(mode, key, gcmParams);
                if (persistIv)
                {
                    paramSpec = gcmParams;
                }
            }
            else
            {
                // Let the Cypher generate the IV; may be null if ECB mode is used
                cipher.init(mode, key);
                if (persistIv)
                {
                    // This stores the IV the provider generated, so later inits on this instance
                    // reuse it.
                    setIv(cipher.getIV());
                }
            }
        }
        else
        {
            // Explicit IV defined, set it
            cipher.init(mode, key, paramSpec);
        }
    }
}

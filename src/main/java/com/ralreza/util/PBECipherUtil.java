/*
 * Builds ready-to-use JCE Ciphers for password-based encryption. A PbeParams value carries the
 * algorithm, password, salt, iterations, key size, transformation, mode, optional algorithm
 * parameters and providers. createCipher derives a SecretKey from it with a SecretKeyFactory, then
 * initializes a Cipher with that key. createPbeCipher fills PbeParams with fixed triple-DES
 * settings. Key derivation and cipher lookup each fall back to the default provider when their
 * provider in PbeParams is null.
 */
package com.ralreza.util;

import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.server.security.crypto.JceProvider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper class that builds and initializes Ciphers for password-based encryption
 */
public final class PBECipherUtil
{
  /**
   * The cyphering mode of a {@link Cipher}.
   */
  public enum CipherMode
  {
    /**
     * {@link Cipher#ENCRYPT_MODE}
     */
    ENCRYPT(Cipher.ENCRYPT_MODE),

    /**
     * {@link Cipher#DECRYPT_MODE}
     */
    DECRYPT(Cipher.DECRYPT_MODE);

    /**
     * Holds the integer constant from Cipher that Cipher.init expects.
     */
    private final int _mode;

    CipherMode(final int mode) {
      _mode = mode;
    }

    /**
     * Returns this mode's JCE-legal int mode value.
     *
     * @return An int mode value as defined by JCE.
     */
    public final int getMode() { return _mode; }
  }

  /**
   * The class has static methods only and no instances.
   */
  private PBECipherUtil()
  { }


  /**
   * Creates a Password-Based-Encryption {@link Cipher} that uses the PBEWITHSHAAND3-KEYTRIPLEDES-CBC algorithm
   * and transformation with a 192-bit key. The salt length is used as the iteration count.
   * The mode will be either Cipher#ENCRYPT_MODE or Cipher#DECRYPT_MODE depending on the parameter passed in.
   *
   * @param password password characters
   * @param salt salt bytes
   *
   * @param mode
   *           A {@link CipherMode} that indicates whether the Cipher instance
   *           is to be used for encryption or decryption.
   * @return The constructed and initialized {@link javax.crypto.Cipher} instance.
   * @throws GeneralSecurityException
   *           Thrown in a variety of circumstances, including when
   *           the selected JCE provider does not support the request or when
   *           the selected JCE provider fails to provide an implementation for
   *           the request.
   */
  public static final Cipher createPbeCipher(final char[] password, final byte[] salt, final CipherMode mode) throws GeneralSecurityException
  {
    // The same name serves as both the key-factory algorithm and the cipher transformation, with a
    // 192-bit key. Iterations equal the salt length, so an 8-byte salt gives 8 iterations and a
    // 16-byte salt gives 16. A null salt throws NullPointerException here, before any crypto work.
    return createCipher(new PbeParams.PbeParamsBuilder()
                        .setAlgorithm("PBEWITHSHAAND3-KEYTRIPLEDES-CBC")
                        .setPassword(password)
                        .setSalt(salt)
                        .setIterations(salt.length)
                        .setKeySize(192)
                        .setTransformation("PBEWITHSHAAND3-KEYTRIPLEDES-CBC")
                        .setMode(mode)
                        .build());
  }

  /**
   * Creates and initializes a new {@link Cipher}
   * instance based on the parameters specified.
   *
   * @return A Cipher instance that is ready for use.
   *
   * @throws NoSuchAlgorithmException
   *           Thrown when the chosen algorithm is not supported by the
   *           selected provider.
   * @throws InvalidKeySpecException
   *           Thrown when there is a problem constructing the specific key on
   *           which the Cipher operates from the generic key created by the
   *           {@link java.security.spec.KeySpec}.
   * @throws NoSuchPaddingException
   *           Thrown in the event that an invalid padding scheme is supplied
   *           as part of a specified Cipher transformation string.
   * @throws InvalidKeyException
   *           Thrown in the event that the derived {@link SecretKey} instance
   *           is inappropriate and rejected by the underlying provider.
   * @throws InvalidAlgorithmParameterException
   *           Thrown when using a transformation string that includes a
   *           specified algorithm name and the construction of that algorithm's
   *           class fails.
   * @throws NoSuchProviderException
   *           Thrown when the JCE provider configured (either by name or by
   *           instance reference) cannot be found.
   */
  public static final Cipher createCipher(final PbeParams params)
    throws NoSuchAlgorithmException, InvalidKeySpecException,
           NoSuchPaddingException, InvalidKeyException,
           InvalidAlgorithmParameterException, NoSuchProviderException
  {
    // The key is derived first, so a bad algorithm or key spec fails before any Cipher is looked
    // up.
    return initCipher(createSecretKey(params), params);
  }

  /**
   * Derives a {@link SecretKey} from the given PBE parameters, using a SecretKeyFactory of the
   * configured provider, or of the default provider if none is configured.
   * @param params PBE parameters
   * @return The derived SecretKey.
   * @throws NoSuchAlgorithmException - If the specified provider does not have an available implementation.
   * @throws InvalidKeySpecException - Can occur when parsing actual key bytes.
   * @throws NoSuchProviderException - If the configured provider cannot be found.
   */
  public static final SecretKey createSecretKey(final PbeParams params) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException
  {
    // With a null provider the lookup goes by algorithm name alone. Otherwise it goes by provider
    // name and throws NoSuchProviderException if nothing is registered under that name.
    final JceProvider provider = params.getProvider();
    final String algorithm = params.getAlgorithm();
    // The factory comes from params.getProvider, not from the digest provider that initCipher
    // uses.
    final SecretKeyFactory keyFactory = (provider == null) ? SecretKeyFactory.getInstance(algorithm) : SecretKeyFactory.getInstance(algorithm, provider.getProviderName());
    return deriveKey (keyFactory, params);
  }

  private static SecretKey deriveKey(final SecretKeyFactory keyFactory, final PbeParams params) throws InvalidKeySpecException
  {
    // PBEKeySpec takes the password, the salt, the iteration count and the key length in bits.
    final SecretKey temporary = keyFactory.generateSecret(new PBEKeySpec(params.getPassword(), params.getSalt(), params.getIterations(), params.getKeySize()));
    SecretKey result = null;
    final byte[] keyMaterial = temporary.getEncoded();
    final AlgorithmParameters algParams = params.getParameters();
    // When algorithm parameters are present, the raw encoded key bytes are rewrapped as a
    // SecretKeySpec named after those parameters' algorithm. Otherwise the factory's key is
    // returned unchanged.
    if (algParams != null) {
      final String algName = algParams.getAlgorithm();
      result = new SecretKeySpec(keyMaterial, algName);
    } else {
      result = temporary;
    }
    return result;
  }

  /**
   * Creates and initializes a new {@link Cipher} based on the parameters
   * specified for an initialized {@link SecretKey}.
   *
   * @param key A previously initialized key prepared for use with this Cipher.
   *
   * @param params The {@link PbeParams} for this cipher.
   *
   * @return A Cipher instance that is ready for use.
   *
   * @throws NoSuchAlgorithmException
   *           Thrown when the chosen algorithm is not supported by the
   *           selected provider.
   * @throws NoSuchPaddingException
   *           Thrown in the event that an invalid padding scheme is supplied
   *           as part of a specified Cipher transformation string.
   * @throws InvalidKeyException
   *           Thrown in the event that the derived {@link SecretKey} instance
   *           is inappropriate and rejected by the underlying provider.
   * @throws InvalidAlgorithmParameterException
   *           Thrown when using a transformation string that includes a
   *           specified algorithm name and the construction of that algorithm's
   *           class fails.
   * @throws NoSuchProviderException
   *           Thrown when the JCE provider configured (either by name or by
   *           instance reference) cannot be found.
   */
  public static final Cipher initCipher(final SecretKey key, final PbeParams params)
    throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchProviderException
  {
    // Cipher lookup uses the digest provider of params, which may differ from the provider used to
    // derive the key.
    final JceProvider provider = params.getDigestProvider();
    final String transformation = params.getTransformation();
    final Cipher cipher = provider == null ? Cipher.getInstance(transformation) : Cipher.getInstance (transformation, provider.getProviderName());
    // Initializes with the mode's JCE int, the key, params.getParameters and the shared
    // SecureRandom from CryptoManager. Cipher.init throws InvalidKeyException or
    // InvalidAlgorithmParameterException if the provider rejects these.
    cipher.init(params.getMode().getMode(), key, params.getParameters(), CryptoManager.getSecureRandom());
    return cipher;
  }
}

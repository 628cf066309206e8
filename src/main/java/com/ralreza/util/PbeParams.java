/*
 * Holds the settings a password-based cipher is built from, as one value object. Instances come
 * only from PbeParamsBuilder.build, because the constructor is private. The builder's setters each
 * return the builder so calls chain, and build copies its current values into final fields.
 * Nothing is checked on build, so any value never set is null, or 0 for the two int settings.
 */
package com.ralreza.util;

import com.ralreza.server.security.crypto.JceProvider;

import java.security.AlgorithmParameters;

/**
 * This class contains the parameters to be used by a Password-Based-Encryption
 * Cipher. Use a PbeParamsBuilder to construct this object.
 *
 */
public final class PbeParams {

  private final String                  algorithm;
  private final JceProvider             provider;
  /**
   * The password and salt arrays are the very arrays the builder was given, so a caller that
   * clears its array afterwards also clears it here.
   */
  private final char[]                  password;
  private final byte[]                  salt;
  private final int                     iterations;
  private final int                     keySize;
  private final String                  transformation;
  private final JceProvider             digestProvider;
  private final AlgorithmParameters     parameters;
  private final PBECipherUtil.CipherMode mode;

  /**
   * Reads the builder's private fields directly, which the nesting permits; one assignment per
   * field keeps the two field lists in step.
   */
  private PbeParams (PbeParamsBuilder builder) {
    this.algorithm = builder.algorithm;
    this.provider = builder.provider;
    this.password = builder.password;
    this.salt = builder.salt;
    this.iterations = builder.iterations;
    this.keySize = builder.keySize;
    this.transformation = builder.transformation;
    this.digestProvider = builder.digestProvider;
    this.parameters = builder.parameters;
    this.mode = builder.mode;
  }

  /**
   * Get algorithm.
   *
   * @return the algorithm value.
   */
  public String getAlgorithm() {
    return algorithm;
  }

  /**
   * Get provider.
   *
   * @return the provider value.
   */
  public JceProvider getProvider() {
    return provider;
  }

  /**
   * Get password.
   *
   * @return the password value.
   */
  public char[] getPassword() {
    // Returns the stored array itself, so changes made through it are seen by every holder of
    // these params.
    return password;
  }

  /**
   * Get salt.
   *
   * @return the salt value.
   */
  public byte[] getSalt() {
    // Same array as passed to setSalt; null if it was never set.
    return salt;
  }

  /**
   * Get iterations.
   *
   * @return the iterations value.
   */
  public int getIterations() {
    // 0 when the builder never set it.
    return iterations;
  }

  /**
   * Get keySize.
   *
   * @return the keySize value.
   */
  public int getKeySize() {
    // 0 when the builder never set it.
    return keySize;
  }

  /**
   * Get transformation.
   *
   * @return the transformation value.
   */
  public String getTransformation() {
    return transformation;
  }

  /**
   * Get digestProvider.
   *
   * @return the digestProvider value.
   */
  public JceProvider getDigestProvider() {
    return digestProvider;
  }

  /**
   * Get parameters.
   *
   * @return the parameters value.
   */
  public AlgorithmParameters getParameters() {
    // null unless setParameters was called.
    return parameters;
  }

  /**
   * Get mode.
   *
   * @return the mode value.
   */
  public PBECipherUtil.CipherMode getMode() {
    return mode;
  }

  /**
   * Builder class for PBE params.
   *
   */
  public static class PbeParamsBuilder {

    /**
     * Every field starts at null or 0 and holds whatever the last setter call stored.
     */
    private String            algorithm;
    private JceProvider       provider;
    private char[]            password;
    private byte[]            salt;
    private int               iterations;
    private int               keySize;
    private String            transformation;
    private JceProvider       digestProvider;
    private AlgorithmParameters parameters;
    private PBECipherUtil.CipherMode mode;

    /**
     * Set algorithm.
     *
     * @param algorithm the algorithm to set.
     * @return the builder reference.
     */
    public PbeParamsBuilder setAlgorithm(String algorithm) {
      this.algorithm = algorithm;
      return this;
    }

    /**
     * Set provider.
     *
     * @param provider the provider to set.
     * @return the builder reference.
     */
    public PbeParamsBuilder setProvider(JceProvider provider) {
      this.provider = provider;
      return this;
    }

    /**
     * Set password.
     *
     * @param password the password to set.
     * @return the builder reference.
     */
    public PbeParamsBuilder setPassword(char[] password) {
      // Stores the reference given, so later edits to that array also reach params built from this
      // builder.
      this.password = password;
      return this;
    }

    /**
     * Set salt.
     *
     * @param salt the salt to set.
     * @return the builder reference.
     */
    public PbeParamsBuilder setSalt(byte[] salt) {
      this.salt = salt;
      return this;
    }

    /**
     * Set iterations.
     *
     * @param iterations the iterations to set.
     * @return the builder reference.
     */
    public PbeParamsBuilder setIterations(int iterations) {
      this.iterations = iterations;
      return this;
    }

    /**
     * Set keySize.
     *
     * @param keySize the keySize to set.
     * @return the builder reference.
     */
    public PbeParamsBuilder setKeySize(int keySize) {
      this.keySize = keySize;
      return this;
    }

    /**
     * Set transformation.
     *
     * @param transformation the transformation to set.
     * @return the builder reference.
     */
    public PbeParamsBuilder setTransformation(String transformation) {
      this.transformation = transformation;
      return this;
    }

    /**
     * Set digestProvider.
     *
     * @param digestProvider the digestProvider to set.
     * @return the builder reference.
     */
    public PbeParamsBuilder setDigestProvider(JceProvider digestProvider) {
      this.digestProvider = digestProvider;
      return this;
    }

    /**
     * Set parameters.
     *
     * @param parameters the parameters to set.
     * @return the builder reference.
     */
    public PbeParamsBuilder setParameters(AlgorithmParameters parameters) {
      this.parameters = parameters;
      return this;
    }

    /**
     * Set mode.
     *
     * @param mode the mode to set.
     * @return the builder reference.
     */
    public PbeParamsBuilder setMode(PBECipherUtil.CipherMode mode) {
      this.mode = mode;
      return this;
    }

    /**
     * Can be called more than once; each call snapshots the current values, so params built
     * earlier keep theirs, apart from the shared arrays.
     */
    public PbeParams build() {
      return new PbeParams(this);
    }
  }

}

package com.ralreza.server.security.pki;

import com.ralreza.server.ErrorContext;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.oid.Oid;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generates key pairs for the server after validating the alias, algorithm and key size.
 */
public final class FSKeyGenerator {

  /** A reference to the logger for this class. */
  private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

  /**
   * Error code for an alias that does not meet the naming requirements (1-80 characters).
   */
  public static final int ERROR_ALIAS = 0;

  /**
   * Error code for an algorithm that is not supported.
   */
  public static final int ERROR_ALGORITHM = 1;

  /** Error code for a key size that is not supported by the algorithm. */
  public static final int ERROR_KEY_SIZE = 2;

  /**
   * Number of bits per byte.
   */
  public static final int BITS_PER_BYTE = 8;

  /** Minimum Default Key size. */
  public static final int DEFAULT_MIN_KEY_SIZE = 512;

  /** Maximum Default Key size. */
  public static final int DEFAULT_MAX_KEY_SIZE = 4096;

  /** Supported key pair algorithms. */
  public static final String[] KEY_ALGORITHMS =
  {
      "RSA", "DSA", "EC"
  };

  /** Minimum RSA Key size. */
  public static final int RSA_MIN_KEY_SIZE = 768;

  /** Maximum RSA Key size. */
  public static final int RSA_MAX_KEY_SIZE = 4096;

  /** Minimum DSA Key size. */
  public static final int DSA_MIN_KEY_SIZE = 512;

  /** Maximum DSA Key size. */
  public static final int DSA_MAX_KEY_SIZE = 1024;

  /** Minimum EC Key size. */
  public static final int EC_MIN_KEY_SIZE = 112;

  /** Maximum EC Key size. */
  public static final int EC_MAX_KEY_SIZE = 571;

  /** The secure pseudo-random number generator. */
  private final SecureRandom random;

  /** Flag indicating whether entropy has already been provided. */
  private boolean seeded;

  /**
   * Maps supported EC key sizes to the parameter specs of their curves.
   */
  private static final Map<Integer, ECGenParameterSpec> CURVE_SPECS = new LinkedHashMap<Integer, ECGenParameterSpec>();
  static {

    // Insertion order is kept, so getCurveSizes() lists sizes ascending from 163 to 571. Only
    // these ten sizes are accepted for EC. EC_MIN_KEY_SIZE and EC_MAX_KEY_SIZE only bound the
    // range: 300 lies within it but is rejected because no curve is registered for it.
    registerCurve(163, Oid.ANSI_T_163_R2);
    registerCurve(192, Oid.PRIME_192_V1);
    registerCurve(224, Oid.ANSI_P_224_R1);
    registerCurve(233, Oid.ANSI_T_233_R1);
    registerCurve(256, Oid.PRIME_256_V1);
    registerCurve(283, Oid.ANSI_T_283_R1);
    registerCurve(384, Oid.ANSI_P_384_R1);
    registerCurve(409, Oid.ANSI_T_409_R1);
    registerCurve(521, Oid.ANSI_P_521_R1);
    registerCurve(571, Oid.ANSI_T_571_R1);
  }

  /**
   * Creates a new key generator.
   *
   * @throws KeyGeneratorException If the key generator could not be initialized.
   */
  protected FSKeyGenerator() throws KeyGeneratorException {
    LOG.fine("KG_INITIALIZING");
    // Every key pair from this instance uses this one generator, and it is the one that receives
    // seedRandom() entropy.
    random = CryptoManager.getSecureRandom();
    seeded = false;
  }

  /**
   * A subclass may override to perform additional initialization after the constructor completes. The default
   * implementation does nothing.
   * 
   * @throws KeyGeneratorException If the initialization failed.
   */
  protected void init() throws KeyGeneratorException {}

  /**
   * Provides entropy to be used by the key generators.
   *
   * @param entropy A byte array of entropy.
   */
  public void seedRandom(byte[] entropy) {
    // The first call draws one value so the generator seeds itself. The caller's entropy then adds
    // to that seed instead of becoming its only source. Later calls only add more entropy.
    if (!seeded) {
      /*
       * Use the generator once before the first provided entropy is added.
       */
      random.nextInt();
      seeded = true;
    }

    random.setSeed(entropy);
  }

  /**
   * Generates a new key pair using the provided properties.
   *
   * @param alias     The value that will be used as a reference name for the key pair
   * @param labels    The labels to assign to the key pair.
   * @param algorithm The algorithm to use when generating the new key pair.
   * @param keySize   The key size in bits to use when generating the key pair.
   * @return The result of the key pair generation operation.
   * @throws KeyGeneratorException if the key pair could not be generated.
   * @throws MultiFieldValidationException if the alias, algorithm or key size is invalid.
   */
  public FSTrustedKeyPair generateKeyPair(final String alias,
                                                  final List<String> labels,
                                                  final String algorithm,
                                                  final int keySize)
    throws KeyGeneratorException, MultiFieldValidationException
  {
    try {

      // Validate form data.
      ArrayList<ErrorContext> contexts = new ArrayList<ErrorContext>();
      // All three checks run before anything is reported. One request can therefore carry alias,
      // algorithm and key size errors together under ERROR_ALIAS, ERROR_ALGORITHM and
      // ERROR_KEY_SIZE.
      validateAlias(alias, contexts);
      validateAlgorithm(algorithm, contexts);
      validateKeySize(keySize, algorithm, contexts);
      WebUtils.addContextErrors(contexts);

      KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algorithm);
      // EC is sized by picking a named curve from CURVE_SPECS; for example, 256 selects the
      // PRIME_256_V1 spec. RSA and DSA take the bit length directly.
      if (algorithm.equals("EC"))
      {
        keyGen.initialize((ECGenParameterSpec) CURVE_SPECS.get(keySize), random);
      } else {
        keyGen.initialize(keySize, random);
      }

      KeyPair keyPair = keyGen.genKeyPair();

      FSTrustedKeyPair pair = new FSTrustedKeyPair();
      // A ValidationException here becomes an IllegalArgumentException, which the outer catch then
      // wraps as KeyGeneratorException.
      try
      {
        pair.setReferenceName(alias);
        pair.setDisplayName(alias);
        pair.setLabels(labels);
      } catch (ValidationException e)
      {
        // should not happen
        throw new IllegalArgumentException(e.getMessage());
      }
      pair.setKeySize(keySize);
      pair.setPrivateKey(keyPair.getPrivate());
      pair.setPublicKey(keyPair.getPublic());
      pair.setStatus(2);

      return pair;

    } catch (NoSuchAlgorithmException | RuntimeException  | InvalidAlgorithmParameterException e) {
      // An unknown algorithm, a rejected curve parameter or any RuntimeException from validation
      // or generation reaches the caller as KeyGeneratorException.
      throw new KeyGeneratorException(e);
    }
  }

  /**
   * Convenience method to validate a key pair alias value and handle error messaging. This method doesn't throw an
   * exception. It adds error(s) to an ArrayList of ErrorContext objects.
   *
   * @param alias    The alias that requires validation.
   * @param contexts A list of messages that might already exist, or will potentially hold error messages after
   *                 completing the alias validation.
   */
  static void validateAlias(String alias, final ArrayList<ErrorContext> contexts) {
    if (LOG.isFinerEnabled()) {
      // Logged only at FINER. A null alias prints as <null>.
      LOG.finer("validateAlias(" + ((alias == null)? "<null>": alias) + ", " + "<ArrayList>" + ")");
    }
    try {
      // Check the alias and throw an exception if it fails validation.
      String trimmedAlias = StringUtils.trimToNull(alias);
      // The trimmed value is what gets checked, so surrounding spaces don't count toward the 1 to
      // 80 character limit. A blank alias becomes null here.
      ManagedObjectUtil.validateName(
              trimmedAlias, 
              1,
              80,
              ManagedObjectUtil.NAME_PATTERN,
              false,
              false);
    } catch (ValidationException e) {
      contexts.add(new ErrorContext(ERROR_ALIAS, e.getMessage()));
    }
  }

  /**
   * Convenience method to validate a key pair algorithm value and handle error messaging. This method doesn't throw an
   * exception. It adds error(s) to an ArrayList of ErrorContext objects.
   *
   * @param algorithm Key pair algorithm.
   * @param contexts  A list of messages that might already exist, or will potentially hold error messages after
   *                  completing the pair algorithm validation.
   */
  private static void validateAlgorithm(final String algorithm, final ArrayList<ErrorContext> contexts) {
    boolean found = false;

    // Check each of the keys in the supported algorithms list against the provided algorithm...
    for (String s : KEY_ALGORITHMS) {

      // The match is exact and case-sensitive, so "rsa" is rejected. A null algorithm never
      // matches and gets the error.
      if (s.equals(algorithm)) {
        found = true;
        break;
      }
    }

    // Encountered an unsupported algorithm so add a message.
    if (!found) {
      contexts.add(new ErrorContext(
              ERROR_ALGORITHM,
              ResourceBundleWrapper.LOGGING.getString("KG_INVALID_KEY_PAIR_ALG")));

    }
  }

  /**
   * Convenience method to validate a key pair key size value and handle error messaging. This method doesn't throw an
   * exception. It adds error(s) to an ArrayList of ErrorContext objects.
   *
   * @param keySize   The key size in bits to use when generating the key pair.
   * @param algorithm The algorithm to use when generating the new key pair.
   * @param contexts  A list of messages that might already exist, or will potentially hold error messages after
   *                  completing the key size validation.
   */
  private static void validateKeySize(final int keySize,
                                      final String algorithm,
                                      final ArrayList<ErrorContext> contexts) {
    boolean validKeySize = false;
    String message = null;
    // An algorithm other than RSA, DSA or EC keeps the 512 to 4096 defaults. Its algorithm error
    // is reported separately.
    int minimumKeySize = DEFAULT_MIN_KEY_SIZE;
    int maximumKeySize = DEFAULT_MAX_KEY_SIZE;

    if ("RSA".equals(algorithm)) {
      minimumKeySize = RSA_MIN_KEY_SIZE;
      maximumKeySize = RSA_MAX_KEY_SIZE;
    } else if ("DSA".equals(algorithm)) {
      minimumKeySize = DSA_MIN_KEY_SIZE;
      maximumKeySize = DSA_MAX_KEY_SIZE;
    } else if ("EC".equals(algorithm)) {
      minimumKeySize = EC_MIN_KEY_SIZE;
      maximumKeySize = EC_MAX_KEY_SIZE;
    }

    // Checks run in order, and the first failure sets the message. Examples outside FIPS mode: RSA
    // 2048 passes; RSA 5000 is too large; RSA 1001 is not a multiple of 8; RSA 512 is below 768;
    // EC 300 has no registered curve.
    if (keySize > maximumKeySize) {
      validKeySize = false;
      message = ResourceBundleWrapper.LOGGING.getString("KG_KEY_SIZE_TOO_LARGE", maximumKeySize);
    } else if (!algorithm.equals("EC") && (keySize % BITS_PER_BYTE != 0)) {
      validKeySize = false;
      message = ResourceBundleWrapper.LOGGING.getString("KG_INVALID_KEY_SIZE");
    } else if (algorithm.equals("EC") && !CURVE_SPECS.containsKey(keySize)) {
      validKeySize = false;
      message = ResourceBundleWrapper.LOGGING.getString("KG_INVALID_KEY_SIZE");
    } else if (FipsManager.getInstance().isFipsMode()) {
        switch (algorithm) {
            case "RSA":
                if(keySize >= 1024) {
                    validKeySize = true;
                } else {
                    message = ResourceBundleWrapper.LOGGING.getString("KG_INVALID_FIPS_RSA_KEY_SIZE");
                }
                break;
            case "DSA":
                if(keySize == 1024) {
                    validKeySize = true;
                } else {
                    message = ResourceBundleWrapper.LOGGING.getString("KG_INVALID_FIPS_DSA_KEY_SIZE");
                }
                break;
            // Any algorithm other than RSA and DSA is held to the EC floor here.
            default:
                if(keySize >= 160) {
                    validKeySize = true;
                } else {
                    message = ResourceBundleWrapper.LOGGING.getString("KG_INVALID_FIPS_EC_KEY_SIZE");
                }
                break;
        }
    } else if (keySize >= minimumKeySize) {
      validKeySize = true;
    } else {
      message = ResourceBundleWrapper.LOGGING.getString("KG_INVALID_KEY_SIZE");
    }

    if (!validKeySize) {
      contexts.add(new ErrorContext(ERROR_KEY_SIZE, message));
    }
  }

  /**
   * Registers a key size for given curve's OID into a list of available curve specs.
   *
   * @param keySize key size for the curve
   * @param oid     curve's OID
   */
  private static void registerCurve(final int keySize, final Oid oid) {
    // Registering a key size twice replaces the earlier curve.
    CURVE_SPECS.put(keySize, new ECGenParameterSpec(oid.getOidString()));
  }

  public static Set<Integer> getCurveSizes() {
    // Returns the map's live key view, not a copy. Removing from it would drop curves from
    // CURVE_SPECS.
    return CURVE_SPECS.keySet();
  }
}

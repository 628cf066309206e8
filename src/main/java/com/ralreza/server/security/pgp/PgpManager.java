package com.ralreza.server.security.pgp;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.TimerEventManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.XmlServer;
import com.ralreza.server.events.TimeChangeEvent;
import com.ralreza.server.events.TimeChangeListener;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.security.PgpKeyPolicyMap;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.util.Stage;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.algorithm.PGPAlgorithmFactory;
import cryptix.openpgp.util.ArmoredOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The PgpManager is responsible for handling PGP related operations within
 * the PGP plugin.
 */

@ManagedOperation(enabled = false)
@ManagedBy(value = PgpKeyPolicyMap.class)
public final class PgpManager extends ManagerBase implements TimeChangeListener
{
  private static PgpManager s_instance;

  /**
   * Returns the PgpManager singlton instance.
   *
   * @return the PgpManager instance
   */
  @ManagedOperation
  public synchronized static PgpManager getInstance()
  {
    // Lazy creation is guarded by the synchronized method, so concurrent callers share one
    // instance.
    if (s_instance == null)
    {
      s_instance = new PgpManager();
    }
    return s_instance;
  }

  private static final String[] emptyArray = new String[0];

  public static final int PRIVATE_KEY_PART = 0;
  public static final int PUBLIC_KEY_PART = 1;
  public static final int MIN_ALIAS_LENGTH = 5;
  public static final int MAX_ALIAS_LENGTH = 32;
  public static final String ALIAS_PARAM = "alias";
  public static final String PASSPHRASE_PARAM = "passphrase";

  private PgpKeyPolicyCache policyMapStore;
  private PgpKeyRingStore keyRingStore;
  private PgpKeyGenerator keyGenerator;
  private PgpKeyImporter keyParser;

  public static final String OPENPGP_DIR_NAME = "openpgp";
  /**
   * This is fixed at class load from the server base directory and ends with a separator, so file
   * names can be appended directly.
   */
  public static final String KEY_DIRECTORY =
      XmlServer.getBaseDirectory() + File.separator + "security" + File.separator
        + OPENPGP_DIR_NAME + File.separator;

  static final String HASH_MD5 = "MD5";
  static final String HASH_SHA1 = "SHA1";
  static final String HASH_RIPEMD160 = "RIPEMD160";
  static final String HASH_SHA256 = "SHA256";
  static final String HASH_SHA384 = "SHA384";
  static final String HASH_SHA512 = "SHA512";
  static final String HASH_SHA224 = "SHA224";
  /**
   * MD5 has a name constant but is not in this set.
   */
  private static final Set<String> supportedHashes = new HashSet<>();
  static final int SHA256_ID = 8;
  static final int SHA384_ID = 9;
  static final int SHA512_ID = 10;
  static final int SHA224_ID = 11;

  //Registers the additional hash algorithms with the default algorithm factory.
  static
  {
    supportedHashes.add("SHA1");
    supportedHashes.add("RIPEMD160");
    supportedHashes.add("SHA224");
    supportedHashes.add("SHA256");
    supportedHashes.add("SHA384");
    supportedHashes.add("SHA512");

    // This runs once at class load and adds hash IDs 8 to 11 to the shared default factory, so the
    // registration applies to every user of that factory, not just this manager.
    PGPAlgorithmFactory alg = PGPAlgorithmFactory.getDefaultInstance();
    alg.registerHashAlgorithm(SHA256_ID, "SHA-256", HASH_SHA256);
    alg.registerHashAlgorithm(SHA384_ID, "SHA-384", HASH_SHA384);
    alg.registerHashAlgorithm(SHA512_ID, "SHA-512", HASH_SHA512);
    alg.registerHashAlgorithm(SHA224_ID, "SHA-224", HASH_SHA224);
  }

  private PgpManager()
  {
    super("PSC_PGP_MANAGER_NAME", 4);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute() throws Exception
  {
    super.execute();
  }

  @Override
  public Stage advance() throws Exception
  {
    super.advance();
    PgpManager result = PgpManager.getInstance();
    // The key directory is ensured before the stores and helpers are built, and the expiry check
    // is scheduled only after the listener is registered.
    ensureKeyDirectory();
    policyMapStore = new PgpKeyPolicyCache();
    keyRingStore = new PgpKeyRingStore();
    keyGenerator = new PgpKeyGenerator();
    keyParser = new PgpKeyImporter();
    TimerEventManager.getInstance().addListener(PgpManager.getInstance());
    PgpKeyUtils.scheduleDailyExpiryCheck();
    return result;
  }

  public Stage getManagedObject()
  {
    return getInstance();
  }

  @Override
  public void configurationImported(ImportEvent event)
  {
    // Key rings are cleared before reloading. A load failure is only logged, so the import still
    // completes and the maps are still logged.
    policyMapStore.reload();
    keyRingStore.clearKeyRings();
    try
    {
      keyRingStore.loadKeyRings();
    }
    catch (Exception e)
    {
      LogUtils.currentSink().severe(
          "OPGP_ERR_LOADING_KEYRINGS", e);
    }
    logLoadedKeys();
  }

  //Logs each key-poicy map on import.
  private void logLoadedKeys()
  {
    for (PgpKeyPolicyMap pkpm : getPgpKeyPolicyMaps())
    {
      auditLogger.info("OPGP_ADD_KEY_OK_LONG", pkpm.getLogParams());
    }
  }

  //Needed to ensure that the key directory exists.
  private void ensureKeyDirectory()
  {
    File dir = new File(KEY_DIRECTORY);
    TypedLogger log = LogUtils.currentSink();
    if (!dir.exists())
    {
      // mkdir creates only the last path component; when the parent is missing the failure is
      // logged at finer level and startup goes on.
      if (!dir.mkdir())
      {
        log.finer(dir.getAbsolutePath() + " not created");
      }
    }
  }

  public PgpKeyPolicyCache getPolicyMapStore()
  {
    return policyMapStore;
  }

  protected PgpKeyRingStore getKeyRingStore()
  {
    return keyRingStore;
  }

  public PgpKeyImporter getKeyParser()
  {
    return keyParser;
  }

  public static Set<String> getSupportedHashes()
  {
    return supportedHashes;
  }

  @ManagedOperation
  public final void addPgpKeyPolicyMap(PgpKeyPolicyMap p) throws ManagerException
  {
    String alias = p.getReferenceName();
    PgpKeyPolicyMap newP = null;
    // Any lookup failure counts as "no such alias". getPgpKeyPolicyMap also throws when the caller
    // lacks permission, so an alias the caller cannot see passes this duplicate check.
    try
    {
      newP = getPgpKeyPolicyMap(alias);
    }
    catch (ValidationException ve)
    {
      //the key shouldn't exist.
    }
    if (newP != null)
    {
      String message = ResourceBundleWrapper.LOGGING.getString(
          "OPGP_ERR_POLICY_ALREADY_EXISTS", ManagedObjectUtil.describeWithName(p));
      throw new ManagerException(message);
    }

    // The raw key bytes are taken off the policy map before import, so the map that gets stored
    // never carries them.
    byte[] serializedKey = p.getPgpKey();
    p.setPgpKey(null);

    try
    {
      importKey(serializedKey, p);
    }
    catch (PgpException | ValidationException e)
    {
      throw new ManagerException(e.getMessage(), e);
    }
  }

  @ManagedOperation
  public final void modifyPgpKeyPolicyMap(PgpKeyPolicyMap p) throws ManagerException
  {
    String alias = p.getReferenceName();
    PgpKeyPolicyMap newP = null;
    try
    {
      newP = getPgpKeyPolicyMap(alias);
    }
    catch (ValidationException ve)
    {
      //the key should exist.
    }
    if (newP == null)
    {
      String message = ResourceBundleWrapper.LOGGING.getString(
          "OPGP_ERR_POLICY_DOES_NOT_EXIST", ManagedObjectUtil.describeWithName(p));
      throw new ManagerException(message);
    }

    // Key bytes are cleared so saving the modified map changes only its policy fields, never the
    // stored key.
    p.setPgpKey(null);

    try
    {
      savePolicyMap(p);
    }
    catch (ValidationException e)
    {
      throw new ManagerException(e.getMessage(), e);
    }
  }

  /**
   * Imports a key and stores it in the keystore.
   *
   * @param serializedKey       the key. It can be binary or armored.
   * @param pgpKeyPolicyMap   a policy for the key.
   * @throws ValidationException if a problem occurs during validation of the
   *                             key or with extracting the public key. The actual
   *                             exception should be contained in this one.
   * @throws PgpException Thrown if there is a problem importing the key.
   */
  public void importKey(byte[] serializedKey, PgpKeyPolicyMap pgpKeyPolicyMap)
      throws ValidationException, PgpException
  {
    KeyBundlePair keyPairBundle = keyParser.parseKey(serializedKey);
    storeKey(keyPairBundle, pgpKeyPolicyMap);
  }

  /**
   * Stores the keyBundle and labels, using the specified alias.
   *
   * @param keyPairBundle       the key bundle
   * @param pgpKeyPolicyMap  the pgpKeyPolicyMap to store
   * @throws com.ralreza.server.ValidationException
   *          if something went wrong while storing the key
   */
  public synchronized void storeKey(KeyBundlePair keyPairBundle,
      PgpKeyPolicyMap pgpKeyPolicyMap) throws ValidationException
  {
    // The key bundle is stored before the policy map is added; if storing the bundle throws, no
    // policy map is registered for it.
    keyParser.storeKeyBundle(keyPairBundle, pgpKeyPolicyMap);
    policyMapStore.addPolicyMap(pgpKeyPolicyMap);
    if (auditLogger.isInfoEnabled())
    {
      auditLogger.info("OPGP_ADD_KEY_OK_LONG", pgpKeyPolicyMap
          .getLogParams());
    }
  }

  /**
   * Imports the given keys into the key cache using the specified alias.
   * The private part is placed before the public part, separated by a
   * newline.
   *
   * @param publicKey  the public OpenPGP key (only)
   * @param privateKey the private OpenPGP key (only)
   * @param pgpKeyPolicyMap the PGP key policy map
   * @throws com.ralreza.server.ValidationException
   *          if something went wrong while storing the key
   */
  public void importKeyParts(byte[] publicKey, byte[] privateKey,
      PgpKeyPolicyMap pgpKeyPolicyMap)
      throws ValidationException, PgpException
  {
    // Both parts are decoded with the platform default charset and re-encoded as UTF-8, private
    // part first. For example, private "A" and public "B" become the bytes of "A\nB".
    String privatePart = new String(privateKey);
    String publicPart = new String(publicKey);
    byte[] keyBundle = StringUtils.getUtf8Bytes(privatePart + "\n" + publicPart);
    importKey(keyBundle, pgpKeyPolicyMap);
  }

  /**
   * Imports the given keys into the key store.
   * The private part is placed before the public part, separated by a
   * newline.
   *
   * @param alias      the alias to store the keys under
   * @param publicKey  the public OpenPGP key (only)
   * @param privateKey the private OpenPGP key (only)
   * @param passphrase the passphrase to use. May be <code>null</code>.
   * @param comment    comment or description for the key.
   * @throws com.ralreza.server.ValidationException
   *          if something went wrong while storing the key
   */
  public void importKeyPair(String alias, byte[] publicKey, byte[] privateKey,
      String passphrase, String comment)
      throws ValidationException, PgpException
  {
    PgpKeyPolicyMap pgpKeyPolicyMap = new PgpKeyPolicyMap();
    pgpKeyPolicyMap.setKeyAlias(alias);
    pgpKeyPolicyMap.setPgpPassphrase(passphrase);
    pgpKeyPolicyMap.setComment(comment);
    importKeyParts(publicKey, privateKey, pgpKeyPolicyMap);
  }

  /**
   * Imports the given key into the key store.
   *
   * @param alias      the alias to store the keys under
   * @param keyBundle  the OpenPGP key
   * @param passphrase the passphrase to use. May be <code>null</code>.
   * @param comment    comment or description for the key.
   * @throws com.ralreza.server.ValidationException
   *          if something went wrong while storing the key
   */
  public void importKeyWithAlias(String alias, byte[] keyBundle,
      String passphrase, String comment)
      throws ValidationException, PgpException
  {
    PgpKeyPolicyMap pgpKeyPolicyMap = new PgpKeyPolicyMap();
    pgpKeyPolicyMap.setKeyAlias(alias);
    pgpKeyPolicyMap.setPgpPassphrase(passphrase);
    pgpKeyPolicyMap.setComment(comment);
    importKey(keyBundle, pgpKeyPolicyMap);
  }

  /**
   * Removes a key-policy map.
   *
   * @param pgpKeyPolicyMap the key-policy map, representing the PGP key.
   * @throws com.ralreza.server.ValidationException an error condition occurred.
   * @throws com.ralreza.server.DependencyException an error condition occurred.
   */
  @ManagedOperation
  public synchronized void removePgpKey(PgpKeyPolicyMap pgpKeyPolicyMap) throws ValidationException, DependencyException
  {
    removePgpKeyPolicyMap(pgpKeyPolicyMap.getKeyAlias());
  }

  /**
   * Removes the keys and key-policy map for the given alias.
   *
   * @param alias the alias to remove
   * @throws com.ralreza.server.ValidationException an error condition occurred.
   * @throws com.ralreza.server.DependencyException an error condition occurred attempting to remove the key,
   * probably because it is still used. Listed are the dependent objects.
   */
  @ManagedOperation
  public synchronized void removePgpKeyPolicyMap(String alias) throws ValidationException, DependencyException
  {
    PgpKeyPolicyMap pgpKeyPolicyMap = policyMapStore.getPolicyMap(alias);

    try
    {
      // Removal needs permission level 2, while getPgpKeyPolicyMap needs only level 1 to read.
      if (AccessSessionUtil.hasAdminPermission(pgpKeyPolicyMap, 2))
      {
        // Dependents are checked before anything is deleted, so a DependencyException leaves both
        // key ring and policy map untouched.
        DependencyManager.getInstance().checkNoDependents(pgpKeyPolicyMap);
        // The key ring goes first. If its removal fails, the policy map is kept, the failure is
        // audited, and it surfaces as a ValidationException.
        keyRingStore.removeKey(pgpKeyPolicyMap.getKeyRingId());
        policyMapStore.removePolicyMap(pgpKeyPolicyMap);
        if (auditLogger.isInfoEnabled())
        {
          auditLogger.info("OPGP_REMOVED_KEY_OK", pgpKeyPolicyMap.getLogParams());
        }
      }
      else
      {
        AccessUser currentUser =
            AccessManager.getInstance().getCurrentSession().getUser();
        String message =
            ResourceBundleWrapper.LOGGING.getString(
                "RBAC_REMOVE_FAILED_NO_PERMISSIONS",
                new Object[] {currentUser.getUsername(), alias});
        throw new ValidationException(message);
      }
    }
    catch (PgpKeyRingException pkre)
    {
      if (auditLogger.isInfoEnabled())
      {
        auditLogger.info("OPGP_KEY_DELETE_FAILED", pgpKeyPolicyMap
            .getLogParams(pkre.getMessage()));
      }
      throw new ValidationException(pkre.getMessage());
    }
  }

  /**
   * Generates a new key and stores it.
   *
   * @param options options for key generation.
   * @throws ValidationException if a problem occurs while performing an operation on this key.
   */
  public void generateKey(KeyGenRequest options)
      throws ValidationException
  {
    String alias = options.getAlias();
    try
    {
      // Checks run in a fixed order: FIPS mode, duplicate alias, add permission, length, then
      // characters. The first failing check decides the message.
      if (FipsManager.getInstance().isFipsMode())
      {
        throw new ValidationException(ResourceBundleWrapper.LOGGING
          .getString("OPGP_FIPS_MODE"));
      }
      if (policyMapStore.containsAlias(alias))
      {
        throw new ValidationException(
            ResourceBundleWrapper.LOGGING.getString("OPGP_ALIAS_EXISTS"));
      }
      AccessSessionUtil.checkCanAdd(alias);
      // Length is bounded to 5..32 inclusive; for example "abcd" (4) is rejected and "abcde" (5)
      // passes.
      if (alias.length() < MIN_ALIAS_LENGTH || alias.length() > MAX_ALIAS_LENGTH)
      {
        throw new ValidationException(
            ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_ALIAS_LENGTH"));
      }
      // Only ASCII letters, digits, underscore and hyphen are allowed; for example "my.key" fails
      // on the dot.
      if (!alias.matches("[a-zA-Z0-9_-]+"))
      {
        throw new ValidationException(
            ResourceBundleWrapper.LOGGING.getString("OPGP_INVALID_CHARACTERS"));
      }
      PgpKeyPolicyMap pgpKeyPolicyMap = new PgpKeyPolicyMap();
      pgpKeyPolicyMap.setKeyAlias(alias);
      pgpKeyPolicyMap.setLabels(options.getLabels());
      pgpKeyPolicyMap.setPgpPassphrase(options.getPassphrase());
      pgpKeyPolicyMap.addKeySigner("Self");
      pgpKeyPolicyMap.setMasterKeyEmail(options.getEmail());
      pgpKeyPolicyMap.setComment(options.getComment());
      KeyBundlePair keyPairBundle = new KeyBundlePair();
      keyGenerator.generateKeyBundles(options, keyPairBundle);
      // storeKey saves and audits the map before the import date and admin domain are set, so
      // savePolicyMap below is needed to persist those two fields.
      storeKey(keyPairBundle, pgpKeyPolicyMap);
      pgpKeyPolicyMap.setMasterKeyImportDate(
              ResourceBundleWrapper.LOGGING.getString("OPGP_KEY_GEN_LOCALLY"));
      pgpKeyPolicyMap.setAdminDomain(AccessSessionUtil.getCurrentDomainName());
      savePolicyMap(pgpKeyPolicyMap);
      if (auditLogger.isInfoEnabled())
      {
        auditLogger.info("OPGP_KEY_GENERATED_OK", pgpKeyPolicyMap.getLogParams());
      }
    }
    catch (ValidationException e)
    {
      Object[] params = {alias, e.getMessage()};
      if (auditLogger.isWarningEnabled())
      {
        auditLogger.warning("OPGP_GENERATE_KEY_FAILED", params);
      }
      throw e;
    }
    catch (Exception ex)
    {
      Object[] params = {alias, ex.getMessage()};
      if (auditLogger.isSevereEnabled())
      {
        auditLogger.severe("OPGP_GENERATE_KEY_FAILED", params, ex);
      }
      throw new ValidationException(
          ResourceBundleWrapper.LOGGING.getString(
              "OPGP_GENERATE_KEY_FAILED", params), ex);
    }
  }

  /**
   * Exports the keyBundle as a String. The private part may be
   * exported separately.
   *
   * @param alias the alias of the key to export
   * @param keyPart indicates whether to export only the private part
   * (<code>PRIVATE_KEY_PART</code> (0)), or both the public and
   * private parts (<code>PUBLIC_KEY_PART</code> (1))
   * @return the exported keyBundle as a String
   * @throws com.ralreza.server.ValidationException
   *    if there is a problem exporting the key
   */
  public synchronized String exportKey(String alias, int keyPart)
      throws ValidationException
  {
    String privateKey = null;
    String publicKey = null;
    String result = null;
    PgpKeyPolicyMap pgpKeyPolicyMap = policyMapStore.getPolicyMap(alias);
    try
    {
      // The private part is read for both key-part values, because the PUBLIC_KEY_PART result
      // includes it as well.
      byte[] encryptedPrivateKey = keyRingStore
          .exportKey(pgpKeyPolicyMap, PRIVATE_KEY_PART);
      if (encryptedPrivateKey != null)
      {
        privateKey = new String(encryptedPrivateKey);
      }

      if (keyPart == PUBLIC_KEY_PART)
      {
        byte[] publicKeyBytes = keyRingStore.exportKey(pgpKeyPolicyMap, keyPart);
        if (publicKeyBytes != null)
        {
          publicKey = new String(publicKeyBytes);
        }
      }
      if (auditLogger.isInfoEnabled())
      {
        auditLogger.info("OPGP_KEY_EXPORTED_OK", pgpKeyPolicyMap.getLogParams());
      }
    }
    catch (Exception e)
    {
      if (auditLogger.isWarningEnabled())
      {
        auditLogger.warning("OPGP_KEY_EXPORT_FAILED", pgpKeyPolicyMap.getLogParams(e.getMessage()));
      }
      throw new ValidationException(e.getMessage());
    }
    // The result is null when a needed part is missing or keyPart is neither constant. With
    // PUBLIC_KEY_PART both parts are required, public text first; for example public "P" and
    // private "S" give "PS".
    if (keyPart == PUBLIC_KEY_PART && publicKey != null && privateKey != null)
    {
      result = publicKey + privateKey;
    }
    else if (keyPart == PRIVATE_KEY_PART && privateKey != null)
    {
      result = privateKey;
    }
    return result;
  }

  /**
   * Writes the key rings, armored, to the output stream. Nothing is written
   * if there are no matching key-policy maps.
   *
   * @throws PgpException if there is a problem exporting the keys.
   * @param outputStream   the output stream to write to.
   * @param keyPart <code>PRIVATE_KEY_PART</code> (0) or
   * <code>PUBLIC_KEY_PART</code> (1); selects which key rings are written
   */
  public synchronized void exportKeyRings(OutputStream outputStream,
      int keyPart) throws PgpException
  {
    PgpKeyPolicyMap[] pgpKeyPolicyMaps;
    if (keyPart == PUBLIC_KEY_PART)
    {
      pgpKeyPolicyMaps = policyMapStore.getAllPolicyMaps();
    }
    else
    {
      pgpKeyPolicyMaps = policyMapStore.getPolicyMapsByKeyPair(1);
    }
    // A null or empty selection writes nothing to the stream, not even armor headers.
    if (pgpKeyPolicyMaps != null && pgpKeyPolicyMaps.length != 0)
    {
      ArmoredOutputStream out = new ArmoredOutputStream(outputStream);
      try
      {
        if (keyPart == PUBLIC_KEY_PART)
        {
          keyRingStore.exportPublicKeys(out, pgpKeyPolicyMaps);
        }
        else
        {
          keyRingStore.exportPrivateKeys(out, pgpKeyPolicyMaps);
        }
      }
      catch (PgpKeyRingException pkre)
      {
        throw new PgpException(pkre.getMessage());
      }
      finally
      {
        // Close errors are swallowed, so they never hide a PgpException thrown from the try block.
        try
        {
          out.close();
        }
        catch (Exception e)
        {
          // Ignore the results, we're done anyway
        }
      }
    }
  }

  /**
   * Exports both private and public keys to the output stream.
   *
   * @param outputStream   the output stream.
   * @throws PgpException if there is a problem exporting the keys.
   */
  public synchronized void exportAllKeyRings(OutputStream outputStream) throws PgpException
  {
    exportKeyRings(outputStream, PUBLIC_KEY_PART);
    exportKeyRings(outputStream, PRIVATE_KEY_PART);
  }

  /**
   * Returns the key alias, given a key id.
   *
   * @param keyRingId the key id
   * @return the alias of the key matching the key id
   */
  public String getKeyAliasByRingId(String keyRingId)
  {
    for (PgpKeyPolicyMap pgpKeyPolicyMap :
        policyMapStore.getAllPolicyMaps())
    {
      String ringId = pgpKeyPolicyMap.getKeyRingId();
      if (ringId != null && ringId.equals(keyRingId))
      {
        return pgpKeyPolicyMap.getKeyAlias();
      }
    }
    // Returns an empty string, not null, when no map has this ring ID. The first match wins.
    return "";
  }

  /**
   * Returns the key id, given an alias.
   *
   * @param alias the alias
   * @return the key id matching the alias
   * @throws PgpException  if a Pgp error occurs.
   */
  public String getKeyRingIdByAlias(String alias)
      throws PgpException
  {
    try
    {
      PgpKeyPolicyMap pgpKeyPolicyMap = policyMapStore.getPolicyMap(alias);
      if (pgpKeyPolicyMap == null)
      {
        throw new PgpException(ResourceBundleWrapper.LOGGING
                .getString("OPGP_CANNOT_GET_KEYPOLMAP", alias));
      }
      String keyRingId = pgpKeyPolicyMap.getKeyRingId();
      if (keyRingId == null)
      {
        throw new PgpException(ResourceBundleWrapper.LOGGING
                .getString("OPGP_CANNOT_GET_KEY_ID", alias));
      }
      return keyRingId;
    }
    catch (ValidationException ve)
    {
      throw new PgpException(ve);
    }
  }

  /**
   * Returns the key ids of the keys with the given aliases.
   *
   * @param keyRingIds  the aliases of the keys
   * @return a string array of the key ids, in the order of the aliases
   * @throws PgpException if the key id of an alias was not found
   */
  public String[] getKeyRingIds(String[] keyRingIds) throws PgpException
  {
    // IDs come back in the same order as the given aliases; the first alias without an ID aborts
    // the whole call. Empty input gives an empty array.
    String[] ids = new String[keyRingIds.length];
    for (int i = 0; i < keyRingIds.length; i++)
    {
      ids[i] = getKeyRingIdByAlias(keyRingIds[i]);
    }
    return ids;
  }

  /**
   * Returns the aliases of the managed keys.
   *
   * @return a string array of the existing aliases, or a zero-length array if no keys
   *         are managed.
   */
  public String[] getKeyAliases()
  {
    PgpKeyPolicyMap[] pgpKeyPolicyMaps = policyMapStore.getAllPolicyMaps();
    Vector<String> aliases = new Vector<>();
    if (pgpKeyPolicyMaps == null || pgpKeyPolicyMaps.length == 0)
    {
      // The shared zero-length array is returned, so callers must not rely on getting a fresh
      // instance.
      return emptyArray;
    }
    for (PgpKeyPolicyMap pgpKeyPolicyMap : pgpKeyPolicyMaps)
    {
      aliases.add(pgpKeyPolicyMap.getKeyAlias());
    }
    return aliases.toArray(new String[0]);
  }

  /**
   * Returns the aliases of the keys with the given key-pair flag whose
   * master key is RSA, or DSA with a sub key.
   *
   * @return a string array of the matching aliases, or a zero-length array if no keys
   *         are managed.
   */
  public String[] getSignableAliases(int keyPair)
  {
    PgpKeyPolicyMap[] policyMaps = policyMapStore.getAllPolicyMaps();
    Vector<String> aliases = new Vector<>();
    if (policyMaps == null || policyMaps.length == 0)
    {
      return emptyArray;
    }
    for (PgpKeyPolicyMap pgpKeyPolicyMap : policyMaps)
    {
      int isKeyPair = pgpKeyPolicyMap.getIsKeyPair();
      String algorithm = pgpKeyPolicyMap.getSubKeyAlgorithm();
      String masterAlgorithm = pgpKeyPolicyMap.getMasterKeyAlgorithm();
      // An RSA master always qualifies. A DSA master qualifies only with a non-blank sub key
      // algorithm. Any other master algorithm never does. The names are compared case-sensitively.
      if (masterAlgorithm != null && (isKeyPair == keyPair) &&
          ((algorithm != null && !algorithm.trim().equals("") &&
              "DSA".equals(masterAlgorithm)) ||
              "RSA".equals(masterAlgorithm)))
      {
          aliases.add(pgpKeyPolicyMap.getKeyAlias());
      }
    }
    return aliases.toArray(new String[0]);
  }

  /**
   * Returns the aliases of the keys with the given key-pair flag.
   *
   * @return a string array of the matching aliases, or a zero-length array if no keys
   *         are managed.
   */
  public String[] getAliasesByKeyPair(int keyPair)
  {
    PgpKeyPolicyMap[] pgpKeyPolicyMaps = policyMapStore.getAllPolicyMaps();
    Vector<String> aliases = new Vector<>();
    if (pgpKeyPolicyMaps == null || pgpKeyPolicyMaps.length == 0)
    {
      return emptyArray;
    }
    for (PgpKeyPolicyMap pgpKeyPolicyMap : pgpKeyPolicyMaps)
    {
      int isKeyPair = pgpKeyPolicyMap.getIsKeyPair();
      if (isKeyPair == keyPair)
      {
        aliases.add(pgpKeyPolicyMap.getKeyAlias());
      }
    }
    return aliases.toArray(new String[0]);
  }

  /**
   * Return the specified PgpKeyPolicyMap.
   *
   * @param alias the key alias
   * @return a PgpKeyPolicyMap object
   * @throws com.ralreza.server.ValidationException if the alias isn't found
   */
  @ManagedOperation
  public PgpKeyPolicyMap getPgpKeyPolicyMap(String alias) throws ValidationException
  {
    PgpKeyPolicyMap pgpKeyPolicyMap = policyMapStore.getPolicyMap(alias);
    // A missing permission is reported as "alias not found", so callers cannot tell an unseen key
    // from an absent one.
    if (!AccessSessionUtil.hasAdminPermission(pgpKeyPolicyMap, 1))
    {
      throw new ValidationException(
          ResourceBundleWrapper.LOGGING.getString("OPGP_ALIAS_NOT_FOUND", alias));
    }
    return pgpKeyPolicyMap;
  }

  /**
   * Updates the last used date for the given alias.
   *
   * @param alias the key alias
   */
  protected synchronized void updateKeyUsage(String alias)
  {
    // Blank aliases are ignored. Store errors are logged as severe and not thrown, so recording
    // usage never fails the calling operation.
    if (alias == null || alias.trim().equals(""))
    {
      return;
    }
    TypedLogger sevLog = LogUtils.currentSink();
    try
    {
      PgpKeyPolicyMap pgpKeyPolicyMap = policyMapStore.getPolicyMap(alias);
      // The date is stored in Date.toString() form, in the server's default time zone.
      pgpKeyPolicyMap.setKeyLastUsedDate(new Date().toString());
      policyMapStore.savePolicyMap(pgpKeyPolicyMap, false);
    }
    catch (ValidationException e)
    {
      if (sevLog.isSevereEnabled())
      {
        sevLog.severe("OPGP_UPDATE_KEY_USAGE_ERR", e);
      }
    }
  }

  /**
   * Updates the last used dates for the given aliases.
   *
   * @param aliases the key aliases
   */
  protected synchronized void updateKeysUsage(String[] aliases)
  {
    // A null array throws NullPointerException; null or blank entries are skipped by
    // updateKeyUsage.
    for (String alias : aliases)
    {
      updateKeyUsage(alias);
    }
  }

  /**
   * Modifies the labels and/or comment associated with the given key alias.
   *
   * @param alias      the alias
   * @param newLabels  the labels. May be null.
   * @param newComment the comment. May be null.
   * @throws com.ralreza.server.ValidationException if unsuccessful.
   */
  public synchronized void modifyKey(String alias, List<String> newLabels,
                                     String newComment) throws ValidationException
  {
    // A null or blank alias returns silently without any audit entry.
    if (alias == null || alias.trim().equals(""))
    {
      return;
    }
    PgpKeyPolicyMap pgpKeyPolicyMap = policyMapStore
        .getPolicyMap(alias);
    pgpKeyPolicyMap.setComment(newComment);
    pgpKeyPolicyMap.setLabels(newLabels);
    savePolicyMap(pgpKeyPolicyMap);
    auditLogger.info("OPGP_MODIFY_KEY_OK_LONG", pgpKeyPolicyMap.getLogParams());
  }

  /**
   * Determines if the given key is valid. To be valid, the key must, for the main key:
   *   <li>exist, and</li>
   *   <li>the public and private keys must match</li>
   *   <li>it must not have expired.</li>
   *
   * @param pgpKeyPolicyMap the key policy map for the key.
   * @return true if the key is valid, false otherwise.
   * @throws PgpException if a problem occurs.
   */
  public boolean isKeyValid(PgpKeyPolicyMap pgpKeyPolicyMap) throws PgpException
  {
    String keyId = pgpKeyPolicyMap.getKeyRingId();
    PGPKeyBundle pbundle;
    PGPKeyBundle sbundle;
    try
    {
      // Both bundles are fetched before the expiry check, so a missing public or private ring
      // fails with PgpException rather than returning false.
      pbundle = keyRingStore.getPublicKeyBundle(keyId);
      sbundle = keyRingStore.getPrivateKeyBundle(keyId);
    }
    catch (PgpKeyRingException pkre)
    {
      throw new PgpException(pkre.getMessage());
    }
    boolean expired;
    try
    {
      expired = PgpKeyUtils.isKeyExpired(keyId);
    }
    catch (PgpKeyRingException pkre)
    {
      throw new PgpException(pkre.getMessage());
    }
    // Valid only when the main public and private keys match and the key has not expired.
    return (PgpKeyUtils.mainKeysMatch(pbundle, sbundle) && !expired);
  }

  /**
   * Restores the key store directory from the zipped input stream. The
   * current directory is deleted and the stream is expanded into its
   * parent directory.
   *
   * @param is the stream
   * @throws IOException if a problem occurs accessing the stream.
   */
  public synchronized void restoreKeyDirectory(InputStream is) throws IOException
  {
    // Restore deletes the current key directory before unzipping, so a failing stream leaves no
    // old keys behind. The archive is expanded into the parent directory, which means its entries
    // must be rooted at the openpgp folder name, as backupKeyDirectory writes them.
    File keyDir = new File(KEY_DIRECTORY);
    FileUtils2.deleteRecursively(keyDir);
    keyDir.mkdirs();
    FileUtils2.unzip(new File(KEY_DIRECTORY).getParentFile(), is, false);
  }

  /**
   * Backs up the key directory to the output stream.
   *
   * @param os the stream
   * @throws IOException if a problem occurs writing to the stream
   */
  public synchronized void backupKeyDirectory(OutputStream os) throws IOException
  {
    File keyDir = new File(KEY_DIRECTORY);
    // The directory is created if absent so a backup archive is always produced.
    if (!keyDir.exists())
    {
      keyDir.mkdirs();
    }
    // Entries are written under OPENPGP_DIR_NAME so that restoreKeyDirectory, which unzips into
    // the parent of KEY_DIRECTORY, recreates the same folder.
    FileUtils2.zipDirectory(keyDir, os, OPENPGP_DIR_NAME);
  }

  /*
   * Saves changes to the PgpKeyPolicyMap.
   *
   * @param pgpKeyPolicyMap the key-policy map to be updated
   * @throws com.ralreza.server.ValidationException  if an error occurs
   */
  public void savePolicyMap(PgpKeyPolicyMap pgpKeyPolicyMap)
      throws ValidationException
  {
    policyMapStore.savePolicyMap(pgpKeyPolicyMap);
  }

  /**
   * Returns all key-policy maps.
   *
   * @return an array of key-policy maps.
   */
  @ManagedOperation
  public PgpKeyPolicyMap[] getPgpKeyPolicyMaps()
  {
    PgpKeyPolicyMap[] policyMaps = policyMapStore.getAllPolicyMaps();
    // Never returns null; an empty array stands for no maps.
    return (policyMaps == null ? new PgpKeyPolicyMap[0] : policyMaps);
  }

  @Override
  public void onTimeChange(TimeChangeEvent event) {
    // Cancelling before rescheduling keeps a single daily expiry check after a clock change,
    // rather than adding a second one.
    PgpKeyUtils.cancelExpiryCheck();
    PgpKeyUtils.scheduleDailyExpiryCheck();
  }

  /*
   * Returns the number of policy maps.
   *
   * @return the policy map count.
   */
  public int getPolicyMapCount()
  {
    return policyMapStore.size();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onDirectoryLoading(String fileName)
  {
    // Do nothing.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onObjectsLoaded(String fileName, ManagedObject[] objects)
  {
    // Do nothing.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String[] getDirectoryNames()
  {
    return new String[0];
  }

  @Override
  protected synchronized void onReset()
  {
  }

  @Override
  public final Set<ConfigurationParameter<?>> getDependencies()
  {
    // A LinkedHashSet keeps the dependencies in insertion order.
    Set<ConfigurationParameter<?>> set =
        new LinkedHashSet<>();
    set.add(new ConfigurationParameter<>(PgpKeyPolicyMap.class,
        new PgpKeyPolicyMapManager()));
    return set;
  }
}

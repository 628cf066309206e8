/*
 * Keeps two OpenPGP keyrings, one public and one private, each as an in-memory ExtendedKeyStore
 * loaded from its own file in the key directory and written back to disk right after every change.
 * Queries reload a ring whose field is null, so a failed or empty load leaves the object usable
 * until a file appears. Adds first go through writeAndVerifyBundle, which writes a trial ring to a
 * temp file and reads it back, and only then do the add methods change the live ring and persist
 * it. Each write first copies the current file to a backup path, and removing the last entry of a
 * ring backs up and then deletes its file. Most methods synchronize on the instance, so the ring
 * fields and files share one lock; failures are logged and wrapped in PgpKeyRingException.
 */
package com.ralreza.server.security.pgp;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.PgpKeyPolicyMap;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.resources.ResourceBundleWrapper;

import cryptix.message.MessageException;
import cryptix.openpgp.PGPArmouredMessage;
import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.PGPPublicKey;
import cryptix.pki.ExtendedKeyStore;
import cryptix.pki.KeyBundleException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * This class maintains the OpenPGP keyrings.
 */
public class PgpKeyRingStore
{
    /**
     * System-wide logger shared by every instance; the log calls pass message keys that
     * ResourceBundleWrapper.LOGGING also resolves for exception texts.
     */
    private static final TypedLogger log =
        LoggingManager.getInstance().getSystemLogger();

    /**
     * Live public ring file. storeKeyRing overwrites it, and deleteKeyRingFile removes it when the
     * ring becomes empty.
     */
    public static final String publicKeyRingPath = PgpManager.KEY_DIRECTORY +
                                                   "pgp.pkr";
    /**
     * Live private ring file, handled in the same way as the public one.
     */
    public static final String privateKeyRingPath = PgpManager.KEY_DIRECTORY +
                                                    "pgp.skr";
    /**
     * Single backup of the public ring. backupKeyRing replaces it before each write or delete of
     * the live file, so it holds the contents from just before the last change.
     */
    public static final String publicKeyRingBackupPath = PgpManager.KEY_DIRECTORY +
                                                         "pgp.pkr~";
    /**
     * Single backup of the private ring, refreshed by backupKeyRing in the same way.
     */
    public static final String privateKeyRingBackupPath = PgpManager.KEY_DIRECTORY +
                                                          "pgp.skr~";
    /**
     * Scratch file used only by writeAndVerifyBundle to check that a bundle round-trips; its
     * finally block deletes it again.
     */
    public static final String tempKeyRingPath = PgpManager.KEY_DIRECTORY +
                                                 "pgp.tmp";

    /**
     * Selector passed to storeKeyRing, backupKeyRing, deleteKeyRingFile and exportKey to pick the
     * public ring.
     */
    protected static final int PUBLIC_KEYRING_TYPE = 0;
    /**
     * Selector for the private ring. Any other value makes storeKeyRing and exportKey throw and
     * makes backupKeyRing and deleteKeyRingFile do nothing.
     */
    protected static final int PRIVATE_KEYRING_TYPE = 1;

    /**
     * Stays null while no public ring file exists or loading failed; containsPublicKey,
     * addPublicKeyBundle and loadKeyRings retry the load when they find it null.
     */
    private ExtendedKeyStore publicKeyStore;
    /**
     * Private counterpart of publicKeyStore, with the same rule that null means not loaded yet.
     */
    private ExtendedKeyStore privateKeyStore;

    /**
     * Construction never throws: any load failure is only logged and leaves the affected field
     * null, to be retried by the lazy loads.
     */
    protected PgpKeyRingStore()
    {

        // The private ring is loaded only if the public load succeeds, since an exception from the
        // first call skips the second.
        try
        {
            publicKeyStore = loadKeyRing(publicKeyRingPath);
            privateKeyStore = loadKeyRing(privateKeyRingPath);
        }
        catch (Throwable t)
        {
            log.severe("OPGP_ERR_CANNOT_LOAD_KEYRING", t);
        }
    }

    /**
     * Determines if the specified key is in the keyrings
     *
     * @param key the Id of the key
     * @return true if the key is found
     */
    public synchronized boolean containsKey(String key) throws
        PgpKeyRingException
    {
        //does it contain a private key?  then it also has a public key.
        return (containsPublicKey(key) && containsPrivateKey(key));
    }

    /**
     * Determines if the specified key id is in the keyring or not
     *
     * @param keyId the Id of the key
     * @return true if the key is found
     */
    public synchronized boolean containsPublicKey(String keyId) throws
        PgpKeyRingException
    {
        // A null ring is reloaded from disk first. If there is still no file, the answer is false
        // rather than an error, so a fresh install reports every key as missing.
        if (publicKeyStore == null)
        {
            publicKeyStore = loadKeyRing(publicKeyRingPath);
            if (publicKeyStore == null)
            {
                return false; //nothing loaded!
            }
        }
        try
        {
            // The main key id of a bundle is used as its alias, so this is a lookup by key id.
            return publicKeyStore.containsAlias(keyId);

        }
        catch (KeyStoreException kse)
        {
            log.warning("OPGP_ERR_KEYRING_QUERY_FAILURE", kse);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_KEYRING_QUERY_FAILURE"), kse);
        }
    }

    /**
     * Determines if the specified key id is in the keyring or not
     *
     * @param keyId the Id of the key
     * @return true if the key is found
     */
    private synchronized boolean containsPrivateKey(String keyId) throws
        PgpKeyRingException
    {
        // Same lazy reload as containsPublicKey, but for the private ring. A missing private ring
        // file means no private keys.
        if (privateKeyStore == null)
        {
            privateKeyStore = loadKeyRing(privateKeyRingPath);
            if (privateKeyStore == null)
            {
                return false; //nothing loaded!
            }
        }
        try
        {
            // isKeyEntry is used rather than containsAlias, so an alias counts only when the
            // keystore holds it as a key entry.
            return privateKeyStore.isKeyEntry(keyId);

        }
        catch (KeyStoreException kse)
        {
            log.warning("OPGP_ERR_KEYRING_QUERY_FAILURE", kse);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_KEYRING_QUERY_FAILURE"), kse);
        }
    }

    /**
     * Returns a PGPKeyBundle with the specified keyId
     *
     * @param keyId the Id of the keyBundle
     * @return the PGPKeyBundle found
     */
    protected synchronized PGPKeyBundle getPublicKeyBundle(String keyId) throws
        PgpKeyRingException
    {
        try
        {
            // containsPublicKey reloads a null ring, so when it returns true publicKeyStore is
            // non-null for the lookup below.
            if (containsPublicKey(keyId))
            {
                return (PGPKeyBundle) publicKeyStore.getKeyBundle(keyId);
            }
        }
        catch (KeyStoreException kse)
        {
            log.warning("OPGP_ERR_KEYRING_QUERY_FAILURE", kse);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_KEYRING_QUERY_FAILURE"), kse);
        }
        // Reached when the id is absent or no public ring file exists. The ring id is mapped back
        // to its alias only so that the log entry and the exception can show both.
        String keyIdString = PgpManager.getInstance().getKeyAliasByRingId(keyId);
        log.warning("OPGP_ERR_KEY_ID_NOT_FOUND_IN_PUBLIC_KEYRING",
                    new String[]
                    {
                    keyIdString, keyId});
        throw new PgpKeyNotFoundException(ResourceBundleWrapper.LOGGING.
                                          getString(
            "OPGP_ERR_KEY_ID_NOT_FOUND_IN_PUBLIC_KEYRING",
            new String[]
            {
            keyIdString, keyId}));
    }

    /**
     * Returns an array of PGPKeyBundles with the specified keyIds
     *
     * @param keyIds the Ids of the keyBundles
     * @return the PGPKeyBundles found
     */
    protected synchronized PGPKeyBundle[] getPublicKeyBundles(String[] keyIds) throws
        PgpKeyRingException
    {
        // The result has the same order as keyIds. The first missing id throws
        // PgpKeyNotFoundException and no partial array is returned; an empty input gives an empty
        // array.
        PGPKeyBundle[] bundleArray = new PGPKeyBundle[keyIds.length];
        for (int i = 0; i < bundleArray.length; i++)
        {
            bundleArray[i] = getPublicKeyBundle(keyIds[i]);
        }

        return bundleArray;
    }

    /**
     * Returns the private PGPKeyBundle with the specified keyId
     *
     * @param keyId the Id of the keyBundle
     * @return the PGPKeyBundle found
     */
    protected synchronized PGPKeyBundle getPrivateKeyBundle(String keyId) throws
        PgpKeyRingException
    {
        // The same lookup as getPublicKeyBundle, but it goes through containsPrivateKey, so the
        // alias must be a key entry in the private ring.
        try
        {
            if (containsPrivateKey(keyId))
            {
                return (PGPKeyBundle) privateKeyStore.getKeyBundle(keyId);
            }
        }
        catch (KeyStoreException kse)
        {
            log.warning("OPGP_ERR_KEYRING_QUERY_FAILURE", kse);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_KEYRING_QUERY_FAILURE"), kse);
        }
        // The not-found path, which also covers a missing private ring file. It is reported with
        // the alias as well as the ring id.
        String key = PgpManager.getInstance().getKeyAliasByRingId(keyId);

        log.warning("OPGP_ERR_KEY_ID_NOT_FOUND_IN_PRIVATE_KEYRING", new String[]
                    {
                    key, keyId});
        throw new PgpKeyNotFoundException(ResourceBundleWrapper.LOGGING.
                                          getString(
            "OPGP_ERR_KEY_ID_NOT_FOUND_IN_PRIVATE_KEYRING",
            new String[]
            {
            key, keyId}));
    }

    /**
     * Puts one bundle into the live public ring and persists it, replacing any entry with the same
     * main key id. addKeyPair and addPublicKey call it only after writeAndVerifyBundle has
     * succeeded.
     */
    private synchronized void addPublicKeyBundle(PGPKeyBundle keyBundle) throws
        PgpKeyRingException
    {
        log.finer("entering PgpKeyRings.addPublicKeyBundleInternal()");
        String keyId;

        try
        {
            // The alias comes from the bundle's main key id, which matches what containsPublicKey
            // and getPublicKeyBundle look up.
            keyId = PgpKeyUtils.getMainKeyId(keyBundle);
        }
        catch (PgpException e)
        {
            throw new PgpKeyRingException(e);
        }
        catch (Exception e)
        {
            throw new PgpKeyRingException(e);
        }
        // A re-added key replaces the old entry. deletePublicKeyEntry already writes the ring
        // without it, and if that was the only entry it backs up and deletes the file;
        // publicKeyStore stays loaded but empty, and the add below rewrites the file.
        if (containsPublicKey(keyId))
        { //attempting to add the same key bundle, replace the existing entry
            log.fine("OPGP_ATTEMPTED_TO_ADD_DUPLICATE_KEY", keyId);
            deletePublicKeyEntry(keyId);

        }

        try
        {
            // The ring can still be null when no file existed at construction and nothing has been
            // queried since.
            if (publicKeyStore == null)
            {
                publicKeyStore = loadKeyRing(publicKeyRingPath);
                if (publicKeyStore == null)
                { //no store, usually the first key being added...
                    // For the very first key there is no store to add to, so the bundle's encoded
                    // bytes become the whole ring file. Reloading that file then gives a normal
                    // keystore for later adds.
                    writeBundleToFile(keyBundle,
                                      publicKeyRingPath);
                    publicKeyStore = loadKeyRing(
                        publicKeyRingPath);
                    logKeyRingAliases(publicKeyStore);
                    return;
                }
            }
            // Changes the in-memory ring first, then storeKeyRing backs up the old file and writes
            // the new contents.
            publicKeyStore.setKeyBundleEntry(keyBundle);
            storeKeyRing(PUBLIC_KEYRING_TYPE);
            logKeyRingAliases(publicKeyStore);

        }
        catch (KeyStoreException kse)
        {
            log.warning("OPGP_ERR_KEYRING_QUERY_FAILURE", kse);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_KEYRING_QUERY_FAILURE"), kse);
        }
    }

    /**
     * Checks that a bundle survives being stored and reloaded, without touching the live rings or
     * their files. The ring is chosen by whether the bundle has a private key. It works on a fresh
     * copy from disk and writes only to tempKeyRingPath.
     */
    protected boolean writeAndVerifyBundle(PGPKeyBundle newKeyBundle) throws
        PgpKeyRingException
    {
        boolean testPrivate = PgpKeyUtils.hasPrivateKey(newKeyBundle);
        // Loaded from disk rather than taken from the fields, so the trial changes below never
        // reach publicKeyStore or privateKeyStore.
        ExtendedKeyStore oldKeyRing = testPrivate
            ? loadKeyRing(privateKeyRingPath)
            : loadKeyRing(publicKeyRingPath);

        BufferedOutputStream outputStream = null;
        try
        {
            String keyId = PgpKeyUtils.getMainKeyId(newKeyBundle);
            // With no ring file yet, the trial is the bundle written alone, which matches how
            // addPublicKeyBundle and addPrivateKeyBundle create the first file.
            if (oldKeyRing == null)
            { //no store, usually the first key being added...
                writeBundleToFile(newKeyBundle,
                                  tempKeyRingPath);
                ExtendedKeyStore tKeyRing = loadKeyRing(tempKeyRingPath);
                return tKeyRing.containsAlias(keyId);
            }
            // Removes an old entry with the same key id, as the real add does, so that a
            // replacement is tested the same way.
            if (oldKeyRing.containsAlias(keyId))
            {
                oldKeyRing.deleteEntry(keyId);
            }
            oldKeyRing.setKeyBundleEntry(newKeyBundle);
            // The merged copy goes to the temp path; the real ring files are not opened for
            // writing here.
            outputStream = new BufferedOutputStream(new FileOutputStream(
                tempKeyRingPath));
            oldKeyRing.store(outputStream, null);
            outputStream.flush();

            // The check passes only if the reloaded temp ring still has the bundle's main key id
            // as an alias.
            ExtendedKeyStore tKeyRing = loadKeyRing(tempKeyRingPath);
            return tKeyRing.containsAlias(keyId);

        }
        catch (Throwable t)
        {
            // Any failure, including a bundle that cannot be encoded or parsed, makes the check
            // answer false instead of throwing.
            t.printStackTrace();
            log.warning("OPGP_KEY_VALIDITY_CHECK_ERR", t);
            return false;
        }
        finally
        {
            // This cleanup runs on every path: the temp stream is closed first and then the
            // scratch file is removed.
            try
            {
                if (outputStream != null)
                {
                    outputStream.close();
                }
                File file = new File(tempKeyRingPath);
                file.delete();
            }
            catch (Exception e)
            {
                log.warning("OPGP_KEY_VALIDITY_CHECK_ERR", e);
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Writes the raw encoded bytes of a single bundle to path, creating or overwriting the file.
     * It is used to start a ring file and to write the trial file in writeAndVerifyBundle.
     */
    private synchronized void writeBundleToFile(PGPKeyBundle firstKeyBundle,
                                                String path) throws
        PgpKeyRingException
    {

        BufferedOutputStream stream = null;
        try
        {
            stream = new BufferedOutputStream(new FileOutputStream(path));
            // getEncoded can throw KeyBundleException, which is handled separately below.
            stream.write(firstKeyBundle.getEncoded());

        }
        catch (FileNotFoundException fnfe)
        {
            log.warning("OPGP_ERR_WRITING_FIRST_KEY", fnfe);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_WRITING_FIRST_KEY"), fnfe);
        }
        catch (IOException ioe)
        {
            log.warning("OPGP_ERR_WRITING_FIRST_KEY", ioe);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_WRITING_FIRST_KEY"), ioe);
        }
        catch (KeyBundleException ke)
        {
            log.warning("OPGP_ERR_WRITING_FIRST_KEY", ke);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_WRITING_FIRST_KEY"), ke);
        }
        finally
        {
            // Flushing and closing happen on every path. A failure here also turns into
            // PgpKeyRingException, even after a successful write.
            if (stream != null)
            {
                try
                {
                    stream.flush();
                    stream.close();
                }
                catch (IOException ioe)
                {
                    log.warning("OPGP_ERR_WRITING_FIRST_KEY", ioe);
                    throw new PgpKeyRingException(
                        ResourceBundleWrapper.LOGGING.getString(
                        "OPGP_ERR_WRITING_FIRST_KEY"), ioe);
                }
            }
        }
    }

    /**
     * Private-ring version of addPublicKeyBundle, with the same replace-on-duplicate and
     * first-file steps, but without logging the aliases.
     */
    private synchronized void addPrivateKeyBundle(PGPKeyBundle keyBundle) throws
        PgpKeyRingException
    {

        String keyId;
        try
        {
            keyId = PgpKeyUtils.getMainKeyId(keyBundle);
        }
        catch (PgpException e)
        {
            throw new PgpKeyRingException(e);
        }

        try
        {
            // A duplicate is removed and written back first, so the add below is always a fresh
            // entry under the same alias.
            if (containsPrivateKey(keyId))
            { //attempting to add the same key bundle, replace the existing entry
                log.fine("OPGP_ATTEMPTED_TO_ADD_DUPLICATE_KEY", keyId);
                deletePrivateKeyEntry(keyId);

            }
            // When there is no private ring file yet, the file is created from this bundle alone
            // and then loaded as the live ring.
            if (privateKeyStore == null)
            {
                privateKeyStore = loadKeyRing(privateKeyRingPath);
                if (privateKeyStore == null)
                { //no store, usually the first key being added...
                    writeBundleToFile(keyBundle,
                                      privateKeyRingPath);
                    privateKeyStore = loadKeyRing(privateKeyRingPath);
                    return;
                }
            }

            // Adds the entry in memory and then persists it with a backup of the previous file.
            privateKeyStore.setKeyBundleEntry(keyBundle);
            storeKeyRing(PgpKeyRingStore.PRIVATE_KEYRING_TYPE);

        }
        catch (KeyStoreException kse)
        {
            log.warning("OPGP_ERR_KEYRING_QUERY_FAILURE", kse);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_KEYRING_QUERY_FAILURE"), kse);
        }

    }

    /**
     * Add a key pair (public & private) to the appropriate keyRings
     *
     * @param publicKeyBundle the public key bundle
     * @param privateKeyBundle the private key bundle
     */
    public synchronized void addKeyPair(PGPKeyBundle publicKeyBundle,
                                        PGPKeyBundle privateKeyBundle) throws
        PgpKeyRingException
    {
        // A pair needs both halves. If either bundle is null, nothing is verified or written.
        if (!(publicKeyBundle != null && privateKeyBundle != null))
        {
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_EXPECTING_KEYPAIR"));
        }
        // Both bundles are verified before either ring changes, and a failed public check skips
        // the private one. Once verified, the public ring is written before the private ring, each
        // in its own step, so a failure in the second add leaves the first one on disk.
        if (writeAndVerifyBundle(publicKeyBundle) &&
            writeAndVerifyBundle(privateKeyBundle))
        {
            addPublicKeyBundle(publicKeyBundle);
            addPrivateKeyBundle(privateKeyBundle);
        }
        else
        {
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_KEY_VALIDITY_CHECK_ERR"));
        }

    }

    /**
     * Add a Public key bundle to the appropriate keyRings
     *
     * @param publicKeyBundle the public key bundle
     */
    public synchronized void addPublicKey(PGPKeyBundle publicKeyBundle) throws
        PgpKeyRingException
    {
        // A bundle that does not pass the round-trip check leaves both rings untouched and gives a
        // validity error.
        if (writeAndVerifyBundle(publicKeyBundle))
        {
            addPublicKeyBundle(publicKeyBundle);
        }
        else
        {
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_KEY_VALIDITY_CHECK_ERR"));
        }
    }

    /**
     * Removes a Keybundle from the appropriate keyRing
     *
     * @param keyIdString -- the key alias
     */
    public synchronized void removeKey(String keyIdString) throws
        PgpKeyRingException
    {
        // Logs the private ring's aliases before and after the removal; this only produces output
        // when finer logging is enabled.
        logKeyRingAliases(privateKeyStore);
        // containsKey is true only when the id is in the public ring and is a key entry in the
        // private ring, and then both entries are removed. An id held only in the public ring
        // loses just that entry, and any other case is only logged.
        if (this.containsKey(keyIdString))
        {
            removeKeyEntries(keyIdString);
        }
        else if (this.containsPublicKey(keyIdString))
        {
            deletePublicKeyEntry(keyIdString);
        }
        else
            log.fine("OPGP_KEY_ENTRY_NOT_FOUND_ON_DELETE", keyIdString);
        logKeyRingAliases(privateKeyStore);
    }

    /**
     * Removes a public and private Key from the appropriate keyRing entries
     */
    private synchronized void removeKeyEntries(String keyID) throws
        PgpKeyRingException
    {
        // Each delete persists its own ring, so the public ring is already written when the
        // private delete starts.
        deletePublicKeyEntry(keyID);
        deletePrivateKeyEntry(keyID);
    }

    /**
     * Removes the alias from the live public ring and persists the result. The ring must already
     * be loaded, since this method does not call loadKeyRing.
     */
    protected synchronized void deletePublicKeyEntry(String keyIdString) throws
        PgpKeyRingException
    {
        try
        {
            publicKeyStore.deleteEntry(keyIdString);

            // storeKeyRing skips an empty ring, so without this step the old file would keep the
            // removed key. The file is backed up and then deleted instead.
            if (publicKeyStore.size() == 0)
            {
                deleteKeyRingFile(PgpKeyRingStore.PUBLIC_KEYRING_TYPE);
            }
            else
            {
                storeKeyRing(PUBLIC_KEYRING_TYPE);
            }

        }
        catch (java.security.KeyStoreException ksex)
        {
            log.warning("OPGP_ERR_KEYRING_QUERY_FAILURE", ksex);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_KEYRING_QUERY_FAILURE"), ksex);
        }
        catch (IOException ioex)
        {
            log.warning("OPGP_ERR_KEYRING_QUERY_FAILURE", ioex);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_KEYRING_QUERY_FAILURE"), ioex);
        }
    }

    /**
     * Same steps as deletePublicKeyEntry, applied to the private ring and its files.
     */
    private synchronized void deletePrivateKeyEntry(String keyIdString) throws
        PgpKeyRingException
    {
        try
        {
            privateKeyStore.deleteEntry(keyIdString);

            // An empty private ring is handled by backing up and deleting its file, for the same
            // reason as in the public case.
            if (privateKeyStore.size() == 0)
            {
                deleteKeyRingFile(PgpKeyRingStore.PRIVATE_KEYRING_TYPE);
            }
            else
            {
                storeKeyRing(PRIVATE_KEYRING_TYPE);
            }
        }
        catch (java.security.KeyStoreException ksex)
        {
            log.warning("OPGP_ERR_KEYRING_QUERY_FAILURE", ksex);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_KEYRING_QUERY_FAILURE"), ksex);
        }
        catch (IOException ioex)
        {
            log.warning("OPGP_ERR_KEYRING_QUERY_FAILURE", ioex);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_KEYRING_QUERY_FAILURE"), ioex);
        }
    }

    /**
     * When all key entries are removed, the keyRing file is backed up and
     * removed as well
     */
    private synchronized void deleteKeyRingFile(int keyRingType) throws
        IOException
    {
        // The in-memory ring is left loaded but empty. Later adds rewrite the file through
        // storeKeyRing.
        switch (keyRingType)
        {
            case PgpKeyRingStore.PUBLIC_KEYRING_TYPE:
                // The backup is taken before the delete, so the last contents remain at the backup
                // path.
                backupKeyRing(PUBLIC_KEYRING_TYPE);
                File keyRingFile = new File(publicKeyRingPath);
                keyRingFile.delete();
                return;
            case PgpKeyRingStore.PRIVATE_KEYRING_TYPE:
                backupKeyRing(PRIVATE_KEYRING_TYPE);
                keyRingFile = new File(privateKeyRingPath);
                keyRingFile.delete();
                return;
        }
    }

    /**
     * Retrieves the key ring from disk, or null if its file does not exist
     */

    private synchronized ExtendedKeyStore loadKeyRing(String keyRingConfig) throws
        PgpKeyRingException
    {

        InputStream inputStream = null;
        try
        {

            // A missing file is not an error: null tells callers that there is no ring yet, and
            // they start one with writeBundleToFile.
            File keyRingFile = new File(keyRingConfig);
            if (keyRingFile.exists())
            {
                inputStream = new BufferedInputStream(new FileInputStream(
                    keyRingFile));
            }
            else
            {
                return null;
            }
            // Asks the installed security provider for an OpenPGP keyring keystore type. A missing
            // type shows up as KeyStoreException.
            ExtendedKeyStore keyStore = (ExtendedKeyStore)
                                        ExtendedKeyStore.getInstance(
                "OpenPGP/KeyRing");

            // Keyrings are loaded without a password.
            keyStore.load(inputStream, null);
            return keyStore;

        }
        catch (KeyStoreException kse)
        {
            log.severe("OPGP_ERR_CANNOT_LOAD_KEYRING", kse);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_CANNOT_LOAD_KEYRING"), kse);
        }
        catch (CertificateException ce)
        {
            log.severe("OPGP_ERR_CANNOT_LOAD_KEYRING", ce);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_CANNOT_LOAD_KEYRING"), ce);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            log.severe("OPGP_ERR_CANNOT_LOAD_KEYRING", nsae);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_CANNOT_LOAD_KEYRING"), nsae);
        }
        catch (IOException ioe)
        {
            log.severe("OPGP_ERR_CANNOT_LOAD_KEYRING", ioe);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_CANNOT_LOAD_KEYRING"), ioe);
        }
        finally
        {
            // The stream is closed on every path, and a close failure is also reported as a load
            // failure.
            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch (IOException ioe)
            {
                log.severe("OPGP_ERR_CANNOT_LOAD_KEYRING", ioe);
                throw new PgpKeyRingException(
                    ResourceBundleWrapper.LOGGING.getString(
                    "OPGP_ERR_CANNOT_LOAD_KEYRING"), ioe);
            }
        }

    } //loadKeyRing

    /**
     * Writes the non-empty keyRings to disk.
     */
    protected synchronized void flushKeyRings() throws PgpKeyRingException
    {

        try
        {
            // Unloaded or empty rings are skipped, because storeKeyRing reads the ring field and
            // writes nothing for an empty ring.
            if (publicKeyStore != null && publicKeyStore.size() > 0)
            {
                storeKeyRing(PgpKeyRingStore.PUBLIC_KEYRING_TYPE);
            }
            if (privateKeyStore != null && privateKeyStore.size() > 0)
            {
                storeKeyRing(PgpKeyRingStore.PRIVATE_KEYRING_TYPE);
            }
        }
        catch (KeyStoreException kse)
        {
            log.warning("OPGP_ERR_KEYRING_FLUSH_FAILED", kse);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_KEYRING_FLUSH_FAILED"), kse);
        }
    }

    /**
     * Loads the keyRings from disk if they are not loaded yet.
     */
    protected synchronized void loadKeyRings() throws PgpKeyRingException
    {

        // Only rings that are still null are read. Rings already in memory are not re-read, so
        // clearKeyRings has to run first to pick up changes on disk.
        if (privateKeyStore == null)
        {
            privateKeyStore = loadKeyRing(privateKeyRingPath);
        }

        if (publicKeyStore == null)
        {
            publicKeyStore = loadKeyRing(publicKeyRingPath);
        }
    }

    /**
     * Only refreshes the backup copies from the current ring files. The in-memory rings are not
     * written here; flushKeyRings does that.
     */
    public synchronized void saveKeyRings() throws PgpKeyRingException
    {
        try
        {
            backupKeyRing(PUBLIC_KEYRING_TYPE);
            backupKeyRing(PRIVATE_KEYRING_TYPE);
        }
        catch (IOException ioe)
        {
            // The IOException's message is kept, but not the exception itself as a cause.
            throw new PgpKeyRingException(ioe.getMessage());
        }
    }

    /**
     * This gets called immediately when the keyRings are changed
     * (add/remove/replace key entries)
     *
     * @param keyRingType PUBLIC_KEYRING_TYPE or PRIVATE_KEYRING_TYPE
     */
    private synchronized void storeKeyRing(int keyRingType) throws
        PgpKeyRingException
    {

        // Shared by both cases so that the finally block can flush and close whichever file was
        // opened.
        BufferedOutputStream s = null;
        try
        {
            switch (keyRingType)
            {
                case PUBLIC_KEYRING_TYPE:
                    // An empty ring is never written, so the file keeps its last contents.
                    // deletePublicKeyEntry handles emptying by deleting the file instead.
                    if (publicKeyStore.size() == 0)
                    {
                        return;
                    }
                    // The backup is taken before FileOutputStream truncates the live file, so a
                    // failed store still leaves the previous ring at the backup path.
                    backupKeyRing(PgpKeyRingStore.PUBLIC_KEYRING_TYPE);
                    s = new BufferedOutputStream(new FileOutputStream(
                        publicKeyRingPath));
                    publicKeyStore.store(s, null);
                    break;
                case PRIVATE_KEYRING_TYPE:
                    // Same skip, backup and overwrite steps as the public case, applied to the
                    // private ring.
                    if (privateKeyStore.size() == 0)
                    {
                        return;
                    }
                    backupKeyRing(PgpKeyRingStore.PRIVATE_KEYRING_TYPE);
                    s = new BufferedOutputStream(new FileOutputStream(
                        privateKeyRingPath));
                    privateKeyStore.store(s, null);
                    break;
                default:
                    throw new PgpKeyRingException(
                        ResourceBundleWrapper.LOGGING.getString(
                        "OPGP_ERR_INVALID_KEYRING_TYPE"));

            }
        }
        catch (IOException ioe)
        {
            log.warning("OPGP_ERR_KEYRING_FLUSH_FAILED", ioe);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_KEYRING_FLUSH_FAILED"), ioe);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            log.warning("OPGP_ERR_KEYRING_FLUSH_FAILED", nsae);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_KEYRING_FLUSH_FAILED"), nsae);
        }
        catch (CertificateException ce)
        {
            log.warning("OPGP_ERR_KEYRING_FLUSH_FAILED", ce);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_KEYRING_FLUSH_FAILED"), ce);
        }
        catch (KeyStoreException kse)
        {
            log.warning("OPGP_ERR_KEYRING_FLUSH_FAILED", kse);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_KEYRING_FLUSH_FAILED"), kse);
        }
        finally
        {
            // Flush and close run after both normal and failed writes, and a close failure is
            // reported as a flush failure.
            try
            {
                if (s != null)
                {
                    s.flush();
                    s.close();
                }
            }
            catch (IOException ioe)
            {
                log.warning("OPGP_ERR_KEYRING_FLUSH_FAILED", ioe);
                throw new PgpKeyRingException(
                    ResourceBundleWrapper.LOGGING.getString(
                    "OPGP_ERR_KEYRING_FLUSH_FAILED"), ioe);
            }
        }
    } //storeKeyRing

    /**
     * Copies a live ring file to its single backup path. Any other type value does nothing.
     */
    private synchronized void backupKeyRing(int keyRingType) throws IOException
    {

        File keyRing, keyRingBackup;

        switch (keyRingType)
        {
            case PgpKeyRingStore.PUBLIC_KEYRING_TYPE:
                keyRing = new File(publicKeyRingPath);
                keyRingBackup = new File(publicKeyRingBackupPath);
                break;
            case PgpKeyRingStore.PRIVATE_KEYRING_TYPE:
                keyRing = new File(privateKeyRingPath);
                keyRingBackup = new File(privateKeyRingBackupPath);
                break;
            default:
                return;
        }
        // The old backup is removed only when there is a live file to replace it. For example, if
        // pgp.pkr is absent and pgp.pkr~ exists, the backup is kept unchanged.
        if (keyRing.exists() && keyRingBackup.exists())
        { //remove the old backup file
            keyRingBackup.delete();
        }
        if (keyRing.exists())
        {
            copyFile(keyRing, keyRingBackup);
        }
    }

    private synchronized void copyFile(File keyRing, File keyRingBackup) throws
        IOException
    {

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        // The copy buffer holds one kilobyte as BinaryDataUnit defines that unit.
        int sizeOfKilobyte = (int) BinaryDataUnit.KILOBYTES.toBytes(1L);
        try
        {
            bis = new BufferedInputStream(new FileInputStream(keyRing));
            bos = new BufferedOutputStream(new FileOutputStream(
                keyRingBackup));
            int bytesRead = 0;
            byte[] buffer = new byte[sizeOfKilobyte];
            // Only the bytesRead bytes of each chunk are written, so a short final read does not
            // copy stale buffer bytes.
            while ( (bytesRead = bis.read(buffer)) != -1)
            {
                bos.write(buffer, 0, bytesRead);
            }
        }
        finally
        {
            // The input is closed before the output is flushed and closed. If closing the input
            // throws, the output close below is skipped.
            if (bis != null)
            {
                bis.close();
            }
            if (bos != null)
            {
                bos.flush();
                bos.close();
            }
        }
    }

    /**
     * Exports the public key bundles of the given key maps.
     *
     * @param outputStream the stream the encoded bundles are written to
     * @param keyMaps the key maps whose keys are exported
     */
    public synchronized void exportPublicKeys(OutputStream outputStream, PgpKeyPolicyMap[]
                                              keyMaps) throws
        PgpKeyRingException
    {

        try
        {
            // Writes each bundle's raw, unarmoured encoding one after another onto the caller's
            // stream, in keyMaps order. The stream is not closed.
            for (PgpKeyPolicyMap map : keyMaps)
            {
                outputStream.write(getPublicKeyBundle(map.getKeyRingId()).
                                   getEncoded());
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a key missing from the ring, stops the export and keeps only
            // the message. Bundles already written stay on the stream.
            throw new PgpKeyRingException(e.getMessage());
        }
    }

    public synchronized void exportPrivateKeys(OutputStream outputStream, PgpKeyPolicyMap[]
                                               keyMaps) throws PgpKeyRingException
    {
        try
        {
            for (PgpKeyPolicyMap map : keyMaps)
            {
                // Only maps flagged as key pairs have a private bundle. Others are skipped instead
                // of causing a not-found error.
                if (map.getIsKeyPair() != 0)
                {
                    outputStream.write(getPrivateKeyBundle(map.getKeyRingId()).
                                       getEncoded());
                }
            }
        }
        catch (Exception e)
        {
            throw new PgpKeyRingException(e.getMessage());
        }
    }

    /**
     * Exports the given key from the certificate store.
     *
     * @param keyMap the key map of the key to export.
     * @param what an integer indicating what to export. Must be
     *   PUBLIC_KEYRING_TYPE or PRIVATE_KEYRING_TYPE.
     */
    public synchronized byte[] exportKey(PgpKeyPolicyMap keyMap, int what) throws
        PgpKeyRingException
    {

        // Returns one ASCII-armoured bundle. Any selector other than the two ring types is
        // rejected.
        if (what == PUBLIC_KEYRING_TYPE)
        {
            return exportPublicKey(keyMap);
        }
        else if (what == PRIVATE_KEYRING_TYPE)
        {
            return exportPrivateKey(keyMap);
        }

        throw new PgpKeyRingException(ResourceBundleWrapper.LOGGING.getString(
            "OPGP_ERR_KEY_EXPORT_INVALID_EXPORT_TYPE"));
    }

    /**
     * Exports the given key from the certificate store.
     *
     * @param keyMap the key map of the key to be exported
     */
    protected synchronized byte[] exportPublicKey(PgpKeyPolicyMap keyMap) throws
        PgpKeyRingException
    {

        // The alias is used only in the failure log; the lookup uses the ring id.
        String ringId = keyMap.getKeyRingId();
        String ringAlias = keyMap.getKeyAlias();
        // This lookup is outside the try, so a missing key propagates as PgpKeyNotFoundException
        // and not as an export error.
        PGPKeyBundle bundle = getPublicKeyBundle(ringId);
        try
        {
            // Wraps the bundle in an OpenPGP armoured message, so the result is printable text,
            // unlike the raw bytes from exportPublicKeys.
            PGPArmouredMessage aBundle = new PGPArmouredMessage(bundle);
            return aBundle.getEncoded();
        }
        catch (MessageException me)
        {
            log.warning("OPGP_ERR_KEY_EXPORT_FAILED", new String[]
                        {
                        ringAlias, ringId}, me);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_KEY_EXPORT_MESSAGE_EXCEPTION", me.getMessage()));

        }
        catch (Exception e)
        {
            log.warning("OPGP_ERR_KEY_EXPORT_FAILED", new String[]
                        {
                        ringAlias, ringId}, e);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_KEY_EXPORT_MESSAGE_EXCEPTION", e.getMessage()));

        }
    }

    /**
     * Exports the given key from the certificate store.
     *
     * @param keyMap the key map of the key to be exported
     */
    protected synchronized byte[] exportPrivateKey(PgpKeyPolicyMap keyMap) throws
        PgpKeyRingException
    {
        // The alias serves only for logging, as in exportPublicKey.
        String ringId = keyMap.getKeyRingId();
        String ringAlias = keyMap.getKeyAlias();
        // Outside the try, so a missing private key is reported as not found, not as an export
        // failure.
        PGPKeyBundle bundle = this.getPrivateKeyBundle(ringId);

        try
        {
            // Armoured like the public export; the bundle comes from the private ring.
            PGPArmouredMessage aBundle = new PGPArmouredMessage(bundle);
            return aBundle.getEncoded();
        }
        catch (MessageException me)
        {
            log.warning("OPGP_ERR_KEY_EXPORT_FAILED", new String[]
                        {
                        ringAlias, ringId}, me);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_KEY_EXPORT_MESSAGE_EXCEPTION", me.getMessage()));

        }
        catch (Exception e)
        {
            log.warning("OPGP_ERR_KEY_EXPORT_FAILED", new String[]
                        {
                        ringAlias, ringId}, e);
            throw new PgpKeyRingException(
                ResourceBundleWrapper.LOGGING.getString(
                "OPGP_ERR_KEY_EXPORT_MESSAGE_EXCEPTION", e.getMessage()));

        }
    }

    /**
     * Drops both in-memory rings without writing them. Every change is already persisted when it
     * is made, and the next query or loadKeyRings call reads the files again. This method is not
     * synchronized.
     */
    protected void clearKeyRings()
    {
        publicKeyStore = null;
        privateKeyStore = null;
    }

    /**
     * Logs the aliases of the given keyRing at finer level. Only meant for
     * debugging.
     */
    public void logKeyRingAliases(ExtendedKeyStore keyRing)
    {
        // Returns at once unless finer logging is enabled, so the alias listing costs nothing in
        // normal runs.
        if (!log.isFinerEnabled())
        {
            return;
        }
        if (keyRing == null)
        {
            log.finer("keyrings not loaded");
            return;
        }
        log.finer("---- keyRing contains these aliases -----");

        Enumeration e;
        // Entries are numbered from 1 in the log output.
        int i = 1;
        // A KeyStoreException while listing is ignored, because this output is only for diagnosis.
        try
        {
            e = keyRing.aliases();
            while (e.hasMoreElements())
            {
                log.finer(i++ + ". - " + e.nextElement());
            }
            log.finer("---- /keyRing contains these aliases -----");
        }
        catch (KeyStoreException kse)
        {}
    }

    protected synchronized PGPPublicKey getFirstPublicKey(String ringId) throws
        PgpKeyRingException
    {
        PGPKeyBundle bundle;
        // Throws PgpKeyNotFoundException if the ring id is not in the public ring.
        bundle = getPublicKeyBundle(ringId);

        // The loop body returns on its first pass, so the result is whatever the bundle's iterator
        // gives first. The exception below is reached only for a bundle with no public keys.
        for (Iterator i = bundle.getPublicKeys(); i.hasNext(); )
        {
            return (PGPPublicKey) i.next();
        }

        throw new PgpKeyRingException(ResourceBundleWrapper.LOGGING.getString(
            "OPGP_ERR_MAIN_PUBLIC_KEY_NOT_FOUND_IN_BUNDLE"));
    }

}

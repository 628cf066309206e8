/*
 * Moves an HSM-protected key store in and out of the server as one ZIP with three entries: the
 * security world id, a nested ZIP holding the key store file, and a nested ZIP of kmdata key
 * files. exportKeyStore writes those entries in that order. importKeyStore unpacks each part to a
 * temp file, refuses a backup whose world id differs from the current one, clears old key files,
 * extracts the new kmdata and then installs the key store through importWorldKeystore. The same
 * class also reports fixed HSM key lengths and builds the nfast key and certificate material.
 */
package com.ralreza.server.security.pki;

import com.ralreza.server.ManagerException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.hsm.nfast.NfastAliasFilter;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Key store handler and utility methods for handling the Nfast encrypted key store format.
 */
public class NfastKeyStoreHandler implements KeyStoreHandler {
    private static final String KEYSTORE_ENTRY = "keystore";
    private static final String HSM_KEYFILES_ENTRY = "kmdata";
    private static final String SECURITY_WORLD_ID_ENTRY = "SECURITY_WORLD_ID";

    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();


    /**
     * Set only by the constructors, where it defaults to false. When true, isHsmAvailable reports
     * the HSM as available even if the default key store is not protected.
     */
    private final boolean forceNfast;


    public NfastKeyStoreHandler() {
        this(false);
    }

    public NfastKeyStoreHandler(boolean forceNfast) {
        this.forceNfast = forceNfast;
    }

    @Override
    public void logStartup() {
        LOG.info("PR_PLATFORM_USES_NFAST_HSM", SecurityWorldManager.getStateCode());
    }

    @Override
    public void logHsmNotReadyNoInit() {
        LOG.info("PR_HSM_NOT_INITED_NO_INIT");
    }

    @Override
    public boolean supportsType(String type) {
        // Support key stores protected by the HSM, as well as generic Java KeyStores.
        return "nCipher.sworld".equalsIgnoreCase(type) ||
                "JKS".equalsIgnoreCase(type);
    }

    /**
     * Imports an nCipher key store backup: a ZIP file containing the security world id, the key store and the
     * kmdata.
     *
     * @param input    input stream containing the key store backup. It is closed once this method returns.
     * @param password not used
     * @param type     not used
     * @throws java.io.IOException         if there's any io issue with the given stream. It could not be read or
     *                                     closed.
     * @throws java.security.GeneralSecurityException
     *                                     if the imported key store could not be loaded.
     * @throws ManagerException            if the provided formatted data doesn't match expectations.
     */
    @Override
    public void importKeyStore(final InputStream input, final char[] password, final String type)
            throws IOException, GeneralSecurityException, ManagerException {

        // Three temp files are needed because ZipFile reads only from a file: one holds the outer
        // backup and the other two hold the nested kmdata and key store ZIPs. All three are
        // deleted in the finally block.
        File ncipherTemp = FileUtils2.createTempFile("ncipherkm", ".zip");
        File kmdataTemp = FileUtils2.createTempFile("kmdata", ".zip");
        File keystoreTemp = FileUtils2.createTempFile("nckeystore", ".zip");

        ZipFile ncipherZip = null;
        ZipFile kmdataZip = null;
        ZipFile keystoreZip = null;
        try {
            byte[] importedWorldId;
            {
                if (LOG.isFinerEnabled()) {
                    LOG.finer("Writing to temp file...");
                }

                FileUtils2.writeStream(ncipherTemp, input);
                ncipherZip = new ZipFile(ncipherTemp);

                // The kmdata and keystore entries are themselves ZIP archives, the same nesting
                // exportKeyStore produces, so each is copied out and reopened as a ZipFile of its
                // own.
                FileUtils2.writeStream(kmdataTemp, ncipherZip.getInputStream(ncipherZip.getEntry(HSM_KEYFILES_ENTRY)));
                kmdataZip = new ZipFile(kmdataTemp);

                FileUtils2.writeStream(keystoreTemp, ncipherZip.getInputStream(ncipherZip.getEntry(KEYSTORE_ENTRY)));
                keystoreZip = new ZipFile(keystoreTemp);

                // A backup without the world id entry is rejected before any key file on disk is
                // changed.
                ZipEntry worldIdEntry = ncipherZip.getEntry(SECURITY_WORLD_ID_ENTRY);
                if (worldIdEntry == null) {
                    throw new ManagerException(ResourceBundleWrapper.LOGGING
                            .getString("PKIM_NO_SWKEY_IN_IMPORT"));
                }

                try (InputStream worldIdStream = ncipherZip.getInputStream(worldIdEntry)) {
                    try (ByteArrayOutputStream worldIdBuffer = new ByteArrayOutputStream()) {
                        StreamUtils.copy(worldIdStream, worldIdBuffer);
                        importedWorldId = worldIdBuffer.toByteArray();
                    }
                }
            }



            byte[] currentWorldId;
            try {
                // The value returned by getHknso is compared byte for byte with the imported id.
                // Any failure to read it is wrapped in a ManagerException.
                currentWorldId = SecurityWorldManager.getHknso();
            } catch (Exception e) {
                throw new ManagerException(ResourceBundleWrapper.LOGGING
                        .getString("PKIM_COULD_RETRIEVE_SECURITY_WORLD_ID"), e);
            }

            // On a mismatch, the backup's local world file is written to IMPORT_WORLD_DIR,
            // replacing any earlier copy, and the import then stops with an exception carrying the
            // world instructions. Because of this, no key file or key store is ever written for a
            // foreign world.
            if (!Arrays.equals(importedWorldId, currentWorldId)) {
                //The id didn't match, so throw an exception.
                ZipEntry kmdataEntry = kmdataZip.getEntry(SecurityWorldManager.LOCAL_WORLD_PATH);
                if (kmdataEntry == null) {
                    throw new ManagerException(ResourceBundleWrapper.LOGGING
                            .getString("PKIM_NO_SWKEY_IN_IMPORT"));
                }

                final File target = new File(SecurityWorldManager.TMP_DIR);
                target.mkdirs();
                final File worldFile = new File(SecurityWorldManager.IMPORT_WORLD_DIR);
                if (worldFile.exists()) {
                    worldFile.delete();
                }
                FileUtils2.writeStream(worldFile, kmdataZip.getInputStream(kmdataEntry));

                throw new ManagerException(ResourceBundleWrapper.LOGGING
                        .getString("PKIM_SWKEY_NO_MATCH",
                                ResourceBundleWrapper.LOGGING.getString("PKIM_WORLD_INSTRUCTIONS")),
                        true);
            }


            // The nested key store ZIP has an entry that is also named keystore. Its bytes,
            // decoded as UTF-8, serve as the key store id that names the key files.
            ZipEntry keystoreEntry = keystoreZip.getEntry(KEYSTORE_ENTRY);
            byte[] keystoreIdBytes;
            try (InputStream keystoreIdStream = keystoreZip.getInputStream(keystoreEntry)) {
                try (ByteArrayOutputStream keystoreIdBuffer = new ByteArrayOutputStream()) {
                    StreamUtils.copy(keystoreIdStream, keystoreIdBuffer);
                    keystoreIdBytes = keystoreIdBuffer.toByteArray();
                }
            }
            // With an id such as "abc", files under LOCAL_DIR that match key_jcecsp_abc are
            // deleted before the new kmdata is extracted. An empty entry skips this cleanup.
            if (keystoreIdBytes.length > 0) {
                String keystoreId = StringUtils.newStringUtf8(keystoreIdBytes);
                if (LOG.isFinerEnabled()) {
                    LOG.finer("Deleting leftover files from previous instantiation of keystore in import (keystore: " + keystoreId + ")");
                }
                FileUtils2.deleteChildrenMatching(new File(SecurityWorldManager.LOCAL_DIR), "key_jcecsp_" + keystoreId, null, false);
            }

            if (LOG.isFinerEnabled()) {
                LOG.finer("Writing new kmdata...");
            }

            // Copies the kmdata archive into NFAST_HOME, passing the key_jcecsp_ prefix and the
            // boolean as given.
            FileUtils2.extractZip(new File(SecurityWorldManager.NFAST_HOME), "key_jcecsp_", null, kmdataZip, true);

            long keyStoreSize = keystoreEntry.getSize(); // -1 means that we're unable to get the size from the entry
            InputStream keystoreStream = keystoreZip.getInputStream(keystoreEntry);
            File keystoreFile = new File(PKIManager.KEYSTORE_PATH);
            // The key store is treated as absent only when both checks fail. For example, a size
            // of -1 with a null stream or zero available bytes deletes any existing key store file
            // rather than importing one.
            if ((keyStoreSize <= 0) && ((keystoreStream == null) || (keystoreStream.available() <= 0))) {
                if (LOG.isFinerEnabled()) {
                    LOG.finer("nCipher keystore entry size (" + keyStoreSize + "), skipping keystore file import");
                }
                if (keystoreFile.exists()) {
                    LOG.finer("Attempting to delete existing keystore file");
                    FileUtils2.deleteFile(keystoreFile);
                }
            } else {

                if (LOG.isFinerEnabled()) {
                    LOG.finer("Importing nCipher keystore");
                }
                importWorldKeystore(keystoreFile, keystoreStream);
                // Runs after importWorldKeystore, which may already have deleted the target file
                // if its key file was missing.
                PKIManager.removeEmptyKeyStore(keystoreFile);
            }
        } finally {
            // Runs on success and on every exception, so the caller's stream is always closed.
            input.close();
            ncipherTemp.delete();
            kmdataTemp.delete();
            keystoreTemp.delete();
            if (ncipherZip != null) {
                ncipherZip.close();
            }
            if (keystoreZip != null) {
                keystoreZip.close();
            }
            if (kmdataZip != null) {
                kmdataZip.close();
            }
        }
    }

    /**
     * Exports this key store to a nCipher ZIP file.
     *
     * @param output   used to write a zip file with data.
     * @param password not used
     * @throws IOException if an error occurs writing to the given output stream.
     */
    @Override
    public void exportKeyStore(final OutputStream output, final char[] password) throws IOException {
        // The entry order here (world id, then key store, then kmdata) produces the layout that
        // importKeyStore reads back by name. finish() completes the archive without closing the
        // caller's stream.
        ZipOutputStream zipOutput = new ZipOutputStream(output);
        zipOutput.putNextEntry(new ZipEntry(SECURITY_WORLD_ID_ENTRY));
        writeSecurityWorldId(zipOutput);
        zipOutput.closeEntry();
        zipOutput.putNextEntry(new ZipEntry(KEYSTORE_ENTRY));
        writeKeystoreEntry(zipOutput);
        zipOutput.closeEntry();
        zipOutput.putNextEntry(new ZipEntry(HSM_KEYFILES_ENTRY));
        SecurityWorldManager.exportKmData(zipOutput);
        zipOutput.closeEntry();
        zipOutput.finish();
    }

    /**
     * Smallest key length offered for keys kept by the HSM.
     *
     * @return 4096 bits
     */
    @Override
    public int getMinKeyLength() {
        // Both the minimum and the maximum are 4096, so only 4096-bit keys are offered.
        return 4096;
    }

    /**
     * Largest key length offered for keys kept by the HSM.
     *
     * @return 4096 bits
     */
    @Override
    public int getMaxKeyLength() {
        return 4096;
    }

    /**
     * Checks if the key store is protected by the HSM, resulting in a need for using the HSM to export certificates.
     *
     * @return {@code true} if the HSM use is forced or the default key store is protected by the HSM.
     */
    @Override
    public boolean isHsmAvailable() {
        // The forced flag is checked first, so SecurityWorldManager is not consulted when the flag
        // is set.
        return forceNfast || SecurityWorldManager.isDefaultKeyStoreProtected();
    }

    @Override
    public String getKeyStoreType() {
        return "nCipher.sworld";
    }

    @Override
    public KeyPairMaterial createKeyPairMaterial(final PrivateKey privateKey, final Certificate[] chain) throws GeneralSecurityException, IOException {
        return new NfastKeyPairMaterial(privateKey, chain);
    }

    @Override
    public CertificateMaterial createCertificateMaterial(final Certificate secCert) throws GeneralSecurityException, IOException {
        return new NfastCertificateMaterial(secCert);
    }

    private void writeSecurityWorldId(final ZipOutputStream output) throws IOException {
        try {
            // Writes the same world id that importKeyStore compares against. A failure to read it
            // is turned into an IOException so that exportKeyStore's signature holds.
            output.write(SecurityWorldManager.getHknso());
        } catch (Exception e) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString(
                    "PKIM_COULD_RETRIEVE_SECURITY_WORLD_ID"), e);
        }
    }

    private void writeKeystoreEntry(final OutputStream output) throws IOException {

        // Wraps the outer entry in a second ZipOutputStream, which produces the nested key store
        // ZIP. finish() writes its directory without closing the outer archive, which still needs
        // its kmdata entry.
        ZipOutputStream zipOutput = new ZipOutputStream(output);
        zipOutput.putNextEntry(new ZipEntry(KEYSTORE_ENTRY));
        File keystoreFile = new File(PKIManager.KEYSTORE_PATH);
        // When no key store file exists, the nested entry is left empty. On import that yields
        // zero id bytes, so the leftover cleanup is skipped.
        if (keystoreFile.exists()) {
            try (FileInputStream keystoreStream = new FileInputStream(keystoreFile)) {
                StreamUtils.copy(keystoreStream, zipOutput);
            }
        }
        zipOutput.closeEntry();
        zipOutput.finish();
    }
    private void importWorldKeystore(final File target, final InputStream source) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        LOG.finer("Importing nCipher's world keystore file");
        // The whole written file is then read back and decoded as the key store id, the same id
        // that importKeyStore used for its cleanup.
        FileUtils2.writeStream(target, source);
        final String keystoreId = StringUtils.newStringUtf8(FileUtils2.readBytes(target));
        if (LOG.isFinerEnabled()) {
            LOG.finer("Main keystore id: " + keystoreId);
        }

        final File keyFileDir = new File(SecurityWorldManager.LOCAL_DIR);
        final NfastAliasFilter filter = new NfastAliasFilter(keystoreId);
        // First delete all non-main keystore key files
        try {
            // The first pass lists every file the no-argument filter accepts and deletes those the
            // id-specific filter rejects, so only the imported key store's key files stay. Errors
            // in this pass are logged only at finer level and do not stop the import.
            File[] keyFiles = keyFileDir.listFiles(new NfastAliasFilter());
            if (LOG.isFinerEnabled()) {
                LOG.finer("Iterating through Nfast key files");
            }
            if (keyFiles != null) {
                for (File keyFile : keyFiles) {
                    if (filter.accept(keyFile)) {
                        if (LOG.isFinerEnabled()) {
                            LOG.finer("Keeping main keystore key file: " + keyFile.getName());
                        }
                    } else {
                        if (LOG.isFinerEnabled()) {
                            LOG.finer("Deleting non-main keystore key file: " + keyFile.getName());
                        }
                        FileUtils2.deleteFile(keyFile);
                    }
                }
            }
        } catch (Exception e) {
            if (LOG.isFinerEnabled()) {
                LOG.finer("HSM cleanup failed", e);
            }
        }

        // The second pass checks that the file named key_jcecsp_ plus the id is present. Without
        // it, the key store file is deleted and the method returns normally, so the caller gets no
        // exception.
        File[] keyFiles = keyFileDir.listFiles(filter);
        String expectedKeyFile = "key_jcecsp_" + keystoreId;
        boolean hasKeyFile = false;
        if (LOG.isFinerEnabled()) {
            LOG.finer("Iterating through main KeyStore's Nfast key files (searching for main keystore key file: "
                    + expectedKeyFile + ")");
        }
        if (keyFiles != null) {
            for (File keyFile : keyFiles) {
                if (LOG.isFinerEnabled()) {
                    LOG.finer("Analyzing file: " + keyFile.getName());
                }
                if (expectedKeyFile.equals(keyFile.getName())) {
                    if (LOG.isFinerEnabled()) {
                        LOG.finer("Found keystore key file: " + expectedKeyFile);
                    }
                    hasKeyFile = true;
                    break;
                }
            }
        }
        if (!hasKeyFile) {
            if (LOG.isFinerEnabled()) {
                LOG.finer("Could not find keystore key file: " + expectedKeyFile);
            }
            LOG.warning("PKIM_NO_KEYSTORE_KEY_FILE");
            FileUtils2.deleteFile(target);
            return;
        }
        try (final FileInputStream targetStream = new FileInputStream(target)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loads the file as the platform's default key store type with a null password. A load
            // failure or a failed key recovery surfaces as one of the declared exceptions.
            keyStore.load(targetStream, null);
            Enumeration<String> aliases = keyStore.aliases();

            int keyCount = 0;
            int certCount = 0;
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Key entries are recovered with PKIManager.KEYPASS and certificate entries are
                // read. The counts and objects serve only the finer-level log and are not
                // returned.
                if (keyStore.isKeyEntry(alias)) {
                    ++keyCount;

                    Key key = KeyStoreUtil.recoverKey(keyStore, alias, PKIManager.KEYPASS);
                    Certificate[] certs = keyStore.getCertificateChain(alias);

                    if (LOG.isFinerEnabled()) {
                        LOG.finer("key: " + key);
                        LOG.finer("certs: " + Arrays.asList(certs));
                    }

                } else {
                    ++certCount;

                    Certificate certificate = keyStore.getCertificate(alias);

                    if (LOG.isFinerEnabled()) {
                        LOG.finer("cert: " + certificate);
                    }
                }
            }
            if (LOG.isFinerEnabled()) {
                LOG.finer("Loaded keystore with " + keyCount + " keys and " + certCount + " certs");
            }
        }
    }
}

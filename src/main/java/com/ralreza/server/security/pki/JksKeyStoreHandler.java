/*
 * Handles key stores of the JKS type: it reports support for that type, imports a key store into
 * the platform key store file and exports the platform store to a stream. Import loads the source
 * store, copies it into a new store of the JVM default type and writes that to KEYSTORE_PATH;
 * export copies the loaded default store and writes it out. Both directions go through
 * PKIKeyStoreUtils.copyKeyStore with the platform passwords from PKIManager, and key material
 * wrappers come from the Jks material classes.
 */
package com.ralreza.server.security.pki;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Key store handler for the JKS type. Minimum and maximum key length are both KEY_SIZE (4096), so
 * callers are offered no other size.
 */
public class JksKeyStoreHandler implements KeyStoreHandler
{
    public static final int KEY_SIZE = 4096;
    private final static TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    @Override
    public void logStartup() {
        logger.fine("PR_PLATFORM_DOES_NOT_USE_HSM");
    }

    @Override
    public void logHsmNotReadyNoInit() {
        logger.info("PR_HSM_NOT_READY_NO_INIT");
    }

    @Override
    public boolean supportsType(String type)
    {
        // Matches "JKS" in any letter case.
        return "JKS".equalsIgnoreCase(type);
    }

    @Override
    public void importKeyStore(InputStream is, char[] password, String type) throws IOException, GeneralSecurityException
    {
        KeyStore srcKeyStore;
        srcKeyStore = KeyStore.getInstance(type);
        srcKeyStore.load(is, KeyStoreUtil.resolvePassword(srcKeyStore, password));

        String format = KeyStore.getDefaultType();
        KeyStore tempStore = KeyStore.getInstance(format);
        char[] destPassword = KeyStoreUtil.resolvePassword(tempStore, PKIManager.KEYSTORE_PASSWORD);
        char[] newPassword  = KeyStoreUtil.resolvePassword(tempStore, PKIManager.SECURITY_PASSWORD);
        // Source entries are read with KEYPASS and written under KEYSTORE_PASSWORD, while the file
        // itself is stored with SECURITY_PASSWORD below.
        tempStore           = PKIKeyStoreUtils.copyKeyStore(format, destPassword, srcKeyStore, KeyStoreUtil.resolvePassword(srcKeyStore, PKIManager.KEYPASS));

        File indexFile = new File(PKIManager.KEYSTORE_PATH);
        // The stream is closed by try-with-resources before removeEmptyKeyStore inspects the
        // written file.
        try(final FileOutputStream out = new FileOutputStream(indexFile)) {
            tempStore.store(out, newPassword);
        }

        PKIManager.removeEmptyKeyStore(indexFile);
    }

    @Override
    public void exportKeyStore(OutputStream out, char[] password) throws IOException, GeneralSecurityException
    {
        KeyStore srcKeyStore = KeyStoreUtil.loadDefaultKeyStore();
        // KEYPASS and KEYSTORE_PASSWORD are passed in the reverse roles of importKeyStore, while
        // the caller's password protects the written stream.
        KeyStore destKeyStore = PKIKeyStoreUtils.copyKeyStore(srcKeyStore.getType(), PKIManager.KEYPASS, srcKeyStore, PKIManager.KEYSTORE_PASSWORD);
        // The stream is not closed here; the caller owns it.
        destKeyStore.store(out, password);
    }

    @Override
    public int getMinKeyLength() {
        return KEY_SIZE;
    }

    @Override
    public int getMaxKeyLength() {
        return KEY_SIZE;
    }

    @Override
    public boolean isHsmAvailable() {
        // Unlike supportsType, this comparison is case-sensitive.
        return "JKS".equals(KeyStore.getDefaultType());
    }

    @Override
    public String getKeyStoreType() {
        return "JKS";
    }

    @Override
    public KeyPairMaterial createKeyPairMaterial(PrivateKey privateKey, Certificate[] certificateChain) throws GeneralSecurityException, IOException {
        // Returns a JksKeyPairMaterial built from the given key and chain.
        return new JksKeyPairMaterial(privateKey, certificateChain);
    }

    @Override
    public CertificateMaterial createCertificateMaterial(Certificate certificate) throws GeneralSecurityException, IOException {
        return new JksCertificateMaterial(certificate);
    }
}

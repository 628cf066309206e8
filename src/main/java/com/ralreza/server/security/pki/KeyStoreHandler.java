package com.ralreza.server.security.pki;

import com.ralreza.server.ManagerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Handles one kind of key store: imports and exports it, and turns keys and certificates into
 * the material that carries them between appliances.
 */
public interface KeyStoreHandler {

    /**
     * Logs the kind of key store the platform uses, at startup.
     */
    void logStartup();

    /**
     * Logs that the HSM is not ready and is therefore not initialized.
     */
    void logHsmNotReadyNoInit();

    /**
     * Tells whether key stores of the given type can be imported.
     */
    boolean supportsType(String type);

    /**
     * Imports a key store into the default key store.
     */
    void importKeyStore(InputStream in, char[] password, String type) throws IOException, GeneralSecurityException, ManagerException;

    /**
     * Writes the default key store to the stream.
     */
    void exportKeyStore(OutputStream out, char[] password) throws IOException, GeneralSecurityException;

    /**
     * Returns the smallest key length offered, in bits.
     */
    int getMinKeyLength();

    /**
     * Returns the largest key length offered, in bits.
     */
    int getMaxKeyLength();

    /**
     * Tells whether this handler can import into the default key store.
     */
    boolean isHsmAvailable();

    /**
     * Returns the key store type this handler stands for.
     */
    String getKeyStoreType();

    /**
     * Packs a private key and its chain into key pair material.
     */
    KeyPairMaterial createKeyPairMaterial(PrivateKey privateKey, Certificate[] certificateChain) throws GeneralSecurityException, IOException;

    /**
     * Packs a certificate into certificate material.
     */
    CertificateMaterial createCertificateMaterial(Certificate certificate) throws GeneralSecurityException, IOException;
}

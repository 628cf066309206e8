/*
 * Builds a new description of the local key store on every call, choosing the kind by whether
 * PKIManager reports the HSM as enabled. In the HSM case, the bytes at
 * SecurityWorldManager.WORLD_DIR are read into the description.
 */
package com.ralreza.server.security.pki;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.util.FileUtils2;

import java.io.File;
import java.io.IOException;

/**
 * Describes the key store of this system: the nCipher security world when the keys are kept in
 * an HSM, else the software key store.
 */
public final class KeyStoreInfoProvider {

    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    private KeyStoreInfoProvider() {
    }

    /**
     * @return the key store description of this system
     */
    public static KeyStoreInfo getKeyStoreInfo() {
        if (PKIManager.isHsmEnabled()) {
            final NfastKeyStoreInfo info = new NfastKeyStoreInfo();
            final File world = new File(SecurityWorldManager.WORLD_DIR);
            try {
                // A failed read is only logged. The description is still returned, without
                // security world bytes, so the caller gets no exception.
                info.setSecurityWorldBytes(FileUtils2.readBytes(world));
            } catch (IOException e) {
                LOG.warning("PKIM_COULD_NOT_LOAD_KEYS_AND_CERTS", e);
            }
            return info;
        }
        return new JksKeyStoreInfo();
    }
}

/*
 * Accepts only FSTrustedKeyPair entries, then applies the mode's usability test from
 * PKIKeyStoreUtils. Any other kind of entry is rejected in every mode.
 */
package com.ralreza.server.security.pki;

import com.ralreza.util.Filter;

/**
 * Picks key pairs: any key pair (mode 0), key pairs usable by an SSL client (mode 1) or key
 * pairs usable by an SSL server (mode 2).
 */
public class StatusFilter implements Filter<FSTrusted> {

    private final int mode;

    /**
     * @param mode 0 for any key pair, 1 for client usable, 2 for server usable key pairs
     */
    public StatusFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean accept(FSTrusted trusted) {
        if (!(trusted instanceof FSTrustedKeyPair)) {
            return false;
        }
        switch (mode) {
            case 1:
                return PKIKeyStoreUtils.isClientUsable((FSTrustedKeyPair) trusted);
            case 2:
                return PKIKeyStoreUtils.isServerUsable((FSTrustedKeyPair) trusted);
            // Mode 0 and any value other than 1 or 2 accept every key pair without testing it.
            default:
                return true;
        }
    }
}

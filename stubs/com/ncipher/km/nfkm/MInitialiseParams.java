// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.km.nfkm;

/**
 * Settings for initialising a module into a security world.
 */
public class MInitialiseParams {

    private boolean remoteShares;

    public MInitialiseParams() {
    }

    public void allowRemoteShares(final boolean allow) {
        remoteShares = allow;
    }

    boolean isRemoteSharesAllowed() {
        return remoteShares;
    }
}

// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.km.nfkm;

/**
 * Settings for creating a security world.
 */
public class SWInitialiseParams {

    private boolean keyRecovery;
    private boolean passphraseRecovery;
    private boolean seeDebugAlways;
    private boolean ftoKey;
    private boolean nvramKey;
    private boolean rtcKey;
    private boolean seeDebugKey;
    private boolean fips;
    private int kmThreshold;
    private int sharingThreshold;
    private int sharingTotal;
    private String protectionMode;

    public SWInitialiseParams() {
    }

    public void allowKeyRecovery(final boolean allow) {
        keyRecovery = allow;
    }

    public void allowPPRecovery(final boolean allow) {
        passphraseRecovery = allow;
    }

    public void allowSeeDebugAlways(final boolean allow) {
        seeDebugAlways = allow;
    }

    /**
     * The threshold is dropped in this and the next three methods; only the create flag is kept
     * for toString.
     */
    public void createFTOKey(final boolean create, final int threshold) {
        ftoKey = create;
    }

    public void createNVRamKey(final boolean create, final int threshold) {
        nvramKey = create;
    }

    public void createRTCKey(final boolean create, final int threshold) {
        rtcKey = create;
    }

    public void createSeeDebugKey(final boolean create, final int threshold) {
        seeDebugKey = create;
    }

    public void setFips(final boolean fips) {
        this.fips = fips;
    }

    public void setKMThreshold(final int threshold) {
        kmThreshold = threshold;
    }

    /**
     * @param threshold cards needed out of the total
     * @param total cards in the administrator card set
     */
    public void setSharingParameters(final int threshold, final int total) {
        if (threshold < 1 || threshold > total) {
            throw new IllegalArgumentException("Card quorum " + threshold + " of " + total + " is not possible");
        }
        sharingThreshold = threshold;
        sharingTotal = total;
    }

    public void setProtectionMode(final String mode) {
        protectionMode = mode;
    }

    @Override
    public String toString() {
        return "keyRecovery=" + keyRecovery + ", ppRecovery=" + passphraseRecovery + ", seeDebugAlways=" + seeDebugAlways
                + ", ftoKey=" + ftoKey + ", nvramKey=" + nvramKey + ", rtcKey=" + rtcKey + ", seeDebugKey=" + seeDebugKey
                + ", fips=" + fips + ", kmThreshold=" + kmThreshold + ", quorum=" + sharingThreshold + "/" + sharingTotal
                + ", protection=" + protectionMode;
    }
}

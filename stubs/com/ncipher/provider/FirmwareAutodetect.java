// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.provider;

/**
 * Tells which algorithms the firmware of the module runs in hardware.
 */
public final class FirmwareAutodetect {

    private FirmwareAutodetect() {
    }

    /**
     * @param engine a provider entry such as "Signature.SHA256withRSA"
     * @return false: with no module present, no firmware supports any engine
     */
    public static boolean isFullySupported(final String engine) {
        return false;
    }
}

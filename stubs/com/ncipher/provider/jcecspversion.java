// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.provider;

/**
 * Version of the JCE provider library.
 */
public final class jcecspversion {

    private jcecspversion() {
    }

    public static String versionString() {
        // Fixed text, not a library version.
        return "stand-in (no HSM)";
    }
}

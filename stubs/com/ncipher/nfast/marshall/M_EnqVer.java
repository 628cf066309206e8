// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * Levels of the enquiry data.
 */
public class M_EnqVer {
    public static final long One = 1L;
    public static final long Two = 2L;
    public static final long Three = 3L;
    public static final long Four = 4L;
    public static final long Five = 5L;
    public static final long Six = 6L;
}

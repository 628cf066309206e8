// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

import com.ncipher.nfast.NFUtils;

/**
 * Key exchange groups of module paths.
 */
public class M_ImpathKXGroup {

    /**
     * @return the name of the value, or "#" and the number when it has none
     */
    public static String toString(final long value) {
        return NFUtils.convertEnumValue(value, M_ImpathKXGroup.class);
    }
}

// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

import com.ncipher.nfast.NFUtils;

/**
 * Identifiers of statistics.
 */
public class M_StatID {

    /**
     * @return the name of the value, or "#" and the number when it has none
     */
    public static String toString(final long value) {
        return NFUtils.convertEnumValue(value, M_StatID.class);
    }
}

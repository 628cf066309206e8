// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

import com.ncipher.nfast.NFUtils;

/**
 * Tags of the nodes of the statistics tree.
 */
public class M_StatNodeTag {

    /**
     * @return the name of the value, or "#" and the number when it has none
     */
    public static String toString(final long value) {
        return NFUtils.convertEnumValue(value, M_StatNodeTag.class);
    }
}

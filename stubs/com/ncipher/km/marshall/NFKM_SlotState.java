// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.km.marshall;

import com.ncipher.nfast.NFUtils;

/**
 * States of a card reader slot.
 */
public final class NFKM_SlotState {
    public static final long Unspecified = 1L;
    public static final long Empty = 2L;
    public static final long Blank = 3L;
    public static final long Admin = 4L;
    public static final long Operator = 5L;
    public static final long Unidentified = 6L;
    public static final long Error = 7L;
    public static final long Duplicate = 8L;
    public static final long Unformatted = 9L;

    private NFKM_SlotState() {
    }

    /**
     * @return the name of the state, or "#" and the number when it has none
     */
    public static String toString(final long state) {
        return NFUtils.convertEnumValue(state, NFKM_SlotState.class);
    }
}

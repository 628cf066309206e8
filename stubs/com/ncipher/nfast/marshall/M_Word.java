// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * An unsigned 32-bit word of the module protocol.
 */
public class M_Word {
    public long value;

    public M_Word(final long value) {
        this.value = value;
    }
}

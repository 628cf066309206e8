// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * The number of a module.
 */
public class M_ModuleID {
    public long value;

    public M_ModuleID(final long value) {
        this.value = value;
    }
}

// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * A table of text fields.
 */
public class M_wrap_vec_ASCIIString {
    public M_ASCIIString[] v;
}

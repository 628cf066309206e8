// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * A text field of a reply.
 */
public class M_ASCIIString {
    public String s;
}

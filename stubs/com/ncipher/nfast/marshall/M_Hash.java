// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * A hash value of a reply.
 */
public class M_Hash {
    public byte[] value;
}

// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * The reply of the module to a command.
 */
public class M_Reply {
    public long status;
    public Object errorinfo;
    public Object reply;
}

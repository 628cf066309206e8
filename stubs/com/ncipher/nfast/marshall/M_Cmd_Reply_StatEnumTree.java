// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * Reply of the StatEnumTree command.
 */
public class M_Cmd_Reply_StatEnumTree {
    public long flags;
    public M_Word[] subnodetags;
}

// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * Reply of the StatGetValues command.
 */
public class M_Cmd_Reply_StatGetValues {
    public long flags;
    public M_StatInfo[] statinfos;
    public M_Word[] values;
    public M_wrap_vec_ASCIIString strings;
}

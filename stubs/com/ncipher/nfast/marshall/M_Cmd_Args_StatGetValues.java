// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * Arguments of the StatGetValues command.
 */
public class M_Cmd_Args_StatGetValues {
    public long flags;
    public M_Word[] path_tags;
}

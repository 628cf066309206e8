// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * Arguments of the ClearUnit command.
 */
public class M_Cmd_Args_ClearUnit {
    public M_ModuleID module;
}

// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * Arguments of the NewEnquiry command.
 */
public class M_Cmd_Args_NewEnquiry {
    public long flags;
    public M_Word version;
    public M_ModuleID module;

    public M_Cmd_Args_NewEnquiry() {
    }

    public M_Cmd_Args_NewEnquiry(final long flags, final long version, final M_ModuleID module) {
        this.flags = flags;
        this.version = new M_Word(version);
        this.module = module;
    }
}

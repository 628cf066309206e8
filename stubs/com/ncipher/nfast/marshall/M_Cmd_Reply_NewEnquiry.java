// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * Reply of the NewEnquiry command; data is the M_EnqVer_Data_* of the version.
 */
public class M_Cmd_Reply_NewEnquiry {
    public long flags;
    public long version;
    public Object data;
}

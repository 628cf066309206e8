// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * Level two of the enquiry data.
 */
public class M_EnquiryDataTwo {
    public long flags;
    public M_Word maxwrite;
}

// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * Level three of the enquiry data.
 */
public class M_EnquiryDataThree {
    public long flags;
}

// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * Level four of the enquiry data.
 */
public class M_EnquiryDataFour {
    public long flags;
}

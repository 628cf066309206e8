// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * Enquiry data up to level one.
 */
public class M_EnqVer_Data_One {
    public M_EnquiryDataOne one;
}

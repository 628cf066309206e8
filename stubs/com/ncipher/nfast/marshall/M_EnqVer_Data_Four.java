// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * Enquiry data up to level four.
 */
public class M_EnqVer_Data_Four {
    public M_EnquiryDataOne one;
    public M_EnquiryDataTwo two;
    public M_EnquiryDataThree three;
    public M_EnquiryDataFour four;
}

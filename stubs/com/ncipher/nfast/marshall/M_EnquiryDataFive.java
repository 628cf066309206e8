// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * Level five of the enquiry data.
 */
public class M_EnquiryDataFive {
    public long moduletype;
    public M_ASCIIString productname;
    public M_ASCIIString devicename;
}

// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * Level one of the enquiry data.
 */
public class M_EnquiryDataOne {
    public long flags;
    public M_ASCIIString hardwareserial;
    public M_Word releasemajor;
    public M_Word releaseminor;
    public M_Word releasepatch;
    public M_Word speedindex;
    public M_Word recommendedminq;
    public M_Word recommendedmaxq;
    public M_Word checkintimehigh;
    public M_Word checkintimelow;
    public M_ASCIIString softwaredetails;
}

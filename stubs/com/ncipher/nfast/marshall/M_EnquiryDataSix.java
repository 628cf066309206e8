// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * Level six of the enquiry data.
 */
public class M_EnquiryDataSix {
    public long v;
    public long flags;
    public WordVector supportedgroups;
    public M_FeatureInfo features;
    public M_Word vsn;
    public RemoteModuleData rmdata;
    public M_Word impathport;
    public M_Word maxnumclients;
    public M_Hash kneti;
    public M_Word reclongqueue;
    public long seemachtype;
    public WordVector kmltypes;
    public M_Word usedkxgroup;

    /** A list of words. */
    public static class WordVector {
        public M_Word[] v;
    }

    /** Status of a connection to a remote module. */
    public static class StatusInfo {
        public long st;
        public Object einfo;
    }

    /** Connection data of a remote module. */
    public static class RemoteModuleData {
        public StatusInfo stinfo;
        public Object rm;
    }
}

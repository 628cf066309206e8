// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * Description of one statistic.
 */
public class M_StatInfo {
    public long id;
    public long flags;
}

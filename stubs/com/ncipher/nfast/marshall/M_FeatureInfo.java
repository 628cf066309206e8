// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * Feature control and enabled feature flags.
 */
public class M_FeatureInfo {
    public long ctrl;
    public long features;
}

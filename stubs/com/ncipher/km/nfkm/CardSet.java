// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.km.nfkm;

/**
 * A set of smart cards protecting keys.
 */
public class CardSet {
}

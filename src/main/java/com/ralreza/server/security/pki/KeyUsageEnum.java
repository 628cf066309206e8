/*
 * Maps each key usage to its position in the boolean array that X509Certificate.getKeyUsage
 * returns, and to its Bouncy Castle KeyUsage bit, so usages can be checked and listed from either
 * form. The name lists follow the declaration order of the constants.
 */
package com.ralreza.server.security.pki;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyUsage;

/**
 * The key usages of an X.509 certificate (RFC 5280, 4.2.1.3), with their bit in the key usage
 * extension.
 */
public enum KeyUsageEnum {
    /**
     * The first argument must equal the constant's position in the getKeyUsage array, because
     * checkKeyUsage and getKeyUsageStrings(X509Certificate) index that array with it.
     */
    DIGITAL_SIGNATURE(0, KeyUsage.digitalSignature, "digitalSignature"),
    NONREPUDIATION(1, KeyUsage.nonRepudiation, "nonRepudiation"),
    KEY_ENCIPHERMENT(2, KeyUsage.keyEncipherment, "keyEncipherment"),
    DATA_ENCIPHERMENT(3, KeyUsage.dataEncipherment, "dataEncipherment"),
    KEY_AGREEMENT(4, KeyUsage.keyAgreement, "keyAgreement"),
    KEY_CERT_SIGN(5, KeyUsage.keyCertSign, "keyCertSign"),
    CRL_SIGN(6, KeyUsage.cRLSign, "cRLSign"),
    ENCIPHER_ONLY(7, KeyUsage.encipherOnly, "encipherOnly"),
    DECIPHER_ONLY(8, KeyUsage.decipherOnly, "decipherOnly");

    private final int index;
    private final int bitMask;
    private final String label;

    KeyUsageEnum(int index, int bitMask, String label) {
        this.index = index;
        this.bitMask = bitMask;
        this.label = label;
    }

    /**
     * Returns the bit of this usage in the key usage extension.
     */
    public int getBitMask() {
        return bitMask;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Tells whether the certificate may be used for the given purpose. A certificate without a
     * key usage extension is not restricted.
     */
    public static boolean checkKeyUsage(X509Certificate certificate, KeyUsageEnum usage) {
        final boolean[] usages = certificate.getKeyUsage();
        if (usages == null) {
            return true;
        }
        // The index is checked against the array length, so entries past its end count as unset.
        // For {true, false, true}, KEY_ENCIPHERMENT (2) is allowed and KEY_AGREEMENT (4) is not.
        return usage.index < usages.length && usages[usage.index];
    }

    /**
     * Returns the names of the usages the certificate allows; empty without a key usage extension.
     */
    public static String[] getKeyUsageStrings(X509Certificate certificate) {
        final boolean[] usages = certificate.getKeyUsage();
        final List<String> names = new ArrayList<String>();
        // Without the extension the result here is empty, whereas checkKeyUsage treats the same
        // certificate as allowing every usage.
        if (usages != null) {
            for (KeyUsageEnum usage : values()) {
                // For {true, false, true} the result is {digitalSignature, keyEncipherment}.
                if (usage.index < usages.length && usages[usage.index]) {
                    names.add(usage.label);
                }
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Returns the names of the usages set in the key usage extension.
     */
    public static String[] getKeyUsageStrings(KeyUsage keyUsage) {
        final List<String> names = new ArrayList<String>();
        for (KeyUsageEnum usage : values()) {
            // Unlike the certificate form, this tests the Bouncy Castle bit mask, so a value with
            // digitalSignature and cRLSign set yields {digitalSignature, cRLSign}.
            if (keyUsage.hasUsages(usage.bitMask)) {
                names.add(usage.label);
            }
        }
        return names.toArray(new String[names.size()]);
    }
}

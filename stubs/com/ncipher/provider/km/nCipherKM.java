// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.provider.km;

import java.security.Provider;

/**
 * The JCE provider of the module. With no module present it offers no algorithms, key stores or
 * random generators.
 */
public class nCipherKM extends Provider {

    private static final long serialVersionUID = 1L;

    public nCipherKM() {
        // Registers no services, unlike the real nCipherKM provider.
        super("nCipherKM", "0", "nCipher HSM stand-in: no module present, no services");
    }
}

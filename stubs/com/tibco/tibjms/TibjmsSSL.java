// Stand-in for the TIBCO EMS client (not served): process-wide TLS settings of the EMS connection factories.
package com.tibco.tibjms;

/**
 * TLS settings shared by the connection factories of the process.
 */
public final class TibjmsSSL {

    private static volatile char[] password;

    private TibjmsSSL() {
    }

    /**
     * Sets the password of the identity key store ("com.tibco.tibjms.ssl.identity").
     */
    public static void setPassword(final char[] pwd) {
        password = pwd == null ? null : pwd.clone();
    }

    static char[] getPassword() {
        return password == null ? null : password.clone();
    }
}

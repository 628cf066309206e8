// Stand-in for the Apache Kerberos classes (not served): a Kerberos key or ticket operation failed.
package org.apache.kerberos.exceptions;

/**
 * A Kerberos operation failed (e.g. a keytab that cannot be read).
 */
public class KerberosException extends Exception {

    private static final long serialVersionUID = 1L;

    public KerberosException(final String message) {
        super(message);
    }

    public KerberosException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the SSHTools key file classes (not served): the passphrase does not open a private key file.
package com.sshtools.publickey;

/**
 * The passphrase given for an encrypted private key file is wrong (or missing).
 */
public class InvalidPassphraseException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidPassphraseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

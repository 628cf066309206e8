// Stand-in for the Maverick SSH library (not served): failure of an SSH operation (carried out by Apache MINA SSHD).
package com.maverick.ssh;

/**
 * An SSH connection, authentication or key operation failed.
 */
public class SshException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message and a cause are kept here. Maverick's own SshException also takes and reports
     * an int reason code, which this stub cannot hold.
     */
    public SshException(final String message) {
        super(message);
    }

    public SshException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public SshException(final Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}

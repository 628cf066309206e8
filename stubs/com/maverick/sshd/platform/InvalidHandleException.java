// Stand-in for the Maverick SSH server (not served): an SFTP request names a handle that is not open.
package com.maverick.sshd.platform;

/**
 * The handle of an SFTP request is not open.
 */
public class InvalidHandleException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidHandleException(final String message) {
        super(message);
    }
}

// Stand-in for the Maverick SSH server (not served): an SFTP request the user may not make.
package com.maverick.sshd.platform;

/**
 * The user may not do what an SFTP request asks.
 */
public class PermissionDeniedException extends Exception {

    private static final long serialVersionUID = 1L;

    public PermissionDeniedException(final String message) {
        super(message);
    }
}

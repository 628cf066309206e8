// Stand-in for the Maverick SSH server (not served): the SFTP operations reported to an SftpOperationWrapper.
package com.maverick.sshd;

/**
 * SFTP operations whose beginning and end a file system is told of.
 */
public enum SftpSubsystemOperation {
    /** The SSH_FXP_INIT exchange that opens the SFTP session. */
    INIT
}

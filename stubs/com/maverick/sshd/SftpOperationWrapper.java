// Stand-in for the Maverick SSH server (not served): told when the SFTP subsystem begins and ends an operation.
package com.maverick.sshd;

/**
 * Implemented by a file system that wants to know when the SFTP subsystem begins and ends an
 * operation.
 */
public interface SftpOperationWrapper {

    void onBeginOperation(SessionChannel channel, SftpSubsystemOperation operation);

    void onEndOperation(SessionChannel channel, SftpSubsystemOperation operation);
}

/*
 * Read-only connection settings for one remote SFTP server. getRemoteAuth decides which of the
 * credential getters are used, and SftpClientFactory resolves variables in the host, the user
 * names and the password before using them.
 */
package com.ralreza.server.listener.sftp;

/**
 * The settings the gateway connects to a remote SFTP server with.
 */
public interface RemotePolicy
{
    String getRemoteServerIp();

    int getRemoteServerPort();

    /**
     * @return how the gateway logs in to the remote
     */
    RemoteAuth getRemoteAuth();

    String getUsername();

    String getPassword();

    /**
     * @return the name of the SSH key a key login uses
     */
    String getRemoteSshKey();

    /**
     * @return the user of a key login
     */
    String getSshKeyUsername();

    /**
     * @return whether the host key of the remote is checked against the known hosts
     */
    boolean isVerifyServerKey();

    /**
     * @return the name of the known hosts list the host key is checked against
     */
    String getKnownHosts();
}

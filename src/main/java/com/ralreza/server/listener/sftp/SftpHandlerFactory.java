/*
 * Lists what an SFTP session takes from its listener policy: the client login checks, whether
 * files are processed, and the remote SFTP server whose file system a session may work on.
 */
package com.ralreza.server.listener.sftp;

/**
 * What the sessions of an SFTP listener need of its policy: the login of the clients and the
 * remote the file system is taken from.
 */
public interface SftpHandlerFactory
{
    String getDisplayName();

    /**
     * @return the ACL policy a client's login is checked against
     */
    String getAcl();

    /**
     * @return whether the gateway leaves the login to the remote instead of checking it itself
     */
    boolean isSkipLocalAuth();

    /**
     * @return whether the files are run through the task lists
     */
    boolean isProcess();

    /**
     * @return whether the sessions work on the file system of a remote SFTP server
     */
    boolean isEnableProxySftp();

    /**
     * @return the remote the sessions connect to, or null when there is none
     */
    RemotePolicy getClientConfig();
}

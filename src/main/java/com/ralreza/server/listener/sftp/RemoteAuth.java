/*
 * The credentials the gateway uses to log in to a remote SFTP server. SftpClientFactory handles
 * SYSTEM_USER and NON_SYSTEM_USER alike, with the policy's user name and password.
 */
package com.ralreza.server.listener.sftp;

/**
 * How the gateway logs in to the remote SFTP server: with the client's own user name and password
 * (PROPAGATE), with a system user, with a user and password of its own (NON_SYSTEM_USER), or with
 * an SSH key.
 */
public enum RemoteAuth
{
    PROPAGATE,
    SYSTEM_USER,
    NON_SYSTEM_USER,
    SSH_KEY
}

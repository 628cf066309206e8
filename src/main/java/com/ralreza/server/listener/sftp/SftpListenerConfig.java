/*
 * Adds to the session settings what the SSH server itself needs: the address and port it binds,
 * its host key and banner, which client login methods are allowed, the IP ACL, where received
 * files are forwarded, and the ciphers, MACs and key exchanges it offers.
 */
package com.ralreza.server.listener.sftp;

import com.ralreza.server.listener.AbstractTcpListenerPolicy;

import java.util.Set;

/**
 * What an SFTP listener needs of its policy: the SSH server settings, the client logins and where
 * the received files go.
 */
public interface SftpListenerConfig extends SftpHandlerFactory
{
    /**
     * The address and port the SSH server listens on.
     */
    String getListenerIp();

    int getListenerPort();

    /**
     * @return the text shown to clients before login
     */
    String getBanner();

    /**
     * @return the name of the SSH key the server identifies itself with
     */
    String getSshKey();

    /**
     * @return whether the server uses the system's own host key
     */
    boolean isUseSystemKey();

    /**
     * Whether clients may log in with a password, and whether they may log in with a public key
     * listed in getAuthorizedSshKeys.
     */
    boolean isAllowClientPasswordAuth();

    boolean isAllowClientPublicKey();

    /**
     * @return the authorized keys clients may log in with
     */
    String getAuthorizedSshKeys();

    /**
     * The name of the IP ACL policy; SftpListenerPolicy defaults it to
     * AclManager.UNRESTRICTED_POLICY_NAME.
     */
    String getIpAclPolicy();

    /**
     * @return the SFTP remote policy the received files are sent to; empty when none
     */
    String getSftpRemotePolicy();

    /**
     * @return whether the response of the remote is written back to the client
     */
    boolean isSendResponseToClient();

    /**
     * @return the policy of the listening socket
     */
    AbstractTcpListenerPolicy getListenerPolicy();

    /**
     * The algorithm sets offered to clients; SftpListenerPolicy reads all three from the system
     * policy rather than storing them.
     */
    Set<SshCipher> getEnabledCiphers();

    Set<SshHmac> getEnabledMacs();

    Set<SshKeyExchanges> getEnabledKeyExchanges();
}

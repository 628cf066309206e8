/*
 * Answers the SSH server's public key checks in four steps, and the first to fail ends the check.
 * A missing policy, key or connection fails at once. The key's fingerprint must match a key of the
 * authorized key set named in the system policy. AccessManager.validateLogin must accept the user
 * for the SSH CLI, which opens the admin session. Last, the client address must pass the SSH IP
 * ACL, or the session just opened is logged out. Listing, adding and removing keys through this
 * provider throw UnsupportedOperationException.
 */
package com.ralreza.server.ssh;

import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.listener.AclManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.server.security.ssh.AuthorizedSshKeys;
import com.ralreza.server.security.ssh.SshKey;
import com.ralreza.server.security.ssh.SshKeyManager;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.sshd.Connection;
import com.maverick.sshd.PublicKeyAuthenticationProvider;
import com.sshtools.publickey.InvalidPassphraseException;
import com.sshtools.publickey.SshPublicKeyFile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Iterator;

/**
 * Public key login of the SSH admin server. A key is accepted when it is one of the system
 * policy's authorized SSH keys and the user it logs in as is a local admin user allowed to use
 * the SSH CLI from the client's address; the admin session is then opened under the SSH session
 * id, as the password login does.
 */
public class SshConnectionHandler implements PublicKeyAuthenticationProvider
{
    private static final TypedLogger auditLog = LoggingManager.getInstance().getAuditLogger();

    @Override
    public boolean isAuthorizedKey(SshPublicKey key, Connection con)
    {
        SystemPolicy policy = SystemManager.getInstance().getSystemPolicy();
        if (policy == null || key == null || con == null)
        {
            return false;
        }
        String username = con.getUsername();
        SocketAddress addr = con.getRemoteSocketAddress();
        String host = String.valueOf(addr);
        int port = 22;
        if (addr instanceof InetSocketAddress)
        {
            InetSocketAddress inetAddr = (InetSocketAddress) addr;
            host = inetAddr.getAddress().getHostAddress();
            port = inetAddr.getPort();
        }

        // The key check comes first, so a key not on the list is rejected before any login is
        // audited or any session opened.
        if (!isListedKey(key, policy.getSshAuthorizedKeys()))
        {
            if (auditLog.isFineEnabled())
            {
                auditLog.fine("SSH_AUTH_PUBLIC_KEY_NOT_FOUND", new Object[]{username, fingerprintOf(key), host});
            }
            return false;
        }

        AccessManager accessManager = AccessManager.getInstance();
        UserPolicy user = username == null ? null : accessManager.getUserPolicy(username);
        try
        {
            // Audits and rejects an unknown user or one not allowed on the SSH CLI; opens the
            // admin session otherwise.
            accessManager.validateLogin(user, username, ConnectionInterface.CLI_SSH, con.getSessionId(), host, port, true);
        }
        catch (LoginException e)
        {
            return false;
        }

        // The ACL is checked after validateLogin, which has already opened the session, so a
        // denied address logs that session out before false is returned.
        if (!AclManager.isIpAllowed(host, policy.getSshIpAclPolicy(), null))
        {
            accessManager.logout(con.getSessionId());
            auditLog.warning("SSH_ADMIN_UNAUTHORIZED", new Object[]{host});
            return false;
        }
        return true;
    }

    /** Whether the key's fingerprint is one of the named authorized key set's keys. */
    private static boolean isListedKey(SshPublicKey key, String authorizedKeysRef)
    {
        // With no authorized key set named in the policy, no key can pass.
        if (authorizedKeysRef == null || authorizedKeysRef.isEmpty())
        {
            return false;
        }
        SshKeyManager keyManager = SshKeyManager.getInstance();
        AuthorizedSshKeys authorized = keyManager.getAuthorizedSshKeys(authorizedKeysRef);
        String fingerprint = fingerprintOf(key);
        // A set name that does not resolve, or a key whose fingerprint cannot be computed, matches
        // nothing.
        if (authorized == null || fingerprint == null)
        {
            return false;
        }
        // Keys are compared by fingerprint string only. A listed name with no stored key is
        // skipped, and a stored key that cannot be read is logged and skipped, so one bad entry
        // does not block the rest.
        for (String name : authorized.getAuthorizedKeys())
        {
            SshKey sshKey = keyManager.getSshKey(name);
            if (sshKey == null)
            {
                continue;
            }
            try
            {
                if (fingerprint.equals(sshKey.getPublicKey().getFingerprint()))
                {
                    return true;
                }
            }
            catch (InvalidPassphraseException | IOException | SshException e)
            {
                auditLog.warning("SSH_AUTH_FAILED_TO_OBTAIN_PUBLIC_KEY", name);
            }
        }
        return false;
    }

    private static String fingerprintOf(SshPublicKey key)
    {
        try
        {
            return key.getFingerprint();
        }
        catch (SshException e)
        {
            // Null stands for a fingerprint that could not be computed, and isListedKey treats it
            // as no match.
            return null;
        }
    }

    @Override
    public Iterator<SshPublicKeyFile> getKeys(Connection con)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(SshPublicKey key, Connection con)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(SshPublicKey key, String comment, Connection con)
    {
        throw new UnsupportedOperationException();
    }
}

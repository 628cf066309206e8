/*
 * Checks admin SSH passwords by building LoginCredentials from the username, password and client
 * address, attaching the domain policy named by the system policy's SSH admin domain, and
 * delegating to SshAuthenticator. A successful login is then rejected if the client address fails
 * the SSH IP ACL policy.
 */
package com.ralreza.server.ssh;

import com.ralreza.auth.Credential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.listener.AclManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.logging.LoggingManager;
import com.maverick.sshd.Connection;
import com.maverick.sshd.PasswordAuthenticationProvider;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Password authentication provider for the SSH admin server.
 */
public class SshAdminPasswordAuthenticator extends PasswordAuthenticationProvider
{
    @Override
    public boolean changePassword(Connection con, String username, String oldpassword, String newpassword)
    {
        // Not supported
        return false;
    }

    @Override
    public boolean verifyPassword(Connection connection, String username, String password)
    {
        SocketAddress addr = connection.getRemoteSocketAddress();
        // Defaults used when the remote address is not an InetSocketAddress: port 22 and the
        // address's toString form.
        int port = 22;
        String host = addr.toString();
        if (addr instanceof InetSocketAddress)
        {
            InetSocketAddress inetAddr = (InetSocketAddress)addr;
            host = inetAddr.getAddress().getHostAddress();
            port = inetAddr.getPort();
        }
        Credential c = new LoginCredentials("forum", username, password, host);
        SystemPolicy policy = SystemManager.getInstance().getSystemPolicy();
        c.setDomainPolicy(policy != null ? AccessManager.getInstance().getDomainPolicy(policy.getSshAdminDomain()) : null);
        boolean result = SshAuthenticator.authenticate(connection.getSessionId(), host, port, c);
        // The ACL check runs only after authentication succeeds and only when a system policy
        // exists; a failed match is logged with the client host.
        if (result && policy != null)
        {
            String policyId = policy.getSshIpAclPolicy();
            if (!AclManager.getInstance().matchesIpAcl(policyId, host))
            {
                result = false;
                LoggingManager.getInstance().getSystemLogger().warning("SSH_ADMIN_UNAUTHORIZED", new Object[]{host});
            }
        }
        return result;
    }
}

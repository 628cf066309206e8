// Stand-in for the Maverick SSH server (not served): password login of the SSH server, plugged into Apache MINA SSHD as its PasswordAuthenticator.
package com.maverick.sshd;

import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.session.ServerSession;

/**
 * Checks the passwords of clients.
 */
public abstract class PasswordAuthenticationProvider implements PasswordAuthenticator {

    /**
     * @return whether the password is the user's
     */
    public abstract boolean verifyPassword(Connection connection, String username, String password);

    /**
     * @return whether the password was changed
     */
    public abstract boolean changePassword(Connection connection, String username, String oldpassword,
            String newpassword);

    @Override
    public boolean authenticate(final String username, final String password, final ServerSession session) {
        return verifyPassword(Connection.of(session), username, password);
    }

    @Override
    public boolean handleClientPasswordChangeRequest(final ServerSession session, final String username,
            final String oldPassword, final String newPassword) {
        return changePassword(Connection.of(session), username, oldPassword, newPassword);
    }
}

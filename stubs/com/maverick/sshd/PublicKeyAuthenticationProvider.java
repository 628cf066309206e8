// Stand-in for the Maverick SSH server (not served): public key login of the SSH server, plugged into Apache MINA SSHD as its PublickeyAuthenticator.
package com.maverick.sshd;

import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.publickey.SshPublicKeyFile;

import java.security.PublicKey;
import java.util.Iterator;

import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator;
import org.apache.sshd.server.session.ServerSession;

/**
 * Decides which public keys may log in, and keeps the keys of a user.
 */
public interface PublicKeyAuthenticationProvider extends PublickeyAuthenticator {

    /**
     * @return whether the key may log in on the connection (whose user name is set)
     */
    boolean isAuthorizedKey(SshPublicKey key, Connection con);

    /**
     * @return the keys of the connection's user
     */
    Iterator<SshPublicKeyFile> getKeys(Connection con);

    /**
     * Removes a key of the connection's user.
     */
    void remove(SshPublicKey key, Connection con);

    /**
     * Adds a key for the connection's user.
     */
    void add(SshPublicKey key, String comment, Connection con);

    @Override
    default boolean authenticate(final String username, final PublicKey key, final ServerSession session) {
        final Connection connection = Connection.of(session);
        connection.setAuthenticatingUser(username);
        return isAuthorizedKey(new SshPublicKey(key), connection);
    }
}

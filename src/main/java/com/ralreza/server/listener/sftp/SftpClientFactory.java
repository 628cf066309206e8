/*
 * Opens a logged-in SSH session to a remote SFTP server through one shared SSH engine and wraps it
 * in the SshClient type the rest of the code uses. connect chooses the user name and credentials
 * by the policy's RemoteAuth and connects with a key verifier stored as a connection attribute. It
 * then adds the identities and attempts the login. A refused login is not thrown; the caller reads
 * it from the returned client. The engine's single verifier looks up that attribute, so each
 * remote is checked against its own known hosts.
 */
package com.ralreza.server.listener.sftp;

import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.ssh.KnownHost;
import com.ralreza.server.security.ssh.KnownHosts;
import com.ralreza.server.security.ssh.SshKey;
import com.ralreza.server.security.ssh.SshKeyManager;
import com.sshtools.publickey.InvalidPassphraseException;
import com.sshtools.publickey.SshPrivateKeyFileFactory;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.keyverifier.ServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.AttributeRepository;

/**
 * Opens the SSH connection of the gateway to a remote SFTP server and logs in as the remote
 * policy says: with the client's own credentials (PROPAGATE), with the user and password of the
 * policy, or with an SSH key. The host key of the server is checked against the known hosts of
 * the policy when it asks for it.
 */
final class SftpClientFactory
{
    /**
     * Used both for the wait on the connection and for the wait on the login, so connect can block
     * for about a minute in all.
     */
    private static final long CONNECT_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);

    /**
     * The server key verifier of a connection, given to the engine with the connection.
     */
    private static final AttributeRepository.AttributeKey<ServerKeyVerifier> VERIFIER =
        new AttributeRepository.AttributeKey<>();

    /**
     * One SSH client engine for every connection of the gateway.
     */
    private static final org.apache.sshd.client.SshClient ENGINE = startEngine();

    private SftpClientFactory()
    {
    }

    /**
     * @param policy the remote
     * @param state the state of the request, whose user's credentials are used for PROPAGATE
     * @return the connection; {@link SshClient#isAuthenticated()} tells whether the login succeeded
     * @throws SshException if the server cannot be reached
     * @throws IOException if the key of the policy cannot be read
     * @throws InvalidPassphraseException if the passphrase of the key is wrong
     */
    static SshClient connect(RemotePolicy policy, ProcessState state)
        throws SshException, IOException, InvalidPassphraseException
    {
        // Only the host goes through variable resolution; the port is used as given.
        String host = GlobalVariables.resolveVariables(policy.getRemoteServerIp());
        String username;
        String password = null;
        SshKey key = null;
        switch (policy.getRemoteAuth())
        {
            case PROPAGATE:
                // With no user on the state, the login is attempted with an empty user name and an
                // empty password.
                AccessUser user = state.getAccessUser();
                username = (user == null) ? "" : user.getUsername();
                password = (user == null) ? "" : user.getPassword();
                break;
            case SSH_KEY:
                username = GlobalVariables.resolveVariables(policy.getSshKeyUsername());
                // If no key has that name, key stays null and, with the password also null, no
                // identity is added below.
                key = SshKeyManager.getInstance().getSshKey(policy.getRemoteSshKey());
                break;
            // SYSTEM_USER and NON_SYSTEM_USER both land here.
            default:
                username = GlobalVariables.resolveVariables(policy.getUsername());
                password = GlobalVariables.resolvePassword(policy.getPassword());
                break;
        }
        ClientSession session;
        try
        {
            // The verifier travels in the connection context because key exchange, and so host key
            // checking, happens before the session is handed back. verify waits up to the timeout
            // and throws an IOException when the connection fails.
            session = ENGINE.connect(username, host, policy.getRemoteServerPort(),
                AttributeRepository.ofKeyValuePair(VERIFIER, verifierFor(policy)))
                .verify(CONNECT_TIMEOUT_MILLIS).getSession();
        }
        catch (IOException e)
        {
            // Every connection failure, a timeout included, reaches the caller as an SshException.
            throw new SshException(e.getMessage(), e);
        }
        session.setServerKeyVerifier(verifierFor(policy));
        if (key != null)
        {
            // The stored key is parsed and decrypted with its own password. A wrong passphrase
            // leaves connect as an InvalidPassphraseException.
            session.addPublicKeyIdentity(SshPrivateKeyFileFactory.parse(key.getEncodedKey())
                .toKeyPair(key.getPassword()).getKeyPair());
        }
        // In the SSH_KEY case the password is still null, so only the key is offered.
        if (password != null)
        {
            session.addPasswordIdentity(password);
        }
        try
        {
            // A refused or timed-out login throws here and is swallowed, and the returned client
            // then reports that it is not authenticated.
            session.auth().verify(CONNECT_TIMEOUT_MILLIS);
        }
        catch (IOException e)
        {
            // the login was refused; the caller checks isAuthenticated
        }
        return new SshClient(session);
    }

    private static ServerKeyVerifier verifierFor(RemotePolicy policy)
    {
        if (!policy.isVerifyServerKey())
        {
            // With checking turned off, every host key is accepted.
            return AcceptAllServerKeyVerifier.INSTANCE;
        }
        // The known hosts list is looked up once, when connect builds the verifier. If no list has
        // that name the result is null, and isKnown then refuses every key.
        final KnownHosts knownHosts = SshKeyManager.getInstance().getKnownHosts(policy.getKnownHosts());
        // Session and address are ignored, so the check is whether the key belongs to any known
        // host, not to the host being reached.
        return (session, address, serverKey) -> isKnown(knownHosts, serverKey);
    }

    /**
     * @return whether the key is that of one of the known hosts
     */
    private static boolean isKnown(KnownHosts knownHosts, PublicKey serverKey)
    {
        if (knownHosts == null)
        {
            return false;
        }
        for (KnownHost host : knownHosts.getKnownHosts())
        {
            // Each known host names a stored key. The server key matches when its encoded bytes
            // equal that key's public key bytes exactly.
            SshKey key = SshKeyManager.getInstance().getSshKey(host.getSshKey());
            try
            {
                if ((key != null) && (key.getPublicKey() != null)
                    && Arrays.equals(key.getPublicKey().getPublicKey().getEncoded(), serverKey.getEncoded()))
                {
                    return true;
                }
            }
            catch (IOException | InvalidPassphraseException e)
            {
                // a key that cannot be read matches nothing
            }
        }
        return false;
    }

    private static org.apache.sshd.client.SshClient startEngine()
    {
        org.apache.sshd.client.SshClient engine = org.apache.sshd.client.SshClient.setUpDefaultClient();
        // The engine-wide verifier only delegates to the verifier stored with the connection. With
        // no such attribute it refuses the key, so a connection opened without VERIFIER fails key
        // exchange.
        engine.setServerKeyVerifier((session, address, serverKey) -> {
            AttributeRepository context = session.getConnectionContext();
            ServerKeyVerifier verifier = (context == null) ? null : context.getAttribute(VERIFIER);
            return (verifier != null) && verifier.verifyServerKey(session, address, serverKey);
        });
        engine.start();
        return engine;
    }
}

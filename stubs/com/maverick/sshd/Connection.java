// Stand-in for the Maverick SSH server (not served): one client connection of the SSH server, an Apache MINA SSHD server session.
package com.maverick.sshd;

import java.io.IOException;
import java.net.SocketAddress;

import org.apache.sshd.common.AttributeRepository;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.util.buffer.BufferUtils;
import org.apache.sshd.server.session.ServerSession;

/**
 * A client connected to the SSH server.
 */
public class Connection {

    private static final AttributeRepository.AttributeKey<Connection> KEY = new AttributeRepository.AttributeKey<>();

    private final ServerSession session;

    /** The user name a client is being authenticated as, before the session holds it. */
    private volatile String authenticatingUser;

    private Connection(final ServerSession session) {
        this.session = session;
    }

    /**
     * @return the connection of a MINA server session (the same object for every call on one session)
     */
    public static Connection of(final ServerSession session) {
        return session.computeAttributeIfAbsent(KEY, k -> new Connection(session));
    }

    /**
     * @return the SSH session identifier, in hex
     */
    public String getSessionId() {
        final byte[] id = session.getSessionId();
        return id == null ? Integer.toHexString(System.identityHashCode(session)) : BufferUtils.toHex(id, 0, id.length, BufferUtils.EMPTY_HEX_SEPARATOR);
    }

    public SocketAddress getRemoteSocketAddress() {
        return session.getClientAddress();
    }

    /**
     * @return the user name the client logs in with; null before authentication starts
     */
    public String getUsername() {
        final String username = session.getUsername();
        return username == null ? authenticatingUser : username;
    }

    void setAuthenticatingUser(final String username) {
        this.authenticatingUser = username;
    }

    /**
     * Closes the connection at once.
     */
    public void disconnect() {
        session.close(true);
    }

    /**
     * Tells the client why and closes the connection.
     */
    public void disconnect(final String reason) {
        try {
            session.disconnect(SshConstants.SSH2_DISCONNECT_BY_APPLICATION, reason == null ? "" : reason);
        } catch (IOException e) {
            session.close(true);
        }
    }
}

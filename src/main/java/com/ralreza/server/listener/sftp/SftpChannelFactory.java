/*
 * Makes the channels of the SSH server: a plain session channel for shell requests, and for the
 * SFTP subsystem a session backed by an SftpProxyFileSystem over the bound listener. bind must run
 * before any channel is made, and the SftpDaemon constructor calls it. Until then, or while the
 * listener is null, SFTP requests are refused.
 */
package com.ralreza.server.listener.sftp;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.maverick.sshd.Channel;
import com.maverick.sshd.Connection;
import com.maverick.sshd.SessionChannel;
import com.maverick.sshd.SftpSubsystem;
import com.maverick.sshd.UnsupportedChannelException;

/**
 * Makes the channels a client opens on the SSH server of an SFTP listener: session channels
 * without a shell, and SFTP sessions on the file system the listener proxies.
 */
public class SftpChannelFactory
{
    /**
     * Written by bind and read by server threads without synchronization. SftpDaemon binds it
     * before its server is started.
     */
    private SftpListener listener;
    private SftpHandlerFactory settings;

    /**
     * Ties the factory to the listener whose file system the SFTP sessions work on.
     *
     * @param listener the listener, or null when the server serves no SFTP
     * @param settings the policy of the listener
     */
    final void bind(SftpListener listener, SftpHandlerFactory settings)
    {
        this.listener = listener;
        this.settings = settings;
    }

    /**
     * @param con the client's connection
     * @return a session channel; it offers no shell
     */
    protected Channel createSessionChannel(Connection con)
    {
        // con is unused here; an overriding factory can use it to make a connection-specific
        // channel.
        return new SessionChannel();
    }

    /**
     * @return the logger of the server's sessions
     */
    public TypedLogger getLogger()
    {
        return LoggingManager.getInstance().getSystemLogger();
    }

    /**
     * @param session the channel the client asked for the SFTP subsystem on
     * @return the SFTP session on the listener's file system
     * @throws UnsupportedChannelException if the server serves no SFTP
     */
    protected SftpSubsystem createSftpSubsystem(SessionChannel session) throws UnsupportedChannelException
    {
        if (listener == null) {
            // SftpDaemon turns this exception into an IOException, so the client's subsystem
            // request fails.
            throw new UnsupportedChannelException();
        }
        // Each subsystem gets its own file system object, tied to the client's connection.
        return new SftpSubsystem(session, new SftpProxyFileSystem(session.getConnection(), listener, settings));
    }
}

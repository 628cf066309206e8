/*
 * Handles SSH logoff events through a callback given to SshAuthenticator.onLogoff, which receives
 * a connection and session id. The callback logs the user and remote address at fine level, then
 * drops the cached process state kept for that session.
 */
package com.ralreza.server.listener.sftp;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.ssh.SshAuthenticator;
import com.maverick.events.Event;
import com.maverick.events.EventListener;

import java.net.SocketAddress;

class LogoffEventListener implements EventListener {

    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    public LogoffEventListener() {}

    public void processEvent(final Event event) {
        SshAuthenticator.onLogoff(event, (connection, sessionId) -> {
            if (logger.isFineEnabled()) {
                final String username = connection.getUsername();
                final SocketAddress remoteSocketAddress = connection.getRemoteSocketAddress();
                logger.fine("SSH_AUTH_PROV_LOGOFF", new String[] {username, remoteSocketAddress.toString()});
            }
            // Clearing runs whatever the log level, so the session's cached state is released even
            // when fine logging is off.
            ProcessStateCache.clearProcessState(sessionId);
        });
    }
}

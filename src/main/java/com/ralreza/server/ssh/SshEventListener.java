/*
 * Logs out the session tied to an SSH connection by giving each event to SshAuthenticator.onLogoff
 * with a callback that takes the connection and its session id.
 */
package com.ralreza.server.ssh;

import com.ralreza.server.security.access.AccessManager;
import com.maverick.events.Event;
import com.maverick.events.EventListener;

/**
 * Ends the admin session of an SSH CLI connection when the connection goes away, so a dropped
 * connection does not leave its session logged in.
 */
public class SshEventListener implements EventListener
{
    @Override
    public void processEvent(Event event)
    {
        SshAuthenticator.onLogoff(event, (connection, sessionId) -> {
            AccessManager accessManager = AccessManager.getInstance();
            // Logout is only called for a session id the access manager still holds, so a
            // connection without a live session is passed over.
            if (sessionId != null && accessManager.hasSession(sessionId))
            {
                accessManager.logout(sessionId);
            }
        });
    }
}

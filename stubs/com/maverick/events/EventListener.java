// Stand-in for the Maverick SSH library (not served): receives the connection events of the SSH server (from Apache MINA SSHD session events).
package com.maverick.events;

import com.maverick.sshd.Connection;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.session.ServerSession;

/**
 * Receives the events of the SSH server's connections.
 */
public interface EventListener {

    void processEvent(Event event);

    /**
     * @return a MINA session listener that reports logons ({@link Event#LOGON}) and ends of
     *         connections ({@link Event#LOGOFF}) of the server to the listener
     */
    static SessionListener toSessionListener(final EventListener listener) {
        return new SessionListener() {
            @Override
            public void sessionEvent(final Session session, final SessionListener.Event event) {
                if (event == SessionListener.Event.Authenticated && session instanceof ServerSession) {
                    listener.processEvent(new com.maverick.events.Event(com.maverick.events.Event.LOGON, Connection.of((ServerSession) session)));
                }
            }

            @Override
            public void sessionClosed(final Session session) {
                if (session instanceof ServerSession) {
                    listener.processEvent(new com.maverick.events.Event(com.maverick.events.Event.LOGOFF, Connection.of((ServerSession) session)));
                }
            }
        };
    }
}

/*
 * Wraps two steps of SSH sessions around AccessManager. authenticate turns a login attempt into a
 * true or false result. onLogoff filters server events down to logoffs and hands the connection
 * and its session id to an action the caller supplies.
 */
package com.ralreza.server.ssh;

import com.ralreza.auth.Credential;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.server.security.access.LoginException;
import com.maverick.events.Event;
import com.maverick.sshd.Connection;

import java.util.function.BiConsumer;

/**
 * Shared steps of SSH logins: the admin login of a connection's credentials, and the dispatch of
 * a connection's logoff to whoever keeps per-session state.
 */
public final class SshAuthenticator
{
    private static final TypedLogger systemLog = LoggingManager.getInstance().getSystemLogger();

    private SshAuthenticator()
    {
    }

    /**
     * Logs the credential in as an SSH CLI session named by the SSH session id. A successful
     * login opens the admin session (audited by the access manager); a failure is audited there
     * too and gives false here.
     *
     * @param sessionId the SSH session id, used as the admin session name
     * @param host the client address
     * @param port the client port
     * @param credential the credential to check
     * @return whether the login succeeded
     */
    public static boolean authenticate(String sessionId, String host, int port, Credential credential)
    {
        try
        {
            // The admin session is named by the SSH session id, the same id that onLogoff later
            // passes to its action.
            AccessManager.getInstance().login(credential, sessionId, ConnectionInterface.CLI_SSH, host, port);
            return true;
        }
        catch (LoginException e)
        {
            // A rejected login is logged only at fine level, with the exception's message and no
            // stack trace.
            if (systemLog.isFineEnabled())
            {
                systemLog.fine("SSH_AUTH_PROV_AUTH_FAILED", new Object[]{host, e.getMessage()});
            }
            return false;
        }
        catch (RuntimeException e)
        {
            // Any other runtime failure is logged as a warning with its stack trace and also gives
            // false, so a runtime exception from the login is not passed on to the SSH server.
            systemLog.warning("SSH_AUTH_PROV_AUTH_FAILED", host, e);
            return false;
        }
    }

    /**
     * Runs the action with the connection and its session id when the event is a logoff; other
     * events are ignored.
     */
    public static void onLogoff(Event event, BiConsumer<Connection, String> action)
    {
        if (event == null || !Event.LOGOFF.equals(event.getType()))
        {
            return;
        }
        Connection connection = event.getConnection();
        if (connection != null)
        {
            // A logoff event without a connection runs nothing; the action gets the session id
            // read from the connection at this moment.
            action.accept(connection, connection.getSessionId());
        }
    }
}

/*
 * Gives JMX remote access only to server users who log in with a user name and password. The
 * credentials must be a String array of exactly two entries. They are checked through
 * AccessManager, together with the calling RMI client host. On success the client gets a read-only
 * Subject whose principal is the user name.
 */
package com.ralreza.server.jmxremote;

import com.ralreza.auth.Credential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;

import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.util.Collections;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

/**
 * Lets a remote JMX client in only with the user name and password of an administrator of the
 * server, given as the JMX credentials (a String array of the two).
 */
public class JmxBasicAuthenticator implements JMXAuthenticator
{
    @Override
    public Subject authenticate(Object credentials)
    {
        // Any other shape of credentials is rejected with SecurityException before any login
        // attempt.
        if (!(credentials instanceof String[]) || ((String[]) credentials).length != 2)
        {
            throw new SecurityException("The credentials must be a user name and a password.");
        }
        String[] userAndPassword = (String[]) credentials;
        String host;
        try
        {
            // getClientHost succeeds only while serving an RMI call; otherwise the host is sent as
            // an empty string.
            host = RemoteServer.getClientHost();
        }
        catch (ServerNotActiveException e)
        {
            host = "";
        }
        Credential credential = new LoginCredentials("forum", userAndPassword[0], userAndPassword[1], host);
        AccessUser user = AccessManager.authenticate(credential);
        // A null user means the login failed.
        if (user == null)
        {
            throw new SecurityException("Invalid user name or password.");
        }
        // The Subject is read-only, carries only the user name and holds no credentials.
        return new Subject(true, Collections.singleton(new JMXPrincipal(userAndPassword[0])), Collections.emptySet(),
                Collections.emptySet());
    }
}

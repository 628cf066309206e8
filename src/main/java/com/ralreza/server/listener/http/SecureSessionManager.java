/*
 * One eagerly built instance is the only one, as the constructor is private; it turns on secure
 * cookies once, and stop is emptied so that no caller can stop the shared manager and drop its
 * sessions.
 */
package com.ralreza.server.listener.http;

import org.mortbay.jetty.servlet.HashSessionManager;

/**
 * The session manager of the administration web applications: one for the whole server, so that
 * a change of the session timeout reaches every application; its session cookies are sent over
 * TLS only.
 */
public final class SecureSessionManager extends HashSessionManager
{
    private static final long serialVersionUID = 1L;

    private static final SecureSessionManager INSTANCE = new SecureSessionManager();

    private SecureSessionManager()
    {
        setSecureCookies(true);
    }

    public static SecureSessionManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Each administration application stops its session manager when its listener stops, as a
     * port or SSL change (also one made by a configuration import) restarts it; the sessions
     * belong to the whole server and stay.
     */
    @Override
    public void stop()
    {
    }
}
